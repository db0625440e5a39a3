import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** A backdrop of sprites that is advanced and drawn behind the menus. */
public final class Scene extends Screen {

	/** The colour behind the sprites. */
	public int backgroundColor;
	/** The sprites of this scene, drawn in order. */
	public Vector entities = new Vector();

	/** Advances every sprite of this scene. */
	public final void update() {

		for (int entityIndex = 0; entityIndex < entities.size(); entityIndex++)
			((Sprite) entities.elementAt(entityIndex)).advance();

	}

	/** Draws every sprite of this scene.
	 * @param g the target graphics context
	 */
	public final void render(Graphics g) {

		for (int entityIndex = 0; entityIndex < entities.size(); entityIndex++)
			((Sprite) entities.elementAt(entityIndex)).draw(g);

	}

	/** Returns the background colour of this scene. */
	public final int getClearColor() {

		return backgroundColor;

	}

}
