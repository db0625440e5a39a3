/*
 * Plays the game end to end through the Phone helper: each test's setup builds a new phone and
 * reaches the main menu, then keys are pressed and the test waits until the painted screen shows a
 * text or a game field reaches a value. Tests reach into GameScreen, Viewport and ResourceManager
 * to set a score or lives, or to read state the screen does not draw. Phone.restart keeps the same
 * phone's record store, so a high score or sound setting saved before it must still show after it.
 */
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** One test for each job of the game, played on the phone as a user plays it. */
public class JobsTest {

	@Before
	public void startGame() throws Exception {
		Phone.start();
	}

	@After
	public void quitGame() {
		// Destroys the MIDlet only if it still runs; the exit test has already destroyed it.
		Phone.stop();
	}

	/** Opens the main menu's item at the given place below the remembered selection. */
	private static void choose(int steps) {
		// Steps count from the menu's remembered selection, so choose(0) opens whichever item was
		// last chosen; at startup that is Start, as startPlaying needs.
		for (int step = 0; step < steps; step++)
			Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
	}

	/** Starts a game and waits for its first level. */
	private static GameScreen startPlaying() {
		choose(0);
		Phone.waitForText("Level 1");
		return GameScreen.getInstance();
	}

	@Test
	public void startShowsTheIntroThenTheMenuOverTheJungle() throws Exception {
		List<String> menu = Phone.screen();
		for (String item : new String[] {"Start", "Highscores", "Instructions", "About", "Options", "Exit", "Select"})
			assertTrue(item, menu.contains(item));
		assertEquals("sky and terrain scroll behind the menu", 2, Viewport.getInstance().scene.entities.size());
	}

	@Test
	public void mainMenuMovesAndRemembersTheSelection() {
		choose(2);
		Phone.waitForText("Instructions");
		Phone.press(Phone.RIGHT_SOFT);
		// Up then down leaves the selection on Instructions, so choose(0) reopens that dialog only
		// if the menu kept the selection after it closed.
		Phone.press(Phone.UP);
		Phone.press(Phone.DOWN);
		choose(0);
		Phone.waitFor(() -> Phone.screen().contains("Back") && Phone.screen().contains("Instructions"), "Instructions again");
	}

	@Test
	public void playFliesShootsAndScores() {
		GameScreen game = startPlaying();
		int startX = game.player.posX;
		// Held and never released, so the key stays set for every frame until the score rises.
		Phone.hold(Phone.FIRE);
		Phone.waitFor(() -> game.score > 0, "a shot enemy to score");
		assertTrue("the player keeps pace with the view", game.player.posX > startX);
	}

	@Test
	public void pauseResumesOrEndsTheGameWithNoScore() {
		GameScreen game = startPlaying();
		// Called as the platform calls them; the game must come back behind a Paused popup instead
		// of running on.
		JungleFlight.instance.pauseApp();
		Phone.waitForText("Paused");
		JungleFlight.instance.startApp();
		int frame = game.frame;
		// 300 ms is about six 50 ms frames, so an unchanged frame count shows the game is held.
		Phone.pause(300);
		assertEquals("the game waits behind the popup", frame, game.frame);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(() -> game.frame > frame, "the game to go on");
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForText("Resume");
		// A score is set just before ending, so a zero afterwards shows that ending from the popup
		// drops it.
		game.score = 500;
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForText("Start");
		assertEquals(0, game.score);
	}

	@Test
	public void highScoreAsksForTheNameAndIsKeptAcrossRestarts() {
		GameScreen game = startPlaying();
		game.score = 550;
		game.player.lives = 0;
		Phone.waitForText("Game Over");
		Phone.waitForText("OK");
		// These keypad presses, with a LEFT among them, must leave HUGI in the name field.
		for (int key : new int[] {'4', '4', '8', '8', '4', '6', '6', '6', Phone.LEFT, '4', '4', '4'})
			Phone.press(key);
		assertTrue(Phone.screen().contains("HUGI"));
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForText("Start");
		// A restart on the same phone keeps the record store, so the entry must still be listed,
		// at rank 5 for 550.
		Phone.restart();
		choose(1);
		Phone.waitForText("5. HUGI");
		assertTrue(Phone.screen().contains("550"));
	}

	@Test
	public void highscoresListsTheRanks() {
		choose(1);
		Phone.waitForText("1. ACE");
		assertTrue(Phone.screen().contains("900"));
		for (int step = 0; step < 8; step++)
			Phone.press(Phone.DOWN);
		Phone.waitForText("9. IVY");
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForText("Start");
	}

	/** Opens a text dialog of the main menu and checks its title and text. */
	private static void assertDialogShows(int steps, String title, String expected) {
		choose(steps);
		Phone.waitForText(title);
		String text = String.join(" ", Phone.screen());
		assertTrue(text, text.contains(expected));
	}

	@Test
	public void instructionsShowTheWrappedText() {
		assertDialogShows(2, "Instructions", "Fly with the arrow keys");
	}

	@Test
	public void aboutEndsWithTheMidletVersion() {
		assertDialogShows(3, "About", "Version 1.0.0");
	}

	@Test
	public void optionsToggleTheSoundAndCancelRestoresIt() {
		choose(4);
		Phone.waitForText("Sound: On");
		Phone.press(Phone.FIRE);
		Phone.waitForText("Sound: Off");
		// Cancel must restore the setting; then choose(0) reopens Options, and the left soft key
		// keeps the change.
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue("Cancel restores the sound", ResourceManager.getInstance().isEnabled(1));
		choose(0);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.LEFT_SOFT);
		assertFalse(ResourceManager.getInstance().isEnabled(1));
		Phone.restart();
		choose(4);
		Phone.waitForText("Sound: Off");
	}

	@Test
	public void exitQuitsAndReleasesTheGame() {
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(() -> JungleFlight.instance == null, "the MIDlet to be destroyed");
		assertNull(GameScreen.getInstance());
	}

}
