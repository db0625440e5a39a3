import javax.microedition.lcdui.Graphics;

/** The ground of a level: a column a tile wide for each height, topped by tile frame 0 and filled
 * down to the view's bottom with tile frame 1. */
public final class Terrain extends Sprite {

	/** The ground's height above the view's bottom in pixels, an unsigned byte a column. */
	private final byte[] heights;

	/** Creates the ground of a level.
	 * @param tileData the sprite frames of the tiles
	 * @param heightData the height of each column
	 */
	public Terrain(Object[] tileData, byte[] heightData) {

		super(tileData);
		heights = heightData;

	}

	/** Returns the level's length in pixels. */
	public final int getFrameWidth() {

		return heights.length * super.getFrameWidth();

	}

	/** Draws the columns that lie in the view.
	 * @param g the target graphics context
	 * @param drawX the view x coordinate of the level's start
	 * @param drawY the view y coordinate of the level's top
	 */
	public final void drawAt(Graphics g, int drawX, int drawY) {

		Viewport view = Viewport.getInstance();
		int tileWidth = super.getFrameWidth(), tileHeight = super.getFrameHeight();
		int column = drawX < 0 ? -drawX / tileWidth : 0;
		for (int x = drawX + column * tileWidth; column < heights.length && x < view.clipRight; column++, x += tileWidth) {
			int y = view.bottom + drawY - (heights[column] & 0xFF);
			g.drawImage(getFrame(0), x, y, 0);
			for (y += tileHeight; y < view.bottom + drawY; y += tileHeight)
				g.drawImage(getFrame(1), x, y, 0);
		}

	}

	/** Keeps a sprite out of the ground: lifts it onto the highest column under it.
	 * @param sprite the sprite
	 * @param left the left of the view area that holds the sprite, fixed point
	 * @param top the top of that area, above which the ground lifts nothing
	 * @param right the right of that area
	 * @param bottom the bottom of that area, where the ground stands
	 * @return true if the sprite was moved
	 */
	public final boolean collide(Sprite sprite, int left, int top, int right, int bottom) {

		Viewport view = Viewport.getInstance();
		int[] box = sprite.getCollisionRect(sprite.getCurrentFrame());
		int tileWidth = super.getFrameWidth(), originX = view.toScreenX(posX);
		int base = Viewport.screenOffset(bottom) + view.toScreenY(posY);

		// Cut the sprite's collider to the area, relative to the level's start
		int boxLeft = Math.max(view.toScreenX(sprite.posX) + box[0], Viewport.screenOffset(left)) - originX;
		int boxRight = Math.min(view.toScreenX(sprite.posX) + box[0] + box[2], Viewport.screenOffset(right)) - originX;
		int boxBottom = view.toScreenY(sprite.posY) + box[1] + box[3];

		// Find the highest ground under it
		int groundTop = base;
		for (int x = Math.max(boxLeft, 0); x < boxRight && x / tileWidth < heights.length; x = (x / tileWidth + 1) * tileWidth)
			groundTop = Math.min(groundTop, base - (heights[x / tileWidth] & 0xFF));
		groundTop = Math.max(groundTop, Viewport.screenOffset(top));

		// Lift the sprite onto it
		if (boxBottom <= groundTop)
			return false;
		sprite.posY -= Viewport.toFixed(boxBottom - groundTop);
		return true;

	}

}
