/*
 * Runs the per-frame logic of one level: updateSprites moves up to eight sprites according to
 * their type code, checks each one against the player's fixed-point position in gridSize and
 * playerY, and costs lives, carries the player or moves the player. updateCamera turns those
 * positions into screen coordinates, scroll cell and remainder values and parallax backdrop
 * offsets. steerToward eases the view anchor toward a target while the camera is unlocked. Sprite
 * data lives in parallel arrays indexed by slot, and several per-slot buffers mean different
 * things for different type codes.
 */
import javax.microedition.lcdui.Image;

final class GameScreen2 extends GameScreen implements Runnable {

    private Image backgroundRight;

    private Image backgroundLeft;

    private Image backgroundTop;

    private Image overlayImage;

    private byte statusType = 0;

    private byte delayCounter = 0;

    private byte movementStep = 0;

    private boolean winFlag = false;

    private byte levelIndex;
    private byte animTimer;
    private byte animState;

    private byte aimMode;

    private int backdropWidth = 64;

    private int backdropX = 0;
    private int backdropY = 0;

    /**
     * Tile codes stored row by row; cell (col, row) is at row * mapWidth + col.
     */
    private byte[] mapCodes = new byte[100];

    private int mapWidth;
    private int clipLeft;
    private int clipTop;
    private int clipRight;
    private int clipBottom;

    private byte tileSize = 24;

    // sizes in 8.8 fixed point
    private int cellWidthFixed = this.cellSize << 8;
    private int halfCellWidthFixed = this.cellSize / 2 << 8;
    private int cellHeightFixed = this.tileSize << 8;
    private int halfCellHeightFixed = this.tileSize / 2 << 8;

    private int itemIndex;

    private int anchorX2 = 0;
    private int anchorY2 = 0;

    private int lastX = 0;
    private int lastY = 0;

    private int scrollOffsetX;
    private int scrollOffsetY;
    private int scrollCellX;
    private int scrollCellY;

    private int firstCellX;
    private int firstCellY;

    private int gridSize;
    /**
     * Together with gridSize, which updateSprites and updateCamera use as the player's X, this
     * holds the player's position in the same 8.8 units as the sprites.
     */
    private int playerY;
    private int playerSpeedX;
    private int playerSpeedY;
    private int playerScreenX;
    private int playerScreenY;

    private int lives = 0;

    private int cooldown = 25;

    private int spriteCount = 0;

