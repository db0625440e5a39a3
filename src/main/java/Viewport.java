import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** The drawing surface: a full screen canvas that runs the screens at a steady frame rate, holds
 * the view's geometry and the keys held, and converts between world and view coordinates. World
 * coordinates are fixed point, 256 units to the pixel. */
public final class Viewport extends Canvas {

	/** The time of one frame in milliseconds. */
	private static final int FRAME_TIME = 50;

	/** The single instance, or null. */
	private static Viewport instance;

	/** The width of the view in pixels. */
	public int width;
	/** The height of the view in pixels. */
	public int height;
	/** The horizontal center of the view. */
	public int centerX;
	/** The vertical center of the view. */
	public int centerY;
	/** The left edge of the view. */
	public int left;
	/** The top edge of the view. */
	public int top;
	/** The right edge of the view. */
	public int right;
	/** The bottom edge of the view. */
	public int bottom;
	/** The view rectangle: left, top, width and height. */
	public int[] bounds;
	/** The right edge of the area sprites are drawn in. */
	public int clipRight;
	/** The world x coordinate of the view's left edge, in pixels. */
	public int scrollX;
	/** The world y coordinate of the view's top edge, in pixels. */
	public int scrollY;
	/** The keys held, one bit each: 1 << the game action, 512 the left soft key, 1024 the right one. */
	public int keys;
	/** The code of the key last pressed in this frame, or 0. */
	public int typed;
	/** The scene drawn while no screen runs, or null. */
	public Scene scene;
	/** Set when the surface must be painted again; cleared by each paint. */
	public boolean repaintNeeded;

	/** The MIDlet whose display shows this surface. */
	private final JungleFlight midlet = JungleFlight.instance;
	/** Set once the surface is released; the screens it runs stop. */
	private volatile boolean disposed;
	/** The keys released in this frame, taken from the held ones when the frame ends. */
	private int released;
	/** The screen being run, or null. */
	private Screen current;
	/** The status message shown over the view, or null. */
	private String status;

	/** Creates the full screen surface and measures it. */
	private Viewport() {

		// Use the whole display
		setFullScreenMode(true);

		// Measure the view
		width = right = clipRight = getWidth();
		height = bottom = getHeight();
		centerX = width / 2;
		centerY = height / 2;
		bounds = new int[] {left, top, width, height};

	}

	/** Returns the drawing surface of the running MIDlet, creating it and putting it on the display
	 * first if needed.
	 * @return the viewport instance
	 */
	public static final Viewport getInstance() {

		// The surface is bound to the MIDlet instance it was made under. A restarted MIDlet gets a
		// new surface set on its own display.
		if (instance == null || instance.midlet != JungleFlight.instance) {
			instance = new Viewport();
			Display.getDisplay(JungleFlight.instance).setCurrent(instance);
		}
		return instance;

	}

	/** Releases the drawing surface; the screens it runs stop at their next frame. */
	public static final void dispose() {

		// Only sets a flag; setScreen's loop sees it before its next frame.
		if (instance != null)
			instance.disposed = true;

	}

	/** Shows an error message over the view.
	 * @param message the message
	 */
	public static final void showError(String message) {

		getInstance().showProgress(-1, message, true);

	}

	/** Converts pixels to fixed point world units.
	 * @param value the pixels
	 * @return the world units
	 */
	public static final int toFixed(int value) {

		return value << 8;

	}

	/** Converts fixed point world units to whole pixels.
	 * @param value the world units
	 * @return the pixels
	 */
	public static final int screenOffset(int value) {

		// This is an arithmetic shift, so negative units round down: -1 unit gives -1 pixel, not
		// 0.
		return value >> 8;

	}

	/** Returns the view x coordinate of a world x coordinate. */
	public final int toScreenX(int x) {

		// For example, x = 5120 (20 px) with scrollX 8 gives 12.
		return screenOffset(x) - scrollX;

	}

	/** Returns the view y coordinate of a world y coordinate. */
	public final int toScreenY(int y) {

		return screenOffset(y) - scrollY;

	}

	/** Returns the world x coordinate of a view x coordinate. */
	public final int toWorldX(int x) {

		return toFixed(x + scrollX);

	}

	/** Returns the world y coordinate of a view y coordinate. */
	public final int toWorldY(int y) {

		return toFixed(y + scrollY);

	}

	/** Runs a screen in the calling thread, one update and paint a frame, until its running flag
	 * drops or the surface is released; then sets its done flag.
	 * @param screen the screen to run
	 */
	public final void setScreen(Screen screen) {

		// Run the screen in place of the current one
		Screen previous = current;
		current = screen;
		screen.done = false;
		screen.running = true;
		// Cleared so that a key still held from the previous screen does not act at once in this
		// one.
		keys = 0;

		// Screens nest. A popup runs inside the caller's update, so the caller gets no updates
		// until the popup ends and current is restored.
		while (screen.running && !disposed) {

			// Advance the screen and end the frame's key presses
			long frameStart = System.currentTimeMillis();
			screen.update();
			// Released keys are removed only after update. A key pressed and released within one
			// frame is still seen as held for that update.
			keys &= ~released;
			released = typed = 0;

			// Paint the frame and keep the rate
			repaint();
			serviceRepaints();
			// This is the rest of the 50 ms frame. When the frame ran late, the thread still
			// sleeps 1 ms rather than not at all.
			long wait = frameStart + FRAME_TIME - System.currentTimeMillis();
			try {
				Thread.sleep(wait > 0 ? wait : 1);
			} catch (InterruptedException e) {
				// An interrupt ends the loop, but current is still restored and done is still set.
				break;
			}

		}

		// Return to the previous screen
		current = previous;
		// Cleared again so the key that ended this screen does not act in the screen that resumes.
		keys = 0;
		screen.done = true;

	}

