/*
 * Turns touch input on a menu-driven screen into the same key codes that the keyboard path
 * handles. buildButtons fills the shared hitRegions vector with rectangles for the current menuId,
 * each tied to a KeyMap code and sometimes an entry index. pointerPressed and pointerReleased
 * scale the point, check corner shortcuts and state-specific soft buttons, then trigger every
 * region that contains the point. sizeChanged recomputes the logical screen size, buffers and
 * content layout, and in state -9 rebuilds one region per item.
 */
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * All region and pointer logic is driven by the inherited fields menuId, state, screenWidth,
 * screenHeight, centerX, centerY, selectedItem and itemCount.
 */
final class GameScreen2 extends GameScreen implements Runnable {

	// font renderer used to measure text lines
	private TextRenderer font = new TextRenderer();
	private Image backgroundLeft;
	private Image arrowImage;
	private Image arrowImage2;
	private Image buttonImage;
	private Image lifeIcon;
	private Image decorImage;
	private Image dotImage;
	/**
	 * Its width and height size the centre touch areas in states -8 and -1, so it must be loaded
	 * before touches arrive in those states.
	 */
	private Image bigStageImage;
	private Image menuBack;
	private Image cursorImage;
	private Image bannerImage2;
	private Image[] badgeImages = new Image[5];
	private Image[] directionImages = new Image[4];
	/**
	 * Used as both the width and height of the soft-button touch squares in the bottom corners.
	 */
	private int bottomBarHeight;
	/**
	 * Side of most arrow buttons, and the height of each list-row region.
	 */
	private int buttonHeight;
	/**
	 * Half of this is added to the cursor centre on menu 9.
	 */
	private int cursorSize;
	// cursor offset on the stage selection screen
	private int cursorOffsetX;
	private int cursorOffsetY;
	// selected entry per menu
	private byte [] animFrames2 = new byte[24];
	// number of entries per menu
	private byte [] enabledFlags = new byte[24];
	// first visible entry per menu
	private byte [] indexOffsets = new byte[24];
	
	/**
	 * True while the centre area is held in state -1, because it is set to the pressed flag on
	 * both press and release.
	 */
	private boolean isRunning;
	// touch regions of the current screen
	private static Vector hitRegions = new Vector();
	/**
	 * Set to the current selection just before a region fires: selectedItem in state -9,
	 * animFrames2[menuId] in state -2.
	 */
	public int frameCount2;
	
	// position of the last pointer press
	private int lastKey;
	/**
	 * lastKey holds the x and lastAction the y, both already halved when the double buffer is on.
	 */
	private int lastAction;



