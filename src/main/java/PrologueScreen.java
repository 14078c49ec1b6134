/*
 * Shows a full-screen scrolling text in one of two modes, ends it, and saves progress. The
 * constructor picks the mode, and initMode loads the header image and starts music. Each onTick
 * moves the text up one pixel, and the fire key moves it 20, until a limit that depends on the
 * mode. Either path then calls finish, which writes fixed progress values to GameData, clears
 * audio, saves the data and changes the game state. render draws the image and lets the mode's
 * lines scroll inside a clipped band below it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PrologueScreen extends Screen {

    final byte firstMode = 0;
    final byte secondMode = 1;

    GameCanvas game;
    /**
     * 0 or 1. It selects the list of lines, the scroll limit (-300 or -340) and the state that
     * finish switches to.
     */
    int mode;
    int keyHeld;
    /**
     * Pixel offset added to the y of every line. It starts at the int default of 0 and is only
     * ever decreased, so the text moves upward.
     */
    int scrollY;
    int keyCount;
    Image image;

    public PrologueScreen(GameCanvas gameCanvas, int variant) {
        game = gameCanvas;
        // Together with the four increments in initMode, building this screen advances
        // loadProgress by five.
        gameCanvas.loadProgress++;
        // Any variant other than 0 selects mode 1.
        if (variant == 0) {
            initMode(0);
        } else {
            initMode(1);
        }
    }

    void initMode(int initial) {
        if (initial == 0) {
            mode = 0;
        } else {
            mode = 1;
        }
        game.loadProgress++;
        try {
            image = Image.createImage("/image/intro/prologue_0.png");
        } catch (Exception ex) {
        }
        game.loadProgress++;
        game.loadProgress++;
        // Both modes play the same track with the same flag.
        game.music.playTrack("ending", true);
        game.loadProgress++;
    }

    /**
     * Drops the image reference, so render must not run after this, because render calls
     * image.getHeight().
     */
    void onRelease() {
        image = null;
    }

    void onTick() {
        switch (mode) {
        case 0:
            // At one pixel per tick from 0, mode 0 ends on tick 300 and mode 1 on tick 340. Each
            // limit is the line count times 20: 15 lines give 300 and 17 lines give 340, so the
            // last line (offset 280 or 320) has just scrolled 20 pixels above the start position.
            scrollY--;
            if (scrollY <= -300) {
                finish();
            }
            break;
        case 1:
            scrollY--;
            if (scrollY <= -340) {
                finish();
            }
            break;
        default:
            break;
        }
    }

    void render(Graphics graphics) {
        switch (mode) {
        case 0: {

                String[] lines = { "\u5e73\u5b9a\u5434\u56fd\u548c\u9b4f\u56fd\u7684",
                        "\u91cd\u5efa\u6c49\u738b\u671d\u7684\u5218\u5907?",
                        "\u5f00\u59cb\u5c65\u884c\u5584\u653f,", "\u7ec8\u4e8e\u7ec8\u7ed3\u4e86\u4e71\u4e16",
                        "\u4e00\u4e2a\u65b0\u7684\u65f6\u4ee3\u5f00\u59cb\u4e86",
                        "\u5218\u5907\u4ee5\u5bbd\u5bb9\u4e3a\u672c", "\u4ee5\u5fb7\u6cbb\u6c11",
                        "\u4fc3\u8fdb\u5b89\u5b9a", "\u5c48\u670d\u5916\u6c11", "\u7ed9\u4e88\u4e07\u6c11",
                        "\u548c\u7766\u592a\u5e73", "\u8fd9\u6837\u521b\u5efa\u7684\u6c49\u738b\u671d",
                        "\u4e4b\u9053\u968b\u5510\u51fa\u73b0\u4e4b\u524d",
                        "\u7edf\u6cbb\u4e86\u5f88\u957f\u65f6\u95f4", "\u5929\u4e0b\u4e07\u6c11" };

                graphics.setColor(0);
                // Clears to black, using GameData.sceneIndex and GameData.cursorIndex as the width
                // and height.
                graphics.fillRect(0, 0, GameData.sceneIndex, GameData.cursorIndex);

                DrawUtil.drawImage(graphics, image, GameData.heroHealth, GameData.enemyCount - 123, 2);
                // The clip top is 10 pixels below the image's y plus its height, so lines
                // scrolling upward disappear before they reach the image. The clip is left set
                // after rendering.
                graphics.setClip(0, GameData.enemyCount - 113 + image.getHeight(), GameData.sceneIndex, GameData.cursorIndex);

                for (int lineIdx = 0; lineIdx < lines.length; lineIdx++) {
                    DrawUtil.drawText(graphics, lines[lineIdx], GameData.heroHealth, GameData.enemyCount + scrollY + lineIdx * 20, 2, 16777215);
                }
                break;
            }

        case 1: {

                String[] lines = { "\u9ec4\u5dfe\u4e4b\u4e71\u7684\u5e73\u5b9a",
                        "\u63ed\u5f00\u4e86\u7fa4\u96c4\u5272\u636e\u7684",
                        "\u6df7\u4e71\u5c40\u9762\uff0c\u62c9\u5f00\u4e86",
                        "\u4e09\u56fd\u65f6\u671f\u5230\u6765\u7684\u5e8f\u5e55",
                        "\u4e00\u4e2a\u65b0\u7684\u65f6\u4ee3\u5f00\u59cb\u4e86",
                        "\u6b64\u65f6\u8d77\u4f60\u53ef\u4ee5\u81ea\u7acb\u4e3a\u738b",
                        "\u5e76\u4ece\u73b0\u5728\u8d77\u5f00\u59cb", "\u653b\u5360\u6240\u6709\u57ce\u5e02",
                        "\u5f53\u6240\u6709\u57ce\u5e02\u5c3d\u6536\u56ca\u4e2d",
                        "\u4e4b\u65f6\u904d\u53ef\u7edf\u4e00\u5168\u56fd", "\u6210\u5c31\u4e00\u756a\u9738\u4e1a",
                        "\u4e4b\u524d\u7684\u7ecf\u5386", "\u8fd8\u53ea\u662f\u4e00\u4e2a\u5f00\u59cb",
                        "\u540e\u9762\u7684\u5f81\u7a0b", "\u624d\u662f\u4f60\u771f\u6b63\u7edf\u4e00\u5168\u56fd",
                        "\u7684\u68a6\u60f3\u6240\u5728\uff0c\u90a3\u4e48",
                        "\u53bb\u4e0b\u8f7d\u5b83\u7ee7\u7eed\u9a70\u9a8b\u6c99\u573a\u5427\uff01" };

                graphics.setColor(0);
                graphics.fillRect(0, 0, GameData.sceneIndex, GameData.cursorIndex);

                DrawUtil.drawImage(graphics, image, GameData.heroHealth, GameData.enemyCount - 123, 2);
                // Same layout as mode 0. Only the list is longer (17 lines instead of 15).
                graphics.setClip(0, GameData.enemyCount - 113 + image.getHeight(), GameData.sceneIndex, GameData.cursorIndex);

                for (int lineIdx = 0; lineIdx < lines.length; lineIdx++) {
                    DrawUtil.drawText(graphics, lines[lineIdx], GameData.heroHealth, GameData.enemyCount + scrollY + lineIdx * 20, 2, 16777215);
                }
                break;
            }
        default:
            break;
        }
    }

    void onKeyPress(int keyCode) {
        switch (mode) {
        case 0:
            // -5 is the fire key: skip ahead
            if (keyCode == -5) {
                keyCount = 0;
                keyHeld = 0;
                // One press skips one 20-pixel line. The test is strict, so from -290 a press
                // gives -310 and ends the screen. Landing exactly on -300 does not end it here,
                // but the next tick's <= test does.
                scrollY -= 20;
                if (scrollY < -300) {

                    // Only the key path clears soundEnabled. Ending through onTick leaves it
                    // unchanged.
                    GameData.soundEnabled = false;

                    finish();
                }
                break;
            }
            break;
        case 1:
            if (keyCode == -5) {
                keyCount = 0;
                keyHeld = 0;
                scrollY -= 20;
                if (scrollY < -340) {

                    GameData.soundEnabled = false;

                    finish();
                }
                break;
            }
            break;
        default:
            break;
        }
    }

    void onKeyRelease(int keyCode) {
    }

    // The tick and the fire key can both reach the end: only the first call saves, so the reset state is never saved.
    synchronized void finish() {
        if (game.currentScreen != this) {
            return;
        }

        // These are the same values that TextBox.reset tests, together with sceneType 0, before it
        // switches to state 5.
        GameData.chapter = 2;
        GameData.episode = 2;
        GameData.step = 8;

        game.clearAudio();

        // Play time is accumulated before the three data saves and the ending-time save, all keyed
        // by game.resourceId.
        game.dataManager.accumulatePlayTime();
        game.dataManager.saveGameData1(game.resourceId);
        game.dataManager.saveGameData2(game.resourceId);
        game.dataManager.saveGameData3(game.resourceId);

        game.dataManager.saveEndingTime(game.resourceId);
        switch (mode) {

        case 0:

            game.setState((short) 3);
            break;
        case 1:

            // Mode 1 calls resetSave only after all the saves above, then switches to state 1.
            // Mode 0 keeps the save and goes to state 3.
            game.resetSave();
            game.setState((short) 1);
            break;
        default:
            break;
        }
    }
}
