import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Visual software sprite driven by design time data. */
public class Sprite extends Screen {

	/** The indexed parallel arrays containing the cropped frames of this entity, the default containing the combined
	 * unclipped bounds, the clip bounds, and the collider bounds. */
	public Object[] frames;
	/** The x position of this sprite. */
	public int posX;
	/** The y position of this sprite. */
	public int posY;
	/** The velocity of this sprite along the x axis. */
	public int velocityX;
	/** The velocity of this sprite along the y axis. */
	public int velocityY;
	/** Accumulated time towards the next animation frame. */
	public int frameTimer;
	/** The index of the current animation frame. */
	public byte frameIndex;
	/** Set if this sprite is drawn tiled across the view horizontally. */
	public boolean tiled;
	/** An optional sequence of frame indices for user-defined animation sampling. */
	public byte[] frameSequence;
	/** The time to elapse between animation frame updates. */
	public int frameInterval;

	/** Creates a new default sprite. */
	public Sprite() {

		reset();

	}

	/** Creates a new named sprite.
	 * @param data the indexed parallel arrays containing the cropped frames of this entity, the default containing the combined
	 * unclipped bounds, the clip bounds, and the collider bounds */
	public Sprite(Object[] data) {

		this();
		setFrames(data);

	}

	/** Sets a new frame animation to use and applies it.
	 * @param data the new indexed parallel arrays containing the cropped frames of this entity, the default containing the combined
	 * unclipped bounds, the clip bounds, and the collider bounds */
	public final void setFrames(Object[] data) {

		// Apply the new data
		frames = data;
		// setFrames clears frameSequence, so a custom sequence must be assigned after this call,
		// as the intro does.
		frameTimer = 0;

		// Apply the default sequence
		frameSequence = null;
		frameIndex = 0;

	}

	/** Resets the position and frame counter of this sprite. */
	public void reset() {

		// Apply the default settings
		posX = posY = velocityX = velocityY = 0;
		// New sprites start hidden; callers must set active to draw them or make them collidable.
		active = false;
		frameTimer = 0;

		// Apply the default sequence
		frameIndex = 0;
		frameSequence = null;

		// Apply the default interval
		frameInterval = 1 << 8;

	}

	/** Selects the next animation frame for automatic mode and increments the display position. */
	public void advance() {

		// Check if we're not time stopped and animating
		if (frameInterval > 0) {

			// Increment the timer
			frameTimer += 1 << 8;

			// Check if we've elapsed the frame interval
			int frameAdvance = frameTimer / frameInterval;
			// frameTimer gains 256 per call and the frame moves by frameTimer / frameInterval. The
			// default interval of 256 steps one frame per call, 1024 steps every 4 calls, and 128
			// skips 2 frames per call. The timer resets to 0, so any remainder is dropped. An
			// interval of zero or less stops animation, but the sprite still moves.
			if (frameAdvance > 0) {

				// Increment the index
				frameIndex += frameAdvance;

				// Cycle the frames
				frameIndex %= frameSequence == null ? getFrameCount() :
					frameSequence.length;

				// Restart the timer
				frameTimer = 0;

			}

		}

		// Update the position
		posX += velocityX;
		// Position moves every call, even when animation is stopped.
		posY += velocityY;

	}

	/** Returns the current animation frame index taking into account any user-defined sequence for this sprite.
	 * @return the current animation frame index
	 */
	public final int getCurrentFrame() {

		// Check if we're selecting a user-defined sequence
		return frameSequence == null ? frameIndex : frameSequence[frameIndex];

	}

	/** Draws this sprite onto the specified graphics context.
	 * @param g the target graphics context
	 */
	public void draw(Graphics g) {

		// Check if this sprite is not visible
		if (!active) return;

		// Aliases
		Viewport view = Viewport.getInstance();

		// Calculate the viewport position
		int drawX = view.toScreenX(posX);
		int drawY = view.toScreenY(posY);

		// Check if we're tiling
		if (tiled) {

			// Delegate to the tiling configuration
			drawTiled(g, drawX, drawY);

		} else {

			// Render the sprite
			drawAt(g, drawX, drawY);

		}

	}

	/** Draws this sprite at the specified view coordinate.
	 * @param g the target graphics context
	 * @param drawX the left of the render area in view units
	 * @param drawY the top of the render area in view units
	 */
	public void drawAt(Graphics g, int drawX, int drawY) {

		// Get the current frame
		int frame = getCurrentFrame();
		// A negative frame, such as a -1 sequence entry, draws nothing.
		if (frame >= 0) {

			// Get the offset values
			int[] bounds = getFrameRect(frame);
			drawX += bounds[0];
			drawY += bounds[1];

			// Render the current frame
			g.drawImage(getFrame(frame), drawX, drawY, 0);

		}

	}