	// this method will build the buttons again when they are required
	private void buildButtons() {
		// Regions from the previous screen would otherwise stay and keep firing.
		hitRegions.removeAllElements();
		
		if (menuId == 17 || menuId == 20 || menuId == 23 
				|| menuId == 21 || menuId == 22) {
			// no touch regions on these screens
		}
		else if (menuId == 10 || menuId == 12 || menuId == 13) {
			// no touch regions on these screens
		}
		else if (menuId == 11) {
			// top sits three rows above the bottom bar, and the two regions cover the second and
			// third rows; with height 320, bar 20 and rows of 30, top is 208 and the regions start
			// at 238 and 268.
			int top = this.screenHeight - 2 - bottomBarHeight - 3 * Layout.rowHeight;
			this.addIndexedRegion(0, top + Layout.rowHeight, this.getWidth(), buttonHeight, KeyMap.codes[6], 0);
			this.addIndexedRegion(0, top + (Layout.rowHeight << 1), this.getWidth(), buttonHeight, KeyMap.codes[6], 1);
		}
		else if (menuId == 6) {
			// Arrows appear only when menu 6 has a non-zero entry count.
			if (enabledFlags[6] != 0) {
				int halfWidth = this.bannerImage2.getWidth() / 2;
				int top = Layout.topY + Layout.rowHeight / 2;
				int bottom = top + this.bannerImage2.getHeight() + 2;
				// Both arrows are centred vertically on the banner span less 8 pixels and sit 2
				// pixels outside its left and right edges.
				this.addRegion(this.centerX - halfWidth - 2 - buttonHeight, (top + bottom - buttonHeight - 8) / 2,
						buttonHeight + 2, buttonHeight + 4, KeyMap.codes[4]);
				this.addRegion(this.centerX + halfWidth + 2, (top + bottom - buttonHeight - 8) / 2,
						buttonHeight + 2, buttonHeight + 4, KeyMap.codes[5]);
			}
		}
		else if (menuId == 5) {
			int Y = Layout.topY + Layout.rowHeight / 2;
			int arrowsY = Layout.topY + 3 * Layout.rowHeight;
			// the up and down buttons are as large as the arrow
			int arrowHeight = this.arrowImage.getHeight();
			// left and right buttons
			this.addRegion((this.screenWidth - Layout.contentWidth) / 2 - 2, Y - 2, buttonHeight + 4, buttonHeight + 4, KeyMap.codes[4]);
			this.addRegion(this.screenWidth - (this.screenWidth - Layout.contentWidth) / 2 - buttonHeight - 2, Y - 2,
					buttonHeight + 4, buttonHeight + 4, KeyMap.codes[5]);
			// up and down buttons
			this.addRegion(this.centerX - 2, arrowsY - font.lineHeight - 4, arrowHeight + 4, arrowHeight + 4, KeyMap.codes[2]);
			this.addRegion(this.centerX - 2, arrowsY + Layout.lineCount * font.lineHeight, arrowHeight + 4, arrowHeight + 4, KeyMap.codes[3]);
		}
		else if (menuId == 18) {
			this.addRegion(0, Layout.rowHeight, screenWidth, this.screenHeight - Layout.rowHeight - bottomBarHeight - 4, KeyMap.codes[6]);
		}
		else if (menuId == 2) {
			
			// option that is currently selected
			int i2 = 0;
			// holds the arrow image height
			int arrowHeight = this.arrowImage.getHeight();
			// badgePositions stores x,y pairs, so the selection times two indexes the pair;
			// selection 1 gives x at [2], y at [3], and badgeImages[1].
			i2 = animFrames2[2] << 1;
			int i3 = 0;
			int i4 = 0;
			// holds width and height
			int wi = badgeImages[i2 / 2].getWidth();
			int hi = badgeImages[i2 / 2].getHeight();
			
			// Keeps the left arrow from starting left of the screen edge.
			if ((i3 = Layout.badgePositions[i2] - buttonHeight) < 0)
				i3 = 0;							
			
			this.addRegion(i3 - 2, Layout.badgePositions[i2 + 1] + Layout.badgeOffsetY + (hi/2) - (arrowHeight >> 1) -2, arrowHeight + 4, arrowHeight + 4, KeyMap.codes[4]);
			// Pulls the right arrow back so it ends at the screen edge when the badge reaches too
			// far right.
			if (Layout.badgePositions[i2] + wi > this.screenWidth - buttonHeight)
				i4 = this.screenWidth - buttonHeight;
			else
				i4 = Layout.badgePositions[i2] + wi;
			
			this.addRegion(i4 - 2, Layout.badgePositions[i2 + 1] + Layout.badgeOffsetY + (hi/2) - (arrowHeight >> 1) -2, arrowHeight + 4, arrowHeight + 4, KeyMap.codes[5]);
			
		}		
		// stage selector
		else if (menuId == 9) {
			// stagePositions is indexed first by the badge selected on menu 2, then by the x,y
			// pair of the stage selected here.
			int i = this.animFrames2[9] << 1;			
			// offset of the selected stage
			this.cursorOffsetX = Layout.stagePositions[this.animFrames2[2]][i];
			this.cursorOffsetY = Layout.stagePositions[this.animFrames2[2]][i+1];			
			int h = cursorImage.getHeight();
			int w = cursorImage.getWidth();
			// find out x and y
			int x = this.centerX - w/2 + this.cursorOffsetX + cursorSize / 2;
			int y = this.centerY - h/2 + this.cursorOffsetY + cursorSize / 2;
			
			w = buttonImage.getWidth() / 2;	
			
			this.addRegion(x - w - buttonHeight - 2, y - (buttonHeight >> 1) -2, buttonHeight + 4, buttonHeight + 4, KeyMap.codes[4]);
			this.addRegion(x + w - 2, y - (buttonHeight >> 1) - 2, buttonHeight + 4, buttonHeight + 4, KeyMap.codes[5]);
		}
		// options menu
		else if (menuId == 7) {
			int px_allowed = this.decorImage.getHeight();
			
			int x = 0;
			
			// Three option columns sit at a quarter, half and three quarters of the width; with
			// centerX 120, column 0 starts at 60 and column 2 at 180, each less half the image
			// height. Any other selection leaves x at 0.
			switch (this.animFrames2[7])
			{
			case 0:
				x = this.centerX / 2 - px_allowed / 2;
				break;
			case 1:
				x = this.centerX - px_allowed / 2;
				break;
			case 2:
				x = this.centerX / 2 + this.centerX - px_allowed / 2;
				break;
			default:
				break;
			}
			
			// left and right buttons beside the selected option
			this.addRegion(x - buttonHeight - 2, Layout.optionsY + (px_allowed / 2) - (buttonHeight >> 1) -2, buttonHeight + 4, buttonHeight + 4, KeyMap.codes[4]);
			this.addRegion(x + px_allowed - 2, Layout.optionsY + (px_allowed / 2) - (buttonHeight >> 1) -2, buttonHeight + 4, buttonHeight + 4, KeyMap.codes[5]);
			
		}
		// list menus
		else
		{
			int accum = 0;
			
			// accum counts visible rows up to maxVisibleItems, and the index passed is accum plus
			// indexOffsets; with an offset of 3, the first row reports entry 3. Entries of -1 take
			// no row.
			for (int i = 0 ; i < menuEntries[menuId].length; i++)
			{
				// entries of -1 are skipped
				if (menuEntries[menuId][i] > -1 && accum < Layout.maxVisibleItems) {
					this.addIndexedRegion(0, Layout.listTop + (accum * Layout.rowHeight), this.getWidth(),
							this.buttonHeight, KeyMap.codes[6], (accum + indexOffsets[menuId]));
					++accum;
				}
			}			

			// scroll arrows when the list does not fit
			if (enabledFlags[menuId] > Layout.maxVisibleItems)
				this.addRegion(buttonHeight - 2, Layout.listTop - Layout.rowHeight + 2, buttonHeight + 4, buttonHeight + 4, KeyMap.codes[2]);
			
			// The down arrow goes just below the last row added, so its place depends on accum.
			if (enabledFlags[menuId] > Layout.maxVisibleItems)
				this.addRegion(buttonHeight - 2, Layout.listTop + (accum * Layout.rowHeight) + 2, buttonHeight + 4, buttonHeight + 4, KeyMap.codes[3]);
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
	public final void setLevelValue(int level_v) {
		// In state -9 the selection lives in selectedItem; otherwise it is stored per menu as a
		// byte, so values outside -128..127 wrap.
		if (state == -9) {
			this.selectedItem = level_v;
		}
		else animFrames2[this.menuId] = (byte) level_v;
	}	
	
	/**
	 * Touch input goes through keyPressed and keyReleased, so it follows the same handling as
	 * hardware keys.
	 */
	public final void fireKey(int key, boolean hasPressed) {
		if (hasPressed)
			keyPressed(key);
		else
			keyReleased(key);
	}

	private void handlePointer(int x, int y, boolean pressed) {
		// State -8 handles only the centre area and returns before any region is checked.
		if (state == -8) {

			// The area is half the image width, centred, plus 2 pixels each side; with width 80 it
			// spans centerX-22 to centerX+22.
			if (x >= this.centerX - (this.bigStageImage.getWidth() >> 2) - 2 && 
					x <= this.centerX + (this.bigStageImage.getWidth() >> 2) + 2 &&
						y >= this.screenHeight - (this.buttonHeight << 1) - 4 &&
						y <= this.screenHeight - (this.buttonHeight << 1) + (this.bigStageImage.getWidth() >> 1)) {
				fireKey(KeyMap.codes[6], pressed);
			}
			return;
		}
		
		if (state == -9)
		{
			// soft button at the left
			if (x >= GameScreen.eventId && x <= GameScreen.eventId + bottomBarHeight + 2 && 
					y >= getHeight() - 2 - bottomBarHeight && y <= getHeight())
			{
				fireKey(KeyMap.codes[0], pressed);
			}
			// soft button at the right when the keys are swapped
			if (GameScreen.swapKeys && x <= getWidth() - GameScreen.eventId && x >= getWidth() - GameScreen.eventId - 2 - bottomBarHeight &&
					y >= getHeight() - 2 - bottomBarHeight && y <= getHeight())
			{
				fireKey(KeyMap.codes[0], pressed);
			}
		}		
		else if (state == -2)
		{
			// left soft button
			if (x >= GameScreen.eventId && x <= GameScreen.eventId + 2 + bottomBarHeight &&
					y >= screenHeight - 2 - bottomBarHeight && y <= screenHeight)
			{
				// Swapping changes which menus a button works on, not the code it sends: the left
				// button always sends codes[0] and the right codes[1]. Menus 5 and 6 appear only
				// in the shorter list; 0, 8, 16, 14, 18, 11, 15, 13, 4, 12 and 19 appear only in
				// the longer one.
				if (!GameScreen.swapKeys && (menuId == 10 ||
						menuId == 7 ||	
						menuId == 9 ||
						menuId == 2 ||
						menuId == 0 ||
						menuId == 8 ||
						menuId == 16 ||
						menuId == 14 ||
						menuId == 17 ||
						menuId == 18 ||
						menuId == 11 ||
						menuId == 15 ||
						menuId == 13 ||
						menuId == 4 ||
						menuId == 1 ||
						menuId == 12 ||
						menuId == 19 ||
						menuId == 20 ||
						menuId == 23 ||
						menuId == 21 ||
						menuId == 22)) fireKey(KeyMap.codes[0], pressed);
				else if (GameScreen.swapKeys && (menuId == 10 ||
						menuId == 7 ||
						menuId == 9 ||
						menuId == 2 ||
						menuId == 5 ||
						menuId == 6 ||
						menuId == 17 ||
						menuId == 1 ||
						menuId == 20 ||
						menuId == 23 ||
						menuId == 21 ||
						menuId == 22)) fireKey(KeyMap.codes[0], pressed);
			}
			// right soft button
			else if (x <= screenWidth - GameScreen.eventId && x >= screenWidth - GameScreen.eventId - 2 - bottomBarHeight && 
					y >= screenHeight - 2 - bottomBarHeight && y <= screenHeight)
			{
				if (!GameScreen.swapKeys && (menuId == 10 ||
						menuId == 7 ||
						menuId == 9 ||
						menuId == 2 ||
						menuId == 5 ||
						menuId == 6 ||
						menuId == 17 ||
						menuId == 1 ||
						menuId == 20 ||
						menuId == 23 ||
						menuId == 21 ||
						menuId == 22)) fireKey(KeyMap.codes[1], pressed);
				else if (GameScreen.swapKeys && (menuId == 10 || 
						menuId == 7 ||
						menuId == 9 ||
						menuId == 2 ||
						menuId == 0 ||
						menuId == 8 ||
						menuId == 16 ||
						menuId == 14 ||
						menuId == 17 ||
						menuId == 18 ||
						menuId == 11 ||
						menuId == 15 ||
						menuId == 13 ||
						menuId == 4 ||
						menuId == 1 ||
						menuId == 12 ||
						menuId == 19 ||
						menuId == 20 ||
						menuId == 23 ||
						menuId == 21 ||
						menuId == 22)) fireKey(KeyMap.codes[1], pressed);					
			}
		}
		else if (state == -1)
		{
			// centre button
			if (x >= centerX - (bigStageImage.getWidth() >> 2) &&
					x <= centerX + (bigStageImage.getWidth() >> 2) && 
					y >= screenHeight - bigStageImage.getHeight() - 4 && y <= screenHeight)
					{
						isRunning = pressed;
						fireKey(KeyMap.codes[6], pressed);
					}
			else 
				// left soft button when the keys are swapped
				if (GameScreen.swapKeys && 
						x >= GameScreen.eventId && x <= GameScreen.eventId + 2 + bottomBarHeight &&
							y >= screenHeight - 2 - bottomBarHeight && y <= screenHeight)
				{
					fireKey(KeyMap.codes[0], pressed);
				}
				// right soft button when the keys are not swapped
				else if (!GameScreen.swapKeys && 
						x <= screenWidth - GameScreen.eventId && x >= screenWidth - GameScreen.eventId - 2 - bottomBarHeight && 
							y >= screenHeight - 2 - bottomBarHeight && y <= screenHeight)
				{
					fireKey(KeyMap.codes[1], pressed);
				}
		}	
		
		// fire every touch region that contains the point
		for (int i = 0; i < hitRegions.size(); ++i){
			TouchRegion tr = (TouchRegion) hitRegions.elementAt(i);

			if (x >= tr.x && y >= tr.y && x <= tr.x + tr.width
					&& y <= tr.y + tr.height) {
				if (state == -9) {
					frameCount2 = selectedItem;
				} else if (state == -2) {
					frameCount2 = animFrames2[this.menuId];
				}				
				tr.trigger(pressed);
			}
		}
	}

	protected final void pointerDragged(int x, int y) {
	}

	protected final void pointerPressed(int x, int y) {
		// sizeChanged sets inputLocked in landscape; state -9 still takes touches then.
		if (GameScreen.inputLocked && state != -9) return;
		
		// The logical screen is half the canvas size here, so a touch at 200,300 becomes 100,150.
		if (GameScreen.useDoubleBuffer) {
			x /= 2;
			y /= 2;
		}		
		
		// Stored so the release is sent to the pressed point even if the finger moved.
		this.lastKey = x;
		this.lastAction = y;
		if (GameScreen.shortcutsEnabled)
			handleEdgeTouch(x, y, true);
		handlePointer(x, y, true);
	}

	protected final void pointerReleased(int x, int y) {
		if (GameScreen.inputLocked && state != -9) return;
		
		if (GameScreen.useDoubleBuffer) {
			x /= 2;
			y /= 2;
		}		
		
		if (GameScreen.shortcutsEnabled)
			handleEdgeTouch(x, y, false);
		// the release goes to the point that was pressed
		handlePointer(this.lastKey, this.lastAction, false);
	}

	// taps in the top corners act as number keys
	private void handleEdgeTouch(int x, int y, boolean pressed) {
		// '*' key
		if (menuId == 0 && x > 0 && x < GameScreen.fpsTarget
				&& y > 0 && y < GameScreen.fpsTarget) fireKey(42,
				pressed);					
		// On menu 5 the '*' corner works only when elapsedFrames equals 6; the corner square's
		// side is GameScreen.fpsTarget.
		if (menuId == 5 && GameScreen.elapsedFrames == 6 && x > 0
				&& x < GameScreen.fpsTarget && y > 0 && y < GameScreen.fpsTarget)
			fireKey(42, pressed);
		// The return stops a top-left touch from also being checked as the '9' corner.
		if (state == -1) {
			// '7' key
			if (x > 0 && x < GameScreen.fpsTarget && y > 0 && y < GameScreen.fpsTarget) {
				fireKey(55, pressed);
				return;
			}
			// '9' key
			if (x > screenWidth - GameScreen.fpsTarget && x < screenWidth && y > 0 && y < GameScreen.fpsTarget)
				fireKey(57, pressed);
		}
	}	
	
	/**
	 * Returns the logical width, which is half the canvas width with the double buffer;
	 * buildButtons uses it for full-width regions.
	 */
	public final int getWidth() {
		return screenWidth;
	}

	public final int getHeight() {
		return screenHeight;
	}

	
	/**
	 * Landscape locks input and calls hideNotify; portrait unlocks and calls showNotify; state -9
	 * skips both calls.
	 */
	public final void sizeChanged(int w, int h) {
		if (GameScreen.useDoubleBuffer) {
			// The new canvas size goes to slots 2 and 3, while slots 0 and 1 hold the portrait
			// size restored below.
			GameScreen.imageDimensions[2] = w;
			GameScreen.imageDimensions[3] = h;			
		}
		
		if (w > h) {
			// landscape
			GameScreen.inputLocked = true;
			
			if (this.state != -9) hideNotify();
			
			if (GameScreen.useDoubleBuffer) {
				// Halving gives a 640x360 canvas a 320x180 logical screen centred at 160,90 and a
				// 640x180 back buffer.
				screenWidth = w >> 1;
				screenHeight = h >> 1;
				centerX = screenWidth >> 1;
				centerY = screenHeight >> 1;
				GameScreen.bufferImage = Image.createImage(screenWidth,screenHeight);
				GameScreen.backBuffer = Image.createImage(w,h >> 1);
			}			
			else {
				screenWidth = w;
				screenHeight = h;
				centerY = screenHeight / 2;
				centerX = screenWidth / 2;
			}
		}
		else {
			GameScreen.inputLocked = false;
			if (this.state != -9) showNotify();
			
			if (GameScreen.useDoubleBuffer) {
				// A failure from createImage, such as a zero dimension, is printed and the sizes
				// already assigned stay in place.
				try {
					screenWidth = GameScreen.imageDimensions[0];
					screenHeight = GameScreen.imageDimensions[1];
					centerY = screenHeight / 2;
					centerX = screenWidth / 2;
					GameScreen.bufferImage = Image.createImage(GameScreen.imageDimensions[0],GameScreen.imageDimensions[1]);
					GameScreen.backBuffer = Image.createImage(GameScreen.imageDimensions[2],GameScreen.imageDimensions[1]);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}				
			}
			else {
				screenWidth = w;
				screenHeight = h;
				centerY = this.screenHeight / 2;
				centerX = this.screenWidth / 2;
			}
		}

		// Must run after screenWidth and screenHeight are final, since it derives the content area
		// from them.
		updateLayout();

		// one region per item, centred vertically
		if (state == -9) {
			
			hitRegions.removeAllElements();

			// Centres the item block: height 320, line height 20 and 5 items give top 110, with
			// regions at 108, 128 and so on.
			int top = getHeight() - font.lineHeight * itemCount;
			top = top >> 1;
			for (int i = 0; i < itemCount; ++i) {
				this.addIndexedRegion(0, top + i * font.lineHeight - 2,
						this.getWidth(), this.buttonHeight, KeyMap.codes[6], i);
			}			
		}		
	}
	
	
	private void updateLayout() {
		// With screenHeight 320 and topY 30, contentHeight is 285.
		Layout.contentHeight = screenHeight - 2 - Layout.topY - 3;
		Layout.contentWidth = screenWidth - 8;
	}
}
