/*
 * Checks the game's rules by driving a GameScreen directly rather than through the MIDlet. Setup
 * starts the phone, steers the menu into the dialog, builds a game from the MIDlet's background
 * and tile data, and runs one update. Each test then sets view.keys as a bitmask of held keys,
 * calls update frame by frame, and detects screens such as "Level Complete" by the texts render
 * draws. The private loadLevel and the enemies and terrain fields are reached through reflection.
 */
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules the jobs rest on, run frame by frame on the game's own screen. The MIDlet waits in the
 * Highscores dialog meanwhile, where only the right soft key acts. */
public class RulesTest {

	/** The game, advanced by the test a frame at a time. */
	private GameScreen game;
	/** The view. */
	private Viewport view;

	@Before
	public void loadGame() throws Exception {
		Phone.start();
		// Down then fire picks the menu entry below the first; waiting for its text ensures the
		// dialog is up before the game is built.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitForText("Highscores");
		view = Viewport.getInstance();
		game = GameScreen.load(JungleFlight.instance.backgroundData, JungleFlight.instance.tileData);
		// Set before the first update; the tests later treat running turning false as the sign
		// that the game has ended.
		game.running = true;
		game.update();
	}

	@After
	public void quitGame() {
		// The view comes from getInstance, so held keys would otherwise carry over into the next
		// test's game.
		view.keys = 0;
		game.running = false;
		Phone.stop();
	}

	/** Returns the texts the game draws now. */
	private List<String> texts() {
		return Phone.textsDrawnBy(game::render);
	}

	/** Advances the game until it draws a text, and returns the frames that took. */
	private int playUntil(String text, int maxFrames) {
		// Counting from one means the result includes the update that first drew the text: text
		// appearing after the third update returns 3.
		for (int frames = 1; frames <= maxFrames; frames++) {
			game.update();
			if (texts().contains(text))
				return frames;
		}
		fail(new StringBuilder("no ").append(text).append(" within ").append(maxFrames).append(" frames").toString());
		// fail throws, so this return is never reached; it exists only because the method must
		// return a value.
		return -1;
	}

	@Test
	public void levelsRunFromOneToEightThenTheGameEnds() {
		// Enough lives that hits along the way can't end the run through all eight levels.
		game.player.lives = 99;
		playUntil("Level Complete", 2000);
		game.player.posY = Viewport.toFixed(-1000); // out of the fruit's way while the bonus is paid
		int fruits = game.fruitCount, score = game.score;
		// Held for one frame only; the assertion below names this bit the left soft key.
		view.keys = 512;
		game.update();
		view.keys = 0;
		assertTrue("the left soft key skips the count", playUntil("Level 2", 20) < 20);
		// Ten points per fruit, so seven fruits add 70.
		assertEquals("the fruit bonus is paid at once", score + 10 * fruits, game.score);
		for (int level = 3; level <= 8; level++)
			playUntil(new StringBuilder("Level ").append(level).toString(), 2500);
		playUntil("Game Complete", 2000);
		playUntil("Game Over", 1000);
		// Bounded at 200 frames so a game that never stops fails the assertion instead of hanging.
		for (int frames = 0; game.running && frames < 200; frames++)
			game.update();
		assertFalse("the game ends after Game Over", game.running);
	}

	@Test
	public void hitsTakeEnergyThenLivesThenTheGame() {
		Player player = game.player;
		player.takeDamage(3);
		// A hit of 3 leaving 5 shows energy starts at 8.
		assertEquals(5, player.energy);
		assertTrue("a hit player can't be hit for a while", player.isInvulnerable());
		// Sixty frames must outlast the invulnerability window.
		for (int frames = 0; frames < 60; frames++)
			game.update();
		assertFalse(player.isInvulnerable());
		// A hit equal to the remaining 5 energy costs a life, leaving 2 of 3, and refills energy
		// to 8.
		player.takeDamage(5);
		assertEquals("a life goes at no energy", 2, player.lives);
		assertEquals(8, player.energy);
		player.lives = 1;
		player.takeDamage(8);
		playUntil("Game Over", 10);
		for (int frames = 0; game.running && frames < 200; frames++)
			game.update();
		assertFalse(game.running);
	}

