/*
 * Loads the screen's images in groups picked by a negative key, and places level objects into
 * parallel arrays using fixed-point map coordinates. For key -5, index picks which part of the
 * in-game set loads (0 to 7). An index of 8 or more loads nothing and only derives frame widths
 * and backdrop size from images already held. addSprite reads the enemy sprite width, mapCodes,
 * mapWidth, pathX/pathY, frameTick and savedScore, so the level images and map must be in place
 * before objects are added. Two static helpers sort object type codes and byte key codes into
 * small groups.
 */
import javax.microedition.lcdui.Image;

final class GameScreen2 extends GameScreen implements Runnable
{
    private Image backgroundLeft;
    private Image blinkImage;
    private Image backgroundImage;
    private Image imgEnemy;
    private Image arrowImage;
    private Image arrowImage2;
    private Image buttonImage;
    private Image lifeIcon;
    private Image cornerIcon;
    private Image decorImage;
    private Image dotImage;
    private Image bannerImage;
    private Image bigStageImage;
    private Image imgWater;
    private Image menuBack;
    private Image headerImage;
    private Image cursorImage;
    private Image imgTitle;
    private Image bannerImage2;
    private Image[] badgeImages = new Image[5];
    private Image frameImage;
    private Image[] animFrames = new Image[5];
    private Image[] directionImages = new Image[4];
    private Image[] cornerImages = new Image[5];
    private Image enemyLeftSprite;
    private Image enemyRightSprite;
    private Image enemyIdleSprite;
    private Image dialogImage;
    private Image imgFont;
    private Image setImage;
    private Image backImage;
    private Image cardBack;
    private Image lightImage;
    private Image explosionImage;
    private Image coinImage; //drop1
    private Image ballImage; //drop2
    private Image crateImage;
    private Image hand1Image;
    private Image beamImage; //hand2
    private Image beamRepeatImage; //hand3
    private Image gameArrow;
    private Image panelImage;
    private int bottomBarHeight;
    private int buttonHeight;
    private int cursorSize;
    private byte headHeight;
    
    private byte effectWidth;
    /**
     * Holds one frame width per strip in animFrames, filled by the key -5 measuring pass.
     */
    private byte[] animWidths = new byte[GameData.stepTotal];
    private byte[] ghostWidths = new byte[GameData.exitIndex];
    private byte[] animFrames2 = new byte[24];
    
    private byte doorDirection = 0;
    /**
     * Only entry 0 of pathX and pathY is read here, by type 82, as a cell column and row.
     */
    private int[] pathX = new int[8];
    private int[] pathY = new int[8];
    private byte frameTick;
    private byte levelIndex;
    private byte aimMode;
    private int backdropWidth = 64;
    private int backdropHeight = 100;
    private int currentWorld;
    /**
     * Tile codes stored row by row, so the cell at column x and row y is at mapWidth * y + x.
     */
    private byte[] mapCodes = new byte[100];
    private int mapWidth;
    /**
     * Size of one cell with 8 fractional bits. With a tileSize of 16 this is 4096, and
     * halfCellHeight is 2048.
     */
    private int cellHeightFixed = tileSize << 8;
    private int halfCellHeight = (tileSize / 2) << 8;
    private int spriteCount = 0;
    /**
     * These arrays are indexed together by object slot. spriteCount is the next free slot, and
     * with 8 entries it must stay below 8 before each addSprite call.
     */
    private int[] spriteType = new int[8];
    private int[] spriteX = new int[8];
    private int[] spriteY = new int[8];
    private int[] objectFacing = new int[8];
    private int[] verticalSpeed = new int[8];
    private int[] rangeStart = new int[8];
    private int[] rangeEnd = new int[8];
    private int[] moveFlag = new int[8];
    private int[] frameSpan = new int[8];
    private int[] imageId = new int[8];
    private int[] spriteState = new int[8];
    
