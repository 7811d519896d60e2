/*
 * Runs a set of eight minigames plus a pause menu and a quit confirmation for a host GameCanvas,
 * which supplies images, sprites, sound players, the stage id and the frame loop. A scene is
 * requested with setNextScene, applied by enterScene (which calls that scene's start method once),
 * and then driven every frame by updateScene, paintScene, keyPressed and keyReleased. In the game
 * scene the stage code picks one mode, and each mode has its own start, update, paint and key
 * handlers. The modes reuse the same fields (objects, lanes, grid, brickW, timeOffset and others)
 * with different meanings, so only the mode that started can read them. Timing comes from the wall
 * clock measured from startTime. Pausing records pauseTime, and resumePause later shifts the
 * stored timestamps. Score, combo and gauge are shared through addScore, bumpCombo and addGauge.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scene codes, pause flag, hold and key flags and the centre point are static. Static code such as
 * setNextScene, clearKeyHeld and matchKeyUp can use them, and every GameScreen instance sees the
 * same values.
 */
public final class GameScreen
{
    /**
     * Scene codes are compared against nextScene and currentScene. Elsewhere currentScene is set
     * to -1 so that the next request runs its start method again, because enterScene does nothing
     * while the two match.
     */
    private static final int STATE_MENU = 12;
    private static final int STATE_GAME = 41;
    private static final int STATE_QUIT = 46;

    /**
     * Mode codes are compared against stage, which startGame copies from engine.stageId. Each code
     * selects one group of start, update, paint and key methods, and several arrays below change
     * meaning with it.
     */
    private static final int MODE_LANES = 30;
    private static final int MODE_STACK = 31;
    private static final int MODE_SCROLL = 32;
    private static final int MODE_CATCH = 33;
    private static final int MODE_DODGE = 34;
    private static final int MODE_CENTER = 35;
    private static final int MODE_CIRCLE = 36;
    private static final int MODE_RING = 37;

    public GameCanvas engine;
    public static int nextScene;
    public static int currentScene;
    /**
     * Set by beginPause and cleared by startGame. While it is set, updateGame returns at once, so
     * note and enemy positions stop advancing until resumePause shifts the timestamps.
     */
    private static boolean paused = false;
    /**
     * Left edge of column 0 in stacking mode. Column k starts at gridLeft + brickW * k, so with 22
     * and 17 the columns start at 22, 39, 56 and so on.
     */
    private int gridLeft;
    public byte stage;
    public Image[] bgImages;
    public Image[] sprites;
    public Image[] fxImages;
    public Image[] tileImages;
    public Image[] actorImages;
    /**
     * Counts game frames, wraps to 0 after 65534 and stops counting while paused or during game
     * over. The intro banners and sprite animation frames are timed from it.
     */
    private int stageFrame;
    /**
     * Reset to 0 by enterScene and counted by updateScene even during game over. The menu loading
     * steps, the game-over slide and several blink effects use it as a timer.
     */
    private int sceneFrame;
    private int menuCount;
    public int score;
    /**
     * Stacking mode uses 78 cells of {colour, x, y, flag}, indexed row * 6 + col with row 0 at the
     * bottom. The flag is 0 (settled), 1 (visited by fillCells) or 2 (just fell a row). Ring mode
     * replaces it with six markers of {colour, x, y, touched}.
     */
    private int[][] grid;
    /**
     * Last beat (or step) number processed. A new note is spawned only on the frame the computed
     * beat number first differs from this value, so beats skipped by a long frame spawn nothing.
     */
    private int beatIndex;
    private int selectedRing;
    private int brickW;
    private int brickH;
    private int ballW;
    private int ballH;
    /**
     * Stacking mode uses this as pixels per frame for falling pieces: 2 + level / 3 normally, 8
     * while the fast-drop key is held. Ring mode uses it as progress units per frame for items.
     */
    private byte dropSpeed;
    /**
     * Set when the resume entry is chosen in the menu. updateMenu then spreads loading over
     * several frames and paintMenu shows the hint text instead of the list.
     */
    private boolean restarting;
    /**
     * Set by resetRound. paintActors clears it once stageFrame passes 30, after both intro banners
     * have been shown.
     */
    private boolean introShowing;
    /**
     * While set, updateGame stops advancing the mode. paintActors plays the slide-in banner for 25
     * scene frames, then clears the flag and hands control to game state 42.
     */
    private boolean gameOver;
    private Random random;
    /**
     * Point steps used across modes. Index 0 is a good hit in ring and scroll modes, and half of
     * it is the miss penalty. Index 1 is a good hit, index 2 a perfect hit, and index 3 the
     * per-frame bonus while a lane hold is kept.
     */
    private int[] scoreSteps = {20, 50, 100, 5};
    /**
     * Milliseconds per beat for each engine.stageIndex, so stageIndex must stay within the ten
     * entries. For example, 250 means four beats per second.
     */
    private static int[] tempoTable = {250, 234, 125, 250, 200, 166, 200, 300, 250, 250};
    /**
     * Beat chart loaded in menu loading step 1. Each entry is one beat, and 0 means no note. The
     * lane and centre modes treat values of 5 or more as hold notes and merge runs of equal values
     * into one long note.
     */
    public byte[] beatMap;
    /**
     * In lane mode, pixels a note travels from spawn to the hit line (180). In centre mode, the
     * horizontal distance of the side lanes from the centre. In ring mode, the progress span over
     * which an item moves from the centre to its target.
     */
    private int laneWidth;
    public long startTime;
    public long pauseTime;
    private boolean beatFlag;
    /**
     * Vertical reference line for the active mode: the hit line in lane mode, the floor in
     * stacking mode, and the top of the play field in the scroll and catch modes.
     */
    private int trackTop;
    /**
     * Per-column offset added to the lane hit-effect id. For example, column 0 adds 1, so a
     * perfect hit there spawns effect id 17.
     */
    private static byte[] laneEffects = {1, 0, 2};
    /**
     * Number of colour values a new falling piece can take (0 to 4). Colour 0 disappears when it
     * lands, so only four colours (1 to 4) ever reach the board, which is why the per-colour lists
     * are sized pieceKinds - 1.
     */
    private static byte pieceKinds = 5;
    /**
     * In stacking mode, the six falling pieces as {colour, x, y, landed}; a null entry means that
     * column's piece vanished. In circle mode, up to ten scheduled notes as {kind, target step,
     * ring, animation frame}.
     */
    private int[][] lanes;
    /**
     * The stacking board is 12 rows of 6 columns (72 cells). grid holds 78 entries so that
     * nextRound can copy row 11 up by one row without leaving the array.
     */
    private static byte rowCount = 12;
    private static byte colCount = 6;
    /**
     * Number of columns whose piece has landed or vanished in the current drop. When it reaches
     * colCount the drop is finished and matches are checked.
     */
    private byte landedCount;
    private byte clearedCount;
    /**
     * Board indices of cells that fell and stopped this frame. Once nothing is moving they are
     * flood-filled again, so chains that form after a clear are found.
     */
    private byte[] clearedCells;
    /**
     * Per-colour lists of board indices gathered by fillCells, with at most 15 cells each. A
     * larger group makes the array write throw, and fillCells catches that and stops the fill
     * early.
     */
    private byte[][] stackCells;
    private int[] stackCounts;
    private boolean shifted;
    private byte moveDir;
    /**
     * Catch-mode player state: {size tier 0-3, current colour 0-3, x, y}. The tier multiplies the
     * score in addScore and picks the hit radius, and the colour decides which enemies are safe to
     * touch.
     */
    private int[] playerState;
    private int stepX;
    /**
     * Sprite frame for each catch move direction 0 to 9 (keypad layout, 0 standing still).
     * refreshBall passes the entry for moveDir as the sprite id.
     */
    private byte[] directionFrames;
    private int[] colors;
    /**
     * Extra collision radius per size tier in catch mode. updateEnemy adds it to 10, so tier 0
     * touches at 18 px and tier 3 at 25 px.
     */
    private byte[] hitRadii;
    /**
     * Seconds left before the catch player's colour changes. It counts 15 down to 0, and during
     * the last four seconds canBlink flashes the colour icon.
     */
    private byte colorTimer;
    private byte lives;
    private static byte levelUpHits = 10;
    /**
     * Lane mode: milliseconds a note takes to travel laneWidth (3500). Scroll mode: milliseconds
     * per eight-beat column. Centre mode: flight time from spawn to centre (3000).
     */
    private int timeOffset;
    /**
     * Lane mode only: beats of travel time, timeOffset / tempo. For example, 3500 / 250 = 14. It
     * converts a hold length in beats into pixels when checking whether the tail has left the
     * screen.
     */
    private int beatStep;
    /**
     * Creation time of each objects slot. Positions are worked out from the time since then, so
     * resumePause adds the pause length to every entry to keep notes where they were.
     */
    private long[] spawnTimes;
    /**
     * True while a long note is being held in the lane, scroll or centre modes. barSlot names the
     * held note while it is true.
     */
    public static boolean holding;
    /**
     * Shake or flash counter. Lane and centre key handlers set it to the hit result (0 on a hit, 5
     * on an empty press). Catch mode uses 6 for a top-edge bump and 16 for a bottom-edge bump.
     */
    private byte flashTimer;
    /**
     * Lane column whose key is down, stored as 1-3 so that 0 can mean no key. paintLanes draws the
     * pressed receptor frame for it.
     */
    private byte pressedLane;
    /**
     * Column 0-2 of the lane hold in progress. Its key release ends the hold through releaseBead.
     */
    private byte heldLane;
    /**
     * Index of the held note: an objects slot in lane and centre modes, or a beatCells row in
     * scroll mode. It is reset to 0 when the hold ends.
     */
    private int barSlot;
    /**
     * Time the current hold began (lane and centre modes), time of the last one-second tick (catch
     * mode), or elapsed milliseconds since start (circle mode).
     */
    private long lastHitTime;
    private int previousStep;
    /**
     * Percentage 0-100 that fills with good play. Reaching 100 lets key 10 start the bonus, and
     * the bonus then drains it over bonusLength. Stacking mode instead compares it with
     * levelGauge[level] to advance the level.
     */
    private int gauge;
    /**
     * Circle mode divides time into 70 ms steps. Notes are scheduled 40 steps (2800 ms) ahead, so
     * each one travels the path for that long before it is judged.
     */
    private static int stepDuration = 70;
    private static int stepLead = 40;
    /**
     * Circle mode spreads one bomb over each beatMap.length / divisor beats, so a higher level
     * (larger divisor) gives shorter windows and more bombs.
     */
    private static byte[] bombDivisors = {10, 15, 20};
    private byte colorShift;
    /**
     * Shared point that centre-mode notes fly toward and that the ring-mode path surrounds; its y
     * is the centre line for the lane-mode hold indicator.
     */
    public static int centerX = 89;
    public static int centerY = 131;
    /**
     * Ring mode uses it as the progress length of an item's flight (items are judged once progress
     * passes horizon - 40), and centre and ring modes derive laneWidth from it.
     */
    private int horizon;
    /**
     * Note or enemy slots, with the layout set by the mode's start method: variable-length int
     * arrays in lane, centre and ring modes (null means free), and fixed {colour, side, x, y,
     * speed} rows in catch mode (colour 0 means free).
     */
    private int[][] objects;
    /**
     * True while a centre key or a ring rotate key is down. updateMatch rotates the markers every
     * frame while it is set.
     */
    public static boolean keyHeld;
    /**
     * Scroll mode: current beat number. Circle mode: current 70 ms step. Ring mode: index into
     * pathPoints where the first marker sits.
     */
    private int currentBeat;
    /**
     * Ring rotation requested by the held key: 1 steps the markers back along the path, 2 steps
     * them forward.
     */
    private byte rotateDir;
    /**
     * Closed loop of 48 screen points. Circle-mode notes and ring-mode markers are placed on it by
     * taking a step or offset modulo its length.
     */
    private int[][] pathPoints;
    /**
     * Ring mode: for each level, divisors of beatMap.length for the special items 5, 6 and 7.
     * Level 0 lists only two, so item 7 is never scheduled there.
     */
    private static byte[][] itemDivisors = {{5, 3}, {3, 3, 4}, {2, 3, 8}};
    /**
     * Beat at which each special item (or, in circle mode, the next bomb) will next be spawned. It
     * is refreshed to a random beat inside the following window after each spawn.
     */
    private int[] nextSpawn;
    /**
     * Time the bonus started, or 0 when none is running. updateBonus drains the gauge from it and
     * ends the bonus once bonusLength has passed.
     */
    private long bonusStart;
    private boolean bonusActive;
    /**
     * Bonus duration in milliseconds, during which addScore doubles positive amounts.
     */
    private static int bonusLength = 15000;
    /**
     * Ring mode: nonzero while an auto-catch streak started by catching item 5 is running.
     * Ordinary items that pass the markers then count as good hits instead of misses, until streak
     * reaches 5.
     */
    private long streakStart;
    private int streak;
    public int hitsCount;
    public int beatsCount;
    public int goodCount;
    public int perfectCount;
    public int missCount;
    public int wrongCount;
    private int combo;
    public int maxComboSeen;
    public int elapsedSec;
    public int level;
    /**
     * {last caught colour, sprite row}. Ring mode records catches here, and circle mode uses index
     * 1 as the sprite row for its note images.
     */
    private byte[] lastHit;
    private static int hitRadius = 20;
    private static byte ringCount = 6;
    /**
     * Horizontal slide distance of the face overlay, derived from faceTicks in paintFace (0-49
     * px).
     */
    private int faceOffset;
    private boolean faceActive;
    private int faceTicks;
    private byte facePose;
    private byte faceHand;
    /**
     * Combo value at the last multiple of ten. paintFace shows the upper or lower half of the
     * combo banner depending on whether it is above 50.
     */
    private int comboShown;
    private int popupX;
    private int popupY;
    private String popupText;
    /**
     * Frames since the last selection change in the menu, counting up to 3.
     */
    private int menuWait;
    private int menuY;
    public int menuSpacing;
    private byte[] laneFrames;
    /**
     * Milliseconds added to elapsed time in lane mode, so a beat's note appears that much earlier
     * than its place in the music and reaches the hit line near its time.
     */
    private int leadTime;
    private int[] tempoBase;
    /**
     * Stacking score and gauge constants. A frame's combo scores (30 + 20) * combo - 20, and each
     * cleared group adds 10 to the gauge, plus 5 once the combo passes 1.
     */
    private static int[] scoreBase = {30, 20, 10, 5, 100, 200};
    /**
     * Frames the stacking board freezes after a clear. It starts at 7 and grows by 1 for each
     * further group cleared before it runs out.
     */
    private byte clearPause;
    /**
     * Rows of pieces dropped since the last board shift. After the fourth, nextRound raises the
     * whole stack by one row.
     */
    private byte roundCount;
    /**
     * Frames to wait after nextRound inserts a new bottom row before its matches are checked.
     */
    private byte dropDelay;
    /**
     * Gauge needed to leave each stacking level. Level 5 is the last, and its gauge is held at the
     * threshold.
     */
    private int[] levelGauge;
    private byte pauseTicks;
    /**
     * Offset added to a clear or hit effect id, chosen per colour index.
     */
    private static byte[] colorEffects = {2, 0, 3, 1};
    /**
     * Scroll mode puts 8 beats in each 41 px column. Beat r is drawn in column r / 8 at row r % 8.
     */
    private static byte beatsPerColumn = 8;
    private static byte slotSize = 41;
    private int barX;
    /**
     * Horizontal scroll in pixels since start, and the change since the previous frame.
     * paintActors moves effect sprites left by the change so they stay with the notes.
     */
    private int scrollPos;
    private int scrollDelta;
    /**
     * Y of the hit marker that sweeps down each scroll column, 160 px per column period.
     */
    private int hitBarY;
    /**
     * Which of five background tile patterns starts the visible scroll area. It advances by one
     * per column scrolled.
     */
    private byte barPhase;
    /**
     * Scroll mode: number of columns scrolled. Other modes: sprite slot remembered by spawnActor,
     * whose sprite is moved or reset later.
     */
    private int barIndex;
    /**
     * Scroll-mode beat rows {frame, note value, hold length, state, countdown}. State 0 is
     * pending, 1 done, 2 being held, 3 good and 4 perfect; the countdown turns states 3 and 4 into
     * 1 after 12 painted frames.
     */
    public byte[][] beatCells;
    /**
     * Scroll hold tails are noteWidth wide and centred in a noteAreaWidth column at noteInset, one
     * rowHeight per beat.
     */
    private int noteAreaWidth;
    private int rowHeight;
    private int noteWidth;
    private int noteInset;
    private static int trackHeight = 150;
    /**
     * Width and height of each dodge pickup kind (index 1 or 2), used to keep the random position
     * inside the field and for the overlap test.
     */
    private static final int[] targetWidths = {17, 18, 24};
    private static final int[] targetHeights = {18, 16, 24};
    /**
     * Dodge walls as [side][slot]{state, extent}. Side 0 is the top, 1 the bottom, 2 the left and
     * 3 the right, with six slots per side. The state runs 0 idle, 1 warning, 2 extending, 3
     * holding, 4 retracting.
     */
    private int[][][] gridStates;
    /**
     * Dodge movement input, -1, 0 or 1 per axis, set by key presses and cleared on release.
     */
    private int moveX;
    private int moveY;
    /**
     * Dodge pacing: the timer drops by 10 each frame, and each time it runs out the score gains 10
     * and the interval it reloads from shrinks. A hit resets both to 200.
     */
    private int spawnTimer;
    private int spawnInterval;
    /**
     * Dodge lives. A wall hit without power removes one, and collecting six coin pickups adds one.
     */
    private int livesLeft;
    /**
     * Frames after a dodge hit during which walls cannot hurt again.
     */
    private int hurtCooldown;
    /**
     * Coin pickups collected toward the next extra life. It is also drawn as a 0-5 meter in the
     * HUD.
     */
    private int bonusCount;
    /**
     * Dodge shield points. Pickup 2 sets it to 100, and each wall hit while it is above zero costs
     * 12 instead of a life.
     */
    private int powerLeft;
    /**
     * Dodge entities {kind, x, y, life}. Slot 0 is the player, whose 18x18 box starts at (88,105),
     * and slots 1-9 hold pickups that expire after 100 frames.
     */
    private int[][] shots;
    private int stepY;
    /**
     * Animation column for a circle-mode note by age in steps: 0, 1, then 2 from the third step
     * on.
     */
    private byte[] frameTable;

    /**
     * Sets the lookup tables, then sets currentScene to -1 and requests the game scene, so the
     * first enterScene call runs startGame.
     */
    public GameScreen(GameCanvas engine)
    {
        this.directionFrames = new byte[]{2, 10, 4, 8, 7, 0, 5, 11, 6, 9};
        this.colors = new int[]{16777215, 16719406, 16751646, 2941952, 2725119};
        this.hitRadii = new byte[]{8, 10, 13, 15};
        this.horizon = 84;
        this.pathPoints = new int[][]
        {
            {10, 121}, {11, 111}, {13, 101}, {16, 91}, {21, 82}, {26, 73}, {33, 66}, {41, 60}, {49, 54}, {58, 49}, {68, 46}, {77, 43}, {88, 42}, {98, 43}, {108, 45}, {117, 48}, {127, 53}, {134, 59}, {142, 66}, {148, 73}, {155, 81}, {159, 90}, {163, 100}, {165, 109}, {166, 120}, {165, 130}, {163, 140}, {160, 150}, {156, 159}, {150, 167}, {144, 175}, {136, 181}, {128, 187}, {118, 192}, {108, 195}, {98, 197}, {88, 198}, {77, 197}, {68, 195}, {57, 191}, {48, 187}, {40, 181}, {33, 175}, {26, 167}, {20, 160}, {15, 150}, {12, 141}, {11, 131}
        };
        this.menuSpacing = 20;
        this.laneFrames = new byte[]{1, 0, 2};
        this.tempoBase = new int[]{3300, 3400, 3300, 3300, 3450, 3400, 3400, 3400, 3400, 3400};
        this.levelGauge = new int[]{200, 250, 300, 300, 400, 400, 450, 500};
        this.noteAreaWidth = 28;
        this.rowHeight = 20;
        this.noteWidth = 9;
        // Centres a note tail in its column: (28 - 9 + 1) >> 1 = 10 px from the column edge.
        this.noteInset = (this.noteAreaWidth - this.noteWidth + 1) >> 1;
        this.moveX = 0;
        this.moveY = 0;
        this.spawnTimer = 0;
        this.spawnInterval = 0;
        this.livesLeft = 0;
        this.hurtCooldown = 0;
        this.bonusCount = 0;
        this.powerLeft = 0;
        this.frameTable = new byte[]{0, 1, 2, 2};
        this.engine = engine;
        this.random = new Random();
        currentScene = -1;
        setNextScene(STATE_GAME);
    }

    /**
     * Releases images and both players before the screen is dropped. The music player is stopped
     * only when the volume is above zero, but it is released either way.
     */
    public final void shutdown()
    {
        System.out.println("game close =====");
        this.bgImages = null;
        GameScreen.keyHeld = false;
        this.actorImages = null;
        this.fxImages = null;
        this.sprites = null;
        this.tileImages = null;
        if (GameCanvas.soundPlayer != null)
        {
            GameCanvas.soundPlayer.close();
            GameCanvas.soundPlayer = null;
        }
        // Sets the first music argument to 1 before the music player is torn down; startMenu sets
        // the same value at the same point.
        this.engine.musicArgs[0] = 1;
        if (GameCanvas.musicPlayer != null)
        {
            if (this.engine.volumeLevel > 0)
            {
                GameCanvas.musicPlayer.stop();
            }
            GameCanvas.musicPlayer.release();
            GameCanvas.musicPlayer = null;
        }
        System.gc();
    }

    public static void setNextScene(int scene)
    {
        nextScene = scene;
    }

    /**
     * Applies a pending scene request once. sceneFrame is reset before the start method runs, and
     * currentScene is updated only afterwards, so a start method still sees the previous scene.
     * Unknown codes run no start method but are still recorded.
     */
    public final void enterScene()
    {
        if (nextScene == currentScene)
        {
            return;
        }
        this.sceneFrame = 0;
        switch (nextScene)
        {
            case STATE_MENU:
                startMenu();
                break;
            case STATE_GAME:
                startGame();
                break;
            case STATE_QUIT:
                startQuit();
                break;
        }
        currentScene = nextScene;
    }

