import static org.junit.Assert.*;

import org.junit.Test;

public class RectTest {
	/** Hit boxes that only touch still hit, as BattleUnit's own intersect counts them. */
	@Test
	public void worldRectsOverlapAtTheirEdges() {
		Rect box = new Rect(0, 100, 50, 0);
		assertTrue(Rect.overlaps(box, new Rect(50, 200, 80, 100)));
		assertFalse(Rect.overlaps(box, new Rect(51, 100, 80, 0)));
		assertFalse(Rect.overlaps(box, new Rect(0, -1, 50, -40)));
	}
}
