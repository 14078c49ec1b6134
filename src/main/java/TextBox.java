/*
 * Holds one multi-page dialogue string and draws its current page a character at a time. setText
 * must run first: it copies the page for pageIndex out of the '$'-marked string, reads the page
 * count and sets line width and spacing. nextPage and prevPage refill textBuffer from the same
 * string and wrap around at both ends. Each drawText call adds one to charCounter. When wrap is
 * on, it draws only that many characters and sets finished once the page end is shown. A leading
 * speaker header is drawn with a name plate and, through drawFace, a portrait. reset clears all of
 * this and may switch the game state.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextBox {

    GameCanvas game;
    Font font;
    /**
     * The full marked string. reset sets it to null, so the next setText always parses, even for
     * the same string.
     */
    String text;
    /**
     * Holds only the current page. drawText edits it in place when it expands '&'.
     */
    StringBuffer textBuffer;
    /**
     * Number of pages, read from the string. It stays 0 after reset, and then nextPage and
     * prevPage always stay on page 0.
     */
    int pageCount;
    int pageIndex;
    int lineWidth;
    int lineSpacing;
    /**
     * Number of characters revealed so far. It is zeroed by reset and by each page change, and
     * drawText increments it.
     */
    int charCounter;
    boolean wrap;
    boolean finished;

    public TextBox(GameCanvas gameCanvas) {
        text = "";
        textBuffer = new StringBuffer();
        game = gameCanvas;
        font = Font.getDefaultFont();
    }

    public void setText(String newText, boolean wrapText, int width, int spacing) {
        // Repeating the text already held does nothing, so the page, buffer and reveal state are
        // kept. The buffer is appended to rather than cleared here, so reset must run before a
        // different text, or the pages would be joined.
        if (text != null && text.equals(newText)) {
            return;
        }

        // With text "0$Hi1$ 1$", page 0 is "Hi": it runs from just after "0$" up to "1$". The page
        // count is the trimmed " 1" before the final '$', which is 1. Markers from "10$" on are
        // three characters long, which is why the start skip becomes 3.
        text = newText;
        wrap = wrapText;
        finished = false;

        // a page's text lies between the markers "N$" and "N+1$"
        textBuffer.append(newText.substring(newText.indexOf(new StringBuffer().append(pageIndex).append("$").toString()) + (pageIndex > 9 ? 3 : 2), newText.indexOf(new StringBuffer().append(pageIndex + 1).append("$").toString())));

        // the page count is the two characters before the last '$'
        pageCount = Integer.parseInt(newText.substring(newText.lastIndexOf('$') - 2, newText.lastIndexOf('$')).trim());

        // drawText wraps once posX plus the next character's width exceeds this. For example,
        // width 100 allows 113 pixels.
        lineWidth = width + 13;
        lineSpacing = spacing;
    }

    public void reset() {
        text = null;
        textBuffer.delete(0, textBuffer.length());
        pageCount = 0;
        pageIndex = 0;
        charCounter = 0;
        finished = false;

        // Closing the box while progress is chapter 2, episode 2, step 8 (the values
        // PrologueScreen.finish stores) and sceneType is 0 switches to state 5.
        if ((GameData.sceneType == 0) && (GameData.chapter == 2) && (GameData.episode == 2) && (GameData.step == 8)) {

            game.setState((short) 5);
        }
    }

    void drawText(Graphics graphics, int x, int y, int color) {
        // pos_1 counts drawn characters and is compared with charCounter. pos_2 counts skipped
        // ones: the header and the color markers. Their sum is the buffer index, so markers never
        // count toward the reveal. The page must not be empty, and a header must end in '\n', or
        // charAt goes past the end.
        int pos_1 = 0;
        int pos_2 = 0;

        x -= 3;

        int posX = 0;
        int posY = 0;

        // Incremented before drawing, so the first call on a page already reveals one character.
        charCounter++;

        char ch = textBuffer.charAt(pos_1 + pos_2);

        // a leading '{' or '}' introduces the speaker's name up to the line end
        if (ch == '{' || ch == '}') {

            String arrow = "";

            while (true) {
                pos_2++;
                ch = textBuffer.charAt(pos_1 + pos_2);

                if (ch == '\n') {

                    arrow = arrow.trim();

                    // When a portrait is drawn, the body text starts 58 pixels further right.
                    if (drawFace(graphics, arrow, x, y)) {

                        x += 58;
                    }
                    // The name plate is a 75x21 box at (3, cursorIndex - 122) with a 73x20 black
                    // box inside it. The name is centred at x 40 with anchor 17, which is
                    // HCENTER|TOP.
                    DrawUtil.fillBox(graphics, 3, GameData.cursorIndex - 65 - 39 - 18, 75, 21, 12432028);
                    DrawUtil.fillBox(graphics, 4, GameData.cursorIndex - 65 - 38 - 18, 73, 20, 0);

                    graphics.setColor(14414398);
                    graphics.setFont(DrawUtil.font);
                    graphics.drawString(arrow, 40, GameData.cursorIndex - 65 - 19 - 17 - 18, 17);
                    // Skips the header's '\n', so the body starts on the next character. The whole
                    // header is now counted in pos_2.
                    pos_2++;
                    break;
                }

                if (ch == '&') {
                    // A '&' replaces everything gathered so far with the fixed name.
                    arrow = "\u8363\u8f69";
                } else {
                    arrow = new StringBuffer().append(arrow).append(ch).toString();
                }
            }
        }

        // checked marks that this character broke the line. checked_2 remembers that the previous
        // one did so and was a space or newline. When two breaks come in a row, one posY step is
        // undone, so a wrap landing on a space followed by '\n' gives one new line, not two.
        boolean checked = false;
        boolean checked_2 = false;

        while (true) {
            ch = textBuffer.charAt(pos_1 + pos_2);

            // '&' expands to the hero's name, each character marked with '@'
            if (ch == '&') {

                // '&' is replaced in the buffer itself, so it expands only once per page load.
                // Each inserted character is preceded by '@', which gives it color 65535. A
                // two-character name turns '&' into four buffer characters.
                textBuffer.deleteCharAt(pos_1 + pos_2);

                int index = 0;

                for (int nameIdx = 0; nameIdx < "\u8363\u8f69".length(); nameIdx++) {
                    textBuffer.insert(pos_1 + pos_2 + index, '@');
                    index++;

                    textBuffer.insert(pos_1 + pos_2 + index, "\u8363\u8f69".charAt(nameIdx));
                    index++;
                }

                ch = textBuffer.charAt(pos_1 + pos_2);
            }

            // Each of '@', '#' and '%' colors only the single character after it. The marker
            // itself is added to pos_2.
            if (ch == '@') {

                pos_2++;
                ch = textBuffer.charAt(pos_1 + pos_2);
                graphics.setColor(65535);

            } else if (ch == '#') {

                pos_2++;
                ch = textBuffer.charAt(pos_1 + pos_2);
                graphics.setColor(16749202);

            } else if (ch == '%') {

                pos_2++;
                ch = textBuffer.charAt(pos_1 + pos_2);
                graphics.setColor(8882175);

            } else {

                graphics.setColor(color);
            }

            int charWidth = font.charWidth(ch);

            // The width test runs before drawing, so the character that overflows is drawn at the
            // start of the next line.
            if (posX + charWidth > lineWidth) {

                posX = 0;
                posY++;
                checked = true;

            } else if (ch == '\n') {

                posX = 0;
                posY++;
                checked = true;
            }

            if (checked == true && checked_2 == true) {
                posY--;
            }

            checked_2 = checked && (ch == ' ' || ch == '\n');
            checked = false;

            // With wrap, the loop stops before drawing the character whose index equals
            // charCounter, so exactly charCounter characters show. Without wrap, the whole page is
            // drawn on every call.
            if (wrap && charCounter == pos_1) {
                break;
            }
            // Control characters are not drawn but still go through the position logic below.
            if (ch != '\n' && ch != '\b' && ch != '\t' && ch != '\r' && ch != '\f') {

                graphics.setFont(DrawUtil.font);
                // Anchor 20 is TOP|LEFT. Each line drops by lineSpacing, starting 18 pixels above
                // y.
                graphics.drawChar(ch, x + posX, y + lineSpacing * posY - 18, 20);
            }

            // A space or newline at the start of a line takes no width, so a wrapped line does not
            // begin with a gap.
            if (posX != 0 || !(ch == ' ' || ch == '\n')) {
                posX += charWidth;
            }

            pos_1++;

            if (pos_1 + pos_2 < textBuffer.length()) {
            } else {
                break;
            }
        }

        // Set only when wrap is on and the loop has reached the buffer end. A stop at the reveal
        // limit ends the loop before the end, so finished stays false until every character is
        // shown.
        if (wrap && pos_1 + pos_2 >= textBuffer.length()) {
            finished = true;
        }
    }

    public void nextPage() {
        charCounter = 0;
        pageIndex++;

        // From the last page it wraps to page 0. For example, with pageCount 3, page 2 goes to 0.
        if (pageIndex >= pageCount) {
            pageIndex = 0;
        }

        textBuffer.delete(0, textBuffer.length());

        // The page is re-cut from the unchanged text, so a page's '&' markers are expanded again
        // on its next draw.
        textBuffer.append(text.substring(text.indexOf(new StringBuffer().append(pageIndex).append("$").toString()) + (pageIndex > 9 ? 3 : 2), text.indexOf(new StringBuffer().append(pageIndex + 1).append("$").toString())));
    }

    public void prevPage() {
        charCounter = 0;
        pageIndex--;

        if (pageIndex < 0) {
            // From page 0 it wraps to the last page, pageCount - 1.
            pageIndex = pageCount - 1;
        }

        textBuffer.delete(0, textBuffer.length());

        textBuffer.append(text.substring(text.indexOf(new StringBuffer().append(pageIndex).append("$").toString()) + (pageIndex > 9 ? 3 : 2), text.indexOf(new StringBuffer().append(pageIndex + 1).append("$").toString())));
    }

    /**
     * Maps a speaker name to a face image and draws it in a frame. It returns true only for a
     * listed name, and the caller uses that to shift the text. An unlisted name draws nothing and
     * returns false. The two names tested together in the negated branch share "n_face_2_003", and
     * the last pair share "mon_face".
     */
    boolean drawFace(Graphics graphics, String name, int x, int y) {
        boolean checked = false;
        String imageName = "";

        if (name.equals("\u8363\u8f69")) {
            imageName = "c_face";
            checked = true;
        } else if (name.equals("\u8c0b\u58eb")) {
            imageName = "c_face_n";
            checked = true;
        } else if (name.equals("\u5218\u5907")) {
            imageName = "n_face_2_000";
            checked = true;
        } else if (name.equals("\u5173\u7fbd")) {
            imageName = "n_face_2_001";
            checked = true;
        } else if (name.equals("\u5f20\u98de")) {
            imageName = "n_face_2_002";
            checked = true;
        } else if (!name.equals("\u8bf8\u845b\u4eae") && !name.equals("\u8bf8\u845b\u5b54\u660e")) {
            if (name.equals("\u5e9e\u7edf")) {
                imageName = "n_face_2_004";
                checked = true;
            } else if (name.equals("\u8d75\u4e91")) {
                imageName = "n_face_2_005";
                checked = true;
            } else if (name.equals("\u9a6c\u826f")) {
                imageName = "n_face_2_006";
                checked = true;
            } else if (name.equals("\u5f90\u5eb6")) {
                imageName = "n_face_2_007";
                checked = true;
            } else if (name.equals("\u9a6c\u8d85")) {
                imageName = "n_face_2_008";
                checked = true;
            } else if (name.equals("\u9ec4\u5fe0")) {
                imageName = "n_face_2_009";
                checked = true;
            } else if (name.equals("\u5f20\u89d2")) {
                imageName = "n_face_4_003";
                checked = true;
            } else if (name.equals("\u5415\u5e03")) {
                imageName = "n_face_4_002";
                checked = true;
            } else if (name.equals("\u8463\u5353")) {
                imageName = "n_face_4_001";
                checked = true;
            } else if (name.equals("\u9676\u8c26")) {
                imageName = "n_face_4_004";
                checked = true;
            } else if (name.equals("\u66f9\u64cd")) {
                imageName = "n_face_1_000";
                checked = true;
            } else if (name.equals("\u53f8\u9a6c\u61ff")) {
                imageName = "n_face_1_001";
                checked = true;
            } else if (name.equals("\u590f\u4faf\u6df3")) {
                imageName = "n_face_1_002";
                checked = true;
            } else if (name.equals("\u590f\u4faf\u6e0a")) {
                imageName = "n_face_1_003";
                checked = true;
            } else if (name.equals("\u5b59\u745c")) {
                imageName = "n_face_1_004";
                checked = true;
            } else if (name.equals("\u5b59\u5b87")) {
                imageName = "n_face_1_005";
                checked = true;
            } else if (name.equals("\u90ed\u5609")) {
                imageName = "n_face_1_006";
                checked = true;
            } else if (name.equals("\u5178\u97e6")) {
                imageName = "n_face_1_007";
                checked = true;
            } else if (name.equals("\u8bb8\u891a")) {
                imageName = "n_face_1_008";
                checked = true;
            } else if (name.equals("\u5f20\u8fbd")) {
                imageName = "n_face_1_009";
                checked = true;
            } else if (name.equals("\u5b59\u6743")) {
                imageName = "n_face_3_000";
                checked = true;
            } else if (name.equals("\u7518\u5b81")) {
                imageName = "n_face_3_002";
                checked = true;
            } else if (name.equals("\u9c81\u8083")) {
                imageName = "n_face_3_003";
                checked = true;
            } else if (name.equals("\u5468\u745c")) {
                imageName = "n_face_3_004";
                checked = true;
            } else if (name.equals("\u8bf8\u845b\u747e")) {
                imageName = "n_face_3_005";
                checked = true;
            } else if (name.equals("\u592a\u53f2\u6148")) {
                imageName = "n_face_3_006";
                checked = true;
            } else if (name.equals("\u7a0b\u666e")) {
                imageName = "n_face_3_007";
                checked = true;
            } else if (name.equals("\u5415\u8499")) {
                imageName = "n_face_3_008";
                checked = true;
            } else if (name.equals("\u9ec4\u76d6")) {
                imageName = "n_face_3_009";
                checked = true;
            } else if (name.equals("\u654c\u5c06") || name.equals("\u76d7\u8d3c\u5934\u76ee")) {
                imageName = "mon_face";
                checked = true;
            }

        } else {
            imageName = "n_face_2_003";
            checked = true;
        }

        // The frame is a 44x47 rectangle at (x, y + 1), with the image at (x + 2, y + 3). The same
        // path is passed to loadPng for the test and again for the drawing.
        if (checked && game.loadPng(new StringBuffer().append("face/").append(imageName).toString()) != null) {

            graphics.setColor(12562847);

            graphics.drawRect(x, y - 8 + 9, 44, 47);

            DrawUtil.drawImage(graphics, game.loadPng(new StringBuffer().append("face/").append(imageName).toString()), x + 2, y - 6 + 9, 0);

        } else if (checked && game.loadPng(new StringBuffer().append("face/").append(imageName).toString()) == null) {

            // missing portrait falls back to a default face
            graphics.setColor(12562847);

            graphics.drawRect(x, y - 8 + 9, 44, 47);

            DrawUtil.drawImage(graphics, game.loadPng("face/n_face_2_002"), x + 2, y - 6 + 9, 0);
        }
        // true means a frame was drawn, whether with the matching face or with the default one.
        return checked;
    }
}
