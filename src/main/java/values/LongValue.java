/*
 * Wraps a long; the int constructor widens with sign, and toIntValue keeps only the low 32 bits.
 */
package values;

/** A 64-bit value held by reference. */
public class LongValue {
    public long value;

    public LongValue() {
    }

    public LongValue(int value) {
        this.value = value;
    }

    public IntValue toIntValue() {
        return new IntValue((int) value);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
