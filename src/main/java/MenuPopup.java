import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** The panel of every menu, dialog and popup: a box with a title and either a text (scrolled with up and down), a
 * list of items (chosen with a cursor), the sound option or a name typed on the phone's keys; and up to three
 * buttons shown over the soft keys. */
public class MenuPopup extends Screen {

	/** The key bit of each button: the left soft key, fire and the right soft key. */
	private static final int[] buttonKeys = {
		512, 256, 1024};
	/** The anchor of each button's label at the bottom of the screen. */
	private static final int[] buttonAnchors = {
		Graphics.LEFT, Graphics.HCENTER, Graphics.RIGHT};
	/** The letters of the keys 2 to 9, typed by pressing the key once or more. */
	private static final String[] keyLetters = {
		"ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ"};

	/** The screen drawn behind the panel (the paused game), or null to draw the scene. */
	public Screen owner;
	/** The space between the box's border and its content, in pixels. */
	public int margin;
	/** The cursor drawn left of the selected item, or null. */
	public Sprite iconSprite;
	/** The logo drawn centred at the top of the screen, or null. */
	public Sprite logoSprite;
	/** The scene drawn and advanced behind the panel while there is no owner, or null. */
	public Scene scene;
	/** The first line shown: the text's scroll position. */
	public int focusIndex;
	/** The colour of the title and the lines. */
	public int textColor;
	/** The selected item of a list, drawn with the cursor; -1 for none. */
	public int highlightIndex;
	/** The colour of the button labels. */
	public int buttonColor;
	/** Set if the selection wraps from the last item to the first and back. */
	public boolean wrapEnabled;
	/** The pixels between lines. */
	public int lineSpacing;
	/** The frame of the cursor sprite drawn. */
	public int cursorFrame;
	/** The font of the title, the list items and the input. */
	public Font font;

	/** The title, or null. */
	private String title;
	/** The labels of the buttons: left soft key, fire and right soft key; null for no button. */
	private String[] buttons;
	/** The lines of the text or the items of the list, or null. */
	private String[] lines;
	/** The values right-aligned beside the lines, or null. */
	private String[] values;
	/** The text typed, or null if there is no input. */
	private StringBuffer input;
	/** Set if the lines are a list of items to choose from. */
	private boolean listMode;
	/** Set if the list is the options list. */
	private boolean optionsMode;
	/** The label of the button pressed, or null. */
	private String selection;
	/** The left edge of the box. */
	private int panelX;
	/** The top edge of the box. */
	private int panelY;
	/** The width of the box. */
	private int panelWidth;
	/** The height of the box. */
	private int panelHeight;
	/** The keys held in the last frame. */
	private int heldKeys;
	/** The key whose letter was typed last, or 0 if the next key press starts a new letter. */
	private int tapKey;
	/** The frames since a key was last typed. */
	private int tapTimer;

	/** Creates a panel with the settings of the main menu. */
	public MenuPopup() {

		margin = 4;
		textColor = 0xFFFFFF;
		buttonColor = 0xFFE040;
		wrapEnabled = true;
		lineSpacing = 2;
		font = Viewport.getInstance().getFont(1);

	}

	/** Opens a text.
	 * @param title the title, or null
	 * @param lines the lines, wrapped with font 0
	 * @param buttons the button labels
	 * @param x the left edge of the box, or its centre if w or h is 0
	 * @param y the bottom edge of the box, or its centre if w or h is 0
	 * @param w the width, or 0 or less to fit the content
	 * @param h the height, or 0 or less to fit the content
	 */
	public void open(String title, String[] lines, String[] buttons, int x, int y, int w, int h) {

		open(title, lines, null, buttons, x, y, w, h);

	}

	/** Opens a text of two columns: names on the left, values right-aligned.
	 * @param title the title, or null
	 * @param names the names
	 * @param values the values, or null for no second column
	 * @param buttons the button labels
	 * @param x the left edge of the box, or its centre if w or h is 0
	 * @param y the bottom edge of the box, or its centre if w or h is 0
	 * @param w the width, or 0 or less to fit the content
	 * @param h the height, or 0 or less to fit the content
	 */
	public void open(String title, String[] names, String[] values, String[] buttons, int x, int y, int w, int h) {

		// Show the text without a selection
		lines = names;
		this.values = values;
		input = null;
		listMode = optionsMode = false;
		highlightIndex = -1;
		init(title, buttons, x, y, w, h);

	}

