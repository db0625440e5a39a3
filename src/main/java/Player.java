import javax.microedition.lcdui.Canvas;

/** The player's bird: flies with the arrows, fires with fire, and keeps its energy and lives. */
public final class Player extends Sprite {

	/** The energy of a full life. */
	public static final int FULL_ENERGY = 8;
	/** The distance the arrows move the player a frame, in world units. */
	private static final int SPEED = 3 * 256;
	/** The frames the player can't be hit for after a hit. */
	private static final int RECOVERY_TIME = 40;
	/** The frames between two shots. */
	private static final int RELOAD_TIME = 4;

	/** The energy left in this life. */
	public int energy;
	/** The lives left. */
	public int lives;
	/** The power-ups collected that let the player fire a group of three shots. */
	public int powerUpCount;

	/** The frames left until the player can be hit again. */
	private int recoveryTimer;
	/** The frames left until the player can fire again. */
	private int reloadTimer;
	/** Set while the player flies out of the level. */
	private boolean exiting;

	/** Creates the player from the open game pack.
	 * @param resMan the resource manager
	 */
	public Player(ResourceManager resMan) {

		super(resMan.loadSprite("fernando.s"));

	}

	/** Prepares the player for a new game. */
	public final void reset() {

		super.reset();
		lives = 3;
		energy = FULL_ENERGY;
		powerUpCount = 0;

	}

	/** Places the player at the start of a level. */
	public final void enterLevel() {

		Viewport view = Viewport.getInstance();
		posX = view.toWorldX(view.left + 20);
		posY = view.toWorldY(view.centerY - getFrameHeight() / 2);
		velocityX = velocityY = 0;
		// Timers are cleared so that protection or reload left over from the last level doesn't
		// carry into the new one.
		recoveryTimer = reloadTimer = 0;
		exiting = false;
		active = true;

	}

	/** Moves the player with the arrows, keeps it in the view and out of the ground, and fires. */
	public final void advance() {

		if (!active)
			return;
		// The recovery timer also counts down while exiting.
		if (recoveryTimer > 0)
			recoveryTimer--;

		// Fly out of the level on our own
		if (exiting) {
			super.advance();
			return;
		}

		// Keep pace with the view and follow the arrows
		int keys = Viewport.getInstance().keys;
		// Scroll speed is always added, so with no arrow held the player keeps pace with the view;
		// left and right held together cancel out. SPEED is 3 px a frame at 256 units to the
		// pixel.
		velocityX = GameScreen.SCROLL_SPEED + ((keys & (1 << Canvas.RIGHT)) != 0 ? SPEED : 0) -
			((keys & (1 << Canvas.LEFT)) != 0 ? SPEED : 0);
		velocityY = ((keys & (1 << Canvas.DOWN)) != 0 ? SPEED : 0) - ((keys & (1 << Canvas.UP)) != 0 ? SPEED : 0);
		super.advance();
		GameScreen game = GameScreen.getInstance();
		game.clampToScreen(this);

		// Fire a shot, or a group of three while a power-up allows it
		if (reloadTimer > 0) {
			reloadTimer--;
		} else if ((keys & (1 << Canvas.FIRE)) != 0) {
			// The shot starts at the player's right edge, converted from pixels, and at its
			// vertical center.
			int shotX = posX + Viewport.toFixed(getFrameWidth()), shotY = getCenterY();
			// A single shot is fired when there is no power-up, or when spawnShooterGroup returns
			// false.
			if (powerUpCount == 0 || !game.spawnShooterGroup(shotX, shotY))
				game.spawnShooter(shotX, shotY);
			reloadTimer = RELOAD_TIME;
		}

	}

	/** Takes energy from the player; with no energy left a life goes, and with the last life the player.
	 * @param damage the energy to take
	 */
	public final void takeDamage(int damage) {

		// Recovery restarts on every hit, including the hit that takes a life.
		recoveryTimer = RECOVERY_TIME;
		energy -= damage;
		if (energy <= 0) {
			lives--;
			GameScreen.getInstance().playSound(1, 1);
			// Damage beyond the energy left is not carried into the next life. The last life
			// leaves energy at 0 and the player inactive, which also makes isInvulnerable true.
			energy = lives > 0 ? FULL_ENERGY : 0;
			active = lives > 0;
		}

	}

	/** Returns true while the player can't be hit: for a while after a hit, and once it is gone. */
	public final boolean isInvulnerable() {

		return recoveryTimer > 0 || !active;

	}

	/** Lets the player fly out to the right at the end of the level. */
	public final void startExit() {

		exiting = true;
		// This is 4 px a frame. While exiting, advance no longer recomputes the velocity, so no
		// scroll speed is added.
		velocityX = 4 * 256;
		velocityY = 0;

	}

}
