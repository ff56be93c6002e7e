import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Practice (mode 3) through the MIDlet, and the rules a hit rests on: a hit takes health, which
 * practice refills; with the opponent set to guard (pause menu, opponent behaviour) hits are
 * blocked and wear its guard down; the finisher then ends the round, which restarts. No clock runs.
 */
public class PracticeTest {
	@Test
	public void hitsTakeHealthGuardBlocksThemAndAFinishRestartsTheRound() throws Exception {
		ArcadeTest.startFight(2);
		BattleUnit cpu = ArcadeTest.cpu();
		ArcadeTest.fightUntil("5", () -> cpu.health < 240);
		assertTrue(Phone.waitFor(3000, () -> cpu.health == 240));

		Phone.press(Phone.SOFT_RIGHT); // pause
		MenuTest.at(9);
		MenuTest.pick(4, 14); // opponent behaviour
		for (int i = 0; i < 6; i++) {
			Phone.press(Phone.DOWN);
		}
		PlayMenuTest.confirm(9);
		assertEquals("Guard", TextRenderer.getString(GameCanvas.practiceMoves[1][GameCanvas.opponentMoveRow][0]));
		Phone.press(Phone.SOFT_RIGHT); // resume
		ArcadeTest.awaitLive();
		assertTrue(Phone.waitFor(5000, () -> cpu.action == 9));
		ArcadeTest.fightUntil("5", () -> cpu.guardMeter < 75);
		assertEquals("a guarded hit takes no health", 240, cpu.health);

		ArcadeTest.fightUntil("5", () -> cpu.guardMeter == 0);
		assertTrue(Phone.waitFor(3000, () -> ArcadeTest.player().action == 0));
		Phone.press('*'); // the finisher
		assertTrue(Phone.waitFor(5000, () -> GameCanvas.subMode != 1));
		assertTrue(Phone.waitFor(15000, () -> GameCanvas.subMode == 1));
		assertEquals(60, GameCanvas.gameState);
		assertEquals(240, cpu.health);
		assertEquals(0L, GameCanvas.timeLeftMs);

		// A move queued with its closing marker is the state the unit heads into: a jump (5) gives stance 4.
		Phone.press(Phone.SOFT_RIGHT);
		MenuTest.at(9);
		BattleUnit player = ArcadeTest.player();
		player.actionQueue[0] = 5 << 19;
		player.actionQueue[1] = 63 << 19;
		player.queueLength = 2;
		assertEquals(4, player.stance());
	}
}
