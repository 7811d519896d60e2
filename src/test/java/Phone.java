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
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, OK = -6, BACK = -7, CLEAR = -8;

    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();

    static {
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
    final NoUiDisplayComponent screen = new NoUiDisplayComponent();

    Phone() {
        this("target/bubblebeats.jad");
    }

    Phone(String jad) {
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent display = screen;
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

    void down(int code) {
        canvas().keyPressed(code);
        sleep(140);
    }

    void up(int code) {
        canvas().keyReleased(code);
        sleep(140);
    }

    void press(int code) {
        down(code);
        up(code);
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
        sleep(150);
    }

    /** From the start to the main menu: logo, English, logo, loading, sound yes, any key. */
    void toMainMenu() {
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
        press(FIRE);
        await(8, 5);
        press(FIRE);
        await(-4, 5);
        sleep(1200);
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

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
