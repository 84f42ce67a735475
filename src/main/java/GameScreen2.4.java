/*
 * Paints one frame of a tile-based game and its menus onto a MIDP Graphics context, choosing the
 * screen from screenState and, inside menus, from stateValue. The play screen paints in fixed
 * layers: a scrolling backdrop with sky and ground fills, the tile map, moving objects, spawn
 * sparkles, lightning bolts, the player, a second pass of tile-anchored actors over the player,
 * then the HUD. Every world position becomes a screen position as half the screen plus world
 * coordinate minus cameraX/cameraY. The camera and tile-window fields must therefore be set to
 * agree before each paint. Sprite sheets are horizontal strips: a frame is shown by clipping to
 * one frame width and shifting the whole image left by frame times width.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the images, map, object and menu state that drawScreen reads; the Runnable loop and the
 * updating code live outside the shown method.
 */
final class GameScreen2 extends GameScreen implements Runnable {

	private TextRenderer font = new TextRenderer();
	private Image imgBack2;
	private Image imgSelectBar;
	private Image imgArrow;
	private Image imgArrow2;
	private Image imgButton;
	private Image imgLives;
	private Image imgHudCorner;
	private Image imgBox;
	private Image imgBox2;
	private Image imgStatusIcon;
	private Image imgSoftkeys;
	private Image imgBack3;
	private Image imgPicture;
	/**
	 * Image arrays and their frame widths are indexed by player type, enemy sheet or overlay
	 * number as chosen by the Config tables used in drawScreen.
	 */
	private Image[] portraitImages = new Image[5];
	private Image[] enemyImages = new Image[5];
	private Image[] overlayImages = new Image[4];
	private Image[] playerImages = new Image[5];
	private Image imgRunLeft;
	private Image imgRunRight;
	private Image imgStand;
	private Image imgCircle;
	private Image imgProgressBar;
	private Image imgSet;
	private Image imgBackdrop;
	private Image imgBar;
	private Image imgMask;
	private Image imgExplode;
	private Image imgBoulder;
	private Image imgBoulder2;
	private Image imgStar;
	private Image imgHand2;
	private Image imgHand1;
	private Image imgRepeat;
	private Image imgAnimTiles;
	private Image imgBanner3;
	private int softkeyWidth;
	private int arrowWidth;
	/**
	 * Side of one square overlay frame; overlay frames are laid side by side in each overlayImages
	 * strip.
	 */
	private byte overlaySize;
	/**
	 * Width of one frame in imgCircle, which the stun ring, spawn sparkles and appearing player
	 * use as a five-frame strip.
	 */
	private byte circleFrameWidth;
	private byte[] enemyFrameWidths = new byte[Config.enemySheetCount];
	private byte[] playerFrameWidths = new byte[Config.playerTypeCount];
	/**
	 * Both arrays are indexed by menu state number; drawScreen reads menuSelection[11],
	 * menuSelection[18] and menuItemCounts[6].
	 */
	private byte[] menuSelection = new byte[24];
	private byte[] menuItemCounts = new byte[24];
	private byte menuIndex = 0;
	/**
	 * Filled from the font's measuring pass on menu state 5 and compared with textScroll to decide
	 * whether a down arrow is shown.
	 */
	private int textLineCount;
	private int textScroll;
	private byte titleMessage;
	/**
	 * Counts paints spent on menu state 0 and is reset to zero on every other menu state.
	 */
	private byte idleTicks;
	private byte highlightAll = 0;
	private boolean plainBackground = false;
	private byte boltCount = 0;
	/**
	 * Tile coordinates of up to eight bolt sources; only the first boltCount are drawn.
	 */
	private int[] boltTileX = new int[8];
	private int[] boltTileY = new int[8];
	/**
	 * Scratch points rebuilt on every paint for each bolt; only indices 0 to 14 are used.
	 */
	private int[] boltPointX = new int[24];
	private int[] boltPointY = new int[24];
	private byte levelNumber;
	private byte theme;
	private int timeLeft;
	private int progressTotal;
	private int progressValue;
	private byte messageTimer;
	private byte messageId;
	private byte effectTimer;
	/**
	 * Selects how the player is painted: -1 grows from a small square, 1 sinks with a narrowing
	 * clip, anything else is drawn normally.
	 */
	private byte playerPhase;
	private int backdropWidth = 64;
	private int backdropHeight = 100;
	private int backdropX = 0;
	private int backdropY = 0;
	private int visibleCols;
	private int visibleRows;
	private int animation;
	private int playerType;
	private int animFrame;
	/**
	 * Row-major map cells, indexed as mapWidth * y + x; as initialised it holds 100 cells, so
	 * mapWidth * mapHeight must stay within that.
	 */
	private byte[] tiles = new byte[100];
	/**
	 * Per-cell actor codes in the same layout as tiles; a negative value means no actor, otherwise
	 * value / 16 is the kind and value % 16 the frame.
	 */
	private short[] actorTiles = new short[100];
	private int mapWidth;
	private int mapHeight;
	private int targetX;
	private int targetY;
	private int messageVisible;
	private int cameraX = 0;
	private int cameraY = 0;
	/**
	 * Pixel shift of the first visible tile, subtracted so the grid scrolls smoothly between whole
	 * tiles.
	 */
	private int scrollOffsetX;
	private int scrollOffsetY;
	private int firstTileX;
	private int firstTileY;
	private int boltActive = 0;
	private int playerTileX;
	private int playerTileY;
	private int playerX;
	private int playerY;
	private int lives = 0;
	/**
	 * The sparkle frame is derived from 25 minus this value, and while it is above zero the next
	 * life icon blinks.
	 */
	private int spawnTimer = 25;
	private int objectCount = 0;
	/**
	 * Parallel arrays for up to eight moving objects; only the first objectCount entries are read.
	 */
	private int[] objectType = new int[8];
	private int[] objectDirection = new int[8];
	private int[] objectStunned = new int[8];
	private int[] objectLength = new int[8];
	private int[] objectX = new int[8];
	private int[] objectY = new int[8];
	private int[] objectFrameWidth = new int[8];
	private int[] objectFrameCount = new int[8];
	private boolean statusIconOn;

