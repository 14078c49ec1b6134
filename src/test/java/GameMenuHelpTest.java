import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** In-game menu, help: a chosen explain_ page shows, turns within its pages, and closes back to the list. */
public class GameMenuHelpTest {
    @Test
    public void theFourthHelpPageShowsAndTurns() {
        GameCanvas game = GameMenu.continueHero(1, () -> { });
        MenuScreen menu = GameMenu.openMenu(game);
        GameMenu.keys(-3, -2, -2, -5, -1, -5);
        assertEquals(1, game.menu.pageCount);
        assertTrue(GameMenu.drawn(game).contains("\u5236\u4f5c\u8bf4\u660e\nexplain_4 1/1\n"));
        GameMenu.keys(-4, -3);
        assertEquals(0, game.menu.pageIndex);
        assertTrue(GameMenu.drawn(game).contains("explain_4 1/1\n"));
        Phone.press(-7);
        assertEquals(0, menu.cursorY);
        assertEquals(null, game.menu.text);
    }
}
