/*
 * Wraps an int with arithmetic that returns new holders and leaves this one unchanged. Code that
 * moves a cursor writes value itself, as pos.value++ does.
 */
package values;

/** A 32-bit value held by reference; also the cursor the codecs advance. */
public class IntValue {
    public int value;

    public IntValue() {
    }

    public IntValue(int value) {
        this.value = value;
    }

    public IntValue(IntValue other) {
        this.value = other.value;
    }

    public ArrayRange toArrayRange() {
        // Cuts to 16 bits, so 70000 becomes 4464.
        return new ArrayRange(value);
    }

    public IntValue minus(IntValue other) {
        return new IntValue(value - other.value);
    }

    public IntValue minus(LongValue other) {
        // The long difference is cut to its low 32 bits.
        return new IntValue((int) (value - other.value));
    }

    public IntValue plus(IntValue other) {
        return new IntValue(value + other.value);
    }

    public IntValue add(int n) {
        return new IntValue(value + n);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
