/*
 * Models the level's enemies and the monkey's thrown coconut as one Sprite subclass whose per-kind
 * tables are indexed by the kind byte: sprites, health, points, damage, attack range and attack
 * frame sequences. loadSprites builds a shared table of normal and hit frames, and create takes
 * one kind's pair from it. On each tick, advance wakes an enemy as it nears the right edge, runs
 * its kind's motion, and moves it from waiting (state 1) to attacking (state 2). It retires the
 * enemy into state 4 once it passes the left edge. takeDamage and kill push it into the falling
 * death state 3, and the gap between spawnFrame and game.frame times the bat's swoops.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Instances come only from create, because the constructor is private.
 */
public final class Enemy extends Sprite {
    // ── Enemy kind constants ────────────────────────────────────────────────
    public static final byte BAT       = 0;
    public static final byte DRAGONFLY = 1;
    public static final byte MONKEY    = 2;
    public static final byte PARROT    = 3;
    public static final byte SNAKE     = 4;
    public static final byte SPIDER    = 5;
    public static final byte COCONUT   = 6;

    /**
     * The order must match the kind constants, because loadSprites stores entry i at sprites[i]
     * and create looks it up by kind.
     */
    private static final String[] spriteNames = {
        "enemy-bat.s","enemy-dragonfly.s","enemy-monkey.s","enemy-parrot.s",
        "enemy-snake.s","enemy-spider.s","coconut.s"
    };

    /**
     * These are the frames shown in death state 3. The coconut reuses its normal sprite here, so
     * it looks the same when killed.
     */
    private static final String[] hitSpriteNames = {
        "enemy-bat-hit.s","enemy-dragonfly-hit.s","enemy-monkey-hit.s","enemy-parrot-hit.s",
        "enemy-snake-hit.s","enemy-spider-hit.s","coconut.s"
    };

    // Starting health per kind
    private static final byte[] startHealth = { 1, 1, 3, 2, 2, 1, 50 };

    // Score awarded when killed
    private static final byte[] points = { 10, 2, 20, 10, 3, 1, 0 };

    // Base damage per kind (multiplied by variant+1 when in attack state)
    private static final byte[] damages = { 3, 3, 3, 3, 3, 3, 3 };

    // Range to the player within which each kind starts attacking
    // (-1 means it attacks at once)
    private static final int[] attackRanges = { -1, -1, 256*100, -1, 256*100, 256*100, 128*100 };

    // Frame sequences for the attack animations of the monkey, snake and spider
    private static final byte[] monkeyAttackFrames = {
        0,1,2,2,2,3,4,5,6,7,8,9,10,10,10,10,10,10,10,10,10,0
    };
    /**
     * The snake rises to frame 8, sways between 4 and 8 several times, unwinds to 0 and then holds
     * frame 0 for eight steps.
     */
    private static final byte[] snakeAttackFrames = {
        0,1,2,3,4,5,6,7,8,7,6,5,4,5,6,7,8,7,6,5,4,5,6,7,8,7,6,5,4,5,6,5,4,3,2,1,
        0,0,0,0,0,0,0,0
    };
    /**
     * The spider climbs 0 through 15, flickers between 14 and 15, bobs among 11 to 13 and then
     * unwinds to 0.
     */
    private static final byte[] spiderAttackFrames = {
        0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,14,
        15,15,14,14,15,15,14,13,12,11,12,13,12,11,12,13,12,11,12,13,12,11,12,13,12,11,10,9,8,7,6,5,4,3,2,1,
        0,0,0
    };

    // ── Instance variables ──────────────────────────────────────────────────
    public final byte kind;
    /**
     * 1 is waiting, 2 is attacking, 3 is dying and 4 is retired. The field is public so GameScreen
     * can check for 3 right after dealing damage.
     */
    public int  state;
    private int health;
    /**
     * This stays -1 until the first active tick, which stores game.frame here. kill also stores
     * the death frame here, so advance's local frame counts from that point.
     */
    private int spawnFrame;
    /**
     * The variant comes from the level's item data. It raises speed for some kinds and multiplies
     * attack damage by variant+1.
     */
    private byte variant;
    /**
     * Both frame sets are kept so setState can swap them with setFrames and compare them by
     * reference.
     */
    private Object[] normalAnim;
    private Object[] hitAnim;

    // ── Constructor ──────────────────────────────────────────────────────────

    private Enemy(byte kind, byte variant, Object[] normalAnim, Object[] hitAnim) {
        super(normalAnim);
        this.kind = kind;
        this.variant = variant;
        this.normalAnim = normalAnim;
        this.hitAnim = hitAnim;
    }

