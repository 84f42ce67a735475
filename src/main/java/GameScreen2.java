import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
/**
 * Screen subclass whose constructor does the start-up work: it reads application properties,
 * applies key code overrides, sets up the bitmap font, picks a language and chooses the
 * first screen state. The other fields hold images, menu action tables and fixed-point grid
 * geometry used by the drawing and game code.
 */
final class GameScreen2 extends GameScreen implements Runnable {
	/**
	 * Set once the key sequence on the main menu completes. After that, resetting progress in menu
	 * 19 fills every mode to 49 instead of clearing it. Because the field is static, it outlives any
	 * single instance.
	 */
	private static boolean allUnlocked = false;
	// font renderer used to measure text lines
	private TextRenderer font = new TextRenderer();
	private Image titleImage;
	private Image titleCarImage;
	private Image titleTextImage;
	private Image menuStripImage;
	private Image arrowImage;
	private Image menuTabImage;
	private Image mapCursorImage;
	private Image lifeIcon;
	private Image pauseIcon;
	private Image gameModeImage;
	private Image lockImage;
	private Image loadingImage;
	/**
	 * Its width and height size the centre touch areas in states -8 and -1, so it must be loaded
	 * before touches arrive in those states.
	 */
	private Image loadButtonImage;
	private Image menuIconImage;
	private Image menuBack;
	private Image mapBackgroundImage;
	private Image bigMapImage;
	private Image levelIconImage;
	private Image cardPictureImage;
	/**
	 * worldMapImages is indexed by world; the other image arrays and their frame widths by player
	 * animation, actor sheet or head number as chosen by the GameConstants tables in drawScreen.
	 */
	private Image[] worldMapImages = new Image[5];
	private Image frameImage;
	private Image[] animFrames = new Image[5];
	private Image[] headImages = new Image[4];
	private Image[] ghostImages = new Image[5];
	private Image pedLeftImage;
	private Image pedRightImage;
	private Image pedStandImage;
	private Image impactImage;
	private Image protonImage;
	private Image tileSetImage;
	private Image backdropImage;
	private Image cardImage;
	private Image lightImage;
	private Image hookImage;
	private Image drop1Image;
	private Image drop2Image;
	private Image teleportImage;
	private Image hand1Image;
	private Image hand2Image;
	private Image hand3Image;
	private Image gameArrow;
	private Image panelImage;
	/**
	 * Used as both the width and height of the soft-button touch squares in the bottom corners.
	 */
	private int menuIconSize;
	/**
	 * arrowSize is the width of one arrow slice, and levelIconSize is the size of one levelIconImage
	 * square.
	 * Side of most arrow buttons, and the height of each list-row region.
	 */
	private int arrowSize;
	/**
	 * Half of this is added to the cursor centre on menu 9.
	 */
	private int levelIconSize;
	private int cursorX;
	private int cursorY;
	// stage position the cursor moves to on the stage selection screen
	private int cursorTargetX;
	private int cursorTargetY;
	/**
	 * Side of one square overlay frame; overlay frames are laid side by side in each headImages
	 * strip.
	 */
	private byte headFrameSize;
	/**
	 * Width of one frame in impactImage, which the stun ring, cooldown sparkles and losing player
	 * use as a five-frame strip.
	 */
	private byte impactFrameWidth;
	/**
	 * Sized from the GameConstants counts, so those counts must be set before an instance is built.
	 * animWidths holds one frame width per strip in animFrames, filled by the group -5 measuring pass.
	 */
	private byte[] animWidths = new byte[GameConstants.animationCount];
	private byte[] ghostWidths = new byte[GameConstants.rowsPerWorld];
	/**
	 * keyMapA, keyMapB and keyMapC are not used on their own; the constructor may put them in
	 * place of rows 0 and 4 of menuActions, and later writes to those rows then change these
	 * arrays.
	 * Replacement action table for menu 0, swapped into menuActions[0] when a language is confirmed in
	 * demo builds. A value of -1 hides an entry, and entry 4 is also set to -1 on the menu screen
	 * when sound is off. Codes 119, 120 and 121 are handled by menu 0's confirm switch.
	 */
	private int[] keyMapA = new int[] { -1, 120, 121, 12, 10, 11, 13, -1, -1,
			-1, -1 };
	/**
	 * Alternative table for menu 0, swapped in after the upsellUrl check when a language is confirmed.
	 * Code 6 starts a new game and code 119 leads to menu 20.
	 */
	private int[] keyMapB = new int[] { -1, 6, 119, 12, 10, 11, 13, -1, -1, -1,
			-1 };
	/**
	 * Replacement for the pause menu table (menu 4) in demo builds. Its codes map in menu 4's
	 * confirm switch to resume play, the scrolling text menu 5, menu 16, menu 1 and menu 8.
	 */
	private int[] keyMapC = new int[] { 87, -1, 91, 88, 89, 92, -1 };
	/**
	 * One action row per menu. countLanguages writes 0 into the first entries of row 3, which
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
	/**
	 * Selected visible entry of each menu, indexed by menu number (subState), and kept within
	 * 0..menuItemCounts-1 by wrapping. Some entries double as values read elsewhere: [2] is the world,
	 * [9] the stage, [7] the mode and [15] the music choice.
	 */
	private byte[] menuSelection = new byte[24];
	/**
	 * Count of entries other than -1 in each menu's action table. It is recounted every frame for
	 * the current menu, so hidden entries never become selectable.
	 * Scroll arrows appear when it exceeds GameConstants.visibleRows. Entry 9 is
	 * the count of dial points drawn with the second slice.
	 */
	private byte[] menuItemCounts = new byte[24];
	/**
	 * Index of the first entry shown in each scrolling menu. It is moved so the selection stays
	 * inside a window of GameConstants.visibleRows entries.
	 */
	private byte[] menuFirstVisible = new byte[24];
	private byte selectedActionSlot = 0;
	/**
	 * Filled from the font's measuring pass on menu state 5 and compared with scrollOffset to decide
	 * whether a down arrow is shown.
	 */
	private int textLineCount;
	private int scrollOffset;
	private byte tipMessage;
	private byte titleMessage;
	/**
	 * Counts paints spent on menu state 0 and is reset to zero on every other menu state.
	 */
	private byte idleCount;
	private byte cardStatus = 0;
	private byte highlightAll = 0;
	private byte teleportStep = 0;
	private boolean exitRequested = false;
	private boolean menuLocked = false;
	/**
	 * Music resumes only when this is at least 1.
	 */
	private byte soundSetupCount = 0;
	private byte boltSourceCount = 0;
	/**
	 * Tile coordinates of the pushing cells found by the beam this frame, counted by boltSourceCount.
	 * Slot 0 is also set at load to the cell holding code 83.
	 */
	private int[] boltSourceX = new int[8];
	private int[] boltSourceY = new int[8];
	/**
	 * Scratch points rebuilt on every paint for each bolt; only indices 0 to 14 are used.
	 */
	private int[] boltPointX = new int[24];
	private int[] boltPointY = new int[24];
	private byte frameTick;
	private byte worldIndex;
	/**
	 * Time budget for mode 1. It is counted down once every framesPerSecond frames, and the level is
	 * lost once it drops below zero.
	 */
	private int timeLeft;
	/**
	 * Beam budget for mode 2. energyUsed rises by one per pushing cell per frame, and once it
	 * exceeds maxEnergy the beam is refused.
	 */
	private int maxEnergy;
	private int energyUsed;
	private byte playMessageTimer;
	private byte playMessage;
	/**
	 * Countdown for the ending animation. It is 30 at level start, is first decremented on the frame
	 * the level is won or lost, and the result menu is entered once it reaches 0.
	 */
	private byte endCountdown;
	/**
	 * 0 while playing, 1 once the level is won and -1 once it is lost. It selects how the player
	 * is painted: -1 shrinks inside a square clip, 1 sinks with a narrowing clip.
	 */
	private byte stageResult;
	private int backdropWidth = 64;
	private int backdropHeight = 100;
	private int backdropX = 0;
	private int backdropY = 0;
	private int viewCols;
	private int viewRows;
	private int halfViewCols;
	private int halfViewRows;
	private int currentWorld;
	private int playerAnim;
	private int playerAnimFrame;
	/**
	 * Multiplier applied to every beam push on the velocities.
	 */
	private int speedFactor = 1;
	/**
	 * Added to the vertical velocity playerSpeedY once per frame, after the four movement substeps.
	 */
	private int gravityStep = 8;
	/**
	 * One byte per map cell, row-major with mapWidth columns. At load it is reallocated with
	 * mapHeight + 2 rows, and the first extra row is filled with 63 so reading the row below the
	 * bottom row stays inside the array.
	 */
	private byte[] mapCodes = new byte[100];
	/**
	 * Overlay animation per map cell, packed as anim * 16 + frame; -1 means no overlay. It is sized
	 * like mapCodes.
	 */
	private short[] mapOverlay = new short[100];
	private int mapWidth;
	private int mapHeight;
	private int goalX;
	private int goalY;
	private int goalTileX;
	private int goalTileY;
	/**
	 * Tile edge in pixels. Positions are pixels shifted left 8 bits, so one tile spans 24 << 8 =
	 * 6144 units. cellOffsetsX and cellOffsetsY read this field in their initializers, so it must
	 * stay declared above them.
	 */
	private byte tileSize = 24;
	private byte ballSize = 22;
	// ball diameter in 8.8 fixed point
	private int ballSizeFixed = ballSize << 8;
	/**
	 * Ball radius in fixed point: half of ballSize, shifted left 8. It caps velocity per substep
	 * and sets how far a colliding ball is pushed out from an edge. ballRadiusSquared squares it in
	 * its own initializer, so this field must stay declared first.
	 */
	private int ballRadius = ballSize / 2 << 8;
	/**
	 * Size of one cell with 8 fractional bits. With a tileSize of 24 this is 6144, and
	 * halfTileSizeFixed is 3072.
	 */
	private int tileSizeFixed = tileSize << 8;
	private int halfTileSizeFixed = tileSize / 2 << 8;
	private byte beamRange = 4;
	private byte farRange = 7;
	private byte nearRange = 6;
	private int cameraMode;
	private int cameraX = 0;
	private int cameraY = 0;
	private int glideStepX = 0;
	private int glideStepY = 0;
	/**
	 * Pixel shift of the first visible tile, subtracted so the grid scrolls smoothly between whole
	 * tiles.
	 */
	private int scrollOffsetX;
	private int scrollOffsetY;
	private int firstTileX;
	private int firstTileY;
	private static byte[] tileTypes = new byte[] { 13, 13, 13, 13, 4, 5, 12,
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
	 * zero, half a cell height or a full cell height in the same 8.8 scale as halfTileSizeFixed and
	 * tileSizeFixed.
	 */
	private int[] edgePoints = new int[] { 0, 0, 128 * tileSize,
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
	 * and shapeEdgeCounts is 1 for the first twelve starts and 4 for the start at 48. Four groups of
	 * four from 48 reach exactly 64, the table length.
	 */
	private static int[] edgeVectors = new int[] { 229, -114, 114, 229, -229,
			-114, 114, -229, 229, -114, 114, 229, -229, -114, 114, -229, 181,
			181, 181, -181, -181, 181, 181, 181, 181, -181, 181, 181, -181,
			-181, 181, -181, 114, -229, 229, 114, 114, -229, 229, 114, -114,
			-229, 229, -114, -114, -229, 229, -114, 0, -256, 256, 0, 256, 0, 0,
			256, 0, 256, -256, 0, -256, 0, 0, -256 };
	/**
	 * Maps a tile shape type to the first index of its edges in edgeVectors and edgePoints, with four
	 * values per edge. Types 0 to 11 own one edge each, and type 12 owns four edges starting at
	 * index 48. Because every edge takes four values, index / 4 selects the edge's entry in
	 * edgeLengths.
	 */
	private static int[] shapeOffsets = new int[] { 0, 4, 8, 12, 16, 20, 24,
			28, 32, 36, 40, 44, 48, 64, -1 };
	/**
	 * Number of edges tested for each shape type. Types 13 and 14 have none, so tiles of those types
	 * never collide.
	 */
	private int[] shapeEdgeCounts = new int[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
			4, 0, 0 };
	/**
	 * Length of each edge in fixed point, indexed by the edge's start index / 4, and used to clamp
	 * the ball centre's projection onto the edge. The entries of 6144 equal one full tile side.
	 */
	private static int[] edgeLengths = new int[] { 6861, 6861, 6861, 6861,
			8678, 8678, 8678, 8678, 6861, 6861, 6861, 6861, 6144, 6144, 6144,
			6144, 1 };
	/**
	 * Shape type of each of the 3x3 tiles around the ball, row by row from the top left. The order
	 * matches cellOffsetsX and cellOffsetsY.
	 */
	private byte[] neighborShapes = new byte[9];
	/**
	 * Hazard kind of the same 3x3 tiles: -1 costs a life on contact, 1 wins the level and 0 does
	 * nothing.
	 */
	private byte[] neighborKinds = new byte[9];
	/**
	 * Together with cellOffsetsY this lists the nine neighbour offsets in row-major order, one
	 * tile (256*24 = 6144) apart. Index 4 is (0, 0), the centre cell.
	 * Each offset leads from the ball's own tile origin to the neighbour's, in fixed point.
	 */
	private int[] cellOffsetsX = new int[] { -256 * tileSize, 0,
			256 * tileSize, -256 * tileSize, 0, 256 * tileSize,
			-256 * tileSize, 0, 256 * tileSize };
	private int[] cellOffsetsY = new int[] { -256 * tileSize, -256 * tileSize,
			-256 * tileSize, 0, 0, 0, 256 * tileSize, 256 * tileSize,
			256 * tileSize };
	private int boltActive = 0;
	private int playerTileX;
	private int playerTileY;
	private int tileOriginX;
	private int tileOriginY;
	private int playerPosX;
	/**
	 * Together with playerPosX, which updateSprites and updateCamera use as the player's X, this
	 * holds the player's position in the same 8.8 units as the sprites.
	 */
	private int playerPosY;
	private int playerSpeedX;
	private int playerSpeedY;
	private int playerScreenX;
	private int playerScreenY;
	private int angle;
	private int spin;
	private int lives = 0;
	/**
	 * The sparkle frame is derived from 25 minus this value, and while it is above zero the next
	 * life icon blinks.
	 */
	private int cooldown = 25;
	private int edgeNormalX;
	private int edgeNormalY;
	private int edgeDirX;
	private int edgeDirY;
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
	/**
	 * Holds up to three contacts per substep. Each row stores the edge start index, the unit normal
	 * x and y scaled by 256, the squared distance, and the closest point x and y. The fourth row is
	 * never written here.
	 */
	private int[][] contacts = new int[][] { { 0, 0, 0, 0, 0, 0 },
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
	 * Squared ball radius in fixed point, compared with the squared distance to each edge to detect
	 * contact.
	 */
	private int ballRadiusSquared = ballRadius * ballRadius;
	private int spriteCount = 0;
	/**
	 * Parallel per-slot arrays with a capacity of 8, so spriteCount must not exceed 8. rangeStart and
	 * rangeEnd are lower and upper bounds for types 80, 81, 84 and 85 and a target x, y for 82;
	 * rangeStart alone is a hit flag for 64/65 and a status value for 70. spriteScreenX and spriteScreenY hold
	 * screen positions.
	 */
	private int[] spriteType = new int[8];
	private int[] spriteX = new int[8];
	private int[] spriteY = new int[8];
	private int[] spriteSpeedX = new int[8];
	private int[] spriteSpeedY = new int[8];
	private int[] rangeStart = new int[8];
	private int[] rangeEnd = new int[8];
	private int[] spriteLength = new int[8];
	private int[] spriteScreenX = new int[8];
	private int[] spriteScreenY = new int[8];
	private int[] spriteFrameWidth = new int[8];
	private int[] spriteFrameCount = new int[8];
	private int[] spriteState = new int[8];
	/**
	 * Start time of the previous frame, shared by all instances, used to keep frames at least 10 ms
	 * apart.
	 */
	private static long prevFrameTime;
	private int prevState;
	private int prevSelection;
	/**
	 * True while the centre area is held in state -1, because it is set to the pressed flag on
	 * both press and release.
	 */
	private boolean centrePressed;
	/**
	 * Touch regions registered through addRegion. They are cleared when the screen switches to
	 * splash, play or screen -4, and refilled with one region on the level-start screen.
	 */
	private static Vector hitRegions = new Vector();
	/**
	 * Set to the current selection just before a region fires: languageIndex in state -9,
	 * menuSelection[subState] in state -2.
	 */
	public int touchSelection;
	// position of the last pointer press
	private int pressX;
	/**
	 * pressX holds the x and pressY the y, both already halved in double-pixel mode.
	 */
	private int pressY;

	/**
	 * The order of steps matters. The state is set first, properties are read into inherited
	 * fields, and applyScreenSize runs before the commands and the off-screen image are created
	 * from the screen size.
	 */
	GameScreen2() {
		super.screenState = -4;

		clearKeyStates();
		initLanguages();
		// Each property falls back to its default when absent. Several values go into inherited
		// fields whose names do not follow the key, for example the platform request time stored in
		// demoGamesPlayed.
		swapKeys = GameScreen.getBooleanProperty("Glu-Softkey-Reverse", false);
		volumeEnabled = GameScreen.getBooleanProperty(
				"Glu-Volume-Control-Enabled", true);
		// The result is discarded.
		GameScreen.getBooleanProperty("Glu-Special-Landscape", false);
		canvasVariance = GameScreen.getIntProperty("Glu-Canvas-Variance", 0);

		offscreenEnabled = GameScreen.getBooleanProperty("Glu-Use-Double-Buffer", false);
		clearOnRelease = GameScreen.getBooleanProperty(
				"Glu-Release-All-Keys", false);
		doublePixel = GameScreen.getBooleanProperty(
				"Glu-Double-Pixel-Enabled", false);
		softKeyLabelRight = GameScreen.getBooleanProperty(
				"Glu-Softkey-Lable-Right", false);

		// The four-entry array is read only when the double-pixel flag is on; otherwise
		// doublePixelSizes keeps whatever value it already had.
		if (doublePixel) {
			doublePixelSizes = GameScreen.getIntArrayProperty(
					"Glu-Double-Pixel", 4);
		}

		fullScreenMode = GameScreen.getBooleanProperty(
				"Glu-FullScreen-Mode-Enabled", true);
		// The key code loop below indexes this array up to KeyCodes.keyCodes.length, so it
		// needs at least that many entries.
		allKeyCodes = GameScreen.getIntArrayProperty(
				"Glu-All-Key-Code", 19);
		leftKeyCode = GameScreen.getIntProperty("Glu-Left-Key-Code", 0);
		rightKeyCode = GameScreen.getIntProperty("Glu-Right-Key-Code", 0);
		softKeyXOffset = GameScreen.getIntProperty("Glu-Softkey-X-Offset", 0);
		soundVolume = GameScreen.getIntProperty("Glu-Sound-Volume", 0);
		localeCode = GameScreen.getStringProperty("Glu-Locale", "");
		demoGamesPlayed = GameScreen.getIntProperty("Glu-Plarform-Request-Time", 0);
		cheatsEnabled = GameScreen.getBooleanProperty("Glu-Cheats-Enable",
				false);
		GameScreen.ignoreNotify = GameScreen.getBooleanProperty(
				"Glu-Ignore-Notify", false);
		applyScreenSize();

		// Without full-screen mode, two commands labelled "-" are added, one of type OK (4) and
		// one of type BACK (2).
		if (!fullScreenMode) {
			addCommand(new Command("-", Command.OK, 0));
			addCommand(new Command("-", Command.BACK, 0));
		}

		// With this flag set, an off-screen image the size of the screen is created and
		// GameScreen.offscreenGraphics points at it, so drawing lands in that image.
		if (offscreenEnabled) {
			GameScreen.offscreenImage = Image.createImage(super.screenWidth,
					super.screenHeight);
			GameScreen.offscreenGraphics = GameScreen.offscreenImage.getGraphics();
		}

		// Zero means the property was not given, and the default code stays.
		if (leftKeyCode != 0) {
			KeyCodes.keyCodes[0] = leftKeyCode;
		}

		if (rightKeyCode != 0) {
			KeyCodes.keyCodes[1] = rightKeyCode;
		}

		// Only a positive volume replaces MusicPlayer.volume.
		if (soundVolume > 0) {
			MusicPlayer.volume = soundVolume;
		}

		// Per-key overrides; a zero entry keeps the current code. This runs after the left and
		// right overrides, so a nonzero entry at index 0 or 1 wins over them.
		for (int i = 0; i < KeyCodes.keyCodes.length; ++i) {
			if (allKeyCodes[i] != 0) {
				KeyCodes.keyCodes[i] = allKeyCodes[i];
			}
		}

		int[] upperStarts = new int[] { 0, 6, 20, 32, 43, 55, 65, 74, 86, 99, 105,
				114, 128, 138, 153, 166, 178, 189, 202, 214, 225, 236, 249,
				263, 284, 299, 312, 324, 330, 336, 348, 362, 374, 387, 400, 414,
				425, 435, 445, 455, 465, 471, 483, 495, 508, 521, 535, 548, 562,
				576, 587, 597, 609, 620, 630, 641, 652, 668, 682, 696, 707, 719,
				731, 741, 752, 763, 775, 791, 803, 815, 825, 836, 849, 862, 875,
				886 };
		int[] lowerStarts = new int[] { 0, 9, 18, 26, 35, 43, 49, 58, 66, 69, 75,
				83, 86, 99, 107, 117, 126, 135, 141, 148, 154, 162, 170, 186,
				196, 204, 212, 216, 221, 231, 240, 250, 258, 266, 275, 283, 291,
				299, 307, 315, 320, 330, 340, 348, 356, 365, 373, 382, 391, 399,
				407, 414, 422, 429, 436, 442, 451, 460, 475, 483, 492, 500, 510,
				518, 528, 536, 551, 557, 564, 572, 580, 584, 592 };
		int[] symbolStarts = new int[] { 0, 4, 10, 20, 30, 43, 57, 60, 66, 72, 80, 90, 95, 101, 105,
				113, 124, 131, 141, 152, 164, 175, 186, 197, 208, 219, 223, 227, 237, 247, 257,
				265, 281, 285, 294, 298, 307, 315, 319, 328, 344, 360, 370, 379 };
		// The three character sets go to setCharTable in argument order: upperChars with upperStarts,
		// lowerChars with lowerStarts, symbolChars with symbolStarts, and 0 last.
		String upperChars = " ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00cc\u00cf\u00d2\u00c4\u00d6\u00d1\u00dc\u00c1\u00c7\u00c9\u00c8\u00ca\u00cb\u00ce\u00d3\u00d4\u00da\u00db\u00c0\u00d9\u0102\u0104\u0106\u0118\u0143\u015a\u015e\u0162\u0179\u00c6\u00c2\u00c3\u010c\u0110\u010e\u011a\u011e\u0141\u0147\u0152\u0150\u0158\u0160\u0164\u016e\u0170\u00dd\u017d\u017b";
		String lowerChars = "abcdefghijklmnopqrstuvwxyz\u00ec\u00ef\u00f5\u00e4\u00f6\u00f1\u0171\u00e1\u00e7\u00e8\u00e9\u00ea\u00eb\u00ee\u00f3\u00f4\u00fa\u00fb\u00e0\u00f9\u0103\u0105\u0107\u0119\u0142\u0144\u015b\u015f\u0163\u017c\u017a\u00e6\u00e2\u00e3\u010d\u0111\u011b\u011f\u0148\u0153\u0159\u0161\u00fc\u016f\u00ed\u00fd\u017e";
		String symbolChars = "!\"#$%&\'()*+,-./0123456789:;<=>?@[\\]_\u00bf\u00a1\u00df\u00a9\u00ae\u00f2\u20ac\u2122";
		// All three font images sit under the GameConstants.resourceFolder folder and are loaded before the
		// character tables are set.
		font.loadFontImages(GameConstants.resourceFolder + "/gb_font1_1.png",
				GameConstants.resourceFolder + "/gb_font1_2.png",
				GameConstants.resourceFolder + "/gb_font1_3.png");
		font.setCharTable(upperChars, upperStarts, lowerChars, lowerStarts, symbolChars,
				symbolStarts, 0);
		// languageCount is both the number of entries in the language list and the upper bound loadLanguage
		// checks.
		super.languageCount = countLanguages();
		loadImages((byte) -8, 0);

		if (localeCode.equals("1") || localeCode.equals("multi")) {
			// no fixed locale: build the language selection list
			setScreenState(-9, 0);
			hitRegions.removeAllElements();

			// Centres the list vertically; the shift halves the height left over. With a height of
			// 320, a lineHeight of 20 and three languages, (320 - 60) >> 1 = 130, so the regions
			// start at 128, 148 and 168 after the -2 adjustment.
			int listTop = (getHeight() - font.lineHeight * super.languageCount) >> 1;
			for (int lang = 0; lang < super.languageCount; lang++) {
				// Each region spans the full width and carries keyCodes[6] and its language
				// index lang.
				addIndexedRegion(0, listTop + lang * font.lineHeight - 2,
						getWidth(), arrowSize,
						KeyCodes.keyCodes[6], lang);
			}
		} else {
			// If no code matches, languageIndex keeps its earlier value. If codes repeat, the last
			// match wins.
			for (int i = 0; i < super.languageCount; ++i) {
				if (localeCode.equals(super.langCodes[i])) {
					super.languageIndex = i;
				}
			}

			// The language is loaded before the app properties; an out-of-range slot leaves messages
			// null.
			loadLanguage(super.languageIndex);
			((GameScreen) this).loadDemoSettings();

			if (soundEnabled) {
				setScreenState(-2, 15);
			} else {
				// soundSetupCount starts at 0, so on this first pass it becomes 1 and the image-loading
				// branch runs, resetting frameCount for state -3.
				++soundSetupCount;

				if (soundSetupCount < 2) {
					loadImages((byte) -1, 0);
					setScreenState(-3, 0);
					super.frameCount = 0;
				} else {
					if (!exitRequested) {
						super.subState = 0;
					} else {
						super.subState = 4;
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
			buildTouchRegions();
		}

		super.music.musicEnabled = 0;
		// The loaded record is clamped straight away, before the unlock and progress checks below
		// read it.
		super.recordStoreEnabled = loadGameRecord();
		clampSaveData();
		super.music.createPlayer(-1);
		updateCards(0);

		if (super.savedProgress[0] > 0) {
			// Writes into whatever array row 0 refers to at this point, which may be keyMapA or
			// keyMapB after the swaps above.
			menuActions[0][0] = 5;
		}

		// Runs last, once the state, the buttons and the saved data are in place.
		updateLayout();
	}

	/**
	 * Counts the language files that exist and moves each one's file, name and code forward to its
	 * slot, so loadLanguage's slot n reads langFiles[n] directly.
	 */
	private int countLanguages() {
		int langCount = 0;

		for (int i = 0; i < super.langFiles.length; ++i) {
			if (GameScreen.resourceExists(super.langFiles[i])) {
				menuActions[3][langCount] = 0;
				super.langFiles[langCount] = super.langFiles[i];
				super.langNames[langCount] = super.langNames[i];
				super.langCodes[langCount] = super.langCodes[i];
				++langCount;
			}
		}

		return langCount;
	}

	/**
	 * Outside 0..languageCount-1, including a negative slot, messages becomes null and nothing else
	 * changes.
	 */
	private void loadLanguage(int slot) {
		if (slot >= 0 && slot < super.languageCount) {
			super.messages = GameScreen.loadLines(super.langFiles[slot]);
			String version = GameScreen.getStringProperty("MIDlet-Version", "1.0.0");
			// With the ignore-notify flag on and no threshold set, the idle threshold defaults to
			// 1500.
			idleThreshold = GameScreen.getIntProperty("Glu-Idle-Threshold", 0);

			if (ignoreNotify && idleThreshold == 0) {
				idleThreshold = 1500;
			}

			// The messages file needs at least 51 lines. Entry 49 is filled first, for example "v.
			// 1.0.0" with the default version, because entry 47 is then built from entries 48, 49
			// and 50.
			super.messages[49] = new StringBuffer().append("v. ").append(version).toString();
			super.messages[47] = new StringBuffer().append(super.messages[48])
			.append(super.messages[49]).append(
					super.messages[50]).toString();
		} else {
			super.messages = null;
		}
	}

    /*
     * Loads the screen's images in groups picked by negative group numbers, and places level objects into
     * parallel arrays using fixed-point map coordinates. For group -5, index picks which part of the
     * in-game set loads (0 to 7). An index of 8 or more loads nothing and only derives frame widths
     * and backdrop size from images already held. addSprite reads the enemy sprite width, mapCodes,
     * mapWidth, boltSourceX/boltSourceY, frameTick and unlockBits, so the level images and map must be in place
     * before objects are added. Two static helpers sort object type codes and byte map codes into
     * small groups.
     */
    
    private void loadImages(byte group, int index)
    {
        // index 0 releases every loaded image before loading
        if (index == 0)
        {
            titleImage= blankImage;
            titleTextImage= blankImage;
            titleCarImage= blankImage;
            for(int i=0;i<splashImages.length;i++)splashImages[i]=blankImage;
            menuTabImage= blankImage;
            mapCursorImage= blankImage;
            gameModeImage= blankImage;
            frameImage= blankImage;
            tileSetImage= blankImage;
            backdropImage= blankImage;
            panelImage= blankImage;
            pauseIcon= blankImage;
            pedLeftImage= blankImage;
            pedRightImage= blankImage;
            pedStandImage= blankImage;
            impactImage= blankImage;
            protonImage= blankImage;
            lifeIcon= blankImage;
            hookImage= blankImage;
            drop1Image= blankImage;
            drop2Image= blankImage;
            teleportImage= blankImage;
            hand1Image= blankImage;
            hand2Image= blankImage;
            hand3Image= blankImage;
            gameArrow= blankImage;
            cardPictureImage= blankImage;
            cardImage= blankImage;
            lightImage= blankImage;
            for(int i= 0;i<ghostImages.length;i++) ghostImages[i]= blankImage;
            for(int i= 0;i<animFrames.length;i++) animFrames[i]= blankImage;
            for(int i= 0;i<headImages.length;i++) headImages[i]= blankImage;
        }
        // Runs after the references are swapped for blankImage, so the old images can be reclaimed
        // before the new group allocates.
        System.gc(); //limpiar
        switch(group)
        {
            case -8:
                try
                {
                    loadButtonImage = Image.createImage(GameConstants.resourceFolder + "/load_button.png");
                    menuIconImage = Image.createImage(GameConstants.resourceFolder + "/menu_icon.png");
                    // The strip heights are read right after loading, because the layout code
                    // sizes its bars from them.
                    menuIconSize = (byte) menuIconImage.getHeight();
                    menuStripImage = Image.createImage(GameConstants.resourceFolder + "/menu_strip.png");
                    arrowImage = Image.createImage(GameConstants.resourceFolder + "/menu_arrows.png");
                    arrowSize = (byte) arrowImage.getHeight();
                } catch (Exception e){}
                break;

            case -7:
                try
                {
                    levelIconImage = Image.createImage(GameConstants.resourceFolder + "/level_icon.png");
                    gameModeImage = Image.createImage(GameConstants.resourceFolder + "/gamemode.png");
                    frameImage = Image.createImage(GameConstants.resourceFolder + "/frame.png");
                    mapCursorImage = Image.createImage("/i.png");
                    bigMapImage = Image.createImage(GameConstants.resourceFolder + "/map_big_" + menuSelection[2] + "_up.png");
                    menuTabImage = Image.createImage(GameConstants.resourceFolder + "/menu_tab.png");
                } catch (Exception e) { }
                // This runs outside the try, so levelIconImage must have loaded here or on an earlier
                // call.
                levelIconSize = (byte) levelIconImage.getHeight();
                break;

            case -6:
                try
                {
                    mapBackgroundImage = Image.createImage(GameConstants.resourceFolder + "/map_background.png");
                    worldMapImages[0] = Image.createImage(GameConstants.resourceFolder + "/map_bronx.png");
                    worldMapImages[3] = Image.createImage(GameConstants.resourceFolder + "/map_brooklyn.png");
                    worldMapImages[1] = Image.createImage(GameConstants.resourceFolder + "/map_manhattan.png");
                    worldMapImages[2] = Image.createImage(GameConstants.resourceFolder + "/map_queens.png");
                    worldMapImages[4] = Image.createImage(GameConstants.resourceFolder + "/map_staten_island.png");
                    menuTabImage = Image.createImage(GameConstants.resourceFolder + "/menu_tab.png");
                } catch (Exception e){ }
                break;

            case -5:
                // The pedestrian set follows frameTick parity: even picks 1 and odd picks 2.
                // addSprite uses the same parity to index enemyFrameCounts, so the frame count it
                // divides by matches these images.
                int pedSet = frameTick % 2 == 0 ? 1 : 2;
                try
                {
                    switch(index)
                    {
                        case 0:
                            // Part 0 has no break and falls into part 1, so one index-0 call also
                            // loads the set and back images for the current level.
                            protonImage = Image.createImage(GameConstants.resourceFolder + "/proton.png");
                            gameArrow = Image.createImage(GameConstants.resourceFolder + "/game_arrow.png");
                            lifeIcon = Image.createImage(GameConstants.resourceFolder + "/life_icon.png");
                        case 1:
                            // worldIndex is zero-based and the files are numbered from 1, so
                            // worldIndex 2 loads set3 and back3.
                            tileSetImage = Image.createImage(GameConstants.resourceFolder + "/set" + (worldIndex + 1) + ".png");
                            backdropImage = Image.createImage(GameConstants.resourceFolder + "/back"+ (worldIndex + 1) + ".png");
                            break;
                        case 2:
                            pedLeftImage = Image.createImage(GameConstants.resourceFolder + "/ped_" + pedSet + "_w.png");
                            pedRightImage = Image.createImage(GameConstants.resourceFolder + "/ped_" + pedSet + "_o.png");
                            pedStandImage = Image.createImage(GameConstants.resourceFolder + "/ped_" + pedSet + "_s.png");
                            break;
                        case 3:
                            impactImage = Image.createImage(GameConstants.resourceFolder + "/impact.png");
                            lightImage = Image.createImage(GameConstants.resourceFolder + "/light.png");
                            pauseIcon = Image.createImage(GameConstants.resourceFolder + "/pause.png");
                            cardImage = Image.createImage(GameConstants.resourceFolder + "/card.png");
                            break;
                        case 4:
                            // Loops over all five strips, so animFrames and spriteFrameCounts must hold
                            // an entry for each.
                            for (byte strip = 0; strip < animFrames.length; strip = (byte) (strip + 1))
                                animFrames[strip] = Image.createImage(GameConstants.resourceFolder + "/anim" + strip + ".png");
                            break;
                        case 5:
                            for(byte head = 0; head < headImages.length; head = (byte) (head + 1))
                                headImages[head] = Image.createImage(GameConstants.resourceFolder + "/head" + head + ".png");
                            break;
                        case 6:
                            // Only three of the five ghostImages slots are filled. The other two
                            // keep whatever they held, blankImage after an index-0 reset.
                            byte ghostSet = worldIndex;
                            ghostImages[0] = Image.createImage(GameConstants.resourceFolder + "/ghost" + (ghostSet + 1) + "_fly.png");
                            ghostImages[1] = Image.createImage(GameConstants.resourceFolder + "/ghost" + (ghostSet + 1) + "_hurt.png");
                            ghostImages[2] = Image.createImage(GameConstants.resourceFolder + "/ghost" + (ghostSet + 1) + "_scare.png");
                            break;
                        case 7:
                            hookImage = Image.createImage(GameConstants.resourceFolder + "/hook.png");
                            drop1Image = Image.createImage(GameConstants.resourceFolder + "/drop1.png");
                            drop2Image = Image.createImage(GameConstants.resourceFolder + "/drop2.png");
                            teleportImage= Image.createImage(GameConstants.resourceFolder + "/teleport.png");
                            hand1Image = Image.createImage(GameConstants.resourceFolder + "/hand1.png");
                            hand2Image = Image.createImage(GameConstants.resourceFolder + "/hand2.png");
                            hand3Image = Image.createImage(GameConstants.resourceFolder + "/hand3.png");
                            break;
                    }
                }
                catch (Exception e) { }

                // once all parts are loaded, measure the frame sizes
                if(index >= 8)
                {
                    // Each strip is split into spriteFrameCounts[strip] equal frames, so a 120-wide strip
                    // with 4 frames gives a frame width of 30.
                    for (byte strip = 0; strip < animFrames.length; strip = (byte) (strip + 1))
                        animWidths[strip] = (byte) (animFrames[strip].getWidth() / GameConstants.spriteFrameCounts[strip]);

                    headFrameSize = (byte) headImages[0].getHeight();
                    
                    // The impact image is treated as a strip of 5 equal frames.
                    impactFrameWidth = (byte) (impactImage.getWidth() / 5);
                    // The frame counts for the three ghost strips come from the playerStripFrames row of
                    // the current world, not from the level.
                    ghostWidths[0] = (byte) (ghostImages[0].getWidth() / GameConstants.playerStripFrames[currentWorld][0]);
                    ghostWidths[1] = (byte) (ghostImages[1].getWidth() / GameConstants.playerStripFrames[currentWorld][1]);
                    ghostWidths[2] = (byte) (ghostImages[2].getWidth() / GameConstants.playerStripFrames[currentWorld][2]);
                    // These overwrite the 64 by 100 defaults the fields start with, which apply
                    // only until the measuring pass runs.
                    backdropWidth = backdropImage.getWidth();
                    backdropHeight = backdropImage.getHeight();
                }
                break;

            case -4:
                try
                {
                    // stageResult 1 picks the win panel. Every other value picks the lose panel.
                    if (stageResult == 1) panelImage = Image.createImage(GameConstants.resourceFolder + "/win.png");
                    else panelImage = Image.createImage(GameConstants.resourceFolder + "/lose.png");
                    frameImage = Image.createImage(GameConstants.resourceFolder + "/frame.png");
                }
                catch (Exception e ){ }
                break;

            case -3:
                // Index 10 or more loads a single card image numbered index - 10, so index 12
                // loads card_2. Lower indices load the title images instead.
                if (index >= 10)
                    try {
                        cardPictureImage = Image.createImage(GameConstants.resourceFolder + "/card_" + (index - 10) + ".png");
                    }catch (Exception e){ }
                else
                    try {
                        titleImage = Image.createImage(GameConstants.resourceFolder + "/title.png");
                        // The title text image is picked by the language code of languageIndex:
                        // "es" gets its own file, and every other code gets the en file.
                        if (langCodes[languageIndex].equals("es"))
                            titleTextImage= Image.createImage(GameConstants.resourceFolder + "/title_es.png");
                        else
                            titleTextImage= Image.createImage(GameConstants.resourceFolder + "/title_en.png");
                        titleCarImage= Image.createImage(GameConstants.resourceFolder + "/titlecar.png");
                    } catch (Exception e){	}
                break;

            case -2:
                try
                {
                    loadingImage = Image.createImage(GameConstants.resourceFolder + "/load.png");
                    menuBack = Image.createImage(GameConstants.resourceFolder + "/menu_back.png");
                    lockImage = Image.createImage(GameConstants.resourceFolder + "/lock.png"); //lock
                } catch (Exception e){	}
                break;

            case -1:
                // load numbered sprites until one is missing
                int loaded = 0;
                try
                {
                    // Stops at the first index whose file fails to load. It also stops when
                    // splashImages is full, since the index error is caught the same way. Either way,
                    // splashCount ends up as the number loaded.
                    for(;; loaded++)
                        splashImages[loaded] = Image.createImage("/d" + loaded + ".png");
                } catch (Exception e){
                    splashCount = (byte) loaded;
                }
                break;
            default:
                break;
        }
    }
    
    /**
     * Adds one object of given type at cell (x, y) to the next free slot and sets its movement range
     * by type; mapCode is used only by type 70. A type-70 object whose bit is set in unlockBits takes
     * no slot.
     */
    private void addSprite(int type,int x,int y, int mapCode)
    {
        spriteType[spriteCount]= type;
        // Positions are the fixed-point centre of the cell. With tileSizeFixed 6144, column 3
        // gives 3 * 6144 + 3072 = 21504.
        spriteX[spriteCount]= x * tileSizeFixed + halfTileSizeFixed;
        spriteY[spriteCount]= y * tileSizeFixed + halfTileSizeFixed;
        // Speeds start at zero, and only the types that move set a value below.
        spriteSpeedX[spriteCount]= 0;
        spriteSpeedY[spriteCount]= 0;
        switch(spriteType[spriteCount])
        {
            case 64:
            case 65:
                // Enemies move at one eighth of half a cell per step. pedLeftImage must already
                // be loaded (group -5, part 2), or this width is not the strip's.
                spriteSpeedX[spriteCount]= halfTileSizeFixed/8;
                spriteFrameWidth[spriteCount]= pedLeftImage.getWidth()/GameConstants.enemyFrameCounts[frameTick%2];
                spriteFrameCount[spriteCount]= GameConstants.enemyFrameCounts[frameTick%2];
                spriteState[spriteCount]= 0;
                rangeStart[spriteCount]= 0;
                break;
            case 70:
                spriteFrameCount[spriteCount]= 11;
                spriteState[spriteCount]= 0;
                // mapCode is kept in rangeStart, and mapCode - 70 chooses the unlockBits bit tested next.
                rangeStart[spriteCount]= mapCode;
                cardStatus = 0;
                
                // Dividing by 2 to the power (mapCode - 70) and taking the remainder tests one bit.
                // For mapCode 72 unlockBits is divided by 4, and the object is dropped when bit 2 is
                // set.
                if(super.unlockBits / (1 << (mapCode - 70)) % 2 == 1)
                {
                    // Decrementing here cancels the increment at the end, so the slot is reused by
                    // the next object. cardStatus -1 records that the object was skipped.
                    spriteCount--;
                    cardStatus = -1;
                }
                break;
            
            case 80:
                spriteState[spriteCount]= 0;
                spriteFrameCount[spriteCount]= 1;
                // 512 in this 8-bit fixed point is 2 units per step.
                spriteSpeedX[spriteCount]= 512;
                int len=0;
                while(mapCodes[(mapWidth * (y - 1)) +x + len] == 15) len++;
                
                rangeStart[spriteCount]= spriteX[spriteCount];
                // The range spans the run: a run of 3 ends two cells right of the start.
                rangeEnd[spriteCount]= spriteX[spriteCount] + tileSizeFixed * (len - 1);
                spriteLength[spriteCount]= 0;
                break;
            case 81:
                spriteFrameCount[spriteCount]=1;
                spriteSpeedX[spriteCount]= -512;
                // Type 81 moves left at 2 units per step over the two cells ending at its own
                // cell.
                rangeStart[spriteCount]= spriteX[spriteCount] - (tileSizeFixed << 1);
                rangeEnd[spriteCount]= spriteX[spriteCount];
                break;
                
            case 82:
                spriteFrameCount[spriteCount]=1;
                // For this type, rangeStart holds an x and rangeEnd holds a y: the centre of the
                // cell given by boltSourceX[0], boltSourceY[0].
                rangeStart[spriteCount]= boltSourceX[0]* tileSizeFixed + halfTileSizeFixed;
                rangeEnd[spriteCount]= boltSourceY[0]* tileSizeFixed + halfTileSizeFixed;
                spriteState[spriteCount]= 0;
                break;
            case 84:
                spriteFrameCount[spriteCount]=1;
                // The scan starts one row below the object's own cell.
                len = 1;
                byte tile;
                // scan downwards until a blocking tile
                while(true)
                {
                    tile = mapCodes[(mapWidth * (y + len)) + x];
                    // Negative codes, codes 32 to 47, and codes 6, 7, 14 and 15 stop the scan.
                    if(tile < 0) break;
                    if(tile > 31 && tile < 48) break;
                    if(tile == 6||tile == 7||tile == 14||tile == 15) break;
                    len++;
                }
                rangeStart[spriteCount]= spriteY[spriteCount];
                // If the first blocking tile is three rows down, len ends at 3, and the range ends
                // at the centre of that blocking cell.
                rangeEnd[spriteCount]= spriteY[spriteCount] + tileSizeFixed * len;
                // Falls at 4 units per step in the 8-bit fixed point.
                spriteSpeedY[spriteCount]= 1024;
                break;
            case 85:
                spriteFrameCount[spriteCount]=1;
                spriteSpeedX[spriteCount]= 512;
                rangeStart[spriteCount]= spriteX[spriteCount];
                // Type 85 moves right at 2 units per step over the two cells starting at its own
                // cell.
                rangeEnd[spriteCount]= spriteX[spriteCount] + (tileSizeFixed << 1);
                break;
        }
        spriteCount++;
    }
    
    /**
     * Groups type codes: 70 to 79 give 2, the rest of 64 to 85 except 83 give 1, and everything
     * else gives 0. So 75 gives 2, 64 gives 1, and 83 gives 0.
     */
    private static int spriteClass(int type)
    {
        // This check comes first because 70 to 79 also lie inside the wider range tested next.
        if(type > 69 && type < 80) return 2;
        if(type > 63 && type < 86 && type != 83) return 1;
        return 0;
    }
    
    /**
     * Splits negative byte codes into bands of eight: -128 to -121 give 0, -120 to -113 give 1,
     * -112 to -105 give 2, and -104 to -97 give 3. Anything else, such as -100 giving 3 but -96
     * giving 5, falls to 5, and 4 is never returned.
     */
    private static byte tileCodeBand(byte code)
    {
        if(code < -120 && code > -129) return 0;
        if(code < -112 && code > -121) return 1;
        if(code < -104 && code > -113) return 2;
        if(code < -96 && code > -105) return 3;
        return 5;
    }

    /*
     * Runs the per-frame logic of one level: updateSprites moves up to eight sprites according to
     * their type code, checks each one against the player's fixed-point position in playerPosX and
     * playerPosY, and costs lives, carries the player or moves the player. updateCamera turns those
     * positions into screen coordinates, scroll cell and remainder values and parallax backdrop
     * offsets. panViewToward eases the view anchor toward a target while the camera is unlocked. Sprite
     * data lives in parallel arrays indexed by slot, and several per-slot buffers mean different
     * things for different type codes.
     */
    private void updateSprites() {
        // Only the first spriteCount slots are updated. Type 82 can return from the whole method,
        // which skips the later slots for that frame.
        for (int objIndex = 0; objIndex < this.spriteCount; objIndex++) {
            switch (this.spriteType[objIndex]) {
                case 64:
                case 65: {
                    // The hit flag lasts one frame only: it is cleared here and set again only on
                    // a fresh hit.
                    this.rangeStart[objIndex] = 0;
                    this.spriteX[objIndex] += this.spriteSpeedX[objIndex];

                    int dir;
                    if (this.spriteSpeedX[objIndex] > 0) {
                        dir = 1;
                    } else {
                        dir = -1;
                    }
                    // The probe column is half a cell ahead in the walking direction. A walker at
                    // X 6144 facing right probes (6144 + 3072) / 6144 = column 1.
                    int col = (this.spriteX[objIndex] + dir * this.halfTileSizeFixed) / this.tileSizeFixed;
                    int row = this.spriteY[objIndex] / this.tileSizeFixed;
                    // turn around unless the tile below the next step is walkable
                    if (this.mapCodes[(row + 1) * this.mapWidth + col] != 6) {
                        this.spriteSpeedX[objIndex] = -this.spriteSpeedX[objIndex];
                    }
                    // Check for collision with player
                    if (Math.abs(this.spriteX[objIndex] - this.playerPosX) + Math.abs(this.spriteY[objIndex] - this.playerPosY) < this.ballSizeFixed + this.ballRadius && this.cooldown == 0 && this.spriteSpeedX[objIndex] != 0) {
                        this.spriteSpeedX[objIndex] = 0;
                        --this.lives;
                        // Speeds of 32 or less are left unchanged, so the player is never slowed
                        // to zero by this halving.
                        if (Math.abs(this.playerSpeedX) > 32) {
                            this.playerSpeedX /= 2;
                        }
                        if (Math.abs(this.playerSpeedY) > 32) {
                            this.playerSpeedY /= 2;
                        }
                        this.rangeStart[objIndex] = 1;
                    }
                    break;
                }

                case 70:
                    // A negative cardStatus blocks pickups, and the value copied from rangeStart
                    // becomes the new status.
                    if (Math.abs(this.spriteX[objIndex] - this.playerPosX) + Math.abs(this.spriteY[objIndex] - this.playerPosY) < this.ballSizeFixed && this.cardStatus >= 0) {
                        // move the sprite far out of the level
                        this.spriteX[objIndex] += 1280000;
                        this.playMessageTimer = 30;
                        this.playMessage = 68;
                        this.cardStatus = (byte) this.rangeStart[objIndex];
                    }
                    break;

                case 80:
                    // State 0 waits for the player to come within one cell width. State 1 carries
                    // the player between rangeStart and rangeEnd. State 2 returns the sprite to
                    // rangeStart.
                    if (this.spriteState[objIndex] == 0) {
                        if (Math.abs(this.spriteX[objIndex] - this.playerPosX) + Math.abs(this.spriteY[objIndex] - this.playerPosY) >= this.ballSizeFixed) {
                            break;
                        }
                        this.spriteState[objIndex] = 1;
                    }
                    if (this.spriteState[objIndex] == 1) {
                        // carry the player along with the sprite
                        this.playerSpeedX = 0;
                        this.playerSpeedY = 0;
                        this.playerPosX = this.spriteX[objIndex];
                        this.playerPosY = this.spriteY[objIndex] + this.halfTileSizeFixed;
                        this.playerPosX += this.spriteSpeedX[objIndex];
                        this.spriteX[objIndex] += this.spriteSpeedX[objIndex];
                        if (this.spriteX[objIndex] > this.rangeEnd[objIndex] || this.spriteX[objIndex] < this.rangeStart[objIndex]) {
                            this.spriteSpeedX[objIndex] = -1 * this.spriteSpeedX[objIndex];
                        }
                        // Moves to state 2 once keyStates[4] goes above pressedAbove, so the player
                        // leaves the carrier.
                        if (super.keyStates[4] > super.pressedAbove) {
                            this.spriteState[objIndex] = 2;
                        }
                    }
                    if (this.spriteState[objIndex] == 2) {
                        if (this.spriteX[objIndex] > this.rangeStart[objIndex]) {
                            // The sprite moves back half a cell height (3072) per frame. It then
                            // snaps exactly to rangeStart and restarts with facing 512.
                            this.spriteX[objIndex] -= this.halfTileSizeFixed;
                            break;
                        }
                        this.spriteState[objIndex] = 0;
                        this.spriteX[objIndex] = this.rangeStart[objIndex];
                        this.spriteSpeedX[objIndex] = 512;
                    }
                    break;

                case 81:
                case 85:
                    // horizontal moving platform
                    this.spriteX[objIndex] += this.spriteSpeedX[objIndex];
                    if (this.spriteX[objIndex] > this.rangeEnd[objIndex] || this.spriteX[objIndex] < this.rangeStart[objIndex]) {
                        this.spriteSpeedX[objIndex] = -1 * this.spriteSpeedX[objIndex];
                    }

                    if (this.spriteType[objIndex] == 85) {
                        // Gives the span from rangeStart to the sprite plus half a cell, scaled the
                        // same way as screen positions. At spriteX equal to rangeStart this is (G *
                        // 3072 >> 8) / 24 = G / 2, where G is GameConstants.tilePixels.
                        this.spriteLength[objIndex] = (GameConstants.tilePixels * (this.spriteX[objIndex] + this.halfTileSizeFixed - this.rangeStart[objIndex]) >> 8) / this.tileSize;
                        if (Math.abs(this.spriteY[objIndex] - this.playerPosY) < this.ballRadius && this.playerPosX < this.spriteX[objIndex] + this.ballRadius && this.playerPosX > this.rangeStart[objIndex] && this.stageResult == 0 && this.cooldown == 0) {
                            --this.lives;
                        }
                        break;
                    }
                    // Type 81 measures the opposite span, from the sprite to rangeEnd, so its hit
                    // range lies on the other side of the sprite.
                    this.spriteLength[objIndex] = (GameConstants.tilePixels * (this.rangeEnd[objIndex] + this.halfTileSizeFixed - this.spriteX[objIndex]) >> 8) / this.tileSize;
                    if (Math.abs(this.spriteY[objIndex] - this.playerPosY) < this.ballRadius && this.playerPosX < this.rangeEnd[objIndex] && this.playerPosX > this.spriteX[objIndex] - this.ballRadius && this.stageResult == 0 && this.cooldown == 0) {
                        --this.lives;
                    }
                    break;

                case 82:
                    // teleportStep is shared by the whole screen and not kept per slot, so only
                    // one type 82 sequence can run at a time.
                    if (this.teleportStep == 0) {
                        if (Math.abs(this.spriteX[objIndex] - this.playerPosX) + Math.abs(this.spriteY[objIndex] - this.playerPosY) >= this.ballSizeFixed) {
                            break;
                        }
                        this.teleportStep = 1;
                    }
                    // The player is frozen while spriteLength counts down, and the method returns each
                    // frame so that no later slot moves.
                    if (this.spriteLength[objIndex] > 0 && this.teleportStep == 1) {
                        this.playerSpeedX = 0;
                        this.playerSpeedY = 0;
                        --this.spriteLength[objIndex];
                        this.spriteSpeedX[objIndex] = 0;
                        return;
                    }
                    // After the countdown, the player is placed at (rangeStart, rangeEnd).
                    // spriteSpeedX then serves as the done flag returned by panViewToward, and
                    // cameraMode stays 0 so updateCamera does not lock onto the player while the
                    // view glides there.
                    if (this.spriteLength[objIndex] <= 0 && this.teleportStep != 0) {
                        // place the player at the target and steer the view there
                        this.playerPosX = this.rangeStart[objIndex];
                        this.playerSpeedX = 0;
                        this.playerPosY = this.rangeEnd[objIndex];
                        this.playerSpeedY = 0;
                        this.playerScreenX = (this.playerPosX * GameConstants.tilePixels >> 8) / this.tileSize;
                        this.playerScreenY = (this.playerPosY * GameConstants.tilePixels >> 8) / this.tileSize;
                        if (this.spriteSpeedX[objIndex] != 1) {
                            this.spriteSpeedX[objIndex] = this.panViewToward(this.playerScreenX, this.playerScreenY);
                            this.cameraMode = 0;
                            break;
                        }
                        // Once the view arrives, the camera locks again, spriteLength is reset to 1 and
                        // the shared step returns to idle.
                        this.cameraMode = 1;
                        this.spriteLength[objIndex] = 1;
                        this.teleportStep = 0;
                        break;
                    }
                    // Any other combination, such as a positive spriteLength with teleportStep neither
                    // 0 nor 1, ends the whole update here.
                    return;

                case 84:
                    // spriteSpeedY is the fall speed per frame. When the sprite passes rangeEnd it wraps
                    // back to rangeStart rather than stopping.
                    this.spriteY[objIndex] += this.spriteSpeedY[objIndex];
                    if (this.spriteY[objIndex] > this.rangeEnd[objIndex]) {
                        this.spriteY[objIndex] = this.rangeStart[objIndex];
                    }
                    if (Math.abs(this.spriteX[objIndex] - this.playerPosX) + Math.abs(this.spriteY[objIndex] - this.playerPosY) < this.ballSizeFixed && this.stageResult == 0 && this.cooldown == 0) {
                        --this.lives;
                    }
                    break;

                default:
                    break;
            }
        }
    }

    // moves the view anchor a step toward the target; returns 1 once it is reached
    private int panViewToward(int targetX, int targetY) {
        // glideStepX and glideStepY are kept between calls as the current step size, so speed ramps up by
        // one per call and drops to the distance divided by 8 near the target. With a gap of 40
        // from rest, the steps go 1, 2, 3 and so on until they reach the remaining gap divided by
        // 8.
        int gapX = targetX - this.cameraX;
        int gapY = targetY - this.cameraY;
        // The target counts as reached when both gaps are under 3. The step sizes are reset then,
        // so the next glide starts from rest.
        if (Math.abs(gapX) < 3 && Math.abs(gapY) < 3) {
            this.glideStepX = 0;
            this.glideStepY = 0;
            return 1;
        } else {
            if (gapX == 0) {
                this.glideStepX = 0;
            }

            if (gapY == 0) {
                this.glideStepY = 0;
            }

            byte divisor = 8;
            if (gapX > 0) {
                // Small gaps are raised to 8, so the step is at least one unit and the anchor
                // cannot stall short of the 3-unit stop zone.
                if (gapX < divisor) {
                    gapX = divisor;
                }

                if (gapX / divisor > this.glideStepX) {
                    ++this.glideStepX;
                } else {
                    this.glideStepX = gapX / divisor;
                }
            }

            if (gapX < 0) {
                if (gapX > -divisor) {
                    gapX = -divisor;
                }

                if (gapX / divisor < this.glideStepX) {
                    --this.glideStepX;
                } else {
                    this.glideStepX = gapX / divisor;
                }
            }

            if (gapY > 0) {
                if (gapY < divisor) {
                    gapY = divisor;
                }

                if (gapY / divisor > this.glideStepY) {
                    ++this.glideStepY;
                } else {
                    this.glideStepY = gapY / divisor;
                }
            }

            if (gapY < 0) {
                if (gapY > -divisor) {
                    gapY = -divisor;
                }

                if (gapY / divisor < this.glideStepY) {
                    --this.glideStepY;
                } else {
                    this.glideStepY = gapY / divisor;
                }
            }

            this.cameraX += this.glideStepX;
            this.cameraY += this.glideStepY;
            return 0;
        }
    }

    private void updateCamera() {
        // Converts 8.8 positions to screen units as (value * tilePixels >> 8) / tileSize. The same formula
        // is used for sprites below and in type 82.
        this.playerScreenX = (this.playerPosX * GameConstants.tilePixels >> 8) / this.tileSize;
        this.playerScreenY = (this.playerPosY * GameConstants.tilePixels >> 8) / this.tileSize;
        // With cameraMode 1, the view anchor follows the player exactly. Otherwise it stays
        // wherever panViewToward last left it.
        if (this.cameraMode == 1) {
            this.cameraX = this.playerScreenX;
            this.cameraY = this.playerScreenY;
        }

        // The scroll is split into a whole cell count and a remainder relative to the screen
        // centre. Java's / and % truncate toward zero, so both values can be negative near the top
        // or left edge.
        this.scrollOffsetX = (this.cameraX - super.halfWidth) % GameConstants.tilePixels;
        this.scrollOffsetY = (this.cameraY - super.halfHeight) % GameConstants.tilePixels;
        this.firstTileX = (this.cameraX - super.halfWidth) / GameConstants.tilePixels;
        this.firstTileY = (this.cameraY - super.halfHeight) / GameConstants.tilePixels;

        for (int objIndex = 0; objIndex < this.spriteCount; objIndex++) {
            this.spriteScreenX[objIndex] = (this.spriteX[objIndex] * GameConstants.tilePixels >> 8) / this.tileSize;
            this.spriteScreenY[objIndex] = (this.spriteY[objIndex] * GameConstants.tilePixels >> 8) / this.tileSize;
        }
        // The backdrop scrolls at a quarter of the view speed and wraps every backdropWidth
        // pixels. With cameraX at 300, -(75) % 64 = -11.
        this.backdropX = -(this.cameraX / 4) % this.backdropWidth;
        this.backdropY = GameConstants.backdropBaseY[this.worldIndex] - this.cameraY / 4;

        if (this.cameraMode != 1) {
            this.highlightAll = 1;
        } else {
            this.highlightAll = 0;
        }
        // The level ends once keyStates[6] or keyStates[13] goes above pressedAbove. The music is
        // stopped before the screen state changes, and the buttons are built last.
        if (super.keyStates[6] <= super.pressedAbove && super.keyStates[13] <= super.pressedAbove) {
            return;
        }
        // stop the music
        super.music.stopPlayer();
        this.exitRequested = true;
        // set the screen state
        setScreenState(-2, 4);
        // build the buttons
        this.buildTouchRegions();
    }

    private void findGoalTile() {
        try {
            // colStep is added to the column and rowStep to the row, so this scans the 3x3
            // cells around (playerTileX, playerTileY), column by column, for code 47.
            for (int colStep = -1; colStep < 2; ++colStep) {
                for (int rowStep = -1; rowStep < 2; ++rowStep) {
                    int cell = (this.playerTileY + rowStep) * this.mapWidth + this.playerTileX + colStep;
                    if (cell >= 0 && this.mapCodes[cell] == 47) {
                        // Stores the found cell as a fixed-point X at its centre and a Y half a
                        // cell above its top, followed by its column and row.
                        this.goalX = (colStep + this.playerTileX) * this.tileSizeFixed + this.halfTileSizeFixed;
                        this.goalY = (rowStep + this.playerTileY) * this.tileSizeFixed - this.halfTileSizeFixed;
                        this.goalTileX = colStep + this.playerTileX;
                        this.goalTileY = rowStep + this.playerTileY;
                        return;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

	/*
	 * Paints one frame of a tile-based game and its menus onto a MIDP Graphics context, choosing the
	 * screen from screenState and, inside menus, from subState. The play screen paints in fixed
	 * layers: a scrolling backdrop with sky and ground fills, the tile map, moving objects, spawn
	 * sparkles, lightning bolts, the player, a second pass of tile-anchored actors over the player,
	 * then the HUD. Every world position becomes a screen position as half the screen plus world
	 * coordinate minus cameraX/cameraY. The camera and tile-window fields must therefore be set to
	 * agree before each paint. Sprite sheets are horizontal strips: a frame is shown by clipping to
	 * one frame width and shifting the whole image left by frame times width.
	 */
	/**
	 * Paints the whole screen for the current state, ending early after the locked message or the
	 * play screen; only the language screen (-9) is drawn while inputLocked is set.
	 */
	private void drawScreen(Graphics gc) {
		if (inputLocked && screenState != -9) {
			gc.setColor(0);
			gc.fillRect(0, 0, screenWidth, screenHeight);
			halfHeight = screenHeight / 2;
			halfWidth = screenWidth / 2;
			// The text bounces: counter modulo halfHeight is folded back past the midpoint. With
			// halfHeight 80 and counter 50, wave becomes 30 and the text sits at lineHeight + 60.
			int wave = counter % halfHeight;
			if (wave > halfHeight / 2) {
				wave = halfHeight - wave;
			}
			font.draw(messages[137], halfWidth, GameConstants.lineHeight + 2 * wave, screenWidth - 4, 10, 0, false, 17, gc);
			return;
		}
		switch (screenState) {
			case -1: {
				gc.setClip(0, 0, screenWidth, screenHeight);
				// Starting at -1 and running two copies past the screen width covers both edges
				// whatever backdropX is; a 176-pixel screen with 64-pixel copies draws j from -1
				// to 3.
				for (int j = -1; j < 2 + screenWidth / backdropWidth; j++) {
					gc.drawImage(backdropImage, backdropX + j * backdropWidth, backdropY, 20);
				}
				gc.setColor(GameConstants.skyColors[worldIndex]);
				// Plain fills cover sky above and ground below the backdrop strip when it does not
				// reach the screen edges.
				if (backdropY > 0) {
					gc.fillRect(0, 0, screenWidth, backdropY);
				}
				gc.setColor(GameConstants.groundColors[worldIndex]);
				if (backdropY + backdropHeight < screenHeight) {
					gc.fillRect(0, backdropY + backdropHeight, screenWidth, screenHeight - backdropY - backdropHeight);
				}
				if (worldIndex == 1) {
					// twinkling stars above the backdrop
					gc.setClip(0, 0, screenWidth, screenHeight);
					// Star offsets are relative to each backdrop copy and measured upward from
					// backdropY, so stars scroll with the backdrop; the colour alternates every
					// four ticks.
					int starX[] = {10, 30, 50, 60, 70, 40, 80, 90, 100, 120};
					int starY[] = {30, 50, 0, 20, 80, 30, 40, 70, 30, 90};
					if (counter % 8 > 3) {
						gc.setColor(0x446a8c);
					} else {
						gc.setColor(0x305678);
					}
					for (int segment = -1; segment < 2 + screenWidth / backdropWidth; segment++) {
						for (int star = 0; star < 10; star++) {
							gc.fillRect(backdropX + segment * backdropWidth + starX[star], backdropY - starY[star], 2, 2);
						}
					}
				}
				for (int row = 0; row < viewRows; row++) {
					for (int col = 0; col < viewCols; col++) {
						int tileX = firstTileX + col;
						int tileY = firstTileY + row;
						int x = col * GameConstants.tilePixels - scrollOffsetX;
						int y = row * GameConstants.tilePixels - scrollOffsetY;
						// Cells outside the map use 63, which is neither negative nor below 48 nor
						// a special case, so nothing is drawn there.
						int tile = 63;
						if (tileX > -1 && tileX < mapWidth && tileY > -1 && tileY < mapHeight) {
							tile = mapCodes[mapWidth * tileY + tileX];
						}
						// Negative byte tiles come from the third row of tileSetImage; tile -3 gives
						// (253 % 8) = column 5.
						if (tile < 0) {
							gc.setClip(x, y, GameConstants.tilePixels, GameConstants.tilePixels);
							gc.drawImage(tileSetImage, x - (tile + 256) % 8 * GameConstants.tilePixels, y - 2 * GameConstants.tilePixels, 20);
						}
						if (tile < 48) {
							gc.setClip(x, y, GameConstants.tilePixels, GameConstants.tilePixels);
							// Tiles below 48 pick column tile % 8 and row tile / 8, so tile 19 is
							// column 3, row 2.
							gc.drawImage(tileSetImage, x - tile % 8 * GameConstants.tilePixels, y - tile / 8 * GameConstants.tilePixels, 20);
						}
						// Tile 47 flashes its mask on even ticks when highlightAll is 1, or within
						// Manhattan distance 2 of the target during stageResult 1, or within 4 of the
						// player during stageResult 0.
						if (tile == 47 && counter % 2 == 0
								&& (highlightAll == 1 || stageResult == 1 && Math.abs(tileX - goalTileX) + Math.abs(tileY - goalTileY) < 3
								|| stageResult == 0 && Math.abs(tileX - playerTileX) + Math.abs(tileY - playerTileY) < 5)) {
							// While endCountdown is below 9 the clip narrows evenly from both
							// sides; endCountdown 5 insets 3 pixels each side. tile is reused for
							// the inset, and values 0 to 8 match no case in the switch below.
							if (endCountdown < 9) {
								tile = 8 - endCountdown;
								gc.setClip(x + tile, 0, GameConstants.tilePixels - (tile << 1), screenHeight);
							} else {
								gc.setClip(0, 0, screenWidth, screenHeight);
							}
							// Anchor 33 is BOTTOM|HCENTER, so the mask's bottom edge sits on the
							// tile's vertical centre.
							gc.drawImage(lightImage, x + GameConstants.halfTilePixels, y + GameConstants.halfTilePixels, 33);
						}
						switch (tile) {
							// Tiles 57, 58 and 59 each own two frames in gameArrow, starting at
							// frames 0, 2 and 4, and flip every tick.
							case 57:
								gc.setClip(x, y, GameConstants.tilePixels, GameConstants.tilePixels);
								gc.drawImage(gameArrow, x - GameConstants.tilePixels * (counter % 2), y, 20);
								break;

							case 58:
								gc.setClip(x, y, GameConstants.tilePixels, GameConstants.tilePixels);
								gc.drawImage(gameArrow, x - 2 * GameConstants.tilePixels - GameConstants.tilePixels * (counter % 2), y, 20);
								break;

							case 59:
								gc.setClip(x, y, GameConstants.tilePixels, GameConstants.tilePixels);
								gc.drawImage(gameArrow, x - 4 * GameConstants.tilePixels - GameConstants.tilePixels * (counter % 2), y, 20);
								break;

							case 82: // 'R'
							case 83: // 'S'
								gc.setClip(x, y, GameConstants.tilePixels, GameConstants.tilePixels);
								// Teleport tiles cycle three frames, changing every second tick.
								gc.drawImage(teleportImage, x - counter / 2 % 3 * GameConstants.tilePixels, y, 20);
								break;

							case 84: // 'T'
								// Drop tiles are drawn with the full-screen clip so the image
								// may overhang its cell.
								gc.setClip(0, 0, screenWidth, screenHeight);
								gc.drawImage(drop1Image, x, y, 20);
								break;
						}
					}
				}
				for (int n = 0; n < spriteCount; n++) {
					// Objects are skipped when farther than half the screen plus twoTilePixels from
					// the camera on either axis.
					if (Math.abs(spriteScreenX[n] - cameraX) < halfWidth + GameConstants.twoTilePixels && Math.abs(spriteScreenY[n] - cameraY) < halfHeight + GameConstants.twoTilePixels) {
						int x = halfWidth + spriteScreenX[n] - cameraX;
						int y = halfHeight + spriteScreenY[n] - cameraY;
						switch (spriteType[n]) {
							case 64: // '@'
							case 65: { // 'A'
								// The sign of spriteSpeedX picks the left or right running
								// strip, and zero the standing image; anchor 36 (BOTTOM|LEFT)
								// rests the feet half a tile below the object's centre.
								gc.setClip(x - spriteFrameWidth[n] / 2, 0, spriteFrameWidth[n], screenHeight);
								int frame = counter / 2 % spriteFrameCount[n];
								if (spriteSpeedX[n] < 0) {
									gc.drawImage(pedLeftImage, x - spriteFrameWidth[n] / 2 - frame * spriteFrameWidth[n], y + GameConstants.halfTilePixels, 36);
								}
								if (spriteSpeedX[n] > 0) {
									gc.drawImage(pedRightImage, x - spriteFrameWidth[n] / 2 - frame * spriteFrameWidth[n], y + GameConstants.halfTilePixels, 36);
								}
								if (spriteSpeedX[n] == 0) {
									gc.drawImage(pedStandImage, x - spriteFrameWidth[n] / 2, y + GameConstants.halfTilePixels, 36);
								}
								// A stunned object gets a five-frame ring from impactImage, changing
								// every two ticks.
								if (rangeStart[n] > 0) {
									int circleFrame = counter / 2 % 5;
									gc.setClip(x - impactFrameWidth / 2, 0, impactFrameWidth, screenHeight);
									gc.drawImage(impactImage, x - impactFrameWidth / 2 - circleFrame * impactFrameWidth, y, 36);
								}
								break;
							}

							case 70: { // 'F'
								// Frames of cardImage are squares as wide as the image is tall,
								// centred on the object.
								gc.setClip(x - cardImage.getHeight() / 2, y - cardImage.getHeight() / 2, cardImage.getHeight(), cardImage.getHeight());
								int frame = counter / 2 % spriteFrameCount[n];
								gc.drawImage(cardImage, x - cardImage.getHeight() / 2 - cardImage.getHeight() * frame, y - cardImage.getHeight() / 2, 20);
								break;
							}

							case 80: // 'P'
								gc.setClip(0, 0, screenWidth, screenHeight);
								gc.drawImage(hookImage, x, y, 3);
								break;

							case 81: // 'Q'
								// The arm extends right from x: six repeated segments are drawn,
								// but only spriteLength + 2 pixels of them show, then the hand is
								// drawn at x unclipped.
								gc.setClip(x, 0, spriteLength[n] + 2, screenHeight);
								for (int part = 0; part < 6; part++) {
									gc.drawImage(hand3Image, x + part * GameConstants.halfTilePixels, y, 3);
								}
								gc.setClip(0, 0, screenWidth, screenHeight);
								gc.drawImage(hand1Image, x, y, 3);
								break;

							case 84: // 'T'
								gc.setClip(0, 0, screenWidth, screenHeight);
								gc.drawImage(drop2Image, x, y, 3);
								break;

							case 85: // 'U'
								// Mirror of the 'Q' case: the clip opens spriteLength pixels to
								// the left of x, so the segments appear to reach leftward.
								gc.setClip(x - spriteLength[n] - 2, 0, spriteLength[n], screenHeight);
								for (int part = 0; part < 6; part++) {
									gc.drawImage(hand3Image, x - part * GameConstants.halfTilePixels, y, 3);
								}
								gc.setClip(0, 0, screenWidth, screenHeight);
								gc.drawImage(hand2Image, x, y, 3);
								break;
						}
					}
				}
				if (cooldown > 0) {
					// four sparkles around the player while the cooldown runs
					int x = halfWidth + playerScreenX - cameraX;
					int y = halfHeight + playerScreenY - cameraY;
					int timer = cooldown;
					for (int k = 0; k < 4; k++) {
						// k % 2 picks the x side and k / 2 the y side, placing four sparkles a
						// quarter tile from the player's centre; k = 3 is lower right.
						int sparkX = x + GameConstants.tilePixels * ((k % 2 << 1) - 1) / 4;
						int sparkY = y + GameConstants.tilePixels * ((k / 2 << 1) - 1) / 4;
						// Each sparkle's phase is staggered by k, and the strip is read backward;
						// for k = 1 at cooldown 21, frame is 2 + 2 - 0 = 4, giving column 4 - 4
						// = 0.
						int frame = (25 - timer) / 2 + (k << 1) % 4 - k / 2;
						gc.setClip(sparkX - impactFrameWidth / 2, 0, impactFrameWidth, screenHeight);
						gc.drawImage(impactImage, sparkX - impactFrameWidth / 2 - (4 - frame % 5) * impactFrameWidth, sparkY, 6);
					}
				}
				gc.setClip(0, 0, screenWidth, screenHeight);
				if (boltActive == 1) {
					// jagged lightning from each target to the player
					for (int n = 0; n < boltSourceCount; n++) {
						// Each bolt starts one tile above its source tile, offset by boltOffset,
						// and ends at the player's screen position.
						int startX = boltSourceX[n] * GameConstants.tilePixels - cameraX + halfWidth + GameConstants.boltOffset;
						int startY = (boltSourceY[n] - 1) * GameConstants.tilePixels - cameraY + halfHeight + GameConstants.boltOffset;
						int endX = halfWidth + playerScreenX - cameraX;
						int endY = halfHeight + playerScreenY - cameraY;
						int dy;
						int dx;
						// dx or dy is the unit offset used to thicken lines sideways: a mostly
						// vertical bolt is widened along x, a mostly horizontal one along y.
						if (Math.abs(startX - endX) < Math.abs(startY - endY)) {
							dy = 0;
							dx = 1;
						} else {
							dy = 1;
							dx = 0;
						}
						// Endpoints get a jitter of up to 4 pixels, since nextInt() % 5 ranges
						// from -4 to 4.
						boltPointX[0] = startX + random.nextInt() % 5;
						boltPointY[0] = startY + random.nextInt() % 5;
						boltPointX[8] = endX + random.nextInt() % 5;
						boltPointY[8] = endY + random.nextInt() % 5;
						// Points 1 to 7 are first placed evenly on the straight line; point 4 is
						// the exact midpoint of 0 and 8.
						for (int k = 1; k < 8; k++) {
							boltPointX[k] = ((8 - k) * boltPointX[0] + k * boltPointX[8]) / 8;
							boltPointY[k] = ((8 - k) * boltPointY[0] + k * boltPointY[8]) / 8;
						}
						// Jitter grows toward the middle from each end: point k near the start may
						// move up to 3k - 1 in x, and points 7 to 5 mirror this from the end.
						for (int k = 1; k < 5; k++) {
							boltPointX[k] += random.nextInt() % (k * 3);
							boltPointY[k] += random.nextInt() % (k << 1);
						}
						for (int k = 7; k > 4; k--) {
							boltPointX[k] += random.nextInt() % (8 - k << 1);
							boltPointY[k] += random.nextInt() % ((8 - k) * 3);
						}
						// Point 12 is a branch tip near point 7; points 9 and 10 sit at one and
						// two thirds of the way from point 4 to it, and 11 starts at the tip
						// before its own jitter.
						boltPointX[12] = boltPointX[7] + random.nextInt() % 12;
						boltPointY[12] = boltPointY[7] + random.nextInt() % 12;
						boltPointX[9] = (boltPointX[4] + boltPointX[4] + boltPointX[12]) / 3;
						boltPointY[9] = (boltPointY[4] + boltPointY[4] + boltPointY[12]) / 3;
						boltPointX[10] = (boltPointX[4] + boltPointX[12] + boltPointX[12]) / 3;
						boltPointY[10] = (boltPointY[4] + boltPointY[12] + boltPointY[12]) / 3;
						boltPointX[11] = boltPointX[12];
						boltPointY[11] = boltPointY[12];
						for (int k = 9; k < 12; k++) {
							boltPointX[k] += random.nextInt() % 5;
							boltPointY[k] += random.nextInt() % 5;
						}
						// A second branch runs from point 2 through a jittered midpoint 13 to a
						// tip 14 near point 4.
						boltPointX[14] = boltPointX[4] + random.nextInt() % 9;
						boltPointY[14] = boltPointY[4] + random.nextInt() % 9;
						boltPointX[13] = (boltPointX[14] + boltPointX[2]) / 2;
						boltPointY[13] = (boltPointY[14] + boltPointY[2]) / 2;
						boltPointX[13] += random.nextInt() % 5;
						boltPointY[13] += random.nextInt() % 5;
						gc.setClip(0, 0, screenWidth, screenHeight);
						// The bolt is drawn in three layers: a dark red outline offset by two (the
						// main path only on every other segment), an orange band offset by one on
						// each side, then a yellow core along the main path.
						gc.setColor(191, 0, 0);
						for (int k = 1; k < 9; k += 2) {
							gc.drawLine(boltPointX[k - 1] + dx + dx, boltPointY[k - 1] + dy + dy,
									boltPointX[k] + dx + dx, boltPointY[k] + dy + dy);
						}
						gc.drawLine(boltPointX[2] + dx, boltPointY[2] + dy, boltPointX[13] + dx, boltPointY[13] + dy);
						gc.drawLine(boltPointX[14] + dx, boltPointY[14] + dy, boltPointX[13] + dx, boltPointY[13] + dy);
						gc.drawLine(boltPointX[4] + dx, boltPointY[4] + dy, boltPointX[9] + dx, boltPointY[9] + dy);
						gc.drawLine(boltPointX[4] - dx, boltPointY[4] - dy, boltPointX[9] - dx, boltPointY[9] - dy);
						gc.drawLine(boltPointX[9] + dx, boltPointY[9] + dy, boltPointX[10] + dx, boltPointY[10] + dy);
						gc.drawLine(boltPointX[9] - dx, boltPointY[9] - dy, boltPointX[10] - dx, boltPointY[10] - dy);
						gc.drawLine(boltPointX[11] + dx, boltPointY[11] + dy, boltPointX[10] + dx, boltPointY[10] + dy);
						gc.drawLine(boltPointX[11] - dx, boltPointY[11] - dy, boltPointX[10] - dx, boltPointY[10] - dy);
						gc.drawLine(boltPointX[12] + dx, boltPointY[12] + dy, boltPointX[10] + dx, boltPointY[10] + dy);
						gc.drawLine(boltPointX[12] - dx, boltPointY[12] - dy, boltPointX[10] - dx, boltPointY[10] - dy);
						gc.setColor(248, 109, 28);
						for (int k = 1; k < 9; k++) {
							gc.drawLine(boltPointX[k - 1] + dx, boltPointY[k - 1] + dy, boltPointX[k] + dx,
									boltPointY[k] + dy);
							gc.drawLine(boltPointX[k - 1] - dx, boltPointY[k - 1] - dy, boltPointX[k] - dx,
									boltPointY[k] - dy);
						}
						gc.drawLine(boltPointX[2], boltPointY[2], boltPointX[13], boltPointY[13]);
						gc.drawLine(boltPointX[14], boltPointY[14], boltPointX[13], boltPointY[13]);
						gc.drawLine(boltPointX[4], boltPointY[4], boltPointX[9], boltPointY[9]);
						gc.drawLine(boltPointX[9], boltPointY[9], boltPointX[10], boltPointY[10]);
						gc.drawLine(boltPointX[11], boltPointY[11], boltPointX[10], boltPointY[10]);
						gc.drawLine(boltPointX[12], boltPointY[12], boltPointX[10], boltPointY[10]);
						gc.setColor(255, 255, 0);
						for (int k = 1; k < 9; k++) {
							gc.drawLine(boltPointX[k - 1], boltPointY[k - 1], boltPointX[k], boltPointY[k]);
						}
					}
				}
				// The frame table row is currentWorld * rowsPerWorld + playerAnim, and playerAnimFrame
				// picks the column within it.
				byte playerFrame = GameConstants.playerSequences[currentWorld * GameConstants.rowsPerWorld + playerAnim][playerAnimFrame];
				if (stageResult == -1) {
					// The losing player shrinks inside a square clip: endCountdown 7 gives 7 / 2 *
					// 3 = 9 pixels, capped at the frame width, with the ring cycling over it.
					int size = Math.min(endCountdown / 2 * 3, ghostWidths[playerAnim]);
					int x = halfWidth + playerScreenX - cameraX;
					int y = halfHeight + playerScreenY - cameraY;
					gc.setClip(x - size / 2, y - size / 2, size, size);
					gc.drawImage(ghostImages[playerAnim], x - ghostWidths[playerAnim] / 2 - playerFrame * ghostWidths[playerAnim], y, 6);
					gc.setClip(x - impactFrameWidth / 2, 0, impactFrameWidth, screenHeight);
					gc.drawImage(impactImage, x - impactFrameWidth / 2 - counter % 5 * impactFrameWidth, y, 6);
				} else {
					int x = halfWidth + playerScreenX - cameraX;
					int y = halfHeight + playerScreenY - cameraY;
					gc.setClip(x - ghostWidths[playerAnim] / 2, 0, ghostWidths[playerAnim], screenHeight);
					if (stageResult == 1) {
						int sink = 0;
						// Sinking: the sprite moves down by sink = 8 - endCountdown while the clip
						// loses 8 * sink pixels, 4 * sink from each side. A 24-pixel frame at
						// endCountdown 6 gives sink 2 and a clip 8 pixels wide; widths below 1
						// clamp to 0.
						if (endCountdown < 9) {
							sink = 8 - endCountdown;
							int clipWidth = ghostWidths[playerAnim] - (sink << 3);
							if (clipWidth < 1) {
								clipWidth = 0;
							}
							gc.setClip(x - ghostWidths[playerAnim] / 2 + (sink << 2), 0, clipWidth, screenHeight);
						}
						gc.drawImage(ghostImages[playerAnim], x - ghostWidths[playerAnim] / 2 - playerFrame * ghostWidths[playerAnim], y + sink, 6);
					} else {
						gc.drawImage(ghostImages[playerAnim], x - ghostWidths[playerAnim] / 2 - playerFrame * ghostWidths[playerAnim], y, 6);
					}
				}
				// Actors are drawn in a second grid pass after the player so they overlap it.
				for (int row = 0; row < viewRows; row++) {
					for (int col = 0; col < viewCols; col++) {
						int tileX = firstTileX + col;
						int tileY = firstTileY + row;
						int x = col * GameConstants.tilePixels - scrollOffsetX;
						int y = row * GameConstants.tilePixels - scrollOffsetY;
						short actor = -1;
						if (tileX > -1 && tileX < mapWidth && tileY > -1 && tileY < mapHeight) {
							actor = mapOverlay[mapWidth * tileY + tileX];
						}
						if (actor >= 0) {
							// The overlay strip is chosen from the cell below the actor, mapping a
							// byte to (value + 128) / 8. headImages has four entries, so that
							// cell must hold -128 to -97, and tileY + 1 must lie inside the map.
							int overlay = (mapCodes[mapWidth * (tileY + 1) + tileX] + 128) / 8;
							int kind = actor / 16;
							int frame = actor % 16;
							int actorX = x + GameConstants.halfTilePixels;
							int actorY = y + GameConstants.tilePixels;
							// The kind selects the sprite sheet, the anchor offset and the frame
							// number through the GameConstants tables, with the sprite's bottom on the
							// cell's bottom edge.
							gc.setClip(actorX - GameConstants.animationLeftOffsets[kind], 0, animWidths[GameConstants.animationStrips[kind]], screenHeight);
							gc.drawImage(animFrames[GameConstants.animationStrips[kind]],
									actorX - GameConstants.animationLeftOffsets[kind] - GameConstants.animationFrames[kind][frame] * animWidths[GameConstants.animationStrips[kind]], actorY, 36);
							// Overlay offsets are stored as x, y pairs at 2 * frame and 2 * frame
							// + 1; the overlay is clipped to one square whose bottom edge is at
							// overlayY.
							int overlayX = actorX - GameConstants.animationLeftOffsets[kind] + GameConstants.overlayOffsets[kind][frame << 1];
							int overlayY = actorY - GameConstants.overlayOffsets[kind][(frame << 1) + 1];
							gc.setClip(overlayX - headFrameSize / 2, overlayY - headFrameSize, headFrameSize, headFrameSize);
							gc.drawImage(headImages[overlay], overlayX - headFrameSize / 2 - GameConstants.overlayFrames[kind][frame] * headFrameSize, overlayY, 36);
						}
					}
				}
				gc.setClip(0, 0, screenWidth, screenHeight);
				// The HUD corner is placed bottom left with swapKeys, top right with softKeyLabelRight
				// set, otherwise bottom right (anchors 36, 24 and 40).
				if (swapKeys) {
					gc.drawImage(pauseIcon, 2 + softKeyXOffset, screenHeight - 2, 36);
				} else if (softKeyLabelRight) {
					gc.drawImage(pauseIcon, screenWidth - 2 - softKeyXOffset, 2, 24);
				} else {
					gc.drawImage(pauseIcon, screenWidth - 2 - softKeyXOffset, screenHeight - 2, 40);
				}
				// lifeIcon holds two frames side by side. Slots below lives show the first frame
				// and slots above show the second, while the slot equal to lives shows the second
				// frame steadily once cooldown is 0 and blinks on even ticks while it runs.
				for (int k = 0; k < 3; k++) {
					int iconWidth = lifeIcon.getWidth() / 2;
					int left;
					if (swapKeys) {
						left = screenWidth - iconWidth * 3 - 2;
					} else {
						left = 2;
					}
					gc.setClip(left + k * iconWidth, 0, iconWidth, screenHeight);
					if (k < lives) {
						gc.drawImage(lifeIcon, left + k * iconWidth, screenHeight - 2, 36);
					} else if (lives == k) {
						if (cooldown == 0 || counter % 2 == 0) {
							gc.drawImage(lifeIcon, left + k * iconWidth - iconWidth, screenHeight - 2, 36);
						}
					} else {
						gc.drawImage(lifeIcon, left + k * iconWidth - iconWidth, screenHeight - 2, 36);
					}
				}
				int textX;
				if (swapKeys) {
					textX = screenWidth - lifeIcon.getWidth() / 2 * 3 - (font.width() << 2) - 2;
				} else {
					textX = 2 + lifeIcon.getWidth() / 2 * 3 + 2 + font.width();
				}
				if (gameMode == 1) {
					// Time is shown as minutes, tens of seconds and units; timeLeft 125 reads
					// 2:05.
					font.drawSimple("" + timeLeft / 60 + ":" + timeLeft % 60 / 10 + Math.max(0, timeLeft) % 60 % 10, textX,
							screenHeight - loadButtonImage.getHeight() - font.lineHeight, gc);
				}
				if (gameMode == 2) {
					int barLeft = halfWidth - 30;
					// The bar shows the share still remaining: total 40 with value 10 gives 75
					// percent. maxEnergy must not be zero in this mode.
					int percent = (maxEnergy - energyUsed) * 100 / maxEnergy;
					if (percent < 0) {
						percent = 0;
					}
					int fill = percent * GameConstants.energyBarWidth / 100;
					gc.setClip(0, 0, screenWidth, GameConstants.energyBarHeight);
					gc.drawImage(protonImage, barLeft, 0, 20);
					// After the whole bar image is drawn, the clipped fill width is drawn again
					// with the image's bottom edge on the bar's bottom, so the image's lower band
					// fills that width.
					gc.setClip(barLeft + GameConstants.energyFillLeft, GameConstants.smallInset, fill, GameConstants.barSize);
					gc.drawImage(protonImage, barLeft, GameConstants.smallInset + GameConstants.barSize, 36);
				}
				if (playMessageTimer > 0 && cameraMode == 1) {
					// Message 57 is followed by one entry per theme and is shown with the 1-based
					// level number.
					if (playMessage == 57) {
						font.draw(messages[playMessage + worldIndex] + " " + (frameTick + 1), halfWidth, halfHeight / 2, screenWidth - 4,
								GameConstants.visibleRows, 0, false, 17, gc);
					} else {
						font.draw(messages[playMessage], halfWidth, halfHeight / 2, screenWidth - 4, GameConstants.visibleRows, 0, false, 17, gc);
					}
				}
				// The status icon strip has two frames, each half the image width; centrePressed
				// selects the second.
				gc.setClip(halfWidth - (loadButtonImage.getWidth() >> 2), 0, loadButtonImage.getWidth() >> 1, screenHeight);
				gc.drawImage(loadButtonImage,
						halfWidth - (loadButtonImage.getWidth() >> 2) - (centrePressed ? 1 : 0) * (loadButtonImage.getWidth() >> 1),
						screenHeight - loadButtonImage.getHeight(), 20);
				return;
			}

			case -2: {
				switch (subState) {
					case 0: // '\0'
						paintBackground(gc);
						paintList(gc);
						// Anchor 3 centres the line both ways near the bottom of the screen.
						if (demoEnabled) {
							font.draw(messages[124], halfWidth, screenHeight - 20, screenWidth - 4, 10, 0, false, 3, gc);
						}
						break;

					case 1: // '\001'
						if (!exitRequested) {
							paintBackground(gc);
						} else {
							gc.setColor(0, 0, 0);
							gc.fillRect(0, 0, screenWidth, screenHeight);
						}
						paintList(gc);
						break;

					case 2: // '\002'
						paintWorldMap(gc);
						paintWorldTitle(gc);
						break;

					case 3: // '\003'
					case 15: // '\017'
						gc.setColor(0, 0, 0);
						gc.fillRect(0, 0, screenWidth, screenHeight);
						paintQuestion(gc);
						paintList(gc);
						break;

					case 4: // '\004'
					case 14: // '\016'
					case 16: // '\020'
					case 19: // '\023'
						gc.setColor(0, 0, 0);
						gc.fillRect(0, 0, screenWidth, screenHeight);
						paintQuestion(gc);
						paintList(gc);
						break;

					case 5: { // '\005'
						if (!exitRequested) {
							paintBackground(gc);
							paintFrame(gc);
						} else {
							gc.setColor(0, 0, 0);
							gc.fillRect(0, 0, screenWidth, screenHeight);
						}
						int titleY = GameConstants.frameAreaTop + GameConstants.lineHeight / 2;
						int textY = GameConstants.frameAreaTop + 3 * GameConstants.lineHeight;
						// Menu state 5 shows a title from message menuActions[5][selectedActionSlot] and
						// its body from the next message, with an arrow at each side of the title.
						int messageIndex = menuActions[5][selectedActionSlot];
						font.draw(messages[messageIndex], halfWidth, titleY, gc);
						StringBuffer bodyText;
						// With both cheat flags set, entry 46's body is replaced by message 139
						// followed by a fixed label.
						if (cheatsEnabled && asteriskPressed && messageIndex == 46) {
							bodyText = new StringBuffer(messages[139] + "\n$Name: GHOSTBUST_20091126-2221_J $");
						} else {
							bodyText = new StringBuffer(messages[messageIndex + 1]);
						}
						gc.setClip((screenWidth - GameConstants.frameAreaWidth) / 2, 0, arrowSize, screenHeight);
						gc.drawImage(arrowImage, (screenWidth - GameConstants.frameAreaWidth) / 2 - arrowSize, titleY, 20);
						gc.setClip(screenWidth - (screenWidth - GameConstants.frameAreaWidth) / 2 - arrowSize, 0, arrowSize, screenHeight);
						gc.drawImage(arrowImage, screenWidth - (screenWidth - GameConstants.frameAreaWidth) / 2 - arrowSize, titleY, 20);
						// Up to GameConstants.textPageLines lines are shown, starting at line scrollOffset.
						font.draw(bodyText.toString(), halfWidth, textY, GameConstants.frameAreaWidth, GameConstants.textPageLines - 1, scrollOffset, false, 17, gc);
						// measuring pass, drawn off screen
						font.draw(bodyText.toString(), 0, -100, GameConstants.frameAreaWidth, 0, -1, true, 17, gc);
						// lineCount from the measuring pass gives the full length of the wrapped
						// text, which the down-arrow check uses within the same paint.
						textLineCount = font.lineCount;
						int bob = counter / 2 % 2;
						// Arrow frames are squares as wide as arrowImage is tall; an up arrow
						// appears when scrolled down, a down arrow when lines remain below, both
						// bobbing by one pixel.
						if (scrollOffset > 0) {
							gc.setClip(halfWidth - arrowImage.getHeight() / 2, 0, arrowImage.getHeight(), screenHeight);
							gc.drawImage(arrowImage, halfWidth - 3 * arrowImage.getHeight() - arrowImage.getHeight() / 2, textY - bob - font.lineHeight, 20);
						}
						if (scrollOffset < textLineCount - GameConstants.textPageLines) {
							gc.setClip(halfWidth - arrowImage.getHeight() / 2, 0, arrowImage.getHeight(), screenHeight);
							gc.drawImage(arrowImage, halfWidth - 2 * arrowImage.getHeight() - arrowImage.getHeight() / 2,
									textY + bob + GameConstants.textPageLines * font.lineHeight, 20);
						}
						break;
					}

					case 6: { // '\006'
						paintBackground(gc);
						paintFrame(gc);
						// With no entries the screen only shows message 94; otherwise the picture,
						// its caption, and side arrows when there are at least two entries.
						if (menuItemCounts[6] == 0) {
							font.draw(messages[94], halfWidth, GameConstants.captionTextY, GameConstants.frameAreaWidth, GameConstants.visibleRows - 1, 0, false, 17, gc);
							break;
						}
						int bob = counter / 2 % 2;
						int halfPicture = cardPictureImage.getWidth() / 2;
						int pictureY = GameConstants.frameAreaTop + GameConstants.lineHeight / 2;
						int captionY = pictureY + cardPictureImage.getHeight() + 2;
						gc.drawImage(cardPictureImage, halfWidth, pictureY, 17);
						font.draw(messages[menuActions[6][selectedActionSlot]], halfWidth, captionY, GameConstants.frameAreaWidth, GameConstants.visibleRows - 1, 0,
								false, 17, gc);
						if (menuItemCounts[6] >= 2) {
							gc.setClip(halfWidth - halfPicture - 2 - arrowSize + bob, 0, arrowSize, screenHeight);
							gc.drawImage(arrowImage, halfWidth - halfPicture - 2 - 2 * arrowSize + bob, (pictureY + captionY) / 2, 6);
							gc.setClip(halfWidth + halfPicture + 2 + bob, 0, arrowSize, screenHeight);
							gc.drawImage(arrowImage, halfWidth + halfPicture + 2 + bob, (pictureY + captionY) / 2, 6);
						}
						break;
					}

					case 7: // '\007'
						paintStageMap(gc);
						paintWorldTitle(gc);
						paintModeSelect(gc);
						break;

					case 8: // '\b'
						if (!exitRequested) {
							paintBackground(gc);
						} else {
							gc.setColor(0, 0, 0);
							gc.fillRect(0, 0, screenWidth, screenHeight);
						}
						paintQuestion(gc);
						paintList(gc);
						break;

					case 9: // '\t'
						paintStageMap(gc);
						paintWorldTitle(gc);
						break;

					case 10: // '\n'
					case 11: // '\013'
					case 12: // '\f'
					case 13: { // '\r'
						gc.setColor(0, 0, 0);
						gc.fillRect(0, 0, screenWidth, screenHeight);
						// The list sits three lines plus the softkey strip above the bottom edge.
						int listTop = screenHeight - 2 - menuIconSize - 3 * GameConstants.lineHeight;
						// Only state 11 shows the two-row choice, whose bar sits one row below the
						// heading message 84 at menuSelection[11]; states 10, 12 and 13 show
						// titleMessage and results, and 12 and 13 add a footer.
						if (subState != 10 && subState != 13 && subState != 12) {
							gc.setClip(0, 0, screenWidth, screenHeight);
							gc.drawImage(panelImage, halfWidth, halfHeight, 3);
							gc.drawImage(menuStripImage, 0, listTop + (menuSelection[11] + 1) * GameConstants.lineHeight, 20);
							font.draw(messages[83], halfWidth, GameConstants.lineHeight, screenWidth - 4, 2, 0, false, 17, gc);
							font.drawSimple(messages[menuActions[11][0]], arrowSize, listTop + GameConstants.lineHeight, gc);
							font.drawSimple(messages[menuActions[11][1]], arrowSize, listTop + 2 * GameConstants.lineHeight, gc);
							font.drawSimple(messages[84], 0, listTop, gc);
						} else {
							gc.setClip(0, 0, screenWidth, screenHeight);
							gc.drawImage(panelImage, halfWidth, halfHeight, 3);
							font.draw(messages[titleMessage], halfWidth, GameConstants.lineHeight, screenWidth - 4, 4, 0, false, 17, gc);
							paintFlakes(gc);
						}
						if (subState == 13 || subState == 12) {
							paintCompletionText(gc);
						}
						break;
					}

					case 17: // '\021'
						paintBackground(gc);
						break;

					case 18: { // '\022'
						gc.setColor(0, 0, 0);
						gc.fillRect(0, 0, screenWidth, screenHeight);
						// The same folding bounce as the locked screen, then the bottom softkey
						// strip is blanked.
						int wave = counter % halfHeight;
						int messageIndex = menuActions[18][menuSelection[18]];
						if (wave > halfHeight / 2) {
							wave = halfHeight - wave;
						}
						font.draw(messages[messageIndex], halfWidth, GameConstants.lineHeight + 2 * wave, screenWidth - 4, 10, 0, false, 17, gc);
						gc.setClip(0, 0, screenWidth, screenHeight);
						gc.setColor(0, 0, 0);
						gc.fillRect(0, screenHeight - menuIconSize, screenWidth, menuIconSize);
						break;
					}

					case 20: // '\024'
					case 23: // '\027'
						gc.setColor(0, 0, 0);
						gc.fillRect(0, 0, screenWidth, screenHeight);
						paintBouncingText(gc, 20);
						break;

					case 21: // '\025'
						gc.setColor(0, 0, 0);
						gc.fillRect(0, 0, screenWidth, screenHeight);
						paintBouncingText(gc, 21);
						break;

					case 22: // '\026'
						gc.setColor(0, 0, 0);
						gc.fillRect(0, 0, screenWidth, screenHeight);
						paintBouncingText(gc, 22);
						if (demoEnabled) {
							// In demo mode this screen resets progress in mode zero.
							savedProgress[0] = 0;
						}
						break;
				}
				// softkey labels: frame 1 or 5 on one side, 0 or 5 on the other
				int leftFrame = subState != 0 && subState != 8 && subState != 16 && subState != 14 && subState != 17 && subState != 18 && subState != 11 && subState != 15 && subState != 13 && subState != 4 && subState != 3 && subState != 12 && subState != 19 ? 1 : 5;
				int rightFrame = subState != 5 && subState != 6 && subState != 17 ? 0 : 5;
				if (swapKeys) {
					gc.setClip(screenWidth - 2 - menuIconSize - softKeyXOffset, 0, menuIconSize, screenHeight);
					gc.drawImage(menuIconImage, screenWidth - 2 - menuIconSize - rightFrame * menuIconSize - softKeyXOffset, screenHeight - 2, 36);
					gc.setClip(2 + softKeyXOffset, 0, menuIconSize, screenHeight);
					gc.drawImage(menuIconImage, 2 - leftFrame * menuIconSize + softKeyXOffset, screenHeight - 2, 36);
				} else if (softKeyLabelRight) {
					gc.setClip(screenWidth - 2 - menuIconSize - softKeyXOffset, 2, menuIconSize, screenHeight);
					gc.drawImage(menuIconImage, screenWidth - 2 - menuIconSize - leftFrame * menuIconSize - softKeyXOffset, 2, 20);
					gc.setClip(screenWidth - 2 - menuIconSize - softKeyXOffset, 0, menuIconSize, screenHeight);
					gc.drawImage(menuIconImage, screenWidth - 2 - menuIconSize - rightFrame * menuIconSize - softKeyXOffset, screenHeight - 2, 36);
				} else {
					gc.setClip(screenWidth - 2 - menuIconSize - softKeyXOffset, 0, menuIconSize, screenHeight);
					gc.drawImage(menuIconImage, screenWidth - 2 - menuIconSize - leftFrame * menuIconSize - softKeyXOffset, screenHeight - 2, 36);
					gc.setClip(2 + softKeyXOffset, 0, menuIconSize, screenHeight);
					gc.drawImage(menuIconImage, 2 - rightFrame * menuIconSize + softKeyXOffset, screenHeight - 2, 36);
				}
				if (subState == 0) {
					idleCount++;
				} else {
					idleCount = 0;
				}
				return;
			}

			case -9: {
				// Outside double-pixel mode, the screen size is read again from the canvas before
				// drawing.
				if (!doublePixel) {
					screenWidth = super.getWidth();
					screenHeight = super.getHeight();
					halfWidth = screenWidth / 2;
					halfHeight = screenHeight / 2;
				}
				gc.setColor(0, 0, 0);
				gc.fillRect(0, 0, screenWidth, screenHeight);
				// The list of languageCount language names is centred vertically, with the bar and a
				// one-pixel nudging arrow on row languageIndex.
				int listTop = (screenHeight - font.lineHeight * languageCount) >> 1;
				gc.drawImage(menuStripImage, 0, listTop + languageIndex * font.lineHeight, 20);
				for (int k = 0; k < languageCount; k++) {
					font.draw(langNames[k], arrowSize, listTop + k * font.lineHeight, 20, gc);
				}
				gc.setClip(counter % 2, listTop + languageIndex * font.lineHeight, arrowSize, screenHeight);
				gc.drawImage(arrowImage, counter % 2, listTop + languageIndex * font.lineHeight, 20);
				// A single softkey is shown, at the right with swapKeys or with softKeyLabelRight at width
				// KeyCodes.softKeyRightScreenWidth, otherwise at the left.
				if (swapKeys) {
					gc.setClip(screenWidth - 2 - menuIconSize - softKeyXOffset, 0, menuIconSize, screenHeight);
					gc.drawImage(menuIconImage, screenWidth - 2 - menuIconSize - softKeyXOffset, screenHeight - 2, 36);
				} else if (softKeyLabelRight && screenWidth == KeyCodes.softKeyRightScreenWidth) {
					gc.setClip(screenWidth - 2 - menuIconSize - softKeyXOffset, 0, menuIconSize, screenHeight);
					gc.drawImage(menuIconImage, screenWidth - 2 - menuIconSize - softKeyXOffset, screenHeight - 2, 36);
				} else {
					gc.setClip(2 + softKeyXOffset, 0, menuIconSize, screenHeight);
					gc.drawImage(menuIconImage, 2 + softKeyXOffset, screenHeight - 2, 36);
				}
				break;
			}

			case -8: {
				gc.setColor(0, 0, 0);
				gc.fillRect(0, 0, screenWidth, screenHeight);
				font.draw(messages[37], halfWidth, GameConstants.lineHeight, gc);
				gc.setClip(halfWidth - loadButtonImage.getWidth() / 4, 0, loadButtonImage.getWidth() / 2, screenHeight);
				// The status icon alternates between its two half-width frames every two ticks.
				gc.drawImage(loadButtonImage, halfWidth - loadButtonImage.getWidth() / 4 - counter / 2 % 2 * loadButtonImage.getWidth() / 2,
						screenHeight - (arrowSize << 1), 20);
				break;
			}

			case -5: {
				paintLoadingScreen(gc);
				break;
			}

			case -3: {
				gc.setClip(0, 0, screenWidth, screenHeight);
				// Logo 0 is shown on black, every other logo on white, centred on screen.
				gc.setColor(subState == 0 ? 0 : 0xffffff);
				gc.fillRect(0, 0, screenWidth, screenHeight);
				gc.drawImage(splashImages[subState], halfWidth, halfHeight, 3);
				break;
			}
		}
	}

	/*
	 * Draws every menu and info screen of the game canvas, and manages pause, resume and exit around
	 * the platform's hide and show callbacks. paint either shows offscreenImage drawn by run or lets
	 * drawScreen render the current state, which uses the paint helpers here keyed on subState. When
	 * double-pixel mode is on, each frame is drawn off screen and then stretched onto the display. The
	 * per-menu byte arrays menuSelection, menuItemCounts and menuFirstVisible are shared across these helpers
	 * as selection, count and scroll position. pauseGame stores screenState in pausedState, and
	 * resumeGame restores it from there, so the two must run as a pair.
	 */
	// Each bit of unlockBits unlocks one entry of menu 6.
	private void updateCards(int pickupType) {
		// Only a class-2 sprite sets a bit. Its bit index is pickupType minus 70, and dividing by the
		// power of two and then taking modulo 2 reads that bit, which is added only when it is
		// clear. A repeat therefore never carries into a higher bit.
		if (spriteClass(pickupType) == 2) {
			pickupType -= 70;
			int pickupBit = 1 << pickupType;
			if ((unlockBits / pickupBit) % 2 != 1) {
				unlockBits += pickupBit;
			}
		}
		// Rebuilds menu 6 from the bits. For example, unlockBits 5 has bits 0 and 2 set, so the
		// entries become 95, -1, 97. paintList skips any entry of -1 or below.
		int entryBit = 1;
		for (int i = 0; i < menuActions[6].length; i++) {
			if ((unlockBits / entryBit) % 2 == 1) {
				menuActions[6][i] = i + 95;
			} else {
				menuActions[6][i] = -1;
			}

			entryBit <<= 1;
		}
	}

	@Override
	public final void hideNotify() {

		// When ignoreNotify is set, platform hide and show events leave the game state untouched.
		if (GameScreen.ignoreNotify) {
			return;
		}
		pauseGame();
	}

	@Override
	public final void showNotify() {

		if (GameScreen.ignoreNotify) {
			return;
		}
		resumeGame();
	}

	private byte pauseGame() {
		// A second pause would overwrite pausedState with the paused state and lose the state to
		// restore, so it returns 0 instead.
		if ((screenState == -7) || (screenState == -8)) {
			return 0;
		}
		// pausedState holds the pre-pause screenState until resumeGame consumes it.
		pausedState = screenState;
		screenState = -7;
		clearKeyStates();
		if (!pauseNoStopSound) {
			music.stopPlayer();
		}
		// A pause from state -1 is turned into an exit request. The state to restore becomes -2
		// with subState 4, and buildTouchRegions prepares that screen.
		if ((pausedState != -1)) {
		} else {
			pausedState = -2;
			subState = 4;
			exitRequested = true;
			buildTouchRegions();
		}
		// Pausing from -2 without a pending exit uses state -8, which resumeGame refuses to leave.
		if ((pausedState == -2) && (!exitRequested)) {
			screenState = -8;
		}
		return 1;
	}

	private void resumeGame() {
		if (screenState == -8) {
			return;
		}
		clearKeyStates();
		// The value -1000000 marks "nothing saved", so a resume without an earlier pause keeps the
		// current state. Resetting it afterwards makes each saved state restorable only once.
		if (pausedState != -1000000) {
			screenState = pausedState;
		}
		pausedState = -1000000;
		// Music restarts only when play resumes in state -2, with no exit pending and a soundSetupCount
		// of at least 1.
		if ((screenState != -2) || (exitRequested) || (soundSetupCount < 1)) {
			return;
		}

		// States 2, 9 and 7 use track 1, states 12 and 13 stay silent, and every other state uses
		// track 0.
		if ((subState == 2) || (subState == 9) || (subState == 7)) {
			music.playTrack(1);
		} else {
			if ((subState != 12) && (subState != 13)) {
				music.playTrack(0);
			}
		}

	}

	private void exitApp() {
		// State -4 makes paint return at once, so nothing is drawn while the app shuts down.
		setScreenState(-4, 0);
		music.stopPlayer();
		if (!demoEnabled) {
			saveGameRecord();
		}
		gameRunning = false;
		GameMIDlet.instance.destroyApp(false);
		GameMIDlet.instance.notifyDestroyed();
	}

	private void paintBackground(Graphics g) {
		g.drawImage(titleImage, 0, screenHeight, 36);

		g.drawImage(titleTextImage, halfWidth, 0, 17);

		// During state 0, titleCarImage is shown on 2 of every 4 ticks (counter%4 of 2 or 3).
		if ((subState == 0) && (counter % 4 > 1)) {
			g.drawImage(titleCarImage, 0, screenHeight, 36);
		}

		// The text is hidden for the "en" language code. In state 0 it flashes, showing on 5 of
		// every 8 ticks.
		if (((subState != 0) || (counter % 8 < 5))
				&& (!langCodes[languageIndex].equals("en"))) {
			font.draw(messages[0], halfWidth, GameConstants.titleTextY, g);
		}
	}

	private void paintWorldTitle(Graphics g) {
		// The menu tab image sits between two strips of 2-pixel lines, one running from x 0 to
		// menuTabX and one from the tab's right edge to the screen edge.
		int tabRight = GameConstants.menuTabX + menuTabImage.getWidth();
		int tabLeft = GameConstants.menuTabX;
		int tabTop = GameConstants.mapTop - menuTabImage.getHeight();
		int textY = tabTop + menuTabImage.getHeight() / 2 - font.lineHeight / 2;

		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(100, 135, 137);
		g.fillRect(0, tabTop, tabLeft, 2);
		g.setColor(255, 255, 255);
		g.fillRect(0, GameConstants.mapTop - 4, tabLeft, 2);
		g.fillRect(tabRight, GameConstants.mapTop - 7, screenWidth, 2);
		g.setColor(78, 84, 111);
		g.fillRect(0, GameConstants.mapTop - 2, tabLeft, 2);
		g.fillRect(tabRight, GameConstants.mapTop - 5, screenWidth, 2);
		g.drawImage(menuTabImage, tabLeft, tabTop, 20);

		if ((subState == 9) || (subState == 7)) {
			font.drawSimple(messages[(57 + this.menuSelection[2])], arrowSize, textY, g);
		}
		if (subState == 2) {
			font.drawSimple(
					new StringBuffer().append(messages[56]).append(" ").append(this.menuSelection[2] + 1).toString(),
					arrowSize, textY, g);
		}
	}

	private void paintStageMap(Graphics g) {
		// pathPoints[world] stores points as interleaved x,y pairs relative to the centred
		// bigMapImage. Menu 9 with n entries therefore needs 2n values.
		int bandHeight = GameConstants.mapBandHeight;
		int bandTop = halfHeight - bandHeight / 2;
		int mapX = halfWidth - bigMapImage.getWidth() / 2;
		int mapY = halfHeight - bigMapImage.getHeight() / 2;
		byte world = this.menuSelection[2];

		g.setColor(0, 0, 0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(108, 120, 180);
		g.fillRect(0, bandTop, screenWidth, bandHeight);
		g.setColor(255, 255, 255);
		g.drawLine(0, bandTop - 1, screenWidth, bandTop - 1);
		g.drawLine(0, bandTop + bandHeight + 1, screenWidth, bandTop + bandHeight + 1);
		g.drawImage(bigMapImage, halfWidth, halfHeight, 3);
		// Each of the n-1 links is drawn at the midpoint of two neighbouring points, using the
		// levelIconImage slice that starts at 2*levelIconSize.
		for (int i = 0; i < menuActions[9].length - 1; i++) {
			int linkX = (GameConstants.pathPoints[world][i << 1] + GameConstants.pathPoints[world][(i << 1) + 2]) / 2;
			int linkY = (GameConstants.pathPoints[world][(i << 1) + 1] + GameConstants.pathPoints[world][(i << 1) + 3]) / 2;
			g.setClip(mapX + linkX, mapY + linkY, levelIconSize, levelIconSize);
			g.drawImage(levelIconImage, mapX + linkX - levelIconSize * 2, mapY + linkY, 20);
		}
		for (int i = 0; i < menuActions[9].length; i++) {
			g.setClip(mapX + GameConstants.pathPoints[world][i << 1], mapY + GameConstants.pathPoints[world][(i << 1) + 1],
					levelIconSize, levelIconSize);
			// Points before menuItemCounts[9] show the levelIconImage slice at levelIconSize, and the rest
			// show the first slice, because the image is shifted left under a levelIconSize-square
			// clip.
			if (i < this.menuItemCounts[9]) {
				g.drawImage(levelIconImage, mapX + GameConstants.pathPoints[world][i << 1] - levelIconSize,
						mapY + GameConstants.pathPoints[world][(i << 1) + 1], 20);
			} else {
				g.drawImage(levelIconImage, mapX + GameConstants.pathPoints[world][i << 1],
						mapY + GameConstants.pathPoints[world][(i << 1) + 1], 20);
			}
		}
		int cursorDrawX = mapX + (cursorX + levelIconSize / 2);
		int cursorDrawY = mapY + (cursorY + levelIconSize / 2);
		int arrowSpan = mapCursorImage.getWidth() / 2;
		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawImage(mapCursorImage, cursorDrawX, cursorDrawY, 3);
		int blinkOffset = counter / 2 % 2;
		// The arrows appear only in state 9 once the cursor is within 4 pixels of cursorTargetX and
		// cursorTargetY on both axes. For example, cursorX 10 and cursorTargetX 13 differ by 3, which
		// qualifies.
		if ((Math.abs(cursorX - cursorTargetX) < 4) && (Math.abs(cursorY - cursorTargetY) < 4)
				&& (subState == 9)) {
			// Drawing the strip arrowSize to the left of a arrowSize-wide clip exposes its
			// second slice, while the right arrow exposes the first. blinkOffset alternates
			// between 0 and 1 every two ticks to nudge both arrows.
			g.setClip(blinkOffset + cursorDrawX - arrowSpan - arrowSize, 0, arrowSize, screenHeight);
			g.drawImage(arrowImage, blinkOffset + cursorDrawX - arrowSpan - arrowSize * 2, cursorDrawY, 6);

			g.setClip(blinkOffset + cursorDrawX + arrowSpan, 0, arrowSize, screenHeight);
			g.drawImage(arrowImage, blinkOffset + cursorDrawX + arrowSpan, cursorDrawY, 6);
		}
		font.draw(
				new StringBuffer().append(messages[(57 + this.menuSelection[2])]).append(" ")
						.append(this.menuSelection[9] + 1).toString(),
				halfWidth, bandTop + bandHeight + 5, screenWidth, GameConstants.lineHeight, 0, false,
				17, g);
	}

	private void paintWorldMap(Graphics g) {
		// badgePositions holds an x,y pair per badge, so doubling the index addresses the x and adding
		// 1 addresses the y.
		int pointIndex = menuSelection[2] << 1;
		int badgeWidth = worldMapImages[pointIndex / 2].getWidth();
		int badgeHeight = worldMapImages[pointIndex / 2].getHeight();

		g.setColor(0, 0, 0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.drawImage(mapBackgroundImage, screenWidth - mapBackgroundImage.getWidth() >> 1, GameConstants.mapTop, 20);
		g.setColor(255, 255, 255);
		g.drawLine(0, GameConstants.mapTop + mapBackgroundImage.getHeight() + 1, screenWidth, GameConstants.mapTop
				+ mapBackgroundImage.getHeight() + 1);
		g.drawImage(worldMapImages[pointIndex / 2], GameConstants.badgePositions[pointIndex], GameConstants.mapTop
				+ GameConstants.badgePositions[pointIndex + 1], 20);

		int arrowOffset = counter / 2 % 2;
		int leftArrowX = GameConstants.badgePositions[pointIndex] - arrowSize;
		// The left arrow is clamped to x 0 and the right one to width-arrowSize, so both stay
		// on screen next to edge badges.
		if (leftArrowX < 0) {
			leftArrowX = 0;
		}
		g.setClip(leftArrowX + arrowOffset, 0, arrowSize, screenHeight);
		g.drawImage(arrowImage, leftArrowX + arrowOffset - arrowSize,
				GameConstants.badgePositions[pointIndex + 1] + GameConstants.mapTop + badgeHeight / 2, 6);
		int rightArrowX = GameConstants.badgePositions[pointIndex] + badgeWidth;
		if (rightArrowX > screenWidth - arrowSize) {
			rightArrowX = screenWidth - arrowSize;
		}
		g.setClip(rightArrowX + arrowOffset, 0, arrowSize, screenHeight);
		g.drawImage(arrowImage, rightArrowX + arrowOffset,
				GameConstants.badgePositions[pointIndex + 1] + GameConstants.mapTop + badgeHeight / 2, 6);
		g.setClip(0, 0, screenWidth, screenHeight);
		// Dots are drawn on badges from 4 down to just above savedProgress[0]/10. For example, 23
		// gives 2, so badges 4 and 3 get dots, and any value of 50 or more gives none.
		for (int i = 4; i > this.savedProgress[0] / 10; i--) {
			badgeWidth = worldMapImages[i].getWidth();
			badgeHeight = worldMapImages[i].getHeight();
			g.drawImage(lockImage, GameConstants.badgePositions[i << 1] + badgeWidth / 2,
					GameConstants.badgePositions[(i << 1) + 1] + GameConstants.mapTop + badgeHeight / 2, 3);
		}
	}

	private void paintFrame(Graphics g) {
		// Tiles menuBack over a clipped area that is frameAreaWidth wide and frameAreaHeight tall. The
		// extra +1 tile covers the remainder, so for a width of 100 and a tile of 32 it draws 4
		// columns (128 px) and the clip trims the overflow.
		g.setClip(4, GameConstants.frameAreaTop, GameConstants.frameAreaWidth, GameConstants.frameAreaHeight);

		int tileWidth = menuBack.getWidth();
		for (int i = 0; i < GameConstants.frameAreaWidth / tileWidth + 1; i++) {
			for (int j = 0; j < GameConstants.frameAreaHeight / tileWidth + 1; j++) {
				g.drawImage(menuBack, 4 + i * tileWidth, GameConstants.frameAreaTop + j * tileWidth, 20);
			}
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(255, 255, 255);
		// Two nested rectangles give a 2-pixel white border just outside the clip.
		g.drawRect(3, GameConstants.frameAreaTop - 1, GameConstants.frameAreaWidth, GameConstants.frameAreaHeight + 2);
		g.drawRect(2, GameConstants.frameAreaTop - 2, GameConstants.frameAreaWidth + 2, GameConstants.frameAreaHeight + 4);
	}

	private void paintQuestion(Graphics g) {
		int messageId = 0;
		switch (subState) {
		case 8:
			messageId = 110;
			break;
		case 15:
			messageId = 2;
			break;
		case 14:
			messageId = 85;
			break;
		case 16:
			messageId = 106;
			break;
		case 19:
			messageId = 81;
			break;
		}

		// Any subState not listed maps to 0, which means no hint.
		if (messageId == 0) {
			return;
		}

		// Text narrower than the screen is drawn at the left one line above menuListY. Otherwise it
		// is wrapped within width-4, starting two lines above so the extra line fits.
		if (font.measureText(messages[messageId]) < screenWidth) {
			font.drawSimple(messages[messageId], 0, GameConstants.menuListY - GameConstants.lineHeight, g);
		} else {
			font.draw(messages[messageId], 0, GameConstants.menuListY - GameConstants.lineHeight * 2, screenWidth - 4,
					2, 0, false, 20, g);
		}
	}

	private void paintBouncingText(Graphics g, int stateId) {
		int wave = counter % halfHeight;
		String text = "";
		switch (stateId) {
		case 20:
			text = messages[138];
			break;
		case 21:
			text = new StringBuffer().append(messages[124]).append("\n\n")
					.append(demoLimitText).toString();
			break;
		case 22:
			text = new StringBuffer().append(messages[125]).append("\n\n")
					.append(messages[123]).toString();
			break;
		}

		// Folding counter%halfHeight turns it into a triangle wave from 0 up to halfHeight/2 and
		// back. For example, with halfHeight 160 and counter 100, the wave is 100, folds to 60,
		// and gives a y offset of 120.
		if (wave > halfHeight / 2) {
			wave = halfHeight - wave;
		}
		font.draw(text, halfWidth, GameConstants.lineHeight + (wave << 1), screenWidth - 4, 10, 0,
				false, 17, g);

		// The black bar over the bottom menuIconSize pixels hides any scrolled text that
		// reaches the bottom.
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0, 0, 0);
		g.fillRect(0, screenHeight - menuIconSize, screenWidth, menuIconSize);
	}

	private void paintModeSelect(Graphics g) {
		int slotSize = gameModeImage.getHeight();
		int selectedX = 0;
		// For example, menuSelection[9]=2 and menuSelection[2]=1 give a threshold of 12, and slots 1
		// and 2 get a dot while their savedProgress value is below it.
		int threshold = menuSelection[9] + menuSelection[2] * 10;

		// The three slots sit at a quarter, a half and three quarters of the width. Each is a
		// square as wide as gameModeImage is tall.
		switch (menuSelection[7]) {
		case 0:
			selectedX = halfWidth / 2 - slotSize / 2;
			break;
		case 1:
			selectedX = halfWidth - slotSize / 2;
			break;
		case 2:
			selectedX = halfWidth / 2 + halfWidth - slotSize / 2;
			break;

		}
		g.setClip(0, 0, screenWidth, screenHeight);
		// Using <= adds one extra tile, so the frame strip always reaches the right edge.
		for (int i = 0; i <= screenWidth / frameImage.getWidth(); i++) {
			g.drawImage(frameImage, i * frameImage.getWidth(), GameConstants.captionTextY - GameConstants.smallInset, 20);

			g.drawImage(frameImage, i * frameImage.getWidth(), GameConstants.modeIconsY - GameConstants.smallInset * 2, 20);
		}

		// Each slot clips gameModeImage to one square and shifts the image by 0, 1 or 2 squares to
		// show its own slice.
		g.setClip(halfWidth / 2 - slotSize / 2, 0, slotSize, screenHeight);
		g.drawImage(gameModeImage, halfWidth / 2 - slotSize / 2, GameConstants.modeIconsY, 20);

		g.setClip(halfWidth - slotSize / 2, 0, slotSize, screenHeight);
		g.drawImage(gameModeImage, halfWidth - slotSize / 2 - slotSize, GameConstants.modeIconsY, 20);

		if (savedProgress[1] < threshold) {
			g.drawImage(lockImage, halfWidth, GameConstants.modeIconsY + slotSize / 2, 3);
		}
		g.setClip(halfWidth + halfWidth / 2 - slotSize / 2, 0, slotSize, screenHeight);
		g.drawImage(gameModeImage, halfWidth + halfWidth / 2 - slotSize / 2 - slotSize * 2, GameConstants.modeIconsY,
				20);

		if (savedProgress[2] < threshold) {
			g.drawImage(lockImage, halfWidth + halfWidth / 2, GameConstants.modeIconsY + slotSize / 2, 3);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(255, 0, 0);
		g.drawRect(selectedX, GameConstants.modeIconsY, slotSize, slotSize);
		g.drawRect(selectedX + 1, GameConstants.modeIconsY + 1, slotSize - 2, slotSize - 2);
		int blinkOffset = counter / 2 % 2;
		g.setClip(selectedX - arrowSize + blinkOffset, 0, arrowSize, screenHeight);
		g.drawImage(arrowImage, selectedX - arrowSize * 2 + blinkOffset, GameConstants.modeIconsY + slotSize / 2, 6);

		g.setClip(selectedX + slotSize + blinkOffset, 0, arrowSize, screenHeight);
		g.drawImage(arrowImage, selectedX + slotSize + blinkOffset, GameConstants.modeIconsY + slotSize / 2, 6);
		font.draw(messages[menuActions[7][this.menuSelection[7]]], halfWidth, GameConstants.captionTextY,
				screenWidth - 4, 2, 0, false, 17, g);
	}

	private void paintFlakes(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		// For each cell, the colour cycles through the palette and the height (counter+j)%barSize
		// grows and wraps. For example, with barSize 6, counter 10 and j 3, the height is 1. The
		// x position is shifted by waveOffsets.
		for (int j = 0; j < GameConstants.flakeCount; j++) {
			g.setColor(GameConstants.flakeColors[j % GameConstants.flakeColors.length]);
			int flakeHeight = (counter + j) % GameConstants.barSize;
			byte sway = GameConstants.waveOffsets[(counter + j)
					% GameConstants.waveOffsets.length];
			g.fillRect(sway
					+ GameConstants.flakeX[j], GameConstants.flakeY[j], GameConstants.barSize, flakeHeight);
		}
	}

	private void paintCompletionText(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		for (int i = 0; i <= screenWidth / frameImage.getWidth(); i++) {
			g.drawImage(frameImage, i * frameImage.getWidth(), GameConstants.captionTextY - GameConstants.smallInset, 20);
		}

		// State 13 always shows entry 0 of menu 13, while state 12 shows the entry chosen by
		// gameMode.
		if (subState == 13) {
			font.draw(messages[menuActions[13][0]], halfWidth, GameConstants.captionTextY,
					screenWidth - 4, 5, 0, false, 17, g);
		}

		if (subState == 12) {
			font.draw(messages[menuActions[12][gameMode]], halfWidth, GameConstants.captionTextY,
					screenWidth - 4, 5, 0, false, 17, g);
		}
	}

	private void paintList(Graphics g) {
		// visibleIndex counts the non-hidden entries seen so far, and row counts the rows
		// drawn. Entries before menuFirstVisible[subState] are scrolled past and take no row.
		int row = 0;
		int visibleIndex = 0;
		for (int i = 0; i < menuActions[subState].length; i++) {
			// Entries of -1 or below are hidden and take no slot at all, and drawing stops after
			// visibleRows rows.
			if ((menuActions[subState][i] <= -1)
					|| (row >= GameConstants.visibleRows)) {
				continue;
			}
			g.setClip(0, 0, screenWidth, screenHeight);
			// The highlight marks the row whose scrolled index equals the selection stored in
			// menuSelection.
			if (row + menuFirstVisible[subState] == menuSelection[subState]) {
				g.drawImage(menuStripImage, 0, GameConstants.menuListY + row * GameConstants.lineHeight, 20);
			}

			int messageId = menuActions[subState][i];

			if ((visibleIndex >= menuFirstVisible[subState])
					&& ((messageId != 7) || (counter % 16 > 7))) {
				if (messageId == 119) {
					// Entry 119 is hidden on 3 of every 20 ticks.
					if (counter % 20 >= 3) {
						font.drawSimple(
								(subState == 3) ? langNames[i]
										: messages[messageId],
								arrowSize, GameConstants.menuListY + row * GameConstants.lineHeight, g);
					}
				} else {
					font.drawSimple(
							(subState == 3) ? langNames[i] : messages[messageId],
							arrowSize, GameConstants.menuListY + row * GameConstants.lineHeight, g);
				}
			}

			if (row + menuFirstVisible[subState] == menuSelection[subState]) {

				int blinkOffset = counter / 2 % 2;
				g.setClip(blinkOffset, 0, arrowSize, screenHeight);
				g.drawImage(arrowImage, blinkOffset, GameConstants.menuListY + row
						* GameConstants.lineHeight, 20);
			}

			if (visibleIndex >= menuFirstVisible[subState]) {
				row++;
			}

			visibleIndex++;
		}

		int blinkOffset = this.counter / 2 % 2;
		// When there are more entries than rows, scroll arrows are drawn above the first row and
		// below the last. Each is clipped to the column at arrowSize, and the image is shifted
		// by -2 and -1 arrowSize to expose the slices at 3*arrowSize and 2*arrowSize.
		if (this.menuItemCounts[subState] > GameConstants.visibleRows) {
			g.setClip(arrowSize, 0, arrowSize, screenHeight);
			g.drawImage(arrowImage, -2 * arrowSize, (GameConstants.menuListY
					- GameConstants.lineHeight)
					+ blinkOffset, 20);
		}

		if (this.menuItemCounts[subState] > GameConstants.visibleRows) {
			g.setClip(arrowSize, 0, arrowSize, screenHeight);
			g.drawImage(arrowImage, -1 * arrowSize, GameConstants.menuListY + blinkOffset
					+ (row * GameConstants.lineHeight), 20);
		}
	}

	private void paintLoadingScreen(Graphics g) {
		// For subState below 10, subState blocks are stacked upward from startY. Each step is
		// 24 darker and 4 pixels wider, so j=2 gives colour 207 and a width of 28 at halfWidth-14.
		int blockHeight = GameConstants.tilePixels / 4;
		int startY = screenHeight - (arrowSize * 2);
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (subState == 0) {
			return;
		}
		if (subState < 10) {
			if (loadingImage != null) g.drawImage(loadingImage, halfWidth, startY, 17);
			for (int j = 0; j < subState; j++) {
				g.setColor(255 - j * 24, 255 - j * 24, 255 - j * 24);
				g.fillRect(halfWidth - 10 - (j << 1), startY
						- (j * blockHeight), 20 + (j << 2), blockHeight);
			}
			font.draw(messages[3], halfWidth, GameConstants.lineHeight,
					g);
		} else {
			// loadButtonImage holds two frames side by side. The clip shows half its width, and the
			// shift alternates every two ticks to swap frames.
			g.setClip(halfWidth - loadButtonImage.getWidth() / 4, 0, loadButtonImage.getWidth() / 2, screenHeight);
			g.drawImage(loadButtonImage, halfWidth - loadButtonImage.getWidth() / 4
					- counter / 2 % 2 * loadButtonImage.getWidth() / 2,
					startY, 20);
			if (counter % 8 < 5) {
				font.draw(messages[37], halfWidth,
						GameConstants.lineHeight, g);
			}
		}
		font.draw(messages[tipMessage], halfWidth, GameConstants.lineHeight * 3,
				screenWidth - 4, GameConstants.visibleRows + 1, 0, false, 17, g);
	}

	@Override
	public final void paint(Graphics g) {
		if (screenState == -4) {
			return;
		}

		if (doublePixel) {
			screenGraphics = g;
			// In double-pixel mode, the scene is drawn into bufferImage, and the real screen
			// Graphics is kept in screenGraphics for the final copy.
			g = bufferImage.getGraphics();
			bufferGraphics = backBuffer.getGraphics();
		}

		if (offscreenEnabled) {
			g.drawImage(offscreenImage, 0, 0, 20);
		} else {
			drawScreen(g);
		}
		// While allUnlocked is set, a red "GOD" label is drawn over the top-left corner.
		if (allUnlocked) {
			g.setClip(0, 0, 100, 30);
			g.setColor(0xff0000);
			g.drawString("GOD", 10, 5, 0);
		}

		Graphics screen = screenGraphics;
		Graphics buffer = bufferGraphics;
		Image frame = bufferImage;
		Image back = backBuffer;
		if (doublePixel) {
			screen.setColor(0);
			screen.fillRect(0, 0, doublePixelSizes[2], doublePixelSizes[3]);
			try {
				// Copy the frame into the back buffer in 2-pixel columns, then onto the screen in 2-pixel rows
				buffer.drawImage(frame, doublePixelSizes[2], 0, 24);
				buffer.drawImage(frame, 0, 0, 0);
				// Column x is drawn with the frame shifted by x/2+1 pixels, so screen columns
				// 0,1,2,3,4 show frame columns -1,0,0,1,1. Each frame column is doubled, which
				// stretches the frame 2x horizontally. The two earlier draws fill the edges.
				int x = 0;
				int shiftX = 1;
				while (x <= doublePixelSizes[2]) {
					buffer.setClip(x, 0, 2, doublePixelSizes[3]);
					buffer.drawImage(frame, shiftX, 0, 0);
					x += 2;
					shiftX++;
				}
				screen.drawImage(back, 0, 0, 20);
				screen.drawImage(back, 0, doublePixelSizes[3], 36);
				// The same shift applied to rows doubles the height, so the screen receives the
				// buffer scaled 2x. The anchored draws first cover the top and bottom.
				int y = 0;
				int shiftY = 1;
				while (y <= doublePixelSizes[3]) {
					screen.setClip(0, y, doublePixelSizes[2], 2);
					screen.drawImage(back, 0, shiftY, 0);
					y += 2;
					shiftY++;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			screen.setColor(0xff00ff);
			screen.setClip(0, 0, 480, 800);
		}
	}

  /**
   * Runs the game's frame loop on its own thread and holds the state of both the menus and a level
   * in play. Each pass waits out the frame time and latches fresh key presses. It then dispatches on
   * screenState to language choice, pause, staged level loading, the splash sequence, the table-driven
   * menus or play. Afterwards it clears the latched bits, redraws and sleeps the rest of the frame.
   * Play moves a ball in 8.8 fixed point against the edges of nearby tiles, and a win or loss runs a
   * 30-frame ending before a result menu. Much shared state, such as keyStates, subState and
   * savedProgress, lives in the GameScreen superclass.
   * Loops until gameRunning goes false, then notifies the platform that the MIDlet is destroyed. An
   * exception inside a frame is swallowed and the next frame runs.
   */
  public final void run() {
    while (super.gameRunning) {
      long now;
      long elapsed;
      // busy-wait until at least 10 ms have passed since the previous frame
      while ((elapsed = (now = System.currentTimeMillis()) - prevFrameTime) < 10L) {
      }
      prevFrameTime = now;
      // A gap longer than idleThreshold ms since the previous frame is handled by a pause followed by
      // a resume. A idleThreshold of 0 or below turns this off.
      if (idleThreshold > 0 && elapsed > idleThreshold) {
        pauseGame();
        resumeGame();
      }
      // startTime marks the start of this frame's work, so the sleep at the end can pad the frame
      // to frameDelay.
      super.startTime = System.currentTimeMillis();
      super.counter++;
      try {
        // a set bit 0 marks a fresh key press; bit 2 keeps it for this frame
        for (int i = 0; i < 14; i++) {
          keyStates[i] += (keyStates[i] & 1) << 2;
        }

        // screenState picks the screen: -9 language choice, -8 paused, -5 stage loading and start
        // prompt, -3 splash sequence, -2 menus (subState is the menu number) and -1 play. Any
        // other value only redraws.
        switch (screenState) {
          case -9:
            // Keys 1 and 0 step languageIndex forward and back with wraparound. With languageCount 3,
            // stepping back from 0 gives (0 + 3 - 1) % 3 = 2.
            if (keyStates[1] > pressedAbove) {
              languageIndex = ++languageIndex % languageCount;
            } else if (keyStates[0] > pressedAbove) {
              languageIndex = (languageIndex + languageCount - 1) % languageCount;
            } else if (keyStates[5] > pressedAbove || keyStates[4] > pressedAbove) {
              // Keys 5 or 4 confirm the language and load its text and app properties. Then either
              // the sound menu (15) is shown, or the same steps as after that menu run: the first
              // pass starts the splash sequence and later passes go straight to the main or pause
              // menu.
              loadLanguage(languageIndex);
              loadDemoSettings();
              if (soundEnabled) {
                setScreenState(-2, 15);
              } else {
                soundSetupCount++;
                if (soundSetupCount < 2) {
                  loadImages((byte) -1, 0);
                  setScreenState(-3, 0);
                  frameCount = 0;
                } else if (!exitRequested) {
                  subState = 0;
                } else {
                  subState = 4;
                }
              }
              // The demo tables are swapped into menuActions before buildTouchRegions reads it.
              if (demoEnabled) {
                menuActions[0] = keyMapA;
                menuActions[4] = keyMapC;
              }
              if (upsellUrl != "") {
                menuActions[0] = keyMapB;
              }
              buildTouchRegions();
            }
            break;

          case -8:
            // Key 4 leaves the paused screen, clears idleCount, sets screenState -7 directly and
            // resumes.
            if (keyStates[4] > pressedAbove) {
              idleCount = 0;
              screenState = -7;
              resumeGame();
            }
            break;

          case -5:
            // World and stage come from the selections in menus 2 and 9. subState counts the
            // loading frames, one step per frame.
            worldIndex = menuSelection[2];
            frameTick = menuSelection[9];
            currentWorld = worldIndex;
            // On the first loading frame tipMessage is drawn at random from 38..42 in mode 0, and
            // fixed at 43 or 44 in modes 1 and 2.
            if (subState == 0) {
              tipMessage = (byte) (38 + randomBelow(5));
              if (gameMode == 1) {
                tipMessage = 43;
              }
              if (gameMode == 2) {
                tipMessage = 44;
              }
              music.stopPlayer();
            }
            // Frames 0 to 8 each load one step of images through loadImages, spreading the work
            // over several frames.
            if (subState < 9) {
              loadImages((byte) -5, subState);
            }
            // Frame 9 resets every per-level variable and builds the map, so nothing carries over
            // from a previous attempt.
            if (subState == 9) {
              exitRequested = false;
              menuLocked = false;
              menuSelection[4] = 0;
              menuSelection[0] = 0;
              currentWorld = worldIndex;
              playerAnim = 0;
              playerAnimFrame = 0;
              cardStatus = -1;
              playerScreenX = (playerPosX * GameConstants.tilePixels >> 8) / tileSize;
              playerScreenY = (playerPosY * GameConstants.tilePixels >> 8) / tileSize;
              boltActive = 0;
              boltSourceCount = 0;
              stageResult = 0;
              playerSpeedX = 0;
              playerSpeedY = 0;
              angle = 0;
              spin = 0;
              cameraMode = -1;
              glideStepX = 0;
              glideStepY = 0;
              lives = 3;
              cooldown = 0;
              teleportStep = 0;
              byte mapWorld = worldIndex;
              byte mapStage = frameTick;
              // World index 2 gives tile codes 40, 41, 24 and 7 other collision shapes. tileTypes
              // is shared, so every other world must restore the default types here.
              if (mapWorld == 2) {
                tileTypes[40] = 13;
                tileTypes[41] = 6;
                tileTypes[24] = 5;
                tileTypes[7] = 7;
              } else {
                tileTypes[40] = 12;
                tileTypes[41] = 12;
                tileTypes[24] = 13;
                tileTypes[7] = 12;
              }
              // The world file /level<world+1>.dat holds its stages back to back. Each stage is a
              // width byte, a height byte and width * height tile codes.
              byte[] levelData = readResource(new StringBuffer().append("/level").append(mapWorld + 1).append(".dat").toString());
              int pos = 0;
              // skip the maps stored before the current stage
              for (int skip = 0; skip < mapStage; skip++) {
                // For stage 2 this loop moves pos past two maps, each 2 + width * height bytes
                // long.
                mapWidth = levelData[pos];
                mapHeight = levelData[pos + 1];
                pos += 2 + mapWidth * mapHeight;
              }

              mapWidth = levelData[pos];
              mapHeight = levelData[pos + 1];
              // The map gets two more rows than it has. The first extra row is filled with 63
              // below and the second stays 0; both keep reads of the row under a tile inside the
              // array.
              mapCodes = new byte[mapWidth * (mapHeight + 2)];
              mapOverlay = new short[mapWidth * (mapHeight + 2)];
              spriteCount = 0;
              cameraX = -1;
              cameraY = -1;
              for (int row = 0; row < mapHeight; row++) {
                for (int col = 0; col < mapWidth; col++) {
                  mapCodes[row * mapWidth + col] = levelData[pos + 2 + col + row * mapWidth];
                  mapOverlay[row * mapWidth + col] = -1;
                  if (mapCodes[row * mapWidth + col] == 56) {
                    // Code 56 sets the ball's start at the centre of its cell in fixed point.
                    // Column 3 gives (3 * 24 + 12) << 8 = 21504.
                    playerPosX = col * tileSize + tileSize / 2 << 8;
                    playerPosY = row * tileSize + tileSize / 2 << 8;
                  }
                  // A negative code gives the tile above it an initial overlay value.
                  if (mapCodes[row * mapWidth + col] < 0) {
                    mapOverlay[(row - 1) * mapWidth + col] = 118;
                  }
                  // The first code 47 cell is always taken, because cameraX and cameraY are both
                  // still -1. Each later one replaces it when randomMod3(3) returns 0, so one of
                  // several such cells ends up chosen.
                  if (mapCodes[row * mapWidth + col] == 47
                      && (cameraX + cameraY == -2 || cameraX + cameraY > 0 && randomMod3(3) == 0)) {
                    cameraX = col * GameConstants.tilePixels + GameConstants.halfTilePixels;
                    cameraY = row * GameConstants.tilePixels + GameConstants.halfTilePixels;
                  }
                  if (mapCodes[row * mapWidth + col] == 83) {
                    boltSourceX[0] = col;
                    boltSourceY[0] = row;
                  }
                }
              }

              // Fills the padding row with code 63 and no overlay.
              for (int col = 0; col < mapWidth; col++) {
                mapCodes[mapWidth * mapHeight + col] = 63;
                mapOverlay[mapWidth * mapHeight + col] = -1;
              }

              // A second pass runs once the whole map is read. Class 1 codes become sprites of
              // their own code, and class 2 codes become type 70 sprites carrying the code as a
              // parameter. Sprites are added only while spriteCount is below 31.
              for (int row = 0; row < mapHeight; row++) {
                for (int col = 0; col < mapWidth; col++) {
                  if (spriteClass(mapCodes[row * mapWidth + col]) == 1 && spriteCount < 31) {
                    addSprite(mapCodes[row * mapWidth + col], col, row, 0);
                  }
                  if (spriteClass(mapCodes[row * mapWidth + col]) == 2 && spriteCount < 31) {
                    addSprite(70, col, row, mapCodes[row * mapWidth + col]);
                  }
                }
              }

              // On difficulty 0, cameraX and cameraY take the ball's start instead of the
              // chosen code 47 cell.
              if (difficulty == 0) {
                cameraX = (playerPosX * GameConstants.tilePixels >> 8) / tileSize;
                cameraY = (playerPosY * GameConstants.tilePixels >> 8) / tileSize;
              }
              // playMessage 57 is held for 10 frames, and play input is ignored until playMessageTimer runs
              // out.
              playMessageTimer = 10;
              playMessage = 57;
              // Per-stage tables are indexed world * 10 + stage, so world 1 stage 4 reads slot 14.
              // A table value of 80 gives timeLeft 80 * 125 / 100 = 100, and 40 gives maxEnergy 40
              // * 250 / 100 = 100.
              int slotIndex = frameTick + worldIndex * 10;
              timeLeft = levelTimes[slotIndex] * 125 / 100;
              maxEnergy = levelEnergy[slotIndex] * 250 / 100;
              energyUsed = 0;
              endCountdown = 30;
              // View size in cells is two more than fits on screen. Its halves, rounded up, bound
              // the overlay animation loop during play.
              viewCols = screenWidth / GameConstants.tilePixels + 2;
              viewRows = screenHeight / GameConstants.tilePixels + 2;
              halfViewCols = (viewCols + 1) / 2;
              halfViewRows = (viewRows + 1) / 2;
              if (gameMode == 1) {
                music.createPlayer(-2);
              } else {
                music.createPlayer(worldIndex);
              }
              updateCamera();
            }
            // From frame 10 on, key 4 starts play: the stage track begins (track 9 in mode 1),
            // touch regions are dropped and the screen switches to -1.
            if (subState >= 10 && keyStates[4] > pressedAbove) {
              if (gameMode == 1) {
                music.playTrack(9);
              } else {
                music.playTrack(2 + worldIndex);
              }
              setScreenState(-1, 0);
              hitRegions.removeAllElements();
            }
            // subState keeps counting while the screen waits for key 4, so frame 9's set-up runs
            // only once.
            subState++;
            clearKeyStates();
            break;

          case -3:
            frameCount++;
            // subState advances once every splashFrames - 1 frames. With splashFrames 20 it moves when
            // frameCount reaches 19, after which frameCount restarts at 0.
            if (frameCount % splashFrames == splashFrames - 1) {
              subState++;
              frameCount = 0;
            }
            // One frame before the last step ends, the menu images start loading with
            // loadImages(-2).
            if (subState == splashCount - 1 && frameCount == splashFrames - 2) {
              loadImages((byte) -2, 0);
            }

            // After the last step the menus are prepared. Selections reset, visible entries are
            // counted, the music choice is preselected from musicSetting, and the mode is set to
            // the highest unlocked one.
            if (subState >= splashCount) {
              loadImages((byte) -3, 0);
              for (int menu = 0; menu < menuActions.length; menu++) {
                menuSelection[menu] = 0;
                menuItemCounts[menu] = 0;
                for (int item = 0; item < menuActions[menu].length; item++) {
                  if (menuActions[menu][item] > -1) {
                    menuItemCounts[menu]++;
                  }
                }
              }

              if (musicSetting == 0) {
                menuSelection[15] = 1;
              }
              if (musicSetting == 1) {
                menuSelection[15] = 0;
              }
              if (languageIndex > -1 && languageIndex < languageCount) {
                menuSelection[3] = (byte) languageIndex;
              }
              // A progress value above -1 marks a mode as open. These checks run in order, so mode
              // 2 wins when both later modes are open.
              gameMode = 0;
              if (savedProgress[1] > -1) {
                gameMode = 1;
              }
              if (savedProgress[2] > -1) {
                gameMode = 2;
              }
              scrollOffset = 0;
              music.playTrack(0);
              // Menu 17 turns into the main menu on the next menu frame where no back key is
              // pressed.
              setScreenState(-2, 17);
            } else if (keyStates[13] > pressedAbove) {
              // Key 13 during the splash sequence exits the app.
              exitApp();
            }
            break;

          case -2: {
            // prevState remembers the menu at frame start, so the buttons are rebuilt once if any
            // handler below switches menus.
            prevState = subState;
            // With sound off, one entry of whichever main menu table is in use and entry 2 of the
            // pause menu are hidden by setting them to -1.
            if (!soundEnabled) {
              if (demoEnabled) {
                keyMapA[4] = -1;
              } else if (upsellUrl != "") {
                keyMapB[4] = -1;
              } else {
                menuActions[0][6] = -1;
              }
              menuActions[4][2] = -1;
            }
            // Action 5 appears only when mode 0 has progress and the build is not a demo. On the
            // main menu the buttons are rebuilt so it shows.
            if (savedProgress[0] > 0 && !demoEnabled) {
              menuActions[0][0] = 5;
              if (subState == 0) {
                buildTouchRegions();
              }
            } else {
              menuActions[0][0] = -1;
            }
            // World entries open with progress. A progress of 24 shows worlds 1 and 2 with actions
            // 58 and 59 and hides the rest; entry 0 is never touched.
            for (int world = 1; world < menuActions[2].length; world++) {
              if (world <= savedProgress[0] / 10) {
                menuActions[2][world] = world + 57;
              } else {
                menuActions[2][world] = -1;
              }
            }

            // Stage entries beyond the reached stage of the selected world are hidden. Progress 24
            // in world 2 leaves stages 1 to 4 visible.
            int reachedStage = savedProgress[0] - menuSelection[2] * 10;
            for (int stage = 1; stage < menuActions[9].length; stage++) {
              if (stage <= reachedStage) {
                menuActions[9][stage] = 0;
              } else {
                menuActions[9][stage] = -1;
              }
            }

            // In menus 2, 9 and 7, prevSelection holds last frame's selection. A change there
            // alters what the buttons show, so they are rebuilt.
            if (subState == 2 && prevSelection != menuSelection[2] || subState == 9
                && prevSelection != menuSelection[9] || subState == 7
                && prevSelection != menuSelection[7]) {
              buildTouchRegions();
            }
            // Visible entries of the current menu are recounted every frame, because the tables
            // above may have just changed.
            menuItemCounts[subState] = 0;
            for (int item = 0; item < menuActions[subState].length; item++) {
              if (menuActions[subState][item] > -1) {
                menuItemCounts[subState]++;
              }
            }

            // keep the selected entry inside the visible window
            if (menuFirstVisible[subState] > menuSelection[subState]) {
              menuFirstVisible[subState] = menuSelection[subState];
              buildTouchRegions();
            }
            // With a window of 5, selection 7 and first entry 2, 7 > 2 + 5 - 1, so the first entry
            // becomes 3 and the selection sits on the last visible row.
            if (menuSelection[subState] > menuFirstVisible[subState] + GameConstants.visibleRows - 1) {
              menuFirstVisible[subState] = (byte) (menuSelection[subState] - GameConstants.visibleRows + 1);
              buildTouchRegions();
            }
            // These menus are vertical lists moved by keys 1 and 0. Menus 2, 5, 6, 7 and 9 use
            // keys 3 and 2 instead.
            if (subState == 0 || subState == 1 || subState == 4 || subState == 3
                || subState == 15 || subState == 16 || subState == 8
                || subState == 14 || subState == 11 || subState == 19
                || subState == 20 || subState == 21 || subState == 22
                || subState == 23) {
              if (keyStates[1] > pressedAbove) {
                menuSelection[subState]++;
              }
              if (keyStates[0] > pressedAbove) {
                menuSelection[subState]--;
              }
            }
            if (subState == 7) {
              prevSelection = menuSelection[7];
              if (keyStates[3] > pressedAbove) {
                menuSelection[subState]++;
              }
              if (keyStates[2] > pressedAbove) {
                menuSelection[subState]--;
              }
            }
            if (subState == 2) {
              prevSelection = menuSelection[2];
              if (keyStates[3] > pressedAbove) {
                menuSelection[subState]++;
              }
              if (keyStates[2] > pressedAbove) {
                menuSelection[subState]--;
              }
            }
            // Menu 5 pages with keys 3 and 2, which reset the scroll. Keys 0 and 1 scroll its text
            // within 0..textLineCount - GameConstants.textPageLines.
            if (subState == 5) {
              if (keyStates[3] > pressedAbove) {
                menuSelection[subState]++;
                infoPage = menuSelection[subState];
                asteriskPressed = false;
              }
              if (keyStates[2] > pressedAbove) {
                menuSelection[subState]--;
                asteriskPressed = false;
              }
              if (keyStates[3] > pressedAbove || keyStates[2] > pressedAbove) {
                scrollOffset = 0;
              }

              if (keyStates[0] > pressedAbove && scrollOffset > 0) {
                scrollOffset--;
              }
              if (keyStates[1] > pressedAbove && scrollOffset + GameConstants.textPageLines < textLineCount) {
                scrollOffset++;
              }
            }
            // Menu 6 moves only when it has at least one visible entry.
            if (subState == 6 && menuItemCounts[6] > 0) {
              if (keyStates[3] > pressedAbove) {
                menuSelection[6]++;
              }
              if (keyStates[2] > pressedAbove) {
                menuSelection[6]--;
              }
            }
            // This branch handles normal navigation and confirmation. Pressing key 6 or 13 takes
            // the back branch instead.
            if (keyStates[6] <= pressedAbove && keyStates[13] <= pressedAbove) {
              if (subState == 9) {
                prevSelection = menuSelection[9];
                if (keyStates[3] > pressedAbove) {
                  menuSelection[9]++;
                }
                if (keyStates[2] > pressedAbove) {
                  menuSelection[9]--;
                }
                if (menuSelection[9] < 0) {
                  menuSelection[9] = (byte) (menuItemCounts[9] - 1);
                }
                if (menuSelection[9] > menuItemCounts[9] - 1) {
                  menuSelection[9] = 0;
                }
                // move the map cursor a quarter of the way to the selected stage
                int pairIndex = menuSelection[9] << 1;
                cursorTargetX = GameConstants.pathPoints[menuSelection[2]][pairIndex];
                cursorTargetY = GameConstants.pathPoints[menuSelection[2]][pairIndex + 1];
                int stepX;
                // Each frame the cursor covers a quarter of the remaining distance, at least one
                // pixel. From 10 toward 50 it goes 20, 27, 32, 36, and once fewer than 4 pixels
                // remain it moves by 1.
                if ((stepX = (cursorTargetX - cursorX) / 4) == 0 && cursorTargetX > cursorX) {
                  stepX = 1;
                }
                if (stepX == 0 && cursorTargetX < cursorX) {
                  stepX = -1;
                }
                cursorX += stepX;
                int stepY;
                if ((stepY = (cursorTargetY - cursorY) / 4) == 0 && cursorTargetY > cursorY) {
                  stepY = 1;
                }
                if (stepY == 0 && cursorTargetY < cursorY) {
                  stepY = -1;
                }
                cursorY += stepY;
              }
              if (subState == 17) {
                subState = 0;
              }
              // a secret key sequence on the main menu unlocks everything
              if (subState == 0 && keyStates[10] > pressedAbove) {
                // A press of the expected key from cheatSequence advances cheatStep, and any
                // other press resets it; asteriskPressed jumps to position 8. Completing the
                // sequence sets every mode's progress to 49, unlockBits to 1023 and allUnlocked to
                // true.
                if (keyStates[cheatSequence[cheatStep]] > pressedAbove) {
                  cheatStep++;
                } else {
                  cheatStep = 0;
                }
                if (asteriskPressed) {
                  cheatStep = 8;
                  asteriskPressed = false;
                }
                if (cheatStep == cheatSequence.length) {
                  cheatStep = 0;
                  for (int mode = 0; mode < savedProgress.length; mode++) {
                    savedProgress[mode] = 49;
                  }
                  unlockBits = 1023;
                  updateCards(0);
                  music.playTrack(0);
                  recordStoreEnabled = false;
                  allUnlocked = true;
                }
              }
              if (subState == 4) {
                exitRequested = true;
              }
              // Menu 10 animates falling particles. Each moves down by its speed, and past 3 *
              // lineHeight + halfHeight it returns to the top with a new x of screenWidth / 4 plus a
              // random offset and a speed of 1 to 3.
              if (subState == 10) {
                for (int flake = 0; flake < GameConstants.flakeCount; flake++) {
                  GameConstants.flakeY[flake] += GameConstants.flakeSpeed[flake];
                  if (GameConstants.flakeY[flake] > 3 * GameConstants.lineHeight + halfHeight) {
                    GameConstants.flakeX[flake] = screenWidth / 4 + randomBelow(halfWidth);
                    GameConstants.flakeY[flake] = 3 * GameConstants.lineHeight;
                    GameConstants.flakeSpeed[flake] = 1 + randomBelow(3);
                  }
                }
              }
              // Selections wrap: past the last visible entry back to 0, and below 0 to the last.
              if (menuSelection[subState] >= menuItemCounts[subState]) {
                menuSelection[subState] = 0;
              }
              if (menuSelection[subState] < 0) {
                menuSelection[subState] = (byte) (menuItemCounts[subState] - 1);
              }
              int visible = -1;
              int slot;
              // Maps the visible selection to its array slot by counting entries other than -1.
              // For actions {-1, 6, -1, 10} and selection 1 the loop ends with slot 4, so item is
              // 3.
              for (slot = 0; slot < menuActions[subState].length && visible != menuSelection[subState]; slot++) {
                if (menuActions[subState][slot] != -1) {
                  visible++;
                }
              }

              int item = slot - 1;
              selectedActionSlot = (byte) item;
              // Changing the selection in menu 6 loads the image for that entry, numbered 10 plus
              // its slot.
              if (subState == 6 && menuItemCounts[6] > 0 && (keyStates[3] > pressedAbove || keyStates[2] > pressedAbove)) {
                loadImages((byte) -3, 10 + selectedActionSlot);
              }
              // Keys 5 or 4 confirm. Menus 0, 1 and 4 switch on the action code of the selected
              // item; the others use the selection or the menu number.
              if (keyStates[5] > pressedAbove || keyStates[4] > pressedAbove) {
                switch (subState) {
                  case 0:
                    switch (menuActions[0][item]) {
                      case 5:
                        music.stopPlayer();
                        // Continuing splits stored progress into world and stage, so 24 gives
                        // world 2, stage 4, and opens the stage map (menu 9).
                        menuSelection[2] = (byte) (savedProgress[gameMode] / 10);
                        menuSelection[9] = (byte) (savedProgress[gameMode] % 10);
                        menuSelection[7] = gameMode;
                        loadImages((byte) -7, 0);
                        subState = 9;
                        music.playTrack(1);
                        break;
                      // A new game with no progress goes straight to menu 18; otherwise it goes to
                      // menu 19, which can reset progress.
                      case 6:
                        if (savedProgress[0] < 1) {
                          subState = 18;
                          break;
                        }
                        subState = 19;
                        break;
                      case 10:
                        subState = 1;
                        break;
                      case 11:
                        menuSelection[5] = 0;
                        selectedActionSlot = 0;
                        scrollOffset = 0;
                        subState = 5;
                        break;
                      case 12: {
                        subState = 6;
                        int first;
                        for (first = 0; first < menuActions[6].length && menuActions[6][first] == -1; first++) {
                        }
                        menuSelection[6] = 0;
                        selectedActionSlot = (byte) first;
                        if (first < menuActions[6].length) {
                          loadImages((byte) -3, first + 10);
                        }
                        break;
                      }
                      case 13:
                        subState = 8;
                        break;
                      case 16:
                        subState = 15;
                        break;
                      case 119:
                      case 120:
                        subState = 20;
                        break;
                      case 121:
                        // Demo builds read the remaining play count from record store 1 as decimal
                        // text, falling back to demoPlaysLeft. If a play limit is set and no
                        // plays remain, menu 22 is shown instead of menu 21.
                        if (demoEnabled) {
                          int spare = 0;
                          byte[] stored;
                          int playsLeft;
                          if ((stored = readRecordData(1)) != null) {
                            new String(stored);
                            playsLeft = Integer.parseInt(new String(stored));
                          } else {
                            playsLeft = demoPlaysLeft;
                          }
                          if (demoPlayLimit > 0 && playsLeft == 0) {
                            subState = 22;
                            break;
                          }
                          subState = 21;
                          loadDemoSettings();
                          break;
                        }
                        setScreenState(-2, 19);
                        break;
                      default:
                        break;
                    }
                    break;

                  case 1:
                    switch (menuActions[1][item]) {
                      case 16:
                        subState = 15;
                        break;
                      default:
                        break;
                    }
                    break;

                  case 2: {
                    // Opening a world preselects its furthest reached stage: progress 24 in world
                    // 2 gives 4, clamped to 0..9. Cursor and target are set together, so the
                    // cursor starts on the point without easing.
                    menuSelection[9] = (byte) (savedProgress[gameMode] - menuSelection[2] * 10);
                    if (menuSelection[9] < 0) {
                      menuSelection[9] = 0;
                    }
                    if (menuSelection[9] > 9) {
                      menuSelection[9] = 9;
                    }
                    int pairIndex2 = menuSelection[9] << 1;
                    cursorTargetX = GameConstants.pathPoints[menuSelection[2]][pairIndex2];
                    cursorTargetY = GameConstants.pathPoints[menuSelection[2]][pairIndex2 + 1];
                    cursorX = GameConstants.pathPoints[menuSelection[2]][pairIndex2];
                    cursorY = GameConstants.pathPoints[menuSelection[2]][pairIndex2 + 1];
                    loadImages((byte) -7, 0);
                    subState = 9;
                    break;
                  }

                  case 4:
                    switch (menuActions[4][item]) {
                      case 16:
                        subState = 15;
                        break;
                      // On resume, music restarts only when no ending animation is running.
                      case 87:
                        exitRequested = false;
                        setScreenState(-1, 0);
                        if (stageResult == 0) {
                          if (gameMode == 1) {
                            music.playTrack(9);
                          } else {
                            music.playTrack(2 + worldIndex);
                          }
                        }
                        break;
                      case 88:
                        menuSelection[5] = 0;
                        selectedActionSlot = 0;
                        scrollOffset = 0;
                        setScreenState(-2, 5);
                        break;
                      case 89:
                        subState = 16;
                        break;
                      case 90:
                        setScreenState(-2, 14);
                        break;
                      case 91:
                        setScreenState(-2, 1);
                        break;
                      case 92:
                        subState = 8;
                        break;
                      default:
                        break;
                    }
                    break;

                  case 7: {
                    // A stage starts only if the chosen mode's progress has reached world * 10 +
                    // stage. World 2 stage 3 needs at least 23.
                    int chosen = menuSelection[9] + menuSelection[2] * 10;
                    if (savedProgress[menuSelection[7]] >= chosen) {
                      gameMode = menuSelection[7];
                      setScreenState(-5, 0);
                    }
                    break;
                  }

                  case 8:
                    switch (menuSelection[8]) {
                      case 0:
                        exitApp();
                        break;
                      case 1:
                        // Answer 1 returns to the pause menu while a level is in progress,
                        // otherwise to the main menu.
                        if (exitRequested) {
                          subState = 4;
                          break;
                        }
                        setScreenState(-2, 0);
                        break;
                      default:
                        break;
                    }
                    break;

                  case 9:
                    subState = 7;
                    break;

                  case 10:
                    exitRequested = false;
                    // Moves to the next stage. Demos stop after demoGameLimit stages, and stage 10
                    // ends a world: menu 13 follows worlds 0 to 3 and menu 12 follows world 4.
                    frameTick++;
                    if (demoEnabled && demoGameLimit > 0 && frameTick >= demoGameLimit) {
                      music.stopPlayer();
                      frameTick = 0;
                      savedProgress[0] = 0;
                      loadImages((byte) -3, 0);
                      setScreenState(-2, 22);
                      break;
                    }
                    if (frameTick == 10 && worldIndex < 4) {
                      setScreenState(-2, 13);
                      break;
                    }
                    if (frameTick == 10 && worldIndex == 4) {
                      setScreenState(-2, 12);
                      break;
                    }
                    menuSelection[9] = frameTick;
                    setScreenState(-5, 0);
                    break;

                  case 11:
                    exitRequested = false;
                    switch (menuSelection[11]) {
                      case 0:
                        if (demoEnabled) {
                          loadImages((byte) -3, 0);
                          subState = 22;
                          break;
                        }
                        setScreenState(-5, 0);
                        break;
                      case 1:
                        loadImages((byte) -3, 0);
                        music.createPlayer(-1);
                        music.playTrack(0);
                        setScreenState(-2, 0);
                        break;
                      default:
                        break;
                    }
                    break;

                  case 12:
                    menuSelection[9] = 0;
                    menuSelection[2] = 0;
                    // The order matters: mode 1 becomes 2 before mode 0 becomes 1, so one
                    // completion advances the mode by exactly one.
                    if (gameMode == 1) {
                      gameMode = 2;
                    }
                    if (gameMode == 0) {
                      gameMode = 1;
                    }
                    loadImages((byte) -3, 0);
                    setScreenState(-2, 0);
                    music.createPlayer(-1);
                    music.playTrack(0);
                    break;

                  case 13:
                    menuSelection[9] = 0;
                    // Moves to the next world, never past 4, and reopens the world map at its
                    // first stage.
                    if (menuSelection[2] < 4) {
                      menuSelection[2]++;
                    }
                    loadImages((byte) -6, 0);
                    setScreenState(-2, 2);
                    music.createPlayer(-1);
                    music.playTrack(1);
                    break;

                  case 14:
                    switch (menuSelection[14]) {
                      case 0:
                        setScreenState(-5, 0);
                        break;
                      case 1:
                        setScreenState(-2, 4);
                        break;
                      default:
                        break;
                    }
                    break;

                  case 15:
                    soundSetupCount++;
                    // Selection 0 turns music on and 1 turns it off; music.musicEnabled stores the
                    // choice.
                    if (menuSelection[15] == 0) {
                      music.musicEnabled = 1;
                      if (!exitRequested) {
                        if (!firstLaunch) {
                          music.playTrack(0);
                        }
                      } else {
                        music.playTrack(10);
                      }
                    } else {
                      music.musicEnabled = 0;
                      music.stopPlayer();
                    }
                    // soundSetupCount counts passes through sound set-up. The first leads into the
                    // splash sequence; later ones return to the main menu, or to the pause menu
                    // while a level is in progress.
                    if (soundSetupCount < 2) {
                      loadImages((byte) -1, 0);
                      setScreenState(-3, 0);
                      frameCount = 0;
                      music.playTrack(10);
                    } else if (!exitRequested) {
                      subState = 0;
                    } else {
                      subState = 4;
                    }
                    firstLaunch = false;
                    break;

                  case 16:
                    switch (menuSelection[16]) {
                      case 0:
                        exitRequested = false;
                        loadImages((byte) -3, 0);
                        if (demoEnabled) {
                          setScreenState(-2, 22);
                          break;
                        }
                        setScreenState(-2, 0);
                        music.createPlayer(-1);
                        music.playTrack(0);
                        break;
                      case 1:
                        // Declining to quit returns to the win menu (10) if the level was won and
                        // its ending has finished, otherwise to the pause menu.
                        if (stageResult == 1 && endCountdown == 0) {
                          setScreenState(-2, 10);
                          break;
                        }
                        setScreenState(-2, 4);
                        break;
                      default:
                        break;
                    }
                    break;

                  case 17:
                    subState = 0;
                    break;

                  case 18:
                    // The first confirmation only sets the selection to 1. Confirming again starts
                    // a new game at world 0, stage 0 on the world map.
                    if (menuSelection[18] == 0) {
                      menuSelection[18] = 1;
                      break;
                    }
                    music.stopPlayer();
                    menuSelection[2] = 0;
                    menuSelection[9] = 0;
                    menuSelection[18] = 0;
                    loadImages((byte) -6, 0);
                    subState = 2;
                    music.playTrack(1);
                    break;

                  case 19:
                    if (menuSelection[19] == 0) {
                      // Confirming a reset leaves only mode 0 open, marking modes 1 and 2 locked
                      // with -1. After the unlock sequence it fills every mode instead. unlockBits
                      // is cleared in both cases.
                      if (allUnlocked) {
                        savedProgress[0] = 49;
                        savedProgress[1] = 49;
                        savedProgress[2] = 49;
                      } else {
                        savedProgress[0] = 0;
                        savedProgress[1] = -1;
                        savedProgress[2] = -1;
                      }
                      unlockBits = 0;
                      updateCards(0);
                      subState = 18;
                      break;
                    }
                    subState = 0;
                    break;

                  case 20: {
                    setScreenState(-4, 0);
                    music.stopPlayer();
                    writeRecordData(1, String.valueOf(demoPlaysLeft).getBytes());
                    gameRunning = false;
                    // Before leaving, the remaining play count is written and the loop flag
                    // cleared. When the link check passes, the chosen URL is opened with
                    // platformRequest, with a wait of demoGamesPlayed ms (200 ms when negative) before and
                    // after. The app is destroyed in every case.
                    if (demoUrl != "" || upsellUrl != "") {
                      String target = demoUrl == "" ? upsellUrl : demoUrl;
                      try {
                        if (demoGamesPlayed >= 0) {
                          Thread.sleep(demoGamesPlayed);
                        } else {
                          Thread.sleep(200L);
                        }
                        ((MIDlet) GameMIDlet.instance).platformRequest(target);
                        if (demoGamesPlayed >= 0) {
                          Thread.sleep(demoGamesPlayed);
                        } else {
                          Thread.sleep(200L);
                        }
                      } catch (Exception ex) {
                        GameMIDlet.instance.destroyApp(false);
                        ((MIDlet) GameMIDlet.instance).notifyDestroyed();
                      }
                    }
                    GameMIDlet.instance.destroyApp(false);
                    ((MIDlet) GameMIDlet.instance).notifyDestroyed();
                    break;
                  }

                  case 21:
                    setScreenState(-2, 18);
                    break;

                  case 22:
                    setScreenState(-2, 20);
                    // pendingCommand 22 records that menu 20 was reached from the demo end screen, so
                    // backing out of it quits the app.
                    pendingCommand = 22;
                    if (demoPlaysLeft < demoPlayLimit) {
                      largeScreen = false;
                    }
                    break;

                  default:
                    break;
                }
              }
            } else {
              // back key
              switch (subState) {
                // Back from menus 1 and 5 returns to the pause menu during a level, otherwise to
                // the main menu.
                case 1:
                case 5:
                  if (exitRequested) {
                    subState = 4;
                  } else {
                    subState = 0;
                  }
                  menuLocked = false;
                  break;
                case 2:
                  music.stopPlayer();
                  music.createPlayer(-1);
                  music.playTrack(0);
                  loadImages((byte) -3, 0);
                  subState = 0;
                  break;
                case 6:
                  subState = 0;
                  break;
                case 7:
                  subState = 9;
                  break;
                case 9:
                  loadImages((byte) -6, 0);
                  subState = 2;
                  break;
                case 10:
                  subState = 16;
                  break;
                case 20:
                  if (pendingCommand == 22) {
                    setScreenState(-4, 0);
                    music.stopPlayer();
                    writeRecordData(1, String.valueOf(demoPlaysLeft).getBytes());
                    gameRunning = false;
                    GameMIDlet.instance.destroyApp(false);
                    ((MIDlet) GameMIDlet.instance).notifyDestroyed();
                  } else {
                    exitRequested = false;
                    loadImages((byte) -3, 0);
                    setScreenState(-2, 0);
                    music.createPlayer(-1);
                    music.playTrack(0);
                  }
                  pendingCommand = -1;
                  largeScreen = false;
                  break;
                case 21:
                case 22:
                case 23:
                  subState = 0;
                  music.createPlayer(-1);
                  music.playTrack(0);
                  largeScreen = false;
                  break;
                default:
                  break;
              }
            }
            // screenState is checked again because the handlers above may have changed it. The
            // level-start screen gets one touch region around the loading image that sends key
            // code 6; play, splash and screen -4 clear the regions; a menu change rebuilds the
            // buttons.
            switch (screenState) {
              case -5:
                hitRegions.removeAllElements();
                addRegion(halfWidth - (loadButtonImage.getWidth() >> 2), screenHeight - (arrowSize << 1),
                    (loadButtonImage.getWidth() >> 1) + 4, (loadButtonImage.getWidth() >> 1) + 4, KeyCodes.keyCodes[6]);
                break;
              case -4:
              case -3:
              case -1:
                hitRegions.removeAllElements();
                break;
              case -2:
                if (prevState != subState) {
                  buildTouchRegions();
                }
                break;
              default:
                break;
            }
            break;
          }

          case -1: {
            // demo builds: limit the total play time
            if (demoEnabled && !exitRequested && demoTimeLimit > 0L) {
              // demoStartTime of -1 means timing has not started yet. A gap of 3000 ms or more
              // between frames is not counted toward the demo allowance.
              if (demoStartTime != -1L) {
                long delta = System.currentTimeMillis() - demoStartTime;
                demoStartTime = System.currentTimeMillis();
                // With demoTimeLimit 60, the game ends once the counted gaps add up to 60000 ms,
                // and both counters restart at 0.
                if (delta < 3000L && (lastFrameTime += delta) >= demoTimeLimit * 1000L) {
                  music.stopPlayer();
                  loadImages((byte) -3, 0);
                  setScreenState(-2, 22);
                  demoStartTime = 0L;
                  lastFrameTime = 0L;
                }
              } else {
                demoStartTime = System.currentTimeMillis();
              }
            }
            // One play is charged per game. largeScreen stays true until a menu clears it, so the
            // count is written to record store 1 only once.
            if (demoEnabled && demoPlayLimit > 0 && !largeScreen) {
              demoPlaysLeft--;
              writeRecordData(1, String.valueOf(demoPlaysLeft).getBytes());
              largeScreen = true;
            }
            // savedLives lets the end of the frame detect a life lost this frame and restart the
            // damage cooldown.
            int savedLives = lives;
            boltSourceCount = 0;
            if (cooldown > 0) {
              cooldown--;
            }
            // sevenPressed forces a win and ninePressed forces a loss.
            if (sevenPressed) {
              stageResult = 1;
              sevenPressed = false;
            }
            if (ninePressed) {
              stageResult = -1;
              ninePressed = false;
            }
            if (stageResult != 0) {
              // level finished (1) or lost (-1): play the ending animation
              // The beam stays off throughout the ending.
              boltActive = 0;
              // First ending frame after a loss: the losing track plays and each velocity snaps to
              // 128, -128 or 0 around a dead zone of 16. The losing animation (playerAnim 2)
              // starts.
              if (endCountdown == 30 && stageResult == -1) {
                music.playTrack(8);
                if (playerSpeedX > 16) {
                  playerSpeedX = 128;
                } else if (playerSpeedX < -16) {
                  playerSpeedX = -128;
                } else {
                  playerSpeedX = 0;
                }
                if (playerSpeedY > 16) {
                  playerSpeedY = 128;
                } else if (playerSpeedY < -16) {
                  playerSpeedY = -128;
                } else {
                  playerSpeedY = 0;
                }
                playerAnim = 2;
                playerAnimFrame = 0;
                endCountdown--;
              } else if (endCountdown == 30 && stageResult == 1) {
                music.playTrack(7);
                findGoalTile();
                playerAnim = 1;
                playerAnimFrame = 0;
                endCountdown--;
              } else if (endCountdown != 0) {
                // While losing, the ball drifts with its snapped velocity and loops animation 2.
                // The y step is subtracted, so a positive playerSpeedY moves it up.
                if (stageResult == -1) {
                  playerAnim = 2;
                  playerAnimFrame = (playerAnimFrame + 1) % GameConstants.playerSequenceLengths[currentWorld][2];
                  playerPosX += playerSpeedX;
                  playerPosY -= playerSpeedY;
                }
                // While winning, the ball is pulled toward goalX and goalY by one pixel (256
                // units) per frame until it is within a pixel.
                if (stageResult == 1) {
                  if (playerPosX > goalX + 256) {
                    playerPosX -= 256;
                  }
                  if (playerPosX < goalX - 256) {
                    playerPosX += 256;
                  }
                  if (playerPosY > goalY + 256) {
                    playerPosY -= 256;
                  }
                  if (playerPosY < goalY - 256) {
                    playerPosY += 256;
                  }
                  playerAnim = 1;
                  playerAnimFrame = (playerAnimFrame + 1) % GameConstants.playerSequenceLengths[currentWorld][1];
                }
                endCountdown--;
              } else {
                if (stageResult == 1) {
                  // On a win, the particles for menu 10 get new random positions and speeds.
                  for (int flake = 0; flake < GameConstants.flakeCount; flake++) {
                    GameConstants.flakeX[flake] = screenWidth / 4 + randomBelow(halfWidth);
                    GameConstants.flakeY[flake] = 3 * GameConstants.lineHeight + randomBelow(halfHeight);
                    GameConstants.flakeSpeed[flake] = 1 + randomBelow(3);
                  }

                  titleMessage = (byte) (73 + randomBelow(4));
                  // Progress becomes the index after the finished stage unless it is already
                  // higher, so world 2 stage 3 stores 24. Going past the last index, 49, clamps it
                  // to 49 and opens the next mode by raising its progress from -1 to 0.
                  if (frameTick + worldIndex * 10 + 1 >= savedProgress[gameMode]) {
                    savedProgress[gameMode] = (byte) (frameTick + worldIndex * 10 + 1);
                  }
                  if (savedProgress[gameMode] > 49) {
                    savedProgress[gameMode] = 49;
                    if (gameMode != 2) {
                      savedProgress[gameMode + 1] = (byte) Math.max(0, savedProgress[gameMode + 1]);
                    }
                  }
                  if (cardStatus > 0) {
                    updateCards(cardStatus);
                  }
                  if (!demoEnabled) {
                    saveGameRecord();
                  }
                  exitRequested = true;
                  subState = 10;
                }
                if (stageResult == -1) {
                  exitRequested = true;
                  subState = 11;
                }
                // Either result loads the result menu images and switches straight to the menu
                // screen.
                loadImages((byte) -4, 0);
                screenState = -2;
                buildTouchRegions();
              }
              updateSprites();
            } else {
              // Holding key 4 past heldAbove turns the beam on (boltActive 1). In mode 2 it is
              // refused once energyUsed exceeds maxEnergy.
              if (keyStates[4] > heldAbove) {
                boltActive = 1;
              } else {
                boltActive = 0;
              }
              if (gameMode == 2 && energyUsed > maxEnergy) {
                boltActive = 0;
              }
              // cameraMode -1 is the phase before play. panViewToward is called with playerScreenX and
              // playerScreenY each frame, and play begins when it returns 1 or key 4 is pressed.
              if (cameraMode == -1) {
                int reached = panViewToward(playerScreenX, playerScreenY);
                updateSprites();
                if (keyStates[4] > pressedAbove || reached == 1) {
                  boltActive = 0;
                  cameraMode = 1;
                  glideStepX = 0;
                  glideStepY = 0;
                }
              } else {
                if (playMessageTimer > 0) {
                  playMessageTimer--;
                }
                // Play is frozen while playMessage 57 still has time. When it runs out, the next
                // playMessage is chosen (63 for the first stage of mode 0, 69 when cardStatus is
                // not negative, else 1) and held for 30 frames.
                if (playMessage != 57 || playMessageTimer <= 0) {
                  if (playMessage == 57 && playMessageTimer == 0) {
                    if (frameTick == 0 && worldIndex == 0 && gameMode == 0) {
                      playMessage = 63;
                    } else if (cardStatus >= 0) {
                      playMessage = 69;
                    } else {
                      playMessage = 1;
                    }
                    playMessageTimer = 30;
                  }
                  updateSprites();
                  // Running out of lives loses the level.
                  if (lives < 1) {
                    stageResult = -1;
                  }
                  // playerTileX and playerTileY become the ball's tile column and row, and tileOriginX and
                  // tileOriginY that tile's origin in fixed point. With x = 21504 the column is 21504
                  // / 24 >> 8 = 3.
                  playerTileX = playerPosX / tileSize >> 8;
                  playerTileY = playerPosY / tileSize >> 8;
                  tileOriginX = playerTileX * tileSize << 8;
                  tileOriginY = playerTileY * tileSize << 8;
                  // collect the shape and hazard kind of the 3x3 tiles around the player
                  int neighbor = 0;
                  for (int dy = -1; dy < 2; dy++) {
                    for (int dx = -1; dx < 2; dx++) {
                      byte tileCode;
                      // A negative code always collides as shape type 12, the four-edge shape;
                      // other codes go through tileTypes.
                      if ((tileCode = mapCodes[(dy + playerTileY) * mapWidth + dx + playerTileX]) < 0) {
                        neighborShapes[neighbor] = 12;
                      } else {
                        neighborShapes[neighbor] = tileTypes[tileCode];
                      }
                      if (tileCode > 31 && tileCode < 40) {
                        neighborKinds[neighbor] = -1;
                      } else if (tileCode == 47) {
                        neighborKinds[neighbor] = 1;
                      } else {
                        neighborKinds[neighbor] = 0;
                      }
                      neighbor++;
                    }
                  }

                  // The beam scan is centred one row below the ball's tile, and playerTileY is
                  // restored right after it.
                  playerTileY++;
                  if (boltActive == 1) {
                    // tiles with negative codes within range of the beam push the player
                    for (int dy = -beamRange; dy < beamRange + 1; dy++) {
                      for (int dx = -beamRange; dx < beamRange + 1; dx++) {
                        // Only cells inside the map within a Manhattan distance of beamRange
                        // count. A cell 3 right and 1 up qualifies with 3 + 1 = 4.
                        if (playerTileX + dx > -1 && playerTileX + dx < mapWidth
                            && playerTileY + dy > -1 && playerTileY + dy < mapHeight
                            && Math.abs(dx) + Math.abs(dy) <= beamRange
                            && mapCodes[mapWidth * (playerTileY + dy) + playerTileX + dx] < 0) {
                          boltSourceX[boltSourceCount] = playerTileX + dx;
                          boltSourceY[boltSourceCount] = playerTileY + dy;
                          boltSourceCount++;
                          int negDx = -dx;
                          int direction;
                          // The offset is sorted into one of eight directions by comparing dy with
                          // half and double of -dx. The result is stored as the overlay of the
                          // tile above the pushing cell, where values below 16 read as animation 0
                          // with that frame.
                          if (dy > negDx / 2) {
                            if (dy <= -negDx / 2) {
                              direction = 4;
                            } else if (dy < -negDx << 1) {
                              direction = 5;
                            } else if (dy < negDx << 1) {
                              direction = 7;
                            } else {
                              direction = 6;
                            }
                          } else if (dy > -negDx / 2) {
                            direction = 0;
                          } else if (dy > -negDx << 1) {
                            direction = 1;
                          } else if (dy < negDx << 1) {
                            direction = 2;
                          } else {
                            direction = 3;
                          }
                          mapOverlay[mapWidth * (playerTileY + dy - 1) + playerTileX + -negDx] = (short) direction;
                          // The four codes in each case differ by 8. Each group adds a fixed
                          // change to the x velocity (playerSpeedX) and the y velocity (playerSpeedY), some
                          // depending on which side of the ball the cell lies.
                          switch (mapCodes[mapWidth * (playerTileY + dy) + playerTileX + dx]) {
                            case -128:
                            case -120:
                            case -112:
                            case -104:
                              playerSpeedX += 32 * speedFactor;
                              if (dy > 0) {
                                playerSpeedY += 12 * speedFactor;
                              }
                              if (dy < 0) {
                                playerSpeedY -= 24 * speedFactor;
                              }
                              break;
                            case -127:
                            case -119:
                            case -111:
                            case -103:
                              playerSpeedX -= 32 * speedFactor;
                              if (dy > 0) {
                                playerSpeedY += 12 * speedFactor;
                              }
                              if (dy < 0) {
                                playerSpeedY -= 24 * speedFactor;
                              }
                              break;
                            case -126:
                            case -118:
                            case -110:
                            case -102:
                              playerSpeedY -= 44 * speedFactor;
                              if (dx < 0) {
                                playerSpeedX -= 16 * speedFactor;
                              }
                              if (dx > 0) {
                                playerSpeedX += 16 * speedFactor;
                              }
                              break;
                            case -125:
                            case -117:
                            case -109:
                            case -101:
                              playerSpeedY += 20 * speedFactor;
                              if (dx < 0) {
                                playerSpeedX -= 16 * speedFactor;
                              }
                              if (dx > 0) {
                                playerSpeedX += 16 * speedFactor;
                              }
                              break;
                            case -124:
                            case -116:
                            case -108:
                            case -100:
                              playerSpeedX -= 24 * speedFactor;
                              playerSpeedY -= 32 * speedFactor;
                              break;
                            case -123:
                            case -115:
                            case -107:
                            case -99:
                              playerSpeedX -= 24 * speedFactor;
                              playerSpeedY += 16 * speedFactor;
                              break;
                            case -122:
                            case -114:
                            case -106:
                            case -98:
                              playerSpeedX += 24 * speedFactor;
                              playerSpeedY += 16 * speedFactor;
                              break;
                            case -121:
                            case -113:
                            case -105:
                            case -97:
                              playerSpeedX += 24 * speedFactor;
                              playerSpeedY -= 32 * speedFactor;
                              break;
                            default:
                              break;
                          }
                          // Each pushing cell uses one point of mode 2's energy every frame.
                          energyUsed++;
                        }
                      }
                    }
                  }
                  playerTileY--;
                  // move in four substeps, resolving collisions against the tile edges each time
                  int substep = 0;
                  while (true) {
                    // After four substeps, gravity is applied once and the spin is added to angle,
                    // wrapped into 0..255. An angle of -10 becomes 502, then 502 % 256 = 246.
                    if (substep >= 4) {
                      playerSpeedY += gravityStep;
                      angle += spin >> 4;
                      if (angle < 0) {
                        angle += 512;
                      }
                      angle %= 256;
                      break;
                    }
                    // Each velocity component is capped at a fifth of the ball radius, so a single
                    // substep never carries the ball far past an edge it touches.
                    if (playerSpeedX > ballRadius / 5) {
                      playerSpeedX = ballRadius / 5;
                    }
                    if (playerSpeedX < -ballRadius / 5) {
                      playerSpeedX = -ballRadius / 5;
                    }
                    if (playerSpeedY > ballRadius / 5) {
                      playerSpeedY = ballRadius / 5;
                    }
                    if (playerSpeedY < -ballRadius / 5) {
                      playerSpeedY = -ballRadius / 5;
                    }
                    // Reset for each substep. minDistSq starts at 16777216, so any recorded
                    // contact closer than that becomes bestHit.
                    minDistSq = 16777216;
                    bestHit = -1;
                    hitCount = 0;
                    for (int cell = 0; cell < 9; cell++) {
                      byte neighborType = neighborShapes[cell];
                      // For each edge of a neighbour's shape, edgeVectors gives its unit direction
                      // (edgeDirX, edgeDirY, scaled by 256) and edgePoints gives its two end points
                      // relative to the tile origin.
                      for (int seg = 0; seg < shapeEdgeCounts[neighborType]; seg++) {
                        edgeNormalX = edgeVectors[shapeOffsets[neighborType] + (seg << 2)];
                        edgeNormalY = edgeVectors[shapeOffsets[neighborType] + (seg << 2) + 1];
                        edgeDirX = edgeVectors[shapeOffsets[neighborType] + (seg << 2) + 2];
                        edgeDirY = edgeVectors[shapeOffsets[neighborType] + (seg << 2) + 3];
                        cornerAx = tileOriginX + cellOffsetsX[cell];
                        cornerAy = tileOriginY + cellOffsetsY[cell];
                        cornerBx = tileOriginX + cellOffsetsX[cell];
                        cornerBy = tileOriginY + cellOffsetsY[cell];
                        cornerAx += edgePoints[shapeOffsets[neighborType] + (seg << 2)];
                        cornerAy += edgePoints[shapeOffsets[neighborType] + (seg << 2) + 1];
                        cornerBx += edgePoints[shapeOffsets[neighborType] + (seg << 2) + 2];
                        cornerBy += edgePoints[shapeOffsets[neighborType] + (seg << 2) + 3];
                        relX = playerPosX - cornerAx;
                        relY = playerPosY - cornerAy;
                        edgeDx = cornerBx - cornerAx;
                        edgeDy = cornerBy - cornerAy;
                        // The ball centre is projected onto the edge, clamped to 0..edgeLength,
                        // and turned back into the closest point on the segment. For an edge with
                        // direction (256, 0) and a centre 1000 units past its start, the closest
                        // point lies 1000 units along it.
                        edgeLength = edgeLengths[(shapeOffsets[neighborType] + (seg << 2)) / 4];
                        projection = edgeDirX * relX + edgeDirY * relY >> 8;
                        if (projection < 0) {
                          projection = 0;
                        }
                        if (projection > edgeLength) {
                          projection = edgeLength;
                        }
                        hitPointX = cornerAx + edgeDx * projection / edgeLength;
                        hitPointY = cornerAy + edgeDy * projection / edgeLength;
                        diffX = playerPosX - hitPointX;
                        diffY = playerPosY - hitPointY;
                        distSq = diffX * diffX + diffY * diffY;
                        // Contact means the closest point is nearer than the radius. Hazards and
                        // the exit tile act only while no ending runs, and damage also waits for
                        // cooldown to reach 0.
                        if (distSq < ballRadiusSquared) {
                          if (neighborKinds[cell] != 0 && stageResult == 0) {
                            if (neighborKinds[cell] == -1 && cooldown == 0) {
                              lives--;
                              cooldown = 25;
                            }
                            if (lives == 0) {
                              stageResult = -1;
                            }
                            if (neighborKinds[cell] == 1) {
                              stageResult = 1;
                            }
                          }
                          int hitDistSq = distSq;
                          // Only the first three contacts are kept. The normal points from the
                          // edge to the centre, divided by isqrt of the squared distance and
                          // scaled by 256, and the nearest contact becomes bestHit.
                          if (hitCount < 3) {
                            contacts[hitCount][0] = shapeOffsets[neighborType] + seg * 4;
                            contacts[hitCount][1] = (diffX << 8) / isqrt(distSq);
                            contacts[hitCount][2] = (diffY << 8) / isqrt(distSq);
                            contacts[hitCount][3] = hitDistSq;
                            contacts[hitCount][4] = hitPointX;
                            contacts[hitCount][5] = hitPointY;
                            if (minDistSq > hitDistSq) {
                              minDistSq = hitDistSq;
                              bestHit = hitCount;
                            }
                            hitCount++;
                          }
                        }
                      }
                    }

                    if (bestHit != -1) {
                      dotVelocity = contacts[bestHit][1] * playerSpeedX + contacts[bestHit][2] * playerSpeedY;
                      // The centre is placed one radius out along the normal from the closest
                      // point, removing the overlap.
                      playerPosX = contacts[bestHit][4] + (ballRadius * contacts[bestHit][1] >> 8);
                      playerPosY = contacts[bestHit][5] + (ballRadius * contacts[bestHit][2] >> 8);
                      // Only velocity into the edge, with a dot product of 0 or less, is
                      // reflected; subtracting 1.5 times its normal part reverses it at half
                      // speed. Falling at playerSpeedY 512 onto a floor with normal (0, -256) gives
                      // dot = -131072 and bounceY = -256 * -131072 >> 16 = 512, so playerSpeedY
                      // becomes 512 - 768 = -256.
                      if (dotVelocity <= 0) {
                        // bounce off the nearest edge and set the spin from the tangential speed
                        int bounceX = contacts[bestHit][1] * dotVelocity >> 8 >> 8;
                        int bounceY = contacts[bestHit][2] * dotVelocity >> 8 >> 8;
                        playerSpeedX -= bounceX * 3 / 2;
                        playerSpeedY -= bounceY * 3 / 2;
                        // The spin is limited to ±256, and angle grows by spin >> 4 per frame.
                        int tangentX = edgeVectors[contacts[bestHit][0] + 2];
                        int tangentY = edgeVectors[contacts[bestHit][0] + 3];
                        spin = playerSpeedX * tangentX + playerSpeedY * tangentY >> 8;
                        if (spin > 256) {
                          spin = 256;
                        }
                        if (spin < -256) {
                          spin = -256;
                        }
                      }
                    }
                    // A win or loss found in this substep stops movement at once, keeping the
                    // position just corrected.
                    if (stageResult != 0) {
                      break;
                    }
                    // Position advances by the capped velocity and the tile indices refresh. The
                    // 3x3 neighbourhood stays the one collected before the loop.
                    playerPosX += playerSpeedX;
                    playerPosY += playerSpeedY;
                    playerTileX = (playerPosX >> 8) / tileSize;
                    playerTileY = (playerPosY >> 8) / tileSize;
                    substep++;
                  }

                  // advance the tile overlay animations around the view
                  for (int dy = -halfViewRows; dy < halfViewRows; dy++) {
                    for (int dx = -halfViewCols; dx < halfViewCols; dx++) {
                      if (playerTileX + dx > -1 && playerTileX + dx < mapWidth
                          && playerTileY + dy > -1 && playerTileY + dy < mapHeight) {
                        int idx = mapWidth * (playerTileY + dy) + playerTileX + dx;
                        // Overlay entries advance unless they are beam direction marks (below 16)
                        // within nearRange while the beam is on; those stay frozen.
                        if (mapOverlay[idx] >= 0 && (mapOverlay[idx] >= 16
                            || Math.abs(dx) + Math.abs(dy) > nearRange || boltActive != 1)) {
                          int anim = mapOverlay[idx] / 16;
                          int frame = mapOverlay[idx] % 16;
                          if (anim == 0) {
                            anim = 1;
                          }
                          // An animation 7 entry within nearRange jumps ahead to frame 7.
                          if (anim == 7 && frame < 7 && Math.abs(dx) + Math.abs(dy) <= nearRange) {
                            frame = 7;
                          }
                          // At the last frame given by animationLengths[anim], a random animation 1..12
                          // is drawn and adjusted by tileCodeBand of the code below the cell.
                          // Animations 7 to 12 fall back to 1, 4 and 5 are swapped by the code
                          // below, and cells at farRange or beyond always get 7.
                          if (frame >= GameConstants.animationLengths[anim] - 1) {
                            if ((anim = 1 + randomBelow(12)) == 5 && (tileCodeBand(mapCodes[idx + mapWidth]) == 0
                                || tileCodeBand(mapCodes[idx + mapWidth]) == 2)) {
                              anim = 4;
                            }
                            if (anim == 4 && tileCodeBand(mapCodes[idx + mapWidth]) == 3) {
                              anim = 5;
                            }
                            if (anim == 7 || anim == 8 || anim == 9 || anim == 10 || anim == 11
                                || anim == 12) {
                              anim = 1;
                            }
                            if (tileCodeBand(mapCodes[idx + mapWidth]) == 1 && (anim == 4 || anim == 5)) {
                              anim = 8;
                            }
                            if (anim != 7 && Math.abs(dx) + Math.abs(dy) >= farRange) {
                              anim = 7;
                            }
                            // Frames advance only on even counter values. A restart on an even
                            // tick sets -1 so the increment lands on 0; on an odd tick the frame
                            // starts at 0 directly.
                            if (counter % 2 == 0) {
                              frame = -1;
                            } else {
                              frame = 0;
                            }
                          }
                          if (counter % 2 == 0) {
                            frame++;
                          }
                          // Animation 7 holds at frame 5 and never reaches 6.
                          if (anim == 7 && frame == 6) {
                            frame = 5;
                          }
                          mapOverlay[idx] = (short) ((anim << 4) + frame);
                        }
                      }
                    }
                  }

                  // playerSequenceLengths[currentWorld][playerAnim] gives each player animation's frame count.
                  // While the beam pushes, animation 1 follows counter. Otherwise the animation
                  // steps every other frame and, when it ends, a random next one, 0 or 2, is
                  // picked.
                  int nextState = randomBelow(2) << 1;
                  if (boltActive == 1 && boltSourceCount > 0) {
                    playerAnim = 1;
                    playerAnimFrame = counter / 2 % GameConstants.playerSequenceLengths[currentWorld][playerAnim];
                  } else {
                    if (boltActive == 0 && playerAnim == 1) {
                      playerAnim = 0;
                      playerAnimFrame = 0;
                    }
                    if (counter % 2 == 0) {
                      playerAnimFrame++;
                    }
                    if (playerAnimFrame >= GameConstants.playerSequenceLengths[currentWorld][playerAnim]) {
                      playerAnim = nextState;
                      playerAnimFrame = 0;
                    }
                  }
                  // Any life lost this frame restarts the 25-frame damage cooldown.
                  if (savedLives != lives) {
                    cooldown = 25;
                  }

                  if (counter % framesPerSecond == 0) {
                    timeLeft--;
                  }
                  if (gameMode == 1) {
                    if (timeLeft < 0) {
                      stageResult = -1;
                    }
                    // When timeLeft is exactly 7, playMessage 65 is shown for 20 frames.
                    if (timeLeft == 7) {
                      playMessageTimer = 20;
                      playMessage = 65;
                    }
                  }
                  if (gameMode == 2) {
                    // Mode 2 is lost only once the energy is used up and both velocity components
                    // are below 48. playMessage 66 is shown when 11 or 12 points remain.
                    if (energyUsed > maxEnergy && Math.abs(playerSpeedX) < 48 && Math.abs(playerSpeedY) < 48) {
                      stageResult = -1;
                    }
                    if (maxEnergy - energyUsed > 10 && maxEnergy - energyUsed < 13) {
                      playMessageTimer = 20;
                      playMessage = 66;
                    }
                  }
                } else {
                  // While the start message holds play, sprites still update but the beam stays
                  // off.
                  updateSprites();
                  boltActive = 0;
                  boltSourceCount = 0;
                }
              }
            }
            // The camera updates on every play frame, including the phase before play and the
            // ending.
            updateCamera();
            break;
          }

          default:
            break;
        }

        // Ends the key latching for this frame: a state above 3 keeps only bit 1, and any other
        // keeps bits 0 and 1. A state of 1 becomes 5 at the top of the frame and 0 here; 3 becomes
        // 7, then 2.
        for (int i = 0; i < 14; i++) {
          if (keyStates[i] > 3) {
            keyStates[i] &= 2;
          } else {
            keyStates[i] &= 3;
          }
        }

        // When offscreenEnabled is set and a graphics context exists, the scene is also drawn directly
        // before the regular repaint.
        if (offscreenEnabled && offscreenGraphics != null) {
          offscreenGraphics.setClip(0, 0, super.screenWidth, super.screenHeight);
          drawScreen(offscreenGraphics);
        }
        repaint();
        serviceRepaints();
        // Measures this frame's work time; a result of 0 is replaced by 10, so the checks below
        // never see 0.
        super.elapsedTime = System.currentTimeMillis() - super.startTime;
        if (super.elapsedTime == 0L) {
          super.elapsedTime = 10L;
        }

        // Sleeping for the remainder keeps frames near frameDelay ms; a frame that overran does
        // not sleep.
        if (super.elapsedTime < super.frameDelay) {
          Thread.sleep(super.frameDelay - super.elapsedTime);
        }
        // The paused screen is entered after a frame slower than slowFrameFactor frame delays on the main
        // menu, once idleCount exceeds 6 and pauseGame returns 1. Key 4 leaves it again.
        if (super.elapsedTime > super.frameDelay * super.slowFrameFactor && super.screenState == -2
            && super.subState == 0 && idleCount > 6 && pauseGame() == 1) {
          super.screenState = -8;
        }
      } catch (Exception ex) {
      }
    }
    GameMIDlet.instance.notifyDestroyed();
  }

	/*
	 * Turns touch input on a menu-driven screen into the same key codes that the keyboard path
	 * handles. buildTouchRegions fills the shared hitRegions vector with rectangles for the current subState,
	 * each tied to a KeyCodes code and sometimes an entry index. pointerPressed and pointerReleased
	 * scale the point, check corner shortcuts and state-specific soft buttons, then trigger every
	 * region that contains the point. sizeChanged recomputes the logical screen size, buffers and
	 * content layout, and in state -9 rebuilds one region per item.
	 * Of the fields read here, screenState, subState, the screen size and centre, languageIndex and
	 * languageCount are inherited from GameScreen.
	 */
	// this method will build the buttons again when they are required
	private void buildTouchRegions() {
		// Regions from the previous screen would otherwise stay and keep firing.
		hitRegions.removeAllElements();
		
		if (subState == 17 || subState == 20 || subState == 23 
				|| subState == 21 || subState == 22) {
			// no touch regions on these screens
		}
		else if (subState == 10 || subState == 12 || subState == 13) {
			// no touch regions on these screens
		}
		else if (subState == 11) {
			// top sits three rows above the bottom bar, and the two regions cover the second and
			// third rows; with height 320, bar 20 and rows of 30, top is 208 and the regions start
			// at 238 and 268.
			int top = this.screenHeight - 2 - menuIconSize - 3 * GameConstants.lineHeight;
			this.addIndexedRegion(0, top + GameConstants.lineHeight, this.getWidth(), arrowSize, KeyCodes.keyCodes[6], 0);
			this.addIndexedRegion(0, top + (GameConstants.lineHeight << 1), this.getWidth(), arrowSize, KeyCodes.keyCodes[6], 1);
		}
		else if (subState == 6) {
			// Arrows appear only when menu 6 has a non-zero entry count.
			if (menuItemCounts[6] != 0) {
				int halfPicture = this.cardPictureImage.getWidth() / 2;
				int pictureY = GameConstants.frameAreaTop + GameConstants.lineHeight / 2;
				int captionY = pictureY + this.cardPictureImage.getHeight() + 2;
				// Both arrows are centred vertically on the banner span less 8 pixels and sit 2
				// pixels outside its left and right edges.
				this.addRegion(this.halfWidth - halfPicture - 2 - arrowSize, (pictureY + captionY - arrowSize - 8) / 2,
						arrowSize + 2, arrowSize + 4, KeyCodes.keyCodes[4]);
				this.addRegion(this.halfWidth + halfPicture + 2, (pictureY + captionY - arrowSize - 8) / 2,
						arrowSize + 2, arrowSize + 4, KeyCodes.keyCodes[5]);
			}
		}
		else if (subState == 5) {
			int titleY = GameConstants.frameAreaTop + GameConstants.lineHeight / 2;
			int textY = GameConstants.frameAreaTop + 3 * GameConstants.lineHeight;
			// the up and down buttons are as large as the arrow
			int arrowHeight = this.arrowImage.getHeight();
			// left and right buttons
			this.addRegion((this.screenWidth - GameConstants.frameAreaWidth) / 2 - 2, titleY - 2, arrowSize + 4, arrowSize + 4, KeyCodes.keyCodes[4]);
			this.addRegion(this.screenWidth - (this.screenWidth - GameConstants.frameAreaWidth) / 2 - arrowSize - 2, titleY - 2,
					arrowSize + 4, arrowSize + 4, KeyCodes.keyCodes[5]);
			// up and down buttons
			this.addRegion(this.halfWidth - 2, textY - font.lineHeight - 4, arrowHeight + 4, arrowHeight + 4, KeyCodes.keyCodes[2]);
			this.addRegion(this.halfWidth - 2, textY + GameConstants.textPageLines * font.lineHeight, arrowHeight + 4, arrowHeight + 4, KeyCodes.keyCodes[3]);
		}
		else if (subState == 18) {
			this.addRegion(0, GameConstants.lineHeight, screenWidth, this.screenHeight - GameConstants.lineHeight - menuIconSize - 4, KeyCodes.keyCodes[6]);
		}
		else if (subState == 2) {
			
			// option that is currently selected
			int pairIndex = 0;
			// holds the arrow image height
			int arrowHeight = this.arrowImage.getHeight();
			// badgePositions stores x,y pairs, so the selection times two indexes the pair;
			// selection 1 gives x at [2], y at [3], and worldMapImages[1].
			pairIndex = menuSelection[2] << 1;
			int leftX = 0;
			int rightX = 0;
			// holds width and height
			int badgeWidth = worldMapImages[pairIndex / 2].getWidth();
			int badgeHeight = worldMapImages[pairIndex / 2].getHeight();
			
			// Keeps the left arrow from starting left of the screen edge.
			if ((leftX = GameConstants.badgePositions[pairIndex] - arrowSize) < 0)
				leftX = 0;							
			
			this.addRegion(leftX - 2, GameConstants.badgePositions[pairIndex + 1] + GameConstants.mapTop + (badgeHeight/2) - (arrowHeight >> 1) -2, arrowHeight + 4, arrowHeight + 4, KeyCodes.keyCodes[4]);
			// Pulls the right arrow back so it ends at the screen edge when the badge reaches too
			// far right.
			if (GameConstants.badgePositions[pairIndex] + badgeWidth > this.screenWidth - arrowSize)
				rightX = this.screenWidth - arrowSize;
			else
				rightX = GameConstants.badgePositions[pairIndex] + badgeWidth;
			
			this.addRegion(rightX - 2, GameConstants.badgePositions[pairIndex + 1] + GameConstants.mapTop + (badgeHeight/2) - (arrowHeight >> 1) -2, arrowHeight + 4, arrowHeight + 4, KeyCodes.keyCodes[5]);
			
		}		
		// stage selector
		else if (subState == 9) {
			// pathPoints is indexed first by the badge selected on menu 2, then by the x,y
			// pair of the stage selected here.
			int pairIndex = this.menuSelection[9] << 1;			
			// offset of the selected stage
			this.cursorTargetX = GameConstants.pathPoints[this.menuSelection[2]][pairIndex];
			this.cursorTargetY = GameConstants.pathPoints[this.menuSelection[2]][pairIndex+1];			
			int h = bigMapImage.getHeight();
			int w = bigMapImage.getWidth();
			// find out x and y
			int x = this.halfWidth - w/2 + this.cursorTargetX + levelIconSize / 2;
			int y = this.halfHeight - h/2 + this.cursorTargetY + levelIconSize / 2;
			
			w = mapCursorImage.getWidth() / 2;	
			
			this.addRegion(x - w - arrowSize - 2, y - (arrowSize >> 1) -2, arrowSize + 4, arrowSize + 4, KeyCodes.keyCodes[4]);
			this.addRegion(x + w - 2, y - (arrowSize >> 1) - 2, arrowSize + 4, arrowSize + 4, KeyCodes.keyCodes[5]);
		}
		// game mode menu
		else if (subState == 7) {
			int iconSize = this.gameModeImage.getHeight();
			
			int x = 0;
			
			// Three option columns sit at a quarter, half and three quarters of the width; with
			// halfWidth 120, column 0 starts at 60 and column 2 at 180, each less half the image
			// height. Any other selection leaves x at 0.
			switch (this.menuSelection[7])
			{
			case 0:
				x = this.halfWidth / 2 - iconSize / 2;
				break;
			case 1:
				x = this.halfWidth - iconSize / 2;
				break;
			case 2:
				x = this.halfWidth / 2 + this.halfWidth - iconSize / 2;
				break;
			default:
				break;
			}
			
			// left and right buttons beside the selected option
			this.addRegion(x - arrowSize - 2, GameConstants.modeIconsY + (iconSize / 2) - (arrowSize >> 1) -2, arrowSize + 4, arrowSize + 4, KeyCodes.keyCodes[4]);
			this.addRegion(x + iconSize - 2, GameConstants.modeIconsY + (iconSize / 2) - (arrowSize >> 1) -2, arrowSize + 4, arrowSize + 4, KeyCodes.keyCodes[5]);
			
		}
		// list menus
		else
		{
			int rowCount = 0;
			
			// rowCount counts visible rows up to visibleRows, and the index passed is rowCount plus
			// menuFirstVisible; with an offset of 3, the first row reports entry 3. Entries of -1 take
			// no row.
			for (int i = 0 ; i < menuActions[subState].length; i++)
			{
				// entries of -1 are skipped
				if (menuActions[subState][i] > -1 && rowCount < GameConstants.visibleRows) {
					this.addIndexedRegion(0, GameConstants.menuListY + (rowCount * GameConstants.lineHeight), this.getWidth(),
							this.arrowSize, KeyCodes.keyCodes[6], (rowCount + menuFirstVisible[subState]));
					++rowCount;
				}
			}			

			// scroll arrows when the list does not fit
			if (menuItemCounts[subState] > GameConstants.visibleRows)
				this.addRegion(arrowSize - 2, GameConstants.menuListY - GameConstants.lineHeight + 2, arrowSize + 4, arrowSize + 4, KeyCodes.keyCodes[2]);
			
			// The down arrow goes just below the last row added, so its place depends on rowCount.
			if (menuItemCounts[subState] > GameConstants.visibleRows)
				this.addRegion(arrowSize - 2, GameConstants.menuListY + (rowCount * GameConstants.lineHeight) + 2, arrowSize + 4, arrowSize + 4, KeyCodes.keyCodes[3]);
		}
	}
	
	private void addRegion(int x, int y, int width, int height, int key) {
		hitRegions.addElement(new TouchRegion(this, x, y, width, height, key));
	}
	
	private void addIndexedRegion(int x, int y, int width, int height, int key, int actionIndex) {
		// Indexed regions always start at x 0; the x argument is not read, and every caller here
		// passes 0.
		hitRegions.addElement(new TouchRegion(this, 0, y, width, height, key, actionIndex));
	}	
	
	// this method will set the value selected on the current screen
	public final void setSelection(int selection) {
		// In state -9 the selection lives in languageIndex; otherwise it is stored per menu as a
		// byte, so values outside -128..127 wrap.
		if (screenState == -9) {
			this.languageIndex = selection;
		}
		else menuSelection[this.subState] = (byte) selection;
	}	
	
	/**
	 * Touch input goes through keyPressed and keyReleased, so it follows the same handling as
	 * hardware keys.
	 */
	public final void sendKey(int key, boolean pressed) {
		if (pressed)
			keyPressed(key);
		else
			keyReleased(key);
	}

	private void handlePointer(int x, int y, boolean pressed) {
		// State -8 handles only the centre area and returns before any region is checked.
		if (screenState == -8) {

			// The area is half the image width, centred, plus 2 pixels each side; with width 80 it
			// spans halfWidth-22 to halfWidth+22.
			if (x >= this.halfWidth - (this.loadButtonImage.getWidth() >> 2) - 2 && 
					x <= this.halfWidth + (this.loadButtonImage.getWidth() >> 2) + 2 &&
						y >= this.screenHeight - (this.arrowSize << 1) - 4 &&
						y <= this.screenHeight - (this.arrowSize << 1) + (this.loadButtonImage.getWidth() >> 1)) {
				sendKey(KeyCodes.keyCodes[6], pressed);
			}
			return;
		}
		
		if (screenState == -9)
		{
			// soft button at the left
			if (x >= GameScreen.softKeyXOffset && x <= GameScreen.softKeyXOffset + menuIconSize + 2 && 
					y >= getHeight() - 2 - menuIconSize && y <= getHeight())
			{
				sendKey(KeyCodes.keyCodes[0], pressed);
			}
			// soft button at the right when the keys are swapped
			if (GameScreen.swapKeys && x <= getWidth() - GameScreen.softKeyXOffset && x >= getWidth() - GameScreen.softKeyXOffset - 2 - menuIconSize &&
					y >= getHeight() - 2 - menuIconSize && y <= getHeight())
			{
				sendKey(KeyCodes.keyCodes[1], pressed);
			}
		}		
		else if (screenState == -2)
		{
			// left soft button
			if (x >= GameScreen.softKeyXOffset && x <= GameScreen.softKeyXOffset + 2 + menuIconSize &&
					y >= screenHeight - 2 - menuIconSize && y <= screenHeight)
			{
				// Swapping changes which menus a button works on, not the code it sends: the left
				// button always sends keyCodes[0] and the right keyCodes[1]. Menus 5 and 6 appear only
				// in the shorter list; 0, 8, 16, 14, 18, 11, 15, 13, 4, 12 and 19 appear only in
				// the longer one.
				if (!GameScreen.swapKeys && (subState == 10 ||
						subState == 7 ||	
						subState == 9 ||
						subState == 2 ||
						subState == 0 ||
						subState == 8 ||
						subState == 16 ||
						subState == 14 ||
						subState == 17 ||
						subState == 18 ||
						subState == 11 ||
						subState == 15 ||
						subState == 13 ||
						subState == 4 ||
						subState == 1 ||
						subState == 12 ||
						subState == 19 ||
						subState == 20 ||
						subState == 23 ||
						subState == 21 ||
						subState == 22)) sendKey(KeyCodes.keyCodes[0], pressed);
				else if (GameScreen.swapKeys && (subState == 10 ||
						subState == 7 ||
						subState == 9 ||
						subState == 2 ||
						subState == 5 ||
						subState == 6 ||
						subState == 17 ||
						subState == 1 ||
						subState == 20 ||
						subState == 23 ||
						subState == 21 ||
						subState == 22)) sendKey(KeyCodes.keyCodes[0], pressed);
			}
			// right soft button
			else if (x <= screenWidth - GameScreen.softKeyXOffset && x >= screenWidth - GameScreen.softKeyXOffset - 2 - menuIconSize && 
					y >= screenHeight - 2 - menuIconSize && y <= screenHeight)
			{
				if (!GameScreen.swapKeys && (subState == 10 ||
						subState == 7 ||
						subState == 9 ||
						subState == 2 ||
						subState == 5 ||
						subState == 6 ||
						subState == 17 ||
						subState == 1 ||
						subState == 20 ||
						subState == 23 ||
						subState == 21 ||
						subState == 22)) sendKey(KeyCodes.keyCodes[1], pressed);
				else if (GameScreen.swapKeys && (subState == 10 || 
						subState == 7 ||
						subState == 9 ||
						subState == 2 ||
						subState == 0 ||
						subState == 8 ||
						subState == 16 ||
						subState == 14 ||
						subState == 17 ||
						subState == 18 ||
						subState == 11 ||
						subState == 15 ||
						subState == 13 ||
						subState == 4 ||
						subState == 1 ||
						subState == 12 ||
						subState == 19 ||
						subState == 20 ||
						subState == 23 ||
						subState == 21 ||
						subState == 22)) sendKey(KeyCodes.keyCodes[1], pressed);					
			}
		}
		else if (screenState == -1)
		{
			// centre button
			if (x >= halfWidth - (loadButtonImage.getWidth() >> 2) &&
					x <= halfWidth + (loadButtonImage.getWidth() >> 2) && 
					y >= screenHeight - loadButtonImage.getHeight() - 4 && y <= screenHeight)
					{
						centrePressed = pressed;
						sendKey(KeyCodes.keyCodes[6], pressed);
					}
			else 
				// left soft button when the keys are swapped
				if (GameScreen.swapKeys && 
						x >= GameScreen.softKeyXOffset && x <= GameScreen.softKeyXOffset + 2 + menuIconSize &&
							y >= screenHeight - 2 - menuIconSize && y <= screenHeight)
				{
					sendKey(KeyCodes.keyCodes[0], pressed);
				}
				// right soft button when the keys are not swapped
				else if (!GameScreen.swapKeys && 
						x <= screenWidth - GameScreen.softKeyXOffset && x >= screenWidth - GameScreen.softKeyXOffset - 2 - menuIconSize && 
							y >= screenHeight - 2 - menuIconSize && y <= screenHeight)
				{
					sendKey(KeyCodes.keyCodes[1], pressed);
				}
		}	
		
		// fire every touch region that contains the point
		for (int i = 0; i < hitRegions.size(); ++i){
			TouchRegion region = (TouchRegion) hitRegions.elementAt(i);

			if (x >= region.x && y >= region.y && x <= region.x + region.width
					&& y <= region.y + region.height) {
				if (screenState == -9) {
					touchSelection = languageIndex;
				} else if (screenState == -2) {
					touchSelection = menuSelection[this.subState];
				}				
				region.trigger(pressed);
			}
		}
	}

	protected final void pointerDragged(int x, int y) {
	}

	protected final void pointerPressed(int x, int y) {
		// sizeChanged sets inputLocked in landscape; state -9 still takes touches then.
		if (GameScreen.inputLocked && screenState != -9) return;
		
		// The logical screen is half the canvas size here, so a touch at 200,300 becomes 100,150.
		if (GameScreen.doublePixel) {
			x /= 2;
			y /= 2;
		}		
		
		// Stored so the release is sent to the pressed point even if the finger moved.
		this.pressX = x;
		this.pressY = y;
		if (GameScreen.cheatsEnabled)
			handleCornerTouch(x, y, true);
		handlePointer(x, y, true);
	}

	protected final void pointerReleased(int x, int y) {
		if (GameScreen.inputLocked && screenState != -9) return;
		
		if (GameScreen.doublePixel) {
			x /= 2;
			y /= 2;
		}		
		
		if (GameScreen.cheatsEnabled)
			handleCornerTouch(x, y, false);
		// the release goes to the point that was pressed
		handlePointer(this.pressX, this.pressY, false);
	}

	// taps in the top corners act as number keys
	private void handleCornerTouch(int x, int y, boolean pressed) {
		// '*' key
		if (subState == 0 && x > 0 && x < GameScreen.cornerTouchSize
				&& y > 0 && y < GameScreen.cornerTouchSize) sendKey(KEY_STAR,
				pressed);					
		// On menu 5 the '*' corner works only when infoPage equals 6; the corner square's
		// side is GameScreen.cornerTouchSize.
		if (subState == 5 && GameScreen.infoPage == 6 && x > 0
				&& x < GameScreen.cornerTouchSize && y > 0 && y < GameScreen.cornerTouchSize)
			sendKey(KEY_STAR, pressed);
		// The return stops a top-left touch from also being checked as the '9' corner.
		if (screenState == -1) {
			// '7' key
			if (x > 0 && x < GameScreen.cornerTouchSize && y > 0 && y < GameScreen.cornerTouchSize) {
				sendKey(KEY_NUM7, pressed);
				return;
			}
			// '9' key
			if (x > screenWidth - GameScreen.cornerTouchSize && x < screenWidth && y > 0 && y < GameScreen.cornerTouchSize)
				sendKey(KEY_NUM9, pressed);
		}
	}	
	
	/**
	 * Returns the logical width, which is half the canvas width in double-pixel mode;
	 * buildTouchRegions uses it for full-width regions.
	 */
	public final int getWidth() {
		return GameScreen.doublePixel ? screenWidth : super.getWidth();
	}

	public final int getHeight() {
		return GameScreen.doublePixel ? screenHeight : super.getHeight();
	}

	
	/**
	 * Landscape locks input and calls hideNotify; portrait unlocks and calls showNotify; state -9
	 * skips both calls.
	 */
	public final void sizeChanged(int w, int h) {
		if (GameScreen.doublePixel) {
			// The new canvas size goes to slots 2 and 3, while slots 0 and 1 hold the portrait
			// size restored below.
			GameScreen.doublePixelSizes[2] = w;
			GameScreen.doublePixelSizes[3] = h;			
		}
		
		if (w > h) {
			// landscape
			GameScreen.inputLocked = true;
			
			if (this.screenState != -9) hideNotify();
			
			if (GameScreen.doublePixel) {
				// Halving gives a 640x360 canvas a 320x180 logical screen centred at 160,90 and a
				// 640x180 back buffer.
				screenWidth = w >> 1;
				screenHeight = h >> 1;
				halfWidth = screenWidth >> 1;
				halfHeight = screenHeight >> 1;
				GameScreen.bufferImage = Image.createImage(screenWidth,screenHeight);
				GameScreen.backBuffer = Image.createImage(w,h >> 1);
			}			
			else {
				screenWidth = w;
				screenHeight = h;
				halfHeight = screenHeight / 2;
				halfWidth = screenWidth / 2;
			}
		}
		else {
			GameScreen.inputLocked = false;
			if (this.screenState != -9) showNotify();
			
			if (GameScreen.doublePixel) {
				// A failure from createImage, such as a zero dimension, is printed and the sizes
				// already assigned stay in place.
				try {
					screenWidth = GameScreen.doublePixelSizes[0];
					screenHeight = GameScreen.doublePixelSizes[1];
					halfHeight = screenHeight / 2;
					halfWidth = screenWidth / 2;
					GameScreen.bufferImage = Image.createImage(GameScreen.doublePixelSizes[0],GameScreen.doublePixelSizes[1]);
					GameScreen.backBuffer = Image.createImage(GameScreen.doublePixelSizes[2],GameScreen.doublePixelSizes[1]);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}				
			}
			else {
				screenWidth = w;
				screenHeight = h;
				halfHeight = this.screenHeight / 2;
				halfWidth = this.screenWidth / 2;
			}
		}

		// Must run after screenWidth and screenHeight are final, since it derives the content area
		// from them.
		updateLayout();

		// one region per item, centred vertically
		if (screenState == -9) {
			
			hitRegions.removeAllElements();

			// Centres the item block: height 320, line height 20 and 5 items give top 110, with
			// regions at 108, 128 and so on.
			int top = getHeight() - font.lineHeight * languageCount;
			top = top >> 1;
			for (int i = 0; i < languageCount; ++i) {
				this.addIndexedRegion(0, top + i * font.lineHeight - 2,
						this.getWidth(), this.arrowSize, KeyCodes.keyCodes[6], i);
			}			
		}		
	}
	
	
	private void updateLayout() {
		// With screenHeight 320 and frameAreaTop 45, frameAreaHeight is 270.
		GameConstants.frameAreaHeight = screenHeight - 2 - GameConstants.frameAreaTop - 3;
		GameConstants.frameAreaWidth = screenWidth - 8;
	}
}
