/*
 * Entry point of the MIDlet: builds the game canvas and main menu, shows the menu when the
 * application starts, and can hand a web address to the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Start extends MIDlet {
    MainMenu mainMenu;
    static Start instance;
    Display display;

    public void openWebsite() {
        try {
            // A failed request is printed and swallowed, so callers carry on.
            this.platformRequest("http://portal.example/go/jpgd");
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("联网出错");
        }
    }

    public Start() {
        this.mainMenu = new MainMenu(this, new GameCanvas(this));
        this.display = Display.getDisplay(this);
        // The static reference is stored only after the menu and display are set up.
        instance = this;
    }

    protected void startApp() throws MIDletStateChangeException {
        // Runs on every start or resume, each time making the main menu current.
        this.display.setCurrent(this.mainMenu);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean b) throws MIDletStateChangeException {
        notifyDestroyed();
    }
}
