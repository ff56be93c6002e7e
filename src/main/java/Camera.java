/** Holds the view width in pixels; the camera's position lives in GameCanvas. */
public final class Camera {
	/** View width in pixels (GameCanvas sets it from baseWidth). */
	public static int width;

	public Camera(int width) {
		Camera.width = width;
	}
}
