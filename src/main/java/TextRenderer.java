import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * The game's engine services, all static: texts, fonts and text drawing, the record store, sound,
 * and the quit, pause and overlay state that the run loop asks about.
 * <p>
 * Texts are kept as short[] of character codes (one code per char) and drawn with a MIDP font.
 * They come from text banks, resources read through GameCanvas.openResource:
 * <pre>
 *   lang.txt         one language code per line; the first is the one loaded
 *   CODE_BANK.txt    bank BANK (0 or 1) of language CODE, UTF-8: the first line is the id of the
 *                    bank's first text, then one text per line, ids counting up by one; an empty
 *                    line is the empty text, and the two characters \n stand for a line break
 * </pre>
 * Sounds, when the sound option is on, are the resources "music" + track + ".wav" (selectTrack)
 * and "voice" + id + ".wav" (playSound).
 */
public final class TextRenderer {
	/** Row height of the font, in pixels; a text line advances fontHeight + lineGap. */
	public static int fontHeight;
	/** Extra pixels between wrapped lines. MIDP font heights already hold the leading. */
	public static int lineGap = 0;
	/** Soft-key labels are drawn as text only when no icon sprite is given and this is set. */
	public static boolean showSoftKeyText = false;
	/** Updates left of the full-screen notice; while it is non-zero it replaces paint and update. */
	public static int overlay;
	/** Whether the game may pause; cleared once the application is quitting. */
	public static boolean canPause = true;
	/** The sound option, as setOptions sets it. */
	public static boolean soundOn;
	/** The language whose texts are loaded, as resourceFor gives it; null when none is. */
	public static String loadedResource;
	/** Passed as the third argument of every pack open. Nothing is decoded with it. */
	public static Object sharedBuffer;

	/** Text ids of the engine's own texts. */
	private static final int PAUSED = 425, SAVE_FAILED = 426, PRESS_5 = 0;
	/** The text of a missing id. */
	private static final short[] EMPTY = new short[0];
	/** Text colours of style 0 (plain) and style 1 (battle pop-ups and banners), and the highlight. */
	private static final int[] COLOURS = {0xFFFFFF, 0xFFE040};
	private static final int HIGHLIGHT = 0x6DD3FF;

	private static Font font;
	private static int colour = COLOURS[0];
	/** 0 draws text plain; from 1 on it gets a dark shadow, for the menus over pictures. */
	private static int textMode;
	/** The text id drawn in the highlight colour, -1 for none. */
	private static int highlight = -1;

	private static String[] languages;
	/** texts[id], filled by the banks loaded; null where no bank holds the id. */
	private static short[][] texts;
	/** Bit b set when bank b of loadedResource is in texts. */
	private static int banksLoaded;

	private static boolean quit;
	private static int noticeId;

	private static Player music;
	private static Player voice;
	private static int voiceId = -1;
	/** The music track to start at the next endFrame, -1 for none. */
	private static int track = -1;
	private static boolean looping;
	/** The track that was playing when the game paused, -1 for none. */
	private static int pausedTrack = -1;
	/** Set by onPlayerEvent when a player ends. */
	private static volatile boolean playerEnded;

	/** Sets up the font. Runs at construction and again at load step 0; the second run changes nothing. */
	public static void init() {
		if (font == null) {
			loadFont(0);
		}
	}

	// ---- fonts and styles

	/** Makes font id (this build has the one font 0, the phone's small proportional font) current. */
	public static void loadFont(int id) {
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		fontHeight = font.getHeight();
	}

	public static void setFont(int id) {
		if (font == null) {
			loadFont(id);
		}
	}

	/** Style 0 is the plain text colour, style 1 the bright one. */
	public static void setStyle(int style) {
		colour = COLOURS[style == 1 ? 1 : 0];
	}

	/** Glyph images: MIDP fonts need none. */
	public static void loadImages() {
	}

	public static void setTextMode(int mode) {
		textMode = mode;
	}

	/** Main-menu entry 36 (save and leave at once) is shown only when this holds; the Exit entry asks first. */
	public static boolean isOptionEnabled() {
		return false;
	}

	public static void setHighlight(int id) {
		highlight = id;
	}

	// ---- texts

	/** The bank's own array for text id (callers may rewrite it in place), or an empty one. */
	public static short[] getText(int id) {
		short[][] t = texts;
		if (t == null || id < 0 || id >= t.length || t[id] == null) {
			return EMPTY;
		}
		return t[id];
	}

	public static String getString(int id) {
		return decodeText(getText(id));
	}

	public static String decodeText(short[] text) {
		return decode(text, 0, text.length);
	}

