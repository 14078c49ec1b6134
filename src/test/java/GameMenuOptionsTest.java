/*
 * The hero starts with music index 2 playing and "option" holding volume 2, vibration 1 and speed
 * 3. The menu keys change these to 0, 0 and 4. The record is checked right after the keys, then
 * frameDelay 10 as the effect of speed 4.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.media.Player;

import org.junit.Test;

/** In-game menu, options: volume, vibration and speed change, go to the "option" record and take effect. */
public class GameMenuOptionsTest {
    @Test
    public void soundOffVibrationOffFastestSpeedAreSavedAndTakeEffect() {
        GameCanvas game = GameMenu.continueHero(0, () -> { });
        assertEquals(Player.STARTED, MusicManager.players[2].getState());
        GameMenu.openMenu(game);
        assertArrayEquals(new byte[] {2, 1, 3}, DrawUtil.readFile("option"));
        GameMenu.keys(-3, -2, -5, -3, -3, -2, -5, -2, -4, -7);
        assertArrayEquals(new byte[] {0, 0, 4}, DrawUtil.readFile("option"));
        assertEquals(10, game.frameDelay);
        Phone.press(-7);
        assertEquals(0, VillageScreen.mode);
        // After volume 0 and closing the menu, that music player is no longer started.
        assertNotEquals(Player.STARTED, MusicManager.players[2].getState());
    }
}
