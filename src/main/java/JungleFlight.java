import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** Entry point and main controller for the jungle flight game. Handles
 * asset loading, the menu system, and high score tracking. */
public final class JungleFlight extends MIDlet implements Runnable {

	/** High score names (in ranking order). */
	private String[] highscoreNames = {
		"ACE", "BLAZE", "COMET", "DASH", "ECHO",
		"FLINT", "GALE", "HAWK", "IVY"
	};
	/** High score values (in ranking order). */
	private int[] highscoreValues = {
		900, 800, 700, 600, 500, 400, 300, 200, 100
	};

	// Shared UI state
	/** A single instance of the mobile scroller panel, used for the main menu as
	 * well as menu and message dialogs. */
	private MenuPopup panel = null;

	// Lifecycle flags
	/** Thread that runs asset loading and the main menu loop. */
	private Thread loaderThread;
	/** Set when the user chose to exit from the main menu. */
	private boolean quitRequested = false;
	/** Set when loading finished or the game was quit early. */
	private volatile boolean loaderFinished = false;
	/** Set when the midlet is being destroyed. */
	private volatile boolean destroyed = false;

	/** Index of the currently selected menu item. */
	private int menuChoice = 0;
	/** Index of the last added high score entry. */
	private int lastScoreIndex = -1;

	/** The currently visible background scene. */
	private Scene world = null;
	/** Title screen music loop player instance. */
	private Sound titleMusic = null;

	/** Sprite frame animations for the background graphic. */
	public Object[] backgroundData = null;
	/** Sprite frame animations for the terrain graphic. */
	public Object[] tileData = null;
	/** Sprite frame animations for the navigation arrow. */
	public Object[] arrowData = null;
	/** Sprite frame animations for the logotype graphic. */
	public Object[] logoData = null;

	/** A reference to the running midlet instance. */
	public static JungleFlight instance;

	/** The intro dialog's bounding box. */
	private static final int[] introLayout = {
		20, 15, 130, 90};

	/** Creates a new midlet instance. */
	public JungleFlight() {

	}

	/** Releases any current resources and exits the midlet. */
	public final void destroyApp(boolean unconditional) {

		// Check if the midlet is already quitting
		if (!destroyed) {

			// Set the destroyed flag
			destroyed = true;

			// Release the resources
			Viewport.dispose();
			GameScreen.release();
			Sound.stopAll();
			ResourceManager.release();

			// Wait for the loader thread to yield
			if (loaderThread != null) {
				// Spins until the loader thread says it is done. Every return path in run() sets
				// loaderFinished first, so this wait ends. When run() itself calls destroyApp, the
				// flag is already set and the loop exits at once.
				while (!loaderFinished)
					Thread.yield();
			}

			// Release the main class
			instance = null;

			// Notify the platform
			notifyDestroyed();

		}

	}

	/** Requests the pause menu of a running game and notifies the platform. */
	public final void pauseApp() {

		// Pause the game
		GameScreen game = GameScreen.getInstance();

		// Signal the game to activate the pause menu
		if (game != null && !game.pauseMenuOpen) {
			// Only a flag is set here; the game's own loop opens the pause menu.
			game.pauseRequested = true;
		}

		// Notify the platform
		notifyPaused();

	}

	/** Activates this midlet. */
	public final void startApp() {

		// Check if this is the first start
		if (instance == null) {

			// Register the reference
			instance = this;

			// Ensure a drawing surface
			Viewport.getInstance();

			// Start the main menu thread
			loaderThread = new Thread(this);
			// Loading and the menu loop run on their own thread, so startApp returns to the
			// platform right away.
			loaderThread.start();

		} else {

			// Check if we're in the middle of a game and it has not
			// requested the pause screen yet
			GameScreen game = GameScreen.getInstance();
			// On resume, pauseRequested is set only if the pause menu is not already open, so it
			// is not requested twice.
			if (game != null && !game.pauseMenuOpen) {

				// Signal the game to activate the pause menu
				game.pauseRequested = true;

			}

			// Enable the surface
			Viewport.getInstance().repaintNeeded = true;
			// Makes the canvas current again and forces a full repaint after resume.
			Display.getDisplay(this).setCurrent(Viewport.getInstance());

		}

	}