    /**
     * Advances the frame counter and runs the current scene's update. The quit scene has no
     * per-frame logic.
     */
    public final void updateScene()
    {
        this.sceneFrame++;
        if (this.sceneFrame > 65534)
        {
            this.sceneFrame = 0;
        }
        switch (currentScene)
        {
            case STATE_MENU:
                updateMenu();
                break;
            case STATE_GAME:
                updateGame();
                return;
        }
    }

    /**
     * The menu and the quit confirmation both draw over the logo image. The game scene draws
     * everything itself through paintActors.
     */
    public final void paintScene(Graphics g)
    {
        switch (currentScene)
        {
            case STATE_MENU:
            case STATE_QUIT:
                g.drawImage(this.engine.logoImage, 0, 0, 0);
                if (currentScene == STATE_MENU)
                {
                    paintMenu(g);
                    return;
                }
                if (currentScene == STATE_QUIT)
                {
                    paintQuit(g);
                }
                break;
            case STATE_GAME:
                paintActors(g);
                return;
        }
    }

    /**
     * Routes a key to the current scene. In game, the mode handler runs first, then key 10 starts
     * the bonus once the gauge is full, and key 7 opens the pause menu.
     */
    public final void keyPressed(int key)
    {
        switch (currentScene)
        {
            case STATE_MENU:
                menuKey(key);
                return;
            case STATE_GAME:
                switch (this.stage)
                {
                    case MODE_LANES:
                        lanesKey(key);
                        break;
                    case MODE_STACK:
                        stackKey(key);
                        break;
                    case MODE_SCROLL:
                        scrollKey(key);
                        break;
                    case MODE_CATCH:
                        moveKeyOn(key);
                        break;
                    case MODE_DODGE:
                        dodgeKey(key);
                        break;
                    case MODE_CENTER:
                        centerKey(key);
                        break;
                    case MODE_CIRCLE:
                        circleKey(key);
                        break;
                    case MODE_RING:
                        matchKey(key);
                        break;
                }
                // The bonus start does not touch the gauge; updateBonus then rewrites it from
                // elapsed time each frame, draining it to 0 over bonusLength.
                if (key == 10 && this.gauge >= 100)
                {
                    this.bonusStart = System.currentTimeMillis();
                    this.bonusActive = true;
                }
                if (key == 7)
                {
                    setNextScene(STATE_MENU);
                    return;
                }
                break;
            case STATE_QUIT:
                quitKey(key);
                break;
        }
    }

    /**
     * In game, the release handler is picked from engine.stageId rather than stage; the two are
     * equal because startGame copies one into the other. Any release except -100 then clears
     * keyHeld as well.
     */
    public final void keyReleased(int k)
    {
        switch (currentScene)
        {
            case STATE_GAME:
                switch (this.engine.stageId)
                {
                    case MODE_LANES:
                        lanesKeyUp(k);
                        break;
                    case MODE_STACK:
                        stackKeyUp(k);
                        break;
                    case MODE_SCROLL:
                        scrollKeyUp(k);
                        break;
                    case MODE_CATCH:
                        moveKeyOff(k);
                        break;
                    case MODE_DODGE:
                        dodgeKeyUp(k);
                        break;
                    case MODE_CENTER:
                        centerKeyUp(k);
                        break;
                    case MODE_CIRCLE:
                        circleKeyUp(k);
                        break;
                    case MODE_RING:
                        matchKeyUp(k);
                        break;
                }
                releaseKeyHeld(k);
                break;
        }
    }

    /**
     * Resets state shared by all modes, clears the first eight sprites and the round counters, and
     * then calls the mode's start method, which may override some of them (startCatch restarts the
     * clock, for example). level is not reset here: startStack sets it to 0 and startDodge
     * increments it.
     */
    private void startGame()
    {
        this.stageFrame = 0;
        markStartTime();
        this.engine.clearFlags();
        this.engine.setSoftKey(3);
        this.stage = this.engine.stageId;
        GameScreen.paused = false;
        this.beatFlag = false;
        this.bonusActive = false;
        this.bonusStart = 0L;
        this.gauge = 0;
        this.score = 0;
        this.beatIndex = 0;
        this.barIndex = 0;
        this.faceActive = false;
        resetActors();
        resetRound();
        switch (this.stage)
        {
            case MODE_LANES:
                startLanes();
                return;
            case MODE_STACK:
                startStack();
                return;
            case MODE_SCROLL:
                startSlotGame();
                return;
            case MODE_CATCH:
                startCatch();
                return;
            case MODE_DODGE:
                startDodge();
                return;
            case MODE_CENTER:
                startCenter();
                return;
            case MODE_CIRCLE:
                startCircle();
                return;
            case MODE_RING:
                startMatch();
                break;
        }
    }

    /**
     * Sets the zero point from which the beat-driven modes compute their beat numbers.
     */
    public final void markStartTime()
    {
        this.startTime = System.currentTimeMillis();
    }

    /**
     * Skips all mode logic while paused or during the game-over banner. Otherwise it advances the
     * frame counter, drains the bonus, ages the face overlay, and then runs the mode's update.
     */
    private void updateGame()
    {
        if (GameScreen.paused)
        {
            return;
        }
        if (this.gameOver)
        {
            return;
        }
        this.stageFrame++;
        if (this.stageFrame > 65534)
        {
            this.stageFrame = 0;
        }
        updateBonus();
        updateFace();
        switch (this.stage)
        {
            case MODE_LANES:
                updateLanes();
                return;
            case MODE_STACK:
                updateStack();
                return;
            case MODE_SCROLL:
                updateSlotGame();
                return;
            case MODE_CATCH:
                updateCatch();
                return;
            case MODE_DODGE:
                updateDodge();
                return;
            case MODE_CENTER:
                updateCenter();
                return;
            case MODE_CIRCLE:
                updateCircle();
                return;
            case MODE_RING:
                updateMatch();
                break;
        }
    }

    /**
     * Starts a 50-tick face overlay. kind picks the pose and slot the hand or variant passed to
     * engine.drawFace. bumpCombo uses poses 3 and 4 for combo milestones, and addGauge uses pose 2
     * when the gauge fills.
     */
    private void addGirlAct(int kind, int slot)
    {
        System.out.println("add girl act : " + kind);
        this.faceOffset = 0;
        this.faceActive = true;
        this.faceTicks = 0;
        this.facePose = (byte)kind;
        this.faceHand = (byte)slot;
    }

    /**
     * Counts the overlay up to 50 ticks, then hides it. paintFace turns the count into the slide
     * position.
     */
    private void updateFace()
    {
        if (this.faceActive)
        {
            if (this.faceTicks < 50)
            {
                this.faceTicks++;
                return;
            }
            this.faceActive = false;
        }
    }

    /**
     * Draws the face from the right edge inward by faceOffset, then computes the next offset, so
     * the slide lags one painted frame. Ticks 0-7 slide in 7 px each (up to 49 px), ticks 43-49
     * slide out, and in between the combo banner is shown for combo poses.
     */
    private void paintFace(Graphics g)
    {
        if (this.faceActive)
        {
            this.engine.drawFace(g, 176 - this.faceOffset, 135, this.faceHand, this.facePose);
            if (this.faceTicks < 8)
            {
                this.faceOffset = this.faceTicks * 7;
                return;
            }
            if (this.faceTicks > 42)
            {
                this.faceOffset = (50 - this.faceTicks) * 7;
                return;
            }
            if (this.facePose == 3 || this.facePose == 4)
            {
                // The combo banner image holds two 18 px bands. When comboShown is above 50 it is
                // drawn 18 px higher, so the clip shows its lower band.
                g.setClip(60, 160, this.sprites[this.sprites.length - 4].getWidth(), 18);
                if (this.comboShown <= 50)
                {
                    g.drawImage(this.sprites[this.sprites.length - 4], 60, 160, 0);
                    return;
                }
                g.drawImage(this.sprites[this.sprites.length - 4], 60, 142, 0);
            }
        }
    }

    /**
     * While a bonus runs, it recomputes the gauge from elapsed time. For example, 7500 ms into a
     * 15000 ms bonus gives 100 - 7500 * 100 / 15000 = 50. Past the length, the bonus ends and the
     * gauge keeps its last value.
     */
    private void updateBonus()
    {
        if (this.bonusStart == 0L)
        {
            return;
        }
        if (System.currentTimeMillis() - this.bonusStart > bonusLength)
        {
            this.bonusStart = 0L;
            this.bonusActive = false;
            return;
        }
        this.gauge = 100 - (int)(System.currentTimeMillis() - this.bonusStart) * 100 / bonusLength;
    }

    /**
     * Paints the active mode, then updates and paints every live effect sprite, then the intro
     * banners and the game-over banner on top. Because sprite.update runs here, effect animation
     * advances with painting rather than with updateGame.
     */
    private void paintActors(Graphics g)
    {
        switch (this.stage)
        {
            case MODE_LANES:
                paintLanes(g);
                break;
            case MODE_STACK:
                paintStack(g);
                break;
            case MODE_SCROLL:
                paintSlotGame(g);
                break;
            case MODE_CATCH:
                paintCatch(g);
                break;
            case MODE_DODGE:
                paintDodge(g);
                break;
            case MODE_CENTER:
                paintCenter(g);
                break;
            case MODE_CIRCLE:
                paintCircle(g);
                break;
            case MODE_RING:
                paintMatch(g);
                break;
        }
        for (int k = 0; k < this.engine.stageSprites.length; k++)
        {
            if (this.engine.stageSprites[k].state != 0)
            {
                if (this.stage == MODE_SCROLL)
                {
                    // The scroll field moves left by scrollDelta each frame, so effects are
                    // shifted by the same amount to stay over the note they marked.
                    this.engine.stageSprites[k].move(-this.scrollDelta, 0);
                }
                this.engine.stageSprites[k].update();
                this.engine.stageSprites[k].paint(g, 0, 0);
                // Sprite kinds 87-89 are the scroll judgement effects; the popup text chosen in
                // spawnActor is shown while that effect is alive and dropped when it ends.
                if (this.stage == MODE_SCROLL && this.engine.stageSprites[k].kind >= 87 && this.engine.stageSprites[k].kind <= 89)
                {
                    if (this.engine.stageSprites[k].state == 0)
                    {
                        this.popupText = null;
                    }
                    else if (this.popupText != null)
                    {
                        g.setClip(0, 0, 176, 220);
                        TextWrapper.drawColoredText(g, this.popupText, this.popupX, this.popupY, 17, 16711680);
                    }
                }
            }
        }
        if (this.introShowing)
        {
            g.setClip(0, 120, 176, 50);
            // The first banner shows on stage frames 4-19. The second would show on 21-39, but
            // introShowing is cleared after frame 30, so it shows only on 21-30.
            if (this.stageFrame > 3 && this.stageFrame < 20)
            {
                g.drawImage(this.sprites[this.sprites.length - 1], 88, 90, 17);
            }
            if (this.stageFrame > 20 && this.stageFrame < 40)
            {
                g.drawImage(this.sprites[this.sprites.length - 2], 88, 90, 17);
            }
            if (this.stageFrame > 30)
            {
                this.introShowing = false;
            }
        }
        if (this.gameOver)
        {
            g.setClip(0, 120, 176, 50);
            // The game-over banner rises 5 px per scene frame for 10 frames to y 130, then holds.
            // The state change comes after 25 frames, counted by sceneFrame because stageFrame
            // stops during game over.
            g.drawImage(this.sprites[2], 88, 180 - (this.sceneFrame < 10 ? this.sceneFrame * 5 : 50), 17);
            if (this.sceneFrame > 25)
            {
                this.gameOver = false;
                GameCanvas.inGameFlag = false;
                GameCanvas.setGameState(42);
            }
        }
    }

    /**
     * Starts an effect in the first free sprite slot; if none is free nothing is spawned. Types
     * 7-22 and 24 replace the sprite previously stored in barIndex and store the new slot there,
     * so only one such sprite exists at a time and the mode can move it later. Id 92 also stores
     * its slot.
     */
    private void spawnActor(byte type, int id, int x, int y)
    {
        int k = 0;
        while (k < this.engine.stageSprites.length)
        {
            if (this.engine.stageSprites[k].state != 0)
            {
                k++;
                continue;
            }
            if (type >= 7 && type <= 22 || type == 24)
            {
                this.engine.stageSprites[this.barIndex].reset();
                this.barIndex = k;
            }
            if (id == 92)
            {
                this.barIndex = k;
            }
            this.engine.stageSprites[k].spawn(type, id, x, y);
            // The first hit sprite type carries judgement text: ids 87, 88 and 89 pick the top,
            // middle or low text, and its position is kept for paintActors.
            if (type == SoundIds.hitSpriteIds[0])
            {
                if (id == 87)
                {
                    this.popupText = Texts.topHitTexts[GameCanvas.languageIndex];
                }
                else if (id == 88)
                {
                    this.popupText = Texts.midHitTexts[GameCanvas.languageIndex];
                }
                else if (id == 89)
                {
                    this.popupText = Texts.lowHitTexts[GameCanvas.languageIndex];
                }
                this.popupX = x;
                this.popupY = y;
                return;
            }
            break;
        }
    }

    /**
     * Resets only the first eight sprite slots; any slots beyond them keep their state.
     */
    private void resetActors()
    {
        for (int k = 0; k < 8; k++)
        {
            this.engine.stageSprites[k].reset();
        }
    }

    /**
     * Any key code other than -100 releases the shared held-key flag.
     */
    private void releaseKeyHeld(int k)
    {
        if (k != -100)
        {
            clearKeyHeld();
        }
    }

    private static void clearKeyHeld()
    {
        GameScreen.keyHeld = false;
    }

    /**
     * Sets the music state and resume flag for the host, then asks for the game scene. Since the
     * menu is current, enterScene will run startGame on the next call.
     */
    private void startPlay()
    {
        this.engine.musicState = 2;
        this.engine.musicArgs[0] = 0;
        this.engine.musicArgs[1] = 1;
        this.engine.resumePending = true;
        setNextScene(STATE_GAME);
    }

    /**
     * pauseTime still holds the moment the pause began, so it is first turned into the pause
     * length. For example, paused at 10000 and resumed at 13000 gives 3000. That length is added
     * to startTime and to the mode's own timestamps, so beat numbers and note positions continue
     * from where they stopped.
     */
    public final void resumePause()
    {
        this.pauseTime = System.currentTimeMillis() - this.pauseTime;
        System.out.println("set pause time===" + this.pauseTime);
        this.startTime += this.pauseTime;
        switch (this.stage)
        {
            // Lane and centre notes are positioned from their spawn times, so each spawn time and
            // the hold start move forward by the pause length.
            case MODE_LANES:
            case MODE_CENTER:
                for (int k = 0; k < this.spawnTimes.length; k++)
                {
                    this.spawnTimes[k] += this.pauseTime;
                }
                this.lastHitTime += this.pauseTime;
                return;
            case MODE_STACK:
                this.lastHitTime += this.pauseTime;
                return;
            case MODE_SCROLL:
                return;
            case MODE_CATCH:
                this.lastHitTime += this.pauseTime;
                return;
            case MODE_DODGE:
                return;
            // Circle and ring modes move only the bonus start, and only while a bonus is running.
            case MODE_CIRCLE:
                if (this.bonusActive)
                {
                    this.bonusStart += this.pauseTime;
                    return;
                }
                break;
            case MODE_RING:
                if (this.bonusActive)
                {
                    this.bonusStart += this.pauseTime;
                }
                break;
        }
    }

    /**
     * Records the pause start only on the first call, so re-entering the menu while already paused
     * keeps the original timestamp.
     */
    private void beginPause()
    {
        if (!GameScreen.paused)
        {
            this.pauseTime = System.currentTimeMillis();
            GameScreen.paused = true;
        }
    }

    /**
     * Pauses the game, tears down the music player as shutdown does, then sets up the list: the
     * first item is selected, rows start at y 60, 20 px apart, and two cursor sprites sit at x 30
     * and 146.
     */
    private void startMenu()
    {
        beginPause();
        this.engine.musicArgs[0] = 1;
        if (GameCanvas.musicPlayer != null)
        {
            if (this.engine.volumeLevel > 0)
            {
                GameCanvas.musicPlayer.stop();
            }
            GameCanvas.musicPlayer.release();
            GameCanvas.musicPlayer = null;
        }
        this.engine.clearFlags();
        this.engine.setSoftKey(1);
        this.restarting = false;
        GameCanvas.selectedIndex = 1;
        this.menuY = 60;
        this.menuSpacing = 20;
        this.engine.panelWidth = 0;
        this.engine.panelHeight = 0;
        this.engine.listMode = true;
        this.engine.menuItems = Texts.menuNames[GameCanvas.languageIndex];
        this.menuCount = this.engine.menuItems.length;
        this.engine.initStart();
        this.engine.spawnSprite(SoundIds.menuSpriteIds[0], 106, 30, this.menuY);
        this.engine.spawnSprite(SoundIds.menuSpriteIds[0], 107, 146, this.menuY);
    }

    /**
     * Keeps the menu panel growing and the cursors on the selected row. After the resume entry is
     * chosen, it performs one loading step per frame: the chart on scene frame 1, note assignment
     * for scroll mode on frame 2, a new music player on frame 3, and startPlay on frame 4.
     */
    private void updateMenu()
    {
        this.engine.musicState = 1;
        this.engine.growPanel(100, 100, 6, this.sceneFrame);
        if (this.menuWait < 3)
        {
            this.menuWait++;
        }
        if (this.restarting)
        {
            // loading is spread over several frames before play starts
            if (this.sceneFrame == 4)
            {
                startPlay();
            }
            else if (this.sceneFrame == 1)
            {
                // The chart must be loaded before startGame because the lane, centre, circle and
                // ring modes read beatMap.length when they start or on their first update.
                this.beatMap = GameCanvas.loadDataMap(this.engine.readIniText(1));
            }
            else if (this.sceneFrame == 2)
            {
                if (this.stage == MODE_SCROLL)
                {
                    GameCanvas.assignNotes();
                }
            }
            else if (this.sceneFrame == 3)
            {
                GameCanvas.musicPlayer = new Dialog("m", this.engine.stageIndex, 1);
                GameCanvas.musicPlayer.setVolume(this.engine.volumeLevel);
            }
        }
        // Cursor y for the selected row: with selectedIndex 3 it is 60 + 2 * 20 + 3 = 103.
        this.engine.placeSprite(0, 30, this.menuY + (GameCanvas.selectedIndex - 1) * this.menuSpacing + 3);
        this.engine.placeSprite(1, 146, this.menuY + (GameCanvas.selectedIndex - 1) * this.menuSpacing + 3);
    }

    /**
     * Draws the dialog frame and one bar per item. The selected row shows the bar image 12 px
     * higher and the k-th 20 px band of menuImage. Other rows draw their text. While restarting,
     * only the hint is drawn.
     */
    private void paintMenu(Graphics g)
    {
        g.setClip(0, 0, 176, 220);
        if (!this.restarting)
        {
            GameCanvas.drawTiled(g, this.engine.dialogImages[0], 24, this.menuY - 10, this.menuCount * this.menuSpacing + 14, 17);
            for (int k = 0; k < this.menuCount; k++)
            {
                g.setClip(0, this.menuY + k * this.menuSpacing, 176, 10);
                g.drawImage(this.engine.barImage, 88, this.menuY + k * this.menuSpacing, 17);
                if (k == GameCanvas.selectedIndex - 1)
                {
                    g.setClip(0, this.menuY + k * this.menuSpacing, 176, 10);
                    g.drawImage(this.engine.barImage, 88, this.menuY + k * this.menuSpacing - 12, 17);
                    this.engine.paintSprites(g);
                    g.setClip(0, this.menuY + k * this.menuSpacing - 4, 176, 20);
                    // menuImage is drawn k * 20 px higher for row k, so the 20 px clip shows the
                    // band of that image belonging to this item.
                    g.drawImage(this.engine.menuImage, 88, this.menuY + k * this.menuSpacing - 4 - k * 20, 17);
                }
                else
                {
                    g.setClip(0, this.menuY - 3 + k * this.menuSpacing, 176, 20);
                    TextWrapper.drawColoredText(g, this.engine.menuItems[k], 88, this.menuY - 3 + k * this.menuSpacing, 17, 0);
                }
            }
            return;
        }
        g.setColor(0);
        g.drawString(Texts.hintTexts[GameCanvas.languageIndex], 88, 180, 17);
    }

    /**
     * Ignored while engine.listMode is true. startMenu sets it, so presses have no effect until it
     * is cleared. Codes 2/12 and 8/18 move the selection back and forward with wrap-around, and 5,
     * 7 and 15 act on the selected entry.
     */
    private void menuKey(int position)
    {
        if (this.engine.listMode)
        {
            return;
        }
        switch (position)
        {
            case 2:
            case 12:
                if (GameCanvas.selectedIndex > 1)
                {
                    GameCanvas.selectedIndex--;
                }
                else
                {
                    GameCanvas.selectedIndex = this.menuCount;
                }
                this.menuWait = 0;
                return;
            case 5:
            case 7:
            case 15:
                switch (GameCanvas.selectedIndex)
                {
                    case 1:
                        this.restarting = true;
                        this.sceneFrame = 0;
                        return;
                    case 2:
                        // Entries 2 and 3 hand over to other game states and set currentScene to
                        // -1, so returning to this screen runs a start method again even if the
                        // same scene is requested.
                        currentScene = -1;
                        GameCanvas.setGameState(2);
                        return;
                    case 3:
                        currentScene = -1;
                        GameCanvas.setGameState(4);
                        return;
                    case 4:
                        setNextScene(STATE_QUIT);
                        return;
                    default:
                        return;
                }
            case 8:
            case 18:
                if (GameCanvas.selectedIndex < this.menuCount)
                {
                    GameCanvas.selectedIndex++;
                }
                else
                {
                    GameCanvas.selectedIndex = 1;
                }
                this.menuWait = 0;
                return;
        }
    }

