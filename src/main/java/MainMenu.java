import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

// The first screen Start shows. Once the MIDlet runs it hands the display to the GameCanvas.
public class MainMenu extends Canvas implements Runnable {
	Start midlet;
	GameCanvas canvas;

	public MainMenu(Start midlet, GameCanvas canvas) {
		this.midlet = midlet;
		this.canvas = canvas;
	}

	protected void showNotify() {
		Display.getDisplay(midlet).callSerially(this);
	}

	public void run() {
		// The title built inside Start's constructor may lack its images (the host finds no
		// resources before the MIDlet is registered), so it is built again now.
		if (canvas.screenId == 0) {
			canvas.setState((short) 0);
		}
		Display.getDisplay(midlet).setCurrent(canvas);
	}

	protected void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
	}
}