	public static short[] encode(String s) {
		short[] text = new short[s.length()];
		for (int i = 0; i < text.length; i++) {
			text[i] = (short) s.charAt(i);
		}
		return text;
	}

	private static String decode(short[] text, int start, int end) {
		char[] chars = new char[end - start];
		for (int i = start; i < end; i++) {
			chars[i - start] = (char) text[i];
		}
		return new String(chars);
	}

	// ---- languages and banks

	/** Forgets the language list and the loaded texts. */
	public static void initLanguages() {
		languages = null;
		unload();
	}

	/** Reads lang.txt; without it the one language is "en". */
	public static void loadLanguageList() {
		String[] list = lines(readResource("lang.txt"));
		int n = 0;
		for (int i = 0; list != null && i < list.length; i++) {
			if (list[i].length() > 0) {
				list[n++] = list[i];
			}
		}
		if (n == 0) {
			languages = new String[]{"en"};
		} else {
			languages = new String[n];
			System.arraycopy(list, 0, languages, 0, n);
		}
	}

	/** Language index's code (the same String each time), or null. */
	public static String resourceFor(int index) {
		if (languages == null || index < 0 || index >= languages.length) {
			return null;
		}
		return languages[index];
	}

	/** Makes language current. Its banks are read by loadGroup. */
	public static void setLanguage(String language) {
		if (language != loadedResource) {
			unload();
			loadedResource = language;
		}
	}

	/** Drops the loaded texts and the language. */
	public static void unload() {
		texts = null;
		banksLoaded = 0;
		loadedResource = null;
	}

	/** Reads bank (0 or 1) of the current language into the texts, once. */
	public static void loadGroup(int bank) {
		if (loadedResource == null || (banksLoaded & (1 << bank)) != 0) {
			return;
		}
		String[] list = lines(readResource(loadedResource + "_" + bank + ".txt"));
		if (list == null || list.length == 0) {
			return;
		}
		int first;
		try {
			first = Integer.parseInt(list[0].trim());
		} catch (NumberFormatException e) {
			return;
		}
		int end = first + list.length - 1;
		short[][] t = texts;
		if (t == null || t.length < end) {
			t = new short[end][];
			if (texts != null) {
				System.arraycopy(texts, 0, t, 0, texts.length);
			}
		}
		for (int i = 1; i < list.length; i++) {
			t[first + i - 1] = unescape(list[i]);
		}
		texts = t;
		banksLoaded |= 1 << bank;
	}

