/*
 * Runs the game's frame loop on its own thread and holds the state of both the menus and a level
 * in play. Each pass waits out the frame time and latches fresh key presses. It then dispatches on
 * screenState to slot choice, pause, staged level loading, the splash sequence, the table-driven
 * menus or play. Afterwards it clears the latched bits, redraws and sleeps the rest of the frame.
 * Play moves a ball in 8.8 fixed point against the edges of nearby tiles, and a win or loss runs a
 * 30-frame ending before a result menu. Much shared state, such as keyStates, stateValue and
 * savedProgress, lives in the GameScreen superclass.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class GameScreen2 extends GameScreen implements Runnable {
  /**
   * Set once the key sequence on the main menu completes. After that, resetting progress in menu
   * 19 fills every mode to 49 instead of clearing it. Because the field is static, it outlives any
   * single instance.
   */
  private static boolean allUnlocked = false;
  private Image buttonImage;
  private Image panelImage;
  private Image dotImage;
  private Image bannerImage;
  private Image bigStageImage;
  private Image frameImage;
  private Image arrowImage;
  private Image iconImage;
  private Image fontImage;
  private Image tileImage;
  private Image loadingImage;
  private Image heroImage;
  private Image ghostImage;
  private Image beamImage;
  private Image[] backgroundImages = new Image[5];
  private Image cursorImage;
  private Image[] digitImages = new Image[4];
  private Image overlayImage;
  private Image splashImage;
  private int buttonHeight;
  private int cursorX;
  private int cursorY;
  private int cursorOffsetX;
  private int cursorOffsetY;

  /**
   * Replacement action table for menu 0, swapped into menuActions[0] when a slot is confirmed in
   * demo builds. A value of -1 hides an entry, and entry 4 is also set to -1 on the menu screen
   * when sound is off. Codes 119, 120 and 121 are handled by menu 0's confirm switch.
   */
  private int[] keyMapA = {
      -1, 120, 121, 12, 10, 11, 13, -1, -1, -1, -1
  };

  /**
   * Alternative table for menu 0, swapped in after the upsellUrl check when a slot is confirmed.
   * Code 6 starts a new game and code 119 leads to menu 20.
   */
  private int[] keyMapB = {
      -1, 6, 119, 12, 10, 11, 13, -1, -1, -1, -1
  };

  /**
   * Replacement for the pause menu table (menu 4) in demo builds. Its codes map in menu 4's
   * confirm switch to resume play, the scrolling text menu 5, menu 16, menu 1 and menu 8.
   */
  private int[] keyMapC = {
      87, -1, 91, 88, 89, 92, -1
  };

  /**
   * Selected visible entry of each menu, indexed by menu number (stateValue), and kept within
   * 0..enabledFlags-1 by wrapping. Some entries double as values read elsewhere: [2] is the world,
   * [9] the stage, [7] the mode and [15] the music choice.
   */
  private byte[] animFrames2 = new byte[24];

  /**
   * Count of entries other than -1 in each menu's action table. It is recounted every frame for
   * the current menu, so hidden entries never become selectable.
   */
  private byte[] enabledFlags = new byte[24];

  /**
   * Index of the first entry shown in each scrolling menu. It is moved so the selection stays
   * inside a window of GameConstants.tileSize entries.
   */
  private byte[] indexOffsets = new byte[24];

  private byte menuIndex = 0;
  private int scrollLimit;
  private int scrollOffset;
  private byte menuIndex2;
  private byte heroFrame;
  private byte idleCount;
  private byte doorDirection = 0;
  private byte bonusCounter = 0;
  private boolean exitRequested = false;
  private boolean menuLocked = false;
  private byte retryCount = 0;
  private byte pathLength = 0;
  /**
   * Tile coordinates of the pushing cells found by the beam this frame, counted by pathLength.
   * Slot 0 is also set at load to the cell holding code 83.
   */
  private int[] pathX = new int[8];
  private int[] pathY = new int[8];
  private byte frameTick;
  private byte levelIndex;
  /**
   * Time budget for mode 1. It is counted down once every speedDivisor frames, and the level is
   * lost once it drops below zero.
   */
  private int timeLeft;
  /**
   * Beam budget for mode 2. bonusPoints rises by one per pushing cell per frame, and once it
   * exceeds maxEnergy the beam is refused.
   */
  private int maxEnergy;
  private int bonusPoints;
  private byte animTimer;
  private byte animState;
  /**
   * Countdown for the ending animation. It is 30 at level start, is first decremented on the frame
   * the level is won or lost, and the result menu is entered once it reaches 0.
   */
  private byte ammo;
  private byte aimMode;
  private int viewCols;
  private int viewRows;
  private int halfViewCols;
  private int halfViewRows;
  private int currentWorld;
  private int moveState;
  private int endX;
  /**
   * Multiplier applied to every beam push on the velocities.
   */
  private int speedFactor = 1;
  /**
   * Added to the vertical velocity cellIndex once per frame, after the four movement substeps.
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
  private int clipX;
  private int clipY;
  /**
   * Tile edge in pixels. Positions are pixels shifted left 8 bits, so one tile spans 24 << 8 =
   * 6144 units. cellOffsetsX and cellOffsetsY read this field in their initializers, so it must
   * stay declared above them.
   */
  private byte tileSize = 24;
  /**
   * Ball radius in fixed point: half of cellWidth, shifted left 8. It caps velocity per substep
   * and sets how far a colliding ball is pushed out from an edge. cellAreaSquared squares it in
   * its own initializer, so this field must stay declared first.
   */
  private int halfCellWidth = cellWidth / 2 << 8;

  private byte borderWidth = 4;
  private byte farRange = 7;
  private byte nearRange = 6;
  private int itemIndex;

  private int anchorX2 = 0;
  private int anchorY2 = 0;

  private int lastX = 0;
  private int lastY = 0;

  /**
   * Maps a tile shape type to the first index of its edges in sinTable and gravityTable, with four
   * values per edge. Types 0 to 11 own one edge each, and type 12 owns four edges starting at
   * index 48. Because every edge takes four values, index / 4 selects the edge's entry in
   * frameDelays.
   */
  private static int[] shapeOffsets = {
      0, 4, 8, 12, 16, 20, 24, 28, 32, 36, 40, 44, 48, 64, -1
  };

  /**
   * Number of edges tested for each shape type. Types 13 and 14 have none, so tiles of those types
   * never collide.
   */
  private int[] shapeCounts = {
      1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 4, 0, 0
  };

  /**
   * Length of each edge in fixed point, indexed by the edge's start index / 4, and used to clamp
   * the ball centre's projection onto the edge. The entries of 6144 equal one full tile side.
   */
  private static int[] frameDelays = {
      6861, 6861, 6861, 6861, 8678, 8678, 8678, 8678, 6861, 6861, 6861,
      6861, 6144, 6144, 6144, 6144, 1
  };

  /**
   * Shape type of each of the 3x3 tiles around the ball, row by row from the top left. The order
   * matches cellOffsetsX and cellOffsetsY.
   */
  private byte[] neighborA = new byte[9];

  /**
   * Hazard kind of the same 3x3 tiles: -1 costs a life on contact, 1 wins the level and 0 does
   * nothing.
   */
  private byte[] neighborB = new byte[9];

  /**
   * Fixed-point x offset of each 3x3 neighbour's origin from the ball's own tile origin: left,
   * centre and right, repeated for three rows.
   */
  private int[] cellOffsetsX = {
      -256 * tileSize, 0, 256 * tileSize, -256 * tileSize, 0, 256 * tileSize, -256 * tileSize, 0,
      256 * tileSize
  };

  private int[] cellOffsetsY = {
      -256 * tileSize, -256 * tileSize, -256 * tileSize, 0, 0, 0, 256 * tileSize, 256 * tileSize,
      256 * tileSize
  };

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
  /**
   * Holds up to three contacts per substep. Each row stores the edge start index, the unit normal
   * x and y scaled by 256, the squared distance, and the closest point x and y. The fourth row is
   * never written here.
   */
  private int[][] matrix = {
      {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}
  };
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
  private int cellAreaSquared = halfCellWidth * halfCellWidth;

  private int spriteCount = 0;

  /**
   * Start time of the previous frame, shared by all instances, used to keep frames at least 10 ms
   * apart.
   */
  private static long lastFrameTime;
  private int prevState;
  private int elapsedTime2;
  /**
   * Touch regions registered through addHitRegion. They are cleared when the screen switches to
   * splash, play or screen -4, and refilled with one region on the level-start screen.
   */
  private static Vector hitRegions = new Vector();

  /**
   * Loops until flagReady goes false, then notifies the platform that the MIDlet is destroyed. An
   * exception inside a frame is swallowed and the next frame runs.
   */
  public final void run() {
    while (super.flagReady) {
      long now;
      long elapsed;
      // busy-wait until at least 10 ms have passed since the previous frame
      while ((elapsed = (now = System.currentTimeMillis()) - lastFrameTime) < 10L) {
      }
      lastFrameTime = now;
      // A gap longer than pageIndex ms since the previous frame is handled by a pause followed by
      // a resume. A pageIndex of 0 or below turns this off.
      if (pageIndex > 0 && elapsed > pageIndex) {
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

        // screenState picks the screen: -9 slot choice, -8 paused, -5 stage loading and start
        // prompt, -3 splash sequence, -2 menus (stateValue is the menu number) and -1 play. Any
        // other value only redraws.
        switch (screenState) {
          case -9:
            // Keys 1 and 0 step savedSlot forward and back with wraparound. With maxSlot 3,
            // stepping back from 0 gives (0 + 3 - 1) % 3 = 2.
            if (keyStates[1] > maxLives) {
              savedSlot = ++savedSlot % maxSlot;
            } else if (keyStates[0] > maxLives) {
              savedSlot = (savedSlot + maxSlot - 1) % maxSlot;
            } else if (keyStates[5] > maxLives || keyStates[4] > maxLives) {
              // Keys 5 or 4 confirm the slot and load the suite and app properties. Then either
              // the sound menu (15) is shown, or the same steps as after that menu run: the first
              // pass starts the splash sequence and later passes go straight to the main or pause
              // menu.
              loadSuite(savedSlot);
              loadAppProperties();
              if (soundEnabled) {
                setScreenState(-2, 15);
              } else {
                retryCount++;
                if (retryCount < 2) {
                  loadImages((byte) -1, 0);
                  setScreenState(-3, 0);
                  frameCount = 0;
                } else if (!exitRequested) {
                  stateValue = 0;
                } else {
                  stateValue = 4;
                }
              }
              // The demo tables are swapped into menuActions before buildButtons reads it.
              if (demoEnabled) {
                menuActions[0] = keyMapA;
                menuActions[4] = keyMapC;
              }
              if (upsellUrl != "") {
                menuActions[0] = keyMapB;
              }
              buildButtons();
            }
            break;

          case -8:
            // Key 4 leaves the paused screen, clears idleCount, sets screenState -7 directly and
            // resumes.
            if (keyStates[4] > maxLives) {
              idleCount = 0;
              screenState = -7;
              resumeGame();
            }
            break;

          case -5:
            // World and stage come from the selections in menus 2 and 9. stateValue counts the
            // loading frames, one step per frame.
            levelIndex = animFrames2[2];
            frameTick = animFrames2[9];
            currentWorld = levelIndex;
            // On the first loading frame menuIndex2 is drawn at random from 38..42 in mode 0, and
            // fixed at 43 or 44 in modes 1 and 2.
            if (stateValue == 0) {
              menuIndex2 = (byte) (38 + randomBelow(5));
              if (modeFlag == 1) {
                menuIndex2 = 43;
              }
              if (modeFlag == 2) {
                menuIndex2 = 44;
              }
              music.stopTrack();
            }
            // Frames 0 to 8 each load one step of images through loadImages, spreading the work
            // over several frames.
            if (stateValue < 9) {
              loadImages((byte) -5, stateValue);
            }
            // Frame 9 resets every per-level variable and builds the map, so nothing carries over
            // from a previous attempt.
            if (stateValue == 9) {
              exitRequested = false;
              menuLocked = false;
              animFrames2[4] = 0;
              animFrames2[0] = 0;
              currentWorld = levelIndex;
              moveState = 0;
              endX = 0;
              doorDirection = -1;
              anchorX = (gridHeight * GameConstants.gravity >> 8) / tileSize;
              anchorY = (cellX * GameConstants.gravity >> 8) / tileSize;
              rowStart = 0;
              pathLength = 0;
              aimMode = 0;
              cellY = 0;
              cellIndex = 0;
              angle = 0;
              cellFlags = 0;
              itemIndex = -1;
              lastX = 0;
              lastY = 0;
              lives = 3;
              cooldown = 0;
              bonusCounter = 0;
              byte levelValue = levelIndex;
              byte levelLimit = frameTick;
              Object placeholder = null;
              // World index 2 gives tile codes 40, 41, 24 and 7 other collision shapes. tileTypes
              // is shared, so every other world must restore the default types here.
              if (levelValue == 2) {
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
              byte[] levelData = readResource(new StringBuffer().append("/level").append(levelValue + 1).append(".dat").toString());
              int pos = 0;
              // skip the maps stored before the current stage
              for (int skip = 0; skip < levelLimit; skip++) {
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
              anchorX2 = -1;
              anchorY2 = -1;
              for (int row = 0; row < mapHeight; row++) {
                for (int col = 0; col < mapWidth; col++) {
                  mapCodes[row * mapWidth + col] = levelData[pos + 2 + col + row * mapWidth];
                  mapOverlay[row * mapWidth + col] = -1;
                  if (mapCodes[row * mapWidth + col] == 56) {
                    // Code 56 sets the ball's start at the centre of its cell in fixed point.
                    // Column 3 gives (3 * 24 + 12) << 8 = 21504.
                    gridHeight = col * tileSize + tileSize / 2 << 8;
                    cellX = row * tileSize + tileSize / 2 << 8;
                  }
                  // A negative code gives the tile above it an initial overlay value.
                  if (mapCodes[row * mapWidth + col] < 0) {
                    mapOverlay[(row - 1) * mapWidth + col] = 118;
                  }
                  // The first code 47 cell is always taken, because anchorX2 and anchorY2 are both
                  // still -1. Each later one replaces it when randomMod3(3) returns 0, so one of
                  // several such cells ends up chosen.
                  if (mapCodes[row * mapWidth + col] == 47
                      && (anchorX2 + anchorY2 == -2 || anchorX2 + anchorY2 > 0 && randomMod3(3) == 0)) {
                    anchorX2 = col * GameConstants.gravity + GameConstants.halfLength;
                    anchorY2 = row * GameConstants.gravity + GameConstants.halfLength;
                  }
                  if (mapCodes[row * mapWidth + col] == 83) {
                    pathX[0] = col;
                    pathY[0] = row;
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

              // On difficulty 0, anchorX2 and anchorY2 take anchorX and anchorY instead of the
              // chosen code 47 cell.
              if (difficulty == 0) {
                anchorX2 = anchorX;
                anchorY2 = anchorY;
              }
              // animState 57 is held for 10 frames, and play input is ignored until animTimer runs
              // out.
              animTimer = 10;
              animState = 57;
              // Per-stage tables are indexed world * 10 + stage, so world 1 stage 4 reads slot 14.
              // A table value of 80 gives timeLeft 80 * 125 / 100 = 100, and 40 gives maxEnergy 40
              // * 250 / 100 = 100.
              int slotIndex = frameTick + levelIndex * 10;
              timeLeft = primaryTable[slotIndex] * 125 / 100;
              maxEnergy = secondaryTable[slotIndex] * 250 / 100;
              bonusPoints = 0;
              ammo = 30;
              // View size in cells is two more than fits on screen. Its halves, rounded up, bound
              // the overlay animation loop during play.
              viewCols = width / GameConstants.gravity + 2;
              viewRows = height / GameConstants.gravity + 2;
              halfViewCols = (viewCols + 1) / 2;
              halfViewRows = (viewRows + 1) / 2;
              if (modeFlag == 1) {
                music.loadTrack(-2);
              } else {
                music.loadTrack(levelIndex);
              }
              updateCamera();
            }
            // From frame 10 on, key 4 starts play: the stage track begins (track 9 in mode 1),
            // touch regions are dropped and the screen switches to -1.
            if (stateValue >= 10 && keyStates[4] > maxLives) {
              if (modeFlag == 1) {
                music.playTrack(9);
              } else {
                music.playTrack(2 + levelIndex);
              }
              setScreenState(-1, 0);
              hitRegions.removeAllElements();
            }
            // stateValue keeps counting while the screen waits for key 4, so frame 9's set-up runs
            // only once.
            stateValue++;
            refresh();
            break;

          case -3:
            frameCount++;
            // stateValue advances once every textSize frames. With textSize 20 it moves when
            // frameCount reaches 19, after which frameCount restarts at 0.
            if (frameCount % textSize == textSize - 1) {
              stateValue++;
              frameCount = 0;
            }
            // One frame before the second-to-last step ends, the menu images start loading with
            // loadImages(-2).
            if (stateValue == stageIndex - 1 && frameCount == textSize - 2) {
              loadImages((byte) -2, 0);
            }

            // After the last step the menus are prepared. Selections reset, visible entries are
            // counted, the music choice is preselected from musicSetting, and the mode is set to
            // the highest unlocked one.
            if (stateValue >= stageIndex) {
              loadImages((byte) -3, 0);
              for (int menu = 0; menu < menuActions.length; menu++) {
                animFrames2[menu] = 0;
                enabledFlags[menu] = 0;
                for (int item = 0; item < menuActions[menu].length; item++) {
                  if (menuActions[menu][item] > -1) {
                    enabledFlags[menu]++;
                  }
                }
              }

              if (musicSetting == 0) {
                animFrames2[15] = 1;
              }
              if (musicSetting == 1) {
                animFrames2[15] = 0;
              }
              if (savedSlot > -1 && savedSlot < maxSlot) {
                animFrames2[3] = (byte) savedSlot;
              }
              // A progress value above -1 marks a mode as open. These checks run in order, so mode
              // 2 wins when both later modes are open.
              modeFlag = 0;
              if (savedProgress[1] > -1) {
                modeFlag = 1;
              }
              if (savedProgress[2] > -1) {
                modeFlag = 2;
              }
              scrollOffset = 0;
              music.playTrack(0);
              // Menu 17 turns into the main menu on the next menu frame where no back key is
              // pressed.
              setScreenState(-2, 17);
            } else if (keyStates[13] > maxLives) {
              // Key 13 during the splash sequence exits the app.
              exitApp();
            }
            break;

          case -2: {
            // prevState remembers the menu at frame start, so the buttons are rebuilt once if any
            // handler below switches menus.
            prevState = stateValue;
            // With sound off, one entry of whichever main menu table is in use and entry 2 of the
            // pause menu are hidden by setting them to -1.
            if (!soundEnabled) {
              if (demoEnabled) {
                keyMapA[4] = -1;
              } else if (upsellUrl != null) {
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
              if (stateValue == 0) {
                buildButtons();
              }
            } else {
              menuActions[0][0] = -1;
            }
            // World entries open with progress. A progress of 24 shows worlds 1 and 2 with actions
            // 58 and 59 and hides the rest; entry 0 is never touched.
            for (int world = 1; world < menuActions[2].length; world++) {
              if (world <= savedProgress[0] / 10) {
                menuActions[2][world] = (byte) (world + 57);
              } else {
                menuActions[2][world] = -1;
              }
            }

            // Stage entries beyond the reached stage of the selected world are hidden. Progress 24
            // in world 2 leaves stages 1 to 4 visible.
            int digitLimit = savedProgress[0] - animFrames2[2] * 10;
            for (int stage = 1; stage < menuActions[9].length; stage++) {
              if (stage <= digitLimit) {
                menuActions[9][stage] = 0;
              } else {
                menuActions[9][stage] = -1;
              }
            }

            // In menus 2, 9 and 7, elapsedTime2 holds last frame's selection. A change there
            // alters what the buttons show, so they are rebuilt.
            if (stateValue == 2 && elapsedTime2 != animFrames2[2] || stateValue == 9
                && elapsedTime2 != animFrames2[9] || stateValue == 7
                && elapsedTime2 != animFrames2[7]) {
              buildButtons();
            }
            // Visible entries of the current menu are recounted every frame, because the tables
            // above may have just changed.
            enabledFlags[stateValue] = 0;
            for (int item = 0; item < menuActions[stateValue].length; item++) {
              if (menuActions[stateValue][item] > -1) {
                enabledFlags[stateValue]++;
              }
            }

            // keep the selected entry inside the visible window
            if (indexOffsets[stateValue] > animFrames2[stateValue]) {
              indexOffsets[stateValue] = animFrames2[stateValue];
              buildButtons();
            }
            // With a window of 5, selection 7 and first entry 2, 7 > 2 + 5 - 1, so the first entry
            // becomes 3 and the selection sits on the last visible row.
            if (animFrames2[stateValue] > indexOffsets[stateValue] + GameConstants.tileSize - 1) {
              indexOffsets[stateValue] = (byte) (animFrames2[stateValue] - GameConstants.tileSize + 1);
              buildButtons();
            }
            // These menus are vertical lists moved by keys 1 and 0. Menus 2, 5, 6, 7 and 9 use
            // keys 3 and 2 instead.
            if (stateValue == 0 || stateValue == 1 || stateValue == 4 || stateValue == 3
                || stateValue == 15 || stateValue == 16 || stateValue == 8
                || stateValue == 14 || stateValue == 11 || stateValue == 19
                || stateValue == 20 || stateValue == 21 || stateValue == 22
                || stateValue == 23) {
              if (keyStates[1] > maxLives) {
                animFrames2[stateValue]++;
              }
              if (keyStates[0] > maxLives) {
                animFrames2[stateValue]--;
              }
            }
            if (stateValue == 7) {
              elapsedTime2 = animFrames2[7];
              if (keyStates[3] > maxLives) {
                animFrames2[stateValue]++;
              }
              if (keyStates[2] > maxLives) {
                animFrames2[stateValue]--;
              }
            }
            if (stateValue == 2) {
              elapsedTime2 = animFrames2[2];
              if (keyStates[3] > maxLives) {
                animFrames2[stateValue]++;
              }
              if (keyStates[2] > maxLives) {
                animFrames2[stateValue]--;
              }
            }
            // Menu 5 pages with keys 3 and 2, which reset the scroll. Keys 0 and 1 scroll its text
            // within 0..scrollLimit - playerCount.
            if (stateValue == 5) {
              if (keyStates[3] > maxLives) {
                animFrames2[stateValue]++;
                elapsedFrames = animFrames2[stateValue];
                asteriskPressed = false;
              }
              if (keyStates[2] > maxLives) {
                animFrames2[stateValue]--;
                asteriskPressed = false;
              }
              if (keyStates[3] > maxLives || keyStates[2] > maxLives) {
                scrollOffset = 0;
              }

              if (keyStates[0] > maxLives && scrollOffset > 0) {
                scrollOffset--;
              }
              if (keyStates[1] > maxLives && scrollOffset + GameConstants.playerCount < scrollLimit) {
                scrollOffset++;
              }
            }
            // Menu 6 moves only when it has at least one visible entry.
            if (stateValue == 6 && enabledFlags[6] > 0) {
              if (keyStates[3] > maxLives) {
                animFrames2[6]++;
              }
              if (keyStates[2] > maxLives) {
                animFrames2[6]--;
              }
            }
            // This branch handles normal navigation and confirmation. Pressing key 6 or 13 takes
            // the back branch instead.
            if (keyStates[6] <= maxLives && keyStates[13] <= maxLives) {
              if (stateValue == 9) {
                elapsedTime2 = animFrames2[9];
                if (keyStates[3] > maxLives) {
                  animFrames2[9]++;
                }
                if (keyStates[2] > maxLives) {
                  animFrames2[9]--;
                }
                if (animFrames2[9] < 0) {
                  animFrames2[9] = (byte) (enabledFlags[9] - 1);
                }
                if (animFrames2[9] > enabledFlags[9] - 1) {
                  animFrames2[9] = 0;
                }
                // move the map cursor a quarter of the way to the selected stage
                int pairIndex = animFrames2[9] << 1;
                cursorOffsetX = GameConstants.levelMapPoints[animFrames2[2]][pairIndex];
                cursorOffsetY = GameConstants.levelMapPoints[animFrames2[2]][pairIndex + 1];
                int stepX;
                // Each frame the cursor covers a quarter of the remaining distance, at least one
                // pixel. From 10 toward 50 it goes 20, 27, 32, 36, and once fewer than 4 pixels
                // remain it moves by 1.
                if ((stepX = (cursorOffsetX - cursorX) / 4) == 0 && cursorOffsetX > cursorX) {
                  stepX = 1;
                }
                if (stepX == 0 && cursorOffsetX < cursorX) {
                  stepX = -1;
                }
                cursorX += stepX;
                int stepY;
                if ((stepY = (cursorOffsetY - cursorY) / 4) == 0 && cursorOffsetY > cursorY) {
                  stepY = 1;
                }
                if (stepY == 0 && cursorOffsetY < cursorY) {
                  stepY = -1;
                }
                cursorY += stepY;
              }
              if (stateValue == 17) {
                stateValue = 0;
              }
              // a secret key sequence on the main menu unlocks everything
              if (stateValue == 0 && keyStates[10] > maxLives) {
                // A press of the expected key from levelTypes advances selectedIndex, and any
                // other press resets it; asteriskPressed jumps to position 8. Completing the
                // sequence sets every mode's progress to 49, the score to 1023 and allUnlocked to
                // true.
                if (keyStates[levelTypes[selectedIndex]] > maxLives) {
                  selectedIndex++;
                } else {
                  selectedIndex = 0;
                }
                if (asteriskPressed) {
                  selectedIndex = 8;
                  asteriskPressed = false;
                }
                if (selectedIndex == levelTypes.length) {
                  selectedIndex = 0;
                  for (int mode = 0; mode < savedProgress.length; mode++) {
                    savedProgress[mode] = 49;
                  }
                  savedScore = 1023;
                  initUnlocks(0);
                  music.playTrack(0);
                  recordStoreEnabled = false;
                  allUnlocked = true;
                }
              }
              if (stateValue == 4) {
                exitRequested = true;
              }
              // Menu 10 animates falling particles. Each moves down by its speed, and past 3 *
              // tileHeight + halfLength it returns to the top with a new x of width / 4 plus a
              // random offset and a speed of 1 to 3.
              if (stateValue == 10) {
                for (int flake = 0; flake < GameConstants.cellCount; flake++) {
                  GameConstants.colBuffer[flake] += GameConstants.scratchBuffer[flake];
                  if (GameConstants.colBuffer[flake] > 3 * GameConstants.tileHeight + halfLength) {
                    GameConstants.rowBuffer[flake] = width / 4 + randomBelow(threshold);
                    GameConstants.colBuffer[flake] = 3 * GameConstants.tileHeight;
                    GameConstants.scratchBuffer[flake] = 1 + randomBelow(3);
                  }
                }
              }
              // Selections wrap: past the last visible entry back to 0, and below 0 to the last.
              if (animFrames2[stateValue] >= enabledFlags[stateValue]) {
                animFrames2[stateValue] = 0;
              }
              if (animFrames2[stateValue] < 0) {
                animFrames2[stateValue] = (byte) (enabledFlags[stateValue] - 1);
              }
              // find the array slot of the selected visible entry
              int visible = -1;
              int slot;
              // Maps the visible selection to its array slot by counting entries other than -1.
              // For actions {-1, 6, -1, 10} and selection 1 the loop ends with slot 4, so item is
              // 3.
              for (slot = 0; slot < menuActions[stateValue].length && visible != animFrames2[stateValue]; slot++) {
                if (menuActions[stateValue][slot] != -1) {
                  visible++;
                }
              }

              int item = slot - 1;
              menuIndex = (byte) item;
              // Changing the selection in menu 6 loads the image for that entry, numbered 10 plus
              // its slot.
              if (stateValue == 6 && enabledFlags[6] > 0 && (keyStates[3] > maxLives || keyStates[2] > maxLives)) {
                loadImages((byte) -3, 10 + menuIndex);
              }
              // Keys 5 or 4 confirm. Menus 0, 1 and 4 switch on the action code of the selected
              // item; the others use the selection or the menu number.
              if (keyStates[5] > maxLives || keyStates[4] > maxLives) {
                switch (stateValue) {
                  case 0:
                    switch (menuActions[0][item]) {
                      case 5:
                        music.stopTrack();
                        // Continuing splits stored progress into world and stage, so 24 gives
                        // world 2, stage 4, and opens the stage map (menu 9).
                        animFrames2[2] = (byte) (savedProgress[modeFlag] / 10);
                        animFrames2[9] = (byte) (savedProgress[modeFlag] % 10);
                        animFrames2[7] = modeFlag;
                        loadImages((byte) -7, 0);
                        stateValue = 9;
                        music.playTrack(1);
                        break;
                      // A new game with no progress goes straight to menu 18; otherwise it goes to
                      // menu 19, which can reset progress.
                      case 6:
                        if (savedProgress[0] < 1) {
                          stateValue = 18;
                          break;
                        }
                        stateValue = 19;
                        break;
                      case 10:
                        stateValue = 1;
                        break;
                      case 11:
                        animFrames2[5] = 0;
                        menuIndex = 0;
                        scrollOffset = 0;
                        stateValue = 5;
                        break;
                      case 12: {
                        stateValue = 6;
                        int first;
                        for (first = 0; first < menuActions[6].length && menuActions[6][first] == -1; first++) {
                        }
                        animFrames2[6] = 0;
                        menuIndex = (byte) first;
                        if (first < menuActions[6].length) {
                          loadImages((byte) -3, first + 10);
                        }
                        break;
                      }
                      case 13:
                        stateValue = 8;
                        break;
                      case 16:
                        stateValue = 15;
                        break;
                      case 119:
                      case 120:
                        stateValue = 20;
                        break;
                      case 121:
                        // Demo builds read the remaining play count from record store 1 as decimal
                        // text, falling back to playLimitValue. If a play limit is set and no
                        // plays remain, menu 22 is shown instead of menu 21.
                        if (demoEnabled) {
                          int spare = 0;
                          byte[] stored;
                          int playsLeft;
                          if ((stored = readRecordStore(1)) != null) {
                            new String(stored);
                            playsLeft = Integer.parseInt(new String(stored));
                          } else {
                            playsLeft = playLimitValue;
                          }
                          if (demoPlayLimit > 0 && playsLeft == 0) {
                            stateValue = 22;
                            break;
                          }
                          stateValue = 21;
                          loadAppProperties();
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
                        stateValue = 15;
                        break;
                      default:
                        break;
                    }
                    break;

                  case 2: {
                    // Opening a world preselects its furthest reached stage: progress 24 in world
                    // 2 gives 4, clamped to 0..9. Cursor and target are set together, so the
                    // cursor starts on the point without easing.
                    animFrames2[9] = (byte) (savedProgress[modeFlag] - animFrames2[2] * 10);
                    if (animFrames2[9] < 0) {
                      animFrames2[9] = 0;
                    }
                    if (animFrames2[9] > 9) {
                      animFrames2[9] = 9;
                    }
                    int pairIndex2 = animFrames2[9] << 1;
                    cursorOffsetX = GameConstants.levelMapPoints[levelIndex][pairIndex2];
                    cursorOffsetY = GameConstants.levelMapPoints[levelIndex][pairIndex2 + 1];
                    cursorX = GameConstants.levelMapPoints[levelIndex][pairIndex2];
                    cursorY = GameConstants.levelMapPoints[levelIndex][pairIndex2 + 1];
                    loadImages((byte) -7, 0);
                    stateValue = 9;
                    break;
                  }

                  case 4:
                    switch (menuActions[4][item]) {
                      case 16:
                        stateValue = 15;
                        break;
                      // On resume, music restarts only when no ending animation is running.
                      case 87:
                        exitRequested = false;
                        setScreenState(-1, 0);
                        if (aimMode == 0) {
                          if (modeFlag == 1) {
                            music.playTrack(9);
                          } else {
                            music.playTrack(2 + levelIndex);
                          }
                        }
                        break;
                      case 88:
                        animFrames2[5] = 0;
                        menuIndex = 0;
                        scrollOffset = 0;
                        setScreenState(-2, 5);
                        break;
                      case 89:
                        stateValue = 16;
                        break;
                      case 90:
                        setScreenState(-2, 14);
                        break;
                      case 91:
                        setScreenState(-2, 1);
                        break;
                      case 92:
                        stateValue = 8;
                        break;
                      default:
                        break;
                    }
                    break;

                  case 7: {
                    // A stage starts only if the chosen mode's progress has reached world * 10 +
                    // stage. World 2 stage 3 needs at least 23.
                    int chosen = animFrames2[9] + animFrames2[2] * 10;
                    if (savedProgress[animFrames2[7]] >= chosen) {
                      modeFlag = animFrames2[7];
                      setScreenState(-5, 0);
                    }
                    break;
                  }

                  case 8:
                    switch (animFrames2[8]) {
                      case 0:
                        exitApp();
                        break;
                      case 1:
                        // Answer 1 returns to the pause menu while a level is in progress,
                        // otherwise to the main menu.
                        if (exitRequested) {
                          stateValue = 4;
                          break;
                        }
                        setScreenState(-2, 0);
                        break;
                      default:
                        break;
                    }
                    break;

                  case 9:
                    stateValue = 7;
                    break;

                  case 10:
                    exitRequested = false;
                    // Moves to the next stage. Demos stop after demoGameLimit stages, and stage 10
                    // ends a world: menu 13 follows worlds 0 to 3 and menu 12 follows world 4.
                    frameTick++;
                    if (demoEnabled && demoGameLimit > 0 && frameTick >= demoGameLimit) {
                      music.stopTrack();
                      frameTick = 0;
                      savedProgress[0] = 0;
                      loadImages((byte) -3, 0);
                      setScreenState(-2, 22);
                      break;
                    }
                    if (frameTick == 10 && levelIndex < 4) {
                      setScreenState(-2, 13);
                      break;
                    }
                    if (frameTick == 10 && levelIndex == 4) {
                      setScreenState(-2, 12);
                      break;
                    }
                    animFrames2[9] = frameTick;
                    setScreenState(-5, 0);
                    break;

                  case 11:
                    exitRequested = false;
                    switch (animFrames2[11]) {
                      case 0:
                        if (demoEnabled) {
                          loadImages((byte) -3, 0);
                          stateValue = 22;
                          break;
                        }
                        setScreenState(-5, 0);
                        break;
                      case 1:
                        loadImages((byte) -3, 0);
                        music.loadTrack(-1);
                        music.playTrack(0);
                        setScreenState(-2, 0);
                        break;
                      default:
                        break;
                    }
                    break;

                  case 12:
                    animFrames2[9] = 0;
                    animFrames2[2] = 0;
                    // The order matters: mode 1 becomes 2 before mode 0 becomes 1, so one
                    // completion advances the mode by exactly one.
                    if (modeFlag == 1) {
                      modeFlag = 2;
                    }
                    if (modeFlag == 0) {
                      modeFlag = 1;
                    }
                    loadImages((byte) -3, 0);
                    setScreenState(-2, 0);
                    music.loadTrack(-1);
                    music.playTrack(0);
                    break;

                  case 13:
                    animFrames2[9] = 0;
                    // Moves to the next world, never past 4, and reopens the world map at its
                    // first stage.
                    if (animFrames2[2] < 4) {
                      animFrames2[2]++;
                    }
                    loadImages((byte) -6, 0);
                    setScreenState(-2, 2);
                    music.loadTrack(-1);
                    music.playTrack(1);
                    break;

                  case 14:
                    switch (animFrames2[14]) {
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
                    retryCount++;
                    // Selection 0 turns music on and 1 turns it off; music.musicEnabled stores the
                    // choice.
                    if (animFrames2[15] == 0) {
                      music.musicEnabled = 1;
                      if (!exitRequested) {
                        if (!runningFlag) {
                          music.playTrack(0);
                        }
                      } else {
                        music.playTrack(10);
                      }
                    } else {
                      music.musicEnabled = 0;
                      music.stopTrack();
                    }
                    // retryCount counts passes through sound set-up. The first leads into the
                    // splash sequence; later ones return to the main menu, or to the pause menu
                    // while a level is in progress.
                    if (retryCount < 2) {
                      loadImages((byte) -1, 0);
                      setScreenState(-3, 0);
                      frameCount = 0;
                      music.playTrack(10);
                    } else if (!exitRequested) {
                      stateValue = 0;
                    } else {
                      stateValue = 4;
                    }
                    runningFlag = false;
                    break;

                  case 16:
                    switch (animFrames2[16]) {
                      case 0:
                        exitRequested = false;
                        loadImages((byte) -3, 0);
                        if (demoEnabled) {
                          setScreenState(-2, 22);
                          break;
                        }
                        setScreenState(-2, 0);
                        music.loadTrack(-1);
                        music.playTrack(0);
                        break;
                      case 1:
                        // Declining to quit returns to the win menu (10) if the level was won and
                        // its ending has finished, otherwise to the pause menu.
                        if (aimMode == 1 && ammo == 0) {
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
                    stateValue = 0;
                    break;

                  case 18:
                    // The first confirmation only sets the selection to 1. Confirming again starts
                    // a new game at world 0, stage 0 on the world map.
                    if (animFrames2[18] == 0) {
                      animFrames2[18] = 1;
                      break;
                    }
                    music.stopTrack();
                    animFrames2[2] = 0;
                    animFrames2[9] = 0;
                    animFrames2[18] = 0;
                    loadImages((byte) -6, 0);
                    stateValue = 2;
                    music.playTrack(1);
                    break;

                  case 19:
                    if (animFrames2[19] == 0) {
                      // Confirming a reset leaves only mode 0 open, marking modes 1 and 2 locked
                      // with -1. After the unlock sequence it fills every mode instead. The score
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
                      savedScore = 0;
                      initUnlocks(0);
                      stateValue = 18;
                      break;
                    }
                    stateValue = 0;
                    break;

                  case 20: {
                    setScreenState(-4, 0);
                    music.stopTrack();
                    writeRecordStores(1, String.valueOf(playLimitValue).getBytes());
                    flagReady = false;
                    // Before leaving, the remaining play count is written and the loop flag
                    // cleared. When the link check passes, the chosen URL is opened with
                    // platformRequest, with a wait of scrollY ms (200 ms when negative) before and
                    // after. The app is destroyed in every case.
                    if (demoUrl != "" || upsellUrl != "") {
                      String target = demoUrl == "" ? upsellUrl : demoUrl;
                      try {
                        if (scrollY >= 0) {
                          Thread.sleep(scrollY);
                        } else {
                          Thread.sleep(200L);
                        }
                        ((MIDlet) ghostbusters.midlet).platformRequest(target);
                        if (scrollY >= 0) {
                          Thread.sleep(scrollY);
                        } else {
                          Thread.sleep(200L);
                        }
                      } catch (Exception ex) {
                        ghostbusters.midlet.destroyApp(false);
                        ((MIDlet) ghostbusters.midlet).notifyDestroyed();
                      }
                    }
                    ghostbusters.midlet.destroyApp(false);
                    ((MIDlet) ghostbusters.midlet).notifyDestroyed();
                    break;
                  }

                  case 21:
                    setScreenState(-2, 18);
                    break;

                  case 22:
                    setScreenState(-2, 20);
                    // screenId 22 records that menu 20 was reached from the demo end screen, so
                    // backing out of it quits the app.
                    screenId = 22;
                    if (playLimitValue < demoPlayLimit) {
                      debugFlag = false;
                    }
                    break;

                  default:
                    break;
                }
              }
            } else {
              // back key
              switch (stateValue) {
                // Back from menus 1 and 5 returns to the pause menu during a level, otherwise to
                // the main menu.
                case 1:
                case 5:
                  if (exitRequested) {
                    stateValue = 4;
                  } else {
                    stateValue = 0;
                  }
                  menuLocked = false;
                  break;
                case 2:
                  music.stopTrack();
                  music.loadTrack(-1);
                  music.playTrack(0);
                  loadImages((byte) -3, 0);
                  stateValue = 0;
                  break;
                case 6:
                  stateValue = 0;
                  break;
                case 7:
                  stateValue = 9;
                  break;
                case 9:
                  loadImages((byte) -6, 0);
                  stateValue = 2;
                  break;
                case 10:
                  stateValue = 16;
                  break;
                case 20:
                  if (screenId == 22) {
                    setScreenState(-4, 0);
                    music.stopTrack();
                    writeRecordStores(1, String.valueOf(playLimitValue).getBytes());
                    flagReady = false;
                    ghostbusters.midlet.destroyApp(false);
                    ((MIDlet) ghostbusters.midlet).notifyDestroyed();
                  } else {
                    exitRequested = false;
                    loadImages((byte) -3, 0);
                    setScreenState(-2, 0);
                    music.loadTrack(-1);
                    music.playTrack(0);
                  }
                  screenId = -1;
                  debugFlag = false;
                  break;
                case 21:
                case 22:
                case 23:
                  stateValue = 0;
                  music.loadTrack(-1);
                  music.playTrack(0);
                  debugFlag = false;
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
                addHitRegion(threshold - (loadingImage.getWidth() >> 2), height - (buttonHeight << 1),
                    (loadingImage.getWidth() >> 1) + 4, (loadingImage.getWidth() >> 1) + 4, KeyCodes.codes[6]);
                break;
              case -4:
              case -3:
              case -1:
                hitRegions.removeAllElements();
                break;
              case -2:
                if (prevState != stateValue) {
                  buildButtons();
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
              // timeBudget of -1 means timing has not started yet. A gap of 3000 ms or more
              // between frames is not counted toward the demo allowance.
              if (timeBudget != -1L) {
                long delta = System.currentTimeMillis() - timeBudget;
                timeBudget = System.currentTimeMillis();
                // With demoTimeLimit 60, the game ends once the counted gaps add up to 60000 ms,
                // and both counters restart at 0.
                if (delta < 3000L && (lastTickTime += delta) >= demoTimeLimit * 1000L) {
                  music.stopTrack();
                  loadImages((byte) -3, 0);
                  setScreenState(-2, 22);
                  timeBudget = 0L;
                  lastTickTime = 0L;
                }
              } else {
                timeBudget = System.currentTimeMillis();
              }
            }
            // One play is charged per game. debugFlag stays true until a menu clears it, so the
            // count is written to record store 1 only once.
            if (demoEnabled && demoPlayLimit > 0 && !debugFlag) {
              playLimitValue--;
              writeRecordStores(1, String.valueOf(playLimitValue).getBytes());
              debugFlag = true;
            }
            // savedLives lets the end of the frame detect a life lost this frame and restart the
            // damage cooldown.
            int savedLives = lives;
            pathLength = 0;
            if (cooldown > 0) {
              cooldown--;
            }
            // actionPressed forces a win and cancelPressed forces a loss.
            if (actionPressed) {
              aimMode = 1;
              actionPressed = false;
            }
            if (cancelPressed) {
              aimMode = -1;
              actionPressed = false;
            }
            if (aimMode != 0) {
              // level finished (1) or lost (-1): play the ending animation
              byte[] pulse = {
                  9, 29, 29, 29, 9
              };
              // The beam stays off throughout the ending.
              rowStart = 0;
              // First ending frame after a loss: the losing track plays and each velocity snaps to
              // 128, -128 or 0 around a dead zone of 16. The losing animation (moveState 2)
              // starts.
              if (ammo == 30 && aimMode == -1) {
                music.playTrack(8);
                if (cellY > 16) {
                  cellY = 128;
                } else if (cellY < -16) {
                  cellY = -128;
                } else {
                  cellY = 0;
                }
                if (cellIndex > 16) {
                  cellIndex = 128;
                } else if (cellIndex < -16) {
                  cellIndex = -128;
                } else {
                  cellIndex = 0;
                }
                moveState = 2;
                endX = 0;
                ammo--;
              } else if (ammo == 30 && aimMode == 1) {
                music.playTrack(7);
                findSpawnTile();
                moveState = 1;
                endX = 0;
                ammo--;
              } else if (ammo != 0) {
                // While losing, the ball drifts with its snapped velocity and loops animation 2.
                // The y step is subtracted, so a positive cellIndex moves it up.
                if (aimMode == -1) {
                  moveState = 2;
                  endX = (endX + 1) % GameConstants.hitBoxes[currentWorld][2];
                  gridHeight += cellY;
                  cellX -= cellIndex;
                }
                // While winning, the ball is pulled toward clipX and clipY by one pixel (256
                // units) per frame until it is within a pixel.
                if (aimMode == 1) {
                  if (gridHeight > clipX + 256) {
                    gridHeight -= 256;
                  }
                  if (gridHeight < clipX - 256) {
                    gridHeight += 256;
                  }
                  if (cellX > clipY + 256) {
                    cellX -= 256;
                  }
                  if (cellX < clipY - 256) {
                    cellX += 256;
                  }
                  moveState = 1;
                  endX = (endX + 1) % GameConstants.hitBoxes[currentWorld][1];
                }
                ammo--;
              } else {
                if (aimMode == 1) {
                  // On a win, the particles for menu 10 get new random positions and speeds.
                  for (int flake = 0; flake < GameConstants.cellCount; flake++) {
                    GameConstants.rowBuffer[flake] = width / 4 + randomBelow(threshold);
                    GameConstants.colBuffer[flake] = 3 * GameConstants.tileHeight + randomBelow(halfLength);
                    GameConstants.scratchBuffer[flake] = 1 + randomBelow(3);
                  }

                  heroFrame = (byte) (73 + randomBelow(4));
                  // Progress becomes the index after the finished stage unless it is already
                  // higher, so world 2 stage 3 stores 24. Going past the last index, 49, clamps it
                  // to 49 and opens the next mode by raising its progress from -1 to 0.
                  if (frameTick + levelIndex * 10 + 1 >= savedProgress[modeFlag]) {
                    savedProgress[modeFlag] = (byte) (frameTick + levelIndex * 10 + 1);
                  }
                  if (savedProgress[modeFlag] > 49) {
                    savedProgress[modeFlag] = 49;
                    if (modeFlag != 2) {
                      savedProgress[modeFlag + 1] = (byte) Math.max(0, savedProgress[modeFlag + 1]);
                    }
                  }
                  if (doorDirection > 0) {
                    initUnlocks(doorDirection);
                  }
                  if (!demoEnabled) {
                    saveGameRecord();
                  }
                  exitRequested = true;
                  stateValue = 10;
                }
                if (aimMode == -1) {
                  exitRequested = true;
                  stateValue = 11;
                }
                // Either result loads the result menu images and switches straight to the menu
                // screen.
                loadImages((byte) -4, 0);
                screenState = -2;
                buildButtons();
              }
              updateSprites();
            } else {
              // Holding key 4 past holdThreshold turns the beam on (rowStart 1). In mode 2 it is
              // refused once bonusPoints exceeds maxEnergy.
              if (keyStates[4] > holdThreshold) {
                rowStart = 1;
              } else {
                rowStart = 0;
              }
              if (modeFlag == 2 && bonusPoints > maxEnergy) {
                rowStart = 0;
              }
              // itemIndex -1 is the phase before play. steerToward is called with anchorX and
              // anchorY each frame, and play begins when it returns 1 or key 4 is pressed.
              if (itemIndex == -1) {
                int steer = steerToward(anchorX, anchorY);
                updateSprites();
                if (keyStates[4] > maxLives || steer == 1) {
                  rowStart = 0;
                  itemIndex = 1;
                  lastX = 0;
                  lastY = 0;
                }
              } else {
                if (animTimer > 0) {
                  animTimer--;
                }
                // Play is frozen while animState 57 still has time. When it runs out, the next
                // animState is chosen (63 for the first stage of mode 0, 69 when doorDirection is
                // not negative, else 1) and held for 30 frames.
                if (animState != 57 || animTimer <= 0) {
                  if (animState == 57 && animTimer == 0) {
                    if (frameTick == 0 && levelIndex == 0 && modeFlag == 0) {
                      animState = 63;
                    } else if (doorDirection >= 0) {
                      animState = 69;
                    } else {
                      animState = 1;
                    }
                    animTimer = 30;
                  }
                  updateSprites();
                  // Running out of lives loses the level.
                  if (lives < 1) {
                    aimMode = -1;
                  }
                  // rowEnd and colStart become the ball's tile column and row, and cellPxX and
                  // cellPxY that tile's origin in fixed point. With x = 21504 the column is 21504
                  // / 24 >> 8 = 3.
                  rowEnd = gridHeight / tileSize >> 8;
                  colStart = cellX / tileSize >> 8;
                  cellPxX = rowEnd * tileSize << 8;
                  cellPxY = colStart * tileSize << 8;
                  // collect the shape and hazard kind of the 3x3 tiles around the player
                  int neighbor = 0;
                  for (int dy = -1; dy < 2; dy++) {
                    for (int dx = -1; dx < 2; dx++) {
                      byte cell;
                      // A negative code always collides as shape type 12, the four-edge shape;
                      // other codes go through tileTypes.
                      if ((cell = mapCodes[(dy + colStart) * mapWidth + dx + rowEnd]) < 0) {
                        neighborA[neighbor] = 12;
                      } else {
                        neighborA[neighbor] = tileTypes[cell];
                      }
                      if (cell > 31 && cell < 40) {
                        neighborB[neighbor] = -1;
                      } else if (cell == 47) {
                        neighborB[neighbor] = 1;
                      } else {
                        neighborB[neighbor] = 0;
                      }
                      neighbor++;
                    }
                  }

                  // The beam scan is centred one row below the ball's tile, and colStart is
                  // restored right after it.
                  colStart++;
                  if (rowStart == 1) {
                    // tiles with negative codes within range of the beam push the player
                    for (int dy = -borderWidth; dy < borderWidth + 1; dy++) {
                      for (int dx = -borderWidth; dx < borderWidth + 1; dx++) {
                        // Only cells inside the map within a Manhattan distance of borderWidth
                        // count. A cell 3 right and 1 up qualifies with 3 + 1 = 4.
                        if (rowEnd + dx > -1 && rowEnd + dx < mapWidth
                            && colStart + dy > -1 && colStart + dy < mapHeight
                            && Math.abs(dx) + Math.abs(dy) <= borderWidth
                            && mapCodes[mapWidth * (colStart + dy) + rowEnd + dx] < 0) {
                          pathX[pathLength] = rowEnd + dx;
                          pathY[pathLength] = colStart + dy;
                          pathLength++;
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
                          mapOverlay[mapWidth * (colStart + dy - 1) + rowEnd + -negDx] = (short) direction;
                          byte cellType = mapCodes[mapWidth * (colStart + dy) + rowEnd + dx];
                          // The four codes in each case differ by 8. Each group adds a fixed
                          // change to the x velocity (cellY) and the y velocity (cellIndex), some
                          // depending on which side of the ball the cell lies.
                          switch (cellType) {
                            case -128:
                            case -120:
                            case -112:
                            case -104:
                              cellY += 32 * speedFactor;
                              if (dy > 0) {
                                cellIndex += 12 * speedFactor;
                              }
                              if (dy < 0) {
                                cellIndex -= 24 * speedFactor;
                              }
                              break;
                            case -127:
                            case -119:
                            case -111:
                            case -103:
                              cellY -= 32 * speedFactor;
                              if (dy > 0) {
                                cellIndex += 12 * speedFactor;
                              }
                              if (dy < 0) {
                                cellIndex -= 24 * speedFactor;
                              }
                              break;
                            case -126:
                            case -118:
                            case -110:
                            case -102:
                              cellIndex -= 44 * speedFactor;
                              if (dx < 0) {
                                cellY -= 16 * speedFactor;
                              }
                              if (dx > 0) {
                                cellY += 16 * speedFactor;
                              }
                              break;
                            case -125:
                            case -117:
                            case -109:
                            case -101:
                              cellIndex += 20 * speedFactor;
                              if (dx < 0) {
                                cellY -= 16 * speedFactor;
                              }
                              if (dx > 0) {
                                cellY += 16 * speedFactor;
                              }
                              break;
                            case -124:
                            case -116:
                            case -108:
                            case -100:
                              cellY -= 24 * speedFactor;
                              cellIndex -= 32 * speedFactor;
                              break;
                            case -123:
                            case -115:
                            case -107:
                            case -99:
                              cellY -= 24 * speedFactor;
                              cellIndex += 16 * speedFactor;
                              break;
                            case -122:
                            case -114:
                            case -106:
                            case -98:
                              cellY += 24 * speedFactor;
                              cellIndex += 16 * speedFactor;
                              break;
                            case -121:
                            case -113:
                            case -105:
                            case -97:
                              cellY += 24 * speedFactor;
                              cellIndex -= 32 * speedFactor;
                              break;
                            default:
                              break;
                          }
                          // Each pushing cell uses one point of mode 2's energy every frame.
                          bonusPoints++;
                        }
                      }
                    }
                  }
                  colStart--;
                  // move in four substeps, resolving collisions against the tile edges each time
                  int substep = 0;
                  while (true) {
                    // After four substeps, gravity is applied once and the spin is added to angle,
                    // wrapped into 0..255. An angle of -10 becomes 502, then 502 % 256 = 246.
                    if (substep >= 4) {
                      cellIndex += gravityStep;
                      angle += cellFlags >> 4;
                      if (angle < 0) {
                        angle += 512;
                      }
                      angle %= 256;
                      break;
                    }
                    // Each velocity component is capped at a fifth of the ball radius, so a single
                    // substep never carries the ball far past an edge it touches.
                    if (cellY > halfCellWidth / 5) {
                      cellY = halfCellWidth / 5;
                    }
                    if (cellY < -halfCellWidth / 5) {
                      cellY = -halfCellWidth / 5;
                    }
                    if (cellIndex > halfCellWidth / 5) {
                      cellIndex = halfCellWidth / 5;
                    }
                    if (cellIndex < -halfCellWidth / 5) {
                      cellIndex = -halfCellWidth / 5;
                    }
                    // Reset for each substep. minDistSq starts at 16777216, so any recorded
                    // contact closer than that becomes bestHit.
                    minDistSq = 16777216;
                    bestHit = -1;
                    hitCount = 0;
                    for (int cell = 0; cell < 9; cell++) {
                      byte neighborType = neighborA[cell];
                      // For each edge of a neighbour's shape, sinTable gives its unit direction
                      // (edgeBx, edgeBy, scaled by 256) and gravityTable gives its two end points
                      // relative to the tile origin.
                      for (int seg = 0; seg < shapeCounts[neighborType]; seg++) {
                        edgeAx = sinTable[shapeOffsets[neighborType] + (seg << 2)];
                        edgeAy = sinTable[shapeOffsets[neighborType] + (seg << 2) + 1];
                        edgeBx = sinTable[shapeOffsets[neighborType] + (seg << 2) + 2];
                        edgeBy = sinTable[shapeOffsets[neighborType] + (seg << 2) + 3];
                        cornerAx = cellPxX + cellOffsetsX[cell];
                        cornerAy = cellPxY + cellOffsetsY[cell];
                        cornerBx = cellPxX + cellOffsetsX[cell];
                        cornerBy = cellPxY + cellOffsetsY[cell];
                        cornerAx += gravityTable[shapeOffsets[neighborType] + (seg << 2)];
                        cornerAy += gravityTable[shapeOffsets[neighborType] + (seg << 2) + 1];
                        cornerBx += gravityTable[shapeOffsets[neighborType] + (seg << 2) + 2];
                        cornerBy += gravityTable[shapeOffsets[neighborType] + (seg << 2) + 3];
                        relX = gridHeight - cornerAx;
                        relY = cellX - cornerAy;
                        edgeDx = cornerBx - cornerAx;
                        edgeDy = cornerBy - cornerAy;
                        // The ball centre is projected onto the edge, clamped to 0..edgeLength,
                        // and turned back into the closest point on the segment. For an edge with
                        // direction (256, 0) and a centre 1000 units past its start, the closest
                        // point lies 1000 units along it.
                        edgeLength = frameDelays[(shapeOffsets[neighborType] + (seg << 2)) / 4];
                        projection = edgeBx * relX + edgeBy * relY >> 8;
                        if (projection < 0) {
                          projection = 0;
                        }
                        if (projection > edgeLength) {
                          projection = edgeLength;
                        }
                        hitPointX = cornerAx + edgeDx * projection / edgeLength;
                        hitPointY = cornerAy + edgeDy * projection / edgeLength;
                        diffX = gridHeight - hitPointX;
                        diffY = cellX - hitPointY;
                        distSq = diffX * diffX + diffY * diffY;
                        // Contact means the closest point is nearer than the radius. Hazards and
                        // the exit tile act only while no ending runs, and damage also waits for
                        // cooldown to reach 0.
                        if (distSq < cellAreaSquared) {
                          if (neighborB[cell] != 0 && aimMode == 0) {
                            if (neighborB[cell] == -1 && cooldown == 0) {
                              lives--;
                              cooldown = 25;
                            }
                            if (lives == 0) {
                              aimMode = -1;
                            }
                            if (neighborB[cell] == 1) {
                              aimMode = 1;
                            }
                          }
                          int hitDistSq = distSq;
                          int spare = 0;
                          // Only the first three contacts are kept. The normal points from the
                          // edge to the centre, divided by isqrt of the squared distance and
                          // scaled by 256, and the nearest contact becomes bestHit.
                          if (hitCount < 3) {
                            int edgeStart = shapeOffsets[neighborType] + seg * 4;
                            matrix[hitCount][0] = edgeStart;
                            matrix[hitCount][1] = (diffX << 8) / isqrt(distSq);
                            matrix[hitCount][2] = (diffY << 8) / isqrt(distSq);
                            matrix[hitCount][3] = hitDistSq;
                            matrix[hitCount][4] = hitPointX;
                            matrix[hitCount][5] = hitPointY;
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
                      dotVelocity = matrix[bestHit][1] * cellY + matrix[bestHit][2] * cellIndex;
                      // The centre is placed one radius out along the normal from the closest
                      // point, removing the overlap.
                      gridHeight = matrix[bestHit][4] + (halfCellWidth * matrix[bestHit][1] >> 8);
                      cellX = matrix[bestHit][5] + (halfCellWidth * matrix[bestHit][2] >> 8);
                      // Only velocity into the edge, with a dot product of 0 or less, is
                      // reflected; subtracting 1.5 times its normal part reverses it at half
                      // speed. Falling at cellIndex 512 onto a floor with normal (0, -256) gives
                      // dot = -131072 and bounceY = -256 * -131072 >> 16 = 512, so cellIndex
                      // becomes 512 - 768 = -256.
                      if (dotVelocity <= 0) {
                        // bounce off the nearest edge and set the spin from the tangential speed
                        int bounceX = matrix[bestHit][1] * dotVelocity >> 8 >> 8;
                        int bounceY = matrix[bestHit][2] * dotVelocity >> 8 >> 8;
                        cellY -= bounceX * 3 / 2;
                        cellIndex -= bounceY * 3 / 2;
                        // The spin is limited to ±256, and angle grows by spin >> 4 per frame.
                        int tangentX = sinTable[matrix[bestHit][0] + 2];
                        int tangentY = sinTable[matrix[bestHit][0] + 3];
                        cellFlags = cellY * tangentX + cellIndex * tangentY >> 8;
                        if (cellFlags > 256) {
                          cellFlags = 256;
                        }
                        if (cellFlags < -256) {
                          cellFlags = -256;
                        }
                      }
                    }
                    // A win or loss found in this substep stops movement at once, keeping the
                    // position just corrected.
                    if (aimMode != 0) {
                      break;
                    }
                    // Position advances by the capped velocity and the tile indices refresh. The
                    // 3x3 neighbourhood stays the one collected before the loop.
                    gridHeight += cellY;
                    cellX += cellIndex;
                    rowEnd = (gridHeight >> 8) / tileSize;
                    colStart = (cellX >> 8) / tileSize;
                    substep++;
                  }

                  // advance the tile overlay animations around the view
                  for (int dy = -halfViewRows; dy < halfViewRows; dy++) {
                    for (int dx = -halfViewCols; dx < halfViewCols; dx++) {
                      if (rowEnd + dx > -1 && rowEnd + dx < mapWidth
                          && colStart + dy > -1 && colStart + dy < mapHeight) {
                        int idx = mapWidth * (colStart + dy) + rowEnd + dx;
                        // Overlay entries advance unless they are beam direction marks (below 16)
                        // within nearRange while the beam is on; those stay frozen.
                        if (mapOverlay[idx] >= 0 && (mapOverlay[idx] >= 16
                            || Math.abs(dx) + Math.abs(dy) > nearRange || rowStart != 1)) {
                          int anim = mapOverlay[idx] / 16;
                          int frame = mapOverlay[idx] % 16;
                          if (anim == 0) {
                            anim = 1;
                          }
                          // An animation 7 entry within nearRange jumps ahead to frame 7.
                          if (anim == 7 && frame < 7 && Math.abs(dx) + Math.abs(dy) <= nearRange) {
                            frame = 7;
                          }
                          // At the last frame given by durations[anim], a random animation 1..12
                          // is drawn and adjusted by keyRange of the code below the cell.
                          // Animations 7 to 12 fall back to 1, 4 and 5 are swapped by the code
                          // below, and cells at farRange or beyond always get 7.
                          if (frame >= GameConstants.durations[anim] - 1) {
                            if ((anim = 1 + randomBelow(12)) == 5 && (keyRange(mapCodes[idx + mapWidth]) == 0
                                || keyRange(mapCodes[idx + mapWidth]) == 2)) {
                              anim = 4;
                            }
                            if (anim == 4 && keyRange(mapCodes[idx + mapWidth]) == 3) {
                              anim = 5;
                            }
                            if (anim == 7 || anim == 8 || anim == 9 || anim == 10 || anim == 11
                                || anim == 12) {
                              anim = 1;
                            }
                            if (keyRange(mapCodes[idx + mapWidth]) == 1 && (anim == 4 || anim == 5)) {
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

                  // hitBoxes[currentWorld][moveState] gives each player animation's frame count.
                  // While the beam pushes, animation 1 follows counter. Otherwise the animation
                  // steps every other frame and, when it ends, a random next one, 0 or 2, is
                  // picked.
                  int nextState = randomBelow(2) << 1;
                  if (rowStart == 1 && pathLength > 0) {
                    moveState = 1;
                    endX = counter / 2 % GameConstants.hitBoxes[currentWorld][moveState];
                  } else {
                    if (rowStart == 0 && moveState == 1) {
                      moveState = 0;
                      endX = 0;
                    }
                    if (counter % 2 == 0) {
                      endX++;
                    }
                    if (endX >= GameConstants.hitBoxes[currentWorld][moveState]) {
                      moveState = nextState;
                      endX = 0;
                    }
                  }
                  // Any life lost this frame restarts the 25-frame damage cooldown.
                  if (savedLives != lives) {
                    cooldown = 25;
                  }

                  if (counter % speedDivisor == 0) {
                    timeLeft--;
                  }
                  if (modeFlag == 1) {
                    if (timeLeft < 0) {
                      aimMode = -1;
                    }
                    // When timeLeft is exactly 7, animState 65 is shown for 20 frames.
                    if (timeLeft == 7) {
                      animTimer = 20;
                      animState = 65;
                    }
                  }
                  if (modeFlag == 2) {
                    // Mode 2 is lost only once the energy is used up and both velocity components
                    // are below 48. animState 66 is shown when 11 or 12 points remain.
                    if (bonusPoints > maxEnergy && Math.abs(cellY) < 48 && Math.abs(cellIndex) < 48) {
                      aimMode = -1;
                    }
                    if (maxEnergy - bonusPoints > 10 && maxEnergy - bonusPoints < 13) {
                      animTimer = 20;
                      animState = 66;
                    }
                  }
                } else {
                  // While the start message holds play, sprites still update but the beam stays
                  // off.
                  updateSprites();
                  rowStart = 0;
                  pathLength = 0;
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

        // When moreFlag is set and a graphics context exists, the scene is also drawn directly
        // before the regular repaint.
        if (moreFlag && currentGraphics != null) {
          currentGraphics.setClip(0, 0, super.width, super.height);
          drawScene(currentGraphics);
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
        // The paused screen is entered after a frame slower than maxValue frame delays on the main
        // menu, once idleCount exceeds 6 and pauseGame returns 1. Key 4 leaves it again.
        if (super.elapsedTime > super.frameDelay * super.maxValue && super.screenState == -2
            && super.stateValue == 0 && idleCount > 6 && pauseGame() == 1) {
          super.screenState = -8;
        }
      } catch (Exception ex) {
      }
    }
    ((MIDlet) ghostbusters.midlet).notifyDestroyed();
  }
}
