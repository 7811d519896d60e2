/*
 * A headless MicroEmulator phone that the tests drive like a player. It starts Main from the built
 * .jad with record stores held in memory and presses keys on the GameCanvas with fixed delays. It
 * polls GameCanvas.currentState or GameScreen.currentScene until a wanted value appears, and
 * reaches private fields and methods by reflection. The navigation helpers chain: toSoundPrompt
 * leads into toMainMenu, from which startFreeSong reaches a running song, and play runs it to the
 * results. Everything the game prints is also kept in a log the tests can search, and every wait
 * fails with an AssertionError on timeout.
 */
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** The phone for the tests: MicroEmulator without a window, running Main from the project's .jad. */
final class Phone {
    /**
     * Device key codes as keyPressed takes them: the arrows, FIRE, OK and BACK.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, OK = -6, BACK = -7;

    /**
     * A copy of everything written to System.out, guarded by its own lock, since both the game
     * thread and the test thread print.
     */
    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();

    static {
        // Each byte goes to the log and to the previous console stream; the second PrintStream
        // argument turns on auto flush.
        PrintStream out = System.out;
        System.setOut(new PrintStream(new java.io.OutputStream() {
            public void write(int b) {
                synchronized (LOG) {
                    LOG.write(b);
                }
                out.write(b);
            }
        }, true));
    }

    private final Common emulator;
    Main midlet;

    Phone() {
        this("target/bubblebeats.jad");
    }

