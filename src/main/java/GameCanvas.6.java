import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    public static boolean running = true;
    public static boolean paused = false;
    private static boolean finished;
    private static long frameTime;
    public static Graphics graphics;
    public static int screenState = 0;
    private static int menuTick;
    public static int frameCounter2;
    private static int[] choiceIndices = new int[2];
    private static int currentWorld;
    private static short[] frameTable;
    private static short[] columnHeights;
    private static short[] blockTypes;
    private static short[] enemyData;
    private static short[] itemData;
    private static short[] columnOffsets;
    private static short[] altTable;
    private static short[][] mapObjects;
    private static byte[][] chunks = new byte[20][];
    private static byte[] altTimeLimits;
    private static short[] animIndex = new short[66];
    public static Sprite[] sprites;
    public static Image[] images;
    public static int animFrame3;
    public static int difficulty2 = 1;
    public static int currentStep;
    public static int stageCount;
    private static int state = 0;
    private static int returnState;
    private static int[] cursorPositions = new int[11];
    private static int extraFlag;
    private static int animMode;
    private static int animStep;
    private static int comboCount;
    private static int helpOffset;
    private static boolean drawingAlt;
    private static int difficulty = 2;
    private static boolean isBlank;
    private static int livesLeft;
    private static int charIndex;
    private static StringBuffer nameBuffer;
    public static int frameDelta;
    private static int baseSeed;
    private static int targetScore;
    private static int bestCombo;
    private static int cameraX;
    private static int cameraY;
    private static long deadline;
    private static boolean countingDown = false;
    private static int comboCount2;
    private static boolean bonusReady;
    private static int fxIndex;
    private static int boardWidth = 104;
    private static int lineCounter;
    public static boolean mediaRestart = false;
    public static long mediaTime;

    // ============ Persistent storage ============ //
    private static final byte[] packedBytes = new byte[342];
    private static int frameCounter = 0;
    private static int hudAlpha = 0;
    private static int hudX = 0;
    private static int hudY = 0;
    private static int hudWidth = 0;
    private static int dirMask = 2;
    private static int comboCount3 = 0;
    private static int facing;
    private static int bonusCounter;
    private static Player player;
    private static String[] strings;
    private static int stringCount;
    private static boolean fireHeld;
    private static String playerName;
    private static int getScoreMultiplier;
    private static int animFrame2 = -1;
    private static int fallSpeed2 = 4;
    private static Cell[] cells;
    private static int bgSpeed;
    static int colorIndex = 0;
    private static int debugTicks;

    private static void drawTimeBar() {
        if (countingDown) {
            deadline = frameTime + 1000L;
            bonusReady = false;
        } else if (comboCount2 < cameraY && !bonusReady && deadline <= frameTime) {
            bonusReady = true;
        }
        int barWidth;
        // Fill width in pixels out of 205: cameraY 50 with baseSeed 100 gives 102. baseSeed must
        // not be zero.
        if ((barWidth = cameraY * 205 / baseSeed) > 205) {
            barWidth = 205;
        }
        Sprite.setClip(7 + barWidth, 0, 232, 320);
        sprites[17].drawFrame(4, 0, 120, 160, false);
        Sprite.setClip(7, 0, 7 + barWidth, 320);
        if (cameraY < targetScore) {
            sprites[17].drawFrame(3, 0, 120, 160, false);
            Sprite.setClip(7 + barWidth, 0, 232, 320);
            int remaining;
            remaining = baseSeed - cameraY;
            int digitsWidth;
            digitsWidth = remaining >= 100 ? 12 : remaining >= 10 ? 8 : 4;
            int textX;
            // The number is centred between the bar end plus 21 and x 232. Adding half its span (8
            // pixels per digit, so 12 for three digits) works because digits are drawn right to
            // left. It is only drawn if it stays left of 232 and keeps 10 pixels clear of the bar.
            if ((textX = 7 + (225 + barWidth + 21 >> 1) + digitsWidth) < 232
                    && textX - digitsWidth > 7 + barWidth + 21 + 10) {
                drawDigitsVariable(remaining, textX, 271, false, 27);
            }
        } else if (barWidth < 205) {
            // Bit 2 of the frame counter flips every four frames, so the full bar blinks with an
            // eight-frame period.
            if ((frameCounter2 & 4) == 0) {
                graphics.setColor(16777088);
                graphics.fillRect(7, 271, barWidth, 9);
            } else {
                sprites[17].drawFrame(3, 0, 120, 160, false);
            }
        } else {
            Sprite.setClip(7, 0, 232, 320);
            if ((frameCounter2 & 4) == 0) {
                graphics.setColor(16777088);
                graphics.fillRect(7, 271, 225, 9);
            } else {
                sprites[17].drawFrame(3, 0, 120, 160, false);
            }
        }
        int barEnd;
        barEnd = 7 + barWidth;
        if (comboCount2 < cameraY) {
            int maxWidth;
            maxWidth = barWidth == 205 ? 225 : 205;
            int shownWidth;
            if ((shownWidth = comboCount2 * maxWidth / baseSeed) > maxWidth) {
                shownWidth = maxWidth;
            }
            Sprite.setClip(7 + shownWidth, 0, barWidth == 205 ? 232 : barEnd, 320);
            graphics.setColor((frameCounter2 & 1) == 0 ? 16754494 : 16777215);
            graphics.fillRect(7 + shownWidth, 271, barEnd - shownWidth, 9);
            // Once unlocked, the trailing value climbs 2 per frame until it reaches cameraY. A
            // value above cameraY is pulled straight down in the branch below.
            if (bonusReady) {
                comboCount2 += 2;
                if (comboCount2 >= cameraY) {
                    bonusReady = false;
                }
            }
        } else if (comboCount2 > cameraY) {
            comboCount2 = cameraY;
        }
        Sprite.resetClip();
        if (screenState == 21) {
            sprites[33].setVariant(1);
            drawStringById(149, 0, 272, 0);
        }
        if (bgSpeed > 0) {
            graphics.setColor(6710886);
            // Covers the gauge columns up to fxIndex, which sit 14 pixels apart from x 8; fxIndex
            // 0 gives width 15.
            graphics.fillRect(7, 270, 8 + (fxIndex + 1) * 14 - 7, 11);
        }
        sprites[31].drawAnimation(0 + animFrame2 * 2, frameDelta, barEnd + 10, 275, true);
    }

    private static void paintIntro(Graphics g) {
        drawSprite(0 + animFrame3, 0, frameDelta);
    }

    private static void paintFill(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(mapObjects[animFrame3][0], mapObjects[animFrame3][1], mapObjects[animFrame3][2]);
        g.fillRect(0, 30, 240, 260);
        drawSprite(6, extraFlag, frameDelta);
    }

    private static void paintStage(Graphics g) {
        // Only stages with a positive altTable entry get a solid fill behind the sprite.
        if (altTable[animFrame3] > 0) {
            g.setClip(0, 0, 240, 320);
            // Each mapObjects row holds RGB triples, and colorIndex picks the triple.
            g.setColor(mapObjects[animFrame3][colorIndex * 3], mapObjects[animFrame3][colorIndex * 3 + 1],
                    mapObjects[animFrame3][colorIndex * 3 + 2]);
            g.fillRect(0, 30, 240, 260);
        }
        drawSprite(0 + animFrame3, cameraX, frameDelta);
    }

    private static void paintClearedStage(Graphics g) {
        if (altTable[animFrame3] > 0) {
            g.setClip(0, 0, 240, 320);
            g.setColor(mapObjects[animFrame3][colorIndex * 3], mapObjects[animFrame3][colorIndex * 3 + 1],
                    mapObjects[animFrame3][colorIndex * 3 + 2]);
            g.fillRect(0, 30, 240, 260);
        }
    }

    public static final void drawSprite(int spriteIndex, int animation, int tick) {
        // Returns quietly while sprites are not loaded yet.
        if (sprites == null) {
            return;
        }
        sprites[spriteIndex].drawAnimation(animation, tick, 120, 160, true);
    }

    /**
     * Digits go right to left, 8 pixels apart, starting at x, and the return value is the x left
     * of the last digit. Leading zeros pad up to minDigits, so 7 with minDigits 2 draws "07".
     */
    public static final int drawDigits(int value, int x, int y, int minDigits, int firstFrame) {
        Sprite ld;
        ld = sprites[17];
        int count;
        count = 0;
        do {
            ld.drawFrame(value % 10 + firstFrame, 0, x, y, false);
            x -= 8;
            value /= 10;
        } while (++count < minDigits || value != 0);
        return x;
    }

    /**
     * At least one digit is always drawn, so 0 shows "0". Proportional spacing steps by the frame
     * width less one pixel.
     */
    public static final int drawDigitsVariable(int value, int x, int y, boolean proportional, int firstFrame) {
        Sprite ld;
        ld = sprites[17];
        do {
            int frame;
            frame = value % 10 + firstFrame;
            sprites[17].drawFrame(frame, 0, x, y, false);
            x -= proportional ? ld.frameWidth(frame) - 1 : 8;
        } while ((value /= 10) > 0);
        return x;
    }

    public static final int drawDigitsWith(int value, int x, int y, int step, int firstFrame, Sprite ld) {
        do {
            ld.drawFrame(value % 10 + firstFrame, 0, x, y, false);
            x -= step;
        } while ((value /= 10) > 0);
        return x;
    }

    /**
     * Drawn right to left as seconds, separator frame, then minutes. For example, 125 seconds
     * shows 02 and 05.
     */
    public static final void drawTime(int seconds, int x, int y, int firstFrame) {
        int nextX;
        nextX = drawDigits(seconds % 60, x, y, 2, firstFrame);
        sprites[17].drawFrame(6, 0, nextX, y, false);
        nextX -= 8;
        drawDigits(seconds / 60, nextX, y, 2, firstFrame);
    }

    /**
     * Negative times show as zero. Whole seconds go at x with a 22-pixel step, and three
     * millisecond digits go 34 pixels right and 6 down, so 5042 ms shows 5 and 042.
     */
    public static final void drawClock(long millis, int x, int y) {
        if (millis < 0L) {
            millis = 0L;
        }
        drawDigitsWith((int) millis / 1000, x, y, 22, 17, sprites[17]);
        drawDigits((int) millis % 1000, x + 34, y + 6, 3, 7);
    }

    public static final void drawStringById(int id, int align, int y, int offset) {
        // Ids outside 0..159 draw nothing.
        if (id >= 0 && id < 160) {
            drawScrollingText(strings[id], align, y, offset);
            return;
        }
    }

    // Draws text line by line; '^' starts a new line.
    public static final void drawScrollingText(String string, int align, int y, int offset) {
        if (string == null) {
            return;
        }
        int length;
        length = string.length();
        int lineY;
        lineY = y;
        int lineStart;
        lineStart = 0;
        int index;
        for (index = 0; index < length; index++) {
            if (string.charAt(index) - 33 == 61) {
                drawTextLine(string, lineStart, index, align, lineY, offset);
                lineY += 13;
                lineStart = index + 1;
            }
        }
        drawTextLine(string, lineStart, index, align, lineY, offset);
    }

    /**
     * align above 0 means left-aligned, 0 means centred on 240, and below 0 means right-aligned.
     * align is also added to x along with offset, so its size shifts the line.
     */
    public static final void drawTextLine(String string, int start, int end, int align, int y, int offset) {
        int width;
        width = measureText(string, start, end);
        int lineY;
        lineY = y;
        int left;
        if (align > 0) {
            left = 0;
        } else if (align == 0) {
            left = (240 - width) / 2;
        } else {
            left = 240 - width;
        }
        int x;
        x = left + (align + offset);
        for (int index = start; index < end; index++) {
            int glyph;
            char c;
            // '!' to 'f' map to glyphs 0..69 and '¡' to 70. Other characters below '¿', space
            // among them, advance 4 pixels without a glyph.
            if ((c = string.charAt(index)) >= '!' && c <= 'f') {
                glyph = c - 33;
            } else if (c == '\u00a1') {
                glyph = 70;
            } else {
                if (c < '\u00bf') {
                    x += 4;
                    continue;
                }
                glyph = 71 + c - 191;
            }
            sprites[33].drawFrame(glyph, 0, x, lineY, false);
            x += sprites[33].frameWidth(glyph) + 1;
        }
    }

    public static final int measureText(String string, int start, int end) {
        int width;
        width = 0;
        for (int index = start; index < end; index++) {
            int glyph;
            char c;
            if ((c = string.charAt(index)) >= '!' && c <= 'f') {
                glyph = c - 33;
            } else if (c == '\u00a1') {
                glyph = 70;
            } else {
                if (c < '\u00bf') {
                    width += 4;
                    continue;
                }
                glyph = 71 + c - 192;
            }
            width += sprites[33].frameWidth(glyph) + 1;
        }
        // The gap after the last glyph is not counted, so an empty range gives -1.
        return width - 1;
    }

    public static final void drawProgressGauge(int percent) {
        Sprite ld;
        Cell cell;
        ld = sprites[28];
        int current;
        int column;
        // percent picks one of 16 columns, so 50 gives column 8. The current column and the seven
        // behind it animate, each with a phase of half the percent points past its column start.
        column = current = percent * 16 / 100;
        while (column > current - 8) {
            if (column >= 0 && column < 16) {
                int phase;
                phase = (percent - (column * 100 / 16)) / 2;
                int x;
                x = 8 + column * 14;
                int y;
                // y steps in multiples of 12 by (column * 10) % 7: column 3 gives 30 % 7 = 2, so y
                // = 157.
                y = 181 - column * 10 % 7 * 12;
                // Up to phase 12 the piece slides linearly from y 270 to its target; after that,
                // frame 18 is drawn in place.
                if (phase <= 12) {
                    ld.drawFrame(17, phase, x, 270 + (y - 270) * phase / 12, false);
                } else {
                    ld.drawFrame(18, phase - 12, x, y, false);
                }
            }
            column--;
        }
        if (current >= 0 && current < 16) {
            // fxIndex moves one column per call toward current, and restarts at 0 if current is
            // behind it. Each column it reaches has its 10 cells (index row * 16 + column) set to
            // state 10 once.
            if (fxIndex != current) {
                if (fxIndex < current) {
                    fxIndex++;
                } else {
                    fxIndex = 0;
                }
                for (int row = 0; row < 10; row++) {
                    if ((cell = cells[row * 16 + fxIndex]).state != 10) {
                        cell.state = 10;
                        cell.timer = 1;
                        cell.setAnimation(7);
                    }
                }
            }
        }
    }

    public static final void drawOptionsScreen(int scroll) {
        int titleId;
        sprites[30].drawFrame(16, 0, 120, 160, false);
        boolean atEnd;
        atEnd = drawScrollingTextBlock(strings[boardWidth], 115, 282, scroll);
        sprites[30].drawFrame(14, 0, 37, 66, false);
        sprites[33].setVariant(0);
        if (boardWidth == 104) {
            titleId = 35;
        } else {
            // lineCounter is the y of the first line. Holding it at 115, the block top, stops the
            // text from scrolling down past its start; the top arrow shows only while it sits
            // above.
            if (lineCounter >= 115) {
                lineCounter = 115;
            } else {
                sprites[30].drawAnimation(8, 1, 120, 90, true);
            }
            // Adding scroll back cancels the subtraction done in drawScrollingTextBlock, so the
            // text stops once its last line is in view. Otherwise the lower arrow is drawn.
            if (atEnd && scroll >= 0) {
                lineCounter += scroll;
            } else {
                sprites[30].drawAnimation(9, 1, 120, 282, true);
            }
            if (boardWidth == 101) {
                titleId = 37;
            } else {
                titleId = 38;
            }
        }
        drawStringById(titleId, 0, 72, 0);
        sprites[33].setVariant(1);
        drawNotice(12, -1, 292);
    }

    /**
     * Draws the lines that fall between top and bottom, starting at y lineCounter, then moves
     * lineCounter up by scroll. Returns true when the last line sits above bottom - 8. If no line
     * was drawn, the text restarts from bottom.
     */
    private static boolean drawScrollingTextBlock(String string, int top, int bottom, int scroll) {
        int length;
        boolean atEnd;
        atEnd = false;
        Sprite.setClip(0, top, 240, bottom);
        length = string.length();
        int lineY;
        lineY = lineCounter;
        int lineStart;
        lineStart = 0;
        int drawnLines;
        drawnLines = 0;
        int index;
        for (index = 0; index < length; index++) {
            if (string.charAt(index) - 33 == 61) {
                if (lineY >= top) {
                    drawTextLine(string, lineStart, index, 0, lineY, 0);
                    drawnLines++;
                }
                lineStart = index + 1;
                lineY += 13;
            }
            if (lineY >= bottom) {
                break;
            }
        }
        if (lineY >= top && lineY < bottom) {
            drawTextLine(string, lineStart, index, 0, lineY, 0);
            drawnLines++;
            atEnd = lineY < bottom - 8;
        }
        if (drawnLines == 0) {
            lineCounter = bottom;
        }
        lineCounter -= scroll;
        Sprite.resetClip();
        return atEnd;
    }

    protected final void hideNotify() {
        paused = true;
        // On these screens the old state is kept in returnState and the game switches to state 3
        // and screen 5.
        if (screenState == 11 || (screenState == 4) && fireHeld) {
            returnState = state;
            state = 3;
            ensureStarted();
            menuTick = screenState;
            setScreen(5);
        }
        if (screenState == 21) {
            ensureStarted();
        }
        if (state == 3) {
            if (animMode != 4) {
                cursorPositions[3] = 0;
                comboCount = 0;
                animMode = 0;
                animStep = 0;
            }
        }
        if (screenState == 23) {
            if (debugTicks < 3) {
                sprites[30].setImage(3 + debugTicks, null);
            }
            state = 10;
            cursorPositions[10] = 0;
            setScreen(2);
            stopAll();
        }
        cursorPositions[10] = 0;
        if (player != null) {
            // The position is kept before any stop below.
            mediaTime = player.getMediaTime();
            // 400 is Player.STARTED, so only music that is actually playing is marked for restart.
            if (player.getState() == 400) {
                pauseMusic();
                mediaRestart = true;
            }
            // On screens 5 and 19 the player is closed and set to null, and mediaRestart marks
            // that it has to be created again.
            if (screenState == 5 || screenState == 19) {
                mediaRestart = true;
                closePlayer();
            }
        }
        if (screenState == 19) {
            pauseMusic();
            mediaRestart = true;
            closePlayer();
        }
    }

    protected final void showNotify() {
        paused = false;
        // Clearing here keeps presses from before the interruption from acting on return.
        clearInput();
        if (screenState == 21) {
            markFinished();
        }
    }

    private static void writeByte(int index, int value) {
        packedBytes[index] = (byte) value;
    }

    private static byte readByte(int index) {
        return packedBytes[index];
    }

    // Stores an int little-endian.
    private static void writeInt(int index, int value) {
        packedBytes[index] = (byte) (value & 0xff);
        packedBytes[index + 1] = (byte) (value >> 8 & 0xff);
        packedBytes[index + 2] = (byte) (value >> 16 & 0xff);
        packedBytes[index + 3] = (byte) (value >> 24 & 0xff);
    }

    private static int readInt(int index) {
        // Masking each byte with 255 undoes sign extension, so bytes 0x2C, 0x01, 0, 0 read back as
        // 300.
        return (255 & packedBytes[index]) + ((255 & packedBytes[index + 1]) << 8)
                + ((255 & packedBytes[index + 2]) << 16) + ((255 & packedBytes[index + 3]) << 24);
    }

    // Names take six bytes, each stored as the character minus 32.
    private static void writeString(int index, String string) {
        // Shorter names are padded with 0, and characters past the sixth are dropped. A space maps
        // to 0, which readString takes as the end.
        for (int position = 0; position < 6; position++, index++) {
            if (position >= string.length()) {
                writeByte(index, 0);
            } else {
                writeByte(index, string.charAt(position) - 32);
            }
        }
    }

    private static String readString(int index) {
        String string;
        string = "";
        for (int position = 0; position < 6 && readByte(index) != 0; position++, index++) {
            string = string + (char) (readByte(index) + 32);
        }
        return string;
    }

    // Scores are kept at offsets 125..161, their names from offset 165 on, six bytes apart.
    private static int insertScore(int score) {
        int rank = -1;
        int nameOffset = 165;
        int scoreOffset = 125;
        while (scoreOffset <= 161 && score > readInt(scoreOffset)) {
            if (scoreOffset != 125) {
                writeInt(scoreOffset - 4, readInt(scoreOffset));
                writeString(nameOffset - 6, readString(nameOffset));
            }
            writeInt(scoreOffset, score);
            writeString(nameOffset, playerName);
            // Offset 161 gives rank 1 and offset 125 gives rank 10.
            rank = 10 - (scoreOffset - 125) / 4;
            scoreOffset += 4;
            nameOffset += 6;
        }
        return rank;
    }

    private static void resetGame() {
        // Bytes 6 to 8 keep their values. Everything from byte 10 on is cleared, then the
        // defaults, byte 9 and the name at 0..5 are written and saved.
        for (int i = 10; i < packedBytes.length; ++i) {
            packedBytes[i] = 0;
        }
        for (int i = 0; i < 11; ++i) {
            cursorPositions[i] = 0;
        }
        animFrame2 = 0;
        writeByte(9, animFrame2);
        fallSpeed2 = 4;
        writeByte(10, fallSpeed2);
        nameBuffer.setLength(0);
        nameBuffer.append(strings[99]);
        writeString(0, nameBuffer.toString().trim());
        playerName = readString(0);
        getScoreMultiplier = 0;
        currentStep = 0;
        stageCount = 0;
        difficulty2 = 1;
        currentWorld = 0;
        loadRects(currentWorld);
        isBlank = false;
        writeByte(11, getScoreMultiplier);
        writeByte(329, 0);
        saveRecordStore(true);
        cursorPositions[2] = 0;
    }

    /**
     * With true the buffer is written, and the first record is added if the store is empty. With
     * false, record 1 is read into the buffer. Returns false only when reading from an empty
     * store; after a logged exception it still returns true.
     */
    public static final boolean saveRecordStore(boolean bool) {
        try {
            RecordStore recordStore;
            if ((recordStore = RecordStore.openRecordStore("/lumines.sav", true)).getNumRecords() <= 0) {
                if (!bool) {
                    recordStore.closeRecordStore();
                    return false;
                }
                recordStore.addRecord(packedBytes, 0, packedBytes.length);
            } else if (bool) {
                // RMS gives the first added record the ID 1, so this overwrites the record added
                // above.
                recordStore.setRecord(1, packedBytes, 0, packedBytes.length);
            } else {
                recordStore.getRecord(1, packedBytes, 0);
            }
            recordStore.closeRecordStore();
        } catch (Exception exception) {
            ErrorLog.log(exception);
        }
        return true;
    }

    /**
     * Returns true only after new presses arrive as bits 2, 8, 64, 1 in that order, which are the
     * keys '1', '3', '6', '0'. Any other new press restarts the sequence at 2.
     */
    private static boolean tryRotate() {
        if (isHeld(dirMask)) {
            switch (dirMask) {
                case 2: {
                    dirMask = 8;
                    break;
                }
                case 64: {
                    dirMask = 1;
                    break;
                }
                case 1: {
                    dirMask = 2;
                    return true;
                }
                case 8: {
                    dirMask = 64;
                    break;
                }
            }
        } else if (isAnyHeld()) {
            dirMask = 2;
        }
        return false;
    }

    /**
     * Runs once per frame. frameCounter holds the keys that are down, and hudWidth gets the keys
     * whose press arrived since the last call; then the accumulators restart. A key pressed and
     * released within one frame stays set for that frame and is cleared on the next call, so short
     * taps still register.
     */
    public static final void updateKeys() {
        frameCounter &= ~hudY;
        hudY = (hudAlpha & hudX);
        frameCounter &= ~hudX;
        frameCounter |= hudY;
        hudWidth = hudAlpha;
        hudAlpha = (hudX = 0);
        // The two soft-key bits are dropped from frameCounter, so they only show through isHeld,
        // in the frame they were pressed. When the first one is pressed, the early return leaves
        // the second one set for that frame.
        if (isHeld(131072)) {
            frameCounter &= 0xFFFDFFFF;
            return;
        }
        if (isHeld(262144)) {
            frameCounter &= 0xFFFBFFFF;
        }
    }

    protected final void keyPressed(final int n) {
        // Presses set the down bits at once; releases only take effect in updateKeys.
        hudAlpha |= keyToMask(n);
        frameCounter |= hudAlpha;
    }

    protected final void keyReleased(final int n) {
        hudX |= keyToMask(n);
        comboCount3 = 0;
    }

    public static final boolean isPressed(final int n) {
        return (frameCounter & n) != 0x0;
    }

    public static final boolean isHeld(final int n) {
        return (hudWidth & n) != 0x0;
    }

    public static final boolean isAnyPressed() {
        // Covers bits 0..16, so the soft-key bits 131072 and 262144 do not count.
        return (frameCounter & 0x1FFFF) != 0x0;
    }

    public static final boolean isAnyHeld() {
        return hudWidth != 0;
    }

    public static final void clearInput() {
        hudAlpha = (hudX = (hudY = (hudWidth = (frameCounter = 0x0))));
    }

    // Maps a key code to its input bit.
    private static int keyToMask(int n) {
        // Negative codes are folded onto positive ones. Codes 48..57 are '0'..'9', 42 is '*' and
        // 35 is '#'.
        if (n < 0) {
            n = -n;
        }
        switch (n) {
            case 1: {
                return 16384;
            }
            case 2: {
                return 32768;
            }
            case 5: {
                return 65536;
            }
            case 6: {
                return 131072;
            }
            case 7: {
                return 262144;
            }
            case 48: {
                return 1;
            }
            case 49: {
                return 2;
            }
            case 50: {
                return 4;
            }
            case 51: {
                return 8;
            }
            case 52: {
                return 16;
            }
            case 53: {
                return 32;
            }
            case 54: {
                return 64;
            }
            case 55: {
                return 128;
            }
            case 56: {
                return 256;
            }
            case 57: {
                return 512;
            }
            case 42: {
                return 2048;
            }
            case 35: {
                return 1024;
            }
            case 3: {
                return 4096;
            }
            case 4: {
                return 8192;
            }
            default: {
                return 0;
            }
        }
    }

    public static final void playSong(int i) {
        try {
            DataInputStream dataInputStream;
            // The resource name is "/" plus the two low bytes of i as characters: ('a' << 8) | 'b'
            // gives "/ab".
            String string = "/" + (char) (i >> 8 & 0xFF) + (char) (i & 0xFF);
            player = Manager.createPlayer(dataInputStream = new DataInputStream("/sound.bin".getClass().getResourceAsStream(string)), "audio/midi");
            player.realize();
            player.prefetch();
            dataInputStream.close();
        } catch (final Exception ignored) {
        }
    }

    private static void applyVolume() {
        if (player != null) {
            ((VolumeControl) player.getControl("VolumeControl")).setLevel(facing * 33);
            if (facing == 0) {
                releasePlayer();
            }
            bonusCounter = facing;
        }
    }

    public static final void startMusic() {
        if (player != null && facing != 0) {
            try {
                player.start();
                applyVolume();
            } catch (Exception exception) {
                ErrorLog.log(exception);
            }
        }
    }

    private static void releasePlayer() {
        try {
            if (player != null) {
                player.stop();
                player.deallocate();
            }
        } catch (Exception ignored) {
        }
    }

    private static void pauseMusic() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception ignored) {
        }
    }

    private static void resumeMusic() {
        if (player != null && facing != 0) {
            try {
                player.start();
                applyVolume();
            } catch (Exception ignored) {
            }
        }
    }

    private static void closePlayer() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    public static final void loadStrings() {
        try {
            DataInputStream dataInputStream;
            stringCount = (dataInputStream = new DataInputStream("/string.bin".getClass().getResourceAsStream("/string.bin"))).readShort();
            strings = new String[stringCount];
            for (int i = 0; i < stringCount; i++) {
                strings[i] = dataInputStream.readUTF();
            }
            // Entries from 160 on are never drawn as text by id; images gets one slot per such
            // entry.
            images = new Image[stringCount - 160];
            final int index;
            // The '~' in string 104 is replaced by the MIDlet-Version property. Without a '~',
            // substring throws, and the exception is logged after strings and images are already
            // set.
            final String substring = strings[104].substring(0, (index = strings[104].indexOf('~')));
            strings[104] = substring + LuminesMIDlet.instance.getAppProperty("MIDlet-Version") + strings[104].substring(index + 1);
            dataInputStream.close();
        } catch (final Exception exception) {
            ErrorLog.log(exception);
        }
    }

}
