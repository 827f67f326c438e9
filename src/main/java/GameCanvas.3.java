import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    public static boolean running = true;
    public static boolean paused = false;
    public static long frameCount = 0L;
    private static boolean finished;
    private static long frameTime;
    public static long elapsedTime;
    public static Graphics graphics;
    public static int screenState = 0;
    private static int menuTick;
    public static int frameCounter2;
    private static short[] enemyData;
    private static short[] rowCounts;
    private static short[] columnOffsets;
    private static short[] altTable;
    private static short[] animIndex = new short[66];
    private static byte[][] imageData = new byte[62][];
    public static Sprite[] sprites;
    private static int spriteCount;
    private static int loadIndex;
    private static int drawIndex;
    public static int animFrame3;
    public static int bonusIndex;
    private static int fadeStep;
    private static boolean needsRebuild = true;
    private static byte[] activeScript;
    private static Level inputState = new Level();
    private static int phase2 = 0;
    private static int previousPhase;
    private static int[] cursorPositions = new int[11];
    public static int gameMode;
    private static int pendingAction;
    private static int helpOffset;
    private static boolean fadeActive;
    private static boolean drawingAlt;
    private static boolean autoAdvance;
    private static int charIndex;
    private static long accumulatedTime;
    private static long endMillis;
    private static long pausedAt;
    public static int cursorX;
    private static int penaltyBase;
    private static int scoreMark;
    private static int cycleIndex;
    private static int score;
    private static int scoreSnapshot;
    private static boolean bonusReady;
    private static int levelTarget;
    private static int rowIndex = 0;
    private static int maxDepth = 2;
    private static int musicMode;
    private static int shotCount;
    private static boolean awaitingInput;
    private static Player player;
    private static String[] strings;
    private static int stringCount;
    private static boolean boardDirty;
    private static boolean busy;
    private static boolean bannerVisible;
    private static boolean fireHeld;
    private static boolean jumpHeld;
    private static boolean introShown;
    private static boolean facingLeft;
    private static String playerName;
    public static int currentPage;
    private static int boardTop;
    private static int songIndex;
    private static int selectedIndex;
    public static Level globalLayer = new Level();
    private static Level overlayLayer = new Level();
    private static Cell[] cells;
    private static int hitsLow = 0;
    private static int hitsHigh = 0;
    private static int bufferX;
    private static int bufferY;
    static int colorIndex = 0;
    private static int animTick = 0;
    private static int animFrame;
    private static int animSpeed;
    private static int animLoops;
    private static int[] columnHeights = new int[36];
    private static int beatFlags;
    private static long scoreBase;
    private static long scoreAccum;
    private static long scoreUnit;
    private static boolean resetFlag;
    private static boolean beatPaused;

    public static final void tickFrame() {
        updateFrameTime(bannerVisible);
        // 400 is Player.STARTED
        if (beatPaused && musicMode != 0 && player.getState() != 400) {
            // Once music has stopped, clearing awaitingInput lets the block below restart it.
            awaitingInput = false;
        }
        if (!awaitingInput && beatPaused) {
            releasePlayer();
            if (!bannerVisible) {
                startMusic();
            }
            finished = true;
            startBeatTimer();
            awaitingInput = true;
            beatFlags = 0;
            cycleIndex = 0;
            colorIndex = 0;
        }
        updateBoard2();
        drawGameScene();
    }

    private static void drawTitleScreen() {
        if (frameCounter2 == 1) {
            if (gameMode != 1 && gameMode != 2) {
                accumulatedTime = 0L;
                endMillis = 0L;
            }
            markFinished();
            setTempo(144, frameTime);
            sprites[32].resetAnimation();
            sprites[31].resetAnimation();
            if (gameMode == 4) {
                sprites[15].resetAnimation();
            } else {
                sprites[8 + animFrame3].resetAnimation();
            }
        }
        updateFrameTime(false);
        // The tick count is taken once and zeroed so it is not applied twice.
        int y = cursorX;
        cursorX = 0;
        boolean keepGoing = false;
        if (gameMode >= 4) {
            drawGameScene();
            sprites[32].drawAnimation(0, y, 120, 160, false);
            if (gameMode == 5) {
                sprites[32].drawAnimation(2, y, 120, 160, true);
                graphics.setColor(15728640);
                graphics.fillRect(32, 209, 64, 28);
                graphics.setColor(29424);
                graphics.fillRect(144, 209, 64, 28);
                graphics.setColor(0);
                graphics.drawRect(32, 209, 64, 28);
                graphics.drawRect(144, 209, 64, 28);
                drawWrappedText(playerName, 0, 220, -54);
                drawStringById(100, 0, 220, 57);
            }
            keepGoing = sprites[32].drawAnimation(1, y, 120, 160, false);
        }
        // When the closing animation reports it is done, or no animation runs below mode 4, play
        // moves on to screen 4.
        if (!keepGoing) {
            awaitingInput = false;
            if (pendingAction > 0) {
                pendingAction = 0;
                beginPlay();
            } else if (gameMode != 1 && gameMode != 2) {
                pausedAt = frameTime;
                accumulatedTime = 0L;
                endMillis = 0L;
            }
            setupScreen();
            setScreen(4);
        }
        if (isHeld(131072)) {
            ensureStarted();
            // Remembers the phase so the screen opened here can return to it.
            previousPhase = phase2;
            phase2 = 3;
            cursorPositions[phase2] = 0;
            menuTick = screenState;
            setScreen(5);
        }
    }

    private static void drawGameFrame() {
        updateFrameTime(false);
        int level;
        switch (gameMode) {
            case 5:
                level = 20;
                break;
            case 6:
                level = 21;
                if (pendingAction > 0) {
                    pendingAction = 0;
                    beginPlay();
                }
                break;
            default:
                level = currentPage;
                break;
        }
        if (autoAdvance && (gameMode == 0 || gameMode == 5 && bonusIndex >= 0)) {
            if (pendingAction > 0) {
                pendingAction = 0;
                beginPlay();
            }
            // Moves past every page that has intro text, so automatic play lands on the first page
            // without text, at most step 3.
            while (animIndex[level * 3 + fadeStep] >= 0 && fadeStep < 3) {
                fadeStep++;
            }
        }
        // compact layout once the level has no more intro text pages
        boolean compact = fadeStep == 3 || animIndex[level * 3 + fadeStep] < 0;
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(6908265);
        // The compact layout uses a short top panel and an earlier divider line.
        graphics.fillRect(0, 65, 240, compact ? 47 : 163);
        graphics.setColor(11579568);
        graphics.fillRect(0, compact ? 106 : 129, 240, compact ? 160 : 170);
        if (gameMode == 0 && compact) {
            sprites[33].setStyle(1);
            drawStringById(133, 0, 118, 0);
            sprites[33].setStyle(0);
            sprites[34].drawFrame(24, 0, 120, 160, false);
            drawWrappedText(strings[134], 0, 95, 0);
            int value = getLevelValue(3);
            int digitX = 153;
            // The number is drawn at 142 up to 99, at 147 from 100 to 199, and at 153 above that.
            if (value <= 99) {
                digitX = 142;
            } else if (value < 200) {
                digitX = 147;
            }
            drawDigitsWith(value, digitX, 92, 22, 14, sprites[34]);
            // Four rows 28 pixels apart; the first three show times for level values 16 to 18 and
            // the last shows a fixed frame.
            for (int i = 0; i < 4; i++) {
                sprites[30].drawAnimation(23 - i, 1, 85, 143 + i * 28, true);
                if (i == 3) {
                    sprites[17].drawFrame(37, 0, 155, 146 + i * 28, false);
                } else {
                    int levelValue;
                    drawTime(levelValue = getLevelValue(16 + i), 155, 146 + i * 28, 7);
                }
            }
        } else {
            graphics.translate(0, 1);
            updateBoard();
            graphics.translate(0, -1);
            Sprite.flush();
            if (gameMode == 6 && (activeScript[45] & 0xf0) >> 4 == 1) {
                drawMessageBar(0, 1, strings[27], -1, -1);
            }
        }
        drawBanners(100, 0);
        graphics.setColor(16777215);
        graphics.drawRect(0, 67, 239, 186);
        graphics.drawLine(0, compact ? 106 : 129, 240, compact ? 106 : 129);
        if (gameMode == 5) {
            drawTimeline();
        }
        if (!compact) {
            sprites[33].setStyle(0);
            drawStringById(animIndex[level * 3 + fadeStep], 0, 76, 0);
            sprites[34].drawFrame(10, 0, 120, 27, false);
        } else {
            drawStatusRow(27);
        }
        if (gameMode == 0 && currentPage == 0 && fadeStep == 2) {
            drawTimeBar();
        }
        if (gameMode == 5) {
            sprites[19].drawFrame(3, 0, 8 + boardTop * 14, 151, false);
        }
        if (gameMode == 6 && (activeScript[45] & 0xf0) >> 4 == 1) {
            drawMessageBar(0, 1, strings[27], -1, -1);
        }
        sprites[33].setStyle(0);
        drawHint(gameMode == 0 && fadeStep > 0 && !autoAdvance ? 12 : -1, compact && gameMode == 0 ? 13 : 10, 296);
        if (isHeld(196640)) {
            // In mode 0 with the compact layout, confirm only advances to the next step and
            // rebuilds its script.
            if (compact && gameMode == 0) {
                fadeStep++;
                needsRebuild = true;
                return;
            }
            if (player == null) {
                playSong(songIndex);
            }
            restoreState();
            resetBoard();
            pickDifficulty();
            needsRebuild = true;
            // With needsRebuild set, the next board update makes a fresh copy of the script.
            activeScript = null;
            if (gameMode == 5) {
                boardTop = 8;
                // Mode 5 splits the 16 rows at boardTop: rows 0 to 7 for the global layer, 8 to 15
                // for the overlay.
                globalLayer.setRange(0, boardTop);
                overlayLayer.setRange(boardTop, 16);
            }
            selectedIndex = 0;
            bufferX = 0;
            bufferY = 0;
            if (!autoAdvance) {
                introShown = false;
            }
            hitsLow = 0;
            hitsHigh = 0;
            if (gameMode == 6) {
                busy = false;
            }
            setScreen(11);
            return;
        }
        // Going back one step also rebuilds that step's script from the start.
        if (isHeld(262144) && fadeStep > 0) {
            fadeStep--;
            needsRebuild = true;
            return;
        }
    }

    private static void updateBoard() {
        try {
            if (needsRebuild) {
                int script;
                if (gameMode == 0) {
                    script = currentPage * 3 + fadeStep;
                } else if (gameMode == 6) {
                    script = 61;
                    busy = false;
                } else {
                    script = 60 + fadeStep;
                }
                // Records are rewritten while they play, so the script is copied and imageData
                // keeps the original for the next rebuild.
                activeScript = new byte[imageData[script].length];
                System.arraycopy(imageData[script], 0, activeScript, 0, activeScript.length);
                for (int i = 0; i < 160; i++) {
                    cells[i].clear();
                }
                inputState.setRange(0, 16);
                needsRebuild = false;
                jumpHeld = false;
                resetFlag = false;
                fireHeld = false;
                penaltyBase = getLevelValue(3);
                // The score starts 10 below the level value, and both marks start equal to it.
                score = getLevelValue(3) - 10;
                scoreSnapshot = score;
                bonusReady = false;
                scoreMark = score;
                if (gameMode == 5) {
                    boardTop = 8;
                }
                resetBeatState();
                sprites[34].resetAnimation();
                for (int i = 0; i < 36; i++) {
                    columnHeights[i] = -1;
                }
                animLoops = 3;
                animSpeed = 0;
                animTick = 2;
                animFrame = 1;
                pickDifficulty();
                sprites[29].resetAnimation();
            }
            if (activeScript.length == 0) {
                return;
            }
            // the script is a list of 5-byte records: type/shape, four nibble values, column/row, timer/flags
            int length = activeScript.length;
            int pos = 0;
            // Every branch that acts on a live record breaks out, so only one record acts per
            // frame; spent records and rotate-only records fall through to the next five bytes.
            while (pos < length) {
                int type;
                // Records whose type is not 1, or type 1 records whose timer byte has run out, are
                // handled here; a type 1 record with a positive timer is a wait and is counted
                // down below.
                if ((type = (activeScript[pos] & 0xf0) >> 4) != 1 || activeScript[pos + 4] <= 0) {
                    if (type != 0 && type < 3) {
                        if (type == 2) {
                            if (!resetFlag) {
                                jumpHeld = true;
                                beginPlay();
                                int shift = (activeScript[pos + 3] & 0xf0) >> 4;
                                setTempo(200, frameTime);
                                // Winds both score clocks back by shift sixteenths of a unit, e.g.
                                // shift 8 with scoreUnit 160 takes 80 off each.
                                scoreBase -= scoreUnit * shift / 16L;
                                scoreAccum -= scoreUnit * shift / 16L;
                                score = scoreMark;
                            }
                            // cursorX is this frame's elapsed tick count; every timer in the
                            // script counts down by it.
                            if ((activeScript[pos + 4] & 0xff) <= cursorX) {
                                activeScript[pos + 4] = 0;
                                jumpHeld = false;
                                resetFlag = false;
                                // Writing 16 turns the record into type 1 with shape 0; with its
                                // timer at 0 it is skipped on every later pass, so it acts only
                                // once per copy of the script.
                                activeScript[pos] = 16;
                                break;
                            }
                            activeScript[pos + 4] -= cursorX;
                            break;
                        }
                    } else {
                        int shape = activeScript[pos] & 0xf;
                        int column = (activeScript[pos + 3] & 0xf0) >> 4;
                        int row = activeScript[pos + 3] & 0xf;
                        for (int i = 0; i < 4; i++) {
                            inputState.blocks[i].flags = 0;
                            // Blocks 0 and 1 come from byte pos+1 and blocks 2 and 3 from byte
                            // pos+2, high nibble first; a byte of 0x3A gives values 3 and 10.
                            int offset = i / 2 + 1;
                            if (i % 2 == 0) {
                                inputState.blocks[i].setValue((activeScript[pos + offset] & 0xf0) >> 4);
                            } else {
                                inputState.blocks[i].setValue(activeScript[pos + offset] & 0xf);
                            }
                            if (i == 4) {
                                inputState.blocks[i].clear();
                            }
                        }
                        inputState.setPosition(column, row);
                        if (shape <= 6) {
                            layoutPiece(shape, inputState.blocks, 0);
                        }
                        // The high nibble of the timer byte is a command: 0xE and 0xD rotate and
                        // move on, 0xC is a falling block, 0xF is only drawn, 0xB is never placed.
                        if ((activeScript[pos + 4] & 0xf0) == 224) {
                            inputState.rotate(false);
                        } else if ((activeScript[pos + 4] & 0xf0) == 208) {
                            inputState.rotate(true);
                        } else {
                            if ((activeScript[pos + 4] & 0xf0) == 192) {
                                inputState.blocks[0].flags |= 0x8000;
                                inputState.blocks[0].kind = 9;
                                // A low nibble of 15 makes the block drop one row per frame;
                                // bumping byte pos+3 raises the stored row so the next frame
                                // resumes there, and it never passes row 7, so the column nibble
                                // is untouched.
                                if ((activeScript[pos + 4] & 0xf) == 15) {
                                    if (inputState.y >= 7) {
                                        dropColumn(inputState.x, inputState.y, false);
                                        activeScript[pos] = 16;
                                        activeScript[pos + 4] = 0;
                                    } else {
                                        inputState.move(0, 1);
                                        activeScript[pos + 3]++;
                                    }
                                } else if ((activeScript[pos + 4] & 0xf) <= cursorX) {
                                    activeScript[pos] = 16;
                                    activeScript[pos + 4] = 0;
                                } else {
                                    activeScript[pos + 4] -= cursorX;
                                }
                                inputState.draw(sprites[29], 0);
                                break;
                            }
                            // This record is drawn on every pass and never consumed or broken out
                            // of.
                            if ((activeScript[pos + 4] & 0xf0) == 240) {
                                inputState.draw(sprites[29], 0);
                            } else {
                                if ((activeScript[pos + 4] & 0xf) > 0) {
                                    if ((activeScript[pos + 4] & 0xf) <= cursorX) {
                                        // Clears only the countdown nibble, keeping the command;
                                        // the piece is placed on a later frame once the nibble
                                        // reads 0.
                                        activeScript[pos + 4] &= ~0xf;
                                    } else {
                                        activeScript[pos + 4] -= cursorX;
                                    }
                                    if (type >= 3) {
                                        int frame;
                                        // Types 3 to 6 map to frames 23 to 26; facing left, frame
                                        // 26 becomes 28 and a shape 7 piece is turned twice for
                                        // drawing and turned back after.
                                        if ((frame = 23 + type - 3) == 26 && facingLeft) {
                                            if (shape == 7) {
                                                inputState.rotate(false);
                                                inputState.rotate(false);
                                            }
                                            frame = 28;
                                        }
                                        // Cells are 14 pixels with the grid origin at (8, 111), so
                                        // column 3, row 2 draws at (50, 139).
                                        sprites[28].drawAnimation(frame, 1, 8 + column * 14, 111 + row * 14, true);
                                    }
                                    inputState.draw(sprites[29], 0);
                                    if (type >= 3 && shape == 7 && facingLeft) {
                                        inputState.rotate(false);
                                        inputState.rotate(false);
                                    }
                                    break;
                                }
                                if ((activeScript[pos + 4] & 0xf0) != 176) {
                                    inputState.place();
                                    boardDirty = true;
                                }
                                activeScript[pos] = 16;
                                activeScript[pos + 4] = 0;
                            }
                        }
                    }
                    pos += 5;
                    continue;
                }
                // a waiting record: count its timer down
                if (currentPage == 0 && fadeStep == 2) {
                    if (!bonusReady && scoreSnapshot >= score) {
                        activeScript[pos + 4] -= cursorX;
                    }
                } else {
                    activeScript[pos + 4] -= cursorX;
                }
                // cursorX can exceed the time left, so the timer is clamped rather than left
                // negative.
                if (activeScript[pos + 4] < 0) {
                    activeScript[pos + 4] = 0;
                }
                // When the last record's wait ends, the script is copied again on the next frame
                // and replays from the start.
                if (pos == length - 5 && activeScript[pos + 4] == 0) {
                    needsRebuild = true;
                }
                break;
            }
            // Byte 45 is the type byte of the tenth record.
            if (gameMode != 6 || (activeScript[45] & 0xf0) >> 4 != 1) {
                updateBoard2();
            }
            paintPlayfield(graphics);
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    private static void drawBanners(int offset, int mode) {
        int slide = 0;
        if (offset < 0) {
            if (offset > -20) {
                // The bars slide by up to 66 pixels: offset 0 gives 66, offset 10 gives 33, and
                // from 20 outward, either sign, they sit at rest.
                slide = (20 + offset) * 66 / 20;
            }
        } else if (offset < 20) {
            slide = (20 - offset) * 66 / 20;
        }
        graphics.setColor(3947580);
        graphics.fillRect(0, 0 - slide, 240, 65);
        graphics.fillRect(0, 256 + slide, 240, 64);
        graphics.setColor(0);
        graphics.fillRect(0, 65 - slide, 240, 2);
        // The lower border sits just above the lower bar and moves with it.
        graphics.fillRect(0, 256 + slide - 2, 240, 2);
        if (mode == 1) {
            sprites[34].drawAnimation(0, 1, 120, 160, false);
            return;
        }
        if (mode == 2) {
            drawDigitsWith(getLevelValue(3), 85, 159, 22, 14, sprites[34]);
            sprites[34].drawFrame(13, -1, 120, 160, false);
            drawStatusRow(15 - slide);
        }
    }
}