	/** The line's text, with the two characters \n as a line break and \\ as one backslash. */
	private static short[] unescape(String line) {
		short[] text = new short[line.length()];
		int n = 0;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '\\' && i + 1 < line.length()) {
				c = line.charAt(++i);
				if (c == 'n') {
					c = '\n';
				}
			}
			text[n++] = (short) c;
		}
		short[] exact = new short[n];
		System.arraycopy(text, 0, exact, 0, n);
		return exact;
	}

	/** The lines of UTF-8 data, without their line ends; a final line end adds no empty line. */
	private static String[] lines(byte[] data) {
		if (data == null) {
			return null;
		}
		String s;
		try {
			s = new String(data, "UTF-8");
		} catch (Exception e) {
			return null;
		}
		int count = 0;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == '\n') {
				count++;
			}
		}
		if (s.length() > 0 && s.charAt(s.length() - 1) != '\n') {
			count++;
		}
		String[] list = new String[count];
		int start = 0;
		for (int i = 0; i < count; i++) {
			int end = s.indexOf('\n', start);
			if (end < 0) {
				end = s.length();
			}
			int cut = end > start && s.charAt(end - 1) == '\r' ? end - 1 : end;
			list[i] = s.substring(start, cut);
			start = end + 1;
		}
		return list;
	}

	private static byte[] readResource(String name) {
		InputStream in = null;
		try {
			in = GameCanvas.openResource(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[512];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
			}
		}
	}

	// ---- measuring

	public static int textWidth(int id) {
		return measure(getText(id));
	}

	public static int measure(short[] text) {
		int w = 0;
		for (int i = 0; i < text.length; i++) {
			w += font.charWidth((char) text[i]);
		}
		return w;
	}

	public static int countLines(int id, int width) {
		return countLines(getText(id), width);
	}

	/** How many lines text wraps to in width pixels; 0 for the empty text. */
	public static int countLines(short[] text, int width) {
		int n = 0;
		for (int start = 0; start < text.length; start = nextLine(text, start, width)) {
			n++;
		}
		return n;
	}

	/**
	 * End (exclusive) of the wrapped line starting at start: a line break, the last space that
	 * fits, or the last character that fits (a line holds at least one character).
	 */
	private static int lineEnd(short[] text, int start, int width) {
		int x = 0;
		int space = -1;
		int i;
		for (i = start; i < text.length; i++) {
			char c = (char) text[i];
			if (c == '\n') {
				return i;
			}
			if (c == ' ') {
				space = i;
			}
			x += font.charWidth(c);
			if (x > width && i > start) {
				return space > start ? space : i;
			}
		}
		return i;
	}

	/** Start of the line after the one at start: past its end and the space or break there. */
	private static int nextLine(short[] text, int start, int width) {
		int end = lineEnd(text, start, width);
		if (end < text.length && (text[end] == ' ' || text[end] == '\n')) {
			end++;
		}
		return end;
	}

	// ---- drawing

	/**
	 * Draws one line of text at (x, y). The anchor is any MIDP one (VCENTER too, and a horizontal
	 * bit alone, which stands at the top); the text is then drawn TOP|LEFT, which every phone takes.
	 */
	public static void drawString(Graphics g, String s, int x, int y, int anchor) {
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= font.stringWidth(s) >> 1;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= font.stringWidth(s);
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= fontHeight >> 1;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= fontHeight;
		} else if ((anchor & Graphics.BASELINE) != 0) {
			y -= font.getBaselinePosition();
		}
		g.setFont(font);
		if (textMode != 0) {
			g.setColor(0);
			g.drawString(s, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
		}
		g.setColor(colour);
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static void drawStringById(Graphics g, int id, int x, int y, int anchor) {
		int c = colour;
		if (id == highlight) {
			colour = HIGHLIGHT;
		}
		drawString(g, getString(id), x, y, anchor);
		colour = c;
	}

	/** Draws text[first..last], last included, as one line. */
	public static void drawSubstring(Graphics g, short[] text, int first, int last, int x, int y, int anchor) {
		drawString(g, decode(text, first, last + 1), x, y, anchor);
	}

	/**
	 * Draws text wrapped to the box (x, y, w, h), from its wrapped line startLine on, as many lines
	 * as the box height holds (at least one). The anchor places the lines in the box: LEFT, HCENTER
	 * or RIGHT for each line, TOP (also when no vertical bit is given), VCENTER or BOTTOM for the
	 * block.
	 */
	public static void drawText(Graphics g, short[] text, int x, int y, int w, int h, int startLine, int anchor) {
		int step = fontHeight + lineGap;
		int rows = (h + lineGap) / step;
		if (rows < 1) {
			rows = 1;
		}
		int start = 0;
		for (int i = 0; i < startLine && start < text.length; i++) {
			start = nextLine(text, start, w);
		}
		int n = 0;
		for (int s = start; s < text.length && n < rows; s = nextLine(text, s, w)) {
			n++;
		}
		int top = y;
		if ((anchor & Graphics.VCENTER) != 0) {
			top += (h - (n * step - lineGap)) >> 1;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			top += h - (n * step - lineGap);
		}
		int lineX = x;
		int lineAnchor = Graphics.LEFT;
		if ((anchor & Graphics.HCENTER) != 0) {
			lineX = x + (w >> 1);
			lineAnchor = Graphics.HCENTER;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			lineX = x + w;
			lineAnchor = Graphics.RIGHT;
		}
		for (int i = 0; i < n; i++) {
			drawString(g, decode(text, start, lineEnd(text, start, w)), lineX, top, lineAnchor | Graphics.TOP);
			start = nextLine(text, start, w);
			top += step;
		}
	}

	public static void drawTextBox(Graphics g, int id, int x, int y, int w, int h, int startLine, int anchor) {
		int c = colour;
		if (id == highlight) {
			colour = HIGHLIGHT;
		}
		drawText(g, getText(id), x, y, w, h, startLine, anchor);
		colour = c;
	}

	// ---- records

	private static final String STORE = "save";

	/** Stores data as record id (RecordStore record id + 1) of the game's one record store. */
	public static void saveRecord(int id, ByteArrayOutputStream data) {
		RecordStore store = null;
		try {
			byte[] bytes = data.toByteArray();
			store = RecordStore.openRecordStore(STORE, true);
			while (store.getNextRecordID() <= id + 1) {
				store.addRecord(null, 0, 0);
			}
			store.setRecord(id + 1, bytes, 0, bytes.length);
		} catch (Exception e) {
			showNotice(SAVE_FAILED);
		} finally {
			closeStore(store);
		}
	}

	/** Record id as saveRecord stored it, or null when there is none. */
	public static ByteArrayInputStream loadRecord(int id) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(STORE, false);
			byte[] bytes = store.getRecord(id + 1);
			return bytes == null ? null : new ByteArrayInputStream(bytes);
		} catch (Exception e) {
			return null;
		} finally {
			closeStore(store);
		}
	}

	private static void closeStore(RecordStore store) {
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	// ---- quit, pause and the notice overlay

	public static boolean isQuitRequested() {
		return quit;
	}

	/** Asks the run loop to end the application (it then calls GameCanvas.exitGame). */
	public static void exitApp() {
		quit = true;
		canPause = false;
	}

	/** Shows text id over everything for about three seconds. */
	private static void showNotice(int id) {
		noticeId = id;
		overlay = 40;
	}

	public static void paintOverlay(Graphics g) {
		g.setClip(0, 0, 176, 208);
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);
		setStyle(0);
		drawTextBox(g, noticeId, 8, 0, 160, 208, 0, Graphics.HCENTER | Graphics.VCENTER);
	}

	public static void updateOverlay() {
		if (overlay > 0) {
			overlay--;
		}
	}

	/** The system-pause screen: '5' resumes. */
	public static void paintPaused(Graphics g) {
		g.setClip(0, 0, 176, 208);
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);
		setStyle(0);
		drawStringById(g, PAUSED, 88, 90, Graphics.HCENTER | Graphics.VCENTER);
		drawStringById(g, PRESS_5, 88, 118, Graphics.HCENTER | Graphics.VCENTER);
	}

	/** Stops the sound and keeps the music track, to start it again on resume. */
	public static void onPause() {
		int t = track;
		stopSound();
		pausedTrack = t;
	}

	public static void onResume() {
		track = pausedTrack;
		pausedTrack = -1;
	}

	/** Runs once per loop pass: releases the players that have ended, and starts the music track selected. */
	public static void endFrame() {
		if (playerEnded) {
			playerEnded = false;
			if (voice != null && voice.getState() != Player.STARTED) {
				stopVoice();
			}
			if (music != null && music.getState() != Player.STARTED) {
				stopSound();
			}
		}
		if (track >= 0 && music == null && soundOn) {
			music = play("music" + track + ".wav", looping ? -1 : 1);
			if (music == null) {
				track = -1;
			}
		}
	}

	/** Play stopped or changed mode: the voice sample and the highlight are cleared; music goes on. */
	public static void resetState() {
		stopVoice();
		highlight = -1;
	}

	public static void freeMemory() {
		System.gc();
	}

	// ---- sound

	/** Starts the sound with nothing playing and the option off, until setOptions. */
	public static void initAudio() {
		soundOn = false;
		stopSound();
	}

	/** The sound and vibration options. This build has no vibration. */
	public static void setOptions(boolean sound, boolean vibration) {
		soundOn = sound;
		if (!soundOn) {
			stopSound();
		}
	}

	/** Track to play from the next endFrame on. */
	public static void selectTrack(int t) {
		track = t;
	}

	public static void setLooping(boolean loop) {
		looping = loop;
	}

	/** Plays voice sample id, times times, in place of the one playing. */
	public static void playSound(int id, int times) {
		if (!soundOn) {
			return;
		}
		stopVoice();
		voice = play("voice" + id + ".wav", times);
		voiceId = voice != null ? id : -1;
	}

	/** Sample id (id >= 0); -3: any voice sample; -1: anything, music included. */
	public static boolean isPlaying(int id) {
		if (id >= 0) {
			return voice != null && voiceId == id;
		}
		return voice != null || (id == -1 && music != null);
	}

	/** Stops the voice and the music, and unselects the track. */
	public static void stopSound() {
		stopVoice();
		close(music);
		music = null;
		track = -1;
	}

	private static void stopVoice() {
		close(voice);
		voice = null;
		voiceId = -1;
	}

	/** From GameCanvas.playerUpdate, on the player's thread: the next endFrame releases what has ended. */
	public static void onPlayerEvent(String event) {
		if (PlayerListener.END_OF_MEDIA.equals(event) || PlayerListener.ERROR.equals(event)) {
			playerEnded = true;
		}
	}

	/** A started player of WAV resource name, with GameCanvas listening, or null. */
	private static Player play(String name, int times) {
		try {
			Player p = Manager.createPlayer(GameCanvas.openResource(name), "audio/x-wav");
			p.addPlayerListener(GameCanvas.instance);
			p.realize();
			p.setLoopCount(times);
			p.start();
			return p;
		} catch (Exception e) {
			return null;
		}
	}

	private static void close(Player p) {
		if (p != null) {
			try {
				p.close();
			} catch (Exception e) {
			}
		}
	}
}
