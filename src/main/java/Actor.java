import javax.microedition.lcdui.Graphics;

/**
 * A thing in the fight world that plays the animations of its Sprite (BattleUnit is one).
 * Positions are 22.10 fixed point (1/1024 pixel) with y up. Each update shows an animation entry
 * for its duration in updates; the boxes of the shown frame are kept in world units; the frame is
 * drawn through GameCanvas's view.
 */
public abstract class Actor {
	/** Updates of hit-stop after a forced change of state (refreshAnimation). */
	static final int HIT_STOP = 2;

	public int posX;
	public int posY;
	/** x before the last real horizontal move. */
	public int prevX;
	/** The point an animation-driven owner follows: its position is the anchor plus the entry's dx/dy. */
	public int anchorX;
	public int anchorY;
	public Sprite anim;
	/** The animation playing and its entry on show. */
	public int animIndex;
	public int frameIndex;
	/** Updates since the animation started. */
	public int frameTime;
	/** The animation has run to its end (stays set while it holds or loops, until the next start). */
	public boolean animDone;
	/** World boxes of the shown frame (y up, edges inclusive), with their types; boxCount are valid. */
	public Rect[] boxes;
	public byte[] boxTypes;
	public int boxCount;
	/** Life, 0..240. */
	public int health;
	/** Bit 0 mirrors, bit 1 flips the frame vertically (XORed with the entry's own flags). */
	public int drawFlags;
	/** Pixels added to the screen y when drawn (down). */
	public int drawOffsetY;
	/** Screen flood colours of this fighter's winning lightning (vertical and horizontal bolts). */
	public int flashColor1 = 0xFFFFFF;
	public int flashColor2 = 0x000000;
	/** Written by the arena-edge push in GameCanvas; nothing reads it. */
	public int contactTime;
	/** Updates of hit-stop left. */
	private int freezeTime;
	/** frameTime at which the entry on show ends. */
	private int entryEnd;

	/** Plays animation 0 of sprite, with room for the most boxes any of its frames has. */
	final void setSprite(Sprite sprite) {
		anim = sprite;
		int most = 0;
		for (int f = 0; f < sprite.frameCount; f++) {
			most = sprite.boxCounts[f] > most ? sprite.boxCounts[f] : most;
		}
		boxes = new Rect[most];
		boxTypes = new byte[most];
		for (int i = 0; i < most; i++) {
			boxes[i] = new Rect();
		}
		boxCount = 0;
		playAnimation(0);
	}

	final void setPalette(int palette) {
		if (anim != null) {
			anim.paletteIndex = palette;
		}
	}

	/** Starts animation id (0 if the sprite has no such animation) from its first entry. */
	final void playAnimation(int id) {
		animIndex = id >= 0 && id < anim.animCount ? id : 0;
		restartAnimation();
	}

	final void restartAnimation() {
		frameIndex = 0;
		frameTime = 0;
		animDone = false;
		entryEnd = duration(0);
		updateBoxes();
	}

	/** After a forced change of state: the boxes follow at once, and a short hit-stop starts. */
	final void refreshAnimation() {
		updateBoxes();
		freezeTime = HIT_STOP;
	}

	final boolean isFrozen() {
		return freezeTime > 0;
	}

	/** One update of hit-stop: the animation stays where it is. */
	final void updateFrozen() {
		if (freezeTime > 0) {
			freezeTime--;
		}
	}

	/**
	 * One update of the animation. When the last entry's time is up, animDone is set and the
	 * animation starts over if it loops, or holds its last entry.
	 */
	public void update() {
		if (anim == null) {
			return;
		}
		frameTime++;
		if (frameTime < entryEnd) {
			return;
		}
		if (frameIndex + 1 < anim.frameCount(animIndex)) {
			frameIndex++;
			entryEnd += duration(frameIndex);
		} else {
			animDone = true;
			if (!anim.loops(animIndex)) {
				entryEnd = Integer.MAX_VALUE;
				return;
			}
			frameIndex = 0;
			frameTime = 0;
			entryEnd = duration(0);
		}
		updateBoxes();
	}

	void setPosition(int x, int y) {
		posX = x;
		posY = y;
		if (anim != null) {
			updateBoxes();
		}
	}

	/**
	 * Places the shown frame's boxes at the position: pixels from the pivot become world units, y
	 * turned up, mirrored or flipped where drawFlags and the entry's flags differ. A box w pixels
	 * wide spans w-1 pixels from its left edge. BattleUnit mirrors by facing instead.
	 */
	public void updateBoxes() {
		int frame = anim.frameId(animIndex, frameIndex);
		boxCount = anim.boxCounts[frame];
		int difference = drawFlags ^ anim.frameFlags[animIndex][frameIndex];
		for (int i = 0; i < boxCount; i++) {
			Rect box = boxes[i];
			boxTypes[i] = anim.boxTypes[frame][i];
			int w = (anim.boxWidths[frame][i] << 10) - 1024;
			int h = (anim.boxHeights[frame][i] << 10) - 1024;
			if ((difference & 2) != 0) {
				box.bottom = posY + (anim.boxY[frame][i] << 10);
				box.top = box.bottom + h;
			} else {
				box.top = posY - (anim.boxY[frame][i] << 10);
				box.bottom = box.top - h;
			}
			if ((difference & 1) != 0) {
				box.right = posX - (anim.boxX[frame][i] << 10);
				box.left = box.right - w;
			} else {
				box.left = posX + (anim.boxX[frame][i] << 10);
				box.right = box.left + w;
			}
		}
	}

	/** Draws the shown frame with its pivot at the position. */
	final void drawAnchored(Graphics g) {
		drawAt(g, posX, posY);
	}

	/** Draws the shown frame where its entry puts it from the anchor (dx forward, dy down). */
	final void drawLoose(Graphics g) {
		int forward = (drawFlags & 1) != 0 ? -1 : 1;
		drawAt(g, anchorX + forward * (anim.frameDx(animIndex, frameIndex) << 10),
				anchorY - (anim.frameDy(animIndex, frameIndex) << 10));
	}

	/** World point (x, y) to the screen as GameCanvas.updateSpriteScreen does, plus drawOffsetY. */
	private void drawAt(Graphics g, int x, int y) {
		int screenX = (x >> 10) - GameCanvas.viewLeft;
		int screenY = (GameCanvas.screenBottom >> 10) - ((y >> 10) - GameCanvas.viewBottom) + drawOffsetY;
		anim.drawFrame(g, anim.frameId(animIndex, frameIndex), screenX, screenY,
				drawFlags ^ anim.frameFlags[animIndex][frameIndex]);
	}

	/**
	 * Drops what the current move left here: the hit-stop ends, and the anchor moves to the
	 * position, so an animation-driven owner stays where it is.
	 */
	final void resetMove() {
		freezeTime = 0;
		anchorX = posX;
		anchorY = posY;
	}

	final void releaseResources() {
		anim = null;
		boxes = null;
		boxTypes = null;
		boxCount = 0;
	}

	private int duration(int entry) {
		int d = anim.frameDurations[animIndex][entry];
		return d > 0 ? d : 1;
	}
}
