import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Screen subclass whose constructor does the start-up work: it reads application properties,
 * applies key code overrides, sets up the bitmap font, picks a language suite and chooses the
 * first screen state. The other fields hold images, menu action tables and fixed-point grid
 * geometry used by the drawing and game code.
 */
final class GameScreen2 extends GameScreen implements Runnable {
	/**
	 * Static, so one value is shared by every instance of this class.
	 */
	private static boolean allUnlocked = false;
	private TextRenderer font = new TextRenderer();
	private Image bgMenu;
	private Image bgGame;
	private Image bgEnd;
	private Image bgLoading;
	private Image bgBunker;
	private Image imgUi;
	private Image buttonImage;
	private Image imgHud;
	private Image cornerIcon;
	private Image imgReel;
	private Image imgSlotReel;
	private Image imgStats;
	private Image imgEnemy;
	private Image imgNumbers;
	private Image imgWater;
	private Image imgTitle1;
	private Image imgTitle2;
	private Image imgSelect1;
	private Image imgSelect2;
	private Image[] cornerImages = new Image[5];
	private Image frameImage;
	private Image[] iconImages = new Image[5];
	private Image[] pointerImages = new Image[4];
	private Image[] effectImages = new Image[5];
	private Image arrowImage;
	private Image arrowImage2;
	private Image imgArrowA;
	private Image imgArrowB;
	private Image imgArrowC;
	private Image imgArrowD;
	private Image dialogImage;
	private Image imgFont;
	private Image cursorImage;
	private Image backImage;
	private Image cardBack;
	private Image lightImage;
	private Image explosionImage;
	private Image imgCoin;
	private Image imgBall;
	private Image crateImage;
	private Image goalPoseImage;
	private Image imgPlanet;
	private int bottomBarHeight;
	private int buttonHeight;
	private int cursorSize;
	private int cursorX;
	private int cursorY;
	private int cursorOffsetX;
	private int cursorOffsetY;
	private byte headHeight;
	private byte effectWidth;
	/**
	 * Sized from the Constants counts, so those counts must be set before an instance is built.
	 */
	private byte[] animWidths = new byte[Constants.animCount];
	private byte[] ghostWidths = new byte[Constants.ghostCount];
	/**
	 * keyMapA, keyMapB and keyMapC are not used on their own; the constructor may put them in
	 * place of rows 0 and 4 of menuActions, and later writes to those rows then change these
	 * arrays.
	 */
	private int[] keyMapA = new int[] { -1, 120, 121, 12, 10, 11, 13, -1, -1,
			-1, -1 };
	private int[] keyMapB = new int[] { -1, 6, 119, 12, 10, 11, 13, -1, -1, -1,
			-1 };
	private int[] keyMapC = new int[] { 87, -1, 91, 88, 89, 92, -1 };
	/**
	 * One action row per menu. countPlayableSuites writes 0 into the first entries of row 3, which
	 * has seven entries, so more than seven language files would throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private int[][] menuActions = new int[][] {
			new int[] { -1, 6, -1, -1, -1, 12, 10, 11, 13, -1 },
			new int[] { 16, -1 },
			new int[] { 57, -1, -1, -1, -1 },
			new int[] { -1, -1, -1, -1, -1, -1, -1 },
			new int[] { 87, 90, 91, 88, 89, 92, -1 },
			new int[] { 24, 26, 28, 30, 32, 34, 46 },
			new int[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 },
			new int[] { 52, 53, 54 }, new int[] { 111, 112, -1 },
			new int[] { 0, -1, -1, -1, -1, -1, -1, -1, -1, -1 },
			new int[] { 76, -1 }, new int[] { 111, 89, -1 },
			new int[] { 78, 79, 80, -1 }, new int[] { 77, -1 },
			new int[] { 111, 112, -1 }, new int[] { 111, 112, -1 },
			new int[] { 111, 112, -1 }, new int[] { -1 },
			new int[] { 115, 117 }, new int[] { 111, 112 }, new int[] { 138 },
			new int[] { 124 }, new int[] { 125 } };
	private byte[] animFrames2 = new byte[24];
	private byte[] enabledFlags = new byte[24];
	private byte[] indexOffsets = new byte[24];
	private byte menuIndex = 0;
	private int animFrame;
	private int scrollOffset;
	private byte menuIndex2;
	private byte heroFrame;
	private byte idleCount;
	private byte doorDirection = 0;
	private byte alertLevel = 0;
	private byte bonusCounter = 0;
	private boolean exitRequested = false;
	private boolean menuLocked = false;
	private byte retryCount = 0;
	private byte pathLength = 0;
	private int[] pathX = new int[8];
	private int[] pathY = new int[8];
	private int[] arcX = new int[24];
	private int[] arcY = new int[24];
	private byte frameTick;
	private byte levelIndex;
	private int timeLeft;
	private int maxEnergy;
	private int bonusPoints;
	private byte animTimer;
	private byte animState;
	private byte ammo;
	private byte aimMode;
	private int backdropWidth = 64;
	private int backdropHeight = 100;
	private int backdropX = 0;
	private int backdropY = 0;
	private int viewCols;
	private int viewRows;
	private int halfViewCols;
	private int halfViewRows;
	private int currentWorld;
	private int moveState;
	private int endX;
	private int speedFactor = 1;
	private int gravityStep = 8;
	private byte[] mapCodes = new byte[100];
	private short[] mapOverlay = new short[100];
	private int mapWidth;
	private int mapHeight;
	private int clipX;
	private int clipY;
	private int clipWidth;
	private int clipHeight;
	private byte tileSize = 24;
	private byte cellWidth = 22;
	// cell dimensions in 8.8 fixed point
	private int cellWidthFixed = cellWidth << 8;
	private int halfCellWidth = cellWidth / 2 << 8;
	private int cellHeightFixed = tileSize << 8;
	private int halfCellHeight = tileSize / 2 << 8;
	private byte borderWidth = 4;
	private byte farRange = 7;
	private byte nearRange = 6;
	private int itemIndex;
	private int anchorX2 = 0;
	private int anchorY2 = 0;
	private int lastX = 0;
	private int lastY = 0;
	private int markerX;
	private int markerY;
	private int firstCol;
	private int firstRow;
	private static byte[] charWidths = new byte[] { 13, 13, 13, 13, 4, 5, 12,
			12, 13, 13, 13, 13, 6, 7, 12, 12, 12, 12, 12, 12, 4, 5, 4, 5, 13,
			13, 13, 13, 13, 13, 13, 13, 12, 12, 12, 12, 4, 5, 6, 7, 12, 12, 12,
			12, 12, 12, 12, 12, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13,
			13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13,
			13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13,
			13, 13, 12, 12, 12, 12, 12, 12, 12, 12, 13, 13, 13, 13, 13, 13, 13,
			13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13,
			13, 13, 13, 13, 13, 13, 13, 13, 13 };
	/**
	 * Every entry is 0, 128*tileSize or 256*tileSize, which is 0, 3072 or 6144 with tileSize 24:
	 * zero, half a cell height or a full cell height in the same 8.8 scale as halfCellHeight and
	 * cellHeightFixed.
	 */
	private int[] gravityTable = new int[] { 0, 0, 128 * tileSize,
			256 * tileSize, 128 * tileSize, 256 * tileSize, 256 * tileSize, 0,
			128 * tileSize, 0, 256 * tileSize, 256 * tileSize, 0,
			256 * tileSize, 128 * tileSize, 0, 0, 256 * tileSize,
			256 * tileSize, 0, 0, 0, 256 * tileSize, 256 * tileSize, 0, 0,
			256 * tileSize, 256 * tileSize, 0, 256 * tileSize, 256 * tileSize,
			0, 0, 0, 256 * tileSize, 128 * tileSize, 0, 128 * tileSize,
			256 * tileSize, 256 * tileSize, 0, 256 * tileSize, 256 * tileSize,
			128 * tileSize, 0, 128 * tileSize, 256 * tileSize, 0, 0, 0,
			256 * tileSize, 0, 256 * tileSize, 0, 256 * tileSize,
			256 * tileSize, 256 * tileSize, 256 * tileSize, 0, 256 * tileSize,
			0, 256 * tileSize, 0, 0 };
	/**
	 * The table has 64 entries. shapeOffsets steps by 4 up to 48 and then 64, with -1 at the end,
	 * and shapeCounts is 1 for the first twelve starts and 4 for the start at 48. Four groups of
	 * four from 48 reach exactly 64, the table length.
	 */
	private static int[] sinTable = new int[] { 229, -114, 114, 229, -229,
			-114, 114, -229, 229, -114, 114, 229, -229, -114, 114, -229, 181,
			181, 181, -181, -181, 181, 181, 181, 181, -181, 181, 181, -181,
			-181, 181, -181, 114, -229, 229, 114, 114, -229, 229, 114, -114,
			-229, 229, -114, -114, -229, 229, -114, 0, -256, 256, 0, 256, 0, 0,
			256, 0, 256, -256, 0, -256, 0, 0, -256 };
	private static int[] shapeOffsets = new int[] { 0, 4, 8, 12, 16, 20, 24,
			28, 32, 36, 40, 44, 48, 64, -1 };
	private int[] shapeCounts = new int[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
			4, 0, 0 };
	private static int[] frameDelays = new int[] { 6861, 6861, 6861, 6861,
			8678, 8678, 8678, 8678, 6861, 6861, 6861, 6861, 6144, 6144, 6144,
			6144, 1 };
	/**
	 * Nine slots, one per cell of the 3x3 block described by cellOffsetsX and cellOffsetsY.
	 */
	private byte[] neighborA = new byte[9];
	private byte[] neighborB = new byte[9];
	/**
	 * Together with cellOffsetsY this lists the nine neighbour offsets in row-major order, one
	 * tile (256*24 = 6144) apart. Index 4 is (0, 0), the centre cell.
	 */
	private int[] cellOffsetsX = new int[] { -256 * tileSize, 0,
			256 * tileSize, -256 * tileSize, 0, 256 * tileSize,
			-256 * tileSize, 0, 256 * tileSize };
	private int[] cellOffsetsY = new int[] { -256 * tileSize, -256 * tileSize,
			-256 * tileSize, 0, 0, 0, 256 * tileSize, 256 * tileSize,
			256 * tileSize };
	private int rowStart = 0;
	private int rowEnd;
	private int colStart;
	private int cellPxX;
	private int cellPxY;
	private int gridHeight;
	private int cellX;
	private int cellY;
	private int cellIndex;
	private int anchorX;
	private int anchorY;
	private int angle;
	private int cellFlags;
	private int lives = 0;
	private int cooldown = 25;
	private int edgeAx;
	private int edgeAy;
	private int edgeBx;
	private int edgeBy;
	private int relX;
	private int relY;
	private int edgeDx;
	private int edgeDy;
	private int hitPointX;
	private int hitPointY;
	private int diffX;
	private int diffY;
	private int distSq;
	private int edgeLength;
	private int[][] matrix = new int[][] { { 0, 0, 0, 0, 0, 0 },
			{ 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0 } };
	private int hitCount = 0;
	private int minDistSq;
	private int bestHit;
	private int cornerAx;
	private int cornerAy;
	private int cornerBx;
	private int cornerBy;
	private int projection;
	private int dotVelocity;
	/**
	 * halfCellWidth squared is 2816*2816 = 7,929,856, well inside int range. It is in squared 8.8
	 * units, so it only compares against values of the same scale.
	 */
	private int cellAreaSquared = halfCellWidth * halfCellWidth;
	private int spriteCount = 0;
	/**
	 * Parallel arrays with eight slots each; a given index refers to the same object in all of
	 * them.
	 */
	private int[] spriteType = new int[8];
	private int[] spriteX = new int[8];
	private int[] spriteY = new int[8];
	private int[] objectFacing = new int[8];
	private int[] hBuffer = new int[8];
	private int[] aBuffer = new int[8];
	private int[] bBuffer = new int[8];
	private int[] cBuffer = new int[8];
	private int[] dBuffer = new int[8];
	private int[] eBuffer = new int[8];
	private int[] fBuffer = new int[8];
	private int[] gBuffer = new int[8];
	private int[] spriteState = new int[8];
	private static long lastFrameTime;
	private int prevState;
	private int elapsedTime;
	private boolean isRunning;
	/**
	 * Static and shared by all instances; the language list clears it before adding its regions.
	 */
	private static Vector hitRegions = new Vector();
	public int tickCount;
	private int lastKey;
	private int lastKeyCode;

