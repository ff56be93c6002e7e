import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Arcade (mode 1) played through the MIDlet: a match is won by two rounds, a lost match offers to
 * continue, the sixth win ends the ladder. Rounds are fought with keys; to keep them short the
 * loser's health is cut to 1 after the fight has started (BattleUnit.health), and a real hit ends
 * the round. After the first match the ladder skips to its last rung (GameCanvas.currentLevel, set
 * on the progress screen). The static helpers serve SurvivalTest and PracticeTest too.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ArcadeTest {
	/** From the title through Play, the mode (rows down from Arcade), fighter, costume, weapon and stage, to a live fight. */
	static void startFight(int modeRow) throws Exception {
		PlayMenuTest.toFighterSelect(3 + modeRow);
		for (int i = 0; i < 8 && GameCanvas.gameState == 50; i++) {
			Phone.press(Phone.FIRE); // fighter, costume, weapon and (but in Arcade) stage; keys count once the screen has settled
			Phone.waitFor(5000, () -> GameCanvas.gameState != 50 || GameCanvas.cursorSlide == 0 && GameCanvas.highlightTimers[0] == 0 && !GameCanvas.highlightActive[0]);
			Thread.sleep(300);
		}
		awaitLive();
	}

	/** Waits for a round to load and its banner to hand over to the fighters (roundPhase 4). */
	static void awaitLive() throws InterruptedException {
		assertTrue(Phone.waitFor(20000, () -> GameCanvas.gameState == 60 && GameCanvas.subMode == 1 && GameCanvas.roundPhase == 4));
	}

	static BattleUnit player() {
		return GameCanvas.actors[0];
	}

	static BattleUnit cpu() {
		return GameCanvas.actors[1];
	}

	/** Fights with keys until the condition holds: walks to the opponent, then presses the attack keys in turn. */
	static void fightUntil(String attacks, Phone.Condition done) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		for (int i = 0; !done.holds(); i++) {
			assertTrue("the fight goes on too long", System.currentTimeMillis() < end);
			int dx = cpu().posX - player().posX >> 10;
			int key = Math.abs(dx) > 34 ? (dx > 0 ? Phone.RIGHT : Phone.LEFT) : attacks.charAt(i % attacks.length());
			GameCanvas.instance.keyPressed(key);
			Thread.sleep(100);
			GameCanvas.instance.keyReleased(key);
			Thread.sleep(100);
		}
	}

	/** The player hits the opponent, whose health is then cut to 1, and hits again to win the round. */
	static void winRound() throws InterruptedException {
		awaitLive();
		fightUntil("5#0", () -> cpu().health < 240);
		while (cpu().health > 1) {
			cpu().health = 1; // set again should the fight's own update have written over it
		}
		fightUntil("5#0", () -> GameCanvas.subMode != 1);
		assertEquals(0, GameCanvas.roundWinner);
	}

	/** The player's health is cut to 1 and the opponent's next hit wins the round. */
	static void loseRound() throws InterruptedException {
		awaitLive();
		while (player().health > 1) {
			player().health = 1;
		}
		assertTrue(Phone.waitFor(30000, () -> GameCanvas.subMode != 1));
		assertEquals(1, GameCanvas.roundWinner);
	}

	/** An int of the saved record (TextRenderer record 0), counted in ints from its end: 1 is the survival best, 2 the fighters unlocked. */
	static int saved(int fromEnd) {
		java.io.ByteArrayInputStream in = TextRenderer.loadRecord(0);
		byte[] record = new byte[in.available()];
		in.read(record, 0, record.length);
		int at = record.length - 4 * fromEnd;
		return (record[at] & 255) << 24 | (record[at + 1] & 255) << 16 | (record[at + 2] & 255) << 8 | record[at + 3] & 255;
	}

	/** Waits past the round's end (state 61) for the next state: a new round's load (59) or a menu (50). */
	static void awaitRoundEnd() throws InterruptedException {
		assertTrue(Phone.waitFor(20000, () -> GameCanvas.gameState == 61));
		assertTrue(Phone.waitFor(5000, () -> GameCanvas.gameState != 61));
	}

	@Test
	public void aMatchIsWonByTwoRoundsAndScoresPoints() throws Exception {
		startFight(0);
		winRound();
		awaitRoundEnd();
		assertEquals("one round won is not the match", 59, GameCanvas.gameState);
		winRound();
		assertEquals(100, GameCanvas.matchWinPoints);
		awaitRoundEnd();
		assertEquals(22, GameCanvas.currentScreen);
		assertEquals(1, GameCanvas.currentLevel);
		assertTrue(GameCanvas.totalPoints >= 100);
	}

	@Test
	public void bALostMatchOffersToContinueWithTheSameOpponent() throws Exception {
		GameCanvas.currentLevel = 5; // on to the ladder's last rung
		Phone.press(Phone.FIRE); // next
		int opponent = GameCanvas.slotCharIds[GameCanvas.ladderOpponents[5]];
		loseRound();
		assertEquals(opponent, GameCanvas.opponentCharId);
		awaitRoundEnd();
		loseRound();
		awaitRoundEnd();
		assertEquals(30, GameCanvas.currentScreen);
		Phone.press(Phone.FIRE); // yes
		awaitLive();
		assertEquals(5, GameCanvas.currentLevel);
		assertEquals(opponent, GameCanvas.opponentCharId);
	}

	@Test
	public void cAThirdRoundDecidesAndTheSixthWinShowsTheEnding() throws Exception {
		int unlocked = GameCanvas.unlockedFighterBits;
		winRound();
		awaitRoundEnd();
		loseRound();
		awaitRoundEnd();
		assertEquals("one round each: a third round decides", 59, GameCanvas.gameState);
		winRound();
		awaitRoundEnd();
		assertEquals(22, GameCanvas.currentScreen);
		assertEquals(6, GameCanvas.currentLevel);
		assertNotEquals(unlocked, GameCanvas.unlockedFighterBits);
		assertEquals(GameCanvas.unlockedFighterBits, saved(2));
		Phone.press(Phone.FIRE); // next
		assertTrue(Phone.waitFor(3000, () -> GameCanvas.currentScreen == 23));
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(3000, () -> GameCanvas.currentScreen == 2));
	}
}
