import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** # shows the field's minimap (mode 8) with the hero's mark, and # again goes back. */
public class TownMinimapTest {
    @Test
    public void showsTheMinimapWithTheHeroAndCloses() {
        GameCanvas game = Phone.continueGame(() -> {
            TownPlay.savedGame(1, 1, 47);
            GameData.forwardGate = 5;
            GameData.entryGate = 5;
        });
        TownScreen town = TownPlay.town(game);
        TownPlay.key(game, 35);
        assertEquals(8, TownScreen.mode);

        // The 40x50 field is drawn 4 pixels a cell round the screen's centre: the hero's cell
        // (1, 47) is marked red or gold from (42, 248).
        Image frame = Image.createImage(240, 320);
        town.render(frame.getGraphics());
        int[] pixel = new int[1];
        frame.getRGB(pixel, 0, 1, 44, 249, 1, 1);
        int mark = pixel[0] & 0xffffff;
        assertTrue(Integer.toHexString(mark), mark == 0xff0000 || mark == 0xffdb00);

        TownPlay.key(game, 35);
        assertEquals(0, TownScreen.mode);
    }
}
