/*
 * Free-mode tests for the three play modes. Each song is started with Phone.startFreeSong and
 * played by Phone.play, with or without key presses. The first test also enters a name for a new
 * top-five score, restarts the MIDlet and finds the score on the records screen, so the record
 * store must outlive the restart.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FreeModeTest {
    @Test
    public void lanesHitsMakeATopFiveScoreThatTakesANameAndShowsInRecordsAfterARestart() {
        Phone phone = new Phone();
        phone.toMainMenu();
        phone.startFreeSong(0, 0);
        assertEquals(30, phone.canvas().stageId);
        phone.play(true);
        GameScreen game = GameCanvas.gameData;
        // Every note was hit as perfect or good, and none was missed.
        assertEquals(game.beatsCount, game.perfectCount + game.goodCount);
        assertEquals(0, game.missCount);
        // The score that gets ranked adds 50 per note of the best combo to the song score, the
        // same sum career mode uses.
        int score = game.score + game.maxComboSeen * 50;
        int rank = (Integer) Phone.field(phone.canvas(), "rankIndex");
        // rankIndex counts from 1, so 5 is last place, under the four default "com" entries
        // checked at the end.
        assertEquals(5, rank);
        phone.press(Phone.FIRE);
        // Key 9 once and a 900 ms pause commit the single letter "w".
        phone.press('9');
        Phone.sleep(900);
        phone.press(Phone.FIRE);
        phone.await(17, 5);

        phone.stop();
        phone.start();
        phone.toMainMenu();
        // Third main-menu item, then the second entry of its submenu, leads to the mode carousel
        // of the records.
        phone.press(Phone.DOWN, 2);
        phone.press(Phone.FIRE);
        phone.await(19, 5);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.await(7, 5);
        phone.awaitModes();
        phone.press(Phone.RIGHT);
        Phone.sleep(600);
        phone.press(Phone.FIRE);
        // RIGHT then FIRE lands on mode 0, the lanes mode, whose table is row 0.
        assertEquals(0, GameCanvas.selectedIndex);
        String[][] names = (String[][]) Phone.field(phone.canvas(), "recordNames");
        int[][] scores = (int[][]) Phone.field(phone.canvas(), "recordScores");
        assertArrayEquals(new String[] {"com", "com", "com", "com", "w"}, names[0]);
        // Index 4 is fifth place, matching rankIndex 5.
        assertEquals(score, scores[0][4]);
    }

    @Test
    public void scrollHitsOnTheBarScoreEveryNote() {
        Phone phone = new Phone();
        phone.toMainMenu();
        phone.startFreeSong(1, 1);
        assertEquals(32, phone.canvas().stageId);
        phone.play(true);
        GameScreen game = GameCanvas.gameData;
        assertTrue(game.perfectCount > 0);
        assertEquals(0, game.missCount);
        assertTrue(game.score > 0);
    }

    @Test
    public void centerWithoutKeysMissesEveryNoteAndRanksNowhere() {
        Phone phone = new Phone();
        phone.toMainMenu();
        phone.startFreeSong(2, 2);
        assertEquals(35, phone.canvas().stageId);
        // With no keys pressed, every note counts as a miss.
        phone.play(false);
        GameScreen game = GameCanvas.gameData;
        assertTrue(game.beatsCount > 0);
        assertEquals(game.beatsCount, game.missCount);
        assertEquals(0, game.perfectCount + game.goodCount);
        assertEquals(0, game.score);
        // 6 means not ranked, so FIRE goes on to state 17 with name entry off.
        assertEquals(6, Phone.field(phone.canvas(), "rankIndex"));
        phone.press(Phone.FIRE);
        phone.await(17, 5);
        assertFalse((Boolean) Phone.field(phone.canvas(), "nameEntryActive"));
    }
}
