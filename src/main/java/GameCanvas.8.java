import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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
    private static int currentWorld;
    private static short[] pieceRotations;
    private static short[] columnHeights;
    private static short[] activeTable;
    private static short[] columnOffsets;
    private static short[] altTable;
    private static byte[][] chunks = new byte[20][];
    private static byte[] altTimeLimits;
    private static byte[][] rowBytes;
    public static Sprite[] sprites;
    public static Image[] images;
    public static int animFrame3;
    public static int dataOffset;
    public static int levelTarget;
    public static int currentStep;
    public static int stageProgress;
    public static int lifeCount;
    private static int fadeStep;
    private static byte[] activeScript;
    private static final int[] keyMap = { 8, 3, 7, 6, 4, 9, 11, 6, 1, 2, 2, 29, 40, 43, 50, 56, 60, 69, 78, 84, 37, 139, 52, 39, 30, 28, 47, 48, 46, 32, 78, 33, 0 };
    private static int state = 0;
    private static int returnState;
    private static int[] cursorPositions = new int[11];
    public static int gameMode;
    private static int extraFlag;
    private static boolean drawingAlt;
    private static int difficulty = 2;
    private static long accumulatedTime;
    private static long endMillis;
    public static int frameDelta;
    private static int baseSeed;
    private static int penaltyLimit;
    private static int bestCombo;
    private static int pendingLines;
    private static int cameraX;
    private static int totalScore;
    private static boolean countingDown = false;
    private static int comboCount2;
    private static int fxIndex;
    private static int boardWidth = 104;
    private static int lineCounter;
    private static int frameCounter = 0;
    private static int hudAlpha = 0;
    private static int hudX = 0;
    private static int hudY = 0;
    private static int hudWidth = 0;
    private static int dirMask = 2;
    private static int comboCount3 = 0;
    private static boolean awaitingInput;
    private static String[] strings;
    private static boolean boardDirty;
    private static boolean keyDownHeld;
    private static boolean busy;
    private static boolean dirty;
    private static boolean showBoard;
    private static boolean jumpHeld;
    private static boolean dropEnabled;
    private static boolean altChoice;
    private static int bestScore;
    private static int beatLimit;
    public static int currentPage;
    private static int actionTimer;
    private static int bulletCount;
    private static int boardTop;
    private static int reloadTicks;
    private static int hitFlash;
    private static int deathTicks;
    private static int dropTicks;
    private static int itemCount;
    private static int selectedIndex;
    private static boolean rightHandHeld;
    private static int dropCountdown;
    private static int jumpSpeed;
    private static int fallSpeed;
    public static Level globalLayer = new Level();
    private static Level overlayLayer = new Level();
    private static Cell[] cellsMain = new Cell[12];
    private static Cell[] cellsSide = new Cell[4];
    private static Cell mainParticle = new Cell(11);
    private static Cell[] cells;
    private static int bgHeight;
    private static int bgSpeed;
    public static int markerFrame;
    private static int gridCols;
    private static int bonusPoints;
    private static int cellSize;
    private static int bigBonus;
    private static int cellY;
    private static int bufferX = 0;
    private static int bufferY = 0;
    private static int hitsLow;
    private static int hitsHigh;
    static int colorIndex = 0;
    private static int animSpeed;
    private static boolean canSlide;
    private static int autoMoveTimer;
    private static int dropCounter;
    private static int flashTimer;
    private static int beatPending;
    private static int beatFlags;
    private static boolean beatRunning;

    private static void updateInput() {
        if (isHeld(131072)) {
            ensureStarted();
            // state and screenState are saved first so the menu can return to them.
            returnState = state;
            state = 3;
            cursorPositions[state] = 0;
            menuTick = screenState;
            setScreen(5);
        }
        if (tryRotate()) {
            if (gameMode == 5) {
                enterMode(true, overlayLayer);
            } else if (gameMode == 6) {
                enterMode(true, null);
            } else {
                totalScore += getLevelValue(3);
                // Setting pendingLines equal to totalScore zeroes the lead that advanceClock turns
                // into items.
                pendingLines = totalScore;
                checkLevelUp();
            }
        }
        if (!canSlide || gameMode == 5) {
            int iDir = 0;
            if (isPressed(33024)) {
                iDir += globalLayer.dropPiece(isHeld(33024));
                addScore(iDir);
            } else if (isPressed(4242)) {
                // Without isHeld, the slide waits until comboCount3 reaches 3, then moves one
                // cell, and two on each later frame.
                comboCount3++;
                if (isHeld(4242)) {
                    globalLayer.moveLeft();
                } else {
                    // holding the key longer speeds up the slide
                    if (comboCount3 == 3) {
                        globalLayer.shift(-1, 0);
                    } else if (comboCount3 > 3) {
                        globalLayer.shift(-2, 0);
                    }
                    return;
                }
            } else if (isPressed(8776)) {
                comboCount3++;
                if (isHeld(8776)) {
                    globalLayer.moveRight();
                } else {
                    if (comboCount3 == 3) {
                        globalLayer.shift(1, 0);
                    } else if (comboCount3 > 3) {
                        globalLayer.shift(2, 0);
                    }
                    return;
                }
            } else if (isHeld(65568)) {
                Cell head = globalLayer.pieceCells[0];
                // Bit 0x8000 on the head cell blocks rotation. The two keys turn opposite ways,
                // and altChoice swaps which key turns which way.
                if ((head.flags & 0x8000) == 0) {
                    globalLayer.rotate(!altChoice);
                    globalLayer.refresh();
                }
            } else if (isHeld(16388)) {
                Cell head = globalLayer.pieceCells[0];
                if ((head.flags & 0x8000) == 0) {
                    globalLayer.rotate(altChoice);
                    globalLayer.refresh();
                }
            }
        }
    }

    private static void pickDifficulty() {
        difficulty = getLevelValue(5);
    }

    private static void advanceTurn() {
        ++currentPage;
        ++lifeCount;
        // Modes 1, 2 and 3 carry totals across turns; every other mode starts each turn at zero.
        if (gameMode != 1 && gameMode != 3 && gameMode != 2) {
            totalScore = 0;
            pendingLines = 0;
            comboCount2 = 0;
        }
        if (gameMode == 5) {
            // Capped at 5, so pages past the sixth reuse the last triple of activeTable entries,
            // 27..29.
            int iSrc = currentPage;
            if (iSrc >= 6) {
                iSrc = 5;
            }
            overlayLayer.setup(activeTable[13 + iSrc * 3], activeTable[12 + iSrc * 3]);
            globalLayer.setup(activeTable[13 + iSrc * 3], activeTable[12 + iSrc * 3]);
            bgHeight = 0;
        } else if (gameMode == 4) {
            globalLayer.setup(columnOffsets[5], columnOffsets[4]);
        } else {
            if (gameMode == 0) {
                resetBoard();
                pickDifficulty();
                bgHeight = -21;
            } else {
                baseSeed = getLevelValue(3);
                // Integer 90 percent: baseSeed 250 gives 225.
                penaltyLimit = 90 * baseSeed / 100;
                bgHeight = 0;
            }
            globalLayer.setup(getLevelValue(1), getLevelValue(0));
        }
        if (gameMode == 0) {
            setTempo(120, frameTime);
            setScreen(21);
            fadeStep = 0;
        }
    }

    private static void setupScreen() {
        // This is the same world-or-row-2 choice as in animateCursor; && binds before ||.
        setTempo(columnHeights[dataOffset + 5 + ((gameMode == 0 || gameMode == 5 && stageProgress >= 0) ? currentWorld : 2)], frameTime);
        if (gameMode == 5) {
            setScrollLimits(activeTable[32 + currentStep * 7], activeTable[33 + currentStep * 7]);
        } else {
            // The same entry passed to setTempo, divided by 280, gives the upper scroll limit.
            setScrollLimits(0, columnHeights[dataOffset + 5 + currentWorld] / 280);
        }
        showBoard = true;
        dirty = false;
        if (gameMode == 0) {
            // Full rate is set only when the level value is exactly 100.
            globalLayer.fullRate = overlayLayer.fullRate = (getLevelValue(11) == 100);
            animSpeed = 0;
        } else if (gameMode == 5) {
            globalLayer.fullRate = overlayLayer.fullRate = (activeTable[35 + currentStep * 7] == 100);
        } else {
            Level layer = globalLayer;
            overlayLayer.fullRate = true;
            layer.fullRate = true;
        }
        if (gameMode != 1 && gameMode != 2) {
            pendingLines = 0;
            totalScore = 0;
        }
    }

    private static void advanceClock(int ticks) {
        bulletCount += ticks;
        ++beatFlags;
        if (beatLimit <= bulletCount) {
            // beatLimit keeps the highest bulletCount reached.
            beatLimit = bulletCount;
        }
        if (gameMode == 0 && totalScore - pendingLines >= 10 && currentPage > 0 && cellsMain[0].type != 9) {
            // Tiers by the lead of totalScore over pendingLines: 10-15, 16-21, 22-29, and 30 or
            // more.
            if (totalScore - pendingLines < 16) {
                itemCount = 0;
            } else if (totalScore - pendingLines < 22) {
                itemCount = 1;
            } else if (totalScore - pendingLines < 30) {
                itemCount = 2;
            } else {
                itemCount = 3;
            }
            // The loop runs while itemCount is non-negative, so it places one more item than the
            // tier value. A lead of 25 gives tier 2 and up to three type-8 cells, filling only
            // cells whose flags are 0.
            for (int i = 0; i < 12 && itemCount >= 0; ++i) {
                if (cellsMain[i].flags == 0) {
                    cellsMain[i].type = 8;
                    cellsMain[i].flags = 32;
                    --itemCount;
                }
            }
        }
        animateCursor();
        if (screenState != 21) {
            checkLevelUp();
        }
        if (gameMode == 5) {
            int oldTop = boardTop;
            if (hitsLow > hitsHigh) {
                boardTop++;
                if (boardTop > 12) {
                    boardTop = 12;
                }
                // More low hits move the split to a higher column, clamped to 4..12. For example,
                // boardTop 8 after moving gives selectedIndex (8 - 3) * 14 >> 1 = 35.
                selectedIndex = (boardTop - 3) * 14 >> 1;
                rightHandHeld = true;
                if (hitsLow >= 10) {
                    dropCountdown = 0;
                }
            } else if (hitsLow < hitsHigh) {
                boardTop--;
                if (boardTop < 4) {
                    boardTop = 4;
                }
                // Mirrored for the other side: boardTop 8 gives (16 - 8 - 2) * 14 >> 1 = 42, with
                // the split clamped at 4.
                selectedIndex = (16 - boardTop - 2) * 14 >> 1;
                rightHandHeld = false;
                if (hitsHigh >= 10) {
                    dropCountdown = 0;
                }
            }
            // The main layer owns columns below boardTop and the overlay the rest, so the two
            // ranges cover 0..16 without overlap.
            globalLayer.setColumnRange(0, boardTop);
            overlayLayer.setColumnRange(boardTop, 16);
            // Hit counts cover a single tick and are cleared after each comparison.
            hitsLow = 0;
            hitsHigh = 0;
            // The drop is held again only when the split actually moved.
            if (oldTop != boardTop) {
                setDropHold(true, null);
            }
        }
    }

    private static void animateCursor() {
        // && binds tighter than ||, so the world's own row is used in mode 0, and in mode 5 only
        // while stageProgress is non-negative; otherwise row 2 is used.
        int iOff = ((gameMode == 0 || gameMode == 5 && stageProgress >= 0) ? currentWorld : 2) * 4;
        // The beat fires when the tick's position within the period at columnHeights[dataOffset +
        // 11 + iOff] equals the current pattern entry minus one. cameraX steps through those
        // entries.
        int iSlot = (beatFlags - 1) % columnHeights[dataOffset + 11 + iOff] == columnHeights[dataOffset + 8 + iOff + cameraX] - 1 ? 1 : 0;
        if (iSlot != 0) {
            sprites[8 + animFrame3].restart();
            ++cameraX;
            // Wrapping the pattern also ends the wait for input.
            if (cameraX >= columnHeights[dataOffset + 2]) {
                cameraX = 0;
                awaitingInput = false;
            }
            // A modulo by zero would throw, so a zero cycle length leaves colorIndex unchanged.
            if (altTable[animFrame3] != 0) {
                colorIndex = (colorIndex + 1) % altTable[animFrame3];
            }
        }
    }

    private static void checkLevelUp() {
        if (gameMode == 5) {
            int iSrc2 = currentPage;
            if (iSrc2 >= 6) {
                iSrc2 = 5;
            }
            if (totalScore >= activeTable[14 + iSrc2 * 3]) {
                advanceTurn();
            }
            return;
        }
        if (gameMode != 4 && gameMode != 6 && gameMode != 7) {
            if (totalScore >= getLevelValue(3)) {
                if (gameMode == 0) {
                    // In mode 0, reaching the target only arms dropEnabled, and only once.
                    if (!dropEnabled) {
                        bgHeight = 1;
                        dropEnabled = true;
                    }
                } else {
                    // Score past the target carries into the next stage: a target of 30 and a
                    // score of 34 leave 4.
                    totalScore -= getLevelValue(3);
                    comboCount2 = totalScore;
                    if (gameMode == 3) {
                        ++currentPage;
                        ++lifeCount;
                        baseSeed = getLevelValue(3);
                        penaltyLimit = 90 * baseSeed / 100;
                    } else {
                        restartStage();
                    }
                }
            }
        }
    }

    private static void markMatches() {
        int j = extraFlag;
        if (busy) {
            // clear the previous match marks before scanning again
            for (int i = 0; i < 160; ++i) {
                // The mask clears exactly bits 0x80 and 0x02, the pair the marking pass below sets
                // with 0x82, so flags held in other bits survive a rescan.
                cells[i].flags &= 0xFFFFFF7D;
            }
        }
        boolean hasMatch = false;
        // Row and col are passed to cellAt as x and y, so row walks the 16 columns and col the 10
        // rows. Starting at -1 lets a shape hang over the edge, where lookups land on the shared
        // border cell.
        for (int row = 16 - altTimeLimits[9 + j * 2] + 1; row >= -1; --row) {
            for (int col = 10 - altTimeLimits[9 + j * 2 + 1] + 1; col >= -1; --col) {
                int firstType = 10;
                boolean isVariant = true;
                // rowBytes[j] holds offset pairs that must all share one type other than 10. An
                // empty cell or a second type rejects the position.
                for (int idx = altTimeLimits[27 + j * 2] - 1; idx >= 0; --idx) {
                    Cell neighbor = cellAt(row + rowBytes[j][idx * 2], col + rowBytes[j][idx * 2 + 1]);
                    if (neighbor.type == 10) {
                        isVariant = false;
                        break;
                    }
                    if (firstType == 10) {
                        firstType = neighbor.type;
                    } else if (firstType != neighbor.type) {
                        isVariant = false;
                        break;
                    }
                }
                if (isVariant) {
                    // rowBytes[j + 9] lists offsets that must not hold the matched type, so a run
                    // that continues past the shape's outline is not marked.
                    for (int idx = altTimeLimits[27 + j * 2 + 1] - 1; idx >= 0; --idx) {
                        if (firstType == cellAt(row + rowBytes[j + 9][idx * 2], col + rowBytes[j + 9][idx * 2 + 1]).type) {
                            isVariant = false;
                            break;
                        }
                    }
                    if (isVariant) {
                        for (int idx = altTimeLimits[27 + j * 2] - 1; idx >= 0; --idx) {
                            Cell tgt2 = cellAt(row + rowBytes[j][idx * 2], col + rowBytes[j][idx * 2 + 1]);
                            Cell tgt = tgt2;
                            tgt2.flags |= 0x82;
                        }
                        hasMatch = true;
                    }
                }
            }
        }
        // busy only drops once a full scan finds no match.
        if (!hasMatch && busy) {
            busy = false;
        }
    }

    public final static boolean dropColumn(int cc, int cr, boolean clear) {
        // Works on the row two below cr. When cr + 2 is 10 or more the sweep is skipped, but the
        // clear step below still runs on the original row.
        cr = cr + 2;
        if (cr < 10) {
            // Covers four columns, from one left of cc to two right, clamped to the board: cc 0
            // gives 0..2 and cc 14 gives 13..15.
            int cc1 = cc - 1;
            int cc2 = cc + 2;
            if (cc1 < 0) {
                cc1 = 0;
            }
            if (cc2 >= 16) {
                cc2 = 15;
            }
            int add = 0;
            for (int col = cc1; col <= cc2; col = col + 1) {
                Cell tgt = (cells[cr * 16 + col]);
                if (tgt.type != 10) {
                    add += gridCols;
                    if (tgt.type >= 3) {
                        if (tgt.type >= 3 && tgt.type <= 6) {
                            explodeCell(col, cr);
                        } else if (tgt.type == 7) {
                            addEffect(tgt);
                        } else if (tgt.type == 8) {
                            // A type-8 cell records the running total including its own bonus, so
                            // cells later in the sweep show larger values.
                            add += bonusPoints;
                            tgt.points = add;
                            tgt.trigger(32);
                        }
                        tgt.trigger(1);
                    }
                    totalScore = totalScore + 1;
                    countingDown = true;
                    tgt.type = 10;
                    tgt.flags = 1;
                    tgt.trigger(7);
                }
            }
            addScore(add);
        }
        // Restores cr so the clear step addresses the original cell, not the swept row.
        cr = cr - 2;
        if (clear) {
            cells[cr * 16 + cc].trigger(1);
            setupBoard(globalLayer);
            boardDirty = true;
            return false;
        }
        return true;
    }

    private static int clearColumn(int x) {
        if (!jumpHeld) {
            return 0;
        }
        int totalBonus = 0;
        int bonusCount = 0;
        // Explosions and effects fire in a first pass over the whole column, so the scoring pass
        // below sees the board after they ran.
        for (int row = 0; row < 10; ++row) {
            Cell tgt2;
            Cell tgt = (tgt2 = cells[row * 16 + x]);
            if (tgt.type >= 3 && tgt.type < 10) {
                if ((tgt.flags & 0x280) != 0) {
                    if (tgt.type <= 6) {
                        explodeCell(x, row);
                    } else if (tgt.type == 7) {
                        addEffect(tgt2);
                    }
                }
            }
        }
        for (int row = 0; row < 10; ++row) {
            Cell tgt2;
            Cell tgt = (tgt2 = cells[row * 16 + x]);
            if (tgt.type != 10) {
                if (gameMode == 6 && (tgt.flags & 2) != 0) {
                    tgt.flags |= 0x1000;
                    busy = true;
                    dropTicks++;
                    ++totalBonus;
                }
                if ((tgt.flags & 0x280) != 0) {
                    tgt.flags |= 0x1000;
                    dropTicks++;
                    ++totalBonus;
                    trackHeight(x, row);
                    if ((tgt.flags & 0x800) != 0) {
                        ++bonusCount;
                        Cell right = cellAt(x + 1, row);
                        Cell below = cellAt(x, row + 1);
                        Cell diag = cellAt(x + 1, row + 1);
                        // Counts the flagged type-8 cells in the 2x2 block whose top-left corner
                        // is this cell. One to four of them score 10, 30, 60 or 100 times cellY;
                        // for example, three with cellY 5 give 300.
                        int neighborFlames = 0;
                        if (below.type == 8 && (below.flags & 0x280) != 0) {
                            neighborFlames++;
                        }
                        if (diag.type == 8 && (diag.flags & 0x280) != 0) {
                            neighborFlames++;
                        }
                        if (right.type == 8 && (right.flags & 0x280) != 0) {
                            neighborFlames++;
                        }
                        if (tgt.type == 8 && (tgt.flags & 0x280) != 0) {
                            neighborFlames++;
                        }
                        int fameValue = 0;
                        if (neighborFlames == 1) {
                            fameValue = 10 * cellY;
                        } else if (neighborFlames == 2) {
                            fameValue = 30 * cellY;
                        } else if (neighborFlames == 3) {
                            fameValue = 60 * cellY;
                        } else if (neighborFlames == 4) {
                            fameValue = 100 * cellY;
                        }
                        if (fameValue == 0) {
                            tgt.trigger(16);
                        } else {
                            tgt.trigger(32);
                        }
                        addScore(fameValue);
                        // reloadTicks grows by gridCols per bonus cell and is not reset here. With
                        // gridCols 10, successive bonus cells add 10, 20, 30 and so on.
                        reloadTicks += gridCols;
                        fameValue += reloadTicks;
                        addScore(reloadTicks);
                        tgt.points += fameValue;
                        tgt.flags |= 0x1000;
                        tgt.trigger(1);
                    } else if ((tgt.flags & 0x80) != 0) {
                        addScore(gridCols);
                    }
                }
            }
        }
        if (gameMode == 0) {
            totalScore += totalBonus;
        }
        countingDown = totalBonus > 0;
        // A pass that clears nothing, or reaching column 15, ends the sweep. While busy is set,
        // the reset of dropTicks is put off through dirty.
        if ((totalBonus == 0 || x == 15) && dropTicks != 0) {
            keyDownHeld = true;
            if (!busy) {
                dropTicks = 0;
            } else {
                dirty = true;
            }
        }
        if (dirty) {
            if (screenState == 4) {
                dirty = false;
                busy = false;
                enterMode(true, null);
                dropTicks = 0;
            } else if (screenState == 21) {
                dirty = false;
                activeScript[49] = 0;
                jumpHeld = false;
                beatRunning = false;
                activeScript[45] = 16;
                dropTicks = 0;
            }
        }
        return bonusCount;
    }

    // coordinates outside the 16x10 board map to one shared border cell
    public static final Cell cellAt(int x, int y) {
        if (x >= 0 && x < 16 && y >= 0 && y < 10) {
            return cells[y * 16 + x];
        }
        return mainParticle;
    }

    public final static void placeCell(int x, int y, Cell cell) {
        // Type 10 is what cleared cells are set to, so copying one is skipped and the target keeps
        // its contents.
        if (cell.type == 10) {
            return;
        }
        // Off-board coordinates copy into the shared border cell from cellAt, so later
        // out-of-range lookups see what was copied there.
        Cell tgt;
        (tgt = cellAt(x, y)).copyFrom(cell);
        tgt.setPosition(x * 14, y * 14);
        boardDirty = true;
    }

    public final static void setupBoard(Level level) {
        if (level == overlayLayer) {
            // Pieces spawn at the middle of their own range: boardTop 8 puts the overlay piece at
            // column 11 and the main piece at 3.
            overlayLayer.spawn((boardTop + 16) / 2 - 1, cellsSide);
            spawnPiece(cellsSide, 0);
            autoMoveTimer = 0;
            dropCounter = 0;
        } else {
            globalLayer.spawn(boardTop / 2 - 1, cellsMain);
            globalLayer.refresh();
            // shift the preview queue forward by one piece
            for (int i = 0; i < 4; ++i) {
                // Slots 0..3 hold the active piece and 4..7 and 8..11 the queue. spawnPiece then
                // refills from slot 8.
                cellsMain[i].copyFrom(cellsMain[4 + i]);
                cellsMain[4 + i].copyFrom(cellsMain[8 + i]);
            }
            spawnPiece(cellsMain, 8);
            if (gameMode != 0 && gameMode != 5) {
                jumpSpeed = -36;
                fallSpeed = 0;
            }
            if (gameMode == 0 && dropEnabled && screenState != 21) {
                sprites[34].restart();
                fxIndex = -1;
                bgSpeed = 1;
                showBoard = false;
                jumpHeld = false;
                flashTimer = 0;
                // Faster finishes earn more. Within the first threshold gives tier 4 and 100 times
                // cellY; the next thresholds give 50 and 10 times cellY, and cellY alone if none
                // is met.
                int elapsedSeconds = (int) ((accumulatedTime - endMillis) / 1000L);
                deathTicks = 1;
                for (int tier = 0; tier < 3; ++tier) {
                    if (elapsedSeconds <= getLevelValue(16 + tier)) {
                        deathTicks = 4 - tier;
                        break;
                    }
                }
                if (deathTicks == 4) {
                    hitFlash = 100 * cellY;
                } else if (deathTicks == 3) {
                    hitFlash = 50 * cellY;
                } else if (deathTicks == 2) {
                    hitFlash = 10 * cellY;
                } else {
                    hitFlash = cellY;
                }
                addScore(hitFlash);
                addScore(bestCombo * gridCols);
            }
        }
        // dropCounter is saved around setDropHold and added back, so the count already reached is
        // kept.
        int tmp = dropCounter;
        setDropHold(false, level);
        dropCounter += tmp;
    }

    private static void paintPlayfield(final Graphics g) {
        final Sprite spr = sprites[29];
        final Sprite spr2 = sprites[28];
        spr.drawCells(cells);
        Sprite.resetClip();
        for (int idx = 0; idx < 160; ++idx) {
            if (cells[idx].animTicks > 0) {
                cells[idx].animate();
            }
        }
        if (screenState != 21) {
            if (gameMode == 0) {
                drawComboStatus();
            }
            int compact = ((gameMode == 0 || gameMode == 5) ? 1 : 0);
            if (gameMode == 0 && jumpSpeed == 0) {
                sprites[17].drawFrame(39, 0, 120, 160, false);
            }
            int ax = (compact != 0) ? 17 : 15;
            int ay = (compact != 0) ? 37 : 39;
            int dy = 0;
            int offsetX = 0;
            Sprite.setClip(-18, 24, 69 + (compact != 0 ? 13 : 29) + (compact != 0 ? 0 : 29), 82);
            int dx = ax + jumpSpeed;
            int dy2 = ay + fallSpeed;
            // Compact modes draw one group; the others draw three pieces 36 pixels apart.
            for (int group = (compact != 0) ? 0 : 2; group >= 0; --group) {
                if (compact != 0) {
                    if ((cellsMain[0].flags & 0x8000) != 0) {
                        sprites[29].drawTile(295, dx, dy2);
                    } else {
                        for (int k = 0; k < 4; ++k) {
                            cellsMain[k].drawAt(spr, dx, dy2);
                            graphics.setColor(0);
                            // Board positions step by 14 pixels and the preview by 9, so x 28
                            // becomes 18.
                            graphics.drawRect(dx + cellsMain[k].x / 14 * 9 - 1, dy2 + cellsMain[k].y / 14 * 9 - 1, 9, 9);
                        }
                    }
                    if (itemCount >= 0 && !spr2.play(21, 1, dx + cellsMain[itemCount].x, dy2 + cellsMain[itemCount].y, true)) {
                        spr2.restart();
                        itemCount = -1;
                    }
                } else {
                    spr.drawPiece(dx, dy2, cellsMain, group * 4);
                }
                dx += 36;
                dy2 += 0;
            }
            if (jumpSpeed != 0) {
                globalLayer.drawPreview(spr, dx, dy2, 0);
            }
            Sprite.resetClip();
        }
        if (jumpHeld) {
            int px = getBeatIndex();
            sprites[28].play(2, frameDelta, 8 + px, (screenState != 21) ? 160 : 202, true);
            if (gameMode == 5) {
                drawDigitsWith(hitsLow + hitsHigh, px + 5, (screenState != 21) ? 102 : 144, 8, 6, sprites[28]);
            } else {
                drawDigitsWith((gameMode == 0) ? (totalScore - pendingLines) : beatPending, px + 5, (screenState != 21) ? 102 : 144, 8, 6, sprites[28]);
            }
        }
        if (screenState != 21) {
            if (showBoard) {
                globalLayer.drawOverlay(spr2);
                globalLayer.draw(spr, 1);
                if (markerFrame > 0) {
                    // Markers 26 and 28 are swapped to match altChoice.
                    if (markerFrame == 26 && altChoice) {
                        markerFrame = 28;
                    }
                    if (markerFrame == 28 && !altChoice) {
                        markerFrame = 26;
                    }
                    switch (markerFrame) {
                        case 26:
                        case 27:
                        case 28:
                            if (globalLayer.row < 7) {
                                spr2.play(markerFrame, frameDelta, 8 + globalLayer.column * 14, 111 + globalLayer.row * 14, true);
                            }
                            break;
                        default:
                            spr2.play(markerFrame, frameDelta, 8 + globalLayer.column * 14, 111 + globalLayer.row * 14, true);
                            break;
                    }
                }
            }
            if (gameMode == 5) {
                overlayLayer.drawOverlay(spr2);
                overlayLayer.draw(spr, 2);
            }
        }
        if (gameMode < 4 && flashTimer >= 0) {
            final Sprite light;
            if (!(light = sprites[20 + animFrame3]).drawFrame(0, flashTimer++, 120, 160, false)) {
                flashTimer = -1;
            }
        }
        if (screenState == 21) {
            if (currentPage == 0 && fadeStep == 2 && totalScore >= getLevelValue(3)) {
                sprites[34].play(0, 1, 120, 160, false);
            } else if (currentPage == 4 && fadeStep == 1) {
                drawComboStatus();
            }
            Sprite.resetClip();
            return;
        }
        sprites[33].selectPalette(0);
        if (gameMode == 5) {
            drawTimeline();
            drawWrappedText(String.valueOf(hitsLow), -192, 19, 0);
            drawWrappedText(String.valueOf(hitsHigh), -7, 19, 0);
            Sprite.setClip(0, 30, 240, 290);
            sprites[19].drawFrame(3, 0, 8 + boardTop * 14, 111, false);
            Sprite.resetClip();
            drawTime((int) (accumulatedTime - ((stageProgress >= 0) ? endMillis : 0L)) / 1000, 152, 19, 7);
        } else if (gameMode == 4) {
            long tm;
            // the clock blinks during the last ten seconds
            if ((tm = columnOffsets[0 + extraFlag] * 1000 - accumulatedTime) > 10000L || frameCounter2 % 5 < 3) {
                drawClock(tm, 194, 48);
            }
            drawDigitsVariable(bulletCount, 105, 262, false, 7);
            drawDigitsVariable(beatLimit, 233, 262, false, 7);
        } else if (gameMode == 6) {
            long tm;
            drawClock(tm = altTimeLimits[0 + extraFlag] * 1000 - accumulatedTime, 194, 48);
            sprites[33].selectPalette(2);
            drawStringById(60 + extraFlag, 15, 18, 0);
            drawStringById(89, 125, 18, 0);
        } else {
            if (gameMode == 0) {
                drawDigitsVariable(currentStep + 1, 96, 298, false, 7);
                sprites[17].drawFrame(38, 0, 105, 298, false);
                drawDigitsVariable(lifeCount + 1, 114, 298, false, 7);
            } else {
                drawDigitsVariable(currentPage + 1, 106, 298, false, 7);
            }
            drawTime((int) (accumulatedTime - ((gameMode == 0) ? endMillis : 0L)) / 1000, 211, 298, 7);
            drawDigits(actionTimer, 104, 15, 6, 7);
            drawDigits(bestScore, 230, 15, 6, 7);
        }
        sprites[33].selectPalette(0);
        // Only one message shows per frame; the first one returns before the second is checked.
        if (bufferY > 0 && actionTimer > 0) {
            --bufferY;
            String str;
            drawWrappedText(str = new StringBuffer().append(strings[90]).append(cellSize).append(strings[92]).toString(), 0, 176, 0);
            return;
        }
        if (bufferX > 0 && actionTimer > 0) {
            --bufferX;
            String str;
            drawWrappedText(str = new StringBuffer().append(strings[91]).append(bigBonus).append(strings[92]).toString(), 0, 176, 0);
        }
    }
}
