import static org.junit.Assert.*;

import org.junit.Test;

/** Cheat codes typed on the menus, started as a player starts the game: no Cheats-Enabled property. */
public class CheatTest {
	/** A round under way, then its pause menu. */
	static void pauseAFight() throws Exception {
		PlayMenuTest.toFight();
		Phone.press(Phone.SOFT_RIGHT);
		MenuTest.at(9);
	}

	@Test
	public void withoutThePropertyADisplayCodeTogglesAndAFightCodeDoesNothing() throws Exception {
		MenuTest.home();
		assertFalse(GameCanvas.cheatsEnabled);
		Phone.type("98710");
		assertTrue((GameCanvas.cheatFlags & 0x10000L) != 0);
		Phone.type("98710");
		assertEquals(0, GameCanvas.cheatFlags & 0x10000L);

		pauseAFight();
		BattleUnit opponent = GameCanvas.actors[0].opponent();
		Phone.type("11111");
		Thread.sleep(300);
		assertTrue(opponent.health > 0);
	}
}
