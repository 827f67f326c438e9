import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static boolean running = true;
    public static boolean paused = false;
    public static long startTime = 0L;
    private static boolean initialized;
    private static long bestTime;
    public static long lastTickTime;
    public static Graphics graphics;
    public static int state = 0;
    private static int previousState;
    private static int menuDelay;
    public static int frameCounter;
    private static int keyCode;
    private static int[] keyBuffer = new int[2];
    private static int keysHeld;
    private static int keysPressed;
    private static int trackCount;
    private static int difficulty;
    private static short[] carTable;
    private static short[] stageTable;
    private static short[] trackTable;
    private static short[] scoreTable;
    private static short[] lapTable;
    private static short[] timeTable;
    private static short[] cupTable;
    private static short[] colorTable;
    private static byte[][] resourceData = new byte[20][];
    public static SpriteSet[] sprites;
    public static Image[] images;
    private static int listFirst;
    private static int listEnd;
    private static int scrollOffset;
    private static boolean confirmed;
    public static int currentTrack;
    public static int trackOffset;
    public static int unlockedTracks = 1;
    public static int loadStep;
    public static int backgroundFrame;
    public static int selection;
    public static int stageCursor;
    public static int unlockedStage;
    public static int resultIndex;
    public static int loadingTitle = -1;
    public static boolean unlockAnimation;
    private static boolean restartCycle = false;
    private static int menuTimer;
    private static int menuLevel = 0;
    private static int[] menuCursors = new int[11];
    public static int gameMode;
    private static int modeOption;
    private static int softKeyMode;
    private static int loadPhase;
    private static boolean soundOn;
    private static boolean raceStarted;
    private static boolean sharedTrackSprites;
    private static boolean skipRetryMenu;
    private static long raceEndTime;
    private static long raceStartTime;
    private static int comboCount;
    private static int rankValue;
    private static int distance;
    private static boolean vibrationOn = false;
    private static int alertTimer = 0;
    private static String[] texts;
    private static boolean menuBackgroundLit;
    private static String statusText;
    private static int retryCount;
    private static int targetScore;
    private static int medalIndex = -1;
    private static int pendingCup = -1;
    public static int stageStart;
    private static int score;
    private static int penalty;
    private static int bonus;
    private static int rankIcon;
    private static int musicId;
    private static int comboPoints;
    static int soundFrame = 0;

    private static void drawDifficultyScreen() {
        drawBackground(100, 0);
        if (frameCounter <= 30) {
            drawProgressBox(1, 1, new StringBuffer().append(texts[25]).append("^").append(texts[152]).append(" ").append(texts[40 + difficulty])
                    .append(texts[154]).append("!").toString(), 0, 0);
        } else {
            int isLast = 0;
            String message = null;
            switch (difficulty) {
                case 0:
                    message = new StringBuffer().append(texts[155]).append(texts[41]).append(texts[154]).append("?").toString();
                    break;
                case 1:
                    message = texts[156];
                    break;
                case 2:
                    message = texts[157];
                    // The hardest level has no next level, so any key returns to the top menu.
                    isLast = 1;
                    break;
                default:
                    break;
            }
            drawProgressBox(0, 1, message, 0, 0);
            if (isLast == 0) {
                drawSoftKeys(7, 6, 176);
                if (isKeyPressed(196640)) {
                    difficulty++;
                    applyDifficulty(difficulty);
                    saveValue(12, difficulty);
                    resetRace();
                    selection = 0;
                    // Puts the cursor on the highest unlocked stage, capped at the last stage, 11.
                    stageCursor = unlockedStage < 12 ? unlockedStage : 11;
                    gameMode = 0;
                    menuCursors[1] = difficulty;
                    // After two or more retries the menu waits 20 frames instead of 24 and the
                    // retry menu is skipped.
                    if (retryCount >= 2) {
                        menuDelay = 20;
                        skipRetryMenu = true;
                    } else {
                        menuDelay = 24;
                    }
                    setState(17);
                    return;
                }
                if (isKeyPressed(262144)) {
                    menuLevel = 1;
                    setState(17);
                }
                return;
            }
            if (isAnyKeyPressed()) {
                menuLevel = 0;
                menuCursors[menuLevel] = 0;
                setState(17);
            }
        }
        if (frameCounter >= 30) {
            sprites[33].selectPalette(0);
            drawTextLine(14, 0, 284, 0);
            if (!isAnyKeyPressed()) {
                frameCounter--;
            }
        }
    }

    private static void drawCompletedScreen() {
        drawBackground(100, 0);
        drawProgressBox(1, 1, texts[153], -2, -1);
        if (frameCounter >= 30) {
            sprites[33].selectPalette(0);
            drawTextLine(14, 0, 284, 0);
            if (isAnyKeyPressed()) {
                menuLevel = 2;
                menuCursors[menuLevel] = 2;
                setState(17);
            }
        }
    }

    private static void drawRetryScreen() {
        sprites[30].drawFrame(16, 0, 120, 160, false);
        sprites[30].drawFrame(14, 0, 37, 66, false);
        sprites[33].selectPalette(0);
        drawString(new StringBuffer().append(texts[3]).append(" (").append(texts[40 + difficulty]).append(")").toString(), 0, 72, 6);
        sprites[31].drawAnimated(0 + medalIndex * 2, 1, 120, 288, true);
        drawString(statusText, 0, 308, 0);
        sprites[33].selectPalette(1);
        // showConfirm returns true while waiting. Once it returns false, `confirmed` tells which
        // key ended it.
        if (!showConfirm(2)) {
            // A confirm resets the retry count and a decline adds one. The count is saved in slot
            // 11, and other screens test it against 2.
            if (confirmed) {
                retryCount = 0;
            } else {
                retryCount++;
            }
            saveValue(11, retryCount);
            skipRetryMenu = !confirmed;
            setState(20);
        }
    }

    private static void updateLoading() {
        loadStep++;
        // A negative loadStep delays loading by that many calls.
        if (loadStep < 1) {
            return;
        }
        // Step 1 only picks and unloads the track; the track loads over steps 2 to 9.
        if (loadStep == 1) {
            prepareNextTrack();
            return;
        }
        if (loadStep <= 9) {
            loadTrackStep(currentTrack);
            String title = null;
            if (selection != 0 && (gameMode != 5 || stageCursor < 0) && gameMode != 0) {
                if (gameMode != 5) {
                    title = texts[94];
                }
            } else {
                title = texts[93];
            }
            int hintText = -1;
            if (loadingTitle != 69 && loadingTitle != 73) {
                if (loadingTitle == 70) {
                    hintText = 151;
                }
            } else {
                hintText = 150;
            }
            drawProgressBox(loadStep - 1, 7, title, loadingTitle, hintText);
            return;
        }
        if (loadStep <= 10) {
            // Only the first finish after a cup is chosen goes through loadPending; loadPhase then
            // drops to 1.
            if (loadPhase > 1) {
                loadPhase = 1;
                loadPending();
            } else {
                finishLoading();
            }
            loadingTitle = -1;
            // Mode 0, mode 6 with modeOption 0 and fewer than two retries, and some cup starts
            // save bestTime and go to state 21. Everything else goes straight to state 11.
            if (gameMode != 0 && (gameMode != 6 || modeOption != 0 || retryCount >= 2)
                    && (gameMode != 5 || selection != 0 || (stageCursor < 0 || skipRetryMenu) && (stageCursor != -1 || retryCount >= 2))) {
                setState(11);
            } else {
                saveLong(120, bestTime);
                setState(21);
            }
            menuTimer = 0;
        }
    }

    private static void drawCupMenu() {
        sprites[30].drawFrame(16, 0, 120, 160, false);
        sprites[33].selectPalette(0);
        drawBackground(100, 0);
        drawSoftKeys(-1, 13, 292);
        drawTextLine(137, 0, 32, 0);
        if (selection < listEnd - 2) {
            sprites[30].drawAnimated(8, 1, 120, 64, true);
        }
        if (selection > listFirst + 1) {
            sprites[30].drawAnimated(9, 1, 120, 229, true);
        }
        graphics.setClip(0, 85, 240, 145);
        // Draws the selected row and two rows on each side, 56 pixels apart. Rows outside
        // listFirst..listEnd are skipped.
        for (int row = -2; row <= 2; row++) {
            if (selection + row >= listFirst && selection + row < listEnd) {
                drawTrackEntry(selection + row, scrollOffset - 56 * row - 25);
            }
        }
        // scroll the list toward the selection before accepting input
        if (scrollOffset > 0) {
            scrollOffset -= 14;
            return;
        }
        if (scrollOffset < 0) {
            scrollOffset += 14;
            return;
        }
        if (isKeyHeld(33024)) {
            if (selection > listFirst + 1) {
                selection--;
                scrollOffset = 56;
                return;
            }
        } else if (isKeyHeld(16388)) {
            if (selection < listEnd - 2) {
                selection++;
                scrollOffset = -56;
                return;
            }
        } else if (isKeyPressed(196640)) {
            if (pendingCup >= 0) {
                setState(12);
                return;
            }
            setState(2);
        }
    }

    private static void drawTrackMenu() {
        if (scrollOffset > 0) {
            scrollOffset -= 14;
        } else if (scrollOffset < 0) {
            scrollOffset += 14;
        } else {
            if (isKeyPressed(196640)) {
                raceStarted = true;
                currentTrack = selection;
                // Target scores are 4-byte values, one per track, from offset 83.
                targetScore = readInt(83 + currentTrack * 4);
                gameMode = 3;
                difficulty = 1;
                applyDifficulty(difficulty);
                setState(3);
                // Track titles sit at text 69 onward, one per track.
                loadingTitle = 69 + currentTrack;
            } else if (isKeyPressed(262144)) {
                setState(2);
            } else if (isKeyHeld(33024)) {
                if (selection > 0) {
                    selection--;
                    scrollOffset = 56;
                }
            } else if (isKeyHeld(16388) && selection < unlockedTracks - 1 && selection < 5) {
                selection++;
                scrollOffset = -56;
            }
            if (checkCheat()) {
                unlockedTracks = 6;
            }
        }
        sprites[30].drawFrame(16, 0, 120, 160, false);
        sprites[30].drawFrame(0, 0, 37, 66, false);
        sprites[33].selectPalette(0);
        drawString(texts[46], 63, 72, 0);
        if (selection < unlockedTracks - 2) {
            sprites[30].drawAnimated(8, 1, 120, 89, true);
        }
        if (selection > 1) {
            sprites[30].drawAnimated(9, 1, 120, 254, true);
        }
        graphics.setClip(0, 110, 240, 145);
        for (int row = -2; row <= 2; row++) {
            if (selection + row < unlockedTracks) {
                drawTrackEntry(selection + row, scrollOffset - 56 * row);
            }
        }
        graphics.setClip(0, 0, 240, 320);
        sprites[33].selectPalette(1);
        drawSoftKeys(12, 10, 292);
    }

    private static void drawTrackEntry(int track, int offsetY) {
        // Indices outside 0..5 draw nothing, so callers may ask for rows beyond either end of the
        // list.
        if (track < 6 && track >= 0) {
            if (offsetY == 0) {
                // the selected entry gets a blinking frame
                int innerColor;
                int outerColor;
                // The selected frame swaps its two colours every 3 frames.
                if (frameCounter % 6 < 3) {
                    innerColor = 4718079;
                    outerColor = 51927;
                } else {
                    innerColor = 16494429;
                    outerColor = 15366656;
                }
                graphics.setColor(outerColor);
                graphics.drawRect(37, 169 + offsetY - 2, 168, 31);
                graphics.setColor(innerColor);
                graphics.drawRect(38, 169 + offsetY - 1, 166, 29);
            } else {
                graphics.setColor(3355443);
                graphics.drawRect(37, 169 + offsetY - 2, 168, 31);
                graphics.setColor(4473924);
                graphics.drawRect(38, 169 + offsetY - 1, 166, 29);
            }
            sprites[30].drawFrame(36 + track, 0, 39, 169 + offsetY, false);
            return;
        }
    }

    private static void drawStageMenu() {
        drawMenuBackground(menuBackgroundLit);
        if (scrollOffset > 0) {
            scrollOffset -= 10;
        } else if (scrollOffset < 0) {
            scrollOffset += 10;
        } else if (unlockAnimation) {
            // Unlock animation runs on frameCounter. If it starts with the stage already unlocked,
            // it ends at once. At frame 10 the cursor moves to the new stage; from frame 20 the
            // effect is drawn; at 30 the stage becomes unlocked.
            if (frameCounter < 10 && unlockedStage > stageCursor) {
                unlockAnimation = false;
            } else if (frameCounter == 30) {
                unlockAnimation = false;
                unlockedStage = stageCursor;
            } else if (frameCounter == 10) {
                stageCursor++;
                // At the last stage (11) the cursor moves past it without scrolling.
                if (stageCursor < 12) {
                    scrollOffset = -80;
                }
            }
        } else {
            if (isKeyPressed(196640)) {
                raceStarted = true;
                // every third stage is a cup, the others are single tracks
                if (stageCursor % 3 == 2) {
                    resetRace();
                    selection = stageCursor / 3;
                    gameMode = 5;
                } else {
                    // Same stage-to-track mapping as drawStageEntry: stage 4 gives track 3.
                    selection = stageCursor / 3 * 2 + stageCursor % 3;
                    // Kept one below the chosen track. The default branch of prepareNextTrack
                    // loads (previousTrack + 1) % 4, so the first load lands on `selection`.
                    currentTrack = selection - 1;
                    // Also one below, by the same off-by-one convention as currentTrack.
                    stageStart = findStageStart(selection) - 1;
                    score = 0;
                }
                stopSound();
                resultIndex = -1;
                setState(7);
                // The cursor is saved per difficulty in slots 13 to 15; unlocked stages go in
                // slots 16 to 18.
                saveValue(13 + difficulty, stageCursor);
                targetScore = readInt(225 + selection * 4);
            } else if (!unlockAnimation && isKeyPressed(262144)) {
                setState(2);
                saveValue(13 + difficulty, stageCursor);
            } else if (isKeyHeld(33024)) {
                if (stageCursor > 0) {
                    stageCursor--;
                    scrollOffset = 80;
                }
            } else if (isKeyHeld(16388) && stageCursor < unlockedStage && stageCursor < 11) {
                stageCursor++;
                scrollOffset = -80;
            }
            if (checkCheat()) {
                unlockedStage = 11;
                saveValue(16 + difficulty, unlockedStage);
            }
        }
        sprites[30].drawFrame(16, 0, 120, 160, false);
        sprites[33].selectPalette(0);
        drawString(new StringBuffer().append(texts[43]).append(" (").append(texts[40 + difficulty]).append(")").toString(), 0, 310, 0);
        sprites[33].selectPalette(1);
        graphics.setClip(0, 58, 240, 227);
        for (int row = -2; row <= 2; row++) {
            drawStageEntry(stageCursor + row, scrollOffset - 80 * row);
        }
        if (unlockAnimation && frameCounter >= 20) {
            for (int column = -1; column <= 1; column++) {
                sprites[28].drawFrame(18, frameCounter - 20, 115 + column * 40, 160, false);
            }
        }
        graphics.setClip(0, 58, 240, 247);
        graphics.setClip(0, 0, 240, 320);
        if (!unlockAnimation && state != 7) {
            drawSoftKeys(unlockAnimation ? -1 : 12, 10, 292);
        }
    }

    private static void drawStageEntry(int stage, int offsetY) {
        if (stage < 12 && stage >= 0) {
            // Maps a stage to its single track, skipping the cup slot that ends each group of
            // three. Stage 0 gives 0, 1 gives 1, 3 gives 2, 4 gives 3, and 10 gives 3*2+1 = 7.
            int track = stage / 3 * 2 + stage % 3;
            if (offsetY == 0) {
                int innerColor;
                int outerColor;
                if (frameCounter % 6 < 3) {
                    innerColor = 4718079;
                    outerColor = 51927;
                } else {
                    innerColor = 16494429;
                    outerColor = 15366656;
                }
                graphics.setColor(outerColor);
                graphics.drawRect(36, 152 + offsetY - 2, 168, 31);
                graphics.setColor(innerColor);
                graphics.drawRect(37, 152 + offsetY - 1, 166, 29);
            } else {
                graphics.setColor(3355443);
                graphics.drawRect(36, 152 + offsetY - 2, 168, 31);
                graphics.setColor(4473924);
                graphics.drawRect(37, 152 + offsetY - 1, 166, 29);
            }
            if (stage > unlockedStage) {
                // locked stage
                graphics.setColor(6710886);
                graphics.fillRect(38, 152 + offsetY, 165, 28);
                sprites[30].drawFrame(17, 0, 38, 152 + offsetY, false);
            } else if (stage % 3 == 2) {
                sprites[30].drawFrame(44 + stage / 3, 0, 38, 152 + offsetY, false);
                sprites[31].drawAnimated(cupTable[34 + stage / 3 * 7] * 2 + (offsetY == 0 ? 0 : 1), 1, 165, 166 + offsetY, true);
            } else {
                sprites[30].drawFrame(36 + track % 4, 0, 38, 152 + offsetY, false);
                sprites[33].selectPalette(1);
                if (track >= 4) {
                    drawTextLine(159, 0, 152 + offsetY - 8 - 5, 0);
                }
            }
            if (stage % 3 == 2) {
                sprites[30].drawFrame(32 + stage / 3, 0, 36, 186 + offsetY, false);
                return;
            }
            sprites[30].drawFrame(24 + track, 0, 36, 186 + offsetY, false);
            int animFrame = frameCounter % 20;
            int index = findStageStart(track);
            int count;
            // Draws one medal slot per entry of the track, at x = 176 - slot * 18. It stops early
            // once it has drawn the entry carrying the end-of-track flag.
            for (int slot = (count = findStageStart(track + 1) - index) - 1; slot >= 0; slot--) {
                byte medal = readByte(19 + difficulty * 20 + index);
                sprites[30].drawFrame(19 + medal, animFrame, 176 - slot * 18, 186 + offsetY, true);
                if (stageTable[index * 19 + 2] == 1) {
                    return;
                }
                index++;
            }
            return;
        }
    }

    // index of the first stage entry of the given track; entries with flag 1 end a track
    private static int findStageStart(int track) {
        int index = 0;
        // Walks entries of 19 shorts each, with the end-of-track flag at offset 2. It counts
        // flagged entries until `track` of them have passed. If flags sit on entries 2 and 5,
        // track 0 gives 0, track 1 gives 3 and track 2 gives 6. The table must hold at least
        // `track` flagged entries, or the index runs past the array.
        while (track != 0) {
            if (stageTable[index * 19 + 2] == 1) {
                track--;
            }
            index++;
        }
        return index;
    }

    private static int getStageProgress(int level) {
        byte stage;
        // A saved stage of 12 counts as full progress, 24, without touching the stage table.
        if ((stage = readByte(16 + level)) == 12) {
            return 24;
        }
        int track;
        // The result is the number of entries in earlier tracks, plus the entries of this track
        // already holding a medal, plus one per cup passed (stage / 3). For stage 3, track 2
        // starts at findStageStart(2), and 1 is added for the cup.
        int index = findStageStart(track = stage / 3 * 2 + stage % 3);
        if (stage % 3 != 2) {
            int count;
            int remaining = (count = findStageStart(track + 1) - index) - 1;
            byte medal;
            // Stops at the first entry without a medal. Medals are stored 20 bytes per difficulty
            // level, indexed by entry.
            for (; remaining >= 0 && (medal = readByte(19 + level * 20 + index)) > 0; index++, remaining--) {}
        }
        return index + stage / 3;
    }

    private static boolean showConfirm(int textIndex) {
        sprites[33].selectPalette(1);
        drawProgressBox(0, 1, texts[textIndex], 0, state == 23 ? 0 : -1);
        drawSoftKeys(7, 6, 176);
        // Reset on every call, so `confirmed` only holds a result from the frame that returned
        // false.
        confirmed = false;
        if (isKeyPressed(196640)) {
            confirmed = true;
        } else if (!isKeyPressed(262144)) {
            softKeyMode = 4;
            return true;
        }
        softKeyMode = 0;
        return false;
    }

    public static final void drawPanel(int height) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        // Three bands centred vertically, each narrower than the last. Height 210 gives black from
        // y 55, white from 59 and grey from 60. That leaves a 4-pixel black edge and a 1-pixel
        // white line above and below.
        graphics.fillRect(0, (320 - height) / 2 + 0, 240, height);
        height -= 8;
        graphics.setColor(16777215);
        graphics.fillRect(0, (320 - height) / 2 + 0, 240, height);
        height -= 2;
        graphics.setColor(12632256);
        graphics.fillRect(0, (320 - height) / 2 + 0, 240, height);
    }

    private static void drawResults() {
        sprites[33].selectPalette(0);
        drawBackground(-20, 0);
        fillBackground(27);
        drawPanel(210);
        graphics.setColor(7039339);
        graphics.fillRect(10, 71, 220, 24);
        graphics.fillRect(10, 152, 220, 24);
        graphics.fillRect(10, 209, 220, 24);
        graphics.setColor(0);
        graphics.drawRect(10, 71, 220, 138);
        graphics.drawRect(10, 95, 220, 138);
        graphics.drawRect(10, 152, 220, 24);
        drawTextLine(15, 0, 78, 0);
        drawTextLine(133, 0, 160, 0);
        drawTextLine(22, 40, 217, 0);
        sprites[33].selectPalette(1);
        drawTextLine(16, 40, 100, 0);
        drawTextLine(17, 40, 112, 0);
        drawTextLine(21, 40, 124, 0);
        drawTextLine(18, 40, 136, 0);
        sprites[30].drawAnimated(19 + rankIcon, 1, 40, 183, true);
        drawNumber(distance, 200, 100, true, 27);
        drawSeconds((int) ((raceEndTime - raceStartTime) / 1000L), 200, 112, 27);
        // drawNumber returns the x where the text began; the multiplication sign and combo count
        // are placed leftward from it.
        int textX = drawNumber(comboPoints, 200, 124, false, 7);
        textX -= 2;
        sprites[17].drawFrame(5, 0, textX, 124, false);
        textX -= 10;
        drawNumber(comboCount, textX, 124, true, 27);
        // The base line is whatever remains after penalty, bonus and combo. Together the rows add
        // up to the total shown below, score - penalty.
        drawNumber(score - penalty - bonus - comboCount * comboPoints, 200, 136, true, 27);
        drawNumber(bonus, 200, 187, true, 27);
        drawNumber(score - penalty, 200, 217, true, 27);
        sprites[33].selectPalette(0);
    }

    public static final void drawProgressBox(int progress, int total, String message, int titleText, int hintText) {
        sprites[33].selectPalette(1);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 133, 240, 4);
        graphics.fillRect(0, 189, 240, 4);
        graphics.setColor(16777215);
        graphics.drawLine(0, 137, 240, 137);
        graphics.drawLine(0, 188, 240, 188);
        graphics.setColor(12632256);
        graphics.fillRect(0, 138, 240, 50);
        graphics.setColor(16763904);
        // Multiplies before dividing to keep precision. Progress 4 of 7 gives 240*4/7 = 137
        // pixels. total must not be 0.
        graphics.fillRect(0, 138, 240 * progress / total, 50);
        int messageY;
        // The message moves up when a title follows it, and further up when a hint follows too.
        if (titleText == -1) {
            messageY = 159;
        } else if (hintText == -1) {
            messageY = 152;
        } else {
            messageY = 148;
        }
        drawString(message, 0, messageY, 0);
        int titleY;
        if (message == null) {
            titleY = 159;
        } else if (hintText == -1) {
            titleY = 167;
        } else {
            titleY = 159;
        }
        if (titleText == 97) {
            drawString(new StringBuffer().append(texts[97]).append(" ").append(selection + 1).toString(), 0, titleY, 0);
        } else {
            drawTextLine(titleText, 0, titleY, 0);
        }
        if (hintText != -1) {
            drawTextLine(hintText, 0, 170, 0);
        }
    }

    public static final void prepareNextTrack() {
        // Modes 3, 4, 6 and 7 keep the current track loaded. With selection > 0, loadStep jumps to
        // 9, so the next updateLoading call finishes loading without reloading anything.
        if (gameMode != 3 && gameMode != 4 && gameMode != 6 && gameMode != 7) {
            // Saved before unloadTrack, which resets currentTrack to -1 and needs the old value to
            // choose which sprite sets to release.
            int previousTrack = currentTrack;
            unloadTrack();
            if (gameMode == 2) {
                // pick a random track other than the previous one
                do {
                    currentTrack = randomInt(unlockedTracks);
                } while (previousTrack == currentTrack);
                loadingTitle = 69 + currentTrack;
            } else if (gameMode == 5) {
                // Makes updateLoading call loadPending once at its final step instead of
                // finishLoading.
                loadPhase = 2;
                currentTrack = cupTable[30 + selection * 7];
                if (stageCursor >= 0) {
                    loadingTitle = 97;
                } else if (selection > 0) {
                    loadingTitle = 95;
                }
            } else if (gameMode == 1) {
                // restartCycle forces one pass back to track 0. After that the tracks cycle
                // through trackCount.
                currentTrack = restartCycle ? 0 : (previousTrack + 1) % trackCount;
                loadingTitle = 69 + currentTrack;
                restartCycle = false;
            } else {
                currentTrack = (previousTrack + 1) % 4;
                loadingTitle = 69 + currentTrack;
            }
        } else if (selection > 0) {
            loadStep = 9;
        }
        clearKeys();
    }

    private static void loadSpriteImages(int spriteIndex, int frame) {
        int count;
        Image[] frameImages = new Image[count = sprites[spriteIndex].frameCount];
        for (int index = 0; index < count; index++) {
            if (frame == -1 || frame == index) {
                // Images are cached by id in `images`, so sprite sets sharing an id load it once.
                // A null from a failed load is retried on the next call.
                if (images[sprites[spriteIndex].imageIds[index]] == null) {
                    images[sprites[spriteIndex].imageIds[index]] = loadImage(sprites[spriteIndex].imageIds[index], false);
                }
                frameImages[index] = images[sprites[spriteIndex].imageIds[index]];
            }
        }
        // A single frame is patched in only when images are already installed. Otherwise a new
        // array is set in which only the requested frame is filled.
        if (frame >= 0 && sprites[spriteIndex].loadedImages != null) {
            sprites[spriteIndex].setImage(frame, frameImages[frame]);
            return;
        }
        sprites[spriteIndex].setImages(frameImages);
    }

    public static final void loadTrackStep(int track) {
        // loadStep 2 to 9 become steps 1 to 8; each call does one step so the loading bar can
        // redraw between them.
        int step = loadStep - 1;
        releaseMemory();
        if (step == 1) {
            sprites[30].setImage(1, null);
            sprites[30].setImage(2, null);
            trackOffset = currentTrack * 20;
            return;
        }
        if (step == 2) {
            // With shared sprites outside mode 6, this step loads nothing and step 3 loads the
            // shared set 16.
            if (!sharedTrackSprites || gameMode == 6) {
                loadSpriteImages(0 + track, -1);
                return;
            }
        } else {
            if (step == 3) {
                if (sharedTrackSprites && gameMode != 6) {
                    track = 16;
                } else {
                    track += 8;
                }
                loadSpriteImages(track, -1);
                return;
            }
            if (step == 4) {
                soundFrame = 0;
                musicId = trackTable[trackOffset + 4];
                loadMusic(musicId);
                return;
            }
            if (step == 5) {
                backgroundFrame = trackTable[trackOffset + 1];
                // The first call installs an array holding only the background frame. The second
                // adds the last frame of the same sprite set without replacing the array.
                loadSpriteImages(29, backgroundFrame);
                sprites[29].selectPalette(backgroundFrame);
                loadSpriteImages(29, sprites[29].frameCount - 1);
                return;
            }
            if (step == 6) {
                loadSpriteImages(17, -1);
                return;
            }
            if (step == 7) {
                if (track < 6) {
                    loadSpriteImages(20 + track, -1);
                    return;
                }
            } else if (step == 8) {
                if (gameMode == 5) {
                    loadSpriteImages(19, -1);
                } else if (gameMode == 4) {
                    loadSpriteImages(18, -1);
                }
                if (gameMode >= 4) {
                    loadSpriteImages(32, -1);
                }
                sprites[28].rebuild();
            }
        }
    }

    public static final void finishTrack() {
        // Records are kept only for modes 1 and 2. Mode 0 stays in place, while other modes
        // advance to the next entry and show results.
        if (gameMode == 1 || gameMode == 2) {
            updateRecords();
        }
        loadStep = 0;
        stopSound();
        if (gameMode != 0) {
            selection++;
            resultIndex = -1;
            setState(7);
        }
    }

    public static final void unloadTrack() {
        // -1 means no track is loaded, so a second unload does nothing.
        if (currentTrack == -1) {
            return;
        }
        stopSound();
        sprites[32].setImages((Image[]) null);
        sprites[17].setImages((Image[]) null);
        sprites[18].setImages((Image[]) null);
        sprites[19].setImages((Image[]) null);
        sprites[29].setImages((Image[]) null);
        if (currentTrack < 6) {
            sprites[20 + currentTrack].setImages((Image[]) null);
        }
        // Must pick the same sprite set that loadTrackStep step 3 loaded: the shared set 16, or 8
        // + track in mode 6 or without shared sprites.
        sprites[sharedTrackSprites && gameMode != 6 ? 16 : 8 + currentTrack].setImages((Image[]) null);
        sprites[0 + currentTrack].setImages((Image[]) null);
        currentTrack = -1;
        releaseMemory();
    }

    // loads an image either by a two-character resource id or by its name from the text table
    private static Image loadImage(int id, boolean packedName) {
        try {
            String path;
            // With packedName, the id's high and low bytes become a two-character path: 0x4142
            // gives "/AB". Otherwise the name comes from texts[160 + id].
            return Image.createImage(path = packedName
                    ? new StringBuffer().append("/").append((char) (id >> 8 & 0xff)).append((char) (id & 0xff))
                    .toString() : new StringBuffer().append("/").append(texts[160 + id]).toString());
        } catch (Exception e1) {
            // Failure is reported and yields null. Callers store it, so no exception reaches them.
            ErrorHandler.handle(e1);
            return null;
        }
    }
}