    private void loadImages(byte key, int index)
    {
        // index 0 releases every loaded image before loading
        if (index == 0)
        {
            backgroundLeft= blankImage;
            backgroundImage= blankImage;
            blinkImage= blankImage;
            for(int i2=0;i2<sprites.length;i2++)sprites[i2]=blankImage;
            arrowImage2= blankImage;
            buttonImage= blankImage;
            decorImage= blankImage;
            frameImage= blankImage;
            setImage= blankImage;
            backImage= blankImage;
            panelImage= blankImage;
            cornerIcon= blankImage;
            enemyLeftSprite= blankImage;
            enemyRightSprite= blankImage;
            enemyIdleSprite= blankImage;
            dialogImage= blankImage;
            imgFont= blankImage;
            lifeIcon= blankImage;
            explosionImage= blankImage;
            coinImage= blankImage;
            ballImage= blankImage;
            crateImage= blankImage;
            hand1Image= blankImage;
            beamImage= blankImage;
            beamRepeatImage= blankImage;
            gameArrow= blankImage;
            bannerImage2= blankImage;
            cardBack= blankImage;
            lightImage= blankImage;
            for(int i2= 0;i2<cornerImages.length;i2++) cornerImages[i2]= blankImage;
            for(int i2= 0;i2<animFrames.length;i2++) animFrames[i2]= blankImage;
            for(int i2= 0;i2<directionImages.length;i2++) directionImages[i2]= blankImage;
        }
        // Runs after the references are swapped for blankImage, so the old images can be reclaimed
        // before the new group allocates.
        System.gc(); //limpiar
        switch(key)
        {
            case -8:
                try
                {
                    bigStageImage = Image.createImage(GameData.message + "/load_button.png");
                    imgWater = Image.createImage(GameData.message + "/menu_icon.png");
                    // The strip heights are read right after loading, because the layout code
                    // sizes its bars from them.
                    bottomBarHeight = (byte) imgWater.getHeight();
                    imgEnemy = Image.createImage(GameData.message + "/menu_strip.png");
                    arrowImage = Image.createImage(GameData.message + "/menu_arrows.png");
                    buttonHeight = (byte) arrowImage.getHeight();
                } catch (Exception e){}
                break;

            case -7:
                try
                {
                    imgTitle = Image.createImage(GameData.message + "/level_icon.png");
                    decorImage = Image.createImage(GameData.message + "/gamemode.png");
                    frameImage = Image.createImage(GameData.message + "/frame.png");
                    buttonImage = Image.createImage("/i.png");
                    cursorImage = Image.createImage(GameData.message + "/map_big_" + animFrames2[2] + "_up.png");
                    arrowImage2 = Image.createImage(GameData.message + "/menu_tab.png");
                } catch (Exception e) { }
                // This runs outside the try, so imgTitle must have loaded here or on an earlier
                // call.
                cursorSize = (byte) imgTitle.getHeight();
                break;

            case -6:
                try
                {
                    headerImage = Image.createImage(GameData.message + "/map_background.png");
                    badgeImages[0] = Image.createImage(GameData.message + "/map_bronx.png");
                    badgeImages[3] = Image.createImage(GameData.message + "/map_brooklyn.png");
                    badgeImages[1] = Image.createImage(GameData.message + "/map_manhattan.png");
                    badgeImages[2] = Image.createImage(GameData.message + "/map_queens.png");
                    badgeImages[4] = Image.createImage(GameData.message + "/map_staten_island.png");
                    arrowImage2 = Image.createImage(GameData.message + "/menu_tab.png");
                } catch (Exception e){ }
                break;

            case -5:
                // The pedestrian set follows frameTick parity: even picks 1 and odd picks 2.
                // addSprite uses the same parity to index phaseOrder, so the frame count it
                // divides by matches these images.
                int i = frameTick % 2 == 0 ? 1 : 2;
                try
                {
                    switch(index)
                    {
                        case 0:
                            // Part 0 has no break and falls into part 1, so one index-0 call also
                            // loads the set and back images for the current level.
                            imgFont = Image.createImage(GameData.message + "/proton.png");
                            gameArrow = Image.createImage(GameData.message + "/game_arrow.png");
                            lifeIcon = Image.createImage(GameData.message + "/life_icon.png");
                        case 1:
                            // levelIndex is zero-based and the files are numbered from 1, so
                            // levelIndex 2 loads set3 and back3.
                            setImage = Image.createImage(GameData.message + "/set" + (levelIndex + 1) + ".png");
                            backImage = Image.createImage(GameData.message + "/back"+ (levelIndex + 1) + ".png");
                            break;
                        case 2:
                            enemyLeftSprite = Image.createImage(GameData.message + "/ped_" + i + "_w.png");
                            enemyRightSprite = Image.createImage(GameData.message + "/ped_" + i + "_o.png");
                            enemyIdleSprite = Image.createImage(GameData.message + "/ped_" + i + "_s.png");
                            break;
                        case 3:
                            dialogImage = Image.createImage(GameData.message + "/impact.png");
                            lightImage = Image.createImage(GameData.message + "/light.png");
                            cornerIcon = Image.createImage(GameData.message + "/pause.png");
                            cardBack = Image.createImage(GameData.message + "/card.png");
                            break;
                        case 4:
                            // Loops over all five strips, so animFrames and pauseTimes must hold
                            // an entry for each.
                            for (byte b3 = 0; b3 < animFrames.length; b3 = (byte) (b3 + 1))
                                animFrames[b3] = Image.createImage(GameData.message + "/anim" + b3 + ".png");
                            break;
                        case 5:
                            for(byte b4 = 0; b4 < directionImages.length; b4 = (byte) (b4 + 1))
                                directionImages[b4] = Image.createImage(GameData.message + "/head" + b4 + ".png");
                            break;
                        case 6:
                            // Only three of the five cornerImages slots are filled. The other two
                            // keep whatever they held, blankImage after an index-0 reset.
                            byte b5 = levelIndex;
                            cornerImages[0] = Image.createImage(GameData.message + "/ghost" + (b5 + 1) + "_fly.png");
                            cornerImages[1] = Image.createImage(GameData.message + "/ghost" + (b5 + 1) + "_hurt.png");
                            cornerImages[2] = Image.createImage(GameData.message + "/ghost" + (b5 + 1) + "_scare.png");
                            break;
                        case 7:
                            explosionImage = Image.createImage(GameData.message + "/hook.png");
                            coinImage = Image.createImage(GameData.message + "/drop1.png");
                            ballImage = Image.createImage(GameData.message + "/drop2.png");
                            crateImage= Image.createImage(GameData.message + "/teleport.png");
                            hand1Image = Image.createImage(GameData.message + "/hand1.png");
                            beamImage = Image.createImage(GameData.message + "/hand2.png");
                            beamRepeatImage = Image.createImage(GameData.message + "/hand3.png");
                            break;
                    }
                }
                catch (Exception e) { }

                // once all parts are loaded, measure the frame sizes
                if(index >= 8)
                {
                    // Each strip is split into pauseTimes[b2] equal frames, so a 120-wide strip
                    // with 4 frames gives a frame width of 30.
                    for (byte b2 = 0; b2 < animFrames.length; b2 = (byte) (b2 + 1))
                        animWidths[b2] = (byte) (animFrames[b2].getWidth() / GameData.pauseTimes[b2]);

                    headHeight = (byte) directionImages[0].getHeight();
                    
                    // The impact image is treated as a strip of 5 equal frames.
                    effectWidth = (byte) (dialogImage.getWidth() / 5);
                    // The frame counts for the three ghost strips come from the clipRects row of
                    // the current world, not from the level.
                    ghostWidths[0] = (byte) (cornerImages[0].getWidth() / GameData.clipRects[currentWorld][0]);
                    ghostWidths[1] = (byte) (cornerImages[1].getWidth() / GameData.clipRects[currentWorld][1]);
                    ghostWidths[2] = (byte) (cornerImages[2].getWidth() / GameData.clipRects[currentWorld][2]);
                    // These overwrite the 64 by 100 defaults the fields start with, which apply
                    // only until the measuring pass runs.
                    backdropWidth = backImage.getWidth();
                    backdropHeight = backImage.getHeight();
                }
                break;

            case -4:
                try
                {
                    // aimMode 1 picks the win panel. Every other value picks the lose panel.
                    if (aimMode == 1) panelImage = Image.createImage(GameData.message + "/win.png");
                    else panelImage = Image.createImage(GameData.message + "/lose.png");
                    frameImage = Image.createImage(GameData.message + "/frame.png");
                }
                catch (Exception e ){ }
                break;

            case -3:
                // Index 10 or more loads a single card image numbered index - 10, so index 12
                // loads card_2. Lower indices load the title images instead.
                if (index >= 10)
                    try {
                        bannerImage2 = Image.createImage(GameData.message + "/card_" + (index - 10) + ".png");
                    }catch (Exception e){ }
                else
                    try {
                        backgroundLeft = Image.createImage(GameData.message + "/title.png");
                        // The title text image is picked by the language code of the saved slot:
                        // "es" gets its own file, and every other code gets the en file.
                        if (langCodes[savedSlot].equals("es"))
                            backgroundImage= Image.createImage(GameData.message + "/title_es.png");
                        else
                            backgroundImage= Image.createImage(GameData.message + "/title_en.png");
                        blinkImage= Image.createImage(GameData.message + "/titlecar.png");
                    } catch (Exception e){	}
                break;

            case -2:
                try
                {
                    bannerImage = Image.createImage(GameData.message + "/load.png");
                    menuBack = Image.createImage(GameData.message + "/menu_back.png");
                    dotImage = Image.createImage(GameData.message + "/lock.png"); //lock
                } catch (Exception e){	}
                break;

            case -1:
                // load numbered sprites until one is missing
                int loaded = 0;
                try
                {
                    // Stops at the first index whose file fails to load. It also stops when
                    // sprites is full, since the index error is caught the same way. Either way,
                    // spriteTotal ends up as the number loaded.
                    for(;; loaded++)
                        sprites[loaded] = Image.createImage("/d" + loaded + ".png");
                } catch (Exception e){
                    spriteTotal = (byte) loaded;
                }
                break;
            default:
                break;
        }
    }
    
