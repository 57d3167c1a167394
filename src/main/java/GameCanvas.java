/*
 * Runs a full-screen vertically scrolling shooter in which a dragon flies over a generated tile
 * landscape, together with its splash, main menu, settings, help, about, upgrade shop, high-score
 * table and name entry screens. The constructor restores saved stats, scores and the sound flag
 * from record stores, fills a 1680-entry tile map and starts a thread whose loop requests a
 * repaint about every 20 ms. paint then both advances the simulation and draws, choosing what to
 * do from screenState. Key callbacks only change fields and indices that the next paint acts on.
 * Actors live in parallel fixed-size arrays in which an x of -100 marks a free slot, and most
 * spawn routines take the first such slot.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Being its own Runnable lets the canvas drive its redraw loop from run while the platform
 * delivers paint and key events to the same object, so all game state lives in this class and is
 * touched from both sides.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Assigned at the very end of the constructor, after the redraw thread has already been
     * started.
     */
    public static GameCanvas instance = null;
    //
    // General game state
    //
    private byte controlMode = 1;  // 1: flying, 2: landing
    /**
     * drawSettingsScreen sets this to 128, 64 or 32 for difficulty 1, 2 or 3 while the game is not
     * paused, each health purchase adds 20, and saveSettings persists it. drawStatusBars divides
     * by it, so it must stay above zero.
     */
    private int maxHealth = 128;
    /**
     * Starts at 128 because maxHealth is initialised first; the settings screen copies the
     * difficulty-adjusted maximum here while not paused, and resetGame restores both maxHealth and
     * health from it.
     */
    private int startHealth = maxHealth; // health a new game starts with
    /**
     * Also the pixel width of the upper status bar, clamped to 128 by drawStatusBars.
     * updateEnergyRegen takes one unit per frame while the breath is on and turns it off below 5;
     * key 5 needs at least 10 to start it.
     */
    private int fireBar = 70;      // fire energy, drained while breathing fire
    /**
     * Units added per regeneration tick; the shop raises it to 2 when fireCap reaches 80 and to 3
     * at 100.
     */
    private int fireRegen = 1;     // fire energy recovery speed
    /**
     * Also the width of the lower status bar; each magic shot costs 30, and key 1 is ignored below
     * 30.
     */
    private int magicBar = 70;       // magic energy
    /**
     * Raised to 2 when magicCap reaches 80 and to 3 at 100, recomputed after each shop key press.
     */
    private int magicRegen = 1;      // magic recovery speed
    /**
     * Dragon tier, raised by one each time the shop is closed with every point spent.
     * loadLevelImages and drawDragon give tiers 0 and 1 the base wing sheet and tables, tier 2 and
     * tier 3 or more their own wing sheets, frame tables and offsets.
     */
    private int upgradeLevel = 0;
    private int worldIndex = 0; // which world set is active
    /**
     * Doubled by checkCollisions each time the score reaches it; resetGame sets it to 100 and
     * saveSettings and loadSettings carry it across sessions.
     */
    private int scoreThreshold = 10; // score needed for next upgrade
    /**
     * KEY_POUND opens the shop only while this is above zero, and closing the shop with no points
     * left sets it back to 0.
     */
    private int upgradePending = 0; // upgrade menu flag; 1 = show '+' icon
    /**
     * Upper limits of fireBar and magicBar; each purchase adds 10, each refund removes 10, and the
     * regeneration rates are recomputed from them after every shop key press.
     */
    private int fireCap = 70, magicCap = 70;
    /**
     * Added to moveSpeed every frame a direction key is held, so a larger step reaches the speed
     * limit of 10 in fewer frames; each speed purchase adds one. Static, so it keeps its value
     * until resetGame or loadSettings sets it.
     */
    private static int speedStep = 1;
    /**
     * True until the first game is entered or left. The CONTINUE entry uses it to decide whether
     * the back buffers must be created and the map painted from scratch, which is needed after a
     * fresh launch with a saved game.
     */
    private static boolean firstStart = true;
    /**
     * Raised by advanceLevel and cleared by buildTileMap; while set, drawFrame draws only the
     * loading text and skips every update.
     */
    private static boolean levelLoading = false;
    //
    // Rendering resources
    //
    public Image bufferImage = null;
    /**
     * bufferImage and altBuffer are used in turn: updateFrame copies the active one 16 pixels
     * lower into the other and draws the new tile row along its top edge, so the map scrolls
     * without redrawing every tile.
     */
    public Graphics bufferGraphics = null;
    public Image altBuffer = null;
    public Graphics altGraphics = null;
    /**
     * Starts out null, since bufferImage is still null when this initialiser runs; keyPressed
     * points activeBuffer and activeGraphics at bufferImage once the buffers are allocated for a
     * game.
     */
    public Image activeBuffer = bufferImage;
    public Graphics activeGraphics = bufferGraphics;
    /**
     * Static tile sheet of the current world; releaseImages drops it, and loadLevelImages, the
     * level banner or onEnemyKilled load it again.
     */
    private static Image tileImage = null;
    private Image deathImage = null;
    // Dragon images
    private static Image dragonBody = null;
    /**
     * Shadow sheets are loaded when the object is built and are not touched by releaseImages,
     * while the matching colour sheets come and go per world or tier; each shadow is drawn with
     * the same frame 10 pixels below its sprite.
     */
    private static Image dragonShadow = loadImage("/alldrag2_s.png");
    private static Image leftDragon = null;
    private static Image leftDragonShadow = loadImage("/leftdrag1_s.png");
    /**
     * Two frames of the villager shot: drawEnemyShots shows the first while that shot's
     * fireFrameCount is below 15 and the second afterwards.
     */
    private static final Image fireFrame1 = loadImage("/fire1.png");
    private static final Image fireFrame2 = loadImage("/fire2.png");
    // Enemy fire images
    private static Image batFire = null;
    private static Image batFireShadow = loadImage("/batFire_s.png");
    private static Image secondLevelFire = null;
    private static Image secondLevelFireShadow = loadImage("/secondLevFire_s.png");
    // Magic projectile effects
    private static final Image magicAnimation = loadImage("/magicAnima.png");
    private static final Image magicShotShadow = loadImage("/mag1_s.png");
    // Enemy sprites
    private Image birdImage = null;
    private Image birdShadow = loadImage("/bird_s.png");
    private Image batImage = null;
    private Image batShadow = loadImage("/bat_anim1_s.png");
    private Image demonImage = null;
    private Image demonShadow = loadImage("/demon_anim_s.png");
    private Image riderImage = null;
    private Image riderShadow = loadImage("/riders_anima_s.png");
    private Image riderWings = null;
    private Image riderWingsShadow = loadImage("/rider_wings_s.png");
    private Image bat2Image = null;
    private Image bat2Shadow = loadImage("/bat2_anim1_s.png");
    private Image meduzaImage = null;
    private Image meduzaShadow = loadImage("/meduza_anim1_s.png");
    private Image bossImage = null;
    private Image bossShadow = loadImage("/boss2_s.png");
    private Image bossFire1 = null;
    private Image bossFire1Shadow = loadImage("/fire1_boss2_s.png");
    private Image bossFire2 = null;
    private Image bossFire2Shadow = loadImage("/fire2_boss2_s.png");
    /**
     * Bonus pickup image, drawn every game frame at bonusX and bonusY; while no bonus exists both
     * are -100, which places it outside the visible area.
     */
    private static final Image crystal = loadImage("/kristal.png");
    /**
     * Sheet holding the twelve 6×7 villager frames listed in villagerFrames.
     */
    private static final Image villagerImage = loadImage("/ludi.png");
    // Wing images
    private Image wingsImage = null;
    private Image wingsShadow = loadImage("/allwings2_s.png");
    // Upgraded dragon parts
    private Image smallBodyUpgrade = null;
    private Image fireDragon1 = null, fireDragon1Shadow = loadImage("/fireDragon1_s.png");
    private Image fireDragon2 = null, fireDragon2Shadow = loadImage("/fireDragon2_s.png");
    // Panels
    private Image panelLeft = null;
    private Image panelRight = null;
    // Menu images
    private static Image menuFace = null;
    private static Image menuPiece = null;
    /**
     * Shown at screenWidth - 28, y 50 during play while an upgrade is pending.
     */
    private static final Image plusIcon = loadImage("/plus.png");
    /**
     * drawHelpScreen shows one of its two frames as a hint that the other help page exists.
     */
    private static final Image arrowsIcon = loadImage("/arrows.png");
    /**
     * One sheet for both worlds; updateClouds gives first-world clouds cloudFrames 0 or 1 and
     * second-world clouds 4 or 5.
     */
    private static final Image cloudsImage = loadImage("/clouds.png");
    // Additional sprites
    private static final Image riderShotImage = loadImage("/riderShot.png");
    private static final Image riderShotShadow = loadImage("/riderShot_s.png");
    private static final Image riderShotSprite = loadImage("/rider_shot.png");
    /**
     * Explosion sheet played by updateExplosionEffect after kills during a rider or boss wave.
     */
    private static final Image fxImage = loadImage("/fx.png");
    /**
     * Sheet for the short burst played by updateBlowEffect at every enemy kill.
     */
    private static final Image blowEnemy = loadImage("/blowEnemy.png");
    //
    // Animation state flags
    //
    private int turnDirection = 0; // 1 = turned right, 2 = turned left
    /**
     * Row into the breath frame tables; starts at -1, key 5 resets it to 0, and updateFireBreath
     * cycles it through 0, 1 and 2 while the breath is drawn.
     */
    private int fireFrame = -1;
    /**
     * Toggled by key 5; forced off when fire energy drops below 5, while landing, while a level
     * ends and at game over. checkCollisions only applies breath damage while it is set.
     */
    private boolean fireActive = false;
    //
    // Screen/menu management
    //
    private byte screenState = 0;
    /**
     * Main-menu row from 1 to maxMenuIndex in the order START, OPTIONS, HELP, ABOUT, EXIT, SCORE,
     * CONTINUE; up and down wrap at both ends.
     */
    public int menuIndex = 1;
    /**
     * Settings row: 1 to 3 are the difficulties and 4 the sound toggle, so confirming a row from 1
     * to 3 copies this value straight into difficulty.
     */
    public int optionIndex = 1;
    /**
     * savedHealth, savedSpeed, savedMagic and savedFire are taken when the shop opens and act as
     * lower bounds, so refunds can only undo purchases from the current visit.
     */
    private int savedHealth = 0;
    private int savedSpeed = 0;
    private int savedMagic = 0;
    private int savedFire = 0;
    /**
     * Set to 0 on entering help and moved by the up and down keys; only pages 0 and 1 draw any
     * text.
     */
    private static int helpPage = 0; // help/info page number
    private static final Font smallBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    /**
     * Instance field computed from the static screenWidth, which is initialised before any
     * instance field, giving 88 for a 176-pixel screen.
     */
    private final int centerX = screenWidth / 2; // center X position of the screen

    //
    // Score and user settings
    //
    private static String[] playerNames = {"Alex", "Mike", "Nancy", "Piter", "Nancy", "Linda", "Vladlen", "Wiliam"};
    /**
     * Kept parallel to playerNames and in descending order by insertScore; loadScore and saveScore
     * read and write both arrays as name and score pairs.
     */
    private static int[] highScores = {100, 100, 100, 100, 0, 0, 0, 0};
    /**
     * Rank written by insertScore for the latest result; a value of 0 or more sends the player to
     * name entry, and handleKey stores the entered name at this index before setting it back to
     * -1.
     */
    private int highlightedScore = -1; // index of highlighted score
    private static boolean soundEnabled = true;
    /**
     * Also the highlighted settings row and, through drawSettingsScreen, the source of maxHealth.
     */
    private static int difficulty = 1; // 1 - easy, 2 - normal, 3 - hard
    /**
     * Set when a running game is left for the menu; while set, the settings screen no longer
     * rewrites maxHealth, health or startHealth, and up or down keep the cursor on the sound row
     * so difficulty cannot change mid-game.
     */
    private boolean pausedFromMenu = false; // whether the game was paused from in-game menu

    //
    // Villager drawing offsets (x, y pairs per animation step)
    //
    private static final byte[][] villagerOffsets = {{-2, 0, -1, 0, -2, 0}, {2, 0, 1, 0, 2, 0}, {0, 3, 0, 5, 0, 5}};

    //
    // Enemy movement patterns: per-frame x and y deltas for each path.
    //
    private static final byte[][] enemyMoveX = {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2},
            {-1, -1, -1, 0, 0, -1, -1, 0, -1, -3, -2, -3, 0, -1, -1, -1, -2, -1, -1, -1, -1, -2, -2, -1, -3, -2, -2, -2,
            -1, -1},
            {0, 0, 0, 0, 0, 1, 1, 2, 2, 2, 2, 2, 2, 4, 2, 1, 1, 2, 2, 1, 2, 1, 1, 1, 1, 2, 1, 2, 1, 2, 2, 2, 5},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 1, 2, 1, 1, 1, 0, 0, 1, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 1,
            2, 8, 4, 3, 1, 2, 1, 1, 1, 1, 0, 0, 0, 1, 1, 1, 1, 1, 2, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -2, 0, 0, 0,
            -1, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 1, 0, 0, 0, 1},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0, -1, 0, -1, 0, 0, 0, -1, -4, -2, -1, -1, 0, -2, -2, 0, 0, 0,
            0, -1, -1, 0, 0, -1, -1, -1, -1, -2, -2, -1, -2, -2, -1, -3, -2, -2, -1, -3, -1, 0, -1, -2, -1, -3, -1, 0,
            -1, 0, 0, 0, 0, 0, 0, 2, 0, 2, 1, 1, 3, 6, 9, 8, 8, 4, 5, 1, 2, 1, 1, 1, 0, 0, 1, 1, 0, 1},
            {-1, -2, 0, -1, 0, -1, -1, 0, 0, -1, 0, -1, -1, 0, -2, -2, -1, -2, -2, -2, 0, -1, -1, -1, -1, 0, 0, -1, 0,
            0, 0, 0, -2, -1, -1, -1, 0, -2, -1, -2, 0, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0, -1, -2, -1, 0, -1, -1, 2, 3, 1, 3, 2, 1, 4, 3, 3, 5, 4},
            {0, -2, -1, -3, -3, -3, -3, -3, -2, -1, -1, -2, -4, -2, -1, -3},
            {-1, 0, 0, -2, 0, 0, 0, 0, 0, -1, -2, -1, 0, 0, 0, 0, 0, -4}, {-7, -8, -6, -3, -4, -2, -1, -1, -5, -4},
            {2, 3, 1, 1, 1, 1, 0, 1, 2, 3, 1, 1, 1, 1, 1},
            {0, -1, 0, -1, 0, 0, -1, -1, -1, -1, -1, -1, -1, 0, -2, -1, -1, -2, -1, -2, -1, -1, 0, -1, 0, -2, -1, 0, 0,
            0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 2, 1, 2, 1, 1, 3, 3, 1, 2, 4, 0, 0, 0, 0, 1, 2, 2, 3, 1, 1, 1, 3, 2, 1, 1, 1,
            1, 1, 1, 0, 0, 1, 1, 1, 1, 3, 2, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, -1, -1, -1, -1, -1,
            -1, 0, -1, -2, -1, -2, -1, -2, -2, -1, 0, 0, -1, -1, 0, -1, -2, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0,
            0, -1, -1, 0, -1, 0, -1, -1, 0, -1, -1, -1, 0, -1, -1, -1, -1, -2, -2, -2, -1, 0, -1, -2, -2, -1, -1, 0, -1,
            0, 1, 0, 1, 2, 2, 1, 5, 4, 5, 4, 4, 3, 3, 4, 1, 0, 0, 0, 0, 1, 1, 0, 1, -1, 0, 0, -1, -1, -1, 0, -1, -3, -5,
            -4, -4, -4, -3, -3, -4, -2, -2, -1, -1, -2, -1, 0, 0, 0, -1, -1, -2, -1, 0, -2, -2, -2, -3, -1, -1, 0, 0, 0,
            0, 0, 0, 0, 3, 2, 2, 5, 1, 3, 1, 3, 3, 3, 3, 2, 2, 1, 0, 0, 0, -1, -2, 0, -1, 0, 0, -1, -1, -1, 0, 0}};

    /**
     * Read together with enemyMoveX using the same path and step, so each row here must be at
     * least as long as the matching enemyMoveX row, whose length alone decides when updateEnemies
     * restarts a path. spawnEnemies gives first-world enemies paths 0 to 2 or 6 to 9, second-world
     * enemies paths 3 to 5, and riders and bosses path 10.
     */
    private static final byte[][] enemyMoveY = {{3, 2, 3, 1, 2, 1, 3, 3, 3, 4, 3, 4, 3, 5, 4, 3, 4, 4, 3, 4, 5, 5, 3, 4, 3},
            {2, 3, 2, 2, 2, 2, 2, 2, 2, 2, 3, 2, 2, 2, 3, 3, 4, 3, 3, 3, 2, 4, 3, 2, 3, 2, 4, 2, 2, 3},
            {1, 2, 2, 1, 1, 1, 1, 3, 2, 3, 2, 4, 0, 3, 2, 0, 2, 2, 2, 3, 2, 1, 1, 2, 2, 2, 2, 2, 2, 2, 4, 2, 4},
            {1, 1, 1, 2, 2, 2, 2, 1, 1, 2, 2, 1, 2, 1, 1, 2, 2, 2, 3, 3, 2, 3, 3, 2, 2, 1, 2, 2, 3, 3, 3, 3, 1, 3, 2, 2,
            2, 2, 1, 3, 2, 1, 1, 2, 2, 2, 2, 1, 1, 1, 1, 2, 2, 2, 0, -1, -1, -1, -1, -1, -1, -1, -2, -1, -2, -1, -1, -1,
            -1, -2, -2, -3, -5, -9, -6, -4, -4, -3, -3, -3, -4, -1, -2, -2, -2, -2, 0, 0, -1, 0, 1, 1, 2, 5, 4, 4, 5, 4,
            6, 4, 6, 6, 6, 5, 4, 4, 3, 5, 2, 1, 2, 1, 2, 2, 2, 3, 4, 2, 4, 5, 4, 3, 4, 3, 1, 1},
            {1, 1, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 2, 7, 8, 6, 5, 3, 3, 3, 3, 3, 2, 3, 2, 1, 2,
            1, 0, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -4, -2, -1, -3, -3, -2, -4, -2, -1, -2, -1, -2, -3, -3, -3, -2,
            -3, -2, -3, -2, 0, 3, 5, 10, 11, 9, 5, 5, 2, 2, 2, 2, 2, 2, 2, 3, 3, 2, 2},
            {2, 2, 3, 2, 2, 2, 2, 2, 1, 2, 2, 2, 4, 4, 4, 5, 3, 4, 4, 3, -1, -2, -2, -2, -2, -2, -2, -4, -1, -2, -1, -2,
            -3, -3, -3, -2, -1, -1, 2, 3, 2, 2, 3, 1, 3, 2, 1, 2, 3, 2, 3, 2, 2, 1, 2, 2, 2, 2, 2, 3, 3, 2, 1, 2, 1, 1,
            1, 2, 1, 2, 1, 1, 2, 1, 3, 1, 1, 0, 1, 0, 2, 1, 1, 1, 0, 1, 1, 0, 0, 0, 1, 3, 1, 1, 3, 4},
            {2, 3, 8, 8, 8, 8, 10, 8, 8, 6, 6, 3, 9, 6, 6, 5},
            {1, 1, 4, 3, 6, 7, 10, 11, 15, 10, 10, 10, 9, 10, 13, 13, 11, 16}, {10, 14, 13, 14, 12, 13, 10, 8, 8, 10},
            {6, 5, 6, 9, 6, 6, 4, 5, 4, 7, 3, 3, 6, 6, 6},
            {1, 1, 1, 1, 1, 1, 2, 1, 2, 1, 1, 1, 1, 2, 1, 2, 1, 1, 1, 1, 2, 2, 2, 2, 2, 3, 2, 2, 3, 3, 3, 3, 2, 1, 0, 1,
            1, 0, 0, 0, 0, 0, -1, 0, 0, -1, -1, -1, 1, 1, 1, 1, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0, -1, -1,
            -1, -1, 0, 0, 1, 0, 1, -1, 0, -1, -2, -2, -2, -2, -2, -2, -1, -2, -2, -1, -2, -2, -2, -3, -3, -3, -3, -2,
            -1, 0, -1, -1, -1, -1, -2, -2, -2, -2, -1, -1, -1, -1, -2, -2, -1, -2, -1, -2, -2, 0, -2, -1, -1, -1, -1,
            -1, 0, -1, -1, -1, -1, -1, -1, -1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 2, 2, 2, 3, 1, 2, 1, 1, 1, 1, 2, 0, 1, 1, 3,
            1, 1, 2, 2, 1, 1, 1, 1, 1, 0, 1, 1, 0, 0, 1, 1, 1, 1, 1, 2, 4, 3, 3, 2, 2, 1, 1, 0, 0, 1, 1, 0, 0, 0, 0, 0,
            0, 0, 0, -1, -1, 1, 1, 2, 1, 2, 2, 1, 2, 1, 2, 1, 1, 1, 1, -1, -2, -2, 0, -1, -1, -2, -2, -2, -1, -1, -3,
            -2, -3, -4, -1, -2, -1, -5, -5, -8, -5, -4, -5, -6, -6, -6, -6, -3, -3, -4, 0, -1, -1, -1, 0, -1, -1, -1}};

    //
    // Sprite frame definitions (x, y, width, height)
    //
    private static final int[][] arrowFrames = {{0, 0, 14, 6}, {0, 6, 14, 6}};
    /**
     * Every frame table row is {x, y, width, height} of one frame in its sheet; drawSprite clips
     * to the width and height and shifts the sheet by x and y so only that frame shows.
     */
    private static final int[][] batFrames = {{0, 0, 27, 25}, {0, 25, 27, 25}};
    private static final int[][] demonFrames = {{0, 0, 22, 22}, {0, 22, 22, 23}};
    private static final int[][] riderFrames = {{0, 0, 36, 45}, {0, 45, 36, 34}};
    private static final int[][] riderAttackFrames = {{0, 0, 70, 40}, {0, 40, 79, 75}};
    private static final int[][] riderWingFrames = {{0, 0, 22, 11}, {0, 11, 22, 13}, {0, 23, 22, 13}};
    private static final int[][] magicFrames = {{0, 0, 48, 21}, {0, 21, 48, 21}};
    private static final int[][] fireFrames = {{0, 0, 14, 15}, {0, 15, 19, 17}, {19, 0, 4, 18}};
    private static final int[][] bat2Frames = {{0, 0, 27, 24}, {0, 24, 27, 24}};
    /**
     * Rows 0 and 1 animate the body through enemyAnimStep, while rows 2 and 3 are drawn on every
     * frame as extra parts below it.
     */
    private static final int[][] meduzaFrames = {{0, 0, 22, 18}, {0, 18, 22, 18}, {0, 36, 22, 18}, {0, 54, 8, 7}};
    /**
     * Rows 0 and 1 are the idle animation picked by enemyAnimStep; rows 2 and 3 replace them for
     * one draw after the boss's shot of type 6 or 7 is drawn.
     */
    private static final int[][] bossFrames = {{0, 0, 35, 41}, {0, 41, 35, 40}, {0, 81, 35, 40}, {0, 121, 35, 44}};
    // Villager sprite frames
    private static final byte[][] villagerFrames = {{0, 0, 6, 7}, {6, 0, 6, 7}, {12, 0, 6, 7}, {18, 0, 6, 7}, {24, 0, 6, 7}, {30, 0, 6, 7}, {0, 7, 6, 7}, {6, 7, 6, 7}, {12, 7, 6, 7}, {18, 7, 6, 7}, {24, 7, 6, 7}, {30, 7, 6, 7}};
    /**
     * Indexed by drawDragon: in flight row 6 is fixed while rows 0 to 2 and 8 to 10 follow
     * animStep; the first landing pose uses 7, 3 and 9, the second uses 4 and 11, and 5 is drawn
     * under a turned dragon.
     */
    private static final int[][] dragonFrames = {{0, 0, 15, 10}, {15, 0, 15, 10}, {30, 0, 15, 10}, {45, 0, 14, 7}, {59, 0, 10, 6}, {30, 10, 9, 23}, {2, 11, 13, 19}, {16, 11, 14, 19}, {43, 8, 7, 25}, {63, 8, 6, 25}, {50, 8, 8, 25}, {59, 12, 4, 20}};
    /**
     * One wing table per tier: wingFrames for tiers 0 and 1, wingFrames2 for tier 2 and
     * wingFrames3 for tier 3 or more. Shadows keep using wingFrames, as there is one wing shadow
     * sheet. Rows 0 to 2 follow animStep, rows 3 and 4 are the landing poses.
     */
    private static final int[][] wingFrames = {{0, 0, 30, 19}, {0, 19, 30, 17}, {0, 36, 30, 14}, {0, 50, 30, 13}, {0, 63, 30, 14}};
    private static final int[][] wingFrames2 = {{0, 0, 32, 21}, {0, 21, 32, 19}, {0, 40, 32, 16}, {0, 56, 32, 14}, {0, 70, 32, 15}};
    private static final int[][] wingFrames3 = {{0, 0, 33, 27}, {0, 27, 33, 25}, {0, 52, 33, 22}, {0, 74, 33, 20}, {0, 94, 33, 18}};
    /**
     * drawFireBreath picks a row by fireFrame; when fireFrame is 2 it also draws row 1 lower down
     * first, so the column gets longer.
     */
    private static final int[][] fireDragon1Frames = {{0, 0, 10, 26}, {0, 26, 10, 28}, {0, 54, 10, 23}};
    private static final int[][] fireDragon2Frames = {{0, 0, 12, 25}, {0, 25, 12, 30}, {0, 55, 12, 22}};
    // Special effect frames
    private static final int[][] fireBlowFrames = {{0, 0, 15, 23}, {15, 0, 29, 29}};
    /**
     * blowActive, blowFrame and blowX/blowY drive the kill burst run by updateBlowEffect.
     */
    private boolean blowActive = false;
    private int blowFrame = 0;
    private int blowX = 0, blowY = 0;
    private static final int[][] cloudFrames = {{0, 0, 15, 27}, {0, 27, 17, 30}, {15, 0, 12, 23}, {17, 23, 15, 29}, {41, 0, 19, 87}, {60, 0, 22, 87}};
    /**
     * updateExplosionEffect shows row k only on tick 5k, so each frame is visible for a single
     * paint within a 16-tick run.
     */
    private static final int[][] explosionFrames = {{0, 0, 24, 35}, {24, 0, 32, 35}, {56, 0, 31, 35}, {87, 0, 31, 35}};
    private boolean explosionActive = false;
    private int explosionFrame = 0;
    private int explosionX = 0, explosionY = 0;
    //
    // Tilemap data (byte-encoded frames)
    //
    private static byte[][] tileMap = new byte[1680][4];
    /**
     * Cursor shared by building and drawing: buildTileMap leaves it at 0, redrawTileMap advances
     * it to 180, and updateFrame consumes 12 more per new row, wrapping to 0 at the end.
     */
    private int tileIndex = 0;
    /**
     * advanceLevel calls startWorker on it when a level ends.
     */
    public static MainMidlet midlet;
    /**
     * Seeded from the clock, so maps and spawns differ between runs.
     */
    private static final Random random = new Random(System.currentTimeMillis());
    /**
     * Pixels per frame used by moveDragon; grows by speedStep each frame while a direction key is
     * held and drops to 0 on any key release.
     */
    private static int moveSpeed = 0; // current movement speed
    private static int moveKeyState = 0; // 1 = key held, speed grows; 2 = key released
    /**
     * 7 adds the CONTINUE row; it is set when a saved game exists at startup or a game is left
     * mid-play, and death, a win or finished name entry set it back to 6.
     */
    private byte maxMenuIndex = 6; // maximum menu entry index (continue becomes available with a saved game)
    /**
     * Set when a game starts or resumes; keyPressed ignores every key until drawFrame clears it
     * five game frames later.
     */
    private boolean transitioning = false; // true during screen transitions
    /**
     * Set when leaving the game or name entry; keyPressed ignores keys until seven paints of a
     * non-game screen have passed.
     */
    private boolean busy = false; // general busy flag
    /**
     * Pacing counter for updateEnergyRegen, which refills energy on every second call.
     */
    private int frameCounter = 0; // counts frames between regeneration updates
    //
    // Game actors and player positions
    //
    private static int moveState = 0;       // 1 = move right, 2 = move left, 3 = move down, 4 = move up
    /**
     * Left edge of the dragon's layout, which its hit boxes span to dragonX + 65; starts at 68 on
     * a 176-pixel screen. Shot spawn points, breath aim and all dragon parts are offsets from
     * here.
     */
    private int dragonX = centerX - 20;        // dragon screen X position
    /**
     * Top of the dragon layout, 192 at startup; resetGame and the level banner place it higher.
     */
    private int dragonY = screenHeight - 28;     // dragon screen Y position
    //
    // Shot arrays (player magic shots)
    //
    private static short[] shotX = new short[5];
    private static short[] shotY = new short[5];
    private static int shotAnimFrame = 0; // shot animation frame
    // Enemy shot arrays
    private static short[] enemyShotX = new short[20];
    private static short[] enemyShotY = new short[20];
    /**
     * Horizontal pixels per frame chosen by aimEnemyShot; added each frame to every moving kind
     * except the rider's type 5.
     */
    private static short[] enemyShotDx = new short[20];
    private static short[] enemyShotDelay = new short[20];
    private static short[] enemyShotType = new short[20]; // kind of each enemy shot
    // Enemy arrays
    private short[] enemyX = new short[4];
    private short[] enemyY = new short[4];
    private short[] enemyPath = new short[4];
    private short[] enemyHealth = new short[4];
    private short[] enemyType = new short[4]; // 0 bird, 1 bat, 2 demon, 3 second bat, 4 meduza, 5 rider, 6 boss
    /**
     * burning and burnTimer serve type-1 bats: a bat that rolls a shot sets burning, drawEnemies
     * shows a flame below it for about 21 draws, and checkCollisions hurts the dragon while that
     * flame overlaps it.
     */
    private boolean[] burning = new boolean[4];
    private byte[] burnTimer = new byte[4];
    /**
     * Only two entries, indexed by enemy slot, because riders, which use them, are placed in slots
     * 0 and 1; set on contact and shown as the alternate rider frame for six draws.
     */
    private boolean[] hitFlash = new boolean[2];
    private int[] hitFlashTimer = new int[2];
    // Rider attack
    private static int riderAttackPhase = -1; // -1 none, 0 start, counts up to trigger shots
    /**
     * Incremented at spawn and decremented when an enemy is killed or leaves the bottom;
     * spawnEnemies keeps it below 3 while scrolling and waits for 0 before the end-of-map waves.
     */
    private short enemyCount = 0;
    // Bonus crystal
    private static short bonusX = -100;
    private static short bonusY = -100;
    private static short bonusType = -100;
    // Villager arrays
    private short[] villagerX = new short[10];
    private short[] villagerY = new short[10];
    private short[] villagerFrame = new short[10];
    private short[] villagerType = new short[10]; // indexes into villagerOffsets (0..2)
    /**
     * Counters per enemy-shot slot used by villager shots of type 3: the sprite changes and the
     * shot starts hurting once the count reaches 15, and the counter resets when such a shot
     * leaves or hits.
     */
    private static short[] fireFrameCount = new short[20];
    /**
     * Vertical offset of the active buffer on screen, running from -16 toward 0; reaching 0
     * triggers the next tile row in updateFrame and resets it to -16.
     */
    public int bufferY = -16;
    /**
     * Horizontal pan of the buffer between -16 and 0, using its extra 16 pixels of width; objects
     * carried by the view shift by one pixel under the same condition, so they stay fixed to the
     * map.
     */
    public static int scrollX = 0;
    /**
     * Set once tileIndex wraps past the end of the map and also at game over; scrolling stops,
     * clouds and the bonus drift only 1 pixel per frame, villagers stop moving down, and
     * spawnEnemies switches to the end-of-map waves.
     */
    private static boolean mapLoaded = false; // true once the end of the map has been reached
    // Cloud arrays
    private static int[] cloudX = new int[10];
    private static int[] cloudY = new int[10];
    private static int[] cloudType = new int[10];
    private static int cloudCount = 0;
    //
    // Enemy animation control and global flags
    private int[] enemyPathStep = {1, 1, 1, 1};
    /**
     * aimEnemyShot reads this to choose between enemyX and villagerX, so each caller sets it right
     * before the call.
     */
    private boolean shooterIsVillager = false; // whether the shooter is a villager
    /**
     * Current health, from 0 up to maxHealth; the red gauge height comes from its ratio to
     * maxHealth.
     */
    private int health = maxHealth; // current health
    private int score = 0;
    public boolean gameOver = false;
    // Dragon animation timing
    public int animTick = 0;
    public boolean animForward = true;
    public boolean enemyAnimForward = true;
    public int animStep = 0;
    /**
     * Frames spent in landing mode: 0 to 4 draw the first landing pose, 5 to 10 the second, and at
     * 11 drawDragon returns controlMode to flying.
     */
    private int landingTimer = 0;
    // Villager animation timing
    private static int[] villagerAnim = {0, 0, 0}; // animation states for 3 villager types
    private static int loadingDots = 0; // text animation counter for loading screen
    // Enemy animation fields
    private int enemyAnimTick = 0;
    private int enemyAnimStep = 0;
    /**
     * Boss frame override set to 2 or 3 when a boss shot of type 6 or 7 is drawn; the next boss
     * draw uses it once and clears it.
     */
    private int enemyAnimAlt = 0;
    /**
     * Set once a level's enemies are cleared; drawFrame then runs advanceLevel every frame, while
     * movement, magic and spawning stay off.
     */
    private boolean levelEnding = false;
    /**
     * Counts levels from 0; spawnEnemies has tables for 0 to 10, and worldIndex steps up after the
     * waves of levels 5 and 10.
     */
    private int levelNumber = 0;
    /**
     * showingBanner and bannerTimer run the End Level and Next Level message that follows the
     * loading phase.
     */
    private boolean showingBanner = false;
    private int bannerTimer = 0;
    /**
     * Raised by any of the damage checks in checkCollisions and consumed at the end of the same
     * enemy's checks.
     */
    private boolean enemyKilled = false;
    private int ticks = 0;
    private int busyTimer = 0;
    private static final int[][] riderShotFrames = {{0, 0, 25, 32}, {25, 0, 25, 32}};
    /**
     * Shared by every rider shot: each drawn type-5 shot advances it, and the second frame shows
     * once it reaches 3.
     */
    private int flapFrame = 0;
    /**
     * Starts above 3 so the first updateFireBreath call advances fireFrame and sets aimX and aimY
     * at once.
     */
    private int fireFrameTimer = 5;
    /**
     * Top-left corner of the breath's 12×50 hit box used by checkCollisions, updated together with
     * fireFrame.
     */
    private int aimX = 0, aimY = 0;
    /**
     * Counts frames between regular spawns; while scrolling, a spawn attempt happens every 16
     * frames.
     */
    private int spawnTimer = 0;
    /**
     * A bonus appears every 120 frames if none is active.
     */
    private int bonusTimer = 0;
    /**
     * Shared by all villagers and advanced once per living villager per frame, so villager
     * animation speeds up with more villagers on screen.
     */
    private int villagerTimer = 0;
    private int spawnTimer2 = 0;
    /**
     * Frames drawn in the death pose; once it passes 5, startDeathSequence records the score and
     * clears the field.
     */
    private int deathTimer = 0;
    /**
     * Set when a rider or boss wave is spawned; kills during the wave go through onEnemyKilled
     * with an explosion instead of giving 5 points.
     */
    private boolean bossSpawned = false;
    /**
     * dead is the final Game Over state reached after the death sequence; dying covers the frames
     * before it.
     */
    private boolean dead = false;
    private boolean dying = false; // flag to trigger death animation
    // Sequence buffers for tile generation
    private static int[] tileSeq = new int[14];
    private static int[] tileSeqNext = new int[14];
    // Upgrade menu and points
    private int shopSelection = 1; // menu cursor (1..4)
    /**
     * Stays a multiple of 5: each threshold crossing grants 5, each purchase costs 5 and each
     * refund returns 5, so the shop's check for more than 0 equals having enough for one purchase.
     */
    private int upgradePoints = 0; // remaining upgrade points
    /**
     * Purchases per stat in the order health, speed, magic, fire, each 0 to 4; saved with the
     * settings and drawn as pips in the shop.
     */
    private static byte[] upgradeLevels = {0, 0, 0, 0}; // levels per upgrade (max 4)
    // Screen dimensions
    public static int screenWidth = 176;
    public static int screenHeight = 220;
    // Tile frame rectangles (x, y, width, height)
    private static final byte[][] tileFrames = {{0, 112, 16, 16}, {16, 112, 16, 16}, {32, 112, 16, 16}, {0, 80, 16, 16}, {16, 80, 16, 16}, {32, 80, 16, 16}, {0, 64, 16, 16}, {16, 64, 16, 16}, {32, 64, 16, 16}, {0, 48, 16, 16}, {16, 48, 16, 16}, {32, 48, 16, 16}, {0, 32, 16, 16}, {16, 32, 16, 16}, {32, 32, 16, 16}, {0, 16, 16, 16}, {16, 16, 16, 16}, {0, 0, 16, 16}, {16, 0, 16, 16}, {48, 112, 16, 16}, {64, 112, 16, 16}, {48, 96, 16, 16}, {64, 96, 16, 16}, {48, 80, 16, 16}, {64, 80, 16, 16}, {48, 64, 16, 16}, {64, 64, 16, 16}, {64, 48, 16, 16}, {64, 32, 16, 16}, {48, 16, 16, 16}, {48, 0, 16, 16}, {64, 0, 16, 16}, {80, 0, 16, 16}, {80, 112, 16, 16}, {80, 96, 16, 16}, {96, 112, 16, 16}, {112, 112, 16, 16}, {112, 96, 16, 16}, {112, 80, 16, 16}, {80, 48, 16, 16}, {96, 48, 16, 16}, {112, 48, 16, 16}, {80, 80, 16, 16}, {80, 64, 16, 16}, {96, 80, 16, 16}, {96, 64, 16, 16}, {96, 16, 16, 16}, {112, 16, 16, 16}, {96, 0, 16, 16}, {112, 0, 16, 16}, {0, 96, 16, 16}, {16, 96, 16, 16}, {32, 96, 16, 16}, {32, 16, 16, 16}, {32, 0, 16, 16}, {48, 48, 16, 16}, {48, 32, 16, 16}, {64, 16, 16, 16}, {96, 96, 16, 16}, {112, 64, 16, 16}, {80, 32, 16, 16}, {96, 32, 16, 16}, {112, 32, 16, 16}, {80, 16, 16, 16}};

    /**
     * splashFade and splashOffset are countdowns that pace the two splash phases; drawSplash does
     * not use them for positioning.
     */
    private static int splashFade = screenWidth;
    private static int splashOffset = 0;
    private static int splashState = 0; // 0 = first logo countdown, 1 = hold first logo, 2 = second logo countdown, 3 = hold second logo
    /**
     * Clock time at which the current logo hold began; each hold lasts 3 seconds.
     */
    private static long splashStartTime = 0L;

    /**
     * Splash logos and the one currently shown; all three are dropped when the menu opens.
     */
    private Image logo = null;
    private Image probaLogo = null;
    private Image currentSplash = null;
    // Sound player slots (music and SFX)
    public SoundPlayer[] sounds = new SoundPlayer[8];

    // Name entry state (score entry)
    private String nameLabel = "";
    /**
     * Letters committed so far, at most 8; nameDisplay adds the pending multi-tap letter for
     * drawing.
     */
    private final StringBuffer nameBuffer = new StringBuffer("");
    // key labels for multi-character buttons (used for text entry)
    private static final String[] keypadLetters = {" ", "", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ"};
    private int keyPadIndex = -1;    // currently selected button index
    private int keyPadOffset = -1;   // current character offset within the pressed button
    /**
     * Set on each digit press; drawNameEntry commits the pending letter once enough time has
     * passed since then.
     */
    private long lastKeyTime = Long.MIN_VALUE; // time of last key press, used to commit the pending character
    public final StringBuffer nameDisplay = new StringBuffer(); // display buffer including the pending character
    /**
     * The first name-entry paint only clears the screen and prepares nameDisplay; later paints
     * draw the whole form.
     */
    private boolean firstNameDraw = true; // first draw flag for the name screen
    /**
     * While set, handleKey ignores all input; drawNameEntry clears it on its next full draw.
     */
    private boolean keyBlocked = false; // temporarily ignore further input

    /**
     * Loads the two splash logos and the menu artwork; currentSplash starts as the first logo.
     */
    private void loadMenuImages() {
        logo = loadImage("/logo.png");
        probaLogo = loadImage("/proba_logo.png");
        currentSplash = logo;
        menuFace = loadImage("/menuFace.png");
        menuPiece = loadImage("/menuPiece.png");
    }

    /**
     * Loads the sprites and tiles of the current world and the dragon sheets of the current tier;
     * rider or boss sheets are added only when the map has already ended. releaseImages frees the
     * world images but not the dragon ones, which these assignments simply replace.
     */
    private void loadLevelImages() {
        if (worldIndex == 0) {
            birdImage = loadImage("/bird.png");
            tileImage = loadImage("/tiles40First_1.png");
            batImage = loadImage("/bat_anim1.png");
            batFire = loadImage("/batFire.png");
            if (mapLoaded) {
                riderImage = loadImage("/riders_anima.png");
                riderWings = loadImage("/rider_wings.png");
            }
        } else {
            if (worldIndex == 1) {
                tileImage = loadImage("/tiles40Second.png");
                demonImage = loadImage("/demon_anim.png");
                bat2Image = loadImage("/bat2_anim1.png");
                meduzaImage = loadImage("/meduza_anim1.png");
                secondLevelFire = loadImage("/secondLevFire.png");
                if (mapLoaded) {
                    bossImage = loadImage("/boss2.png");
                    bossFire1 = loadImage("/fire1_boss2.png");
                    bossFire2 = loadImage("/fire2_boss2.png");
                }
            }
        }
        // Tier 1 keeps the base wings but swaps the body sheets and adds smallBodyUpgrade for the
        // landing pose; tier 2 and tier 3 or more swap the wing sheet. drawFrame repeats this same
        // selection when a level banner ends, so both places must change together.
        if (upgradeLevel == 0) {
            dragonBody = loadImage("/alldrag2.png");
            leftDragon = loadImage("/leftdrag1.png");
            wingsImage = loadImage("/allwings2.png");
        } else if (upgradeLevel == 1) {
            dragonBody = loadImage("/bodyUpgr1.png");
            leftDragon = loadImage("/leftDragUpgr1_1.png");
            wingsImage = loadImage("/allwings2.png");
            smallBodyUpgrade = loadImage("/smallBodyUpgr1.png");
        } else if (upgradeLevel == 2) {
            dragonBody = loadImage("/bodyUpgr1.png");
            leftDragon = loadImage("/leftDragUpgr2_1.png");
            wingsImage = loadImage("/allwingsUpgr2.png");
        } else if (upgradeLevel >= 3) {
            dragonBody = loadImage("/bodyUpgr1.png");
            leftDragon = loadImage("/leftDragUpgr3_1.png");
            wingsImage = loadImage("/allwingsUpgr3.png");
        }
        // Breath and panel sheets do not depend on world or tier.
        fireDragon1 = loadImage("/fireDragon1.png");
        fireDragon2 = loadImage("/fireDragon2.png");
        panelLeft = loadImage("/panelLeft.png");
        panelRight = loadImage("/panelRight.png");
    }

    /**
     * Sets the colour and fills in one call; most borders in this class are stacks of one-pixel
     * strips drawn with it.
     */
    private static void fillColorRect(Graphics g, int color, int x, int y, int width, int height) {
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    /**
     * Redraws the main menu completely on each paint: black background, two menuFace images along
     * the top, bordered side strips and the entries, then a box around the selected row.
     */
    private void drawMainMenu(int selected, Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(menuFace, -20, 0, 0);
        // Five one-pixel columns in different shades form each side border from y 51 down;
        // drawMenuFrame draws the same pattern.
        fillColorRect(g, 5465919, 0, 51, 1, screenHeight - 51);
        fillColorRect(g, 3819310, 1, 51, 1, screenHeight - 51);
        fillColorRect(g, 12303243, 2, 51, 1, screenHeight - 51);
        fillColorRect(g, 8289886, 3, 51, 1, screenHeight - 51);
        fillColorRect(g, 2960674, 4, 51, 1, screenHeight - 51);
        g.drawImage(menuFace, screenWidth - 20, 0, 0);
        fillColorRect(g, 2960674, screenWidth - 5, 51, 1, screenHeight - 51);
        fillColorRect(g, 8289886, screenWidth - 4, 51, 1, screenHeight - 51);
        fillColorRect(g, 12303243, screenWidth - 3, 51, 1, screenHeight - 51);
        fillColorRect(g, 3819310, screenWidth - 2, 51, 1, screenHeight - 51);
        fillColorRect(g, 5465919, screenWidth - 1, 51, 1, screenHeight - 51);

        g.setFont(smallBoldFont);
        g.setColor(8289886);
        // Entries sit 17 pixels apart, with their bottoms at 50, 67, 84 and so on.
        g.drawString("START", centerX, 50, Graphics.HCENTER | Graphics.BOTTOM);
        g.drawString("OPTIONS", centerX, 67, Graphics.HCENTER | Graphics.BOTTOM);
        g.drawString("HELP", centerX, 84, Graphics.HCENTER | Graphics.BOTTOM);
        g.drawString("ABOUT", centerX, 101, Graphics.HCENTER | Graphics.BOTTOM);
        g.drawString("EXIT", centerX, 118, Graphics.HCENTER | Graphics.BOTTOM);
        g.drawString("SCORE", centerX, 135, Graphics.HCENTER | Graphics.BOTTOM);
        if (maxMenuIndex == 7) {
            g.drawString("CONTINUE", centerX, 152, Graphics.HCENTER | Graphics.BOTTOM);
        }
        g.setColor(12303243);
        // The box top is selected × 17 + 16 and its height 18: row 1 spans 33 to 51 around START,
        // whose bottom is at 50, and row 2 spans 50 to 68 around OPTIONS.
        g.drawRect(58, selected * 17 - 11 + 27, 58, 18);
    }

    /**
     * Draws one of two help pages chosen by helpPage, with a left border strip, a bottom strip of
     * one-pixel rows capped by menuPiece, and a Back label in the bottom right.
     */
    private void drawHelpScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(menuFace, -20, 0, 0);
        fillColorRect(g, 5465919, 0, 51, 1, screenHeight - 51 - 14);
        fillColorRect(g, 3819310, 1, 51, 1, screenHeight - 51 - 14);
        fillColorRect(g, 12303243, 2, 51, 1, screenHeight - 51 - 14);
        fillColorRect(g, 8289886, 3, 51, 1, screenHeight - 51 - 14);
        fillColorRect(g, 2960674, 4, 51, 1, screenHeight - 51 - 14);
        // The five bottom rows start at screenHeight - 16, directly under menuPiece.
        g.drawImage(menuPiece, -4, screenHeight - 16, 0);
        fillColorRect(g, 2960674, 5, screenHeight - 16, screenHeight - 7, 1);
        fillColorRect(g, 8289886, 5, screenHeight - 16 + 1, screenHeight - 7, 1);
        fillColorRect(g, 12303243, 5, screenHeight - 16 + 2, screenHeight - 7, 1);
        g.setFont(smallFont);
        g.drawString("Back", screenWidth - 2, screenHeight + 1, Graphics.RIGHT | Graphics.BOTTOM);
        fillColorRect(g, 3819310, 5, screenHeight - 16 + 3, screenHeight - 7, 1);
        fillColorRect(g, 5465919, 5, screenHeight - 16 + 4, screenHeight - 7, 1);
        g.setFont(smallFont);
        if (helpPage == 0) {
            g.setColor(8298591);
            g.drawString("Help", centerX, 0, Graphics.HCENTER | Graphics.TOP);
            g.setColor(11126575);
            g.drawString("Description:", 30, 11, Graphics.LEFT | Graphics.TOP);
            g.setColor(255, 255, 255);
            g.drawString("He thought to be the", 25, 11 + 12, Graphics.LEFT | Graphics.TOP);
            g.drawString("last Dragon now living, in", 25, 24 + 12, Graphics.LEFT | Graphics.TOP);
            g.drawString("the world and he has to", 10, 37 + 12, Graphics.LEFT | Graphics.TOP);
            g.drawString("survive. So he, has to cross", 10, 50 + 12, Graphics.LEFT | Graphics.TOP);
            g.drawString("a lot of enemy lands to find", 10, 63 + 12, Graphics.LEFT | Graphics.TOP);
            g.drawString("a place where his race lives to", 10, 76 + 12, Graphics.LEFT | Graphics.TOP);
            g.drawString("keep on his clan. But there", 10, 89 + 12, Graphics.LEFT | Graphics.TOP);
            g.drawString("will be a lot of obstacles", 10, 102 + 12, Graphics.LEFT | Graphics.TOP);
            g.drawString("on his way. People are", 10, 115 + 12, Graphics.LEFT | Graphics.TOP);
            g.drawString("hostile to Dragons so they", 10, 128 + 12, Graphics.LEFT | Graphics.TOP);
            g.drawString("will try to prevent you.", 10, 141 + 12, Graphics.LEFT | Graphics.TOP);
            g.drawString("There are also a lot of other", 10, 154 + 12, Graphics.LEFT | Graphics.TOP);
            g.drawString("hostile creatures in the game.", 10, 167 + 12, Graphics.LEFT | Graphics.TOP);
            // The second arrowsIcon frame near the bottom signals a following page; page 1 shows
            // the first frame near the top instead.
            drawSprite(g, arrowsIcon, arrowFrames[1], screenWidth - 15, screenHeight - 25 + 3, Graphics.LEFT | Graphics.TOP);
        } else if (helpPage == 1) {
            g.setColor(8298591);
            g.drawString("Help", centerX, 0, Graphics.HCENTER | Graphics.TOP);
            g.setColor(11126575);
            g.drawString("Controls:", 30, 11 + 4, Graphics.LEFT | Graphics.TOP);
            g.setColor(255, 255, 255);
            g.drawString("", 25, 11 + 4 + 10, Graphics.LEFT | Graphics.TOP);
            g.drawString("", 25, 11 + 4 + 20, Graphics.LEFT | Graphics.TOP);
            g.drawString("Left 4, right 6, up 2, down 8,", 10, 42 + 3, Graphics.LEFT | Graphics.TOP);
            g.drawString("shot 5, magic shot 1, land 7.", 10, 55 + 3, Graphics.LEFT | Graphics.TOP);
            g.drawString("When the plus appear in", 10, 68 + 3, Graphics.LEFT | Graphics.TOP);
            g.drawString("the right middle display you can", 10, 81 + 3, Graphics.LEFT | Graphics.TOP);
            g.drawString("raise your level by pushing", 10, 94 + 3, Graphics.LEFT | Graphics.TOP);
            g.drawString("KEY_POUND(grille), when the level", 10, 107 + 3, Graphics.LEFT | Graphics.TOP);
            g.drawString("is increased push grille to return", 10, 120 + 3, Graphics.LEFT | Graphics.TOP);
            g.drawString("to game. For increase and", 10, 133 + 3, Graphics.LEFT | Graphics.TOP);
            g.drawString("decrease parameters use right", 10, 146 + 3, Graphics.LEFT | Graphics.TOP);
            g.drawString("and left soft key correspondingly.", 10, 159 + 3, Graphics.LEFT | Graphics.TOP);
            drawSprite(g, arrowsIcon, arrowFrames[0], screenWidth - 15, 10, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Draws the credits screen: mirrored nine-column borders on both sides, a title and six
     * centred lines.
     */
    private void drawAboutScreen(Graphics g) {
        fillColorRect(g, 0, 0, 0, screenWidth, screenHeight);
        fillColorRect(g, 2960674, 0, 0, 1, screenHeight);
        fillColorRect(g, 2960674, screenWidth - 9, 0, 1, screenHeight);
        fillColorRect(g, 8289886, 1, 0, 1, screenHeight);
        fillColorRect(g, 8289886, screenWidth - 8, 0, 1, screenHeight);
        fillColorRect(g, 12303243, 2, 0, 1, screenHeight);
        fillColorRect(g, 12303243, screenWidth - 7, 0, 1, screenHeight);
        fillColorRect(g, 3819310, 3, 0, 1, screenHeight);
        fillColorRect(g, 3819310, screenWidth - 6, 0, 1, screenHeight);
        fillColorRect(g, 5465919, 4, 0, 1, screenHeight);
        fillColorRect(g, 5465919, screenWidth - 5, 0, 1, screenHeight);
        fillColorRect(g, 3819310, 5, 0, 1, screenHeight);
        fillColorRect(g, 3819310, screenWidth - 4, 0, 1, screenHeight);
        fillColorRect(g, 12303243, 6, 0, 1, screenHeight);
        fillColorRect(g, 12303243, screenWidth - 3, 0, 1, screenHeight);
        fillColorRect(g, 8289886, 7, 0, 1, screenHeight);
        fillColorRect(g, 8289886, screenWidth - 2, 0, 1, screenHeight);
        fillColorRect(g, 2960674, 8, 0, 1, screenHeight);
        fillColorRect(g, 2960674, screenWidth - 1, 0, 1, screenHeight);
        g.setColor(255, 255, 255);
        g.setFont(smallBoldFont);
        g.setColor(8298591);
        g.drawString("About", centerX, 5, Graphics.HCENTER | Graphics.TOP);
        g.setColor(255, 255, 255);
        int line = 0;
        // Lines step 16 pixels from (screenHeight / 2) - 25, so on a 220-pixel screen their
        // bottoms fall at 85, 101 and 117; the second group starts from -22 to leave a 3-pixel
        // gap, giving 136, 152 and 168.
        g.drawString("Developer:", centerX, (screenHeight >> 1) - 25 + (line << 4), Graphics.HCENTER | Graphics.BOTTOM);
        ++line;
        g.drawString("Example Games", centerX, (screenHeight >> 1) - 25 + (line << 4), Graphics.HCENTER | Graphics.BOTTOM);
        ++line;
        g.drawString("www.games.example", centerX, (screenHeight >> 1) - 25 + (line << 4), Graphics.HCENTER | Graphics.BOTTOM);
        ++line;
        g.drawString("Music:", centerX, (screenHeight >> 1) - 22 + (line << 4), Graphics.HCENTER | Graphics.BOTTOM);
        ++line;
        g.drawString("Example Sound", centerX, (screenHeight >> 1) - 22 + (line << 4), Graphics.HCENTER | Graphics.BOTTOM);
        ++line;
        g.drawString("www.sound.example", centerX, (screenHeight >> 1) - 22 + (line << 4), Graphics.HCENTER | Graphics.BOTTOM);
        g.setColor(8298591);
        g.drawString("Back", screenWidth - 10, screenHeight - 2, Graphics.RIGHT | Graphics.BOTTOM);
    }

    /**
     * Draws the high-score table inside a nine-pixel frame of shaded strips on all four sides, one
     * name and score per row.
     */
    private void drawScoreScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        fillColorRect(g, 2960674, 0, 0, 1, screenHeight);
        fillColorRect(g, 2960674, screenWidth - 9, 0, 1, screenHeight);
        fillColorRect(g, 8289886, 1, 0, 1, screenHeight);
        fillColorRect(g, 8289886, screenWidth - 8, 0, 1, screenHeight);
        fillColorRect(g, 12303243, 2, 0, 1, screenHeight);
        fillColorRect(g, 12303243, screenWidth - 7, 0, 1, screenHeight);
        fillColorRect(g, 3819310, 3, 0, 1, screenHeight);
        fillColorRect(g, 3819310, screenWidth - 6, 0, 1, screenHeight);
        fillColorRect(g, 5465919, 4, 0, 1, screenHeight);
        fillColorRect(g, 5465919, screenWidth - 5, 0, 1, screenHeight);
        fillColorRect(g, 3819310, 5, 0, 1, screenHeight);
        fillColorRect(g, 3819310, screenWidth - 4, 0, 1, screenHeight);
        fillColorRect(g, 12303243, 6, 0, 1, screenHeight);
        fillColorRect(g, 12303243, screenWidth - 3, 0, 1, screenHeight);
        fillColorRect(g, 8289886, 7, 0, 1, screenHeight);
        fillColorRect(g, 8289886, screenWidth - 2, 0, 1, screenHeight);
        fillColorRect(g, 2960674, 8, 0, 1, screenHeight);
        fillColorRect(g, 2960674, screenWidth - 1, 0, 1, screenHeight);
        fillColorRect(g, 2960674, 0, 0, screenWidth, 1);
        fillColorRect(g, 2960674, 0, screenHeight - 9, screenHeight, 1);
        fillColorRect(g, 8289886, 0, 1, screenWidth, 1);
        fillColorRect(g, 8289886, 0, screenHeight - 8, screenHeight, 1);
        fillColorRect(g, 12303243, 0, 2, screenWidth, 1);
        fillColorRect(g, 12303243, 0, screenHeight - 7, screenHeight, 1);
        fillColorRect(g, 3819310, 0, 3, screenWidth, 1);
        fillColorRect(g, 3819310, 0, screenHeight - 6, screenHeight, 1);
        fillColorRect(g, 5465919, 0, 4, screenWidth, 1);
        fillColorRect(g, 5465919, 0, screenHeight - 5, screenHeight, 1);
        fillColorRect(g, 3819310, 0, 5, screenWidth, 1);
        fillColorRect(g, 3819310, 0, screenHeight - 4, screenHeight, 1);
        fillColorRect(g, 12303243, 0, 6, screenWidth, 1);
        fillColorRect(g, 12303243, 0, screenHeight - 3, screenHeight, 1);
        fillColorRect(g, 8289886, 0, 7, screenWidth, 1);
        fillColorRect(g, 8289886, 0, screenHeight - 2, screenHeight, 1);
        fillColorRect(g, 2960674, 0, 8, screenWidth, 1);
        fillColorRect(g, 2960674, 0, screenHeight - 1, screenHeight, 1);
        g.setFont(smallFont);
        g.setColor(16777215);
        g.drawString("SCORE", centerX, 10, Graphics.HCENTER | Graphics.TOP);

        for (int row = 0; row < playerNames.length; ++row) {
            // Row baselines step 15 pixels from 35, so the eight rows end at 140; names are
            // left-aligned at 10 and scores right-aligned at screenWidth - 10.
            g.drawString(playerNames[row], 10, 20 + row * 15 + 15, Graphics.LEFT | Graphics.BASELINE);
            g.drawString(String.valueOf(highScores[row]), screenWidth - 10, 20 + row * 15 + 15, Graphics.RIGHT | Graphics.BASELINE);
        }

        g.setColor(8298591);
        g.drawString("Back", screenWidth - 10, screenHeight - 10, Graphics.RIGHT | Graphics.BOTTOM);
    }

    /**
     * Places score at the first rank it strictly beats, shifting every lower name and score down
     * one and dropping the last. With scores 100, 100, 100, 100, 0, 0, 0, 0 a score of 50 takes
     * rank 4, entries 4 to 6 move to 5 to 7, and highlightedScore becomes 4. The rank keeps its
     * previous name until name entry replaces it; a score that beats nothing changes nothing.
     */
    private void insertScore() {
        for (int rank = 0; rank < highScores.length; ++rank) {
            if (score > highScores[rank]) {
                for (int shifted = highScores.length - 1; shifted > rank; --shifted) {
                    highScores[shifted] = highScores[shifted - 1];
                    playerNames[shifted] = playerNames[shifted - 1];
                }

                highScores[rank] = score;
                highlightedScore = rank;
                return;
            }
        }

    }

    /**
     * Draws the settings screen and applies the choices as it draws: while not paused the
     * difficulty sets maxHealth to 128, 64 or 32 on every paint, and with sound off the current
     * sound is stopped.
     */
    private void drawSettingsScreen(int selected, Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(menuFace, 0, 0, 0);
        fillColorRect(g, 2960674, 16, 51, 1, screenHeight - 51 - 14 - 3);
        fillColorRect(g, 8289886, 17, 51, 1, screenHeight - 51 - 14 - 3);
        fillColorRect(g, 12303243, 18, 51, 1, screenHeight - 51 - 14 - 3);
        fillColorRect(g, 3819310, 19, 51, 1, screenHeight - 51 - 14 - 3);
        fillColorRect(g, 5465919, 20, 51, 1, screenHeight - 51 - 14 - 3);
        fillColorRect(g, 3819310, 21, 51, 1, screenHeight - 51 - 14 - 3);
        fillColorRect(g, 12303243, 22, 51, 1, screenHeight - 51 - 14 - 3);
        fillColorRect(g, 8289886, 23, 51, 1, screenHeight - 51 - 14 - 3);
        fillColorRect(g, 2960674, 24, 51, 1, screenHeight - 51 - 14 - 3);
        fillColorRect(g, 2960674, 0, screenHeight - 16 - 3, 16, 1);
        fillColorRect(g, 8289886, 0, screenHeight - 16 + 1 - 3, 16, 1);
        fillColorRect(g, 12303243, 0, screenHeight - 16 + 2 - 3, 16, 1);
        fillColorRect(g, 3819310, 0, screenHeight - 16 + 3 - 3, 16, 1);
        fillColorRect(g, 5465919, 0, screenHeight - 16 + 4 - 3, 16, 1);
        g.drawImage(menuPiece, 16, screenHeight - 16 - 3, 0);
        fillColorRect(g, 2960674, 16 + 9, screenHeight - 16 - 3, screenWidth - (16 + 9), 1);
        fillColorRect(g, 8289886, 16 + 9, screenHeight - 16 + 1 - 3, screenWidth - (16 + 9), 1);
        fillColorRect(g, 12303243, 16 + 9, screenHeight - 16 + 2 - 3, screenWidth - (16 + 9), 1);
        g.setFont(smallFont);
        g.drawString("Back", screenWidth - 2, screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
        g.drawString("Change", 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
        g.setFont(smallBoldFont);
        g.drawString("SETTINGS", centerX + 10, 15, Graphics.HCENTER | Graphics.BOTTOM);
        fillColorRect(g, 3819310, 16 + 9, screenHeight - 16 + 3 - 3, screenWidth - (16 + 9), 1);
        fillColorRect(g, 5465919, 16 + 9, screenHeight - 16 + 4 - 3, screenWidth - (16 + 9), 1);
        g.setColor(8289886);
        g.drawString("EASY", centerX + 10, 18 + 35, Graphics.HCENTER | Graphics.BOTTOM);
        g.drawString("NORMAL", centerX + 10, 18 + 35 + (19 - 1), Graphics.HCENTER | Graphics.BOTTOM);
        g.drawString("HARD", centerX + 10, 18 + 35 + (2 * 19 - 2), Graphics.HCENTER | Graphics.BOTTOM);
        g.drawString("SOUND", 43, 100, Graphics.LEFT | Graphics.TOP);

        if (soundEnabled) {
            g.drawString("ON", 98, 100, Graphics.LEFT | Graphics.TOP);
        } else {
            g.drawString("OFF", 98, 100, Graphics.LEFT | Graphics.TOP);
            SoundPlayer.stopCurrent();
        }

        switch (difficulty) {
            case 1:
                g.setColor(12303243);
                g.drawString("EASY", centerX + 10, 18 + 35, Graphics.HCENTER | Graphics.BOTTOM);
                if (!pausedFromMenu) maxHealth = 128;
                break;
            case 2:
                g.setColor(12303243);
                g.drawString("NORMAL", centerX + 10, 18 + 35 + (19 - 1), Graphics.HCENTER | Graphics.BOTTOM);
                if (!pausedFromMenu) maxHealth = 64;
                break;
            case 3:
                g.setColor(12303243);
                g.drawString("HARD", centerX + 10, 18 + 35 + (2 * 19 - 2), Graphics.HCENTER | Graphics.BOTTOM);
                if (!pausedFromMenu) maxHealth = 32;
        }

        // Row 4 is shown by recolouring SOUND and its state; rows 1 to 3 get a box whose top is 3
        // + selected × 18 + 16, so row 1 spans 37 to 55 around EASY, whose bottom is at 53.
        if (selected == 4) {
            g.setColor(12303243);
            g.drawString("SOUND", 43, 100, Graphics.LEFT | Graphics.TOP);

            if (soundEnabled) {
                g.drawString("ON", 98, 100, Graphics.LEFT | Graphics.TOP);
            } else {
                g.drawString("OFF", 98, 100, Graphics.LEFT | Graphics.TOP);
            }
        } else {
            g.drawRect(67, 3 + selected * 18 + 16, 58, 18);
        }

    }

    /**
     * Loads a resource image or returns null when it cannot be created, which the sprite helpers
     * treat as nothing to draw. It collects garbage before and after and prints free heap in
     * kilobytes; being static lets field initialisers call it.
     */
    private static final Image loadImage(String path) {
        System.gc();
        System.out.println(new StringBuffer().append("heap ").append(Runtime.getRuntime().freeMemory() / 1024L).toString());
        Image image = null;

        try {
            System.out.println("here");
            image = Image.createImage(path);
        } catch (Exception e) {
            e.printStackTrace();
        }

        System.out.println(new StringBuffer().append("loaded ").append(path).toString());
        System.gc();
        System.out.println(new StringBuffer().append("heap ").append(Runtime.getRuntime().freeMemory() / 1024L).toString());
        return image;
    }

    /**
     * Plays the kill burst over six calls: frame 0 on call 0, frame 1 on call 5, nothing in
     * between, and after the sixth call the effect clears itself. Only one burst exists, so a kill
     * during a burst moves it and lets it run on.
     */
    private void updateBlowEffect(int x, int y, Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        switch (blowFrame) {
            case 0:
                drawSprite(g, blowEnemy, fireBlowFrames[0], x, y, Graphics.LEFT | Graphics.TOP);
                break;
            case 5:
                drawSprite(g, blowEnemy, fireBlowFrames[1], x, y, Graphics.LEFT | Graphics.TOP);
        }

        ++blowFrame;
        if (blowFrame > 5) {
            blowFrame = 0;
            blowActive = false;
            blowX = 0;
            blowY = 0;
        }

    }

    /**
     * Same pattern over sixteen calls: frames 0 to 3 appear on calls 0, 5, 10 and 15 only, then
     * the effect clears itself.
     */
    private void updateExplosionEffect(int x, int y, Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        switch (explosionFrame) {
            case 0:
                drawSprite(g, fxImage, explosionFrames[0], x, y, Graphics.LEFT | Graphics.TOP);
                break;
            case 5:
                drawSprite(g, fxImage, explosionFrames[1], x, y, Graphics.LEFT | Graphics.TOP);
                break;
            case 10:
                drawSprite(g, fxImage, explosionFrames[2], x, y, Graphics.LEFT | Graphics.TOP);
                break;
            case 15:
                drawSprite(g, fxImage, explosionFrames[3], x, y, Graphics.LEFT | Graphics.TOP);
        }

        ++explosionFrame;
        if (explosionFrame > 15) {
            explosionFrame = 0;
            explosionActive = false;
            explosionX = 0;
            explosionY = 0;
        }

    }

    /**
     * Prepares everything before the first paint: loadSettings restores a saved game's stats,
     * initGameArrays frees every slot and offers CONTINUE if the save exists, and the whole tile
     * map is generated before the thread that drives painting starts.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        loadSettings();
        loadScore();
        loadSound();
        loadMenuImages();
        initGameArrays();
        buildTileMap();
        loadSounds();
        new Thread(this).start();
        instance = this;
    }

    /**
     * Returns a value from min to max inclusive; masking the sign bit keeps the remainder
     * non-negative. randomRange(42, 45) adds a remainder modulo 4 to 42, giving 42 to 45. max must
     * not be below min.
     */
    public static final int randomRange(int min, int max) {
        return min + (random.nextInt() & 0x7fffffff) % (max - min + 1);
    }

    /**
     * Tests two rectangles given as left, top, right, bottom; edges are inclusive, so rectangles
     * that only touch count as overlapping.
     */
    public final boolean rectsOverlap(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
        if (right1 < left2) return false;
        if (bottom1 < top2) return false;
        if (right2 < left1) return false;
        if (bottom2 < top1) return false;
        return true;
    }

    /**
     * Each pass requests a repaint and waits in serviceRepaints until paint has run, so one
     * simulation step happens per pass, followed by a 20 ms sleep. The loop stops once
     * MainMidlet.destroyed becomes true.
     */
    public final void run() {
        while (!MainMidlet.destroyed) {
            repaint();
            serviceRepaints();

            try {
                Thread.yield();
                Thread.sleep(20L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Marks every shot, enemy, villager and cloud slot free with -100 and clears rider flash and
     * bat flame state.
     */
    private void initGameArrays() {
        //
        // Initialize object arrays on startup
        //
        int i;
        for (i = 0; i < shotX.length; ++i) {
            shotX[i] = -100;
            shotY[i] = -100;
        }

        for (i = 0; i < enemyShotX.length; ++i) {
            enemyShotX[i] = -100;
            enemyShotY[i] = -100;
        }

        for (i = 0; i < enemyX.length; ++i) {
            enemyX[i] = -100;
            enemyY[i] = -100;
            burning[i] = false;
            burnTimer[i] = 0;
        }

        hitFlash[0] = false;
        hitFlash[1] = false;
        hitFlashTimer[0] = 0;
        hitFlashTimer[1] = 0;
        for (i = 0; i < villagerX.length; ++i) {
            villagerX[i] = -100;
            villagerY[i] = -100;
        }

        for (i = 0; i < enemyShotType.length; ++i) {
            enemyShotType[i] = -100;
        }

        for (i = 0; i < cloudX.length; ++i) {
            cloudX[i] = -100;
        }

        // saveSettings creates this store and resetGame deletes it, so its presence means a saved
        // game and enables the CONTINUE row.
        if (recordStoreExists("Settings")) {
            maxMenuIndex = 7;
        }

    }

    public final void showNotify() {
        super.showNotify();
    }

    /**
     * Hiding the canvas during play does most of what key -7 does in the game: back to the main
     * menu with CONTINUE selected and the game marked as paused, or to a fresh menu if the player
     * was already dead. Sound stops in every case.
     */
    public final void hideNotify() {
        super.hideNotify();
        if (screenState == 2) {
            transitioning = false;
            screenState = 1;
            releaseImages();
            menuFace = loadImage("/menuFace.png");
            menuPiece = loadImage("/menuPiece.png");
            maxMenuIndex = 7;
            menuIndex = maxMenuIndex;
            pausedFromMenu = true;
            if (dead) {
                dead = false;
                gameOver = false;
                maxMenuIndex = 6;
                menuIndex = 1;
                pausedFromMenu = false;
            }

            firstStart = false;
        }

        SoundPlayer.stopCurrent();
    }

    /**
     * Routes every key press: handleKey serves name entry first, then everything else is skipped
     * while transitioning or busy. Negative codes are device key codes; the direction and select
     * ones share branches with the number keys named on the second help page.
     */
    public final void keyPressed(int keyCode) {
        super.keyPressed(keyCode);
        handleKey(keyCode);
        if (transitioning || busy)
            return;

        switch (keyCode) {
            case -7:
                // After Game Over, -7 frees the world images and, if the run earned a table rank,
                // opens name entry with the menu artwork loaded.
                if (dead && screenState != 10) {
                    releaseImages();
                    if (highlightedScore >= 0) {
                        screenState = 10;
                        menuFace = loadImage("/menuFace.png");
                        menuPiece = loadImage("/menuPiece.png");
                    }

                    pausedFromMenu = false;
                }

                // From the win screen, -7 returns to a fresh menu, records the score, and opens
                // name entry when it made the table.
                if (screenState == 9) {
                    screenState = 1;
                    releaseImages();
                    menuFace = loadImage("/menuFace.png");
                    menuPiece = loadImage("/menuPiece.png");
                    maxMenuIndex = 6;
                    menuIndex = 1;
                    insertScore();
                    if (highlightedScore >= 0) {
                        screenState = 10;
                    }

                    pausedFromMenu = false;
                } else if (screenState == 5) {
                    if (upgradePoints <= 0) {
                        return;
                    }

                    switch (shopSelection) {
                        case 1:
                            if (upgradeLevels[0] < 4) {
                                maxHealth += 20;
                                upgradePoints -= 5;
                                ++upgradeLevels[0];
                            }
                            break;
                        case 2:
                            if (upgradeLevels[1] < 4 && upgradePoints - 5 >= 0) {
                                upgradePoints -= 5;
                                ++speedStep;
                                ++upgradeLevels[1];
                            }
                            break;
                        case 3:
                            if (upgradeLevels[2] < 4) {
                                magicCap += 10;
                                upgradePoints -= 5;
                                ++upgradeLevels[2];
                            }
                            break;
                        case 4:
                            if (upgradeLevels[3] < 4) {
                                fireCap += 10;
                                upgradePoints -= 5;
                                ++upgradeLevels[3];
                            }
                    }

                    //
                    // Update regeneration rates from the new caps
                    //
                    if (magicCap >= 100) magicRegen = 3;
                    else if (magicCap >= 80) magicRegen = 2;

                    // Capacity 80 gives regeneration 2 and 100 gives 3, which from the starting 70
                    // takes one and three purchases.
                    if (fireCap >= 100) fireRegen = 3;
                    else if (fireCap >= 80) fireRegen = 2;
                }

                // In the game, -7 pauses to the main menu with CONTINUE selected and the settings
                // cursor on the sound row, stops sound, frees world images, and sets busy so the
                // next key presses are ignored while the menu appears.
                if (screenState == 2) {
                    busy = true;
                    busyTimer = 0;
                    SoundPlayer.stopCurrent();
                    screenState = 1;
                    optionIndex = 4;
                    releaseImages();
                    menuFace = loadImage("/menuFace.png");
                    menuPiece = loadImage("/menuPiece.png");
                    maxMenuIndex = 7;
                    menuIndex = maxMenuIndex;
                    pausedFromMenu = true;
                    if (dead) {
                        dead = false;
                        gameOver = false;
                        maxMenuIndex = 6;
                        menuIndex = 1;
                        pausedFromMenu = false;
                    }

                    firstStart = false;
                } else if (screenState == 3) {
                    saveSound();
                    screenState = 1;
                } else if (screenState == 6) {
                    screenState = 1;
                } else if (screenState == 7) {
                    screenState = 1;
                } else if (screenState == 8) {
                    screenState = 1;
                }
                break;
            // -6 confirms a settings row, or refunds in the shop. Refunds are bounded by the
            // values saved on entry: with savedHealth 128 and one purchase, 148 - 4 >= 128 allows
            // a refund to 128, and then 124 >= 128 blocks a second one.
            case -6:
                if (screenState == 3) {
                    if (optionIndex == 4) soundEnabled = !soundEnabled;
                    else difficulty = optionIndex;
                }

                if (screenState == 5) {
                    switch (shopSelection) {
                        case 1:
                            if (maxHealth - 4 >= savedHealth) {
                                upgradePoints += 5;
                                maxHealth -= 20;
                                --upgradeLevels[0];
                            }
                            break;
                        case 2:
                            if (speedStep - 1 >= savedSpeed) {
                                upgradePoints += 5;
                                --speedStep;
                                --upgradeLevels[1];
                            }
                            break;
                        case 3:
                            if (magicCap - 2 >= savedMagic) {
                                upgradePoints += 5;
                                magicCap -= 10;
                                --upgradeLevels[2];
                            }
                            break;
                        case 4:
                            if (fireCap - 2 >= savedFire) {
                                upgradePoints += 5;
                                fireCap -= 10;
                                --upgradeLevels[3];
                            }
                    }

                    if (magicCap >= 100) magicRegen = 3;
                    else if (magicCap >= 80) magicRegen = 2;

                    if (fireCap >= 100) fireRegen = 3;
                    else if (fireCap >= 80) fireRegen = 2;
                }
                break;
            // Select or 5 activates the menu entry on the main menu, confirms a settings row, and
            // otherwise toggles the fire breath.
            case -5:
            case KEY_NUM5:
                if (screenState == 1) {
                    switch (menuIndex) {
                        case 1:
                            // Start: resetGame erases the save and restores defaults, then world
                            // images are freed and two back buffers 16 pixels larger than the
                            // screen are created. loadLevelImages must run before redrawTileMap,
                            // which paints the first rows with tileImage.
                            transitioning = true;
                            ticks = 0;
                            SoundPlayer.stopCurrent();
                            menuFace = null;
                            menuPiece = null;
                            resetGame();
                            releaseImages();
                            bufferImage = Image.createImage(screenWidth + 16, screenHeight + 16);
                            bufferGraphics = bufferImage.getGraphics();
                            altBuffer = Image.createImage(screenWidth + 16, screenHeight + 16);
                            altGraphics = altBuffer.getGraphics();
                            activeBuffer = bufferImage;
                            activeGraphics = bufferGraphics;
                            loadLevelImages();
                            redrawTileMap();
                            screenState = 2;
                            break;
                        case 2:
                            screenState = 3;
                            break;
                        case 3:
                            helpPage = 0;
                            screenState = 6;
                            break;
                        case 4:
                            screenState = 7;
                            break;
                        case 5:
                            MainMidlet.instance.notifyDestroyed();
                            break;
                        case 6:
                            screenState = 8;
                            break;
                        // Continue: after a fresh launch the buffers do not exist yet, so they are
                        // created, health is filled to the restored maximum and the map painted
                        // from the start; when resuming a paused game the buffers and map position
                        // are kept and only the images are reloaded.
                        case 7:
                            transitioning = true;
                            ticks = 0;
                            SoundPlayer.stopCurrent();
                            menuFace = null;
                            menuPiece = null;
                            screenState = 2;
                            if (firstStart) {
                                health = maxHealth;
                                firstStart = false;
                                releaseImages();
                                bufferImage = Image.createImage(screenWidth + 16, screenHeight + 16);
                                bufferGraphics = bufferImage.getGraphics();
                                altBuffer = Image.createImage(screenWidth + 16, screenHeight + 16);
                                altGraphics = altBuffer.getGraphics();
                                activeBuffer = bufferImage;
                                activeGraphics = bufferGraphics;
                                loadLevelImages();
                                tileIndex = 0;
                                redrawTileMap();
                            } else {
                                loadLevelImages();
                            }
                    }

                    return;
                }

                if (screenState == 3 && optionIndex == 4) soundEnabled = !soundEnabled;
                else if (screenState == 3) difficulty = optionIndex;

                // The breath needs 10 fire energy and flying mode; each press flips it, and its
                // sound plays only when it turns on during play.
                if (!gameOver && fireBar >= 10 && controlMode == 1) {
                    fireActive = !fireActive;
                    if (fireActive && soundEnabled && screenState == 2 && !levelEnding) sounds[0].play();

                    fireFrame = 0;
                }
                break;
            case -4:
            case KEY_NUM6:
                // Right and left choose a direction only in flying mode, but still mark a key as
                // held so speed builds; a finished game or ending level ignores them.
                if (gameOver || levelEnding) return;

                if (controlMode == 1) {
                    moveState = 1;
                    turnDirection = 1;
                }

                moveKeyState = 1;
                break;
            case -3:
            case KEY_NUM4:
                if (gameOver || levelEnding) return;

                if (controlMode == 1) {
                    moveState = 2;
                    turnDirection = 2;
                }

                moveKeyState = 1;
                break;
            // Down moves the cursor on the main menu; in settings it stays on the sound row while
            // paused. Elsewhere it starts downward movement unless the game is over, turns help to
            // page 1 and cycles the shop cursor from 4 back to 1.
            case -2:
            case KEY_NUM8:
                if (screenState == 1) {
                    ++menuIndex;
                    if (menuIndex > maxMenuIndex) menuIndex = 1;
                } else if (screenState == 3) {
                    if (!pausedFromMenu) {
                        ++optionIndex;
                        if (optionIndex > 4) optionIndex = 1;
                    } else {
                        optionIndex = 4;
                    }
                } else {
                    if (screenState == 6) helpPage = 1;

                    if (!gameOver) {
                        moveState = 3;
                        moveKeyState = 1;
                    }

                    if (screenState == 5) {
                        if (shopSelection < 4) ++shopSelection;
                        else shopSelection = 1;
                    }
                }
                break;
            // Mirror of the down key: up movement, help page 0 and the shop cursor cycling from 1
            // back to 4.
            case -1:
            case KEY_NUM2:
                if (screenState == 1) {
                    --menuIndex;
                    if (menuIndex < 1) menuIndex = maxMenuIndex;
                } else if (screenState == 3) {
                    if (!pausedFromMenu) {
                        --optionIndex;
                        if (optionIndex < 1) optionIndex = 4;
                    } else {
                        optionIndex = 4;
                    }
                } else {
                    if (screenState == 6) helpPage = 0;

                    if (!gameOver) {
                        moveState = 4;
                        moveKeyState = 1;
                    }

                    if (screenState == 5) {
                        if (shopSelection > 1) --shopSelection;
                        else shopSelection = 4;
                    }
                }
                break;
            // In the shop, pound closes it only once every point is spent, raising the tier and
            // swapping in that tier's dragon sheets with a collection between releasing and
            // loading. Elsewhere it opens the shop when an upgrade is pending and the dragon is
            // alive, saving the current stats as refund limits.
            case KEY_POUND:
                if (screenState == 5) {
                    if (upgradePoints == 0) {
                        upgradePending = 0;
                        screenState = 2;
                        ++upgradeLevel;
                        // Tier 1 swaps the body sheets; tiers 2 and above swap the turned-dragon
                        // and wing sheets and drop smallBodyUpgrade, which only tier 1 draws.
                        if (upgradeLevel == 1) {
                            dragonBody = null;
                            leftDragon = null;
                            System.gc();
                            dragonBody = loadImage("/bodyUpgr1.png");
                            leftDragon = loadImage("/leftDragUpgr1_1.png");
                            smallBodyUpgrade = loadImage("/smallBodyUpgr1.png");
                        }

                        if (upgradeLevel == 2) {
                            leftDragon = null;
                            wingsImage = null;
                            smallBodyUpgrade = null;
                            System.gc();
                            leftDragon = loadImage("/leftDragUpgr2_1.png");
                            wingsImage = loadImage("/allwingsUpgr2.png");
                        }

                        if (upgradeLevel >= 3) {
                            leftDragon = null;
                            wingsImage = null;
                            smallBodyUpgrade = null;
                            System.gc();
                            leftDragon = loadImage("/leftDragUpgr3_1.png");
                            wingsImage = loadImage("/allwingsUpgr3.png");
                        }
                    }
                    break;
                }

                if (upgradePending > 0 && !dead) {
                    screenState = 5;
                    savedHealth = maxHealth;
                    savedSpeed = speedStep;
                    savedMagic = magicCap;
                    savedFire = fireCap;
                }
                break;
            // Star saves the current stats to the Settings store.
            case KEY_STAR:
                saveSettings();
                break;
            // Magic costs 30 energy outside the shop, and the shot starts at dragonX + 10, dragonY
            // - 20 in the first free of the five slots.
            case KEY_NUM1:
                if (gameOver || magicBar < 30 || levelEnding) return;
                if (soundEnabled && screenState == 2) sounds[1].play();

                if (screenState != 5) {
                    if (magicBar >= 30) magicBar -= 30;
                    else magicBar = 0;
                }

                for (int slot = 0; slot < shotX.length; ++slot) {
                    if (shotX[slot] == -100) {
                        shotX[slot] = (short) (dragonX + 10);
                        shotY[slot] = (short) (dragonY - 20);
                        return;
                    }
                }
                break;
            // Key 7 switches between flying and landing except while a level ends; drawDragon
            // switches landing back to flying by itself after eleven frames.
            case KEY_NUM7:
                if (!levelEnding) controlMode = (controlMode == 1) ? (byte) 2 : (byte) 1;
        }

    }


    /**
     * Drains fire by one per frame while the breath is on and refills both bars on every second
     * call. A refill is added only when the whole step fits under the cap, so with cap 70 and
     * regen 2 a bar at 68 reaches 70 and never passes it; fire refills only while the breath is
     * off.
     */
    private void updateEnergyRegen() {
        if (fireActive) {
            --fireBar;
            if (fireBar < 5) fireActive = false;
        }

        // frameCounter goes 1, 2 and back to 0 on the refill call, so refills happen on every
        // second call.
        if (frameCounter > 1) {
            frameCounter = 0;
            if ((fireBar <= fireCap - fireRegen) && !fireActive) fireBar += fireRegen;
            if (magicBar <= magicCap - magicRegen) magicBar += magicRegen;
        }

        ++frameCounter;
    }

    /**
     * Any key release stops all movement and resets speed, so releasing one key while another is
     * held halts the dragon.
     */
    public final void keyReleased(int keyCode) {
        super.keyReleased(keyCode);
        moveState = 0;
        moveKeyState = 2;
        moveSpeed = 0;
        turnDirection = 0;
    }

    public final void keyRepeated(int keyCode) {
        super.keyRepeated(keyCode);
    }

    /**
     * Applies one frame of movement at moveSpeed. Sideways moves also pan the view by one pixel
     * until the 16-pixel margin is used, and are allowed while dragonX is at most 133 going right
     * or at least -22 going left; at the edge the move and the turned pose end. Down is allowed
     * while dragonY is at most 188, up while it is at least 50.
     */
    public final void moveDragon() {
        switch (moveState) {
            case 1:
                if (scrollX > -16) --scrollX;

                if (dragonX <= screenWidth - 38 - 5) dragonX += moveSpeed;
                else {
                    moveState = 0;
                    turnDirection = 0;
                }
                break;
            case 2:
                if (scrollX < 0) ++scrollX;

                if (dragonX >= -22) dragonX -= moveSpeed;
                else {
                    moveState = 0;
                    turnDirection = 0;
                }
                break;
            case 3:
                if (dragonY <= screenHeight - 32) dragonY += moveSpeed;

                break;
            case 4:
                if (dragonY >= 50) dragonY -= moveSpeed;
        }

    }

    /**
     * Runs one simulation step: scrolls the map or, once it has ended, prepares wave sheets when
     * the field is clear, then moves shots, enemy shots, enemies, the bonus and the dragon and
     * updates energy.
     */
    public final void updateFrame() {
        int column;
        if (mapLoaded) {
            boolean enemyLeft = false;

            for (column = 0; column < enemyX.length; ++column) {
                if (enemyX[column] != -100) {
                    enemyLeft = true;
                    break;
                }
            }

            // For the first world's level 5 and the second world's level 10 the wave sheets are
            // loaded again after releaseImages, because spawnEnemies only sends the two-rider or
            // two-boss wave while those sheets are present.
            if (!enemyLeft) {
                releaseImages();
                if (worldIndex == 0 && levelNumber == 5) {
                    riderImage = loadImage("/riders_anima.png");
                    riderWings = loadImage("/rider_wings.png");
                } else if (worldIndex == 1 && levelNumber == 10) {
                    bossImage = loadImage("/boss2.png");
                    bossFire1 = loadImage("/fire1_boss2.png");
                    bossFire2 = loadImage("/fire2_boss2.png");
                }
            }
        } else {
            // Scroll speed per frame: 2 pixels when idle, 1 while moving sideways or down, 4 while
            // moving up.
            switch (moveState) {
                case 0:
                    bufferY += 2;
                    break;
                case 1:
                    ++bufferY;
                    break;
                case 2:
                    ++bufferY;
                    break;
                case 3:
                    ++bufferY;
                    break;
                case 4:
                    bufferY += 4;
            }
        }

        // A new row is due: the current buffer is copied 16 pixels lower into the other buffer,
        // which becomes active, and the next 12 tiles are drawn along its top edge. At 2 pixels
        // per frame this happens every 8 frames.
        if (bufferY >= 0) {
            // Shift the previous frame down by one tile row and draw the next row on top
            if (activeBuffer == altBuffer) {
                bufferGraphics.setClip(0, 0, screenWidth + 16, screenHeight + 16);
                bufferGraphics.drawImage(altBuffer, 0, 16, 0);
                activeBuffer = bufferImage;
                activeGraphics = bufferGraphics;
            } else {
                altGraphics.setClip(0, 0, screenWidth + 16, screenHeight + 16);
                altGraphics.drawImage(bufferImage, 0, 16, 0);
                activeBuffer = altBuffer;
                activeGraphics = altGraphics;
            }

            for (column = 0; column < 12; ++column) {
                // Tiles that are exactly tileFrames 5, 10, 16 or 20 carry a villager, added on the
                // new row.
                if (tileMap[tileIndex] == tileFrames[5] || tileMap[tileIndex] == tileFrames[10] || tileMap[tileIndex] == tileFrames[16] || tileMap[tileIndex] == tileFrames[20]) {
                    spawnVillager(column, 0);
                }

                drawSpriteBytes(activeGraphics, tileImage, tileMap[tileIndex++], column << 4, 0, Graphics.TOP | Graphics.LEFT);
                // Passing the last of the 1680 entries marks the map as finished and wraps the
                // cursor.
                if (tileIndex >= tileMap.length) {
                    mapLoaded = true;
                    tileIndex = 0;
                }
            }

            bufferY = -16;
        }

        // Every mover runs after the scroll so all of them use this frame's scroll state.
        updateShots();
        updateEnemyShots();
        updateEnemies();
        updateBonus();
        moveDragon();
        updateEnergyRegen();
    }

    /**
     * With chance 2 in 51 per frame, while fewer than ten exist, adds a cloud at a random x and 50
     * pixels above the top. Clouds move faster than the ground: 4 pixels idle, 2 sideways or down
     * and 5 up while scrolling, 1 once the map has ended.
     */
    private void updateClouds() {
        if (randomRange(0, 50) >= 49 && cloudCount <= 9) {
            for (int slot = 0; slot < cloudX.length; ++slot) {
                if (cloudX[slot] == -100) {
                    cloudX[slot] = randomRange(0, screenWidth + 16);
                    cloudY[slot] = -50;
                    if (worldIndex == 0) cloudType[slot] = randomRange(0, 1);
                    else if (worldIndex == 1) cloudType[slot] = randomRange(4, 5);

                    ++cloudCount;
                    break;
                }
            }
        }

        for (int i = 0; i < cloudX.length; ++i) {
            if (cloudX[i] != -100) {
                switch (moveState) {
                    case 0:
                        if (mapLoaded) {
                            ++cloudY[i];
                        } else {
                            ++cloudY[i];
                            cloudY[i] += 3;
                        }
                        break;
                    case 1:
                        if (scrollX > -16) --cloudX[i];

                        if (mapLoaded) {
                            ++cloudY[i];
                        } else {
                            ++cloudY[i];
                            ++cloudY[i];
                        }
                        break;
                    case 2:
                        if (scrollX < 0) ++cloudX[i];

                        if (mapLoaded) {
                            ++cloudY[i];
                        } else {
                            ++cloudY[i];
                            ++cloudY[i];
                        }
                        break;
                    case 3:
                        if (mapLoaded) {
                            ++cloudY[i];
                        } else {
                            ++cloudY[i];
                            ++cloudY[i];
                        }
                        break;
                    case 4:
                        if (mapLoaded) {
                            ++cloudY[i];
                        } else {
                            cloudY[i] += 4;
                            ++cloudY[i];
                        }
                }

                // A cloud frees its slot once its top passes the bottom edge.
                if (cloudY[i] >= screenHeight) {
                    cloudX[i] = -100;
                    --cloudCount;
                }
            }
        }

    }

    /**
     * Moves each magic shot 2 pixels up per frame with the pan and frees it above the screen, then
     * accelerates the dragon: with speedStep 1 moveSpeed counts 1 to 10 over ten held frames, with
     * 3 it goes 3, 6, 9, 12 and stops growing.
     */
    private static void updateShots() {
        for (int i = 0; i < shotX.length; ++i) {
            if (shotX[i] != -100) {
                if (moveState == 1) {
                    if (scrollX > -16) --shotX[i];
                } else if (moveState == 2 && scrollX < 0) ++shotX[i];

                shotY[i] -= 2;
                if (shotY[i] < 0) {
                    shotX[i] = -100;
                    shotY[i] = -100;
                }
            }
        }

        if (moveKeyState == 1 && moveSpeed < 10) moveSpeed += speedStep;

        if (moveKeyState == 2 && moveSpeed > 10) moveSpeed -= speedStep;

    }

    /**
     * Moves each active enemy shot 3 pixels down per frame. Rider shots of type 5 follow only the
     * pan; other kinds add their aimed enemyShotDx, and kind 0 is not moved. Shots below the
     * screen are freed, resetting a villager shot's counter.
     */
    private static void updateEnemyShots() {
        for (int i = 0; i < enemyShotX.length; ++i) {
            if (enemyShotX[i] != -100) {
                if (enemyShotType[i] != 0) {
                    if (enemyShotType[i] == 5) {
                        if (moveState == 1) {
                            if (scrollX > -16) --enemyShotX[i];
                        } else if (moveState == 2 && scrollX < 0) {
                            ++enemyShotX[i];
                        }

                        enemyShotY[i] += 3;
                    } else {
                        enemyShotX[i] += enemyShotDx[i];
                        enemyShotY[i] += 3;
                        switch (moveState) {
                            case 1:
                                if (scrollX > -16) --enemyShotX[i];

                                break;
                            case 2:
                                if (scrollX < 0) ++enemyShotX[i];
                        }
                    }
                }

                if (enemyShotY[i] > screenHeight) {
                    enemyShotX[i] = -100;
                    enemyShotY[i] = -100;
                    if (enemyShotType[i] == 3) fireFrameCount[i] = 0;
                }
            }
        }

    }

    /**
     * Advances each live enemy one step along its path with the pan applied, gives it a 1 in 101
     * chance per frame to fire, and frees it once it passes the bottom. Villagers then move with
     * the ground and may fire as well.
     */
    public final void updateEnemies() {
        int index;
        for (index = 0; index < enemyX.length; ++index) {
            if (enemyX[index] != -100 || enemyY[index] != -100) {
                // At the end of a path the step wraps to 0; riders and bosses also jump back to
                // the top centre, so they keep cycling until killed, while other enemies carry on
                // from where they are.
                if (enemyPathStep[index] > enemyMoveX[enemyPath[index]].length - 1) {
                    enemyPathStep[index] = 0;
                    if (enemyType[index] == 5 || enemyType[index] == 6) {
                        enemyX[index] = (short) centerX;
                        enemyY[index] = -20;
                    }
                }

                enemyX[index] += enemyMoveX[enemyPath[index]][enemyPathStep[index]];
                enemyY[index] += enemyMoveY[enemyPath[index]][enemyPathStep[index]++];
                switch (moveState) {
                    case 1:
                        if (scrollX > -16) --enemyX[index];

                        break;
                    case 2:
                        if (scrollX < 0) ++enemyX[index];
                }

                // The shot takes the first free enemy-shot slot and starts at an offset from the
                // shooter that depends on its type.
                if (randomRange(0, 100) == 50) {
                    short x = enemyX[index];
                    short y = enemyY[index];

                    for (int shot = 0; shot < enemyShotX.length; ++shot) {
                        if (enemyShotX[shot] == -100) {
                            // A type-1 bat fires by lighting its flame rather than launching a
                            // shot; the chosen slot keeps x -100 and stays free.
                            if (enemyType[index] == 1) {
                                burning[index] = true;
                                enemyShotType[shot] = 0;
                            } else if (enemyType[index] == 2) {
                                enemyShotX[shot] = (short) (x + 22);
                                enemyShotY[shot] = (short) (y + 23);
                                enemyShotType[shot] = 1;
                            } else if (enemyType[index] == 3) {
                                enemyShotX[shot] = (short) (x + 17);
                                enemyShotY[shot] = (short) (y + 20);
                                enemyShotType[shot] = 2;
                            } else if (enemyType[index] == 5) {
                                // A rider only starts its attack here; drawEnemies releases the
                                // projectile after showing the attack pose.
                                if (riderAttackPhase < 0) riderAttackPhase = 0;
                            } else if (enemyType[index] == 4) {
                                enemyShotX[shot] = (short) (x + 12);
                                enemyShotY[shot] = (short) (y + 34);
                                enemyShotType[shot] = 4;
                            } else if (enemyType[index] == 6) {
                                // The boss fires one of two kinds at random, each with its own
                                // sprite, hit box and firing pose.
                                if (randomRange(0, 1) == 0) {
                                    enemyShotX[shot] = (short) (x + 15);
                                    enemyShotY[shot] = (short) (y + 40);
                                    enemyShotType[shot] = 6;
                                } else {
                                    enemyShotX[shot] = x;
                                    enemyShotY[shot] = (short) (y + 40);
                                    enemyShotType[shot] = 7;
                                }
                            }

                            shooterIsVillager = false;
                            aimEnemyShot(index, shot);
                            break;
                        }
                    }
                }

                if (enemyY[index] > screenHeight) {
                    enemyX[index] = -100;
                    enemyY[index] = -100;
                    --enemyCount;
                }
            }
        }

        // Villagers ride the ground while scrolling, 2 pixels idle, 1 sideways or down and 4 up,
        // and follow only the pan once the map has ended.
        for (index = 0; index < villagerX.length; ++index) {
            if (villagerX[index] != -100) {
                if (!mapLoaded) {
                    switch (moveState) {
                        case 0:
                            villagerY[index] += 2;
                            break;
                        case 1:
                            if (scrollX > -16) --villagerX[index];

                            ++villagerY[index];
                            break;
                        case 2:
                            if (scrollX < 0) ++villagerX[index];

                            ++villagerY[index];
                            break;
                        case 3:
                            ++villagerY[index];
                            break;
                        case 4:
                            villagerY[index] += 4;
                    }
                } else {
                    switch (moveState) {
                        case 1:
                            if (scrollX > -16) --villagerX[index];

                            break;
                        case 2:
                            if (scrollX < 0) ++villagerX[index];
                    }
                }

                if (villagerY[index] > screenHeight) {
                    villagerX[index] = -100;
                    villagerY[index] = -100;
                } else {
                    // 1 in 101 chance per frame to throw a type-3 shot from the villager's
                    // position.
                    if (randomRange(0, 100) == 25) {
                        short x = villagerX[index];
                        short y = villagerY[index];

                        for (int shot = 0; shot < enemyShotX.length; ++shot) {
                            if (enemyShotX[shot] == -100) {
                                enemyShotX[shot] = x;
                                enemyShotY[shot] = y;
                                enemyShotType[shot] = 3;
                                shooterIsVillager = true;
                                aimEnemyShot(index, shot);
                                break;
                            }
                        }
                    }

                    // villagerAnim is kept per type, so all villagers of a type step together
                    // through 0, 2 and 4.
                    if (villagerTimer >= 40) {
                        villagerTimer = 0;
                        short type = villagerType[index];
                        villagerAnim[type] += 2;
                        if (villagerAnim[type] > 5) villagerAnim[type] = 0;
                    }

                    ++villagerTimer;
                }
            }
        }

    }

    /**
     * Moves the bonus with the view: 3 pixels idle, 2 sideways or down and 4 up while scrolling, 1
     * after the map ends; it is removed once below the screen.
     */
    public static final void updateBonus() {
        if (bonusX != -100) {
            switch (moveState) {
                case 0:
                    if (mapLoaded) {
                        ++bonusY;
                    } else {
                        bonusY += 3;
                    }
                    break;
                case 1:
                    if (scrollX > -16) --bonusX;

                    if (mapLoaded) {
                        ++bonusY;
                    } else {
                        ++bonusY;
                        ++bonusY;
                    }
                    break;
                case 2:
                    if (scrollX < 0) ++bonusX;

                    if (mapLoaded) {
                        ++bonusY;
                    } else {
                        ++bonusY;
                        ++bonusY;
                    }
                    break;
                case 3:
                    if (mapLoaded) {
                        ++bonusY;
                    } else {
                        ++bonusY;
                        ++bonusY;
                    }
                    break;
                case 4:
                    if (mapLoaded) {
                        ++bonusY;
                    } else {
                        bonusY += 4;
                    }
            }

            if (bonusY > screenHeight) {
                bonusX = -100;
                bonusY = -100;
            }
        }

    }

    /**
     * Picks a shot's horizontal speed by splitting the screen into three bands at x 43 and 85 and
     * comparing the shooter's band with the dragon's: same band 0, neighbouring band 2, opposite
     * band 3, signed toward the dragon. A shooter at x 20 with the dragon at 100 gets +3. Both
     * positions are left edges.
     */
    public final void aimEnemyShot(int shooter, int shot) {
        short shooterX;
        if (!shooterIsVillager) shooterX = enemyX[shooter];
        else shooterX = villagerX[shooter];

        if (shooterX <= 43) {
            if (dragonX <= 43) enemyShotDx[shot] = 0;
            if (dragonX > 43 && dragonX < 85) enemyShotDx[shot] = 2;
            if (dragonX >= 85) enemyShotDx[shot] = 3;
        }

        if (shooterX > 43 && shooterX < 85) {
            if (dragonX <= 43) enemyShotDx[shot] = -2;
            if (dragonX > 43 && dragonX < 85) enemyShotDx[shot] = 0;
            if (dragonX >= 85) enemyShotDx[shot] = 2;
        }

        if (shooterX >= 85) {
            if (dragonX <= 43) enemyShotDx[shot] = -3;
            if (dragonX > 43 && dragonX < 85) enemyShotDx[shot] = -2;
            if (dragonX >= 85) enemyShotDx[shot] = 0;
        }

        enemyShotDelay[shot] = 2;
    }

    /**
     * Dispatches the menu-type screens; the game and win screens are handled directly in
     * drawFrame.
     */
    private void drawScreen(Graphics g) {
        if (screenState == 0) {
            updateSplash();
            drawSplash(g);
        } else if (screenState == 1) {
            drawMainMenu(menuIndex, g);
        } else if (screenState == 3) {
            drawSettingsScreen(optionIndex, g);
            // While not paused, the chosen difficulty immediately becomes both the starting and
            // the current health.
            if (!pausedFromMenu) {
                health = maxHealth;
                startHealth = maxHealth;
            }
        } else if (screenState == 5) {
            advanceLevelMenu(g);
        } else if (screenState == 6) {
            drawHelpScreen(g);
        } else if (screenState == 7) {
            drawAboutScreen(g);
        } else if (screenState == 8) {
            drawScoreScreen(g);
        }

    }

    /**
     * Frees the world sheets and the death image and collects; dragon, wing, panel, breath and
     * shadow images stay loaded.
     */
    private void releaseImages() {
        birdImage = null;
        batImage = null;
        demonImage = null;
        bat2Image = null;
        meduzaImage = null;
        batFire = null;
        secondLevelFire = null;
        tileImage = null;
        deathImage = null;
        riderImage = null;
        riderWings = null;
        bossImage = null;
        System.gc();
    }

    public final void paint(Graphics g) {
        drawFrame(g);
    }

    /**
     * Draws one frame for the current screen. In the game it also advances everything, in this
     * order: level ending, clouds, the world step, drawing, game-over check, spawning and
     * collisions, so hits found here show up on the next frame.
     */
    private void drawFrame(Graphics g) {
        if (screenState == 10) {
            drawNameEntry(g);
            // Non-game screens clear busy after seven paints, which re-enables keys.
            ++busyTimer;
            if (busyTimer > 6) {
                busyTimer = 0;
                busy = false;
            }
        } else if (screenState != 2 && screenState != 9) {
            drawScreen(g);
            ++busyTimer;
            if (busyTimer > 6) {
                busyTimer = 0;
                busy = false;
            }
        } else {
            // Each text is drawn twice, first black 2 pixels offset and then with -1, whose low 24
            // bits give white, for a shadow.
            if (dead) {
                g.setColor(0);
                g.setFont(largeFont);
                g.drawString("Game Over", centerX + 2, screenHeight / 2 - 2, Graphics.HCENTER | Graphics.BASELINE);
                g.drawString("Exit", screenWidth + 2, screenHeight - 4, Graphics.RIGHT | Graphics.BASELINE);
                g.setColor(-1);
                g.drawString("Game Over", centerX, screenHeight / 2, Graphics.HCENTER | Graphics.BASELINE);
                g.drawString("Exit", screenWidth, screenHeight - 2, Graphics.RIGHT | Graphics.BASELINE);
                return;
            }

            // Dots cycle every 21 paints: none up to 5, then one, two and three.
            if (levelLoading) {
                ++loadingDots;
                if (loadingDots > 20) loadingDots = 0;

                g.setClip(0, 0, screenWidth, screenHeight);
                if (loadingDots <= 5)
                    g.drawString("Loading next level", 5, 30, Graphics.TOP | Graphics.LEFT);
                else if (loadingDots > 5 && loadingDots <= 10)
                    g.drawString("Loading next level.", 5, 30, Graphics.TOP | Graphics.LEFT);
                else if (loadingDots > 10 && loadingDots <= 15)
                    g.drawString("Loading next level..", 5, 30, Graphics.TOP | Graphics.LEFT);
                else if (loadingDots > 15 && loadingDots <= 20)
                    g.drawString("Loading next level...", 5, 30, Graphics.TOP | Graphics.LEFT);

                return;
            }

            // While ending, the dragon climbs off the top until advanceLevel starts loading.
            if (levelEnding && screenState != 9) {
                advanceLevel();
            }

            // Clouds keep moving even while the world step is suspended.
            updateClouds();
            if (screenState != 5 && !dead && !levelLoading && !levelEnding && !showingBanner && screenState != 9) {
                updateFrame();
            }

            // The buffer can sit up to 16 pixels above the top, so this clip reaches 16 below the
            // screen before the sprite helpers reset it.
            g.setClip(0, 0, screenWidth, screenHeight + 16);
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            g.drawImage(activeBuffer, scrollX, bufferY, 0);
            // The win screen draws over the map and returns here, so no actors are drawn.
            if (screenState == 9 && !gameOver) {
                g.setColor(0);
                g.setFont(largeFont);
                g.drawString("YOU WIN", centerX + 2, screenHeight / 2 - 2, Graphics.HCENTER | Graphics.BASELINE);
                g.drawString(new StringBuffer().append("Your score is:").append(score).toString(), centerX + 2, screenHeight / 2 + 20 - 2, Graphics.HCENTER | Graphics.BASELINE);
                g.drawString("Exit", screenWidth + 2, screenHeight - 2 - 2, Graphics.RIGHT | Graphics.BASELINE);
                g.setColor(-1);
                g.drawString("YOU WIN", centerX, screenHeight / 2, Graphics.HCENTER | Graphics.BASELINE);
                g.drawString(new StringBuffer().append("Your score is:").append(score).toString(), centerX, screenHeight / 2 + 20, Graphics.HCENTER | Graphics.BASELINE);
                g.drawString("Exit", screenWidth, screenHeight - 2, Graphics.RIGHT | Graphics.BASELINE);
                maxMenuIndex = 6;
                return;
            }

            drawVillagers(g);
            // The banner shows End Level for 15 paints and Next Level for 9 more. When it ends,
            // world and dragon sheets are reloaded as in loadLevelImages but without wave sheets,
            // villagers are cleared, the first rows of the new map are painted and the dragon is
            // placed at y 170.
            if (showingBanner) {
                if (bannerTimer >= 24) {
                    releaseImages();
                    bannerTimer = 0;
                    showingBanner = false;
                    if (worldIndex == 0) {
                        birdImage = loadImage("/bird.png");
                        tileImage = loadImage("/tiles40First_1.png");
                        batImage = loadImage("/bat_anim1.png");
                        batFire = loadImage("/batFire.png");
                    } else if (worldIndex == 1) {
                        tileImage = loadImage("/tiles40Second.png");
                        demonImage = loadImage("/demon_anim.png");
                        bat2Image = loadImage("/bat2_anim1.png");
                        meduzaImage = loadImage("/meduza_anim1.png");
                        secondLevelFire = loadImage("/secondLevFire.png");
                    }

                    if (upgradeLevel == 0) {
                        dragonBody = loadImage("/alldrag2.png");
                        leftDragon = loadImage("/leftdrag1.png");
                        wingsImage = loadImage("/allwings2.png");
                    } else if (upgradeLevel == 1) {
                        dragonBody = loadImage("/bodyUpgr1.png");
                        leftDragon = loadImage("/leftDragUpgr1_1.png");
                        wingsImage = loadImage("/allwings2.png");
                        smallBodyUpgrade = loadImage("/smallBodyUpgr1.png");
                    } else if (upgradeLevel == 2) {
                        dragonBody = loadImage("/bodyUpgr1.png");
                        leftDragon = loadImage("/leftDragUpgr2_1.png");
                        wingsImage = loadImage("/allwingsUpgr2.png");
                    } else if (upgradeLevel >= 3) {
                        dragonBody = loadImage("/bodyUpgr1.png");
                        leftDragon = loadImage("/leftDragUpgr3_1.png");
                        wingsImage = loadImage("/allwingsUpgr3.png");
                    }

                    fireDragon1 = loadImage("/fireDragon1.png");
                    fireDragon2 = loadImage("/fireDragon2.png");
                    panelLeft = loadImage("/panelLeft.png");
                    panelRight = loadImage("/panelRight.png");

                    for (int i = 0; i < villagerX.length; ++i)
                        villagerX[i] = -100;

                    // redrawTileMap restarts the cursor at 0 on the newly built map.
                    redrawTileMap();
                    mapLoaded = false;
                    showingBanner = false;
                    dragonX = centerX - 20;
                    dragonY = screenHeight - 30 - 20;
                    return;
                }

                ++bannerTimer;
                g.setFont(largeFont);
                g.setClip(0, 0, screenWidth, screenHeight);
                if (bannerTimer > 15) {
                    g.setColor(0);
                    g.drawString(new StringBuffer().append("Next Level ").append(levelNumber + 1).toString(), centerX + 2, screenHeight / 2 - 2, Graphics.HCENTER | Graphics.BASELINE);
                    g.setColor(-1);
                    g.drawString(new StringBuffer().append("Next Level ").append(levelNumber + 1).toString(), centerX, screenHeight / 2, Graphics.HCENTER | Graphics.BASELINE);
                } else {
                    g.setColor(0);
                    g.drawString(new StringBuffer().append("End Level ").append(levelNumber).toString(), centerX + 2, screenHeight / 2 - 2, Graphics.HCENTER | Graphics.BASELINE);
                    g.setColor(-1);
                    g.drawString(new StringBuffer().append("End Level ").append(levelNumber).toString(), centerX, screenHeight / 2, Graphics.HCENTER | Graphics.BASELINE);
                }
            }

            // The death image is loaded on each dying frame and drawn at the dragon's position,
            // while deathTimer counts toward startDeathSequence's limit.
            if (dying) {
                deathImage = loadImage("/dragonDeath.png");
                g.setClip(0, 0, screenWidth, screenHeight);
                g.drawImage(deathImage, dragonX, dragonY, Graphics.TOP | Graphics.LEFT);
                deathTimer++;
            }

            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(crystal, bonusX, bonusY, Graphics.LEFT | Graphics.TOP);
            drawEnemies(g, dg);

            if (explosionActive) updateExplosionEffect(explosionX, explosionY, g);

            if (blowActive) updateBlowEffect(blowX, blowY, g);

            // Once health is gone the death sequence runs every frame until it marks the player
            // dead.
            if (gameOver) startDeathSequence();

            if (!gameOver && !dead) drawDragon(g, dg);

            g.setClip(0, 0, screenWidth, screenHeight);
            if (fireActive) {
                drawFireBreath(g, dg);
            }

            drawShots(g);
            drawClouds(g);
            drawEnemyShots(g);
            if (upgradePending > 0) {
                g.drawImage(plusIcon, screenWidth - 28, 50, Graphics.LEFT | Graphics.TOP);
            }

            drawStatusBars(g);
            drawBottomPanel(g);
            // Health is checked after drawing, so the frame in which it reaches 0 still shows the
            // dragon.
            if (screenState != 9 && !gameOver) {
                checkGameOver();
            }

            if (!levelEnding && !showingBanner) {
                spawnEnemies();
            }

            checkCollisions();
            g.setColor(204, 255, 0);
            g.setFont(smallBoldFont);
            g.drawString(String.valueOf(score), screenWidth, 0, Graphics.TOP | Graphics.RIGHT);

            // Five game frames after starting or resuming, keys are accepted again.
            ++ticks;
            if (ticks > 4) {
                ticks = 0;
                transitioning = false;
            }

        }
    }

    /**
     * Bottom panel: two end images with four shaded rows above the bars and two below them.
     */
    private void drawBottomPanel(Graphics g) {
        g.drawImage(panelLeft, 0, screenHeight - 13, Graphics.LEFT | Graphics.TOP);
        g.setColor(58, 71, 46);
        g.fillRect(4, screenHeight - 13, screenWidth - 45, 1);
        g.setColor(83, 103, 63);
        g.fillRect(4, screenHeight - 13 + 1, screenWidth - 45, 1);
        g.setColor(115, 135, 95);
        g.fillRect(4, screenHeight - 13 + 2, screenWidth - 45, 1);
        g.setColor(58, 71, 46);
        g.fillRect(4, screenHeight - 13 + 3, screenWidth - 45, 1);
        g.setColor(58, 71, 46);
        g.fillRect(4, screenHeight - 3, screenWidth - 45, 1);
        g.setColor(115, 135, 95);
        g.fillRect(4, screenHeight - 2, screenWidth - 45, 1);
        g.drawImage(panelRight, screenWidth - 41, screenHeight - 23, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Fire and magic bars are 2-pixel rows whose widths equal the energy values, clamped to 128.
     * The health gauge grows upward with height health × 16 / maxHealth + 1: full health gives 17,
     * 64 of 128 gives 9, and game over hides it.
     */
    private void drawStatusBars(Graphics g) {
        g.setColor(0);
        g.fillRect(2, screenHeight - 9, screenWidth - 41, 9);
        int fireWidth = fireBar;
        int magicWidth = magicBar;
        g.setColor(204, 255, 0);
        if (fireBar > screenWidth - 48) fireWidth = screenWidth - 48;

        g.fillRect(5, screenHeight - 8, fireWidth, 2);
        g.setColor(255, 0, 0);
        if (magicBar > screenWidth - 48) magicWidth = screenWidth - 48;

        g.fillRect(5, screenHeight - 8 + 2, magicWidth, 2);
        g.setColor(179, 0, 0);
        int healthHeight = health * 16 / maxHealth + 1;
        if (gameOver) healthHeight = 0;

        g.fillRect(screenWidth - 25, screenHeight - 17 + 16 - healthHeight, 19, healthHeight);
    }

    /**
     * Draws each active enemy shot by kind, shadow first 10 pixels lower; fireFrameCount advances
     * for kinds without their own branch, which include the villager's type 3.
     */
    private void drawEnemyShots(Graphics g) {
        for (int i = 0; i < enemyShotX.length; ++i) {
            if (enemyShotX[i] != -100) {
                if (enemyShotType[i] == 0) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.drawImage(batFireShadow, enemyX[i] + 22, enemyY[i] + 26 + 10, Graphics.LEFT | Graphics.TOP);
                    g.drawImage(batFire, enemyX[i] + 22, enemyY[i] + 26, Graphics.LEFT | Graphics.TOP);
                } else if (enemyShotType[i] == 1) {
                    drawSprite(g, secondLevelFireShadow, fireFrames[0], enemyShotX[i], enemyShotY[i] + 10, Graphics.LEFT | Graphics.TOP);
                    drawSprite(g, secondLevelFire, fireFrames[0], enemyShotX[i], enemyShotY[i], Graphics.LEFT | Graphics.TOP);
                } else if (enemyShotType[i] == 2) {
                    drawSprite(g, secondLevelFireShadow, fireFrames[1], enemyShotX[i], enemyShotY[i] + 10, Graphics.LEFT | Graphics.TOP);
                    drawSprite(g, secondLevelFire, fireFrames[1], enemyShotX[i], enemyShotY[i], Graphics.LEFT | Graphics.TOP);
                } else if (enemyShotType[i] == 4) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    drawSprite(g, secondLevelFireShadow, fireFrames[2], enemyShotX[i], enemyShotY[i] + 10, Graphics.LEFT | Graphics.TOP);
                    drawSprite(g, secondLevelFire, fireFrames[2], enemyShotX[i], enemyShotY[i], Graphics.LEFT | Graphics.TOP);
                } else if (enemyShotType[i] == 5) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    // Every drawn rider shot advances the shared flapFrame; the second frame shows
                    // once it reaches 3 and sets it back.
                    if (flapFrame < 3) {
                        drawSprite(g, riderShotSprite, riderShotFrames[0], enemyShotX[i], enemyShotY[i], Graphics.LEFT | Graphics.TOP);
                    } else {
                        drawSprite(g, riderShotSprite, riderShotFrames[1], enemyShotX[i], enemyShotY[i], Graphics.LEFT | Graphics.TOP);
                        flapFrame = 0;
                    }

                    ++flapFrame;
                } else if (enemyShotType[i] == 6) {
                    // Drawing a boss shot sets the boss's firing frame for its next draw.
                    enemyAnimAlt = 2;
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.drawImage(bossFire1Shadow, enemyShotX[i], enemyShotY[i] + 10, Graphics.LEFT | Graphics.TOP);
                    g.drawImage(bossFire1, enemyShotX[i], enemyShotY[i], Graphics.LEFT | Graphics.TOP);
                } else if (enemyShotType[i] == 7) {
                    enemyAnimAlt = 3;
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.drawImage(bossFire2Shadow, enemyShotX[i], enemyShotY[i] + 10, Graphics.LEFT | Graphics.TOP);
                    g.drawImage(bossFire2, enemyShotX[i], enemyShotY[i], Graphics.LEFT | Graphics.TOP);
                } else {
                    if (fireFrameCount[i] < 15) {
                        g.drawImage(fireFrame1, enemyShotX[i], enemyShotY[i], Graphics.LEFT | Graphics.TOP);
                    } else {
                        g.drawImage(fireFrame2, enemyShotX[i], enemyShotY[i], Graphics.LEFT | Graphics.TOP);
                    }

                    ++fireFrameCount[i];
                }
            }
        }

    }

    private void drawClouds(Graphics g) {
        for (int i = 0; i < cloudX.length; ++i) {
            if (cloudX[i] != -100) {
                if (worldIndex == 0) {
                    drawSprite(g, cloudsImage, cloudFrames[cloudType[i]], cloudX[i], cloudY[i], Graphics.LEFT | Graphics.TOP);
                } else if (worldIndex == 1) {
                    drawSprite(g, cloudsImage, cloudFrames[cloudType[i]], cloudX[i], cloudY[i], Graphics.LEFT | Graphics.TOP);
                }
            }
        }

    }

    /**
     * All shots share shotAnimFrame, which advances once per shot drawn and wraps after 6, so
     * shots swap frames together, and faster when there are more of them.
     */
    private void drawShots(Graphics g) {
        for (int i = 0; i < shotX.length; ++i) {
            if (shotX[i] != -100) {
                if (shotAnimFrame < 3) {
                    g.drawImage(magicShotShadow, shotX[i], shotY[i] + 10, Graphics.LEFT | Graphics.TOP);
                    drawSprite(g, magicAnimation, magicFrames[0], shotX[i], shotY[i], Graphics.LEFT | Graphics.TOP);
                } else {
                    g.drawImage(magicShotShadow, shotX[i], shotY[i] + 10, Graphics.LEFT | Graphics.TOP);
                    drawSprite(g, magicAnimation, magicFrames[1], shotX[i], shotY[i], Graphics.LEFT | Graphics.TOP);
                }

                ++shotAnimFrame;
                if (shotAnimFrame > 6) shotAnimFrame = 0;
            }
        }

    }

    /**
     * Draws the breath column above the dragon at dragonX + 28. Facing forward and turned right
     * each use their own frame table; turned left draws the right-turn sheet flipped through clip
     * windows. On fireFrame 2 a second segment is drawn first, lower down, and the main one moves
     * up to dragonY - 50, lengthening the column.
     */
    private void drawFireBreath(Graphics g, DirectGraphics dg) {
        // Draws the fire breath above the dragon
        updateFireBreath();
        int offsetY;
        if (turnDirection == 1) {
            offsetY = 28;
            if (fireFrame == 2) {
                drawSprite(g, fireDragon2Shadow, fireDragon2Frames[fireFrame - 1], dragonX + 28, dragonY - 28 + 10, Graphics.LEFT | Graphics.TOP);
                drawSprite(g, fireDragon2, fireDragon2Frames[fireFrame - 1], dragonX + 28, dragonY - 28, Graphics.LEFT | Graphics.TOP);
                offsetY = 50;
            }

            drawSprite(g, fireDragon2Shadow, fireDragon2Frames[fireFrame], dragonX + 28, dragonY - offsetY + 10, Graphics.LEFT | Graphics.TOP);
            drawSprite(g, fireDragon2, fireDragon2Frames[fireFrame], dragonX + 28, dragonY - offsetY, Graphics.LEFT | Graphics.TOP);
            g.setClip(0, 0, screenWidth, screenHeight);
        } else if (turnDirection == 2) {
            offsetY = 0;
            // The flipped sheet is drawn whole, so the clip window selects the segment; its top is
            // 25 + 30 × fireFrame + offsetY above the dragon, 55 for frame 1.
            g.clipRect(dragonX + 28, dragonY - 29, 12, 29);
            if (fireFrame == 2) {
                dg.drawImage(fireDragon2Shadow, dragonX + 28, dragonY - 55 + 10, Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
                dg.drawImage(fireDragon2, dragonX + 28, dragonY - 55, Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.clipRect(dragonX + 28, dragonY - 50, 12, 50);
                offsetY = 18;
            }

            dg.drawImage(fireDragon2Shadow, dragonX + 28, dragonY - (25 + fireFrame * 30 + offsetY) + 10, Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
            dg.drawImage(fireDragon2, dragonX + 28, dragonY - (25 + fireFrame * 30 + offsetY), Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
            g.setClip(0, 0, screenWidth, screenHeight);
        } else {
            offsetY = 28;
            if (fireFrame == 2) {
                drawSprite(g, fireDragon1Shadow, fireDragon1Frames[fireFrame - 1], dragonX + 28, dragonY - 28 + 10, Graphics.LEFT | Graphics.TOP);
                drawSprite(g, fireDragon1, fireDragon1Frames[fireFrame - 1], dragonX + 28, dragonY - 28, Graphics.LEFT | Graphics.TOP);
                offsetY = 50;
            }

            drawSprite(g, fireDragon1Shadow, fireDragon1Frames[fireFrame], dragonX + 28, dragonY - offsetY + 10, Graphics.LEFT | Graphics.TOP);
            drawSprite(g, fireDragon1, fireDragon1Frames[fireFrame], dragonX + 28, dragonY - offsetY, Graphics.LEFT | Graphics.TOP);
            g.setClip(0, 0, screenWidth, screenHeight);
        }

    }

    /**
     * Draws the dragon in one of three poses: flying straight with the wing cycle, one of two
     * landing poses, or turned using leftDragon, mirrored when turned right. Each part is drawn
     * shadow first, 10 pixels lower, and right-hand wings are the left wing frames mirrored
     * through drawSpriteDirect.
     */
    private void drawDragon(Graphics graphics, DirectGraphics directGraphics) {
        //
        // Draw the dragon's body and wings for the current pose.
        //
        if (!gameOver && controlMode == 1 && turnDirection == 0) {
            // animStep steps every second frame and reverses at 0 and 2, giving 0, 1, 2, 1, 0.
            if (animTick >= 2) {
                if (animForward) {
                    animStep++;
                } else {
                    animStep--;
                }
                animTick = 0;
            }
            if (animStep > 1) {
                animForward = false;
            }
            if (animStep < 1) {
                animForward = true;
            }
            animTick++;
            drawSprite(graphics, dragonShadow, dragonFrames[6], dragonX + 27, dragonY + 9 + 10, Graphics.LEFT | Graphics.TOP);
            drawSprite(graphics, dragonBody, dragonFrames[6], dragonX + 27, dragonY + 9, Graphics.LEFT | Graphics.TOP);
            // Tiers 2 and 3 or more use larger wing frames placed 2 pixels further left and
            // higher; their shadows still use the base wingFrames rectangles.
            if (upgradeLevel != 0 && upgradeLevel != 1) {
                if (upgradeLevel == 2) {
                    drawSprite(graphics, wingsShadow, wingFrames[animStep], dragonX - 2, dragonY + 2 + 10, Graphics.LEFT | Graphics.TOP);
                    drawSprite(graphics, wingsImage, wingFrames2[animStep], dragonX - 2, dragonY + 2, Graphics.LEFT | Graphics.TOP);
                } else if (upgradeLevel >= 3) {
                    drawSprite(graphics, wingsShadow, wingFrames[animStep], dragonX - 2, dragonY - 3 + 10, Graphics.LEFT | Graphics.TOP);
                    drawSprite(graphics, wingsImage, wingFrames3[animStep], dragonX - 2, dragonY - 3, Graphics.LEFT | Graphics.TOP);
                }
            } else {
                drawSprite(graphics, wingsShadow, wingFrames[animStep], dragonX, dragonY + 4 + 10, Graphics.LEFT | Graphics.TOP);
                drawSprite(graphics, wingsImage, wingFrames[animStep], dragonX, dragonY + 4, Graphics.LEFT | Graphics.TOP);
            }
            drawSprite(graphics, dragonBody, dragonFrames[animStep], dragonX + 25, dragonY, Graphics.LEFT | Graphics.TOP);
            drawSprite(graphics, dragonShadow, dragonFrames[8 + animStep], dragonX + 30, dragonY + 8 + 19 + 10, Graphics.LEFT | Graphics.TOP);
            drawSprite(graphics, dragonBody, dragonFrames[8 + animStep], dragonX + 30, dragonY + 8 + 19, Graphics.LEFT | Graphics.TOP);
            if (upgradeLevel != 0 && upgradeLevel != 1) {
                if (upgradeLevel == 2) {
                    drawSpriteDirect(graphics, directGraphics, wingsShadow, wingFrames[animStep], dragonX + 37, dragonY + 2 + 10, Graphics.LEFT | Graphics.TOP);
                    drawSpriteDirect(graphics, directGraphics, wingsImage, wingFrames2[animStep], dragonX + 37, dragonY + 2, Graphics.LEFT | Graphics.TOP);
                } else if (upgradeLevel >= 3) {
                    drawSpriteDirect(graphics, directGraphics, wingsShadow, wingFrames[animStep], dragonX + 37, dragonY - 4 + 10, Graphics.LEFT | Graphics.TOP);
                    drawSpriteDirect(graphics, directGraphics, wingsImage, wingFrames3[animStep], dragonX + 37, dragonY - 4, Graphics.LEFT | Graphics.TOP);
                }
            } else {
                drawSpriteDirect(graphics, directGraphics, wingsShadow, wingFrames[animStep], dragonX + 37, dragonY + 4 + 10, Graphics.LEFT | Graphics.TOP);
                drawSpriteDirect(graphics, directGraphics, wingsImage, wingFrames[animStep], dragonX + 37, dragonY + 4, Graphics.LEFT | Graphics.TOP);
            }
        }
        // Landing forces the breath off and counts landingTimer; after 10 the dragon returns to
        // flying.
        if (!gameOver && controlMode == 2 && turnDirection == 0) {
            fireActive = false;
            if (landingTimer < 5) {
                drawSprite(graphics, dragonShadow, dragonFrames[7], dragonX + 27, dragonY + 9 + 10, Graphics.LEFT | Graphics.TOP);
                drawSprite(graphics, dragonBody, dragonFrames[7], dragonX + 27, dragonY + 9, Graphics.LEFT | Graphics.TOP);
                if (upgradeLevel != 0 && upgradeLevel != 1) {
                    if (upgradeLevel == 2) {
                        drawSprite(graphics, wingsShadow, wingFrames[3], dragonX, dragonY + 8 + 10, Graphics.LEFT | Graphics.TOP);
                        drawSprite(graphics, wingsImage, wingFrames2[3], dragonX, dragonY + 8, Graphics.LEFT | Graphics.TOP);
                    } else if (upgradeLevel >= 3) {
                        drawSprite(graphics, wingsShadow, wingFrames[3], dragonX - 3, dragonY + 4 + 10, Graphics.LEFT | Graphics.TOP);
                        drawSprite(graphics, wingsImage, wingFrames3[3], dragonX - 3, dragonY + 4, Graphics.LEFT | Graphics.TOP);
                    }
                } else {
                    drawSprite(graphics, wingsShadow, wingFrames[3], dragonX, dragonY + 8 + 10, Graphics.LEFT | Graphics.TOP);
                    drawSprite(graphics, wingsImage, wingFrames[3], dragonX, dragonY + 8, Graphics.LEFT | Graphics.TOP);
                }
                drawSprite(graphics, dragonBody, dragonFrames[3], dragonX + 25, dragonY + 2, Graphics.LEFT | Graphics.TOP);
                drawSprite(graphics, dragonShadow, dragonFrames[9], dragonX + 30, dragonY + 8 + 19 + 10, Graphics.LEFT | Graphics.TOP);
                drawSprite(graphics, dragonBody, dragonFrames[9], dragonX + 30, dragonY + 8 + 19, Graphics.LEFT | Graphics.TOP);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                if (upgradeLevel != 0 && upgradeLevel != 1) {
                    if (upgradeLevel == 2) {
                        drawSpriteDirect(graphics, directGraphics, wingsShadow, wingFrames[3], dragonX + 37, dragonY + 2 + 5 + 10, Graphics.LEFT | Graphics.TOP);
                        drawSpriteDirect(graphics, directGraphics, wingsImage, wingFrames2[3], dragonX + 37, dragonY + 2 + 5, Graphics.LEFT | Graphics.TOP);
                    } else if (upgradeLevel >= 3) {
                        drawSpriteDirect(graphics, directGraphics, wingsShadow, wingFrames[3], dragonX + 36, dragonY + 3 + 10, Graphics.LEFT | Graphics.TOP);
                        drawSpriteDirect(graphics, directGraphics, wingsImage, wingFrames3[3], dragonX + 36, dragonY + 3, Graphics.LEFT | Graphics.TOP);
                    }
                } else {
                    drawSpriteDirect(graphics, directGraphics, wingsShadow, wingFrames[3], dragonX + 36, dragonY + 4 + 5 + 10, Graphics.LEFT | Graphics.TOP);
                    drawSpriteDirect(graphics, directGraphics, wingsImage, wingFrames[3], dragonX + 36, dragonY + 4 + 5, Graphics.LEFT | Graphics.TOP);
                }
            } else {
                // In the second landing pose tier 1 draws smallBodyUpgrade whole in place of the
                // wing sprite on both sides, mirrored on the right.
                if (upgradeLevel == 1) {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    drawSprite(graphics, wingsShadow, wingFrames[4], dragonX, dragonY + 8 + 10, Graphics.LEFT | Graphics.TOP);
                    graphics.drawImage(smallBodyUpgrade, dragonX + 9, dragonY + 8, Graphics.LEFT | Graphics.TOP);
                } else if (upgradeLevel != 0 && upgradeLevel != 1) {
                    if (upgradeLevel == 2) {
                        drawSprite(graphics, wingsShadow, wingFrames[4], dragonX - 1, dragonY + 8 + 10, Graphics.LEFT | Graphics.TOP);
                        drawSprite(graphics, wingsImage, wingFrames2[4], dragonX - 1, dragonY + 8, Graphics.LEFT | Graphics.TOP);
                    } else if (upgradeLevel >= 3) {
                        drawSprite(graphics, wingsShadow, wingFrames[4], dragonX - 2, dragonY + 6 + 10, Graphics.LEFT | Graphics.TOP);
                        drawSprite(graphics, wingsImage, wingFrames3[4], dragonX - 2, dragonY + 6, Graphics.LEFT | Graphics.TOP);
                    }
                } else {
                    drawSprite(graphics, wingsShadow, wingFrames[4], dragonX, dragonY + 8 + 10, Graphics.LEFT | Graphics.TOP);
                    drawSprite(graphics, wingsImage, wingFrames[4], dragonX, dragonY + 8, Graphics.LEFT | Graphics.TOP);
                }
                drawSprite(graphics, dragonBody, dragonFrames[4], dragonX + 25, dragonY + 3, Graphics.LEFT | Graphics.TOP);
                drawSprite(graphics, dragonShadow, dragonFrames[11], dragonX + 30 - 2, dragonY + 8 + 12 + 10, Graphics.LEFT | Graphics.TOP);
                drawSprite(graphics, dragonBody, dragonFrames[11], dragonX + 30 - 2, dragonY + 8 + 12, Graphics.LEFT | Graphics.TOP);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                if (upgradeLevel == 1) {
                    drawSpriteDirect(graphics, directGraphics, wingsShadow, wingFrames[4], dragonX + 30, dragonY + 8 + 10, Graphics.LEFT | Graphics.TOP);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    directGraphics.drawImage(smallBodyUpgrade, dragonX + 21 + 9, dragonY + 8, Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
                } else if (upgradeLevel != 0 && upgradeLevel != 1) {
                    if (upgradeLevel == 2) {
                        drawSpriteDirect(graphics, directGraphics, wingsShadow, wingFrames[4], dragonX + 30, dragonY + 8 + 10, Graphics.LEFT | Graphics.TOP);
                        drawSpriteDirect(graphics, directGraphics, wingsImage, wingFrames2[4], dragonX + 30, dragonY + 8, Graphics.LEFT | Graphics.TOP);
                    } else if (upgradeLevel >= 3) {
                        drawSpriteDirect(graphics, directGraphics, wingsShadow, wingFrames[4], dragonX + 30, dragonY + 6 + 10, Graphics.LEFT | Graphics.TOP);
                        drawSpriteDirect(graphics, directGraphics, wingsImage, wingFrames3[4], dragonX + 30, dragonY + 6, Graphics.LEFT | Graphics.TOP);
                    }
                } else {
                    drawSpriteDirect(graphics, directGraphics, wingsShadow, wingFrames[4], dragonX + 30, dragonY + 8 + 10, Graphics.LEFT | Graphics.TOP);
                    drawSpriteDirect(graphics, directGraphics, wingsImage, wingFrames[4], dragonX + 30, dragonY + 8, Graphics.LEFT | Graphics.TOP);
                }
            }
            landingTimer++;
            if (landingTimer > 10) {
                landingTimer = 0;
                controlMode = 1;
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Turned right draws leftDragon mirrored, turned left draws it as is, each with
        // dragonFrames row 5 below at a side-dependent offset.
        if (!gameOver && turnDirection == 1) {
            directGraphics.drawImage(leftDragonShadow, dragonX, dragonY + 10, Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
            directGraphics.drawImage(leftDragon, dragonX, dragonY, Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
            drawSpriteDirect(graphics, directGraphics, dragonShadow, dragonFrames[5], dragonX + 21, dragonY + 28 + 10, Graphics.LEFT | Graphics.TOP);
            drawSpriteDirect(graphics, directGraphics, dragonBody, dragonFrames[5], dragonX + 21, dragonY + 28, Graphics.LEFT | Graphics.TOP);
        }
        if (!gameOver && turnDirection == 2) {
            graphics.drawImage(leftDragonShadow, dragonX, dragonY + 10, Graphics.LEFT | Graphics.TOP);
            graphics.drawImage(leftDragon, dragonX, dragonY, Graphics.LEFT | Graphics.TOP);
            drawSprite(graphics, dragonShadow, dragonFrames[5], dragonX + 32, dragonY + 28 + 10, Graphics.LEFT | Graphics.TOP);
            drawSprite(graphics, dragonBody, dragonFrames[5], dragonX + 32, dragonY + 28, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Draws each live enemy as its left half plus the same frame mirrored one frame width to the
     * right, with shadows 10 pixels lower; riders and bosses also get a red health bar 5 pixels
     * above.
     */
    private void drawEnemies(Graphics graphics, DirectGraphics directGraphics) {
        //
        // Draw enemies (birds, bats, demons, meduzas, riders, boss)
        //
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (enemyCount > 0) {
            for (int index = 0; index < enemyX.length; ++index) {
                if (enemyX[index] != -100) {
                    if (enemyAnimTick >= 10) {
                        if (enemyAnimForward) {
                            ++enemyAnimStep;
                        } else {
                            --enemyAnimStep;
                        }
                        enemyAnimTick = 0;
                    }
                    if (enemyAnimStep == 1) {
                        enemyAnimForward = false;
                    }
                    if (enemyAnimStep == 0) {
                        enemyAnimForward = true;
                    }
                    ++enemyAnimTick;
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    switch (enemyType[index]) {
                        case 0:
                            graphics.drawImage(birdShadow, enemyX[index], enemyY[index] + 10, Graphics.LEFT | Graphics.TOP);
                            graphics.drawImage(birdImage, enemyX[index], enemyY[index], Graphics.LEFT | Graphics.TOP);
                            directGraphics.drawImage(birdShadow, enemyX[index] + 31, enemyY[index] + 10, Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
                            directGraphics.drawImage(birdImage, enemyX[index] + 31, enemyY[index], Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
                            break;
                        case 1:
                            drawSprite(graphics, batShadow, batFrames[enemyAnimStep], enemyX[index], enemyY[index] + 10, Graphics.LEFT | Graphics.TOP);
                            drawSprite(graphics, batImage, batFrames[enemyAnimStep], enemyX[index], enemyY[index], Graphics.LEFT | Graphics.TOP);
                            drawSpriteDirect(graphics, directGraphics, batShadow, batFrames[enemyAnimStep], enemyX[index] + 27, enemyY[index] + 10, Graphics.LEFT | Graphics.TOP);
                            drawSpriteDirect(graphics, directGraphics, batImage, batFrames[enemyAnimStep], enemyX[index] + 27, enemyY[index], Graphics.LEFT | Graphics.TOP);
                            // A burning bat shows its flame for about 21 draws, 2 pixels higher on
                            // the second wing frame.
                            if (burning[index]) {
                                if (burnTimer[index] > 20) {
                                    burning[index] = false;
                                    burnTimer[index] = 0;
                                }
                                graphics.setClip(0, 0, screenWidth, screenHeight);
                                graphics.drawImage(batFireShadow, enemyX[index] + 22, enemyY[index] + 23 - (enemyAnimStep << 1) + 10, Graphics.LEFT | Graphics.TOP);
                                graphics.drawImage(batFire, enemyX[index] + 22, enemyY[index] + 23 - (enemyAnimStep << 1), Graphics.LEFT | Graphics.TOP);
                                ++burnTimer[index];
                            }
                            break;
                        case 2:
                            drawSprite(graphics, demonShadow, demonFrames[enemyAnimStep], enemyX[index], enemyY[index] + 10, Graphics.LEFT | Graphics.TOP);
                            drawSprite(graphics, demonImage, demonFrames[enemyAnimStep], enemyX[index], enemyY[index], Graphics.LEFT | Graphics.TOP);
                            drawSpriteDirect(graphics, directGraphics, demonShadow, demonFrames[enemyAnimStep], enemyX[index] + 22, enemyY[index] + 10, Graphics.LEFT | Graphics.TOP);
                            drawSpriteDirect(graphics, directGraphics, demonImage, demonFrames[enemyAnimStep], enemyX[index] + 22, enemyY[index], Graphics.LEFT | Graphics.TOP);
                            break;
                        case 3:
                            drawSprite(graphics, bat2Shadow, bat2Frames[enemyAnimStep], enemyX[index], enemyY[index] + 10, Graphics.LEFT | Graphics.TOP);
                            drawSprite(graphics, bat2Image, bat2Frames[enemyAnimStep], enemyX[index], enemyY[index], Graphics.LEFT | Graphics.TOP);
                            drawSpriteDirect(graphics, directGraphics, bat2Shadow, bat2Frames[enemyAnimStep], enemyX[index] + 27, enemyY[index] + 10, Graphics.LEFT | Graphics.TOP);
                            drawSpriteDirect(graphics, directGraphics, bat2Image, bat2Frames[enemyAnimStep], enemyX[index] + 27, enemyY[index], Graphics.LEFT | Graphics.TOP);
                            break;
                        case 4:
                            drawSprite(graphics, meduzaShadow, meduzaFrames[enemyAnimStep], enemyX[index], enemyY[index] + 10, Graphics.LEFT | Graphics.TOP);
                            drawSprite(graphics, meduzaImage, meduzaFrames[enemyAnimStep], enemyX[index], enemyY[index], Graphics.LEFT | Graphics.TOP);
                            drawSpriteDirect(graphics, directGraphics, meduzaShadow, meduzaFrames[enemyAnimStep], enemyX[index] + 22, enemyY[index] + 10, Graphics.LEFT | Graphics.TOP);
                            drawSpriteDirect(graphics, directGraphics, meduzaImage, meduzaFrames[enemyAnimStep], enemyX[index] + 22, enemyY[index], Graphics.LEFT | Graphics.TOP);
                            drawSprite(graphics, meduzaShadow, meduzaFrames[2], enemyX[index] + 1, enemyY[index] + 16 + 10, Graphics.LEFT | Graphics.TOP);
                            drawSprite(graphics, meduzaImage, meduzaFrames[2], enemyX[index] + 1, enemyY[index] + 16, Graphics.LEFT | Graphics.TOP);
                            drawSprite(graphics, meduzaShadow, meduzaFrames[3], enemyX[index] + 29, enemyY[index] + 16 + 10, Graphics.LEFT | Graphics.TOP);
                            drawSprite(graphics, meduzaImage, meduzaFrames[3], enemyX[index] + 29, enemyY[index] + 16, Graphics.LEFT | Graphics.TOP);
                            break;
                        case 5:
                            // While attacking, the rider is drawn in its attack pose and the
                            // shared phase counts up; at 8 the projectile is placed 15 pixels
                            // right of the rider and the phase returns to -1. The bar is
                            // enemyHealth pixels wide, 50 at spawn.
                            if (riderAttackPhase >= 0 && riderAttackPhase < 9) {
                                graphics.setColor(0xFF0000);
                                graphics.fillRect(enemyX[index], enemyY[index] - 5, enemyHealth[index], 2);
                                drawSprite(graphics, riderShotShadow, riderAttackFrames[0], enemyX[index] - 13, enemyY[index] + 23 + 10, Graphics.LEFT | Graphics.TOP);
                                drawSprite(graphics, riderShotImage, riderAttackFrames[0], enemyX[index] - 13, enemyY[index] + 23, Graphics.LEFT | Graphics.TOP);
                                ++riderAttackPhase;
                                if (riderAttackPhase >= 8) {
                                    for (int shot = 0; shot < enemyShotX.length; ++shot) {
                                        if (enemyShotX[shot] == -100) {
                                            enemyShotX[shot] = (short) (enemyX[index] + 15);
                                            enemyShotY[shot] = enemyY[index];
                                            enemyShotType[shot] = 5;
                                            riderAttackPhase = -1;
                                            break;
                                        }
                                    }
                                }
                            } else {
                                int riderFrameIdx = 0;
                                // After a contact the rider shows its second frame 10 pixels lower
                                // for six draws.
                                if (hitFlash[index]) {
                                    riderFrameIdx = 1;
                                    ++hitFlashTimer[index];
                                    if (hitFlashTimer[index] > 5) {
                                        hitFlash[index] = false;
                                        hitFlashTimer[index] = 0;
                                    }
                                }
                                graphics.setColor(16711680);
                                graphics.fillRect(enemyX[index], enemyY[index] - 5, enemyHealth[index], 2);
                                drawSprite(graphics, riderWingsShadow, riderWingFrames[enemyAnimStep], enemyX[index] - 13, enemyY[index] + 23 - (enemyAnimStep << 1) + 10, Graphics.LEFT | Graphics.TOP);
                                drawSprite(graphics, riderWings, riderWingFrames[enemyAnimStep], enemyX[index] - 13, enemyY[index] + 23 - (enemyAnimStep << 1), Graphics.LEFT | Graphics.TOP);
                                drawSpriteDirect(graphics, directGraphics, riderWingsShadow, riderWingFrames[enemyAnimStep], enemyX[index] + 34, enemyY[index] + 23 - (enemyAnimStep << 1) + 10, Graphics.LEFT | Graphics.TOP);
                                drawSpriteDirect(graphics, directGraphics, riderWings, riderWingFrames[enemyAnimStep], enemyX[index] + 34, enemyY[index] + 23 - (enemyAnimStep << 1), Graphics.LEFT | Graphics.TOP);
                                drawSprite(graphics, riderShadow, riderFrames[riderFrameIdx], enemyX[index], enemyY[index] + riderFrameIdx * 10 + 10, Graphics.LEFT | Graphics.TOP);
                                drawSprite(graphics, riderImage, riderFrames[riderFrameIdx], enemyX[index], enemyY[index] + riderFrameIdx * 10, Graphics.LEFT | Graphics.TOP);
                            }
                            break;
                        case 6:
                            if (screenState == 9) {
                                break;
                            }
                            graphics.setColor(16711680);
                            graphics.fillRect(enemyX[index], enemyY[index] - 5, enemyHealth[index] / 2, 2);
                            // The boss bar is half its health wide, 50 pixels at spawn.
                            if (enemyAnimAlt == 0) {
                                drawSprite(graphics, bossShadow, bossFrames[enemyAnimStep], enemyX[index], enemyY[index] + 10, Graphics.LEFT | Graphics.TOP);
                                drawSprite(graphics, bossImage, bossFrames[enemyAnimStep], enemyX[index], enemyY[index], Graphics.LEFT | Graphics.TOP);
                            } else {
                                drawSprite(graphics, bossShadow, bossFrames[enemyAnimAlt], enemyX[index], enemyY[index] + 10, Graphics.LEFT | Graphics.TOP);
                                drawSprite(graphics, bossImage, bossFrames[enemyAnimAlt], enemyX[index], enemyY[index], Graphics.LEFT | Graphics.TOP);
                                enemyAnimAlt = 0;
                            }
                            break;
                    }
                }
            }
        }
    }

    /**
     * Draws each villager from its base frame plus villagerAnim / 2, offset by its type's pair in
     * villagerOffsets: a type-2 villager at step 2 uses frame base + 1 shifted by (0, 5).
     */
    private void drawVillagers(Graphics g) {
        for (int i = 0; i < villagerX.length; ++i) {
            if (villagerX[i] != -100) {
                short type = villagerType[i];
                short frame = villagerFrame[i];
                if (villagerAnim[type] == 0) {
                    drawSpriteBytes(g, villagerImage, villagerFrames[frame], villagerX[i] + villagerOffsets[type][villagerAnim[type]], villagerY[i] + villagerOffsets[type][villagerAnim[type] + 1], Graphics.TOP | Graphics.LEFT);
                } else if (villagerAnim[type] == 2) {
                    drawSpriteBytes(g, villagerImage, villagerFrames[frame + 1], villagerX[i] + villagerOffsets[type][villagerAnim[type]], villagerY[i] + villagerOffsets[type][villagerAnim[type] + 1], Graphics.TOP | Graphics.LEFT);
                } else if (villagerAnim[type] == 4) {
                    drawSpriteBytes(g, villagerImage, villagerFrames[frame + 2], villagerX[i] + villagerOffsets[type][villagerAnim[type]], villagerY[i] + villagerOffsets[type][villagerAnim[type] + 1], Graphics.TOP | Graphics.LEFT);
                }
            }
        }

    }

    /**
     * Advances fireFrame every fourth call and moves the breath hit box with it: 26 pixels above
     * the dragon on frame 0 and 50 above otherwise, at the x where the breath is drawn.
     */
    public final void updateFireBreath() {
        ++fireFrameTimer;
        if (fireFrameTimer > 3) {
            fireFrameTimer = 0;
            ++fireFrame;
            if (fireFrame > 2) fireFrame = 0;

            if (fireFrame == 0) aimY = dragonY - 26;
            else aimY = dragonY - 50;

            aimX = dragonX + 28;
        }

    }

    /**
     * Frees all magic and enemy shots and resets the villager-shot counters; called when a level
     * ends.
     */
    private void clearShots() {
        for (int i = 0; i < shotX.length; ++i)
            shotX[i] = -100;

        for (int i = 0; i < enemyShotX.length; ++i)
            enemyShotX[i] = -100;

        for (int i = 0; i < fireFrameCount.length; ++i)
            fireFrameCount[i] = 0;

    }

    /**
     * While the map scrolls, tries a spawn every 16 frames when fewer than three enemies are
     * alive, taking type, path and health from the level table. After the map ends and the field
     * is empty, it spawns a single rider or boss, ends the level, or sends the two-rider or
     * two-boss wave. A bonus appears every 120 frames when none is active.
     */
    private void spawnEnemies() {
        if (spawnTimer2 >= 8) spawnTimer2 = 0;
        ++spawnTimer2;
        if (!mapLoaded) {
            if (spawnTimer >= 16) {
                spawnTimer = 0;
                if (enemyCount < 3) {
                    for (int slot = 0; slot < enemyX.length; ++slot) {
                        if (enemyX[slot] == -100) {
                            enemyX[slot] = (short) randomRange(0, screenWidth - 20);
                            enemyY[slot] = -20;
                            switch (levelNumber) {
                                case 0:
                                    // Level 0 has birds with 10 health on paths 6 to 9 or bats
                                    // with 15 on paths 0 to 2; health rises up to 20 by level 5,
                                    // and from level 6 demons, second bats and meduzas use paths 3
                                    // to 5 with 20 health, 25 at level 9 and 30 at level 10.
                                    enemyType[slot] = (short) randomRange(0, 1);
                                    if (enemyType[slot] == 0) {
                                        enemyHealth[slot] = 10;
                                        enemyPath[slot] = (short) randomRange(6, 9);
                                    } else {
                                        enemyHealth[slot] = 15;
                                        enemyPath[slot] = (short) randomRange(0, 2);
                                    }
                                    break;
                                case 1:
                                    enemyType[slot] = (short) randomRange(0, 1);
                                    enemyHealth[slot] = 15;
                                    enemyPath[slot] = (short) randomRange(0, 2);
                                    break;
                                case 2:
                                    enemyHealth[slot] = 10;
                                    enemyPath[slot] = (short) randomRange(6, 9);
                                    enemyType[slot] = 0;
                                    break;
                                case 3:
                                    enemyType[slot] = (short) randomRange(0, 1);
                                    enemyHealth[slot] = 15;
                                    enemyPath[slot] = (short) randomRange(6, 9);
                                    break;
                                case 4:
                                    enemyHealth[slot] = 15;
                                    enemyPath[slot] = (short) randomRange(6, 9);
                                    enemyType[slot] = 0;
                                    break;
                                case 5:
                                    enemyType[slot] = (short) randomRange(0, 1);
                                    if (enemyType[slot] == 0) {
                                        enemyHealth[slot] = 15;
                                        enemyPath[slot] = (short) randomRange(6, 9);
                                    } else {
                                        enemyHealth[slot] = 20;
                                        enemyPath[slot] = (short) randomRange(0, 2);
                                    }
                                    break;
                                case 6:
                                    enemyType[slot] = 2;
                                    enemyPath[slot] = (short) randomRange(3, 5);
                                    enemyHealth[slot] = 20;
                                    break;
                                case 7:
                                    enemyType[slot] = (short) randomRange(2, 3);
                                    enemyPath[slot] = (short) randomRange(3, 5);
                                    enemyHealth[slot] = 20;
                                    break;
                                case 8:
                                    enemyType[slot] = (short) randomRange(2, 4);
                                    enemyPath[slot] = (short) randomRange(3, 5);
                                    enemyHealth[slot] = 20;
                                    break;
                                case 9:
                                    enemyType[slot] = (short) randomRange(2, 4);
                                    enemyPath[slot] = (short) randomRange(3, 5);
                                    enemyHealth[slot] = 25;
                                    break;
                                case 10:
                                    enemyType[slot] = (short) randomRange(2, 4);
                                    enemyPath[slot] = (short) randomRange(3, 5);
                                    enemyHealth[slot] = 30;
                            }

                            ++enemyCount;
                            break;
                        }
                    }
                }
            }

            ++spawnTimer;
        } else if (enemyCount <= 0) {
            // First world: level 3 ends with one rider of 50 health; other levels below 5 end once
            // cleared.
            if (enemyCount == 0 && levelNumber < 5 && worldIndex == 0) {
                if (levelNumber == 3) {
                    riderImage = loadImage("/riders_anima.png");
                    riderWings = loadImage("/rider_wings.png");
                    enemyX[0] = (short) centerX;
                    enemyY[0] = -20;
                    enemyPath[0] = 10;
                    enemyHealth[0] = 50;
                    enemyType[0] = 5;
                    bossSpawned = true;
                    enemyCount = 1;
                } else {
                    levelEnding = true;
                    clearShots();
                }
            } else if (enemyCount == 0 && !bossSpawned && riderImage != null && worldIndex == 0) {
                // From level 5 in the first world two riders appear 28 pixels apart, once
                // updateFrame has loaded the rider sheets.
                enemyX[0] = (short) (centerX - 14);
                enemyY[0] = -20;
                enemyPath[0] = 10;
                enemyHealth[0] = 50;
                enemyType[0] = 5;
                enemyX[1] = (short) (centerX + 14);
                enemyY[1] = -20;
                enemyPath[1] = 10;
                enemyHealth[1] = 50;
                enemyType[1] = 5;
                bossSpawned = true;
                enemyCount = 2;
            } else if (enemyCount == 0 && levelNumber < 10 && worldIndex == 1) {
                if (levelNumber == 7) {
                    bossImage = loadImage("/boss2.png");
                    bossFire1 = loadImage("/fire1_boss2.png");
                    bossFire2 = loadImage("/fire2_boss2.png");
                    enemyX[0] = (short) centerX;
                    enemyY[0] = -20;
                    enemyPath[0] = 10;
                    enemyHealth[0] = 100;
                    enemyType[0] = 6;
                    bossSpawned = true;
                    enemyCount = 1;
                } else {
                    levelEnding = true;
                    clearShots();
                }
            } else if (enemyCount == 0 && !bossSpawned && bossImage != null && worldIndex == 1) {
                enemyX[0] = (short) (centerX - 14);
                enemyY[0] = -20;
                enemyPath[0] = 10;
                enemyHealth[0] = 100;
                enemyType[0] = 6;
                enemyX[1] = (short) (centerX + 14);
                enemyY[1] = -20;
                enemyPath[1] = 10;
                enemyHealth[1] = 100;
                enemyType[1] = 6;
                bossSpawned = true;
                enemyCount = 2;
            }
        }
        if (bonusTimer >= 120) {
            bonusTimer = 0;
            if (bonusX == -100) {
                bonusX = (short) randomRange(0, screenWidth - 20);
                bonusY = -20;
                bonusType = 0;
            }
        }

        ++bonusTimer;
    }

    /**
     * Resolves all hits for the frame. The dragon is tested as four boxes relative to dragonX and
     * dragonY: a strip 15 wide and 8 tall at the top, left and right wings 25 wide and 15 tall,
     * and a tail 15 wide and 31 tall.
     */
    private void checkCollisions() {
        short left;
        short top;
        int right;
        int bottom;
        // The bonus only counts while landed; it heals 20, up to maxHealth.
        if (bonusX != -100 && rectsOverlap(bonusX, bonusY, bonusX + 10, bonusY + 10, dragonX + 25, dragonY, dragonX + 40, dragonY + 8) && controlMode == 2 && !gameOver) {
            switch (bonusType) {
                case 0:
                    if (health + 20 <= maxHealth) health += 20;
                    else health = maxHealth;

                    break;
                case 1:
                    score += 10;
            }

            if (soundEnabled) sounds[6].play();

            bonusX = -100;
            bonusY = -100;
        }

        int index;
        for (index = 0; index < enemyX.length; ++index) {
            if (enemyX[index] != -100) {
                left = enemyX[index];
                top = enemyY[index];
                // Enemy boxes by type cover both mirrored halves, so a bat box is 55 wide for two
                // 27-pixel halves.
                switch (enemyType[index]) {
                    case 0:
                        right = left + 61;
                        bottom = top + 20;
                        break;
                    case 1:
                        right = left + 55;
                        bottom = top + 29;
                        break;
                    case 2:
                        right = left + 44;
                        bottom = top + 22;
                        break;
                    case 3:
                        right = left + 54;
                        bottom = top + 20;
                        break;
                    case 4:
                        right = left + 38;
                        bottom = top + 20;
                        break;
                    case 5:
                        right = left + 69;
                        bottom = top + 34;
                        break;
                    case 6:
                        right = left + 35;
                        bottom = top + 41;
                        break;
                    default:
                        right = left + 62;
                        bottom = top + 27;
                }

                // Body contact costs the dragon 2 health and the enemy 3, and pushes the dragon 5
                // pixels down if there is room.
                if ((rectsOverlap(left, top, right, bottom, dragonX + 25, dragonY, dragonX + 40, dragonY + 8) || rectsOverlap(left, top, right, bottom, dragonX, dragonY + 8, dragonX + 25, dragonY + 23) || rectsOverlap(left, top, right, bottom, dragonX + 40, dragonY + 8, dragonX + 65, dragonY + 23) || rectsOverlap(left, top, right, bottom, dragonX + 25, dragonY + 23, dragonX + 40, dragonY + 54)) && !gameOver) {
                    if (enemyType[index] == 5 && !hitFlash[index]) {
                        hitFlash[index] = true;
                    }

                    --health;
                    --health;
                    if (health < 0) health = 0;

                    enemyHealth[index] -= 3;
                    if (dragonY <= screenHeight - 32) dragonY += 5;

                    // Kills during a wave go through onEnemyKilled with an explosion; other kills
                    // give 5 points. Each time the score reaches scoreThreshold it grants 5
                    // upgrade points and doubles, so from 100 grants come at 100, 200, 400.
                    if (enemyHealth[index] <= 0) {
                        if (bossSpawned) {
                            onEnemyKilled();
                            explosionX = enemyX[index];
                            explosionY = enemyY[index];
                            explosionActive = true;
                        } else {
                            score += 5;
                        }

                        enemyKilled = true;
                        if (score >= scoreThreshold) {
                            upgradePending = 1;
                            scoreThreshold <<= 1;
                            upgradePoints += 5;
                        }
                    }
                }

                // The breath takes 1 enemy health per frame while its 12×50 box overlaps.
                if (fireActive && rectsOverlap(left, top, right, bottom, aimX, aimY, aimX + 12, aimY + 50)) {
                    enemyHealth[index]--;
                    if (enemyHealth[index] <= 0) {
                        if (bossSpawned) {
                            onEnemyKilled();
                            explosionX = enemyX[index];
                            explosionY = enemyY[index];
                            explosionActive = true;
                        } else {
                            score += 5;
                        }

                        enemyKilled = true;
                        if (score >= scoreThreshold) {
                            upgradePending = 1;
                            scoreThreshold <<= 1;
                            upgradePoints += 5;
                        }
                    }
                }

                for (int shot = 0; shot < shotX.length; ++shot) {
                    // A magic shot takes 10 health through a 44×22 box and is used up.
                    if (shotX[shot] != -100 && rectsOverlap(left, top, right, bottom, shotX[shot], shotY[shot], shotX[shot] + 44, shotY[shot] + 22)) {
                        enemyHealth[index] -= 10;
                        if (enemyHealth[index] <= 0) {
                            if (bossSpawned) {
                                onEnemyKilled();
                                explosionX = enemyX[index];
                                explosionY = enemyY[index];
                                explosionActive = true;
                            } else {
                                score += 5;
                            }

                            enemyKilled = true;
                            if (score >= scoreThreshold) {
                                upgradePending = 1;
                                scoreThreshold <<= 1;
                                upgradePoints += 5;
                            }
                        }

                        shotX[shot] = -100;
                        shotY[shot] = -100;
                    }
                }

                // A burning bat's flame, a 10×26 box below it, takes 1 dragon health per
                // overlapping frame.
                if (burning[index]) {
                    int fireLeft = enemyX[index] + 27;
                    int fireTop = enemyY[index] + 29;
                    int fireRight = fireLeft + 10;
                    int fireBottom = fireTop + 26;
                    if (rectsOverlap(fireLeft, fireTop, fireRight, fireBottom, dragonX + 25, dragonY, dragonX + 40, dragonY + 8) || rectsOverlap(fireLeft, fireTop, fireRight, fireBottom, dragonX, dragonY + 8, dragonX + 25, dragonY + 23) || rectsOverlap(fireLeft, fireTop, fireRight, fireBottom, dragonX + 40, dragonY + 8, dragonX + 65, dragonY + 23) || rectsOverlap(fireLeft, fireTop, fireRight, fireBottom, dragonX + 25, dragonY + 23, dragonX + 40, dragonY + 54)) {
                        --health;
                    }
                }

                // Kill clean-up: sound, the burst 15 pixels right of the enemy, and the slot
                // freed.
                if (enemyKilled) {
                    if (soundEnabled) sounds[2].play();

                    blowX = enemyX[index] + 15;
                    blowY = enemyY[index];
                    blowActive = true;
                    --enemyCount;
                    enemyX[index] = -100;
                    enemyY[index] = -100;
                    enemyKilled = false;
                }
            }
        }

        for (index = 0; index < enemyShotX.length; ++index) {
            if (enemyShotX[index] != -100) {
                left = enemyShotX[index];
                top = enemyShotY[index];
                // Shot boxes follow the sprite sizes; kinds without a size collapse to a single
                // point.
                if (enemyShotType[index] == 1) {
                    right = left + 14;
                    bottom = top + 15;
                } else if (enemyShotType[index] == 2) {
                    right = left + 19;
                    bottom = top + 17;
                } else if (enemyShotType[index] == 3) {
                    right = left + 11;
                    bottom = top + 11;
                } else if (enemyShotType[index] == 4) {
                    right = left + 4;
                    bottom = top + 18;
                } else if (enemyShotType[index] == 5) {
                    right = left + 25;
                    bottom = top + 32;
                } else if (enemyShotType[index] == 6) {
                    right = left + 6;
                    bottom = top + 25;
                } else if (enemyShotType[index] == 7) {
                    right = left + 34;
                    bottom = top + 19;
                } else {
                    right = left;
                    bottom = top;
                }

                // A hit costs 4 health and removes the shot, and reaching 0 sets gameOver
                // directly; a villager shot only hurts once its counter reaches 15.
                if ((rectsOverlap(left, top, right, bottom, dragonX + 25, dragonY, dragonX + 40, dragonY + 8) || rectsOverlap(left, top, right, bottom, dragonX, dragonY + 8, dragonX + 25, dragonY + 23) || rectsOverlap(left, top, right, bottom, dragonX + 40, dragonY + 8, dragonX + 65, dragonY + 23) || rectsOverlap(left, top, right, bottom, dragonX + 25, dragonY + 23, dragonX + 40, dragonY + 54)) && !gameOver && (enemyShotType[index] != 3 || fireFrameCount[index] >= 15)) {
                    if (enemyShotType[index] == 3) fireFrameCount[index] = 0;

                    if (health - 4 <= 0) {
                        health = 0;
                        gameOver = true;
                    } else {
                        health -= 4;
                    }

                    enemyShotX[index] = -100;
                    enemyShotY[index] = -100;
                }
            }
        }

    }

    /**
     * Handles a kill during a wave: 50 points and a save each time. When it is the last enemy,
     * shots clear, the level ends, the map state resets and the rider sheets go; after level 5 or
     * 10 the world advances, and the last boss of level 10 in the second world opens the win
     * screen. From the second world on, its sheets are reloaded here.
     */
    private void onEnemyKilled() {
        //
        // Called when a boss or rider is killed; handles level progression.
        //
        if (worldIndex == 1 && levelNumber == 10 && enemyCount == 1) {
            screenState = 9;
        }
        // enemyCount still includes this enemy, because checkCollisions decrements it only after
        // this call.
        if (enemyCount == 1) {
            clearShots();
            levelEnding = true;
            bossSpawned = false;
            mapLoaded = false;
            if (levelNumber == 5 || levelNumber == 10) {
                ++worldIndex;
            }
            riderImage = null;
            riderWings = null;
        }
        score += 50;
        saveSettings();
        System.gc();
        if (worldIndex >= 1) {
            birdImage = null;
            batImage = null;
            demonImage = null;
            bat2Image = null;
            meduzaImage = null;
            tileImage = null;
            batFire = null;
            System.gc();
            secondLevelFire = loadImage("/secondLevFire.png");
            tileImage = loadImage("/tiles40Second.png");
            demonImage = loadImage("/demon_anim.png");
            bat2Image = loadImage("/bat2_anim1.png");
            meduzaImage = loadImage("/meduza_anim1.png");
        }
    }

    /**
     * Stops movement and holds the death pose until deathTimer passes 5, then records the score,
     * clears enemies, enemy shots and the bonus, and marks the player dead; setting mapLoaded
     * stops the scroll.
     */
    private void startDeathSequence() {
        //
        // Death sequence: halt movement, then record the score and clear the field.
        //
        moveState = 0;
        dying = true;
        if (deathTimer > 5) {
            insertScore();
            dying = false;
            for (int i = 0; i < enemyX.length; ++i) {
                enemyX[i] = -100;
                enemyY[i] = -100;
            }
            enemyCount = 0;
            for (int i = 0; i < enemyShotX.length; ++i) {
                enemyShotX[i] = -100;
                enemyShotY[i] = -100;
            }
            bonusX = -100;
            bonusY = -100;
            dead = true;
            mapLoaded = true;
            maxMenuIndex = 6;
        }
    }

    /**
     * Triggers game over once health is used up: death sound, breath off and scrolling stopped.
     */
    private void checkGameOver() {
        //
        // Check health for death/game over conditions.
        //
        if (health <= 0) {
            if (soundEnabled) sounds[3].play();
            gameOver = true;
            fireActive = false;
            mapLoaded = true;
        }
    }

    /**
     * Starts a fresh game: deletes the saved Settings store, frees every actor slot and restores
     * stats, upgrades and level counters to their defaults. maxHealth and health come from
     * startHealth, which carries the chosen difficulty.
     */
    public final void resetGame() {
        try {
            if (recordStoreExists("Settings")) {
                RecordStore.deleteRecordStore("Settings");
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }

        int i;
        for (i = 0; i < enemyX.length; ++i) {
            if (enemyX[i] != -100) {
                enemyX[i] = -100;
                enemyY[i] = -100;
            }
        }

        hitFlash[0] = false;
        hitFlash[1] = false;
        hitFlashTimer[0] = 0;
        hitFlashTimer[1] = 0;
        for (i = 0; i < enemyShotX.length; ++i) {
            if (enemyShotX[i] != -100) {
                enemyShotX[i] = -100;
                enemyShotY[i] = -100;
            }
            fireFrameCount[i] = 0;
        }

        bonusX = -100;
        bonusY = -100;
        for (i = 0; i < villagerX.length; ++i) {
            villagerX[i] = -100;
            fireFrameCount[i] = 0;
        }

        for (i = 0; i < upgradeLevels.length; ++i) {
            upgradeLevels[i] = 0;
        }

        for (i = 0; i < cloudX.length; ++i) {
            cloudX[i] = -100;
        }

        cloudCount = 0;
        bonusX = -100;
        bonusY = -100;
        bossSpawned = false;
        upgradePoints = 0;
        tileIndex = 0;
        levelEnding = false;
        deathTimer = 0;
        dying = false;
        enemyCount = 0;
        maxHealth = startHealth;
        health = startHealth;
        score = 0;
        fireCap = 70;
        magicCap = 70;
        fireBar = fireCap;
        magicBar = magicCap;
        fireActive = false;
        upgradePending = 0;
        scoreThreshold = 100;
        fireRegen = 1;
        magicRegen = 1;
        speedStep = 1;
        upgradeLevel = 0;
        worldIndex = 0;
        levelNumber = 0;
        mapLoaded = false;
        dead = false;
        gameOver = false;
        dragonX = centerX - 20;
        dragonY = screenHeight - 28 - 20;
    }

    /**
     * Draws the upgrade shop over the frozen game view: a bordered black box, the remaining
     * points, the four stat names with the selected one in green, and up to four pips per stat.
     */
    public final void advanceLevelMenu(Graphics g) {
        fillColorRect(g, 2960674, 34, 50, 1, 110);
        fillColorRect(g, 2960674, screenWidth - 38 + 3, 50, 1, 110);
        fillColorRect(g, 8289886, 35, 50, 1, 110);
        fillColorRect(g, 8289886, screenWidth - 38 + 2, 50, 1, 110);
        fillColorRect(g, 12303243, 36, 50, 1, 110);
        fillColorRect(g, 12303243, screenWidth - 38 + 1, 50, 1, 110);
        fillColorRect(g, 3819310, 37, 50, 1, 110);
        fillColorRect(g, 3819310, screenWidth - 38, 50, 1, 110);
        fillColorRect(g, 2960674, 38, 50, 100, 1);
        fillColorRect(g, 2960674, 38, screenHeight - 50 - 16 + 4, 100, 1);
        fillColorRect(g, 8289886, 38, 51, 100, 1);
        fillColorRect(g, 8289886, 38, screenHeight - 50 - 16 + 3, 100, 1);
        fillColorRect(g, 12303243, 38, 52, 100, 1);
        fillColorRect(g, 12303243, 38, screenHeight - 50 - 16 + 2, 100, 1);
        fillColorRect(g, 3819310, 38, 53, 100, 1);
        fillColorRect(g, 3819310, 38, screenHeight - 50 - 16 + 1, 100, 1);
        fillColorRect(g, 5465919, 38, 54, 100, 1);
        fillColorRect(g, 5465919, 38, screenHeight - 50 - 16, 100, 1);
        g.setColor(0);
        g.fillRect(38, 54, 100, 100);
        g.setColor(255, 255, 255);
        g.setFont(smallFont);
        g.drawString(new StringBuffer().append("Next Level ").append(upgradePoints).toString(), centerX, 62 + 3, Graphics.HCENTER | Graphics.TOP);
        g.setColor(0, 255, 0);
        switch (shopSelection) {
            case 1:
                g.drawString("Health ", 40, 85, Graphics.LEFT | Graphics.TOP);
                g.setColor(255, 255, 255);
                g.drawString("Speed ", 40, 95, Graphics.LEFT | Graphics.TOP);
                g.drawString("Magic ", 40, 105, Graphics.LEFT | Graphics.TOP);
                g.drawString("Fire ", 40, 115, Graphics.LEFT | Graphics.TOP);
                break;
            case 2:
                g.drawString("Speed ", 40, 95, Graphics.LEFT | Graphics.TOP);
                g.setColor(255, 255, 255);
                g.drawString("Health ", 40, 85, Graphics.LEFT | Graphics.TOP);
                g.drawString("Magic ", 40, 105, Graphics.LEFT | Graphics.TOP);
                g.drawString("Fire ", 40, 115, Graphics.LEFT | Graphics.TOP);
                break;
            case 3:
                g.drawString("Magic ", 40, 105, Graphics.LEFT | Graphics.TOP);
                g.setColor(255, 255, 255);
                g.drawString("Health ", 40, 85, Graphics.LEFT | Graphics.TOP);
                g.drawString("Speed ", 40, 95, Graphics.LEFT | Graphics.TOP);
                g.drawString("Fire ", 40, 115, Graphics.LEFT | Graphics.TOP);
                break;
            case 4:
                g.drawString("Fire ", 40, 115, Graphics.LEFT | Graphics.TOP);
                g.setColor(255, 255, 255);
                g.drawString("Health ", 40, 85, Graphics.LEFT | Graphics.TOP);
                g.drawString("Speed ", 40, 95, Graphics.LEFT | Graphics.TOP);
                g.drawString("Magic ", 40, 105, Graphics.LEFT | Graphics.TOP);
        }

        g.setColor(255, 255, 255);
        g.drawRect(64 + 34, 40 + 44, 20, 8);
        g.drawRect(64 + 34, 40 + 54, 20, 8);
        g.drawRect(64 + 34, 40 + 64, 20, 8);
        g.drawRect(64 + 34, 40 + 74, 20, 8);

        // Pips sit at x 100, 105, 110 and 115 in rows 10 pixels apart from y 85, one per level
        // bought.
        for (int row = 0; row < upgradeLevels.length; ++row) {
            switch (upgradeLevels[row]) {
                case 1:
                    g.setColor(255, 234, 0);
                    g.fillRect(100, 45 + 10 * row + 40, 3, 7);
                    break;
                case 2:
                    g.setColor(255, 234, 0);
                    g.fillRect(100, 45 + 10 * row + 40, 3, 7);
                    g.setColor(255, 150, 0);
                    g.fillRect(105, 45 + 10 * row + 40, 3, 7);
                    break;
                case 3:
                    g.setColor(255, 234, 0);
                    g.fillRect(100, 45 + 10 * row + 40, 3, 7);
                    g.setColor(255, 150, 0);
                    g.fillRect(105, 45 + 10 * row + 40, 3, 7);
                    g.setColor(255, 150, 0);
                    g.fillRect(110, 45 + 10 * row + 40, 3, 7);
                    break;
                case 4:
                    g.setColor(255, 234, 0);
                    g.fillRect(100, 45 + 10 * row + 40, 3, 7);
                    g.setColor(255, 150, 0);
                    g.fillRect(105, 45 + 10 * row + 40, 3, 7);
                    g.setColor(255, 150, 0);
                    g.fillRect(110, 45 + 10 * row + 40, 3, 7);
                    g.setColor(255, 54, 0);
                    g.fillRect(115, 45 + 10 * row + 40, 3, 7);
            }
        }

        g.setColor(0, 255, 0);
        g.drawString("->", 120 + 8, 88 + 57, Graphics.LEFT | Graphics.TOP);
        g.drawString("<-", 38, 88 + 57, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Appends one tile-frame reference at tileIndex; callers keep the total within 1680.
     */
    public final void addTile(byte[] frame) {
        tileMap[tileIndex] = frame;
        ++tileIndex;
    }

    /**
     * Fills the map row by row, 140 rows of 12, so generation order is also scroll order. Clearing
     * levelLoading at the end is what lets drawFrame leave the loading screen.
     */
    public final void buildTileMap() {
        tileIndex = 0;
        for (int j = 0; j < 140; ++j)
            for (int i = 0; i < 12; ++i) generateTile(i, j);
        tileIndex = 0;
        levelLoading = false;
    }

    /**
     * Paints the first 15 map rows into bufferGraphics from row 14 at the bottom up to row 0,
     * adding villagers on marked tiles, and leaves tileIndex at 180 so updateFrame continues with
     * the row above.
     */
    public final void redrawTileMap() {
        tileIndex = 0;

        for (int row = 14; row >= 0; --row) {
            for (int column = 0; column < 12; ++column) {
                if (tileMap[tileIndex] == tileFrames[5] || tileMap[tileIndex] == tileFrames[10] || tileMap[tileIndex] == tileFrames[16] || tileMap[tileIndex] == tileFrames[20]) spawnVillager(column, row);

                drawSpriteBytes(bufferGraphics, tileImage, tileMap[tileIndex++], column << 4, row << 4, Graphics.TOP | Graphics.LEFT);
            }
        }

    }

    /**
     * Run after every tile, so when a cell is generated tileSeq holds the previous row's states
     * for this column and those to its right, and current-row states for columns already done.
     */
    private static final void syncTileSeq() {
        System.arraycopy(tileSeqNext, 0, tileSeq, 0, tileSeq.length);
    }

    /**
     * Adds a villager for the tile at column and row with a random base frame 0, 3, 6 or 9 and a
     * random type 0 to 2, placed 5 pixels right of and 5 pixels above the tile's corner. When all
     * ten slots are in use nothing is added.
     */
    private final void spawnVillager(int column, int row) {
        int roll = randomRange(0, 3);
        int frame = 0;
        switch (roll) {
            case 0:
                frame = 0;
                break;
            case 1:
                frame = 3;
                break;
            case 2:
                frame = 6;
                break;
            case 3:
                frame = 9;
        }

        int type = randomRange(0, 2);

        for (int slot = 0; slot < villagerX.length; ++slot) {
            if (villagerX[slot] == -100) {
                villagerX[slot] = (short) ((column << 4) + 5);
                villagerY[slot] = (short) ((row << 4) - 5);
                villagerFrame[slot] = (short) frame;
                villagerType[slot] = (short) type;
                return;
            }
        }

    }

    /**
     * Draws one frame of a sheet: the anchor is applied to the frame size, the clip narrowed to
     * the frame rectangle, and the whole sheet drawn shifted by the frame's x and y. batFrames[1]
     * = {0, 25, 27, 25} at (50, 60) clips to 50, 60, 27, 25 and draws the sheet at (50, 35). The
     * clip is reset to the screen afterwards.
     */
    private static void drawSprite(Graphics graphics, Image image, int[] frame, int x, int y, int align) {
        if (image == null) {
            return;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight + 16);
        x += alignOffsetX(frame[2], align);
        y += alignOffsetY(frame[3], align);
        graphics.clipRect(x, y, frame[2], frame[3]);
        if ((graphics.getClipWidth() | graphics.getClipWidth()) > 0) {
            graphics.drawImage(image, x - frame[0], y - frame[1], Graphics.LEFT | Graphics.TOP);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Mirrored variant: draws the whole sheet flipped through DirectGraphics inside the frame
     * rectangle, ignores align, and leaves the clip narrowed, so callers reset it.
     */
    private static void drawSpriteDirect(Graphics graphics, DirectGraphics directGraphics, Image image, int[] frame, int x, int y, int align) {
        if (image == null) {
            return;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight + 16);
        graphics.clipRect(x, y, frame[2], frame[3]);
        if ((graphics.getClipWidth() | graphics.getClipWidth()) > 0) {
            directGraphics.drawImage(image, x - frame[0], y - frame[1], Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
        }
    }

    /**
     * Byte-frame variant for tiles and villagers; its base clip includes the 16-pixel margin
     * because it also draws into the back buffers. The narrowed clip is left in place.
     */
    private static void drawSpriteBytes(Graphics graphics, Image image, byte[] frame, int x, int y, int align) {
        if (image == null) {
            return;
        }
        graphics.setClip(0, 0, screenWidth + 16, screenHeight + 16);
        x += alignOffsetX(frame[2], align);
        y += alignOffsetY(frame[3], align);
        graphics.clipRect(x, y, frame[2], frame[3]);
        if ((graphics.getClipWidth() | graphics.getClipWidth()) > 0) {
            graphics.drawImage(image, x - frame[0], y - frame[1], Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * HCENTER shifts left by half the width, RIGHT by the full width, otherwise 0; width 27
     * centred gives -13.
     */
    private static int alignOffsetX(int width, int align) {
        if ((align & Graphics.HCENTER) == Graphics.HCENTER) {
            return -(width >>> 1);
        } else {
            return (align & Graphics.RIGHT) == Graphics.RIGHT ? -width : 0;
        }
    }

    /**
     * Vertical counterpart using VCENTER and BOTTOM.
     */
    private static int alignOffsetY(int height, int align) {
        if ((align & Graphics.VCENTER) == Graphics.VCENTER) {
            return -(height >>> 1);
        } else {
            return (align & Graphics.BOTTOM) == Graphics.BOTTOM ? -height : 0;
        }
    }

    /**
     * Replaces the Sound store with a new one holding a single record with the sound flag;
     * deleting first makes that record's id 1, the id loadSound reads.
     */
    public final void saveSound() {
        try {
            try {
                if (recordStoreExists("Sound")) {
                    RecordStore.deleteRecordStore("Sound");
                }
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }

            RecordStore store = RecordStore.openRecordStore("Sound", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(20);
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(soundEnabled);
            byte[] record = bytes.toByteArray();
            store.addRecord(record, 0, bytes.size());
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Rewrites the Score store as one record of eight name and score pairs, in the order loadScore
     * reads them back.
     */
    public final void saveScore() {
        try {
            try {
                if (recordStoreExists("Score")) {
                    RecordStore.deleteRecordStore("Score");
                }
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }

            RecordStore store = RecordStore.openRecordStore("Score", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(20);
            DataOutputStream out = new DataOutputStream(bytes);

            for (int i = 0; i < highScores.length; ++i) {
                out.writeUTF(playerNames[i]);
                out.writeInt(highScores[i]);
            }

            byte[] record = bytes.toByteArray();
            store.addRecord(record, 0, bytes.size());
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //
    // Sound settings
    //
    private final void loadSound() {
        // Reads the sound flag from record 1 when the store exists; on any failure the store is
        // closed and the current flag kept.
        RecordStore store = null;

        try {
            if (recordStoreExists("Sound")) {
                store = RecordStore.openRecordStore("Sound", false);
                ByteArrayInputStream bytes = new ByteArrayInputStream(store.getRecord(1));
                DataInputStream in = new DataInputStream(bytes);
                soundEnabled = in.readBoolean();
                store.closeRecordStore();
            }
        } catch (Exception e) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException ignored) {
            }

            e.printStackTrace();
        }

    }

    private final void loadScore() {
        //
        // Score settings
        //
        RecordStore recordStore = null;
        // Reads the eight pairs back in table order; a failure part way leaves earlier entries
        // replaced and the rest unchanged.
        try {
            if (recordStoreExists("Score")) {
                recordStore = RecordStore.openRecordStore("Score", false);
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(recordStore.getRecord(1));
                DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                for (int index = 0; index < highScores.length; ++index) {
                    playerNames[index] = dataInputStream.readUTF();
                    highScores[index] = dataInputStream.readInt();
                }
                recordStore.closeRecordStore();
            }
        } catch (Exception exception) {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (RecordStoreException ignored) {
            }
            exception.printStackTrace();
        }
    }

    //
    // General settings
    //
    public final void saveSettings() {
        // Saves the stats as one record in the fixed order loadSettings reads: ten ints, the sound
        // flag, the level number and the four upgrade bytes. Current health, upgrade points and
        // map position are not stored.
        try {
            try {
                if (recordStoreExists("Settings")) {
                    RecordStore.deleteRecordStore("Settings");
                }
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }

            RecordStore store = RecordStore.openRecordStore("Settings", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(20);
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(maxHealth);
            out.writeInt(fireCap);
            out.writeInt(magicCap);
            out.writeInt(upgradeLevel);
            out.writeInt(fireRegen);
            out.writeInt(magicRegen);
            out.writeInt(speedStep);
            out.writeInt(score);
            out.writeInt(scoreThreshold);
            out.writeInt(worldIndex);
            out.writeBoolean(soundEnabled);
            out.writeInt(levelNumber);

            for (int i = 0; i < upgradeLevels.length; ++i) {
                out.writeByte(upgradeLevels[i]);
            }

            byte[] record = bytes.toByteArray();
            store.addRecord(record, 0, bytes.size());
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private final void loadSettings() {
        RecordStore store = null;

        try {
            // Must read fields in exactly saveSettings' order; without the store the field
            // defaults stay.
            if (recordStoreExists("Settings")) {
                store = RecordStore.openRecordStore("Settings", false);
                ByteArrayInputStream bytes = new ByteArrayInputStream(store.getRecord(1));
                DataInputStream in = new DataInputStream(bytes);
                maxHealth = in.readInt();
                fireCap = in.readInt();
                magicCap = in.readInt();
                upgradeLevel = in.readInt();
                fireRegen = in.readInt();
                magicRegen = in.readInt();
                speedStep = in.readInt();
                score = in.readInt();
                scoreThreshold = in.readInt();
                worldIndex = in.readInt();
                soundEnabled = in.readBoolean();
                levelNumber = in.readInt();

                for (int i = 0; i < upgradeLevels.length; ++i) {
                    upgradeLevels[i] = in.readByte();
                }

                store.closeRecordStore();
            }

        } catch (Exception e) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException ignored) {
            }

            e.printStackTrace();
        }
    }

    /**
     * Opens the store without creating it, which throws when it is absent; any failure counts as
     * absent.
     */
    public static final boolean recordStoreExists(String name) {
        try {
            RecordStore.openRecordStore(name, false).closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    //
    // Tile generation system (sequence selection logic)
    //
    public final void generateTile(int column, int row) {
        // Picks the tile for one cell. tileSeq[column] is the state left by the cell above, and
        // certain states force a fixed follow-up tile and next state, continuing a piece downward.
        // Otherwise the cell to the left gets the same chance through generateNextTile; column 0
        // has no left neighbour and takes a random frame from 42 to 45, or 1 time in 11 from 42 to
        // 63.
        switch (tileSeq[column]) {
            case 2:
                addTile(tileFrames[6]);
                tileSeqNext[column] = 24;
                break;
            case 3:
                addTile(tileFrames[12]);
                tileSeqNext[column] = 32;
                break;
            case 4:
                addTile(tileFrames[21]);
                tileSeqNext[column] = 17;
                break;
            case 5:
                addTile(tileFrames[25]);
                tileSeqNext[column] = 28;
                break;
            case 6:
                addTile(tileFrames[17]);
                tileSeqNext[column] = 36;
                break;
            case 9:
                addTile(tileFrames[34]);
                tileSeqNext[column] = 19;
                break;
            case 10:
                addTile(tileFrames[38]);
                tileSeqNext[column] = 21;
                break;
            case 11:
                addTile(tileFrames[30]);
                tileSeqNext[column] = 38;
                break;
            case 12:
                addTile(tileFrames[28]);
                tileSeqNext[column] = 39;
                break;
            case 16:
                addTile(tileFrames[22]);
                tileSeqNext[column] = 18;
                break;
            case 22:
                addTile(tileFrames[7]);
                tileSeqNext[column] = 25;
                break;
            case 23:
                addTile(tileFrames[8]);
                tileSeqNext[column] = 26;
                break;
            case 27:
                addTile(tileFrames[26]);
                tileSeqNext[column] = 29;
                break;
            case 30:
                addTile(tileFrames[13]);
                tileSeqNext[column] = 33;
                break;
            case 31:
                addTile(tileFrames[14]);
                tileSeqNext[column] = 34;
                break;
            case 35:
                addTile(tileFrames[18]);
                tileSeqNext[column] = 37;
                break;
            default:
                if (column > 0) generateNextTile(column, row);
                else {
                    int frame;
                    if (randomRange(0, 10) == 10) frame = randomRange(42, 63);
                    else frame = randomRange(42, 45);

                    addTile(tileFrames[frame]);
                    tileSeqNext[column] = 13;
                }
                break;
        }

        syncTileSeq();
    }

    public final void generateNextTile(int column, int row) {
        // Continues a piece sideways from the state just written for the cell to the left; any
        // other state leads to a fresh choice.
        switch (tileSeqNext[column - 1]) {
            case 0:
                addTile(tileFrames[1]);
                tileSeqNext[column] = 14;
                break;
            case 1:
                addTile(tileFrames[40]);
                tileSeqNext[column] = 41;
                break;
            case 2:
                addTile(tileFrames[4]);
                tileSeqNext[column] = 22;
                break;
            case 3:
                addTile(tileFrames[10]);
                tileSeqNext[column] = 30;
                break;
            case 4:
                addTile(tileFrames[20]);
                tileSeqNext[column] = 16;
                break;
            case 5:
                addTile(tileFrames[24]);
                tileSeqNext[column] = 27;
                break;
            case 6:
                addTile(tileFrames[16]);
                tileSeqNext[column] = 35;
                break;
            case 7:
                addTile(tileFrames[32]);
                tileSeqNext[column] = 40;
                break;
            case 8:
                addTile(tileFrames[36]);
                tileSeqNext[column] = 20;
                break;
            case 14:
                addTile(tileFrames[2]);
                tileSeqNext[column] = 15;
                break;
            case 17:
                addTile(tileFrames[22]);
                tileSeqNext[column] = 18;
                break;
            case 22:
                addTile(tileFrames[5]);
                tileSeqNext[column] = 23;
                break;
            case 24:
                addTile(tileFrames[7]);
                tileSeqNext[column] = 25;
                break;
            case 25:
                addTile(tileFrames[8]);
                tileSeqNext[column] = 24;
                break;
            case 28:
                addTile(tileFrames[26]);
                tileSeqNext[column] = 29;
                break;
            case 30:
                addTile(tileFrames[11]);
                tileSeqNext[column] = 31;
                break;
            case 32:
                addTile(tileFrames[13]);
                tileSeqNext[column] = 33;
                break;
            case 33:
                addTile(tileFrames[14]);
                tileSeqNext[column] = 34;
                break;
            case 36:
                addTile(tileFrames[18]);
                tileSeqNext[column] = 37;
                break;
            case 41:
                addTile(tileFrames[41]);
                tileSeqNext[column] = 42;
                break;
            default:
                generateTileFallback(column, row);
                break;
        }

    }

    /**
     * Chooses a fresh tile. If the cell above and to the right is in state 2 to 6 or 9 to 12, this
     * cell 1 time in 10 takes a state from 9 to 13 and otherwise a random frame from 42 to 63.
     * Otherwise a kind from 0 to 13 is drawn, but about 94 percent of the time a plain frame is
     * placed instead, since both 1-in-31 rolls must miss.
     */
    private void generateTileFallback(int column, int row) {
        switch (tileSeq[column + 1]) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 9:
            case 10:
            case 11:
            case 12:
                int choice;
                if (randomRange(1, 10) == 1) choice = randomRange(9, 13);
                else choice = 13;

                switch (choice) {
                    case 9:
                        addTile(tileFrames[33]);
                        tileSeqNext[column] = 9;
                        break;
                    case 10:
                        addTile(tileFrames[37]);
                        tileSeqNext[column] = 10;
                        break;
                    case 11:
                        addTile(tileFrames[29]);
                        tileSeqNext[column] = 11;
                        break;
                    case 12:
                        addTile(tileFrames[27]);
                        tileSeqNext[column] = 12;
                        break;
                    case 13:
                        int frame = randomRange(42, 63);
                        addTile(tileFrames[frame]);
                        tileSeqNext[column] = 13;
                }
                break;
            default:
                int kind = randomRange(0, 13);
                // Kinds 0 to 3 are redrawn from 4 to 13 when the cell two columns right in the
                // previous row is in state 2 to 6 or 9 to 12.
                if ((kind == 0 || kind == 2 || kind == 1 || kind == 3) && (tileSeq[column + 2] >= 2 && tileSeq[column + 2] <= 6 || tileSeq[column + 2] >= 9 && tileSeq[column + 2] <= 12))
                    kind = randomRange(4, 13);

                // Most of the time a plain ground tile is placed
                if (randomRange(0, 30) != 30 && randomRange(0, 30) != 15) {
                    int plainFrame;
                    // Plain placement: 1 time in 11 any frame from 42 to 63, otherwise 42 to 45,
                    // with state 13.
                    if (randomRange(0, 10) == 10) plainFrame = randomRange(42, 63);
                    else plainFrame = randomRange(42, 45);

                    addTile(tileFrames[plainFrame]);
                    tileSeqNext[column] = 13;
                    return;
                }

                switch (kind) {
                    case 0:
                        addTile(tileFrames[0]);
                        tileSeqNext[column] = 0;
                        break;
                    case 1:
                        addTile(tileFrames[39]);
                        tileSeqNext[column] = 1;
                        break;
                    case 2:
                        addTile(tileFrames[3]);
                        tileSeqNext[column] = 2;
                        break;
                    case 3:
                        addTile(tileFrames[9]);
                        tileSeqNext[column] = 3;
                        break;
                    case 4:
                        addTile(tileFrames[19]);
                        tileSeqNext[column] = 4;
                        break;
                    case 5:
                        addTile(tileFrames[23]);
                        tileSeqNext[column] = 5;
                        break;
                    case 6:
                        addTile(tileFrames[15]);
                        tileSeqNext[column] = 6;
                        break;
                    case 7:
                        addTile(tileFrames[31]);
                        tileSeqNext[column] = 7;
                        break;
                    case 8:
                        addTile(tileFrames[35]);
                        tileSeqNext[column] = 8;
                        break;
                    case 9:
                        addTile(tileFrames[33]);
                        tileSeqNext[column] = 9;
                        break;
                    case 10:
                        addTile(tileFrames[37]);
                        tileSeqNext[column] = 10;
                        break;
                    case 11:
                        addTile(tileFrames[29]);
                        tileSeqNext[column] = 11;
                        break;
                    case 12:
                        addTile(tileFrames[27]);
                        tileSeqNext[column] = 12;
                        break;
                    case 13:
                        int rareFrame = randomRange(42, 63);
                        addTile(tileFrames[rareFrame]);
                        tileSeqNext[column] = 13;
                }
        }

    }

    /**
     * Runs each frame of a level ending: the dragon climbs 2 pixels per frame and, once above -50,
     * the level counter rises, both bars refill, the game is saved and the banner and loading
     * phase begin. From dragonY 170 this takes about 111 frames.
     */
    private void advanceLevel() {
        fireActive = false;
        dragonY -= 2;
        if (dragonY < -50) {
            ++levelNumber;
            fireBar = fireCap;
            magicBar = magicCap;
            saveSettings();
            showingBanner = true;
            levelEnding = false;
            bannerTimer = 0;
            levelLoading = true;
            midlet.startWorker();
        }
    }

    /**
     * Slots played elsewhere in this class: 0 breath, 1 magic, 2 kill, 3 death, 4 splash music, 6
     * bonus.
     */
    private void loadSounds() {
        sounds[0] = new SoundPlayer("/fire.amr");
        sounds[1] = new SoundPlayer("/magic4-ob.amr");
        sounds[2] = new SoundPlayer("/smert3-ob.amr");
        sounds[3] = new SoundPlayer("/SMERT DRAG POLY.mid");
        sounds[4] = new SoundPlayer("/5dragon-poly.mid");
        sounds[6] = new SoundPlayer("/BONUS POLY.mid");
    }

    /**
     * Advances the splash: the first logo waits while splashFade drops by splashFade / 45 + 3 per
     * frame (176, 170, 164, ...) and then holds 3 seconds; the second logo, with the splash music,
     * waits while splashOffset drops the same way from 220, holds 3 seconds, and then the menu
     * opens and the logos are freed.
     */
    private void updateSplash() {
        switch (splashState) {
            case 0:
                // Count down before holding the first logo
                if (splashFade > 0) {
                    splashFade -= (splashFade / 45) + 3;
                    if (splashFade < 0) splashFade = 0;
                } else {
                    splashState = 1;
                    splashStartTime = System.currentTimeMillis();
                }
                break;
            case 1:
                // Hold the first logo, then switch to the second one
                if (System.currentTimeMillis() - splashStartTime > 3000L) {
                    currentSplash = probaLogo;
                    splashFade = 0;
                    splashOffset = screenHeight;
                    splashState = 2;
                    if (soundEnabled) sounds[4].play();
                }
                break;
            case 2:
                // Count down before holding the second logo
                if (splashOffset > 0) {
                    splashOffset -= (splashOffset / 45) + 3;
                    if (splashOffset < 0) {
                        splashOffset = 0;
                    }
                } else {
                    splashState = 3;
                    splashStartTime = System.currentTimeMillis();
                }
                break;
            case 3:
                // Hold the second logo, then go to the main menu
                if (System.currentTimeMillis() - splashStartTime > 3000L) {
                    screenState = 1;
                    currentSplash = null;
                    logo = null;
                    probaLogo = null;
                    System.gc();
                }
                break;
        }
    }

    /**
     * Draws the current logo at the origin; in the first phase the screen is filled first.
     */
    private void drawSplash(Graphics g) {
        if (currentSplash == null) return;
        if (splashState == 0) {
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(currentSplash, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Soft-key labels at the bottom corners of the name entry screen, Done on the left and Delete
     * on the right.
     */
    private static void drawLeftLabel(String text, Graphics g) {
        g.setFont(smallBoldFont);
        g.setColor(12303243);
        g.drawString(text, 5, screenHeight - 15, Graphics.TOP | Graphics.LEFT);
    }

    private static void drawRightLabel(String text, Graphics g) {
        g.setFont(smallBoldFont);
        g.setColor(12303243);
        g.drawString(text, screenWidth - 35 - 5, screenHeight - 15, Graphics.TOP | Graphics.LEFT);
    }

    private static void drawText(String text, Graphics g, int x, int y, int anchor, int color) {
        g.setColor(color);
        g.setFont(smallBoldFont);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Multi-tap name entry, active only in state 10. Keys -7 and -8 delete the last committed
     * letter; -6 and -5 commit the pending letter, store the name at highlightedScore, save the
     * table and return to the menu. Digit keys 2 to 9 pick letters from keypadLetters at index
     * keyCode - KEY_NUM0.
     */
    public final void handleKey(int keyCode) {
        if (keyBlocked)
            return;

        if (screenState == 10) {
            switch (keyCode) {
                case -8:
                case -7:
                    if (nameBuffer.length() > 0)
                        nameBuffer.deleteCharAt(nameBuffer.length() - 1);
                    break;
                case -6:
                case -5:
                    busy = true;
                    busyTimer = 0;
                    commitKeyPadChar();
                    playerNames[highlightedScore] = nameBuffer.toString();
                    saveScore();
                    nameBuffer.setLength(0);
                    screenState = 1;
                    releaseImages();
                    highlightedScore = -1;
                    maxMenuIndex = 6;
                    menuIndex = 1;
                    pausedFromMenu = false;
                    break;
            }

            if (nameBuffer.length() < 8) {
                if (keyCode >= KEY_NUM2 && keyCode <= KEY_NUM9) {
                    // A first press starts a pending letter at the key's first choice; pressing
                    // the same key again cycles, so 2 pressed twice gives B, and a different key
                    // commits the pending letter and starts a new one.
                    if (keyPadIndex == -1) {
                        int key = keyCode - KEY_NUM0;
                        int letterCount = keypadLetters[key].length();
                        if (letterCount > 0) {
                            keyPadIndex = key;
                            keyPadOffset = 0;
                            if (letterCount == 1) {
                                commitKeyPadChar();
                            }
                        } else {
                            commitKeyPadChar();
                        }
                    } else {
                        int key = keyCode - KEY_NUM0;
                        int letterCount = keypadLetters[key].length();
                        if (keyPadIndex == keyCode - KEY_NUM0) {
                            if (letterCount > 0) {
                                if (keyPadOffset == letterCount - 1) {
                                    keyPadOffset = 0;
                                } else {
                                    ++keyPadOffset;
                                }
                            }
                        } else {
                            commitKeyPadChar();
                            keyPadIndex = key;
                            keyPadOffset = 0;
                        }
                    }

                    // Each digit press restarts the commit timeout that drawNameEntry checks.
                    lastKeyTime = System.currentTimeMillis();
                }
            }
        }
    }

    /**
     * Same bordered frame as the main menu, drawn over the name entry screen.
     */
    private void drawMenuFrame(Graphics g) {
        g.drawImage(menuFace, -20, 0, 0);
        fillColorRect(g, 5465919, 0, 51, 1, screenHeight - 51);
        fillColorRect(g, 3819310, 1, 51, 1, screenHeight - 51);
        fillColorRect(g, 12303243, 2, 51, 1, screenHeight - 51);
        fillColorRect(g, 8289886, 3, 51, 1, screenHeight - 51);
        fillColorRect(g, 2960674, 4, 51, 1, screenHeight - 51);
        g.drawImage(menuFace, screenWidth - 20, 0, 0);
        fillColorRect(g, 2960674, screenWidth - 5, 51, 1, screenHeight - 51);
        fillColorRect(g, 8289886, screenWidth - 4, 51, 1, screenHeight - 51);
        fillColorRect(g, 12303243, screenWidth - 3, 51, 1, screenHeight - 51);
        fillColorRect(g, 3819310, screenWidth - 2, 51, 1, screenHeight - 51);
        fillColorRect(g, 5465919, screenWidth - 1, 51, 1, screenHeight - 51);
    }

    /**
     * Draws the screen for entering a player's name after a new high score.
     * Number keys cycle through their letters; the pending letter is committed
     * after a pause or when another key is pressed.
     */
    public final void drawNameEntry(Graphics g) {
        try {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            // The first paint only clears the screen and prepares nameDisplay, committing a
            // pending letter after 1 second.
            if (firstNameDraw) {
                try {
                    if (keyPadIndex != -1 && System.currentTimeMillis() - lastKeyTime > 1000L)
                        commitKeyPadChar();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }

                nameDisplay.setLength(0);
                nameDisplay.append(nameBuffer);

                try {
                    if (keyPadIndex != -1)
                        nameDisplay.append(keypadLetters[keyPadIndex].charAt(keyPadOffset));
                } catch (Exception exception) {
                    exception.printStackTrace();
                }

                firstNameDraw = false;
            } else {
                g.setFont(smallBoldFont);
                drawLeftLabel("Done", g);
                drawRightLabel("Delete", g);

                if (nameLabel != null) {
                    g.setFont(smallFont);
                    drawText(nameLabel, g, centerX, 34, Graphics.HCENTER | Graphics.BASELINE, 3819310);
                }

                // Input blocked earlier is released on the first full draw.
                if (keyBlocked) keyBlocked = false;

                drawMenuFrame(g);
                g.setFont(smallBoldFont);
                drawText("Your score is:", g, centerX, 24, Graphics.HCENTER | Graphics.BASELINE, 12303243);
                // Shows the score at the highlighted rank, so highlightedScore must be 0 or more
                // here; otherwise the surrounding try catches the failure.
                drawText(String.valueOf(highScores[highlightedScore]), g, centerX, 40, Graphics.HCENTER | Graphics.BASELINE, 12303243);
                drawText("Enter your name:", g, centerX, 50, Graphics.HCENTER | Graphics.BASELINE, 12303243);
                g.setColor(8289886);
                g.fillRect(15, 67, screenWidth - 30, 14);
                g.setColor(12303243);
                g.drawRect(12, 64, screenWidth - 26 + 1, 19);
                g.setFont(smallBoldFont);

                // Later paints commit a pending letter 500 ms after the last digit press.
                try {
                    if (keyPadIndex != -1 && System.currentTimeMillis() - lastKeyTime > 500L)
                        commitKeyPadChar();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }

                // The displayed text is the committed letters followed by the pending one.
                nameDisplay.setLength(0);
                nameDisplay.append(nameBuffer);

                try {
                    if (keyPadIndex != -1)
                        nameDisplay.append(keypadLetters[keyPadIndex].charAt(keyPadOffset));
                } catch (Exception exception) {
                    exception.printStackTrace();
                }

                drawText(nameDisplay.toString(), g, 18, 67, Graphics.LEFT | Graphics.TOP, 3819310);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Appends the pending letter when the name has room, and clears the pending state either way.
     */
    private void commitKeyPadChar() {
        if (keyPadIndex != -1) {
            if (nameBuffer.length() < 8) nameBuffer.append(keypadLetters[keyPadIndex].charAt(keyPadOffset));
            keyPadIndex = -1;
        }
    }
}
