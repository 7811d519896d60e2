/*
 * Main-menu tests: choosing the language on the first screen, paging the help and about texts, and
 * exit with its confirm, which ends the MIDlet.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenusTest {
    @Test
    public void theChosenLanguageGivesTheTexts() {
        Phone phone = new Phone();
        phone.await(38, 10);
        // DOWN twice on the language screen (state 38) puts the cursor on language 2; toMainMenu
        // then confirms it with FIRE.
        phone.press(Phone.DOWN, 2);
        phone.toMainMenu();
        assertEquals(2, GameCanvas.languageIndex);
        assertArrayEquals(Texts.mainMenu[2], phone.canvas().menuItems);
    }

    @Test
    public void helpAndAboutPageUpAndDownAndGoBack() {
        Phone phone = new Phone();
        phone.toMainMenu();
        phone.press(Phone.DOWN, 4);
        phone.press(Phone.FIRE);
        phone.await(4, 5);
        assertEquals(Texts.helpText[0], Phone.field(phone.canvas().textBox, "text"));
        int pages = phone.canvas().textBox.getPageCount();
        assertTrue(pages >= 3);
        // One press more than there are pages still ends on the last page, so pageIndex stops at
        // pages - 1.
        phone.press(Phone.DOWN, pages + 1);
        assertEquals(pages - 1, phone.canvas().pageIndex);
        phone.press(Phone.UP);
        assertEquals(pages - 2, phone.canvas().pageIndex);
        phone.press(Phone.BACK);
        phone.await(-4, 5);
        phone.press(Phone.DOWN, 5);
        phone.press(Phone.FIRE);
        phone.await(3, 5);
        assertEquals(Texts.aboutText[0], Phone.field(phone.canvas().textBox, "text"));
        phone.press(Phone.DOWN);
        assertEquals(1, phone.canvas().pageIndex);
        phone.press(Phone.BACK);
        phone.await(-4, 5);
    }

    @Test
    public void exitAsksAndEndsTheMidlet() {
        Phone phone = new Phone();
        phone.toMainMenu();
        // UP from the first item reaches exit, whose confirm is state -7; RIGHT then FIRE cancels,
        // and FIRE alone confirms.
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        phone.await(-7, 5);
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        phone.await(-4, 5);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        phone.await(-7, 5);
        phone.press(Phone.FIRE);
        // The MIDlet gets 3.5 seconds to wind down before its running flag and the emulator's
        // current MIDlet are checked.
        Phone.sleep(3500);
        assertFalse(phone.canvas().running);
        assertNotSame("the MIDlet is destroyed", phone.midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
    }
}