    /**
     * Parallel per-slot arrays with a capacity of 8, so spriteCount must not exceed 8. aBuffer and
     * bBuffer are lower and upper bounds for types 80, 81, 84 and 85, a hit flag for 64/65 and a
     * status value for 70. dBuffer and eBuffer hold screen positions.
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
    private int[] spriteState = new int[8];

    private void updateSprites() {
        // Only the first spriteCount slots are updated. Type 82 can return from the whole method,
        // which skips the later slots for that frame.
        for (int objIndex = 0; objIndex < this.spriteCount; objIndex++) {
            switch (this.spriteType[objIndex]) {
                case 64:
                case 65: {
                    // The hit flag lasts one frame only: it is cleared here and set again only on
                    // a fresh hit.
                    this.aBuffer[objIndex] = 0;
                    this.spriteX[objIndex] += this.objectFacing[objIndex];

                    int dir;
                    if (this.objectFacing[objIndex] > 0) {
                        dir = 1;
                    } else {
                        dir = -1;
                    }
                    // The probe column is half a cell ahead in the walking direction. A walker at
                    // X 6144 facing right probes (6144 + 3072) / 6144 = column 1.
                    int col = (this.spriteX[objIndex] + dir * this.halfCellHeightFixed) / this.cellHeightFixed;
                    int row = this.spriteY[objIndex] / this.cellHeightFixed;
                    // turn around unless the tile below the next step is walkable
                    if (this.mapCodes[(row + 1) * this.mapWidth + col] != 6) {
                        this.objectFacing[objIndex] = -this.objectFacing[objIndex];
                    }
                    // Check for collision with player
                    if (Math.abs(this.spriteX[objIndex] - this.gridSize) + Math.abs(this.spriteY[objIndex] - this.playerY) < this.cellWidthFixed + this.halfCellWidthFixed && this.cooldown == 0 && this.objectFacing[objIndex] != 0) {
                        this.objectFacing[objIndex] = 0;
                        --this.lives;
                        // Speeds of 32 or less are left unchanged, so the player is never slowed
                        // to zero by this halving.
                        if (Math.abs(this.playerSpeedX) > 32) {
                            this.playerSpeedX /= 2;
                        }
                        if (Math.abs(this.playerSpeedY) > 32) {
                            this.playerSpeedY /= 2;
                        }
                        this.aBuffer[objIndex] = 1;
                    }
                    break;
                }

                case 70:
                    // A negative statusType blocks pickups, and the value copied from aBuffer
                    // becomes the new status.
                    if (Math.abs(this.spriteX[objIndex] - this.gridSize) + Math.abs(this.spriteY[objIndex] - this.playerY) < this.cellWidthFixed && this.statusType >= 0) {
                        // move the sprite far out of the level
                        this.spriteX[objIndex] += 1280000;
                        this.animTimer = 30;
                        this.animState = 68;
                        this.statusType = (byte) this.aBuffer[objIndex];
                    }
                    break;

                case 80:
                    // State 0 waits for the player to come within one cell width. State 1 carries
                    // the player between aBuffer and bBuffer. State 2 returns the sprite to
                    // aBuffer.
                    if (this.spriteState[objIndex] == 0) {
                        if (Math.abs(this.spriteX[objIndex] - this.gridSize) + Math.abs(this.spriteY[objIndex] - this.playerY) >= this.cellWidthFixed) {
                            break;
                        }
                        this.spriteState[objIndex] = 1;
                    }
                    if (this.spriteState[objIndex] == 1) {
                        // carry the player along with the sprite
                        this.playerSpeedX = 0;
                        this.playerSpeedY = 0;
                        this.gridSize = this.spriteX[objIndex];
                        this.playerY = this.spriteY[objIndex] + this.halfCellHeightFixed;
                        this.gridSize += this.objectFacing[objIndex];
                        this.spriteX[objIndex] += this.objectFacing[objIndex];
                        if (this.spriteX[objIndex] > this.bBuffer[objIndex] || this.spriteX[objIndex] < this.aBuffer[objIndex]) {
                            this.objectFacing[objIndex] = -1 * this.objectFacing[objIndex];
                        }
                        // Moves to state 2 once keyStates[4] goes above maxLives, so the player
                        // leaves the carrier.
                        if (super.keyStates[4] > super.maxLives) {
                            this.spriteState[objIndex] = 2;
                        }
                    }
                    if (this.spriteState[objIndex] == 2) {
                        if (this.spriteX[objIndex] > this.aBuffer[objIndex]) {
                            // The sprite moves back half a cell height (3072) per frame. It then
                            // snaps exactly to aBuffer and restarts with facing 512.
                            this.spriteX[objIndex] -= this.halfCellHeightFixed;
                            break;
                        }
                        this.spriteState[objIndex] = 0;
                        this.spriteX[objIndex] = this.aBuffer[objIndex];
                        this.objectFacing[objIndex] = 512;
                    }
                    break;

                case 81:
                case 85:
                    // horizontal moving platform
                    this.spriteX[objIndex] += this.objectFacing[objIndex];
                    if (this.spriteX[objIndex] > this.bBuffer[objIndex] || this.spriteX[objIndex] < this.aBuffer[objIndex]) {
                        this.objectFacing[objIndex] = -1 * this.objectFacing[objIndex];
                    }

                    if (this.spriteType[objIndex] == 85) {
                        // Gives the span from aBuffer to the sprite plus half a cell, scaled the
                        // same way as screen positions. At spriteX equal to aBuffer this is (G *
                        // 3072 >> 8) / 24 = G / 2, where G is GameConstants.gravity.
                        this.cBuffer[objIndex] = (GameConstants.gravity * (this.spriteX[objIndex] + this.halfCellHeightFixed - this.aBuffer[objIndex]) >> 8) / this.tileSize;
                        if (Math.abs(this.spriteY[objIndex] - this.playerY) < this.halfCellWidthFixed && this.gridSize < this.spriteX[objIndex] + this.halfCellWidthFixed && this.gridSize > this.aBuffer[objIndex] && this.aimMode == 0 && this.cooldown == 0) {
                            --this.lives;
                        }
                        break;
                    }
                    // Type 81 measures the opposite span, from the sprite to bBuffer, so its hit
                    // range lies on the other side of the sprite.
                    this.cBuffer[objIndex] = (GameConstants.gravity * (this.bBuffer[objIndex] + this.halfCellHeightFixed - this.spriteX[objIndex]) >> 8) / this.tileSize;
                    if (Math.abs(this.spriteY[objIndex] - this.playerY) < this.halfCellWidthFixed && this.gridSize < this.bBuffer[objIndex] && this.gridSize > this.spriteX[objIndex] - this.halfCellWidthFixed && this.aimMode == 0 && this.cooldown == 0) {
                        --this.lives;
                    }
                    break;

                case 82:
                    // movementStep is shared by the whole screen and not kept per slot, so only
                    // one type 82 sequence can run at a time.
                    if (this.movementStep == 0) {
                        if (Math.abs(this.spriteX[objIndex] - this.gridSize) + Math.abs(this.spriteY[objIndex] - this.playerY) >= this.cellWidthFixed) {
                            break;
                        }
                        this.movementStep = 1;
                    }
                    // The player is frozen while cBuffer counts down, and the method returns each
                    // frame so that no later slot moves.
                    if (this.cBuffer[objIndex] > 0 && this.movementStep == 1) {
                        this.playerSpeedX = 0;
                        this.playerSpeedY = 0;
                        --this.cBuffer[objIndex];
                        this.objectFacing[objIndex] = 0;
                        return;
                    }
                    // After the countdown, the player is placed at (aBuffer, bBuffer).
                    // objectFacing then serves as the done flag returned by steerToward, and
                    // itemIndex stays 0 so updateCamera does not lock onto the player while the
                    // view glides there.
                    if (this.cBuffer[objIndex] <= 0 && this.movementStep != 0) {
                        // place the player at the target and steer the view there
                        this.gridSize = this.aBuffer[objIndex];
                        this.playerSpeedX = 0;
                        this.playerY = this.bBuffer[objIndex];
                        this.playerSpeedY = 0;
                        this.playerScreenX = (this.gridSize * GameConstants.gravity >> 8) / this.tileSize;
                        this.playerScreenY = (this.playerY * GameConstants.gravity >> 8) / this.tileSize;
                        if (this.objectFacing[objIndex] != 1) {
                            this.objectFacing[objIndex] = this.steerToward(this.playerScreenX, this.playerScreenY);
                            this.itemIndex = 0;
                            break;
                        }
                        // Once the view arrives, the camera locks again, cBuffer is reset to 1 and
                        // the shared step returns to idle.
                        this.itemIndex = 1;
                        this.cBuffer[objIndex] = 1;
                        this.movementStep = 0;
                        break;
                    }
                    // Any other combination, such as a positive cBuffer with movementStep neither
                    // 0 nor 1, ends the whole update here.
                    return;

                case 84:
                    // hBuffer is the fall speed per frame. When the sprite passes bBuffer it wraps
                    // back to aBuffer rather than stopping.
                    this.spriteY[objIndex] += this.hBuffer[objIndex];
                    if (this.spriteY[objIndex] > this.bBuffer[objIndex]) {
                        this.spriteY[objIndex] = this.aBuffer[objIndex];
                    }
                    if (Math.abs(this.spriteX[objIndex] - this.gridSize) + Math.abs(this.spriteY[objIndex] - this.playerY) < this.cellWidthFixed && this.aimMode == 0 && this.cooldown == 0) {
                        --this.lives;
                    }
                    break;

                default:
                    break;
            }
        }
    }

    // moves the view anchor a step toward the target; returns 1 once it is reached
    private int steerToward(int targetX, int targetY) {
        // lastX and lastY are kept between calls as the current step size, so speed ramps up by
        // one per call and drops to the distance divided by 8 near the target. With a gap of 40
        // from rest, the steps go 1, 2, 3 and so on until they reach the remaining gap divided by
        // 8.
        int xdir = targetX - this.anchorX2;
        int ydir = targetY - this.anchorY2;
        // The target counts as reached when both gaps are under 3. The step sizes are reset then,
        // so the next glide starts from rest.
        if (Math.abs(xdir) < 3 && Math.abs(ydir) < 3) {
            this.lastX = 0;
            this.lastY = 0;
            return 1;
        } else {
            if (xdir == 0) {
                this.lastX = 0;
            }

            if (ydir == 0) {
                this.lastY = 0;
            }

            byte hasChanged = 8;
            if (xdir > 0) {
                // Small gaps are raised to 8, so the step is at least one unit and the anchor
                // cannot stall short of the 3-unit stop zone.
                if (xdir < hasChanged) {
                    xdir = hasChanged;
                }

                if (xdir / hasChanged > this.lastX) {
                    ++this.lastX;
                } else {
                    this.lastX = xdir / hasChanged;
                }
            }

            if (xdir < 0) {
                if (xdir > -hasChanged) {
                    xdir = -hasChanged;
                }

                if (xdir / hasChanged < this.lastX) {
                    --this.lastX;
                } else {
                    this.lastX = xdir / hasChanged;
                }
            }

            if (ydir > 0) {
                if (ydir < hasChanged) {
                    ydir = hasChanged;
                }

                if (ydir / hasChanged > this.lastY) {
                    ++this.lastY;
                } else {
                    this.lastY = ydir / hasChanged;
                }
            }

            if (ydir < 0) {
                if (ydir > -hasChanged) {
                    ydir = -hasChanged;
                }

                if (ydir / hasChanged < this.lastY) {
                    --this.lastY;
                } else {
                    this.lastY = ydir / hasChanged;
                }
            }

            this.anchorX2 += this.lastX;
            this.anchorY2 += this.lastY;
            return 0;
        }
    }

    private void updateCamera() {
        // Converts 8.8 positions to screen units as (value * G >> 8) / tileSize. The same formula
        // is used for sprites below and in type 82.
        this.playerScreenX = (this.gridSize * GameConstants.gravity >> 8) / this.tileSize;
        this.playerScreenY = (this.playerY * GameConstants.gravity >> 8) / this.tileSize;
        // With itemIndex 1, the view anchor follows the player exactly. Otherwise it stays
        // wherever steerToward last left it.
        if (this.itemIndex == 1) {
            this.anchorX2 = this.playerScreenX;
            this.anchorY2 = this.playerScreenY;
        }

        // The scroll is split into a whole cell count and a remainder relative to the screen
        // centre. Java's / and % truncate toward zero, so both values can be negative near the top
        // or left edge.
        this.scrollOffsetX = (this.anchorX2 - super.halfWidth) % GameConstants.gravity;
        this.scrollOffsetY = (this.anchorY2 - super.halfHeight) % GameConstants.gravity;
        this.scrollCellX = (this.anchorX2 - super.halfWidth) / GameConstants.gravity;
        this.scrollCellY = (this.anchorY2 - super.halfHeight) / GameConstants.gravity;

        for (int objIndex = 0; objIndex < this.spriteCount; objIndex++) {
            this.dBuffer[objIndex] = (this.spriteX[objIndex] * GameConstants.gravity >> 8) / this.tileSize;
            this.eBuffer[objIndex] = (this.spriteY[objIndex] * GameConstants.gravity >> 8) / this.tileSize;
        }
        // The backdrop scrolls at a quarter of the view speed and wraps every backdropWidth
        // pixels. With anchorX2 at 300, -(75) % 64 = -11.
        this.backdropX = -(this.anchorX2 / 4) % this.backdropWidth;
        this.backdropY = GameConstants.widths[this.levelIndex] - this.anchorY2 / 4;

        if (this.itemIndex != 1) {
            this.delayCounter = 1;
        } else {
            this.delayCounter = 0;
        }
        // The level ends once keyStates[6] or keyStates[13] goes above maxLives. The music is
        // stopped before the screen state changes, and the buttons are built last.
        if (super.keyStates[6] <= super.maxLives && super.keyStates[13] <= super.maxLives) {
            return;
        }
        // stop the music
        super.music.stopTrack();
        this.winFlag = true;
        // set the screen state
        ((GameScreen) this).setScreenState(-2, 4);
        // build the buttons
        this.buildButtons();
    }

    private void findSpawnTile() {
        try {
            // rowOffset is added to the column and colOffset to the row, so this scans the 3x3
            // cells around (firstCellX, firstCellY), column by column, for code 47.
            for (int rowOffset = -1; rowOffset < 2; ++rowOffset) {
                for (int colOffset = -1; colOffset < 2; ++colOffset) {
                    if (this.mapCodes[(this.firstCellY + colOffset) * this.mapWidth + this.firstCellX + rowOffset] == 47) {
                        // Stores the found cell as a fixed-point X at its centre and a Y half a
                        // cell above its top, followed by its column and row.
                        this.clipLeft = (rowOffset + this.firstCellX) * this.cellHeightFixed + this.halfCellHeightFixed;
                        this.clipTop = (colOffset + this.firstCellY) * this.cellHeightFixed - this.halfCellHeightFixed;
                        this.clipRight = rowOffset + this.firstCellX;
                        this.clipBottom = colOffset + this.firstCellY;
                        return;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
