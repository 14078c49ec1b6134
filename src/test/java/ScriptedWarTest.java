/*
 * Plays the scripted first war from the world map to its story page with the dice fixed at 0, so
 * the rebels' roll and every hit come out the same on each run. The keys follow the battle's
 * tutorial through two of our turns, and each turn is checked against the troop arrays.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The scripted first war, city 33 against the rebels, fought to its end and followed by its story page. */
public class ScriptedWarTest {
    @Test
    public void theFirstWarToItsEnd() {
        VillageScreen map = WorldMap.open(() -> {
            WorldMap.afterFirstWar();
            Phone.fixDice();
            // Starting at step 0 lets the last check show that the war and its page moved the
            // story to 1.
            GameData.step = 0;
        });
        assertEquals(4, VillageScreen.mode);
        BattleScreen battle = map.warScreen;
        assertEquals(33, battle.battle.slotIndex);
        assertArrayEquals("rebels rolled from the city's cap", new int[] {50, 10, 0, 40}, battle.battle.amounts);
        Phone.waitFor("the battle's tutorial", () -> map.subState == 2 && battle.phase == 4);
        for (int k : new int[] {-5, -3, -5}) {
            WorldMap.key(map, k);
        }
        assertEquals("skill 2 on all their groups", 1, battle.phase);
        Phone.waitFor("our turn again", () -> battle.phase == 0);
        // Skill 2 cut their groups from 50, 10, 0, 40 to 10, 0, 0, 10.
        assertArrayEquals(new int[] {10, 0, 0, 10}, battle.battle.amounts);
        assertArrayEquals("their archers hit our spearmen", new int[] {70, 0, 30, 40}, battle.battle.baseAmounts);
        WorldMap.key(map, -5);
        assertEquals("no spearmen left to send", 0, battle.menuMode);
        for (int k : new int[] {-4, -5, -5, -4, -4, -5}) {
            WorldMap.key(map, k);
        }
        assertEquals("shields on their archers", 1, battle.phase);
        Phone.waitFor("the result", () -> map.subState == 4);
        assertArrayEquals(new byte[] {10, 0, 2, 4}, GameData.slotTable[33]);
        WorldMap.key(map, -5);
        assertEquals("the war's story page", 1, VillageScreen.mode);
        WorldMap.key(map, -5);
        assertEquals(0, VillageScreen.mode);
        assertEquals(1, GameData.step);
    }
}
