import org.microemu.app.Headless;

/**
 * Starts the MIDlet once in MicroEmulator, headless, as the phone's application manager does, and
 * presses its keys. Each test class runs in a JVM of its own (see the pom), so each starts afresh.
 */
final class Phone {
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	private static boolean started;

	/** Starts the MIDlet, the first time with the given options after its class name (e.g. --propertiesjad). */
	static synchronized void start(String... options) throws InterruptedException {
		if (!started) {
			started = true;
			String[] args = {"--rms", "memory", "--appclassloader", "system", "SoulCalibur"};
			String[] all = new String[args.length + options.length];
			System.arraycopy(args, 0, all, 0, args.length);
			System.arraycopy(options, 0, all, args.length, options.length);
			Headless.main(all);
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

	/** Presses and releases a key (a key code: '0'..'9', '*', '#', or one of the codes above). */
	static void press(int keyCode) throws InterruptedException {
		GameCanvas.instance.keyPressed(keyCode);
		Thread.sleep(200);
		GameCanvas.instance.keyReleased(keyCode);
		Thread.sleep(200);
	}

	/** Types the keys of a string of digits, '*' and '#'. */
	static void type(String keys) throws InterruptedException {
		for (int i = 0; i < keys.length(); i++) {
			press(keys.charAt(i));
		}
	}
}
