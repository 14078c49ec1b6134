import java.util.Arrays;

/** Saved games in a town or field of city 23, and the hero's keys, for the town and field job tests. */
final class TownPlay {
    private TownPlay() {
    }

    /**
     * What a game saved after the first battle holds (IntroScreen.startGame's new game, tutorial
     * done, the world map's first story seen), standing in an area of city 23 at (x, y).
     */
    static void savedGame(int area, int x, int y) {
        GameData.stage = 1;
        GameData.level = 1;
        GameData.sceneType = 1;
        GameData.townId = 23;
        GameData.flagB = 23;
        GameData.area = (byte) area;
        GameData.tileX = (short) x;
        GameData.tileY = (short) y;
        GameData.step = 1;
        GameData.slotData[23] = 2;
        GameData.slotInfo[23] = 1;
        GameData.lives = 2;
        GameData.coins = 1000;
        Arrays.fill(GameData.itemSlots, (byte) 126);
        GameData.itemSlots[0] = 6;
        GameData.itemSlots[8] = 0;
        GameData.gridData[0][0] = 3;
        GameData.gridData[6][0] = 1;
        GameData.gridData[6][1] = 13;
        GameData.bestScore = 9999;
        GameData.clearCount = 9999;
    }

    /**
     * savedGame in town 23 at (8, 28), in chapter 1 and eight minutes since the last attack, with
     * our city 5 (holding troops) next to Wei's city 11 of 50.
     */
    static void cityFiveNextToWei(byte[] troops) {
        savedGame(0, 8, 28);
        GameData.chapter = 1;
        GameData.totalMinutes = 8;
        GameData.slotData[5] = 2;
        GameData.slotData[11] = 1;
        GameData.slotTable[5] = troops;
        GameData.slotTable[11] = new byte[] {50, 17, 17, 16};
    }

    /** The town or field screen, once it takes keys in mode 0. */
    static TownScreen town(GameCanvas game) {
        Phone.waitFor("the town or field", () -> game.currentScreen instanceof TownScreen && !game.loading
                && TownScreen.mode == 0 && ((TownScreen) game.currentScreen).redrawNeeded);
        return (TownScreen) game.currentScreen;
    }

    /** Presses a key once the town takes keys again (it stops taking them while it acts on one). */
    static void key(GameCanvas game, int keyCode) {
        Phone.waitFor("the town to take a key", () -> game.currentScreen instanceof TownScreen && !game.loading
                && ((TownScreen) game.currentScreen).redrawNeeded);
        Phone.press(keyCode);
    }

    /** Presses an arrow with the hero standing, and waits until he stands again. */
    static void walk(GameCanvas game, int keyCode) {
        TownScreen town = town(game);
        Phone.waitFor("the hero to stand", () -> !town.moving && !town.attackFlash && town.hero.action == 0);
        Phone.press(keyCode);
        Phone.waitFor("the hero to stop", () -> game.currentScreen != town || TownScreen.mode != 0
                || !town.moving && !town.attackFlash);
    }
}
