import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** In-game menu, skills: the grid and the detail view show a skill's texts; a skill point raises it once. */
public class GameMenuSkillsTest {
    @Test
    public void aSkillPointRaisesTheChosenSkillAndNoMore() {
        GameCanvas game = GameMenu.continueHero(0, () -> { });
        MenuScreen menu = GameMenu.openMenu(game);
        GameMenu.keys(-4, -4, -5, -4);
        assertTrue(GameMenu.drawn(game).contains("skill_1\n"));
        Phone.press(-5);
        String detail = GameMenu.drawn(game);
        assertTrue(detail.contains("skill_1\nsk_1_0\nsk_1_1\n"));
        Phone.press(-5);
        assertEquals(1, GameData.inventory[1]);
        assertEquals(0, GameData.skillPoints);
        GameMenu.keys(-5, -5);
        assertEquals(2, menu.mode);
        assertEquals(1, GameData.inventory[1]);
    }
}
