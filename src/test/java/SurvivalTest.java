import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Survival (mode 2) through the MIDlet: one-round fights follow each other with the player's
 * health carried over, until a loss shows the result screen (31) and the best streak is saved.
 * The second fight ends on the clock, cut short (GameCanvas.timeLeftMs), and health decides it.
 */
public class SurvivalTest {
	@Test
	public void winsFollowWithHealthCarriedOverUntilALossOnTimeEndsTheRun() throws Exception {
		ArcadeTest.startFight(1);
		while (ArcadeTest.player().health > 100) {
			ArcadeTest.player().health = 100;
		}
		ArcadeTest.winRound();
		int left = ArcadeTest.player().health;
		ArcadeTest.awaitRoundEnd();
		assertEquals("a win brings the next fight", 59, GameCanvas.gameState);
		ArcadeTest.awaitLive();
		assertEquals(1, GameCanvas.survivalWins);
		assertEquals(left + 48, ArcadeTest.player().health);

		while (GameCanvas.timeLeftMs > 500) {
			GameCanvas.timeLeftMs = 500; // time is nearly up, and the player has less health
		}
		assertTrue(Phone.waitFor(5000, () -> GameCanvas.subMode != 1));
		assertTrue(ArcadeTest.player().health > 0);
		assertTrue(ArcadeTest.player().health < ArcadeTest.cpu().health);
		assertEquals("the time-out goes to the healthier", 1, GameCanvas.roundWinner);
		ArcadeTest.awaitRoundEnd();
		assertEquals(31, GameCanvas.currentScreen);
		assertEquals(1, GameCanvas.bestRoundCount);
		assertEquals(1, ArcadeTest.saved(1));
	}
}
