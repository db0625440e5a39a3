/*
 * Runs one level-based side-scrolling game as a singleton Screen. load creates the instance, loads
 * shared assets once and resets the game, and the player must exist before resetGame runs. update
 * is the per-tick driver: it loads the next level's pak and items when level is 0 or
 * advanceRequested is set, counts frame, scrolls the view, advances the player, enemies, coconuts
 * and shots, and resolves hits, pickups and fruit. It then runs the end-of-level phases keyed on
 * levelEndFrame. render draws the same entities back to front and then the HUD or the level
 * summary. Enemies read the public frame and player fields through getInstance, and call
 * spawnCoconut.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

// ─────────────────────────────────────────────────────────────────────────────
// GameScreen — the main game screen.
//
// Singleton pattern: only one instance exists at a time.
//   GameScreen.load(bgFrames, terrainFrames)  — load/init
//   GameScreen.getInstance()                  — access existing instance
//   GameScreen.release()                      — tear down
// ─────────────────────────────────────────────────────────────────────────────
public final class GameScreen extends Screen {
    public static final int[] emptyBounds = new int[4];

    // ── Instance state ───────────────────────────────────────────────────────
    public int     frame         = 0;
    /**
     * When set, this opens the pause menu on the next tick, just as bit 1024 of the viewport keys
     * does.
     */
    public boolean pauseRequested = false;
    public boolean pauseMenuOpen  = false;
    /**
     * Cleared while a level is swapped, so render draws nothing from half-built level data.
     */
    public boolean loaded         = false;

    // Score/bonus
    public int score      = 0;
    public int bonus      = 0;
    public int fruitCount = 0;

    // Assets loaded
    private boolean  assetsLoaded = false;
    /**
     * Level 0 makes the next update load level 1. After level 8, the next advance goes to game
     * over instead.
     */
    private int      level        = 0;     // current level (1-8), 0=not started

    // Level timing — levelEndFrame = -1 means "still running"
    private int     levelEndFrame  = 0;
    /**
     * Once set, scrolling stops, the player is sent off via startExit, and player collisions are
     * skipped.
     */
    private boolean scrollEnded    = false; // scrolling reached the end of the level
    /**
     * Set when the level-complete overlay times out. The next update then loads the following
     * level.
     */
    private boolean advanceRequested = false;
    private boolean levelComplete  = false;
    /**
     * Guards the one extra level bonus of 10 during the countdown.
     */
    private boolean bonusCounted   = false;

    // Banners — null means not visible
    private String bannerText   = null;   // main level/game banner
    private String scoreText    = null;   // cached score overlay string
    private String bonusText    = null;   // cached bonus overlay string
    private String continuePrompt = null; // "press key to continue"

    // Banner expiry — -1 = no auto-expire
    private int bannerExpiry = 0;

    // ── Entities ─────────────────────────────────────────────────────────────
    public Player   player      = null;
    /**
     * Slots 0 to 2 hold the three-shot group and slots 3 to 5 hold single shots.
     */
    private Launcher[] shooters = null;   // 6 shot slots
    /**
     * There are three coconut enemies shared by all monkeys. They are reused through spawn, so at
     * most three fly at once.
     */
    private Enemy[]    coconuts = null;   // coconuts thrown by monkeys
    private Sprite   livesIcon      = null;
    private Sprite   fruitCounterIcon = null;
    /**
     * This icon is fixed to frame 3, the same power-up type that raises player.powerUpCount.
     */
    private Sprite   powerUpIcons   = null;   // power-up icon for the counter row
    private Sprite   digitFont      = null;   // score digit font
    private Sprite   platform       = null;
    private Sprite   wave           = null;

    // ── Loaded resources ─────────────────────────────────────────────────────
    private Object[]   backgroundData = null;
    private Object[]   terrainData    = null;
    private byte[]     itemData       = null;   // level item list

    // ── Entities (rebuilt on level load) ─────────────────────────────────────
    private Object[][][] enemyData = null;    // all enemy sprite frame data
    private Enemy[]   enemies  = null;
    private Sprite[]  fruits   = null;
    private Sprite    powerUp  = null;
    private Sprite    background = null;
    private Terrain   terrain  = null;

    // Horizontal scroll progress (in world units)
    private int progress = 0;
    // Distance the view scrolls each frame (in world units)
    public static final int SCROLL_SPEED = 2 * 256;

    /**
     * Null when sound is disabled; playSound checks for null before use.
     */
    private Sound[] sounds = null;

    private Random random = new Random();

    // ── Singleton ─────────────────────────────────────────────────────────────
    private static GameScreen instance = null;

    /**
     * Reuses any existing instance. Shared assets load only on the first call, but the background
     * and terrain data are replaced every time.
     */
    public static final GameScreen load(Object[] bgData, Object[] terrainData) throws IOException {
        if (instance == null) instance = new GameScreen();
        instance.loadAssets(bgData, terrainData);
        instance.resetGame();
        return instance;
    }

    public static final GameScreen getInstance() {
        return instance;
    }

    public static final void release() {
        // shutdown also clears the singleton, so getInstance returns null afterwards.
        if (instance != null) instance.shutdown();
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    public final void shutdown() {
        // Busy-waits with Thread.yield until the loop sets done. Teardown therefore never overlaps
        // a running tick.
        loaded = false;
        if (running) {
            // Signal the game loop to stop
            running = false;

            // Wait until the game loop has finished
            while (!done) {
                Thread.yield();
            }
        }
        instance = null;
    }

    public final void endGame() {
        // Only clears running. The loop stops on its own and sets done.
        running = false;
    }

    // ── Game init ─────────────────────────────────────────────────────────────

    /** Called when a new game starts. */
    public final void resetGame() {
        // addScore(0) rebuilds the cached score string for the zero score. level 0 makes the next
        // update load level 1.
        level = 0;
        score = 0;
        addScore(0);       // redraws score string cache
        fruitCount = 0;
        player.reset();
    }

    /** Called each time a new level begins. */
    public final void startLevel() {
        // frame restarts at 0 each level, which also times the 20-frame level banner.
        frame = 0;

        // Reset scrolling position and viewport
        progress = 0;
        Viewport vp = Viewport.getInstance();
        vp.scrollY = 0;
        vp.scrollX = 0;
        // -1 marks normal play; levelEndFrame becomes frame+100 when the level is finished or the
        // game is over.
        levelEndFrame  = -1;
        scrollEnded    = false;
        advanceRequested = false;
        levelComplete  = false;
        bonusCounted   = false;

        bonus = 0; addBonus(0);

        background.reset();
        background.tiled = true;
        background.active   = true;

        terrain.reset();
        terrain.active = true;

        // The banner expires once frame passes 20, through the check at the end of update.
        bannerText  = new StringBuffer().append(ResourceManager.getInstance().getString("Level")).append(" ").append(level).toString();
        bannerExpiry = 20;

        player.enterLevel();

        for (int i = 0; i < shooters.length; i++) shooters[i].reset();

        for (int i = 0; i < enemies.length; i++) {
            // Each item record is 6 bytes after a 2-byte count: kind, variant, 16-bit x, 16-bit y.
            // Record i's x is therefore at i*6+2+2 and its y at i*6+2+4. The multiply runs before
            // the fixed-point conversion and the divide after it, so a raw x of 55 becomes
            // toFixed(4400)/55.
            enemies[i].reset();
            // Item positions are stored as 16-bit values and scaled by 80/55 and 60/42
            enemies[i].posX = Viewport.toFixed(ResourceManager.readShort(itemData, i * 6 + 4) * 80) / 55;
            enemies[i].posY = Viewport.toFixed(ResourceManager.readShort(itemData, i * 6 + 6) * 60) / 42;
        }

        for (int i = 0; i < fruits.length; i++) fruits[i].reset();

        powerUp.reset();

        platform.reset();
        wave.reset();
        // The platform sits 20 units past the terrain's end, with its bottom 5 units below the
        // view's bottom. The wave shares its position.
        platform.posX = Viewport.toFixed(terrain.getFrameWidth() + 20);
        platform.posY = Viewport.toFixed(vp.bottom - platform.getFrameHeight() + 5);
        wave.posX = platform.posX;
        wave.posY = platform.posY;
        // The wave ping-pongs through frames 0 to 3 and back, changing every 2*256 of frame time.
        wave.frameInterval = 2 * 256;
        wave.frameSequence = new byte[] { 0, 1, 2, 3, 2, 1 };
    }

    // ── Background colour ─────────────────────────────────────────────────────

    public final int getClearColor() {
        // The screen is cleared to white before each render.
        return 0xFFFFFF;
    }

    // ── Asset loading ─────────────────────────────────────────────────────────

    public final void loadAssets(Object[] bgData, Object[] tileData) throws IOException {
        loaded = false;
        backgroundData = bgData;
        terrainData    = tileData;

        ResourceManager rm = ResourceManager.getInstance();

        // The heavy shared sprites load only once per instance. Later calls only swap the
        // background and terrain data and refresh sound.
        if (!assetsLoaded) {
            Viewport vp = Viewport.getInstance();
            vp.showProgress(-1, rm.getString("Please Wait..."), true);

            // Every loadSprite below reads from this pak, which is released by unloadPak before
            // the progress display is removed.
            rm.loadPak("/res/game.pak", true);
            enemyData = Enemy.loadSprites();

            player = new Player(rm);
            shooters = new Launcher[6];
            for (int i = 0; i < shooters.length; i++) shooters[i] = new Launcher(rm);

            coconuts = new Enemy[3];
            for (int i = 0; i < coconuts.length; i++) {
                coconuts[i] = Enemy.create(Enemy.COCONUT, (byte)0, enemyData);
                // Coconuts start retired, so advance ignores them until spawnCoconut launches one.
                coconuts[i].setState(4);
            }

            fruits = new Sprite[3];
            Object[] fruitData = rm.loadSprite("fruits.s");
            for (int i = 0; i < 3; i++) fruits[i] = new Sprite(fruitData);

            powerUp = new Sprite(rm.loadSprite("power-ups.s"));

            livesIcon = new Sprite(rm.loadSprite("fernando-lives.s"));
            fruitCounterIcon = new Sprite(rm.loadSprite("fruit-counter.s"));
            powerUpIcons = new Sprite(rm.loadSprite("power-ups.s"));
            powerUpIcons.frameIndex = 3; // show only the 4th power-up icon
            digitFont = new Sprite(rm.loadSprite("points.s"));
            platform = new Sprite(rm.loadSprite("hugo-platform.s"));
            wave     = new Sprite(rm.loadSprite("hugo-wave.s"));

            assetsLoaded = true;
            rm.unloadPak();
            vp.showProgress(-1, true);
        }

        // Sounds are built once and kept while option 1 is enabled. They are dropped when it is
        // off, so playSound does nothing.
        if (rm.isEnabled(1)) {
            if (sounds == null) {
                sounds = new Sound[4];
                sounds[0] = new Sound("jungle");
                sounds[1] = new Sound("die");
                sounds[2] = new Sound("game_over");
                sounds[3] = new Sound("end_level");
            }
        } else {
            sounds = null;
        }
    }

    /** Load per-level data (background tiles + terrain + item list). */
    private void loadLevel(int newLevel) throws IOException {
        // The previous level's arrays are dropped and collected before the next pak is read, so
        // two levels are never held at once.
        loaded = false;
        unloadLevel();
        System.gc();

        level = newLevel;

        ResourceManager rm = ResourceManager.getInstance();
        // For level 3 this opens /res/level3.pak. Its "level" data feeds the terrain heights and
        // its "items" data lists the enemies.
        rm.loadPak(new StringBuffer().append("/res/level").append(newLevel).append(".pak").toString(), false);

        byte[] heightData = rm.loadData("level");
        itemData     = rm.loadData("items");
        rm.unloadPak();

        background = new Sprite(backgroundData);
        terrain    = new Terrain(terrainData, heightData);

        // The first short is the enemy count; the records start at byte 2.
        int itemCount = ResourceManager.readShort(itemData, 0);
        enemies = new Enemy[itemCount];

        int offset = 2;
        for (int i = 0; i < enemies.length; i++) {
            // Record byte 0 is the kind and byte 1 the variant. Positions are filled in later by
            // startLevel, which also runs for every restart.
            enemies[i] = Enemy.create(itemData[offset], itemData[offset+1], enemyData);
            offset += 6;
        }

        // startLevel must run before loaded is set, so render sees positioned entities.
        startLevel();
        loaded = true;
    }

    private void unloadLevel() {
        loaded     = false;
        itemData   = null;
        background = null;
        terrain    = null;
        enemies    = null;
    }

    public final void enterGame() throws IOException {
        resetGame();
        Viewport.getInstance().setScreen(this);
        running = false;
    }

    // ── Pause menu ────────────────────────────────────────────────────────────

    private void showPauseMenu() {
        Viewport vp = Viewport.getInstance();
        int keys = vp.keys;

        // Without a pending request or bit 1024 of the keys, nothing happens.
        if (!pauseRequested && (keys & 1024) == 0) return;
        pauseRequested = false;
        pauseMenuOpen  = true;

        MenuPopup popup = new MenuPopup();
        popup.owner = this;

        String[] options = { ResourceManager.getInstance().getString("Exit"), null, ResourceManager.getInstance().getString("Resume") };
        popup.init(ResourceManager.getInstance().getString("Paused"), options, vp.centerX, vp.centerY, 0, 0);
        vp.showPopup(popup);

        String selected = popup.getSelection();
        // The selection is compared by reference with the Exit string in options. Exit zeroes the
        // score and stops the game loop.
        if (selected == options[0]) {
            score = 0;
            endGame();
        }

        // While this flag was set, update skipped its tick and render skipped banners and HUD.
        pauseMenuOpen = false;
    }

    // ── Collision with viewport bounds ────────────────────────────────────────

    public final boolean clampToScreen(Sprite s) {
        Viewport vp = Viewport.getInstance();
        int oldX = s.posX;

        // The terrain first resolves collisions inside the view, with the left bound widened by
        // one sprite width. The collision rectangle is then pushed fully back inside the view
        // edges.
        boolean clamped = terrain.collide(s,
            Viewport.toFixed(vp.left - s.getFrameWidth()),
            Viewport.toFixed(vp.top),
            Viewport.toFixed(vp.right),
            Viewport.toFixed(vp.bottom));

        int[] col = s.getCollisionRect(s.getCurrentFrame());
        int screenLeft   = col[0] + vp.toScreenX(s.posX);
        int screenTop    = col[1] + vp.toScreenY(s.posY);
        int screenRight  = screenLeft + col[2];
        int screenBottom = screenTop  + col[3];

        // The left edge is enforced only when the terrain step did not move the sprite left.
        if (oldX <= s.posX && screenLeft < vp.left) {
            s.posX  = vp.toWorldX(vp.left - col[0]);
            clamped = true;
        }
        // The right and bottom checks run after left and top, so they win when the rectangle is
        // larger than the view.
        if (screenRight > vp.right) {
            s.posX  = vp.toWorldX(vp.right - col[0] - col[2]);
            clamped = true;
        }
        if (screenTop < vp.top) {
            s.posY  = vp.toWorldY(vp.top - col[1]);
            clamped = true;
        }
        if (screenBottom > vp.bottom) {
            s.posY  = vp.toWorldY(vp.bottom - col[1] - col[3]);
            clamped = true;
        }
        return clamped;
    }

    // ── Update (one frame tick) ────────────────────────────────────────────────

    public final void update() {
        // The next level loads at the top of the tick, before any entity runs. An IOException, or
        // finishing level 8, leads to game over instead.
        if (advanceRequested || level == 0) {
            if (level != 8) {
                try { loadLevel(++level); }
                catch (IOException e) { gameOver(); }
            } else {
                gameOver();
            }
        }

        if (!pauseMenuOpen) {
            showPauseMenu();
            frame++;
            Viewport vp = Viewport.getInstance();
            vp.scrollY = 0;
            // The scroll is set before entities advance, so their screen-edge checks use this
            // tick's view.
            vp.scrollX = Viewport.screenOffset(progress);

            // Update player
            player.advance();

            // Update enemies
            for (int i = 0; i < enemies.length; i++) enemies[i].advance();
            // Update coconuts thrown by monkeys
            for (int i = 0; i < coconuts.length; i++) coconuts[i].advance();

            // Update shooters and check collisions with enemies
            for (int i = 0; i < shooters.length; i++) {
                shooters[i].advance();
                if (!shooters[i].isCollidable()) continue; // shot cannot hit anything

                // Each shot hits at most one enemy per tick.
                int hitEnemy = shooters[i].findCollision(enemies, 0);
                if (hitEnemy < 0) continue;

                int damage = shooters[i].getDamage();
                enemies[hitEnemy].takeDamage(damage);

                // Points are given only when this hit left the enemy in death state 3.
                if (enemies[hitEnemy].state != 3) continue;
                // Enemy died — award points and maybe drop a power-up
                addScore(enemies[hitEnemy].getPoints());

                // Only one power-up can be on screen at a time.
                if (powerUp.active) continue;
                int dropType = -1;
                // Remainders 1 to 9 choose a drop: 1 gives type 2, 2 and 3 give type 1, 4 and 5
                // give type 3, and 6 to 9 give type 0. Zero, 10 to 49 and all negative remainders
                // give nothing.
                switch (random.nextInt() % 50) {
                    case 1: dropType = 2; break;
                    case 2: case 3: dropType = 1; break;
                    case 4: case 5: dropType = 3; break;
                    case 6: case 7: case 8: case 9: dropType = 0; break;
                }
                if (dropType != -1) {
                    powerUp.frameIndex = (byte) dropType;
                    powerUp.active = true;
                    powerUp.posX = enemies[hitEnemy].posX;
                    powerUp.posY = enemies[hitEnemy].posY;
                }
            }

            // Check player collisions with coconuts and enemies
            if (!player.isInvulnerable() && !scrollEnded) {
                // getDamage is 0 unless the coconut or enemy is attacking, so touching a waiting
                // enemy passes 0.
                int hitCoconut = player.findCollision(coconuts, 0);
                if (hitCoconut >= 0) player.takeDamage(coconuts[hitCoconut].getDamage());

                int hitEnemy = player.findCollision(enemies, 0);
                if (hitEnemy >= 0) player.takeDamage(enemies[hitEnemy].getDamage());
            }

            // Power-up collection
            if (powerUp.active) {
                // A power-up that leaves the view is lost without effect.
                if (!powerUp.collidesWithViewport()) {
                    powerUp.active = false; // scrolled off screen
                } else if (player.collidesWith(powerUp)) {
                    // Apply power-up effect
                    switch (powerUp.frameIndex) {
                        case 0: // energy +2, capped at 8
                            player.energy += 2;
                            if (player.energy > Player.FULL_ENERGY) player.energy = Player.FULL_ENERGY;
                            break;
                        case 1: // full energy
                            player.energy = Player.FULL_ENERGY;
                            break;
                        case 2: // extra life
                            player.lives++;
                            break;
                        case 3:
                            player.powerUpCount++;
                            break;
                    }
                    powerUp.active = false;
                }
            }

            // Fruit spawning
            Sprite freeFruit = null;
            // The loop ends with freeFruit on the last inactive slot, if there is one.
            for (int i = 0; i < fruits.length; i++) {
                if (fruits[i].active) {
                    if (!fruits[i].collidesWithViewport()) {
                        fruits[i].active = false;
                    } else if (player.collidesWith(fruits[i])) {
                        fruitCount++;
                        fruits[i].active = false;
                    }
                } else {
                    freeFruit = fruits[i]; // remember a free slot
                }
            }

            // Occasionally spawn a new fruit in a free slot at the right edge
            if (freeFruit != null && random.nextInt() % 20 == 1) {
                // A fruit appears only when the remainder is exactly 1 out of -19 to 19.
                freeFruit.active = true;
                // Negative remainders are negated, so the frame stays in 0 to 3 and posY stays
                // within the view's height less the fruit's height.
                freeFruit.frameIndex = (byte) (random.nextInt() % 4);
                if (freeFruit.frameIndex < 0) freeFruit.frameIndex *= -1;
                freeFruit.posX = vp.toWorldX(vp.right);
                freeFruit.posY = random.nextInt() % vp.toWorldY(vp.bottom - vp.top - freeFruit.getFrameHeight());
                if (freeFruit.posY < 0) freeFruit.posY *= -1;
            }

            // Platform / wave effect
            if (platform.active) {
                // The platform wakes once it scrolls into view, and from then on only the wave
                // animates.
                wave.advance();
            } else if (platform.collidesWithViewport()) {
                platform.active = true;
                wave.active     = true;
            }

            // ── Level progression & end-of-level bookkeeping ───────────────────

            if (levelEndFrame < 0) {
                // Phase 1 — normal play: advance scroll progress
                if (!scrollEnded) {
                    // The camera gains 512 per tick while the background gains 256, so the
                    // background moves at half the scroll speed.
                    progress += SCROLL_SPEED;
                    terrain.advance();
                    background.advance();
                    background.posX += 256;

                    // Once progress passes the terrain width, scrolling stops and the player walks
                    // off to the right.
                    if (progress > Viewport.toFixed(terrain.getFrameWidth())) {
                        scrollEnded = true;
                        player.startExit();
                    }
                } else if (player.posX > Viewport.toFixed(terrain.getFrameWidth()) && !levelComplete) {
                    // Player has walked past the end — show the level complete banner
                    levelEndFrame = frame + 100;
                    // The overlay lasts 100 frames plus 5 for each bonus step added by the
                    // countdown.
                    levelComplete = true;
                    continuePrompt = ResourceManager.getInstance().getString("Continue");
                    bannerExpiry   = -1;
                    if (level != 8) {
                        bannerText = ResourceManager.getInstance().getString("Level Complete");
                    } else {
                        bannerText = ResourceManager.getInstance().getString("Game Complete");
                    }
                }

                // Player has no lives → trigger game-over sequence
                if (player.lives < 1) gameOver();

            } else if (frame > levelEndFrame) {
                // Phase 2 — overlay time is over: advance or quit
                if (levelComplete) {
                    // The next update then loads the following level; after level 8 it goes to
                    // game over.
                    advanceRequested = true;
                } else {
                    endGame();
                }
            } else if (levelComplete) {
                // Phase 3 — banner is on screen, run bonus countdown
                int keys = vp.keys;

                // Bit 512 of the keys cashes every fruit at once for 10 points each and ends the
                // overlay 5 frames later.
                if ((keys & 512) != 0) {
                    // Player pressed key — skip animated bonus, award it immediately
                    levelEndFrame  = frame + 5;
                    addBonus(10 * fruitCount);
                    fruitCount     = 0;
                    bonusCounted   = true;
                } else if ((levelEndFrame - frame) % 5 == 0) {
                    // Every 5 frames: convert one fruit into bonus points
                    if (fruitCount > 0) {
                        // Example: finishing at frame F with 3 fruits puts the end at F+100.
                        // Fruits are cashed at F+5, F+10 and F+15, and the level bonus at F+20.
                        // Each step adds 5 to the end, so phase 2 starts after F+120.
                        fruitCount--;
                        addBonus(10);
                        levelEndFrame += 5; // delay final end by 5 frames per fruit
                    } else if (!bonusCounted) {
                        addBonus(10); // level bonus
                        bonusCounted = true;
                        levelEndFrame += 5;
                    }
                }
            }

            // Auto-expire the level banner after bannerExpiry frames
            if (bannerExpiry > 0 && frame > bannerExpiry) {
                // Only positive expiries count down. Setting -1 keeps the level-complete and
                // game-over banners up.
                bannerText = null;
                bannerExpiry = -1;
            }
        }
    }

    // ── Render ────────────────────────────────────────────────────────────────

    private void drawHud(Graphics g, int x, int y) {
        // draw the fruit-counter icon
        fruitCounterIcon.drawAt(g, x, y);

        // write the fruit count as individual digits beside the icon
        int dx = x + (fruitCounterIcon.getFrameWidth() + 5);
        // Each digit of fruitCount is drawn as one frame of the digit font, advancing by that
        // frame's width.
        y += 5; // nudge down to vertically align with the icon
        String s = String.valueOf(fruitCount);
        for (int i = 0; i < s.length(); i++) {
            digitFont.frameIndex = (byte) Character.digit(s.charAt(i), 10);
            digitFont.drawAt(g, dx, y);
            dx += digitFont.getFrameWidth();
        }
    }

    public final void render(Graphics g) {
        // Nothing is drawn until loadLevel has built the level.
        if (!loaded) return;
        Viewport vp = Viewport.getInstance();

        background.draw(g);

        for (int i = 0; i < enemies.length; i++) enemies[i].draw(g);

        platform.draw(g);
        wave.draw(g);

        for (int i = 0; i < coconuts.length; i++) coconuts[i].draw(g);

        player.draw(g);

        for (int i = 0; i < shooters.length; i++) shooters[i].draw(g);

        // Terrain is drawn over the player and shots
        terrain.draw(g);

        // Fruit and the power-up are drawn after the terrain, so they are never hidden behind it.
        for (int i = 0; i < fruits.length; i++) fruits[i].draw(g);

        powerUp.draw(g);

        // No menu open — draw level-progression banners and persistent HUD
        g.setColor(0xFFFFFF);
        if (!pauseMenuOpen) {
            if (levelComplete) {
                // The level summary replaces the normal HUD: banner, bonus, fruit count, score and
                // continue prompt.
                if (bannerText != null) vp.drawString(g, 3, bannerText, vp.centerX, vp.centerY - 80, 17, 0);
                vp.drawString(g, 3, bonusText, vp.centerX, vp.centerY - 50, 17, 0);
                drawHud(g, vp.centerX - fruitCounterIcon.getFrameWidth(), vp.centerY);
                vp.drawString(g, 3, scoreText, vp.centerX, vp.centerY + 50, 17, 0);
                vp.drawString(g, 3, continuePrompt, 4, vp.bottom - 4, 36, 0);
                return;
            }
            if (bannerText != null) vp.drawString(g, 3, bannerText, vp.centerX, vp.centerY, 65, 0);

            vp.drawString(g, 3, scoreText, vp.right - 5, 5, 24, 0);
            drawHud(g, 0, 0);
            livesIcon.frameIndex = 0;
            int hudX = vp.right - livesIcon.getFrameWidth();
            int hudY = vp.bottom - livesIcon.getFrameHeight();
            // Starting at 1 draws lives-1 icons from the right edge; the life in play is not
            // drawn.
            for (int i = 1; i < player.lives; i++) {
                livesIcon.drawAt(g, hudX, hudY);
                hudX -= livesIcon.getFrameWidth();
            }

            // Energy indicator
            if (player.energy > 0) {
                // Frame FULL_ENERGY - energy is used, so full energy shows frame 0 and each lost
                // point moves one frame on. The icon sits just left of the last life icon.
                livesIcon.frameIndex = (byte)(Player.FULL_ENERGY - player.energy);
                livesIcon.drawAt(g, hudX, hudY);
            }

            // Power-up icon row at bottom-left
            int puX = 3;
            int puY = vp.bottom - powerUpIcons.getFrameHeight();
            // One icon is drawn per stored power-up, left to right from x 3.
            for (int i = 0; i < player.powerUpCount; i++) {
                powerUpIcons.drawAt(g, puX, puY);
                puX += powerUpIcons.getFrameWidth();
            }
        }
    }

    // ── Shooter interface ─────────────────────────────────────────────────────

    public final boolean spawnShooter(int x, int y) {
        // Single shots use the first free slot from 3 to 5. With none free, nothing fires.
        for (int i = 3; i < shooters.length; i++) {
            if (!shooters[i].active) {
                shooters[i].fire(x, y, 0);
                break;
            }
            // if no eligible shooter found, silently drop the spawn
        }
        return true;
    }

    public final boolean spawnShooterGroup(int x, int y) {
        // The three-shot group fires only when slots 0 to 2 are all free.
        if (shooters[0].active || shooters[1].active || shooters[2].active) return false;
        shooters[0].fire(x, y, 2);
        shooters[1].fire(x, y, 4);
        shooters[2].fire(x, y, 3);
        return true;
    }

    public final void spawnCoconut(int x, int y) {
        // A monkey's throw is skipped when all three coconuts are already flying.
        for (int i = 0; i < coconuts.length; i++) {
            if (coconuts[i].kind == Enemy.COCONUT && !coconuts[i].isFlying()) {
                coconuts[i].spawn(x, y);
                return;
            }
        }
    }

    // ── Score / bonus ─────────────────────────────────────────────────────────

    private void addScore(int delta) {
        // The text is rebuilt on each change so render only draws the cached string.
        score += delta;
        scoreText = new StringBuffer().append(ResourceManager.getInstance().getString("Score")).append(": ").append(score).toString();
    }

    private void addBonus(int delta) {
        // Bonus points also add to the score, so both cached strings update.
        bonus += delta;
        bonusText = new StringBuffer().append(ResourceManager.getInstance().getString("Bonus")).append(": ").append(bonus).toString();
        addScore(delta);
    }

    private void gameOver() {
        // levelComplete is false, so when the 100 frames end, phase 2 calls endGame. The set
        // levelEndFrame also stops phase 1 from calling this again each frame.
        levelEndFrame  = frame + 100;   // show the overlay for 100 frames
        levelComplete  = false; // not "level complete" — this is game-over path
        advanceRequested = false;
        bannerText   = ResourceManager.getInstance().getString("Game Over");
        bannerExpiry = -1;
        playSound(2, 1); // sounds[2] is game_over
    }

    // ── Sound interface ───────────────────────────────────────────────────────

    public final void playSound(int index, int times) {
        // index selects a sound from the four-entry table built in loadAssets.
        if (sounds != null) sounds[index].play(times);
    }
}