    /**
     * Adds one object of type key at cell (x, y) to the next free slot and sets its movement range
     * by type; par is used only by type 70. A type-70 object whose bit is set in savedScore takes
     * no slot.
     */
    private void addSprite(int key,int x,int y, int par)
    {
        spriteType[spriteCount]= key;
        // Positions are the fixed-point centre of the cell. With cellHeightFixed 4096, column 3
        // gives 3 * 4096 + 2048 = 14336.
        spriteX[spriteCount]= x * cellHeightFixed + halfCellHeight;
        spriteY[spriteCount]= y * cellHeightFixed + halfCellHeight;
        // Speeds start at zero, and only the types that move set a value below.
        objectFacing[spriteCount]= 0;
        verticalSpeed[spriteCount]= 0;
        switch(spriteType[spriteCount])
        {
            case 64:
            case 65:
                // Enemies move at one eighth of half a cell per step. enemyLeftSprite must already
                // be loaded (key -5, part 2), or this width is not the strip's.
                objectFacing[spriteCount]= halfCellHeight/8;
                frameSpan[spriteCount]= enemyLeftSprite.getWidth()/GameData.phaseOrder[frameTick%2];
                imageId[spriteCount]= GameData.phaseOrder[frameTick%2];
                spriteState[spriteCount]= 0;
                rangeStart[spriteCount]= 0;
                break;
            case 70:
                imageId[spriteCount]= 11;
                spriteState[spriteCount]= 0;
                // par is kept in rangeStart, and par - 70 chooses the savedScore bit tested next.
                rangeStart[spriteCount]= par;
                doorDirection = 0;
                
                // Dividing by 2 to the power (par - 70) and taking the remainder tests one bit.
                // For par 72 the score is divided by 4, and the object is dropped when bit 2 is
                // set.
                if(super.savedScore / (1 << (par - 70)) % 2 == 1)
                {
                    // Decrementing here cancels the increment at the end, so the slot is reused by
                    // the next object. doorDirection -1 records that the object was skipped.
                    spriteCount--;
                    doorDirection = -1;
                }
                break;
            
            case 80:
                spriteState[spriteCount]= 0;
                imageId[spriteCount]= 1;
                // 512 in this 8-bit fixed point is 2 units per step.
                objectFacing[spriteCount]= 512;
                int len=0;
                while(mapCodes[(mapWidth * (y - 1)) +x + len] == 15) len++;
                
                rangeStart[spriteCount]= spriteX[spriteCount];
                // The range spans the run: a run of 3 ends two cells right of the start.
                rangeEnd[spriteCount]= spriteX[spriteCount] + cellHeightFixed * (len - 1);
                moveFlag[spriteCount]= 0;
                break;
            case 81:
                imageId[spriteCount]=1;
                objectFacing[spriteCount]= -512;
                // Type 81 moves left at 2 units per step over the two cells ending at its own
                // cell.
                rangeStart[spriteCount]= spriteX[spriteCount] - (cellHeightFixed << 1);
                rangeEnd[spriteCount]= spriteX[spriteCount];
                break;
                
            case 82:
                imageId[spriteCount]=1;
                // For this type, rangeStart holds an x and rangeEnd holds a y: the centre of the
                // cell given by pathX[0], pathY[0].
                rangeStart[spriteCount]= pathX[0]* cellHeightFixed + halfCellHeight;
                rangeEnd[spriteCount]= pathY[0]* cellHeightFixed + halfCellHeight;
                spriteState[spriteCount]= 0;
                break;
            case 84:
                imageId[spriteCount]=1;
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
                rangeEnd[spriteCount]= spriteY[spriteCount] + cellHeightFixed * len;
                // Falls at 4 units per step in the 8-bit fixed point.
                verticalSpeed[spriteCount]= 1024;
                break;
            case 85:
                imageId[spriteCount]=1;
                objectFacing[spriteCount]= 512;
                rangeStart[spriteCount]= spriteX[spriteCount];
                // Type 85 moves right at 2 units per step over the two cells starting at its own
                // cell.
                rangeEnd[spriteCount]= spriteX[spriteCount] + (cellHeightFixed << 1);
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
    private static byte keyRange(byte key)
    {
        if(key < -120 && key > -129) return 0;
        if(key < -112 && key > -121) return 1;
        if(key < -104 && key > -113) return 2;
        if(key < -96 && key > -105) return 3;
        return 5;
    }
}
