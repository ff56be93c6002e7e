import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The pause menu (screen 9) and the system pause. */
public class PauseTest {
	static void toMainMenu() throws Exception {
		Phone.start();
		assertTrue(Phone.waitFor(20000, () -> GameCanvas.frameIndex == 40 || GameCanvas.frameIndex == 50 && GameCanvas.currentScreen == 2));
		for (int i = 0; i < 20 && GameCanvas.frameIndex != 50; i++) {
			Phone.press('5');
		}
		assertEquals(2, GameCanvas.currentScreen);
	}

	/** Play, Arcade, the first fighter, costume and weapon: a round under way. */
	static void toFight() throws Exception {
		toMainMenu();
		for (int i = 0; i < 8 && GameCanvas.frameIndex == 50; i++) {
			Phone.press(Phone.FIRE);
		}
		assertTrue(Phone.waitFor(15000, () -> GameCanvas.frameIndex == 60 && GameCanvas.subMode == 1));
	}

	static void assertPauseMenu() {
		assertEquals(50, GameCanvas.frameIndex);
		assertEquals(9, GameCanvas.currentScreen);
	}

	@Test
	public void rightSoftKeyInAFightOpensThePauseMenu() throws Exception {
		toFight();
		Phone.press(Phone.SOFT_RIGHT);
		assertPauseMenu();
		// Resume, Command list, Help, Main menu; the sound option and the opponent list (practice only) are hidden.
		List<Integer> shown = new ArrayList<>();
		for (int i = 2; i < GameCanvas.currentMenu[0] - 1; i++) {
			if ((GameCanvas.currentMenu[i] & 0x1000) == 0) {
				shown.add(GameCanvas.currentMenu[i] & 0x7ff);
			}
		}
		assertEquals(Arrays.asList(59, 132, 25, 129), shown);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(1000, () -> GameCanvas.frameIndex == 60));

		// Main menu, confirmed: the arcade run's points go back to what they were at its start.
		Phone.press(Phone.SOFT_RIGHT);
		GameCanvas.currentFrame = GameCanvas.boardLeft + 100;
		Phone.type("888"); // down
		Phone.press(Phone.FIRE);
		assertEquals(8, GameCanvas.currentScreen);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(5000, () -> GameCanvas.frameIndex == 50 && GameCanvas.currentScreen == 2));
		assertEquals(GameCanvas.boardLeft, GameCanvas.currentFrame);
	}

	@Test
	public void aSystemPauseWaitsForFive() throws Exception {
		// In the menus '5' goes back to where the game was; in a fight, to the pause menu.
		toMainMenu();
		GameCanvas.instance.hideNotify();
		assertEquals(2, GameCanvas.counter & 2);
		Phone.press('5');
		assertEquals(0, GameCanvas.counter & 2);
		assertEquals(2, GameCanvas.currentScreen);
		toFight();
		GameCanvas.midlet.pauseApp();
		assertEquals(2, GameCanvas.counter & 2);
		long clock = GameCanvas.clockOffset;
		Phone.press(Phone.FIRE);
		Thread.sleep(300);
		assertEquals(60, GameCanvas.frameIndex);
		assertEquals(clock, GameCanvas.clockOffset);
		Phone.press('5');
		assertEquals(0, GameCanvas.counter & 2);
		assertPauseMenu();
	}
}