	/**
	 * Paints the whole screen for the current state, ending early after the locked message or the
	 * play screen; only the language screen (-9) is drawn while isLocked is set.
	 */
	private void drawScreen(Graphics gc) {
		if (isLocked && screenState != -9) {
			gc.setColor(0);
			gc.fillRect(0, 0, screenWidth, screenHeight);
			halfHeight = screenHeight / 2;
			halfWidth = screenWidth / 2;
			// The text bounces: counter modulo halfHeight is folded back past the midpoint. With
			// halfHeight 80 and counter 50, i becomes 30 and the text sits at lineHeight + 60.
			int i = counter % halfHeight;
			if (i > halfHeight / 2) {
				i = halfHeight - i;
			}
			font.draw(messages[137], halfWidth, Config.lineHeight + 2 * i, screenWidth - 4, 10, 0, false, 17, gc);
			return;
		}
		switch (screenState) {
			case -1: {
				gc.setClip(0, 0, screenWidth, screenHeight);
				// Starting at -1 and running two copies past the screen width covers both edges
				// whatever backdropX is; a 176-pixel screen with 64-pixel copies draws j from -1
				// to 3.
				for (int j = -1; j < 2 + screenWidth / backdropWidth; j++) {
					gc.drawImage(imgBackdrop, backdropX + j * backdropWidth, backdropY, 20);
				}
				gc.setColor(Config.skyColors[theme]);
				// Plain fills cover sky above and ground below the backdrop strip when it does not
				// reach the screen edges.
				if (backdropY > 0) {
					gc.fillRect(0, 0, screenWidth, backdropY);
				}
				gc.setColor(Config.groundColors[theme]);
				if (backdropY + backdropHeight < screenHeight) {
					gc.fillRect(0, backdropY + backdropHeight, screenWidth, screenHeight - backdropY - backdropHeight);
				}
				if (theme == 1) {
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
				for (int row = 0; row < visibleRows; row++) {
					for (int col = 0; col < visibleCols; col++) {
						int tileX = firstTileX + col;
						int tileY = firstTileY + row;
						int x = col * Config.tileSize - scrollOffsetX;
						int y = row * Config.tileSize - scrollOffsetY;
						// Cells outside the map use 63, which is neither negative nor below 48 nor
						// a special case, so nothing is drawn there.
						int tile = 63;
						if (tileX > -1 && tileX < mapWidth && tileY > -1 && tileY < mapHeight) {
							tile = tiles[mapWidth * tileY + tileX];
						}
						// Negative byte tiles come from the third row of imgSet; tile -3 gives
						// (253 % 8) = column 5.
						if (tile < 0) {
							gc.setClip(x, y, Config.tileSize, Config.tileSize);
							gc.drawImage(imgSet, x - (tile + 256) % 8 * Config.tileSize, y - 2 * Config.tileSize, 20);
						}
						if (tile < 48) {
							gc.setClip(x, y, Config.tileSize, Config.tileSize);
							// Tiles below 48 pick column tile % 8 and row tile / 8, so tile 19 is
							// column 3, row 2.
							gc.drawImage(imgSet, x - tile % 8 * Config.tileSize, y - tile / 8 * Config.tileSize, 20);
						}
						// Tile 47 flashes its mask on even ticks when highlightAll is 1, or within
						// Manhattan distance 2 of the target during phase 1, or within 4 of the
						// player during phase 0.
						if (tile == 47 && counter % 2 == 0
								&& (highlightAll == 1 || playerPhase == 1 && Math.abs(tileX - targetX) + Math.abs(tileY - targetY) < 3
								|| playerPhase == 0 && Math.abs(tileX - playerTileX) + Math.abs(tileY - playerTileY) < 5)) {
							// While effectTimer is below 9 the clip narrows evenly from both
							// sides; effectTimer 5 insets 3 pixels each side. tile is reused for
							// the inset, and values 0 to 8 match no case in the switch below.
							if (effectTimer < 9) {
								tile = 8 - effectTimer;
								gc.setClip(x + tile, 0, Config.tileSize - (tile << 1), screenHeight);
							} else {
								gc.setClip(0, 0, screenWidth, screenHeight);
							}
							// Anchor 33 is BOTTOM|HCENTER, so the mask's bottom edge sits on the
							// tile's vertical centre.
							gc.drawImage(imgMask, x + Config.halfTile, y + Config.halfTile, 33);
						}
						switch (tile) {
							// Tiles 57, 58 and 59 each own two frames in imgAnimTiles, starting at
							// frames 0, 2 and 4, and flip every tick.
							case 57:
								gc.setClip(x, y, Config.tileSize, Config.tileSize);
								gc.drawImage(imgAnimTiles, x - Config.tileSize * (counter % 2), y, 20);
								break;

							case 58:
								gc.setClip(x, y, Config.tileSize, Config.tileSize);
								gc.drawImage(imgAnimTiles, x - 2 * Config.tileSize - Config.tileSize * (counter % 2), y, 20);
								break;

							case 59:
								gc.setClip(x, y, Config.tileSize, Config.tileSize);
								gc.drawImage(imgAnimTiles, x - 4 * Config.tileSize - Config.tileSize * (counter % 2), y, 20);
								break;

							case 82: // 'R'
							case 83: // 'S'
								gc.setClip(x, y, Config.tileSize, Config.tileSize);
								// Star tiles cycle three frames, changing every second tick.
								gc.drawImage(imgStar, x - counter / 2 % 3 * Config.tileSize, y, 20);
								break;

							case 84: // 'T'
								// Boulder tiles are drawn with the full-screen clip so the image
								// may overhang its cell.
								gc.setClip(0, 0, screenWidth, screenHeight);
								gc.drawImage(imgBoulder, x, y, 20);
								break;
						}
					}
				}
				for (int n = 0; n < objectCount; n++) {
					// Objects are skipped when farther than half the screen plus viewMargin from
					// the camera on either axis.
					if (Math.abs(objectX[n] - cameraX) < halfWidth + Config.viewMargin && Math.abs(objectY[n] - cameraY) < halfHeight + Config.viewMargin) {
						int x = halfWidth + objectX[n] - cameraX;
						int y = halfHeight + objectY[n] - cameraY;
						switch (objectType[n]) {
							case 64: // '@'
							case 65: { // 'A'
								// The sign of objectDirection picks the left or right running
								// strip, and zero the standing image; anchor 36 (BOTTOM|LEFT)
								// rests the feet half a tile below the object's centre.
								gc.setClip(x - objectFrameWidth[n] / 2, 0, objectFrameWidth[n], screenHeight);
								int frame = counter / 2 % objectFrameCount[n];
								if (objectDirection[n] < 0) {
									gc.drawImage(imgRunLeft, x - objectFrameWidth[n] / 2 - frame * objectFrameWidth[n], y + Config.halfTile, 36);
								}
								if (objectDirection[n] > 0) {
									gc.drawImage(imgRunRight, x - objectFrameWidth[n] / 2 - frame * objectFrameWidth[n], y + Config.halfTile, 36);
								}
								if (objectDirection[n] == 0) {
									gc.drawImage(imgStand, x - objectFrameWidth[n] / 2, y + Config.halfTile, 36);
								}
								// A stunned object gets a five-frame ring from imgCircle, changing
								// every two ticks.
								if (objectStunned[n] > 0) {
									int circleFrame = counter / 2 % 5;
									gc.setClip(x - circleFrameWidth / 2, 0, circleFrameWidth, screenHeight);
									gc.drawImage(imgCircle, x - circleFrameWidth / 2 - circleFrame * circleFrameWidth, y, 36);
								}
								break;
							}

							case 70: { // 'F'
								// Frames of imgBar are squares as wide as the image is tall,
								// centred on the object.
								gc.setClip(x - imgBar.getHeight() / 2, y - imgBar.getHeight() / 2, imgBar.getHeight(), imgBar.getHeight());
								int frame = counter / 2 % objectFrameCount[n];
								gc.drawImage(imgBar, x - imgBar.getHeight() / 2 - imgBar.getHeight() * frame, y - imgBar.getHeight() / 2, 20);
								break;
							}

							case 80: // 'P'
								gc.setClip(0, 0, screenWidth, screenHeight);
								gc.drawImage(imgExplode, x, y, 3);
								break;

							case 81: // 'Q'
								// The arm extends right from x: six repeated segments are drawn,
								// but only objectLength + 2 pixels of them show, then the hand is
								// drawn at x unclipped.
								gc.setClip(x, 0, objectLength[n] + 2, screenHeight);
								for (int part = 0; part < 6; part++) {
									gc.drawImage(imgRepeat, x + part * Config.halfTile, y, 3);
								}
								gc.setClip(0, 0, screenWidth, screenHeight);
								gc.drawImage(imgHand2, x, y, 3);
								break;

							case 84: // 'T'
								gc.setClip(0, 0, screenWidth, screenHeight);
								gc.drawImage(imgBoulder2, x, y, 3);
								break;

							case 85: // 'U'
								// Mirror of the 'Q' case: the clip opens objectLength pixels to
								// the left of x, so the segments appear to reach leftward.
								gc.setClip(x - objectLength[n] - 2, 0, objectLength[n], screenHeight);
								for (int part = 0; part < 6; part++) {
									gc.drawImage(imgRepeat, x - part * Config.halfTile, y, 3);
								}
								gc.setClip(0, 0, screenWidth, screenHeight);
								gc.drawImage(imgHand1, x, y, 3);
								break;
						}
					}
				}
				if (spawnTimer > 0) {
					// four sparkles around the player while the spawn timer runs
					int x = halfWidth + playerX - cameraX;
					int y = halfHeight + playerY - cameraY;
					int timer = spawnTimer;
					for (int k = 0; k < 4; k++) {
						// k % 2 picks the x side and k / 2 the y side, placing four sparkles a
						// quarter tile from the player's centre; k = 3 is lower right.
						int sparkX = x + Config.tileSize * ((k % 2 << 1) - 1) / 4;
						int sparkY = y + Config.tileSize * ((k / 2 << 1) - 1) / 4;
						// Each sparkle's phase is staggered by k, and the strip is read backward;
						// for k = 1 at spawnTimer 21, frame is 2 + 2 - 0 = 4, giving column 4 - 4
						// = 0.
						int frame = (25 - timer) / 2 + (k << 1) % 4 - k / 2;
						gc.setClip(sparkX - circleFrameWidth / 2, 0, circleFrameWidth, screenHeight);
						gc.drawImage(imgCircle, sparkX - circleFrameWidth / 2 - (4 - frame % 5) * circleFrameWidth, sparkY, 6);
					}
				}
				gc.setClip(0, 0, screenWidth, screenHeight);
				if (boltActive == 1) {
					// jagged lightning from each target to the player
					for (int n = 0; n < boltCount; n++) {
						// Each bolt starts one tile above its source tile, offset by boltOffset,
						// and ends at the player's screen position.
						int startX = boltTileX[n] * Config.tileSize - cameraX + halfWidth + Config.boltOffset;
						int startY = (boltTileY[n] - 1) * Config.tileSize - cameraY + halfHeight + Config.boltOffset;
						int endX = halfWidth + playerX - cameraX;
						int endY = halfHeight + playerY - cameraY;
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
				// The frame table row is animation * playerTypeCount + playerType, and animFrame
				// picks the column within it.
				byte playerFrame = Config.playerFrames[animation * Config.playerTypeCount + playerType][animFrame];
				if (playerPhase == -1) {
					// The player appears inside a growing square clip: effectTimer 7 gives 7 / 2 *
					// 3 = 9 pixels, capped at the frame width, with the ring cycling over it.
					int size = Math.min(effectTimer / 2 * 3, playerFrameWidths[playerType]);
					int x = halfWidth + playerX - cameraX;
					int y = halfHeight + playerY - cameraY;
					gc.setClip(x - size / 2, y - size / 2, size, size);
					gc.drawImage(playerImages[playerType], x - playerFrameWidths[playerType] / 2 - playerFrame * playerFrameWidths[playerType], y, 6);
					gc.setClip(x - circleFrameWidth / 2, 0, circleFrameWidth, screenHeight);
					gc.drawImage(imgCircle, x - circleFrameWidth / 2 - counter % 5 * circleFrameWidth, y, 6);
				} else {
					int x = halfWidth + playerX - cameraX;
					int y = halfHeight + playerY - cameraY;
					gc.setClip(x - playerFrameWidths[playerType] / 2, 0, playerFrameWidths[playerType], screenHeight);
					if (playerPhase == 1) {
						int sink = 0;
						// Sinking: the sprite moves down by sink = 8 - effectTimer while the clip
						// loses 8 * sink pixels, 4 * sink from each side. A 24-pixel frame at
						// effectTimer 6 gives sink 2 and a clip 8 pixels wide; widths below 1
						// clamp to 0.
						if (effectTimer < 9) {
							sink = 8 - effectTimer;
							int clipWidth = playerFrameWidths[playerType] - (sink << 3);
							if (clipWidth < 1) {
								clipWidth = 0;
							}
							gc.setClip(x - playerFrameWidths[playerType] / 2 + (sink << 2), 0, clipWidth, screenHeight);
						}
						gc.drawImage(playerImages[playerType], x - playerFrameWidths[playerType] / 2 - playerFrame * playerFrameWidths[playerType], y + sink, 6);
					} else {
						gc.drawImage(playerImages[playerType], x - playerFrameWidths[playerType] / 2 - playerFrame * playerFrameWidths[playerType], y, 6);
					}
				}
				// Actors are drawn in a second grid pass after the player so they overlap it.
				for (int row = 0; row < visibleRows; row++) {
					for (int col = 0; col < visibleCols; col++) {
						int tileX = firstTileX + col;
						int tileY = firstTileY + row;
						int x = col * Config.tileSize - scrollOffsetX;
						int y = row * Config.tileSize - scrollOffsetY;
						short actor = -1;
						if (tileX > -1 && tileX < mapWidth && tileY > -1 && tileY < mapHeight) {
							actor = actorTiles[mapWidth * tileY + tileX];
						}
						if (actor >= 0) {
							// The overlay strip is chosen from the cell below the actor, mapping a
							// byte to (value + 128) / 8. overlayImages has four entries, so that
							// cell must hold -128 to -97, and tileY + 1 must lie inside the map.
							int overlay = (tiles[mapWidth * (tileY + 1) + tileX] + 128) / 8;
							int kind = actor / 16;
							int frame = actor % 16;
							int actorX = x + Config.halfTile;
							int actorY = y + Config.tileSize;
							// The kind selects the sprite sheet, the anchor offset and the frame
							// number through the Config tables, with the sprite's bottom on the
							// cell's bottom edge.
							gc.setClip(actorX - Config.enemyAnchorX[kind], 0, enemyFrameWidths[Config.enemySheet[kind]], screenHeight);
							gc.drawImage(enemyImages[Config.enemySheet[kind]],
									actorX - Config.enemyAnchorX[kind] - Config.enemyFrames[kind][frame] * enemyFrameWidths[Config.enemySheet[kind]], actorY, 36);
							// Overlay offsets are stored as x, y pairs at 2 * frame and 2 * frame
							// + 1; the overlay is clipped to one square whose bottom edge is at
							// overlayY.
							int overlayX = actorX - Config.enemyAnchorX[kind] + Config.overlayOffsets[kind][frame << 1];
							int overlayY = actorY - Config.overlayOffsets[kind][(frame << 1) + 1];
							gc.setClip(overlayX - overlaySize / 2, overlayY - overlaySize, overlaySize, overlaySize);
							gc.drawImage(overlayImages[overlay], overlayX - overlaySize / 2 - Config.overlayFrames[kind][frame] * overlaySize, overlayY, 36);
						}
					}
				}
				gc.setClip(0, 0, screenWidth, screenHeight);
				// The HUD corner is placed bottom left with swapKeys, top right in full-screen
				// mode, otherwise bottom right (anchors 36, 24 and 40).
				if (swapKeys) {
					gc.drawImage(imgHudCorner, 2 + pageCount, screenHeight - 2, 36);
				} else if (fullScreenFlag) {
					gc.drawImage(imgHudCorner, screenWidth - 2 - pageCount, 2, 24);
				} else {
					gc.drawImage(imgHudCorner, screenWidth - 2 - pageCount, screenHeight - 2, 40);
				}
				// imgLives holds two frames side by side. Slots below lives show the first frame
				// and slots above show the second, while the slot equal to lives shows the second
				// frame steadily once spawnTimer is 0 and blinks on even ticks while it runs.
				for (int k = 0; k < 3; k++) {
					int iconWidth = imgLives.getWidth() / 2;
					int left;
					if (swapKeys) {
						left = screenWidth - iconWidth * 3 - 2;
					} else {
						left = 2;
					}
					gc.setClip(left + k * iconWidth, 0, iconWidth, screenHeight);
					if (k < lives) {
						gc.drawImage(imgLives, left + k * iconWidth, screenHeight - 2, 36);
					} else if (lives == k) {
						if (spawnTimer == 0 || counter % 2 == 0) {
							gc.drawImage(imgLives, left + k * iconWidth - iconWidth, screenHeight - 2, 36);
						}
					} else {
						gc.drawImage(imgLives, left + k * iconWidth - iconWidth, screenHeight - 2, 36);
					}
				}
				int textX;
				if (swapKeys) {
					textX = screenWidth - imgLives.getWidth() / 2 * 3 - (font.width() << 2) - 2;
				} else {
					textX = 2 + imgLives.getWidth() / 2 * 3 + 2 + font.width();
				}
				if (gameMode == 1) {
					// Time is shown as minutes, tens of seconds and units; timeLeft 125 reads
					// 2:05.
					font.drawSimple("" + timeLeft / 60 + ":" + timeLeft % 60 / 10 + Math.max(0, timeLeft) % 60 % 10, textX,
							screenHeight - imgStatusIcon.getHeight() - font.lineHeight, gc);
				}
				if (gameMode == 2) {
					int barLeft = halfWidth - 30;
					// The bar shows the share still remaining: total 40 with value 10 gives 75
					// percent. progressTotal must not be zero in this mode.
					int percent = (progressTotal - progressValue) * 100 / progressTotal;
					if (percent < 0) {
						percent = 0;
					}
					int fill = percent * Config.barWidth / 100;
					gc.setClip(0, 0, screenWidth, Config.barImageHeight);
					gc.drawImage(imgProgressBar, barLeft, 0, 20);
					// After the whole bar image is drawn, the clipped fill width is drawn again
					// with the image's bottom edge on the bar's bottom, so the image's lower band
					// fills that width.
					gc.setClip(barLeft + Config.barX, Config.barY, fill, Config.barHeight);
					gc.drawImage(imgProgressBar, barLeft, Config.barY + Config.barHeight, 36);
				}
				if (messageTimer > 0 && messageVisible == 1) {
					// Message 57 is followed by one entry per theme and is shown with the 1-based
					// level number.
					if (messageId == 57) {
						font.draw(messages[messageId + theme] + " " + (levelNumber + 1), halfWidth, halfHeight / 2, screenWidth - 4,
								Config.messageLines, 0, false, 17, gc);
					} else {
						font.draw(messages[messageId], halfWidth, halfHeight / 2, screenWidth - 4, Config.messageLines, 0, false, 17, gc);
					}
				}
				// The status icon strip has two frames, each half the image width; statusIconOn
				// selects the second.
				gc.setClip(halfWidth - (imgStatusIcon.getWidth() >> 2), 0, imgStatusIcon.getWidth() >> 1, screenHeight);
				gc.drawImage(imgStatusIcon,
						halfWidth - (imgStatusIcon.getWidth() >> 2) - (statusIconOn ? 1 : 0) * (imgStatusIcon.getWidth() >> 1),
						screenHeight - imgStatusIcon.getHeight(), 20);
				return;
			}

			case -2: {
				switch (stateValue) {
					case 0: // '\0'
						drawMenuBackground(gc);
						drawMenuItems(gc);
						// Anchor 3 centres the line both ways near the bottom of the screen.
						if (demoEnabled) {
							font.draw(messages[124], halfWidth, screenHeight - 20, screenWidth - 4, 10, 0, false, 3, gc);
						}
						break;

					case 1: // '\001'
						if (!plainBackground) {
							drawMenuBackground(gc);
						} else {
							gc.setColor(0, 0, 0);
							gc.fillRect(0, 0, screenWidth, screenHeight);
						}
						drawMenuItems(gc);
						break;

					case 2: // '\002'
						drawIntroBackground(gc);
						drawPanel(gc);
						break;

					case 3: // '\003'
					case 15: // '\017'
						gc.setColor(0, 0, 0);
						gc.fillRect(0, 0, screenWidth, screenHeight);
						drawOptionList(gc);
						drawMenuItems(gc);
						break;

					case 4: // '\004'
					case 14: // '\016'
					case 16: // '\020'
					case 19: // '\023'
						gc.setColor(0, 0, 0);
						gc.fillRect(0, 0, screenWidth, screenHeight);
						drawOptionList(gc);
						drawMenuItems(gc);
						break;

					case 5: { // '\005'
						if (!plainBackground) {
							drawMenuBackground(gc);
							drawMenuTitle(gc);
						} else {
							gc.setColor(0, 0, 0);
							gc.fillRect(0, 0, screenWidth, screenHeight);
						}
						int titleY = Config.menuTop + Config.lineHeight / 2;
						int textY = Config.menuTop + 3 * Config.lineHeight;
						// Menu state 5 shows a title from message menuMessageIds[5][menuIndex] and
						// its body from the next message, with an arrow at each side of the title.
						int messageIndex = menuMessageIds[5][menuIndex];
						font.draw(messages[messageIndex], halfWidth, titleY, gc);
						StringBuffer stringbuffer;
						// With both build flags set, entry 46's body is replaced by message 139
						// followed by a fixed label.
						if (showBuildName && debugBuild && messageIndex == 46) {
							stringbuffer = new StringBuffer(messages[139] + "\n$Name: GHOSTBUST_20091126-2221_J $");
						} else {
							stringbuffer = new StringBuffer(messages[messageIndex + 1]);
						}
						gc.setClip((screenWidth - Config.textWidth) / 2, 0, arrowWidth, screenHeight);
						gc.drawImage(imgArrow, (screenWidth - Config.textWidth) / 2 - arrowWidth, titleY, 20);
						gc.setClip(screenWidth - (screenWidth - Config.textWidth) / 2 - arrowWidth, 0, arrowWidth, screenHeight);
						gc.drawImage(imgArrow, screenWidth - (screenWidth - Config.textWidth) / 2 - arrowWidth, titleY, 20);
						// Up to textLines - 1 lines are shown, starting at line textScroll.
						font.draw(stringbuffer.toString(), halfWidth, textY, Config.textWidth, Config.textLines - 1, textScroll, false, 17, gc);
						// measuring pass, drawn off screen
						font.draw(stringbuffer.toString(), 0, -100, Config.textWidth, 0, -1, true, 17, gc);
						// lineCount from the measuring pass gives the full length of the wrapped
						// text, which the down-arrow check uses within the same paint.
						textLineCount = font.lineCount;
						int bob = counter / 2 % 2;
						// Arrow frames are squares as wide as imgArrow is tall; an up arrow
						// appears when scrolled down, a down arrow when lines remain below, both
						// bobbing by one pixel.
						if (textScroll > 0) {
							gc.setClip(halfWidth - imgArrow.getHeight() / 2, 0, imgArrow.getHeight(), screenHeight);
							gc.drawImage(imgArrow, halfWidth - 3 * imgArrow.getHeight() - imgArrow.getHeight() / 2, textY - bob - font.lineHeight, 20);
						}
						if (textScroll < textLineCount - Config.textLines) {
							gc.setClip(halfWidth - imgArrow.getHeight() / 2, 0, imgArrow.getHeight(), screenHeight);
							gc.drawImage(imgArrow, halfWidth - 2 * imgArrow.getHeight() - imgArrow.getHeight() / 2,
									textY + bob + Config.textLines * font.lineHeight, 20);
						}
						break;
					}

					case 6: { // '\006'
						drawMenuBackground(gc);
						drawMenuTitle(gc);
						// With no entries the screen only shows message 94; otherwise the picture,
						// its caption, and side arrows when there are at least two entries.
						if (menuItemCounts[6] == 0) {
							font.draw(messages[94], halfWidth, Config.messageY, Config.textWidth, Config.messageLines - 1, 0, false, 17, gc);
							break;
						}
						int bob = counter / 2 % 2;
						int halfPicture = imgPicture.getWidth() / 2;
						int pictureY = Config.menuTop + Config.lineHeight / 2;
						int captionY = pictureY + imgPicture.getHeight() + 2;
						gc.drawImage(imgPicture, halfWidth, pictureY, 17);
						font.draw(messages[menuMessageIds[6][menuIndex]], halfWidth, captionY, Config.textWidth, Config.messageLines - 1, 0,
								false, 17, gc);
						if (menuItemCounts[6] >= 2) {
							gc.setClip(halfWidth - halfPicture - 2 - arrowWidth + bob, 0, arrowWidth, screenHeight);
							gc.drawImage(imgArrow, halfWidth - halfPicture - 2 - 2 * arrowWidth + bob, (pictureY + captionY) / 2, 6);
							gc.setClip(halfWidth + halfPicture + 2 + bob, 0, arrowWidth, screenHeight);
							gc.drawImage(imgArrow, halfWidth + halfPicture + 2 + bob, (pictureY + captionY) / 2, 6);
						}
						break;
					}

					case 7: // '\007'
						drawPanelBackground(gc);
						drawPanel(gc);
						drawPanelExtras(gc);
						break;

					case 8: // '\b'
						if (!plainBackground) {
							drawMenuBackground(gc);
						} else {
							gc.setColor(0, 0, 0);
							gc.fillRect(0, 0, screenWidth, screenHeight);
						}
						drawOptionList(gc);
						drawMenuItems(gc);
						break;

					case 9: // '\t'
						drawPanelBackground(gc);
						drawPanel(gc);
						break;

					case 10: // '\n'
					case 11: // '\013'
					case 12: // '\f'
					case 13: { // '\r'
						gc.setColor(0, 0, 0);
						gc.fillRect(0, 0, screenWidth, screenHeight);
						// The list sits three lines plus the softkey strip above the bottom edge.
						int listTop = screenHeight - 2 - softkeyWidth - 3 * Config.lineHeight;
						// Only state 11 shows the two-row choice, whose bar sits one row below the
						// heading message 84 at menuSelection[11]; states 10, 12 and 13 show
						// titleMessage and results, and 12 and 13 add a footer.
						if (stateValue != 10 && stateValue != 13 && stateValue != 12) {
							gc.setClip(0, 0, screenWidth, screenHeight);
							gc.drawImage(imgBanner3, halfWidth, halfHeight, 3);
							gc.drawImage(imgSelectBar, 0, listTop + (menuSelection[11] + 1) * Config.lineHeight, 20);
							font.draw(messages[83], halfWidth, Config.lineHeight, screenWidth - 4, 2, 0, false, 17, gc);
							font.drawSimple(messages[menuMessageIds[11][0]], arrowWidth, listTop + Config.lineHeight, gc);
							font.drawSimple(messages[menuMessageIds[11][1]], arrowWidth, listTop + 2 * Config.lineHeight, gc);
							font.drawSimple(messages[84], 0, listTop, gc);
						} else {
							gc.setClip(0, 0, screenWidth, screenHeight);
							gc.drawImage(imgBanner3, halfWidth, halfHeight, 3);
							font.draw(messages[titleMessage], halfWidth, Config.lineHeight, screenWidth - 4, 4, 0, false, 17, gc);
							drawResults(gc);
						}
						if (stateValue == 13 || stateValue == 12) {
							drawResultsFooter(gc);
						}
						break;
					}

					case 17: // '\021'
						drawMenuBackground(gc);
						break;

					case 18: { // '\022'
						gc.setColor(0, 0, 0);
						gc.fillRect(0, 0, screenWidth, screenHeight);
						// The same folding bounce as the locked screen, then the bottom softkey
						// strip is blanked.
						int wave = counter % halfHeight;
						int messageIndex = menuMessageIds[18][menuSelection[18]];
						if (wave > halfHeight / 2) {
							wave = halfHeight - wave;
						}
						font.draw(messages[messageIndex], halfWidth, Config.lineHeight + 2 * wave, screenWidth - 4, 10, 0, false, 17, gc);
						gc.setClip(0, 0, screenWidth, screenHeight);
						gc.setColor(0, 0, 0);
						gc.fillRect(0, screenHeight - softkeyWidth, screenWidth, softkeyWidth);
						break;
					}

					case 20: // '\024'
					case 23: // '\027'
						gc.setColor(0, 0, 0);
						gc.fillRect(0, 0, screenWidth, screenHeight);
						drawInfoScreen(gc, 20);
						break;

					case 21: // '\025'
						gc.setColor(0, 0, 0);
						gc.fillRect(0, 0, screenWidth, screenHeight);
						drawInfoScreen(gc, 21);
						break;

					case 22: // '\026'
						gc.setColor(0, 0, 0);
						gc.fillRect(0, 0, screenWidth, screenHeight);
						drawInfoScreen(gc, 22);
						if (demoEnabled) {
							// In demo mode this screen clears the first pending key.
							pendingKeys[0] = 0;
						}
						break;
				}
				// softkey labels: frame 1 or 5 on one side, 0 or 5 on the other
				int leftFrame = stateValue != 0 && stateValue != 8 && stateValue != 16 && stateValue != 14 && stateValue != 17 && stateValue != 18 && stateValue != 11 && stateValue != 15 && stateValue != 13 && stateValue != 4 && stateValue != 3 && stateValue != 12 && stateValue != 19 ? 1 : 5;
				int rightFrame = stateValue != 5 && stateValue != 6 && stateValue != 17 ? 0 : 5;
				if (swapKeys) {
					gc.setClip(screenWidth - 2 - softkeyWidth - pageCount, 0, softkeyWidth, screenHeight);
					gc.drawImage(imgSoftkeys, screenWidth - 2 - softkeyWidth - rightFrame * softkeyWidth - pageCount, screenHeight - 2, 36);
					gc.setClip(2 + pageCount, 0, softkeyWidth, screenHeight);
					gc.drawImage(imgSoftkeys, 2 - leftFrame * softkeyWidth + pageCount, screenHeight - 2, 36);
				} else if (fullScreenFlag) {
					gc.setClip(screenWidth - 2 - softkeyWidth - pageCount, 2, softkeyWidth, screenHeight);
					gc.drawImage(imgSoftkeys, screenWidth - 2 - softkeyWidth - leftFrame * softkeyWidth - pageCount, 2, 20);
					gc.setClip(screenWidth - 2 - softkeyWidth - pageCount, 0, softkeyWidth, screenHeight);
					gc.drawImage(imgSoftkeys, screenWidth - 2 - softkeyWidth - rightFrame * softkeyWidth - pageCount, screenHeight - 2, 36);
				} else {
					gc.setClip(screenWidth - 2 - softkeyWidth - pageCount, 0, softkeyWidth, screenHeight);
					gc.drawImage(imgSoftkeys, screenWidth - 2 - softkeyWidth - leftFrame * softkeyWidth - pageCount, screenHeight - 2, 36);
					gc.setClip(2 + pageCount, 0, softkeyWidth, screenHeight);
					gc.drawImage(imgSoftkeys, 2 - rightFrame * softkeyWidth + pageCount, screenHeight - 2, 36);
				}
				if (stateValue == 0) {
					idleTicks++;
				} else {
					idleTicks = 0;
				}
				return;
			}

			case -9: {
				// Without double buffering, the screen size is read again from the canvas before
				// drawing.
				if (!useDoubleBuffer) {
					screenWidth = super.getWidth();
					screenHeight = super.getHeight();
					halfWidth = screenWidth / 2;
					halfHeight = screenHeight / 2;
				}
				gc.setColor(0, 0, 0);
				gc.fillRect(0, 0, screenWidth, screenHeight);
				// The list of maxSlot language names is centred vertically, with the bar and a
				// one-pixel nudging arrow on row savedSlot.
				int listTop = (screenHeight - font.lineHeight * maxSlot) >> 1;
				gc.drawImage(imgSelectBar, 0, listTop + savedSlot * font.lineHeight, 20);
				for (int k = 0; k < maxSlot; k++) {
					font.draw(langNames[k], arrowWidth, listTop + k * font.lineHeight, 20, gc);
				}
				gc.setClip(counter % 2, listTop + savedSlot * font.lineHeight, arrowWidth, screenHeight);
				gc.drawImage(imgArrow, counter % 2, listTop + savedSlot * font.lineHeight, 20);
				// A single softkey is shown, at the right with swapKeys or in full-screen mode at
				// ScreenInfo.width, otherwise at the left.
				if (swapKeys) {
					gc.setClip(screenWidth - 2 - softkeyWidth - pageCount, 0, softkeyWidth, screenHeight);
					gc.drawImage(imgSoftkeys, screenWidth - 2 - softkeyWidth - pageCount, screenHeight - 2, 36);
				} else if (fullScreenFlag && screenWidth == ScreenInfo.width) {
					gc.setClip(screenWidth - 2 - softkeyWidth - pageCount, 0, softkeyWidth, screenHeight);
					gc.drawImage(imgSoftkeys, screenWidth - 2 - softkeyWidth - pageCount, screenHeight - 2, 36);
				} else {
					gc.setClip(2 + pageCount, 0, softkeyWidth, screenHeight);
					gc.drawImage(imgSoftkeys, 2 + pageCount, screenHeight - 2, 36);
				}
				break;
			}

			case -8: {
				gc.setColor(0, 0, 0);
				gc.fillRect(0, 0, screenWidth, screenHeight);
				font.draw(messages[37], halfWidth, Config.lineHeight, gc);
				gc.setClip(halfWidth - imgStatusIcon.getWidth() / 4, 0, imgStatusIcon.getWidth() / 2, screenHeight);
				// The status icon alternates between its two half-width frames every two ticks.
				gc.drawImage(imgStatusIcon, halfWidth - imgStatusIcon.getWidth() / 4 - counter / 2 % 2 * imgStatusIcon.getWidth() / 2,
						screenHeight - (arrowWidth << 1), 20);
				break;
			}

			case -5: {
				drawOverlayScreen(gc);
				break;
			}

			case -3: {
				gc.setClip(0, 0, screenWidth, screenHeight);
				// Logo 0 is shown on black, every other logo on white, centred on screen.
				gc.setColor(stateValue == 0 ? 0 : 0xffffff);
				gc.fillRect(0, 0, screenWidth, screenHeight);
				gc.drawImage(logoImages[stateValue], halfWidth, halfHeight, 3);
				break;
			}
		}
	}
}
