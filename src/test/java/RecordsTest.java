/*
 * Saves a five-row name and score table to record 2 of the dparty2 store, walks the menus to the
 * career ranking and checks the canvas shows those rows in order, then backs out with two BACK
 * presses.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class RecordsTest {
    @Test
    public void theCareerRankingShowsTheSavedTable() throws Exception {
        Phone phone = new Phone();
        phone.await(38, 10);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Each row is a modified UTF name then a four-byte score, 900 down to 500 in steps of 100.
        for (int i = 0; i < 5; i++) {
            out.writeUTF("p" + i);
            out.writeInt(900 - i * 100);
        }
        // The table is written before the main menu is reached, so the ranking screen finds it
        // when opened.
        new Tables().write("dparty2", 2, bytes.toByteArray());
        phone.toMainMenu();
        phone.press(Phone.DOWN, 2);
        phone.press(Phone.FIRE);
        phone.await(19, 5);
        phone.press(Phone.FIRE);
        phone.await(20, 5);
        assertArrayEquals(new String[] {"p0", "p1", "p2", "p3", "p4"}, (String[]) Phone.field(phone.canvas(), "playerNames"));
        assertArrayEquals(new int[] {900, 800, 700, 600, 500}, (int[]) Phone.field(phone.canvas(), "playerScores"));
        phone.press(Phone.BACK);
        phone.await(19, 5);
        phone.press(Phone.BACK);
        phone.await(-4, 5);
        assertEquals(-4, Phone.state());
    }
}
