/**
 * Holds the program's shared layout numbers, colour values and animation tables as public static
 * fields, all set once when the class initializes. Several arrays are parallel. The nine animation
 * tables share one index, and the five-entry tables line up with the five rows of pathPoints,
 * playerSequenceLengths and playerStripFrames. No field is final, so any value can be reassigned at run time,
 * but derived fields are not recomputed when that happens.
 */
public final class GameConstants {
    public static String resourceFolder = "";
    public static int captionTextY = 110;
    public static int mapTop = 45;
    public static byte barSize = 6;
    public static byte lineHeight = 22;
    public static int frameAreaHeight = 280;
    public static int modeIconsY = 155;
    public static int titleTextY = 70;
    public static int smallInset = 3;
    public static int menuTabX = 70;
    public static int frameAreaWidth = 170;
    public static int visibleRows = 5;
    /**
     * Sets the length of the three tables below when the class initializes. They read it through
     * the qualified class name, so Java would accept this line being moved below them, and the
     * arrays would then silently be created with length 0.
     */
    public static byte flakeCount = 32;
    public static byte textPageLines = 6;
    public static int[] flakeColors = {12599360, 4243520, 12632256, 12632128};
    /**
     * Twelve steps that rise to 6, fall to -6 and return to 0. They sum to zero, so cycling
     * through them repeatedly causes no drift.
     */
    public static byte[] waveOffsets = {0, 3, 5, 6, 5, 3, 0, -3, -5, -6, -5, -3};
    /**
     * Each of these three tables starts as 32 zeros, and nothing here fills them.
     */
    public static int[] flakeX = new int[GameConstants.flakeCount];
    public static int[] flakeY = new int[GameConstants.flakeCount];
    public static int[] flakeSpeed = new int[GameConstants.flakeCount];
    public static int frameAreaTop = 45;
    public static int menuListY = 180;
    /**
     * Ten values, which is five x,y pairs: one for each row of pathPoints.
     */
    public static int[] badgePositions = {110, 0, 38, 9, 97, 29, 60, 103, 7, 129};
    public static int mapBandHeight = 175;
    /**
     * Five rows of 20 values each, which is ten x,y pairs per row.
     */
    public static int[][] pathPoints =
            {{-2, 91, 20, 63, 46, 45, 43, 14, 42, -10, 75, -3, 93, 30, 114, 8, 140, 20, 129, 54}, {18, 144, 37, 121, 31, 96, 58, 92, 67, 65, 103, 64, 96, 30, 125, 29, 148, 52, 148, 73}, {37, 104, 24, 85, 35, 63, 56, 47, 79, 56, 103, 69, 126, 77, 154, 78, 154, 103, 136, 125}, {19, 47, 46, 48, 71, 47, 83, 68, 106, 80, 86, 97, 88, 120, 116, 120, 144, 110, 187, 113}, {1, 134, 8, 113, 25, 98, 34, 80, 32, 54, 57, 50, 80, 49, 102, 50, 86, 30, 70, 12}};
    /**
     * Holds one entry per animation, with values 0 to 4. animationFrames, animationLengths,
     * animationLeftOffsets, overlayOffsets and overlayFrames all have these same nine entries in the
     * same order.
     */
    public static byte[] animationStrips = {0, 1, 2, 3, 0, 0, 0, 4, 0};
    public static byte[][] animationFrames =
            {{0, 1, 2, 3, 4, 5, 6, 7}, {0, 1, 2, 3, 4, 5}, {0, 1, 2, 3, 4}, {0, 1, 2, 2, 1, 2, 2, 1, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0}, {0, 1, 2, 3, 4, 20, 4, 3, 2, 1, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
    /**
     * Each entry equals the length of the matching animationFrames and overlayFrames rows, so
     * change them together. For example, entry 7 is 11 and both row 7 arrays have eleven values.
     */
    public static byte[] animationLengths =
            {8, 6, 5, 9, 9, 9, 7, 11, 10};
    public static byte[] spriteFrameCounts =
            {8, 6, 5, 3, 5};
    public static byte[] animationLeftOffsets =
            {17, 18, 18, 18, 17, 17, 17, 17, 17};
    /**
     * Holds two values per frame, so each row is twice its animationLengths entry; for example,
     * row 0 has 16 values for 8 frames.
     */
    public static byte[][] overlayOffsets =
            {{16, 22, 20, 18, 15, 23, 17, 18, 16, 22, 19, 21, 29, 23, 12, 20}, {16, 22, 16, 22, 16, 23, 16, 23, 16, 22, 16, 22}, {14, 22, 14, 24, 14, 23, 14, 22, 15, 22}, {16, 22, 16, 22, 16, 22, 16, 22, 16, 22, 16, 22, 16, 22, 16, 22, 16, 22}, {16, 22, 16, 22, 16, 22, 16, 22, 16, 20, 16, 22, 16, 22, 16, 22, 16, 22}, {16, 22, 20, 22, 20, 21, 20, 22, 20, 21, 20, 22, 20, 21, 18, 22, 16, 22}, {16, 22, 16, 22, 16, 22, 16, 21, 16, 22, 16, 22, 16, 22}, {18, 19, 11, 17, 8, 18, 13, 14, 0, 0, 0, 0, 0, 0, 13, 14, 8, 18, 11, 17, 18, 19}, {16, 22, 16, 22, 16, 22, 16, 22, 16, 22, 16, 22, 16, 22, 16, 22, 16, 22, 16, 22}};
    public static byte[][] overlayFrames =
            {{0, 1, 2, 3, 4, 5, 5, 6}, {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {7, 8, 9, 9, 8, 9, 9, 8, 7}, {0, 10, 11, 12, 12, 12, 11, 10, 0}, {0, 11, 12, 11, 12, 11, 12, 10, 0}, {0, 7, 2, 2, 2, 7, 0}, {0, 0, 2, 2, 20, 20, 20, 2, 2, 0, 0}, {10, 11, 10, 11, 12, 13, 14, 15, 15, 15}};
    /**
     * Computed once from animationStrips.length, giving 9. It does not follow later reassignment of
     * that array.
     */
    public static byte animationCount = (byte) animationStrips.length;
    public static byte rowsPerWorld = 4;
    public static byte[][] playerSequenceLengths =
            {{5, 3, 5, 0}, {6, 3, 6, 0}, {6, 4, 4, 0}, {5, 4, 4, 0}, {6, 3, 10, 0}};
    /**
     * Twenty rows grouped into five blocks of rowsPerWorld, where the fourth row of each block is
     * empty. Each playerSequenceLengths[i][j] equals the length of row i*4+j; for example, playerSequenceLengths[4][2]
     * is 10 and row 18 has ten values.
     */
    public static byte[][] playerSequences =
            {{0, 1, 2, 3, 4}, {0, 1, 2}, {0, 0, 1, 2, 3}, new byte[0], {0, 1, 2, 3, 2, 1}, {0, 1, 2}, {0, 1, 2, 3, 2, 3}, new byte[0], {0, 1, 2, 3, 4, 5}, {0, 1, 2, 3}, {0, 1, 2, 3}, new byte[0], {0, 1, 2, 3, 1}, {0, 1, 2, 3}, {0, 1, 0, 1}, new byte[0], {0, 1, 2, 3, 2, 1}, {0, 1, 2}, {0, 1, 2, 0, 3, 4, 5, 4, 5, 0}, new byte[0]};
    public static byte[][] playerStripFrames =
            {{5, 3, 4, 0}, {4, 3, 4, 0}, {6, 4, 4, 0}, {4, 4, 2, 0}, {4, 3, 6, 0}};
    public static byte[] enemyFrameCounts = {4, 6};
    public static int[] skyColors =
            {921102, 1311788, 12640700, 12350012, 595716};
    public static int[] groundColors =
            {7825974, 6065067, 9333061, 13944476, 11061293};
    public static int[] backdropBaseY =
            {140, 180, 140, 140, 140};
    public static byte energyBarWidth = 44;
    public static byte energyBarHeight = 12;
    public static byte boltOffset = 22;
    public static byte cellSize = 30;
    public static byte boxWidth = 46;
    public static byte tilePixels = 30;
    public static byte halfTilePixels = (byte) (tilePixels / 2);
    /**
     * Shifting tilePixels left by one gives 30 << 1 = 60. The byte cast would wrap to a negative
     * value once tilePixels exceeds 63. Like halfTilePixels, this value is fixed at class
     * initialization.
     */
    public static byte twoTilePixels = (byte) (tilePixels << 1);
    private static byte tileSize = 28;
    public static byte energyFillLeft = (byte) (tileSize / 2);
   
}
