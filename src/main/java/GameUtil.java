/*
 * Provides static helpers for a MIDP game: bounded random numbers from one clock-seeded generator,
 * zeroing of byte and short arrays, big-endian packing of short, int and long values into byte
 * arrays, keeping one byte-array record per RMS record store, and drawing text, images, digit
 * strips and panels. Each write method pairs with the read method of the same width, so a value
 * stored at an offset reads back from that same offset. The text methods share the static font and
 * lift y by CodeTables.flagByteF. The clipping methods restore a clip sized CodeTables.roundCountA
 * by CodeTables.roundCountB when they finish. The static block sets random and font when the class
 * loads.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameUtil {
    /**
     * Shared generator behind randomBelow; it is seeded from the clock in the static block, so
     * rolls differ between runs.
     */
    public static Random random;
    /**
     * Font set on the Graphics by every text-drawing method here; the static block picks
     * Font.getFont(0, 0, 8), the small plain system font.
     */
    public static Font font;

    // Random value from 0 to max - 1, taken from the upper 16 bits of nextInt().
    public static int randomBelow(int max) {
        // max must not be 0, or this throws.
        return (random.nextInt() >>> 16 & 0xffff) % max;
    }

    /**
     * Sets every cell of a possibly ragged 2D array to zero row by row, then asks the VM to run
     * garbage collection. Indices are shorts, so each dimension must stay at or below 32767
     * elements.
     */
    public static void zeroBytes2D(byte[][] array) {
        for (short y = 0; y < array.length; y++) {
            for (short x = 0; x < array[y].length; x++) {
                array[y][x] = 0;
            }
        }
        System.gc();
    }

    /**
     * Clears a flat array the same way, with the same short-index limit.
     */
    public static void zeroBytes(byte[] array) {
        for (short x = 0; x < array.length; x = (short)(x + 1)) {
            array[x] = 0;
        }
        System.gc();
    }

    /**
     * Short-array counterpart of zeroBytes2D, walking each row by its own length.
     */
    public static void zeroShorts2D(short[][] array) {
        for (short y = 0; y < array.length; y = (short)(y + 1)) {
            for (short x = 0; x < array[y].length; x = (short)(x + 1)) {
                array[y][x] = 0;
            }
        }
        System.gc();
    }

    /**
     * Stores value big-endian in array[x] and array[x + 1]; 0x1234 becomes 0x12 then 0x34. The
     * caller must leave two bytes of room from x.
     */
    public static void writeShort(byte[] array, int x, short value) {
        array[x] = (byte) (value >> 8 & 0xff);
        array[x + 1] = (byte) (value & 0xff);
    }
    /**
     * Rebuilds the value written by writeShort. Masking each byte with 0xff stops sign extension,
     * and the final cast restores the sign: bytes 0xFF, 0x80 give 0xFF80, which is -128.
     */
    public static short readShort(byte[] array, int x) {
        return (short)((array[x] & 0xff) << 8 | array[x + 1] & 0xff);
    }

    /**
     * Four-byte big-endian store with the most significant byte at x, the layout readInt expects.
     */
    public static void writeInt(byte[] array, int x, int value) {
        array[x] = (byte) (value >> 24 & 0xff);
        array[x + 1] = (byte) (value >> 16 & 0xff);
        array[x + 2] = (byte) (value >> 8 & 0xff);
        array[x + 3] = (byte) (value & 0xff);
    }

    /**
     * Each byte is masked before shifting so a negative byte cannot spill ones into higher bits;
     * the top byte shifted left 24 sets the sign bit directly.
     */
    public static int readInt(byte[] array, int x) {
        return (array[x] & 0xff) << 24 | (array[x + 1] & 0xff) << 16 | (array[x + 2] & 0xff) << 8 | (array[x + 3] & 0xff);
    }

    /**
     * Eight-byte big-endian store at x through x + 7, the layout readLong expects.
     */
    public static void writeLong(byte[] array, int x, long value) {
        array[x] = (byte) (value >> 56 & 0xff);
        array[x + 1] = (byte) (value >> 48 & 0xff);
        array[x + 2] = (byte) (value >> 40 & 0xff);
        array[x + 3] = (byte) (value >> 32 & 0xff);
        array[x + 4] = (byte) (value >> 24 & 0xff);
        array[x + 5] = (byte) (value >> 16 & 0xff);
        array[x + 6] = (byte) (value >> 8 & 0xff);
        array[x + 7] = (byte) (value & 0xff);
    }

    /**
     * Masks with 0xffL so every shift happens in long arithmetic; with an int mask, a shift of 56
     * would act as a shift of 24, because Java takes int shift counts mod 32, and the result would
     * be wrong.
     */
    public static long readLong(byte[] array, int x) {
        return (array[x] & 0xffL) << 56 | (array[x + 1] & 0xffL) << 48 | (array[x + 2] & 0xffL) << 40 | (array[x + 3] & 0xffL) << 32|
            (array[x + 4] & 0xffL) << 24 | (array[x + 5] & 0xffL) << 16 | (array[x + 6] & 0xffL) << 8 | (array[x + 7] & 0xffL);
    }

    /**
     * Keeps one record per store. Opening with create set makes the store on first use. A next
     * record ID of 2 means record 1 is the only ID issued so far, so that record is overwritten in
     * place; otherwise a new record is added, which on a fresh store becomes record 1. Failures
     * are printed, not thrown, and the store is closed whenever it was opened.
     */
    public static void saveRecord(byte[] array, String name) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            if (store.getNextRecordID() == 2) {
                store.setRecord(1, array, 0, array.length);
            }
            else {
                store.addRecord(array, 0, array.length);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the bytes of record 1, or null when the store does not exist (it is opened without
     * create), when record 1 cannot be read, or on any other failure, since exceptions here are
     * dropped silently.
     */
    public static byte[] loadRecord(String name) {
        RecordStore store = null;
        byte[] result = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            result = store.getRecord(1);
        }
        catch (Exception ex) {}
        finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                    System.gc();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Removes the whole store by name; a missing store or any other record-store failure is
     * printed and not rethrown, so callers get no signal of failure.
     */
    public static void deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
        } catch (RecordStoreException e2) {
            e2.printStackTrace();
        }
    }
    /**
     * Opens with create set, so asking about a missing store creates it empty and answers false.
     * The early return still runs the finally block that closes the store; only the false path
     * requests garbage collection.
     */
    public static boolean hasRecords(String name) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() > 0) {
                return true;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreNotOpenException e2) {
                    e2.printStackTrace();
                } catch (RecordStoreException e) {
                    e.printStackTrace();
                }
            }
        }
        System.gc();
        return false;
    }

    /**
     * Trailing newline, carriage return, tab, backspace and form feed characters are stripped one
     * at a time, and y is raised by CodeTables.flagByteF. Anchor 0, 1 and 2 map to the MIDP
     * anchors TOP|LEFT (20), TOP|RIGHT (24) and TOP|HCENTER (17); any other anchor sets color and
     * font but draws nothing.
     */
    public static void drawText(Graphics g, String text, int x, int y, int anchor, int color) {
        g.setColor(color);
        while (text.endsWith("\n") || text.endsWith("\r") || text.endsWith("\t") || text.endsWith("\b") || text.endsWith("\f") || text.endsWith("\b")) {
            text = text.substring(0, text.length() - 1);
        }
        g.setFont(font);
        switch (anchor) {
            case 0:
                g.drawString(text, x, y - CodeTables.flagByteF, 20);
                break;
            case 1:
                g.drawString(text, x, y - CodeTables.flagByteF, 24);
                break;
            case 2:
                g.drawString(text, x, y - CodeTables.flagByteF, 17);
                break;
        }
    }

    /**
     * Uses the same anchors and trimming as drawText. The text is drawn four times in
     * outlineColor, shifted one pixel right, down, left and up, then once in fillColor; the fill
     * must come last so it covers the inner edge of the outline.
     */
    public static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int fillColor, int outlineColor) {
        g.setColor(outlineColor);
        int y2 = y - CodeTables.flagByteF;
        while (text.endsWith("\n") || text.endsWith("\r") || text.endsWith("\t") || text.endsWith("\b") || text.endsWith("\f")) {
            text = text.substring(0, text.length() - 1);
        }
        g.setFont(font);
        switch (anchor) {
            case 0:
                g.drawString(text, x + 1, y2, 20);
                g.drawString(text, x, y2 + 1, 20);
                g.drawString(text, x - 1, y2, 20);
                g.drawString(text, x, y2 - 1, 20);
                g.setColor(fillColor);
                g.drawString(text, x, y2, 20);
                break;
            case 1:
                g.drawString(text, x + 1, y2, 24);
                g.drawString(text, x, y2 + 1, 24);
                g.drawString(text, x - 1, y2, 24);
                g.drawString(text, x, y2 - 1, 24);
                g.setColor(fillColor);
                g.drawString(text, x, y2, 24);
                break;
            case 2:
                g.drawString(text, x + 1, y2, 17);
                g.drawString(text, x, y2 + 1, 17);
                g.drawString(text, x - 1, y2, 17);
                g.drawString(text, x, y2 - 1, 17);
                g.setColor(fillColor);
                g.drawString(text, x, y2, 17);
                break;
        }
    }

    // Draws the text in pieces of at most maxWidth characters, one line every 17 pixels.
    public static void drawWrappedText(Graphics g, String text, int x, int y, int anchor, int color, int maxWidth) {
        // The offset is taken here as well as inside drawText, so each piece is raised by twice
        // CodeTables.flagByteF.
        y -= CodeTables.flagByteF;
        int index = 0;
        int line = 0;
        // width is the length of the next piece: for a 10-character text and maxWidth 4 the pieces
        // are 0-4, 4-8 and 8-10, drawn at y, y + 17 and y + 34. index grows by width each pass, so
        // nonempty text needs maxWidth above zero for the loop to end.
        int width = (maxWidth >= text.length()) ? text.length() : maxWidth;
        while (true) {
            drawText(g, text.substring(index, index + width), x, y + 17 * line, anchor, color);
            index += width;
            // The last piece takes only what remains, so substring never reads past the end of
            // text.
            width = ((index + maxWidth >= text.length()) ? (text.length() - index) : maxWidth);
            ++line;
            if (index >= text.length()) {
                break;
            }
        }
    }

    /**
     * Maps anchor codes 0 to 6 onto MIDP anchors TOP|LEFT, TOP|RIGHT, TOP|HCENTER,
     * VCENTER|HCENTER, BOTTOM|HCENTER, BOTTOM|LEFT and BOTTOM|RIGHT; other codes draw nothing.
     */
    public static void drawImageAligned(Graphics g, Image image, int x, int y, int anchor) {
        switch (anchor) {
            case 0:
                g.drawImage(image, x, y, 20);
                break;
            case 1:
                g.drawImage(image, x, y, 24);
                break;
            case 2:
                g.drawImage(image, x, y, 17);
                break;
            case 3:
                g.drawImage(image, x, y, 3);
                break;
            case 4:
                g.drawImage(image, x, y, 33);
                break;
            case 5:
                g.drawImage(image, x, y, 36);
                break;
            case 6:
                g.drawImage(image, x, y, 40);
                break;
        }
    }

    /**
     * Shows a width by height window of img at (x, y). The clip limits drawing to that window, and
     * the image is shifted so its point (xOffset, yOffset) lands on (x, y). The clip is then reset
     * to the rectangle from (0, 0) sized CodeTables.roundCountA by CodeTables.roundCountB.
     */
    public static void drawImageClipped(Graphics g, Image img, int x, int y, int width, int height, int xOffset, int yOffset) {
        g.setClip(x, y, width, height);
        g.drawImage(img, x - xOffset, y - yOffset, 20);
        g.setClip(0, 0, CodeTables.roundCountA, CodeTables.roundCountB);
    }

    /**
     * img holds the digits 0 to 9 stacked top to bottom, each height tall; shifting the image up
     * by height times the digit puts that digit inside the width by height clip. Math.abs drops
     * the sign.
     */
    public static void drawDigits(Graphics g, Image img, int number, int x, int y, int width, int height, int anchor, int gap) {
        final String digits = new StringBuffer().append(Math.abs(number)).toString();
        // Anchor 0 treats x as the right edge and draws from the last digit leftwards: 42 with
        // width 8, gap 1 and x 100 puts 2 at 92 and 4 at 83. Any other anchor draws left to right
        // from x.
        if (anchor == 0) {
            for (int i = 0; i < digits.length(); ++i) {
                final char digit = digits.charAt(digits.length() - 1 - i);
                g.setClip(x - width - (width + gap) * i, y, width, height);
                g.drawImage(img, x - width - (width + gap) * i, y - height * (digit - '0'), 20);
            }
        }
        else {
            for (int j = 0; j < digits.length(); ++j) {
                final char digit2 = digits.charAt(j);
                g.setClip(x + (width + gap) * j, y, width, height);
                g.drawImage(img, x + (width + gap) * j, y - height * (digit2 - '0'), 20);
            }
        }
        // Restores the same full clip as drawImageClipped.
        g.setClip(0, 0, CodeTables.roundCountA, CodeTables.roundCountB);
    }

    /**
     * Fills the rectangle and adds one-pixel vertical lines just outside its left and right sides,
     * running from y + 1 to y + height - 2, so the side lines stop one pixel short of the top and
     * bottom edges.
     */
    public static void drawPanel(Graphics g, int x, int y, int width, int height, int color) {
        g.setColor(color);
        g.fillRect(x, y, width, height);
        g.drawLine(x - 1, y + 1, x - 1, y - 2 + height);
        g.drawLine(x + width, y + 1, x + width, y - 2 + height);
    }

    static {
        // Runs once when the class loads, so random and font are set before any method here uses
        // them.
        random = new Random(System.currentTimeMillis());
        font = Font.getFont(0, 0, 8);
    }
}
