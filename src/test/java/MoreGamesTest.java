import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** Main menu, More games: the phone is asked to open the portal (platformRequest), then the MIDlet ends. */
public class MoreGamesTest {
    private static volatile String shown = "";

    @Test
    public void asksForThePortalThenEnds() {
        GameCanvas game = Phone.mainMenu();
        Message.addListener((level, title, text, error) -> shown = text);
        Phone.menuKey(game, -2);
        Phone.menuKey(game, -2);
        Phone.menuKey(game, -5);
        Phone.waitFor("the MIDlet destroyed", () -> MIDletBridge.getMIDletContext(Start.instance) == null);
        Phone.waitFor("the portal requested", () -> shown.endsWith("http://portal.example/go/jpgd"));
    }
}
