/*
 * Saves a hero standing in town to the second slot (index 1) through the menu keys and checks its
 * three records. It then reloads them and compares the whole game state, as one string, with the
 * state taken before.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

/** In-game menu, save: saving in town to the second slot writes its three records, which load back the same game. */
public class GameMenuSaveTest {
    /**
     * Arrays go through toString so their contents, not their identities, are compared, and the
     * whole state becomes one string for a single equals.
     */
    static String state() {
        return GameData.level + " " + GameData.sceneType + " " + GameData.townId + " " + GameData.flagB + " " + GameData.coins
                + " " + GameData.bestScore + " " + GameData.tileX + "," + GameData.tileY + " " + Arrays.toString(GameData.itemSlots)
                + Arrays.toString(GameData.inventory) + Arrays.toString(GameData.slotData) + Arrays.deepToString(GameData.gridData);
    }

    @Test
    public void theSecondSlotHoldsTheGameAndLoadsItBack() {
        GameCanvas game = GameMenu.continueHero(1, () -> { });
        GameMenu.openMenu(game);
        // Slot 1's first record is absent before the save, so everything read after it comes from
        // this save.
        assertNull(DrawUtil.readFile("game_data1_1"));
        GameMenu.keys(-3, -5, -5, -4, -5);
        assertEquals(0, TownScreen.mode);
        assertEquals(1, game.resourceId);
        // Byte 20 is where NewGameTest finds 0 for a world-map save; here it is 1 for town.
        assertEquals(1, DrawUtil.readFile("game_data1_1")[20]);
        assertEquals(313, DrawUtil.readFile("game_data2_1").length);
        assertEquals(280, DrawUtil.readFile("game_data3_1").length);
        String saved = state();

        game.resetSave();
        // Each load takes the slot as a byte, the same index 1 the menu saved to.
        game.dataManager.loadGameData1((byte) 1);
        game.dataManager.loadGameData2((byte) 1);
        game.dataManager.loadGameData3((byte) 1);
        assertEquals(saved, state());
    }
}
