/**
 * Position, size and speed of a unit in hundredths of a pixel, and the stat tables of the unit
 * types. posX and posY are the unit's centre.
 */
public class UnitData {

    // Per unit type, in px: width, height, speedX, speedY, contact damage, power, then x/y offset
    // pairs where shots leave the unit. Boss types are 8 to 10.
    private static final int[][] STATS = {
        {14, 14, 2, 0, 5, 3, -6, 0},
        {14, 14, 3, 0, 5, 3, -6, 0},
        {18, 28, 2, 0, 8, 5, -8, 0},
        {18, 28, 1, 0, 8, 6, -8, 0},
        {24, 14, 3, 0, 6, 4, -10, 0},
        {28, 28, 1, 0, 10, 8, -12, 0},
        {30, 18, 2, 0, 10, 10, -14, 0},
        {30, 18, 2, 0, 10, 12, -14, 0},
        {36, 36, 0, 0, 20, 150, -18, 0},
        {40, 70, 0, 0, 20, 120, -30, 0},
        {36, 56, 0, 0, 20, 90, -18, 0}
    };
    // The player's ship, unit type 100.
    private static final int[] PLAYER_STATS = {24, 16, 4, 4, 5, 20, 16, 0};

    // Per unit type, one row per part: move mode, sprite index, frame count.
    private static final byte[][][] PARTS = {
        {{0, 4, 2}}, {{0, 5, 2}}, {{0, 6, 2}}, {{0, 6, 2}}, {{0, 4, 2}}, {{0, 7, 4}},
        {{0, 7, 4}}, {{0, 8, 4}}, {{0, 10, 3}}, {{0, 9, 3}}, {{0, 8, 4}}
    };
    /**
     * The ship has a single part.
     */
    private static final byte[][] PLAYER_PARTS = {{0, 0, 2}};

    // Edges for isOffScreen
    static final int LEFT = 1, TOP = 2, BOTTOM = 4, RIGHT = 8;

    /**
     * Hundredths of a pixel, like width, height and the speeds.
     */
    public int posX, posY;
    public short width, height, speedX, speedY;
    /**
     * 0 means a slot is free to be cleared; Bullet and Pickup use 1 for active.
     */
    public byte contactDamage, unitType, mode;

    public static int[] getUnitStats(int type) {
        // Type 100 picks the ship's row; any other type indexes STATS, so types 0 to 10 are valid.
        return type == 100 ? PLAYER_STATS : STATS[type];
    }

    public static byte[][] getPartData(int type) {
        return type == 100 ? PLAYER_PARTS : PARTS[type];
    }

    public final boolean collidesWith(UnitData other) {
        // Boxes overlap when the distance between centres is below half of the summed sizes: a 600
        // shot and a 1600 pickup touch while |dx| is under 1100. Touching edges do not count,
        // since the test is strict.
        return Math.abs(posX - other.posX) * 2 < width + other.width
            && Math.abs(posY - other.posY) * 2 < height + other.height;
    }

    /** True when the unit has wholly left the 176x220 screen past one of the given edges. */
    public final boolean isOffScreen(int edges) {
        // Example: a 600 high shot at posY -301 has its bottom at -1, so it is off the top; at
        // -300 it is still on screen.
        return ((edges & LEFT) != 0 && posX + width / 2 < 0)
            || ((edges & TOP) != 0 && posY + height / 2 < 0)
            || ((edges & BOTTOM) != 0 && posY - height / 2 > 220 * 100)
            || ((edges & RIGHT) != 0 && posX - width / 2 > 176 * 100);
    }

    /** How far ahead of the muzzle a shot of this move mode starts. */
    public static int bulletOffset(int moveMode) {
        // Mode 0 starts at the muzzle, mode 1 5 px ahead and mode 2 10 px ahead.
        return moveMode * 500;
    }
}
