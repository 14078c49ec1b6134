/*
 * Static helpers for the game: a time-seeded random source, zeroing of arrays, big-endian packing
 * of short, int and long values into byte arrays, single-record storage in the MIDP record store,
 * and drawing of text, images, clipped image regions, strip-based digits and filled boxes. Small
 * align codes are turned into Graphics anchor constants. Methods that set a clip reset it
 * afterwards to the rectangle at (0,0) of size GameData.sceneIndex by GameData.cursorIndex. The
 * storage helpers keep a store's data in record 1, written by saveRecord and read by readFile.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class DrawUtil {
    public static Random random = new Random(System.currentTimeMillis());
    /**
     * Face 0, style 0 and size 8 are the MIDP system face, plain style and small size; both
     * drawText variants draw with it.
     */
    static Font font = Font.getFont(0, 0,
            8);

    /**
     * Takes the top 16 bits of nextInt as an unsigned 0..65535 and reduces it modulo bound, so a
     * positive bound yields 0..bound-1 and a zero bound throws ArithmeticException. Example:
     * 0x12345678 gives 4660, which with bound 10 returns 0.
     */
    public static int random(int bound) {
        return (random.nextInt() >>> 16 & 0xFFFF)
                % bound;
    }

    public static void clear(byte[][] array) {
        for (short i = 0; i < array.length; ++i) {
            for (short j = 0; j < array[i].length; ++j) {
                array[i][j] = 0;
            }
        }
        System.gc();
    }

    public static void clear(byte[] array) {
        for (short i = 0; i < array.length; ++i) {
            array[i] = 0;
        }
        System.gc();
    }

    public static void clear(short[][] array) {
        for (short i = 0; i < array.length; ++i) {
            for (short j = 0; j < array[i].length; ++j) {
                array[i][j] = 0;
            }
        }
        System.gc();
    }

    /**
     * Big-endian, high byte first: 0x1234 stores 0x12 at offset and 0x34 at offset+1.
     */
    public static void writeShort(byte[] array, int offset, short value) {
        array[offset] = (byte) (0xFF & value >> 8);
        array[offset + 1] = (byte) (0xFF & value);
    }

    public static short readShort(byte[] array, int offset) {
        // Masking with 0xFF stops sign extension before the OR, and the short cast restores the
        // sign, so bytes 0xFF 0xFE read back as -2.
        return (short) ((array[offset] & 0xFF) << 8 | (array[offset + 1] & 0xFF));
    }

    public static void writeInt(byte[] array, int offset, int value) {
        array[offset] = (byte) (0xFF & value >> 24);
        array[offset + 1] = (byte) (0xFF & value >> 16);
        array[offset + 2] = (byte) (0xFF & value >> 8);
        array[offset + 3] = (byte) (0xFF & value);
    }

    public static int readInt(byte[] array, int offset) {
        return (array[offset] & 0xFF) << 24 | (array[offset + 1] & 0xFF) << 16
                | (array[offset + 2] & 0xFF) << 8 | (array[offset + 3] & 0xFF);
    }

    public static void writeLong(byte[] array, int offset, long value) {
        array[offset] = (byte) (0xFF & value >> 56);
        array[offset + 1] = (byte) (0xFF & value >> 48);
        array[offset + 2] = (byte) (0xFF & value >> 40);
        array[offset + 3] = (byte) (0xFF & value >> 32);
        array[offset + 4] = (byte) (0xFF & value >> 24);
        array[offset + 5] = (byte) (0xFF & value >> 16);
        array[offset + 6] = (byte) (0xFF & value >> 8);
        array[offset + 7] = (byte) (0xFF & value);
    }

    public static long readLong(byte[] array, int offset) {
        // The 0xFFL masks widen each byte to long first; with int operands, shift distances of 32
        // or more would be taken modulo 32.
        return (array[offset] & 0xFFL) << 56 | (array[offset + 1] & 0xFFL) << 48
                | (array[offset + 2] & 0xFFL) << 40 | (array[offset + 3] & 0xFFL) << 32
                | (array[offset + 4] & 0xFFL) << 24 | (array[offset + 5] & 0xFFL) << 16
                | (array[offset + 6] & 0xFFL) << 8 | (array[offset + 7] & 0xFFL);
    }

    /**
     * Stores array as record 1 of store s, creating the store if absent. A next record ID of 2
     * means record 1 exists, so it is overwritten; a new store reports 1, so addRecord creates
     * record 1. Errors are printed and swallowed, and an opened store is closed in finally.
     */
    public static void saveRecord(byte[] array, String s) {
        RecordStore openRecordStore = null;
        try {
            openRecordStore = RecordStore.openRecordStore(s, true);
            if (openRecordStore.getNextRecordID() == 2) {
                openRecordStore.setRecord(1, array, 0,
                        array.length);
            } else {
                openRecordStore.addRecord(array, 0, array.length);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (openRecordStore != null) {
                try {
                    openRecordStore.closeRecordStore();
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }
            }
        }
    }

    /**
     * Opens without creating, so a missing store or record yields null rather than an exception;
     * the finally closes the store and requests a collection after the return value is fixed.
     */
    public static byte[] readFile(String s) {
        RecordStore openRecordStore = null;
        byte[] record = null;
        try {
            openRecordStore = RecordStore.openRecordStore(s, false);
            record = openRecordStore.getRecord(1);
            return record;
        } catch (Exception ex) {
            return record;
        } finally {
            if (openRecordStore != null) {
                try {
                    openRecordStore.closeRecordStore();
                    System.gc();
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }
            }
        }
    }

    public static void deleteFile(String s) {
        try {
            RecordStore.deleteRecordStore(s);
        } catch (RecordStoreNotFoundException ex) {
            ex.printStackTrace();
        } catch (RecordStoreException ex2) {
            ex2.printStackTrace();
        }
    }

    /**
     * Opens with create set, so probing a missing name leaves an empty store behind and returns
     * false. True needs at least one record, and the finally still closes the store before that
     * return completes.
     */
    public static boolean hasFile(String s) {
        RecordStore openRecordStore = null;
        try {
            openRecordStore = RecordStore.openRecordStore(s, true);
            if (openRecordStore.getNumRecords() > 0) {
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (openRecordStore != null) {
                try {
                    openRecordStore.closeRecordStore();
                } catch (RecordStoreNotOpenException ex2) {
                    ex2.printStackTrace();
                } catch (RecordStoreException ex3) {
                    ex3.printStackTrace();
                }
            }
        }
        System.gc();
        return false;
    }

    public static void drawText(Graphics screen, String text, int x, int y, int align, int color) {
        screen.setColor(color);
        // Trailing newline, return, tab, backspace and form-feed characters are removed one by one
        // until none is left at the end; ones inside the text stay.
        while (text.endsWith("\n") || text.endsWith("\r") || text.endsWith("\t")
                || text.endsWith("\b") || text.endsWith("\f")) {
            text = text.substring(0, text.length() - 1);
        }
        screen.setFont(font);
        // Codes 0, 1 and 2 map to TOP|LEFT (20), TOP|RIGHT (24) and TOP|HCENTER (17); any other
        // code draws nothing, though color and font are already set.
        switch (align) {
            case 0 -> {
                screen.drawString(text, x, y, 20);
            }
            case 1 -> {
                screen.drawString(text, x, y, 24);
            }
            case 2 -> {
                screen.drawString(text, x, y, 17);
            }
        }
    }

    /**
     * Draws the text in outlineColor shifted one pixel right, down, left and up, then in textColor
     * at (x, y), giving a one-pixel outline; align codes match the plain drawText.
     */
    public static void drawText(Graphics screen, String text, int x, int y, int align, int textColor,
            int outlineColor) {
        screen.setColor(outlineColor);
        while (text.endsWith("\n") || text.endsWith("\r") || text.endsWith("\t")
                || text.endsWith("\b") || text.endsWith("\f")) {
            text = text.substring(0, text.length() - 1);
        }
        screen.setFont(font);
        switch (align) {
            case 0 -> {
                screen.drawString(text, x + 1, y, 20);
                screen.drawString(text, x, y + 1, 20);
                screen.drawString(text, x - 1, y, 20);
                screen.drawString(text, x, y - 1, 20);
                screen.setColor(textColor);
                screen.drawString(text, x, y, 20);
            }
            case 1 -> {
                screen.drawString(text, x + 1, y, 24);
                screen.drawString(text, x, y + 1, 24);
                screen.drawString(text, x - 1, y, 24);
                screen.drawString(text, x, y - 1, 24);
                screen.setColor(textColor);
                screen.drawString(text, x, y, 24);
            }
            case 2 -> {
                screen.drawString(text, x + 1, y, 17);
                screen.drawString(text, x, y + 1, 17);
                screen.drawString(text, x - 1, y, 17);
                screen.drawString(text, x, y - 1, 17);
                screen.setColor(textColor);
                screen.drawString(text, x, y, 17);
            }
        }
    }

    /**
     * Cuts text into lineLength-character pieces drawn with the plain drawText on rows 17 pixels
     * apart; option is not read. Example: 10 characters with lineLength 4 draw 0-4, 4-8 and 8-10
     * at y, y+17 and y+34.
     */
    public static void drawWrapText(Graphics screen, String text, int x, int y, int align, int color,
            int lineLength, int option) {
        int start = 0;
        int line = 0;
        int count;
        if (lineLength >= text.length()) {
            count = text.length();
        } else {
            count = lineLength;
        }
        // An empty text still gets one empty draw; lineLength must be positive for start to
        // advance.
        do {
            drawText(screen, text.substring(start, start + count), x, y + 17 * line, align, color);
            start += count;
            if (start + lineLength >= text.length()) {
                count = text.length() - start;
            } else {
                count = lineLength;
            }
            ++line;
        } while (start < text.length());
    }

    public static void drawImage(Graphics screen, Image sourceImage, int x, int y, int align) {
        // Codes 0..6 map to TOP|LEFT, TOP|RIGHT, TOP|HCENTER, VCENTER|HCENTER (3), BOTTOM|HCENTER
        // (33), BOTTOM|LEFT (36) and BOTTOM|RIGHT (40); other codes draw nothing.
        switch (align) {
            case 0 -> {
                screen.drawImage(sourceImage, x, y, 20);
            }
            case 1 -> {
                screen.drawImage(sourceImage, x, y, 24);
            }
            case 2 -> {
                screen.drawImage(sourceImage, x, y, 17);
            }
            case 3 -> {
                screen.drawImage(sourceImage, x, y, 3);
            }
            case 4 -> {
                screen.drawImage(sourceImage, x, y, 33);
            }
            case 5 -> {
                screen.drawImage(sourceImage, x, y, 36);
            }
            case 6 -> {
                screen.drawImage(sourceImage, x, y, 40);
            }
        }
    }

    /**
     * Clips to the destination box and draws the whole image offset so its point (sourceX,
     * sourceY) lands on (x, y), so only that window shows. Example: a 16x16 frame at source (32,
     * 0) drawn to (10, 20) places the image at (-22, 20).
     */
    public static void drawRegion(Graphics screen, Image sourceImage, int x, int y, int width,
            int height, int sourceX, int sourceY) {
        screen.setClip(x, y, width, height);
        screen.drawImage(sourceImage, x - sourceX, y - sourceY, 20);
        screen.setClip(0, 0, GameData.sceneIndex, GameData.cursorIndex);
    }

    /**
     * Treats digitsImage as a vertical strip in which digit d starts digitHeight*d pixels down,
     * and clips each digit to one cell; the sign of number is dropped.
     */
    public static void drawDigit(Graphics screen, Image digitsImage, int number, int x, int y, int digitWidth,
            int digitHeight, int direction, int spacing) {
        final String digits = "" + Math.abs(number);
        if (direction == 0) {
            // right-aligned: digits are drawn from the last one leftwards
            for (int i = 0; i < digits.length(); ++i) {
                final char digit = digits.charAt(digits.length() - 1 - i);
                // Example: 42 with digitWidth 8, spacing 1 and x 100 puts '2' at 92 and '4' at 83.
                screen.setClip(x - digitWidth - (digitWidth + spacing) * i, y, digitWidth, digitHeight);
                // For digit 4 the strip is drawn 4*digitHeight above y, which brings its fifth
                // cell into the clip.
                screen.drawImage(digitsImage, x - digitWidth - (digitWidth + spacing) * i, y - digitHeight * (digit - '0'),
                        20);
            }
        } else {
            // Any other direction treats x as the left edge: the same 42 puts '4' at 100 and '2'
            // at 109.
            for (int j = 0; j < digits.length(); ++j) {
                final char digit = digits.charAt(j);
                screen.setClip(x + (digitWidth + spacing) * j, y, digitWidth, digitHeight);
                screen.drawImage(digitsImage, x + (digitWidth + spacing) * j, y - digitHeight * (digit - '0'),
                        20);
            }
        }
        screen.setClip(0, 0, GameData.sceneIndex, GameData.cursorIndex);
    }

    /**
     * After the fill, adds one-pixel vertical lines just outside the left and right edges, each
     * one pixel short at both ends, so the outer corners stay empty.
     */
    public static void fillBox(Graphics screen, int x, int y, int width, int height, int color) {
        screen.setColor(color);
        screen.fillRect(x, y, width, height);
        screen.drawLine(x - 1, y + 1, x - 1, y - 2 + height);
        screen.drawLine(x + width, y + 1, x + width, y - 2 + height);
    }
}
