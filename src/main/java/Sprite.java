import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite: frames cut from one image per palette, animations made of those frames, and the boxes
 * of each frame. A sprite is two entries of pack "s": entry n, the frames blob, goes to load, and
 * entry n+1, the image blob, to loadImage, in that order.
 *
 * <p>Both blobs are big-endian (read with Bytes). u8/u16 are unsigned, s16/s32 signed. Pixel
 * offsets are screen pixels: x to the right, y down.
 *
 * <pre>
 * Frames blob (entry n), from the offset given to load:
 *   u16 frameCount
 *   frameCount frames, frame ids 0, 1, ...; each:
 *     u16 srcX, u16 srcY       top-left corner of the frame in every palette image
 *     u16 width, u16 height    size in pixels
 *     s16 pivotX, s16 pivotY   the pivot, from the frame's top-left corner
 *     u8  boxCount             0..127
 *     boxCount boxes, each:
 *       u8  type               0..127. Fighter boxes: 8 body, 0x10 or 0x40 attack, 64 grab, 66
 *                              throw anchor. Stage zones: bit 0x08 floor or platform, bit 0x20
 *                              sets the stage's stageParams value. Title markers: 0 and 1, of which
 *                              only y is read.
 *       s16 x, s16 y           the box's top-left corner, from the pivot. In the world (y up) a
 *                              box of an owner at P covers P.x+x .. P.x+x+width-1 and
 *                              P.y-y .. P.y-y-(height-1), mirrored around P when drawn mirrored.
 *       u16 width, u16 height  size in pixels
 *   u16 animCount
 *   animCount animations, animation ids 0, 1, ...; each:
 *     u8  flags                bit 0: loops (starts over after its last frame); clear: it holds
 *                              its last frame when done
 *     u8  length               frames in the animation, at least 1
 *     length entries, each:
 *       u16 frameId
 *       u16 duration           game updates the entry is shown (0 counts as 1)
 *       u8  flags              bit 0 mirror, bit 1 flip vertically, both around the pivot; XORed
 *                              with the flags the drawer passes
 *       s16 dx, s16 dy         where the entry puts its owner, from the owner's anchor: dx
 *                              forward (the way it faces), dy down. A Stage draws the entry
 *                              moved by them; a fighter follows them while its move drives it.
 *   u8  scaleCount             scaleIndex 0 draws at the natural size, scaleIndex k (1..scaleCount)
 *                              at the k-th size below
 *   scaleCount sizes, each: u16 percent (100 = natural size)
 *
 * Image blob (entry n+1), from the offset given to loadImage:
 *   u8  paletteCount           at least 1
 *   paletteCount images, palette 0 first; each:
 *     s32 length
 *     length bytes: a PNG image. Every palette's image has the same layout.
 * </pre>
 *
 * A stage sprite has one animation per parallax layer, drawn with the pivot at its top-left; the
 * first frame of the last animation is the stage map: its size is the stage's size, and its boxes
 * (pivot 0,0, so measured from the stage's top-left) are the stage zones.
 */
public final class Sprite {
	/** Set before loadImage: decode every palette's image (else only paletteIndex's). */
	public boolean cached;
	/** The palette drawn with; below 0 or past the last palette draws palette 0. */
	public int paletteIndex;
	/**
	 * Load options a caller sets around loading (BattleUnit: 0x20 equipment variant 0, 0x40
	 * variant 1). The data has one art set for both, so loading does not read them.
	 */
	public byte flags;
	/** Size drawn at: 0 natural, k (1..scaleCount) the k-th size of the scale set. */
	public int scaleIndex;
	public int scaleCount;
	public int paletteCount;

	public int frameCount;
	public int animCount;
	/** Per frame: the number of boxes, then [frame][box] their type, top-left and size (pixels). */
	public byte[] boxCounts;
	public byte[][] boxTypes;
	public short[][] boxX;
	public short[][] boxY;
	public short[][] boxWidths;
	public short[][] boxHeights;
	/** Per animation entry [anim][entry]: updates shown, and draw flags (bit 0 mirror, bit 1 flip). */
	public short[][] frameDurations;
	public byte[][] frameFlags;

	private short[] srcX;
	private short[] srcY;
	private short[] widths;
	private short[] heights;
	private short[] pivotXs;
	private short[] pivotYs;
	private byte[] animFlags;
	private short[][] frameIds;
	private short[][] offsetsX;
	private short[][] offsetsY;
	private short[] scales;
	private Image[] images;

	/** The last frame drawn scaled, kept while the same frame is drawn the same way. */
	private int[] scaledPixels;
	private int scaledKey = -1;

	/** Reads the frames blob at offset (layout in the class comment). A null blob leaves no frames. */
	public void load(byte[] data, int offset) {
		int p = offset;
		frameCount = data == null ? 0 : Bytes.readUShort(data, p);
		p += 2;
		srcX = new short[frameCount];
		srcY = new short[frameCount];
		widths = new short[frameCount];
		heights = new short[frameCount];
		pivotXs = new short[frameCount];
		pivotYs = new short[frameCount];
		boxCounts = new byte[frameCount];
		boxTypes = new byte[frameCount][];
		boxX = new short[frameCount][];
		boxY = new short[frameCount][];
		boxWidths = new short[frameCount][];
		boxHeights = new short[frameCount][];
		for (int f = 0; f < frameCount; f++) {
			srcX[f] = (short) Bytes.readUShort(data, p);
			srcY[f] = (short) Bytes.readUShort(data, p + 2);
			widths[f] = (short) Bytes.readUShort(data, p + 4);
			heights[f] = (short) Bytes.readUShort(data, p + 6);
			pivotXs[f] = Bytes.readShort(data, p + 8);
			pivotYs[f] = Bytes.readShort(data, p + 10);
			int n = Bytes.readUByte(data, p + 12);
			p += 13;
			boxCounts[f] = (byte) n;
			boxTypes[f] = new byte[n];
			boxX[f] = new short[n];
			boxY[f] = new short[n];
			boxWidths[f] = new short[n];
			boxHeights[f] = new short[n];
			for (int b = 0; b < n; b++) {
				boxTypes[f][b] = Bytes.readByte(data, p);
				boxX[f][b] = Bytes.readShort(data, p + 1);
				boxY[f][b] = Bytes.readShort(data, p + 3);
				boxWidths[f][b] = (short) Bytes.readUShort(data, p + 5);
				boxHeights[f][b] = (short) Bytes.readUShort(data, p + 7);
				p += 9;
			}
		}
		animCount = data == null ? 0 : Bytes.readUShort(data, p);
		p += 2;
		animFlags = new byte[animCount];
		frameIds = new short[animCount][];
		frameDurations = new short[animCount][];
		frameFlags = new byte[animCount][];
		offsetsX = new short[animCount][];
		offsetsY = new short[animCount][];
		for (int a = 0; a < animCount; a++) {
			animFlags[a] = Bytes.readByte(data, p);
			int n = Bytes.readUByte(data, p + 1);
			p += 2;
			frameIds[a] = new short[n];
			frameDurations[a] = new short[n];
			frameFlags[a] = new byte[n];
			offsetsX[a] = new short[n];
			offsetsY[a] = new short[n];
			for (int e = 0; e < n; e++) {
				frameIds[a][e] = (short) Bytes.readUShort(data, p);
				frameDurations[a][e] = (short) Bytes.readUShort(data, p + 2);
				frameFlags[a][e] = Bytes.readByte(data, p + 4);
				offsetsX[a][e] = Bytes.readShort(data, p + 5);
				offsetsY[a][e] = Bytes.readShort(data, p + 7);
				p += 9;
			}
		}
		scaleCount = data == null ? 0 : Bytes.readUByte(data, p);
		p++;
		scales = new short[scaleCount];
		for (int s = 0; s < scaleCount; s++) {
			scales[s] = (short) Bytes.readUShort(data, p);
			p += 2;
		}
	}

	/**
	 * Reads the image blob at offset: one PNG per palette. Unless cached is set, only the image of
	 * paletteIndex is decoded. A null blob or an image that cannot be decoded draws nothing.
	 */
	public void loadImage(byte[] data, int offset) {
		paletteCount = data == null ? 0 : Bytes.readUByte(data, offset);
		images = new Image[paletteCount];
		int wanted = palette();
		int p = offset + 1;
		for (int i = 0; i < paletteCount; i++) {
			int length = Bytes.readInt(data, p);
			p += 4;
			if (cached || i == wanted) {
				try {
					images[i] = Image.createImage(data, p, length);
				} catch (Exception e) {
				}
			}
			p += length;
		}
		scaledKey = -1;
	}

	public int frameWidth(int frame) {
		return widths[frame];
	}

	public int getFrameHeight(int frame) {
		return heights[frame];
	}

	/** The pivot, from the frame's top-left corner. */
	public int pivotX(int frame) {
		return pivotXs[frame];
	}

	public int getOffsetY(int frame) {
		return pivotYs[frame];
	}

	/** The frame's top and bottom edges, from its pivot (y down). */
	public int frameMin(int frame) {
		return -pivotYs[frame];
	}

	public int frameMax(int frame) {
		return heights[frame] - pivotYs[frame];
	}

	/** Number of entries of animation anim. */
	public int frameCount(int anim) {
		return frameIds[anim].length;
	}

	/** The frame id that entry entry of animation anim shows. */
	public int frameId(int anim, int entry) {
		return frameIds[anim][entry];
	}

	/** The entry's offset from its owner's anchor, pixels: dx forward, dy down. */
	public int frameDx(int anim, int entry) {
		return offsetsX[anim][entry];
	}

	public int frameDy(int anim, int entry) {
		return offsetsY[anim][entry];
	}

	/** The sum of the animation's durations. */
	public int animLength(int anim) {
		int sum = 0;
		for (int e = 0; e < frameDurations[anim].length; e++) {
			sum += frameDurations[anim][e];
		}
		return sum;
	}

	/** Whether the animation starts over after its last entry (else it holds that entry). */
	boolean loops(int anim) {
		return (animFlags[anim] & 1) != 0;
	}

	/**
	 * Draws frame with its pivot at (x, y), in paletteIndex's image at scaleIndex's size. Flags:
	 * bit 0 mirrors and bit 1 flips vertically, both around the pivot. With 0x20 the frame's bottom
	 * edge goes at y instead, and the other bits are MIDP anchors (4 LEFT, 1 HCENTER, 8 RIGHT) the
	 * callers pass along: they are ignored, x stays the pivot's x and nothing is mirrored.
	 */
	public void drawFrame(Graphics g, int frame, int x, int y, int flags) {
		if (frame < 0 || frame >= frameCount || paletteCount == 0) {
			return;
		}
		Image image = images[palette()];
		if (image == null) {
			for (int i = 0; image == null && i < paletteCount; i++) {
				image = images[i];
			}
		}
		int w = widths[frame];
		int h = heights[frame];
		if (image == null || w <= 0 || h <= 0) {
			return;
		}
		int percent = scaleIndex > 0 && scaleIndex <= scaleCount ? scales[scaleIndex - 1] : 100;
		int dw = w * percent / 100;
		int dh = h * percent / 100;
		int px = pivotXs[frame] * percent / 100;
		int py = pivotYs[frame] * percent / 100;
		boolean bottom = (flags & 0x20) != 0;
		boolean mirror = !bottom && (flags & 1) != 0;
		boolean flip = !bottom && (flags & 2) != 0;
		int left = mirror ? x - (dw - px) : x - px;
		int top = bottom ? y - dh : flip ? y - (dh - py) : y - py;
		if (percent == 100) {
			int transform = mirror ? (flip ? 3 : 2) : (flip ? 1 : 0);
			g.drawRegion(image, srcX[frame], srcY[frame], w, h, transform, left, top, Graphics.TOP | Graphics.LEFT);
		} else if (dw > 0 && dh > 0) {
			int key = frame | palette() << 16 | scaleIndex << 20 | (mirror ? 1 << 28 : 0) | (flip ? 1 << 29 : 0);
			if (key != scaledKey) {
				scaledPixels = scale(image, frame, dw, dh, mirror, flip);
				scaledKey = key;
			}
			g.drawRGB(scaledPixels, 0, dw, left, top, dw, dh, true);
		}
	}

	/** The frame's pixels resized to dw x dh (nearest pixel), mirrored or flipped as asked. */
	private int[] scale(Image image, int frame, int dw, int dh, boolean mirror, boolean flip) {
		int w = widths[frame];
		int h = heights[frame];
		int[] source = new int[w * h];
		image.getRGB(source, 0, w, srcX[frame], srcY[frame], w, h);
		int[] pixels = new int[dw * dh];
		for (int j = 0; j < dh; j++) {
			int sy = j * h / dh;
			if (flip) {
				sy = h - 1 - sy;
			}
			for (int i = 0; i < dw; i++) {
				int sx = i * w / dw;
				if (mirror) {
					sx = w - 1 - sx;
				}
				pixels[j * dw + i] = source[sy * w + sx];
			}
		}
		return pixels;
	}

	private int palette() {
		return paletteIndex >= 0 && paletteIndex < paletteCount ? paletteIndex : 0;
	}
}