	/** Renders this sprite across the specified area.
	 * @param g the target graphics instance
	 * @param drawX the view x coordinate of the area's left edge
	 * @param drawY the view y coordinate of the area's top edge
	 */
	public final void drawTiled(Graphics g, int drawX, int drawY) {

		// Aliases
		Viewport view = Viewport.getInstance();

		// Check for intersecting frames
		int frameWidth = getFrameWidth();
		// Java % keeps the sign, so the first tile starts at or left of 0. Example with width 40:
		// drawX 100 gives 20 and then -20, so tiles land at -20, 20, 60 and onward up to
		// clipRight. The frame width must be nonzero.
		drawX %= frameWidth;
		if (drawX > 0) drawX -= frameWidth;

		// Render multiple frames
		while (drawX < view.clipRight) {

			// Render the sprite
			drawAt(g, drawX, drawY);

			// Increase the offset
			drawX += frameWidth;

		}

	}

	/** Returns the width of the default bounds rect for this sprite. */
	public int getFrameWidth() {

		// frames holds four entries: [0] an Image[] of frames, [1] the default bounds {x, y, w,
		// h}, [2] optional per-frame bounds as int[][], and [3] optional per-frame colliders as
		// int[][].
		return ((int[]) frames[1])[2];

	}

	/** Returns the height of the default bounds rect for this sprite. */
	public int getFrameHeight() {

		return ((int[]) frames[1])[3];

	}

	/** Returns the horizontal center position for this sprite. */
	public final int getCenterX() {

		// Integer halving truncates, so a width of 15 gives a center offset of 7 pixels before
		// conversion.
		return posX + Viewport.toFixed(getFrameWidth()/2);

	}

	/** Returns the vertical center position for this sprite. */
	public final int getCenterY() {

		return posY + Viewport.toFixed(getFrameHeight()/2);

	}

	/** Returns the number of frames in this sprite's sequence. */
	public int getFrameCount() {

		return ((Image[])frames[0]).length;

	}

	/** Returns the image frame at the specified index. */
	public final Image getFrame(int index) {

		return ((Image[])frames[0])[index];

	}

	/** Returns the default frame bounds for the frame at the specified index.
	 * @param index the index of the frame to get bounds for
	 * @return the frame bounds, or the shared fallback bounds if a negative index was specified
	 */
	public final int[] getFrameRect(int index) {

		// Check if the specified frame index is valid
		if (index < 0) return GameScreen.emptyBounds;

		// Get the parsed frame bounds, if any
		int[] bounds;
		// Per-frame bounds are used when present, otherwise the shared default bounds.
		return frames[2] == null || (bounds = ((int[][])frames[2])[index]) ==
			null ? (int[]) frames[1] : bounds;

	}

	/** Returns the default collider bounds for the frame at the specified index.
	 * @param index the index of the frame to get bounds for
	 * @return the collider bounds, or the shared fallback bounds if a negative index was specified
	 */
	public final int[] getCollisionRect(int index) {

		// Check if the specified frame index is valid
		if (index < 0) return GameScreen.emptyBounds;

		// Apply any layout collision bounds, or otherwise fall back
		// to the frame bounds
		int[] bounds;
		// The fallback order is collider, then per-frame bounds, then default bounds.
		return frames[3] == null || (bounds = ((int[][])frames[3])[index]) ==
			null ? getFrameRect(index) : bounds;

	}

	/** Returns true if this sprite's collision bounds are sized, and if the sprite is visible. */
	public boolean isCollidable() {

		// Check if this sprite has a sized collider
		int[] colRect = getCollisionRect(getCurrentFrame());
		// Zero-width or zero-height colliders never collide, even on an active sprite.
		return active && colRect[2] > 0 && colRect[3] > 0;

	}

	/** Checks if this sprite collides with any of the sprites in the specified array.
	 * @param sprites the array of sprites
	 * @param startIndex the index of the first element to test (zero based)
	 * @return the index of the first colliding sprite, or -1 if no collisions occur
	 */
	public final int findCollision(Sprite[] sprites, int startIndex) {

		// Get the current frame rect
		int[] bounds = getCollisionRect(getCurrentFrame());
		// Collisions compare screenOffset positions without the view offset that draw applies.
		// Both sides use the same conversion, so results do not depend on scrolling.
		int left1 = bounds[0] + Viewport.screenOffset(posX), top1 = bounds[1] +
			Viewport.screenOffset(posY), right1 = left1 + bounds[2], bottom1 = top1 + bounds[3];

		// Check for collisions
		for (int spriteIndex = startIndex; spriteIndex < sprites.length; spriteIndex++) {

			// Check if we have a collision
			if (sprites[spriteIndex].isCollidable()) {

				// Aliases
				bounds = sprites[spriteIndex].getCollisionRect(
					sprites[spriteIndex].getCurrentFrame());
				// Scanning starts at startIndex, and only the first colliding sprite is returned.
				int left2 = bounds[0] + Viewport.screenOffset(sprites[
					spriteIndex].posX), top2 = bounds[1] + Viewport.screenOffset(
					sprites[spriteIndex].posY), right2 = left2 + bounds[2], bottom2 = top2 + bounds[3];

				// Check for an overlap
				if (rectsOverlap(left1, top1, right1, bottom1, left2, top2, right2, bottom2)) {

					// Qualify the collision
					return spriteIndex;

				}

			}

		}

		return -1;

	}

