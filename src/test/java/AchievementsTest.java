/*
 * Opens the achievements screen (20) from main-menu row 6 and checks that paging wraps at both
 * ends.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class AchievementsTest {
	@Test
	public void theListPagesOverSixteenCounters() throws Exception {
		MenuTest.home();
		MenuTest.pick(6, 20);
		assertEquals(0, GameCanvas.selectedIndex);
		// From entry 0, left wraps to 15.
		Phone.press(Phone.LEFT);
		assertEquals(15, GameCanvas.selectedIndex);
		Phone.press(Phone.RIGHT);
		assertEquals(0, GameCanvas.selectedIndex);
		Phone.press(Phone.SOFT_RIGHT);
		MenuTest.at(2);
	}
}
