/*
 * Tests two encoders. One puts a 53-byte text prefix in front of a message. The other is a wire
 * encoder whose output the test reads back by hand from the writer's buffer: the offset to the
 * root table, then the table's vtable, then the length-prefixed vector.
 */
package app.payload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class PayloadTest {

    @Test
    public void encodePrefixesATimestampAndAUuid() {
        // The 0xff byte does not pass through text on its own, so the final comparison shows the
        // message bytes come through unchanged.
        byte[] message = {(byte) 0xff, 0, 'x'};
        byte[] encoded = new PrefixedByteTransform(null).encode(message);
        // 53 = 8 digits, space, 6 digits, space, a 36-character UUID, space: 8 + 1 + 6 + 1 + 36 +
        // 1.
        assertEquals(53 + message.length, encoded.length);
        String prefix = new String(encoded, 0, 53, StandardCharsets.UTF_8);
        assertTrue(prefix, prefix.matches("\\d{8} \\d{6} [0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12} "));
        assertArrayEquals(message, Arrays.copyOfRange(encoded, 53, encoded.length));
    }

    @Test
    public void writeByteAndIntFillsSlotZeroAndOne() {
        MessageWriter writer = new MessageWriter();
        writer.finish(WireEncoder.writeByteAndInt(writer, (byte) 0, -5));
        ByteBuffer bb = writer.dataBuffer();
        // The buffer starts with a 32-bit offset to the root table, counted from the current
        // position. The table's first int is a signed distance back to its vtable.
        int table = bb.position() + bb.getInt(bb.position());
        int vtable = table - bb.getInt(table);
        // The vtable's first short is its own size: a 4-byte header plus a 2-byte field offset per
        // field, 4 + 2 * 2 = 8 for two fields.
        assertEquals(8, bb.getShort(vtable));
        assertEquals(0, bb.get(table + bb.getShort(vtable + 4)));
        assertEquals(-5, bb.getInt(table + bb.getShort(vtable + 6)));
    }

    @Test
    public void writeBytesKeepsTheirOrder() {
        MessageWriter writer = new MessageWriter();
        byte[] blob = {9, 8, 7, 1};
        writer.finish(WireEncoder.writeBytes(writer, blob));
        ByteBuffer bb = writer.dataBuffer();
        // A vector is a 4-byte length followed by its elements, so the bytes start at vector + 4.
        int vector = bb.position() + bb.getInt(bb.position());
        assertEquals(blob.length, bb.getInt(vector));
        byte[] read = new byte[blob.length];
        bb.position(vector + 4);
        bb.get(read);
        assertArrayEquals(blob, read);
    }
}