	/** Opens a text with a name to type below it, confirmed with the left soft key or fire.
	 * @param title the title, or null
	 * @param lines the lines, wrapped with font 0
	 * @param input the name at first, or null for none
	 * @param x the left edge of the box, or its centre if w or h is 0
	 * @param y the bottom edge of the box, or its centre if w or h is 0
	 * @param w the width, or 0 or less to fit the content
	 * @param h the height, or 0 or less to fit the content
	 */
	public void open(String title, String[] lines, String input, int x, int y, int w, int h) {

		// Show the text and the input
		this.lines = lines;
		values = null;
		this.input = new StringBuffer(input == null ? "" : input);
		listMode = optionsMode = false;
		highlightIndex = -1;

		// Confirm with the left soft key or fire
		String[] confirm = {
			ResourceManager.getInstance().getString("OK"), "", null};
		init(title, confirm, x, y, w, h);

	}

	/** Opens a list of items with the first one selected.
	 * @param title the title, or null
	 * @param items the items
	 * @param buttons the button labels
	 * @param x the left edge of the box, or its centre if w or h is 0
	 * @param y the bottom edge of the box, or its centre if w or h is 0
	 * @param w the width, or 0 or less to fit the content
	 * @param h the height, or 0 or less to fit the content
	 */
	public void openWithButtons(String title, String[] items, String[] buttons, int x, int y, int w, int h) {

		// Show the items with a selection
		lines = items;
		values = null;
		input = null;
		listMode = true;
		optionsMode = false;
		highlightIndex = 0;
		init(title, buttons, x, y, w, h);

	}

	/** Opens the options list: the sound option, toggled with fire.
	 * @param title the title, or null
	 * @param buttons the button labels
	 * @param x the left edge of the box, or its centre if w or h is 0
	 * @param y the bottom edge of the box, or its centre if w or h is 0
	 * @param w the width, or 0 or less to fit the content
	 * @param h the height, or 0 or less to fit the content
	 */
	public void openWithButtons(String title, String[] buttons, int x, int y, int w, int h) {

		String[] items = {
			getSoundLabel()};
		openWithButtons(title, items, buttons, x, y, w, h);
		optionsMode = true;

	}

	/** Sets the title and the buttons, clears the selection, and sizes and places the box for the content.
	 * @param title the title, or null
	 * @param buttons the button labels: left soft key, fire and right soft key; null for no button
	 * @param x the left edge of the box, or its centre if w or h is 0
	 * @param y the bottom edge of the box, or its centre if w or h is 0
	 * @param w the width, or 0 or less to fit the content
	 * @param h the height, or 0 or less to fit the content
	 */
	public void init(String title, String[] buttons, int x, int y, int w, int h) {

		// Aliases
		Viewport view = Viewport.getInstance();
		Font lineFont = getLineFont();
		int lineCount = lines == null ? 0 : lines.length;

		// Reset the state; a key still held does nothing
		this.title = title;
		this.buttons = buttons;
		focusIndex = 0;
		selection = null;
		heldKeys = view.keys;
		tapKey = 0;

		// Fit the width to the widest text, the cursor and the margins
		panelWidth = w;
		if (w <= 0) {
			panelWidth = Math.max(title == null ? 0 : font.stringWidth(title), input == null ? 0 : font.charWidth('W') * 11);
			for (int lineIndex = 0; lineIndex < lineCount; lineIndex++)
				panelWidth = Math.max(panelWidth, getIndent() + lineFont.stringWidth(lines[lineIndex]) + (values == null ? 0 :
					2 * margin + lineFont.stringWidth(values[lineIndex])));
			panelWidth += 2 * margin;
		}

		// Fit the height to the title, the lines and the margins
		panelHeight = h > 0 ? h : getExtraHeight() + lineCount * (lineFont.getHeight() + lineSpacing);

		// Place the box by its centre or its bottom-left corner
		if (w == 0 || h == 0) {
			x -= panelWidth / 2;
			y += panelHeight / 2;
		}

		// Keep the box on the screen
		panelX = Math.max(0, Math.min(x, view.width - panelWidth));
		panelY = Math.max(0, Math.min(y - panelHeight, view.height - panelHeight));

	}

