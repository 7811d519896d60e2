/*
 * Keeps one sprite animation. show turns the byte type key and action into the SpriteLib's
 * indices, restarts the tick and sets state to 1 to mark the effect active. update advances the
 * tick once per call and either rewinds or ends the animation on its last frame. paint draws the
 * frame the library finds for the current tick at the stored position plus an offset.
 */
import javax.microedition.lcdui.Graphics;

// An animated sprite drawn from a SpriteLib: started ones loop until reset, spawned ones play once.
// The last step of a sequence marks its end.
public final class Sfx {
    private SpriteLib lib;
    public int state;
    public int kind;
    private int type;
    private int action;
    private int tick;
    private int x;
    private int y;
    private boolean looping;

    public Sfx(SpriteLib lib, GameScreen screen) {
        this.lib = lib;
    }

    public final void start(byte type, int action, int x, int y) {
        show(type, action, x, y, true);
    }

    public final void spawn(byte type, int action, int x, int y) {
        show(type, action, x, y, false);
    }

    /**
     * kind keeps the action number as it was passed, while action holds the index the library
     * resolved for it.
     */
    private void show(byte type, int action, int x, int y, boolean loop) {
        this.type = lib.indexOfType(type);
        this.action = lib.getActionIndex(this.type, action);
        kind = action;
        looping = loop;
        tick = 0;
        state = 1;
        moveTo(x, y);
    }

    public final void moveTo(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void move(int dx, int dy) {
        x += dx;
        y += dy;
    }

    public final void update() {
        if (state == 0) {
            return;
        }
        tick++;
        // Frame indices count from 0, so with four frames the effect rewinds or ends once the tick
        // maps to frame index 3.
        if (lib.findFrameIndex(type, action, tick) >= lib.getFrameCount(type, action) - 1) {
            if (looping) {
                tick = 0;
            } else {
                state = 0;
            }
        }
    }

    public final void paint(Graphics g, int dx, int dy) {
        lib.paintFrame(g, x + dx, y + dy, type, action, lib.findFrameIndex(type, action, tick));
    }

    public final void reset() {
        state = 0;
    }

    public final void release() {
        state = 0;
        lib = null;
    }
}
