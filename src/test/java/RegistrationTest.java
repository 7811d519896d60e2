/*
 * Copies the built JAD with another MIDlet-1 value and starts from it; within 1.5 seconds the
 * MIDlet must be destroyed and no frame state ever set.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class RegistrationTest {
    @Test
    public void aSuiteThatIsNotTheGamesOwnRunsNoGame() throws Exception {
        File jad = File.createTempFile("other", ".jad");
        jad.deleteOnExit();
        Files.writeString(jad.toPath(), Files.readString(new File("target/bubblebeats.jad").toPath())
                .replace("MIDlet-1: 3 in 1 Bubble Beats,", "MIDlet-1: Another Game,"));
        Phone phone = new Phone(jad.getPath());
        Phone.sleep(1500);
        assertNull("the MIDlet is destroyed", phone.midlet);
        assertFalse(Phone.log().contains("frameStateNew"));
    }
}
