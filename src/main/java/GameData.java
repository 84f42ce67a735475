//static data container
public final class GameData {
  /**
   * All fields are public, static and non-final, so any class may read or overwrite them at run
   * time.
   */
  public static int gravity = 25;

  public static int lives = 4;

  public static int screenWidth = 124;

  public static int screenHeight = 110;

  public static String text = "";

  public static byte startRow = 5;

  public static int originX = 40;

  public static byte endRow = 11;

  public static int originY = 40;

  public static int pixelScale = 23;

  public static int durationTicks = 60;

  public static byte cellSize = 6;

  public static byte cellCount = 32;

  public static int[] palette = {12599360, 4243520, 12632256, 12632128};

  public static byte[] waveOffsets = {0,3,5,6,5,3,0,-3,-5,-6,-5,-3};

  /**
   * Sized from cellCount during class initialization, so cellCount must stay declared above these
   * three arrays; each starts as 32 zeros, and a later change to cellCount does not resize them.
   */
  public static int[] bufferA = new int[cellCount];

  public static int[] bufferB = new int[cellCount];

  public static int[] bufferC = new int[cellCount];

  public static int horizon = 90;

  public static int[] spawnWeights = {57,0,22,4,56,14,34,51,6,64};

  public static int floorY = 90;

  public static int[][] layoutRows = {{-1,45,10,31,23,22,21,7,21,-5,37,-1,46,15,57,4,70,10,64,27},{9,72,18,60,15,48,29,46,33,32,51,32,48,15,62,14,74,26,74,36},{18,52,12,42,17,31,28,23,39,28,51,34,63,38,77,39,77,51,68,62},{9,23,23,24,35,23,41,34,53,40,43,48,44,60,58,60,72,55,93,56},{0,67,4,56,12,49,17,40,16,27,28,25,40,24,51,25,43,15,35,6}};

  public static byte[] stepCounts = {0,1,2,3,0,0,0,4,0};

  /**
   * The row lengths 8, 6, 5, 9, 9, 9, 7, 11 and 10 match the shapeIndexes rows and the entries of
   * patternA, so these three stay parallel by row.
   */
  public static byte[][] frameIndexes = {{0,1,2,3,4,5,6,7},{0,1,2,3,4,5},{0,1,2,3,4},{0,1,2,2,1,2,2,1,0},{0,0,0,0,0,0,0,0,0},{0,0,0,0,0,0,0,0,0},{0,0,0,0,0,0,0},{0,1,2,3,4,20,4,3,2,1,0},{0,0,0,0,0,0,0,0,0,0}};

  public static byte[] patternA = {8,6,5,9,9,9,7,11,10};

  public static byte[] patternB = {8,6,5,3,5};

  public static byte[] patternC = {10,10,10,10,10,10,10,10,10};

  /**
   * Each row holds two bytes for every entry of the matching frameIndexes row; for example, row 0
   * has 16 bytes for 8 frames.
   */
  public static byte[][] shapeTable = {{9,13,12,10,9,13,10,10,9,13,11,12,17,13,7,12},{9,13,9,13,9,13,9,13,9,13,9,13},{8,13,8,14,8,13,8,13,9,13},{9,13,9,13,9,13,9,13,9,13,9,13,9,13,9,13,9,13},{9,13,9,13,9,13,9,13,9,12,9,13,9,13,9,13,9,13},{9,13,12,13,12,12,12,13,12,12,12,13,12,12,10,13,9,13},{9,13,9,13,9,13,9,12,9,13,9,13,9,13},{10,11,6,10,4,10,7,8,0,0,0,0,0,0,7,8,4,10,6,10,10,11},{9,13,9,13,9,13,9,13,9,13,9,13,9,13,9,13,9,13,9,13}};

  public static byte[][] shapeIndexes = {{0,1,2,3,4,5,5,6},{0,0,0,0,0,0},{0,0,0,0,0},{7,8,9,9,8,9,9,8,7},{0,10,11,12,12,12,11,10,0},{0,11,12,11,12,11,12,10,0},{0,7,2,2,2,7,0},{0,0,2,2,20,20,20,2,2,0,0},{10,11,10,11,12,13,14,15,15,15}};

  /**
   * Evaluated once at initialization as 9, so reassigning stepCounts later leaves this value
   * stale.
   */
  public static byte stepTotal = (byte)stepCounts.length;

  public static int speed = 85;

  public static byte stepCount = 4;

  /**
   * Each row lists the lengths of four consecutive routeSteps rows; for example, {5,3,5,0} matches
   * routeSteps rows 0 to 3, and stepCount 4 equals that group width.
   */
  public static byte[][] routeTable = {{5,3,5,0},{6,3,6,0},{6,4,4,0},{5,4,4,0},{6,3,10,0}};

  /**
   * The twenty rows form five groups of four, and each group ends with an empty row.
   */
  public static byte[][] routeSteps = {{0,1,2,3,4},{0,1,2},{0,0,1,2,3},new byte[0],{0,1,2,3,2,1},{0,1,2},{0,1,2,3,2,3},new byte[0],{0,1,2,3,4,5},{0,1,2,3},{0,1,2,3},new byte[0],{0,1,2,3,1},{0,1,2,3},{0,1,0,1},new byte[0],{0,1,2,3,2,1},{0,1,2},{0,1,2,0,3,4,5,4,5,0},new byte[0]};

  public static byte[][] routeAlt = {{5,3,4,0},{4,3,4,0},{6,4,4,0},{4,4,2,0},{4,3,6,0}};

  public static byte[] pairDelays = {4,6};

  public static int[] paletteLight = {921102,1311788,12640700,12350012,595716};

  public static int[] paletteDark = {7825974,6065067,9333061,13944476,11061293};

  public static int[] hitPoints = {70,90,70,70,70};

  public static byte spriteWidth = 26;

  public static byte spriteHeight = 7;

  public static byte frameWidth = 13;

  public static byte frameHeight = 18;

  public static byte jumpHeight = 27;

  public static byte fallSpeed = 18;

  /**
   * Computed once as 18 / 2 = 9.
   */
  public static byte halfFrame = (byte)(frameHeight / 2);

  public static int level = 2;

  /**
   * The shift doubles fallSpeed, 18 << 1 = 36, which fits a byte after the cast.
   */
  public static byte doubleFall = (byte)(fallSpeed << 1);

  private static byte baseUnit = 16;

  /**
   * Gives 16 / 2 = 8 at initialization; baseUnit is private, so other classes see only this
   * derived value.
   */
  public static byte halfBase = (byte)(baseUnit / 2);
}
