/*
 * Sets up a Practice round: both fighters and a stage are chosen, and then the pause menu's
 * opponent behaviour and command lists are used to choose the two fighters' moves.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Practice: the second fighter's select (27), then in the pause menu the opponent behaviour (14) and command (26) lists. */
public class PracticeMenuTest {
	@Test
	public void practicePicksBothFightersAndTheListsSetTheMoves() throws Exception {
		PlayMenuTest.toFighterSelect(5);
		assertEquals(3, GameCanvas.gameMode);
		PlayMenuTest.confirm(10);
		PlayMenuTest.confirm(11);
		// Screen 27 is the second fighter's select; the first confirm picks the fighter and the
		// second its costume.
		PlayMenuTest.confirm(27);
		PlayMenuTest.confirm(27);
		assertEquals("the first fighter's costume is skipped", 1, GameCanvas.costumeCursor);
		PlayMenuTest.confirm(13);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(20000, () -> GameCanvas.gameState == 60));
		Phone.press(Phone.SOFT_RIGHT);
		MenuTest.at(9);
		// Row 4 of the pause menu opens the opponent list; one step down and fire choose entry 1
		// and return to the pause menu.
		MenuTest.pick(4, 14);
		Phone.press(Phone.DOWN);
		PlayMenuTest.confirm(9);
		assertEquals(1, GameCanvas.opponentMovePick);
		assertEquals(GameCanvas.opponentActionRows[1], GameCanvas.opponentMoveRow);
		// Row 5 opens the command list, which picks the player's move from commandRows in the same
		// way.
		MenuTest.pick(5, 26);
		Phone.press(Phone.DOWN);
		PlayMenuTest.confirm(9);
		assertEquals(1, GameCanvas.playerMovePick);
		assertEquals(GameCanvas.commandRows[1], GameCanvas.playerMoveRow);
		// The right soft key on the pause menu resumes the fight.
		Phone.press(Phone.SOFT_RIGHT);
		assertTrue(Phone.waitFor(5000, () -> GameCanvas.gameState == 60));
	}
}
