import javax.microedition.lcdui.Graphics;

/** Base of everything the viewport runs or draws: the game, the menus, scenes and sprites. */
public class Screen {

	/** Set while the viewport runs this screen; cleared to end its loop. */
	public boolean running;
	/** Set by the viewport once the loop of this screen has ended. */
	public boolean done;
	/** Set if this is drawn and can collide. */
	public boolean active;

	/** Advances this screen by one frame. */
	public void update() {

	}

	/** Draws this screen.
	 * @param g the target graphics context
	 */
	public void render(Graphics g) {

	}

	/** Returns the colour the view is cleared with before this screen is drawn. */
	public int getClearColor() {

		return 0x000000;

	}

}
