import static org.junit.Assert.*;

import java.io.DataInputStream;
import org.junit.Test;

/** The main menu and options; its helpers serve the other menu tests. */
public class MenuTest {
	/** Starts the MIDlet if needed and goes on from the title to the main menu (screen 2). */
	static void home() throws Exception {
		Phone.start();
		assertTrue(Phone.waitFor(30000, () -> GameCanvas.gameState == 40 || GameCanvas.gameState == 50));
		for (int i = 0; i < 30 && GameCanvas.gameState == 40; i++) {
			Phone.press('5');
		}
		at(2);
	}

	/** Waits for screen, and for its entry animation to end (keys are not read until then). */
	static void at(int screen) throws Exception {
		Phone.Condition c = () -> GameCanvas.gameState == 50 && GameCanvas.currentScreen == screen
				&& GameCanvas.cursorSlide == 0 && GameCanvas.highlightTimers[0] == 0 && !GameCanvas.highlightActive[0];
		assertTrue("screen " + screen + ", is " + GameCanvas.currentScreen, Phone.waitFor(5000, c));
		Thread.sleep(300);
		assertTrue(Phone.waitFor(5000, c));
	}

	/** Moves the cursor to row, confirms and waits for screen. */
	static void pick(int row, int screen) throws Exception {
		for (int i = 0; i < 12 && GameCanvas.cursorRow != row; i++) {
			Phone.press(GameCanvas.cursorRow > row ? Phone.UP : Phone.DOWN);
		}
		assertEquals(row, GameCanvas.cursorRow);
		Phone.press(Phone.FIRE);
		at(screen);
	}

	/** The saved record: byte 10 the difficulty, int at 11 the points. */
	static DataInputStream record(int skip) throws Exception {
		DataInputStream in = new DataInputStream(TextRenderer.loadRecord(0));
		in.skipBytes(skip);
		return in;
	}

	@Test
	public void mainMenuSkipsTheHiddenEntryAndOpensOptions() throws Exception {
		home();
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		assertEquals(6, GameCanvas.cursorRow);
		Phone.type("222");
		assertEquals(2, GameCanvas.cursorRow);
		Phone.press('8');
		assertEquals("row 3 (hidden) is skipped", 4, GameCanvas.cursorRow);
		Phone.press('5');
		at(3);
		Phone.press(Phone.SOFT_RIGHT);
		at(2);
		assertEquals(4, GameCanvas.cursorRow);
	}

	@Test
	public void difficultyCyclesThroughThreeValuesAndIsSavedAtOnce() throws Exception {
		home();
		pick(4, 3);
		int start = GameCanvas.cpuDifficulty;
		Phone.press(Phone.RIGHT);
		assertEquals((start + 1) % 3, GameCanvas.cpuDifficulty);
		assertEquals((start + 1) % 3, record(10).readByte());
		Phone.press(Phone.LEFT);
		Phone.press(Phone.LEFT);
		assertEquals((start + 2) % 3, GameCanvas.cpuDifficulty);
		assertEquals((start + 2) % 3, record(10).readByte());
		Phone.press(Phone.SOFT_RIGHT);
		at(2);
	}

	@Test
	public void resetProgressAsksThenResetsAndSaves() throws Exception {
		home();
		pick(4, 3);
		GameCanvas.totalPoints = 500;
		GameCanvas.unlockedFighterBits = 3;
		pick(4, 19);
		Phone.press(Phone.FIRE);
		at(3);
		assertEquals("No leaves the progress", 500, GameCanvas.totalPoints);
		pick(4, 19);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		at(3);
		assertEquals(0, GameCanvas.totalPoints);
		assertEquals(1, GameCanvas.unlockedFighterBits);
		assertEquals(0, record(11).readInt());
		Phone.press(Phone.SOFT_RIGHT);
		at(2);
	}
}
