/*
 * End-to-end tests of career mode, driven through Phone with real key presses and waits on
 * GameCanvas states. One test starts a new career, types a two-letter name and plays the first
 * week. The other two write a saved career straight into record 6 of the "dparty2" store and then
 * continue it. One continues only to the week screen. The other plays through the end of the last
 * week, where the ranking, the unlock record 8 and the progress level are checked. Private fields
 * are read by reflection through Phone.field.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class CareerTest {
    @Test
    public void aNewCareerPlaysWeekOneToResultsAndTheWeekScreenShowsWeekTwo() {
        Phone phone = new Phone();
        phone.toMainMenu();
        // With no saved career, index 1 of the main menu holds mainMenu[0][1]; compare index 0
        // with a saved career further down.
        assertEquals(Texts.mainMenu[0][1], phone.canvas().menuItems[1]);
        phone.press(Phone.FIRE);
        phone.await(14, 5);
        // Multi-tap name: '2' once gives a, and the 900 ms pause lets it commit; '2' twice then
        // gives b, so the end checks "ab".
        phone.press('2');
        Phone.sleep(900);
        phone.press('2', 2);
        Phone.sleep(900);
        phone.press(Phone.FIRE);
        phone.await(22, 5);
        phone.press(Phone.DOWN);
        assertEquals("later levels are locked", 1, GameCanvas.selectedIndex);
        phone.press(Phone.FIRE);
        phone.await(16, 5);
        Phone.sleep(1800);
        phone.press(Phone.FIRE);
        // Play starts (-5) on stage 30, the first week's stage.
        phone.await(-5, 15);
        assertEquals(30, phone.canvas().stageId);
        phone.play(true);
        GameScreen game = GameCanvas.gameData;
        assertTrue(game.perfectCount > 0);
        // The career score adds 50 per note of the best combo to the song score, e.g. 4000 points
        // with a best combo of 30 give 5500.
        int score = game.score + game.maxComboSeen * 50;
        assertEquals(score, Phone.field(phone.canvas(), "careerScore"));
        phone.press(Phone.FIRE);
        phone.await(16, 5);
        // After one week is played, careerWeek holds 1 and the next stage is 32.
        assertEquals((byte) 1, Phone.field(phone.canvas(), "careerWeek"));
        assertEquals(32, phone.canvas().stageId);
        assertEquals("ab", Phone.field(phone.canvas(), "careerName"));
    }

    /**
     * Writes a career as the continue path reads it back: a byte 0, a flag true, the name, the
     * week byte and the score int, as record 6 of "dparty2". The game is first waited to state 38,
     * and the main menu is entered only after the write, so the menu sees the career.
     */
    private static void saveCareer(Phone phone, int week, int score) throws Exception {
        phone.await(38, 10);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0);
        out.writeBoolean(true);
        out.writeUTF("zoe");
        out.writeByte(week);
        out.writeInt(score);
        new Tables().write("dparty2", 6, bytes.toByteArray());
        phone.toMainMenu();
    }

    @Test
    public void aSavedCareerIsContinuedFromTheMainMenu() throws Exception {
        Phone phone = new Phone();
        saveCareer(phone, 3, 1234);
        // A saved career puts mainMenu[0][0] at index 0.
        assertEquals(Texts.mainMenu[0][0], phone.canvas().menuItems[0]);
        phone.press(Phone.FIRE);
        phone.await(16, 5);
        // Week, score and name all come back from the record saveCareer wrote.
        assertEquals((byte) 3, Phone.field(phone.canvas(), "careerWeek"));
        assertEquals(1234, Phone.field(phone.canvas(), "careerScore"));
        assertEquals("zoe", Phone.field(phone.canvas(), "careerName"));
        Phone.sleep(1800);
        // BACK from the week screen returns to the main menu (-4).
        phone.press(Phone.BACK);
        phone.await(-4, 5);
    }

    /** Continues a saved level-1 career at its last week and ends the song with the given points, as its clock does. */
    private static void finishLastWeek(Phone phone, int careerScore, int songScore) throws Exception {
        // Week 5 is the last week, so ending this song ends the career.
        saveCareer(phone, 5, careerScore);
        phone.press(Phone.FIRE);
        phone.await(16, 5);
        Phone.sleep(1800);
        phone.press(Phone.FIRE);
        phone.await(-5, 15);
        // Scene 41 is the running song; only then does GameCanvas.gameData belong to it, so the
        // score can be set.
        while (GameScreen.currentScene != 41) {
            Phone.sleep(20);
        }
        GameScreen game = GameCanvas.gameData;
        game.score = songScore;
        // Moving startTime ten minutes back makes the song's clock read as past its end, so
        // results (42) follow with songScore as set.
        Phone.set(game, "startTime", System.currentTimeMillis() - 600000);
        phone.await(42, 5);
    }

    @Test
    public void theCareersEndRanksUnlocksAndLevelsUpAboveTheThresholdAndRanksNoScoreBelowTheTable() throws Exception {
        Phone phone = new Phone();
        // The expected 30500 is 29000 + 1500; it beats the old fourth place 30000, enters at index
        // 3, pushes 30000 to last and drops the old fifth.
        finishLastWeek(phone, 29000, 1500);
        GameCanvas canvas = phone.canvas();
        int[] ranked = {50000, 45000, 40000, 30500, 30000};
        assertArrayEquals(ranked, (int[]) Phone.field(canvas, "playerScores"));
        assertEquals("zoe", ((String[]) Phone.field(canvas, "playerNames"))[3]);
        // Record 8 holds the unlock flags; this career's end sets the first three.
        assertArrayEquals(new byte[] {1, 1, 1, 0}, new Tables().read("dparty2", 8));
        assertEquals((byte) 2, Phone.field(canvas, "progressLevel"));
        // The unlock text shows first, and FIRE moves on to the level-up text.
        assertEquals(Texts.unlockText[0], Phone.field(canvas.textBox, "text"));
        phone.press(Phone.FIRE);
        assertEquals(Texts.levelUpText[0], Phone.field(canvas.textBox, "text"));

        // A restart on the same emulator; the second career must read back the ranking saved by
        // the first.
        phone.stop();
        phone.start();
        // 15000 is below every entry, so rankIndex is 6 (not ranked), the table stays as saved,
        // and neither the prompt nor the bonus unlock comes up.
        finishLastWeek(phone, 15000, 0);
        assertEquals(6, Phone.field(phone.canvas(), "rankIndex"));
        assertArrayEquals("the ranking as saved", ranked, (int[]) Phone.field(phone.canvas(), "playerScores"));
        assertFalse((Boolean) Phone.field(phone.canvas(), "promptShown"));
        assertFalse((Boolean) Phone.field(phone.canvas(), "bonusUnlocked"));
    }
}