    Phone(String jad) {
        // Emulator context with no window: a NoUiDisplayComponent stands in for the screen,
        // resources load through the running MIDlet's class, and platformRequest refuses every
        // URL.
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent display = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return display;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public java.io.InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        emulator = new Common(context);
        // "--rms memory" keeps record stores in memory, so they last across stop and start of this
        // Phone; "--usesystemclassloader" makes the MIDlet the same Main class that the tests cast
        // to and reflect on.
        List<String> params = new ArrayList<>(List.of("--usesystemclassloader", "--rms", "memory", "Main",
                "--propertiesjad", new java.io.File(jad).getAbsolutePath()));
        emulator.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml",
                true, false), J2SEDevice.class);
        start();
    }

    /** Starts Main (again): a new MIDlet with the records kept. */
    void start() {
        emulator.initMIDlet(true);
        midlet = (Main) MIDletBridge.getCurrentMIDlet();
    }

    /** Ends the running game as a phone switch-off would, keeping the records. */
    void stop() {
        // canvas is null until the game builds it; the 200 ms let the game loop see running set to
        // false.
        if (midlet.canvas != null) {
            midlet.canvas.running = false;
        }
        sleep(200);
    }

    GameCanvas canvas() {
        return midlet.canvas;
    }

    static int state() {
        return GameCanvas.currentState;
    }

    static String log() {
        synchronized (LOG) {
            return LOG.toString();
        }
    }

    void press(int code) {
        // Each key is held 140 ms and followed by 140 ms, so the game thread sees the press and
        // the release as separate events.
        canvas().keyPressed(code);
        sleep(140);
        canvas().keyReleased(code);
        sleep(140);
    }

    void press(int code, int times) {
        for (int i = 0; i < times; i++) {
            press(code);
        }
    }

    /** Waits until the game is in the state, failing after the seconds. */
    void await(int state, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (state() != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + state() + " where " + state + " was awaited");
            }
            sleep(20);
        }
        // Once the state is reached, the wait adds 1 s for the main menu (-4) and 150 ms for any
        // other state before the next key.
        sleep(state == -4 ? 1000 : 150);
    }

    /** From the start to the sound prompt: logo, the language under the cursor, logo, loading pages. */
    void toSoundPrompt() {
        // State 38 is the first screen, where FIRE takes the language under the cursor. OK is
        // pressed only after loadStep passes 10, or after ten seconds, and then the sound prompt
        // (state 9) is awaited.
        await(38, 10);
        press(FIRE);
        await(-3, 10);
        long end = System.currentTimeMillis() + 10000;
        while (GameCanvas.loadStep <= 10 && System.currentTimeMillis() < end) {
            sleep(20);
        }
        sleep(150);
        press(OK);
        await(9, 5);
        sleep(200);
    }

    /** From the start to the main menu, sound on. */
    void toMainMenu() {
        toSoundPrompt();
        // FIRE at the sound prompt, with sound on, leads to state 8, and FIRE there leads to the
        // main menu (-4).
        press(FIRE);
        await(8, 5);
        press(FIRE);
        await(-4, 5);
    }

    /**
     * Plays the running song until its results; with hit, presses each note's key on time, as a player
     * reading the screen would, and holds long notes to their end.
     */
    void play(boolean hit) {
        GameScreen game = GameCanvas.gameData;
        // Note objects already pressed, kept by identity so that each note gets one press; scroll
        // mode tracks beat indices in beatsDone instead.
        java.util.Set<Object> done = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        java.util.Set<Integer> beatsDone = new java.util.HashSet<>();
        int held = 0;
        long heldSince = 0;
        // The whole song must reach results (42) within two minutes.
        long end = System.currentTimeMillis() + 120000;
        while (state() != 42) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the song did not end");
            }
            sleep(5);
            // Keys are sent only while playing (-5) in scene 41; without hit, the loop just waits
            // for the results.
            if (!hit || state() != -5 || GameScreen.currentScene != 41) {
                continue;
            }
            // A held key is released once GameScreen.holding is false and at least 300 ms have
            // passed; no new note is pressed in the meantime.
            if (held != 0) {
                if (!GameScreen.holding && System.currentTimeMillis() - heldSince > 300) {
                    canvas().keyReleased(held);
                    held = 0;
                }
                continue;
            }
            int key = 0;
            boolean hold = false;
            if (game.stage == 32) {
                int beat = (Integer) field(game, "currentBeat");
                // Scroll mode: bar = hitBarY + 10 - trackTop - (beat % 8) * 20, and FIRE goes only
                // when bar is from 6 to 14, once per beat. For example, hitBarY 150, trackTop 40
                // and beat 3 give 150 + 10 - 40 - 60 = 60, so no key yet.
                int bar = (Integer) field(game, "hitBarY") + 10 - (Integer) field(game, "trackTop") - beat % 8 * 20;
                byte[][] cells = game.beatCells;
                if (beat > 0 && beat < cells.length && cells[beat][1] != 0 && cells[beat][3] == 0 && bar > 5
                        && bar < 15 && beatsDone.add(beat)) {
                    key = FIRE;
                    // A cell value of 5 or more is held, as o[1] is below.
                    hold = cells[beat][1] >= 5;
                }
            } else {
                int[][] objects = (int[][]) field(game, "objects");
                int top = (Integer) field(game, "trackTop");
                // Rows that are null, have o[7] nonzero or were pressed already are skipped.
                for (int[] o : objects) {
                    if (o == null || o[7] != 0 || done.contains(o)) {
                        continue;
                    }
                    int dx = o[4] - GameScreen.centerX, dy = o[5] - GameScreen.centerY;
                    // Lanes (stage 30): a note is due when its y is 0 to 6 pixels below trackTop,
                    // and the key is '4' + o[0]. Otherwise a note is due within 5 pixels of the
                    // centre (dx*dx + dy*dy < 25), and the key is '2' + 2 * o[0], so o[0] 0 to 3
                    // press '2', '4', '6' and '8'.
                    if (game.stage == 30 ? o[5] - top >= 0 && o[5] - top <= 6 : dx * dx + dy * dy < 25) {
                        done.add(o);
                        key = game.stage == 30 ? '4' + o[0] : '2' + 2 * o[0];
                        hold = o[1] >= 5;
                        break;
                    }
                }
            }
            if (key != 0) {
                canvas().keyPressed(key);
                if (hold) {
                    held = key;
                    heldSince = System.currentTimeMillis();
                } else {
                    canvas().keyReleased(key);
                }
            }
        }
        // A pause after the results appear, before the caller's next key.
        sleep(300);
    }

    /** Stops the game's own thread, so that the test calls the game's parts itself with no race. */
    void holdThread() {
        // The game loop ends on running set to false; the 300 ms let its current pass finish.
        canvas().running = false;
        sleep(300);
    }

    /** Calls a method of the game, private ones too, by name and argument count. */
    static Object call(Object owner, String name, Object... args) {
        // Takes the first method declared by the object's own class with that name and argument
        // count, so overloads of equal count are not told apart. An exception thrown by the method
        // comes back as an AssertionError with that cause.
        for (java.lang.reflect.Method m : owner.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(owner, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    throw new AssertionError(e.getCause());
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    /**
     * Like field, this looks only at fields declared by the object's own class.
     */
    static void set(Object owner, String name, Object value) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** From the main menu: free mode, mode 0 lanes / 1 scroll / 2 center, the first song, level 0..2, played. */
    void startFreeSong(int mode, int level) {
        // The second main-menu item opens free mode (17). The carousel starts on mode 1, so RIGHT
        // picks mode 0 and LEFT picks mode 2.
        press(DOWN);
        press(FIRE);
        await(17, 5);
        awaitModes();
        if (mode != 1) {
            press(mode == 0 ? RIGHT : LEFT);
            sleep(600);
        }
        press(FIRE);
        await(21, 5);
        // State 21 shows the songs; after 1500 ms, FIRE takes the first song, and then DOWN
        // presses counted from level 0 pick the level.
        sleep(1500);
        press(FIRE);
        sleep(300);
        press(DOWN, level);
        press(FIRE);
        // Up to 15 s to reach play (-5), then a wait for scene 41.
        await(-5, 15);
        while (GameScreen.currentScene != 41) {
            sleep(20);
        }
        sleep(200);
    }

    /** Waits until the free-mode carousel of the three modes takes keys. */
    void awaitModes() {
        long end = System.currentTimeMillis() + 8000;
        // The carousel takes keys only once transitioning has ended, orbitCount has reached 2 and
        // orbitStep has reached 5.
        while ((Boolean) field(canvas(), "transitioning") || (Byte) field(canvas(), "orbitCount") < 2
                || (Byte) field(canvas(), "orbitStep") < 5) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the modes did not show");
            }
            sleep(20);
        }
        sleep(100);
    }

    static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * An interrupt during a sleep fails the test.
     */
    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