    /**
     * Builds the quit confirmation: text box sized to the title, panel height from the wrapped
     * text, and the cursor placed on the first option under it.
     */
    private void startQuit()
    {
        GameCanvas.selectedIndex = 1;
        this.engine.clearFlags();
        this.engine.setSoftKey(1);
        this.engine.panelWidth = 136;
        this.engine.panelHeight = GameCanvas.lineHeight * 5;
        // menuSpacing here is the horizontal gap between the two options: the labels sit at x 50
        // and 120, and the cursor at 35 and 105.
        this.menuSpacing = 70;
        this.engine.textBox.setSize(140, GameCanvas.lineHeight * 6);
        this.engine.textBox.setText(Texts.menuTitles[GameCanvas.languageIndex]);
        this.engine.panelHeight = this.engine.textBox.getTextHeight() + 5;
        this.engine.initStart();
        this.engine.spawnSprite(SoundIds.menuSpriteIds[0], 106, 35, 38 + this.engine.textBox.getTextHeight() + (this.engine.font.getHeight() + 4));
    }

    private void paintQuit(Graphics g)
    {
        g.setClip(0, 0, 176, 220);
        GameCanvas.drawTiled(g, this.engine.dialogImages[0], 6, 20, this.engine.panelHeight + 25 + (this.engine.font.getHeight() + 4), 17);
        this.engine.textBox.paintLines(g, 88, 26, 17, 0, true);
        TextWrapper.drawColoredText(g, Texts.optionLabels[GameCanvas.languageIndex], 50, 30 + this.engine.textBox.getTextHeight() + (this.engine.font.getHeight() + 4), 0, 16777215);
        TextWrapper.drawColoredText(g, Texts.optionValues[GameCanvas.languageIndex], 50 + this.menuSpacing, 30 + this.engine.textBox.getTextHeight() + (this.engine.font.getHeight() + 4), 0, 16777215);
        this.engine.paintSprites(g);
    }

    /**
     * Codes 4/14 and 6/16 move the cursor between the two options. Confirming the first leaves
     * with game state -4. Confirming the second returns to the menu scene.
     */
    private void quitKey(int key)
    {
        switch (key)
        {
            case 4:
            case 14:
                GameCanvas.selectedIndex = 1;
                this.engine.placeSprite(0, 35, 38 + this.engine.textBox.getTextHeight() + (this.engine.font.getHeight() + 4));
                return;
            case 5:
            case 7:
            case 15:
                if (GameCanvas.selectedIndex == 1)
                {
                    currentScene = -1;
                    GameCanvas.inGameFlag = false;
                    GameCanvas.setGameState(-4);
                    return;
                }
                setNextScene(STATE_MENU);
                break;
            case 6:
            case 16:
                GameCanvas.selectedIndex = 2;
                this.engine.placeSprite(0, 35 + this.menuSpacing, 38 + this.engine.textBox.getTextHeight() + (this.engine.font.getHeight() + 4));
                return;
        }
    }

    /**
     * Draws the per-mode status layer. Most branches return early, so the code after the switch is
     * not reached.
     */
    private void paintHud(Graphics g)
    {
        g.setClip(0, 0, 176, 220);
        switch (this.stage)
        {
            case MODE_LANES:
                paintScoreBar(g, 0);
                if (this.combo > 0)
                {
                    g.setClip(126, 90, 50, 12);
                    g.drawImage(this.sprites[1], 126, 90, 0);
                    GameCanvas.drawNumber(g, this.engine.numberImages[0], 161, 107, 12, 14, this.combo, 1);
                    return;
                }
                break;
            case MODE_STACK:
                paintLevelInfo(g);
                g.setClip(13, this.trackTop, 120, 20);
                g.drawImage(this.sprites[3], 13, this.trackTop - 10, 20);
                // The stacking gauge fill is scaled to the level threshold: gauge 100 at level 0
                // (threshold 200) draws 110 * 100 / 200 + 6 = 61 px.
                g.setClip(19, this.trackTop, 110 * this.gauge / this.levelGauge[this.level] + 6, 20);
                g.drawImage(this.sprites[3], 13, this.trackTop, 20);
                return;
            case MODE_SCROLL:
                paintScoreBar(g, 16777215);
                if (this.combo > 0)
                {
                    g.setClip(0, 20, 240, 20);
                    g.drawImage(this.sprites[1], 52, 20, 0);
                    GameCanvas.drawNumber(g, this.engine.numberImages[0], 105, 20, 12, 14, this.combo, 0);
                    return;
                }
                break;
            case MODE_CATCH:
            {
                TextWrapper.drawColoredText(g, Texts.statusLabels[GameCanvas.languageIndex][1], 148, 0, 17, 16777215);
                TextWrapper.drawColoredText(g, String.valueOf(this.score), 171, 11, 24, 16777215);
                TextWrapper.drawColoredText(g, "*" + this.lives, 25, 5, 0, 16777215);
                // Catch mode flashes the top border while flashTimer is 1-9 (top bumps set 6) and
                // the bottom border while it is above 10 (bottom bumps set 16). Otherwise the
                // border alternates between the base colour and the player's colour, base on
                // frames where stageFrame % 5 is 0-2.
                if (this.flashTimer > 0 && this.flashTimer < 10)
                {
                    g.setColor(16777215);
                }
                else
                {
                    g.setColor(this.stageFrame % 5 / 3 == 0 ? this.colors[0] : this.colors[this.playerState[1] + 1]);
                }
                g.fillRect(0, this.trackTop + (this.flashTimer < 10 ? this.flashTimer % 2 : 0), 176, 2);
                if (this.flashTimer > 10)
                {
                    g.setColor(16777215);
                }
                else
                {
                    g.setColor(this.stageFrame % 5 / 3 == 0 ? this.colors[0] : this.colors[this.playerState[1] + 1]);
                }
                g.fillRect(0, this.trackTop + trackHeight + (this.flashTimer > 10 ? this.flashTimer % 2 : 0), 176, 2);
                int topY = this.trackTop - 18;
                g.drawImage(this.sprites[4], 60, topY, 20);
                g.drawImage(this.sprites[11], 83, topY + 6, 20);
                g.setClip(5, 0, 16, 16);
                g.drawImage(this.actorImages[1], -11, 0, 0);
                g.setClip(64, topY + 1, 16, 16);
                // The current colour icon blinks during the last four seconds before the colour
                // changes. The next colour (current + 1) is drawn beside it with the countdown.
                if (canBlink())
                {
                    g.drawImage(this.actorImages[0], 64 - (4 + this.playerState[1]) % 4 * 16, topY + 1, 20);
                }
                g.setClip(94, topY + 1, 16, 16);
                g.drawImage(this.actorImages[0], 94 - (4 + this.playerState[1] + 1) % 4 * 16, topY + 1, 20);
                GameCanvas.drawNumber(g, this.sprites[3], 93, topY - 4, 7, 9, this.colorTimer, 0);
                return;
            }
            case MODE_DODGE:
                TextWrapper.drawColoredText(g, Texts.statusLabels[GameCanvas.languageIndex][1], 12, 2, 0, 16777215);
                TextWrapper.drawColoredText(g, String.valueOf(this.score), 54, 18, 24, 16777215);
                TextWrapper.drawColoredText(g, String.valueOf(this.powerLeft), 160, 5, 24, 16777215);
                TextWrapper.drawColoredText(g, String.valueOf(this.livesLeft), 220, 5, 24, 16777215);
                g.setClip(100, 2, 20, 20);
                g.drawImage(this.fxImages[0], 40, 2, 0);
                g.setClip(180, 2, 23, 23);
                g.drawImage(this.actorImages[0], 134, 2, 0);
                // The bonus meter is clipped from the bottom up: with bonusCount 2 the clip starts
                // (5 - 2) * 23 / 5 = 13 px down.
                g.setClip(180, 2 + (5 - this.bonusCount) * 23 / 5, 23, this.bonusCount * 23);
                g.drawImage(this.actorImages[0], 157, 2, 0);
                return;
            case MODE_CENTER:
            {
                paintScoreBar(g, 0);
                paintTimeBar(g, 210);
                int shakeX = 0;
                int shakeY = 0;
                if (this.flashTimer > 0)
                {
                    // Random.nextInt() % 2 gives -1, 0 or 1, so the target shakes by at most one
                    // pixel per axis while flashTimer runs.
                    shakeX = this.random.nextInt() % 2;
                    shakeY = this.random.nextInt() % 2;
                }
                g.setClip(centerX - 16 + shakeX + 2, centerY - 16 + shakeY + 2, 32, 32);
                g.drawImage(this.sprites[7], centerX + shakeX + 2, centerY + shakeY + 2, 3);
                if (this.combo > 0)
                {
                    g.setClip(0, 172, 176, 20);
                    g.drawImage(this.sprites[1], 88, 172, 17);
                    GameCanvas.drawNumber(g, this.engine.numberImages[0], 85, 159, 12, 14, this.combo, 0);
                }
                if (this.gauge >= 100)
                {
                    g.setClip(0, 190 - this.stageFrame % 3, 176, 20);
                    TextWrapper.drawColoredText(g, Texts.clearTexts[GameCanvas.languageIndex], 88, 190 - this.stageFrame % 3, 17, 16777215);
                }
                break;
            }
        }
    }

    /**
     * Draws the level name at the left and the score right-aligned at x 172. The backdrop image is
     * positioned from the score's text width, so it grows leftward with the number of digits.
     */
    private void paintScoreBar(Graphics g, int scoreColor)
    {
        String scoreText = String.valueOf(this.score);
        int stringWidth = this.engine.font.stringWidth(scoreText);
        g.setClip(0, 1, 176, 19);
        g.drawImage(this.sprites[this.sprites.length - 3], 168 - stringWidth, -18, 24);
        g.setClip(0, 0, 176, 22);
        TextWrapper.drawColoredText(g, Texts.levelLabels[GameCanvas.languageIndex][this.level], 20, 0, 0, scoreColor);
        TextWrapper.drawColoredText(g, scoreText, 172, 0, 24, scoreColor);
        g.setClip(0, 0, 176, 220);
    }

    private void paintLevelInfo(Graphics g)
    {
        g.drawImage(this.sprites[5], 135, 45, 0);
        TextWrapper.drawColoredText(g, String.valueOf(this.level + 1), 152, 59, 17, 16777215);
        g.drawImage(this.sprites[6], 135, 80, 0);
        TextWrapper.drawColoredText(g, String.valueOf(this.score), 171, 95, 24, 16777215);
        g.setClip(0, 0, 176, 220);
    }

    /**
     * Draws the gauge frame, then the fill clipped to 110 * gauge / 100 px (gauge 50 gives 55 px).
     * During a bonus a white strip blinks every three scene frames. At full gauge an indicator is
     * drawn, centred at y 105 during the first 15 ticks of the gauge-full face pose and bobbing
     * near the bottom afterwards.
     */
    private void paintTimeBar(Graphics g, int barY)
    {
        g.setClip(28, barY, 120, 10);
        g.drawImage(this.sprites[5], 28, barY - 10, 0);
        g.setClip(33, barY, 110 * this.gauge / 100, 10);
        g.drawImage(this.sprites[5], 28, barY, 20);
        if (this.bonusActive && this.sceneFrame / 3 % 2 == 0)
        {
            g.setClip(33, barY + 2, 110, 6);
            g.setColor(16777215);
            g.fillRect(33, barY + 2, 110, 6);
        }
        if (this.gauge >= 100)
        {
            g.setClip(0, 0, 176, 220);
            if (this.facePose == 2 && this.faceTicks < 15)
            {
                g.drawImage(this.sprites[3], 88, 105, 17);
            }
            else
            {
                g.drawImage(this.sprites[3], 88, 186 - this.stageFrame / 2 % 3, 17);
            }
        }
        g.setClip(0, 0, 176, 220);
    }

    /**
     * Doubles positive amounts during a bonus. In catch mode it also multiplies by the size tier
     * (1, 3, 6 or 12) and the score is clamped at zero. For example, 5 points at tier 2 during a
     * bonus give 10 * 6 = 60.
     */
    private void addScore(int amount)
    {
        if (amount > 0 && this.bonusActive)
        {
            amount += amount;
        }
        if (this.stage == MODE_CATCH)
        {
            switch (this.playerState[0])
            {
                case 0:
                    this.score += amount;
                    break;
                case 1:
                    this.score += amount * 3;
                    break;
                case 2:
                    this.score += amount * 6;
                    break;
                case 3:
                    this.score += amount * 12;
                    break;
            }
        }
        else
        {
            this.score += amount;
        }
        if (this.score < 0)
        {
            this.score = 0;
        }
    }

    /**
     * Clears the judgement counters for a new round. Scroll mode keeps beatsCount.
     */
    private void resetRound()
    {
        this.introShowing = true;
        this.hitsCount = 0;
        if (this.stage != MODE_SCROLL)
        {
            this.beatsCount = 0;
        }
        this.bonusActive = false;
        this.goodCount = 0;
        this.perfectCount = 0;
        this.missCount = 0;
        this.wrongCount = 0;
        this.combo = 0;
        this.maxComboSeen = 0;
        this.elapsedSec = 0;
        this.gameOver = false;
    }

    private void finishRound()
    {
        GameCanvas.inGameFlag = false;
        GameCanvas.setGameState(42);
    }

    /**
     * Lane mode: notes spawn 180 px below the hit line and take 3500 ms to reach it; leadTime
     * starts them early for this stage; 16 note slots.
     */
    private void startLanes()
    {
        this.ballW = 26;
        this.ballH = 24;
        this.brickW = 20;
        this.brickH = 20;
        this.laneWidth = 180;
        this.timeOffset = 3500;
        this.leadTime = this.tempoBase[this.engine.stageIndex];
        // With tempo 250 this gives 3500 / 250 = 14 beats of travel; with 125 it gives 28.
        this.beatStep = this.timeOffset / tempoTable[this.engine.stageIndex];
        this.trackTop = 40;
        this.objects = new int[16][];
        this.spawnTimes = new long[16];
        this.pressedLane = 0;
        holding = false;
    }

    /**
     * Places a note in the first free slot and returns silently when all 16 are taken. Layout: [0]
     * column 0-2 chosen at random, [1] chart value, [2] x, [3] spawn y, [5] current y, [6] hold
     * length in beats, [7] held flag.
     */
    private void spawnBead(int lane, int size)
    {
        int k;
        for (k = 0; k < this.objects.length; k++)
        {
            if (this.objects[k] == null)
            {
                this.objects[k] = new int[8];
                break;
            }
        }
        if (k == this.objects.length)
        {
            return;
        }
        this.objects[k][0] = Math.abs(this.random.nextInt() % 3);
        this.objects[k][1] = lane;
        // Column x centres: 49 + col * 29 + 10 gives 59, 88 and 117.
        this.objects[k][2] = 49 + this.objects[k][0] * 29 + this.brickW / 2;
        this.objects[k][3] = this.trackTop + this.laneWidth;
        if (lane >= 5)
        {
            this.objects[k][6] = size;
            this.objects[k][7] = 0;
        }
        this.spawnTimes[k] = System.currentTimeMillis();
    }

    /**
     * Judges a press in column line against the first note in that column near the hit line. The
     * offset from trackTop decides: -2 to 7 perfect, -5 to 14 good, -11 to 19 miss. Notes with
     * offset -5 to 19 are consumed, so a late miss (15-19) uses up the note while an early one
     * (-11 to -6) leaves it and the search goes on. Returns 0 once a note is consumed; otherwise
     * resets the combo, takes 10 points and returns 5, which the caller uses as a shake time.
     */
    private byte hitTarget(int line)
    {
        for (int k = 0; k < this.objects.length; k++)
        {
            if (this.objects[k] != null && this.objects[k][0] == line)
            {
                if (this.objects[k][5] - this.trackTop > -3 && this.objects[k][5] - this.trackTop < 8)
                {
                    if (this.objects[k][1] < 5)
                    {
                        this.perfectCount++;
                        this.hitsCount++;
                        addScore(this.scoreSteps[2]);
                        spawnActor(SoundIds.beatSpriteIds[0], 16 + GameScreen.laneEffects[this.objects[k][0]], this.objects[k][2], this.trackTop);
                        spawnActor(SoundIds.beatSpriteIds[2], 100, this.objects[k][2], this.trackTop);
                        addGauge(5);
                        bumpCombo();
                    }
                }
                else if (this.objects[k][5] - this.trackTop > -6 && this.objects[k][5] - this.trackTop < 15)
                {
                    if (this.objects[k][1] < 5)
                    {
                        this.goodCount++;
                        this.hitsCount++;
                        addScore(this.scoreSteps[1]);
                        spawnActor(SoundIds.beatSpriteIds[0], 16 + GameScreen.laneEffects[this.objects[k][0]] + 4, this.objects[k][2], this.trackTop);
                        addGauge(2);
                        bumpCombo();
                    }
                }
                else if (this.objects[k][5] - this.trackTop > -12 && this.objects[k][5] - this.trackTop < 20)
                {
                    this.missCount++;
                    this.combo = 0;
                    if (this.objects[k][1] < 5)
                    {
                        spawnActor(SoundIds.beatSpriteIds[0], 16 + GameScreen.laneEffects[this.objects[k][0]] + 8, this.objects[k][2], this.trackTop);
                    }
                }
                // Only tap notes (chart value below 5) are removed. A hold note instead becomes
                // held: its slot, start time and column are recorded and its head stops being
                // drawn.
                if (this.objects[k][5] - this.trackTop > -6 && this.objects[k][5] - this.trackTop < 20)
                {
                    if (this.objects[k][1] < 5)
                    {
                        this.objects[k] = null;
                    }
                    else
                    {
                        // a long note starts being held
                        this.heldLane = (byte)line;
                        // A new hold ends any hold already running first, scoring it through
                        // releaseBead and removing its effect sprite.
                        if (GameScreen.holding)
                        {
                            if (this.barIndex >= 0)
                            {
                                this.engine.stageSprites[this.barIndex].reset();
                            }
                            releaseBead();
                        }
                        GameScreen.holding = true;
                        this.barSlot = k;
                        this.objects[k][7] = 1;
                        spawnActor(SoundIds.beatSpriteIds[1], 92, this.objects[k][2], this.trackTop);
                        this.lastHitTime = System.currentTimeMillis();
                    }
                    return 0;
                }
            }
        }
        this.combo = 0;
        addScore(-(this.scoreSteps[0] >> 1));
        return 5;
    }

    /**
     * Works out the current beat from the clock plus leadTime. It keeps a running hold scoring and
     * completes it when its length has passed, spawns the chart note for a new beat, ends the
     * round 30 beats after the chart, and moves every note by elapsed time.
     */
    private void updateLanes()
    {
        long time = System.currentTimeMillis();
        int index = (int)(time - this.startTime + this.leadTime) / tempoTable[this.engine.stageIndex];
        if (this.flashTimer > 0)
        {
            this.flashTimer--;
        }
        // A held note earns 5 points per frame. Once held for length * tempo ms (4 beats at 250 ms
        // = 1000 ms) it completes as a perfect without needing the key release.
        if (GameScreen.holding)
        {
            addScore(this.scoreSteps[3]);
            if (time - this.lastHitTime > this.objects[this.barSlot][6] * tempoTable[this.engine.stageIndex])
            {
                GameScreen.holding = false;
                this.objects[this.barSlot] = null;
                this.barSlot = 0;
                this.perfectCount++;
                this.hitsCount++;
                bumpCombo();
                addGauge(10);
            }
        }
        if (this.beatIndex < this.beatMap.length)
        {
            if (this.beatIndex != index)
            {
                this.beatIndex = index;
                // The chart value filters by difficulty: a note spawns only when value % 4 is at
                // most level + 1.
                if (this.beatMap[this.beatIndex % this.beatMap.length] != 0 && this.beatMap[this.beatIndex % this.beatMap.length] % 4 <= this.level + 1)
                {
                    this.beatsCount++;
                    int size = 0;
                    if (this.beatMap[this.beatIndex % this.beatMap.length] >= 5)
                    {
                        // A hold value swallows the following equal entries, clearing them so they
                        // do not spawn again. size becomes the run length: 6,6,6 gives size 3, and
                        // a lone 6 leaves size 0. The index wraps modulo the chart length.
                        for (int n = 1; this.beatMap[(this.beatIndex + n) % this.beatMap.length] == this.beatMap[this.beatIndex % this.beatMap.length]; n++)
                        {
                            this.beatMap[(this.beatIndex + n) % this.beatMap.length] = 0;
                            size = n + 1;
                        }
                    }
                    spawnBead(this.beatMap[this.beatIndex % this.beatMap.length], size);
                }
            }
        }
        else
        {
            if (this.beatIndex != index)
            {
                this.beatIndex = index;
            }
            if (this.beatIndex > this.beatMap.length + 30)
            {
                finishRound();
                return;
            }
        }
        for (int k = 0; k < this.objects.length; k++)
        {
            if (this.objects[k] != null)
            {
                int cost = (int)(time - this.spawnTimes[k]);
                // y = spawn y - 180 * elapsed / 3500. After 1750 ms a note is at 220 - 90 = 130,
                // and after 3500 ms it is at 40, the hit line.
                this.objects[k][5] = this.objects[k][3] - this.laneWidth * cost / this.timeOffset;
                if (this.objects[k][1] < 5)
                {
                    if (this.objects[k][5] < -13)
                    {
                        this.objects[k] = null;
                        this.missCount++;
                        this.combo = 0;
                    }
                }
                else if (this.objects[k][5] < -this.laneWidth * this.objects[k][6] / this.beatStep)
                {
                    this.objects[k] = null;
                    this.missCount++;
                    this.combo = 0;
                }
            }
        }
    }

