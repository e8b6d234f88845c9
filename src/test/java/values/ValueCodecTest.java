/*
 * Checks the byte helpers and id tables of the value layer. It covers the CRC of ByteUtils and
 * little-endian reads and writes of int and short holders on ByteValue arrays at a cursor the
 * calls leave in place. It also checks the byte sizes of the holder types and the mappings of
 * CommandTypes and CommandUtils from ids and error codes.
 */
package values;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

import types.CommandTypes;
import util.CommandUtils;

public class ValueCodecTest {

    private static ByteValue[] filled(int n) {
        ByteValue[] b = new ByteValue[n];
        // The tests later read b[5].value and expect zeros in untouched slots, so they rely on
        // fill leaving every element present and zero.
        ByteUtils.fill(b);
        return b;
    }

    @Test
    public void crcIsCcittFalse() {
        byte[] check = "123456789".getBytes(StandardCharsets.US_ASCII);
        assertEquals((short) 0x29B1, ByteUtils.crc(check, check.length).value);
        // Only the first n bytes count; no bytes leaves the initial value.
        assertEquals((short) 0x29B1, ByteUtils.crc("123456789XY".getBytes(StandardCharsets.US_ASCII), 9).value);
        assertEquals((short) 0xFFFF, ByteUtils.crc(new byte[3], 0).value);
    }

    @Test
    public void multiByteFieldsAreLittleEndianAndLeaveTheCursor() {
        ByteValue[] b = filled(8);
        IntValue pos = new IntValue(1);
        // Written at index 1, the low byte 0xEF lands first. pos stays 1, which lets readInt read
        // back the same four bytes.
        ByteUtils.writeInt(b, pos, new IntValue(0x89ABCDEF));
        assertEquals(1, pos.value);
        assertArrayEquals(new byte[] {0, (byte) 0xEF, (byte) 0xCD, (byte) 0xAB, (byte) 0x89, 0, 0, 0}, ByteValue.toBytes(b));
        assertEquals(0x89ABCDEF, ByteUtils.readInt(b, pos).value);

        pos.value = 5;
        ByteUtils.writeShort(new ArrayRange(0x9301), pos, b);
        assertEquals((byte) 0x01, b[5].value);
        assertEquals((byte) 0x93, b[6].value);
        // Signed holder: 0x9301 reads back as -27903.
        assertEquals(-27903, ByteUtils.readValue(b, pos).value);

        assertEquals(4, ByteUtils.sizeOf(new IntValue()).value);
        assertEquals(2, ByteUtils.sizeOf(new ArrayRange()).value);
        assertEquals(4L, ByteUtils.longSizeOf(new IntValue(77)).value);
        assertEquals(2L, ByteUtils.longSizeOf(new ArrayRange(77)).value);
    }

    @Test
    public void idMappings() {
        // {input, CommandTypes.ordinal, CommandTypes.codeOf, CommandUtils.category, CommandUtils.typeOf}
        int[][] ids = {
                {0, -1, -1, -1, 1},
                {1, 0, 0, 0, 2},
                {6, 5, 5, 5, 7},
                {9, 8, 8, 8, 10},
                {10, 9, 9, 9, 11},
                {-1, -2, -2, -2, 0},
        };
        for (int[] row : ids) {
            String at = "id " + row[0];
            assertEquals(at, row[1], CommandTypes.ordinal(row[0]));
            assertEquals(at, row[2], CommandTypes.codeOf(row[0]));
            assertEquals(at, row[3], CommandUtils.category(row[0]));
            assertEquals(at, row[4], CommandUtils.typeOf(row[0]));
        }
        assertArrayEquals(new int[] {1, 2, 3, 4, 5}, CommandTypes.codesFor(5));

        // {error code, ordinal of its error type}
        int[][] errors = {{999, -1}, {1000, 0}, {1003, 3}, {1009, 9}, {1017, 17}, {1018, 18}, {1019, -1}, {37633, -1}, {-27903, -1}};
        for (int[] row : errors) {
            assertEquals("code " + row[0], row[1], CommandTypes.ordinal(CommandUtils.errorTypeOf(row[0])));
        }
    }
}