	/** Returns the label of the button pressed (the same object as in the buttons), or null. */
	public String getSelection() {

		return selection;

	}

	/** Runs the panel until a button is pressed.
	 * @return the label of the button pressed
	 */
	public String runModal() {

		Viewport.getInstance().showPopup(this);
		return selection;

	}

	/** Returns the text typed, or null if there is no input. */
	public String getInput() {

		return input == null ? null : input.toString();

	}

	/** Selects an item of the list.
	 * @param index the item's index
	 */
	public void setSelectedIndex(int index) {

		highlightIndex = index;

	}

	/** Returns the index of the selected item, or -1 if none. */
	public int getSelectedIndex() {

		return highlightIndex;

	}

	/** Handles the keys pressed since the last frame and advances the scene behind. */
	public void update() {

		// Aliases
		Viewport view = Viewport.getInstance();
		int lineCount = lines == null ? 0 : lines.length;
		int rowCount = getRowCount();

		// Find the keys pressed in this frame
		int keys = view.keys;
		int pressed = keys & ~heldKeys;
		heldKeys = keys;

		// Type a letter with the phone's keys (they double as arrows and fire, so they do nothing else)
		int typed = view.typed;
		tapTimer++;
		if (input != null && typed >= '0' && typed <= '9') {
			pressed = 0;
			int length = input.length();
			if (typed == tapKey && tapTimer < 15) {
				// Cycle the last letter through the key's letters
				String letters = keyLetters[typed - '2'];
				input.setCharAt(length - 1, letters.charAt((letters.indexOf(input.charAt(length - 1)) + 1) % letters.length()));
			} else if (typed >= '2' && length < 10) {
				// Start a new letter
				input.append(keyLetters[typed - '2'].charAt(0));
			} else {
				// Type a space with 0; the next key starts a new letter
				if (typed == '0' && length < 10)
					input.append(' ');
				typed = 0;
			}
			tapKey = typed;
			tapTimer = 0;
		}

		// Delete the last character with left
		if (input != null && (pressed & 4) != 0 && input.length() > 0) {
			input.setLength(input.length() - 1);
			tapKey = 0;
		}

		// Move with up and down
		int step = (pressed & 64) != 0 ? 1 : (pressed & 2) != 0 ? -1 : 0;
		if (listMode) {

			// Move the selection, wrapping or stopping at the ends
			if (step != 0 && lineCount > 0) {
				highlightIndex = wrapEnabled ? (highlightIndex + step + lineCount) % lineCount : Math.max(0, Math.min(highlightIndex +
					step, lineCount - 1));
			}

			// Keep the selection in view
			focusIndex = Math.max(0, Math.max(Math.min(focusIndex, highlightIndex), highlightIndex - rowCount + 1));

		} else {

			// Scroll the text while it doesn't fit
			focusIndex = Math.max(0, Math.min(focusIndex + step, lineCount - rowCount));

		}

		// Toggle the sound in the options list
		if (optionsMode && (pressed & 256) != 0) {
			ResourceManager resMan = ResourceManager.getInstance();
			resMan.applyOptions(resMan.optionsToken ^ 2);
			lines[0] = getSoundLabel();
			JungleFlight.instance.toggleTitle();
			pressed &= ~256;
		}

		// Press the first button whose key was pressed
		for (int buttonIndex = 0; buttonIndex < 3; buttonIndex++) {
			if ((pressed & buttonKeys[buttonIndex]) != 0 && buttons != null && buttons[buttonIndex] != null) {
				selection = buttons[buttonIndex];
				running = false;
				break;
			}
		}

		// Advance the scene behind
		if (owner == null && scene != null)
			scene.update();

	}

