import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The arrows walk the hero and scroll the map, blocked tiles stop him, the exits lead on. */
public class TownWalkTest {
    @Test
    public void walksIntoTheTownUpTheStreetAndOutToTheWorldMapAndAField() {
        GameCanvas game = Phone.continueGame(() -> {
            TownPlay.savedGame(4, 38, 11);
            GameData.forwardGate = 5;
            GameData.entryGate = 5;
        });
        // The last field's far gate leads on into the town, which the hero takes.
        TownPlay.walk(game, -4);
        TownScreen town = TownPlay.town(game);
        assertEquals(0, GameData.area);
        assertEquals(2, GameData.slotData[23]);
        assertEquals(28, GameData.tileY);

        // Up the street the map scrolls with him, until the shop front on row 16 stops him.
        for (int i = 0; i < 12; i++) {
            TownPlay.walk(game, -1);
        }
        assertEquals(8, GameData.tileX);
        assertEquals(17, GameData.tileY);
        assertEquals(17 - town.halfRows, town.camTileY);

        // Back down, past the start, the exit leads to the world map.
        for (int i = 0; i < 12; i++) {
            TownPlay.walk(game, -2);
        }
        Phone.waitFor("the world map", () -> game.currentScreen instanceof VillageScreen && !game.loading);

        // There the city's battlefield leads into its first field, and that field's near gate back out.
        mapKey(game, -5);
        mapKey(game, -2);
        mapKey(game, -5);
        Phone.waitFor("the field's briefing", () -> game.currentScreen instanceof TownScreen && !game.loading
                && TownScreen.mode == 9);
        TownPlay.key(game, -5);
        TownPlay.town(game);
        assertEquals(1, GameData.area);
        TownPlay.walk(game, -3);
        Phone.waitFor("the world map", () -> game.currentScreen instanceof VillageScreen);
        assertEquals(0, GameData.area);
    }

    private static void mapKey(GameCanvas game, int keyCode) {
        Phone.waitFor("the world map to take a key", () -> game.currentScreen instanceof VillageScreen
                && !game.loading && ((VillageScreen) game.currentScreen).needsRedraw);
        Phone.press(keyCode);
    }
}
