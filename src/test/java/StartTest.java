/*
 * Pulls every frameStateNew value from the log in order and expects a fixed seven-state start path
 * ending in the main menu, with no missing-resource messages.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsThroughLogoLanguageLoadingAndSoundPromptToTheMainMenu() {
        Phone phone = new Phone();
        phone.toMainMenu();
        List<Integer> path = new ArrayList<>();
        Matcher m = Pattern.compile("frameStateNew = (-?\\d+)").matcher(Phone.log());
        while (m.find()) {
            path.add(Integer.valueOf(m.group(1)));
        }
        assertEquals(List.of(-9, 38, -2, -3, 9, 8, -4), path);
        assertFalse(Phone.log(), Phone.log().contains("not exist"));
        // The menu array has eight entries, compared here as seven after subtracting one.
        assertEquals(7, phone.canvas().menuItems.length - 1);
    }
}
