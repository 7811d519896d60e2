// Resource ids: language suffixes of the images, sprite type keys with the .anj file of each, result rows.
public final class SoundIds {
    /**
     * Indexed by language in the Texts order; five entries, like softKeyWidths and every
     * per-language Texts array.
     */
    public static final String[] langSuffix = {"", "_f", "_i", "_d", "_e"};

    // sprite type key -> name of its .anj file
    public static final String[] typeNames = {"menu", "beat0", "beat1", "beat2", "hit0", "stack0", "catch0",
            "player0", "player1", "player2", "player3", "player4", "player5", "player6", "player7", "player8",
            "player9", "player10", "player11", "player12", "player13", "player14", "player15", "cursor1", "cursor0",
            "cursor2", "circle0", "circle1", "match0", "match1", "match2"};

    // the keys each screen loads and the keys each mode spawns its effects with
    public static final byte[] menuSpriteIds = {0};
    /**
     * Keys index typeNames, e.g. key 3 loads beat2.
     */
    public static final byte[] beatSpriteIds = {1, 2, 3};
    /**
     * The same array object as beatSpriteIds, not a copy, so a write through either name shows in
     * both; stage30, 32, 33, 34, 35 and 36 share arrays the same way.
     */
    public static final byte[] bulletSpriteIds = beatSpriteIds;
    public static final byte[] hitSpriteIds = {4};
    /**
     * Both entries are key 5, stack0.
     */
    public static final byte[] missSpriteIds = {5, 5};
    public static final byte[] catchSpriteIds = {6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22};
    /**
     * Loads cursor0, cursor1, cursor2 in that order: keys 24, 23, 25.
     */
    public static final byte[] cursorSpriteIds = {24, 23, 25};
    public static final byte[] circleSpriteIds = {26, 27};
    /**
     * Key 28 appears twice, so match0 serves the first two entries; stage37 lists each key once.
     */
    public static final byte[] matchSpriteIds = {28, 28, 29, 30};
    /**
     * Stage N pairs with resultRows[N - 30], e.g. stage 31 with the row {10, 6, 4, 5}.
     */
    public static final byte[] stage30SpriteIds = beatSpriteIds;
    public static final byte[] stage31SpriteIds = {5};
    public static final byte[] stage32SpriteIds = hitSpriteIds;
    public static final byte[] stage33SpriteIds = catchSpriteIds;
    public static final byte[] stage34SpriteIds = cursorSpriteIds;
    public static final byte[] stage35SpriteIds = bulletSpriteIds;
    public static final byte[] stage36SpriteIds = circleSpriteIds;
    public static final byte[] stage37SpriteIds = {28, 29, 30};

    public static final byte careerMode = 1;
    public static final byte freeMode = 2;

    // per stage 30..37: the Texts.resultLabels row of each value paintResults draws
    public static final byte[][] resultRows = {{0, 1, 2, 3, 4, 5}, {10, 6, 4, 5}, {0, 1, 2, 3, 4, 5},
            {7, 11, 4, 5}, {7, 4, 5}, {8, 1, 2, 3, 4, 5}, {12, 9, 3, 4, 5}, {13, 1, 2, 9, 3, 4, 5}};

    // per language: widths of the left and right soft key labels in fuhao2
    public static final int[][] softKeyWidths = {{50, 50}, {56, 56}, {56, 56}, {60, 60}, {56, 56}};
}
