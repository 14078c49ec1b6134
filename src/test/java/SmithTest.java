/*
 * Forges and then dismantles at the smith with the dice fixed at 0, checking after each the bag's
 * slot rows, the coins and that the saved file holds the same rows.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** The smith (shop 12): forging and dismantling change the bag and the coins, and the game saves the result. */
public class SmithTest {
    @Test
    public void forgesThenDismantlesAndSavesEachResult() {
        TownScreen town = Shop.open(15, () -> {
            GameData.gridData[0][0] = 1;
            GameData.gridData[0][1] = 13;
            GameData.gridData[1][0] = 3;
            GameData.gridData[1][1] = 10;
            GameData.gridData[2][0] = 1;
            GameData.gridData[2][1] = 35;
            GameData.coins = 1000;
        });
        // With every roll at 0, the forge's chance check passes, so the success screen is reached.
        Phone.fixDice();
        Shop.keys(town, -5, -5, -5, -4, -5, -5);
        Phone.waitFor("the forge's success", () -> town.shop.menuIndex == 3);
        assertArrayEquals(new byte[] {1, 13, 0, 1, 3, 0, 0, 0, 0, 0}, GameData.gridData[0]);
        // The forge used one of the three items in slot 1 and cost 90 coins.
        assertEquals(2, GameData.gridData[1][0]);
        assertEquals(1000 - 90, GameData.coins);
        assertSaved();

        Shop.keys(town, -5, -7, -2, -5, -4, -4, -5, -5, -5);
        Phone.waitFor("the dismantling's success", () -> town.shop.menuIndex == 5);
        assertArrayEquals(new byte[] {1, 11, 0, 0, 0, 0, 0, 0, 0, 0}, GameData.gridData[2]);
        assertEquals(1000 - 90 - 50, GameData.coins);
        assertSaved();
    }

    private static void assertSaved() {
        byte[] saved = DrawUtil.readFile("game_data3_0");
        for (int slot = 0; slot < GameData.gridData.length; slot++) {
            // The file holds each slot as 10 bytes in slot order, so slot 2 sits at bytes 20 to
            // 29.
            assertArrayEquals(GameData.gridData[slot], Arrays.copyOfRange(saved, slot * 10, slot * 10 + 10));
        }
    }
}
