import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A failed forge with a charm uses up the charm, though the powder and the equipment before it leave the bag first. */
public class ForgeCharmTest {
    @Test
    public void usesUpTheCharmAfterTheSlotsBeforeItMoveUp() {
        TownScreen town = Shop.open(15, () -> {
            GameData.gridData[0][0] = 3;
            GameData.gridData[0][1] = 10;
            GameData.gridData[1][0] = 1;
            GameData.gridData[1][1] = 13;
            GameData.gridData[1][3] = 2;
            GameData.gridData[2][0] = 1;
            GameData.gridData[2][1] = 35;
            GameData.gridData[3][0] = 1;
            GameData.gridData[3][1] = 9;
            GameData.coins = 1000;
        });
        // two upgrades and the charm leave a chance of 90
        Shop.failForges();
        // the equipment, the charm, then the powder
        Shop.keys(town, -5, -4, -5, -5, -4, -4, -5, -3, -3, -3, -5, -5);
        Phone.waitFor("the forge's failure", () -> town.shop.menuIndex == 4);
        assertEquals(35, GameData.gridData[0][1]);
        assertEquals(0, GameData.gridData[1][0]);
        assertEquals(1000 - 270, GameData.coins);
    }
}
