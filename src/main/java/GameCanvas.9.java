import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	public static boolean running = true;
	public static boolean paused = false;
	public static long frameCount = 0L;
	private static long frameTime;
	public static long elapsedTime;
	public static Graphics graphics;
	public static int screenState = 0;
	public static int frameCounter2;
	private static short[] activeTable;
	private static short[] columnOffsets;
	private static short[] altTable;
	public static Sprite[] sprites;
	public static int dataOffset;
	public static int currentStep;
	public static Image titleImage;
	private static final int[] keyMap = {8, 3, 7, 6, 4, 9, 11, 6, 1, 2, 2, 29, 40, 43, 50, 56, 60, 69, 78, 84, 37, 139, 52, 39, 30, 28, 47, 48, 46, 32, 78, 33, 0};
	private static int state = 0;
	private static int[] cursorPositions = new int[11];
	public static int gameMode;
	private static int charIndex;
	private static StringBuffer nameBuffer;
	public static int cursorX;
	private static int bestCombo;
	private static int pendingLines;
	private static int cameraY;
	private static int dirMask = 2;
	private static int comboCount3 = 0;
	private static int facing;
	private static int bonusCounter;
	private static int stringCount;
	private static int beatCounter;
	private static int bestScore;
	private static int beatLimit;
	private static int animFrame2 = -1;
	private static int boardTop;
	private static int selectedIndex;
	private static boolean rightHandHeld;
	private static int dropCountdown;
	public static Level globalLayer = new Level();
	private static Level overlayLayer = new Level();
	private static Cell[] cellsMain = new Cell[12];
	private static Cell[] cells;
	private static int bgHeight;
	/**
	 * getAppProperty returns null for absent keys. LuminesMIDlet.instance must be set before this
	 * class initialises.
	 */
	private static final String[] appUrls = {LuminesMIDlet.instance.getAppProperty("URL-BBRK"), LuminesMIDlet.instance.getAppProperty("URL-MDPL"), LuminesMIDlet.instance.getAppProperty("URL-ASP2"), LuminesMIDlet.instance.getAppProperty("URL-OPERATOR")};
	private static int collectedCount = 0;
	private static int animFrame;
	private static int animSpeed;
	private static int animLoops;
	private static int[] columnHeights2 = new int[36];
	private static boolean canSlide;
	private static boolean autoMoveActive;
	private static boolean autoMoveReady;
	private static int dropLimit;
	private static int fontStyle;
	private static int autoMoveTimer;
	private static int dropCounter;
	private static int targetColumn;
	private static int targetRotation;
	private static int[] flatGrid = new int[160];
	private static int[] columnHeights3 = new int[16];
	private static int[] candidateScores = new int[192];
	private static int[] candidateBlocks = new int[12];
	private static int bestColumn;
	private static int bestRotation;
	private static int beatPosition;
	private static int lastBeatRow;
	private static int flashTimer;
	private static int beatPending;
	private static int beatFlags;
	private static long scoreBase;
	private static long scoreAccum;
	private static long scoreUnit;
	private static boolean beatRunning;
	private static boolean beatPaused;
	private static boolean configDone;
	private static int debugTicks;
	private static int blinkCounter = 0;
	public static boolean demoMode = false;
	public static String lastError;

	private static void drawTimeline() {
		Sprite tileSprite = GameCanvas.sprites[28];
		Sprite reelSprite = GameCanvas.sprites[31];
		Sprite.setClip(9, 0, 7 + GameCanvas.boardTop * 14, 320);
		if (GameCanvas.dropCountdown >= 0 && GameCanvas.rightHandHeld) {
			// The held side blinks on alternate frames while the countdown runs.
			if (GameCanvas.frameCounter2 % 2 == 0) {
				GameCanvas.sprites[19].drawFrame(1, 0, 120, 160, false);
			} else {
				GameCanvas.graphics.setColor(15122110);
				GameCanvas.graphics.fillRect(9, 270, 7 + GameCanvas.boardTop * 14 - 9, 9);
			}
		} else {
			GameCanvas.sprites[19].drawFrame(1, 0, 120, 160, false);
		}
		Sprite.setClip(9 + GameCanvas.boardTop * 14, 0, 234, 320);
		if (GameCanvas.dropCountdown >= 0 && !GameCanvas.rightHandHeld) {
			if (GameCanvas.frameCounter2 % 2 == 0) {
				GameCanvas.sprites[19].drawFrame(2, 0, 120, 160, false);
			} else {
				GameCanvas.graphics.setColor(12570111);
				GameCanvas.graphics.fillRect(9 + GameCanvas.boardTop * 14, 270, 225, 9);
			}
		} else {
			GameCanvas.sprites[19].drawFrame(2, 0, 120, 160, false);
		}
		Sprite.resetClip();
		int leftIndex = 0 + GameCanvas.animFrame2 * 2;
		int rightIndex = GameCanvas.activeTable[34 + GameCanvas.currentStep * 7] * 2;
		reelSprite.playAnimation(leftIndex, GameCanvas.cursorX, (7 + GameCanvas.boardTop * 14 + 9 >> 1) + (GameCanvas.rightHandHeld ? GameCanvas.selectedIndex : 0), 274, true);
		// the same animation must not advance twice in one frame
		if (leftIndex == rightIndex) {
			reelSprite.animTimers[rightIndex] -= GameCanvas.cursorX;
		}
		reelSprite.playAnimation(rightIndex, GameCanvas.cursorX, (9 + GameCanvas.boardTop * 14 + 9 + 225 >> 1) - (GameCanvas.rightHandHeld ? 0 : GameCanvas.selectedIndex), 274, true);
		int barX = GameCanvas.boardTop * 14 + 3;
		int spare = 0;
		// The countdown advances the frame on each call and becomes -1 once the animation ends and
		// the slide offset is zero.
		if (GameCanvas.dropCountdown >= 0 && !tileSprite.drawFrame(18, GameCanvas.dropCountdown++, barX, 271, false) && GameCanvas.selectedIndex == 0) {
			GameCanvas.dropCountdown = -1;
		}
		// The reel offset slides back by 6 per frame and is clamped at 0.
		if (GameCanvas.selectedIndex != 0) {
			GameCanvas.selectedIndex -= 6;
			if (GameCanvas.selectedIndex <= 0) {
				GameCanvas.selectedIndex = 0;
			}
		}
	}

	private static void addEffect(Cell cell) {
		// columnHeights2 is a ring of 12 (progress, x, y) triples, and animLoops points at the
		// newest one.
		GameCanvas.animLoops = (GameCanvas.animLoops + 3) % 36;
		GameCanvas.columnHeights2[GameCanvas.animLoops + 0] = 0;
		GameCanvas.columnHeights2[GameCanvas.animLoops + 1] = cell.x;
		GameCanvas.columnHeights2[GameCanvas.animLoops + 2] = cell.y;
	}

	private static void drawComboStatus() {
		int baseY = 38;
		if (GameCanvas.screenState == 21) {
			baseY += 100;
		}
		if (getSetting(10) == 0) {
			return;
		}
		GameCanvas.sprites[17].drawFrame(1, 0, 184, baseY, false);
		if (GameCanvas.animFrame >= 0) {
			// Only frames 302..305 exist.
			if (GameCanvas.animFrame >= 4) {
				GameCanvas.animFrame = 3;
			}
			// Four collected items are consumed only while no colour-9 piece is already pending.
			if (GameCanvas.animSpeed == 0 && GameCanvas.collectedCount >= 4 && GameCanvas.cellsMain[0].color != 9) {
				GameCanvas.collectedCount -= 4;
				GameCanvas.animSpeed = 1;
			}
			GameCanvas.sprites[29].playAnimation(302 + GameCanvas.animFrame, 1, 184, baseY, true);
		}
		if (GameCanvas.animSpeed > 0) {
			// On screen 21 the counter is reset to 7 every frame, so the increment lands on 8 and
			// the piece hovers at its start. It is never handed over on that screen.
			if (GameCanvas.screenState == 21) {
				GameCanvas.animSpeed = 7;
			}
			if (GameCanvas.animSpeed++ == 8) {
				GameCanvas.animFrame = GameCanvas.collectedCount - 1;
			}
			if (GameCanvas.animSpeed >= 8) {
				// The piece flies from (184, baseY) to (50, 39) over 12 frames, so at animSpeed
				// 20, x = 184 - 134 = 50.
				int x = 184 + -134 * (GameCanvas.animSpeed - 8) / 12;
				int y = baseY + (39 - baseY) * (GameCanvas.animSpeed - 8) / 12;
				GameCanvas.sprites[29].drawFrame(288, 0, x, y, false);
				if (GameCanvas.animSpeed >= 20 && GameCanvas.screenState != 21) {
					GameCanvas.cellsMain[0].color = 9;
					GameCanvas.cellsMain[0].flags |= 0x8000;
					GameCanvas.cellsMain[0].setPosition(0, 0);
					GameCanvas.cellsMain[1].setPosition(14, 0);
					GameCanvas.cellsMain[2].setPosition(0, 14);
					GameCanvas.cellsMain[3].setPosition(14, 14);
					GameCanvas.animSpeed = 0;
				}
			}
		}
		if (GameCanvas.animLoops < 0) {
			return;
		}
		for (int k2 = 0; k2 < 36; k2 += 3) {
			// Progress 0..12 means the effect is flying. Above 12 the landing animation plays, and
			// -2 marks it finished.
			if (GameCanvas.columnHeights2[k2 + 0] >= 0) {
				if (GameCanvas.columnHeights2[k2 + 0] <= 12) {
					int startX;
					// Linear path from the cell to (194, baseY + 10). For example, cell.x 0 at
					// progress 6 gives x = 8 + 186 * 6 / 12 = 101.
					int x1 = (startX = 8 + GameCanvas.columnHeights2[k2 + 1]) + (194 - startX) * GameCanvas.columnHeights2[k2 + 0] / 12;
					int startY;
					int y1 = (startY = 111 + GameCanvas.columnHeights2[k2 + 2]) + (baseY + 10 - startY) * GameCanvas.columnHeights2[k2 + 0] / 12;
					GameCanvas.sprites[28].drawFrame(22, GameCanvas.columnHeights2[k2 + 0], x1, y1, true);
				} else {
					GameCanvas.sprites[29].playAnimation(302 + (GameCanvas.animFrame + 1 > 3 ? 3 : GameCanvas.animFrame + 1), 1, 184, baseY, false);
					// The four collected slots form a 2x2 grid at offsets (0,0), (10,0), (0,10)
					// and (10,10).
					if (!GameCanvas.sprites[28].drawFrame(18, GameCanvas.columnHeights2[k2 + 0] - 12, 184 + (GameCanvas.animFrame + 1) % 2 * 10, baseY + (GameCanvas.animFrame + 1) / 2 * 10, false)) {
						GameCanvas.collectedCount++;
						GameCanvas.animFrame++;
						GameCanvas.columnHeights2[k2 + 0] = -2;
						if (GameCanvas.animLoops == k2) {
							// -3 makes the next addEffect compute (-3 + 3) % 36 = 0, and the
							// effect loop is skipped while it is negative.
							GameCanvas.animLoops = -3;
						}
					}
				}
				GameCanvas.columnHeights2[k2 + 0]++;
			}
		}
	}

	private static void setScrollLimits(int style, int limit) {
		GameCanvas.fontStyle = style;
		GameCanvas.dropLimit = limit;
	}

	public static final void setDropHold(boolean hold, Level level) {
		if (!GameCanvas.canSlide) {
			return;
		}
		// In mode 5 the automated piece is overlayLayer, so input for globalLayer is ignored here.
		if (GameCanvas.gameMode == 5 && level == GameCanvas.globalLayer) {
			return;
		}
		// Holding sets the counter to the threshold so planning happens on the next update.
		// Releasing restarts the delay.
		if (hold) {
			GameCanvas.dropCounter = GameCanvas.fontStyle;
		} else {
			GameCanvas.dropCounter = 0;
		}
	}

	private static void updateAutoMove() {
		Level level;
		if (GameCanvas.gameMode == 5) {
			level = GameCanvas.overlayLayer;
		} else {
			level = GameCanvas.globalLayer;
		}
		// During the delay phase, planMove runs when the counter first reaches fontStyle.
		if (GameCanvas.dropCounter <= GameCanvas.fontStyle) {
			GameCanvas.dropCounter += GameCanvas.cursorX;
			if (GameCanvas.dropCounter >= GameCanvas.fontStyle) {
				planMove(level);
			}
			return;
		}
		if (!GameCanvas.autoMoveActive) {
			return;
		}
		int startCol = level.column;
		if (GameCanvas.targetRotation != 0) {
			// A target of 1 or 2 takes that many rotate(false) turns. A target of 3 takes one
			// rotate(true) instead of three turns. Only one action runs per frame.
			if (GameCanvas.targetRotation <= 2) {
				GameCanvas.targetRotation--;
				level.rotate(false);
				return;
			}
			GameCanvas.targetRotation = (GameCanvas.targetRotation + 1) % 4;
			level.rotate(true);
			return;
		}
		if (GameCanvas.targetColumn < startCol) {
			level.move(-1, 0);
		} else if (GameCanvas.targetColumn > startCol) {
			level.move(1, 0);
		} else if (GameCanvas.autoMoveReady) {
			GameCanvas.autoMoveTimer += GameCanvas.cursorX;
			// The piece drops only after dropLimit has accumulated and while the timeline column
			// is more than one column away from the piece.
			if (GameCanvas.autoMoveTimer >= GameCanvas.dropLimit && (getBeatRow() - startCol > 1 || getBeatRow() - startCol < -1)) {
				level.drop(true);
			}
		}
	}

	public static final void planMove(Level level) {
		int startCol = level.column;
		int endRow;
		if ((endRow = level.row + 1) > 9) {
			endRow = 9;
		}
		int left;
		int right;
		if (GameCanvas.gameMode == 5) {
			left = GameCanvas.boardTop;
			right = 15;
		} else {
			left = 0;
			right = 15;
		}
		if (endRow >= 0) {
			int scanRight;
			// The scan finds the empty span in the row below the piece. If that span is one column
			// or less, the method returns without planning and autoMoveActive is left unchanged.
			for (scanRight = startCol; scanRight <= 15 && GameCanvas.cells[scanRight + endRow * 16].color == 10; scanRight++) {
			}
			right = scanRight - 1;
			int scanLeft;
			for (scanLeft = startCol; scanLeft >= left && GameCanvas.cells[scanLeft + endRow * 16].color == 10; scanLeft--) {
			}
			left = scanLeft + 1;
			if (right <= left) {
				return;
			}
		}
		for (int idx = 0; idx < 160; idx++) {
			GameCanvas.flatGrid[idx] = GameCanvas.cells[idx].color;
		}
		for (int i = 0; i < 16; i++) {
			int j;
			for (j = 0; j < 10 && GameCanvas.flatGrid[i + j * 16] == 10; j++) {
			}
			// This is the row of the lowest empty cell above the stack, or -1 for a full column.
			// Colour 10 marks an empty cell.
			GameCanvas.columnHeights3[i] = j - 1;
		}
		searchBestPlacement(left, right, level);
		GameCanvas.targetColumn = GameCanvas.bestColumn;
		GameCanvas.targetRotation = GameCanvas.bestRotation;
		GameCanvas.autoMoveActive = true;
		GameCanvas.autoMoveReady = true;
	}

	// Tries every column and rotation of the piece between left and right and keeps the best scoring one.
	private static void searchBestPlacement(int left, int right, Level level) {
		for (int i = left; i <= right; i++) {
			// j counts rotate(false) turns, and four turns per column are expected to return the
			// piece to its starting orientation. The stored rotation is therefore relative to the
			// current orientation. Note that this search turns the live piece.
			for (int j = 0; j < 4; j++) {
				int k = 0;
				boolean conflict = false;
				for (int l = 0; l < 4; l++) {
					int[] blocks = GameCanvas.candidateBlocks;
					int x = level.blocks[l].getColumnOffset() + i;
					blocks[l * 3 + 0] = x;
					int cx = x;
					GameCanvas.candidateBlocks[l * 3 + 1] = level.blocks[l].getRowOffset() + level.row;
					GameCanvas.candidateBlocks[l * 3 + 2] = level.blocks[l].color;
					// An off-board or full column leaves k at 0 for this candidate.
					if (cx < 0 || cx > 15 || GameCanvas.columnHeights3[cx] < 0) {
						conflict = true;
						break;
					}
					// Blocks are kept sorted by row, lowest first, so a lower block takes the
					// deeper free cell when two blocks share a column.
					for (int m = 0; m < l; m++) {
						if (GameCanvas.candidateBlocks[l * 3 + 1] > GameCanvas.candidateBlocks[m * 3 + 1]) {
							int tmpX = GameCanvas.candidateBlocks[l * 3 + 0];
							GameCanvas.candidateBlocks[l * 3 + 0] = GameCanvas.candidateBlocks[m * 3 + 0];
							GameCanvas.candidateBlocks[m * 3 + 0] = tmpX;
							int tmpY = GameCanvas.candidateBlocks[l * 3 + 1];
							GameCanvas.candidateBlocks[l * 3 + 1] = GameCanvas.candidateBlocks[m * 3 + 1];
							GameCanvas.candidateBlocks[m * 3 + 1] = tmpY;
							int tmpE = GameCanvas.candidateBlocks[l * 3 + 2];
							GameCanvas.candidateBlocks[l * 3 + 2] = GameCanvas.candidateBlocks[m * 3 + 2];
							GameCanvas.candidateBlocks[m * 3 + 2] = tmpE;
						}
					}
				}
				if (!conflict) {
					for (int l = 0; l < 4; l++) {
						int x = GameCanvas.candidateBlocks[l * 3 + 0];
						int[] blocks = GameCanvas.candidateBlocks;
						int height = GameCanvas.columnHeights3[x];
						blocks[l * 3 + 1] = height;
						int y = height;
						GameCanvas.columnHeights3[x]--;
						if (GameCanvas.columnHeights3[x] >= 0) {
							GameCanvas.flatGrid[x + y * 16] = GameCanvas.candidateBlocks[l * 3 + 2];
						}
					}
					k = evaluatePlacement(left, right);
					// This undoes the trial drop so the next candidate sees the original grid and
					// heights.
					for (int l = 0; l < 4; l++) {
						int x = GameCanvas.candidateBlocks[l * 3 + 0];
						int y = GameCanvas.candidateBlocks[l * 3 + 1];
						GameCanvas.columnHeights3[x]++;
						if (y >= 0) {
							GameCanvas.flatGrid[x + y * 16] = 10;
						}
					}
				}
				// The layout is (column * 4 + rotation) * 3 holding column, rotation and score: 16
				// * 4 * 3 = 192 ints.
				int slot = (i * 4 + j) * 3;
				GameCanvas.candidateScores[slot + 0] = i;
				GameCanvas.candidateScores[slot + 1] = j;
				GameCanvas.candidateScores[slot + 2] = k;
				level.rotate(false);
			}
		}
		int best = 0;
		for (int idx = left * 4; idx < (right + 1) * 4; idx++) {
			// Because the test uses >=, ties go to the later column and rotation.
			if (GameCanvas.candidateScores[idx * 3 + 2] >= GameCanvas.candidateScores[best * 3 + 2]) {
				best = idx;
			}
		}
		if (GameCanvas.gameMode == 5) {
			short period = GameCanvas.activeTable[31 + GameCanvas.currentStep * 7];
			// In mode 5 the pick sometimes moves to a neighbouring rotation. Going +1 for best % 4
			// < 2 and -1 otherwise keeps it within the same column's four entries.
			if (best % period == nextRandom(period)) {
				if (best % 4 < 2) {
					best++;
				} else {
					best--;
				}
			}
		}
		GameCanvas.bestColumn = GameCanvas.candidateScores[best * 3 + 0];
		GameCanvas.bestRotation = GameCanvas.candidateScores[best * 3 + 1];
	}

	private static int evaluatePlacement(int left, int right) {
		int score = 0;
		for (int i = 0; i < 4; i++) {
			int cell;
			// A block landing at row -1 gives a negative index and is not scored.
			if ((cell = GameCanvas.candidateBlocks[i * 3 + 0] + GameCanvas.candidateBlocks[i * 3 + 1] * 16) >= 0) {
				boolean up = GameCanvas.candidateBlocks[i * 3 + 1] > 0 && GameCanvas.flatGrid[cell] == GameCanvas.flatGrid[cell - 16];
				boolean leftSame = GameCanvas.candidateBlocks[i * 3 + 0] > left && GameCanvas.flatGrid[cell] == GameCanvas.flatGrid[cell - 1];
				boolean down = GameCanvas.candidateBlocks[i * 3 + 1] < 9 && GameCanvas.flatGrid[cell] == GameCanvas.flatGrid[cell + 16];
				boolean rightSame = GameCanvas.candidateBlocks[i * 3 + 0] < right && GameCanvas.flatGrid[cell] == GameCanvas.flatGrid[cell + 1];
				// Same-colour neighbours are scored as follows: a full 2x2 square earns 16, a
				// three-cell L earns 6, and a lone vertical match earns 1 per side. The row is
				// then added, so deeper placements score higher.
				if (up) {
					if (leftSame) {
						// This diagonal index is in range because up and leftSame already
						// guarantee row > 0 and column > left.
						if (GameCanvas.flatGrid[cell] == GameCanvas.flatGrid[cell - 16 - 1]) {
							score += 16;
						} else {
							score += 6;
						}
					} else {
						score++;
					}
					if (rightSame) {
						if (GameCanvas.flatGrid[cell] == GameCanvas.flatGrid[cell - 16 + 1]) {
							score += 16;
						} else {
							score += 6;
						}
					} else {
						score++;
					}
				} else {
					if (leftSame) {
						score++;
					}
					if (rightSame) {
						score++;
					}
				}
				if (down) {
					if (leftSame) {
						if (GameCanvas.flatGrid[cell] == GameCanvas.flatGrid[cell + 16 - 1]) {
							score += 16;
						} else {
							score += 6;
						}
					} else {
						score++;
					}
					if (rightSame) {
						if (GameCanvas.flatGrid[cell] == GameCanvas.flatGrid[cell + 16 + 1]) {
							score += 16;
						} else {
							score += 6;
						}
					} else {
						score++;
					}
				} else {
					if (leftSame) {
						score++;
					}
					if (rightSame) {
						score++;
					}
				}
				score += GameCanvas.candidateBlocks[i * 3 + 1];
			}
		}
		return score;
	}

	private static void resetBeatState() {
		GameCanvas.beatRunning = false;
		// lastBeatRow -1 makes the first sweep step clear column 0.
		GameCanvas.lastBeatRow = -1;
		GameCanvas.flashTimer = -1;
		GameCanvas.beatFlags = 0;
		GameCanvas.beatPosition = 0;
		GameCanvas.beatPending = 0;
		GameCanvas.scoreAccum = GameCanvas.frameTime;
		GameCanvas.beatPaused = true;
	}

	private static void startBeatTimer() {
		GameCanvas.beatPosition = 0;
		GameCanvas.beatPending = 0;
		GameCanvas.scoreAccum = GameCanvas.frameTime;
		GameCanvas.beatRunning = true;
	}

	private static int getBeatIndex() {
		return (GameCanvas.beatPosition >> 8);
	}

	private static int getBeatRow() {
		return (GameCanvas.beatPosition >> 8) / 14;
	}

	private static long getBeatFraction() {
		// unit is one eighth of a pass, and the result is the tenths digit of progress through the
		// current unit (0..9). With scoreUnit 8000, unit is 1000, and 2350 elapsed gives 23 % 10 =
		// 3.
		long unit = GameCanvas.scoreUnit / 8L;
		return (GameCanvas.frameTime - GameCanvas.scoreBase) * 10L / unit % 10L;
	}

	private static void setTempo(int bpm, long start) {
		// scoreUnit is the length of one full pass in frameTime units. For example, bpm 120 gives
		// 960000 / 120 = 8000, or 500 per column.
		GameCanvas.scoreUnit = 960000 / bpm;
		GameCanvas.scoreBase = start;
		GameCanvas.beatFlags = 0;
	}

	private static void updateBeat() {
		if (!GameCanvas.beatRunning) {
			return;
		}
		// beatPosition carries 8 fraction bits. Since 57344 = 224 << 8, beatPosition >> 8 runs
		// from 0 to 224 over one scoreUnit, and 224 / 14 gives the 16 board columns.
		GameCanvas.beatPosition = (int) (57344L * (GameCanvas.frameTime - GameCanvas.scoreAccum) / GameCanvas.scoreUnit);
		GameCanvas.beatPaused = false;
		if ((GameCanvas.beatPosition >> 8) >= 224) {
			// Ten or more lines cleared in one pass trigger the flash.
			if (GameCanvas.cameraY - GameCanvas.pendingLines >= 10) {
				GameCanvas.flashTimer = 0;
			}
			advanceClock(GameCanvas.beatPending);
			// scoreAccum advances by exactly one scoreUnit rather than snapping to frameTime, so
			// leftover time carries into the next pass and the sweep stays in tempo.
			GameCanvas.scoreAccum += GameCanvas.scoreUnit;
			GameCanvas.beatPosition = (int) (57344L * (GameCanvas.frameTime - GameCanvas.scoreAccum) / GameCanvas.scoreUnit);
			GameCanvas.beatPending = 0;
			// bestCombo is recorded only when bgHeight is 0.
			if (GameCanvas.cameraY - GameCanvas.pendingLines > GameCanvas.bestCombo && GameCanvas.bgHeight == 0) {
				GameCanvas.bestCombo = GameCanvas.cameraY - GameCanvas.pendingLines;
			}
			GameCanvas.pendingLines = GameCanvas.cameraY;
			GameCanvas.beatPaused = true;
		}
		int row = ((GameCanvas.beatPosition >> 8) / 14) % 16;
		// lastBeatRow steps one column at a time instead of jumping to row, so columns passed
		// during a long frame are still each cleared exactly once. Starting from -1, the first
		// column cleared is 0.
		while (row != GameCanvas.lastBeatRow) {
			GameCanvas.lastBeatRow = (GameCanvas.lastBeatRow + 1) % 16;
			int amount = clearColumn(GameCanvas.lastBeatRow);
			GameCanvas.beatPending += amount;
			if (GameCanvas.gameMode != 0) {
				GameCanvas.cameraY += amount;
			}
		}
	}

	private static void drawTitle() {
		GameCanvas.sprites[33].selectFont(0);
		if (GameCanvas.titleImage == null) {
			GameCanvas.titleImage = createImage(31354, true);
		}
		// Each of the first three entries loads its image lazily. Entry 3 uses titleImage instead.
		if (GameCanvas.debugTicks < 3 && GameCanvas.sprites[30].images[3 + GameCanvas.debugTicks] == null) {
			loadImages(30, 3 + GameCanvas.debugTicks);
		}
		GameCanvas.graphics.setColor(0);
		GameCanvas.graphics.fillRect(0, 0, 240, 320);
		if (GameCanvas.debugTicks == 3) {
			GameCanvas.graphics.drawImage(GameCanvas.titleImage, 120, 20, 17);
		}
		GameCanvas.sprites[30].playAnimation(49 + GameCanvas.debugTicks, 1, 120, 160, true);
		GameCanvas.sprites[33].selectFont(0);
		GameCanvas.drawStringById(141 + GameCanvas.debugTicks, 0, GameCanvas.debugTicks < 3 ? 255 : 143, 0);
		// The prompt shows on 5 of every 10 frames, and only for an entry with a URL longer than
		// one character.
		if (!GameCanvas.configDone && GameCanvas.appUrls[GameCanvas.debugTicks] != null
				&& GameCanvas.appUrls[GameCanvas.debugTicks].length() > 1
				&& GameCanvas.blinkCounter++ % 10 >= 5) {
			GameCanvas.graphics.setColor(16711680);
			int offset = GameCanvas.debugTicks == 3 ? 60 : 0;
			GameCanvas.graphics.fillRect(67, 140 + offset, 106, 32);
			GameCanvas.drawStringById(GameCanvas.debugTicks < 3 ? 147 : 145, 0, 145 + offset, 0);
		}
	}

	private static void updateTitleMenu() {
		drawTitle();
		if (GameCanvas.configDone) {
			drawBackdrop(80);
			GameCanvas.sprites[33].selectFont(1);
			drawStringById(146, 0, 130, 0);
			drawMenuItem(7, 6, 186);
			if (isHeld(196640)) {
				GameCanvas.configDone = false;
				// titleImage is recreated by drawTitle on the next frame.
				GameCanvas.titleImage = null;
				GameCanvas.demoMode = true;
				GameCanvas.lastError = GameCanvas.appUrls[GameCanvas.debugTicks];
				releasePlayer();
				Thread.yield();
				closePlayer();
				GameCanvas.setScreen(6);
				return;
			}
			if (isHeld(262144)) {
				GameCanvas.configDone = false;
			}
			return;
		}
		if (isHeld(4112)) {
			if (GameCanvas.debugTicks < 3) {
				// The current entry's image is released before leaving it, so at most one is held.
				GameCanvas.sprites[30].setImage(3 + GameCanvas.debugTicks, null);
				GameCanvas.advanceMenu();
			}
			// Adding 4 - 1 wraps left from 0 to 3.
			GameCanvas.debugTicks = (GameCanvas.debugTicks + 4 - 1) % 4;
		} else if (isHeld(8256)) {
			if (GameCanvas.debugTicks < 3) {
				GameCanvas.sprites[30].setImage(3 + GameCanvas.debugTicks, null);
				GameCanvas.advanceMenu();
			}
			GameCanvas.debugTicks = (GameCanvas.debugTicks + 1) % 4;
		} else if (isHeld(131072)) {
			if (GameCanvas.debugTicks < 3) {
				GameCanvas.sprites[30].setImage(3 + GameCanvas.debugTicks, null);
			}
			GameCanvas.state = 10;
			GameCanvas.cursorPositions[10] = 0;
			GameCanvas.setScreen(2);
			GameCanvas.advanceMenu();
		} else if (isHeld(327712) && GameCanvas.appUrls[GameCanvas.debugTicks] != null && GameCanvas.appUrls[GameCanvas.debugTicks].length() > 1) {
			GameCanvas.titleImage = null;
			try {
				GameCanvas.configDone = true;
			} catch (Exception ex) {
			}
		}
		GameCanvas.sprites[30].drawFrame(53, 0, 120, 160, true);
		if (GameCanvas.appUrls[GameCanvas.debugTicks] != null && GameCanvas.appUrls[GameCanvas.debugTicks].length() > 1) {
			GameCanvas.sprites[30].drawFrame(54, 0, 120, 160, true);
		}
	}

}