	@Test
	public void theGroundAndTheViewHoldThePlayer() {
		// Key bits are indexed by the Canvas game-action constants.
		view.keys = 1 << Canvas.DOWN;
		for (int frames = 0; frames < 100; frames++)
			game.update();
		int bottom = view.toScreenY(game.player.posY) + game.player.getFrameHeight();
		// The lowest ground is taken to lie 24 pixels above the view's bottom edge.
		assertTrue("above the lowest ground", bottom <= view.bottom - 24);
		// Up and left together push the player toward the view's top-left corner.
		view.keys = 1 << Canvas.UP | 1 << Canvas.LEFT;
		for (int frames = 0; frames < 100; frames++)
			game.update();
		assertTrue(view.toScreenY(game.player.posY) >= view.top);
		assertTrue(view.toScreenX(game.player.posX) >= view.left);
	}

	@Test
	public void enemiesWaitUntilThePlayerIsNearAndOnlyAttackersHurt() throws IOException {
		ResourceManager resMan = ResourceManager.getInstance();
		resMan.loadPak("/res/game.pak", false);
		Enemy snake = Enemy.create(Enemy.SNAKE, (byte) 0, Enemy.loadSprites());
		resMan.unloadPak();
		snake.reset();
		// Two hundred pixels ahead, converted to fixed point like every position.
		snake.posX = game.player.posX + Viewport.toFixed(200);
		snake.posY = game.player.posY;
		snake.advance();
		snake.advance();
		assertEquals("a far snake waits", 1, snake.state);
		assertEquals(0, snake.getDamage());
		// At 40 pixels the snake is near enough to switch state on the next advance.
		snake.posX = game.player.posX + Viewport.toFixed(40);
		snake.advance();
		assertEquals("a near snake strikes", 2, snake.state);
		assertEquals(3, snake.getDamage());
	}

	@Test
	public void groundItemsStandOnTheGround() throws Exception {
		Method loadLevel = GameScreen.class.getDeclaredMethod("loadLevel", int.class);
		Field enemies = GameScreen.class.getDeclaredField("enemies"), terrain = GameScreen.class.getDeclaredField("terrain");
		loadLevel.setAccessible(true);
		enemies.setAccessible(true);
		terrain.setAccessible(true);
		for (int level = 1; level <= 8; level++) {
			loadLevel.invoke(game, level);
			for (Enemy item : (Enemy[]) enemies.get(game)) {
				if (item.kind != Enemy.MONKEY && item.kind != Enemy.SNAKE)
					continue;
				int placed = view.toScreenY(item.posY);
				// Lowered by 4 pixels so that collide has to push the item back up.
				item.posY += Viewport.toFixed(4);
				((Terrain) terrain.get(game)).collide(item, 0, 0, Viewport.toFixed(100000), Viewport.toFixed(view.bottom));
				int sunk = placed - view.toScreenY(item.posY);
				// A one-pixel sink is allowed for fixed-point rounding.
				assertTrue("on the ground or a pixel in it", sunk == 0 || sunk == 1);
			}
		}
	}

	@Test
	public void spritesTileFromAnyOffsetAndMeetAtAnyRange() {
		Image image = Image.createImage(view.clipRight, 1);
		// Tiling starts at x = 5, so column 0 must be filled by the tile to its left.
		new Sprite(JungleFlight.instance.backgroundData).drawTiled(image.getGraphics(), 5, 0);
		int[] row = new int[view.clipRight];
		image.getRGB(row, 0, row.length, 0, 0, row.length, 1);
		assertEquals("no gap at the left", row[5], row[0]);
		assertTrue(Sprite.circlesOverlap(0, 0, Viewport.toFixed(200), 0, Viewport.toFixed(200)));
	}

	@Test(expected = IOException.class)
	public void aMissingPackFails() throws IOException {
		ResourceManager.getInstance().loadPak("/res/level9.pak", false);
	}

	@Test
	public void wrappedLinesFitAndKeepTheText() {
		String text = ResourceManager.getInstance().getString("InstructionsText");
		String[] lines = view.wrapText(text, 0, 120);
		assertTrue(lines.length > 3);
		for (String line : lines)
			assertTrue(line, view.getFont(0).stringWidth(line) <= 120);
		// Joining with single spaces must rebuild the text exactly, so wrapping only splits at
		// spaces and drops nothing.
		assertEquals(text, String.join(" ", lines));
	}

}
