/** A 2D shift, e.g. how far a fighter's body sticks out of the arena (fixed point). */
public final class Offset {
	public int x;
	public int y;

	public void set(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
