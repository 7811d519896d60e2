/*
 * Runs every screen outside gameplay as one state machine on a canvas with a fixed 176x220 layout.
 * Each pass of the run() loop drains the queued key events, releases the state being left,
 * initialises the state being entered, steps the current state and then repaints. setGameState
 * only stores a request in gameState. The switch happens when releaseState and enterState find it
 * differs from currentState, and enterState then keeps the old state in prevGameState so screens
 * can go back. Each screen has its own init, update, paint, key and release methods, all keyed by
 * the same state number. Gameplay itself is handed to the shared GameScreen in gameData. Settings,
 * score tables, career progress and unlocks are written as DataOutputStream records through
 * Tables.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implementing Runnable lets run() serve as the frame loop; that loop returns once shutdown()
 * clears running.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private Main app;
    public Tables recordStore;
    /**
     * Font.getFont(32, 1, 8) asks MIDP for a proportional, bold, small font; lineHeight and
     * several text box heights are derived from its height, so changing it reflows most dialogs.
     */
    public Font font = Font.getFont(32, 1, 8);
    public static Random random;
    public boolean running;
    /**
     * Volatile because hideNotify and showNotify can set it on a different thread from the one
     * executing run(), and the loop must see the change without locking.
     */
    public volatile boolean paused;
    /**
     * Incremented once per updateState and wrapped to 0 after 65534; enterState also resets it to
     * 0 on every state change, so bobbing, blinking and face animations restart on each new
     * screen.
     */
    public static int frameCounter;
    /**
     * Shared timer whose meaning depends on the state: the logo screens count it up to 31, the
     * splash counts frames after the reveal, and the exit screen uses -1 for "question shown" and
     * 30 down to 1 as the shutdown countdown.
     */
    public static int stateTimer;
    public Image logoImage;
    private Image titleImage;
    private Image symbolImage;
    public Image menuImage;
    public Image menuSelectImage;
    public Image barImage;
    private Image[] optionImages;
    private Image[] hudImages;
    private Image[] faceImages;
    /**
     * The requested state. It changes nothing by itself; releaseState and enterState act on it in
     * run() once it differs from currentState.
     */
    public static int gameState;
    public static int lastKeyCode;
    /**
     * The state that was active before the current one; the option and text pages return to it on
     * the back key.
     */
    public static int prevGameState;
    /**
     * Starts at -1 in the constructor so that the very first frame sees a mismatch and enters the
     * requested state.
     */
    public static int currentState;
    public static RspImageLoader imageLoader;
    public static GameScreen gameData;
    public TextWrapper textBox;
    public TextWrapper pauseBox;
    public TextWrapper continueBox;
    public int pageIndex;
    public boolean soundOn;
    /**
     * musicPlayer carries the stage track during gameplay and soundPlayer carries menu music and
     * song previews; updateState picks one of the two by inGameFlag when it restarts playback.
     */
    public static Dialog musicPlayer;
    static Dialog soundPlayer;
    /**
     * The two arguments handed to play() when musicState is 2; menu screens set {0, -1}, and
     * startGame takes the second value from stageMusicLoops.
     */
    public int[] musicArgs = new int[2];
    /**
     * Indexed by stageId - 30; for example stage 31 gives -1 and stage 30 gives 1, which startGame
     * copies into musicArgs[1].
     */
    private static byte[] stageMusicLoops = {1, -1, 1, -1, -1, 1, 1, 1};
    public boolean bgmEnabled;
    public boolean sfxEnabled;
    /**
     * 2 is a pending play request that the next updateState serves when BGM is on and the volume
     * is above 0, then sets to 1; initStageLoad sets 1 so that no restart fires while a stage
     * loads.
     */
    public byte musicState;
    /**
     * Ranges 0..5 through the option screen; 0 also means muted, and enabling sound from the
     * prompt raises a 0 to 4.
     */
    public byte volumeLevel;
    /**
     * Set when the pause overlay is closed and consumed once by the next updateState, which
     * resumes gameplay only if scene 41 is active.
     */
    boolean resumePending;
    /**
     * Divisor for loadProgress on the boot loader; loadStep itself is shared by the boot, stage,
     * career and free-mode loaders, and each init resets it.
     */
    public int loadStepCount;
    public static int loadStep;
    public int loadProgress;
    /**
     * Read cursor processKeys uses while it drains keyQueue; keyCount is how many events are
     * queued for this frame.
     */
    private int keyIndex;
    private int keyCount;
    // queued key events: [0] = 1 pressed / 2 released, [1] = mapped key
    private int[][] keyQueue;
    /**
     * Number of song slots; it sizes clearedStages and the song-select list.
     */
    private static byte slotCount = 8;
    /**
     * Holds a value from 30 to 37; every per-stage table in this class is indexed with stageId -
     * 30.
     */
    public byte stageId;
    private byte modeIndex;
    /**
     * 52 means the pause overlay is up: paint shows only the pause box, updateState skips all
     * state logic, and key presses go to handleOverlayKey.
     */
    private int overlayMode;
    /**
     * Compared with SoundIds.careerMode and SoundIds.freeMode to choose how results, scores and
     * soft keys are handled.
     */
    public byte modeType;
    /**
     * 1-based in most lists, while the free-mode carousel and the score table use 0..2; enterState
     * resets it to 1 before each init runs.
     */
    public static int selectedIndex;
    public byte blinkPhase;
    public int stageIndex;
    public int songIndex;
    /**
     * Indexed by stageId - 30 and used in songIndex = stageIndex * 2 + offset, so each song slot
     * has two data files and the stage picks one of them.
     */
    private static byte[] stageOffsets = {0, 1, 0, 1, 1, 0, 1, 1, 1};
    /**
     * The soft key flags are set by setSoftKey, all cleared by clearFlags, and read by
     * paintSoftKeys, which draws at most one left-side label and one right-side label.
     */
    public boolean softKeyMid;
    public boolean softKeyLeft;
    public boolean softKeyRight;
    public boolean softKeyLeftWide;
    public boolean softKeyRightWide;
    public boolean softKeyLeftUp;
    public boolean softKeyMidUp;
    public boolean softKeyLeftMid;
    public boolean softKeyRightMid;
    public String[] menuItems;
    /**
     * Label indexes for the results rows, taken from SoundIds.resultRows for the current stage;
     * its length sets the row count.
     */
    private byte[] resultRows;
    private byte menuItemCount;
    /**
     * 1-based index of the top visible row, so the on-screen row of the cursor is selectedIndex -
     * menuScroll.
     */
    public static byte menuScroll;
    /**
     * 0 when a saved career exists, so the first main menu entry is shown; 1 hides that entry. It
     * is added to the visible position to recover the absolute menu choice.
     */
    private static byte startOffset;
    /**
     * True while growPanel is still growing a panel. On the career-end screen it instead switches
     * between the text view (false) and the yes/no confirm view (true).
     */
    public boolean listMode;
    private int menuWidthHint;
    /**
     * How many rows the current list draws at once.
     */
    private byte visibleItems;
    public Image[] numberImages;
    public Image[] loadingImages;
    public Image[] softKeyImages;
    public Image[] levelImages;
    public Image[] dialogImages;
    public Image[] arrowImages;
    public Image levelBadge;
    /**
     * Set by startGame. While it is true, releaseGame keeps the stage resources so the option and
     * help pages can return into the game, music restarts use musicPlayer, and the text page shows
     * the mode description.
     */
    public static boolean inGameFlag;
    private static long frameStartTime;
    /**
     * Minimum frame length in milliseconds: run() yields until this much time has passed since the
     * frame began, which caps the loop at about 16 frames per second.
     */
    private int frameDelayMs = 60;
    /**
     * Number of free-mode modes in the carousel; initFreeMode derives visibleItems = (3 + 2) / 2 =
     * 2 layers from it.
     */
    public static byte trackCount = 3;
    /**
     * Number of career weeks; week careerLength - 1 is the final one, after which the career is
     * cleared.
     */
    public static byte careerLength = 6;
    private boolean nameEntryActive;
    /**
     * Which of the current key's characters is selected during multi-tap entry.
     */
    private int charTick;
    /**
     * Text still being typed; careerName receives it on confirm and is the name written into score
     * rows.
     */
    private String nameInput = "";
    private String careerName = "";
    /**
     * Whether record 6 holds a career in progress; it decides startOffset and so whether the
     * continue entry appears.
     */
    private boolean careerSaved;
    /**
     * Number of career levels unlocked beyond the first; the career-select cursor can reach
     * unlockCount + 1 rows.
     */
    private byte unlockCount;
    private boolean careerCleared = false;
    private int bonusScore;
    /**
     * Frames since the last digit key; once it passes 10, tickInput commits the pending character.
     */
    private int inputTimer;
    /**
     * A space means no character is pending.
     */
    private char pendingChar;
    /**
     * 1-based caret: caretPos - 1 characters lie before it, so 1 is the start of the field.
     */
    private byte caretPos;
    /**
     * Character cap for the career-end name field; the other entry paths stop at 5.
     */
    private static byte maxNameLength = 11;
    /**
     * Key used for multi-tap cycling; tickInput clears it after the timeout so the next press
     * starts a new character.
     */
    private int lastKey;
    // per key: first index into the keypad characters and the number of extra characters
    private static byte[][] keyCharSpec = {{0, 0}, {1, 0}, {2, 3}, {6, 3}, {10, 3}, {14, 3}, {18, 3}, {22, 4},
            {27, 3}, {31, 4}};
    /**
     * Career ranking table, highest score first, persisted as record 2.
     */
    private String[] playerNames = {"com", "com", "com", "com", "com"};
    private int[] playerScores = {50000, 45000, 40000, 30000, 20000};
    /**
     * Defaults for the three free-mode tables, copied in when record 3 is missing.
     */
    private static String[][] defaultNames = {{"com", "com", "com", "com", "com"},
            {"com", "com", "com", "com", "com"}, {"com", "com", "com", "com", "com"}};
    private static int[][] defaultScores = {{5000, 4000, 3000, 2000, 1000}, {5000, 4000, 3000, 2000, 1000},
            {5000, 4000, 3000, 2000, 1000}};
    /**
     * Indexed [table][rank]. Table 0 serves stage 30 (and stages 31, 33 and 34 in results), table
     * 1 serves stage 32 and table 2 serves stage 35; they persist as records 3, 4 and 5.
     */
    private String[][] recordNames;
    private int[][] recordScores;
    /**
     * Maps a free-mode index (modeIndex 0..2) to its stageId.
     */
    private static byte[] stageIds = {30, 32, 35};
    /**
     * Maps a career week to the song slot used as stageIndex.
     */
    private static byte[] careerSlots = {0, 1, 2, 3, 4, 5};
    private byte careerLevel;
    /**
     * Static per-career-level flags where 1 means playable; persisted in record 8 together with
     * unlockCount.
     */
    private static byte[] unlockedFlags = {1, 0, 0};
    /**
     * Looked up as [careerLevel][careerWeek] to set gameData.level; for example level 1, week 4
     * gives difficulty 2.
     */
    private static byte[][] careerPatterns = {{0, 0, 0, 1, 1, 1}, {0, 1, 1, 1, 2, 2}, {1, 1, 2, 2, 2, 2}};
    /**
     * Maps a career week to a mode index, so the six weeks cycle the three modes twice.
     */
    private static byte[] careerWeekModes = {0, 1, 2, 0, 1, 2};
    /**
     * One sequence per face pose; drawFace steps through it every two frames and adds 1 to each
     * entry, so the values 0..2 select faceImages 1..3.
     */
    private static byte[][] faceFrames = {
            {1, 1, 1, 2, 1, 2, 1, 1, 0, 1, 2, 1, 2, 1, 2, 1, 1},
            {1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1},
            {0, 0, 0, 2, 2, 0, 0, 0},
            {2, 2, 2, 2, 2, 2, 2, 2},
            {1, 1, 1, 2, 2, 1, 1, 1}};
    /**
     * Number of selectable characters (characterIndex runs from 0 to progressLevel - 1). It rises
     * when a career score reaches its threshold and is persisted in record 9.
     */
    private byte progressLevel = 1;
    /**
     * Chooses the body image "m" + (characterIndex + 1) that drawFace puts in faceImages[0].
     */
    private byte characterIndex;
    /**
     * Career score needed per career level to raise progressLevel.
     */
    private int[] scoreThresholds = {30000, 50000, 70000};
    /**
     * Used only as the height passed to growPanel in state 15.
     */
    private int listOffset;
    public int posX;
    public int panelWidth;
    public int panelHeight;
    /**
     * enterState clears it on every entry; when true, the player-name screen uses its alternate
     * layout and key handling.
     */
    private boolean inputLocked;
    /**
     * stageLib and stageSprites hold the current stage's sprite resources; menuLib and menuSprites
     * serve the bobbing menu cursors through spawnSprite, placeSprite and paintSprites.
     */
    public SpriteLib stageLib;
    public Sfx[] stageSprites;
    public SpriteLib menuLib;
    public Sfx[] menuSprites;
    /**
     * promptShown marks the unlock message and bonusUnlocked the level-up message; the results
     * confirm key dismisses the unlock message first, then the level-up one.
     */
    private boolean promptShown;
    private boolean bonusUnlocked;
    /**
     * Frames since the last setFacePose; after 80 idle frames updateFaceTimer moves pose 0 to pose
     * 1.
     */
    private int idleTimer;
    private byte facePose;
    /**
     * Indexes every Texts array and SoundIds.langSuffix, so it must stay within the language
     * count.
     */
    public static byte languageIndex;
    /**
     * The language each list row shows; its value also picks the 34-pixel frame of the language
     * image strip.
     */
    private final byte[] languageOrder = {0, 1, 2, 3, 4};
    /**
     * Set in the constructor to at least 20 and used as the row height for text boxes and name
     * fields.
     */
    public static int lineHeight;
    /**
     * Vertical offsets cycled by frameCounter to bob cursors and the title.
     */
    private byte[] bobOffsets = {-1, 0, 1, 2, 1, 0};
    /**
     * The fall fields drive the splash reveal: fallBars holds sparkle row widths, fallCount the
     * row count, fallX the moving reveal edge, fallStep its speed, fallStart and fallWidth the
     * logo span, fallY the base line, fallBase the pixels per row, fallSpacing the vertical spread
     * and fallColors the palette.
     */
    public byte[] fallBars;
    public byte fallCount;
    public int fallBase;
    public int fallX;
    public int fallStep;
    public int fallStart;
    public int fallWidth;
    public int fallY;
    public int fallSpacing;
    public int[] fallColors;
    /**
     * Set once the boot loader has finished; it enables the continue prompt and the loading screen
     * keys.
     */
    private boolean loaded;
    /**
     * Set at the stage loader's last step and consumed by updateGame to mark the start time once.
     */
    public boolean gameReady;
    /**
     * Per stage (index stageId - 30), the ui image codes loaded one per loading step into
     * gameData.sprites; a code's position in its row is its sprite slot.
     */
    private static byte[][] stageUiCodes = {
            {6, 7, 8, 14, 0, 16, 21, 11, 12, 13, 20, 15, 49, 10, 9},
            {6, 7, 8, 16, 38, 49, 10, 9},
            {6, 7, 8, 25, 26, 27, 28, 29, 50, 15, 49, 10, 9},
            {6, 7, 8, 30, 31, 32, 33, 34, 35, 36, 37, 43, 49, 10, 9},
            {6, 7, 8, 39, 40, 41, 42, 49, 10, 9},
            {6, 7, 8, 14, -1, 16, 21, 18, 19, 20, 15, 49, 10, 9},
            {6, 7, 8, 14, 0, 16, 21, 17, 15, 49, 10, 9},
            {6, 7, 8, 0, 1, 2, 3, 4, 5, 49, 10, 9}};
    /**
     * Next gameData.sprites slot that loadNextImage fills.
     */
    private int uiIndex;
    /**
     * Flips between 1 and 2 on every stage loading step and is never reset by initStageLoad, so
     * the prefixed background alternates between loads. A full load makes 21 calls (steps 0..20):
     * starting from 1, step 16 is the 17th flip and loads "2bg0", the load ends on 2, and the next
     * load's step 16 loads "1bg0".
     */
    public int paletteFlip = 1;
    /**
     * Blocks the key handlers while a screen is sliding in or loading.
     */
    private boolean transitioning;
    /**
     * Per-row x offsets; slideInRows snaps non-negative offsets to 0 and clears transitioning once
     * the last row reaches 0.
     */
    private int[] menuOffsets;
    /**
     * The menu cursors slide from slideStart toward slideTarget in slideStepSize steps: (17 -
     * (-20)) / 5 = 7 steps, moving the left cursor through -15, -10, ..., 15 before it snaps to
     * 17.
     */
    private int slideStep;
    private int slideStepSize = 5;
    private int slideStart = -20;
    private static int slideTarget = 17;
    /**
     * Pixels the scroll arrows are pushed while up or down is held; the release handlers set them
     * back to 0.
     */
    private int upArrowShift;
    private int downArrowShift;
    /**
     * True when the main menu has more items than visible rows, which turns on the scroll arrows.
     */
    private boolean scrollable;
    /**
     * True when the career screen was reached from continue or from results, so back leads to the
     * main menu rather than career select.
     */
    private boolean careerDone;
    /**
     * Requests a reload of the body image on the next update after the character changes.
     */
    private boolean characterChanged;
    /**
     * Offsets from the body image origin: [0] the expression frame, [1] hand image 4 and [2] hand
     * image 5.
     */
    private int[][] faceOffsets = {{5, 26}, {-14, 48}, {-12, 12}};
    /**
     * In state 7, false shows the mode carousel and true shows the score table.
     */
    private boolean scoreTableShown;
    /**
     * Score shown on the results screen; it counts up to the final total.
     */
    private int scoreDisplay;
    /**
     * Digit key of the previous press; it tells a repeat tap (cycle the character) from a new key
     * (start a new one).
     */
    private int lastInputKey;
    /**
     * Screen centres of the three carousel positions: centre, right and left.
     */
    private int[][] orbitCenters = {{88, 82}, {50, 42}, {126, 42}};
    /**
     * orbitShift gives the slide direction (+1 or -1), orbitStep runs the tween from 1 to 5, and
     * orbitCount is how many carousel layers are revealed.
     */
    private byte orbitShift;
    private byte orbitStep;
    private byte orbitCount;
    private boolean difficultyMode;
    /**
     * Indexed by stageId - 30 to pick the levelImages entry and the "game" image number; -1 marks
     * stages with no own entry.
     */
    private byte[] stageBgCodes = {0, -1, 1, -1, -1, 2, -1, -1};
    /**
     * Layout origin and row pitch for the current list; each init sets its own values.
     */
    public int menuTopY;
    private int menuSpacing;
    /**
     * Career week 0..5; careerScore accumulates results over the weeks.
     */
    private byte careerWeek;
    private int careerScore;
    /**
     * Per-slot flags; the purchase flow sets them.
     */
    private boolean[] clearedStages = new boolean[slotCount];
    /**
     * 1..5 after a successful insertScore, or 6 when the score did not place.
     */
    private int rankIndex;
    /**
     * When either flag is set, drawPrompt paints messageText on an orange banner; showMessage also
     * stops hideNotify from opening the pause overlay.
     */
    private boolean showMessage;
    private boolean showMessageAlt;
    private String messageText = "";
    /**
     * 1 or 2: picks how many purchase rows are shown and where back and continue lead.
     */
    public int modeSelect;
    public boolean scoreSaved;
    /**
     * 1 or 2, taken from the purchase row chosen; it indexes purchaseTexts with purchaseType - 1.
     */
    public byte purchaseType;
    /**
     * Frames left on the processing countdown; processBarWidth is the full bar length, so the
     * filled part is processBarWidth - processTimer.
     */
    private int processTimer;
    private int processBarWidth;
    private static int cachedId;
    public boolean processing;
    /**
     * Static so it can be set from outside this instance; it is read once the countdown reaches 0.
     */
    public static boolean processSuccess;
    /**
     * Number of digits in generatedName.
     */
    private static int nameLength = 15;
    /**
     * generatedName is built once per canvas by initPurchaseDetail and reused on later visits.
     */
    private boolean namesGenerated;
    private String generatedName = "";
    /**
     * The two parts wrap generatedName to form the message text passed to Dialog2.send.
     */
    public String[] smsParts = {"A27 B5370,", ",5,2,515"};
    /**
     * Indexed by purchaseType - 1 and shown as the body of the purchase detail page.
     */
    public static final String[] purchaseTexts = {
            "5\u9996\u70ed\u95e8\u6b4c\u66f2\uff0c3\u79cd\u7cbe\u5f69\u73a9\u6cd5\uff0c3\u79cd\u96be\u5ea6\uff0c2\u5927\u6a21\u5f0f\u540c\u65f6\u5f00\u542f\uff01\u6346\u7ed1\u53d1\u552e\uff0c\u53ea\u97006\u5143\uff0c\u7edd\u5bf9\u7269\u8d85\u6240\u503c\uff01/n\u9700\u8981\u53d1\u9001\u77ed\u4fe13\u6761\uff0c2\u5143/\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff0c\u611f\u8c22\u60a8\u7684\u652f\u6301\u3002",
            "\u53ea\u97002\u5143\uff0c\u60a8\u5c31\u80fd\u83b7\u5f97\u672c\u9996\u6b4c\u66f2\uff0c\u4ee5\u53ca\u6b4c\u66f2\u7684[\u73b0\u573a\u79c0]\uff0c[\u5927\u5408\u594f]\uff0c[\u8282\u62cd\u5668]3\u79cd\u4e0d\u540c\u7684\u73a9\u6cd5\uff01/n\u9700\u8981\u53d1\u9001\u77ed\u4fe11\u6761\uff0c2\u5143/\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff0c\u611f\u8c22\u60a8\u7684\u652f\u6301\u3002"};
    /**
     * langCursor is the highlighted language row; langTop and langSpacing lay out the rows, and
     * menuLeft is also reused as the cursor x on other lists.
     */
    private int langCursor;
    private int menuLeft;
    private int langTop;
    private int langSpacing;
    public Image splashImage;
    /**
     * True when the two wide soft key labels together exceed 176 pixels; the right wide label is
     * then drawn 19 pixels higher.
     */
    private boolean wideLayout;

    public GameCanvas(Main app, Display display) {
        this.app = app;
        // -1 matches no state, so the first frame releases nothing and enters the requested logo
        // splash (-9). From there the boot runs -9, 38, -2, -3, 9 and 8, then reaches the main
        // menu (-4).
        currentState = -1;
        setGameState(-9);
        prevGameState = -1;
        keyCount = 0;
        // Holds at most five events per frame; keyPressed and keyReleased drop any beyond that
        // until processKeys empties it.
        keyQueue = new int[5][2];
        imageLoader = new RspImageLoader();
        inGameFlag = false;
        textBox = new TextWrapper();
        continueBox = new TextWrapper();
        pauseBox = new TextWrapper();
        random = new Random();
        recordStore = new Tables();
        // Every paint assumes a 176x220 area, with fixed clips and centres at x 88.
        setFullScreenMode(true);
        musicState = 0;
        initFlags();
        // Starts in the first listed language until the language screen sets another.
        languageIndex = languageOrder[0];
        // Row height is the font height plus 2, with 20 as the floor.
        lineHeight = Math.max(20, font.getHeight() + 2);
    }

    private void initFlags() {
        running = true;
        paused = false;
    }

    /**
     * Pauses the loop, then either suspends a running game scene or opens the pause overlay, and
     * finally pauses both players so showNotify and a key press can restore them.
     */
    public final void hideNotify() {
        paused = true;
        // While a banner message is shown, no pause overlay is opened, so it is not stacked over
        // the message.
        if (!showMessage) {
            if (currentState == -5) {
                // Scene 41 in gameplay is sent to scene 12, and the pause time is recorded so
                // GameScreen can later shift its timing.
                if (GameScreen.currentScene == 41) {
                    GameScreen.setNextScene(12);
                    gameData.pauseTime = System.currentTimeMillis();
                }
            } else if (currentState != -2 && currentState != -3 && currentState != 11 && currentState != 38
                    && currentState != -9 && currentState != -6 && currentState != 52
                    && currentState != -7 && currentState != 53) {
                // Every state outside the listed loading, splash, exit, language and purchase
                // states gets the pause overlay, which blocks updates until key 7 closes it.
                overlayMode = 52;
                pauseBox.setSize(156, 40);
                pauseBox.setText(Texts.pauseMessage[languageIndex]);
            }
        }
        if (bgmEnabled) {
            if (musicPlayer != null) {
                musicPlayer.pause();
            }
            if (soundPlayer != null) {
                soundPlayer.pause();
            }
            // Outside gameplay, musicState 2 asks updateState to restart the menu track once the
            // overlay closes and the loop resumes.
            if (currentState != 11 && currentState != -5 && !inGameFlag) {
                musicState = 2;
            }
        }
    }

    public final void showNotify() {
        System.out.println("shownotify===");
        // The pause overlay, if one was opened, stays up; only the frame loop resumes.
        paused = false;
    }

    /**
     * The order matters: keys are handled first, by the state that was active when they were
     * pressed; then the state switch happens, then one update, and serviceRepaints forces paint to
     * finish before the frame is timed. A key handler that calls setGameState therefore takes
     * effect in the same frame.
     */
    public final void run() {
        while (running) {
            if (!paused) {
                frameStartTime = System.currentTimeMillis();
                try {
                    processKeys();
                    releaseState();
                    enterState();
                    updateState();
                    repaint();
                    serviceRepaints();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                // Pads the frame to frameDelayMs, measured from frameStartTime, so frames that do
                // more work still keep a steady rate.
                while (System.currentTimeMillis() - frameStartTime <= frameDelayMs) {
                    Thread.yield();
                }
            }
        }
    }

    /**
     * Only records the request; see run() for when it takes effect.
     */
    public static void setGameState(int state) {
        gameState = state;
    }

    /**
     * Runs the init for the newly requested state after resetting the shared cursor, animation and
     * lock fields, so an init may override them (the score table sets selectedIndex to 0, for
     * example). States with no init, such as 15, still become current.
     */
    private void enterState() {
        if (gameState == currentState) {
            return;
        }
        frameCounter = 0;
        selectedIndex = 1;
        menuScroll = 1;
        inputLocked = false;
        System.out.println("frameStateNew = " + gameState);
        switch (gameState) {
            case -9:
                initLogoSplash();
                break;
            case -8:
                initSplash();
                break;
            case -7:
                initExit();
                break;
            case -5:
                startGame();
                break;
            case -4:
                initMainMenu();
                break;
            case -3:
                initLoading();
                break;
            case -2:
                loadLogo();
                break;
            case 2:
                initOptionScreen();
                break;
            case 3:
            case 4:
                initTextPage();
                break;
            case 7:
                initRecord();
                break;
            case 8:
                initPressKey();
                break;
            case 9:
                initSoundPrompt();
                break;
            case 11:
                releaseTitleImage();
                initStageLoad();
                break;
            case 13:
                initNameInput();
                break;
            case 14:
                initPlayerName();
                break;
            case 16:
                initCareer();
                break;
            case 17:
                initFreeMode();
                break;
            case 18:
                initCareerEnd();
                break;
            case 19:
                initRecordMenu();
                break;
            case 20:
                initCareerRanking();
                break;
            case 21:
                initSongSelect();
                break;
            case 22:
                initCareerSelect();
                break;
            case 38:
                initLanguage();
                break;
            case 42:
                initResults();
                break;
            case 53:
                initPurchaseDetail();
                break;
            case 54:
                initPurchase();
                break;
            default:
                break;
        }
        // Saved after the init, so inits still see the old currentState and handlers can return to
        // prevGameState later.
        prevGameState = currentState;
        currentState = gameState;
    }

    /**
     * Advances the frame counter, serves pending music and resume requests, then steps the current
     * state's logic.
     */
    private void updateState() {
        if (frameCounter < 65534) {
            frameCounter++;
        } else {
            frameCounter = 0;
        }
        // While paused behind the overlay, nothing advances except frameCounter.
        if (overlayMode == 52) {
            return;
        }
        // A pending play request is served only when BGM is enabled and the volume is above 0;
        // otherwise musicState stays 2 and is retried each frame.
        if (bgmEnabled && volumeLevel > 0 && musicState == 2) {
            if (inGameFlag) {
                musicPlayer.play(musicArgs[0], musicArgs[1]);
            } else {
                soundPlayer.play(musicArgs[0], musicArgs[1]);
            }
            musicState = 1;
        }
        if (resumePending) {
            if (currentState == -5 && GameScreen.currentScene == 41) {
                gameData.resumePause();
            }
            resumePending = false;
        }
        switch (currentState) {
            case -9:
                updateLogoSplash();
                break;
            case -8:
                updateSplash();
                return;
            case -7:
                updateExit();
                return;
            case -5:
                updateGame();
                return;
            case -4:
                updateMainMenu();
                return;
            case -3:
                updateLoading();
                return;
            case -2:
                tickLogo();
                return;
            case 2:
                updateOptionFocus();
                return;
            case 3:
            case 4:
                // Help and about pages grow their panel to 166x120 over 10 frames.
                growPanel(166, 120, 10, frameCounter);
                return;
            case 7:
                if (!scoreTableShown) {
                    updateRecordLoad();
                    return;
                }
                updateScoreTable();
                return;
            case 9:
                updateSoundPrompt();
                return;
            case 11:
                updateStageLoad();
                return;
            case 13:
                tickInput();
                return;
            case 14:
                updatePlayerName();
                return;
            case 15:
                growPanel(posX, listOffset, 8, frameCounter);
                return;
            case 16:
                updateCareerLoad();
                return;
            case 17:
                updateFreeMode();
                return;
            case 18:
                updateCareerEnd();
                return;
            case 19:
                updateRecordMenu();
                return;
            case 20:
                updateCareerRanking();
                return;
            case 21:
                updateSongSelect();
                return;
            case 22:
                updateCareerSelect();
                return;
            case 42:
                updateResults();
                return;
            case 53:
                updatePurchaseTimer();
                return;
            case 54:
                updatePurchase();
                return;
            default:
                break;
        }
    }

    /**
     * Clears the whole screen to black, then draws the current state. Soft keys and the banner are
     * drawn afterwards, outside the try, so they still appear when a state's paint throws.
     */
    public final void paint(Graphics g) {
        g.setClip(0, 0, 176, 220);
        g.setFont(font);
        g.setColor(0x000000);
        g.fillRect(0, 0, 176, 220);
        // The pause overlay replaces the whole frame, soft keys included.
        if (overlayMode == 52) {
            paintPauseBox(g);
            return;
        }
        try {
            switch (currentState) {
                case -9:
                    paintLogoSplash(g);
                    break;
                case -8:
                    paintSplash(g);
                    break;
                case -7:
                    paintExit(g);
                    break;
                case -5:
                    paintGame(g);
                    break;
                case -4:
                case 7:
                case 8:
                case 14:
                case 17:
                case 19:
                case 22:
                    // These menu states share the title backdrop and then draw their own content
                    // over it.
                    drawBackdrop(g);
                    switch (currentState) {
                        case 8:
                            paintBlinking(g);
                            break;
                        case 7:
                            paintRecord(g);
                            break;
                        case 14:
                            paintPlayerName(g);
                            break;
                        case 17:
                            paintFreeMode(g);
                            break;
                        case 19:
                            paintRecordMenu(g);
                            break;
                        case 22:
                            paintCareerSelect(g);
                            break;
                        default:
                            paintMenuRows(g);
                            break;
                    }
                    break;
                case -3:
                    paintLoading(g);
                    break;
                case -2:
                    paintLogoScreen(g);
                    break;
                case 2:
                    paintOptionScreen(g);
                    break;
                case 3:
                case 4:
                    paintTextPage(g);
                    break;
                case 9:
                    paintSoundPrompt(g);
                    break;
                case 11:
                    paintLoadingBg(g);
                    break;
                case 16:
                    paintCareerScreen(g);
                    break;
                case 18:
                    paintCareerEnd(g);
                    break;
                case 20:
                    paintCareerRanking(g);
                    break;
                case 21:
                    paintSongSelect(g);
                    break;
                case 38:
                    paintLanguage(g);
                    break;
                case 42:
                    paintResults(g);
                    break;
                case 53:
                    paintPurchaseDetail(g);
                    break;
                case 54:
                    paintPurchase(g);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            System.out.println("paint state err:" + currentState);
            e.printStackTrace();
        }
        paintSoftKeys(g);
        drawPrompt(g);
    }

    /**
     * Anchor 17 is HCENTER | TOP, so messageText is centred on x 88 inside the banner.
     */
    private void drawPrompt(Graphics g) {
        if (showMessage || showMessageAlt) {
            g.setClip(0, 145, 176, 30);
            g.setColor(0xFF9600);
            g.fillRect(0, 145, 176, 30);
            g.setColor(0x000000);
            g.drawString(messageText, 88, 150, 17);
        }
    }

    /**
     * Lazy: several inits call it, and it loads only when a release has cleared titleImage.
     */
    private void loadTitleImage() {
        if (titleImage == null) {
            titleImage = imageLoader.loadImage("title0");
        }
    }

    private void releaseTitleImage() {
        titleImage = null;
    }

    /**
     * The title bobs with bobOffsets[frameCounter / 3 % 6]; for example at frame 7 the index is 2
     * and the title sits at y 1.
     */
    private void drawBackdrop(Graphics g) {
        if (logoImage != null) {
            g.drawImage(logoImage, 0, 0, 20);
        }
        if (titleImage != null) {
            g.drawImage(titleImage, 88, bobOffsets[frameCounter / 3 % bobOffsets.length], 17);
        }
    }

    /**
     * Frees the outgoing state's resources before enterState loads the next ones, then requests a
     * GC, so two screens' images are not held at once. States without a case keep their images,
     * which the next menu screen reuses.
     */
    private void releaseState() {
        if (gameState == currentState) {
            return;
        }
        switch (currentState) {
            case -9:
                releaseLogoSplash();
                break;
            case -8:
                releaseSplash();
                break;
            case -7:
                releaseExit();
                break;
            case -5:
                releaseGame();
                break;
            case -3:
                releaseLoading();
                break;
            case -2:
            // The press-key screen shares the logo release, which drops logoImage and titleImage.
            case 8:
                releaseLogo();
                break;
            case 2:
                releaseOption();
                break;
            case 11:
                releaseLoad();
                break;
            case 16:
                releaseCareer();
                break;
            case 17:
                releaseFreeMode();
                break;
            case 20:
                releaseCareerRanking();
                break;
            case 21:
                releaseSongSelect();
                break;
            case 38:
                releaseLanguage();
                break;
            case 42:
                releaseResults();
                break;
            default:
                break;
        }
        System.gc();
    }

    /**
     * Runs on the platform's key thread and only queues work for run(), except for the two
     * immediate cases.
     */
    public final void keyPressed(int keyCode) {
        int action = KeyMapper.mapKey(keyCode);
        lastKeyCode = keyCode;
        // While the overlay is up, presses go straight to its handler; other presses are not
        // queued, so they cannot reach the hidden state.
        if (overlayMode == 52) {
            handleOverlayKey(action);
            return;
        }
        // The press-key screen reacts immediately, without waiting for the next frame.
        if (currentState == 8) {
            handleAnyKey(action);
            return;
        }
        if (keyCount < 5) {
            keyQueue[keyCount][0] = 1;
            keyQueue[keyCount++][1] = action;
        }
    }

    /**
     * Releases are queued without the overlay check, so a release can still reach a state after
     * the overlay closes.
     */
    public final void keyReleased(int keyCode) {
        if (keyCount < 5) {
            keyQueue[keyCount][0] = 2;
            keyQueue[keyCount++][1] = KeyMapper.mapKey(keyCode);
        }
    }

    /**
     * Drains the queued events into the current state's handler in arrival order. Most states look
     * only at presses (type 1) and skip releases; gameplay, the main menu and song select also
     * receive releases.
     */
    private void processKeys() {
        keyIndex = 0;
        switch (currentState) {
            case -7:
                while (keyIndex < keyCount) {
                    if (keyQueue[keyIndex][0] == 1) {
                        handleExitKey(keyQueue[keyIndex++][1]);
                        continue;
                    }
                    keyIndex++;
                }
                break;
            case -5:
                while (keyIndex < keyCount) {
                    if (keyQueue[keyIndex][0] == 1) {
                        gameKeyPressed(keyQueue[keyIndex++][1]);
                        continue;
                    }
                    gameKeyReleased(keyQueue[keyIndex++][1]);
                }
                break;
            case -4:
                while (keyIndex < keyCount) {
                    if (keyQueue[keyIndex][0] == 1) {
                        handleMenuAction(keyQueue[keyIndex++][1]);
                        continue;
                    }
                    handleMenuRelease(keyQueue[keyIndex++][1]);
                }
                break;
            case -3:
                while (keyIndex < keyCount) {
                    if (keyQueue[keyIndex][0] == 1) {
                        loadingKey(keyQueue[keyIndex++][1]);
                        continue;
                    }
                    keyIndex++;
                }
                break;
            case 2:
                while (keyIndex < keyCount) {
                    if (keyQueue[keyIndex][0] == 1) {
                        handleOptionKey(keyQueue[keyIndex++][1]);
                        continue;
                    }
                    keyIndex++;
                }
                break;
            case 3:
            case 4:
                while (keyIndex < keyCount) {
                    if (keyQueue[keyIndex][0] == 1) {
                        handleTextPageKey(keyQueue[keyIndex++][1]);
                        continue;
                    }
                    keyIndex++;
                }
                break;
            case 7:
                while (keyIndex < keyCount) {
                    if (keyQueue[keyIndex][0] == 1) {
                        handleRecordKey(keyQueue[keyIndex++][1]);
                        continue;
                    }
                    keyIndex++;
                }
                break;
            case 9:
                while (keyIndex < keyCount) {
                    if (keyQueue[keyIndex][0] == 1) {
                        handleSoundPromptKey(keyQueue[keyIndex++][1]);
                        continue;
                    }
                    keyIndex++;
                }
                break;
            case 13:
                while (keyIndex < keyCount) {
                    if (keyQueue[keyIndex][0] == 1) {
                        handleNameKey(keyQueue[keyIndex++][1]);
                        continue;
                    }
                    keyIndex++;
                }
                break;
            case 14:
                while (keyIndex < keyCount) {
                    if (keyQueue[keyIndex][0] == 1) {
                        handlePlayerNameKey(keyQueue[keyIndex++][1]);
                        continue;
                    }
                    keyIndex++;
                }
                break;
            case 16:
                while (keyIndex < keyCount) {
                    if (keyQueue[keyIndex][0] == 1) {
                        handleCareerKey(keyQueue[keyIndex++][1]);
                        continue;
                    }
                    keyIndex++;
                }
                break;
            case 17:
                while (keyIndex < keyCount) {
                    if (keyQueue[keyIndex][0] == 1) {
                        handleFreeModeKey(keyQueue[keyIndex++][1]);
                        continue;
                    }
                    keyIndex++;
                }
                break;
            case 18:
                while (keyIndex < keyCount) {
                    if (keyQueue[keyIndex][0] == 1) {
                        handleCareerEndKey(keyQueue[keyIndex++][1]);
                        continue;
                    }
                    keyIndex++;
                }
                break;
            case 19:
                while (keyIndex < keyCount) {
                    if (keyQueue[keyIndex][0] == 1) {
                        handleRecordMenuKey(keyQueue[keyIndex++][1]);
                        continue;
                    }
                    keyIndex++;
                }
                break;
            case 20:
                while (keyIndex < keyCount) {
                    if (keyQueue[keyIndex][0] == 1) {
                        handleCareerRankingKey(keyQueue[keyIndex++][1]);
                        continue;
                    }
                    keyIndex++;
                }
                break;
            case 21:
                while (keyIndex < keyCount) {
                    if (keyQueue[keyIndex][0] == 1) {
                        handleSongSelectKey(keyQueue[keyIndex++][1]);
                        continue;
                    }
                    handleSongSelectRelease(keyQueue[keyIndex++][1]);
                }
                break;
            case 22:
                while (keyIndex < keyCount) {
                    if (keyQueue[keyIndex][0] == 1) {
                        handleCareerSelectKey(keyQueue[keyIndex++][1]);
                        continue;
                    }
                    keyIndex++;
                }
                break;
            case 38:
                while (keyIndex < keyCount) {
                    if (keyQueue[keyIndex][0] == 1) {
                        handleLanguageKey(keyQueue[keyIndex++][1]);
                        continue;
                    }
                    keyIndex++;
                }
                break;
            case 42:
                while (keyIndex < keyCount) {
                    if (keyQueue[keyIndex][0] == 1) {
                        handleResultsKey(keyQueue[keyIndex++][1]);
                        continue;
                    }
                    keyIndex++;
                }
                break;
            case 53:
                while (keyIndex < keyCount) {
                    if (keyQueue[keyIndex][0] == 1) {
                        handlePurchaseDetailKey(keyQueue[keyIndex++][1]);
                        continue;
                    }
                    keyIndex++;
                }
                break;
            case 54:
                while (keyIndex < keyCount) {
                    if (keyQueue[keyIndex][0] == 1) {
                        handlePurchaseKey(keyQueue[keyIndex++][1]);
                        continue;
                    }
                    keyIndex++;
                }
                break;
            default:
                break;
        }
        // The queue is emptied after dispatch, whether or not the state consumed the events.
        keyCount = 0;
    }

    /**
     * State -2 shows the second logo and counts frames before the boot loader starts.
     */
    private void loadLogo() {
        stateTimer = 0;
        if (logoImage != null) {
            logoImage = null;
        }
        logoImage = imageLoader.loadImage("logo1");
    }

    /**
     * stateTimer starts at 0 and is tested before it is incremented, so the switch to -3 fires on
     * the 32nd call, about 1.9 s at 60 ms frames.
     */
    private void tickLogo() {
        if (stateTimer > 30) {
            setGameState(-3);
        }
        stateTimer++;
    }

    private void paintLogoScreen(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 176, 220);
        if (logoImage != null) {
            // Anchor 3 is HCENTER | VCENTER, centring the logo at (88, 110).
            g.drawImage(logoImage, 88, 110, 3);
        }
    }

    private void releaseLogo() {
        logoImage = null;
        titleImage = null;
    }

    /**
     * Sprinkles single random pixels in stacked rows behind the point x. The row widths accumulate
     * into total, so with dir > 0 and widths of 7, row 0 covers x-7..x-1 and row 1 covers
     * x-14..x-8. Each row sits 3 pixels higher and spreads 6 pixels taller than the one before.
     */
    private static void drawSparkles(Graphics g, byte[] widths, byte rows, int count, int x, int dir, int y,
                                     int spread, int[] palette) {
        // A single remaining row is pulled 3 pixels back so it stays just behind the reveal edge.
        if (rows == 1) {
            x -= 3;
        }
        int total = 0;
        for (int row = 0; row < rows; row++) {
            total += widths[row];
            int[] rowPalette;
            // Row 0 uses only the first colour, rows 1 to 3 mix two neighbouring colours, and
            // later rows use the last colour, so the trail fades along its length. The palette
            // needs at least four entries.
            switch (row) {
                case 0:
                    rowPalette = new int[]{palette[0]};
                    break;
                case 1:
                case 2:
                case 3:
                    rowPalette = new int[]{palette[row - 1], palette[row]};
                    break;
                default:
                    rowPalette = new int[]{palette[3]};
                    break;
            }
            int left;
            if (dir > 0) {
                left = x - total;
            } else {
                left = x + total - widths[row];
            }
            byte width = widths[row];
            int top = y - row * 3;
            int height = spread + row * 6;
            for (int pixel = 0; pixel < count; pixel++) {
                g.setColor(rowPalette[Utils.randomInt(rowPalette.length)]);
                g.fillRect(left + Utils.randomInt(width), top + Utils.randomInt(height), 1, 1);
            }
        }
    }

    /**
     * Sets up the splash, where the logo is revealed left to right behind a trail of sparkles.
     */
    private void initSplash() {
        logoImage = imageLoader.loadImage("Logosoco");
        if (logoImage == null) {
            gameState = -3;
        }
        fallColors = new int[]{0xFFD4BF, 0xFFAB81, 0xFC7C3C, 0xFF5500};
        fallBars = new byte[]{7, 7, 7, 7, 7, 7, 7, 7, 7, 7};
        fallCount = (byte) fallBars.length;
        fallBase = 30;
        fallX = 0;
        fallStep = 4;
        // Shift binds looser than minus, so this is (176 - width) >> 1, the left edge of the
        // centred logo; fallY likewise centres the logo vertically and adds 32.
        fallStart = 176 - logoImage.getWidth() >> 1;
        fallY = (220 - logoImage.getHeight() >> 1) + 32;
        fallWidth = logoImage.getWidth();
        fallSpacing = 10;
        stateTimer = 0;
    }

    /**
     * Moves the reveal edge right with an accelerating step, thinning the sparkle trail as it
     * goes, then holds for 17 frames before the loader starts.
     */
    private void updateSplash() {
        if (fallX < fallStart + fallWidth) {
            fallX += fallStep;
            // The step grows by one every third frame, up to 8 pixels per frame.
            if (frameCounter % 3 == 0 && fallStep < 8) {
                fallStep++;
            }
            if (fallX > fallStart + fallWidth / fallBars.length) {
                // Each bar width of progress removes one sparkle row and widens the others. With a
                // 100-pixel logo each slice is 10 pixels; at 35 pixels past fallStart, fallCount =
                // 10 - 3 = 7 and each row becomes 7 + 3 * 2 = 13 wide.
                fallCount = (byte) (fallBars.length - (fallX - fallStart) / (fallWidth / fallBars.length));
                for (int idx = 0; idx < fallBars.length; idx++) {
                    fallBars[idx] = (byte) (7 + (10 - fallCount) * 2);
                }
            }
        } else {
            fallCount = 0;
            stateTimer++;
            if (stateTimer > 16) {
                gameState = -3;
            }
        }
    }

    private void paintSplash(Graphics g) {
        if (logoImage == null) {
            return;
        }
        g.setColor(0x000000);
        g.fillRect(0, 0, 176, 220);
        // The clip exposes only the part of the logo left of fallX, which produces the wipe;
        // Math.max stops a negative clip width before the edge reaches the logo.
        g.setClip(fallStart, 220 - logoImage.getHeight() >> 1, Math.max(0, fallX - fallStart), logoImage.getHeight());
        g.drawImage(logoImage, 176 - logoImage.getWidth() >> 1, 220 - logoImage.getHeight() >> 1, 20);
        g.setClip(0, 0, 176, 220);
        drawSparkles(g, fallBars, fallCount, fallBase, fallX + 5, fallStep, fallY, fallSpacing, fallColors);
    }

    private void releaseSplash() {
        fallBars = null;
        fallColors = null;
        logoImage = null;
    }

    /**
     * Prepares the boot loader screen. Resources load one chunk per frame while the intro text
     * shows, so the screen keeps painting between chunks.
     */
    private void initLoading() {
        loaded = false;
        loadStepCount = 7;
        loadStep = 0;
        loadProgress = 0;
        textBox.setSize(168, 110);
        textBox.setText(Texts.introText[languageIndex]);
        pageIndex = 0;
        // Shift binds looser than plus, so the height is (font height + 4) * 2, two padded lines.
        continueBox.setSize(168, font.getHeight() + 4 << 1);
        continueBox.setText(Texts.continueText[languageIndex]);
    }

    private void updateLoading() {
        loadResourcesStep();
        // loadStep goes past 10 on the 11th frame, after every case in loadResourcesStep has run.
        if (loadStep > 10) {
            loaded = true;
            setSoftKey(1);
        }
    }

    /**
     * Once loading finishes, draws the continue text and a progress strip, then the paged intro
     * text with page arrows and a page counter.
     */
    private void paintLoading(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 176, 220);
        g.setFont(font);
        if (loaded) {
            continueBox.paintShadowed(g, 88, 160, 17, 0x0090FF);
            g.setColor(0xFFFFFF);
            g.drawRect(0, 160 + continueBox.getTextHeight() + 2, 176, 8);
            for (int idx = 0; idx < loadProgress; idx++) {
                // Gives a shaded gradient that repeats every 64 columns: column 0 is 192, column
                // 32 is 64 and column 63 is 188.
                int shade = 64 + (Math.abs(32 - (idx & 0x3f)) << 2);
                g.setColor(shade, shade, shade);
                g.fillRect(idx, 160 + continueBox.getTextHeight() + 4, 1, 5);
            }
        }
        textBox.paintLines(g, 88, 10, 17, pageIndex, true);
        if (loaded && textBox.getPageCount() > 1) {
            int lineY = 10 + textBox.height + 4;
            drawArrow(g, 48, lineY, 0);
            drawArrow(g, 118, lineY, 1);
            g.setClip(0, 0, 176, 220);
            g.setColor(0xFFFFFF);
            g.drawString((pageIndex + 1) + "/" + textBox.getPageCount(), 88, lineY, 17);
        }
    }

    private void releaseLoading() {
        textBox.clear();
    }

    /**
     * Keys are ignored until loading finishes; after that they page the intro text, and key 7
     * moves to the sound prompt.
     */
    private void loadingKey(int key) {
        if (!loaded) {
            return;
        }
        switch (key) {
            case 4:
            case 14:
                if (pageIndex > 0) {
                    pageIndex--;
                    return;
                }
                break;
            case 6:
            case 16:
                if (pageIndex < textBox.getPageCount() - 1) {
                    pageIndex++;
                }
                break;
            case 7:
                setGameState(9);
                return;
            default:
                break;
        }
    }

    private void advanceLoad() {
        loadStep++;
        // Integer progress in pixels; at step 3 it is 3 * 148 / 7 = 63.
        loadProgress = loadStep * 148 / loadStepCount;
    }

    /**
     * Each call advances one step and loads that step's chunk. Step 1 must come first because
     * later steps use gameData, and step 2 creates menuLib before steps 3 to 9 feed it.
     */
    private void loadResourcesStep() {
        advanceLoad();
        // menuLib receives one loadResources call per frame from step 3 to step 9, independent of
        // the switch below.
        if (loadStep > 2 && loadStep <= 9) {
            menuLib.loadResources(1, SoundIds.menuSpriteIds);
        }
        try {
            switch (loadStep) {
                case 1:
                    gameData = new GameScreen(this);
                    readRecord(1);
                    // Record 6 decides whether the continue entry appears in the main menu.
                    if (!readRecord(6)) {
                        careerSaved = false;
                    } else {
                        careerSaved = true;
                    }
                    // A missing ranking record is created from the in-memory defaults.
                    if (!readRecord(2)) {
                        saveRecord(2);
                    }
                    recordNames = null;
                    recordScores = null;
                    recordNames = new String[3][5];
                    recordScores = new int[3][5];
                    // Defaults are copied into all three tables only when record 3 is absent;
                    // otherwise the reads below overwrite the freshly allocated tables.
                    if (!readRecord(3)) {
                        for (int idx = 0; idx < recordNames.length; idx++) {
                            System.arraycopy(defaultNames[idx], 0, recordNames[idx], 0, 5);
                            System.arraycopy(defaultScores[idx], 0, recordScores[idx], 0, 5);
                        }
                    }
                    // Each table is read from record 3 + idx; a missing record is created from the
                    // current table contents.
                    for (int idx = 0; idx < stageIds.length; idx++) {
                        if (!readRecord(3 + idx)) {
                            saveRecord(3 + idx);
                        }
                    }
                    return;
                case 2:
                    soundPlayer = new Dialog("", 6, 1);
                    menuLib = new SpriteLib();
                    return;
                case 3:
                    // Slot 2 is a language-specific image, which is why releaseMenuImages and
                    // releaseGame drop and reload only that slot.
                    softKeyImages = new Image[3];
                    for (int idx = 0; idx < 3; idx++) {
                        if (idx == 2) {
                            softKeyImages[2] = imageLoader.loadImage("fuhao2" + SoundIds.langSuffix[languageIndex]);
                        } else {
                            softKeyImages[idx] = imageLoader.loadImage("fuhao" + idx);
                        }
                    }
                    return;
                case 4:
                    dialogImages = new Image[3];
                    dialogImages[0] = imageLoader.loadImage("dialog0");
                    dialogImages[1] = imageLoader.loadImage("dialog1");
                    arrowImages = new Image[2];
                    arrowImages[0] = imageLoader.loadImage("arrow0");
                    arrowImages[1] = imageLoader.loadImage("arrow1");
                    return;
                case 5:
                    numberImages = new Image[2];
                    for (int idx = 0; idx < 2; idx++) {
                        numberImages[idx] = imageLoader.loadImage("number" + idx);
                    }
                    return;
                case 7:
                    optionImages = new Image[3];
                    for (int idx = 0; idx < 3; idx++) {
                        optionImages[idx] = imageLoader.loadImage("option" + idx);
                    }
                    return;
                case 8:
                    // Slot 0 is the body, slots 1 to 3 the expressions loaded at step 9, and slots
                    // 4 and 5 the hands, matching drawFace.
                    faceImages = new Image[6];
                    faceImages[0] = imageLoader.loadImage("m1");
                    faceImages[4] = imageLoader.loadImage("hand1");
                    faceImages[5] = imageLoader.loadImage("hand2");
                    return;
                case 9:
                    for (int idx = 1; idx < 4; idx++) {
                        faceImages[idx] = imageLoader.loadImage("face" + idx);
                    }
                    return;
                case 10:
                    // The menu cursors need both menuLib and gameData, so this is the last step.
                    menuSprites = new Sfx[4];
                    for (int idx = 0; idx < 4; idx++) {
                        menuSprites[idx] = new Sfx(menuLib, gameData);
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            System.out.println("LoadResources err : " + loadStep);
            e.printStackTrace();
        }
    }

    /**
     * Prepares state 11, which loads the chosen stage's resources over 21 frames while a progress
     * bar shows.
     */
    private void initStageLoad() {
        // With musicState at 1, no menu track is restarted during the load; step 20 sets 2 to
        // start the stage music.
        musicState = 1;
        musicArgs[0] = 1;
        releaseSoundPlayer();
        clearFlags();
        releaseMenuImages();
        gameReady = false;
        loadingImages = new Image[2];
        loadingImages[0] = imageLoader.loadImage("loading0");
        loadingImages[1] = imageLoader.loadImage("loading1" + SoundIds.langSuffix[languageIndex]);
        titleImage = imageLoader.loadImage("title1");
        loadStep = 0;
        uiIndex = 0;
    }

    private void releaseLoad() {
        titleImage = null;
        loadingImages = null;
        System.gc();
    }

    /**
     * Per frame: stage-specific images first, then the next ui image, then the shared step
     * actions, and finally the step counter advances, even after an exception.
     */
    private void updateStageLoad() {
        try {
            loadScreenImages();
            loadNextImage();
            switch (loadStep) {
                case 1:
                    stageLib = new SpriteLib();
                    // The sprites array is sized from the stage's ui code list, so loadNextImage
                    // can fill one slot per later step.
                    gameData.sprites = new Image[stageUiCodes[stageId - 30].length];
                    break;
                case 16:
                    if (stageId == 32) {
                        gameData.tileImages = new Image[5];
                        for (int idx = 0; idx < 5; idx++) {
                            // Cuts slot 4's image into five 28x40 tiles stacked vertically (y =
                            // idx * 40). For stage 32, slot 4 was loaded at step 6, well before
                            // this step, and the source slot is then dropped.
                            gameData.tileImages[idx] = Image.createImage(gameData.sprites[4], 0, idx * 40, 28, 40, 0);
                        }
                        gameData.sprites[4] = null;
                    }
                    break;
                case 17:
                    loadSound();
                    break;
                case 18:
                    for (int idx = 1; idx < 4; idx++) {
                        faceImages[idx] = null;
                        // During gameplay, face slots 1 to 3 hold images 4 to 6; releaseGame
                        // restores images 1 to 3.
                        faceImages[idx] = imageLoader.loadImage("face" + (idx + 3));
                    }
                    break;
                case 19:
                    barImage = imageLoader.loadImage("bar0");
                    menuImage = imageLoader.loadImage("menu5" + SoundIds.langSuffix[languageIndex]);
                    break;
                case 20:
                    gameReady = true;
                    musicState = 2;
                    setGameState(-5);
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        loadStep++;
    }

    /**
     * Loads ui image number loadStep - 2, so a stage with n codes fills its slots during steps 2
     * to n + 1; stage 30's 15 codes finish at step 16.
     */
    private void loadNextImage() {
        if (loadStep - 2 == uiIndex) {
            if (uiIndex < gameData.sprites.length) {
                byte code = stageUiCodes[stageId - 30][uiIndex];
                String imageName;
                // These six codes have per-language images and get the language suffix.
                if (code != 6 && code != 9 && code != 14 && code != 15 && code != 38 && code != 49) {
                    imageName = "ui" + code;
                } else {
                    imageName = "ui" + code + SoundIds.langSuffix[languageIndex];
                }
                gameData.sprites[uiIndex] = imageLoader.loadImage(imageName);
            }
            uiIndex++;
        }
    }

    /**
     * Loads each stage's own assets on its own step schedule. The sprite library is fed during
     * steps 3 to 9, the stage sprites are built at step 10, and backgrounds, effects, actors and
     * the beat map follow.
     */
    private void loadScreenImages() {
        if (paletteFlip == 1) {
            paletteFlip = 2;
        } else {
            paletteFlip = 1;
        }
        switch (stageId) {
            case 30:
                if (loadStep > 2 && loadStep <= 9) {
                    stageLib.loadResources(3, SoundIds.stage30SpriteIds);
                } else if (loadStep == 10) {
                    stageSprites = new Sfx[8];
                    for (int idx = 0; idx < 8; idx++) {
                        stageSprites[idx] = new Sfx(stageLib, gameData);
                    }
                } else if (loadStep == 16) {
                    gameData.bgImages = new Image[2];
                    gameData.bgImages[0] = imageLoader.loadImage(paletteFlip + "bg0");
                    gameData.bgImages[1] = imageLoader.loadImage("bg01");
                } else if (loadStep == 18) {
                    gameData.actorImages = new Image[2];
                    gameData.actorImages[0] = imageLoader.loadImage("note0");
                } else if (loadStep == 19) {
                    gameData.beatMap = loadDataMap(readIniText(1));
                }
                break;
            case 31:
                if (loadStep > 2 && loadStep <= 9) {
                    stageLib.loadResources(1, SoundIds.stage31SpriteIds);
                } else if (loadStep == 10) {
                    stageSprites = new Sfx[16];
                    for (int idx = 0; idx < 16; idx++) {
                        stageSprites[idx] = new Sfx(stageLib, gameData);
                    }
                } else if (loadStep == 17) {
                    gameData.bgImages = new Image[2];
                    gameData.bgImages[0] = imageLoader.loadImage("bg6");
                } else if (loadStep == 18) {
                    gameData.actorImages = new Image[2];
                    gameData.actorImages[0] = imageLoader.loadImage("note4");
                } else if (loadStep == 19) {
                    gameData.beatMap = loadDataMap(readIniText(1));
                }
                break;
            case 32:
                if (loadStep > 2 && loadStep <= 9) {
                    stageLib.loadResources(1, SoundIds.stage32SpriteIds);
                } else if (loadStep == 10) {
                    stageSprites = new Sfx[8];
                    for (int idx = 0; idx < 8; idx++) {
                        stageSprites[idx] = new Sfx(stageLib, gameData);
                    }
                } else if (loadStep == 15) {
                    gameData.bgImages = new Image[2];
                    gameData.bgImages[0] = imageLoader.loadImage(paletteFlip + "bg7");
                } else if (loadStep == 16) {
                    gameData.actorImages = new Image[2];
                    gameData.actorImages[0] = imageLoader.loadImage("note5");
                } else if (loadStep == 17) {
                    // Stage 32 reads its beat map at step 17 so that assignNotes can run at step
                    // 18, which needs beatMap already in place.
                    gameData.beatMap = loadDataMap(readIniText(1));
                } else if (loadStep == 18) {
                    System.out.println("gameloading concert=============");
                    assignNotes();
                }
                break;
            case 33:
                if (loadStep > 2 && loadStep <= 9) {
                    stageLib.loadResources(17, SoundIds.stage33SpriteIds);
                } else if (loadStep == 10) {
                    stageSprites = new Sfx[8];
                    for (int idx = 0; idx < 8; idx++) {
                        stageSprites[idx] = new Sfx(stageLib, gameData);
                    }
                } else if (loadStep == 16) {
                    gameData.bgImages = new Image[2];
                    gameData.bgImages[0] = imageLoader.loadImage("bg8");
                } else if (loadStep == 17) {
                    gameData.fxImages = new Image[2];
                    gameData.fxImages[0] = imageLoader.loadImage("daoju0");
                    gameData.fxImages[1] = imageLoader.loadImage("daoju1");
                } else if (loadStep == 18) {
                    gameData.actorImages = new Image[2];
                    gameData.actorImages[0] = imageLoader.loadImage("8zhuzi1");
                    gameData.actorImages[1] = imageLoader.loadImage("note6");
                } else if (loadStep == 19) {
                    gameData.beatMap = loadDataMap(readIniText(1));
                }
                break;
            case 34:
                if (loadStep > 2 && loadStep <= 9) {
                    stageLib.loadResources(3, SoundIds.stage34SpriteIds);
                } else if (loadStep == 10) {
                    stageSprites = new Sfx[8];
                    for (int idx = 0; idx < 8; idx++) {
                        stageSprites[idx] = new Sfx(stageLib, gameData);
                    }
                } else if (loadStep == 16) {
                    gameData.bgImages = new Image[2];
                    gameData.bgImages[0] = imageLoader.loadImage("bg9");
                } else if (loadStep == 17) {
                    gameData.fxImages = new Image[2];
                    gameData.fxImages[0] = imageLoader.loadImage("daoju0");
                    gameData.fxImages[1] = imageLoader.loadImage("daoju1");
                } else if (loadStep == 18) {
                    gameData.actorImages = new Image[2];
                    gameData.actorImages[0] = imageLoader.loadImage("note6");
                } else if (loadStep == 19) {
                    gameData.beatMap = loadDataMap(readIniText(1));
                }
                break;
            case 35:
                if (loadStep > 2 && loadStep <= 9) {
                    stageLib.loadResources(3, SoundIds.stage35SpriteIds);
                } else if (loadStep == 10) {
                    stageSprites = new Sfx[8];
                    for (int idx = 0; idx < 8; idx++) {
                        stageSprites[idx] = new Sfx(stageLib, gameData);
                    }
                } else if (loadStep == 16) {
                    gameData.bgImages = new Image[2];
                    gameData.bgImages[0] = imageLoader.loadImage(paletteFlip + "bg1");
                } else if (loadStep == 18) {
                    gameData.actorImages = new Image[2];
                    gameData.actorImages[0] = imageLoader.loadImage("note3");
                } else if (loadStep == 19) {
                    gameData.beatMap = loadDataMap(readIniText(1));
                }
                break;
            case 36:
                if (loadStep > 2 && loadStep <= 9) {
                    stageLib.loadResources(2, SoundIds.stage36SpriteIds);
                } else if (loadStep == 10) {
                    stageSprites = new Sfx[8];
                    for (int idx = 0; idx < 8; idx++) {
                        stageSprites[idx] = new Sfx(stageLib, gameData);
                    }
                } else if (loadStep == 15) {
                    gameData.bgImages = new Image[3];
                    gameData.bgImages[0] = imageLoader.loadImage("bg2");
                } else if (loadStep == 17) {
                    gameData.fxImages = new Image[1];
                    gameData.fxImages[0] = imageLoader.loadImage("daoju2");
                } else if (loadStep == 18) {
                    gameData.actorImages = new Image[3];
                    gameData.actorImages[0] = imageLoader.loadImage("note0");
                    gameData.actorImages[1] = imageLoader.loadImage("note1");
                    gameData.actorImages[2] = imageLoader.loadImage("note2");
                } else if (loadStep == 19) {
                    gameData.beatMap = loadDataMap(readIniText(1));
                }
                break;
            case 37:
                if (loadStep > 2 && loadStep <= 9) {
                    stageLib.loadResources(3, SoundIds.stage37SpriteIds);
                } else if (loadStep == 10) {
                    stageSprites = new Sfx[8];
                    for (int idx = 0; idx < 8; idx++) {
                        stageSprites[idx] = new Sfx(stageLib, gameData);
                    }
                } else if (loadStep == 16) {
                    gameData.bgImages = new Image[2];
                    gameData.bgImages[0] = imageLoader.loadImage("bg5");
                } else if (loadStep == 17) {
                    gameData.fxImages = new Image[3];
                    for (int idx = 0; idx < 3; idx++) {
                        if (idx == 1) {
                            gameData.fxImages[1] = imageLoader.loadImage("daoju3");
                        } else {
                            gameData.fxImages[idx] = imageLoader.loadImage("daoju" + idx);
                        }
                    }
                } else if (loadStep == 18) {
                    gameData.actorImages = new Image[3];
                    gameData.actorImages[0] = imageLoader.loadImage("note0");
                    gameData.actorImages[1] = imageLoader.loadImage("note1");
                    gameData.actorImages[2] = imageLoader.loadImage("note2");
                } else if (loadStep == 19) {
                    gameData.beatMap = loadDataMap(readIniText(1));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Turns beatMap into beatCells rows: [0] a random lane 0..3, [1] the note code and [2] a hold
     * length. It also counts playable notes in beatsCount. A code is used only when it is non-zero
     * and code % 4 <= level + 1. Codes below 5 are single notes, and a run of equal codes of 5 or
     * more becomes one hold whose length grows on its first cell.
     */
    public static void assignNotes() {
        gameData.beatsCount = 0;
        gameData.beatCells = new byte[gameData.beatMap.length][5];
        int holdStart = 0;
        byte prev = 0;
        for (int idx = 0; idx < gameData.beatCells.length; idx++) {
            // A change of code ends any hold in progress. For example, with map 0,6,6,6,2 at level
            // 2, indexes 1 to 3 form a single hold stored at index 1 with length 3, index 4 is a
            // single note, and beatsCount ends at 2.
            if (prev != gameData.beatMap[idx]) {
                holdStart = 0;
            }
            if (gameData.beatMap[idx] != 0 && gameData.beatMap[idx] % 4 <= gameData.level + 1) {
                if (gameData.beatMap[idx] < 5) {
                    gameData.beatsCount++;
                    holdStart = 0;
                    gameData.beatCells[idx][1] = gameData.beatMap[idx];
                } else {
                    if (holdStart == 0) {
                        gameData.beatsCount++;
                        holdStart = idx;
                        gameData.beatCells[idx][1] = gameData.beatMap[idx];
                    }
                    gameData.beatCells[holdStart][2]++;
                }
                if (gameData.beatMap[idx] != 0) {
                    // The remainder of nextInt() lies between -3 and 3, so abs gives a lane from 0
                    // to 3.
                    gameData.beatCells[idx][0] = (byte) Math.abs(random.nextInt() % 4);
                }
            } else {
                holdStart = 0;
            }
            prev = gameData.beatMap[idx];
        }
    }

    /**
     * Replaces musicPlayer with the track for stageIndex and applies the current volume; the
     * actual play waits for musicState 2 in updateState.
     */
    private void loadSound() {
        System.out.println("load game sound ====");
        playMusic(stageIndex);
        applyVolume(volumeLevel);
    }

    private void paintLoadingBg(Graphics g) {
        g.drawImage(logoImage, 0, 0, 0);
        g.drawImage(titleImage, 5, 5, 0);
        paintLoadingBar(g);
    }

    /**
     * Covers the unfinished part of the bar with grey from loadStep * 176 / 20 rightwards; at step
     * 5 the grey starts at x 44. The language label is drawn last, centred.
     */
    private void paintLoadingBar(Graphics g) {
        g.drawImage(loadingImages[0], 0, 201, 0);
        g.setClip(loadStep * 176 / 20, 202, 176 - loadStep * 176 / 20, 17);
        g.setColor(0x858484);
        g.fillRect(0, 202, 176, 17);
        g.setClip(0, 202, 176, 17);
        g.drawImage(loadingImages[1], 88, 201, 17);
    }

    private void paintPauseBox(Graphics g) {
        pauseBox.paintLines(g, 88, 100, 17, 0, true);
    }

    /**
     * Only key 7 closes the overlay. Playback is re-requested if the state before the current one
     * was the stage loader, and resumePending lets updateState resume a paused game scene.
     */
    private void handleOverlayKey(int keyCode) {
        if (keyCode == 7) {
            overlayMode = 0;
            pauseBox.clear();
            if (prevGameState == 11) {
                musicState = 2;
            }
            resumePending = true;
        }
    }

    /**
     * Asks whether to enable sound. The cursor sits under "yes" at x 32; "no" is 70 pixels to the
     * right.
     */
    private void initSoundPrompt() {
        setSoftKey(1);
        logoImage = imageLoader.loadImage("menuprepare");
        loadTitleImage();
        menuTopY = 80;
        menuSpacing = 70;
        spawnSprite(SoundIds.menuSpriteIds[0], 106, 32 + (selectedIndex - 1) * menuSpacing, menuTopY + 50);
    }

    /**
     * Follows the selection horizontally and bobs every two frames.
     */
    private void updateSoundPrompt() {
        placeSprite(0, 32 + (selectedIndex - 1) * menuSpacing,
                menuTopY + 50 + bobOffsets[frameCounter / 2 % bobOffsets.length]);
    }

    private void paintSoundPrompt(Graphics g) {
        drawBackdrop(g);
        drawTiled(g, dialogImages[0], 24, menuTopY, 70, 17);
        TextWrapper.drawColoredText(g, Texts.soundPrompt[languageIndex], 88, menuTopY + 15, 17, 0xFFFFFF);
        TextWrapper.drawColoredText(g, Texts.yesText[languageIndex], 88 - menuSpacing / 2 - 5, menuTopY + 45, 20,
                0xFFFFFF);
        TextWrapper.drawColoredText(g, Texts.noText[languageIndex], 88 + menuSpacing / 2 - 5, menuTopY + 45, 20,
                0xFFFFFF);
        paintSprites(g);
    }

    private void handleSoundPromptKey(int key) {
        switch (key) {
            case 4:
            case 14:
                if (selectedIndex != 1) {
                    selectedIndex = 1;
                    return;
                }
                break;
            case 5:
            case 7:
            case 15:
                // Yes turns BGM on and lifts a zero volume to 4; no mutes. Either way the setting
                // is applied, saved to record 1 and the press-key screen follows.
                if (selectedIndex == 1) {
                    bgmEnabled = true;
                    if (volumeLevel == 0) {
                        volumeLevel = 4;
                    }
                } else {
                    volumeLevel = 0;
                    bgmEnabled = false;
                }
                applyVolume(volumeLevel);
                saveRecord(1);
                setGameState(8);
                break;
            case 6:
            case 16:
                if (selectedIndex != 2) {
                    selectedIndex = 2;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * State 8, the press-key screen: restarts the menu track through musicState and shows a
     * blinking prompt image.
     */
    private void initPressKey() {
        clearFlags();
        listMode = true;
        if (logoImage == null) {
            logoImage = imageLoader.loadImage("menuprepare");
        }
        musicState = 2;
        menuImage = imageLoader.loadImage("menuprepare1" + SoundIds.langSuffix[languageIndex]);
        musicArgs[0] = 0;
        musicArgs[1] = -1;
    }

    private void paintBlinking(Graphics g) {
        // Hidden for frames 0 to 7 of every 24 and shown for the other 16, a two-thirds duty
        // blink.
        if (frameCounter / 8 % 3 != 0) {
            g.drawImage(menuImage, 88, 170, 17);
        }
        if (blinkPhase != 2) {
            blinkPhase++;
            return;
        }
        blinkPhase = 0;
    }

    /**
     * keyPressed routes this state here directly; any mapped key except -100 moves to the main
     * menu.
     */
    private void handleAnyKey(int keyCode) {
        if (keyCode != -100) {
            setGameState(-4);
        }
    }

    /**
     * Starts the sprite in the first idle slot (state 0); when all slots are busy the request is
     * dropped.
     */
    public final void spawnSprite(byte type, int action, int x, int y) {
        for (int idx = 0; idx < menuSprites.length; idx++) {
            if (menuSprites[idx].state == 0) {
                menuSprites[idx].start(type, action, x, y);
                return;
            }
        }
    }

    /**
     * Only cursor slots 0 and 1 can be moved; the other indexes are ignored.
     */
    public final void placeSprite(int index, int x, int y) {
        if (index == 0) {
            menuSprites[0].moveTo(x, y);
            return;
        }
        if (index == 1) {
            menuSprites[1].moveTo(x, y);
        }
    }

    public final void clearSprites() {
        for (int idx = 0; idx < menuSprites.length; idx++) {
            menuSprites[idx].reset();
        }
    }

    /**
     * Each call both advances and draws the active sprites, so calling it more than once per frame
     * also speeds up their animation.
     */
    public final void paintSprites(Graphics g) {
        for (int idx = 0; idx < menuSprites.length; idx++) {
            if (menuSprites[idx].state != 0) {
                menuSprites[idx].update();
                menuSprites[idx].paint(g, 0, 0);
            }
        }
    }

    void initStart() {
        listMode = true;
        panelWidth = 0;
        panelHeight = 0;
    }

    /**
     * Grows the panel linearly while listMode is set. The per-step size is divided first: for
     * 166x120 over 10 steps, step 5 gives 16 * 5 = 80 by 12 * 5 = 60. Past the last step the exact
     * size is set and listMode cleared, which stops further growth.
     */
    public final void growPanel(int width, int height, int steps, int step) {
        if (listMode) {
            if (step <= steps) {
                panelWidth = width / steps * step;
                panelHeight = height / steps * step;
                return;
            }
            listMode = false;
            panelWidth = width;
            panelHeight = height;
        }
    }

    /**
     * Moves negative offsets 35 pixels toward 0 and clamps them there; transitioning clears on the
     * call where the last row is already at 0. An offset of 29 is clamped to 0 on the first call,
     * so the flag clears on the second.
     */
    private void slideInRows() {
        if (transitioning) {
            for (int idx = 0; idx < menuOffsets.length; idx++) {
                if (menuOffsets[idx] < 0) {
                    menuOffsets[idx] += 35;
                }
                if (menuOffsets[idx] == 0) {
                    if (idx == menuOffsets.length - 1) {
                        transitioning = false;
                        slideStep = 0;
                    }
                }
                if (menuOffsets[idx] >= 0) {
                    menuOffsets[idx] = 0;
                }
            }
        }
    }

    /**
     * Builds the main menu: it hides the continue entry when no career is saved, decides whether
     * scrolling is needed, loads the label strips and sends both cursors in from off-screen, at x
     * -20 and x 196.
     */
    private void initMainMenu() {
        clearFlags();
        setSoftKey(1);
        transitioning = true;
        frameCounter = 0;
        slideStep = 0;
        careerDone = false;
        menuWidthHint = 100;
        menuTopY = 85;
        menuSpacing = 22;
        menuItems = Texts.mainMenu[languageIndex];
        visibleItems = 5;
        panelHeight = visibleItems * menuSpacing + 10;
        if (careerSaved) {
            startOffset = 0;
        } else {
            startOffset = 1;
        }
        // Counts only reachable items; with a saved career the continue entry is included.
        menuItemCount = (byte) (menuItems.length - startOffset);
        scrollable = false;
        if (visibleItems < menuItemCount) {
            scrollable = true;
        }
        menuOffsets = new int[visibleItems];
        for (int idx = 0; idx < visibleItems; idx++) {
            menuOffsets[idx] = 29;
        }
        if (logoImage == null) {
            logoImage = imageLoader.loadImage("titleBG");
        }
        loadTitleImage();
        menuImage = null;
        menuImage = imageLoader.loadImage("menu0" + SoundIds.langSuffix[languageIndex]);
        menuSelectImage = imageLoader.loadImage("menu1" + SoundIds.langSuffix[languageIndex]);
        barImage = imageLoader.loadImage("bar0");
        clearSprites();
        spawnSprite(SoundIds.menuSpriteIds[0], 106, slideStart, menuTopY);
        spawnSprite(SoundIds.menuSpriteIds[0], 107, 176 - slideStart, menuTopY);
        musicState = 2;
        musicArgs[0] = 0;
        musicArgs[1] = -1;
    }

    /**
     * Frees the menu images before the stage load; slot 2 of the soft key images is reloaded by
     * releaseGame when the game ends.
     */
    private void releaseMenuImages() {
        titleImage = null;
        menuImage = null;
        menuSelectImage = null;
        barImage = null;
        softKeyImages[2] = null;
    }

    /**
     * First slides both cursors in over seven steps, then keeps them beside the selected row at 85
     * + (selectedIndex - menuScroll) * 22 with a bob. Clearing transitioning here is what unlocks
     * handleMenuAction.
     */
    private void updateMainMenu() {
        if (slideStep < (slideTarget - slideStart) / slideStepSize) {
            slideStep++;
            placeSprite(0, slideStart + slideStep * slideStepSize,
                    menuTopY + bobOffsets[frameCounter % bobOffsets.length]);
            placeSprite(1, 176 - slideStart - slideStep * slideStepSize,
                    menuTopY + bobOffsets[frameCounter % bobOffsets.length]);
            return;
        }
        transitioning = false;
        placeSprite(0, slideTarget, menuTopY + (selectedIndex - menuScroll) * menuSpacing
                + bobOffsets[frameCounter / 3 % bobOffsets.length]);
        placeSprite(1, 176 - slideTarget, menuTopY + (selectedIndex - menuScroll) * menuSpacing
                + bobOffsets[frameCounter / 3 % bobOffsets.length]);
    }

    /**
     * Draws each visible row as a bar with its label cut from a strip of 21-pixel labels. The
     * strip is shifted up by (menuScroll + idx + startOffset - 1) * 21, the absolute item index,
     * so hidden items keep their places. With no saved career, row 0 at scroll 1 shows label 1.
     */
    private void paintMenuRows(Graphics g) {
        for (int idx = 0; idx < visibleItems; idx++) {
            int itemIndex = idx + startOffset;
            if (idx >= menuItemCount) {
                break;
            }
            g.setClip(menuOffsets[idx], menuTopY + idx * menuSpacing, 180, 10);
            g.drawImage(barImage, menuOffsets[idx], menuTopY + idx * menuSpacing, 20);
            // The selected row uses the bar's second half (shifted up 11) nudged 2 pixels right,
            // the highlighted label strip, and the cursors drawn inside the row's clip.
            if (idx == selectedIndex - menuScroll && !transitioning) {
                g.setClip(menuOffsets[idx] + 2, menuTopY + idx * menuSpacing, 180, 10);
                g.drawImage(barImage, menuOffsets[idx] + 2, menuTopY + idx * menuSpacing - 11, 20);
                paintSprites(g);
                g.setClip(0, menuTopY + idx * menuSpacing - 5, 176, 21);
                g.drawImage(menuSelectImage, 88,
                        menuTopY + idx * menuSpacing - 5 - (menuScroll + itemIndex - 1) * 21, 17);
            } else {
                g.setClip(0, menuTopY - 3 + idx * menuSpacing, 176, 21);
                g.drawImage(menuImage, 88,
                        menuTopY - 3 + idx * menuSpacing - (menuScroll + itemIndex - 1) * 21, 17);
            }
        }
        if (scrollable) {
            drawArrow(g, 68, menuTopY + visibleItems * menuSpacing - upArrowShift, 2);
            drawArrow(g, 93, menuTopY + visibleItems * menuSpacing + downArrowShift, 3);
        }
    }

    /**
     * Moving up from the first item wraps to the last and scrolls it to the bottom row: with 7
     * items and 5 rows, menuScroll becomes 3, showing items 3 to 7.
     */
    private void moveMenuUp() {
        blinkPhase = 0;
        if (selectedIndex > 1) {
            selectedIndex--;
        } else {
            selectedIndex = menuItemCount;
            menuScroll = (byte) (menuItemCount - (visibleItems - 1));
        }
        if (selectedIndex < menuScroll) {
            menuScroll = (byte) selectedIndex;
        }
    }

    /**
     * Moving down from the last item wraps to the first and resets the scroll; otherwise the view
     * scrolls one row when the cursor passes the bottom row.
     */
    private void moveMenuDown() {
        blinkPhase = 0;
        if (selectedIndex < menuItemCount) {
            selectedIndex++;
        } else {
            selectedIndex = 1;
            menuScroll = 1;
        }
        if (selectedIndex > menuScroll + (visibleItems - 1)) {
            menuScroll++;
        }
    }

    private void handleMenuAction(int key) {
        if (transitioning) {
            return;
        }
        switch (key) {
            case 2:
            case 12:
                moveMenuUp();
                upArrowShift = 3;
                return;
            case 5:
            case 7:
            case 15:
                // Converts the visible position into an absolute menu choice. Without a saved
                // career, the first visible row (1 + 1 - 1) is choice 1, a new career.
                int menuChoice = selectedIndex + startOffset - 1;
                switch (menuChoice) {
                    case 0:
                        careerDone = true;
                        // Continuing reloads the unlock record before showing the saved career
                        // week.
                        readRecord(8);
                        setGameState(16);
                        return;
                    case 1:
                        // A new career clears level, name, week and score, then starts with name
                        // entry.
                        resetCareer();
                        setGameState(14);
                        return;
                    case 2:
                        setGameState(17);
                        return;
                    case 3:
                        setGameState(19);
                        return;
                    case 4:
                        setGameState(2);
                        return;
                    case 5:
                        setGameState(4);
                        return;
                    case 6:
                        setGameState(3);
                        return;
                    case 7:
                        setGameState(-7);
                        return;
                    default:
                        return;
                }
            case 8:
            case 18:
                moveMenuDown();
                downArrowShift = 3;
                return;
            default:
                break;
        }
    }

    private void handleMenuRelease(int key) {
        if (transitioning) {
            return;
        }
        switch (key) {
            case 2:
            case 12:
                upArrowShift = 0;
                return;
            case 8:
            case 18:
                downArrowShift = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Career level select: lists the three levels, marks locked ones with a badge and loads unlock
     * data from record 8 first.
     */
    private void initCareerSelect() {
        clearFlags();
        setSoftKey(1);
        setSoftKey(2);
        readRecord(8);
        if (logoImage == null) {
            logoImage = imageLoader.loadImage("titleBG");
        }
        loadTitleImage();
        if (barImage == null) {
            barImage = imageLoader.loadImage("bar0");
        }
        levelBadge = imageLoader.loadImage("fuhao3");
        menuItems = Texts.careerLevels[languageIndex];
        menuItemCount = (byte) menuItems.length;
        visibleItems = 3;
        menuTopY = 75;
        menuSpacing = 28;
    }

    private void updateCareerSelect() {
        placeSprite(0, 35, menuTopY + (selectedIndex - 1) * menuSpacing
                + bobOffsets[frameCounter / 3 % bobOffsets.length]);
        placeSprite(1, 141, menuTopY + (selectedIndex - 1) * menuSpacing
                + bobOffsets[frameCounter / 3 % bobOffsets.length]);
    }

    private void paintCareerSelect(Graphics g) {
        g.setColor(0xFFFFFF);
        drawTiled(g, dialogImages[0], 24, menuTopY - 15, 14 + visibleItems * menuSpacing, 17);
        for (int idx = 0; idx < visibleItems; idx++) {
            g.setClip(0, menuTopY + idx * menuSpacing, 176, 10);
            g.drawImage(barImage, 88, menuTopY + idx * menuSpacing, 17);
            if (idx == selectedIndex - 1 && !transitioning) {
                g.setClip(0, menuTopY + idx * menuSpacing, 176, 10);
                g.drawImage(barImage, 88, menuTopY + idx * menuSpacing - 11, 17);
            }
            g.setClip(0, menuTopY + idx * menuSpacing - 4, 176, 20);
            TextWrapper.drawColoredText(g, menuItems[idx], 88, menuTopY + idx * menuSpacing - 4, 17, 0);
            // Levels past unlockCount are drawn with the lock badge.
            if (idx > unlockCount) {
                g.setClip(30, menuTopY + idx * menuSpacing - 9, 21, 23);
                g.drawImage(levelBadge, 30, menuTopY + idx * menuSpacing - 8, 0);
            }
        }
        paintSprites(g);
    }

    private void handleCareerSelectKey(int key) {
        if (transitioning) {
            return;
        }
        switch (key) {
            case 2:
            case 12:
                if (selectedIndex > 1) {
                    selectedIndex--;
                    return;
                }
                // Up from the top wraps to the last reachable row, unlockCount + 1.
                selectedIndex = unlockCount + 1;
                return;
            case 3:
                setGameState(-4);
                break;
            case 5:
            case 7:
                // Only levels flagged in unlockedFlags start a career; others ignore the key.
                if (unlockedFlags[selectedIndex - 1] == 1) {
                    careerLevel = (byte) (selectedIndex - 1);
                    setGameState(16);
                    return;
                }
                break;
            case 8:
            case 18:
                if (selectedIndex < unlockCount + 1) {
                    selectedIndex++;
                    return;
                }
                selectedIndex = 1;
                return;
            default:
                break;
        }
    }

    /**
     * Derives the week's stage from careerWeek. For week 4: mode careerWeekModes[4] = 1, stageId
     * 32, stageIndex 4, and songIndex 4 * 2 + stageOffsets[2] = 8. The difficulty comes from
     * careerPatterns, and progressLevel is reloaded from record 9.
     */
    private void initCareer() {
        clearFlags();
        releaseTitleImage();
        System.out.println("career == " + careerWeek);
        transitioning = true;
        loadStep = 0;
        modeType = SoundIds.careerMode;
        characterChanged = false;
        if (logoImage == null) {
            logoImage = imageLoader.loadImage("titleBG");
        }
        loadingImages = new Image[2];
        loadingImages[0] = imageLoader.loadImage("loading0");
        loadingImages[1] = imageLoader.loadImage("loading1" + SoundIds.langSuffix[languageIndex]);
        setFacePose(0);
        modeIndex = careerWeekModes[careerWeek];
        stageId = stageIds[modeIndex];
        stageIndex = careerSlots[careerWeek];
        songIndex = stageIndex * 2 + stageOffsets[stageId - 30];
        gameData.level = careerPatterns[careerLevel][careerWeek];
        clearSprites();
        spawnSprite(SoundIds.menuSpriteIds[0], 106, 30, 45);
        spawnSprite(SoundIds.menuSpriteIds[0], 107, 146, 45);
        readRecord(9);
    }

    private void releaseCareer() {
        titleImage = null;
        hudImages = null;
        menuImage = null;
        menuSelectImage = null;
        barImage = null;
        levelImages = null;
    }

    private void resetCareer() {
        careerCleared = false;
        careerLevel = 0;
        careerName = "";
        careerWeek = 0;
        careerScore = 0;
    }

    /**
     * Dropping record 6 also turns the continue entry off on the next main menu.
     */
    private void clearCareerRecord() {
        careerSaved = false;
        recordStore.delete(6);
    }

    /**
     * Loads the career screen's assets spread over steps 1 to 20, one group per frame, then runs
     * the face idle timer. The cursors bob throughout.
     */
    private void updateCareerLoad() {
        if (characterChanged) {
            faceImages[0] = null;
            faceImages[0] = imageLoader.loadImage("m" + (characterIndex + 1));
            characterChanged = false;
        }
        switch (loadStep) {
            case 1:
                levelImages = new Image[1];
                levelImages[0] = imageLoader.loadImage("game" + careerWeekModes[careerWeek]);
                break;
            case 3:
                barImage = imageLoader.loadImage("bar1");
                break;
            case 5:
                menuImage = imageLoader.loadImage("menu2" + SoundIds.langSuffix[languageIndex]);
                menuSelectImage = imageLoader.loadImage("menu3");
                break;
            case 7:
                hudImages = new Image[4];
                hudImages[0] = imageLoader.loadImage("ui46" + SoundIds.langSuffix[languageIndex]);
                hudImages[1] = imageLoader.loadImage("number0");
                hudImages[2] = imageLoader.loadImage("ui49" + SoundIds.langSuffix[languageIndex]);
                hudImages[3] = imageLoader.loadImage("ui47" + SoundIds.langSuffix[languageIndex]);
                break;
            case 18:
                textBox.setSize(156, lineHeight * 2 + 4);
                // The intro text depends on language, week and career level.
                textBox.setText(Texts.careerIntro[languageIndex][careerWeek][careerLevel]);
                break;
            case 20:
                // Input opens only at step 20, after every image used by paintCareerScreen exists.
                transitioning = false;
                setSoftKey(1);
                setSoftKey(2);
                break;
            default:
                break;
        }
        if (loadStep < 20) {
            loadStep++;
        } else {
            updateFaceTimer();
        }
        placeSprite(0, 30, 45 + bobOffsets[frameCounter / 3 % bobOffsets.length]);
        placeSprite(1, 146, 45 + bobOffsets[frameCounter / 3 % bobOffsets.length]);
    }

    /**
     * While loading, shows the loading bar; afterwards shows the face, week number, score, mode
     * label, week label and the scrolling intro text.
     */
    private void paintCareerScreen(Graphics g) {
        g.drawImage(logoImage, 0, 0, 0);
        if (transitioning) {
            paintLoadingBar(g);
            return;
        }
        drawFace(g, 96, 69, 1, facePose);
        g.drawImage(levelImages[0], 15, 85, 0);
        g.drawImage(hudImages[0], 5, 0, 0);
        drawNumber(g, hudImages[1], 53, 0, 12, 15, careerWeek + 1, 0);
        // The label image is placed just left of the right-aligned score, so it moves with the
        // score's width.
        g.setClip(176 - font.stringWidth(String.valueOf(careerScore)) - 10, 0, 140, 20);
        g.drawImage(hudImages[2], 176 - font.stringWidth(String.valueOf(careerScore)) - 10, -18, 24);
        g.setClip(0, 0, 176, 20);
        TextWrapper.drawColoredText(g, String.valueOf(careerScore), 171, 0, 24, 0x1097FF);
        g.setClip(0, 64, 176, 27);
        // Mode labels are 27-pixel frames stacked in one strip; week labels are 17-pixel frames.
        g.drawImage(menuImage, 20, 64 - modeIndex * 27, 0);
        g.setClip(0, 20, 176, 20);
        g.drawImage(hudImages[3], 88, 20, 17);
        g.setClip(0, 45, 176, 10);
        g.drawImage(barImage, 88, 45, 17);
        paintSprites(g);
        g.setClip(0, 42, 176, 17);
        g.drawImage(menuSelectImage, 88, 42 - careerWeek * 17, 17);
        drawTiled(g, dialogImages[1], 6, 156, 50, 17);
        textBox.paintLines(g, 83, 161, 17, 0, false);
        if (textBox.getPageCount() > 1) {
            g.setColor(0x000000);
            g.fillRect(163, 161, 3, 40);
            g.setColor(0xFFFFFF);
            // The thumb moves from 0 to 10 pixels as scrollPos goes from 0 to totalLines -
            // visibleLines.
            g.fillRect(163, 161 + textBox.scrollPos * 10 / (textBox.totalLines - textBox.visibleLines), 3, 30);
        }
    }

    /**
     * Draws the body, then an expression frame, then a hand. The frame is
     * faceFrames[pose][frameCounter / 2 % length] + 1; at pose 0 and frame 18 this is entry 9,
     * value 1, so faceImages[2]. hand 0 picks image 5 at offset [2], any other value image 4 at
     * offset [1].
     */
    public final void drawFace(Graphics g, int x, int y, int hand, int pose) {
        y += 8;
        g.setClip(0, 0, 176, 220);
        g.drawImage(faceImages[0], x, y, 0);
        g.drawImage(faceImages[faceFrames[pose][frameCounter / 2 % faceFrames[pose].length] + 1],
                x + faceOffsets[0][0], y + faceOffsets[0][1], 0);
        if (hand == 0) {
            g.drawImage(faceImages[5], x + faceOffsets[2][0], y + faceOffsets[2][1], 0);
            return;
        }
        g.drawImage(faceImages[4], x + faceOffsets[1][0], y + faceOffsets[1][1], 0);
    }

    private void handleCareerKey(int key) {
        if (transitioning) {
            return;
        }
        switch (key) {
            case 2:
            case 12:
                // Scrolling the text also resets the face to pose 0 and restarts its idle timer.
                textBox.scrollUp();
                setFacePose(0);
                return;
            case 3:
                // A career started fresh goes back to level select; a continued or resumed one
                // goes back to the main menu.
                if (!careerDone) {
                    setGameState(22);
                    return;
                }
                setGameState(-4);
                break;
            case 4:
            case 14:
                return;
            case 5:
            case 7:
            case 15:
                setGameState(11);
                return;
            case 6:
            case 16:
                return;
            case 8:
            case 18:
                textBox.scrollDown();
                setFacePose(0);
                return;
            default:
                break;
        }
    }

    /**
     * Option screen: a BGM toggle row and a volume row, with the images of the first two rows
     * localised. The images go into loadingImages, which releaseOption clears.
     */
    private void initOptionScreen() {
        System.out.println("Init  option!");
        musicArgs[0] = 0;
        musicArgs[1] = -1;
        clearFlags();
        setSoftKey(2);
        panelWidth = 170;
        panelHeight = 80;
        menuTopY = 100;
        menuSpacing = 30;
        selectedIndex = 1;
        loadingImages = new Image[5];
        for (int imageIdx = 0; imageIdx < 5; imageIdx++) {
            if (imageIdx != 0 && imageIdx != 1) {
                loadingImages[imageIdx] = imageLoader.loadImage("option" + imageIdx);
            } else {
                loadingImages[imageIdx] = imageLoader.loadImage("option" + imageIdx
                        + SoundIds.langSuffix[languageIndex]);
            }
        }
        clearSprites();
        spawnSprite(SoundIds.menuSpriteIds[0], 106, 60, menuTopY);
        spawnSprite(SoundIds.menuSpriteIds[0], 107, 116, menuTopY);
    }

    private void releaseOption() {
        loadingImages = null;
    }

    private void updateOptionFocus() {
        placeSprite(0, 60, menuTopY + bobOffsets[frameCounter / 3 % bobOffsets.length]
                + (selectedIndex - 1) * menuSpacing);
        placeSprite(1, 116, menuTopY + bobOffsets[frameCounter / 3 % bobOffsets.length]
                + (selectedIndex - 1) * menuSpacing);
    }

    private void paintOptionScreen(Graphics g) {
        if (inGameFlag) {
            g.drawImage(logoImage, 0, 0, 0);
        } else {
            drawBackdrop(g);
        }
        drawTiled(g, dialogImages[0], 24, 65, panelHeight, 17);
        g.setClip(0, 0, 176, 220);
        g.drawImage(loadingImages[0], 88, 70, 17);
        g.setClip(0, 95, 176, 19);
        // The BGM label strip holds two 19-pixel rows; a disabled state shifts it up to show the
        // second row.
        g.drawImage(loadingImages[1], 88, 95 - (bgmEnabled ? 0 : 19), 17);
        paintSprites(g);
    }

    /**
     * Left and right keys change the focused row, toggling BGM on row 1 or stepping the volume
     * 0..5 on row 2. Back applies and saves the settings to record 1 and returns to the previous
     * state, which may be the paused game.
     */
    private void handleOptionKey(int key) {
        if (soundOn) {
            return;
        }
        switch (key) {
            case 3:
                if (bgmEnabled && volumeLevel > 0) {
                    applyVolume(volumeLevel);
                }
                saveRecord(1);
                setGameState(prevGameState);
                return;
            case 4:
            case 14:
                // Outside gameplay, turning BGM off also stops and frees the menu player, and
                // turning it on creates a new one and starts it, since updateState only serves
                // explicit play requests.
                if (selectedIndex == 1) {
                    if (bgmEnabled) {
                        bgmEnabled = false;
                        if (volumeLevel > 0 && !inGameFlag) {
                            soundPlayer.stop();
                            soundPlayer.close();
                            soundPlayer = null;
                            volumeLevel = 0;
                            return;
                        }
                        break;
                    }
                    bgmEnabled = true;
                    volumeLevel = 4;
                    if (volumeLevel > 0) {
                        if (!inGameFlag) {
                            soundPlayer = new Dialog("", 6, 1);
                            soundPlayer.play(0, -1);
                        }
                        applyVolume(volumeLevel);
                        return;
                    }
                    break;
                }
                if (selectedIndex == 2 && volumeLevel > 0) {
                    volumeLevel--;
                    applyVolume(volumeLevel);
                    // Lowering the volume to 0 outside gameplay stops the menu player without
                    // freeing it, so raising it later can call play() again.
                    if (volumeLevel == 0 && !inGameFlag) {
                        soundPlayer.stop();
                        return;
                    }
                }
                break;
            case 6:
            case 16:
                if (selectedIndex == 1) {
                    if (bgmEnabled) {
                        bgmEnabled = false;
                        if (volumeLevel > 0) {
                            if (!inGameFlag) {
                                soundPlayer.stop();
                                soundPlayer = null;
                            }
                            volumeLevel = 0;
                            return;
                        }
                        break;
                    }
                    bgmEnabled = true;
                    volumeLevel = 4;
                    if (volumeLevel > 0) {
                        if (!inGameFlag) {
                            soundPlayer = new Dialog("", 6, 1);
                            soundPlayer.play(0, -1);
                        }
                        applyVolume(volumeLevel);
                        return;
                    }
                    break;
                }
                if (selectedIndex == 2 && volumeLevel < 5) {
                    if (!inGameFlag && volumeLevel == 0 && bgmEnabled) {
                        soundPlayer.play(0, -1);
                    }
                    volumeLevel++;
                    applyVolume(volumeLevel);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Applies the level to whichever players currently exist.
     */
    private static void applyVolume(int level) {
        if (musicPlayer != null) {
            musicPlayer.setVolume(level);
        }
        if (soundPlayer != null) {
            soundPlayer.setVolume(level);
        }
    }

    /**
     * Record menu: career ranking or free-mode tables. The cursors frame the widest label: a
     * 60-pixel label gives menuLeft = (116 >> 1) - 10 = 48, with the cursors at x 48 and 128.
     */
    private void initRecordMenu() {
        clearFlags();
        setSoftKey(1);
        setSoftKey(2);
        menuItems = Texts.recordMenu[languageIndex];
        menuItemCount = (byte) menuItems.length;
        menuTopY = 90;
        menuSpacing = 28;
        barImage = imageLoader.loadImage("bar0");
        loadTitleImage();
        transitioning = true;
        menuOffsets = new int[2];
        menuOffsets[0] = 29;
        menuOffsets[1] = 29;
        clearSprites();
        int maxWidth = 0;
        for (int menuIdx = 0; menuIdx < menuItemCount; menuIdx++) {
            maxWidth = Math.max(maxWidth, font.stringWidth(Texts.recordMenu[languageIndex][menuIdx]));
        }
        menuLeft = (176 - maxWidth >> 1) - 10;
        spawnSprite(SoundIds.menuSpriteIds[0], 106, menuLeft, menuTopY);
        spawnSprite(SoundIds.menuSpriteIds[0], 107, 176 - menuLeft, menuTopY);
        readRecord(2);
    }

    /**
     * The shared slide in updateMainMenu clears transitioning; the cursor positions it sets are
     * then replaced by this menu's own.
     */
    private void updateRecordMenu() {
        updateMainMenu();
        placeSprite(0, menuLeft, menuTopY + (selectedIndex - 1) * menuSpacing
                + bobOffsets[frameCounter / 3 % bobOffsets.length]);
        placeSprite(1, 176 - menuLeft, menuTopY + (selectedIndex - 1) * menuSpacing
                + bobOffsets[frameCounter / 3 % bobOffsets.length]);
    }

    private void paintRecordMenu(Graphics g) {
        drawTiled(g, dialogImages[0], 24, menuTopY - 20, 80, 17);
        g.setColor(0xFFFFFF);
        for (int idx = 0; idx < menuItemCount; idx++) {
            g.setClip(0, menuTopY + idx * menuSpacing, 176, 10);
            g.drawImage(barImage, menuOffsets[idx], menuTopY + idx * menuSpacing, 0);
            if (idx == selectedIndex - 1) {
                g.drawImage(barImage, menuOffsets[idx], menuTopY + idx * menuSpacing - 11, 0);
                paintSprites(g);
            }
            g.setClip(0, menuTopY + idx * menuSpacing - 2, 176, 20);
            TextWrapper.drawColoredText(g, Texts.recordMenu[languageIndex][idx], 88, menuTopY + idx * menuSpacing - 2, 17,
                    0x100A93);
        }
    }

    private void handleRecordMenuKey(int key) {
        switch (key) {
            case 2:
            case 12:
                moveMenuUp();
                return;
            case 3:
                setGameState(-4);
                break;
            case 5:
            case 7:
            case 15:
                // Row 1 opens the career ranking; row 2 opens the free-mode tables through state
                // 7.
                if (selectedIndex == 1) {
                    setGameState(20);
                    return;
                }
                setGameState(7);
                return;
            case 8:
            case 18:
                moveMenuDown();
                return;
            default:
                break;
        }
    }

    /**
     * Career ranking: five rows from playerNames and playerScores, with medals on the top three.
     */
    private void initCareerRanking() {
        clearFlags();
        setSoftKey(2);
        barImage = imageLoader.loadImage("bar1");
        menuImage = imageLoader.loadImage("ui45" + SoundIds.langSuffix[languageIndex]);
        menuSelectImage = imageLoader.loadImage("ui44");
        menuItemCount = 5;
        menuTopY = 60;
        menuSpacing = 24;
        clearSprites();
        spawnSprite(SoundIds.menuSpriteIds[0], 106, 40, menuTopY - 40);
        spawnSprite(SoundIds.menuSpriteIds[0], 107, 136, menuTopY - 40);
    }

    private void releaseCareerRanking() {
        barImage = null;
        menuImage = null;
        menuSelectImage = null;
    }

    private void updateCareerRanking() {
        placeSprite(0, 45, menuTopY - 40 + bobOffsets[frameCounter / 2 % bobOffsets.length]);
        placeSprite(1, 131, menuTopY - 40 + bobOffsets[frameCounter / 2 % bobOffsets.length]);
    }

    private void paintCareerRanking(Graphics g) {
        if (logoImage != null) {
            g.drawImage(logoImage, 0, 0, 20);
        }
        drawTiled(g, dialogImages[1], 6, menuTopY - 20, 5 * menuSpacing + 30, 17);
        paintSprites(g);
        g.setClip(0, menuTopY - 45, 176, 100);
        g.drawImage(menuImage, 88, menuTopY - 45, 17);
        for (int idx = 0; idx < menuItemCount; idx++) {
            g.setClip(0, menuTopY + idx * menuSpacing, 176, 10);
            g.drawImage(barImage, 88, menuTopY + idx * menuSpacing, 17);
            g.setClip(0, menuTopY + idx * menuSpacing - 2, 176, 20);
            TextWrapper.drawColoredText(g, (idx + 1) + " " + playerNames[idx], 30,
                    menuTopY + idx * menuSpacing - 2, 0, 0xFFFFFF);
            TextWrapper.drawColoredText(g, String.valueOf(playerScores[idx]), 161,
                    menuTopY + idx * menuSpacing - 2, 24, 0xFFFFFF);
            if (idx < 3) {
                g.setClip(11, menuTopY + idx * menuSpacing - 3, 15, 16);
                // The medal strip holds 15-pixel frames; row idx shows frame idx.
                g.drawImage(menuSelectImage, 11 - idx * 15, menuTopY + idx * menuSpacing - 3, 0);
            }
        }
    }

    private void handleCareerRankingKey(int keyCode) {
        switch (keyCode) {
            case 3:
                setGameState(19);
                break;
            default:
                break;
        }
    }

    /**
     * State 7 starts with the free-mode carousel, and picking a mode then switches it to the score
     * table in place.
     */
    private void initRecord() {
        scoreTableShown = false;
        initFreeMode();
    }

    private void updateRecordLoad() {
        if (!scoreTableShown) {
            if (barImage == null) {
                barImage = imageLoader.loadImage("bar0");
            }
            updateFreeMode();
            return;
        }
        updateScoreTable();
    }

    private void paintRecord(Graphics g) {
        if (!scoreTableShown) {
            paintFreeMode(g);
            return;
        }
        paintScoreTable(g);
    }

    /**
     * Switches state 7 to the score table of the picked mode. It reloads all three tables, then
     * uses modeIndex (0..2) as the table index in selectedIndex.
     */
    private void initScoreTable() {
        clearFlags();
        setSoftKey(2);
        selectedIndex = 0;
        scoreTableShown = true;
        transitioning = true;
        menuTopY = 95;
        menuSpacing = 20;
        barImage = imageLoader.loadImage("bar1");
        levelBadge = imageLoader.loadImage("level");
        for (int idx = 0; idx < stageIds.length; idx++) {
            readRecord(3 + idx);
        }
        selectedIndex = modeIndex;
    }

    private void updateScoreTable() {
        slideInRows();
    }

    private void paintScoreTable(Graphics g) {
        drawTiled(g, dialogImages[1], 6, menuTopY - 10, 14 + 5 * menuSpacing, 17);
        // Shift binds looser than minus, so the offset is (10 - lineHeight) >> 1; with lineHeight
        // 20 it is -5, centring the text on the 10-pixel bars.
        int offY = 10 - lineHeight >> 1;
        for (int idx = 0; idx < 5; idx++) {
            g.setClip(0, menuTopY + idx * menuSpacing, 176, 10);
            g.drawImage(barImage, 88, menuTopY + idx * menuSpacing, 17);
            g.setClip(0, menuTopY + idx * menuSpacing + offY, 176, 20);
            TextWrapper.drawColoredText(g, String.valueOf(idx + 1), 20, menuTopY + idx * menuSpacing + offY, 0, 0x936708);
            TextWrapper.drawColoredText(g, recordNames[selectedIndex][idx], 32, menuTopY + idx * menuSpacing + offY,
                    0, 0xFFFFFF);
            TextWrapper.drawColoredText(g, String.valueOf(recordScores[selectedIndex][idx]), 161,
                    menuTopY + idx * menuSpacing + offY + 1, 24, 0xFFFFFF);
        }
        g.setClip(10, 15, 94, 101);
        // For the free-mode stages 30, 32 and 35, stageBgCodes gives 0, 1 and 2, which are among
        // the six images updateFreeMode loaded.
        g.drawImage(levelImages[stageBgCodes[stageId - 30]], 10, 15, 20);
    }

    private void handleRecordKey(int key) {
        if (!scoreTableShown) {
            handleFreeModeKey(key);
            return;
        }
        if (transitioning) {
            return;
        }
        switch (key) {
            case 3:
                // Back returns to the carousel and reloads the description for its reset index 1.
                scoreTableShown = false;
                barImage = null;
                selectedIndex = 1;
                setSoftKey(1);
                textBox.setSize(156, lineHeight << 1);
                textBox.setText(Texts.modeDescriptions[languageIndex][selectedIndex]);
                break;
            default:
                break;
        }
    }

    /**
     * State 3 shows the about text. State 4 shows the help text, or during gameplay the current
     * mode's description; the panel grows in from zero size.
     */
    private void initTextPage() {
        clearFlags();
        setSoftKey(2);
        panelWidth = 0;
        panelHeight = 0;
        listMode = true;
        pageIndex = 0;
        textBox.setSize(146, 110);
        if (gameState == 4) {
            if (!inGameFlag) {
                textBox.setText(Texts.helpText[languageIndex]);
                return;
            }
            textBox.setText(Texts.modeDescriptions[languageIndex][modeIndex]);
            return;
        }
        textBox.setText(Texts.aboutText[languageIndex]);
    }

    private void paintTextPage(Graphics g) {
        // Keeps the growing panel centred in a 120-pixel band starting at y 65.
        int boxY = 65 + (120 - panelHeight) / 2;
        int textY = 75;
        if (inGameFlag) {
            g.drawImage(logoImage, 0, 0, 0);
            boxY -= 15;
            textY -= 15;
        } else {
            drawBackdrop(g);
        }
        drawTiled(g, dialogImages[1], 6, boxY, panelHeight, 17);
        textBox.paintLines(g, 15, textY, 0, pageIndex, true);
        if (textBox.getPageCount() > 1) {
            g.setColor(0x000000);
            g.fillRect(166, textY, 3, 100);
            g.setColor(0xFFFFFF);
            // The thumb moves 0 to 35 pixels between the first and the last page.
            g.fillRect(166, textY + pageIndex * 35 / (textBox.getPageCount() - 1), 3, 65);
        }
    }

    private void handleTextPageKey(int key) {
        switch (key) {
            case 2:
            case 12:
                if (pageIndex > 0) {
                    pageIndex--;
                    return;
                }
                break;
            case 3:
                setGameState(prevGameState);
                break;
            case 8:
            case 18:
                if (pageIndex < textBox.getPageCount() - 1) {
                    pageIndex++;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Works out the outcome once on entry. Free mode ranks the score plus maxComboSeen * 50 in the
     * stage's table; career mode adds it to the career total, advances or finishes the career, and
     * may unlock a level and a character.
     */
    private void initResults() {
        clearFlags();
        if (modeType == SoundIds.freeMode) {
            setSoftKey(1);
        } else {
            if (careerWeek < careerLength - 1) {
                setSoftKey(6);
                setSoftKey(7);
            } else {
                setSoftKey(9);
            }
            careerDone = true;
        }
        initStart();
        promptShown = false;
        bonusUnlocked = false;
        nameEntryActive = false;
        transitioning = true;
        scoreDisplay = gameData.score;
        if (modeType == SoundIds.freeMode) {
            int table = 0;
            if (stageId == 30) {
                table = 0;
            } else if (stageId == 32) {
                table = 1;
            } else if (stageId == 35) {
                table = 2;
            }
            if (modeType == SoundIds.freeMode) {
                // Stages 31, 33 and 34 have no table of their own and are ranked in table 0.
                if (stageId != 31 && stageId != 34 && stageId != 33) {
                    insertScore(gameData.score + gameData.maxComboSeen * 50, recordScores[table], recordNames[table]);
                } else {
                    insertScore(gameData.score + gameData.maxComboSeen * 50, recordScores[0], recordNames[0]);
                }
            }
            textBox.setSize(156, 50);
            // rankIndex 1 to 5 produces the rank message with the place filled in; 6 means
            // unranked.
            if (rankIndex <= 5) {
                textBox.setText(Texts.rankMessage[languageIndex][0] + rankIndex
                        + Texts.rankMessage[languageIndex][1]);
            } else {
                textBox.setText(Texts.noRankText[languageIndex]);
            }
        } else {
            addScore(gameData.score + gameData.maxComboSeen * 50);
            // Before the last week the career simply moves one week on and is saved, so continue
            // resumes from the next week.
            if (careerWeek < careerLength - 1) {
                advanceCareer();
                saveCareer();
            } else {
                careerCleared = true;
                insertScore(careerScore, playerScores, playerNames);
                saveRecord(2);
                // Finishing a level unlocks the next one unless this was the highest level or it
                // is already unlocked.
                if (careerLevel != 2 && unlockedFlags[careerLevel + 1] != 1) {
                    promptShown = true;
                    textBox.setSize(116, 40);
                    textBox.setText(Texts.unlockText[languageIndex]);
                    addUnlock();
                    saveRecord(8);
                }
                clearCareerRecord();
            }
            // Reaching the level's threshold raises progressLevel to careerLevel + 2 if it is not
            // already that high, which unlocks one more character.
            if (careerScore >= scoreThresholds[careerLevel]) {
                if (progressLevel <= careerLevel + 1) {
                    progressLevel = (byte) (careerLevel + 2);
                    bonusUnlocked = true;
                    if (!promptShown) {
                        textBox.setSize(116, 40);
                        textBox.setText(Texts.levelUpText[languageIndex]);
                    }
                }
                saveRecord(9);
            }
        }
        if (logoImage == null) {
            logoImage = imageLoader.loadImage("titleBG");
        }
        titleImage = imageLoader.loadImage("title1");
        barImage = imageLoader.loadImage("bar1");
        resultRows = SoundIds.resultRows[stageId - 30];
        menuItemCount = (byte) resultRows.length;
    }

    private void releaseResults() {
        titleImage = null;
        barImage = null;
    }

    /**
     * Counts the displayed score up from the base score by 40 per frame while frameCounter * 40 is
     * below the combo bonus, then snaps to the total. With a bonus of 150, frames 1 to 3 add 40
     * each and frame 4 snaps.
     */
    private void updateResults() {
        int bonus = gameData.maxComboSeen * 50;
        if (nameEntryActive) {
            scoreDisplay = gameData.score + bonus;
            tickInput();
            return;
        }
        // Grows the message panel to 50 pixels high over five frames.
        growPanel(0, 50, 5, frameCounter);
        if (frameCounter * 40 < bonus) {
            scoreDisplay += 40;
            return;
        }
        scoreDisplay = gameData.score + bonus;
    }

    private void paintResults(Graphics g) {
        // Centres the rows in a 115-pixel band below y 35; with 6 rows that is 35 + (7 >> 1) = 38.
        int presetY = 35 + (115 - menuItemCount * 18 >> 1);
        g.drawImage(logoImage, 0, 0, 0);
        g.drawImage(titleImage, 8, -2, 0);
        if (modeType == SoundIds.freeMode) {
            drawTiled(g, dialogImages[1], 6, presetY - 5, 4 + menuItemCount * 18, 17);
        } else {
            drawTiled(g, dialogImages[1], 6, presetY - 5, 4 + (menuItemCount + 1) * 18, 17);
        }
        for (int idx = 0; idx < menuItemCount; idx++) {
            g.setClip(0, presetY + idx * 18, 176, 10);
            g.drawImage(barImage, 88, presetY + idx * 18, 17);
            g.setClip(15, presetY + idx * 18 - 1, 120, 20);
            TextWrapper.drawColoredText(g, Texts.resultLabels[languageIndex][resultRows[idx]], 20, presetY + idx * 18 - 1, 0, 0);
        }
        g.setClip(0, 0, 176, 220);
        switch (stageId) {
            case 30:
                // The hit rate is (good + perfect) * 100 / beatsCount, as an integer percentage.
                TextWrapper.drawColoredText(g, (gameData.goodCount + gameData.perfectCount) * 100 / gameData.beatsCount
                        + "%", 156, presetY - 1, 24, 0xFFFFFF);
                TextWrapper.drawColoredText(g, String.valueOf(gameData.goodCount), 156, presetY - 1 + 18, 24, 0xFFFFFF);
                TextWrapper.drawColoredText(g, String.valueOf(gameData.perfectCount), 156, presetY - 1 + 36, 24,
                        0xFFFFFF);
                TextWrapper.drawColoredText(g, String.valueOf(gameData.missCount), 156, presetY - 1 + 54, 24, 0xFFFFFF);
                TextWrapper.drawColoredText(g, String.valueOf(gameData.maxComboSeen), 156, presetY - 1 + 72, 24,
                        0xFFFFFF);
                TextWrapper.drawColoredText(g, String.valueOf(scoreDisplay), 156, presetY - 1 + 90, 24, 0xFFFFFF);
                break;
            case 31:
                TextWrapper.drawColoredText(g, String.valueOf(gameData.perfectCount), 156, presetY - 1, 24, 0xFFFFFF);
                TextWrapper.drawColoredText(g, String.valueOf(gameData.level), 156, presetY - 1 + 18, 24, 0xFFFFFF);
                TextWrapper.drawColoredText(g, String.valueOf(gameData.maxComboSeen), 156, presetY - 1 + 36, 24,
                        0xFFFFFF);
                TextWrapper.drawColoredText(g, String.valueOf(scoreDisplay), 156, presetY - 1 + 54, 24, 0xFFFFFF);
                break;
            case 32:
                TextWrapper.drawColoredText(g, (gameData.goodCount + gameData.perfectCount) * 100 / gameData.beatsCount
                        + "%", 156, presetY - 1, 24, 0xFFFFFF);
                TextWrapper.drawColoredText(g, String.valueOf(gameData.goodCount), 156, presetY - 1 + 18, 24, 0xFFFFFF);
                TextWrapper.drawColoredText(g, String.valueOf(gameData.perfectCount), 156, presetY - 1 + 36, 24,
                        0xFFFFFF);
                TextWrapper.drawColoredText(g, String.valueOf(gameData.missCount), 156, presetY - 1 + 54, 24, 0xFFFFFF);
                TextWrapper.drawColoredText(g, String.valueOf(gameData.maxComboSeen), 156, presetY - 1 + 72, 24,
                        0xFFFFFF);
                TextWrapper.drawColoredText(g, String.valueOf(scoreDisplay), 156, presetY - 1 + 90, 24, 0xFFFFFF);
                break;
            case 33:
                // Elapsed seconds are shown as minutes'seconds with no padding, so 125 s appears
                // as 2'5.
                TextWrapper.drawColoredText(g, gameData.elapsedSec / 60 + "'" + gameData.elapsedSec % 60, 156,
                        presetY - 1, 24, 0xFFFFFF);
                TextWrapper.drawColoredText(g, String.valueOf(gameData.perfectCount), 156, presetY - 1 + 18, 24,
                        0xFFFFFF);
                TextWrapper.drawColoredText(g, String.valueOf(gameData.maxComboSeen), 156, presetY - 1 + 36, 24,
                        0xFFFFFF);
                TextWrapper.drawColoredText(g, String.valueOf(scoreDisplay), 156, presetY - 1 + 54, 24, 0xFFFFFF);
                break;
            case 34:
                TextWrapper.drawColoredText(g, gameData.elapsedSec / 60 + "'" + gameData.elapsedSec % 60, 156,
                        presetY - 1, 24, 0xFFFFFF);
                TextWrapper.drawColoredText(g, String.valueOf(gameData.maxComboSeen), 156, presetY - 1 + 18, 24,
                        0xFFFFFF);
                TextWrapper.drawColoredText(g, String.valueOf(scoreDisplay), 156, presetY - 1 + 36, 24, 0xFFFFFF);
                break;
            case 35:
                // Stage 35 rebuilds beatsCount as the sum of its three outcomes, and shows hits
                // over that total.
                gameData.beatsCount = gameData.goodCount + gameData.perfectCount + gameData.missCount;
                TextWrapper.drawColoredText(g, (gameData.goodCount + gameData.perfectCount) + "/" + gameData.beatsCount,
                        156, presetY - 1, 24, 0xFFFFFF);
                TextWrapper.drawColoredText(g, String.valueOf(gameData.goodCount), 156, presetY - 1 + 18, 24, 0xFFFFFF);
                TextWrapper.drawColoredText(g, String.valueOf(gameData.perfectCount), 156, presetY - 1 + 36, 24,
                        0xFFFFFF);
                TextWrapper.drawColoredText(g, String.valueOf(gameData.missCount), 156, presetY - 1 + 54, 24, 0xFFFFFF);
                TextWrapper.drawColoredText(g, String.valueOf(gameData.maxComboSeen), 156, presetY - 1 + 72, 24,
                        0xFFFFFF);
                TextWrapper.drawColoredText(g, String.valueOf(scoreDisplay), 156, presetY - 1 + 90, 24, 0xFFFFFF);
                break;
            case 36:
                TextWrapper.drawColoredText(g, String.valueOf(gameData.perfectCount), 156, presetY - 1, 24, 0xFFFFFF);
                TextWrapper.drawColoredText(g, String.valueOf(gameData.wrongCount), 156, presetY - 1 + 18, 24,
                        0xFFFFFF);
                TextWrapper.drawColoredText(g, String.valueOf(gameData.missCount), 156, presetY - 1 + 36, 24, 0xFFFFFF);
                TextWrapper.drawColoredText(g, String.valueOf(gameData.maxComboSeen), 156, presetY - 1 + 54, 24,
                        0xFFFFFF);
                TextWrapper.drawColoredText(g, String.valueOf(scoreDisplay), 156, presetY - 1 + 72, 24, 0xFFFFFF);
                break;
            case 37:
                TextWrapper.drawColoredText(g, (gameData.goodCount + gameData.perfectCount) + "/" + gameData.beatsCount,
                        156, presetY - 1, 24, 0xFFFFFF);
                TextWrapper.drawColoredText(g, String.valueOf(gameData.goodCount), 156, presetY - 1 + 18, 24, 0xFFFFFF);
                TextWrapper.drawColoredText(g, String.valueOf(gameData.perfectCount), 156, presetY - 1 + 36, 24,
                        0xFFFFFF);
                TextWrapper.drawColoredText(g, String.valueOf(gameData.wrongCount), 156, presetY - 1 + 54, 24,
                        0xFFFFFF);
                TextWrapper.drawColoredText(g, String.valueOf(gameData.missCount), 156, presetY - 1 + 72, 24, 0xFFFFFF);
                TextWrapper.drawColoredText(g, String.valueOf(gameData.maxComboSeen), 156, presetY - 1 + 90, 24,
                        0xFFFFFF);
                TextWrapper.drawColoredText(g, String.valueOf(scoreDisplay), 156, presetY - 1 + 108, 24, 0xFFFFFF);
                break;
            default:
                break;
        }
        if (modeType == SoundIds.freeMode) {
            drawTiled(g, dialogImages[1], 6, 150, 38, 17);
            textBox.paintLines(g, 88, 155, 17, 0, false);
        } else {
            // Career mode adds a final row with the running career score.
            g.setClip(0, presetY + menuItemCount * 18, 240, 10);
            g.drawImage(barImage, 88, presetY + menuItemCount * 18, 17);
            g.setClip(0, presetY + menuItemCount * 18 - 1, 176, 20);
            TextWrapper.drawColoredText(g, Texts.resultLabels[languageIndex][14], 20, presetY + menuItemCount * 18 - 1,
                    0, 0xFE3C00);
            TextWrapper.drawColoredText(g, String.valueOf(careerScore), 156, presetY - 1 + 18 * menuItemCount, 24,
                    0xFE3C00);
        }
        if (promptShown) {
            drawTiled(g, dialogImages[0], 24, 100, panelHeight, 17);
            textBox.paintLines(g, 88, 105, 17, 0, false);
        } else if (bonusUnlocked) {
            drawTiled(g, dialogImages[0], 24, 100, panelHeight, 17);
            textBox.paintLines(g, 88, 105, 17, 0, false);
        }
        if (nameEntryActive) {
            paintEntryPanel(g);
        }
    }

    /**
     * While name entry is open, keys edit the name. Once a name exists, confirm writes it into the
     * ranked free-mode row and saves that table. Otherwise confirm works through the unlock and
     * level-up messages, then ranks, restarts or moves on.
     */
    private void handleResultsKey(int key) {
        if (nameEntryActive) {
            handleNameKey(key);
            // careerName is set by handleNameKey's confirm just above, so a non-empty name here
            // means one was entered.
            if (!careerName.equals("") && (key == 5 || key == 7)) {
                int table = 0;
                if (stageId == 30) {
                    table = 0;
                } else if (stageId == 32) {
                    table = 1;
                } else if (stageId == 35) {
                    table = 2;
                }
                if (modeType == SoundIds.freeMode) {
                    recordNames[table][rankIndex - 1] = careerName;
                }
                saveRecord(3 + table);
                setGameState(17);
            }
            return;
        }
        switch (key) {
            case 5:
            case 7:
            case 15:
                if (promptShown) {
                    promptShown = false;
                    if (bonusUnlocked) {
                        initStart();
                        textBox.setSize(116, 40);
                        textBox.setText(Texts.levelUpText[languageIndex]);
                    }
                    return;
                }
                if (bonusUnlocked) {
                    bonusUnlocked = false;
                    return;
                }
                if (modeType == SoundIds.freeMode) {
                    // An unranked free-mode score goes straight back to the carousel; a ranked one
                    // opens name entry first.
                    if (rankIndex > 5) {
                        setGameState(17);
                        break;
                    }
                    if (!nameEntryActive) {
                        nameEntryActive = true;
                        initNameInput();
                        break;
                    }
                    setGameState(17);
                    break;
                }
                // Confirm leads to the next week only when the career is unfinished; a finished
                // career waits for back.
                if (!careerCleared) {
                    setGameState(16);
                }
                break;
            default:
                break;
        }
        if (modeType == SoundIds.careerMode && key == 3) {
            setGameState(-4);
        }
    }

    /**
     * Career-end screen: scrollable text, a name field up to 11 characters and a face. listMode
     * false shows this view; back turns on the yes/no confirm view.
     */
    private void initCareerEnd() {
        clearFlags();
        setSoftKey(10);
        setSoftKey(11);
        if (logoImage == null) {
            logoImage = imageLoader.loadImage("titleBG");
        }
        listMode = false;
        panelWidth = 180;
        panelHeight = 150;
        nameInput = "";
        pendingChar = ' ';
        caretPos = 1;
        textBox.setSize(106, 80);
        textBox.setText(Texts.careerEndText[languageIndex][careerLevel][0]
                + Texts.careerEndText[languageIndex][careerLevel][1]);
    }

    private void updateCareerEnd() {
        tickInput();
        updateFaceTimer();
    }

    private void paintCareerEnd(Graphics g) {
        g.drawImage(logoImage, 0, 0, 0);
        if (!listMode) {
            drawTiled(g, dialogImages[0], 24, 80, panelHeight, 17);
            textBox.paintLines(g, 83, 90, 17, 0, false);
            if (textBox.getPageCount() > 1) {
                g.setColor(0x000000);
                g.fillRect(207, 90, 3, 70);
                g.setColor(0xFFFFFF);
                g.fillRect(207, 90 + textBox.scrollPos * 19 / (textBox.totalLines - textBox.visibleLines), 3,
                        50);
            }
            TextWrapper.drawColoredText(g, Texts.nameHint[languageIndex], 88, 175, 17, 0xFFFFFF);
            drawNameField(g, 60, 195);
            drawFace(g, 166, 200, 0, facePose);
            return;
        }
        drawTiled(g, dialogImages[0], 24, 110, 90, 17);
        g.setColor(0xFFFFFF);
        g.drawString(Texts.confirmText[languageIndex], 88, 125, 17);
        g.drawString(Texts.yesText[languageIndex], 70, 165, 0);
        g.drawString(Texts.noText[languageIndex], 155, 165, 0);
        // The arrow sits at x 50 or 135 for yes or no, and wiggles 2 pixels every other frame
        // pair.
        drawArrow(g, 50 + (selectedIndex - 1) * 85 + frameCounter / 2 % 2 * 2, 165, 1);
    }

    private void drawNameField(Graphics g, int x, int y) {
        g.setColor(0xFFFFFF);
        g.fillRect(x, y, 120, 20);
        x += 10;
        g.setFont(font);
        TextWrapper.drawColoredText(g, nameInput, x, y + 1, 20, 0x000000);
        // The caret blinks on inputTimer / 2 and sits after caretPos - 1 characters.
        if (caretPos <= maxNameLength) {
            g.setColor(0x9D9EA0);
            if (inputTimer / 2 % 2 == 0) {
                g.fillRect(x + font.stringWidth(nameInput.substring(0, caretPos - 1)), y + 1, 1, 15);
            }
        }
    }

    private void handleCareerEndKey(int keyCode) {
        switch (keyCode) {
            case 2:
                textBox.scrollUp();
                setFacePose(0);
                return;
            case 3:
                if (!listMode) {
                    clearFlags();
                    setSoftKey(1);
                    listMode = true;
                    selectedIndex = 1;
                }
                break;
            case 4:
                if (listMode) {
                    selectedIndex = 1;
                    return;
                }
                break;
            case 6:
                if (listMode) {
                    selectedIndex = 2;
                    return;
                }
                break;
            case 7:
                return;
            case 8:
                textBox.scrollDown();
                setFacePose(0);
                return;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                // Digit keys 10 to 19 append Texts.digitChars[keyCode - 10] directly, without
                // multi-tap, until the caret passes maxNameLength.
                if (caretPos <= maxNameLength) {
                    nameInput = nameInput + Texts.digitChars[keyCode - 10];
                    caretPos++;
                    return;
                }
                break;
            case 22:
                deleteChar();
                return;
            default:
                break;
        }
    }

    /**
     * On first entry, resets the game scenes so GameScreen goes from scene 0 to 41. Returning from
     * an in-game menu only resets the music arguments, because inGameFlag is still set.
     */
    private void startGame() {
        musicArgs[0] = 0;
        musicArgs[1] = stageMusicLoops[stageId - 30];
        if (inGameFlag) {
            return;
        }
        inGameFlag = true;
        System.out.println("game init =====");
        GameScreen.currentScene = 0;
        GameScreen.nextScene = 41;
    }

    /**
     * Runs the scene switch each frame. gameReady marks the start time once, and updateScene still
     * runs in that same frame because the flag has just been cleared.
     */
    private void updateGame() {
        gameData.enterScene();
        if (gameReady) {
            gameData.markStartTime();
            gameReady = false;
        }
        if (!gameReady) {
            gameData.updateScene();
        }
    }

    private static void paintGame(Graphics g) {
        gameData.paintScene(g);
    }

    /**
     * Leaving gameplay for an in-game page keeps all stage resources. A real exit shuts the game
     * down, frees the stage sprites, restores menu face images 1 to 3 and the localised soft key
     * image, and creates a fresh menu player with a play request.
     */
    private void releaseGame() {
        if (inGameFlag) {
            return;
        }
        if (gameData != null) {
            gameData.shutdown();
        }
        if (stageLib != null) {
            stageLib.release();
            stageLib = null;
        }
        barImage = null;
        menuImage = null;
        for (int idx = 1; idx < 4; idx++) {
            faceImages[idx] = null;
            faceImages[idx] = imageLoader.loadImage("face" + idx);
        }
        softKeyImages[2] = imageLoader.loadImage("fuhao2" + SoundIds.langSuffix[languageIndex]);
        soundPlayer = new Dialog("", 6, 1);
        applyVolume(volumeLevel);
        musicState = 2;
        musicArgs[0] = 0;
        musicArgs[1] = -1;
        System.gc();
    }

    private void releaseSprites() {
        for (int idx = 0; idx < menuSprites.length; idx++) {
            menuSprites[idx].release();
        }
    }

    private static void gameKeyPressed(int keyCode) {
        gameData.keyPressed(keyCode);
    }

    private static void gameKeyReleased(int keyCode) {
        gameData.keyReleased(keyCode);
    }

    /**
     * Resets the entry field: empty text, nothing pending, caret at the start, and a 130x80 panel.
     */
    private void initNameInput() {
        clearFlags();
        setSoftKey(1);
        setSoftKey(2);
        nameInput = "";
        pendingChar = ' ';
        caretPos = 1;
        panelWidth = 130;
        panelHeight = 80;
    }

    /**
     * Commits the pending character once 10 frames pass without a digit key and clears lastKey, so
     * the next press starts a new character instead of cycling.
     */
    private void tickInput() {
        inputTimer++;
        if (inputTimer > 10) {
            commitChar();
            lastKey = 0;
        }
    }

    /**
     * Appends the pending character only when the caret is past the end of the text, and only on
     * field 1; the caret still advances up to the five-character limit.
     */
    private void commitChar() {
        if (pendingChar != ' ' && caretPos <= 5) {
            caretPos++;
            if (selectedIndex == 1 && caretPos > nameInput.length()) {
                nameInput = nameInput + pendingChar;
            }
            pendingChar = ' ';
        }
    }

    private void paintEntryPanel(Graphics g) {
        drawTiled(g, dialogImages[0], 24, 72, panelHeight, 17);
        drawInputLine(g, 40, 95);
        g.setClip(0, 95, 176, 20);
        TextWrapper.drawColoredText(g, Texts.enterNameText[languageIndex], 88, 95, 17, 0xFFFFFF);
    }

    /**
     * Draws the field, then either a blinking caret or the pending character in inverse (white on
     * black) at the caret position; the field row is offset 25 pixels per selectedIndex - 1.
     */
    private void drawInputLine(Graphics g, int x, int y) {
        g.setColor(0xFFFFFF);
        g.fillRect(x + 10, y + 20, 80, lineHeight);
        x += 20;
        g.setFont(font);
        TextWrapper.drawColoredText(g, nameInput, x, y + 19, 20, 0x000000);
        if (caretPos <= 5) {
            if (pendingChar == ' ') {
                g.setColor(0x9D9EA0);
                if (inputTimer / 2 % 2 == 0) {
                    g.setClip(x + font.stringWidth(nameInput.substring(0, caretPos - 1)),
                            y + 18 + (selectedIndex - 1) * 25, 1, 16);
                    g.fillRect(x + font.stringWidth(nameInput.substring(0, caretPos - 1)),
                            y + 18 + (selectedIndex - 1) * 25, 1, 15);
                }
            } else {
                g.setColor(0x000000);
                g.setClip(x + font.stringWidth(nameInput.substring(0, caretPos - 1)),
                        y + 19 + (selectedIndex - 1) * 25, font.stringWidth(String.valueOf(pendingChar)) + 1, 18);
                g.fillRect(x + font.stringWidth(nameInput.substring(0, caretPos - 1)),
                        y + 19 + (selectedIndex - 1) * 25, font.stringWidth(String.valueOf(pendingChar)) + 1, 18);
                TextWrapper.drawColoredText(g, String.valueOf(pendingChar),
                        x + font.stringWidth(nameInput.substring(0, caretPos - 1)),
                        y + 18 + (selectedIndex - 1) * 25 - 4, 20, 0xFFFFFF);
            }
        }
    }

    /**
     * Moves the caret left and removes the character it now sits on. With "abc" and the caret at
     * 4, the caret becomes 3 and the text "ab". If the caret is beyond the text, the pending
     * character and the last character are dropped instead.
     */
    private void deleteChar() {
        if (caretPos > 1) {
            caretPos--;
            if (selectedIndex == 1) {
                if (caretPos <= nameInput.length()) {
                    nameInput = nameInput.substring(0, caretPos - 1) + nameInput.substring(caretPos, nameInput.length());
                } else {
                    pendingChar = ' ';
                    nameInput = nameInput.substring(0, nameInput.length() - 1);
                }
                charTick = 0;
            }
        }
    }

    /**
     * Edits the name in multi-tap style and handles confirm. Back at the start of the field leaves
     * to the main menu; otherwise it deletes.
     */
    private void handleNameKey(int key) {
        switch (key) {
            case 3:
                if (caretPos == 1) {
                    setGameState(-4);
                    return;
                }
                deleteChar();
                break;
            case 4:
                if (caretPos > 1) {
                    caretPos--;
                    return;
                }
                break;
            case 5:
            case 7:
                System.out.println("key tempName : " + nameInput);
                // An empty name is ignored; otherwise the text is copied into careerName and the
                // field is cleared.
                if (!nameInput.equals("")) {
                    careerName = null;
                    careerName = new String(nameInput);
                    nameInput = "";
                    return;
                }
                break;
            case 6:
                // Moving right stops at the end of the text; a pending character is appended there
                // and the caret jumps past it.
                if (caretPos > nameInput.length()) {
                    return;
                }
                if (pendingChar == ' ') {
                    caretPos++;
                }
                if (pendingChar != ' ' && caretPos <= 5 && selectedIndex == 1) {
                    nameInput = nameInput + pendingChar;
                    caretPos = (byte) (nameInput.length() + 1);
                    charTick = 0;
                }
                pendingChar = ' ';
                return;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                // At five characters, only a repeat tap inside the timeout is accepted, so the
                // last character can still cycle but no new one starts.
                if (nameInput.length() >= 5 && (inputTimer > 10 || lastInputKey != key)) {
                    return;
                }
                // A new key starts at its first character; the same key cycles through
                // keyCharSpec's extra count and wraps. Key 12 (first index 2, three extras)
                // pressed five times quickly gives keypadChars 2, 3, 4, 5 and then 2.
                if (lastKey != key) {
                    charTick = 0;
                    lastKey = key;
                } else if (charTick < keyCharSpec[key - 10][1]) {
                    charTick++;
                } else {
                    charTick = 0;
                }
                if (selectedIndex == 1) {
                    // Inside existing text: after a timeout the character is inserted at the
                    // caret, a repeat tap replaces it in place, and a new key advances the caret
                    // and inserts.
                    if (caretPos <= nameInput.length()) {
                        pendingChar = Texts.keypadChars[keyCharSpec[key - 10][0] + charTick];
                        if (inputTimer > 10) {
                            nameInput = nameInput.substring(0, caretPos - 1) + pendingChar
                                    + nameInput.substring(caretPos - 1, nameInput.length());
                        } else if (lastInputKey == key) {
                            nameInput = nameInput.substring(0, caretPos - 1) + pendingChar
                                    + nameInput.substring(caretPos, nameInput.length());
                        } else {
                            caretPos++;
                            nameInput = nameInput.substring(0, caretPos - 1) + pendingChar
                                    + nameInput.substring(caretPos - 1, nameInput.length());
                        }
                    } else {
                        // At the end of the text, a different key first commits the previous
                        // pending character; the new one stays pending until the timeout or the
                        // next key.
                        if (lastInputKey != key) {
                            commitChar();
                        }
                        if (caretPos > 5) {
                            pendingChar = ' ';
                        } else {
                            pendingChar = Texts.keypadChars[keyCharSpec[key - 10][0] + charTick];
                        }
                    }
                }
                // Restarts the commit timeout and remembers the key for repeat detection.
                inputTimer = 0;
                lastInputKey = key;
                return;
            case 22:
                deleteChar();
                return;
            default:
                break;
        }
    }

    /**
     * State 14: the name is asked for before a new career, with intro text, a growing panel and a
     * face.
     */
    private void initPlayerName() {
        inputLocked = false;
        listMode = true;
        panelWidth = 0;
        panelHeight = 0;
        pageIndex = 0;
        setFacePose(0);
        textBox.setSize(154, 110);
        textBox.setText(Texts.nameEntryText[languageIndex]);
        initNameInput();
    }

    /**
     * After 80 idle frames at pose 0 the face switches to pose 1; any setFacePose restarts the
     * count.
     */
    private void updateFaceTimer() {
        if (facePose == 0) {
            if (idleTimer < 80) {
                idleTimer++;
                return;
            }
            setFacePose(1);
        }
    }

    private void setFacePose(int pose) {
        idleTimer = 0;
        facePose = (byte) pose;
    }

    private void updatePlayerName() {
        if (!inputLocked) {
            // Grows the panel to 200 by lineHeight * 5 + 4 over 10 frames while the commit timeout
            // keeps running.
            growPanel(200, lineHeight * 5 + 4, 10, frameCounter);
            tickInput();
        }
        updateFaceTimer();
    }

    private void paintPlayerName(Graphics g) {
        drawBackdrop(g);
        if (!inputLocked) {
            drawTiled(g, dialogImages[0], 24, 50 + (110 - panelHeight) / 2, panelHeight, 17);
            textBox.paintLines(g, 88, 53, 17, pageIndex, true);
            drawInputLine(g, 30, 110);
        } else {
            drawTiled(g, dialogImages[0], 176 - panelWidth >> 1, 50 + (100 - panelHeight) / 2, panelHeight, 17);
            textBox.paintLines(g, 88, 50, 17, 0, true);
        }
        drawFace(g, 111, 142, 0, facePose);
    }

    private void handlePlayerNameKey(int keyCode) {
        if (inputLocked) {
            if (keyCode == 7 || keyCode == 5) {
                setGameState(22);
                System.out.println("name : " + nameInput);
            }
            return;
        }
        // Confirm moves on to career select whether or not handleNameKey stored a name, since it
        // ignores an empty one.
        handleNameKey(keyCode);
        switch (keyCode) {
            case 5:
            case 7:
                setGameState(22);
                break;
            default:
                break;
        }
    }

    /**
     * State 17: the mode carousel. The assets load over 20 frames, then two layers appear and
     * every selection change tweens the images between the three orbit positions.
     */
    private void initFreeMode() {
        clearFlags();
        releaseTitleImage();
        modeType = SoundIds.freeMode;
        selectedIndex = 1;
        loadStep = 0;
        transitioning = true;
        orbitStep = 1;
        orbitCount = 0;
        visibleItems = (byte) ((trackCount + 2) / 2);
        menuItems = Texts.freeModeMenu[languageIndex];
        menuItemCount = (byte) menuItems.length;
        if (logoImage == null) {
            logoImage = imageLoader.loadImage("titleBG");
        }
        loadingImages = new Image[2];
        loadingImages[0] = imageLoader.loadImage("loading0");
        loadingImages[1] = imageLoader.loadImage("loading1" + SoundIds.langSuffix[languageIndex]);
        textBox.setSize(156, font.getHeight() + 4 << 1);
        textBox.setText(Texts.modeDescriptions[languageIndex][selectedIndex]);
        clearSprites();
        spawnSprite(SoundIds.menuSpriteIds[0], 106, 60, 120);
        spawnSprite(SoundIds.menuSpriteIds[0], 107, 136, 120);
    }

    /**
     * Step 0 loads the mode label and allocates six images, steps 1 to 6 load "game0" to "game5",
     * step 10 loads the bar and step 20 opens input. After that, orbitCount grows by one every
     * other frame.
     */
    private void updateFreeMode() {
        switch (loadStep) {
            case 0:
                titleImage = null;
                menuImage = imageLoader.loadImage("menu2" + SoundIds.langSuffix[languageIndex]);
                levelImages = new Image[6];
                break;
            case 10:
                barImage = imageLoader.loadImage("bar0");
                break;
            case 20:
                transitioning = false;
                setSoftKey(1);
                setSoftKey(2);
                break;
            default:
                break;
        }
        if (loadStep > 0 && loadStep < 7) {
            levelImages[loadStep - 1] = imageLoader.loadImage("game" + (loadStep - 1));
        }
        if (loadStep > 20) {
            if (orbitCount < visibleItems && frameCounter % 2 == 0) {
                orbitCount++;
            }
        } else {
            loadStep++;
        }
        // orbitStep counts from 1 to 5 after each move and drives the tween in orbitX and orbitY.
        if (orbitStep < 5) {
            orbitStep++;
        }
        placeSprite(0, 55, 133 + bobOffsets[frameCounter / 3 % bobOffsets.length]);
        placeSprite(1, 121, 133 + bobOffsets[frameCounter / 3 % bobOffsets.length]);
    }

    private void releaseFreeMode() {
        levelImages = null;
        menuImage = null;
        barImage = null;
    }

    /**
     * Starts an image at its neighbour's centre and eases it home, moving by delta / orbitStep.
     * From centre (88, 82) with shift 1 the neighbour is (50, 42): step 1 is at 50, step 2 at 88 -
     * 38 / 2 = 69, and step 5 snaps to 88.
     */
    private int orbitX(int index) {
        int next = (trackCount + index + orbitShift) % trackCount;
        int pos;
        if (orbitStep < 5) {
            pos = orbitCenters[index][0] + (orbitCenters[next][0] - orbitCenters[index][0]) / orbitStep;
        } else {
            pos = orbitCenters[index][0];
        }
        return pos;
    }

    private int orbitY(int index) {
        int next = (trackCount + index + orbitShift) % trackCount;
        int pos;
        if (orbitStep < 5) {
            pos = orbitCenters[index][1] + (orbitCenters[next][1] - orbitCenters[index][1]) / orbitStep;
        } else {
            pos = orbitCenters[index][1];
        }
        return pos;
    }

    /**
     * Layer 0 draws the two side images from levelImages 3 to 5, and layer 1 draws the selected
     * image from 0 to 2 on top. With selectedIndex 0 the right side shows image 4 and the left
     * side image 5.
     */
    private void paintFreeMode(Graphics g) {
        if (transitioning) {
            paintLoadingBar(g);
            return;
        }
        for (int idx = 0; idx < orbitCount; idx++) {
            if (idx == 1) {
                g.drawImage(levelImages[selectedIndex], orbitX(0), orbitY(0), 3);
            } else {
                g.drawImage(levelImages[(selectedIndex + 1) % trackCount + trackCount], orbitX(1), orbitY(1), 3);
                g.drawImage(levelImages[(trackCount + selectedIndex - 1) % trackCount + trackCount], orbitX(trackCount - 1), orbitY(trackCount - 1), 3);
            }
        }
        if (orbitCount >= visibleItems) {
            g.setClip(0, 130, 88, 10);
            g.drawImage(barImage, 35, 130, 0);
            g.setClip(88, 130, 176, 10);
            g.drawImage(barImage, 28, 130, 0);
            paintSprites(g);
            g.setClip(0, 127, 176, 27);
            g.drawImage(menuImage, 88, 127 - selectedIndex * 27, 17);
        }
        drawTiled(g, dialogImages[1], 6, 153, 50, 17);
        // The description appears only after both layers are shown and the tween has settled.
        if (orbitCount == visibleItems && orbitStep == 5) {
            textBox.paintLines(g, 85, 158, 17, 0, false);
            if (textBox.getPageCount() > 1) {
                g.setColor(0x000000);
                g.fillRect(166, 158, 3, 40);
                g.setColor(0xFFFFFF);
                g.fillRect(166, 158 + textBox.scrollPos * 10 / (textBox.totalLines - textBox.visibleLines), 3,
                        30);
            }
        }
    }

    private void handleFreeModeKey(int keyCode) {
        // Keys are accepted only after loading, with both layers shown and the tween finished.
        if (!transitioning && orbitCount >= 2 && orbitStep >= 5) {
            switch (keyCode) {
                case 2:
                case 12:
                    textBox.scrollUp();
                    return;
                case 3:
                    if (currentState == 17) {
                        setGameState(-4);
                        return;
                    }
                    if (currentState == 7) {
                        setGameState(19);
                    }
                    break;
                case 4:
                case 14:
                    // Stepping moves through the three modes with wraparound and restarts the
                    // tween in that direction.
                    if (selectedIndex < 2) {
                        selectedIndex++;
                    } else {
                        selectedIndex = 0;
                    }
                    orbitShift = 1;
                    orbitStep = 1;
                    textBox.setSize(156, lineHeight << 1);
                    textBox.setText(Texts.modeDescriptions[languageIndex][selectedIndex]);
                    return;
                case 5:
                case 7:
                case 15:
                    // The chosen mode sets stageId. State 17 then goes to song select, while state
                    // 7 opens the score table in place.
                    modeIndex = (byte) selectedIndex;
                    switch (selectedIndex) {
                        case 0:
                            stageId = 30;
                            break;
                        case 1:
                            stageId = 32;
                            break;
                        case 2:
                            stageId = 35;
                            break;
                        default:
                            break;
                    }
                    if (currentState == 17) {
                        setGameState(21);
                        return;
                    }
                    initScoreTable();
                    return;
                case 6:
                case 16:
                    if (selectedIndex > 0) {
                        selectedIndex--;
                    } else {
                        selectedIndex = 2;
                    }
                    orbitShift = -1;
                    orbitStep = 1;
                    textBox.setSize(156, lineHeight << 1);
                    textBox.setText(Texts.modeDescriptions[languageIndex][selectedIndex]);
                    return;
                case 8:
                case 18:
                    textBox.scrollDown();
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * State 21: stops the menu music, loads the song list assets, and reloads the mode's score
     * table and progressLevel. The first preview starts on the 8th frame.
     */
    private void initSongSelect() {
        clearFlags();
        setSoftKey(1);
        setSoftKey(2);
        releaseSoundPlayer();
        selectedIndex = 1;
        menuScroll = 1;
        difficultyMode = false;
        menuTopY = 90;
        menuSpacing = 18;
        characterChanged = false;
        menuItemCount = slotCount;
        transitioning = true;
        slideStep = 0;
        levelImages = new Image[2];
        levelImages[0] = imageLoader.loadImage("game" + stageBgCodes[stageId - 30]);
        menuImage = imageLoader.loadImage("menu3");
        menuSelectImage = imageLoader.loadImage("menu4");
        dialogImages[2] = imageLoader.loadImage("dialog2");
        levelBadge = imageLoader.loadImage("fuhao3");
        menuItems = Texts.songNames[languageIndex];
        barImage = imageLoader.loadImage("bar1");
        menuItemCount = slotCount;
        visibleItems = 6;
        clearSprites();
        spawnSprite(SoundIds.menuSpriteIds[0], 106, 25, menuTopY);
        spawnSprite(SoundIds.menuSpriteIds[0], 107, 151, menuTopY);
        int table = 0;
        if (stageId == 30) {
            table = 0;
        } else if (stageId == 32) {
            table = 1;
        } else if (stageId == 35) {
            table = 2;
        }
        readRecord(3 + table);
        readRecord(9);
    }

    /**
     * Stops the player only if it is audible, but always closes and drops it.
     */
    private void releaseSoundPlayer() {
        if (soundPlayer != null) {
            if (volumeLevel > 0) {
                soundPlayer.stop();
            }
            soundPlayer.close();
            soundPlayer = null;
        }
    }

    /**
     * Switches song select into the three-row difficulty list. The song row sets stageIndex and
     * songIndex: stage 30, row 3 gives stageIndex 2 and songIndex 4 + 0 = 4.
     */
    private void initDifficultySelect() {
        menuImage = null;
        barImage = null;
        difficultyMode = true;
        stageIndex = selectedIndex - 1;
        songIndex = stageIndex * 2 + stageOffsets[stageId - 30];
        selectedIndex = 1;
        menuScroll = 1;
        menuItemCount = 3;
        visibleItems = 3;
        slideStep = 0;
        menuTopY = 105;
        menuSpacing = 24;
        barImage = imageLoader.loadImage("option4");
        menuImage = imageLoader.loadImage("level" + SoundIds.langSuffix[languageIndex]);
        menuSelectImage = imageLoader.loadImage("level1" + SoundIds.langSuffix[languageIndex]);
        titleImage = imageLoader.loadImage("ui44");
        menuItems = Texts.difficultyNames[languageIndex];
    }

    /**
     * Reloads the body after a character change. In the song list it counts slideStep up to 15:
     * step 8 swaps in a preview player for the highlighted slot and step 15 clears transitioning.
     * Each move resets the count and so restarts the preview.
     */
    private void updateSongSelect() {
        if (characterChanged) {
            faceImages[0] = null;
            faceImages[0] = imageLoader.loadImage("m" + (characterIndex + 1));
            characterChanged = false;
        }
        if (!difficultyMode) {
            if (slideStep < 15) {
                slideStep++;
                if (slideStep == 8) {
                    musicState = 2;
                    releaseSoundPlayer();
                    soundPlayer = new Dialog("m", selectedIndex - 1, 1);
                    applyVolume(volumeLevel);
                }
            } else {
                transitioning = false;
            }
        }
        if (!difficultyMode) {
            menuLeft = 12;
            placeSprite(0, menuLeft, menuTopY + (selectedIndex - menuScroll) * menuSpacing
                    + bobOffsets[frameCounter / 3 % bobOffsets.length]);
            placeSprite(1, 176 - menuLeft, menuTopY + (selectedIndex - menuScroll) * menuSpacing
                    + bobOffsets[frameCounter / 3 % bobOffsets.length]);
            return;
        }
        menuLeft = 50;
        placeSprite(0, 50, menuTopY + (selectedIndex - menuScroll) * menuSpacing
                + bobOffsets[frameCounter / 3 % bobOffsets.length]);
        placeSprite(1, 126, menuTopY + (selectedIndex - menuScroll) * menuSpacing
                + bobOffsets[frameCounter / 3 % bobOffsets.length]);
    }

    private void releaseSongSelect() {
        titleImage = null;
        barImage = null;
        menuImage = null;
        menuSelectImage = null;
        levelImages = null;
        dialogImages[2] = null;
    }

    /**
     * Draws the stage art, then either the character face or the table's top three scores. The
     * list follows, with labels taken from strips of 17-pixel rows (song list) or 19-pixel rows
     * (difficulties), and the selected label on top.
     */
    private void paintSongSelect(Graphics g) {
        g.drawImage(logoImage, 0, 0, 20);
        g.drawImage(levelImages[0], 5, 10, 20);
        drawTiled(g, dialogImages[2], 77, 10, 70, 0);
        if (difficultyMode) {
            int table = 0;
            if (stageId == 30) {
                table = 0;
            } else if (stageId == 32) {
                table = 1;
            } else if (stageId == 35) {
                table = 2;
            }
            for (int idx = 0; idx < 3; idx++) {
                g.setClip(90, 30 + idx * 15, 16, 20);
                g.drawImage(titleImage, 90 - idx * 15, 30 + idx * 16, 0);
                g.setClip(125, 30 + idx * 16, 100, 20);
                TextWrapper.drawColoredText(g, String.valueOf(recordScores[table][idx]),
                        160 - menuOffsets[idx] < 160 ? 160 : 160 - menuOffsets[idx], 30 + idx * 16, 24, 0xA98F00);
            }
        } else {
            drawFace(g, 96, 5, 1, 1);
        }
        g.setFont(font);
        if (!difficultyMode) {
            drawTiled(g, dialogImages[1], 6, menuTopY - 10, 10 + visibleItems * menuSpacing, 17);
        } else {
            drawTiled(g, dialogImages[0], 24, menuTopY - 10, 14 + visibleItems * menuSpacing, 17);
        }
        int trim;
        if (!difficultyMode) {
            trim = 2;
        } else {
            trim = 0;
        }
        for (int idx = 0; idx < visibleItems; idx++) {
            g.setClip(0, menuTopY + idx * menuSpacing, 176, 10);
            g.drawImage(barImage, 88, menuTopY + idx * menuSpacing, 17);
            if (idx == selectedIndex - menuScroll && !transitioning) {
                g.setClip(0, menuTopY + idx * menuSpacing, 176, 10);
                g.drawImage(barImage, 88, menuTopY + idx * menuSpacing - 10, 17);
            }
            if (idx != selectedIndex - menuScroll || transitioning) {
                g.setClip(0, menuTopY + idx * menuSpacing - 4, 176, 19 - trim);
                g.drawImage(menuSelectImage, 88,
                        menuTopY + idx * menuSpacing - 4 - (menuScroll + idx - 1) * (19 - trim), 17);
            }
        }
        paintSprites(g);
        if (!transitioning) {
            g.setClip(0, menuTopY + (selectedIndex - menuScroll) * menuSpacing - 4, 176, 19 - trim);
            g.drawImage(menuImage, 88, menuTopY + (selectedIndex - menuScroll) * menuSpacing - 4
                    - (selectedIndex - 1) * (19 - trim), 17);
        }
        if (!difficultyMode) {
            drawArrow(g, 70, 204 - upArrowShift, 2);
            drawArrow(g, 93, 204 + downArrowShift, 3);
        }
    }

    /**
     * Up and down move the cursor, and left and right cycle the characters when more than one is
     * unlocked. Confirm opens difficulties for stages 30, 32 and 35 or loads the stage directly;
     * back climbs one level.
     */
    private void handleSongSelectKey(int key) {
        if (transitioning) {
            return;
        }
        switch (key) {
            case 2:
            case 12:
                if (!difficultyMode) {
                    slideStep = 0;
                }
                moveMenuUp();
                upArrowShift = 3;
                return;
            case 3:
                if (difficultyMode) {
                    initSongSelect();
                    return;
                }
                setGameState(17);
                break;
            case 4:
            case 14:
                if (!difficultyMode && progressLevel > 1) {
                    if (characterIndex > 0) {
                        characterIndex--;
                    } else {
                        characterIndex = (byte) (progressLevel - 1);
                    }
                    characterChanged = true;
                    return;
                }
                break;
            case 5:
            case 7:
            case 15:
                if (difficultyMode) {
                    // Difficulty row 1 to 3 sets gameData.level to 0 to 2 before the stage load.
                    gameData.level = selectedIndex - 1;
                    setGameState(11);
                    return;
                }
                if (stageId != 31 && stageId != 34 && stageId != 33) {
                    initDifficultySelect();
                    return;
                }
                setGameState(11);
                return;
            case 6:
            case 16:
                if (!difficultyMode && progressLevel > 1) {
                    if (characterIndex < progressLevel - 1) {
                        characterIndex++;
                    } else {
                        characterIndex = 0;
                    }
                    characterChanged = true;
                    return;
                }
                break;
            case 8:
            case 18:
                if (!difficultyMode) {
                    slideStep = 0;
                }
                moveMenuDown();
                downArrowShift = 3;
                return;
            default:
                break;
        }
    }

    private void handleSongSelectRelease(int key) {
        if (transitioning) {
            return;
        }
        switch (key) {
            case 2:
            case 12:
                upArrowShift = 0;
                return;
            case 8:
            case 18:
                downArrowShift = 0;
                break;
            default:
                break;
        }
    }

    /**
     * stateTimer -1 marks the question view; a yes starts a 30-frame countdown that shows the
     * splash before the app is destroyed.
     */
    private void initExit() {
        stateTimer = -1;
        panelHeight = 70;
        menuTopY = 120;
        menuSpacing = 70;
        clearSprites();
        spawnSprite(SoundIds.menuSpriteIds[0], 106, 88 - menuSpacing / 2 - 20, menuTopY);
        setSoftKey(2);
        splashImage = imageLoader.loadImage("logo2");
    }

    /**
     * Releases the menu sprites and, when no game is in progress, shuts down gameData.
     */
    private void releaseAll() {
        releaseSprites();
        if (!inGameFlag && gameData != null) {
            gameData.shutdown();
            gameData = null;
        }
    }

    /**
     * Stops both players and ends the frame loop; run() returns after the current frame.
     */
    private void shutdown() {
        if (soundPlayer != null) {
            soundPlayer.stop();
        }
        if (musicPlayer != null) {
            musicPlayer.stop();
        }
        running = false;
        paused = true;
    }

    /**
     * Keeps the cursor under yes or no, 70 pixels apart, and counts down once confirmed; at 0 it
     * releases everything and destroys the app.
     */
    private void updateExit() {
        placeSprite(0, 88 - menuSpacing / 2 - 20 + (selectedIndex - 1) * menuSpacing, menuTopY);
        if (stateTimer > 0) {
            stateTimer--;
            if (stateTimer == 0) {
                releaseAll();
                shutdown();
                app.destroyApp(true);
            }
        }
    }

    private void paintExit(Graphics g) {
        if (stateTimer == -1) {
            drawBackdrop(g);
            drawTiled(g, dialogImages[0], 24, menuTopY - 50, panelHeight, 17);
            TextWrapper.drawColoredText(g, Texts.exitPrompt[languageIndex], 88, menuTopY - 40, 17, 0xFFFFFF);
            TextWrapper.drawColoredText(g, Texts.yesText[languageIndex], 88 - menuSpacing / 2 + 8, menuTopY - 5, 17,
                    0xFFFFFF);
            TextWrapper.drawColoredText(g, Texts.noText[languageIndex], 88 + menuSpacing / 2 + 8, menuTopY - 5, 17,
                    0xFFFFFF);
            paintSprites(g);
            return;
        }
        g.setClip(0, 0, 176, 220);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 176, 220);
        g.drawImage(splashImage, 88, 110, 3);
    }

    private void handleExitKey(int keyCode) {
        // The countdown blocks further input.
        if (stateTimer > 0) {
            return;
        }
        switch (keyCode) {
            case 3:
                setGameState(-4);
                break;
            case 4:
            case 14:
                selectedIndex = 1;
                return;
            case 5:
            case 7:
            case 15:
                if (selectedIndex == 1) {
                    clearFlags();
                    stateTimer = 30;
                    textBox.setSize(156, 60);
                    textBox.setText("New music will be refreshed every month! Notice the top music of next month in \u201c3 in 1 bubble beat\u201d!");
                    return;
                }
                setGameState(-4);
                return;
            case 6:
            case 16:
                selectedIndex = 2;
                return;
            default:
                break;
        }
    }

    private void releaseExit() {
        splashImage = null;
    }

    /**
     * Unlocks the level after the current one; the caller saves record 8.
     */
    private void addUnlock() {
        unlockedFlags[careerLevel + 1] = 1;
        unlockCount++;
    }

    private void advanceCareer() {
        careerWeek++;
    }

    private void addScore(int points) {
        careerScore += points;
    }

    private void saveCareer() {
        careerSaved = true;
        saveRecord(6);
    }

    /**
     * Serialises one record and writes it under id in the same store that readRecord reads.
     * Layouts: 1 volume, BGM and SFX; 2 the five ranking rows as UTF name plus int; 3 to 5 the
     * free-mode tables; 6 level, flag, name, week and score; 7 bonus score; 8 unlock count and
     * three flags; 9 progressLevel.
     */
    private void saveRecord(int id) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(buffer);
        try {
            switch (id) {
                case 1:
                    output.writeByte(volumeLevel);
                    output.writeBoolean(bgmEnabled);
                    output.writeBoolean(sfxEnabled);
                    break;
                case 2:
                    for (int idx = 0; idx < 5; idx++) {
                        output.writeUTF(playerNames[idx]);
                        output.writeInt(playerScores[idx]);
                    }
                    break;
                case 3:
                    for (int idx = 0; idx < recordNames[0].length; idx++) {
                        output.writeUTF(recordNames[0][idx]);
                        output.writeInt(recordScores[0][idx]);
                    }
                    break;
                case 4:
                    for (int idx = 0; idx < recordNames[0].length; idx++) {
                        output.writeUTF(recordNames[1][idx]);
                        output.writeInt(recordScores[1][idx]);
                    }
                    break;
                case 5:
                    for (int idx = 0; idx < recordNames[0].length; idx++) {
                        output.writeUTF(recordNames[2][idx]);
                        output.writeInt(recordScores[2][idx]);
                    }
                    break;
                case 6:
                    System.out.println("save career");
                    output.writeByte(careerLevel);
                    output.writeBoolean(careerSaved);
                    output.writeUTF(careerName);
                    output.writeByte(careerWeek);
                    output.writeInt(careerScore);
                    break;
                case 7:
                    output.writeInt(bonusScore);
                    break;
                case 8:
                    output.writeByte(unlockCount);
                    for (int idx = 0; idx < 3; idx++) {
                        output.writeByte(unlockedFlags[idx]);
                    }
                    break;
                case 9:
                    output.writeByte(progressLevel);
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Written even when serialising threw, so the record then holds only what was written
        // before the exception.
        recordStore.write("dparty2", id, buffer.toByteArray());
    }

    /**
     * Reads a record back with the same field order saveRecord uses. It returns false when the
     * record is missing or reading fails. Ids 7 to 9 also return false after a successful read,
     * and the callers of 8 and 9 do not use the result.
     */
    private boolean readRecord(int id) {
        try {
            byte[] data;
            if ((data = recordStore.read("dparty2", id)) == null) {
                return false;
            }
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
            switch (id) {
                case 1:
                    volumeLevel = input.readByte();
                    bgmEnabled = input.readBoolean();
                    sfxEnabled = input.readBoolean();
                    return true;
                case 2:
                    for (int idx = 0; idx < 5; idx++) {
                        playerNames[idx] = input.readUTF();
                        playerScores[idx] = input.readInt();
                    }
                    return true;
                case 3:
                    for (int idx = 0; idx < recordNames[0].length; idx++) {
                        recordNames[0][idx] = input.readUTF();
                        recordScores[0][idx] = input.readInt();
                    }
                    return true;
                case 4:
                    for (int idx = 0; idx < recordNames[1].length; idx++) {
                        recordNames[1][idx] = input.readUTF();
                        recordScores[1][idx] = input.readInt();
                    }
                    return true;
                case 5:
                    for (int idx = 0; idx < recordNames[0].length; idx++) {
                        recordNames[2][idx] = input.readUTF();
                        recordScores[2][idx] = input.readInt();
                    }
                    return true;
                case 6:
                    careerLevel = input.readByte();
                    careerSaved = input.readBoolean();
                    careerName = input.readUTF();
                    careerWeek = input.readByte();
                    careerScore = input.readInt();
                    break;
                case 7:
                    bonusScore = input.readInt();
                    return false;
                case 8:
                    unlockCount = input.readByte();
                    for (int idx = 0; idx < 3; idx++) {
                        unlockedFlags[idx] = input.readByte();
                        System.out.println(unlockedFlags[idx]);
                    }
                    return false;
                case 9:
                    progressLevel = input.readByte();
                    return false;
                default:
                    return false;
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Maps soft key codes to flags: 1 left, 2 right, 6 and 7 wide, 8, 9, 10 and 11 variants. Codes
     * 4 and 5 do nothing, and any other code sets the middle flag.
     */
    public final void setSoftKey(int keyCode) {
        if (keyCode == 1) {
            softKeyLeft = true;
            return;
        }
        if (keyCode == 2) {
            softKeyRight = true;
            return;
        }
        if (keyCode == 4) {
            return;
        }
        if (keyCode == 5) {
            return;
        }
        if (keyCode == 6) {
            softKeyLeftWide = true;
            return;
        }
        if (keyCode == 7) {
            softKeyRightWide = true;
            return;
        }
        if (keyCode == 8) {
            softKeyLeftUp = true;
            return;
        }
        if (keyCode == 9) {
            softKeyMidUp = true;
            return;
        }
        if (keyCode == 10) {
            softKeyLeftMid = true;
            return;
        }
        if (keyCode == 11) {
            softKeyRightMid = true;
            return;
        }
        softKeyMid = true;
    }

    public final void clearFlags() {
        softKeyLeft = false;
        softKeyRight = false;
        softKeyMid = false;
        softKeyLeftWide = false;
        softKeyRightWide = false;
        softKeyLeftUp = false;
        softKeyMidUp = false;
        softKeyLeftMid = false;
        softKeyRightMid = false;
    }

    /**
     * The left side draws the first set flag in the order plain, middle, wide, up and middle-left;
     * the right side does the same for plain, wide, up and middle-right. The wide and raised
     * variants show different rows of one localised strip by moving it under a fixed clip.
     */
    private void paintSoftKeys(Graphics g) {
        if (overlayMode == 52) {
            return;
        }
        g.setColor(0xFFFFFF);
        if (softKeyLeft) {
            g.setClip(4, 206, 14, 12);
            g.drawImage(softKeyImages[0], 4, 206, 20);
        } else if (softKeyMid) {
            g.setClip(0, 206, 100, 15);
            g.drawImage(softKeyImages[1], 3, 206, 20);
        } else if (softKeyLeftWide) {
            g.setClip(0, 202, SoundIds.softKeyWidths[languageIndex][0], 19);
            // The clip is one language's label width; the strip is shifted left by (124 - width)
            // >> 1, so a 60-pixel label draws the image at x -32.
            g.drawImage(softKeyImages[2], -(124 - SoundIds.softKeyWidths[languageIndex][0] >> 1), 202, 0);
        } else if (softKeyLeftUp) {
            g.setClip(0, 202, 120, 19);
            g.drawImage(softKeyImages[2], 3, 164, 0);
        } else if (softKeyLeftMid) {
            g.setClip(0, 202, 120, 19);
            g.drawImage(softKeyImages[2], 3, 126, 0);
        }
        if (softKeyRight) {
            g.setClip(156, 206, 14, 12);
            g.drawImage(softKeyImages[0], 142, 206, 20);
            return;
        }
        if (softKeyRightWide) {
            g.setClip(176 - SoundIds.softKeyWidths[languageIndex][1], 201 - (wideLayout ? 19 : 0),
                    SoundIds.softKeyWidths[languageIndex][1], 19);
            g.drawImage(softKeyImages[2], 176 + (124 - SoundIds.softKeyWidths[languageIndex][1] >> 1),
                    183 - (wideLayout ? 19 : 0), 24);
            return;
        }
        if (softKeyMidUp) {
            g.setClip(56, 202, 120, 19);
            g.drawImage(softKeyImages[2], 173, 145, 24);
            return;
        }
        if (softKeyRightMid) {
            g.setClip(56, 202, 120, 19);
            g.drawImage(softKeyImages[2], 173, 107, 24);
        }
    }

    /**
     * Directions 0 and 1 show the left and right 10-pixel frames of the horizontal arrow strip; 2
     * and 3 show the up and down 10-pixel frames of the vertical strip.
     */
    private void drawArrow(Graphics g, int x, int y, int dir) {
        if (dir <= 1) {
            g.setClip(x, y, 10, 15);
            g.drawImage(arrowImages[1], x - dir * 10, y, 20);
            return;
        }
        g.setClip(x, y, 17, 10);
        g.drawImage(arrowImages[0], x, y - (dir - 2) * 10, 20);
    }

    /**
     * Builds a vertical frame from three 12-pixel bands of one image: the top band once, the
     * middle band repeated and the bottom band last, with the last middle band cut to the
     * remainder. Height 50 grows to 58, giving bands at 0, 12, 24, 36 (10 pixels) and 46.
     */
    public static void drawTiled(Graphics g, Image sprite, int x, int y, int height, int anchor) {
        int width = sprite.getWidth();
        y -= 4;
        height += 8;
        // Anchor 17 centres the frame horizontally and ignores x; any other anchor uses x - 3.
        if (anchor == 17) {
            x = 176 - width >> 1;
        } else {
            x -= 3;
        }
        int tiles = height / 12;
        int rem;
        if ((rem = height % 12) == 0) {
            rem = 12;
        } else {
            tiles++;
        }
        for (int idx = 0; idx < tiles; idx++) {
            if (idx == 0) {
                g.setClip(x, y, width, 12);
                g.drawImage(sprite, x, y, 0);
            } else if (idx == tiles - 1) {
                g.setClip(x, y + (idx - 1) * 12 + rem, width, 12);
                g.drawImage(sprite, x, y + (idx - 1) * 12 + rem - 24, 0);
            } else if (idx == tiles - 2) {
                g.setClip(x, y + idx * 12, width, rem);
                g.drawImage(sprite, x, y + idx * 12 - 12, 0);
            } else {
                g.setClip(x, y + idx * 12, width, 12);
                g.drawImage(sprite, x, y + idx * 12 - 12, 0);
            }
        }
        // Leaves the clip on the frame's interior, so later draws that set no clip of their own
        // stay inside the frame.
        g.setClip(x + 1, y + 1, width - 2, height - 2);
    }

    /**
     * Finds the first row the score strictly beats, shifts the rows below it down (the fifth falls
     * off) and writes careerName and the score there. Inserting 3500 into 5000, 4000, 3000, 2000,
     * 1000 gives rank 3, and 1000 drops out. Ties rank below existing entries; no place gives
     * rankIndex 6 and false.
     */
    private boolean insertScore(int score, int[] scores, String[] names) {
        int rank = 0;
        for (int idx = 0; idx < 5; idx++) {
            if (score > scores[idx]) {
                rank = idx + 1;
                break;
            }
        }
        if (rank != 0) {
            for (int insertIdx = 4; insertIdx >= rank; insertIdx--) {
                names[insertIdx] = names[insertIdx - 1];
                scores[insertIdx] = scores[insertIdx - 1];
            }
            rankIndex = rank;
            names[rankIndex - 1] = careerName;
            scores[rankIndex - 1] = score;
            return true;
        }
        rankIndex = 6;
        return false;
    }

    /**
     * Closes any previous stage player before creating the one for the given slot, so only one
     * exists at a time.
     */
    private void playMusic(int id) {
        if (musicPlayer != null) {
            musicPlayer.stop();
            musicPlayer.close();
        }
        musicPlayer = new Dialog("m", id, 1);
        musicPlayer.setVolume(volumeLevel);
    }

    /**
     * Draws digits right to left from a horizontal strip of digitW-wide glyphs. Align 0 treats x
     * as the left edge: 305 at x 53 with width 12 becomes a right edge of 89, with 5 drawn at 77,
     * 0 at 65 and 3 at 53. Zero is drawn separately because the loop would draw nothing.
     */
    public static void drawNumber(Graphics g, Image image, int x, int y, int digitW, int digitH, int value,
                                  int align) {
        int length = String.valueOf(value).length();
        if (align == 0) {
            x += length * digitW;
        }
        int power = 1;
        if (value == 0) {
            g.setClip(x - digitW, y, digitW, digitH);
            g.drawImage(image, x - digitW, y, 20);
            return;
        }
        int idx = 0;
        while (value / power > 0) {
            g.setClip(x - (idx + 1) * digitW, y, digitW, digitH);
            g.drawImage(image, x - (idx + 1) * digitW - value / power % 10 * digitW, y, 0);
            power *= 10;
            idx++;
        }
    }

    public final String readIniText(int mode) {
        System.out.println("ini : " + songIndex);
        // Reads the beat data resource for songIndex, using available() as the whole length, and
        // keeps only its non-zero bytes.
        InputStream inStream = getClass().getResourceAsStream("mid" + songIndex + ".ini");
        try {
            byte[] raw = new byte[inStream.available()];
            inStream.read(raw);
            int kept = 0;
            int start = 0;
            // Mode 0 also skips the first four bytes; the stage loader passes mode 1.
            if (mode == 0) {
                start = 4;
            }
            // drop the zero bytes
            for (int idx = start; idx < raw.length; idx++) {
                if (raw[idx] != 0) {
                    raw[kept] = raw[idx];
                    kept++;
                }
            }
            byte[] trimmed = new byte[kept];
            for (int idx = 0; idx < trimmed.length; idx++) {
                trimmed[idx] = raw[idx];
            }
            inStream.close();
            // Decoded with the platform's default encoding; loadDataMap turns each character into
            // a number.
            return new String(trimmed);
        } catch (IOException ex) {
            ex.printStackTrace();
            return "";
        }
    }

    /**
     * Subtracts '0' (48) from each character, so "0312" becomes {0, 3, 1, 2}.
     */
    public static byte[] loadDataMap(String text) {
        byte[] map = new byte[text.length()];
        for (int idx = 0; idx < map.length; idx++) {
            map[idx] = (byte) (text.charAt(idx) - 48);
        }
        return map;
    }

    /**
     * State 54: a one-row or two-row purchase menu, depending on modeSelect, with the cursors
     * entering from x -25 and 201.
     */
    private void initPurchase() {
        clearFlags();
        setSoftKey(1);
        setSoftKey(2);
        scoreSaved = false;
        menuItems = Texts.purchaseMenu;
        menuSpacing = 35;
        menuTopY = 65;
        if (modeSelect == 1) {
            menuItemCount = 1;
        } else if (modeSelect == 2) {
            menuItemCount = 2;
        }
        if (barImage == null) {
            barImage = imageLoader.loadImage("bar0");
        }
        clearSprites();
        spawnSprite(SoundIds.menuSpriteIds[0], 106, -25, menuTopY);
        spawnSprite(SoundIds.menuSpriteIds[0], 107, 201, menuTopY);
    }

    private void updatePurchase() {
        placeSprite(0, 50, menuTopY + 15 + (selectedIndex - 1) * menuSpacing
                + bobOffsets[frameCounter / 3 % bobOffsets.length]);
        placeSprite(1, 126, menuTopY + 15 + (selectedIndex - 1) * menuSpacing
                + bobOffsets[frameCounter / 3 % bobOffsets.length]);
    }

    private void paintPurchase(Graphics g) {
        g.drawImage(logoImage, 0, 0, 0);
        drawTiled(g, dialogImages[0], 0, menuTopY, menuItemCount * menuSpacing + 11, 17);
        int y = menuTopY + 15;
        for (int idx = 0; idx < menuItemCount; idx++) {
            g.setClip(0, y + idx * menuSpacing, 176, 10);
            g.drawImage(barImage, 88, y + idx * menuSpacing, 17);
        }
        paintSprites(g);
        for (int idx = 0; idx < menuItemCount; idx++) {
            g.setClip(0, y - 2 + idx * menuSpacing, 176, 20);
            TextWrapper.drawColoredText(g, menuItems[idx], 88, y - 2 + idx * menuSpacing, 17, 0);
        }
    }

    private void handlePurchaseKey(int key) {
        switch (key) {
            case 2:
            case 12:
                // Up and down wrap between the first row and the last.
                selectedIndex = selectedIndex == 1 ? menuItemCount : selectedIndex - 1;
                return;
            case 3:
                if (modeSelect == 1) {
                    setGameState(-4);
                    return;
                }
                if (modeSelect == 2) {
                    setGameState(21);
                }
                break;
            case 5:
            case 7:
                purchaseType = (byte) selectedIndex;
                setGameState(53);
                return;
            case 8:
            case 18:
                selectedIndex = selectedIndex == menuItemCount ? 1 : selectedIndex + 1;
                return;
            default:
                break;
        }
    }

    /**
     * State 53: on the first visit only, builds a 15-digit string whose first digit is non-zero.
     * It then sets a countdown of 100 frames for type 1 or 80 for type 2 and shows that type's
     * text.
     */
    private void initPurchaseDetail() {
        clearFlags();
        setSoftKey(1);
        setSoftKey(2);
        if (!namesGenerated) {
            for (int idx = 0; idx < nameLength; idx++) {
                String digit;
                if (idx == 0) {
                    digit = String.valueOf(Utils.randomInt(9) + 1);
                } else {
                    digit = String.valueOf(Utils.randomInt(10));
                }
                generatedName = generatedName + digit;
            }
            namesGenerated = true;
        }
        if (barImage == null) {
            barImage = imageLoader.loadImage("bar0");
        }
        if (purchaseType == 1) {
            processTimer = 100;
            processBarWidth = 100;
            Dialog2.prepare();
        } else {
            processTimer = 80;
            processBarWidth = 80;
        }
        processSuccess = false;
        textBox.setSize(136, 160);
        textBox.setText(purchaseTexts[purchaseType - 1]);
        processing = false;
        menuTopY = 20;
        panelHeight = 180;
        pageIndex = 0;
    }

    public static void setCachedId(int id) {
        cachedId = id;
    }

    public static int getCachedId() {
        return cachedId;
    }

    /**
     * After sending, counts down once per frame. At 0, a success applies the purchase: type 1
     * marks every slot cleared, unlocks all three levels and saves record 8; type 2 marks the
     * current slot.
     */
    private void updatePurchaseTimer() {
        if (processing) {
            if (processTimer > 0) {
                processTimer--;
                return;
            }
            if (processTimer <= 0) {
                if (processSuccess) {
                    switch (purchaseType) {
                        case 1:
                            for (int idx = 0; idx < slotCount; idx++) {
                                clearedStages[idx] = true;
                            }
                            unlockCount = 2;
                            for (int idx = 0; idx < 3; idx++) {
                                unlockedFlags[idx] = 1;
                            }
                            saveRecord(8);
                            break;
                        case 2:
                            clearedStages[stageIndex] = true;
                            break;
                        default:
                            break;
                    }
                }
                setSoftKey(1);
                saveRecord(18);
            }
        }
    }

    private void paintPurchaseDetail(Graphics g) {
        g.drawImage(logoImage, 0, 0, 0);
        if (!processing) {
            drawTiled(g, dialogImages[1], 0, menuTopY, panelHeight, 17);
            textBox.paintLines(g, 88, menuTopY + 15, 17, pageIndex, true);
            if (textBox.getPageCount() > 1) {
                g.setColor(0x000000);
                g.fillRect(223, menuTopY + 15, 3, 110);
                g.setColor(0xFFFFFF);
                g.fillRect(223, menuTopY + 15 + pageIndex * 34 / (textBox.getPageCount() - 1), 3, 75);
            }
            if (purchaseType == 1) {
                g.setClip(0, menuTopY + panelHeight - 30, 176, 10);
                g.drawImage(barImage, 88, menuTopY + panelHeight - 30, 17);
                g.setClip(0, menuTopY + panelHeight - 32, 176, 20);
                TextWrapper.drawColoredText(g, Texts.purchaseLabels[2], 88, menuTopY + panelHeight - 32, 17, 0);
            }
            return;
        }
        if (processTimer > 0) {
            g.setColor(0xFF0000);
            g.drawString("\u5904\u7406\u4e2d,\u8bf7\u7a0d\u7b49.", 88, 190, 17);
            // The red bar grows as processTimer falls, filling the white frame at 0.
            g.fillRect((176 - processBarWidth) / 2, 73, processBarWidth - processTimer, 8);
            g.setColor(0xFFFFFF);
            g.drawRect((176 - processBarWidth) / 2 - 1, 72, processBarWidth + 2, 10);
            return;
        }
        if (processSuccess) {
            g.setColor(0xFF0000);
            g.drawString(Texts.purchaseResults[0], 88, 190, 17);
            return;
        }
        g.setColor(0xFF0000);
        g.drawString(Texts.purchaseResults[1], 88, 190, 17);
    }

    /**
     * Before sending, key 7 sends once and locks the page; back returns to the purchase menu or
     * the main menu. After the countdown, key 7 leaves to career or song select on success; on
     * failure it also re-arms the page with an 80-frame timer.
     */
    private void handlePurchaseDetailKey(int key) {
        switch (key) {
            case 2:
            case 12:
                if (pageIndex > 0) {
                    pageIndex--;
                    return;
                }
                break;
            case 3:
                if (!processing) {
                    if (purchaseType == 1) {
                        if (!scoreSaved) {
                            setGameState(54);
                            return;
                        }
                        setGameState(-4);
                        return;
                    }
                    if (purchaseType == 2) {
                        setGameState(54);
                    }
                }
                break;
            case 7:
                if (!processing) {
                    if (purchaseType == 1) {
                        processing = true;
                        Dialog2.send(smsParts[0] + generatedName + smsParts[1], "1060000000", purchaseType);
                    } else if (purchaseType == 2) {
                        processing = true;
                        Dialog2.send(smsParts[0] + generatedName + smsParts[1], "1060000000", purchaseType);
                    }
                    clearFlags();
                    return;
                }
                if (processTimer == 0) {
                    if (processSuccess) {
                        switch (purchaseType) {
                            case 1:
                                if (modeSelect == 1) {
                                    setGameState(16);
                                    return;
                                }
                                if (modeSelect == 2) {
                                    setGameState(21);
                                    return;
                                }
                                return;
                            case 2:
                                setGameState(21);
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    if (purchaseType == 1) {
                        if (modeSelect == 1) {
                            setGameState(16);
                        } else if (modeSelect == 2) {
                            setGameState(21);
                        }
                    }
                    setSoftKey(1);
                    setSoftKey(2);
                    processing = false;
                    processTimer = 80;
                    return;
                }
                break;
            case 8:
            case 18:
                if (pageIndex < textBox.getPageCount() - 1) {
                    pageIndex++;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Language list: five 34-pixel rows with 6-pixel gaps, centred vertically: (220 - 170 - 24) >>
     * 1 = 13.
     */
    private void initLanguage() {
        langCursor = 0;
        languageIndex = languageOrder[langCursor];
        logoImage = imageLoader.loadImage("menuprepare");
        titleImage = imageLoader.loadImage("5language");
        symbolImage = imageLoader.loadImage("fuhao0");
        arrowImages = new Image[2];
        arrowImages[0] = imageLoader.loadImage("arrow0");
        arrowImages[1] = imageLoader.loadImage("arrow1");
        langSpacing = 6;
        menuLeft = 22;
        langTop = 220 - languageOrder.length * 34 - (languageOrder.length - 1) * langSpacing >> 1;
    }

    private void paintLanguage(Graphics g) {
        g.drawImage(logoImage, 0, 0, 20);
        for (int idx = 0; idx < languageOrder.length; idx++) {
            int offX;
            if (idx == langCursor) {
                offX = -132;
            } else {
                offX = 0;
            }
            g.setClip(menuLeft, langTop + (34 + langSpacing) * idx, 132, 34);
            // The strip holds each language's label at languageOrder[idx] * 34, with the
            // highlighted version 132 pixels to the right.
            g.drawImage(titleImage, menuLeft + offX, langTop + (34 + langSpacing) * idx - languageOrder[idx] * 34, 20);
        }
        // The arrow sways one pixel either side of x menuLeft - 10 as frameCounter / 2 % 3 - 1
        // runs -1, 0, 1.
        drawArrow(g, menuLeft - 10 - (frameCounter / 2 % 3 - 1), langTop + (34 + langSpacing) * langCursor + 9, 1);
        g.setClip(4, 199, 15, 16);
        g.drawImage(symbolImage, 4, 199, 20);
    }

    private void handleLanguageKey(int key) {
        switch (key) {
            case 2:
            case 12:
                // Up and down wrap around the five rows; confirm stores the language and moves on
                // to the second logo.
                langCursor = (langCursor + languageOrder.length - 1) % languageOrder.length;
                return;
            case 5:
            case 7:
            case 15:
                languageIndex = languageOrder[langCursor];
                setGameState(-2);
                break;
            case 8:
            case 18:
                langCursor = (langCursor + 1) % languageOrder.length;
                return;
            default:
                break;
        }
    }

    private void releaseLanguage() {
        logoImage = null;
        titleImage = null;
        symbolImage = null;
        if (arrowImages != null) {
            for (int idx = 0; idx < arrowImages.length; idx++) {
                arrowImages[idx] = null;
            }
        }
        arrowImages = null;
        // Once the language is fixed, checks whether its two wide soft key labels can share the
        // 176-pixel width.
        if (SoundIds.softKeyWidths[languageIndex][0] + SoundIds.softKeyWidths[languageIndex][1] > 176) {
            wideLayout = true;
            return;
        }
        wideLayout = false;
    }

    private void initLogoSplash() {
        stateTimer = 0;
        logoImage = null;
        logoImage = imageLoader.loadImage("logo2");
    }

    private void paintLogoSplash(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 176, 220);
        if (logoImage != null) {
            g.drawImage(logoImage, 88, 110, 3);
        }
    }

    /**
     * Same 32-frame hold as tickLogo, then the language screen.
     */
    private void updateLogoSplash() {
        if (stateTimer > 30) {
            setGameState(38);
        }
        stateTimer++;
    }

    private void releaseLogoSplash() {
        logoImage = null;
    }
}
