/** A point in the world (22.10 fixed point, y up) and where it falls on the screen (pixels, y down). */
public final class ScreenPoint {
	public int worldX;
	public int worldY;
	public int screenX;
	public int screenY;
}