	/** Draws the owner or the scene, the logo, the panel and the button labels.
	 * @param g the target graphics context
	 */
	public void render(Graphics g) {

		// Aliases
		Viewport view = Viewport.getInstance();
		Font lineFont = getLineFont();
		int lineCount = lines == null ? 0 : lines.length;
		int rowCount = getRowCount();

		// Draw the paused game or the scene behind
		if (owner != null)
			owner.render(g);
		else if (scene != null)
			scene.render(g);

		// Draw the logo centred at the top
		if (logoSprite != null)
			logoSprite.drawAt(g, (view.width - logoSprite.getFrameWidth()) / 2, 2 * margin);

		// Draw the box with a lighter border
		g.setColor(0x204020);
		g.fillRect(panelX, panelY, panelWidth, panelHeight);
		g.setColor(0x60A060);
		g.drawRect(panelX, panelY, panelWidth - 1, panelHeight - 1);

		// Draw the title
		int drawX = panelX + margin, drawY = panelY + margin;
		g.setColor(textColor);
		if (title != null) {
			g.setFont(font);
			g.drawString(title, panelX + panelWidth / 2, drawY, Graphics.TOP | Graphics.HCENTER);
			drawY += font.getHeight() + lineSpacing;
		}

		// Draw the lines in view, the values and the cursor
		g.setFont(lineFont);
		for (int lineIndex = focusIndex; lineIndex < lineCount && lineIndex < focusIndex + rowCount; lineIndex++) {

			g.drawString(lines[lineIndex], drawX + getIndent(), drawY, Graphics.TOP | Graphics.LEFT);
			if (values != null)
				g.drawString(values[lineIndex], panelX + panelWidth - margin, drawY, Graphics.TOP | Graphics.RIGHT);
			if (lineIndex == highlightIndex && iconSprite != null) {
				iconSprite.frameIndex = (byte) cursorFrame;
				iconSprite.drawAt(g, drawX, drawY + (lineFont.getHeight() - iconSprite.getFrameHeight()) / 2);
			}
			drawY += lineFont.getHeight() + lineSpacing;

		}

		// Draw the input below the text with a blinking caret
		if (input != null) {
			String text = input.toString();
			int caretX = drawX + font.stringWidth(text) + 1;
			g.setFont(font);
			g.drawString(text, drawX, drawY, Graphics.TOP | Graphics.LEFT);
			if ((tapTimer & 8) == 0)
				g.drawLine(caretX, drawY, caretX, drawY + font.getHeight() - 1);
		}

		// Draw the button labels over the soft keys and fire
		for (int buttonIndex = 0; buttons != null && buttonIndex < 3; buttonIndex++) {
			if (buttons[buttonIndex] != null)
				view.drawString(g, 1, buttons[buttonIndex], margin + buttonIndex * (view.width / 2 - margin), view.height - 2,
					Graphics.BOTTOM | buttonAnchors[buttonIndex], buttonColor);
		}

	}

	/** Returns the clear colour of the owner or the scene behind, or black without either. */
	public int getClearColor() {

		return owner != null ? owner.getClearColor() : scene != null ? scene.getClearColor() : 0x000000;

	}

	/** Returns the label of the sound option, e.g. "Sound: On". */
	private String getSoundLabel() {

		ResourceManager resMan = ResourceManager.getInstance();
		return new StringBuffer(resMan.getString("Sound")).append(": ").append(resMan.getString(resMan.isEnabled(1) ?
			"On" : "Off")).toString();

	}

	/** Returns the font of the lines: the panel's font for a list, the small font for a text. */
	private Font getLineFont() {

		return listMode ? font : Viewport.getInstance().getFont(0);

	}

	/** Returns the space left of a list's items for the cursor. */
	private int getIndent() {

		return listMode && iconSprite != null ? iconSprite.getFrameWidth() + margin : 0;

	}

	/** Returns the height of the box apart from the lines: the margins, the title and the input. */
	private int getExtraHeight() {

		return 2 * margin - lineSpacing + (title == null ? 0 : font.getHeight() + lineSpacing) + (input == null ? 0 :
			font.getHeight() + lineSpacing);

	}

	/** Returns the number of lines the box shows at once. */
	private int getRowCount() {

		return Math.max(1, (panelHeight - getExtraHeight()) / (getLineFont().getHeight() + lineSpacing));

	}

}
