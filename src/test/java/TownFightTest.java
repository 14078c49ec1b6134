import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The combo, the skills, the hero types and the quick item; monsters and the general fight back. */
public class TownFightTest {
    @Test
    public void fightsAnArcherWithComboSkillsSwapAndPotionWhileTheGeneralComesOn() {
        GameCanvas game = Phone.continueGame(() -> {
            // The robbers' chief's field (area 5 of city 29), the hero below the archer at (4, 3),
            // a sure-hit buff running, rage one short of full and a weapon for each hero type.
            TownPlay.savedGame(5, 4, 4);
            GameData.townId = 29;
            GameData.step = 5;
            GameData.level = 20;
            GameData.tailData[1] = 100;
            GameData.experience = 99;
            GameData.itemSlots[1] = 7;
            GameData.gridData[7][0] = 1;
            GameData.gridData[7][1] = 40;
        });
        TownScreen town = TownPlay.town(game);
        Building archer = town.npcLayer.enemies[0];
        assertEquals(3, archer.tileY);
        TownPlay.walk(game, -1);
        assertEquals(4, GameData.tileY);
        Phone.waitFor("the archer to shoot", () -> GameData.bestScore < GameData.bonusA);

        // Return: the combo hits the archer in front.
        TownPlay.key(game, -5);
        Phone.waitFor("the combo to hit", () -> archer.hp < archer.maxHp);

        // 1 costs mp; 9 takes the full rage; 0 switches hero type; * drinks the quick item.
        standing(town);
        int mp = GameData.clearCount;
        TownPlay.key(game, 49);
        assertEquals(3, town.hero.action);
        Phone.waitFor("the skill's mp", () -> GameData.clearCount < mp);
        standing(town);
        Phone.waitFor("full rage", () -> town.showHint == 1);
        TownPlay.key(game, 57);
        Phone.waitFor("the rage skill to take the rage", () -> GameData.experience == 0 && town.showHint == 0);
        standing(town);
        TownPlay.key(game, 48);
        Phone.waitFor("the second hero type", () -> GameData.heroType == 1);
        TownPlay.key(game, 42);
        assertEquals(2, GameData.gridData[0][0]);

        Phone.waitFor("the general to attack", () -> town.heroAi.state != 0);
    }

    private static void standing(TownScreen town) {
        Phone.waitFor("the hero to stand", () -> town.hero.action == 0 && !town.hero.comboActive
                && !town.hero.cancelled && !town.hero.needsHeal && town.redrawNeeded);
    }
}
