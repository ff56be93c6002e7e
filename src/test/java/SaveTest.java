import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;

/** Saving and loading the record (record 0 of the game's record store). */
public class SaveTest {
	/** The game's start again in the running MIDlet: the loading (initGame's defaults, then loadSettings), up to the main menu. */
	static void restart() throws Exception {
		Field next = GameCanvas.class.getDeclaredField("nextState");
		next.setAccessible(true);
		next.setInt(null, 10);
		assertTrue(Phone.waitFor(3000, () -> GameCanvas.gameState == 10));
		MenuTest.home();
	}

	/** Progress in memory, then a change of difficulty in Options, which saves at once. */
	static int playAndSave() throws Exception {
		MenuTest.home();
		GameCanvas.totalPoints = 4321;
		GameCanvas.ownedItems[4][1] = true;
		GameCanvas.paletteUnlocks[4] = 15;
		GameCanvas.achievementCounts[3] = 42;
		GameCanvas.stageClearBits = 5;
		GameCanvas.unlockedFighterBits = 7;
		GameCanvas.bestRoundCount = 9;
		MenuTest.pick(4, 3);
		int difficulty = (GameCanvas.cpuDifficulty + 1) % 3;
		Phone.press(Phone.RIGHT);
		assertEquals(difficulty, GameCanvas.cpuDifficulty);
		// Whatever is in memory now is lost at a restart.
		GameCanvas.totalPoints = GameCanvas.unlockedFighterBits = GameCanvas.bestRoundCount = GameCanvas.cpuDifficulty = 0;
		GameCanvas.stageClearBits = 0;
		return difficulty;
	}

	@Test
	public void settingsAndProgressSurviveARestart() throws Exception {
		int difficulty = playAndSave();
		assertEquals(146, TextRenderer.loadRecord(0).available());
		restart();
		assertEquals(difficulty, GameCanvas.cpuDifficulty);
		assertEquals(4321, GameCanvas.totalPoints);
		assertTrue(GameCanvas.ownedItems[4][1]);
		assertEquals(15, GameCanvas.paletteUnlocks[4]);
		assertEquals(42, GameCanvas.achievementCounts[3]);
		assertEquals(5, GameCanvas.stageClearBits);
		assertEquals(7, GameCanvas.unlockedFighterBits);
		assertEquals(9, GameCanvas.bestRoundCount);
	}

	@Test
	public void aBadOrEmptyRecordStartsFromTheDefaults() throws Exception {
		playAndSave();
		byte[] good = new byte[146];
		TextRenderer.loadRecord(0).read(good);
		// a wrong header byte, a format number below 12, an empty record
		for (int bad = 0; bad < 3; bad++) {
			ByteArrayOutputStream record = new ByteArrayOutputStream();
			byte[] bytes = good.clone();
			bytes[0] ^= bad == 0 ? 1 : 0;
			bytes[6] = (byte) (bad == 1 ? 11 : 12);
			record.write(bytes, 0, bad == 2 ? 0 : bytes.length);
			TextRenderer.saveRecord(0, record);
			GameCanvas.totalPoints = GameCanvas.bestRoundCount = 1;
			restart();
			assertEquals(0, GameCanvas.totalPoints);
			assertFalse(GameCanvas.ownedItems[4][1]);
			assertEquals(3, GameCanvas.paletteUnlocks[4]);
			assertEquals(0, GameCanvas.achievementCounts[3]);
			assertEquals(0, GameCanvas.stageClearBits);
			assertEquals(1, GameCanvas.unlockedFighterBits);
			assertEquals(0, GameCanvas.bestRoundCount);
		}
	}
}