    /**
     * Draws a hold tail below the note head in 4 px bands. The tail is as long as the note travels
     * in its hold time: 180 * 4 * 250 / 3500 = 51 px for four beats at 250 ms. Bands are clipped
     * at the hit line while held, so the tail seems to be eaten there; otherwise they are clipped
     * at the top of the screen.
     */
    private void paintBead(Graphics g, int i)
    {
        int length = this.laneWidth * this.objects[i][6] * tempoTable[this.engine.stageIndex] / this.timeOffset;
        int segments = length % 4 == 0 ? length / 4 : length / 4 + 1;
        int top = this.objects[i][7] == 1 ? this.trackTop : 0;
        for (int seg = 0; seg < segments; seg++)
        {
            if (this.objects[i][5] + length - seg * 4 > top)
            {
                // The last band is shorter when the length is not a multiple of 4: 51 px gives
                // twelve 4 px bands and a final 3 px one.
                int segHeight = (seg + 1) * 4 < length ? 4 : length % 4;
                if (this.objects[i][5] + length - seg * 4 - segHeight > top)
                {
                    g.setClip(this.objects[i][2] - 8, this.objects[i][5] + length - seg * 4 - segHeight, 16, segHeight);
                }
                else
                {
                    g.setClip(this.objects[i][2] - 8, top, 16, this.objects[i][5] + length - seg * 4 - top);
                }
                g.drawImage(this.sprites[10], this.objects[i][2] - 8 - this.laneFrames[this.objects[i][0]] * 16, this.objects[i][5] + length - (seg + 1) * 4, 20);
            }
        }
    }

    /**
     * Paints the track, the three receptors, tails and note heads (heads only while not held), the
     * header strip and HUD, and then the receptors again on top. A pressed receptor uses a
     * different frame and shakes by 2 px while flashTimer counts down; this method also decrements
     * it.
     */
    private void paintLanes(Graphics g)
    {
        g.drawImage(this.bgImages[0], 0, 21, 0);
        for (int j = 0; j < 3; j++)
        {
            g.setClip(46 + j * 29, this.trackTop - 12, this.ballW, this.ballH);
            g.drawImage(this.sprites[7 + j], 46 + j * 29, this.trackTop, 6);
        }
        for (int k = 0; k < this.objects.length; k++)
        {
            if (this.objects[k] != null)
            {
                if (this.objects[k][1] >= 5)
                {
                    paintBead(g, k);
                }
                if (this.objects[k][7] == 0)
                {
                    // The note sprite sheet has one 20 px row per column colour, chosen through
                    // laneFrames, so the head is clipped to a brick-sized box around (x, y).
                    g.setClip(this.objects[k][2] - this.brickH / 2, this.objects[k][5] - this.brickW / 2, this.brickW, this.brickH);
                    g.drawImage(this.actorImages[0], this.objects[k][2] + this.brickW / 2, this.objects[k][5] - this.laneFrames[this.objects[k][0]] * this.brickH + this.brickH + this.brickH / 2, 3);
                }
            }
        }
        g.setClip(0, 0, 176, 21);
        g.drawImage(this.bgImages[1], 0, 0, 0);
        paintHud(g);
        int offset = 0;
        if (this.flashTimer > 0)
        {
            offset = this.stageFrame % 2 == 0 ? 2 : -2;
            this.flashTimer--;
        }
        for (int j = 0; j < 3; j++)
        {
            if (this.pressedLane == j + 1)
            {
                g.setClip(46 + j * 29 + offset, this.trackTop - 12, this.ballW, this.ballH);
                g.drawImage(this.sprites[7 + j], 46 + j * 29 - this.ballW + offset - this.ballW, this.trackTop, 6);
            }
            else
            {
                g.setClip(46 + j * 29, this.trackTop - 12, this.ballW, this.ballH);
                g.drawImage(this.sprites[7 + j], 46 + j * 29 - this.ballW, this.trackTop, 6);
            }
        }
        if (GameScreen.holding)
        {
            g.setClip(GameScreen.centerX - this.brickW / 2, GameScreen.centerY - this.brickH / 2, this.brickW, this.brickH);
            g.drawImage(this.actorImages[0], this.objects[this.barSlot][0] * 29 - this.brickW / 2 - this.brickW, this.trackTop - this.brickH / 2 - this.objects[this.barSlot][0] * this.brickH, 20);
        }
        paintFace(g);
        paintTimeBar(g, 210);
    }

    /**
     * Ends a lane hold on key release. It counts as a perfect if held longer than its full time
     * minus 300 ms: a four-beat hold at tempo 250 needs more than 700 ms. Otherwise it is a miss
     * with a short shake. barIndex is set to -1 so no effect sprite is reset for it later.
     */
    private void releaseBead()
    {
        if (GameScreen.holding)
        {
            if (System.currentTimeMillis() - this.lastHitTime > this.objects[this.barSlot][6] * tempoTable[this.engine.stageIndex] - 300)
            {
                this.perfectCount++;
                this.hitsCount++;
                bumpCombo();
                addGauge(10);
            }
            else
            {
                this.combo = 0;
                this.flashTimer = 5;
                this.missCount++;
            }
            this.objects[this.barSlot] = null;
            this.barSlot = 0;
            GameScreen.holding = false;
            this.barIndex = -1;
        }
    }

    /**
     * Codes 14, 15 and 16 judge columns 0, 1 and 2. The hit result (0 or 5) becomes the shake
     * time, and the pressed column is stored as 1-3.
     */
    private void lanesKey(int key)
    {
        switch (key)
        {
            case 14:
            case 15:
            case 16:
                this.flashTimer = hitTarget(key - 14);
                this.pressedLane = (byte)(key - 14 + 1);
                break;
        }
    }

    /**
     * Releasing a column key clears the pressed highlight and, if it is the held column, scores
     * the hold. heldLane starts at 0, so before any hold column 0 matches, but releaseBead does
     * nothing unless a hold is running.
     */
    private void lanesKeyUp(int key)
    {
        switch (key)
        {
            case 14:
            case 15:
            case 16:
                this.pressedLane = 0;
                if (this.heldLane == key - 14)
                {
                    releaseBead();
                    this.heldLane = 0;
                }
                break;
        }
    }

    /**
     * Stacking mode: 17x15 bricks, six columns from x 22, floor at y 210, slow drop, level 0, and
     * the first row of falling pieces.
     */
    private void startStack()
    {
        this.brickW = 17;
        this.brickH = 15;
        this.gridLeft = 22;
        this.trackTop = 210;
        this.shifted = false;
        this.dropSpeed = 2;
        this.grid = new int[78][4];
        this.roundCount = 0;
        this.dropDelay = 0;
        this.level = 0;
        this.pauseTicks = 0;
        spawnPieceRow();
    }

    /**
     * Starts the next drop: six pieces at y 10, one per column, each with a random colour 0-4. A
     * colour-0 piece vanishes when it lands. The per-drop match bookkeeping is cleared.
     */
    private void spawnPieceRow()
    {
        this.roundCount++;
        this.landedCount = 0;
        this.clearedCount = 0;
        this.clearedCells = new byte[40];
        this.stackCells = new byte[GameScreen.pieceKinds - 1][15];
        this.stackCounts = new int[GameScreen.pieceKinds - 1];
        this.lanes = new int[GameScreen.colCount][4];
        for (int k = 0; k < GameScreen.colCount; k++)
        {
            this.lanes[k][0] = Math.abs(this.random.nextInt()) % GameScreen.pieceKinds;
            this.lanes[k][1] = this.gridLeft + this.brickW * k;
            this.lanes[k][2] = 10;
            this.lanes[k][3] = 0;
        }
    }

    /**
     * After four drops, raises the whole stack one row and inserts a new bottom row of landed
     * pieces (colours 1-4). Their matches are checked after an 8-frame delay, handled by
     * updateStack.
     */
    private void nextRound()
    {
        this.dropDelay = 8;
        this.roundCount = 0;
        this.landedCount = 0;
        this.clearedCount = 0;
        this.clearedCells = new byte[40];
        this.stackCells = new byte[GameScreen.pieceKinds - 1][15];
        this.stackCounts = new int[GameScreen.pieceKinds - 1];
        // The copy runs from index 71 down to 0, so each cell moves up six places before that
        // destination is read as a source. Only occupied cells are copied, and their y moves up by
        // one brick.
        for (int k = this.grid.length - 7; k >= 0; k--)
        {
            if (this.grid[k][0] != 0)
            {
                this.grid[k + 6][0] = this.grid[k][0];
                this.grid[k + 6][1] = this.grid[k][1];
                this.grid[k + 6][2] = this.grid[k][2] - this.brickH;
            }
        }
        this.lanes = new int[GameScreen.colCount][4];
        for (int k = 0; k < GameScreen.colCount; k++)
        {
            this.lanes[k][0] = Math.abs(this.random.nextInt()) % 4 + 1;
            this.lanes[k][1] = this.gridLeft + this.brickW * k;
            this.lanes[k][2] = this.trackTop - this.brickH;
            this.lanes[k][3] = 1;
            this.grid[k][1] = this.gridLeft + this.brickW * k;
            this.grid[k][2] = this.trackTop - this.brickH;
            this.grid[k][0] = this.lanes[k][0];
            this.grid[k][3] = 0;
        }
    }

    /**
     * Flood-fills the group of settled cells of one colour connected to (col, row). It marks each
     * with flag 1, so no cell is visited twice, and appends its index to stackCells for that
     * colour. Out-of-range, empty, flagged or differently coloured cells stop the fill there. If a
     * group has more than 15 cells the list overflows, the exception is caught and the fill ends.
     */
    private void fillCells(int color, int col, int row)
    {
        int idx = row * GameScreen.colCount + col;
        if (idx < 0 || idx >= this.grid.length)
        {
            return;
        }
        if (this.grid[idx][0] == 0 || this.grid[idx][3] != 0)
        {
            return;
        }
        if (this.grid[idx][0] != color)
        {
            return;
        }
        try
        {
            this.stackCells[color - 1][this.stackCounts[color - 1]] = (byte)(row * GameScreen.colCount + col);
            this.stackCounts[color - 1]++;
            this.grid[idx][3] = 1;
            if (row < GameScreen.rowCount - 1 && this.grid[idx + GameScreen.colCount][0] != 0)
            {
                fillCells(color, col, row + 1);
            }
            if (row > 0 && this.grid[idx - GameScreen.colCount][0] != 0)
            {
                fillCells(color, col, row - 1);
            }
            if (col > 0 && this.grid[idx - 1][0] != 0)
            {
                fillCells(color, col - 1, row);
            }
            if (col >= GameScreen.colCount - 1 || this.grid[idx + 1][0] == 0)
            {
                return;
            }
            fillCells(color, col + 1, row);
        }
        catch (Exception ex)
        {
            // a full stack list simply stops the fill
        }
    }

    /**
     * For each landed piece, flood-fills its group. A group of three or more is removed with
     * effects, counts as a perfect, extends the combo, feeds the gauge and pauses the board for 7
     * frames (plus one per extra group). A smaller group only has its visited flags cleared, which
     * is at most two cells, so clearing the first two entries is enough.
     */
    private void clearMatches()
    {
        for (int k = 0; k < GameScreen.colCount; k++)
        {
            if (this.lanes[k] == null)
            {
                continue;
            }
            int color = this.lanes[k][0] - 1;
            // Row of the landed piece from its y: at y 180, (210 - 180) / 15 - 1 = 1, the second
            // row.
            fillCells(this.lanes[k][0], k, (this.trackTop - this.lanes[k][2]) / this.brickH - 1);
            if (this.stackCounts[color] > 2)
            {
                for (int n = 0; n < this.stackCounts[color]; n++)
                {
                    spawnActor(SoundIds.missSpriteIds[0], 12 + GameScreen.colorEffects[color], this.grid[this.stackCells[color][n]][1] + this.brickW / 2, this.grid[this.stackCells[color][n]][2] + this.brickH / 2);
                    spawnActor(SoundIds.missSpriteIds[1], 100, this.grid[this.stackCells[color][n]][1] + this.brickW / 2, this.grid[this.stackCells[color][n]][2] + this.brickH / 2);
                    this.grid[this.stackCells[color][n]][0] = 0;
                    this.grid[this.stackCells[color][n]][3] = 0;
                }
                this.perfectCount++;
                bumpCombo();
                addGauge(GameScreen.scoreBase[2] + (this.combo > 1 ? GameScreen.scoreBase[3] : 0));
                this.stackCounts[color] = 0;
                if (this.clearPause == 0)
                {
                    this.clearPause = 7;
                }
                else
                {
                    this.clearPause++;
                }
            }
            else if (this.stackCounts[color] >= 1)
            {
                this.grid[this.stackCells[color][0]][3] = 0;
                if (this.stackCounts[color] == 2)
                {
                    this.grid[this.stackCells[color][1]][3] = 0;
                }
            }
            this.stackCounts[color] = 0;
        }
    }

    /**
     * One stacking frame, in this order: wait out a clear or level-up pause, level up when the
     * gauge reaches the threshold, score last frame's combo, let cells fall, recheck cells that
     * settled, start the next drop or round, then move the falling pieces.
     */
    private void updateStack()
    {
        if (this.clearPause > 0)
        {
            this.clearPause--;
            return;
        }
        if (this.pauseTicks > 0)
        {
            this.pauseTicks--;
            return;
        }
        if (this.gauge >= this.levelGauge[this.level])
        {
            // Levels 0-4 advance: the gauge resets, the drop gets faster (2 + level / 3, so 3 px
            // from level 3), the board empties and play pauses 20 frames for the banner. At level
            // 5 the gauge is held at the threshold.
            if (this.level != 5)
            {
                this.gauge = 0;
                this.level++;
                this.dropSpeed = (byte)(2 + this.level / 3);
                this.pauseTicks = 20;
                for (int k = 0; k < this.grid.length; k++)
                {
                    this.grid[k][0] = 0;
                    this.grid[k][3] = 0;
                }
            }
            else
            {
                this.gauge = this.levelGauge[this.level];
            }
        }
        if (this.combo > 0)
        {
            // Score for the chain just finished: combo 1 gives 50 - 20 = 30 and combo 3 gives 150
            // - 20 = 130. The combo then restarts.
            addScore((GameScreen.scoreBase[0] + GameScreen.scoreBase[1]) * this.combo - GameScreen.scoreBase[1]);
            this.combo = 0;
        }
        // Gravity pass from the bottom row up. A cell with an empty cell below moves down one row
        // and is flagged 2. Because the moved cell lands at a lower index already passed, each
        // cell falls at most one row per frame. A flagged cell that can no longer fall is recorded
        // for a match recheck. Any occupied cell above row 10 ends the game.
        for (int k = 0; k < this.grid.length; k++)
        {
            if (this.grid[k][0] != 0)
            {
                if (k < GameScreen.colCount)
                {
                    if (this.grid[k][3] == 2)
                    {
                        this.clearedCells[this.clearedCount] = (byte)k;
                        this.clearedCount++;
                        this.grid[k][3] = 0;
                    }
                }
                else if (k > (GameScreen.rowCount - 1) * GameScreen.colCount - 1)
                {
                    this.gameOver = true;
                    this.sceneFrame = 0;
                }
                else if (this.grid[k - GameScreen.colCount][0] == 0)
                {
                    this.grid[k - GameScreen.colCount][0] = this.grid[k][0];
                    this.grid[k - GameScreen.colCount][1] = this.grid[k][1];
                    this.grid[k - GameScreen.colCount][2] = this.grid[k][2] + this.brickH;
                    this.grid[k - GameScreen.colCount][3] = 2;
                    this.grid[k][0] = 0;
                    this.grid[k][3] = 0;
                    this.shifted = true;
                }
                else if (this.grid[k][3] == 2)
                {
                    this.clearedCells[this.clearedCount] = (byte)k;
                    this.clearedCount++;
                    this.grid[k][3] = 0;
                }
            }
        }
        // Matches are rechecked only when nothing fell this frame, so groups are judged after the
        // board has settled. A clear sets shifted, so cells above the gap fall next frame and
        // chains resolve one step at a time.
        if (!this.shifted)
        {
            if (this.clearedCount != 0)
            {
                this.stackCounts = new int[GameScreen.pieceKinds - 1];
            }
            for (int k = 0; k < this.clearedCount; k++)
            {
                if (this.grid[this.clearedCells[k]][0] != 0)
                {
                    fillCells(this.grid[this.clearedCells[k]][0], this.clearedCells[k] % GameScreen.colCount, this.clearedCells[k] / GameScreen.colCount);
                    int color = this.grid[this.clearedCells[k]][0] - 1;
                    if (this.stackCounts[color] > 2)
                    {
                        this.perfectCount++;
                        bumpCombo();
                        addGauge(GameScreen.scoreBase[2] + (this.combo > 1 ? GameScreen.scoreBase[3] : 0));
                        int n = 0;
                        try
                        {
                            for (; n < this.stackCounts[color]; n++)
                            {
                                spawnActor(SoundIds.missSpriteIds[0], 12 + GameScreen.colorEffects[color], this.grid[this.stackCells[color][n]][1] + this.brickW / 2, this.grid[this.stackCells[color][n]][2] + this.brickH / 2);
                                spawnActor(SoundIds.missSpriteIds[1], 100, this.grid[this.stackCells[color][n]][1] + this.brickW / 2, this.grid[this.stackCells[color][n]][2] + this.brickH / 2);
                                this.grid[this.stackCells[color][n]][0] = 0;
                                this.grid[this.stackCells[color][n]][3] = 0;
                            }
                        }
                        catch (Exception ex)
                        {
                            System.out.println("effect id : " + color);
                            ex.printStackTrace();
                        }
                        this.stackCounts[color] = 0;
                        this.shifted = true;
                        if (this.clearPause == 0)
                        {
                            this.clearPause = 7;
                        }
                        else
                        {
                            this.clearPause++;
                        }
                    }
                    else if (this.stackCounts[color] >= 1)
                    {
                        this.grid[this.stackCells[color][0]][3] = 0;
                        if (this.stackCounts[color] == 2)
                        {
                            this.grid[this.stackCells[color][1]][3] = 0;
                        }
                    }
                    this.stackCounts[color] = 0;
                }
            }
            this.clearedCount = 0;
            // A new drop starts only once all six pieces are down and the board is still. After
            // the fourth drop, nextRound raises the board instead.
            if (!this.shifted && this.landedCount == GameScreen.colCount)
            {
                if (this.roundCount < 4)
                {
                    spawnPieceRow();
                }
                else
                {
                    nextRound();
                }
            }
        }
        // Falling pieces move dropSpeed px per frame. A piece lands when it reaches the floor (row
        // -1) or the cell under it is occupied, and is written into the row above that one. A
        // colour-0 piece just vanishes.
        if (this.dropDelay <= 0)
        {
            for (int k = 0; k < GameScreen.colCount; k++)
            {
                if (this.lanes[k] != null && this.lanes[k][3] == 0)
                {
                    this.lanes[k][2] += this.dropSpeed;
                    int row = (this.trackTop - this.lanes[k][2]) / this.brickH - 1;
                    if (row < GameScreen.rowCount && (row == -1 || this.grid[row * GameScreen.colCount + k][0] != 0))
                    {
                        if (this.lanes[k][0] == 0)
                        {
                            this.lanes[k] = null;
                        }
                        else
                        {
                            this.grid[(row + 1) * GameScreen.colCount + k][0] = this.lanes[k][0];
                            this.grid[(row + 1) * GameScreen.colCount + k][1] = this.gridLeft + this.brickW * k;
                            this.grid[(row + 1) * GameScreen.colCount + k][2] = this.trackTop - (row + 2) * this.brickH;
                            this.lanes[k][2] = this.grid[(row + 1) * GameScreen.colCount + k][2];
                            this.lanes[k][3] = 1;
                            this.grid[(row + 1) * GameScreen.colCount + k][3] = 0;
                        }
                        this.landedCount++;
                    }
                }
            }
            if (this.landedCount == GameScreen.colCount)
            {
                clearMatches();
            }
        }
        else
        {
            this.dropDelay--;
            // When the post-raise delay ends, the inserted bottom row is checked for matches, and
            // marking all six columns landed lets the next drop start once the board settles.
            if (this.dropDelay == 0)
            {
                clearMatches();
                this.landedCount = GameScreen.colCount;
            }
        }
        this.shifted = false;
    }

    /**
     * Paints the board, the HUD, the level-up banner rising 5 px per pause tick, each settled
     * cell, and each piece still falling. A brick's colour selects its column in the sprite strip
     * through an x offset of colour * (brickW - 1).
     */
    private void paintStack(Graphics g)
    {
        g.drawImage(this.bgImages[0], 0, 0, 0);
        paintHud(g);
        g.setClip(0, 0, 140, 220);
        if (this.pauseTicks > 0)
        {
            g.setClip(0, 100, 200, 120);
            g.drawImage(this.sprites[4], 40, 220 - (20 - this.pauseTicks) * 5, 20);
        }
        for (int c = 0; c < GameScreen.colCount; c++)
        {
            for (int r = 0; r < GameScreen.rowCount; r++)
            {
                int idx = c + r * GameScreen.colCount;
                if (this.grid[idx][0] == 0)
                {
                    continue;
                }
                g.setClip(this.grid[idx][1], this.grid[idx][2], this.brickW - 1, this.brickH);
                g.drawImage(this.actorImages[0], this.grid[idx][1] - this.grid[idx][0] * (this.brickW - 1), this.grid[idx][2], 20);
                if (r == GameScreen.rowCount - 1)
                {
                    System.out.println("music order game over ======");
                    break;
                }
            }
        }
        for (int c = 0; c < GameScreen.colCount; c++)
        {
            if (this.lanes[c] == null || this.lanes[c][3] != 0)
            {
                continue;
            }
            g.setClip(this.lanes[c][1], this.lanes[c][2], this.brickW - 1, this.brickH);
            g.drawImage(this.actorImages[0], this.lanes[c][1] - this.lanes[c][0] * (this.brickW - 1), this.lanes[c][2], 20);
        }
    }

    /**
     * Rotates the colours of the pieces still falling one place to the left, skipping landed and
     * vanished columns. For example, falling columns 0, 2 and 3 holding A, B and C end up with B,
     * C and A.
     */
    private void shiftLanesLeft()
    {
        int first = 0;
        int last = 0;
        boolean has = false;
        for (int k = 0; k < GameScreen.colCount; k++)
        {
            if (this.lanes[k] == null || this.lanes[k][3] != 0)
            {
                continue;
            }
            if (!has)
            {
                first = this.lanes[k][0];
                has = true;
            }
            else
            {
                this.lanes[last][0] = this.lanes[k][0];
                this.lanes[k][0] = first;
            }
            last = k;
        }
    }

