/*
 * Drives the game screen's scoring rules directly. Each test builds a stage in one mode with the
 * game thread held, plants notes or beat cells through reflection, presses and releases keys, and
 * reads counters and private fields back. Holds are completed by moving lastHitTime back or
 * currentBeat forward instead of waiting. A helper fills the note tables to check that spawning
 * into a full table returns and replaces no slot.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The hit windows, holds, combo, gauge and bonus of the three modes, on a loaded stage held still. */
public class PlayRulesTest {
    /**
     * Song 2 starts in the given mode with its thread held, so no frame moves notes between steps;
     * 16 empty slots replace the note table, so only the test's notes are judged.
     */
    private static GameScreen stage(int mode) {
        Phone phone = new Phone();
        phone.toMainMenu();
        phone.startFreeSong(mode, 2);
        phone.holdThread();
        GameScreen game = GameCanvas.gameData;
        Phone.set(game, "objects", new int[16][]);
        return game;
    }

    private static void tap(GameScreen game, int key) {
        game.keyPressed(key);
        game.keyReleased(key);
    }

    /** A lanes note: column, value (1..4 tap, 5..8 hold), hold length, distance above the hit line. */
    private static int[] lanesNote(int column, int value, int size, int distance) {
        // Slot 5 holds 40 plus the distance; slot 7 starts at 0 and is set to 1 when a hold is
        // caught, as the hold checks read.
        return new int[] {column, value, 0, 0, 0, 40 + distance, size, 0};
    }

    /** A center note: colour, value, hold length, distance right of the centre. */
    private static int[] centerNote(int colour, int value, int size, int distance) {
        // The note sits at the screen centre shifted right by the distance, so that offset alone
        // decides the judgement.
        return new int[] {colour, value, 0, 0, GameScreen.centerX + distance, GameScreen.centerY, size, 0};
    }

    @Test
    public void lanesJudgeTheDistanceToTheLineAndHoldsToTheirEnd() {
        GameScreen game = stage(0);
        int[][] notes = (int[][]) Phone.field(game, "objects");
        // Lane 1 under key 15: distance 0 is perfect for 100, 10 is good for 50 more (150), and 17
        // misses, zeroing the combo and removing the note but leaving the score.
        notes[0] = lanesNote(1, 1, 0, 0);
        tap(game, 15);
        assertEquals(1, game.perfectCount);
        assertEquals(100, game.score);
        assertNull(notes[0]);
        notes[0] = lanesNote(1, 1, 0, 10);
        tap(game, 15);
        assertEquals(1, game.goodCount);
        assertEquals(150, game.score);
        notes[0] = lanesNote(1, 1, 0, 17);
        tap(game, 15);
        assertEquals(1, game.missCount);
        assertEquals(0, Phone.field(game, "combo"));
        assertNull(notes[0]);
        // Key 15 does not take a lane 0 note: the empty tap costs 10 points (150 to 140) and the
        // note waits for key 14.
        notes[0] = lanesNote(0, 1, 0, 0);
        tap(game, 15);
        assertEquals("a key with no note costs points", 140, game.score);
        assertNotNull(notes[0]);
        tap(game, 14);
        assertEquals(2, game.perfectCount);

        // A length 4 hold is marked caught on the press; releasing at once counts a miss and ends
        // holding.
        notes[0] = lanesNote(2, 5, 4, 0);
        game.keyPressed(16);
        assertTrue(GameScreen.holding);
        assertEquals(1, notes[0][7]);
        game.keyReleased(16);
        assertEquals("let go early", 2, game.missCount);
        assertFalse(GameScreen.holding);
        notes[0] = lanesNote(2, 5, 4, 0);
        game.keyPressed(16);
        // Backdating lastHitTime by 4 times 250 ms puts the release at the hold's end, so it is
        // perfect and cleared.
        Phone.set(game, "lastHitTime", System.currentTimeMillis() - 4 * 250);
        game.keyReleased(16);
        assertEquals(3, game.perfectCount);
        assertNull(notes[0]);
    }