	/** Loads all resources, plays the intro and presents the main menu. */
	public final void run(){

		try {

			// Aliases
			ResourceManager resMan = ResourceManager.getInstance();
			Viewport view = Viewport.getInstance();

			// Display the wait screen
			view.clear();
			view.showProgress(-1, resMan.getString("Please Wait..."), false);

			// Initialize the sound player
			Sound.init();

			// Cache the menu commands
			menuItems = new String[] {
				resMan.getString("Start"), resMan.getString("Highscores"),
					resMan.getString("Instructions"), resMan.getString("About"),
					resMan.getString("Options"), resMan.getString("Exit")
			};

			// Run the startup step
			new Bootstrap().start();

			// Check if we just quit
			if (destroyed) {
				// Each early return must set loaderFinished before leaving. Otherwise destroyApp,
				// running on another thread, would spin forever.
				loaderFinished = true;
				return;
			}

			// Run the collector
			System.gc();

			// Load all the necessary sprite frame animations
			resMan.loadPak("/res/jungle.pak", true);
			backgroundData = resMan.loadSprite("background.s");
			tileData = resMan.loadSprite("tiles.s");

			// Load the primary menu frame animations
			resMan.loadPak("/res/menu.pak", true);
			arrowData = resMan.loadSprite("arrow.s");
			logoData = resMan.loadSprite("logo.s");

			// Check if we should play the title screen music
			if (resMan.isEnabled(1)) {
				// The music object exists only when this option is on. Otherwise titleMusic stays
				// null and resetTitle does nothing.
				titleMusic = new Sound("title");
			}

			// Play the intro
			playIntro(arrowData);

			// Check if we just quit
			if (destroyed) {
				loaderFinished = true;
				return;
			}

			// Display a scrolling background
			world = new Scene();
			world.backgroundColor = 0xFFFFFF;
			Sprite gameSky = new Sprite(backgroundData);
			// The negative velocity scrolls the sky left; tiled makes it repeat across the view
			// width.
			gameSky.velocityX = -256;
			gameSky.tiled = true;
			gameSky.active = true;
			world.entities.addElement(gameSky);

			// Load the first level's terrain data
			resMan.loadPak("/res/level1.pak", true);
			byte[] levelData = resMan.loadData("level");

			// Parse the terrain data
			Terrain terrain = new Terrain(tileData, levelData);
			// The terrain scrolls left at the same speed the game uses.
			terrain.velocityX = -GameScreen.SCROLL_SPEED;
			terrain.tiled = true;
			terrain.active = true;
			world.entities.addElement(terrain);

			// Display the scrolling background
			view.scene = world;
			// Loading is switched off only after the scrolling scene is attached to the view.
			resMan.setLoading(false);

			// Load the high scores
			loadHighscores();

			// Cycle the main menu
			while (!quitRequested) {

				// Run the collector
				System.gc();

				// Display the main menu
				menuChoice = showMainMenu();

				// Check if we just quit
				if (destroyed) {
					loaderFinished = true;
					return;
				}

				// Run the collector
				System.gc();

				// Execute the selected item
				switch (menuChoice) {
				case 0:
					// Clear the screen
					view.clear();
					// Title music is stopped for the game and restarted by resetTitle once the
					// game returns.
					Sound.stopAll();

					// Load the game assets
					GameScreen game = GameScreen.load(backgroundData, tileData);

					// Enter the game
					game.enterGame();

					// Check if we just quit
					if (destroyed) {
						loaderFinished = true;
						return;
					}

					// Run the collector
					System.gc();

					// Play the title screen again
					resetTitle();

					// Check if we got a new high score
					submitScore(game.score);

					break;

				case 1:
					showHighscores();
					break;

				case 2:
					showInstructions();
					break;

				case 3:
					showAbout();
					break;

				case 4:
					showOptions();
					break;

				case 5:
					// Ends the loop; run() then falls through to destroyApp.
					quitRequested = true;
					break;

				}

				// Check if we just quit
				if (destroyed) {
					loaderFinished = true;
					return;
				}

			}
		} catch (Exception e){

			// Display the runtime error
			e.printStackTrace();
			Viewport.showError(e.toString());

		}

		// Signal the loader has finished and quit
		loaderFinished = true;
		// The flag is set before calling destroyApp from this thread, so its wait loop does not
		// block on itself.
		destroyApp(true);

	}

	/** Restarts looping the title screen music, if any. */
	private void resetTitle() {
		// Playback starts only if it is not already running, so calling this again does not
		// restart a playing loop.
		if (titleMusic != null && !titleMusic.isPlaying()) {
			titleMusic.play(-1);
		}
	}

