// Stand-in for the AndroidX emoji2 metadata reader: finds the font's OpenType 'meta' table.
package metaparse;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;

public final class MetadataParser {
    private static final int META_TAG = 0x6D657461;

    private MetadataParser() {
    }

    // The 'meta' table's bytes, found through the font's table directory.
    public static ByteBuffer parse(MappedByteBuffer font) throws IOException {
        ByteBuffer buffer = font.duplicate().order(ByteOrder.BIG_ENDIAN);
        int tables = buffer.getShort(4) & 0xFFFF;
        for (int index = 0; index < tables; index++) {
            int record = 12 + index * 16;
            if (buffer.getInt(record) == META_TAG) {
                buffer.position(buffer.getInt(record + 8));
                buffer.limit(buffer.position() + buffer.getInt(record + 12));
                // Returns the whole 'meta' table; emoji2's reader goes on to the emoji data entry
                // inside it.
                return buffer.slice();
            }
        }
        throw new IOException("Cannot read metadata.");
    }
}
