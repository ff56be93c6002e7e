import javax.microedition.lcdui.Graphics;

/**
 * One animation of a Sprite playing at a screen position: the logo, the title pieces and each
 * parallax layer of a stage.
 */
public final class Stage {
	public Sprite sprite;
	/** Screen pixels: where the pivot of the shown frame goes. */
	public int posX;
	public int posY;
	/** The animation playing, and its entry on show. */
	public int animation;
	public int frame;
	/** Updates the entry has been on show. */
	private int frameTime;

	public Stage(int animation, Sprite sprite) {
		this.sprite = sprite;
		setAnimation(animation);
	}

	/** Starts animation from its first entry. */
	public void setAnimation(int animation) {
		this.animation = animation;
		frame = 0;
		frameTime = 0;
	}

	public void setPosition(int x, int y) {
		posX = x;
		posY = y;
	}

	/** One update: moves to the next entry once this one's duration has passed. */
	public void update() {
		if (animation >= sprite.animCount) {
			return;
		}
		frameTime++;
		if (frameTime < sprite.frameDurations[animation][frame]) {
			return;
		}
		frameTime = 0;
		if (frame + 1 < sprite.frameCount(animation)) {
			frame++;
		} else if (sprite.loops(animation)) {
			frame = 0;
		}
	}

	/** Draws the entry on show, moved by its offsets, with its own flags. */
	public void paint(Graphics g) {
		if (animation >= sprite.animCount) {
			return;
		}
		sprite.drawFrame(g, sprite.frameId(animation, frame), posX + sprite.frameDx(animation, frame),
				posY + sprite.frameDy(animation, frame), sprite.frameFlags[animation][frame]);
	}
}
