/** A shot of the player: flies from where it was fired until it hits or leaves the view. */
public final class Launcher extends Sprite {

	/** The distance a shot flies ahead a frame, in world units. */
	private static final int SPEED = 8 * 256;

	/** Creates a shot from the open game pack.
	 * @param resMan the resource manager
	 */
	public Launcher(ResourceManager resMan) {

		super(resMan.loadSprite("shot.s"));

	}

	/** Fires this shot.
	 * @param x the world x coordinate to fire from
	 * @param y the world y coordinate to fire from
	 * @param direction 0 straight ahead; 2, 3 and 4 the rays of a group: up, straight and down
	 */
	public final void fire(int x, int y, int direction) {

		reset();
		posX = x;
		posY = y;
		velocityX = SPEED;
		velocityY = direction == 0 ? 0 : (direction - 3) * SPEED / 4;
		active = true;

	}

	/** Moves the shot on, and ends it once it leaves the view. */
	public final void advance() {

		if (active) {
			super.advance();
			active = collidesWithViewport();
		}

	}

	/** Returns the damage of this shot, which the hit uses up. */
	public final int getDamage() {

		active = false;
		return 1;

	}

}
