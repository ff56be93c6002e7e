import javax.microedition.lcdui.Graphics;

/**
 * The lines of text over the fight (round titles, results), static only. Each show call queues an
 * entry of one or two centred lines; the first entry queued shows for its number of updates, then
 * the next one.
 */
public final class Banner {
	private static final int SIZE = 8;
	private static final String[] firstLines = new String[SIZE];
	private static final String[] secondLines = new String[SIZE];
	/** Top of the first line, in 1/1024 of the screen height (the arcade round title sits a line below the "X vs Y" line). */
	private static final int[] yFracs = new int[SIZE];
	/** Pixels between the two lines. */
	private static final int[] gaps = new int[SIZE];
	/** Updates the entry has left. */
	private static final int[] frames = new int[SIZE];
	private static int head;
	private static int count;

	/** Queues texts id1 and id2 (-1 for no line); an entry with no line is dropped. */
	public static void showLines(int id1, int id2, int yFrac, int gap, int frameCount) {
		showLine(id1 < 0 ? null : TextRenderer.getString(id1), id2, yFrac, gap, frameCount);
	}

	/** Queues text over text id2 (-1 for no second line). */
	public static void showLine(String text, int id2, int yFrac, int gap, int frameCount) {
		String second = id2 < 0 ? null : TextRenderer.getString(id2);
		if ((text == null && second == null) || count == SIZE) {
			return;
		}
		int i = (head + count) % SIZE;
		firstLines[i] = text;
		secondLines[i] = second;
		yFracs[i] = yFrac;
		gaps[i] = gap;
		frames[i] = frameCount;
		count++;
	}

	/** Counts down the entry shown, and moves to the next when it is done. */
	public static void update() {
		if (count > 0 && --frames[head] <= 0) {
			firstLines[head] = null;
			secondLines[head] = null;
			head = (head + 1) % SIZE;
			count--;
		}
	}

	public static void paint(Graphics g) {
		if (count == 0) {
			return;
		}
		g.setClip(0, 0, GameCanvas.baseWidth, GameCanvas.baseHeight);
		TextRenderer.setFont(0);
		TextRenderer.setStyle(1);
		int x = GameCanvas.baseWidth >> 1;
		int y = GameCanvas.baseHeight * yFracs[head] >> 10;
		if (firstLines[head] != null) {
			TextRenderer.drawString(g, firstLines[head], x, y, Graphics.HCENTER | Graphics.TOP);
		}
		if (secondLines[head] != null) {
			y += TextRenderer.fontHeight + gaps[head];
			TextRenderer.drawString(g, secondLines[head], x, y, Graphics.HCENTER | Graphics.TOP);
		}
		TextRenderer.setStyle(0);
	}

	/** Empties the queue. */
	public static void reset() {
		while (count > 0) {
			frames[head] = 0;
			update();
		}
		head = 0;
	}

	/** True when no entry is shown or waiting. */
	public static boolean isIdle() {
		return count == 0;
	}
}
