import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class CareerTest {
    @Test
    public void aNewCareerPlaysWeekOneToResultsAndTheWeekScreenShowsWeekTwo() {
        Phone phone = new Phone();
        phone.toMainMenu();
        assertEquals(Texts.mainMenu[0][1], phone.canvas().menuItems[1]);
        phone.press(Phone.FIRE);
        phone.await(14, 5);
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
        phone.await(-5, 15);
        assertEquals(30, phone.canvas().stageId);
        phone.play(true);
        GameScreen game = GameCanvas.gameData;
        assertTrue(game.perfectCount > 0);
        int score = game.score + game.maxComboSeen * 50;
        assertEquals(score, Phone.field(phone.canvas(), "careerScore"));
        phone.press(Phone.FIRE);
        phone.await(16, 5);
        assertEquals((byte) 1, Phone.field(phone.canvas(), "careerWeek"));
        assertEquals(32, phone.canvas().stageId);
        assertEquals("ab", Phone.field(phone.canvas(), "careerName"));
    }

    @Test
    public void aSavedCareerIsContinuedFromTheMainMenu() throws Exception {
        Phone phone = new Phone();
        phone.await(38, 10);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0);
        out.writeBoolean(true);
        out.writeUTF("zoe");
        out.writeByte(3);
        out.writeInt(1234);
        new Tables().write("dparty2", 6, bytes.toByteArray());
        phone.toMainMenu();
        assertEquals(Texts.mainMenu[0][0], phone.canvas().menuItems[0]);
        phone.press(Phone.FIRE);
        phone.await(16, 5);
        assertEquals((byte) 3, Phone.field(phone.canvas(), "careerWeek"));
        assertEquals(1234, Phone.field(phone.canvas(), "careerScore"));
        assertEquals("zoe", Phone.field(phone.canvas(), "careerName"));
        Phone.sleep(1800);
        phone.press(Phone.BACK);
        phone.await(-4, 5);
    }
}
