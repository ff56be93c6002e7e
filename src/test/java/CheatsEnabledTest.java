import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.app.Headless;

/** Cheat codes with Cheats-Enabled: TRUE, given as a player gives it: the JAD cheats.jad (README). */
public class CheatsEnabledTest {
	@Test
	public void codesActWithTheProperty() throws Exception {
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "SoulCalibur", "--propertiesjad", "cheats.jad"});
		assertTrue(Phone.waitFor(10000, () -> GameCanvas.instance != null));
		CheatTest.toMainMenu();
		assertTrue(GameCanvas.cheatsEnabled);
		Phone.type("99999");
		assertTrue(Phone.waitFor(2000, () -> GameCanvas.currentFrame == 9999999));

		CheatTest.pauseAFight();
		BattleUnit opponent = GameCanvas.actors[0].opponent();
		Phone.type("11111");
		assertTrue(Phone.waitFor(2000, () -> opponent.health == 0));
	}
}