    // ── Static factory / resource loader ────────────────────────────────────

    public static final Object[][][] loadSprites() {
        // Returns a table indexed [kind][0 = normal, 1 = hit]. GameScreen calls this once, while
        // its pak is open, so every Enemy of a kind shares the same frame arrays.
        ResourceManager rm = ResourceManager.getInstance();
        Object[][][] sprites = new Object[spriteNames.length][2][];
        for (int i = 0; i < sprites.length; i++) {
            sprites[i][0] = rm.loadSprite(spriteNames[i]);
            sprites[i][1] = rm.loadSprite(hitSpriteNames[i]);
        }
        return sprites;
    }

    public static final Enemy create(byte kind, byte variant, Object[][][] anims) {
        // kind must lie in 0 to 6. An item byte outside that range throws
        // ArrayIndexOutOfBoundsException on anims[kind].
        return new Enemy(kind, variant, anims[kind][0], anims[kind][1]);
    }

    // ── Override reset ───────────────────────────────────────────────────────

    public final void reset() {
        // Refills health from the table and clears spawnFrame so timing restarts. setState(1)
        // restores normal frames and the kind's starting motion; for a coconut that also zeroes
        // its velocity.
        super.reset();
        spawnFrame = -1;
        health     = startHealth[kind];
        setState(1);
    }

    // ── State machine ────────────────────────────────────────────────────────

    public final void setState(int newState) {
        // States 4 and 3 return before the kind switch, so the knock-back velocity that kill sets
        // before calling setState(3) is not overwritten.
        state = newState;
        if (newState == 4) {
            // Off-screen — just deactivate, don't change frames
            active = false;
            return;
        }
        if (newState == 3) {
            // Death — switch to hit sprite animation
            if (frames != hitAnim) setFrames(hitAnim);
            return;
        }
        // Waiting/attack states: restore normal frames
        if (frames != normalAnim) setFrames(normalAnim);
        switch (kind) {
            case BAT:
                // For variant 2 this becomes velocityX -600 with frameInterval 384. Variant 1 only
                // slows the animation to 384.
                velocityX = -400;
                velocityY = 1500;
                frameInterval = 256;
                switch (variant) {
                    case 1: frameInterval += 128; break;
                    case 2: velocityX -= 200; frameInterval += 128; break;
                }
                break;
            case DRAGONFLY:
                velocityX = -1000;
                switch (variant) {
                    case 1: case 2: velocityX -= 200; frameInterval += 128; break;
                }
                break;
            case MONKEY:
                // Restarting at index 0 makes each attack play its sequence from the start.
                // Outside state 2, an interval of 0 and no sequence hold the monkey on frame 0.
                frameIndex = 0;
                if (newState == 2) {
                    frameInterval  = 512;
                    frameSequence  = monkeyAttackFrames;
                } else {
                    frameInterval  = 0;
                    frameSequence  = null;
                }
                break;
            case PARROT:
                // For variant 1 or 2 this gives velocityX -1000 and frameInterval 640.
                velocityX = -800;
                frameInterval = 512;
                switch (variant) {
                    case 1: case 2: velocityX -= 200; frameInterval += 128; break;
                }
                break;
            case SNAKE:
                frameIndex = 0;
                if (newState == 2) {
                    frameInterval = 512;
                    frameSequence = snakeAttackFrames;
                } else {
                    frameInterval = 0;
                    frameSequence = null;
                }
                break;
            case SPIDER:
                frameIndex = 0;
                if (newState == 2) {
                    frameInterval = 384;
                    frameSequence = spiderAttackFrames;
                } else {
                    frameInterval = 0;
                    frameSequence = null;
                }
                break;
            case COCONUT:
                // Motion for states other than 1 comes from spawn, which sets velocity after
                // calling this.
                frameInterval = 0;
                if (newState == 1) {
                    // Waiting state — clear velocity, wait for spawn()
                    velocityX = 0;
                    velocityY = 0;
                }
                break;
        }
    }

    // ── Advance (update one frame) ───────────────────────────────────────────

