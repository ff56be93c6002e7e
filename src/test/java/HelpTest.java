/*
 * Each test opens Help from main-menu row 5, picks one row and backs out twice to the main menu,
 * checking paging where the screen has pages.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Help (screen 4): the help topics (24), the controls (15) and the about text (5). */
public class HelpTest {
	@Test
	public void helpTopicsPageForwardAndBackAroundSixTopics() throws Exception {
		MenuTest.home();
		MenuTest.pick(5, 4);
		MenuTest.pick(2, 24);
		assertEquals(0, GameCanvas.selectedIndex);
		Phone.press(Phone.RIGHT);
		assertEquals(1, GameCanvas.selectedIndex);
		// Key 4 pages back: from 1, two presses go to 0 and then wrap to 5, the last of six
		// topics.
		Phone.press('4');
		Phone.press('4');
		assertEquals(5, GameCanvas.selectedIndex);
		Phone.press(Phone.SOFT_RIGHT);
		MenuTest.at(4);
		Phone.press(Phone.SOFT_RIGHT);
		MenuTest.at(2);
	}

	@Test
	public void controlsPageOverTheKeysAndMovesAndSkipTheHiddenList() throws Exception {
		MenuTest.home();
		MenuTest.pick(5, 4);
		MenuTest.pick(3, 15);
		Phone.press('6');
		assertEquals(1, GameCanvas.selectedIndex);
		Phone.press('6');
		// With only two lists shown, the next page from 1 wraps to 0.
		assertEquals("list 8 is hidden", 0, GameCanvas.selectedIndex);
		Phone.press(Phone.SOFT_RIGHT);
		MenuTest.at(4);
		Phone.press(Phone.SOFT_RIGHT);
		MenuTest.at(2);
	}

	@Test
	public void aboutTextOpensAndGoesBack() throws Exception {
		MenuTest.home();
		MenuTest.pick(5, 4);
		MenuTest.pick(4, 5);
		Phone.press(Phone.SOFT_RIGHT);
		MenuTest.at(4);
		Phone.press(Phone.SOFT_RIGHT);
		MenuTest.at(2);
	}
}
