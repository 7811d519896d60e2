import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// Music: the MIDI resource prefix + index (".mid") on an MMAPI player; silent where the phone has no sound.
public final class Dialog {
    private Player player;

    // type 1 is MIDI, the only kind of music the game has.
    public Dialog(String prefix, int index, int type) {
        try {
            // Always opened as audio/midi whatever type is; prefix "/m" with index 3 opens
            // "/m3.mid".
            player = Manager.createPlayer(getClass().getResourceAsStream(prefix + index + ".mid"), "audio/midi");
            // Realizing and prefetching here moves the loading cost out of play, so the first
            // start begins with less delay.
            player.realize();
            player.prefetch();
        } catch (Exception ex) {
            System.out.println("music " + prefix + index + " unavailable: " + ex);
            player = null;
        }
    }

    // The first argument is not used by this player; loops -1 plays forever.
    public final void play(int mode, int loops) {
        try {
            // Skipped while STARTED, because MMAPI rejects setLoopCount on a started player; a
            // repeated play neither restarts the track nor changes its loops.
            if (player != null && player.getState() != Player.STARTED) {
                player.setLoopCount(loops);
                player.start();
            }
        } catch (Exception ex) {
            System.out.println("music play: " + ex);
        }
    }

    public final void pause() {
        try {
            if (player != null) {
                // stop keeps the media time, so the next play resumes where it paused.
                player.stop();
            }
        } catch (Exception ex) {
            System.out.println("music pause: " + ex);
        }
    }

    public final void stop() {
        pause();
        try {
            if (player != null) {
                // Rewinding after the pause makes the next play start from the beginning.
                player.setMediaTime(0);
            }
        } catch (Exception ex) {
            System.out.println("music rewind: " + ex);
        }
    }

    public final void close() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    public final void release() {
        close();
    }

    // level 0..5
    public final void setVolume(int level) {
        if (player != null) {
            // Null where the phone has no volume control; the level is then left as it was.
            VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
            if (volume != null) {
                // Maps 0..5 to 0..100 in steps of 20, e.g. level 3 gives 60.
                volume.setLevel(level * 20);
            }
        }
    }
}