    public final void advance() {
        // A retired enemy is skipped until reset. Coconuts start in state 4, so they stay still
        // until spawn moves them to state 2.
        if (state == 4) return; // disabled — off-screen

        Viewport vp = Viewport.getInstance();
        GameScreen game = GameScreen.getInstance();

        if (active) {
            // The previous frame index is kept so the monkey's throw fires only when the index
            // changes.
            byte prevFrame = frameIndex;
            super.advance();

            // Record the first frame we were active for timing calculations
            if (spawnFrame < 0) spawnFrame = game.frame;
            int frame = game.frame - spawnFrame;

            if (state != 3) {
                switch (kind) {
                    case BAT: {
                        // Example for variant 1: maxV is 2000 and spd is 250. In ticks 0 to 19 of
                        // every 40, velocityY drops by 250 from its starting 1500 until it is no
                        // longer above -2000. In ticks 20 to 39 it climbs back the same way.
                        int maxV = 1500 + 500 * variant;
                        int spd  =  200 +  50 * variant;
                        // Oscillate vertically every 20 frames
                        switch (frame % 40 / 20) {
                            case 0:
                                if (velocityY > -maxV) velocityY -= spd;
                                break;
                            case 1:
                                if (velocityY < maxV) velocityY += spd;
                                break;
                        }
                        break;
                    }
                    case MONKEY:
                        // Throw a coconut when the throw frame is reached
                        if (state == 2 && frameIndex == 6 && prevFrame != 6) {
                            game.spawnCoconut(posX, posY);
                        }
                        break;
                    case COCONUT:
                        // Apply gravity while falling
                        if (state == 2 && velocityY < 3000) velocityY += 300;
                        break;
                }

                // Transition from waiting (state 1) to attacking (state 2)
                if (state == 1 &&
                    (attackRanges[kind] == -1 ||
                     isWithinRange(game.player, attackRanges[kind]))) {
                    // Kinds with range -1 attack on their first active tick. The others wait until
                    // isWithinRange reports the player inside their range.
                    setState(2);
                }
            } else {
                // In death animation — gravity pulls bodies down
                velocityY += 300;
            }

            // Deactivate if scrolled off the left edge of the viewport
            int screenX = vp.toScreenX(posX);
            // Once the whole frame width is left of the view, the enemy retires to state 4, and
            // the early return keeps it from waking again.
            if (screenX + getFrameWidth() < vp.left) {
                active = false;
                setState(4);
            }
        } else {
            // Inactive — check if the viewport is approaching
            int screenX = vp.toScreenX(posX);
            // A dormant enemy wakes in waiting state 1 as soon as its screen x comes left of the
            // right edge.
            if (screenX < vp.right) {
                active = true;
                setState(1);
            }
        }
    }

    // ── Combat ──────────────────────────────────────────────────────────────

    public final void takeDamage(int amount) {
        // Example: a monkey starts with 3 health. A hit of 2 leaves 1, and the next hit of 2 kills
        // it, since 1 <= 2.
        if (health <= amount) {
            kill();
        } else {
            health -= amount;
        }
    }

    public final void kill() {
        // The death frame restarts spawnFrame. The enemy is knocked right and upward, and
        // advance's death branch then adds 300 per tick to velocityY.
        health     = 0;
        spawnFrame = GameScreen.getInstance().frame;
        velocityX  =  1000;
        velocityY  = -500;
        setState(3);
    }

    public final int getPoints() {
        return points[kind];
    }

    public final int getDamage() {
        // Only attacking enemies hurt. With base damage 3 and variant 2, the damage is 3*3 = 9.
        if (state == 2) return damages[kind] * (variant + 1);
        return 0;
    }

    public final boolean isCollidable() {
        // Dying and retired enemies drop out of collisions, even when the base Sprite would report
        // them collidable.
        return super.isCollidable() && (state == 1 || state == 2);
    }

    // ── Coconut-specific interface ───────────────────────────────────────────

    public final void spawn(int x, int y) {
        // Velocity is set last because reset's setState(1) zeroes a coconut's velocity.
        // setState(2) leaves velocity alone for this kind.
        if (kind != COCONUT) throw new RuntimeException();
        reset();
        posX = x;
        posY = y;
        active = true;
        setState(2);
        velocityX = -2000;
        velocityY = -2000;
    }

    public final boolean isFlying() {
        // A coconut counts as flying while active. It stops once advance retires it past the left
        // edge.
        if (kind != COCONUT) throw new RuntimeException();
        return active;
    }

    // ── Extended drawAt — adds SPIDER web line ───────────────────────────────

    public final void drawAt(Graphics g, int x, int y) {
        // While attacking, the spider draws a grey thread from the top of its frame, down the
        // frame's middle, for the length given by the second entry of the current frame's
        // rectangle.
        if (kind == SPIDER && state == 2) {
            int midX   = x + getFrameWidth() / 2;
            int height = getFrameRect(getCurrentFrame())[1];
            if (height > 0) {
                g.setColor(0x00C0C0C0);
                g.drawLine(midX, y, midX, y + height);
            }
        }
        super.drawAt(g, x, y);
    }
}
