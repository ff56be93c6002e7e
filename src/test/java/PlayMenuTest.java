/*
 * Drives the Play menus of the running MIDlet by key presses and checks, after each press, which
 * screen it lands on and what the game's static fields hold. The static helpers chain:
 * toFighterSelect reaches screen 10 from the main menu, confirm and back step forward and backward
 * one screen at a time, and toFight goes on to a live Arcade round for other test classes. The
 * tests run in name order and share one MIDlet's state, so each one ends back on the main menu.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Play: mode select (12), fighter and costume select (10), weapons and shop (11), stage (13). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayMenuTest {
	/**
	 * Row 2 of the main menu opens mode select (12), and the mode row opens fighter select (10)
	 * with the fighter grid active: 3 is Arcade, 4 Survival (gameMode 2).
	 */
	static void toFighterSelect(int modeRow) throws Exception {
		MenuTest.home();
		MenuTest.pick(2, 12);
		MenuTest.pick(modeRow, 10);
		assertFalse(GameCanvas.choosingCostume);
	}

	/** Play, Arcade, the first fighter, costume and weapon: a round under way, taking keys. */
	static void toFight() throws Exception {
		toFighterSelect(3);
		confirm(10);
		confirm(11);
		Phone.press(Phone.FIRE);
		// A round counts as live only when gameState is 60, roundPhase is 4 and subMode is 1
		// together.
		assertTrue(Phone.waitFor(20000, () -> GameCanvas.gameState == 60 && GameCanvas.roundPhase == 4 && GameCanvas.subMode == 1));
	}

	/**
	 * The screen may be the one already shown, as when the fighter choice moves on to costumes
	 * within screen 10.
	 */
	static void confirm(int screen) throws Exception {
		Phone.press(Phone.FIRE);
		MenuTest.at(screen);
	}

	/**
	 * Each screen listed is the one expected after one more right soft key press, so the list
	 * traces the whole way back.
	 */
	static void back(int... screens) throws Exception {
		for (int screen : screens) {
			Phone.press(Phone.SOFT_RIGHT);
			MenuTest.at(screen);
		}
	}

	@Test
	public void lockedFightersAndCostumesCannotBeChosen() throws Exception {
		toFighterSelect(4);
		Phone.press(Phone.RIGHT);
		assertEquals(1, GameCanvas.selectedIndex);
		confirm(10);
		assertFalse("fighter 1 is locked", GameCanvas.choosingCostume);
		// The selection wraps from the top row to the random entry, index 7.
		Phone.press(Phone.UP);
		assertEquals("up from the top row: the random entry", 7, GameCanvas.selectedIndex);
		confirm(10);
		assertTrue(GameCanvas.choosingCostume);
		assertEquals("random picks the one unlocked fighter", 0, GameCanvas.selectedIndex);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		assertEquals(2, GameCanvas.costumeCursor);
		confirm(10);
		assertTrue("costume 3 is locked", GameCanvas.choosingCostume);
		back(10, 12, 2);
	}

	@Test
	public void shopSellsAWeaponOnlyForEnoughPoints() throws Exception {
		toFighterSelect(4);
		confirm(10);
		Phone.press(Phone.RIGHT);
		confirm(11);
		assertEquals("the costume chosen", 1, GameCanvas.playerCostume);
		Phone.press(Phone.RIGHT);
		// The price of weapon 1: with price - 1 points the purchase is refused; with price + 50 it
		// goes through and leaves 50.
		int price = GameCanvas.itemData[GameCanvas.playerCharId][1][1];
		assertFalse(GameCanvas.ownedItems[GameCanvas.playerCharId][1]);
		GameCanvas.totalPoints = price - 1;
		confirm(11);
		assertFalse("refused without the points", GameCanvas.ownedItems[GameCanvas.playerCharId][1]);
		GameCanvas.totalPoints = price + 50;
		// Moving off weapon 1 and back onto it selects it again before the second confirm.
		Phone.press(Phone.LEFT);
		Phone.press(Phone.RIGHT);
		confirm(11);
		assertTrue(GameCanvas.ownedItems[GameCanvas.playerCharId][1]);
		assertEquals(50, GameCanvas.totalPoints);
		// Leaving the shop returns to the costume choice; the second press stays on screen 10 but
		// goes back to the fighter grid.
		back(10, 10, 12, 2);
	}

	@Test
	public void survivalGoesFromModeSelectThroughTheStageToTheRound() throws Exception {
		toFighterSelect(4);
		assertEquals(2, GameCanvas.gameMode);
		confirm(10);
		confirm(11);
		confirm(13);
		// One step right chooses stage 1, which the game holds in stageIndex once fire starts the
		// loading state, 59.
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(5000, () -> GameCanvas.gameState == 59));
		assertEquals(1, GameCanvas.stageIndex);
		assertTrue("the round starts", Phone.waitFor(20000, () -> GameCanvas.gameState == 60));
	}
}
