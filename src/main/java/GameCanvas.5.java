import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    public static boolean enabled = true;
    public static boolean suspended = false;

    private static long currentTime;
    private static long lastTime;

    public static Graphics graphics;

    public static int currentScreen = 0;

	private static int delayTimer;

    public static int frameCounter2;
    private static int scrollOffset;
    private static int[] choiceIndices = new int[2];
    private static int currentWorld;

    private static short[] frameTable;
    private static short[] pieceRotations;
    private static short[] columnHeights;
    private static short[] blockTypes;
    private static short[] enemyData;
    private static short[] itemData;
    private static short[] activeTable;
    private static short[] columnOffsets;
    private static short[][] mapObjects;
    private static byte[][] byteTables = new byte[62][];

    public static Sprite[] sprites;

    private static int penaltyBase;
    private static int bestScoreMark;
    private static boolean actionReady;

    public static int animFrame3;
    public static int dataOffset;
    public static int difficulty2 = 1;

    public static int currentStep;
    public static int stageProgress;
    public static int stageCount;
    public static int lifeCount;
    public static boolean musicOn;
    public static boolean endingShown;

    private static int menuCursor = 0;
    private static int returnState;
    public static int gameMode;
    private static int extraFlag;
    private static int animMode;
    private static int animStep;
    private static int comboCount;
    private static int pendingAction;
    private static int helpOffset;
    private static boolean running;
    private static boolean optionEnabled;
    private static boolean screenHidden;

    public static int coinCount;
    public static boolean bonusActive;
    private static int livesLeft;
    private static int charIndex;
    private static StringBuffer nameBuffer;
    private static long elapsedTime;
    private static long mediaDuration;

    public static int cursorX;

    private static int pendingLines;
    private static int menuIndex;
    private static int menuTop;
    private static int animRow;
    private static int animCol;
    private static boolean canSlide;
    private static boolean helpOpen;
    private static boolean showAnimation;
    private static int idleCount = 0;
    private static String[] strings;
    private static boolean avatarAnimOn;
    private static String playerName;
    private static boolean nameConfirmed;
    private static int beatCounter;
    private static int bestScore;
    private static int bestCombo;
    private static int bestLevel;
    private static int selectedAvatar = -1;
    private static int fallSpeed2 = 4;
    private static int newRankIndex = -1;

    public static int currentPage;

    private static int actionTimer;
    private static int bulletCount;
    private static int boardTop;
    private static int deathTicks;
    private static int cellCount;
    private static Level rightBoard = new Level();
    private static int phaseTimer;
    private static int fadeOffset;
    private static boolean stageStarted;


    private static void drawLevelSelect() {
        sprites[30].drawFrame(16, 0, 120, 160, false);
        sprites[30].drawFrame(14, 0, 37, 66, false);
        int string2;
        if (coinCount == 0) {
            string2 = 135;
        } else if (coinCount == 1) {
            string2 = 136;
        } else {
            string2 = 47;
        }

        // 绘制标题文本
        sprites[33].setFont(0);
        drawStringById(string2, 0, 72, 6);

        if (coinCount != 1) {
            if (coinCount == 0) {
                int totalTime = 0;
                for (int i = 0; i < 10; i++) {
                    // 绘制行背景
                    if (i == 0) {
                        graphics.setColor(0x737373); // 标题行颜色
                    } else {
                        if ((i % 2) == 1) {
                            graphics.setColor(0xa9a9a9); // 奇数行颜色
                        } else {
                            graphics.setColor(0xc7c7c7); // 偶数行颜色
                        }
                    }
                    graphics.fillRect(16, 106 + i * 15, 207, 15);

                    // 绘制排名和分数
                    if (i == 0) {
                        drawStringById(108, 0, 110, -77);
                        drawStringById(20, 0, 110, -11);
                        drawStringById(109, 0, 110, 61);
                    } else if (i < 9) {
                        sprites[33].setFont(1); // 使用较小字体
                        drawWrappedText(Integer.toString(i), 0, 110 + i * 15, -79);
                        // These are the per-step best times written at 225 + step * 4 when a stage
                        // is finished, with names at 257 + step * 6.
                        int playerTimeAt10x = readInt(225 + (i - 1) * 4);
                        // Only positive times are drawn and added to the total, so empty slots
                        // leave the sum in the last row unchanged.
                        if (playerTimeAt10x > 0) {
                            // 绘制分数
                            totalTime += playerTimeAt10x;
                            drawWrappedText(Integer.toString(playerTimeAt10x), -105, 110 + i * 15, 0);
                            // 绘制玩家名字
                            drawWrappedText(readString(257 + 6 * (i - 1)), 0, 110 + i * 15, 63);
                        } else {
                            drawWrappedText("------", -105, 110 + i * 15, 0); // 如果分数为0，显示------
                        }
                    } else {
                        drawStringById(22, 0, 110 + i * 15, -77);

                        drawWrappedText(Integer.toString(totalTime), -105, 110 + i * 15, 0);
                    }

                    // 绘制行分隔线
                    graphics.setColor(0x4b4b4b);
                    graphics.fillRect(16, 106 + (i + 1) * 15 - 1, 207, 1);
                }

                // 绘制边框
                graphics.drawRect(16, 104, 207, 152);
                graphics.drawRect(17, 105, 205, 150);

                // 绘制垂直分隔线
                graphics.drawLine(72, 104, 72, 254);
                graphics.drawLine(144, 104, 144, 254);
            }

            else {
                for (int i = 0; i < 5; i++) {
                    // 绘制行背景 (与第一页逻辑相同)
                    if (i == 0) {
                        graphics.setColor(0x737373);
                    } else {
                        if ((i % 2) == 1) {
                            graphics.setColor(0xa9a9a9);
                        } else {
                            graphics.setColor(0xc7c7c7);
                        }
                    }

                    if (i == 0) {
                        graphics.fillRect(16, 106 + i * 15, 207, 15);
                        drawStringById(17, 0, 110, -77);
                        drawStringById(19, 0, 110, -11);
                        drawStringById(109, 0, 110, 61);
                    } else {
                        sprites[33].setFont(1);
                        graphics.fillRect(16, 121 + (i - 1) * 15, 207, 15);
                        // The row label comes from columnOffsets, the same per-slot values mode 4
                        // uses as the duration of its timed animation.
                        drawWrappedText(Integer.toString(columnOffsets[0 + i - 1]), 0, 110 + i * 15, -79);
                        // 检查是否有分数，显示逻辑同上
                        int playerTimeAt30x = readInt(107 + (i - 1) * 4);
                        if (playerTimeAt30x > 0) {
                            drawWrappedText(Integer.toString(playerTimeAt30x), -118, 110 + i * 15, 0);
                            drawWrappedText(readString(305 + 6 * (i - 1)), 0, 110 + i * 15, 63);
                        } else {
                            drawWrappedText("---", -118, 110 + i * 15, 0); // 如果分数为0，显示---
                        }
                    }


                    // 绘制分隔线
                    graphics.setColor(0x4b4b4b);
                    graphics.fillRect(16, 121 + i * 15 - 1, 207, 1);

                    // 绘制边框
                    graphics.drawRect(16, 104, 207, 77);
                    graphics.drawRect(17, 105, 205, 75);
                    // 绘制垂直分隔线
                    graphics.drawLine(72, 104, 72, 179);
                    graphics.drawLine(144, 104, 144, 179);
                }
            }
        } else {
            for (int i = 0; i < 11; i++) {
                // 绘制行背景
                if (i == 0) {
                    graphics.setColor(0x737373);
                } else {
                    if ((i % 2) == 1) {
                        graphics.setColor(0xa9a9a9);
                    } else {
                        graphics.setColor(0xc7c7c7);
                    }
                }
                graphics.fillRect(16, 106 + i * 15, 207, 15);

                // 绘制排名和分数 (与第一页逻辑相同)
                if (i == 0) {
                    drawStringById(107, 0, 110, -79);
                    drawStringById(20, 0, 110, -11);
                    drawStringById(109, 0, 110, 64);
                } else if (i == newRankIndex && (frameCounter2 % 5 == 0 || frameCounter2 % 5 == 4)) {
                    // 新纪录闪烁效果，跳过绘制
                } else {
                    // This branch is skipped for the row at newRankIndex when frameCounter2 % 5 is
                    // 0 or 4, so a new record blinks off two frames in five.
                    sprites[33].setFont(1);
                    drawWrappedText(Integer.toString(i), 0, 110 + i * 15, -79);
                    // Ranks are stored top-down at falling offsets: rank 1 has its time at 161 and
                    // name at 219, rank 10 at 125 and 165.
                    if (readInt(161 - 4 * (i - 1)) > 0) {
                        // 绘制分数
                        drawWrappedText(Integer.toString(readInt(161 - 4 * (i - 1))), -105, 110 + i * 15, 0);
                        // 绘制玩家名字
                        drawWrappedText(readString(219 - 6 * (i - 1)), 0, 110 + i * 15, 63);
                    } else {
                        drawWrappedText("------", -105, 110 + i * 15, 0); // 如果分数为0，显示------
                    }
                }

                // 绘制分隔线
                graphics.setColor(0x4b4b4b);
                graphics.fillRect(16, 106 + (i + 1) * 15 - 1, 207, 1);
            }

            // 绘制边框
            graphics.drawRect(16, 104, 207, 167);
            graphics.drawRect(17, 105, 205, 165);
            // 绘制垂直分隔线
            graphics.drawLine(72, 104, 72, 269);
            graphics.drawLine(144, 104, 144, 269);
        }

        if (bonusActive) {
            // While a new record is shown, paging is disabled and only this key leaves, clearing
            // the blink row.
            if (isHeld(196640)) {
                setScreen(2);
                newRankIndex = -1;
            }
            drawSoftKey(-1, 13, 292);
        } else {
            sprites[30].animate(5, 1, 120, 160, true);
            // 处理切换逻辑
            if (isHeld(8776)) { // 右键
                coinCount = (coinCount + 1) % 3;
            } else if (isHeld(4242)) { // 左键
                // Adding 3 before the modulo keeps the page index non-negative, so left from page
                // 0 wraps to 2.
                coinCount = (coinCount + 3 - 1) % 3;
            } else if (isHeld(262144)) {
                setScreen(2);
                newRankIndex = -1;
            }
            drawSoftKey(12, -1, 292);
        }

    }

    private static void drawNameEntry() {
        // Padding to six characters lets charAt and setCharAt below address all six boxes without
        // an index error.
        if (nameBuffer.length() < 6) {
            nameBuffer.setLength(6);
        }
        sprites[30].drawFrame(16, 0, 120, 160, false);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0xb5b6ad);
        graphics.fillRect(45, 135, 155, 116);
        graphics.setColor(0x4a4952);
        graphics.fillRect(45, 135, 2, 116);
        graphics.fillRect(45, 135, 155, 2);
        graphics.fillRect(45, 249, 155, 2);
        graphics.fillRect(198, 135, 2, 116);
        // 绘制提示框和相关精灵
        sprites[30].drawFrame(14, 0, 37, 66, false);
        sprites[30].drawFrame(10, 0, 120, 160, true);
        // livesLeft is the write position; at 6 it is shown on the last box, so the cursor never
        // leaves the six boxes.
        sprites[30].animate(11, 1, 53 + (livesLeft - (livesLeft < 6 ? 0 : 1)) * 28, 96, true);
        sprites[33].setFont(0);
        drawStringById(96, 0, 72, 0);
        sprites[33].setFont(1);
        sprites[33].drawFrame(101, 0, 120, 160, true);

        for (int ci = 0; ci < 6; ci++) {
            drawWrappedText(new StringBuffer().append("").append(nameBuffer.charAt(ci)).toString(), 0, 110, 53 + ci * 28 - 120);
        }

        // 绘制字符选择光标
        sprites[30].drawFrame(12, 0, 48 + charIndex % 9 * 16, 155 + charIndex / 9 * 17, true);
        drawSoftKey(nameConfirmed ? -1 : 12, 13, 292);

        // 处理按键响应
        if (isHeld(33024)) { // 下移
            // The picker is a 9-column, 5-row grid of 45 cells; cell 26 and cells 39 to 43 are
            // gaps and 44 is the delete key.
            charIndex = (charIndex + 9) % 45;
            // Landing on a gap moves one more row in the same direction, e.g. 30 down gives 39,
            // then 48 % 45 = 3.
            if ((charIndex > 38 && charIndex < 44) || charIndex == 26) {
                charIndex = (charIndex + 9) % 45; // 跳过非字符区域
            }
        } else if (isHeld(16388)) { // 上移
            charIndex = (charIndex - 9 + 45) % 45;
            if ((charIndex > 38 && charIndex < 44) || charIndex == 26) {
                charIndex = (charIndex - 9 + 45) % 45; // 跳过非字符区域
            }
        } else if (isHeld(4242)) { // 左移
            charIndex = (charIndex - 1 + 45) % 45;
            // Moving left onto the gap row lands on 38 and onto 26 lands on 25, so horizontal
            // moves never stop on a gap.
            if (charIndex > 38 && charIndex < 44) {
                charIndex = 38; // 跳过空白格
            } else if (charIndex == 26) {
                charIndex = 25;
            }
        } else if (isHeld(8776)) { // 右移
            charIndex = (charIndex + 1) % 45;
            // From 38, right jumps straight to the delete key at 44.
            if (charIndex > 38 && charIndex < 44) {
                charIndex = 44; // 跳到删除键
            } else if (charIndex == 26) {
                charIndex = 27;
            }
        } else if (isHeld(131072)) { // 确认名字
            confirmName();
        } else if (isHeld(262144) && !nameConfirmed) { // 返回
            nameBuffer = new StringBuffer(readString(0)); // 重置缓冲区
            setScreen(2);
        } else if (isHeld(196640)) { // 添加字符
            if (charIndex == 44) { // 删除字符 (退格)
                // Delete clears the box before the write position and steps back; it does nothing
                // on an empty name.
                if (livesLeft > 0) {
                    nameBuffer.setCharAt(--livesLeft, ' ');
                }
            } else {
                // When all six boxes are full, the next character overwrites the last one instead
                // of writing past the buffer.
                if (livesLeft >= 6) {
                    livesLeft = 5;
                }
                // 添加大写字母 (0-25)
                if (charIndex <= 25) {
                    // Cells 0 to 25 map to A to Z, 27 to 36 to digits (cell 30 gives '3'), 37 to
                    // '_' and 38 to '.'.
                    nameBuffer.setCharAt(livesLeft, (char) ('A' + charIndex));
                    // 添加数字 (27-36)
                } else if (charIndex <= 36) {
                    nameBuffer.setCharAt(livesLeft, (char) ('0' + (charIndex - 27)));
                    // 添加下划线 (37)
                } else if (charIndex == 37) {
                    nameBuffer.setCharAt(livesLeft, '_');
                    // 添加点号 (38)
                } else if (charIndex == 38) {
                    nameBuffer.setCharAt(livesLeft, '.');
                }
                livesLeft++; // 移动到下一个位置
            }
        }


    }

    private static void resetNameEntry() {
        if (nameBuffer.length() < 6) {
            nameBuffer.setLength(6);
        }
        // Typing resumes after the stored name, so a six-character name starts at position 6 and
        // overwrites its last box.
        livesLeft = playerName.length();
        charIndex = 0;
    }

    private static void confirmName() {
        // A blank or all-space name is replaced by strings[99], so an empty name is never saved.
        if (nameBuffer.toString().trim().compareTo("") == 0) {
            nameBuffer.setLength(0);
            nameBuffer.append(strings[99]); // 默认名
        }
        writeString(0, nameBuffer.toString().trim()); // 保存名字 (去除多余空格)
        // The name is read back from storage so playerName matches exactly the trimmed text that
        // was written.
        playerName = readString(0);
        charIndex = (selectedAvatar < 9) ? selectedAvatar : 0; // 光标指向上次保存的头像
        setScreen(14);
    }

    private static void drawSlotMenu() {
        updateFrameTime(avatarAnimOn);
        graphics.setClip(0, 0, 240, 320);
        sprites[30].drawFrame(16, 0, 120, 160, false); // 绘制背景
        sprites[30].drawFrame(14, 0, 37, 66, false); // 绘制提示框
        // 绘制标题 "选择头像"
        sprites[33].setFont(0);
        drawStringById(98, 0, 72, 0);

        // 绘制玩家名字
        drawWrappedText(playerName, 0, 308, 0);
        // 绘制头像选择框 (3x3 网格)
        graphics.setColor(0xb5b6ad);
        graphics.fillRect(58, 114, 116, 114);

        // Slot n sits at column n % 3 and row n / 3 in 38-pixel cells; slots below fallSpeed2 are
        // unlocked and use frame 1 + n * 2, locked ones frame 18.
        for (int slot = 0; slot < 9; slot++) { // 遍历9个头像格子
            graphics.setColor(slot == charIndex ? 0xffffff : 0xb5b6ad);
            graphics.fillRect(58 + slot % 3 * 38, 114 + slot / 3 * 38, 38, 38);

            if (slot == charIndex) { // 选中的头像有动画
                sprites[31].animate(0 + charIndex * 2, cursorX, 77 + slot % 3 * 38, 135 + slot / 3 * 38, true);
            } else { // 未选中的头像
                sprites[31].drawFrame(slot < fallSpeed2 ? 1 + slot * 2 : 18, 0, 77 + slot % 3 * 38, 135 + slot / 3 * 38, true);
            }
        }

        // 绘制网格线
        graphics.setColor(0x4a4952);
        for (int slot = 0; slot < 4; slot++) {
            graphics.fillRect(58, 114 + slot * 38, 116, 2); // 横线
            graphics.fillRect(58 + slot * 38, 114, 2, 114); // 竖线
        }

        // 绘制头像选择光标
        sprites[30].drawFrame(13, 0, 58 + charIndex % 3 * 38, 114 + charIndex / 3 * 38, true);

        sprites[33].setFont(1);
        drawSoftKey(12, 11, 292);

        // 处理按键响应
        if (isHeld(62430)) {
            int dir = 1; // 移动方向 (1为增加, -1为减少)
            int step = 1;  // 移动的网格步数

            // 根据按键确定移动方式
            if (isHeld(49412)) {
                step = 3; // 上下移动一整行
            }
            if (isHeld(20630)) {
                dir = -1;
            }

            // 更新光标位置，并确保在有效范围内 (0到8)
            do {
                // Adding 9 keeps the sum non-negative before % 9. The loop repeats until an
                // unlocked slot, e.g. with fallSpeed2 = 4, right from 3 passes 4 to 8 and wraps to
                // 0. A stride of 1 or 3 cycles back to the start, so it ends as long as the start
                // slot is unlocked.
                charIndex += dir * step + 9; // +9 是为了处理负数取模
                charIndex %= 9;
            } while (charIndex >= fallSpeed2); // 确保选中的头像是可选的 (已解锁的)
        } else if (isHeld(196640)) { // 确认选择
            selectedAvatar = charIndex;
            writeByte(9, selectedAvatar); // 保存选中的头像索引
            setScreen(2);
            nameConfirmed = false;
            saveRecordStore(true);
        } else if (isHeld(262144)) { // 返回
            resetNameEntry();
            setScreen(13);
        }
    }

    private static int getStageLength(int index) {
        // Layers per row are the sprite's frame total divided by columnHeights[dataOffset + 2],
        // e.g. 24 frames / 4 = 6; a zero divisor throws ArithmeticException.
        return sprites[8 + index].getFrameTotal() / columnHeights[dataOffset + 2];
    }

    private static int getLevelValue(int col) {
        // 模式 1、2、3、5 的前5项取自 frameTable，其余取自 pieceRotations
        if ((gameMode == 1 || gameMode == 2 || gameMode == 3 || gameMode == 5) && col < 5) {
            // frameTable holds five values per step; mode 5 indexes by currentStep, the others by
            // currentPage.
            int stepIdx = currentPage;
            if (gameMode == 5) {
                stepIdx = currentStep;
            }
            if (stepIdx >= scrollOffset) {
                // The row is clamped to the last one, so scrollOffset must be at least 1 or the
                // index goes negative.
                stepIdx = scrollOffset - 1;
            }
            return frameTable[stepIdx * 5 + col];
        } else {
            // This clamp writes currentPage itself, so a caller's page above 19 stays at 19
            // afterwards.
            if (currentPage >= 20) {
                currentPage = 19;
            }
            // Each world has 20 pages of 19 values, e.g. world 1, page 3, column 2 gives 380 + 57
            // + 2 = 439.
            return pieceRotations[currentWorld * 19 * 20 + currentPage * 19 + col];
        }
    }

    public static final void enterMode(boolean fadeOn, Level source) {
        // The player is released before any result is recorded; the result screen later plays a
        // new song on retry.
        releasePlayer();  // 释放 player 资源
        running = fadeOn;
        showAnimation = false;
        helpOpen = false;

        // 根据游戏模式进行不同的处理
        switch (gameMode) {
            case 0:
                coinCount = 0;
                if (!running) {
                    showAnimation = true;
                }
                break;

            case 1:
                newRankIndex = -1;
                coinCount = 1;
                // 记录游戏分数
                if (actionTimer > readInt(125)) {
                    // The last of the ten ranked times sits at 161 - 4 * 9 = 125, so a time is
                    // inserted only when it beats the current tenth entry.
                    newRankIndex = insertScore(actionTimer);
                    bonusActive = true;
                }
                // 保存游戏进度
                if (difficulty2 < currentStep) {
                    // The stored progress is capped at 6 before it is written to byte 123.
                    if (currentStep > 6) currentStep = 6;
                    difficulty2 = currentStep;
                    writeByte(123, difficulty2);
                }
                break;

            case 2:
                writeInt(79, bestScore);
                break;

            case 3:
                writeInt(83 + animFrame3 * 4, bestScore);
                break;

            case 4:
                coinCount = 2;
                // A tie also counts, so an equal score replaces the stored name with the current
                // player.
                if (bestCombo <= bulletCount) {
                    bestCombo = bulletCount;
                    writeInt(107 + extraFlag * 4, bestCombo);
                    writeString(305 + extraFlag * 6, playerName);
                }
                break;

            case 5:
                if (source == rightBoard) {
                    running = true;
                    // 解锁新的头像
                    if (fallSpeed2 <= currentStep + 4) {
                        // This unlocks avatars up to currentStep + 4, e.g. step 2 sets fallSpeed2
                        // to 7; helpOpen makes the result screen show the new avatar.
                        fallSpeed2 = currentStep + 4 + 1;
                        writeByte(10, fallSpeed2);
                        helpOpen = true;
                    }
                    sprites[34].reset();
                    // 保存游戏进度
                    if (currentStep < 4) {
                        // When both counts are 11, 12 is written directly; otherwise progress
                        // becomes currentStep * 3 + 2 (step 1 gives 5) and is stored plus one.
                        if (stageCount == 11 && stageProgress == 11) {
                            writeByte(16 + currentWorld, 12);
                            writeByte(11, beatCounter);
                        } else if (stageProgress >= 0) {
                            stageProgress = currentStep * 3 + 2;
                            if (stageProgress >= stageCount) {
                                musicOn = true;
                                writeByte(16 + currentWorld, stageProgress + 1);
                            }
                        }
                    }
                }
                showAnimation = true;
                break;

            case 6:
                // A lost mode 6 round only plays the animation and saves nothing.
                if (!running) {
                    showAnimation = true;
                    break;
                }
                if (bestLevel <= extraFlag) {
                    if (bestLevel < 9) {
                        writeByte(124, extraFlag + 1);
                    }
                }
                break;
            default:
                break;
        }
        setScreen(9);
        // Zero starts the result screen's delay stages from the beginning.
        mediaDuration = 0L;  // 重置结果界面计时
    }

    private static void drawResultScreen() {
        cursorX = 0;
        drawGameScene();

        String label = "";

        // 根据游戏模式显示不同的结果
        if (gameMode == 5) {
            if (helpOpen) {
                label = "";
            } else if (running) {
                label = strings[25];
            } else {
                label = strings[26];
            }
        } else if (gameMode == 4) {
            if (running) {
                label = strings[148] + bulletCount;
            } else {
                label = strings[23];
            }
        } else if (gameMode == 6) {
            if (running) {
                label = strings[27];
            } else {
                label = strings[23];
            }
        } else {
            label = strings[18] + " " + actionTimer;
        }

        // 绘制边框
        drawBanners(100, 0);

        if (showAnimation) {
            // 绘制动画效果
            if (running) {
                // animate returns false once the clip ends; only the losing clip (11) then opens
                // the retry prompt through canSlide.
                if (!sprites[34].animate(12, 1, 120, 160, false)) {
                    showAnimation = false;
                    return;
                }
            } else {
                if (!sprites[34].animate(11, 1, 120, 160, false)) {
                    showAnimation = false;
                    canSlide = true;
                    return;
                }
            }
        } else if (canSlide) {
            if (!confirmPrompt(111)) {
                // Once confirmPrompt(111) returns false, actionReady chooses between retrying and
                // leaving.
                if (actionReady) {
                    closePlayer();
                    playSong(cellCount);

                    // 重新开始当前关卡
                    if (gameMode == 0) {
                        // Mode 0 goes back one life and one page before restoring state, so the
                        // same page is replayed.
                        lifeCount--;
                        currentPage--;
                        restoreState();
                        advanceTurn();
                        pendingAction = 1;
                    } else {
                        resetDrop();
                        initGame();
                    }
                    setScreen(11);
                } else {
                    if (gameMode == 0 || (gameMode == 5 && stageProgress >= 0)) {
                        restartStage();
                        stageStarted = false;
                        boardTop = 16;
                        gameMode = 0;
                        delayTimer = 20;
                    }
                    setScreen(17);
                }

                canSlide = false;
                sprites[34].reset();
                return;
            }
        } else {
            sprites[33].setFont(1);

            // 显示结果标签
            if (gameMode == 6 && extraFlag == 8 && running && bestLevel <= extraFlag) {
                drawMessageBar(0, 1, strings[25], 138, -1);
            } else {
                drawMessageBar(0, 1, label, -1, -1);
            }

            if (helpOpen && mediaDuration > 1L) {
                if (!sprites[28].animate(1, 1, 196, 150, false)) {
                    sprites[31].animate(activeTable[34 + currentStep * 7] * 2, 1, 206, 160, true);
                }
                drawWrappedText(strings[24], 0, 159, -19);
            }

            if (mediaDuration == 0L) {
                // The first frame only marks stage 1, so the result is painted once before the
                // player is closed and the record store saved.
                mediaDuration = 1L;
                return;
            }
            if (mediaDuration == 1L) {
                // Stage 1 closes the player, saves the record store and stores the current time
                // for the one-second delay.
                closePlayer();
                mediaDuration = currentTime;
                saveRecordStore(true);
                return;
            }

            // 在显示完结果后的延时退出
            if (currentTime - mediaDuration > 1000L || currentTime < mediaDuration) {
                // Input is accepted after 1000 ms, or at once if the clock reads earlier than the
                // stored time.
                sprites[33].setFont(0);
                drawStringById(14, 0, 284, 0);

                if (isAnyHeld()) {
                    drawBanners(100, 0);

                    if (gameMode == 5 && running) {
                        if (currentStep < 4) {
                            if (stageCount == 11 && stageProgress == 11) {
                                stageCount = 12;
                                setScreen(26);
                                return;
                            } else if (stageProgress >= 0) {
                                stageStarted = false;
                                boardTop = 16;
                                gameMode = 0;
                                delayTimer = 20;
                                setScreen(17);
                            }
                            restartStage();
                            return;
                        }
                        setScreen(28);
                        return;
                    } else if (gameMode == 4) {
                        setScreen(17);
                        return;
                    } else if (gameMode == 3) {
                        currentStep = animFrame3;
                        delayTimer = 25;
                        setScreen(17);
                        return;
                    } else if (gameMode == 6) {
                        if (bestLevel <= extraFlag && bestLevel < 9) {
                            bestLevel = extraFlag + 1;
                        }
                        setScreen(17);
                        return;
                    } else if (gameMode == 1 && difficulty2 > penaltyBase) {
                        bestScoreMark = difficulty2;
                        // Step penaltyBase + 1 is offered only when it is still below the reached
                        // difficulty, e.g. penaltyBase 2 with difficulty2 3 stays at 2.
                        currentStep = penaltyBase + 1;
                        if (currentStep >= bestScoreMark) {
                            currentStep = penaltyBase;
                        }
                        delayTimer = 27;
                    } else if (newRankIndex >= 0) {
                        delayTimer = 12;
                    }

                    // 进度首次达到4时显示一次
                    if (!endingShown && difficulty2 >= 4) {
                        // This screen is shown only once per session, and only on paths that did
                        // not return earlier.
                        endingShown = true;
                        setScreen(29);
                        return;
                    }

                    setScreen(17);
                }
            }
        }
    }

    private static void drawGameScene() {
        if (screenHidden && gameMode != 6) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 30, 240, 260);
            drawLayer(16, 0, 0);
            Effects.draw(9);
        } else {
            // 按背景类型绘制场景
            short style;
            // Background style 0, 1 or 2 picks a drawer; any other value falls through to the
            // layered one.
            if ((style = columnHeights[dataOffset + 3]) == 0) {
                drawStaticBackground(graphics);
            } else if (style == 1) {
                drawScrolledBackground(graphics);
            } else if (style == 2) {
                drawTiledBackground(graphics);
            } else {
                drawLayeredBackground(graphics);
            }
            if (gameMode == 4) {
                // 按已用时间计算当前动画帧
                int frameCount = sprites[15].getFrameCount(0);
                // Long arithmetic avoids overflow and columnOffsets holds seconds, e.g. 30000 ms *
                // 10 frames / 60 / 1000 = frame 5.
                int frame = (int) (elapsedTime * frameCount / columnOffsets[0 + extraFlag] / 1000L);
                sprites[15].drawFrame(0, frame, 120, 160, false);
                int length = getStageLength(animFrame3);
                // Layer 0 is the timed frame drawn above, so the loop starts at 1.
                for (int i = 1; i < length; i++) {
                    drawLayer(15, i, cursorX);
                }
            } else {
                int length = getStageLength(animFrame3);
                // animRow picks a block of frames, e.g. row 2 with length 6 draws frames 12 to 17.
                int base = animRow * length;
                for (int i = 0; i < length; i++) {
                    drawLayer(8 + animFrame3, base + i, cursorX);
                }
            }
            Sprite.endFrame();
        }
        graphics.setColor(0);
        // The top and bottom 30-pixel bands are blacked out after the scene so the HUD is drawn on
        // a clean band.
        graphics.fillRect(0, 0, 240, 30);
        graphics.fillRect(0, 290, 240, 30);
        if (gameMode == 5) {
            drawLayer(19, 0, 0);
        } else if (gameMode == 4) {
            drawLayer(18, 0, 0);
        } else if (gameMode != 6) {
            drawLayer(17, 0, 0);
        }
        drawHeader(graphics);
        if (phaseTimer > 0) {
            // A positive phaseTimer grows by 2 per frame only on screen 4 and stops at 120; a
            // negative one counts up to 0.
            if (currentScreen == 4 && phaseTimer < 120) {
                phaseTimer += 2;
            }
            drawBanners(phaseTimer, fadeOffset > 0 ? 1 : 0);
        } else if (phaseTimer < 0) {
            phaseTimer++;
            drawBanners(phaseTimer, 2);
        }
        if (gameMode != 5 && gameMode != 6 && gameMode != 4 && currentScreen != 5) {
            drawHud();
        }
        if (currentScreen == 4 && fadeOffset > 0) {
            // The fade grows by 4 per frame, so records are committed after about 31 frames, once
            // it passes 120.
            fadeOffset += 4;
            drawFade(fadeOffset);
            if (fadeOffset > 120) {
                // 过渡结束，保存本关记录
                setScreen(19);
                // page < 19 keeps the next-page byte inside this world's 20 bytes; the time is
                // stored only if the next page is still unplayed.
                if (gameMode != 5 && currentPage < 19 && readByte(19 + currentWorld * 20 + currentPage + 1) == 0) {
                    writeInt(330 + currentWorld * 4, getLevelValue(2) == 1 ? 0 : actionTimer);
                } else if (gameMode != 5 && currentPage == 19) {
                    writeInt(330 + currentWorld * 4, 0);
                }
                // The same slots are shown on page 0 of the score screen.
                if (bestScore > readInt(225 + currentStep * 4)) {
                    writeInt(225 + currentStep * 4, bestScore);
                    writeString(257 + currentStep * 6, playerName);
                }
                if (deathTicks > readByte(19 + currentWorld * 20 + currentPage)) {
                    // Only a larger value replaces the stored byte for this page.
                    writeByte(19 + currentWorld * 20 + currentPage, deathTicks);
                }
                if (getLevelValue(2) == 1) {
                    if (stageProgress >= stageCount) {
                        musicOn = true;
                        writeByte(16 + currentWorld, stageProgress + 1);
                    }
                    if (difficulty2 <= animFrame3 && difficulty2 < 6) {
                        writeByte(123, animFrame3 + 1);
                    }
                }
                saveProgress();
                closePlayer();
                phaseTimer = 0;
                fadeOffset = 0;
            }
        }
        if ((currentScreen == 11 || currentScreen == 4) && fadeOffset == 0) {
            sprites[17].drawFrame(2, 0, 120, 160, false);
        }
    }


}
