/*
 * Unit-level tests of the game's parts against one shared MIDlet. It sits at the main menu with
 * its loop stopped, so each part runs on the test thread alone. The parts are key mapping, text
 * wrapping, record tables, image and sprite loading, effects, music, score ranking, multi-tap name
 * entry and note assignment. Private methods and fields are reached through Phone.call and
 * Phone.field. A changed GameCanvas.languageIndex is restored in a finally block, since all tests
 * here share the one game.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class PartsTest {
    private static Phone phone;

    /** One game for all: at the main menu, its loop held, so the tests call its parts themselves. */
    @BeforeClass
    public static void heldAtMainMenu() {
        phone = new Phone();
        phone.toMainMenu();
        phone.holdThread();
    }

    private static Object get(Object owner, String name) {
        return Phone.field(owner, name);
    }

    @Test
    public void keyMapperMapsEachDeviceCodeAndKey20DependsOnThePreviousKey() {
        // Each row is {device code, game key}: arrows, FIRE, OK, BACK and -8 map to small codes,
        // 35 ('#') to 21, 42 ('*') to 20, and an unknown code such as 1000 to -100.
        int[][] table = {{-1, 2}, {-2, 8}, {-3, 4}, {-4, 6}, {-5, 5}, {-6, 7}, {-7, 3}, {-8, 22}, {21, 7}, {22, 3},
                {35, 21}, {42, 20}, {1000, -100}};
        for (int[] row : table) {
            assertEquals("code " + row[0], row[1], KeyMapper.mapKey(row[0]));
        }
        // Digits '0' to '9' (48 to 57) map to 10 to 19, so '2' gives 12.
        for (int code = 48; code <= 57; code++) {
            assertEquals(code - 38, KeyMapper.mapKey(code));
        }
        // Keys 20 and -20 map by the last key pressed on the canvas: after FIRE (-5) they give 5,
        // and after UP (-1) they give 7.
        phone.canvas().keyPressed(-5);
        assertEquals(5, KeyMapper.mapKey(20));
        assertEquals(5, KeyMapper.mapKey(-20));
        phone.canvas().keyPressed(-1);
        assertEquals(7, KeyMapper.mapKey(20));
        assertEquals(7, KeyMapper.mapKey(-20));
    }

    @Test
    public void textWrapperBreaksPagesAndLinesAndScrollsWithinTheText() {
        // In TextWrapper text, "/p" starts a new page and "/n" a new line, here within a 146 by
        // 110 area.
        TextWrapper t = new TextWrapper();
        t.setSize(146, 110);
        t.setText("one/ptwo/pthree");
        assertEquals(3, t.getPageCount());
        t.setText("one two");
        int oneLine = t.totalLines;
        t.setText("one/ntwo");
        assertEquals(oneLine + 1, t.totalLines);
        assertEquals(1, t.getPageCount());
        t.setText("word ".repeat(60));
        assertTrue(t.totalLines > t.visibleLines);
        assertTrue(t.getPageCount() > 1);
        // More scrolls than there are lines clamp at totalLines - visibleLines going down and at 0
        // going up.
        for (int i = 0; i < t.totalLines + 3; i++) {
            t.scrollDown();
        }
        assertEquals(t.totalLines - t.visibleLines, t.scrollPos);
        for (int i = 0; i < t.totalLines + 3; i++) {
            t.scrollUp();
        }
        assertEquals(0, t.scrollPos);
        // Empty text paints with either value of the last argument and still counts as one page.
        t.setText("");
        javax.microedition.lcdui.Graphics g = Image.createImage(176, 220).getGraphics();
        t.paintLines(g, 88, 10, 17, 0, true);
        t.paintLines(g, 88, 10, 17, 0, false);
        assertEquals(1, t.getPageCount());
    }

    @Test
    public void tablesKeepRecordsByIdAndDeleteInTheLastUsedStore() {
        Tables tables = new Tables();
        // An id never written reads as null.
        tables.write("t", 3, new byte[] {1, 2, 3});
        assertArrayEquals(new byte[] {1, 2, 3}, tables.read("t", 3));
        assertNull(tables.read("t", 7));
        tables.write("u", 3, new byte[] {8});
        tables.read("t", 3);
        // delete takes only an id and acts on the store used last, here "t" through the read
        // above, so record 3 of "u" stays.
        tables.delete(3);
        assertNull(tables.read("t", 3));
        assertArrayEquals(new byte[] {8}, tables.read("u", 3));
        tables.write("t", 3, new byte[] {9});
        assertArrayEquals(new byte[] {9}, tables.read("t", 3));
        // A larger id, 18, is written directly; id 7 stays unset and still reads null.
        tables.write("t", 18, new byte[] {4, 5});
        assertArrayEquals(new byte[] {4, 5}, tables.read("t", 18));
        assertNull(tables.read("t", 7));
        assertArrayEquals(new byte[] {9}, tables.read("t", 3));
    }

    /**
     * loadResources does part of the work per call, keyed on GameCanvas.loadStep, so it is called
     * once for each step from 3 to 10 to complete the stage 30 set.
     */
    private static SpriteLib loadStage30Sprites() {
        SpriteLib lib = new SpriteLib();
        for (int step = 3; step <= 10; step++) {
            GameCanvas.loadStep = step;
            lib.loadResources(3, SoundIds.stage30SpriteIds);
        }
        return lib;
    }

    @Test
    public void shippedArtDecodesAndSpriteLibLoadsOverStepsFindsFramesAndPicksTheLanguageImage() {
        RspImageLoader loader = new RspImageLoader();
        // "ui26", with no extension, and "dialog1.png" both decode; a missing name gives null and
        // logs "nosuchimage.rsp not exist!".
        Image frames = loader.loadImage("ui26");
        assertEquals(28, frames.getWidth());
        assertEquals(200, frames.getHeight());
        Image dialog = loader.loadImage("dialog1.png");
        assertEquals(164, dialog.getWidth());
        assertEquals(36, dialog.getHeight());
        assertNull(loader.loadImage("nosuchimage"));
        assertTrue(Phone.log().contains("nosuchimage.rsp not exist!"));

        // Only log text written from here on is searched, so messages from earlier tests do not
        // count.
        int logStart = Phone.log().length();
        SpriteLib lib = loadStage30Sprites();
        int type = lib.indexOfType((short) 1);
        int action = lib.getActionIndex(type, 26);
        assertFalse(Phone.log().substring(logStart).contains("not found"));
        assertEquals(4, lib.getFrameCount(type, action));
        // The action has 4 frames shown 4 ticks each, and the last one holds: delay 9 gives frame
        // 2, and delays 12 to 15 give frame 3.
        for (int delay = 0; delay < 16; delay++) {
            assertEquals("delay " + delay, Math.min(delay / 4, 3), lib.findFrameIndex(type, action, delay));
        }
        // spawn plays effect 26 once and start loops it; after 20 updates the spawned one is back
        // at state 0 but keeps kind 26.
        Sfx once = new Sfx(lib, GameCanvas.gameData);
        once.spawn((byte) 1, 26, 10, 10);
        Sfx looping = new Sfx(lib, GameCanvas.gameData);
        looping.start((byte) 1, 26, 10, 10);
        for (int i = 0; i < 20; i++) {
            once.update();
            looping.update();
        }
        assertEquals("a spawned effect plays once", 0, once.state);
        assertEquals(26, once.kind);
        assertEquals("a started one loops", 1, looping.state);
        lib.paintFrame(Image.createImage(176, 220).getGraphics(), 10, 10, type, action, 1);
        assertFalse(Phone.log().substring(logStart).contains("paint spritelib error"));
        // With language 0, the plain image is loaded and not the "_f" one.
        assertFalse(imageNames(lib).contains("texiao02_f.png"));

        // Language 1 makes the loader take "texiao02_f.png" in place of "texiao02.png".
        GameCanvas.languageIndex = 1;
        try {
            List<String> french = imageNames(loadStage30Sprites());
            assertTrue(french.toString(), french.contains("texiao02_f.png"));
            assertFalse(french.contains("texiao02.png"));
        } finally {
            GameCanvas.languageIndex = 0;
        }
    }

    @Test
    public void spriteLibLoadsAgainAfterReleaseAndLeavesOutASpriteWhoseFileIsMissing() {
        SpriteLib lib = loadStage30Sprites();
        // After release, the same SpriteLib loads the hit set from scratch: its first imageCount
        // names are just the two hit images.
        lib.release();
        for (int step = 3; step <= 10; step++) {
            GameCanvas.loadStep = step;
            lib.loadResources(1, SoundIds.hitSpriteIds);
        }
        assertEquals(4, lib.getFrameCount(0, lib.getActionIndex(0, 87)));
        assertEquals(List.of("texiao01.png", "texiao02.png"), imageNames(lib).subList(0, (Integer) get(lib, "imageCount")));

        // A stage 31 sprite whose image file is missing leaves its slot in frames null.
        SpriteLib missing = new SpriteLib();
        for (int step = 3; step <= 10; step++) {
            GameCanvas.loadStep = step;
            missing.loadResources(1, SoundIds.stage31SpriteIds);
        }
        assertNull(((Object[]) get(missing, "frames"))[0]);
    }

    private static List<String> imageNames(SpriteLib lib) {
        return Arrays.asList((String[]) get(lib, "imageNames"));
    }

    @Test
    public void musicWithoutASoundDeviceOrResourceStaysSilent() {
        // Index 0, and index 99 with no resource, run every call of the music object without a
        // sound device; the test passes when nothing throws.
        for (int index : new int[] {0, 99}) {
            Dialog music = new Dialog("m", index, 1);
            music.play(0, 1);
            music.setVolume(3);
            music.pause();
            music.play(0, -1);
            music.stop();
            music.close();
            music.release();
        }
    }

    @Test
    public void insertScoreRanksStrictlyHigherScoresAndShiftsTheTable() {
        GameCanvas canvas = phone.canvas();
        Phone.set(canvas, "careerName", "new");
        int[] scores = {500, 400, 300, 200, 100};
        String[] names = {"a", "b", "c", "d", "e"};
        // insertScore puts a score above the first lower entry, shifts the rest down and drops the
        // last. For example, 350 goes in at rankIndex 3 (counting from 1), moving 300 and 200 down
        // and dropping 100.
        assertEquals(true, Phone.call(canvas, "insertScore", 350, scores, names));
        assertEquals(3, get(canvas, "rankIndex"));
        assertArrayEquals(new int[] {500, 400, 350, 300, 200}, scores);
        assertArrayEquals(new String[] {"a", "b", "new", "c", "d"}, names);
        // 600 beats the top entry, so rankIndex is 1 and 200 falls off the end.
        assertEquals(true, Phone.call(canvas, "insertScore", 600, scores, names));
        assertEquals(1, get(canvas, "rankIndex"));
        assertArrayEquals(new int[] {600, 500, 400, 350, 300}, scores);
        // 50 is below every entry and 300 only equals the last, so both fail; rankIndex becomes 6
        // and neither array changes.
        for (int low : new int[] {50, 300}) {
            assertEquals(false, Phone.call(canvas, "insertScore", low, scores, names));
            assertEquals(6, get(canvas, "rankIndex"));
            assertArrayEquals(new int[] {600, 500, 400, 350, 300}, scores);
            assertArrayEquals(new String[] {"new", "a", "b", "new", "c"}, names);
        }
    }

    private static void key(GameCanvas canvas, int key) {
        Phone.call(canvas, "handleNameKey", key);
    }

    private static void ticks(GameCanvas canvas) {
        for (int i = 0; i < 11; i++) {
            Phone.call(canvas, "tickInput");
        }
    }

    @Test
    public void multiTapNameEntryCyclesCommitsDeletesAndStopsAtFiveLetters() {
        GameCanvas canvas = phone.canvas();
        GameCanvas.selectedIndex = 1;
        Phone.call(canvas, "initNameInput");
        // Key 12 (the '2' key) cycles a, b, c, 2 and back to a, each press replacing pendingChar.
        for (char c : "abc2a".toCharArray()) {
            key(canvas, 12);
            assertEquals(c, get(canvas, "pendingChar"));
        }
        // Eleven tickInput calls with no key commit the pending letter and reset pendingChar to a
        // space.
        ticks(canvas);
        assertEquals("a", get(canvas, "nameInput"));
        assertEquals(' ', get(canvas, "pendingChar"));
        // Key 13 (the '3' key) gives d.
        key(canvas, 13);
        ticks(canvas);
        assertEquals("ad", get(canvas, "nameInput"));
        // Key 22 deletes the last letter.
        key(canvas, 22);
        assertEquals("a", get(canvas, "nameInput"));
        // Six committed g's from key 14 (the '4' key) stop at five letters.
        for (int i = 0; i < 6; i++) {
            key(canvas, 14);
            ticks(canvas);
        }
        assertEquals("agggg", get(canvas, "nameInput"));
        // Key 5 (FIRE) stores the name as careerName and empties the input.
        key(canvas, 5);
        assertEquals("agggg", get(canvas, "careerName"));
        assertEquals("", get(canvas, "nameInput"));
    }

    /**
     * assignNotes reads the level from GameCanvas.gameData, so the level is set first.
     */
    private static void assignNotes(int level) {
        GameCanvas.gameData.level = level;
        GameCanvas.assignNotes();
    }

    @Test
    public void assignNotesKeepsNotesOfTheLevelAndMeasuresHolds() {
        GameScreen game = GameCanvas.gameData;
        // Nonzero values mark notes and 0 marks none. The run 5,5,5 becomes one note at index 5
        // with length 3 in column 2, and its later cells hold 0.
        game.beatMap = new byte[] {1, 2, 3, 4, 0, 5, 5, 5, 0, 6, 6, 7, 8};
        // Level 0 keeps values 1, 4, 5 and 8, giving four notes; 2, 3, 6 and 7 are cleared.
        assignNotes(0);
        assertEquals(4, game.beatsCount);
        assertEquals(1, game.beatCells[0][1]);
        assertEquals(0, game.beatCells[1][1]);
        assertEquals(4, game.beatCells[3][1]);
        assertEquals(5, game.beatCells[5][1]);
        assertEquals(3, game.beatCells[5][2]);
        assertEquals(0, game.beatCells[6][1]);
        assertEquals(0, game.beatCells[9][1]);
        assertEquals(8, game.beatCells[12][1]);
        // Level 1 adds values 2 and 6, where the 6,6 run has length 2, giving six notes.
        assignNotes(1);
        assertEquals(6, game.beatsCount);
        assertEquals(2, game.beatCells[1][1]);
        assertEquals(6, game.beatCells[9][1]);
        assertEquals(2, game.beatCells[9][2]);
        assertEquals(0, game.beatCells[11][1]);
        // Level 2 keeps all eight values; the lone 7 has length 1.
        assignNotes(2);
        assertEquals(8, game.beatsCount);
        assertEquals(7, game.beatCells[11][1]);
        assertEquals(1, game.beatCells[11][2]);
    }
}