	/** Displays the intro message.
	 * @param frameAnimations the sprite frame animations
	 * @throws IOException if a frame pack couldn't be loaded
	 */
	private void playIntro(Object[] frameAnimations) throws IOException {

		// Aliases
		Viewport view = Viewport.getInstance();

		// Create the scene
		Scene introBackground = new Scene();

		// Size a sprite to fill the background
		Sprite introSky = new Sprite(backgroundData);
		introSky.active = true;
		introBackground.entities.addElement(introSky);

		// Load the terminal
		ResourceManager resMan = ResourceManager.getInstance();
		resMan.loadPak("/res/intro.pak", true);
		Sprite introTerminal = new Sprite(resMan.loadSprite("intro.s"));
		// introBottom is in pixels. It places the terminal and the beak flush with the bottom of
		// the view, and toFixed converts it to position units.
		final int introBottom = view.height - introTerminal.getFrameHeight();
		introTerminal.posY = Viewport.toFixed(introBottom);
		introTerminal.active = true;
		introBackground.entities.addElement(introTerminal);

		// Load the beak animation
		Sprite introBeak = new Sprite(resMan.loadSprite("beak.s"));
		introBeak.posY = Viewport.toFixed(introBottom);
		introBeak.active = true;
		introBeak.frameSequence = new byte[] {
			-1, -1, -1, -1, 1, 0, -1, 0, 1, -1, -1, -1, 0, -1, 0, 1,
				0, -1, 0
		};
		// advance() adds 0x100 per call, so 0x400 steps the sequence once every 4 calls. The -1
		// entries in the sequence are frames that drawAt skips.
		introBeak.frameInterval = 0x400;
		introBackground.entities.addElement(introBeak);

		// Unload the intro pak
		resMan.unloadPak();

		// Display the intro message
		MenuPopup introLayer = new MenuPopup();
		// The wrap width is the intro box width minus the panel margin on both sides, 130 - 2 *
		// margin.
		String[] body = view.wrapText(
			resMan.getString("IntroText"), 0, introLayout[2] - 2 *
				introLayer.margin);

		// Configure the menu panel
		introLayer.iconSprite = new Sprite(frameAnimations);
		introLayer.scene = introBackground;
		introLayer.focusIndex = 0;
		introLayer.textColor = 0xFFFFFF;
		introLayer.highlightIndex = -1;
		introLayer.buttonColor = 0xFFFFFF;
		introLayer.wrapEnabled = false;
		introLayer.lineSpacing = 1;
		introLayer.cursorFrame = 0;
		introLayer.font = view.getFont(0);

		// Display the menu
		buttonLabels[0] = resMan.getString("Continue");
		// buttonLabels is shared by every dialog, so each one rewrites all three slots before
		// opening.
		buttonLabels[1] = "";
		buttonLabels[2] = "";
		introLayer.open(null, body,
			buttonLabels, introLayout[0],
			introBottom + introLayout[1] + introLayout[3], introLayout[2],
			introLayout[3]);
		view.showProgress(-1, false);
		resetTitle();

		// Show the panel and wait to be interrupted
		introLayer.runModal();

		// Run the collector
		System.gc();

	}

	/** Returns (and initializes) the main menu panel.
	 * @return the initialized menu panel
	 * @throws IOException if a frame pack couldn't be loaded
	 */
	private MenuPopup getPanel() throws IOException {

		// The panel is built once and then reused. It captures world as its scene, so the first
		// call must come after world is set up in run().
		if (panel == null) {

			// Aliases
			Viewport view = Viewport.getInstance();

			// Display the wait message
			view.showProgress(-1,
				ResourceManager.getInstance().getString("Please Wait..."), true);

			panel = new MenuPopup();
			panel.font = view.getFont(1);
			panel.scene = world;
			panel.logoSprite = new Sprite(logoData);
			panel.iconSprite = new Sprite(arrowData);

			view.showProgress(-1, true);

		}

		return panel;

	}

	/** Cached menu items. */
	private String[] menuItems = null;

	/** Shared button labels for the panel. */
	private String[] buttonLabels = new String[3];

	/** Displays the main menu and returns the selected menu item.
	 * @return the selected menu item index
	 * @throws IOException if a frame pack couldn't be loaded
	 */
	private int showMainMenu() throws IOException {

		// Aliases
		Viewport view = Viewport.getInstance();
		MenuPopup panel = getPanel();

		// Display the main menu
		buttonLabels[0] = ResourceManager.getInstance().getString("Select");
		buttonLabels[1] = "";
		// The return statement compares this exact string instance by reference, so the Exit
		// button maps to choice 5, the same as the Exit menu item.
		buttonLabels[2] = ResourceManager.getInstance().getString("Exit");
		panel.openWithButtons(null, menuItems, buttonLabels, view.width - 70, view.height - 30, 140, -1);

		// Remember the last selected item
		panel.setSelectedIndex(menuChoice);

		// Block the current thread until the panel closes
		Object button = panel.runModal();

		// Resolve any quit selection
		return button != buttonLabels[2] ? panel.getSelectedIndex() : 5;

	}

