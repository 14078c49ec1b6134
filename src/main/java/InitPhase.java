/*
 * Runs the opening screen: the constructor loads the intro images while raising the canvas's
 * loadProgress, and the state field then selects what onTick advances, render draws and onKeyPress
 * accepts. The logo state shows two logos in turn and moves to the sound prompt; the prompt stores
 * a choice in GameData.optionA and moves to the menu; a key in the menu calls game.setState(1).
 * One timer serves all states and is reset on each change, and onRelease hands the images back
 * through game.releaseImages.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class InitPhase extends Screen {
    GameCanvas game;
    /**
     * Holds one of the three constants below, which are final so they can serve as case labels;
     * loadImages sets it to stateMenu.
     */
    int state;
    final short stateLogo = -1;
    final short stateSoundPrompt = 0;
    final short stateMenu = 1;
    int timer;
    boolean showFirstLogo = true;
    boolean introMusicPending = true;
    Image logoFirst;
    Image logoSecond;
    Image[] menuBackImages = new Image[4];
    Image[] introImages = new Image[4];

    public InitPhase(GameCanvas canvas) {
        game = canvas;
        ++canvas.loadProgress;
        loadImages();
    }

    /**
     * Raises progress four times on success. A failed image is swallowed, the remaining increments
     * in the try are skipped and only the last one runs, so loading adds between two and four.
     */
    void loadImages() {
        state = stateMenu;
        try {
            ++game.loadProgress;

            menuBackImages[0] = Image.createImage("/image/intro/menu_back_0.png");
            menuBackImages[1] = Image.createImage("/image/intro/menu_back_1.png");
            menuBackImages[2] = Image.createImage("/image/intro/menu_back_2.png");
            menuBackImages[3] = Image.createImage("/image/intro/menu_back_3.png");
            ++game.loadProgress;

            introImages[0] = Image.createImage("/image/intro/intro_0.png");
            introImages[1] = Image.createImage("/image/intro/intro_1.png");
            introImages[2] = Image.createImage("/image/intro/intro_2.png");
            introImages[3] = Image.createImage("/image/intro/intro_3.png");
            ++game.loadProgress;

            logoFirst = Image.createImage("/image/intro/logo1.png");
            logoSecond = Image.createImage("/image/intro/logo2.png");
        } catch (Exception e) {
        }
        ++game.loadProgress;
    }

    void onRelease() {
        logoFirst = null;
        logoSecond = null;
        game.releaseImages(introImages);
        introImages = null;
        game.releaseImages(menuBackImages);
        menuBackImages = null;
    }

    void onTick() {
        ++timer;
        switch (state) {
            // The first logo shows for ticks 1-10 and the second for ticks 11-20; on tick 21 the
            // timer resets and the prompt begins.
            case stateLogo -> {
                if (timer <= 10) {
                    return;
                } else if (timer > 10 && timer <= 20) {
                    showFirstLogo = false;
                    return;
                } else {
                    timer = 0;
                    state = stateSoundPrompt;
                    return;
                }
            }
            case stateSoundPrompt -> {
            }
            // The first menu tick starts the intro track once; afterwards the timer climbs to 21
            // and is set back to 5, so it keeps cycling 5..20.
            case stateMenu -> {
                if (introMusicPending) {
                    introMusicPending = false;
                    game.music.playTrack("intro", true);
                }
                if (timer <= 20) {
                    return;
                } else {
                    timer = 5;
                    return;
                }
            }
            default -> {
                return;
            }
        }
    }

    void render(Graphics screen) {
        switch (state) {
            case stateLogo: {
                if (showFirstLogo) {
                    // White background, then the logo centred (code 3) at (GameData.heroHealth,
                    // GameData.enemyCount - 16).
                    screen.setColor(0xFFFFFF);
                    screen.fillRect(0, 0, GameData.sceneIndex, GameData.cursorIndex);
                    DrawUtil.drawImage(screen, logoFirst, GameData.heroHealth, GameData.enemyCount - 16,
                            3);
                } else {
                    screen.setColor(0xFFFFFF);
                    screen.fillRect(0, 0, GameData.sceneIndex, GameData.cursorIndex);
                    DrawUtil.drawImage(screen, logoSecond, GameData.heroHealth, GameData.enemyCount - 16,
                            3);
                }
                return;
            }
            case stateSoundPrompt: {
                // Text is black with a white outline: two centred lines, then two labels 30 pixels
                // above GameData.cursorIndex, one left-anchored at x 10 and one right-anchored at
                // GameData.sceneIndex - 10.
                game.drawPanel(screen, GameData.sceneIndex, GameData.cursorIndex, GameData.heroHealth, 0, false);
                DrawUtil.drawText(screen, "\u662f\u5426\u5f00\u542f\u97f3\u4e50\uff1f", GameData.heroHealth, GameData.enemyCount - 30,
                        2, 0,
                        0xFFFFFF);
                DrawUtil.drawText(screen, "(\u5173\u95ed\u97f3\u4e50\u901f\u5ea6\u66f4\u6d41\u7545)", GameData.heroHealth,
                        GameData.enemyCount,
                        2, 0,
                        0xFFFFFF);
                DrawUtil.drawText(screen, "\u5f00\u542f", 10, GameData.cursorIndex - 30, 0, 0,
                        0xFFFFFF);
                DrawUtil.drawText(screen, "\u5173\u95ed", GameData.sceneIndex - 10, GameData.cursorIndex - 30,
                        1,
                        0, 0xFFFFFF);
                return;
            }
            case stateMenu: {
                // Pieces 0 and 2 are right-anchored and 1 and 3 left-anchored at the same x, so
                // each pair meets at GameData.heroHealth, on rows 0 and 163.
                DrawUtil.drawImage(screen, menuBackImages[0], GameData.heroHealth, 0, 1);
                DrawUtil.drawImage(screen, menuBackImages[1], GameData.heroHealth, 0, 0);
                DrawUtil.drawImage(screen, menuBackImages[2], GameData.heroHealth, 163, 1);
                DrawUtil.drawImage(screen, menuBackImages[3], GameData.heroHealth, 163, 0);
                DrawUtil.drawImage(screen, introImages[0], 0, GameData.cursorIndex - 108, 5);
                DrawUtil.drawImage(screen, introImages[1], 0, GameData.cursorIndex, 5);
                DrawUtil.drawImage(screen, introImages[2], GameData.heroHealth, GameData.cursorIndex - 69 - 20 - 10,
                        2);
                // Drawn only on even timer values, so it blinks each tick.
                if (timer % 2 == 0) {
                    DrawUtil.drawImage(screen, introImages[3], GameData.heroHealth, GameData.cursorIndex - 20,
                            2);
                }
                return;
            }
            default: {
                return;
            }
        }
    }

    void onKeyPress(int keyCode) {
        if (state == stateSoundPrompt) {
            // -6 stores 3 in GameData.optionA and starts the intro track with false; -7 stores 0
            // without music; other keys leave the prompt showing.
            if (keyCode == -6) {
                // 用户选择开启音乐
                GameData.optionA = 3;
                game.music.playTrack("intro", false);
                timer = 0;
                state = stateMenu;
            } else if (keyCode == -7) {
                // 用户选择关闭音乐
                GameData.optionA = 0;
                timer = 0;
                state = stateMenu;
            }
        }
        // Requires more than two menu ticks; the prompt branch resets the timer to 0, so the key
        // that leaves the prompt cannot also leave the menu.
        if (state == stateMenu && timer > 2) {
            GameData.soundEnabled = false;
            game.setState((short) 1);
        }
    }

    void onKeyRelease(int keyCode) {
    }
}
