import org.microemu.app.Headless;

/** Starts the MIDlet once in MicroEmulator, headless, as the phone's application manager does. */
final class Phone {
	private static boolean started;

	static synchronized void start() throws InterruptedException {
		if (!started) {
			started = true;
			Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "SoulCalibur"});
		}
		waitFor(10000, () -> GameCanvas.instance != null);
	}

	interface Condition {
		boolean holds();
	}

	/** Waits up to ms milliseconds for the condition; true when it holds. */
	static boolean waitFor(long ms, Condition condition) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
		return true;
	}
}
