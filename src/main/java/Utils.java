import java.util.Random;

// Small helpers of the game screens.
public final class Utils {
    /**
     * One generator is shared by all callers.
     */
    private static Random random = new Random();

    // A random number in [0, n).
    public static int randomInt(int n) {
        return random.nextInt(n);
    }

    // Whether the rectangles {x, y, w, h} overlap.
    public static boolean overlaps(int[] a, int[] b) {
        // The comparisons are strict, so rectangles that only touch at an edge do not overlap.
        return a[0] < b[0] + b[2] && b[0] < a[0] + a[2] && a[1] < b[1] + b[3] && b[1] < a[1] + a[3];
    }

    // Height above the centre of the circle of radius r around cx at x; 0 outside it.
    public static int sweepY(int cx, int x, int r) {
        int dx = x - cx;
        if (dx * dx >= r * r) {
            return 0;
        }
        // For r = 5 and x - cx = 3 this is sqrt(16) = 4, and the cast truncates any fraction.
        return (int) Math.sqrt(r * r - dx * dx);
    }
}