	/**
	 * The order of steps matters. The state is set first, properties are read into inherited
	 * fields, and applyScreenSize runs before the commands and the off-screen image are created
	 * from the screen size.
	 */
	GameScreen2() {
		super.screenState = -4;

		((GameScreen) this).clearKeyStates();
		((GameScreen) this).initLanguages();
		// Each property falls back to its default when absent. Several values go into inherited
		// fields whose names do not follow the key, for example the left key code stored in
		// shakeAmount.
		swapKeys = GameScreen.getBooleanProperty("Glu-Softkey-Reverse", false);
		volumeEnabled = GameScreen.getBooleanProperty(
				"Glu-Volume-Control-Enabled", true);
		// The result is discarded.
		GameScreen.getBooleanProperty("Glu-Special-Landscape", false);
		topOffset = GameScreen.getIntProperty("Glu-Canvas-Variance", 0);

		moreFlag = GameScreen.getBooleanProperty("Glu-Use-Double-Buffer", false);
		clearOnRelease = GameScreen.getBooleanProperty(
				"Glu-Release-All-Keys", false);
		useDoubleBuffer = GameScreen.getBooleanProperty(
				"Glu-Double-Pixel-Enabled", false);
		fullScreenFlag = GameScreen.getBooleanProperty(
				"Glu-Softkey-Lable-Right", false);

		// The four-entry array is read only when the double-pixel flag is on; otherwise
		// imageDimensions keeps whatever value it already had.
		if (useDoubleBuffer) {
			imageDimensions = GameScreen.getIntArrayProperty(
					"Glu-Double-Pixel", 4);
		}

		fullScreenMode = GameScreen.getBooleanProperty(
				"Glu-FullScreen-Mode-Enabled", true);
		// The key code loop below indexes this array up to KeyCodes.keypadCodes.length, so it
		// needs at least that many entries.
		screenSize = GameScreen.getIntArrayProperty(
				"Glu-All-Key-Code", 19);
		shakeAmount = GameScreen.getIntProperty("Glu-Left-Key-Code", 0);
		overlayAlpha = GameScreen.getIntProperty("Glu-Right-Key-Code", 0);
		pageCount = GameScreen.getIntProperty("Glu-Softkey-X-Offset", 0);
		scrollX = GameScreen.getIntProperty("Glu-Sound-Volume", 0);
		tempText = GameScreen.getStringProperty("Glu-Locale", "");
		scrollY = GameScreen.getIntProperty("Glu-Plarform-Request-Time", 0);
		shorcutEnabled = GameScreen.getBooleanProperty("Glu-Cheats-Enable",
				false);
		GameScreen.soundFlag = GameScreen.getBooleanProperty(
				"Glu-Ignore-Notify", false);
		applyScreenSize();

		// Without full-screen mode, two commands labelled "-" are added, one of type OK (4) and
		// one of type BACK (2).
		if (!fullScreenMode) {
			((Displayable) this).addCommand(new Command("-", 4, 0));
			((Displayable) this).addCommand(new Command("-", 2, 0));
		}

		// With this flag set, an off-screen image the size of the screen is created and
		// GameScreen.currentGraphics points at it, so drawing lands in that image.
		if (moreFlag) {
			GameScreen.logoImage = Image.createImage(super.screenWidth,
					super.screenHeight);
			GameScreen.currentGraphics = GameScreen.logoImage.getGraphics();
		}

		// Zero means the property was not given, and the default code stays.
		if (shakeAmount != 0) {
			KeyCodes.keypadCodes[0] = shakeAmount;
		}

		if (overlayAlpha != 0) {
			KeyCodes.keypadCodes[1] = overlayAlpha;
		}

		// Only a positive volume replaces MusicPlayer.musicVolume.
		if (scrollX > 0) {
			MusicPlayer.musicVolume = scrollX;
		}

		// Per-key overrides; a zero entry keeps the current code. This runs after the left and
		// right overrides, so a nonzero entry at index 0 or 1 wins over them.
		for (int i = 0; i < KeyCodes.keypadCodes.length; ++i) {
			if (screenSize[i] != 0) {
				KeyCodes.keypadCodes[i] = screenSize[i];
			}
		}

		GameScreen2 screen = this;
		int[] xCoords = new int[] { 0, 6, 20, 32, 43, 55, 65, 74, 86, 99, 105,
				114, 128, 138, 153, 166, 178, 189, 202, 214, 225, 236, 249,
				263, 284, 299, 312, 324, 330, 336, 348, 362, 374, 387, 400, 414,
				425, 435, 445, 455, 465, 471, 483, 495, 508, 521, 535, 548, 562,
				576, 587, 597, 609, 620, 630, 641, 652, 668, 682, 696, 707, 719,
				731, 741, 752, 763, 775, 791, 803, 815, 825, 836, 849, 862, 875,
				886 };
		int[] yCoords = new int[] { 0, 9, 18, 26, 35, 43, 49, 58, 66, 69, 75,
				83, 86, 99, 107, 117, 126, 135, 141, 148, 154, 162, 170, 186,
				196, 204, 212, 216, 221, 231, 240, 250, 258, 266, 275, 283, 291,
				299, 307, 315, 320, 330, 340, 348, 356, 365, 373, 382, 391, 399,
				407, 414, 422, 429, 436, 442, 451, 460, 475, 483, 492, 500, 510,
				518, 528, 536, 551, 557, 564, 572, 580, 584, 592 };
		int[] widths = new int[] { 0, 4, 10, 20, 30, 43, 57, 60, 66, 72, 80, 90, 95, 101, 105,
				113, 124, 131, 141, 152, 164, 175, 186, 197, 208, 219, 223, 227, 237, 247, 257,
				265, 281, 285, 294, 298, 307, 315, 319, 328, 344, 360, 370, 379 };
		// The three character sets go to setCharTable in argument order: table with xCoords,
		// table2 with yCoords, table3 with widths, and 0 last.
		String table = " ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00cc\u00cf\u00d2\u00c4\u00d6\u00d1\u00dc\u00c1\u00c7\u00c9\u00c8\u00ca\u00cb\u00ce\u00d3\u00d4\u00da\u00db\u00c0\u00d9\u0102\u0104\u0106\u0118\u0143\u015a\u015e\u0162\u0179\u00c6\u00c2\u00c3\u010c\u0110\u010e\u011a\u011e\u0141\u0147\u0152\u0150\u0158\u0160\u0164\u016e\u0170\u00dd\u017d\u017b";
		String table2 = "abcdefghijklmnopqrstuvwxyz\u00ec\u00ef\u00f5\u00e4\u00f6\u00f1\u0171\u00e1\u00e7\u00e8\u00e9\u00ea\u00eb\u00ee\u00f3\u00f4\u00fa\u00fb\u00e0\u00f9\u0103\u0105\u0107\u0119\u0142\u0144\u015b\u015f\u0163\u017c\u017a\u00e6\u00e2\u00e3\u010d\u0111\u011b\u011f\u0148\u0153\u0159\u0161\u00fc\u016f\u00ed\u00fd\u017e";
		String table3 = "!\"#$%&\'()*+,-./0123456789:;<=>?@[\\]_\u00bf\u00a1\u00df\u00a9\u00ae\u00f2\u20ac\u2122";
		// All three font images sit under the Constants.message folder and are loaded before the
		// character tables are set.
		screen.font.loadFontImages(Constants.message + "/gb_font1_1.png",
				Constants.message + "/gb_font1_2.png",
				Constants.message + "/gb_font1_3.png");
		screen.font.setCharTable(table, xCoords, table2, yCoords, table3,
				widths, 0);
		// maxSlot is both the number of entries in the language list and the upper bound loadSuite
		// checks.
		super.maxSlot = countPlayableSuites();
		loadImages((byte) -8, 0);

		if (tempText.equals("1") || tempText.equals("multi")) {
			// no fixed locale: build the language selection list
			((GameScreen) this).setScreenState(-9, 0);
			hitRegions.removeAllElements();

			// Centres the list vertically; the shift halves the height left over. With a height of
			// 320, a lineHeight of 20 and three languages, (320 - 60) >> 1 = 130, so the regions
			// start at 128, 148 and 168 after the -2 adjustment.
			int off = (getHeight() - font.lineHeight * super.maxSlot) >> 1;
			for (int l = 0; l < super.maxSlot; l++) {
				// Each region spans the full width and carries keypadCodes[6] and its language
				// index l.
				addIndexedRegion(0, off + l * font.lineHeight - 2,
						getWidth(), buttonHeight,
						KeyCodes.keypadCodes[6], l);
			}
		} else {
			// If no code matches, savedSlot keeps its earlier value. If codes repeat, the last
			// match wins.
			for (int i = 0; i < super.langCodes.length; ++i) {
				if (tempText.equals(super.langCodes[i])) {
					super.savedSlot = i;
				}
			}

			// The suite is loaded before the app properties; an out-of-range slot leaves messages
			// null.
			loadSuite(super.savedSlot);
			((GameScreen) this).loadAppProperties();

			if (soundEnabled) {
				((GameScreen) this).setScreenState(-2, 15);
			} else {
				// retryCount starts at 0, so on this first pass it becomes 1 and the image-loading
				// branch runs, resetting frameCount for state -3.
				++retryCount;

				if (retryCount < 2) {
					loadImages((byte) -1, 0);
					((GameScreen) this).setScreenState(-3, 0);
					super.frameCount = 0;
				} else {
					if (!exitRequested) {
						super.stateValue = 0;
					} else {
						super.stateValue = 4;
					}
				}
			}

			// Row 0 and row 4 now refer to the keyMapA and keyMapC arrays themselves, not to
			// copies of them.
			if (demoEnabled) {
				menuActions[0] = keyMapA;
				menuActions[4] = keyMapC;
			}

			if (upsellUrl != "") {
				menuActions[0] = keyMapB;
			}

			// Runs after the menu rows are final, so the buttons reflect any swap made above.
			buildButtons();
		}

		super.music.musicEnabled = 0;
		// The loaded record is clamped straight away, before the unlock and progress checks below
		// read it.
		super.recordStoreEnabled = ((GameScreen) this).loadGameRecord();
		((GameScreen) this).clampSaveData();
		super.music.loadTrack(-1);
		initUnlocks(0);

		if (super.savedProgress[0] > 0) {
			// Writes into whatever array row 0 refers to at this point, which may be keyMapA or
			// keyMapB after the swaps above.
			menuActions[0][0] = 5;
		}

		// Runs last, once the state, the buttons and the saved data are in place.
		updateLayout();
	}