    /**
     * Same rotation scanned from the rightmost column, so falling columns 0, 2 and 3 holding A, B
     * and C end up with C, A and B.
     */
    private void shiftLanesRight()
    {
        int first = 0;
        int last = 0;
        boolean has = false;
        for (int k = 5; k >= 0; k--)
        {
            if (this.lanes[k] == null || this.lanes[k][3] != 0)
            {
                continue;
            }
            if (!has)
            {
                first = this.lanes[k][0];
                has = true;
            }
            else
            {
                this.lanes[last][0] = this.lanes[k][0];
                this.lanes[k][0] = first;
            }
            last = k;
        }
    }

    /**
     * Codes 4/14 and 6/16 rotate the falling colours. 8/18 switches to the fast drop of 8 px per
     * frame until any key is released.
     */
    private void stackKey(int position)
    {
        switch (position)
        {
            case 4:
            case 14:
                shiftLanesLeft();
                return;
            case 6:
            case 16:
                shiftLanesRight();
                return;
            case 8:
            case 18:
                this.dropSpeed = 8;
                break;
        }
    }

    private void stackKeyUp(int key)
    {
        if (key != -100)
        {
            this.dropSpeed = (byte)(2 + this.level / 3);
        }
    }

    /**
     * Scroll mode: 21 px notes, hit marker from the track top, one 41 px column every 8 beats, so
     * tempo 250 gives 2000 ms per column.
     */
    private void startSlotGame()
    {
        this.brickW = 21;
        this.brickH = 21;
        this.trackTop = 40;
        this.hitBarY = this.trackTop;
        this.barX = 12;
        this.barPhase = 0;
        this.scrollPos = 0;
        GameScreen.holding = false;
        this.barSlot = 0;
        this.timeOffset = tempoTable[this.engine.stageIndex] * 8;
    }

    /**
     * Derives everything from elapsed time: the beat, the scroll offset and its change since the
     * last frame, the column count, the tile pattern, the column x, and the hit marker that sweeps
     * 160 px down each column. For example, elapsed 2500 with 2000 ms columns puts the marker at
     * 36 + 500 * 160 / 2000 = 76.
     */
    private void updateSlotGame()
    {
        long elapsed = System.currentTimeMillis() - this.startTime;
        this.currentBeat = (int)(elapsed / tempoTable[this.engine.stageIndex]);
        this.scrollDelta = this.scrollPos;
        this.scrollPos = (int)(elapsed * slotSize / this.timeOffset);
        this.scrollDelta = this.scrollPos - this.scrollDelta;
        this.barIndex = Math.abs(this.scrollPos / slotSize);
        this.barPhase = (byte)(this.barIndex % 5);
        this.barX = 12 - this.scrollPos % slotSize;
        this.hitBarY = this.trackTop - 4 + (int)(elapsed % this.timeOffset * 160L / this.timeOffset);
        // A note on the previous beat that was never judged becomes a miss once, and is marked
        // done so it is not counted again.
        if (this.currentBeat > 0 && this.currentBeat < this.beatCells.length && this.beatCells[this.currentBeat - 1][1] != 0 && this.beatCells[this.currentBeat - 1][3] == 0)
        {
            this.missCount++;
            this.combo = 0;
            this.beatCells[this.currentBeat - 1][3] = 1;
            spawnActor(SoundIds.hitSpriteIds[0], 89, this.barX + (this.currentBeat % beatsPerColumn == 0 ? 0 : slotSize) + 16, (this.currentBeat - 1) % beatsPerColumn * 20 + 10 + this.trackTop);
        }
        // A held scroll note earns 10 points per frame and completes as a perfect once the beat
        // has moved its full hold length past where it started.
        if (GameScreen.holding)
        {
            addScore(this.scoreSteps[0] >> 1);
            if (this.currentBeat - this.barSlot >= this.beatCells[this.barSlot][2])
            {
                this.perfectCount++;
                bumpCombo();
                GameScreen.holding = false;
                this.beatCells[this.barSlot][3] = 1;
                this.barSlot = 0;
            }
        }
        if (this.currentBeat > this.beatCells.length + 16)
        {
            GameCanvas.inGameFlag = false;
            GameCanvas.setGameState(42);
        }
    }

    /**
     * Paints 20 background tiles (5 columns by 4 rows of 40 px), highlights the current
     * half-column, draws notes from two columns behind to four ahead, then the hit marker and the
     * held note.
     */
    private void paintSlotGame(Graphics g)
    {
        g.drawImage(this.bgImages[0], 0, 0, 20);
        paintHud(g);
        g.setClip(0, 0, 176, 220);
        for (int k = 0; k < 20; k++)
        {
            int r = (this.barPhase + k / 4) % 5;
            g.drawImage(this.tileImages[r], this.barX + k / 4 * slotSize, this.trackTop + k % 4 * 40, 20);
        }
        g.setClip(this.barX + slotSize, this.trackTop + this.currentBeat % beatsPerColumn / 2 * 40, 32, 45);
        g.drawImage(this.sprites[5], this.barX + slotSize, this.trackTop + this.currentBeat % beatsPerColumn / 2 * 40, 20);
        int start = this.barIndex * beatsPerColumn;
        // Beats are drawn at x = barX + (r / 8 + 1 - barIndex) * 41 and y = trackTop + (r % 8) *
        // 20, one column right of the scroll origin.
        for (int r = start - beatsPerColumn * 2; r < start + 4 * beatsPerColumn; r++)
        {
            if (r < 0)
            {
                continue;
            }
            if (r >= this.beatCells.length)
            {
                break;
            }
            if (this.beatCells[r][1] == 0 || this.beatCells[r][3] == 1)
            {
                continue;
            }
            if (this.beatCells[r][1] >= 5)
            {
                int s;
                // While this hold is held, its tail starts at the beat already reached, so the
                // covered part disappears as the beat advances.
                if (r == this.barSlot)
                {
                    s = 1 + (this.currentBeat - this.barSlot);
                }
                else
                {
                    s = 1;
                }
                for (; s < this.beatCells[r][2]; s++)
                {
                    int x = this.barX + ((r + s) / beatsPerColumn + 1 - this.barIndex) * slotSize + this.noteInset;
                    int y = this.trackTop + (r + s) % beatsPerColumn * this.rowHeight;
                    g.setClip(x, y, this.noteWidth, this.rowHeight);
                    if (s < this.beatCells[r][2] - 1)
                    {
                        g.drawImage(this.sprites[6], x - this.beatCells[r][0] * this.noteWidth, y, 0);
                    }
                    else
                    {
                        g.drawImage(this.sprites[6], x - this.beatCells[r][0] * this.noteWidth, y - this.rowHeight, 0);
                    }
                }
            }
            if (this.beatCells[r][3] != 2)
            {
                int x = this.barX + (r / beatsPerColumn + 1 - this.barIndex) * slotSize + 4;
                int y = this.trackTop + r % beatsPerColumn * this.rowHeight;
                // States 3 and 4 move the sprite up by state * brickH, showing the good and
                // perfect frames. The painted countdown then marks the note done after 12 frames.
                int iy = y - this.stageFrame % 6 / 4 * this.brickH - this.beatCells[r][3] * this.brickH;
                g.setClip(x, y, this.brickW, this.brickH);
                g.drawImage(this.actorImages[0], x - this.beatCells[r][0] * this.brickW, iy, 0);
                if (this.beatCells[r][4] > 0)
                {
                    this.beatCells[r][4]--;
                    if (this.beatCells[r][4] == 0)
                    {
                        this.beatCells[r][3] = 1;
                    }
                }
            }
        }
        g.setClip(this.barX + slotSize - 4, this.hitBarY, 36, 9);
        g.drawImage(this.sprites[3], this.barX + slotSize - 4, this.hitBarY - (2 - this.stageFrame / 2 % 3) * 9, 0);
        if (GameScreen.holding)
        {
            g.setClip(this.barX + slotSize + 4, this.hitBarY - 20, 20, 20);
            g.drawImage(this.sprites[7], this.barX + slotSize + 4 - this.stageFrame % 3 * 20, this.hitBarY - 20, 0);
            g.setClip(this.barX + slotSize + 4, this.hitBarY, this.brickW, this.brickH);
            g.drawImage(this.actorImages[0], this.barX + slotSize + 4 - this.beatCells[this.barSlot][0] * 21, this.hitBarY - 4 * this.brickH, 0);
        }
        paintFace(g);
    }

    /**
     * Judges a press against the note on the current beat. The marker centre (hitBarY + 10)
     * relative to the track top must be within 6-14 px below the beat row's top for a perfect, or
     * within 1-19 px for a good. For row 3 (top at 60 px) a perfect needs 66-74. A hold note
     * starts being held instead of scoring. With no pending note the combo resets and 10 points
     * are lost; a note outside both windows is left unjudged.
     */
    private boolean tryHit()
    {
        if (this.currentBeat > 0 && this.currentBeat < this.beatCells.length && this.beatCells[this.currentBeat][1] != 0 && this.beatCells[this.currentBeat][3] == 0)
        {
            if (this.hitBarY + 10 - this.trackTop > this.currentBeat % beatsPerColumn * this.rowHeight + 5 && this.hitBarY + 10 - this.trackTop < this.currentBeat % beatsPerColumn * this.rowHeight + 15)
            {
                if (this.beatCells[this.currentBeat][1] < 5)
                {
                    this.perfectCount++;
                    bumpCombo();
                    addScore(this.scoreSteps[1]);
                    this.beatCells[this.currentBeat][3] = 4;
                    this.beatCells[this.currentBeat][4] = 12;
                    spawnActor(SoundIds.hitSpriteIds[0], 87, this.barX + slotSize + 14, this.currentBeat % beatsPerColumn * this.rowHeight + 10 + this.trackTop);
                }
                else
                {
                    GameScreen.holding = true;
                    this.barSlot = this.currentBeat;
                    this.beatCells[this.currentBeat][3] = 2;
                }
            }
            else if (this.hitBarY + 10 - this.trackTop > this.currentBeat % beatsPerColumn * this.rowHeight && this.hitBarY + 10 - this.trackTop < this.currentBeat % beatsPerColumn * this.rowHeight + this.rowHeight)
            {
                if (this.beatCells[this.currentBeat][1] < 5)
                {
                    this.goodCount++;
                    bumpCombo();
                    addScore(this.scoreSteps[0]);
                    this.beatCells[this.currentBeat][3] = 3;
                    this.beatCells[this.currentBeat][4] = 12;
                    spawnActor(SoundIds.hitSpriteIds[0], 88, this.barX + slotSize + 14, this.currentBeat % beatsPerColumn * this.rowHeight + 10 + this.trackTop);
                }
                else
                {
                    GameScreen.holding = true;
                    this.barSlot = this.currentBeat;
                    this.beatCells[this.currentBeat][3] = 2;
                }
            }
            return true;
        }
        this.combo = 0;
        addScore(-(this.scoreSteps[0] >> 1));
        return false;
    }

    private void scrollKey(int key)
    {
        switch (key)
        {
            case 5:
            case 15:
                tryHit();
                break;
        }
    }

    /**
     * Ends a scroll hold on release. Reaching at least length - 1 beats counts as a perfect worth
     * 100 points; an earlier release is a miss. The note is marked done either way.
     */
    private void scrollKeyUp(int key)
    {
        if (key != -100 && GameScreen.holding)
        {
            GameScreen.holding = false;
            this.beatCells[this.barSlot][3] = 1;
            if (this.currentBeat - this.barSlot >= this.beatCells[this.barSlot][2] - 1)
            {
                this.perfectCount++;
                bumpCombo();
                addScore(this.scoreSteps[2]);
            }
            else
            {
                this.combo = 0;
                this.missCount++;
            }
            this.barSlot = 0;
        }
    }

    /**
     * Catch mode: 15 enemy slots, player placed within 39 px of the centre, 15 s until the first
     * colour change, 5 lives, and the player sprite spawned for the starting direction.
     */
    private void startCatch()
    {
        this.brickW = 40;
        this.brickH = 40;
        this.moveDir = 0;
        this.stepX = 0;
        this.stepY = 0;
        this.trackTop = 40;
        this.objects = new int[15][5];
        this.playerState = new int[4];
        this.playerState[2] = centerX + this.random.nextInt() % 40;
        this.playerState[3] = centerY + this.random.nextInt() % 40;
        this.startTime = System.currentTimeMillis();
        this.lastHitTime = System.currentTimeMillis();
        this.elapsedSec = 0;
        this.colorTimer = 15;
        this.lives = 5;
        refreshBall();
    }

    /**
     * Respawns the player sprite for the current tier and colour, with the frame for the current
     * move direction. spawnActor keeps its slot in barIndex so updateCatch can move it.
     */
    private void refreshBall()
    {
        spawnActor(SoundIds.catchSpriteIds[1 + this.playerState[0] * 4 + this.playerState[1]], this.directionFrames[this.moveDir], this.playerState[2], this.playerState[3]);
    }

    /**
     * With the given percent chance, fills the first free enemy slot. Half of the enemies take the
     * player's current colour and the rest a random one of four. Side 0 starts at the top, 1 at
     * the left, 2 at the bottom and 3 at the right, with a speed of 2-5 px per frame.
     */
    private void spawnEnemy(int chance)
    {
        if (Math.abs(this.random.nextInt() % 100) > chance)
        {
            return;
        }
        for (int k = 0; k < 15; k++)
        {
            if (this.objects[k][0] == 0)
            {
                int pick = Math.abs(this.random.nextInt()) % 100;
                this.objects[k][0] = pick < 50 ? this.playerState[1] + 1 : pick % 4 + 1;
                this.objects[k][1] = Math.abs(this.random.nextInt() % 4);
                switch (this.objects[k][1])
                {
                    case 0:
                        this.objects[k][2] = Math.abs(this.random.nextInt() % 160);
                        this.objects[k][3] = 20;
                        break;
                    case 1:
                        this.objects[k][2] = -40;
                        this.objects[k][3] = Math.abs(this.random.nextInt() % 100) + 50;
                        break;
                    case 2:
                        this.objects[k][2] = Math.abs(this.random.nextInt() % 160);
                        this.objects[k][3] = 208;
                        break;
                    case 3:
                        this.objects[k][2] = 176;
                        this.objects[k][3] = Math.abs(this.random.nextInt() % 100) + 50;
                        break;
                }
                this.objects[k][4] = Math.abs(this.random.nextInt() % 4) + 2;
                return;
            }
        }
    }

    /**
     * Moves an enemy straight across from its side, frees it once past the far edge, then tests it
     * against the player. The enemy's centre is taken as (x + 12, y + 12), and it touches within
     * 10 + hitRadii[tier] px.
     */
    private void updateEnemy(int i)
    {
        switch (this.objects[i][1])
        {
            case 0:
                this.objects[i][3] += this.objects[i][4];
                if (this.objects[i][3] > 200)
                {
                    this.objects[i][0] = 0;
                }
                break;
            case 1:
                this.objects[i][2] += this.objects[i][4];
                if (this.objects[i][2] > 176)
                {
                    this.objects[i][0] = 0;
                }
                break;
            case 2:
                this.objects[i][3] -= this.objects[i][4];
                if (this.objects[i][3] < 15)
                {
                    this.objects[i][0] = 0;
                }
                break;
            case 3:
                this.objects[i][2] -= this.objects[i][4];
                if (this.objects[i][2] < -30)
                {
                    this.objects[i][0] = 0;
                }
                break;
        }
        if (inRange(this.objects[i][2] + 12, this.objects[i][3] + 12, this.playerState[2], this.playerState[3], 10 + this.hitRadii[this.playerState[0]]))
        {
            // A same-colour enemy is collected: 5 points scaled by addScore, and every tenth
            // collection raises the tier up to 3. Any other colour drops the tier to 0, costs a
            // life and lowers the combo by one.
            if (this.objects[i][0] == this.playerState[1] + 1)
            {
                spawnActor(SoundIds.catchSpriteIds[0], 88, this.objects[i][2] + 20, this.objects[i][3] + 20);
                addScore(5);
                this.perfectCount++;
                bumpCombo();
                if (this.perfectCount >= levelUpHits)
                {
                    if (this.playerState[0] < 3)
                    {
                        this.playerState[0]++;
                    }
                    this.perfectCount = 0;
                }
            }
            else
            {
                spawnActor(SoundIds.catchSpriteIds[0], 89, this.objects[i][2] + 20, this.objects[i][3] + 20);
                this.playerState[0] = 0;
                this.lives--;
                refreshBall();
                this.combo--;
            }
            this.objects[i][0] = 0;
        }
    }

