/*
 * Opens exit (main-menu row 7), declines on its default No, then confirms Yes and checks the
 * MIDlet stops.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest {
	@Test
	public void exitAsksThenSavesAndEndsTheMidlet() throws Exception {
		MenuTest.home();
		MenuTest.pick(7, 7);
		assertEquals("No first", 1, GameCanvas.selectedIndex);
		Phone.press(Phone.FIRE);
		MenuTest.at(2);
		MenuTest.pick(7, 7);
		// A marker value, read back at byte 11 once saved.
		GameCanvas.totalPoints = 123;
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(5000, () -> GameCanvas.gameState == 100 && GameCanvas.runFlags == 0));
		assertEquals(123, MenuTest.record(11).readInt());
	}
}
