import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet: runs the registration check first, then the game canvas and its thread.
public class Main extends MIDlet {
    GameCanvas canvas;

    protected void startApp() {
        // startApp runs again after each resume; this keeps a single canvas and game thread.
        if (canvas != null) {
            return;
        }
        RegStarter.start(this);
        // Nothing starts and canvas stays null, so the next startApp repeats the check.
        if (RegStarter.registrator == null) {
            return;
        }
        Display display = Display.getDisplay(this);
        canvas = new GameCanvas(this, display);
        display.setCurrent(canvas);
        new Thread(canvas).start();
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
