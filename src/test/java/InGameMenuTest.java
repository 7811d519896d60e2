/*
 * Opens the in-game menu with OK during a lanes song and walks its items. Options is state 2, help
 * is state 4, then restart, then quit with its confirm, scene 46. The test polls GameScreen scenes
 * and GameCanvas states.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InGameMenuTest {
    /**
     * Waits up to 5 seconds for the scene; scene 12 counts only once engine.listMode is false, and
     * a 150 ms pause follows before the next key.
     */
    private static void awaitScene(int scene) {
        long end = System.currentTimeMillis() + 5000;
        while (GameScreen.currentScene != scene || scene == 12 && GameCanvas.gameData.engine.listMode) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("scene " + GameScreen.currentScene + " where " + scene + " was awaited");
            }
            Phone.sleep(20);
        }
        Phone.sleep(150);
    }

    @Test
    public void theLeftSoftKeyMenuRestartsShowsOptionsAndHelpAndQuitsAfterAConfirm() {
        Phone phone = new Phone();
        phone.toMainMenu();
        phone.startFreeSong(0, 0);
        // The song runs six seconds first; after the restart, beatIndex must be back under 20.
        Phone.sleep(6000);
        phone.press(Phone.OK);
        awaitScene(12);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.await(2, 5);
        phone.press(Phone.BACK);
        phone.await(-5, 5);
        awaitScene(12);
        phone.press(Phone.DOWN, 2);
        phone.press(Phone.FIRE);
        phone.await(4, 5);
        // Help opened from the game menu shows the description of mode 0, the mode being played.
        assertEquals(Texts.modeDescriptions[0][0], Phone.field(phone.canvas().textBox, "text"));
        phone.press(Phone.BACK);
        phone.await(-5, 5);
        awaitScene(12);

        // FIRE on the first item restarts the song at score 0.
        phone.press(Phone.FIRE);
        awaitScene(41);
        assertTrue("the song starts again", (Integer) Phone.field(GameCanvas.gameData, "beatIndex") < 20);
        assertEquals(0, GameCanvas.gameData.score);

        phone.press(Phone.OK);
        awaitScene(12);
        // UP from the first item reaches quit, whose confirm is scene 46; RIGHT then FIRE there
        // cancels back to the menu, and FIRE alone confirms.
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        awaitScene(46);
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        awaitScene(12);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        awaitScene(46);
        phone.press(Phone.FIRE);
        phone.await(-4, 5);
        assertFalse(GameCanvas.inGameFlag);
    }
}
