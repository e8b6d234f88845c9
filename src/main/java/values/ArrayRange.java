/*
 * Wraps a short; the constructors and minus cast to 16 bits, so results wrap around.
 */
package values;

/** A signed 16-bit value held by reference: lengths, codes and the frame check. */
public class ArrayRange {
    public short value;

    public ArrayRange() {
    }

    public ArrayRange(int value) {
        // Keeps the low 16 bits: 40000 becomes -25536, and 65535 becomes -1.
        this.value = (short) value;
    }

    public ArrayRange(ArrayRange other) {
        this.value = other.value;
    }

    public IntValue toIntValue() {
        // Sign-extends: -1 stays -1, not 65535.
        return new IntValue(value);
    }

    public ArrayRange minus(ArrayRange other) {
        return new ArrayRange(value - other.value);
    }

    public ArrayRange minus(IntValue other) {
        return new ArrayRange(value - other.value);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
