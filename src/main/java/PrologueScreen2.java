/*
 * Shows a scrolling prologue: twenty text lines rise beneath an image, one pixel per frame, and
 * the player can speed it up or skip it. When the scroll passes 400, or the skip key is pressed,
 * startGame seeds the shared CodeTables arrays and counters with new-game values and switches the
 * canvas to state 4. The constructor loads resources and bumps the canvas load counter along the
 * way.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PrologueScreen2 extends Screen {

    public GameCanvas game;
    public int state;
    public Image image;
    /**
     * Starts at -10, so the text begins 10 pixels below its base line; at one step per frame the
     * automatic end comes 411 frames later.
     */
    public int scrollY = -10;
    public int alpha;

    public PrologueScreen2(final GameCanvas game) {
        this.game = game;
        // Together with the four bumps in loadResources, creating the screen raises loadProgress
        // by five.
        this.game.loadProgress++;
        this.loadResources();
    }

    public final void loadResources() {
        this.state = 0;
        this.game.loadProgress++;
        try {
            // A failed image load is swallowed and leaves image null.
            this.image = Image.createImage("/image/intro/prologue_0.png");
        } catch (Exception ex) {
        }
        this.game.loadProgress++;
        this.game.loadProgress++;
        GameCanvas.resources.load("prologue");
        this.game.loadProgress++;
    }

    public final void releaseImage() {
        this.image = null;
    }

    @Override
    public final void update() {
        switch (this.state) {
            case 0: {
                // Alpha climbs by 60 per frame while scrollY is below 5, is held at 255 from 5 to
                // 26, then drops by 60 per frame.
                ++this.scrollY;
                if (this.scrollY < 5) {
                    this.alpha += 60;
                } else if (this.scrollY > 26) {
                    this.alpha -= 60;
                } else {
                    this.alpha = 255;
                }
                if (this.scrollY > 400) {
                    this.startGame();
                }
                break;
            }
        }
    }

    @Override
    public final void paint(final Graphics g) {
        switch (this.state) {
            case 0: {
                final String[] prologueText = {"\u540e\u6c49\u5173\u534e\u5143\u5e74", "\u6c49\u5e1d\u7edf\u6cbb\u5168\u56fd",
                        "\u5929\u4e0b\u5f00\u59cb\u53d8\u5e7b,", "\u5929\u5b50\u6743\u5a01\u5f00\u59cb",
                        "\u6389\u843d\u5728\u9f99\u5e8a\u8fb9", "\u5ba6\u5b98\u548c\u76d7\u8d3c\u7684",
                        "\u5978\u6076\u91ce\u5fc3", "\u5f00\u59cb\u86ee\u6a2a.",
                        "\u5982\u6b64\u5929\u5730\u79e9\u5e8f\u6df7\u4e71", "\u56fd\u8fd0\u5f00\u59cb\u8870\u843d",
                        "\u50cf\u66f9\u64cd\uff0c\u5218\u5907\uff0c\u5b59\u6743",
                        "\u5f53\u4ee3\u7684\u8c6a\u6770\u5f00\u59cb\u51fa\u73b0",
                        "\u5f00\u59cb\u5206\u89e3\u4e2d\u539f.", "\u4f46\u6218\u4e71\u8fd8\u6ca1\u6709\u7ed3\u675f",
                        "\u8fd8\u6ca1\u6709\u7edf\u4e00", "\u5929\u4e0b\u7684\u4e3b\u4eba....",
                        "\u73b0\u5728\u7684\u4e2d\u539f...",
                        "\u6b63\u662f\u7edf\u4e00\u5929\u4e0b\u5927\u4e1a\u7684", "\u5927\u597d\u65f6\u671f",
                        "\u6b63\u7b49\u7740\u8fd9\u6837\u7684\u4eba\u51fa\u73b0."};
                g.setColor(0);
                g.fillRect(0, 0, CodeTables.roundCountA, CodeTables.roundCountB);
                GameUtil.drawImageAligned(g, this.image, CodeTables.blockIndexC, CodeTables.blockIndexD - 123, 2);
                // Text is drawn only from a line that sits image height below blockIndexD - 113,
                // so lines scroll up into view and vanish when they reach it.
                g.setClip(0, CodeTables.blockIndexD - 113 + this.image.getHeight(), CodeTables.roundCountA, CodeTables.roundCountB);
                for (int i = 0; i < prologueText.length; ++i) {
                    GameUtil.drawText(g, prologueText[i], CodeTables.blockIndexC, CodeTables.blockIndexD + i * 20 - this.scrollY, 2, 16777215);
                }
                g.setColor(0);
                // Repaints a 30-pixel black band at the bottom so scrolling lines do not overlap
                // the skip label drawn on it.
                g.fillRect(0, CodeTables.roundCountB - 30, CodeTables.roundCountA, 30);

                GameUtil.drawOutlinedText(g, "\u8df3\u8fc7", CodeTables.roundCountA - 6, CodeTables.roundCountB - 20, 1, 0, 16777215);
                break;
            }
        }
    }

    @Override
    public final void handleKey(int keyCode) {

        switch (this.state) {
            case 0: {
                // Key -5 fast-forwards by 20 pixels per press and ends the prologue once past 400.
                // Key -7 skips at once. Both paths clear initialized, which the automatic end in
                // update does not.
                if (keyCode == -5) {
                    this.alpha = 0;
                    this.scrollY += 20;
                    if (this.scrollY > 400) {
                        CodeTables.initialized = false;
                        this.startGame();
                    }
                } else if (keyCode == -7) {
                    CodeTables.initialized = false;
                    this.startGame();
                }
            }
        }

    }

    public final void onShow() {
    }

    private void startGame() {
        CodeTables.flagByteM = 0;
        CodeTables.flagByteO = 1;
        CodeTables.flagByteS = 23;
        CodeTables.flagByteU = 0;

        // Only non-zero entries overwrite the existing table values.
        final byte[] levels = new byte[39];
        levels[6] = 1;
        levels[10] = 1;
        levels[11] = 1;
        levels[14] = 2;
        levels[15] = 2;
        levels[18] = 1;
        levels[21] = 3;
        levels[22] = 3;
        levels[23] = 2;
        levels[27] = 3;
        levels[28] = 3;
        levels[33] = 2;
        for (int i = 0; i < CodeTables.levelTable.length; i++) {
            if (levels[i] != 0) {
                CodeTables.levelTable[i] = levels[i];
            }
        }

        final byte[] saltExcerpt = {
                10, 10, 5, 6, 5, 15, 37, 4, 4, 2, 7, 38, 2, 1, 1, 1, 1, 6, 32, 11,
                10, 36, 37, 1, 1, 4, 9, 31, 30, 1, 5, 6, 9, 1, 6, 8, 12, 9, 8
        };
        // Copies all 39 values when keyTable has 39 entries; a longer table would overrun
        // saltExcerpt.
        for (int i = 0; i < CodeTables.keyTable.length; i++) {
            CodeTables.keyTable[i] = saltExcerpt[i];
        }

        byte[] baseValues = new byte[39];
        baseValues[6] = (byte) 50;
        baseValues[10] = (byte) 10;
        baseValues[11] = (byte) 50;
        baseValues[14] = (byte) 10;
        baseValues[15] = (byte) 10;
        baseValues[18] = (byte) 50;
        baseValues[21] = (byte) 50;
        baseValues[22] = (byte) 50;
        baseValues[23] = (byte) 50;
        baseValues[27] = (byte) 50;
        baseValues[28] = (byte) 50;
        baseValues[33] = (byte) 10;

        for (int i = 0; i < CodeTables.saltTable.length; i++) {
            // Column 0 gets the base value. Base 10 sets columns 1 to 3 to 3, 3, 4 and base 50
            // sets them to 17, 17, 16, while entries with base 0 keep their old values in those
            // columns.
            CodeTables.saltTable[i][0] = baseValues[i];
            if (baseValues[i] == 10) {
                CodeTables.saltTable[i][1] = 3;
                CodeTables.saltTable[i][2] = 3;
                CodeTables.saltTable[i][3] = 4;
            } else if (baseValues[i] == 50) {
                CodeTables.saltTable[i][1] = 17;
                CodeTables.saltTable[i][2] = 17;
                CodeTables.saltTable[i][3] = 16;
            }
        }

        for (int i = 0; i < CodeTables.sboxTable.length; i++) {
            CodeTables.sboxTable[i] = 126;
        }

        // Clears every item slot before the first seven rotor rows are filled in below.
        for (int i = 0; i < CodeTables.rotorTable.length; i++) {
            GameCanvas.clearItemSlot(i);
        }

        CodeTables.counterA = 1000;
        CodeTables.flagByteB = 2;

        // counterC and counterE are copied from counterG and counterI after this call, so they see
        // whatever values it leaves.
        this.game.initDerivedStats();

        CodeTables.counterD = 0;
        CodeTables.counterC = CodeTables.counterG;
        CodeTables.counterE = CodeTables.counterI;
        CodeTables.counterF = 0;
        CodeTables.rotorTable[0][1] = 0;
        CodeTables.rotorTable[0][0] = 3;

        CodeTables.rotorTable[0][2] = 1;

        CodeTables.rotorTable[1][0] = 3;

        CodeTables.rotorTable[1][1] = 3;

        CodeTables.rotorTable[2][0] = 1;
        CodeTables.rotorTable[2][1] = 4;

        CodeTables.rotorTable[3][0] = 1;
        CodeTables.rotorTable[3][1] = 10;
        CodeTables.rotorTable[4][0] = 1;
        CodeTables.rotorTable[4][1] =11;
        CodeTables.rotorTable[5][0] = 1;
        CodeTables.rotorTable[5][1] = 12;
        CodeTables.rotorTable[6][0] = 1;
        CodeTables.rotorTable[6][1] = 13;

        CodeTables.rotorTable[6][2] = 1;
        // Overrides two entries of the 126 fill made above, so this must follow that loop.
        CodeTables.sboxTable[0] = 6;
        CodeTables.sboxTable[8] = 0;
        this.game.effects.reset();
        // Effects are reset before the state change, so the next state begins with none running.
        this.game.changeState((short) 4);
    }

}