    @Test
    public void scrollJudgesTheBarOverTheBeatAndHoldsForTheirLength() {
        GameScreen game = stage(1);
        // Scroll mode reads beatCells at currentBeat 9: a 1 in cell 1 with the bar at 60 is
        // perfect for 50, and at 65 good for 20 more (70).
        game.beatCells = new byte[40][5];
        Phone.set(game, "currentBeat", 9);
        game.beatCells[9][1] = 1;
        Phone.set(game, "hitBarY", 60);
        tap(game, 5);
        assertEquals(1, game.perfectCount);
        assertEquals(50, game.score);
        game.beatCells[9][3] = 0;
        Phone.set(game, "hitBarY", 65);
        tap(game, 5);
        assertEquals(1, game.goodCount);
        assertEquals(70, game.score);
        // With cell 1 cleared the tap finds nothing: 10 points go (70 to 60) and the combo is
        // zeroed, yet missCount stays 0, as the check below shows.
        game.beatCells[9][1] = 0;
        tap(game, 5);
        assertEquals(60, game.score);
        assertEquals(0, Phone.field(game, "combo"));

        game.beatCells[9] = new byte[] {0, 5, 3, 0, 0};
        Phone.set(game, "hitBarY", 60);
        game.keyPressed(5);
        assertTrue(GameScreen.holding);
        game.keyReleased(5);
        assertEquals("let go early", 1, game.missCount);
        game.beatCells[9][3] = 0;
        game.keyPressed(5);
        // Moving currentBeat from 9 to 11 between press and release completes the hold as perfect,
        // ending the score at 160.
        Phone.set(game, "currentBeat", 11);
        game.keyReleased(5);
        assertEquals(2, game.perfectCount);
        assertEquals(160, game.score);
    }

    @Test
    public void centerJudgesTheDistanceToTheCentreByColourAndHoldsToTheirEnd() {
        GameScreen game = stage(2);
        int[][] notes = (int[][]) Phone.field(game, "objects");
        // Key 14 judges colour 1: offset 3 is perfect (100), 8 is good (150), 12 zeroes the combo
        // and removes the note.
        notes[0] = centerNote(1, 1, 0, 3);
        tap(game, 14);
        assertEquals(1, game.perfectCount);
        assertEquals(100, game.score);
        notes[0] = centerNote(1, 1, 0, 8);
        tap(game, 14);
        assertEquals(1, game.goodCount);
        assertEquals(150, game.score);
        notes[0] = centerNote(1, 1, 0, 12);
        tap(game, 14);
        assertEquals(0, Phone.field(game, "combo"));
        assertNull(notes[0]);
        notes[0] = centerNote(2, 1, 0, 0);
        tap(game, 14);
        assertNotNull("the key of another colour", notes[0]);
        tap(game, 16);
        assertEquals(2, game.perfectCount);

        // A centre hold counts a perfect when caught; an early release adds none but zeroes the
        // combo and drops the note.
        notes[0] = centerNote(0, 5, 2, 0);
        game.keyPressed(12);
        assertTrue(GameScreen.holding);
        assertEquals("the catch of a hold counts", 3, game.perfectCount);
        game.keyReleased(12);
        assertEquals(3, game.perfectCount);
        assertEquals("let go early", 0, Phone.field(game, "combo"));
        assertNull(notes[0]);
        notes[0] = centerNote(0, 5, 2, 0);
        game.keyPressed(12);
        // Length 2 here takes 2 times 250 times 2 ms, 1000 ms, twice the lanes rate; the catch and
        // the end each add a perfect (3 to 5).
        Phone.set(game, "lastHitTime", System.currentTimeMillis() - 2 * 250 * 2);
        game.keyReleased(12);
        assertEquals(5, game.perfectCount);
        assertEquals(1, Phone.field(game, "combo"));

        // Resuming from a pause 5000 ms old shifts spawn time and hold clock by that span, to at
        // least now minus 1000 plus 5000.
        long now = System.currentTimeMillis();
        long[] spawned = (long[]) Phone.field(game, "spawnTimes");
        spawned[0] = now - 1000;
        Phone.set(game, "lastHitTime", now - 1000);
        Phone.set(game, "pauseTime", now - 5000);
        game.resumePause();
        assertTrue("a pause holds the notes in flight", spawned[0] >= now + 4000);
        assertTrue("and the hold", (Long) Phone.field(game, "lastHitTime") >= now + 4000);
    }

