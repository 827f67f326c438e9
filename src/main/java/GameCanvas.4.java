import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static boolean running = true;
    public static boolean paused = false;
    private static boolean finished;
    private static long frameTime;
    public static Graphics graphics;
    public static int screenState = 0;
    private static int menuTick;
    public static int frameCounter2;
    private static int currentWorld;
    private static short[] frameTable;
    private static short[] pieceOffsets;
    private static short[] blockTypes;
    private static short[] enemyData;
    private static short[] itemData;
    private static short[] rowCounts;
    private static short[] activeTable;
    private static short[] columnOffsets;
    private static short[] altTable;
    public static Sprite[] sprites;
    private static int loadIndex;
    private static int delay;
    private static boolean actionReady;
    public static int animFrame3;
    public static int difficulty2 = 1;
    public static int currentStep;
    public static int stageProgress;
    public static int stageCount;
    public static int lifeCount;
    public static boolean endingShown;
    public static Image titleImage;
    private static int fadeStep;
    // First 11 entries: item count per menu; next 11: first string index of each menu's items; next 11: title string index.
    private static final int[] keyMap = {8, 3, 7, 6, 4, 9, 11, 6, 1, 2, 2, 29, 40, 43, 50, 56, 60, 69, 78, 84, 37, 139, 52,
                                         39, 30, 28, 47, 48, 46, 32, 78, 33, 0};
    private static int state = 0;
    private static int returnState;
    private static int[] cursorPositions = new int[11];
    public static int gameMode;
    private static int extraFlag;
    private static int animMode;
    private static int animStep;
    private static int comboCount;
    private static int pendingAction;
    private static int helpOffset;
    private static boolean dirtyFlag;
    private static boolean reverseStep;
    private static boolean gameStarted;
    private static int difficulty = 2;
    private static boolean isBlank;
    private static boolean autoAdvance;
    public static boolean bonusActive;
    private static int idleTicks;
    public static int frameDelta;
    private static int offsetX;
    private static int offsetY;
    private static int targetX;
    private static int targetY;
    private static int scrollSpeed;
    private static int baseY = 104;
    private static int scrollPos = 0;
    private static int facing;
    private static int bonusCounter;
    private static boolean awaitingInput;
    private static String[] strings;
    private static boolean busy;
    private static boolean dirty;
    private static boolean bannerVisible;
    private static boolean altChoice;
    private static String playerName;
    private static int beatCounter;
    private static int bestScore;
    private static int bestCombo;
    private static int bestLevel;
    private static int animFrame2 = -1;
    public static int currentPage;
    private static int gridCols;
    private static int bonusPoints;
    private static int cellSize;
    private static int bigBonus;
    private static int cellY;
    private static boolean hasLevelData;

    /**
     * Runs once per frame while a menu is shown. comboCount sequences each choice: 0 waits for
     * input, and 1 or -2 marks a started animation that drawMenu raises by one. 2 then applies the
     * selection, -1 applies a back move, and 3 becomes 4 to toggle altChoice.
     */
    private static void updateState() {
        if (comboCount == 0) {
            if (isHeld(196640)) {
                comboCount = 1;
                animStep = 0;
                int cursor = cursorPositions[state];
                // Items that open another menu use mode 1, the fold whose midpoint switches state.
                // Items that leave the menu use the flash of mode 2, and value changes and confirm
                // prompts mostly use the shorter flash of mode 3.
                switch (state) {
                    case 0:
                        if (cursor == 0) {
                            animMode = 2;
                            // Mirrors the continue check of the second phase. With nothing saved,
                            // the item opens the world list, so it needs the fold (mode 1) instead
                            // of the flash.
                            byte extra = readByte(12);
                            stageCount = readByte(16 + extra);
                            if (extra == 0 && stageCount == 0 && readByte(19) == 0) {
                                animMode = 1;
                            }
                            dirtyFlag = false;
                            break;
                        }
                        if (cursor == 1) {
                            helpOffset = 0;
                            animMode = 1;
                            dirtyFlag = false;
                            break;
                        }
                        if (cursor == 3) {
                            animMode = 1;
                            break;
                        }
                        if (cursor == 4) {
                            animMode = 1;
                            break;
                        }
                        if (cursor == 2) {
                            animMode = 2;
                            break;
                        }
                        if (cursor == 5) {
                            animMode = 2;
                            break;
                        }
                        if (cursor == 6) {
                            animMode = 2;
                            break;
                        }
                        if (cursor == 7) {
                            animMode = 2;
                        }
                        break;
                    case 1:
                        animMode = 2;
                        break;
                    case 2:
                        if (cursor == 0) {
                            animMode = 1;
                            break;
                        }
                        if (cursor == 2) {
                            animMode = 2;
                            break;
                        }
                        if (cursor == 1) {
                            animMode = 2;
                            break;
                        }
                        if (cursor == 3) {
                            animMode = 2;
                            break;
                        }
                        if (cursor == 4) {
                            animMode = 1;
                            break;
                        }
                        if (cursor == 5) {
                            animMode = 1;
                            break;
                        }
                        if (cursor == 6) {
                            animMode = 2;
                        }
                        break;
                    case 3:
                        if (cursor == 0) {
                            animMode = 2;
                            break;
                        }
                        if (cursor == 1) {
                            animMode = 3;
                            break;
                        }
                        if (cursor == 2) {
                            animMode = 3;
                            break;
                        }
                        if (cursor == 3) {
                            animMode = 1;
                            break;
                        }
                        if (cursor == 4) {
                            animMode = 3;
                            reverseStep = false;
                            break;
                        }
                        if (cursor == 5) {
                            animMode = 3;
                        }
                        break;
                    case 4:
                        animMode = 2;
                        break;
                    case 5:
                        animMode = 2;
                        break;
                    case 6:
                        animMode = 2;
                        break;
                    case 7:
                        if (cursor == 0) {
                            animMode = 2;
                            comboCount = 1;
                            cursorPositions[state] = 0;
                            break;
                        }
                        if (cursor == 1) {
                            animMode = 3;
                            reverseStep = false;
                            break;
                        }
                        if (cursor == 2) {
                            animMode = 1;
                            break;
                        }
                        animMode = 3;
                        break;
                    case 8:
                        animMode = 3;
                        break;
                    case 9:
                        if (cursor == 0) {
                            animMode = 2;
                            break;
                        }
                        animMode = 2;
                        break;
                    case 10:
                        // No animation here: comboCount goes straight to 2, so the choice is
                        // applied later in this same call.
                        animMode = 0;
                        comboCount = 2;
                        break;
                }
            } else if (isHeld(262144)) {
                // In the pause menu, back acts like selecting item 0 (resume) with the normal
                // flash. The main menu ignores back.
                if (state == 3) {
                    animMode = 2;
                    comboCount = 1;
                    cursorPositions[state] = 0;
                } else if (state == 10) {
                    setScreen(23);
                } else if (state != 0) {
                    if (state == 7) {
                        cursorPositions[state] = 0;
                    }
                    // Back starts the fold with comboCount -2. drawMenu raises it to -1 at the
                    // midpoint, where the comboCount == -1 branch picks the parent menu.
                    comboCount = -2;
                    animStep = 0;
                    animMode = 1;
                }
            } else if (!isHeld(4242) && !isHeld(8776)) {
                moveCursor(getItemCount());
            } else {
                // Left and right only act on value rows, which run the short flash and then the
                // second phase. reverseStep makes a cyclic value step backwards. Item 0 of menu 8
                // uses comboCount 3, which becomes 4 after the flash and toggles altChoice without
                // leaving the menu.
                int cursor = cursorPositions[state];
                if (state == 8 && cursor == 0) {
                    comboCount = 3;
                    animStep = 0;
                    animMode = 3;
                } else if (state == 7 && cursor == 1 || state == 3 && cursor == 4 || state == 7 && cursor == 4 || state == 7 && cursor == 5) {
                    comboCount = 1;
                    animStep = 0;
                    animMode = 3;
                    reverseStep = isHeld(4242);
                }
            }
        }
        drawMenu();
        // Second phase. comboCount reaches 2 only after drawMenu has finished the flash (modes 2
        // and 3) or reached the midpoint of the fold (mode 1). The chosen item therefore takes
        // effect after its animation rather than on the key press.
        if (comboCount == 2) {
            comboCount = 0;
            int cursor = cursorPositions[state];
            // Continue item. cursor is replaced by the saved world from byte 12 and state by 1, so
            // the switch below falls straight into case 1 and starts that world without showing
            // the world list. With no saved progress it is rerouted through case 2 item 0, which
            // only opens the world list. When byte 18 is 12 it goes through case 2 item 1 instead.
            if (state == 0 && cursor == 0) {
                gameStarted = true;
                state = 1;
                cursor = readByte(12);
                stageCount = readByte(16 + cursor);
                // helpOffset 1 marks that menu 1 or 2 was reached from the continue item. Back
                // from there, and case 2 item 1, then return to the main menu rather than to menu
                // 2.
                helpOffset = stageCount < 12 ? 2 : 1;
                if (cursor == 0 && stageCount == 0 && readByte(19) == 0) {
                    helpOffset = 1;
                    state = 2;
                    cursor = 0;
                    gameStarted = false;
                }
                if (readByte(18) == 12) {
                    helpOffset = 1;
                    state = 2;
                    cursor = 1;
                }
                cursorPositions[2] = 0;
            }
            switch (state) {
                case 0:
                    if (cursor == 1) {
                        state = 2;
                        difficulty2 = readByte(123);
                        // Stored values below 1 are raised to 1, so menu 6, whose item count is
                        // difficulty2, always lists at least one item.
                        if (difficulty2 < 1) {
                            difficulty2 = 1;
                        }
                        endingShown = difficulty2 >= 4;
                        break;
                    }
                    if (cursor == 3) {
                        state = 7;
                        break;
                    }
                    if (cursor == 4) {
                        state = 9;
                        break;
                    }
                    if (cursor == 2) {
                        setScreen(23);
                        hasLevelData = true;
                        writeByte(7, 1);
                        break;
                    }
                    if (cursor == 5) {
                        bonusActive = false;
                        setScreen(12);
                        break;
                    }
                    if (cursor == 6) {
                        baseY = 104;
                        setScreen(16);
                        break;
                    }
                    if (cursor == 7) {
                        // While confirmPrompt returns true, comboCount stays at 2 and the method
                        // returns before the footer is drawn, so this branch runs again next
                        // frame. The action runs only on the call where it returns false and
                        // actionReady is set.
                        if (confirmPrompt(110)) {
                            comboCount = 2;
                            return;
                        }
                        if (actionReady) {
                            setScreen(6);
                        }
                        return;
                    }
                    break;
                case 1:
                    currentWorld = cursor;
                    writeByte(12, currentWorld);
                    if (currentWorld == 0) {
                        activeTable = itemData;
                    } else if (currentWorld == 2) {
                        activeTable = rowCounts;
                    } else {
                        activeTable = enemyData;
                    }
                    loadRects(currentWorld);
                    gameMode = 0;
                    resetSlots();
                    currentStep = 0;
                    // A stageCount of 12 takes the stage from the per-world byte at 13 + world
                    // (13, 14 or 15). Any other stageCount is used as it is.
                    if (stageCount == 12) {
                        stageProgress = readByte(13 + currentWorld);
                    } else {
                        stageProgress = stageCount;
                    }
                    // With beatCounter at 2 or more, the world starts through screen 20 with
                    // autoAdvance set, instead of screen 24.
                    if (beatCounter >= 2) {
                        autoAdvance = true;
                        setScreen(20);
                        break;
                    }
                    setScreen(24);
                    break;
                case 2:
                    if (cursor == 0) {
                        state = 1;
                    } else if (cursor == 2) {
                        gameMode = 5;
                        stageProgress = -1;
                        activeTable = blockTypes;
                        setScreen(3);
                    } else if (cursor == 1) {
                        if (helpOffset == 1) {
                            state = 0;
                        }
                        loadIndex = difficulty2;
                        gameMode = 1;
                        bestScore = readInt(161);
                        setScreen(3);
                    } else if (cursor == 3) {
                        setScreen(25);
                        currentStep = 0;
                    } else if (cursor == 4) {
                        state = 4;
                    } else if (cursor == 5) {
                        state = 5;
                        bestLevel = readByte(124);
                        dirty = false;
                    } else if (cursor == 6) {
                        gameMode = 2;
                        bestScore = readInt(79);
                        setScreen(3);
                    }
                    // Runs after every item of menu 2, including item 0 which only opens the world
                    // list. The loaded values here are therefore always those of index 1.
                    loadRects(1);
                    break;
                case 3:
                    boolean changed = false;
                    if (cursor == 0) {
                        setScreen(menuTick);
                        markFinished();
                        state = returnState;
                        changed = true;
                    } else if (cursor == 1) {
                        if (confirmPrompt(111)) {
                            comboCount = 2;
                            return;
                        }
                        if (actionReady) {
                            if (gameMode == 0) {
                                --lifeCount;
                                --currentPage;
                                restoreState();
                                advanceTurn();
                                pendingAction = 1;
                                setScreen(11);
                            } else if (gameMode == 1 || gameMode == 2) {
                                enterMode(false, null);
                                unloadImages();
                                setScreen(3);
                            } else {
                                resetSlots();
                                resetDrop();
                                busy = false;
                                initGame();
                                setScreen(11);
                            }
                            busy = false;
                            state = returnState;
                        }
                        return;
                    } else if (cursor == 2) {
                        if (confirmPrompt(112)) {
                            comboCount = 2;
                            return;
                        }
                        if (actionReady) {
                            // A failure while closing the player is reported and otherwise
                            // ignored, so quitting still goes ahead.
                            try {
                                closePlayer();
                            } catch (Exception ex) {
                                ErrorLog.report(ex);
                            }
                            enterMode(false, null);
                            state = 0;
                            busy = false;
                            if (gameMode != 1) {
                                setScreen(17);
                            }
                            busy = false;
                        }
                        return;
                    } else if (cursor == 3) {
                        state = 8;
                    } else if (cursor == 4) {
                        if (reverseStep) {
                            // Adding 4 before % keeps the result in 0..3, because Java's % keeps
                            // the sign of a negative left side. Facing 0 stepped back gives 3, not
                            // -1.
                            facing = (facing - 1 + 4) % 4;
                        } else {
                            facing = (facing + 1) % 4;
                        }
                        writeByte(8, facing);
                        saveRecordStore(true);
                    } else if (cursor == 5) {
                        if (confirmPrompt(110)) {
                            comboCount = 2;
                            return;
                        }
                        if (actionReady) {
                            enterMode(false, null);
                            setScreen(6);
                            state = returnState;
                        }
                        return;
                    }
                    if (changed) {
                        // On screen 4 a facing changed in the pause menu is applied on resume. If
                        // bonusCounter was 0 the new value is only recorded; otherwise
                        // clearSelection and applyVolume run. An unchanged facing runs only
                        // clearSelection.
                        if (screenState == 4) {
                            if (bonusCounter != facing) {
                                if (bonusCounter == 0) {
                                    awaitingInput = false;
                                    bonusCounter = facing;
                                } else {
                                    clearSelection();
                                    applyVolume();
                                }
                            } else {
                                clearSelection();
                            }
                        }
                        // bonusCounter takes the current facing, so a later resume reacts only to
                        // a change made after this point.
                        bonusCounter = facing;
                    }
                    break;
                case 4:
                    extraFlag = cursor;
                    // Slots lie 4 apart, so extraFlag 2 reads offset 115.
                    bestCombo = readInt(107 + extraFlag * 4);
                    animFrame3 = 7;
                    gameMode = 4;
                    setScreen(3);
                    break;
                case 5:
                    extraFlag = cursor;
                    animFrame3 = 6;
                    gameMode = 6;
                    setScreen(3);
                    break;
                case 6:
                    animFrame3 = cursor;
                    // Slots lie 4 apart, so animFrame3 3 reads offset 95.
                    bestScore = readInt(83 + animFrame3 * 4);
                    gameMode = 3;
                    setScreen(3);
                    break;
                case 7:
                    if (cursor == 0) {
                        state = 8;
                        break;
                    }
                    if (cursor == 1) {
                        if (reverseStep) {
                            facing = (facing - 1 + 4) % 4;
                        } else {
                            facing = (facing + 1) % 4;
                        }
                        writeByte(8, facing);
                        saveRecordStore(true);
                        // startMusic runs only while bonusCounter is 0. applyVolume follows on
                        // every step.
                        if (bonusCounter == 0) {
                            startMusic();
                        }
                        applyVolume();
                        break;
                    }
                    if (cursor == 2) {
                        resetNameEntry();
                        setScreen(13);
                        break;
                    }
                    if (cursor == 3) {
                        if (confirmPrompt(113)) {
                            comboCount = 2;
                            return;
                        }
                        if (actionReady) {
                            resetGame();
                        }
                        return;
                    }
                    if (cursor == 4) {
                        isBlank = !isBlank;
                        writeByte(329, isBlank ? 1 : 0);
                        saveRecordStore(true);
                        break;
                    }
                    if (cursor == 5) {
                        // Toggles between 0 and 2. Any value of 2 or more counts as on, matching
                        // the checks in drawMenu and in case 1.
                        if (beatCounter >= 2) {
                            beatCounter = 0;
                        } else {
                            beatCounter = 2;
                        }
                        writeByte(11, beatCounter);
                        saveRecordStore(true);
                    }
                    break;
                case 8:
                    writeByte(6, altChoice ? 1 : 0);
                    state = bannerVisible ? 3 : 7;
                    break;
                case 9:
                    if (cursor == 0) {
                        baseY = 101;
                        setScreen(16);
                        break;
                    }
                    baseY = 102;
                    setScreen(16);
                    break;
                case 10:
                    if (cursor == 0) {
                        setScreen(23);
                        break;
                    }
                    if (cursor == 1) {
                        titleImage = null;
                        state = 0;
                    }
                    break;
            }
        } else if (comboCount == 4) {
            altChoice = !altChoice;
            comboCount = 0;
        } else if (comboCount == -1) {
            comboCount = 0;
            // Menus entered from menu 2 return to it. The exception is the world list reached
            // through the continue item (helpOffset 1), which returns to the main menu.
            if (state == 6 || state == 1 || state == 4 || state == 5) {
                if (helpOffset == 1 && state == 1) {
                    state = 0;
                } else {
                    state = 2;
                }
            } else if (state == 8) {
                // Back from menu 8 reloads altChoice from byte 6, discarding a toggle that was not
                // confirmed. Confirming writes it there in case 8 above.
                altChoice = readByte(6) > 0;
                state = bannerVisible ? 3 : 7;
            } else if (bannerVisible) {
                state = 3;
            } else {
                state = 0;
            }
        }
        // The pause, exit and choice menus draw their own labels and return before the footer.
        if (state == 3) {
            sprites[33].setStyle(0);
            drawLabel(12, 11, 296);
            return;
        }
        if (state == 10) {
            graphics.setColor(0);
            graphics.fillRect(0, 290, 240, 30);
            sprites[33].setStyle(0);
            drawLabel(12, 11, 298);
            return;
        }
        if (state == 8) {
            if (bannerVisible) {
                sprites[33].setStyle(0);
                drawLabel(4, 5, 296);
                return;
            }
            sprites[33].setStyle(1);
            drawLabel(4, 5, 292);
            return;
        }
        // The footer is drawn only on screens other than 4, 5, 9 and 11. On screen 3 only the name
        // line is drawn.
        if (screenState != 5 && screenState != 4 && screenState != 9 && screenState != 11) {
            if (screenState != 3) {
                sprites[31].drawAnimation(0 + animFrame2 * 2, frameDelta, 120, 288, true);
            }
            sprites[33].setStyle(0);
            drawWrappedText(playerName, 0, 308, 0);
            if (screenState != 3) {
                sprites[33].setStyle(1);
                drawLabel(state == 0 ? -1 : 12, 11, 292);
            }
        }
    }

    private static int getItemCount() {
        if (state == 6) {
            return difficulty2;
        }
        if (state == 5) {
            // The level list shows one entry beyond bestLevel, capped at 9 entries.
            if (bestLevel == 9) {
                return bestLevel;
            }
            return bestLevel + 1;
        }
        if (state == 1) {
            // The third world is listed only once the byte at 17 (read as stageCount for world 1
            // at 16 + world) is 12.
            if (readByte(17) == 12) {
                return 3;
            }
            return 2;
        }
        if (state == 2) {
            // Item 6 of menu 2 is hidden until difficulty2 reaches 4. keyMap[2] is 7, so 6 items
            // show before that.
            return keyMap[state] - (difficulty2 >= 4 ? 0 : 1);
        }
        return keyMap[state];
    }

    private static void moveCursor(int count) {
        // An empty menu leaves the cursor untouched and avoids a % by zero.
        if (count <= 0) {
            return;
        }
        if (isHeld(16388)) {
            // Adding count - 1 and then taking % moves up one row with wrap-around and never goes
            // negative. With 8 items, cursor 0 becomes 7.
            cursorPositions[state] += count - 1;
        } else {
            if (!isHeld(33024)) {
                return;
            }
            ++cursorPositions[state];
        }
        cursorPositions[state] %= count;
    }

    /**
     * Each index owns five consecutive shorts, so index 1 reads pieceOffsets[5] to
     * pieceOffsets[9].
     */
    private static void loadRects(int index) {
        gridCols = pieceOffsets[index * 5 + 0];
        bonusPoints = pieceOffsets[index * 5 + 1];
        cellSize = pieceOffsets[index * 5 + 2];
        bigBonus = pieceOffsets[index * 5 + 3];
        cellY = pieceOffsets[index * 5 + 4];
    }

    private static void drawMenu() {
        updateFrameTime(bannerVisible);
        if (state != 3 && state != 10) {
            if (sprites[30].images[1] != null) {
                sprites[30].drawFrame(16, 0, 120, 160, false);
            } else {
                graphics.setColor(9474192);
                graphics.fillRect(6, 50, 228, 222);
                graphics.setColor(0);
                graphics.drawRect(6, 50, 228, 222);
            }
        } else {
            // Popup panel grows over five frames before its content is drawn.
            if (frameCounter2 > 5) {
                frameCounter2 = 5;
            }
            // For menu 3 at frame 2 the half sizes are 44 by 40, giving an 80x88 box at (80, 116).
            // At frame 5 it is 200x220 at (20, 50). Menu 10 ends as 240x106 at (0, 77).
            int panelH = (state == 3 ? 110 : 53) * frameCounter2 / 5;
            int panelW = (state == 3 ? 100 : 120) * frameCounter2 / 5;
            int panelX = 120 - panelW;
            int panelY = (state == 3 ? 160 : 130) - panelH;
            int boxW = panelW * 2;
            int boxH = panelH * 2;
            graphics.setColor(9474192);
            graphics.fillRect(panelX, panelY, boxW, boxH);
            graphics.setColor(0);
            graphics.drawRect(panelX, panelY, boxW, boxH);
            if (state == 10) {
                graphics.setColor(0);
                graphics.fillRect(0, 250, 240, 70);
            }
            // Menu contents are drawn only once the panel has fully grown.
            if (frameCounter2 < 5) {
                return;
            }
        }
        if (animMode == 1) {
            sprites[30].drawFrame(1, animStep, 37, 66, false);
        } else if (state != 10) {
            sprites[30].drawFrame(0, 0, 37, 66, false);
        }
        int mode = animMode;
        int firstRow = 0;
        int rowEnd = getItemCount();
        int visibleRow = 0;
        // Long menus show a scrolling window of five rows around the cursor.
        if (rowEnd > 6) {
            // Keeps the cursor on the third visible row where possible, clamped at both ends. With
            // 11 items and the cursor on 9, firstRow 7 is clamped to 6 and rows 6 to 10 show.
            // Menus of six or fewer items list every row.
            firstRow = cursorPositions[state] - 2;
            int cycle = sprites[30].getFrameCount(8);
            if (firstRow > rowEnd - 5) {
                firstRow = rowEnd - 5;
            }
            // The up arrow (frame 8) appears only when rows are hidden above, and the down arrow
            // (frame 9) only when rows are hidden below.
            if (firstRow <= 0) {
                firstRow = 0;
            } else {
                sprites[30].drawFrame(8, frameCounter2 % cycle, 120, 84, false);
            }
            if (rowEnd > firstRow + 5) {
                rowEnd = firstRow + 5;
                sprites[30].drawFrame(9, frameCounter2 % cycle, 120, 232, false);
            }
        }
        sprites[33].setStyle(0);
        for (int row = firstRow; row < rowEnd; ++row) {
            visibleRow = row - firstRow;
            if (mode == 1) {
                sprites[30].drawFrame(3, animStep, 37, 105 + 28 * visibleRow, false);
            } else {
                sprites[30].drawFrame(2, 0, 37, 105 + 28 * visibleRow, false);
            }
            if (mode != 1 && cursorPositions[state] == row) {
                graphics.setColor(16739840);
                if (mode == 2 || mode == 3) {
                    // animStep counts only while the cursor row is drawn, which the scrolling
                    // window always includes.
                    if (animStep++ % 2 == 0) {
                        graphics.setColor(16756864);
                    }
                    // Mode 3 ends after two flash frames and mode 2 after four. Ending clears
                    // animMode and advances comboCount, which releases the second phase in
                    // updateState.
                    if (mode == 3 && animStep >= 2 || animStep >= 4) {
                        animStep = 0;
                        animMode = 0;
                        ++comboCount;
                    }
                }
                graphics.fillRect(46, 108 + 28 * visibleRow, 147, 12);
                if (mode != 2) {
                    sprites[30].drawAnimation(4, 1, 37, 105 + 28 * visibleRow, true);
                }
                if (!bannerVisible && state != 10) {
                    sprites[30].drawFrame(7, 0, 37, 105 + 28 * visibleRow, false);
                }
            }
            // Main menu item 2 gets its own background when not under the cursor. It also shows an
            // overlay until choosing it sets hasLevelData, which is stored in byte 7.
            if (state != 0 || row != 2 || mode == 1) {
                continue;
            }
            if (cursorPositions[state] != row) {
                graphics.setColor(24523);
                graphics.fillRect(46, 108 + 28 * visibleRow, 147, 12);
            }
            if (!hasLevelData) {
                sprites[30].drawAnimation(48, 1, 200, 105 + 28 * visibleRow - 3, true);
            }
        }
        // Spans from y 86 to just below the last visible row. Five rows give 112 + 112 - 86 = 138.
        int barHeight = 112 + 28 * visibleRow - 86;
        if (mode == 1) {
            int cycle = sprites[30].getFrameCount(3);
            // The fold advances comboCount at half the cycle, where updateState switches the menu,
            // and ends at the full cycle.
            if (++animStep == cycle / 2) {
                ++comboCount;
            } else if (animStep == cycle) {
                animMode = 0;
                animStep = 0;
            }
            // The side bar shrinks toward the midpoint and grows back. With a cycle of 8, animStep
            // 1 divides by 2, 4 by 5 and 6 by 3.
            if (animStep <= cycle / 2) {
                barHeight /= animStep + 1;
            } else {
                barHeight /= cycle - animStep + 1;
            }
        } else {
            sprites[33].setStyle(0);
            drawWrappedText(strings[keyMap[state + 11 + 11]], state == 8 ? 0 : 63, 72, 0);
            int labelBase = keyMap[state + 11];
            sprites[33].setStyle(1);
            for (int item = firstRow; item < rowEnd; ++item) {
                int itemRow = item - firstRow;
                String label;
                if (state == 6) {
                    label = strings[item + labelBase];
                } else {
                    label = strings[item + labelBase];
                }
                if (cursorPositions[state] == item || state == 0 && item == 2) {
                    sprites[33].setStyle(0);
                } else {
                    sprites[33].setStyle(1);
                }
                drawWrappedText(label, 49, 110 + 28 * itemRow, 0);
                if (state == 2 && item == 0) {
                    int percent;
                    // Overall percent over 72 stages, so 36 cleared shows 50. Three digits are
                    // used from 100 on, and the percent frame moves 8 pixels right with the extra
                    // digit.
                    int digits = (percent = (clearedCount(0) + clearedCount(1) + clearedCount(2)) * 100 / 72) >= 100 ? 3 : 2;
                    int digitsX = 196 + digits * 8 + 10;
                    drawDigits(percent, digitsX - 4, 110 + 28 * itemRow - 1, digits, 7);
                    sprites[17].drawFrame(40, 0, digitsX + 8, 110 + 28 * itemRow - 1, false);
                } else if (state == 1) {
                    int percent = 0;
                    switch (item) {
                        case 0:
                            // Each world counts 24 stages, so 12 cleared shows 50.
                            percent = clearedCount(0) * 100 / 24;
                            break;
                        case 1:
                            percent = clearedCount(1) * 100 / 24;
                            break;
                        case 2:
                            percent = clearedCount(2) * 100 / 24;
                            break;
                    }
                    drawDigits(percent, 172, 110 + 28 * itemRow - 1, percent >= 100 ? 3 : 2, 7);
                    sprites[17].drawFrame(40, 0, 184, 110 + 28 * itemRow - 1, false);
                }
                if (state == 3 && item == 4 || state == 7 && item == 1) {
                    drawWrappedText(strings[85 + facing], 0, 110 + 28 * itemRow, 32);
                    if (cursorPositions[state] == item) {
                        sprites[30].drawFrame(15, 0, 152, 110 + 28 * itemRow, true);
                    }
                }
                if (state == 7 && item == 5) {
                    drawWrappedText(strings[beatCounter >= 2 ? 9 : 8], 0, 110 + 28 * itemRow, 32);
                    if (cursorPositions[state] == item) {
                        sprites[30].drawFrame(15, 0, 152, 110 + 28 * itemRow, true);
                    }
                }
                if (state == 7 && item == 4) {
                    drawWrappedText(strings[isBlank ? 9 : 8], 0, 110 + 28 * itemRow, 32);
                    if (cursorPositions[state] == item) {
                        sprites[30].drawFrame(15, 0, 152, 110 + 28 * itemRow, true);
                    }
                }
                if (state == 8) {
                    int code = 65;
                    if (altChoice) {
                        code = 66;
                    }
                    // Codes 65 and 66 are the characters 'A' and 'B'.
                    drawWrappedText("" + (char) code, 0, 110 + 28 * itemRow, 32);
                    sprites[30].drawFrame(15, 0, 152, 110 + 28 * itemRow, true);
                    sprites[33].setStyle(1);
                    drawStringById(altChoice ? 106 : 105, 0, 130, 0);
                }
            }
        }
        graphics.setColor(4934475);
        // No side bar when the menu has no rows, or for menu 10.
        if (firstRow != rowEnd && state != 10) {
            graphics.fillRect(37, 86, 2, barHeight + 1);
        }
    }

    /**
     * currentStep and lifeCount pick frames of sprite 34 directly, offset by one, so each must
     * stay one below that sprite's frame count. Frame 9 is drawn first, under them.
     */
    private static void drawStatusRow(int y) {
        sprites[34].drawFrame(9, 0, 120, y, false);
        sprites[34].drawFrame(1 + currentStep, 0, 120, y, false);
        sprites[34].drawFrame(1 + lifeCount, 0, 172, y, false);
    }

}
