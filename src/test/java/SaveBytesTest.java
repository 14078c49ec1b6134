/*
 * Packs a short, an int and a long back to back into one 14-byte record with DrawUtil's writers,
 * then checks the byte order and that each value reads back with its sign.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The save records pack the game state big-endian with DrawUtil's byte helpers. */
public class SaveBytesTest {
    @Test
    public void packsBigEndianAndReadsBackSigned() {
        byte[] record = new byte[14];
        DrawUtil.writeShort(record, 0, (short) -2);
        DrawUtil.writeInt(record, 2, 0x12345678);
        DrawUtil.writeLong(record, 6, -5L);
        // Big-endian: (short) -2 is 0xFFFE, so the high byte FF comes first.
        assertEquals((byte) 0xFF, record[0]);
        assertEquals((byte) 0xFE, record[1]);
        assertEquals(0x12, record[2]);
        assertEquals(0x78, record[5]);
        assertEquals(-2, DrawUtil.readShort(record, 0));
        assertEquals(0x12345678, DrawUtil.readInt(record, 2));
        assertEquals(-5L, DrawUtil.readLong(record, 6));
    }
}
