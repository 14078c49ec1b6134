/*
 * Shows paged dialogue text with a typewriter reveal, an optional speaker header with portrait,
 * single-character colour markers and line wrapping. setText cuts the current page out of a script
 * where page n starts after the marker "n$" and ends at the next "n+1$", and keeps that page in
 * textBuffer; nextPage and prevPage cut a new page from the stored text and wrap around pageCount.
 * draw runs once per frame: it advances charCounter, draws the speaker block, then places
 * characters left to right and breaks lines on '\n' or when maxWidth would be passed. reset clears
 * all page state and is expected before the next setText, because setText appends to the buffer.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class DialogBox {
  public GameCanvas game;
  public String text = "";

  /**
   * Holds only the current page; draw rewrites it in place when it expands '&', so the expansion
   * happens once per page.
   */
  public StringBuffer textBuffer;

  public Font font;
  /**
   * Taken from the script's last marker; page indexes stay within 0..pageCount-1.
   */
  public int pageCount;

  public int pageIndex;
  public int maxWidth;
  public int lineHeight;
  /**
   * Counts draw calls since the page was loaded; in fastMode it limits how many visible characters
   * are drawn.
   */
  public int charCounter;
  public boolean fastMode;

  public DialogBox(GameCanvas game) {
    this.textBuffer = new StringBuffer();
    this.game = game;
    this.font = Font.getDefaultFont();
  }

  /**
   * An identical script returns early and keeps the current page and reveal progress. Otherwise
   * the page at pageIndex, which is 0 after reset, is appended.
   */
  public final void setText(String newText, boolean fast, int width, int height) {
    if (this.text != null && this.text.equals(newText)) {
      return;
    }
    this.text = newText;
    this.fastMode = fast;
    // A marker for pages 0 to 9 is two characters long and one for page 10 or later is three, so
    // for page 12 the text starts 3 characters after "12$". The marker for the next page must
    // exist, or substring throws.
    int start = newText.indexOf(this.pageIndex + "$") + ((this.pageIndex > 9) ? 3 : 2);
    int end = newText.indexOf((this.pageIndex + 1) + "$");
    this.textBuffer.append(newText.substring(start, end));
    // The page count is the two characters before the last '$', trimmed, so a script ending in "
    // 3$" gives 3 pages and no more than 99 can be stated.
    this.pageCount = Integer.parseInt(newText.substring(newText.lastIndexOf('$') - 2, newText.lastIndexOf('$')).trim());
    this.maxWidth = width + 13;
    this.lineHeight = height;
  }

  public final void reset() {
    this.text = null;
    this.textBuffer.delete(0, this.textBuffer.length());
    this.pageCount = 0;
    this.pageIndex = 0;
    this.charCounter = 0;
    // Only this exact combination of the four flags makes closing the dialog switch the game to
    // state 5.
    if (CodeTables.flagByteP == 0 && CodeTables.flagByteP2 == 2 && CodeTables.flagByteQ == 2 && CodeTables.flagByteR == 8) {
      this.game.changeState((short)5);
    }
  }

  /**
   * x is shifted left by 3 before anything is drawn. index counts only visible characters, and
   * offset counts the characters skipped before index + offset: the header, its newline and the
   * colour markers.
   */
  public final void draw(Graphics graphics, int x, int y, int color) {
    int index = 0;
    int offset = 0;
    x -= 3;
    int lineX = 0;
    int line = 0;
    this.charCounter++;
    char ch;
    // A page that opens with '{' or '}' carries a speaker line. The loop advances offset before
    // each read, so the bracket itself is never part of the name.
    if ((ch = this.textBuffer.charAt(0)) == '{' || ch == '}') {
      String speaker = "";
      // Collect the speaker name up to the first newline; '&' stands for the hero's name
      do {
        offset++;
      } while ((ch = this.textBuffer.charAt(0 + offset)) != '\n' && ((ch == '&') ? (speaker = "荣轩") : (speaker = speaker + ch)) != null);
      speaker = speaker.trim();
      // When a portrait is drawn, the text starts 58 pixels further right to clear the 44-pixel
      // frame.
      if (drawFace(graphics, speaker, x, y)) {
        x += 58;
      }
      GameUtil.drawPanel(graphics, 3, CodeTables.roundCountB - 65 - 39 - 18, 75, 21, 12432028);
      GameUtil.drawPanel(graphics, 4, CodeTables.roundCountB - 65 - 38 - 18, 73, 20, 0);
      graphics.setColor(14414398);
      graphics.setFont(GameUtil.font);
      // Anchor 17 is TOP|HCENTER, so the name is centred on x = 40 above the panels.
      graphics.drawString(speaker, 40, CodeTables.roundCountB - 65 - 19 - 17 - 18 - CodeTables.flagByteF, 17);
      // Steps past the '\n' that ended the speaker line, so body text begins on the next
      // character.
      offset++;
    } 
    boolean prevLineBroken = false;
    boolean lineBroken = false;
    do {
      if ((ch = this.textBuffer.charAt(index + offset)) == '&') {
        // Replace '&' with the hero's name, each character prefixed by the '@' colour marker
        this.textBuffer.deleteCharAt(index + offset);
        int inserted = 0;
        int nameIndex = 0;
        while (nameIndex < "荣轩".length()) {
          this.textBuffer.insert(index + offset + inserted, '@');
          inserted++;
          this.textBuffer.insert(index + offset + inserted, "荣轩".charAt(nameIndex));
          inserted++;
          nameIndex++;
        } 
        // The expanded name now starts with '@', so reading again lets the marker check below
        // colour its first character.
        ch = this.textBuffer.charAt(index + offset);
      } 
      // Each marker colours just the one character after it; the next pass falls back to color
      // unless that character has its own marker.
      if (ch == '@') {
        offset++;
        ch = this.textBuffer.charAt(index + offset);
        graphics.setColor(65535);
      } else if (ch == '#') {
        offset++;
        ch = this.textBuffer.charAt(index + offset);
        graphics.setColor(16749202);
      } else if (ch == '%') {
        offset++;
        ch = this.textBuffer.charAt(index + offset);
        graphics.setColor(8882175);
      } else {
        graphics.setColor(color);
      } 
      int charWidth;
      // Wrapping happens before drawing: with maxWidth 113 and lineX 110, a 6-pixel character goes
      // to a new line at lineX 0.
      if (lineX + (charWidth = this.font.charWidth(ch)) > this.maxWidth) {
        lineX = 0;
        line++;
        lineBroken = true;
      } else if (ch == '\n') {
        lineX = 0;
        line++;
        lineBroken = true;
      } 
      // Two breaks in a row with nothing drawn between them, such as a wrap at a space right before
      // '\n', count as one line, so no blank line appears.
      if (lineBroken == true && prevLineBroken == true) {
        line--;
      }
      // Only a break that landed on a space or newline can merge with the next break.
      prevLineBroken = lineBroken && (ch == ' ' || ch == '\n');
      lineBroken = false;
      // Returns before drawing the character whose index equals charCounter, so after k calls the
      // first k visible characters show.
      if (this.fastMode && this.charCounter == index) {
        break;
      }
      if (ch != '\n' && ch != '\b' && ch != '\t' && ch != '\r' && ch != '\f') {
        graphics.setFont(GameUtil.font);
        // Anchor 20 is TOP|LEFT; rows are lineHeight apart, counted from the y argument.
        graphics.drawChar(ch, x + lineX, y + this.lineHeight * line - 18 - CodeTables.flagByteF, 20);
      } 
      // A space or newline at the start of a line takes no width, so wrapped lines do not begin
      // with a gap.
      if (lineX != 0 || ch != ' ' && ch != '\n') {
        lineX += charWidth;
      }
    } while (++index + offset < this.textBuffer.length());
    if (this.fastMode) {
      this.textBuffer.length();
    }
  }

  /**
   * Restarts the reveal and moves forward, returning to page 0 after the last page; with 3 pages,
   * page 2 goes to 0. text must still be set, so this is not valid after reset.
   */
  public final void nextPage() {
    this.charCounter = 0;
    this.pageIndex++;
    if (this.pageIndex >= this.pageCount) {
      this.pageIndex = 0;
    }
    this.textBuffer.delete(0, this.textBuffer.length());
    int start = this.text.indexOf(this.pageIndex + "$") + ((this.pageIndex > 9) ? 3 : 2);
    int end = this.text.indexOf((this.pageIndex + 1) + "$");
    this.textBuffer.append(this.text.substring(start, end));
  }

  /**
   * Moves back and wraps from page 0 to pageCount - 1; with 3 pages, page 0 goes to 2.
   */
  public final void prevPage() {
    this.charCounter = 0;
    this.pageIndex--;
    if (this.pageIndex < 0) {
      this.pageIndex = this.pageCount - 1;
    }
    this.textBuffer.delete(0, this.textBuffer.length());
    int start = this.text.indexOf(this.pageIndex + "$") + ((this.pageIndex > 9) ? 3 : 2);
    int end = this.text.indexOf((this.pageIndex + 1) + "$");
    this.textBuffer.append(this.text.substring(start, end));
  }

  /**
   * Maps a known speaker name to a portrait under "face/" and returns whether a mapping exists, so
   * draw can decide whether to indent the text.
   */
  private boolean drawFace(Graphics graphics, String speaker, int x, int y) {
    boolean found = false;
    String face = "";
    if (speaker.equals("荣轩")) {
      face = "c_face";
      found = true;
    } else if (speaker.equals("谋士")) {
      face = "c_face_n";
      found = true;
    } else if (speaker.equals("刘备")) {
      face = "n_face_2_000";
      found = true;
    } else if (speaker.equals("关羽")) {
      face = "n_face_2_001";
      found = true;
    } else if (speaker.equals("张飞")) {
      face = "n_face_2_002";
      found = true;
    } else if (speaker.equals("诸葛亮") || speaker.equals("诸葛孔明")) {
      face = "n_face_2_003";
      found = true;
    } else if (speaker.equals("庞统")) {
      face = "n_face_2_004";
      found = true;
    } else if (speaker.equals("赵云")) {
      face = "n_face_2_005";
      found = true;
    } else if (speaker.equals("马良")) {
      face = "n_face_2_006";
      found = true;
    } else if (speaker.equals("徐庶")) {
      face = "n_face_2_007";
      found = true;
    } else if (speaker.equals("马超")) {
      face = "n_face_2_008";
      found = true;
    } else if (speaker.equals("黄忠")) {
      face = "n_face_2_009";
      found = true;
    } else if (speaker.equals("张角")) {
      face = "n_face_4_003";
      found = true;
    } else if (speaker.equals("吕布")) {
      face = "n_face_4_002";
      found = true;
    } else if (speaker.equals("董卓")) {
      face = "n_face_4_001";
      found = true;
    } else if (speaker.equals("陶谦")) {
      face = "n_face_4_004";
      found = true;
    } else if (speaker.equals("曹操")) {
      face = "n_face_1_000";
      found = true;
    } else if (speaker.equals("司马懿")) {
      face = "n_face_1_001";
      found = true;
    } else if (speaker.equals("夏侯淳")) {
      face = "n_face_1_002";
      found = true;
    } else if (speaker.equals("夏侯渊")) {
      face = "n_face_1_003";
      found = true;
    } else if (speaker.equals("孙瑜")) {
      face = "n_face_1_004";
      found = true;
    } else if (speaker.equals("孙宇")) {
      face = "n_face_1_005";
      found = true;
    } else if (speaker.equals("郭嘉")) {
      face = "n_face_1_006";
      found = true;
    } else if (speaker.equals("典韦")) {
      face = "n_face_1_007";
      found = true;
    } else if (speaker.equals("许褚")) {
      face = "n_face_1_008";
      found = true;
    } else if (speaker.equals("张辽")) {
      face = "n_face_1_009";
      found = true;
    } else if (speaker.equals("孙权")) {
      face = "n_face_3_000";
      found = true;
    } else if (speaker.equals("甘宁")) {
      face = "n_face_3_002";
      found = true;
    } else if (speaker.equals("鲁肃")) {
      face = "n_face_3_003";
      found = true;
    } else if (speaker.equals("周瑜")) {
      face = "n_face_3_004";
      found = true;
    } else if (speaker.equals("诸葛瑾")) {
      face = "n_face_3_005";
      found = true;
    } else if (speaker.equals("太史慈")) {
      face = "n_face_3_006";
      found = true;
    } else if (speaker.equals("程普")) {
      face = "n_face_3_007";
      found = true;
    } else if (speaker.equals("吕蒙")) {
      face = "n_face_3_008";
      found = true;
    } else if (speaker.equals("黄盖")) {
      face = "n_face_3_009";
      found = true;
    } else if (speaker.equals("敌将") || speaker.equals("盗贼头目")) {
      face = "mon_face";
      found = true;
    } 
    if (found && GameCanvas.loadImage("face/" + face) != null) {
      graphics.setColor(12562847);
      graphics.drawRect(x, y - 8 + 9, 44, 47);
      GameUtil.drawImageAligned(graphics, GameCanvas.loadImage("face/" + face), x + 2, y - 6 + 9, 0);
    } else if (found && GameCanvas.loadImage("face/" + face) == null) {
      graphics.setColor(12562847);
      graphics.drawRect(x, y - 8 + 9, 44, 47);
      GameUtil.drawImageAligned(graphics, GameCanvas.loadImage("face/n_face_2_002"), x + 2, y - 6 + 9, 0);
    } 
    return found;
  }
}
