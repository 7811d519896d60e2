/*
 * Checks that sound choices persist: refusing sound at the prompt leaves background music off at
 * volume 0, the options screen then turns it on at volume 4, and after a stop and start the prompt
 * shows on and 4. The second run turns it off again from the options, showing the change is read
 * from the saved values rather than fixed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundOptionsTest {
    @Test
    public void theSoundChoiceAndTheOptionsAreSavedAndReadBackAtTheNextStart() {
        Phone phone = new Phone();
        phone.toSoundPrompt();
        // RIGHT then FIRE picks the prompt's second choice, which leaves music off at volume 0.
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        phone.await(8, 5);
        assertFalse(phone.canvas().bgmEnabled);
        assertEquals(0, phone.canvas().volumeLevel);
        phone.press(Phone.FIRE);
        phone.await(-4, 5);
        // Three DOWN presses and FIRE open the options, where RIGHT switches music on and sets
        // volume 4.
        phone.press(Phone.DOWN, 3);
        phone.press(Phone.FIRE);
        phone.await(2, 5);
        phone.press(Phone.RIGHT);
        assertTrue(phone.canvas().bgmEnabled);
        assertEquals(4, phone.canvas().volumeLevel);
        phone.press(Phone.BACK);
        phone.await(-4, 5);

        phone.stop();
        phone.start();
        phone.toSoundPrompt();
        assertTrue(phone.canvas().bgmEnabled);
        assertEquals(4, phone.canvas().volumeLevel);
        phone.press(Phone.FIRE);
        phone.await(8, 5);
        phone.press(Phone.FIRE);
        phone.await(-4, 5);
        phone.press(Phone.DOWN, 3);
        phone.press(Phone.FIRE);
        phone.await(2, 5);
        phone.press(Phone.LEFT);
        assertFalse(phone.canvas().bgmEnabled);
        assertEquals(0, phone.canvas().volumeLevel);
    }
}
