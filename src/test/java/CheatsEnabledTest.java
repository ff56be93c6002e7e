import static org.junit.Assert.*;

import org.junit.Test;

/** Cheat codes with Cheats-Enabled: TRUE, given as a player gives it: the JAD cheats.jad (README). */
public class CheatsEnabledTest {
	@Test
	public void codesActWithTheProperty() throws Exception {
		Phone.start("--propertiesjad", "cheats.jad");
		MenuTest.home();
		assertTrue(GameCanvas.cheatsEnabled);
		Phone.type("99999");
		assertTrue(Phone.waitFor(2000, () -> GameCanvas.totalPoints == 9999999));

		CheatTest.pauseAFight();
		BattleUnit opponent = GameCanvas.actors[0].opponent();
		Phone.type("11111");
		assertTrue(Phone.waitFor(2000, () -> opponent.health == 0));
	}
}
