/**
 * A rectangle given by its four edges. World rects (fighter boxes, stage zones, the arena) are in
 * 22.10 fixed point with y up, so top > bottom; screen clip rects are in pixels with y down, set as
 * set(x, y, x + w, y + h), so there top < bottom.
 */
public final class Rect {
	public int left;
	public int top;
	public int right;
	public int bottom;
	/** right - left, as the last set left it. */
	public int width;
	/** top - bottom, as the last set left it (positive for world rects, negative for screen rects). */
	public int height;

	public Rect() {
	}

	public Rect(int left, int top, int right, int bottom) {
		set(left, top, right, bottom);
	}

	/** Sets the four edges, then width and height from them. */
	public void set(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
		width = right - left;
		height = top - bottom;
	}

	public void copyFrom(Rect other) {
		left = other.left;
		top = other.top;
		right = other.right;
		bottom = other.bottom;
		width = other.width;
		height = other.height;
	}

	/**
	 * Whether two world rects (y up) share at least one point. Edges are inclusive: rects that only
	 * touch overlap.
	 */
	public static boolean overlaps(Rect a, Rect b) {
		return a.right >= b.left && a.left <= b.right && a.bottom <= b.top && a.top >= b.bottom;
	}
}
