import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
	@Test
	public void theMidletStartsTheRunLoopInTheLoadingState() throws Exception {
		Phone.start();
		assertTrue(Phone.waitFor(10000, () -> GameCanvas.frameIndex == 10 || GameCanvas.frameIndex > 10));
		assertTrue((GameCanvas.runFlags & 1) != 0);
	}
}
