/*
 * Draws every menu and info screen of the game canvas, and manages pause, resume and exit around
 * the platform's hide and show callbacks. paint either shows a logo or lets the inherited
 * drawScene render the current state, which uses the paint helpers here keyed on stateValue. When
 * double buffering is on, each frame is drawn off screen and then stretched onto the display. The
 * per-menu byte arrays animFrames2, enabledFlags and indexOffsets are shared across these helpers
 * as selection, count and scroll position. pauseGame stores screenState in lowestBound, and
 * resumeGame restores it from there, so the two must run as a pair.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen2 extends GameScreen implements Runnable {

	// Each bit of savedScore unlocks one entry of menu 6.
	private void initUnlocks(int deadNum) {
		// Only a class-2 sprite sets a bit. Its bit index is deadNum minus 70, and dividing by the
		// power of two and then taking modulo 2 reads that bit, which is added only when it is
		// clear. A repeat therefore never carries into a higher bit.
		if (spriteClass(deadNum) == 2) {
			deadNum -= 70;
			int unlockRand = 1 << deadNum;
			if ((savedScore / unlockRand) % 2 != 1) {
				savedScore += unlockRand;
			}
		}
		// Rebuilds menu 6 from the bits. For example, savedScore 5 has bits 0 and 2 set, so the
		// entries become 95, -1, 97. paintList skips any entry of -1 or below.
		int unlocked = 1;
		for (int i = 0; i < menuActions[6].length; i++) {
			if ((savedScore / unlocked) % 2 == 1) {
				menuActions[6][i] = (byte) (i + 95);
			} else {
				menuActions[6][i] = -1;
			}

			unlocked <<= 1;
		}
	}

	@Override
	public final void hideNotify() {

		// When soundFlag is set, platform hide and show events leave the game state untouched.
		if (GameScreen.soundFlag) {
			return;
		}
		pauseGame();
	}

	@Override
	public final void showNotify() {

		if (GameScreen.soundFlag) {
			return;
		}
		resumeGame();
	}

	private byte pauseGame() {
		// A second pause would overwrite lowestBound with the paused state and lose the state to
		// restore, so it returns 0 instead.
		if ((screenState == -7) || (screenState == -8)) {
			return 0;
		}
		// lowestBound holds the pre-pause screenState until resumeGame consumes it.
		lowestBound = screenState;
		screenState = -7;
		clearKeyStates();
		if (!pauseKeepsSound) {
			music.stopTrack();
		}
		// A pause from state -1 is turned into an exit request. The state to restore becomes -2
		// with stateValue 4, and buildButtons prepares that screen.
		if ((lowestBound != -1)) {
		} else {
			lowestBound = -2;
			stateValue = 4;
			exitRequested = true;
			buildButtons();
		}
		// Pausing from -2 without a pending exit uses state -8, which resumeGame refuses to leave.
		if ((lowestBound == -2) && (!exitRequested)) {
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
		if (lowestBound != -1000000) {
			screenState = lowestBound;
		}
		lowestBound = -1000000;
		// Music restarts only when play resumes in state -2, with no exit pending and a retryCount
		// of at least 1.
		if ((screenState != -2) || (exitRequested) || (retryCount < 1)) {
			return;
		}

		// States 2, 9 and 7 use track 1, states 12 and 13 stay silent, and every other state uses
		// track 0.
		if ((stateValue == 2) || (stateValue == 9) || (stateValue == 7)) {
			music.playTrack(1);
		} else {
			if ((stateValue != 12) && (stateValue != 13)) {
				music.playTrack(0);
			}
		}

	}

	private void exitApp() {
		// State -4 makes paint return at once, so nothing is drawn while the app shuts down.
		setScreenState(-4, 0);
		music.stopTrack();
		if (!demoEnabled) {
			saveGameRecord();
		}
		flagReady = false;
		ghostbusters.app.destroyApp(false);
		ghostbusters.app.notifyDestroyed();
	}

	private static boolean allUnlocked = false;
	private TextRenderer font = new TextRenderer();

	private void paintBackground(Graphics g) {
		g.drawImage(backgroundLeft, 0, height, 36);

		g.drawImage(backgroundImage, halfWidth, 0, 17);

		// During state 0, blinkImage is shown on 2 of every 4 ticks (counter%4 of 2 or 3).
		if ((stateValue == 0) && (counter % 4 > 1)) {
			g.drawImage(blinkImage, 0, height, 36);
		}

		// The text is hidden for the "en" language code. In state 0 it flashes, showing on 5 of
		// every 8 ticks.
		if (((stateValue != 0) || (counter % 8 < 5))
				&& (!langCodes[savedSlot].equals("en"))) {
			font.drawText(messages[0], halfWidth, count.startY, g);
		}
	}

	private void paintStatusBar(Graphics g) {
		// The arrow image sits between two strips of 2-pixel lines, one running from x 0 to
		// maxHeight and one from the arrow's right edge to the screen edge.
		int startX = count.maxHeight + arrowImage2.getWidth();
		int startX2 = count.maxHeight;
		int startY = count.baseline - arrowImage2.getHeight();
		int textY = startY + arrowImage2.getHeight() / 2 - font.textHeight / 2;

		g.setClip(0, 0, width, height);
		g.setColor(100, 135, 137);
		g.fillRect(0, startY, startX2, 2);
		g.setColor(255, 255, 255);
		g.fillRect(0, count.baseline - 4, startX2, 2);
		g.fillRect(startX, count.baseline - 7, width, 2);
		g.setColor(78, 84, 111);
		g.fillRect(0, count.baseline - 2, startX2, 2);
		g.fillRect(startX, count.baseline - 5, width, 2);
		g.drawImage(arrowImage2, startX2, startY, 20);

		if ((stateValue == 9) || (stateValue == 7)) {
			font.drawCentered(messages[(57 + this.animFrames2[2])], buttonHeight, textY, g);
		}
		if (stateValue == 2) {
			font.drawCentered(
					new StringBuffer().append(messages[56]).append(" ").append(this.animFrames2[2] + 1).toString(),
					buttonHeight, textY, g);
		}
	}

	private void paintDial(Graphics g) {
		// spriteCoords[gapIndex] stores points as interleaved x,y pairs relative to the centred
		// cursorImage. Menu 9 with n entries therefore needs 2n values.
		int panelHeight = count.threshold;
		int startY = halfHeight - panelHeight / 2;
		int startX = halfWidth - cursorImage.getWidth() / 2;
		int startY2 = halfHeight - cursorImage.getHeight() / 2;
		byte gapIndex = this.animFrames2[2];

		g.setColor(0, 0, 0);
		g.fillRect(0, 0, width, height);
		g.setColor(108, 120, 180);
		g.fillRect(0, startY, width, panelHeight);
		g.setColor(255, 255, 255);
		g.drawLine(0, startY - 1, width, startY - 1);
		g.drawLine(0, startY + panelHeight + 1, width, startY + panelHeight + 1);
		g.drawImage(cursorImage, halfWidth, halfHeight, 3);
		// Each of the n-1 links is drawn at the midpoint of two neighbouring points, using the
		// imgTitle slice that starts at 2*zoomOffset.
		for (int i = 0; i < menuActions[9].length - 1; i++) {
			int doorX = (count.spriteCoords[gapIndex][i << 1] + count.spriteCoords[gapIndex][(i << 1) + 2]) / 2;
			int doorY = (count.spriteCoords[gapIndex][(i << 1) + 1] + count.spriteCoords[gapIndex][(i << 1) + 3]) / 2;
			g.setClip(startX + doorX, startY2 + doorY, zoomOffset, zoomOffset);
			g.drawImage(imgTitle, startX + doorX - zoomOffset * 2, startY2 + doorY, 20);
		}
		for (int i = 0; i < menuActions[9].length; i++) {
			g.setClip(startX + count.spriteCoords[gapIndex][i << 1], startY2 + count.spriteCoords[gapIndex][(i << 1) + 1],
					zoomOffset, zoomOffset);
			// Points before enabledFlags[9] show the imgTitle slice at zoomOffset, and the rest
			// show the first slice, because the image is shifted left under a zoomOffset-square
			// clip.
			if (i < this.enabledFlags[9]) {
				g.drawImage(imgTitle, startX + count.spriteCoords[gapIndex][i << 1] - zoomOffset,
						startY2 + count.spriteCoords[gapIndex][(i << 1) + 1], 20);
			} else {
				g.drawImage(imgTitle, startX + count.spriteCoords[gapIndex][i << 1],
						startY2 + count.spriteCoords[gapIndex][(i << 1) + 1], 20);
			}
		}
		int cursorDrawX = startX + (cursorX + zoomOffset / 2);
		int cursorDrawY = startY2 + (cursorY + zoomOffset / 2);
		int arrowSpan = buttonImage.getWidth() / 2;
		g.setClip(0, 0, width, height);
		g.drawImage(buttonImage, cursorDrawX, cursorDrawY, 3);
		int blink = counter / 2;

		int blinkOffset = blink % 2;
		// The arrows appear only in state 9 once the cursor is within 4 pixels of offsetX and
		// offsetY on both axes. For example, cursorX 10 and offsetX 13 differ by 3, which
		// qualifies.
		if ((Math.abs(cursorX - offsetX) < 4) && (Math.abs(cursorY - offsetY) < 4)
				&& (stateValue == 9)) {
			// Drawing the strip buttonHeight to the left of a buttonHeight-wide clip exposes its
			// second slice, while the right arrow exposes the first. blinkOffset alternates
			// between 0 and 1 every two ticks to nudge both arrows.
			g.setClip(blinkOffset + cursorDrawX - arrowSpan - buttonHeight, 0, buttonHeight, height);
			g.drawImage(arrowImage, blinkOffset + cursorDrawX - arrowSpan - buttonHeight * 2, cursorDrawY, 6);

			g.setClip(blinkOffset + cursorDrawX + arrowSpan, 0, buttonHeight, height);
			g.drawImage(arrowImage, blinkOffset + cursorDrawX + arrowSpan, cursorDrawY, 6);
		}
		font.drawWrapped(
				new StringBuffer().append(messages[(57 + this.animFrames2[2])]).append(" ")
						.append(this.animFrames2[9] + 1).toString(),
				halfWidth, startY + panelHeight + 5, width, count.tileHeight, 0, false,
				17, g);
	}

	private void paintBadges(Graphics g) {
		// scoreTable holds an x,y pair per badge, so doubling the index addresses the x and adding
		// 1 addresses the y.
		int startId = animFrames2[2] << 1;
		int dialChoice = badgeImages[startId / 2].getWidth();
		int blink = badgeImages[startId / 2].getHeight();

		g.setColor(0, 0, 0);
		g.fillRect(0, 0, width, height);
		g.drawImage(headerImage, width - headerImage.getWidth() >> 1, count.baseline, 20);
		g.setColor(255, 255, 255);
		g.drawLine(0, count.baseline + headerImage.getHeight() + 1, width, count.baseline
				+ headerImage.getHeight() + 1);
		g.drawImage(badgeImages[startId / 2], count.scoreTable[startId], count.baseline
				+ count.scoreTable[startId + 1], 20);

		int arrowOffset = counter / 2 % 2;
		int arrowX = count.scoreTable[startId] - buttonHeight;
		// The left arrow is clamped to x 0 and the right one to width-buttonHeight, so both stay
		// on screen next to edge badges.
		if (arrowX < 0) {
			arrowX = 0;
		}
		g.setClip(arrowX + arrowOffset, 0, buttonHeight, height);
		g.drawImage(arrowImage, arrowX + arrowOffset - buttonHeight,
				count.scoreTable[startId + 1] + count.baseline + blink / 2, 6);
		int arrowY = count.scoreTable[startId] + dialChoice;
		if (arrowY > width - buttonHeight) {
			arrowY = width - buttonHeight;
		}
		g.setClip(arrowY + arrowOffset, 0, buttonHeight, height);
		g.drawImage(arrowImage, arrowY + arrowOffset,
				count.scoreTable[startId + 1] + count.baseline + blink / 2, 6);
		g.setClip(0, 0, width, height);
		// Dots are drawn on badges from 4 down to just above savedProgress[0]/10. For example, 23
		// gives 2, so badges 4 and 3 get dots, and any value of 50 or more gives none.
		for (int i = 4; i > this.savedProgress[0] / 10; i--) {
			dialChoice = badgeImages[i].getWidth();
			blink = badgeImages[i].getHeight();
			g.drawImage(dotImage, count.scoreTable[i << 1] + dialChoice / 2,
					count.scoreTable[(i << 1) + 1] + count.baseline + blink / 2, 3);
		}
	}

	private void paintFrame(Graphics g) {
		// Tiles menuBack over a clipped area that is screenHeight wide and boardWidth tall. The
		// extra +1 tile covers the remainder, so for a width of 100 and a tile of 32 it draws 4
		// columns (128 px) and the clip trims the overflow.
		g.setClip(4, count.pieceY, count.screenHeight, count.boardWidth);

		int k = menuBack.getWidth();
		for (int i = 0; i < count.screenHeight / k + 1; i++) {
			for (int j = 0; j < count.boardWidth / k + 1; j++) {
				g.drawImage(menuBack, 4 + i * k, count.pieceY + j * k, 20);
			}
		}
		g.setClip(0, 0, width, height);
		g.setColor(255, 255, 255);
		// Two nested rectangles give a 2-pixel white border just outside the clip.
		g.drawRect(3, count.pieceY - 1, count.screenHeight, count.boardWidth + 2);
		g.drawRect(2, count.pieceY - 2, count.screenHeight + 2, count.boardWidth + 4);
	}

	private void paintHint(Graphics g) {
		int selectedId = 0;
		switch (stateValue) {
		case 8:
			selectedId = 110;
			break;
		case 15:
			selectedId = 2;
			break;
		case 14:
			selectedId = 85;
			break;
		case 16:
			selectedId = 106;
			break;
		case 19:
			selectedId = 81;
			break;
		}

		// Any stateValue not listed maps to 0, which means no hint.
		if (selectedId == 0) {
			return;
		}
		int dialChoice;

		// Text narrower than the screen is centred on one line a tile above startX. Otherwise it
		// is wrapped within width-4, starting two tiles above so the extra line fits.
		if ((dialChoice = font.measureText(messages[selectedId])) < width) {
			font.drawCentered(messages[selectedId], 0, count.startX - count.tileHeight, g);
		} else {
			font.drawWrapped(messages[selectedId], 0, count.startX - count.tileHeight * 2, width - 4,
					2, 0, false, 20, g);
		}
	}

	private void paintTitleText(Graphics g, int stateId) {
		int frame = counter % halfHeight;
		String text = "";
		switch (stateId) {
		case 20:
			text = messages[138];
			break;
		case 21:
			text = new StringBuffer().append(messages[124]).append("\n\n")
					.append(infoText).toString();
			break;
		case 22:
			text = new StringBuffer().append(messages[125]).append("\n\n")
					.append(messages[123]).toString();
			break;
		}

		// Folding counter%halfHeight turns it into a triangle wave from 0 up to halfHeight/2 and
		// back. For example, with halfHeight 160 and counter 100, the frame is 100, folds to 60,
		// and gives a y offset of 120.
		if (frame > halfHeight / 2) {
			frame = halfHeight - frame;
		}
		font.drawWrapped(text, halfWidth, count.tileHeight + (frame << 1), width - 4, 10, 0,
				false, 17, g);

		// The black bar over the bottom bottomBarHeight pixels hides any scrolled text that
		// reaches the bottom.
		g.setClip(0, 0, width, height);
		g.setColor(0, 0, 0);
		g.fillRect(0, height - bottomBarHeight, width, bottomBarHeight);
	}

	private void paintHeartRow(Graphics g) {
		int offset = decorImage.getHeight();
		int pointer = 0;
		// For example, animFrames2[9]=2 and animFrames2[2]=1 give a threshold of 12, and slots 1
		// and 2 get a dot while their savedProgress value is below it.
		int threshold = animFrames2[9] + animFrames2[2] * 10;

		// The three slots sit at a quarter, a half and three quarters of the width. Each is a
		// square as wide as decorImage is tall.
		switch (animFrames2[7]) {
		case 0:
			pointer = halfWidth / 2 - offset / 2;
			break;
		case 1:
			pointer = halfWidth - offset / 2;
			break;
		case 2:
			pointer = halfWidth / 2 + halfWidth - offset / 2;
			break;

		}
		g.setClip(0, 0, width, height);
		// Using <= adds one extra tile, so the frame strip always reaches the right edge.
		for (int i = 0; i <= width / frameImage.getWidth(); i++) {
			g.drawImage(frameImage, i * frameImage.getWidth(), count.gridOffsetX - count.speedLevel, 20);

			g.drawImage(frameImage, i * frameImage.getWidth(), count.gridOffsetY - count.speedLevel * 2, 20);
		}

		// Each slot clips decorImage to one square and shifts the image by 0, 1 or 2 squares to
		// show its own slice.
		g.setClip(halfWidth / 2 - offset / 2, 0, offset, height);
		g.drawImage(decorImage, halfWidth / 2 - offset / 2, count.gridOffsetY, 20);

		g.setClip(halfWidth - offset / 2, 0, offset, height);
		g.drawImage(decorImage, halfWidth - offset / 2 - offset, count.gridOffsetY, 20);

		if (savedProgress[1] < threshold) {
			g.drawImage(dotImage, halfWidth, count.gridOffsetY + offset / 2, 3);
		}
		g.setClip(halfWidth + halfWidth / 2 - offset / 2, 0, offset, height);
		g.drawImage(decorImage, halfWidth + halfWidth / 2 - offset / 2 - offset * 2, count.gridOffsetY,
				20);

		if (savedProgress[2] < threshold) {
			g.drawImage(dotImage, halfWidth + halfWidth / 2, count.gridOffsetY + offset / 2, 3);
		}
		g.setClip(0, 0, width, height);
		g.setColor(255, 0, 0);
		g.drawRect(pointer, count.gridOffsetY, offset, offset);
		g.drawRect(pointer + 1, count.gridOffsetY + 1, offset - 2, offset - 2);
		int blink = counter / 2;
		int blinkOffset = blink % 2;
		g.setClip(pointer - buttonHeight + blinkOffset, 0, buttonHeight, height);
		g.drawImage(arrowImage, pointer - buttonHeight * 2 + blinkOffset, count.gridOffsetY + offset / 2, 6);

		g.setClip(pointer + offset + blinkOffset, 0, buttonHeight, height);
		g.drawImage(arrowImage, pointer + offset + blinkOffset, count.gridOffsetY + offset / 2, 6);
		font.drawWrapped(messages[menuActions[7][this.animFrames2[7]]], halfWidth, count.gridOffsetX,
				width - 4, 2, 0, false, 17, g);
	}

	private void paintBars(Graphics g) {
		g.setClip(0, 0, width, height);
		// For each cell, the colour cycles through the palette and the height (counter+j)%cellSize
		// grows and wraps. For example, with cellSize 8, counter 10 and j 3, the height is 5. The
		// x position is shifted by sineTable.
		for (int j = 0; j < count.cellCount; j++) {
			g.setColor(count.palette[j % count.palette.length]);
			int k = (counter + j) % count.cellSize;
			byte byte0 = count.sineTable[(counter + j)
					% count.sineTable.length];
			g.fillRect(byte0
					+ count.rowBuffer[j], count.colBuffer[j], count.cellSize, k);
		}
	}

	private void paintTicker(Graphics g) {
		g.setClip(0, 0, width, height);
		for (int i = 0; i <= width / frameImage.getWidth(); i++) {
			g.drawImage(frameImage, i * frameImage.getWidth(), count.gridOffsetX - count.speedLevel, 17);
		}

		// State 13 always shows entry 0 of menu 13, while state 12 shows the entry chosen by
		// modeFlag.
		if (stateValue == 13) {
			font.drawWrapped(messages[menuActions[13][0]], halfWidth, count.gridOffsetX,
					width - 4, 5, 0, false, 17, g);
		}

		if (stateValue == 12) {
			font.drawWrapped(messages[menuActions[12][modeFlag]], halfWidth, count.gridOffsetX,
					width - 4, 5, 0, false, 17, g);
		}
	}

	private void paintList(Graphics g) {
		// iCurrentID counts the non-hidden entries seen so far, and iStartID counts the rows
		// drawn. Entries before indexOffsets[stateValue] are scrolled past and take no row.
		int iStartID = 0;
		int iCurrentID = 0;
		for (int i = 0; i < menuActions[stateValue].length; i++) {
			// Entries of -1 or below are hidden and take no slot at all, and drawing stops after
			// tileSize rows.
			if ((menuActions[stateValue][i] <= -1)
					|| (iStartID >= count.tileSize)) {
				continue;
			}
			g.setClip(0, 0, width, height);
			// The highlight marks the row whose scrolled index equals the selection stored in
			// animFrames2.
			if (iStartID + indexOffsets[stateValue] == animFrames2[stateValue]) {
				g.drawImage(imgEnemy, 0, count.startX + iStartID * count.tileHeight, 20);
			}

			int iscreenState = menuActions[stateValue][i];

			if ((iCurrentID >= indexOffsets[stateValue])
					&& ((iscreenState != 7) || (counter % 16 > 7))) {
				if (iscreenState == 119) {
					// Entry 119 is hidden on 3 of every 20 ticks.
					if (counter % 20 >= 3) {
						font.drawCentered(
								(stateValue == 3) ? langNames[i]
										: messages[iscreenState],
								buttonHeight, count.startX + iStartID * count.tileHeight, g);
					}
				} else {
					font.drawCentered(
							(stateValue == 3) ? langNames[i] : messages[iscreenState],
							buttonHeight, count.startX + iStartID * count.tileHeight, g);
				}
			}

			if (iStartID + indexOffsets[stateValue] == animFrames2[stateValue]) {

				int blink = counter / 2;

				int blinkOffset = blink % 2;
				g.setClip(blinkOffset, 0, buttonHeight, height);
				g.drawImage(arrowImage, blinkOffset, count.startX + iStartID
						* count.tileHeight, 20);
			}

			if (iCurrentID >= indexOffsets[stateValue]) {
				iStartID++;
			}

			iCurrentID++;
		}

		int blink = this.counter / 2;

		int blinkOffset = blink % 2;
		// When there are more entries than rows, scroll arrows are drawn above the first row and
		// below the last. Each is clipped to the column at buttonHeight, and the image is shifted
		// by -2 and -1 buttonHeight to expose the slices at 3*buttonHeight and 2*buttonHeight.
		if (this.enabledFlags[stateValue] > count.tileSize) {
			g.setClip(buttonHeight, 0, buttonHeight, height);
			g.drawImage(arrowImage, -2 * buttonHeight, (count.startX
					- count.tileHeight)
					+ blinkOffset, 20);
		}

		if (this.enabledFlags[stateValue] > count.tileSize) {
			g.setClip(buttonHeight, 0, buttonHeight, height);
			g.drawImage(arrowImage, -1 * buttonHeight, count.startX + blinkOffset
					+ (iStartID * count.tileHeight), 20);
		}
	}

	private void paintPanel(Graphics g) {
		// For stateValue below 10, stateValue blocks are stacked upward from startY. Each step is
		// 24 darker and 4 pixels wider, so j=2 gives colour 207 and a width of 28 at halfWidth-14.
		int blockHeight = count.gravity / 4;
		int startY = height - (buttonHeight * 2);
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, width, height);
		if (stateValue == 0) {
			return;
		}
		if (stateValue < 10) {
			if (bannerImage != null) g.drawImage(bannerImage, halfWidth, startY, 17);
			for (int j = 0; j < stateValue; j++) {
				g.setColor(255 - j * 24, 255 - j * 24, 255 - j * 24);
				g.fillRect(halfWidth - 10 - (j << 1), startY
						- (j * blockHeight), 20 + (j << 2), blockHeight);
			}
			font.drawText(messages[3], halfWidth, count.tileHeight,
					g);
		} else {
			// bigStageImage holds two frames side by side. The clip shows half its width, and the
			// shift alternates every two ticks to swap frames.
			g.setClip(halfWidth - bigStageImage.getWidth() / 4, 0, bigStageImage.getWidth() / 2, height);
			g.drawImage(bigStageImage, halfWidth - bigStageImage.getWidth() / 4
					- counter / 2 % 2 * bigStageImage.getWidth() / 2,
					startY, 20);
			if (counter % 8 < 5) {
				font.drawText(messages[37], halfWidth,
						count.tileHeight, g);
			}
		}
		font.drawWrapped(messages[menuIndex2], halfWidth, count.tileHeight * 3,
				width - 4, count.tileSize + 1, 0, false, 17, g);
	}

	@Override
	public final void paint(Graphics g) {
		if (screenState == -4) {
			return;
		}

		if (useDoubleBuffer) {
			screenGraphics = g;
			// While double buffering, the scene is drawn into bufferImage, and the real screen
			// Graphics is kept in screenGraphics for the final copy.
			g = bufferImage.getGraphics();
			bufferGraphics = backBuffer.getGraphics();
		}

		if (moreFlag) {
			g.drawImage(logoImage, 0, 0, 20);
		} else {
			drawScene(g);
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
		if (useDoubleBuffer) {
			screen.setColor(0);
			screen.fillRect(0, 0, viewport[2], viewport[3]);
			try {
				// Copy the frame into the back buffer in 2-pixel columns, then onto the screen in 2-pixel rows
				buffer.drawImage(frame, viewport[2], 0, 24);
				buffer.drawImage(frame, 0, 0, 0);
				// Column x is drawn with the frame shifted by x/2+1 pixels, so screen columns
				// 0,1,2,3,4 show frame columns -1,0,0,1,1. Each frame column is doubled, which
				// stretches the frame 2x horizontally. The two earlier draws fill the edges.
				int x = 0;
				int shiftX = 1;
				while (x <= viewport[2]) {
					buffer.setClip(x, 0, 2, viewport[3]);
					buffer.drawImage(frame, shiftX, 0, 0);
					x += 2;
					shiftX++;
				}
				screen.drawImage(back, 0, 0, 20);
				screen.drawImage(back, 0, viewport[3], 36);
				// The same shift applied to rows doubles the height, so the screen receives the
				// buffer scaled 2x. The anchored draws first cover the top and bottom.
				int y = 0;
				int shiftY = 1;
				while (y <= viewport[3]) {
					screen.setClip(0, y, viewport[2], 2);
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
	 * The selection per menu, indexed by stateValue. Entries 2, 7 and 9 also act as the level,
	 * slot and step indices used by the dial, badge and slot screens.
	 */
	private byte[] animFrames2 = new byte[24];
	/**
	 * Per menu, this is compared with tileSize to decide whether scroll arrows appear. Entry 9 is
	 * the count of dial points drawn with the second slice.
	 */
	private byte[] enabledFlags = new byte[24];
	/**
	 * The scroll offset per menu, which is the number of visible entries skipped before the first
	 * drawn row.
	 */
	private byte[] indexOffsets = new byte[24];
	private byte menuIndex2;
	private boolean exitRequested = false;
	/**
	 * Music resumes only when this is at least 1.
	 */
	private byte retryCount = 0;
	private Image backgroundLeft;
	private Image blinkImage;
	private Image backgroundImage;
	private Image imgEnemy;
	private Image arrowImage;
	private Image arrowImage2;
	private Image buttonImage;
	private Image lifeIcon;
	private Image decorImage;
	private Image dotImage;
	private Image bannerImage;
	private Image bigStageImage;
	private Image menuBack;
	private Image headerImage;
	private Image cursorImage;
	private Image imgTitle;
	private Image[] badgeImages = new Image[5];
	private Image frameImage;
	private Image[] directionImages = new Image[4];
	/**
	 * buttonHeight is the width of one arrow slice, and zoomOffset is the size of one imgTitle
	 * square.
	 */
	private int bottomBarHeight, buttonHeight, zoomOffset, cursorX, cursorY, offsetX, offsetY;

}