	/** Shows the high score menu with the current names and results.
	 * @throws IOException if the panel couldn't be loaded
	 */
	private void showHighscores() throws IOException {

		// Aliases
		Viewport view = Viewport.getInstance();
		MenuPopup panel = getPanel();

		// Create the button labels
		buttonLabels[0] = null;
		buttonLabels[1] = null;
		buttonLabels[2] = ResourceManager.getInstance().getString("Back");

		// Parse the result values
		String[] values = new String[highscoreValues.length];
		for (int valueIndex = 0; valueIndex < values.length; valueIndex++){
			values[valueIndex] = String.valueOf(highscoreValues[valueIndex]);
		}

		// Parse the player names
		String[] names = new String[highscoreNames.length];
		for (int nameIndex = 0; nameIndex < names.length; nameIndex++){
			// Builds ranked labels such as "1. ACE".
			names[nameIndex] = new StringBuffer(String.valueOf(
				nameIndex + 1)).append(". ").append(highscoreNames[nameIndex]).toString();
		}

		// Render the high scores
		panel.open(ResourceManager.getInstance().getString("Highscores"),
			names, values, buttonLabels, view.width - 100, view.height - 30, 200, 150);

		// Wait for the user to continue
		panel.runModal();

	}

	/** Shows a dialog with instruction information.
	 * @throws IOException if the panel couldn't be loaded
	 */
	private void showInstructions() throws IOException {

		// Display the text
		showTextDialog(ResourceManager.getInstance().getString("Instructions"),
			ResourceManager.getInstance().getString("InstructionsText"));

	}

	/** Shows a dialog with information about this game and its version.
	 * @throws IOException if the panel couldn't be loaded
	 */
	private void showAbout() throws IOException {

		// Display the text
		showTextDialog(ResourceManager.getInstance().getString("About"),
			new StringBuffer(ResourceManager.getInstance().getString("AboutText")).append(getAppProperty("MIDlet-Version")).toString());

	}

	/** Renders and runs a text dialog.
	 * @param title the title
	 * @param message the message
	 * @throws IOException if the panel couldn't be loaded
	 */
	private void showTextDialog(String title, String message) throws IOException {

		// Initialize variables
		Viewport view = Viewport.getInstance();
		MenuPopup panel = getPanel();

		// Creates a string array for the message
		String[] msg = view.wrapText(message, 0, 200-2*panel.margin);

		// Create the button labels
		buttonLabels[0] = null;
		buttonLabels[1] = null;
		buttonLabels[2] = ResourceManager.getInstance().getString("Back");

		// Render the dialog
		panel.open(title, msg, buttonLabels, view.width - 100, view.height - 30, 200, 150);

		// Display the dialog and wait
		panel.runModal();

	}

	/** Runs the options menu.
	 * @throws IOException if the panel couldn't be loaded
	 */
	private void showOptions() throws IOException {

		// Aliases
		Viewport view = Viewport.getInstance();
		MenuPopup panel = getPanel();
		ResourceManager resMan = ResourceManager.getInstance();

		// Create the button labels
		buttonLabels[0] = resMan.getString("OK");
		buttonLabels[1] = null;
		buttonLabels[2] = resMan.getString("Cancel");

		// Render the options
		panel.openWithButtons(resMan.getString("Options"), buttonLabels, view.width - 70, view.height - 30, 140, -1);

		// Remember the token
		int token = resMan.optionsToken;

		// Wait for the user to continue
		if (panel.runModal() == buttonLabels[2]) {
			// The token captured before the dialog ran is handed back; the music is updated only
			// when this call returns true.
			if (resMan.applyOptions(token)) {

				// Update the title music
				toggleTitle();

			}
		}

	}

	/** Toggles the title screen music depending on the current set option. */
	public final void toggleTitle() {

		// Check if we should play the title screen music
		ResourceManager resMan = ResourceManager.getInstance();
		if (resMan.isEnabled(1)) {

			// An existing player is left as it is, so re-enabling while music is playing does not
			// start a second loop.
			if (titleMusic == null) {

				// Create a new instance
				titleMusic = new Sound("title");

				// Start playing
				resetTitle();

			}

		} else {

			// Hard stop all sounds
			Sound.stopAll();

			// Disable the title screen music
			titleMusic = null;

		}

	}

