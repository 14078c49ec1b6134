// Text that GameCanvas.paint draws at the top left over every frame; empty, so nothing shows.
public class Strings {
	static final String caption = "";
}
