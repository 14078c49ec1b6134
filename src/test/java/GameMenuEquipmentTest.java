/*
 * Continues the level-10 hero on the world map and keys through the menu to the helmet in grid row
 * 3. Equipping it stores row 3 in itemSlots[2], sets gridData[3][2] to 1, and moves calcSpeed from
 * 0 to 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** In-game menu, equipment: choosing an item for a slot equips it and recalcStats renews the hero's stats. */
public class GameMenuEquipmentTest {
    @Test
    public void aHelmetChosenForItsSlotRaisesDefenceAndMaxHp() {
        GameCanvas game = GameMenu.continueHero(0, () -> { });
        MenuScreen menu = GameMenu.openMenu(game);
        // Read before equipping, as the base for the 15 the helmet adds.
        int maxHp = GameData.bonusA;
        assertEquals(0, game.calcSpeed());
        GameMenu.keys(-5, -4, -4, -5, -5);
        Phone.waitFor("equip or detail", () -> menu.mode == 3);
        assertTrue(GameMenu.drawn(game).contains("\u88c5\u5907"));
        Phone.press(-5);
        Phone.waitFor("the helmet in slot 2", () -> GameData.itemSlots[2] == 3);
        assertEquals(1, GameData.gridData[3][2]);
        assertEquals(3, game.calcSpeed());
        assertEquals(maxHp + 15, GameData.bonusA);
    }
}
