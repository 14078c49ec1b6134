import java.util.Arrays;

/** Helpers for the world map's tests: a saved game continued onto the map and its keys. */
final class WorldMap {
    private WorldMap() {
    }

    /** A game after the first war (chapter 0, episode 1, step 1) on the world map, at city 23. */
    static void afterFirstWar() {
        GameData.level = 1;
        GameData.sceneType = 0;
        GameData.townId = 23;
        GameData.chapter = 0;
        GameData.episode = 1;
        GameData.step = 1;
        GameData.coins = 5000;
        Arrays.fill(GameData.slotData, (byte) 0);
        GameData.slotData[23] = 2;
        GameData.slotData[33] = 2;
        for (byte[] city : GameData.slotTable) {
            city[0] = 10;
            city[1] = 3;
            city[2] = 3;
            city[3] = 4;
        }
    }

    /** Continues the state setup leaves from the main menu and waits for the world map. */
    static VillageScreen open(Runnable setup) {
        GameCanvas game = Phone.continueGame(setup);
        Phone.waitFor("the world map", () -> game.currentScreen instanceof VillageScreen);
        return (VillageScreen) game.currentScreen;
    }

    /** Presses a key once the map (and the battle, when it has the keys) has drawn a frame to take it. */
    static void key(VillageScreen map, int keyCode) {
        Phone.waitFor("the map to take a key", () -> map.needsRedraw && (VillageScreen.mode != 4
                || map.subState != 2 || map.warScreen.dirty));
        Phone.press(keyCode);
    }
}
