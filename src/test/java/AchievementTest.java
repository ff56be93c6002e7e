import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The 16 achievement counters: GameCanvas.advanceAchievement, limits in getAchievementGoal. The rules first, before a fight counts on its own. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AchievementTest {
	static int savedCounter(int id) throws Exception {
		DataInputStream record = new DataInputStream(TextRenderer.loadRecord(0));
		record.skipBytes(57 + 4 * id);
		return record.readInt();
	}

	@Test
	public void winningARoundReachesFirstVictoryWhichIsShownAndSaved() throws Exception {
		PlayMenuTest.toFight();
		assertEquals(0, GameCanvas.achievementCounts[0]);
		// The win code from the pause menu (Cheats-Enabled: TRUE), then resume.
		GameCanvas.cheatsEnabled = true;
		assertTrue(Phone.waitFor(5000, () -> GameCanvas.roundPhase == 4));
		Phone.press(Phone.SOFT_RIGHT);
		Phone.type("11111");
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(5000, () -> GameCanvas.achievementCounts[0] == 1));
		assertEquals(TextRenderer.decodeText(TextRenderer.getText(107)) + " : " + TextRenderer.decodeText(TextRenderer.getText(108)), GameCanvas.messages[0]);
		assertEquals(1, savedCounter(0));
		// The round's end counts its stage once for World Tour (achievement 10).
		assertTrue(Phone.waitFor(10000, () -> GameCanvas.achievementCounts[10] == 1));
	}

	@Test
	public void countersCountInTheModesOnlyAndStopAtTheirLimit() throws Exception {
		Phone.start();
		assertTrue(Phone.waitFor(20000, () -> GameCanvas.gameState >= 40));
		int mode = GameCanvas.gameMode, difficulty = GameCanvas.cpuDifficulty;
		try {
			GameCanvas.achievementCounts[9] = 98;
			GameCanvas.gameMode = 3;
			GameCanvas.advanceAchievement(9);
			assertEquals(98, GameCanvas.achievementCounts[9]);
			GameCanvas.gameMode = 2;
			GameCanvas.advanceAchievement(9);
			GameCanvas.gameMode = 1;
			GameCanvas.advanceAchievement(9);
			GameCanvas.advanceAchievement(9);
			assertEquals(100, GameCanvas.achievementCounts[9]);
			assertEquals(100, savedCounter(9));
			// Counter 1 counts only from the hard difficulty up.
			GameCanvas.cpuDifficulty = 1;
			GameCanvas.advanceAchievement(1);
			assertEquals(0, GameCanvas.achievementCounts[1]);
			GameCanvas.cpuDifficulty = 2;
			GameCanvas.advanceAchievement(1);
			assertEquals(1, GameCanvas.achievementCounts[1]);
		} finally {
			GameCanvas.gameMode = mode;
			GameCanvas.cpuDifficulty = difficulty;
		}
	}
}
