import static org.junit.Assert.*;

import org.junit.Test;

/** Cheat codes typed on the menus, started as a player starts the game: no Cheats-Enabled property. */
public class CheatTest {
	/** From the title to the main menu. */
	static void toMainMenu() throws InterruptedException {
		assertTrue(Phone.waitFor(30000, () -> GameCanvas.frameIndex == 40));
		// the title takes keys only after its first ticks
		for (int i = 0; i < 20 && GameCanvas.frameIndex == 40; i++) {
			Phone.press('5');
		}
		assertTrue(Phone.waitFor(5000, () -> GameCanvas.frameIndex == 50 && GameCanvas.currentScreen == 2));
	}

	/** From the main menu: Play, Arcade, the first fighter, costume and weapon, then the pause menu of the fight. */
	static void pauseAFight() throws InterruptedException {
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(5000, () -> GameCanvas.currentScreen == 12));
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(5000, () -> GameCanvas.currentScreen == 10));
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(5000, () -> GameCanvas.currentScreen == 11));
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(20000, () -> GameCanvas.frameIndex == 60 && GameCanvas.brightness == 4 && GameCanvas.subMode == 1));
		Phone.press(Phone.SOFT_RIGHT);
		assertTrue(Phone.waitFor(5000, () -> GameCanvas.frameIndex == 50 && GameCanvas.currentScreen == 9));
	}

	@Test
	public void withoutThePropertyADisplayCodeTogglesAndAFightCodeDoesNothing() throws Exception {
		Phone.start();
		toMainMenu();
		assertFalse(GameCanvas.cheatsEnabled);
		int play = GameCanvas.cursorRow;
		Phone.type("98710");
		assertTrue((GameCanvas.cheatFlags & 0x10000L) != 0);
		Phone.type("98710");
		assertEquals(0, GameCanvas.cheatFlags & 0x10000L);

		// the digit 8 also moves the cursor
		for (int i = 0; i < 6 && GameCanvas.cursorRow != play; i++) {
			Phone.press(Phone.UP);
		}
		pauseAFight();
		BattleUnit opponent = GameCanvas.actors[0].opponent();
		Phone.type("11111");
		Thread.sleep(300);
		assertTrue(opponent.health > 0);
	}
}