	/** Runs a popup over the current screen until it closes.
	 * @param popup the popup to run
	 */
	public final void showPopup(MenuPopup popup) {

		setScreen(popup);

	}

	/** Removes the scene and the status message, leaving a blank view. */
	public final void clear() {

		scene = null;
		showProgress(-1, false);

	}

	/** Shows a status message over the view.
	 * @param progress the progress made, -1 while unknown (shown as the message alone)
	 * @param text the message, or null to hide it
	 * @param now true to paint it before returning
	 */
	public final void showProgress(int progress, String text, boolean now) {

		status = text;
		repaintNeeded = true;
		repaint();
		// Painting now lets the message show before the caller blocks, for instance on an error.
		if (now)
			serviceRepaints();

	}

	/** Hides the status message.
	 * @param progress the progress made, -1 while unknown
	 * @param now true to paint the view before returning
	 */
	public final void showProgress(int progress, boolean now) {

		showProgress(progress, null, now);

	}

	/** Returns one of the game's fonts.
	 * @param index 0 small, 1 medium, 3 medium bold
	 * @return the font
	 */
	public final Font getFont(int index) {

		// Bit 0 selects medium size and bit 1 bold, so index 2 gives small bold.
		return Font.getFont(Font.FACE_PROPORTIONAL, (index & 2) != 0 ? Font.STYLE_BOLD :
			Font.STYLE_PLAIN, (index & 1) != 0 ? Font.SIZE_MEDIUM : Font.SIZE_SMALL);

	}

	/** Draws a text in one of the game's fonts.
	 * @param g the target graphics context
	 * @param font the font index
	 * @param text the text
	 * @param x the x coordinate of the anchor
	 * @param y the y coordinate of the anchor
	 * @param anchor the anchor, as Graphics.drawString takes it
	 * @param colour the text colour
	 */
	public final void drawString(Graphics g, int font, String text, int x, int y, int anchor, int colour) {

		g.setFont(getFont(font));
		g.setColor(colour);
		g.drawString(text, x, y, anchor);

	}

	/** Breaks a text into lines at its spaces, such that each line fits the width.
	 * @param text the text
	 * @param font the font index
	 * @param width the width of a line in pixels
	 * @return the lines
	 */
	public final String[] wrapText(String text, int font, int width) {

		Font wrapFont = getFont(font);
		Vector lines = new Vector();
		int length = text.length();
		for (int lineStart = 0; lineStart < length;) {

			// Take words while the line fits; a single long word fills a line
			int lineEnd = lineStart;
			do {
				int wordEnd = text.indexOf(' ', lineEnd + 1);
				if (wordEnd < 0)
					wordEnd = length;
				// The first word of a line is taken without measuring, so a word wider than the
				// line still fills a line and the loop moves on.
				if (lineEnd > lineStart && wrapFont.substringWidth(text, lineStart, wordEnd - lineStart) > width)
					break;
				lineEnd = wordEnd;
			} while (lineEnd < length);

			lines.addElement(text.substring(lineStart, lineEnd));
			// Skips exactly one space at each break, so joining the lines with single spaces gives
			// the text back. Empty text gives no lines.
			lineStart = lineEnd + 1;

		}

		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;

	}

	/** Draws the running screen, or else the scene, and the status message over it. */
	protected final void paint(Graphics g) {

		repaintNeeded = false;

		// Clear the view and draw the screen
		Screen screen = current != null ? current : scene;
		// Black when there is neither a screen nor a scene.
		g.setColor(screen != null ? screen.getClearColor() : 0x000000);
		g.fillRect(0, 0, width, height);
		if (screen != null)
			screen.render(g);

		// Draw the status message in a box
		if (status != null) {
			Font font = getFont(1);
			// The box is 4 px wider than the text on each side and 4 px taller above and below.
			int boxWidth = font.stringWidth(status) + 8, boxHeight = font.getHeight() + 8;
			g.setColor(0x000000);
			g.fillRect(centerX - boxWidth / 2, centerY - boxHeight / 2, boxWidth, boxHeight);
			// The text's top sits half a font height above center, so the text is centered in the
			// box.
			drawString(g, 1, status, centerX, centerY - font.getHeight() / 2, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);
		}

	}

	/** Marks a key as held. */
	protected final void keyPressed(int keyCode) {

		keys |= getKeyBit(keyCode);
		typed = keyCode;

	}

	/** Marks a key as released at the end of the frame. */
	protected final void keyReleased(int keyCode) {

		// Applied only when the frame ends; see setScreen.
		released |= getKeyBit(keyCode);

	}

	/** Returns the bit of a key in the keys held.
	 * @param keyCode the key code
	 * @return the key's bit
	 */
	private int getKeyBit(int keyCode) {

		// The soft keys have no game action
		if (keyCode == -6)
			return 512;
		if (keyCode == -7)
			return 1024;
		// A key with no game action maps to action 0, which is bit 1.
		return 1 << getGameAction(keyCode);

	}

}