    /**
     * Visible on every frame until the last four seconds before a colour change, then on alternate
     * pairs of scene frames.
     */
    private boolean canBlink()
    {
        if (this.colorTimer < 5)
        {
            if (this.sceneFrame / 2 % 2 == 0)
            {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * One catch frame. Every 200 ms, after the first six seconds, an enemy may appear; the chance
     * is 10% plus 1% per 5 s, capped at 80% (30% at 100 s). Each second ticks the colour
     * countdown, and at 0 the colour cycles. Then the player moves, is clamped to the field, and
     * each enemy updates.
     */
    private void updateCatch()
    {
        int step = (int)(System.currentTimeMillis() - this.startTime) / 200;
        this.elapsedSec = (int)(System.currentTimeMillis() - this.startTime) / 1000;
        int chance = 10 + this.elapsedSec / 5;
        if (chance > 80)
        {
            chance = 80;
        }
        if (this.elapsedSec > 6)
        {
            if (this.beatIndex != step)
            {
                this.beatIndex = step;
                spawnEnemy(chance);
            }
        }
        else if (this.beatIndex != step)
        {
            this.beatIndex = step;
        }
        if (this.lives <= 0)
        {
            this.gameOver = true;
            this.sceneFrame = 0;
        }
        if (System.currentTimeMillis() - this.lastHitTime >= 1000L)
        {
            this.lastHitTime = System.currentTimeMillis();
            if (this.colorTimer > 0)
            {
                this.colorTimer--;
            }
            else
            {
                this.colorTimer = 15;
                this.playerState[1] = (this.playerState[1] + 1) % 4;
                refreshBall();
            }
        }
        // Keypad directions: diagonals move 4 px on each axis, straight moves 5 px, and a negative
        // y step is upward.
        switch (this.moveDir)
        {
            case 0:
                this.stepX = 0;
                this.stepY = 0;
                break;
            case 1:
                this.stepX = -4;
                this.stepY = -4;
                break;
            case 2:
                this.stepX = 0;
                this.stepY = -5;
                break;
            case 3:
                this.stepX = 4;
                this.stepY = -4;
                break;
            case 4:
                this.stepX = -5;
                this.stepY = 0;
                break;
            case 6:
                this.stepX = 5;
                this.stepY = 0;
                break;
            case 7:
                this.stepX = -4;
                this.stepY = 4;
                break;
            case 8:
                this.stepX = 0;
                this.stepY = 5;
                break;
            case 9:
                this.stepX = 4;
                this.stepY = 4;
                break;
        }
        this.playerState[2] += this.stepX;
        this.playerState[3] += this.stepY;
        // A bottom bump starts the flash at 16 and it is cut off at 10, so it also lasts six
        // frames while staying above 10, apart from the top flash's 1-6 range.
        if (this.flashTimer > 0)
        {
            this.flashTimer--;
            if (this.flashTimer == 10)
            {
                this.flashTimer = 0;
            }
        }
        if (this.playerState[2] < 16)
        {
            this.playerState[2] = 16;
        }
        else if (this.playerState[2] > 160)
        {
            this.playerState[2] = 160;
        }
        // Touching the top or bottom limit pushes the player 6 px back into the field and starts
        // that edge's flash.
        if (this.playerState[3] < this.trackTop + 12)
        {
            this.playerState[3] = this.trackTop + 18;
            if (this.flashTimer == 0)
            {
                this.flashTimer = 6;
            }
        }
        else if (this.playerState[3] > this.trackTop + 188)
        {
            this.playerState[3] = this.trackTop + 182;
            if (this.flashTimer == 0)
            {
                this.flashTimer = 16;
            }
        }
        this.engine.stageSprites[this.barIndex].move(this.playerState[2], this.playerState[3]);
        for (int k = 0; k < this.objects.length; k++)
        {
            if (this.objects[k][0] != 0)
            {
                updateEnemy(k);
            }
        }
    }

    private void paintCatch(Graphics g)
    {
        g.drawImage(this.bgImages[0], 0, 0, 0);
        for (int k = 0; k < this.objects.length; k++)
        {
            if (this.objects[k][0] != 0)
            {
                g.setClip(this.objects[k][2], this.objects[k][3], 25, 26);
                g.drawImage(this.sprites[5], this.objects[k][2] - (this.objects[k][0] - 1) * 25, this.objects[k][3], 20);
                g.setClip(this.objects[k][2] + 3, this.objects[k][3] + 3, 21, 20);
                g.drawImage(this.sprites[6 + this.objects[k][0]], this.objects[k][2] + 3 - this.stageFrame % 8 * 21, this.objects[k][3] + 3, 20);
            }
        }
        paintHud(g);
    }

    /**
     * Builds a keypad direction from held keys: a vertical code while left or right is held gives
     * the diagonal (4 + up = 1, 6 + down = 9), and a horizontal code combines with a held vertical
     * the same way. The sprite is respawned so its frame matches.
     */
    private void moveKeyOn(int position)
    {
        switch (position)
        {
            case 2:
            case 12:
                if (this.moveDir == 4)
                {
                    this.moveDir = 1;
                    break;
                }
                if (this.moveDir == 6)
                {
                    this.moveDir = 3;
                    break;
                }
                this.moveDir = 2;
                break;
            case 4:
            case 14:
                if (this.moveDir == 2)
                {
                    this.moveDir = 1;
                    break;
                }
                if (this.moveDir == 8)
                {
                    this.moveDir = 7;
                    break;
                }
                this.moveDir = 4;
                break;
            case 6:
            case 16:
                if (this.moveDir == 2)
                {
                    this.moveDir = 3;
                    break;
                }
                if (this.moveDir == 8)
                {
                    this.moveDir = 9;
                    break;
                }
                this.moveDir = 6;
                break;
            case 8:
            case 18:
                if (this.moveDir == 4)
                {
                    this.moveDir = 7;
                    break;
                }
                if (this.moveDir == 6)
                {
                    this.moveDir = 9;
                    break;
                }
                this.moveDir = 8;
                break;
        }
        refreshBall();
    }

    /**
     * Undoes one axis of the current direction: releasing up while moving up-left leaves left (1
     * becomes 4), and releasing the only held direction stops movement.
     */
    private void moveKeyOff(int position)
    {
        switch (position)
        {
            case 2:
            case 12:
                if (this.moveDir == 2)
                {
                    this.moveDir = 0;
                    break;
                }
                if (this.moveDir == 1)
                {
                    this.moveDir = 4;
                    break;
                }
                if (this.moveDir == 3)
                {
                    this.moveDir = 6;
                }
                break;
            case 4:
            case 14:
                if (this.moveDir == 4)
                {
                    this.moveDir = 0;
                    break;
                }
                if (this.moveDir == 1)
                {
                    this.moveDir = 2;
                    break;
                }
                if (this.moveDir == 7)
                {
                    this.moveDir = 8;
                }
                break;
            case 6:
            case 16:
                if (this.moveDir == 6)
                {
                    this.moveDir = 0;
                    break;
                }
                if (this.moveDir == 3)
                {
                    this.moveDir = 2;
                    break;
                }
                if (this.moveDir == 9)
                {
                    this.moveDir = 8;
                }
                break;
            case 8:
            case 18:
                if (this.moveDir == 8)
                {
                    this.moveDir = 0;
                    break;
                }
                if (this.moveDir == 7)
                {
                    this.moveDir = 4;
                    break;
                }
                if (this.moveDir == 9)
                {
                    this.moveDir = 6;
                }
                break;
        }
        refreshBall();
    }

    /**
     * Dodge mode: player at (88, 105), walls idle, ten entity slots, pacing at 200, five lives.
     * The level counter advances on each start.
     */
    private void startDodge()
    {
        this.startTime = System.currentTimeMillis();
        this.gridStates = new int[4][][];
        for (int k = 0; k < 4; k++)
        {
            this.gridStates[k] = new int[6][2];
        }
        this.shots = new int[10][4];
        this.shots[0][1] = 88;
        this.shots[0][2] = 105;
        this.spawnTimer = 200;
        this.spawnInterval = 200;
        this.livesLeft = 5;
        this.bonusCount = 0;
        this.moveX = 0;
        this.moveY = 0;
        this.hurtCooldown = 0;
        this.level++;
        this.moveDir = 1;
        spawnActor(SoundIds.cursorSpriteIds[0], this.moveDir, this.shots[0][1] + 9, this.shots[0][2] + 9);
    }

    /**
     * Tries up to five random slots for a new wall. Sets 0 and 1 start a top or bottom bar only if
     * the opposite bar in that slot is idle, so the two never close together. Set 2 starts a left
     * and a right bar in the same row together.
     */
    private void spawnWall()
    {
        int wall = Math.abs(this.random.nextInt()) % 3;
        for (int k = 0; k < 5; k++)
        {
            if (wall < 2)
            {
                int slot = Math.abs(this.random.nextInt()) % 6;
                if (this.gridStates[wall][slot][0] == 0 && this.gridStates[Math.abs(wall - 1)][slot][0] == 0)
                {
                    this.gridStates[wall][slot][0] = 1;
                    this.gridStates[wall][slot][1] = 0;
                    return;
                }
            }
            else
            {
                int slot = Math.abs(this.random.nextInt()) % 6;
                if (this.gridStates[wall][slot][0] == 0)
                {
                    this.gridStates[wall][slot][0] = 1;
                    this.gridStates[wall][slot][1] = 0;
                    this.gridStates[wall + 1][slot][0] = 1;
                    this.gridStates[wall + 1][slot][1] = 0;
                    return;
                }
            }
        }
    }

    /**
     * Places a pickup in the first free slot from 1 up, at a random spot that keeps it inside the
     * field, with a life of 100 frames. For kind 1 (18 px wide) x falls in 14-143.
     */
    private void spawnRandomTarget(int i)
    {
        for (int k = 1; k < this.shots.length; k++)
        {
            if (this.shots[k][0] == 0)
            {
                this.shots[k][0] = i;
                this.shots[k][1] = 14 + Math.abs(this.random.nextInt() % (148 - GameScreen.targetWidths[i]));
                this.shots[k][2] = 34 + Math.abs(this.random.nextInt() % (142 - GameScreen.targetHeights[i]));
                this.shots[k][3] = 100;
                return;
            }
        }
    }

    private boolean hasPower()
    {
        if (this.powerLeft > 0)
        {
            return true;
        }
        return false;
    }

    /**
     * One dodge frame: pacing and score tick, wall spawning, player movement and clamping, pickup
     * spawning and collection, then each wall's state machine and its collision check.
     */
    private void updateDodge()
    {
        this.elapsedSec = (int)(System.currentTimeMillis() - this.startTime) / 1000;
        this.spawnTimer -= 10;
        if (this.spawnTimer < 0)
        {
            if (this.spawnInterval > 80)
            {
                // Above 80 the interval shrinks by interval / 18 + 1 (200 becomes 188); at 80 or
                // below it shrinks by one per cycle.
                this.spawnInterval = this.spawnInterval - this.spawnInterval / 18 - 1;
            }
            else
            {
                this.spawnInterval--;
            }
            this.spawnTimer = this.spawnInterval;
            this.score += 10;
        }
        if (this.elapsedSec >= 6)
        {
            // From six seconds on, a wall is attempted every max(10, 25 - seconds / 7) host
            // frames: every 15 frames at 70 s, and every 10 from 105 s on.
            int every = 25 - this.elapsedSec / 7 > 10 ? 25 - this.elapsedSec / 7 : 10;
            if (GameCanvas.frameCounter % every == 0)
            {
                bumpCombo();
                spawnWall();
            }
        }
        if (this.hurtCooldown > 0)
        {
            this.hurtCooldown--;
        }
        int oldX = this.shots[0][1];
        int oldY = this.shots[0][2];
        if (this.moveX != 0)
        {
            this.shots[0][1] += this.moveX * 4;
        }
        if (this.moveY != 0)
        {
            this.shots[0][2] += this.moveY * 4;
        }
        if (this.shots[0][1] < 14)
        {
            this.shots[0][1] = 14;
        }
        else if (this.shots[0][1] > 144)
        {
            this.shots[0][1] = 144;
        }
        if (this.shots[0][2] < 34)
        {
            this.shots[0][2] = 34;
        }
        else if (this.shots[0][2] > 158)
        {
            this.shots[0][2] = 158;
        }
        this.engine.stageSprites[this.barIndex].move(this.shots[0][1] + 9, this.shots[0][2] + 9);
        if (GameCanvas.frameCounter % 20 == 0 && Math.abs(this.random.nextInt() % 100) < 50)
        {
            if (Math.abs(this.random.nextInt() % 100) < 50)
            {
                spawnRandomTarget(1);
            }
            else
            {
                spawnRandomTarget(2);
            }
        }
        for (int k = 1; k < this.shots.length; k++)
        {
            if (this.shots[k][0] == 0)
            {
                continue;
            }
            int[] shotRect = {this.shots[0][1], this.shots[0][2], 18, 18};
            int[] targetRect = {this.shots[k][1], this.shots[k][2], GameScreen.targetWidths[this.shots[k][0]], GameScreen.targetHeights[this.shots[k][0]]};
            // Coin pickups add to the extra-life counter, where the sixth gives a life. The shield
            // pickup sets power to 100 and respawns the player sprite if power was empty. Either
            // pickup disappears on contact, and every pickup loses one life point per frame.
            if (Utils.overlaps(shotRect, targetRect))
            {
                switch (this.shots[k][0])
                {
                    case 1:
                        this.bonusCount++;
                        if (this.bonusCount > 5)
                        {
                            this.bonusCount = 0;
                            this.livesLeft++;
                        }
                        break;
                    case 2:
                        if (!hasPower())
                        {
                            spawnActor(SoundIds.cursorSpriteIds[0], this.moveDir, this.shots[0][1] + 9, this.shots[0][2] + 9);
                        }
                        this.powerLeft = 100;
                        break;
                }
                this.shots[k][0] = 0;
            }
            this.shots[k][3]--;
            if (this.shots[k][3] < 1)
            {
                this.shots[k][0] = 0;
            }
        }
        for (int k = 0; k < 6; k++)
        {
            // The rectangle starts at the -20 placeholder, which checkRectHit treats as no wall.
            // Idle and warning bars leave it unchanged, so they cannot hurt.
            int[] rect = {-20, -20, 1, 1};
            // Vertical bar states: warning for 13 frames, extending 70 px per frame until past 135
            // (set to 139, two frames), holding while it shrinks 1 px per frame back to 135, then
            // retracting 35 px per frame to 0. Its rectangle is 23 px wide, extent + 14 tall, from
            // y 26 for the top bar or growing up from y 173 for the bottom bar.
            if (this.gridStates[0][k][0] == 1)
            {
                this.gridStates[0][k][1]++;
                if (this.gridStates[0][k][1] > 12)
                {
                    this.gridStates[0][k][0] = 2;
                    this.gridStates[0][k][1] = 0;
                }
            }
            else if (this.gridStates[0][k][0] == 2)
            {
                this.gridStates[0][k][1] += 70;
                if (this.gridStates[0][k][1] > 135)
                {
                    this.gridStates[0][k][1] = 139;
                    this.gridStates[0][k][0] = 3;
                    spawnActor(SoundIds.cursorSpriteIds[1], 29, 19 + 23 * k + 11, 26 + this.gridStates[0][k][1] + 14);
                }
                rect[0] = 19 + 23 * k;
                rect[1] = 26;
                rect[2] = 23;
                rect[3] = this.gridStates[0][k][1] + 14;
            }
            else if (this.gridStates[0][k][0] == 3)
            {
                this.gridStates[0][k][1]--;
                if (this.gridStates[0][k][1] <= 135)
                {
                    this.gridStates[0][k][0] = 4;
                }
                rect[0] = 19 + 23 * k;
                rect[1] = 26;
                rect[2] = 23;
                rect[3] = this.gridStates[0][k][1] + 14;
            }
            else if (this.gridStates[0][k][0] == 4)
            {
                this.gridStates[0][k][1] -= 35;
                if (this.gridStates[0][k][1] < 1)
                {
                    this.gridStates[0][k][1] = 0;
                    this.gridStates[0][k][0] = 0;
                }
                rect[0] = 19 + 23 * k;
                rect[1] = 26;
                rect[2] = 23;
                rect[3] = this.gridStates[0][k][1] + 14;
            }
            if (this.gridStates[1][k][0] == 1)
            {
                this.gridStates[1][k][1]++;
                if (this.gridStates[1][k][1] > 12)
                {
                    this.gridStates[1][k][0] = 2;
                    this.gridStates[1][k][1] = 0;
                }
            }
            else if (this.gridStates[1][k][0] == 2)
            {
                this.gridStates[1][k][1] += 70;
                if (this.gridStates[1][k][1] > 135)
                {
                    this.gridStates[1][k][1] = 139;
                    this.gridStates[1][k][0] = 3;
                    spawnActor(SoundIds.cursorSpriteIds[1], 28, 19 + 23 * k + 11, 173 - this.gridStates[1][k][1]);
                }
                rect[0] = 19 + 23 * k;
                rect[1] = 173 - this.gridStates[1][k][1];
                rect[2] = 23;
                rect[3] = this.gridStates[1][k][1] + 14;
            }
            else if (this.gridStates[1][k][0] == 3)
            {
                this.gridStates[1][k][1]--;
                if (this.gridStates[1][k][1] <= 135)
                {
                    this.gridStates[1][k][0] = 4;
                }
                rect[0] = 19 + 23 * k;
                rect[1] = 173 - this.gridStates[1][k][1];
                rect[2] = 23;
                rect[3] = this.gridStates[1][k][1] + 14;
            }
            else if (this.gridStates[1][k][0] == 4)
            {
                this.gridStates[1][k][1] -= 35;
                if (this.gridStates[1][k][1] < 1)
                {
                    this.gridStates[1][k][1] = 0;
                    this.gridStates[1][k][0] = 0;
                }
                rect[0] = 19 + 23 * k;
                rect[1] = 173 - this.gridStates[1][k][1];
                rect[2] = 23;
                rect[3] = this.gridStates[1][k][1] + 14;
            }
            // The top and bottom bars of a slot share one rectangle: the bottom bar's rectangle
            // replaces the top bar's when both are active, and only then is the collision checked.
            checkRectHit(rect, oldX, oldY);
        }
        for (int k = 0; k < 6; k++)
        {
            int[] rect = {-20, -20, 1, 1};
            // Horizontal bars follow the same states but reach only 70 px, in one extending frame.
            // The left bar grows from x 9 and the right bar from x 156 leftward, each in a 23 px
            // tall row at y 36 + 23 * k.
            if (this.gridStates[2][k][0] == 1)
            {
                this.gridStates[2][k][1]++;
                if (this.gridStates[2][k][1] > 12)
                {
                    this.gridStates[2][k][0] = 2;
                    this.gridStates[2][k][1] = 0;
                }
            }
            else if (this.gridStates[2][k][0] == 2)
            {
                this.gridStates[2][k][1] += 70;
                if (this.gridStates[2][k][1] > 66)
                {
                    this.gridStates[2][k][1] = 70;
                    this.gridStates[2][k][0] = 3;
                    spawnActor(SoundIds.cursorSpriteIds[1], 30, 9 + this.gridStates[2][k][1] + 14, 36 + 23 * k + 11);
                    spawnActor(SoundIds.cursorSpriteIds[1], 31, 9 + this.gridStates[2][k][1] + 14, 36 + 23 * k + 11);
                }
                rect[0] = 9;
                rect[1] = 36 + 23 * k;
                rect[2] = this.gridStates[2][k][1] + 14;
                rect[3] = 23;
            }
            else if (this.gridStates[2][k][0] == 3)
            {
                this.gridStates[2][k][1]--;
                if (this.gridStates[2][k][1] <= 66)
                {
                    this.gridStates[2][k][0] = 4;
                }
                rect[0] = 9;
                rect[1] = 36 + 23 * k;
                rect[2] = this.gridStates[2][k][1] + 14;
                rect[3] = 23;
            }
            else if (this.gridStates[2][k][0] == 4)
            {
                this.gridStates[2][k][1] -= 35;
                if (this.gridStates[2][k][1] < 1)
                {
                    this.gridStates[2][k][1] = 0;
                    this.gridStates[2][k][0] = 0;
                }
                rect[0] = 9;
                rect[1] = 36 + 23 * k;
                rect[2] = this.gridStates[2][k][1] + 14;
                rect[3] = 23;
            }
            checkRectHit(rect, oldX, oldY);
            if (this.gridStates[3][k][0] == 1)
            {
                this.gridStates[3][k][1]++;
                if (this.gridStates[3][k][1] > 12)
                {
                    this.gridStates[3][k][0] = 2;
                    this.gridStates[3][k][1] = 0;
                }
            }
            else if (this.gridStates[3][k][0] == 2)
            {
                this.gridStates[3][k][1] += 70;
                if (this.gridStates[3][k][1] > 66)
                {
                    this.gridStates[3][k][1] = 70;
                    this.gridStates[3][k][0] = 3;
                }
                rect[0] = 156 - this.gridStates[3][k][1];
                rect[1] = 36 + 23 * k;
                rect[2] = this.gridStates[3][k][1] + 14;
                rect[3] = 23;
            }
            else if (this.gridStates[3][k][0] == 3)
            {
                this.gridStates[3][k][1]--;
                if (this.gridStates[3][k][1] <= 66)
                {
                    this.gridStates[3][k][0] = 4;
                }
                rect[0] = 156 - this.gridStates[3][k][1];
                rect[1] = 36 + 23 * k;
                rect[2] = this.gridStates[3][k][1] + 14;
                rect[3] = 23;
            }
            else if (this.gridStates[3][k][0] == 4)
            {
                this.gridStates[3][k][1] -= 35;
                if (this.gridStates[3][k][1] < 1)
                {
                    this.gridStates[3][k][1] = 0;
                    this.gridStates[3][k][0] = 0;
                }
                rect[0] = 156 - this.gridStates[3][k][1];
                rect[1] = 36 + 23 * k;
                rect[2] = this.gridStates[3][k][1] + 14;
                rect[3] = 23;
            }
            checkRectHit(rect, oldX, oldY);
        }
    }

    /**
     * Checks one wall against the player. If the previous position was clear of this wall, the
     * player walked into it and is stepped back one pixel per axis until free. If the player was
     * already inside, the wall grew into them: a life is lost without power (then 10 frames of
     * cover and reset pacing), or 12 power with it.
     */
    private void checkRectHit(int[] rect, int oldX, int oldY)
    {
        int[] shotRect = {this.shots[0][1], this.shots[0][2], 18, 18};
        if (rect[0] != -20 && this.hurtCooldown < 1 && Utils.overlaps(shotRect, rect))
        {
            shotRect[0] = oldX;
            shotRect[1] = oldY;
            if (!Utils.overlaps(shotRect, rect))
            {
                // walked into the wall: step back until free
                int dx = this.shots[0][1] - oldX;
                int dy = this.shots[0][2] - oldY;
                do
                {
                    // A player that did not move this frame cannot be backed out, so it is left
                    // overlapping.
                    if (dx == 0 && dy == 0)
                    {
                        return;
                    }
                    if (dx > 0)
                    {
                        this.shots[0][1]--;
                        dx--;
                    }
                    else if (dx < 0)
                    {
                        this.shots[0][1]++;
                        dx++;
                    }
                    if (dy > 0)
                    {
                        this.shots[0][2]--;
                        dy--;
                    }
                    else if (dy < 0)
                    {
                        this.shots[0][2]++;
                        dy++;
                    }
                    shotRect[0] = this.shots[0][1];
                    shotRect[1] = this.shots[0][2];
                }
                while (Utils.overlaps(shotRect, rect));
                return;
            }
            if (this.powerLeft <= 0)
            {
                this.powerLeft = 0;
                this.combo = 0;
                this.hurtCooldown = 10;
                this.livesLeft--;
                this.spawnTimer = 200;
                this.spawnInterval = 200;
                if (this.livesLeft < 1)
                {
                    this.gameOver = true;
                    this.sceneFrame = 0;
                }
                spawnActor(SoundIds.cursorSpriteIds[2], 88, this.shots[0][1] + 9, this.shots[0][2] + 9);
                return;
            }
            this.powerLeft -= 12;
            if (this.powerLeft < 0)
            {
                this.powerLeft = 0;
                this.moveDir = 1;
                spawnActor(SoundIds.cursorSpriteIds[0], this.moveDir, this.shots[0][1] + 9, this.shots[0][2] + 9);
            }
        }
    }

    /**
     * Draws a bar of any height from a 25 px tall piece: a 7 px top cap, repeated 7 px middle
     * bands (each showing image rows 7-13), and the bottom 18 px as the end cap, or fewer under 18
     * px. Height 153 gives (153 - 14) / 7 = 19 middle bands.
     */
    private static void drawVerticalBar(Graphics g, Image image, int x, int y, int height)
    {
        int spanHeight = 7;
        int tileHeight = 7;
        int cycleHeight = 18;
        g.setClip(x, y, 23, spanHeight);
        g.drawImage(image, x, y, 0);
        for (int ky = 0; ky < (height - (spanHeight << 1)) / tileHeight; ky++)
        {
            g.setClip(x, y + spanHeight + ky * tileHeight, 23, tileHeight);
            g.drawImage(image, x, y + ky * tileHeight, 0);
        }
        g.setClip(x, y + height - (height < 18 ? height - spanHeight : cycleHeight), 23, height < 18 ? height - spanHeight : cycleHeight);
        g.drawImage(image, x, y + height - 25, 0);
    }

    /**
     * Horizontal form of drawVerticalBar: a 7 px left cap, repeated 7 px bands from image columns
     * 7-13, and the right 18 px of the piece as the end cap.
     */
    private static void drawHorizontalBar(Graphics g, Image image, int x, int y, int width)
    {
        int spanWidth = 7;
        int tileWidth = 7;
        int cycleWidth = 18;
        g.setClip(x, y, spanWidth, 23);
        g.drawImage(image, x, y, 0);
        for (int kx = 0; kx < (width - (spanWidth << 1)) / tileWidth; kx++)
        {
            g.setClip(x + spanWidth + kx * tileWidth, y, tileWidth, 23);
            g.drawImage(image, x + kx * tileWidth, y, 0);
        }
        g.setClip(x + width - (width < 18 ? width - spanWidth : cycleWidth), y, width < 18 ? width - spanWidth : cycleWidth, 23);
        g.drawImage(image, x + width - 25, y, 0);
    }

    /**
     * Paints the field, the HUD, the pickups, and every wall: idle bars as 14 px stubs, warning
     * bars as 26 px stubs (the top one jittering sideways by host frame), and active bars at their
     * current extent.
     */
    private void paintDodge(Graphics g)
    {
        g.drawImage(this.bgImages[0], 0, 0, 0);
        paintHud(g);
        for (int k = 1; k < this.shots.length; k++)
        {
            switch (this.shots[k][0])
            {
                case 1:
                    g.setClip(this.shots[k][1], this.shots[k][2], 22, 22);
                    g.drawImage(this.fxImages[1], this.shots[k][1] - 66, this.shots[k][2], 0);
                    break;
                case 2:
                    g.setClip(this.shots[k][1], this.shots[k][2], 20, 20);
                    g.drawImage(this.fxImages[0], this.shots[k][1] - 60, this.shots[k][2], 0);
                    break;
            }
        }
        for (int k = 0; k < 6; k++)
        {
            switch (this.gridStates[0][k][0])
            {
                case 0:
                    drawVerticalBar(g, this.sprites[3 + k % 2 * 2], 19 + k * 23, 26, 14);
                    break;
                case 1:
                    drawVerticalBar(g, this.sprites[3 + k % 2 * 2], 19 + k * 23 - 1 + GameCanvas.frameCounter % 2 * 2 - 1, 26, 26);
                    break;
                case 2:
                case 3:
                case 4:
                    drawVerticalBar(g, this.sprites[3 + k % 2 * 2], 19 + k * 23, 26, 14 + this.gridStates[0][k][1]);
                    break;
            }
            switch (this.gridStates[1][k][0])
            {
                case 0:
                    drawVerticalBar(g, this.sprites[3 + (k + 1) % 2 * 2], 19 + k * 23, 173, 14);
                    break;
                case 1:
                    drawVerticalBar(g, this.sprites[3 + (k + 1) % 2 * 2], 19 + k * 23 - 1, 161, 26);
                    break;
                case 2:
                case 3:
                case 4:
                    drawVerticalBar(g, this.sprites[3 + (k + 1) % 2 * 2], 19 + k * 23, 173 - this.gridStates[1][k][1], 14 + this.gridStates[1][k][1]);
                    break;
            }
        }
        for (int k = 0; k < 6; k++)
        {
            switch (this.gridStates[2][k][0])
            {
                case 0:
                    drawHorizontalBar(g, this.sprites[4 + k % 2 * 2], 9, 36 + 23 * k, 14);
                    break;
                case 1:
                    drawHorizontalBar(g, this.sprites[4 + k % 2 * 2], 9, 36 + 23 * k, 26);
                    break;
                case 2:
                case 3:
                case 4:
                    drawHorizontalBar(g, this.sprites[4 + k % 2 * 2], 9, 36 + 23 * k, 14 + this.gridStates[2][k][1]);
                    break;
            }
            switch (this.gridStates[3][k][0])
            {
                case 0:
                    drawHorizontalBar(g, this.sprites[4 + k % 2 * 2], 156, 36 + 23 * k, 14);
                    break;
                case 1:
                    drawHorizontalBar(g, this.sprites[4 + k % 2 * 2], 144, 36 + 23 * k, 26);
                    break;
                case 2:
                case 3:
                case 4:
                    drawHorizontalBar(g, this.sprites[4 + k % 2 * 2], 156 - this.gridStates[3][k][1], 36 + 23 * k, 14 + this.gridStates[3][k][1]);
                    break;
            }
        }
    }

    /**
     * Sets the movement axis for the pressed key. With power, it also picks the sprite frame for
     * the combined direction: 4 up, 6 down, 7 left, 5 right, 8 up-right, 9 down-right, 10 up-left,
     * 11 down-left. The player sprite is respawned with that frame after every key.
     */
    private void dodgeKey(int key)
    {
        switch (key)
        {
            case 2:
            case 12:
                this.moveY = -1;
                if (hasPower())
                {
                    this.moveDir = 4;
                    if (this.moveX == 1)
                    {
                        this.moveDir = 8;
                        break;
                    }
                    if (this.moveX == -1)
                    {
                        this.moveDir = 10;
                    }
                }
                break;
            case 4:
            case 14:
                this.moveX = -1;
                if (hasPower())
                {
                    this.moveDir = 7;
                    if (this.moveY == 1)
                    {
                        this.moveDir = 11;
                        break;
                    }
                    if (this.moveY == -1)
                    {
                        this.moveDir = 10;
                    }
                }
                break;
            case 6:
            case 16:
                this.moveX = 1;
                if (hasPower())
                {
                    this.moveDir = 5;
                    if (this.moveY == 1)
                    {
                        this.moveDir = 9;
                        break;
                    }
                    if (this.moveY == -1)
                    {
                        this.moveDir = 8;
                    }
                }
                break;
            case 8:
            case 18:
                this.moveY = 1;
                if (hasPower())
                {
                    this.moveDir = 6;
                    if (this.moveX == 1)
                    {
                        this.moveDir = 9;
                        break;
                    }
                    if (this.moveX == -1)
                    {
                        this.moveDir = 11;
                    }
                }
                break;
        }
        spawnActor(SoundIds.cursorSpriteIds[0], this.moveDir, this.shots[0][1] + 9, this.shots[0][2] + 9);
    }

    /**
     * Clears the released axis and falls back to the frame for the axis still held (2 when none,
     * with power), or to frame 1 without power, then respawns the sprite.
     */
    private void dodgeKeyUp(int key)
    {
        switch (key)
        {
            case 2:
            case 8:
            case 12:
            case 18:
                this.moveY = 0;
                if (hasPower())
                {
                    this.moveDir = 2;
                    if (this.moveX == 1)
                    {
                        this.moveDir = 5;
                    }
                    else if (this.moveX == -1)
                    {
                        this.moveDir = 7;
                    }
                }
                else
                {
                    this.moveDir = 1;
                }
                spawnActor(SoundIds.cursorSpriteIds[0], this.moveDir, this.shots[0][1] + 9, this.shots[0][2] + 9);
                return;
            case 4:
            case 6:
            case 14:
            case 16:
                this.moveX = 0;
                if (hasPower())
                {
                    this.moveDir = 2;
                    if (this.moveY == 1)
                    {
                        this.moveDir = 6;
                    }
                    else if (this.moveY == -1)
                    {
                        this.moveDir = 4;
                    }
                }
                else
                {
                    this.moveDir = 1;
                }
                spawnActor(SoundIds.cursorSpriteIds[0], this.moveDir, this.shots[0][1] + 9, this.shots[0][2] + 9);
                break;
        }
    }

    /**
     * Centre mode: side lanes 104 px from the centre, 3000 ms flight time, 15 note slots, clock
     * restarted.
     */
    private void startCenter()
    {
        this.laneWidth = this.horizon + 20;
        this.timeOffset = 3000;
        this.brickW = 20;
        this.brickH = 20;
        this.beatIndex = 0;
        this.flashTimer = 0;
        GameScreen.holding = false;
        this.objects = new int[15][];
        this.spawnTimes = new long[this.objects.length];
        this.startTime = System.currentTimeMillis();
    }

    /**
     * Start x for a note: lane 0 above the centre, 1 to the left, 2 to the right. Mode 1 adds
     * jitter (up to 19 px either side for lane 0, up to 9 px inward for the sides). Other modes
     * return the exact lane x, which paintCenterHolds needs to recognise a hold's lane.
     */
    private int pickX(int lane, int mode)
    {
        int x = 0;
        if (mode == 1)
        {
            if (lane == 0)
            {
                x = GameScreen.centerX + this.random.nextInt() % 20;
            }
            else if (lane == 1)
            {
                x = GameScreen.centerX - this.laneWidth + Math.abs(this.random.nextInt() % 10);
            }
            else if (lane == 2)
            {
                x = GameScreen.centerX + this.laneWidth - Math.abs(this.random.nextInt() % 10);
            }
        }
        else if (lane == 0)
        {
            x = GameScreen.centerX;
        }
        else if (lane == 1)
        {
            x = GameScreen.centerX - this.laneWidth;
        }
        else if (lane == 2)
        {
            x = GameScreen.centerX + this.laneWidth;
        }
        return x;
    }

    /**
     * Places a note in the first free slot and does nothing if all are taken. Layout: [0] colour
     * 0-2 (the key that hits it), [1] chart value, [2]/[3] start point, [4]/[5] current point, [6]
     * hold length as half the run length (a run of 6 gives 3), [7] held flag.
     */
    private void spawnCenterNote(int lane, int size)
    {
        int k = 0;
        while (k < this.objects.length)
        {
            if (this.objects[k] == null)
            {
                this.objects[k] = new int[8];
                this.objects[k][0] = Math.abs(this.random.nextInt() % 3);
                this.objects[k][1] = lane;
                if (lane < 5)
                {
                    this.objects[k][2] = pickX(Math.abs(this.random.nextInt() % 3), 1);
                }
                else
                {
                    this.objects[k][2] = pickX(Math.abs(this.random.nextInt() % 3), 2);
                    this.objects[k][6] = size / 2;
                    this.objects[k][7] = 0;
                }
                // Start y comes from Utils.sweepY for this x, measured up from the centre line.
                this.objects[k][3] = GameScreen.centerY - Utils.sweepY(GameScreen.centerX, this.objects[k][2], this.laneWidth);
                this.spawnTimes[k] = System.currentTimeMillis();
                return;
            }
            k++;
        }
    }

    /**
     * The beat number runs 3000 ms ahead of the clock, so each chart note spawns one flight time
     * early and reaches the centre on its beat. Even beats also set beatFlag, which swaps the note
     * frame.
     */
    private void updateCenter()
    {
        int beat = (int)(System.currentTimeMillis() - this.startTime + this.timeOffset) / tempoTable[this.engine.stageIndex];
        if (this.flashTimer > 0)
        {
            this.flashTimer--;
        }
        // A held centre note completes as a perfect after length * tempo * 2 ms, even if the key
        // is still down.
        if (GameScreen.holding && System.currentTimeMillis() - this.lastHitTime > this.objects[this.barSlot][6] * tempoTable[this.engine.stageIndex] * 2)
        {
            this.perfectCount++;
            GameScreen.holding = false;
            this.objects[this.barSlot] = null;
            this.barSlot = 0;
            bumpCombo();
            addGauge(5);
        }
        this.beatFlag = false;
        if (this.beatIndex < this.beatMap.length)
        {
            if (this.beatIndex != beat)
            {
                this.beatIndex = beat;
                if (this.beatIndex % 2 == 0)
                {
                    this.beatFlag = true;
                }
                if (this.beatMap[this.beatIndex % this.beatMap.length] != 0 && this.beatMap[this.beatIndex % this.beatMap.length] % 4 <= this.level + 1)
                {
                    this.beatsCount++;
                    int size = 0;
                    if (this.beatMap[this.beatIndex % this.beatMap.length] >= 5)
                    {
                        for (int k = 1; this.beatMap[(this.beatIndex + k) % this.beatMap.length] == this.beatMap[this.beatIndex % this.beatMap.length]; k++)
                        {
                            this.beatMap[(this.beatIndex + k) % this.beatMap.length] = 0;
                            size = k + 1;
                        }
                    }
                    spawnCenterNote(this.beatMap[this.beatIndex % this.beatMap.length], size);
                }
            }
        }
        else
        {
            if (this.beatIndex != beat)
            {
                this.beatIndex = beat;
            }
            if (this.beatIndex > this.beatMap.length + 25)
            {
                GameCanvas.inGameFlag = false;
                GameCanvas.setGameState(42);
                return;
            }
        }
        for (int k = 0; k < this.objects.length; k++)
        {
            if (this.objects[k] == null)
            {
                continue;
            }
            int cost = (int)(System.currentTimeMillis() - this.spawnTimes[k]);
            int dx = GameScreen.centerX - this.objects[k][2];
            int dy = GameScreen.centerY - this.objects[k][3];
            // Notes move straight from start to centre: position = start + (centre - start) *
            // elapsed / 3000. Tap notes then wait at the centre and become misses 100 ms later.
            // Unheld hold notes are missed at the same time, and held ones are left to the hold
            // timer.
            this.objects[k][4] = this.objects[k][2] + dx * cost / this.timeOffset;
            this.objects[k][5] = this.objects[k][3] + dy * cost / this.timeOffset;
            if (this.objects[k][1] < 5)
            {
                if (cost > this.timeOffset)
                {
                    this.objects[k][4] = GameScreen.centerX;
                    this.objects[k][5] = GameScreen.centerY;
                }
                if (cost > this.timeOffset + 100)
                {
                    this.missCount++;
                    spawnActor(SoundIds.bulletSpriteIds[0], 16 + this.objects[k][0] + 8, GameScreen.centerX, GameScreen.centerY);
                    this.combo = 0;
                    this.objects[k] = null;
                }
                continue;
            }
            if (this.objects[k][7] == 0 && cost > this.timeOffset + 100)
            {
                this.missCount++;
                this.barSlot = 0;
                GameScreen.holding = false;
                spawnActor(SoundIds.bulletSpriteIds[0], 16 + this.objects[k][0] + 8, GameScreen.centerX, GameScreen.centerY);
                this.combo = 0;
                this.objects[k] = null;
            }
        }
    }

    private void paintCenter(Graphics g)
    {
        g.drawImage(this.bgImages[0], 0, 0, 0);
        paintHud(g);
        for (int k = 0; k < this.objects.length; k++)
        {
            if (this.objects[k] != null)
            {
                if (this.objects[k][1] >= 5)
                {
                    paintCenterHolds(g, k);
                }
                if (this.objects[k][7] == 0)
                {
                    g.setClip(this.objects[k][4] - this.brickW / 2, this.objects[k][5] - this.brickH / 2, this.brickW, this.brickH);
                    g.drawImage(this.actorImages[0], this.objects[k][4] - this.brickW / 2 + (this.beatFlag ? -this.brickW : 0), this.objects[k][5] - this.brickH / 2 - this.objects[k][0] * this.brickH, 20);
                }
            }
        }
        if (GameScreen.holding)
        {
            g.setClip(GameScreen.centerX - this.brickW / 2, GameScreen.centerY - this.brickH / 2, this.brickW, this.brickH);
            g.drawImage(this.actorImages[0], GameScreen.centerX - this.brickW / 2 - this.brickW, GameScreen.centerY - this.brickH / 2 - this.objects[this.barSlot][0] * this.brickH, 20);
        }
        paintFace(g);
    }

    /**
     * Draws a hold's tail in 4 px bands behind its head, clipped where it would pass the centre.
     * The lane is found by comparing the start x exactly with the three lane positions. Length =
     * 104 * len * 2 / (3000 / tempo): len 3 at tempo 250 gives 104 * 6 / 12 = 52 px.
     */
    private void paintCenterHolds(Graphics g, int i)
    {
        int length = this.laneWidth * this.objects[i][6] * 2 / (this.timeOffset / tempoTable[this.engine.stageIndex]);
        int pieces = length % 4 == 0 ? length / 4 : length / 4 + 1;
        if (this.objects[i][2] == GameScreen.centerX)
        {
            for (int n = 0; n < pieces; n++)
            {
                if (this.objects[i][5] - length + n * 4 < GameScreen.centerY)
                {
                    int h = (n + 1) * 4 < length ? 4 : length % 4;
                    if (this.objects[i][5] - length + n * 4 + h < GameScreen.centerY)
                    {
                        g.setClip(this.objects[i][2] - 8, this.objects[i][5] - length + n * 4, 16, h);
                    }
                    else
                    {
                        g.setClip(this.objects[i][2] - 8, this.objects[i][5] - length + n * 4, 16, GameScreen.centerY - (this.objects[i][5] - length + n * 4));
                    }
                    g.drawImage(this.sprites[9], this.objects[i][2] - 8 - this.objects[i][0] * 16, this.objects[i][5] - length + n * 4, 20);
                }
            }
            return;
        }
        if (this.objects[i][2] == GameScreen.centerX - this.laneWidth)
        {
            for (int n = 0; n < pieces; n++)
            {
                if (this.objects[i][4] - length + n * 4 < GameScreen.centerX)
                {
                    int w = (n + 1) * 4 < length ? 4 : length % 4;
                    if (this.objects[i][4] - length + n * 4 + w < GameScreen.centerX)
                    {
                        g.setClip(this.objects[i][4] - length + n * 4, this.objects[i][3] - 8, w, 16);
                    }
                    else
                    {
                        g.setClip(this.objects[i][4] - length + n * 4, this.objects[i][3] - 8, GameScreen.centerX - (this.objects[i][4] - length + n * 4), 16);
                    }
                    g.drawImage(this.sprites[8], this.objects[i][4] - length + n * 4, this.objects[i][3] - 8 - this.objects[i][0] * 16, 20);
                }
            }
            return;
        }
        if (this.objects[i][2] == GameScreen.centerX + this.laneWidth)
        {
            for (int n = 0; n < pieces; n++)
            {
                int w = (n + 1) * 4 < length ? 4 : length % 4;
                if (this.objects[i][4] + n * 4 + w > GameScreen.centerX)
                {
                    if (this.objects[i][4] + n * 4 > GameScreen.centerX)
                    {
                        g.setClip(this.objects[i][4] + n * 4, this.objects[i][3] - 8, w, 16);
                    }
                    else
                    {
                        g.setClip(GameScreen.centerX, this.objects[i][3] - 8, this.objects[i][4] + n * 4 + w - GameScreen.centerX, 16);
                    }
                    g.drawImage(this.sprites[8], this.objects[i][4] + n * 4, this.objects[i][3] - 8 - this.objects[i][0] * 16, 20);
                }
            }
        }
    }

    /**
     * Judges a press against notes of the key's colour: codes 12, 14 and 16 map to colours 0, 1
     * and 2 through (key - 12) >> 1. Squared distance to the centre under 36 (6 px) is a perfect,
     * under 100 a good, under 196 a miss; under 256 the note is consumed. From 196 to 255 it is
     * consumed with no score and no combo change. Returns 0 on a consumed note and 5 otherwise.
     */
    private byte hitCenter(int key)
    {
        for (int k = 0; k < this.objects.length; k++)
        {
            if (this.objects[k] != null)
            {
                int dx = this.objects[k][4] - GameScreen.centerX;
                int dy = this.objects[k][5] - GameScreen.centerY;
                int distance = dx * dx + dy * dy;
                if (key - 12 >> 1 == this.objects[k][0])
                {
                    if (distance < 36)
                    {
                        this.perfectCount++;
                        addScore(this.scoreSteps[2]);
                        // Holds get the score when hit but take the combo and gauge only when
                        // completed.
                        if (this.objects[k][1] < 5)
                        {
                            spawnActor(SoundIds.bulletSpriteIds[0], 16 + this.objects[k][0], GameScreen.centerX, GameScreen.centerY);
                            spawnActor(SoundIds.bulletSpriteIds[2], 100, GameScreen.centerX, GameScreen.centerY);
                            bumpCombo();
                            addGauge(5);
                        }
                    }
                    else if (distance < 100)
                    {
                        this.goodCount++;
                        addScore(this.scoreSteps[1]);
                        if (this.objects[k][1] < 5)
                        {
                            spawnActor(SoundIds.bulletSpriteIds[0], 16 + this.objects[k][0] + 4, GameScreen.centerX, GameScreen.centerY);
                            bumpCombo();
                            addGauge(2);
                        }
                    }
                    else if (distance < 196)
                    {
                        if (this.objects[k][1] < 5)
                        {
                            spawnActor(SoundIds.bulletSpriteIds[0], 16 + this.objects[k][0] + 8, GameScreen.centerX, GameScreen.centerY);
                        }
                        this.combo = 0;
                    }
                    if (distance < 256)
                    {
                        if (this.objects[k][1] < 5)
                        {
                            this.objects[k] = null;
                        }
                        else
                        {
                            GameScreen.holding = true;
                            this.barSlot = k;
                            this.objects[k][7] = 1;
                            spawnActor(SoundIds.bulletSpriteIds[1], 92, GameScreen.centerX, GameScreen.centerY);
                            this.lastHitTime = System.currentTimeMillis();
                        }
                        return 0;
                    }
                }
            }
        }
        return 5;
    }

    private void centerKey(int key)
    {
        switch (key)
        {
            case 12:
            case 14:
            case 16:
                this.flashTimer = hitCenter(key);
                GameScreen.keyHeld = true;
                break;
        }
    }

    /**
     * Releasing a centre key ends a running hold. It is a perfect if held longer than its full
     * time minus 100 ms; otherwise the combo resets with a short shake.
     */
    private void centerKeyUp(int key)
    {
        switch (key)
        {
            case 12:
            case 14:
            case 16:
                GameScreen.keyHeld = false;
                if (GameScreen.holding)
                {
                    if (System.currentTimeMillis() - this.lastHitTime > this.objects[this.barSlot][6] * tempoTable[this.engine.stageIndex] * 2 - 100)
                    {
                        this.perfectCount++;
                        bumpCombo();
                        addGauge(10);
                    }
                    else
                    {
                        this.combo = 0;
                        this.flashTimer = 4;
                    }
                    this.objects[this.barSlot] = null;
                    this.barSlot = 0;
                    GameScreen.holding = false;
                }
                break;
        }
    }

    /**
     * Circle mode: ten note slots, middle ring selected, random sprite rows, notes raised 7 px,
     * and the first bomb at a random beat in the first window. The window length depends on level,
     * which must be 0-2 here.
     */
    private void startCircle()
    {
        this.brickW = 22;
        this.brickH = 21;
        this.ballW = 20;
        this.ballH = 20;
        this.stepY = 7;
        this.lanes = new int[10][];
        this.selectedRing = 1;
        this.beatIndex = 0;
        this.currentBeat = 0;
        this.lastHit = new byte[2];
        this.lastHit[0] = (byte)Math.abs(this.random.nextInt() % 4);
        this.lastHit[1] = (byte)Math.abs(this.random.nextInt() % 4);
        this.nextSpawn = new int[1];
        this.nextSpawn[0] = Math.abs(this.random.nextInt() % (this.beatMap.length / bombDivisors[this.level]));
    }

    /**
     * Schedules a note or bomb (kind 7) for a future step in the first free slot. An ordinary note
     * takes a random ring 0-2. A bomb takes a ring different from any note due on the same step,
     * by adding 1 or 2 modulo 3; with no such note it stays on ring 0.
     */
    private void spawnCircleNote(int kind, int step)
    {
        int k = 0;
        while (k < this.lanes.length)
        {
            if (this.lanes[k] == null)
            {
                this.lanes[k] = new int[4];
                this.lanes[k][0] = kind;
                this.lanes[k][1] = step;
                if (kind == 7)
                {
                    // a bomb avoids the ring of a note on the same step
                    for (int n = 0; n < this.lanes.length; n++)
                    {
                        if (n != k && this.lanes[n] != null && this.lanes[n][1] == step)
                        {
                            this.lanes[k][2] = (this.lanes[n][2] + Math.abs(this.random.nextInt()) % 2 + 1) % 3;
                            return;
                        }
                    }
                    return;
                }
                this.lanes[k][2] = Math.abs(this.random.nextInt()) % 3;
                return;
            }
            k++;
        }
    }

    /**
     * When the scheduled beat is reached, a bomb is scheduled 40 steps ahead and the next one is
     * drawn at random in the following window. With a 400-beat chart at level 0 the window is 40
     * beats, so at beat 45 the next bomb lands on a beat from 80 to 119.
     */
    private void spawnBomb()
    {
        int interval = this.beatMap.length / bombDivisors[this.level];
        if (this.nextSpawn[0] <= this.beatIndex)
        {
            spawnCircleNote(7, this.currentBeat + stepLead);
            this.nextSpawn[0] = (this.beatIndex / interval + 1) * interval + Math.abs(this.random.nextInt() % interval);
        }
    }

    /**
     * Extends the combo and its record. Every tenth combo is stored for the banner, and a face act
     * plays at 10 (pose 3) and at 30, 50, 70 and so on (pose 4).
     */
    private void bumpCombo()
    {
        this.combo++;
        if (this.combo > this.maxComboSeen)
        {
            this.maxComboSeen = this.combo;
        }
        if (this.combo % 10 == 0)
        {
            if (this.combo == 10)
            {
                addGirlAct(3, 1);
            }
            else if ((this.combo - 10) % 20 == 0)
            {
                addGirlAct(4, 1);
            }
            this.comboShown = this.combo;
        }
    }

    /**
     * Stacking mode adds the raw amount toward its level threshold. Elsewhere the gauge fills only
     * while the combo is at least 2 and no bonus runs. Crossing 100 plays the gauge-full face act,
     * and any later gain is capped at 100.
     */
    private void addGauge(int amount)
    {
        if (this.stage == MODE_STACK)
        {
            this.gauge += amount;
            return;
        }
        if (this.combo >= 2 && !this.bonusActive)
        {
            if (this.gauge < 100)
            {
                this.gauge += amount;
                if (this.gauge >= 100)
                {
                    addGirlAct(2, 0);
                    return;
                }
            }
            else
            {
                this.gauge = 100;
            }
        }
    }

    /**
     * One circle frame. The clock gives the 70 ms step. Beats are looked up 2800 ms ahead, so a
     * note scheduled 40 steps out arrives on its beat. Each new step ages every note and judges
     * those whose target step was passed. New chart notes and bombs are spawned, and the round
     * ends 15 beats after the chart.
     */
    private void updateCircle()
    {
        this.previousStep = this.currentBeat;
        this.lastHitTime = (int)(System.currentTimeMillis() - this.startTime);
        this.currentBeat = (int)this.lastHitTime / stepDuration;
        int step = (int)(this.lastHitTime + stepLead * stepDuration) / tempoTable[this.engine.stageIndex];
        if (System.currentTimeMillis() - this.bonusStart > bonusLength)
        {
            this.bonusStart = 0L;
        }
        if (this.currentBeat != this.previousStep)
        {
            for (int k = 0; k < this.lanes.length; k++)
            {
                if (this.lanes[k] != null)
                {
                    if (this.lanes[k][3] < this.frameTable.length - 1)
                    {
                        this.lanes[k][3]++;
                    }
                    if (this.lanes[k][1] > this.previousStep && this.lanes[k][1] <= this.currentBeat)
                    {
                        int point = this.lanes[k][1] % this.pathPoints.length;
                        // Judgement point: the path point for the step, pulled toward the centre
                        // by (ring + 1) / 4, so ring 0 sits a quarter of the way in and ring 2
                        // three quarters.
                        int x = this.pathPoints[point][0] + (GameScreen.centerX - this.pathPoints[point][0]) / 4 * (this.lanes[k][2] + 1);
                        int y = this.pathPoints[point][1] - this.stepY + (GameScreen.centerY - this.pathPoints[point][1]) / 4 * (this.lanes[k][2] + 1);
                        // A note on the selected ring is a perfect worth 50; a bomb there is a
                        // wrong hit costing 50 and the combo. A note on another ring is a miss,
                        // and a bomb there is dodged with only an effect.
                        if (this.lanes[k][2] == this.selectedRing)
                        {
                            if (this.lanes[k][0] < 5)
                            {
                                this.perfectCount++;
                                spawnActor(SoundIds.circleSpriteIds[0], 87, x, y);
                                addScore(50);
                                bumpCombo();
                                addGauge(5);
                            }
                            else
                            {
                                this.wrongCount++;
                                spawnActor(SoundIds.circleSpriteIds[1], 90, x, y);
                                addScore(-50);
                                this.combo = 0;
                            }
                        }
                        else if (this.lanes[k][0] < 5)
                        {
                            this.missCount++;
                            spawnActor(SoundIds.circleSpriteIds[0], 89, x, y);
                            this.combo = 0;
                        }
                        else
                        {
                            spawnActor(SoundIds.circleSpriteIds[1], 84, x, y);
                        }
                        this.lanes[k] = null;
                    }
                }
            }
        }
        if (this.beatIndex < this.beatMap.length)
        {
            if (this.beatIndex != step)
            {
                this.beatIndex = step;
                // Circle mode compares the chart value itself, not value % 4, with level + 1.
                if (this.beatMap[this.beatIndex % this.beatMap.length] != 0 && this.beatMap[this.beatIndex % this.beatMap.length] <= this.level + 1)
                {
                    this.beatsCount++;
                    spawnCircleNote(0, this.currentBeat + stepLead);
                }
            }
            spawnBomb();
            return;
        }
        if (this.beatIndex != step)
        {
            this.beatIndex = step;
        }
        if (this.beatIndex > this.beatMap.length + 15)
        {
            GameCanvas.inGameFlag = false;
            GameCanvas.setGameState(42);
        }
    }

    /**
     * Paints each scheduled note at its ring position on its target step's path point, aged
     * through frameTable, with bombs from the effect strip. Notes flash between two sheets during
     * a bonus.
     */
    private void paintCircle(Graphics g)
    {
        g.drawImage(this.bgImages[0], 0, 0, 20);
        paintHud(g);
        for (int k = 0; k < this.lanes.length; k++)
        {
            if (this.lanes[k] != null)
            {
                int point = this.lanes[k][1] % this.pathPoints.length;
                int x = this.pathPoints[point][0] + (GameScreen.centerX - this.pathPoints[point][0]) * (this.lanes[k][2] + 1) / 4;
                int y = this.pathPoints[point][1] - this.stepY + (GameScreen.centerY - this.pathPoints[point][1]) * (this.lanes[k][2] + 1) / 4;
                if (this.lanes[k][0] < 5)
                {
                    g.setClip(x - this.ballW / 2, y - this.ballH / 2, this.ballW, this.ballH);
                    if (!this.bonusActive)
                    {
                        g.drawImage(this.actorImages[1], x + this.ballW - this.frameTable[this.lanes[k][3]] * this.ballW, y + this.ballH + this.ballH / 2 - this.lastHit[1] * this.ballH, 3);
                    }
                    else
                    {
                        g.drawImage(this.actorImages[this.stageFrame / 2 % 2 == 0 ? 2 : 1], x + this.ballW - this.frameTable[this.lanes[k][3]] * this.ballW, y + this.ballH + this.ballH / 2 - this.lastHit[1] * this.ballH, 3);
                    }
                }
                else
                {
                    g.setClip(x - 10, y - 12, 18, 23);
                    g.drawImage(this.fxImages[0], x - 10 - this.frameTable[this.lanes[k][3]] * 18, y - 12, 20);
                }
            }
        }
        paintFace(g);
    }

    /**
     * Codes 2/12 select the outer ring 0 and 8/18 the inner ring 2; any release returns to the
     * middle ring.
     */
    private void circleKey(int key)
    {
        switch (key)
        {
            case 2:
            case 12:
                this.selectedRing = 0;
                return;
            case 8:
            case 18:
                this.selectedRing = 2;
                break;
        }
    }

    private void circleKeyUp(int key)
    {
        if (key != -100)
        {
            this.selectedRing = 1;
        }
    }

    /**
     * Ring mode: items fly out over 94 progress units, and the beat number starts at -1 so beat 0
     * counts as new. The first special item of each kind is scheduled, colours are rotated by a
     * random shift, and six markers of colours 0, 1, 2, 0, 1, 2 start on path point 0.
     */
    private void startMatch()
    {
        this.laneWidth = this.horizon + 10;
        this.beatIndex = -1;
        this.brickW = 20;
        this.brickH = 20;
        this.ballW = 20;
        this.ballH = 20;
        this.dropSpeed = 2;
        GameScreen.keyHeld = false;
        this.currentBeat = 0;
        this.streak = 0;
        this.nextSpawn = new int[itemDivisors[this.level].length];
        for (int k = 0; k < this.nextSpawn.length; k++)
        {
            this.nextSpawn[k] = Math.abs(this.random.nextInt() % (this.beatMap.length / itemDivisors[this.level][k]));
        }
        this.lastHit = new byte[2];
        this.colorShift = (byte)Math.abs(this.random.nextInt() % 4);
        this.grid = new int[ringCount][4];
        for (int k = 0; k < ringCount; k++)
        {
            this.grid[k][0] = k % 3;
            this.grid[k][1] = this.pathPoints[this.currentBeat][0];
            this.grid[k][2] = this.pathPoints[this.currentBeat][1];
        }
        this.objects = new int[10][];
        this.rotateDir = 0;
        this.startTime = System.currentTimeMillis();
    }

    /**
     * Launches an item from the centre toward a random target: x = 84 + nextInt() % 94, giving -9
     * to 177, with y from Utils.sweepY above or below the centre at random. Layout: [0] kind,
     * [1]/[2] position, [3]/[4] target, [5] progress, [6] result (0 pending, 1 matching colour, 2
     * other colour, 3 special caught).
     */
    private void spawnMatchItem(int kind)
    {
        int k = 0;
        while (k < this.objects.length)
        {
            if (this.objects[k] == null)
            {
                this.objects[k] = new int[7];
                this.objects[k][0] = kind;
                this.objects[k][1] = GameScreen.centerX;
                this.objects[k][2] = GameScreen.centerY;
                this.objects[k][3] = this.random.nextInt() % this.laneWidth + this.horizon;
                this.objects[k][4] = GameScreen.centerY - (this.random.nextInt() > 0 ? 1 : -1) * Utils.sweepY(GameScreen.centerX, this.objects[k][3], this.laneWidth);
                this.objects[k][5] = 0;
                return;
            }
            k++;
        }
    }

    /**
     * Kinds 5-7 use schedule slots 0-2. A kind with no divisor at this level is skipped. The item
     * launches only on the frame whose beat equals its scheduled beat, and then the next one is
     * drawn at random in the following window.
     */
    private void spawnSpecial(int kind)
    {
        if (kind - 5 > this.nextSpawn.length - 1)
        {
            return;
        }
        if (itemDivisors[this.level][kind - 5] == 0)
        {
            return;
        }
        int interval = this.beatMap.length / itemDivisors[this.level][kind - 5];
        if (this.nextSpawn[kind - 5] == this.beatIndex)
        {
            spawnMatchItem(kind);
            this.nextSpawn[kind - 5] = (this.beatIndex / interval + 1) * interval + Math.abs(this.random.nextInt() % interval);
        }
    }

    /**
     * Settles a special item. A caught 5 starts the auto-catch streak. A 6 starts the bonus if
     * caught and only plays an effect if missed. A caught 7 is a wrong hit costing 50. The slot is
     * then freed.
     */
    private void resolveHit(int i, boolean caught)
    {
        if (this.objects[i][0] == 5)
        {
            if (caught)
            {
                this.streakStart = System.currentTimeMillis();
                this.streak = 0;
            }
            spawnActor(SoundIds.matchSpriteIds[2], 85, this.objects[i][1], this.objects[i][2]);
        }
        else
        {
            if (this.objects[i][0] == 6)
            {
                if (caught)
                {
                    spawnActor(SoundIds.matchSpriteIds[2], 91, this.objects[i][1], this.objects[i][2]);
                    this.bonusStart = System.currentTimeMillis();
                    this.bonusActive = true;
                }
                else
                {
                    spawnActor(SoundIds.matchSpriteIds[2], 86, this.objects[i][1], this.objects[i][2]);
                }
                this.objects[i] = null;
                return;
            }
            if (this.objects[i][0] != 7)
            {
                return;
            }
            if (caught)
            {
                this.wrongCount++;
                spawnActor(SoundIds.matchSpriteIds[2], 90, this.objects[i][1], this.objects[i][2]);
                addScore(-50);
            }
            else
            {
                spawnActor(SoundIds.matchSpriteIds[2], 84, this.objects[i][1], this.objects[i][2]);
            }
        }
        this.objects[i] = null;
    }

    /**
     * Strict squared-distance test, so no square root is needed: points 3 and 4 px apart (25) are
     * within range 6 (36).
     */
    private static boolean inRange(int x1, int y1, int x2, int y2, int range)
    {
        if ((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2) < range * range)
        {
            return true;
        }
        return false;
    }

    /**
     * One ring frame: launch an item on each new chart beat, launch due specials, rotate the
     * markers while a key is held, end the streak after five, place the six markers, then move and
     * judge each item.
     */
    private void updateMatch()
    {
        int beat = (int)(System.currentTimeMillis() - this.startTime) / tempoTable[this.engine.stageIndex];
        // selectedRing is reused here to mark whether an item was launched on this frame.
        this.selectedRing = 0;
        if (this.beatIndex < this.beatMap.length)
        {
            if (this.beatIndex != beat)
            {
                this.beatIndex = beat;
                if (this.beatMap[this.beatIndex % this.beatMap.length] != 0 && this.beatMap[this.beatIndex % this.beatMap.length] <= this.level + 1)
                {
                    this.beatsCount++;
                    spawnMatchItem(Math.abs(this.random.nextInt() % 3));
                    this.selectedRing = 1;
                }
            }
        }
        else
        {
            if (this.beatIndex != beat)
            {
                this.beatIndex = beat;
            }
            if (this.beatIndex > this.beatMap.length + 15)
            {
                GameCanvas.inGameFlag = false;
                GameCanvas.setGameState(42);
                return;
            }
        }
        spawnSpecial(5);
        spawnSpecial(6);
        spawnSpecial(7);
        if (GameScreen.keyHeld)
        {
            rotatePath(this.rotateDir);
        }
        if (this.streak >= 5)
        {
            this.streakStart = 0L;
            this.streak = 0;
        }
        if (System.currentTimeMillis() - this.bonusStart > bonusLength)
        {
            this.bonusStart = 0L;
        }
        for (int k = 0; k < ringCount; k++)
        {
            int point;
            if (k < 3)
            {
                // Markers 0-2 sit at the current path index and 2 and 4 points after it. Markers
                // 3-5 start 24 points on, half of the 48-point loop, so the two groups face each
                // other.
                point = (this.currentBeat + k * 2) % this.pathPoints.length;
            }
            else
            {
                point = (this.currentBeat + 24 + (k - 3) * 2) % this.pathPoints.length;
            }
            this.grid[k][1] = this.pathPoints[point][0];
            this.grid[k][2] = this.pathPoints[point][1];
        }
        for (int k = 0; k < this.objects.length; k++)
        {
            if (this.objects[k] == null)
            {
                continue;
            }
            // An item that passes progress 80 unjudged is missed, unless a streak is running, in
            // which case it counts as a good catch and adds to the streak. Specials go to
            // resolveHit as missed.
            if (this.objects[k][5] > this.horizon - 4 && this.objects[k][6] < 1)
            {
                if (this.objects[k][0] < 5)
                {
                    if (this.streakStart == 0L)
                    {
                        this.missCount++;
                        spawnActor(SoundIds.matchSpriteIds[0], 16 + colorEffects[(this.objects[k][0] + this.colorShift) % 4] + 8, this.objects[k][1], this.objects[k][2]);
                        this.combo = 0;
                    }
                    else
                    {
                        this.goodCount++;
                        addScore(this.scoreSteps[0]);
                        bumpCombo();
                        spawnActor(SoundIds.matchSpriteIds[0], 16 + colorEffects[(this.objects[k][0] + this.colorShift) % 4] + 4, this.objects[k][1], this.objects[k][2]);
                        this.lastHit[0] = (byte)this.objects[k][0];
                        this.lastHit[1] = 2;
                        this.streak++;
                    }
                }
                else
                {
                    resolveHit(k, false);
                }
                this.objects[k] = null;
            }
            else if (this.objects[k][6] >= 1)
            {
                if (this.objects[k][0] < 5)
                {
                    if (this.objects[k][6] == 1)
                    {
                        spawnActor(SoundIds.matchSpriteIds[0], 16 + colorEffects[(this.objects[k][0] + this.colorShift) % 4], this.objects[k][1], this.objects[k][2]);
                        spawnActor(SoundIds.matchSpriteIds[3], 100, this.objects[k][1], this.objects[k][2]);
                    }
                    else if (this.objects[k][6] == 2)
                    {
                        spawnActor(SoundIds.matchSpriteIds[0], 16 + colorEffects[(this.objects[k][0] + this.colorShift) % 4] + 4, this.objects[k][1], this.objects[k][2]);
                    }
                    this.objects[k] = null;
                }
                else
                {
                    resolveHit(k, true);
                }
            }
            else
            {
                // Items move out from the centre: position = centre - progress * (centre - target)
                // / 94, so at progress 47 an item is halfway. They can be caught once progress
                // passes 44.
                this.objects[k][1] = GameScreen.centerX - this.objects[k][5] * (GameScreen.centerX - this.objects[k][3]) / this.laneWidth;
                this.objects[k][2] = GameScreen.centerY - this.objects[k][5] * (GameScreen.centerY - this.objects[k][4]) / this.laneWidth;
                this.objects[k][5] += this.dropSpeed;
                if (this.objects[k][5] > this.horizon - 40)
                {
                    for (int n = 0; n < ringCount; n++)
                    {
                        // The first marker within 20 px catches the item. A matching colour gives
                        // a perfect, another colour a good, and a special is marked caught. The
                        // result is applied on the next frame.
                        if (inRange(this.grid[n][1], this.grid[n][2], this.objects[k][1], this.objects[k][2], hitRadius))
                        {
                            if (this.objects[k][0] < 5)
                            {
                                if (this.objects[k][0] == this.grid[n][0])
                                {
                                    this.perfectCount++;
                                    addScore(this.scoreSteps[2]);
                                    this.objects[k][6] = 1;
                                    bumpCombo();
                                    this.lastHit[0] = (byte)this.objects[k][0];
                                    this.lastHit[1] = 2;
                                }
                                else
                                {
                                    this.goodCount++;
                                    addScore(this.scoreSteps[1]);
                                    this.objects[k][6] = 2;
                                    bumpCombo();
                                }
                            }
                            else
                            {
                                this.objects[k][6] = 3;
                            }
                            this.grid[n][3] = 1;
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Paints the six markers coloured through the random shift, then each item. The item frame
     * grows with progress (progress / 28, so 0-2 in flight), and items flash between two sheets
     * during a bonus.
     */
    private void paintMatch(Graphics g)
    {
        g.drawImage(this.bgImages[0], 0, 0, 0);
        paintHud(g);
        for (int k = 0; k < ringCount; k++)
        {
            g.setClip(this.grid[k][1] - this.brickW / 2, this.grid[k][2] - this.brickH / 2, this.brickW, this.brickH);
            g.drawImage(this.actorImages[1], this.grid[k][1] - this.brickW, this.grid[k][2] - (this.grid[k][0] + this.colorShift) % 4 * this.brickH + this.brickH + this.brickH / 2, 3);
        }
        for (int k = 0; k < this.objects.length; k++)
        {
            if (this.objects[k] != null)
            {
                int frame = this.objects[k][5] / (this.horizon / 3);
                if (this.objects[k][0] < 5)
                {
                    g.setClip(this.objects[k][1] - this.ballW / 2, this.objects[k][2] - this.ballH / 2, this.ballW, this.ballH);
                    if (!this.bonusActive)
                    {
                        g.drawImage(this.actorImages[1], this.objects[k][1] - this.ballW / 2 - frame * this.ballW, this.objects[k][2] - this.ballH / 2 - (this.objects[k][0] + this.colorShift) % 4 * this.ballH, 20);
                    }
                    else
                    {
                        g.drawImage(this.stageFrame / 3 % 2 == 0 ? this.actorImages[1] : this.actorImages[2], this.objects[k][1] - this.ballW / 2 - frame * this.ballW, this.objects[k][2] - this.ballH / 2 - (this.objects[k][0] + this.colorShift) % 4 * this.ballH, 20);
                    }
                }
                else if (this.objects[k][0] == 5)
                {
                    g.setClip(this.objects[k][1] - 8, this.objects[k][2] - 9, 17, 18);
                    g.drawImage(this.fxImages[0], this.objects[k][1] - 8 - frame * 17, this.objects[k][2] - 9, 20);
                }
                else if (this.objects[k][0] == 6)
                {
                    g.setClip(this.objects[k][1] - 11, this.objects[k][2] - 11, 23, 23);
                    g.drawImage(this.fxImages[1], this.objects[k][1] - 11 - frame * 23, this.objects[k][2] - 11, 20);
                }
                else if (this.objects[k][0] == 7)
                {
                    g.setClip(this.objects[k][1] - 10, this.objects[k][2] - 11, 18, 23);
                    g.drawImage(this.fxImages[2], this.objects[k][1] - 9 - frame * 18, this.objects[k][2] - 11, 20);
                }
            }
        }
    }

    /**
     * Steps the marker position one path point per call, wrapping between 0 and 47 in either
     * direction. Direction 0 leaves it unchanged.
     */
    private void rotatePath(int direction)
    {
        if (direction == 1)
        {
            if (this.currentBeat > 0)
            {
                this.currentBeat--;
                return;
            }
            this.currentBeat = this.pathPoints.length - 1;
            return;
        }
        if (direction == 2)
        {
            if (this.currentBeat < this.pathPoints.length - 1)
            {
                this.currentBeat++;
                return;
            }
            this.currentBeat = 0;
        }
    }

    /**
     * Codes 4/14 and 6/16 start rotating the markers back or forward, and the rotation continues
     * each frame until a key is released.
     */
    private void matchKey(int key)
    {
        switch (key)
        {
            case 4:
            case 14:
                GameScreen.keyHeld = true;
                this.rotateDir = 1;
                return;
            case 6:
            case 16:
                GameScreen.keyHeld = true;
                this.rotateDir = 2;
                break;
        }
    }

    private static void matchKeyUp(int key)
    {
        if (key != -100)
        {
            GameScreen.keyHeld = false;
        }
    }
}
