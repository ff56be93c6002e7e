/*
 * Starts the MIDlet and checks that it reaches the loading state with bit 1 of runFlags set.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
	@Test
	public void theMidletStartsTheRunLoopInTheLoadingState() throws Exception {
		Phone.start();
		assertTrue(Phone.waitFor(10000, () -> GameCanvas.gameState == 10 || GameCanvas.gameState > 10));
		assertTrue((GameCanvas.runFlags & 1) != 0);
	}
}