	/**
	 * Counts the language files that exist and returns only that count, not their indexes, so
	 * loadSuite's slot n reads langFiles[n] directly.
	 */
	private int countPlayableSuites() {
		int suiteCount = 0;

		for (int i = 0; i < super.langFiles.length; ++i) {
			if (GameScreen.resourceExists(super.langFiles[i])) {
				menuActions[3][suiteCount] = 0;
				++suiteCount;
			}
		}

		return suiteCount;
	}

	/**
	 * Outside 0..maxSlot-1, including a negative slot, messages becomes null and nothing else
	 * changes.
	 */
	private void loadSuite(int index) {
		if (index >= 0 && index < super.maxSlot) {
			super.messages = GameScreen.loadLines(super.langFiles[index]);
			String ver = GameScreen.getStringProperty("MIDlet-Version", "1.0.0");
			// With the ignore-notify flag on and no threshold set, the idle threshold defaults to
			// 1500.
			pageIndex = GameScreen.getIntProperty("Glu-Idle-Threshold", 0);

			if (soundFlag && pageIndex == 0) {
				pageIndex = 1500;
			}

			// The messages file needs at least 51 lines. Entry 49 is filled first, for example "v.
			// 1.0.0" with the default version, because entry 47 is then built from entries 48, 49
			// and 50.
			super.messages[49] = new StringBuffer().append("v. ").append(ver).toString();
			super.messages[47] = new StringBuffer().append(super.messages[48])
			.append(super.messages[49]).append(
					super.messages[50]).toString();
		} else {
			super.messages = null;
		}
	}
}
