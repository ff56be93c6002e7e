import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The pause menu (screen 9) and the system pause. */
public class PauseTest {
	@Test
	public void rightSoftKeyInAFightOpensThePauseMenu() throws Exception {
		CheatTest.pauseAFight();
		// Resume, Command list, Help, Main menu; the sound option and the opponent list (practice only) are hidden.
		List<Integer> shown = new ArrayList<>();
		for (int i = 2; i < GameCanvas.currentMenu[0] - 1; i++) {
			if ((GameCanvas.currentMenu[i] & 0x1000) == 0) {
				shown.add(GameCanvas.currentMenu[i] & 0x7ff);
			}
		}
		assertEquals(Arrays.asList(59, 132, 25, 129), shown);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(3000, () -> GameCanvas.gameState == 60));

		// Main menu, confirmed: the arcade run's points go back to what they were at its start.
		Phone.press(Phone.SOFT_RIGHT);
		MenuTest.at(9);
		GameCanvas.totalPoints = GameCanvas.startPoints + 100;
		MenuTest.pick(GameCanvas.currentMenu[0] - 2, 8);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		MenuTest.at(2);
		assertEquals(GameCanvas.startPoints, GameCanvas.totalPoints);
	}

	@Test
	public void aSystemPauseWaitsForFive() throws Exception {
		// In the menus '5' goes back to where the game was; in a fight, to the pause menu.
		MenuTest.home();
		GameCanvas.instance.hideNotify();
		assertEquals(2, GameCanvas.runFlags & 2);
		Phone.press('5');
		assertEquals(0, GameCanvas.runFlags & 2);
		assertEquals(2, GameCanvas.currentScreen);
		PlayMenuTest.toFight();
		GameCanvas.midlet.pauseApp();
		assertEquals(2, GameCanvas.runFlags & 2);
		long clock = GameCanvas.timeLeftMs;
		Phone.press(Phone.FIRE);
		Thread.sleep(300);
		assertEquals(60, GameCanvas.gameState);
		assertEquals(clock, GameCanvas.timeLeftMs);
		Phone.press('5');
		assertEquals(0, GameCanvas.runFlags & 2);
		MenuTest.at(9);
	}
}
