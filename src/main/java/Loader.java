/** Starts the game thread, which runs GameCanvas.run until bit 0x1 of GameCanvas.runFlags is cleared. */
public final class Loader {
	public Loader(GameCanvas canvas) {
		new Thread(canvas).start();
	}
}