	/** Asks for the player's name and adds the score to the list if it reaches the lowest high score.
	 * @param score the score to add
	 * @throws IOException if the panel couldn't be loaded
	 */
	private void submitScore(int score) throws IOException {

		// Check if we got a new high score
		if (score >= highscoreValues[highscoreValues.length - 1]) {

			// Aliases
			Viewport view = Viewport.getInstance();
			// Only scores at or above the last entry reach here, so the list must stay sorted from
			// highest to lowest.
			MenuPopup panel = getPanel();

			// Display the congratulation dialog and get the user's name
			panel.open(null, view.wrapText(ResourceManager.getInstance().getString("HighscoresText"), 0, 200 - 2 * panel.margin), lastScoreIndex >= 0 ? highscoreNames[lastScoreIndex] : null, view.width - 100, view.height - 30, 200, -1);

			// Hide the logo while the dialog is shown
			Sprite logo = panel.logoSprite;
			// The panel is shared, so the logo is hidden only for this modal run and put back
			// right after. Later menus still show it.
			panel.logoSprite = null;
			panel.runModal();
			panel.logoSprite = logo;

			// Add the new highscore
			String name = panel.getInput();

			// Insert the new score
			lastScoreIndex = insertScore(name, score);

			// Save the scores
			saveHighscores();

		}

	}

	/** Loads all high scores from the Store. */
	private void loadHighscores() {

		// Aliases
		ResourceManager resMan = ResourceManager.getInstance();
		String value;

		// Parse the names
		for (int nameIndex = 0; nameIndex < highscoreNames.length; nameIndex++) {

			// Get the name
			value = resMan.getStoredString(new StringBuffer("ScoreName").append(nameIndex + 1).toString());
			// Loading stops at the first missing name, and the remaining slots keep their current
			// entries. A stored name with no stored value reads as 0.
			if (value == null)
				break;
			highscoreNames[nameIndex] = value;

			// Get the result
			highscoreValues[nameIndex]= resMan.getStoredInt(new StringBuffer(
				"ScoreValue").append(nameIndex + 1).toString(), 0);

		}

		// Get the last highscore index
		value = resMan.getStoredString("LastHighscore");
		// -1 is saved when no entry was ranked, which leaves no name to prefill in the next
		// congratulation dialog.
		if (value != null)
			lastScoreIndex = Integer.parseInt(value);

	}

	/** Saves the high scores to the Store. */
	private void saveHighscores() {

		// Aliases
		ResourceManager resMan = ResourceManager.getInstance();

		// Store the names and values
		for (int nameIndex = 0; nameIndex < highscoreNames.length; nameIndex++) {
			resMan.putStoredString(new StringBuffer("ScoreName").append(
				nameIndex + 1).toString(), highscoreNames[nameIndex]);
			resMan.putStoredInt(new StringBuffer("ScoreValue").append(
				nameIndex + 1).toString(), highscoreValues[nameIndex]);
		}

		// Save the last highscore index
		resMan.putStoredInt("LastHighscore", lastScoreIndex);

		// Write the store
		try {
			// A failed write is only logged. The in-memory list keeps the new score for this
			// session.
			resMan.save(false);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/** Inserts a new score into the high score list.
	 * @param name the player name
	 * @param score the score achieved
	 * @return the index of the new entry, or -1 if it was not inserted
	 */
	private int insertScore(String name, int score) {

		// pivot ends just after the last entry that is greater than or equal to score, so ties
		// rank below older entries. Example: for the defaults 900..100 and score 650, pivot stops
		// at 3, 650 takes slot 3 and 100 drops off. A score equal to the lowest entry leaves pivot
		// at the length and returns -1.
		int pivot;

		// Locate the first score rank less than the added one
		for (pivot = highscoreValues.length; pivot > 0 && highscoreValues[pivot - 1] < score; pivot--);

		// Check if we need to insert the new score
		if (pivot < highscoreValues.length) {

			// Displace lower ranks
			for (int valueIndex = highscoreValues.length - 1; valueIndex > pivot; valueIndex--){
				// Copies from the bottom up so each slot is read before it is overwritten; the old
				// last entry is discarded.
				highscoreValues[valueIndex] = highscoreValues[valueIndex - 1];
				highscoreNames[valueIndex] = highscoreNames[valueIndex - 1];
			}

			// Insert the new values
			highscoreValues[pivot] = score;
			highscoreNames[pivot] = name;

			// Return the index
			return pivot;

		}

		return -1;

	}

}
