import java.awt.Graphics2D;

import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/** For the in-game menu's tests: a saved hero continued from the main menu, the menu opened, the texts a frame draws. */
final class GameMenu {
    private GameMenu() {
    }

    /**
     * Continues a level-10 hero of city 23 (sceneType 0: the world map; 1: town 23) holding three potions
     * (quick slot), a return item, the equipped weapon of type 13, a helmet of type 35 and two paid items of type 5;
     * home city 14; more sets the rest of the saved state.
     */
    static GameCanvas continueHero(int sceneType, Runnable more) {
        GameCanvas game = Phone.continueGame(() -> {
            GameCanvas canvas = Phone.start();
            GameData.stage = 1;
            GameData.level = 10;
            GameData.sceneType = (byte) sceneType;
            GameData.townId = 23;
            GameData.flagB = 14;
            GameData.slotData[23] = 2;
            GameData.slotData[14] = 2;
            GameData.step = 3;
            GameData.tileX = 25;
            GameData.tileY = 28;
            GameData.skillPoints = 1;
            GameData.coins = 1000;
            byte[][] items = {{3, 0, 1}, {1, 4, 0}, {1, 13, 1}, {1, 35, 0}, {2, 5, 0}};
            for (int i = 0; i < GameData.gridData.length; i++) {
                canvas.clearItem(i);
                if (i < items.length) {
                    System.arraycopy(items[i], 0, GameData.gridData[i], 0, 3);
                }
            }
            canvas.rebuildSlots();
            canvas.recalcStats();
            GameData.bestScore = 100;
            GameData.clearCount = GameData.timerA;
            more.run();
        });
        Phone.waitFor("the map to take keys", () -> game.currentScreen instanceof VillageScreen
                ? VillageScreen.mode == 0 && ((VillageScreen) game.currentScreen).needsRedraw
                : TownScreen.mode == 0 && ((TownScreen) game.currentScreen).redrawNeeded);
        return game;
    }

    /** Opens the in-game menu with the left soft key, as the world map and the town do. */
    static MenuScreen openMenu(GameCanvas game) {
        Phone.press(-6);
        if (game.currentScreen instanceof VillageScreen) {
            Phone.waitFor("the menu on the world map", () -> VillageScreen.mode == 2);
            return ((VillageScreen) game.currentScreen).panel;
        }
        Phone.waitFor("the menu in town", () -> TownScreen.mode == 2);
        return ((TownScreen) game.currentScreen).hudPanel;
    }

    /** Presses the keys in turn. */
    static void keys(int... keyCodes) {
        for (int keyCode : keyCodes) {
            Phone.press(keyCode);
        }
    }

    /** The texts one frame of the current screen draws, one a line (a TextBox page's characters run on). */
    static String drawn(GameCanvas game) {
        StringBuilder texts = new StringBuilder();
        J2SEMutableImage image = new J2SEMutableImage(240, 320);
        Graphics2D g = (Graphics2D) image.getImage().getGraphics();
        g.setClip(0, 0, 240, 320);
        game.currentScreen.render(new J2SEDisplayGraphics(g, image) {
            @Override
            public void drawString(String text, int x, int y, int anchor) {
                texts.append(text).append('\n');
            }

            @Override
            public void drawChar(char character, int x, int y, int anchor) {
                texts.append(character);
            }
        });
        return texts.toString();
    }
}