	/** Returns true if the collision bounds of the specified sprite overlap with the collision bounds of this one.
	 * @param other the other sprite
	 * @return true if the sprites overlap, and false if not
	 */
	public final boolean collidesWith(Sprite other) {

		// Preserve the overlapping rectangles and check for an overlap
		int[] bounds = getCollisionRect(getCurrentFrame());
		int left1 = bounds[0] + Viewport.screenOffset(posX), top1 = bounds[1] +
			Viewport.screenOffset(posY), right1 = left1 + bounds[2], bottom1 = top1 + bounds[3];
		bounds = other.getCollisionRect(other.getCurrentFrame());
		int left2 = bounds[0] + Viewport.screenOffset(other.posX), top2 = bounds[1] +
			Viewport.screenOffset(other.posY), right2 = left2 + bounds[2], bottom2 = top2 +
			bounds[3];
		return rectsOverlap(left1, top1, right1, bottom1, left2, top2, right2, bottom2);

	}

	/** Returns true if this sprite overlaps with the current view rectangle. */
	public final boolean collidesWithViewport() {

		// Preserve the overlapping rectangles
		Viewport view = Viewport.getInstance();
		// This test uses frame bounds and view coordinates, not colliders.
		int[] bounds = getFrameRect(getCurrentFrame());
		int left1 = bounds[0] + view.toScreenX(posX), top1 = bounds[1] + view.toScreenY(posY),
			right1 = left1 + bounds[2], bottom1 = top1 + bounds[3], left2 = view.bounds[0],
			top2 = view.bounds[1], right2 = left2 + view.bounds[2], bottom2 = top2 +
			view.bounds[3];

		// Check for an overlap
		return rectsOverlap(left1, top1, right1, bottom1, left2, top2, right2, bottom2);

	}

	/** Checks if one rectangle overlaps with another.
	 * @param left1 the left corner of the first rectangle
	 * @param top1 the top corner of the first rectangle
	 * @param right1 the right corner of the first rectangle
	 * @param bottom1 the bottom corner of the first rectangle
	 * @param left2 the left corner of the second rectangle
	 * @param top2 the top corner of the second rectangle
	 * @param right2 the right corner of the second rectangle
	 * @param bottom2 the bottom corner of the second rectangle
	 * @return true if the rectangles overlap, and false if not
	 */
	public static final boolean rectsOverlap(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {

		// Edges are inclusive, so rectangles that only touch (right1 == left2) count as
		// overlapping.
		return !(left1 > right2 || right1 < left2 || top1 > bottom2 || bottom1 < top2);

	}

	/** Checks if two points are within the specified distance of each other.
	 * @param x1 the x coordinate of the first point
	 * @param y1 the y coordinate of the first point
	 * @param x2 the x coordinate of the second point
	 * @param y2 the y coordinate of the second point
	 * @param radius the maximum distance
	 * @return true if the points are within range, and false if not
	 */
	public static final boolean circlesOverlap(int x1, int y1, int x2, int y2, int radius) {

		long dx = x1 - x2, dy = y1 - y2;
		// Squared distances are compared in long, so no square root is needed. Example: dx 3, dy 4
		// and radius 5 give 25 <= 25, which is true.
		return dx * dx + dy * dy <= (long) radius * radius;

	}

	/** Returns true if the center of this sprite is within the specified range of the center of the other sprite.
	 * @param other the other sprite
	 * @param range the radius from this sprite to check
	 * @return true if the other sprite is within range, and false if not
	 */
	public final boolean isWithinRange(Sprite other, int range) {

		// Centers are in position units, so range must be in the same units.
		return circlesOverlap(getCenterX(), getCenterY(), other.getCenterX(), other.getCenterY(), range);

	}

	/** Frees all resources associated with this sprite, such that it may be garbage collected. */
	public final void release() {

		// After release, drawing or frame queries need setFrames to be called again.
		frames = null;
		frameSequence = null;

	}

}
