import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A failed forge that uses up the powder stack before the equipment still breaks that equipment, not the next item. */
public class ForgeFailureTest {
    @Test
    public void breaksTheEquipmentWhenItsPowderStackRunsOut() {
        TownScreen town = Shop.open(15, () -> {
            GameData.gridData[0][0] = 1;
            GameData.gridData[0][1] = 10;
            GameData.gridData[1][0] = 1;
            GameData.gridData[1][1] = 13;
            GameData.gridData[2][0] = 1;
            GameData.gridData[2][1] = 35;
            GameData.coins = 1000;
        });
        Shop.failForges();
        Shop.keys(town, -5, -4, -5, -5, -3, -5, -5);
        Phone.waitFor("the forge's failure", () -> town.shop.menuIndex == 4);
        assertEquals(35, GameData.gridData[0][1]);
        assertEquals(0, GameData.gridData[1][0]);
        assertEquals(1000 - 90, GameData.coins);
    }
}
