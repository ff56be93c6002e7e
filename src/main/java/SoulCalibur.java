import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. The first startApp creates the game canvas, whose constructor starts the game
 * thread; the application manager's pause and destroy calls are handed on to the canvas.
 */
public final class SoulCalibur extends MIDlet {
	private GameCanvas game;

	protected void startApp() {
		Display display = Display.getDisplay(this);
		if (game == null) {
			game = new GameCanvas(this, display);
		}
		// The canvas never makes itself current. After a system pause the game waits for '5'.
		display.setCurrent(game);
	}

	protected void pauseApp() {
		GameCanvas.pauseGame();
	}

	protected void destroyApp(boolean unconditional) {
		GameCanvas.stopGame();
	}

	/** The game canvas (null before the first startApp). */
	public GameCanvas getGame() {
		return game;
	}
}