    /** Fills the table, calls the spawn, which must return in time and leave the table as it was. */
    private static void spawnIntoFull(GameScreen game, String table, int size, String spawn, Object... args)
            throws Exception {
        // No slot is left null, the state a judged note leaves, so every slot reads as taken.
        int[][] full = new int[size][];
        for (int k = 0; k < size; k++) {
            full[k] = new int[8];
        }
        // The clone copies only the outer array, so the assertion checks that no slot got a new
        // row.
        int[][] before = full.clone();
        Phone.set(game, table, full);
        // A daemon thread lets get fail the test with a TimeoutException after 2 seconds without a
        // stuck spawn keeping the JVM alive.
        FutureTask<Object> call = new FutureTask<>(() -> Phone.call(game, spawn, args));
        Thread thread = new Thread(call);
        thread.setDaemon(true);
        thread.start();
        call.get(2, TimeUnit.SECONDS);
        assertArrayEquals(spawn, before, full);
    }

    @Test
    public void aNoteWithEveryNoteSlotTakenIsLeftOut() throws Exception {
        GameScreen game = stage(0);
        spawnIntoFull(game, "objects", 16, "spawnBead", 1, 0);
        spawnIntoFull(game, "objects", 15, "spawnCenterNote", 1, 0);
        spawnIntoFull(game, "lanes", 10, "spawnCircleNote", 7, 5);
        spawnIntoFull(game, "objects", 10, "spawnMatchItem", 6);
    }

    @Test
    public void theComboFillsTheGaugeAndAFullGaugeDoublesPointsUntilTheBonusRunsOut() {
        GameScreen game = stage(0);
        int[][] notes = (int[][]) Phone.field(game, "objects");
        // Nine perfects: the gauge adds 5 from the third hit on, 7 times 5 is 35.
        for (int i = 0; i < 9; i++) {
            notes[0] = lanesNote(0, 1, 0, 0);
            tap(game, 14);
        }
        assertEquals("the gauge fills from the third hit of a combo", 7 * 5, Phone.field(game, "gauge"));
        notes[0] = lanesNote(0, 1, 0, 17);
        tap(game, 14);
        assertEquals(0, Phone.field(game, "combo"));
        assertEquals(9, game.maxComboSeen);
        assertEquals(900, game.score);

        // From 97 a fresh combo adds 5 only on its third hit, reaching 102, so the gauge is not
        // capped at 100.
        Phone.set(game, "gauge", 97);
        for (int i = 0; i < 3; i++) {
            notes[0] = lanesNote(0, 1, 0, 0);
            tap(game, 14);
        }
        assertEquals(102, Phone.field(game, "gauge"));
        // Key 10 starts the bonus; the next perfect then scores 200 instead of 100.
        tap(game, 10);
        assertTrue((Boolean) Phone.field(game, "bonusActive"));
        int before = game.score;
        notes[0] = lanesNote(0, 1, 0, 0);
        tap(game, 14);
        assertEquals(before + 200, game.score);
        Phone.set(game, "bonusStart", System.currentTimeMillis() - 16000);
        Phone.call(game, "updateBonus");
        assertFalse((Boolean) Phone.field(game, "bonusActive"));
        // A one-row table whose first value is 6, resolved as a hit, turns the bonus on again.
        Phone.set(game, "objects", new int[][] {{6, 88, 110, 0, 0, 0, 0}});
        Phone.call(game, "resolveHit", 0, true);
        assertTrue("the bonus item of the ring mode", (Boolean) Phone.field(game, "bonusActive"));
    }
}
