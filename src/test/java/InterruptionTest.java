/*
 * hideNotify and showNotify are called directly, as the platform does around an interruption. In
 * the menus this brings up a pause overlay (overlayMode 52) until OK. During play it opens the
 * game menu (scene 12) with the state left at -5.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InterruptionTest {
    @Test
    public void anInterruptionInTheMenusShowsThePauseMessageUntilOk() {
        Phone phone = new Phone();
        phone.toMainMenu();
        phone.canvas().hideNotify();
        Phone.sleep(2000);
        phone.canvas().showNotify();
        Phone.sleep(200);
        assertEquals(52, Phone.field(phone.canvas(), "overlayMode"));
        // While the overlay is up, DOWN still moves the menu cursor; OK then clears overlayMode to
        // 0.
        phone.press(Phone.DOWN);
        assertEquals(1, GameCanvas.selectedIndex);
        phone.press(Phone.OK);
        assertEquals(0, Phone.field(phone.canvas(), "overlayMode"));
        phone.press(Phone.DOWN);
        assertEquals(2, GameCanvas.selectedIndex);
    }

    @Test
    public void anInterruptionDuringPlayOpensTheGameMenu() {
        Phone phone = new Phone();
        phone.toMainMenu();
        phone.startFreeSong(1, 0);
        Phone.sleep(2000);
        phone.canvas().hideNotify();
        Phone.sleep(2000);
        phone.canvas().showNotify();
        Phone.sleep(500);
        assertEquals(12, GameScreen.currentScene);
        assertEquals(-5, Phone.state());
    }
}
