import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * ゲーム本体の Canvas.
 * メインループ・状態遷移・状態別の描画を受け持つ.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    /**
     * Cleared by state 6. The run loop then exits, releases resources and destroys the MIDlet.
     */
    public static boolean running = true;
    public static boolean paused = false;
    public static long frameCount = 0L;
    /**
     * When set, the next frame's measured interval is replaced by the nominal 60 ms.
     */
    private static boolean sleepInterrupted;
    private static long prevTime;
    private static long currentTime;
    private static long frameTime;
    public static long elapsedTime;
    public static Graphics graphics;
    public static int state = 0;
    private static int lastState;
    private static int screenState;
    /**
     * Reset to 0 by setScreen and raised once at the end of every paint.
     */
    public static int stateFrame;
    public static boolean musicStarted = false;
    private static int frameTableRows;
    private static int[] songIds = new int[2];
    private static int tempoBase;
    private static int levelCount;
    private static int variantCount;
    private static int saveSlot;
    private static short[] frameTable;
    private static short[] pieceOffsets;
    private static short[] pieceRotations;
    private static short[] levelTable;
    private static short[] mapBlockData;
    private static short[] mapTypeData;
    private static short[] mapItemData;
    private static short[] mapScoreData;
    private static short[] bonusTable;
    private static short[] tileAnimData;
    private static short[] itemCounts;
    private static short[][] itemData;
    /**
     * One entry per config section from 74 to 93.
     */
    private static byte[][] chunks = new byte[20][];
    private static byte[] headerBytes;
    private static byte[][] rowBytes;
    /**
     * Section 11 of config.bin supplies exactly 66 shorts.
     */
    private static short[] animIndex = new short[66];
    /**
     * One entry per config section from 12 to 73.
     */
    private static byte[][] imageData = new byte[62][];
    public static Sprite[] sprites;
    public static Image[] images;
    private static int spriteCount;
    private static int viewX;
    private static int viewY;
    private static int viewIndex;
    private static boolean exitConfirmed;
    public static int currentLevel;
    public static int bestLevel;
    /**
     * Case 19 raises this to currentLevel + 1, never above 6. Case 2 sets it to 6 and stores it at
     * save byte 123.
     */
    public static int unlockedLevel = 1;
    public static int stageProgress;
    public static int score;
    public static int stageIndex;
    public static int selectedStage;
    public static int savedStage;
    public static int clearedIndex;
    public static int lastResult = -1;
    public static boolean gameOver;
    public static boolean endingShown;
    public static Image titleImg;
    private static boolean soundLoaded = false;
    private static int soundIndex;
    private static boolean firstRun = true;
    private static byte[] saveData;
    private static Level levelBuffer = new Level();
    private static final int[] timingTable = {8, 3, 7, 6, 4, 9, 11, 6, 1, 2, 2, 29, 40, 43, 50, 56, 60, 69, 78, 84, 37, 139, 52,
            39, 30, 28, 47, 48, 46, 32, 78, 33, 0};
    private static int nextScreen = 0;
    private static int pendingStage;
    private static int[] counters = new int[11];
    public static int gameMode;
    private static int menuCursor;
    private static int bestPage;
    private static int menuTop;
    private static int menuCount;
    private static int pendingAction;
    private static int selectPhase;
    private static boolean resumeStage;
    private static boolean blinkOn;
    private static boolean inputLocked;
    private static boolean skipStringPair;
    private static int loadPhase = 2;
    private static boolean soundOn;
    private static boolean menuOpen;
    public static int lineCount;
    public static boolean demoMode;
    private static int charIndex;
    private static int slotCursor;
    private static StringBuffer nameBuffer;
    private static long startTime;
    private static long pauseTime;
    private static long lastBeatTime;
    private static long beatTime;
    private static long lastDropTime;
    private static long dropTime;
    public static int bonusCount;
    private static int cursorX;
    private static int cursorY;
    private static int cursorTimer;
    private static int moveTimer;
    private static int repeatTimer;
    private static int holdTimer;
    private static long lastKeyTime;
    private static boolean keyRepeat = false;
    private static int keyCode;
    private static boolean leftHeld;
    private static boolean rightHeld;
    private static boolean upHeld;
    private static boolean downHeld;
    private static int scrollOffset;
    private static int optionsMode = 104;
    private static int scrollY;
    public static boolean restartMusic = false;
    public static long mediaTime;
    private static final byte[] saveBuffer = new byte[342];
    private static int comboTotal = 0;
    private static int chainCount = 0;
    private static int clearTotal = 0;
    private static int bonusTotal = 0;
    private static int dropCount = 0;
    private static int speedLevel = 2;
    private static int speedTimer = 0;
    private static int soundOption;
    private static int activeSoundOption;
    private static boolean inGame;
    private static Player player;
    private static String[] strings;
    private static int stringCount;
    private static boolean blocksFalling;
    private static boolean blockLanded;
    private static boolean chainActive;
    private static boolean sweepActive;
    private static boolean clockPaused;
    private static boolean skinChanged;
    private static boolean levelUp;
    private static boolean bonusActive;
    private static boolean tutorialDone;
    private static String playerName;
    private static boolean nameConfirmed;
    private static int savedSkin;
    private static int skinIndex;
    private static int skinCount;
    private static int skinTimer;
    private static int saveState = -1;
    private static int startSpeed = 4;
    private static int bestStage = -1;
    public static int stageCursor;
    public static int stageEnd;
    private static int resultTimer;
    private static int boardX;
    private static int boardY;
    private static int boardWidth;
    private static int boardHeight;
    private static int sweepX;
    private static int sweepSpeed;
    private static int sweepTimer;
    private static int dropX;
    private static int dropY;
    private static int dropTimer;
    private static int nextPiece;
    private static int currentSong;
    private static int songCount;
    private static boolean songLoaded;
    private static int volume;
    private static int fadeTimer;
    private static int fadeStep;
    public static Level activeLevel = new Level();
    private static Level nextLevel = new Level();
    private static Entity[] entities = new Entity[12];
    private static Entity[] effects = new Entity[4];
    private static Entity cursorEntity = new Entity(11);
    private static Entity[] extraEntities;
    private static int effectCount;
    private static int effectTimer;
    private static int effectX;
    private static int effectY;
    private static int effectType;
    public static int menuIndex;
    /**
     * These are read during class initialisation, so LuminesMIDlet.midlet must already be set
     * before GameCanvas is first touched. getAppProperty yields null for any key the descriptor
     * lacks.
     */
    private static final String[] linkUrls = {LuminesMIDlet.midlet.getAppProperty("URL-BBRK"),
            LuminesMIDlet.midlet.getAppProperty("URL-MDPL"), LuminesMIDlet.midlet.getAppProperty("URL-ASP2"),
            LuminesMIDlet.midlet.getAppProperty("URL-OPERATOR")};
    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static int menuHeight;
    private static int menuScroll;
    private static int menuSelected;
    private static int textX = 0;
    private static int textY = 0;
    // 周囲 8 方向の (dx, dy) 組
    static final int[] neighborOffsets = {-1, -1, -1, 0, -1, 1, 0, -1, 0, 1, 1, -1, 1, 0, 1, 1};
    private static int checkX;
    private static int checkY;
    static int clearCount = 0;
    private static int clearTimer = 0;
    private static int markX;
    private static int markY;
    private static int markCount;
    private static int[] markedCells = new int[36];
    private static boolean squareFound;
    private static boolean gridDirty;
    private static boolean gridChanged;
    private static int gridX;
    private static int gridY;
    private static int gridWidth;
    private static int gridHeight;
    private static int cellSize;
    private static int cellOffset;
    private static int[] grid = new int[160];
    private static int[] columnHeights = new int[16];
    private static int[] gridFlags = new int[192];
    private static int[] pieceCells = new int[12];
    private static int pieceX;
    private static int pieceY;
    private static int pieceRotation;
    private static int pieceColor;
    private static int pieceTimer;
    private static int fallSpeed;
    private static int lockTimer;
    private static long fallTime;
    private static long lockTime;
    private static long moveTime;
    private static boolean pieceActive;
    private static boolean pieceLocked;
    private static boolean hardDrop;
    private static boolean ghostEnabled;
    private static int dropDistance;
    private static int bonusFrames = 0;
    public static boolean exitRequested = false;
    public static String errorMessage;

    // --- コンストラクタ ---
    public GameCanvas()
    {
        setFullScreenMode(true);
        saveRecordStore(false);
    }

    // --- スレッド実行 ---

    public final void run()
    {
        // Each pass paints one frame, then spins until about 60 ms have passed since the pass
        // began.
        while(running)
        {
            if(paused)
            {
                // No time is measured while paused. A pause longer than 1 s therefore falls into
                // the clamp below on the first frame after resuming.
                Thread.yield();
            }
            else
            {
                prevTime = currentTime;
                currentTime = System.currentTimeMillis();
                elapsedTime = currentTime - prevTime;
                // A clock that stepped back, a gap over one second or an interrupted sleep counts
                // as one nominal 60 ms frame, so the game clock never jumps.
                if(elapsedTime < 0L || elapsedTime > 1000L || sleepInterrupted)
                {
                    sleepInterrupted = false;
                    elapsedTime = 60L;
                }
                // frameTime is the game clock. It stands still while clockPaused is set, but
                // elapsedTime is still updated.
                if(!clockPaused)
                    frameTime += elapsedTime;
                // The deadline is taken before painting, so paint time counts toward the 60 ms.
                long l = currentTime + 60L;
                repaint();
                // serviceRepaints waits for paint to finish, so the state machine advances exactly
                // once per pass.
                serviceRepaints();
                // 1 フレーム約 60ms になるまで待つ
                do
                    Thread.yield();
                while(System.currentTimeMillis() < l && System.currentTimeMillis() - currentTime >= 0L);
                frameCount++;
            }
        }
        // Everything is saved and freed while the MIDlet reference is still valid. The reference
        // is cleared only after destroyApp.
        releaseAll();
        LuminesMIDlet.midlet.destroyApp(true);
        LuminesMIDlet.midlet = null;
    }

    // --- 状態遷移 ---

    public static final void setScreen(int nextState)
    {
        // Every state counts its own frames from zero.
        stateFrame = 0;

        if(nextState == 2)
        {
            clockPaused = false;
            // Entering state 2 resumes the game clock and drops loaded images.
            unloadImages();
        }
        else if(nextState == 16)
        {
            scrollY = 282;
        }
        else if(nextState == 17)
        {
            if(nextScreen == 3)
            {
                // Screen 3 stands for the stage held in pendingStage.
                nextScreen = pendingStage;
            }
            // state still holds the previous screen here, because it is assigned last.
            if(state != 1)
            {
                drawBanners(100, 0);
            }
        }
        state = nextState;
    }
    public static final void collectGarbage()
    {
        // After gc this yields at most 10 times. It stops early once free memory reads lower than
        // it did before the call.
        long total = Runtime.getRuntime().freeMemory();
        System.gc();
        for(int i = 0; i < 10; i++)
        {
            Thread.yield();
            if(Runtime.getRuntime().freeMemory() < total)
                break;
        }
    }
    // --- 描画ディスパッチ ---
    protected final void paint(Graphics graphics1)
    {
        // Level and Sprite draw through these static fields, so their drawing is only valid during
        // this paint call.
        graphics = graphics1;
        Level.guide = graphics1;
        Sprite.graphics = graphics1;

        // 0.8s 以上描画が止まっていて再生も止まっている場合は Player を立て直す
        if (player != null && player.getState() != Player.STARTED &&
            currentTime - prevTime > 800L)
        {
            // Sending hide and then show notifications rebuilds playback after the long stall.
            hideNotify();
            showNotify();
        }

        // The flag stays set while a player exists but has not started, so the seek and sync are
        // retried every frame until it plays.
        if(restartMusic)
        {
            if(player == null)
            {
                playSong(currentSong);
                restartMusic = false;
            }
            else if(player.getState() != Player.STARTED && state != 0 && state != 7 && state != 19)
            {
                // Playback resumes from the saved mediaTime. A failed seek is ignored and
                // syncMedia still runs.
                try
                {
                    player.setMediaTime(mediaTime);
                } catch(Exception _ex) { }
                syncMedia();
            }
            else
            {
                // Reached when the player is already playing, or in states 0, 7 and 19, where
                // resuming is not attempted.
                restartMusic = false;
            }
        }

        // 状態別描画分岐
        switch(state)
        {
        // Frame 0 does nothing. Frame 1 loads strings and the splash, and frames 2 to 26 (about
        // 1.5 s) show it centred.
        case 0:
            if(stateFrame == 0) break;

            if(stateFrame == 1)
            {
                loadStrings();
                titleImg = createImage(0x7a7a, true);
                break;
            }
            if(stateFrame <= 26)
            {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.drawImage(titleImg, 120, 160, 3);
                break;
            }
            // The splash is dropped and memory collected before the larger animation and image
            // loads.
            titleImg = null;
            collectGarbage();
            loadAnimations();
            loadImages(33, -1);
            setScreen(15);
            break;

        case 1:
            // Anchor 20 is TOP|LEFT.
            graphics.drawImage(titleImg, 0, 0, 20);
            if(stateFrame == 1) break;
            if(stateFrame == 2)
            {
                collectGarbage();
                playSong(songIds[0]);
                startMusic();
                musicStarted = true;
                break;
            }
            // Frame 16 is reached only through a key press, which sets stateFrame to 15 before the
            // end-of-paint increment.
            if(stateFrame >= 16)
            {
                titleImg = null;
                collectGarbage();
                nameConfirmed = true;
                // An empty name leads to name entry (13) and save state 9 to the slot menu (14).
                // Otherwise the target is screen 2. Each target is entered through loading screen
                // 17.
                if(playerName.length() == 0)
                {
                    screenState = 13;
                    charIndex = 0;
                }
                else if(saveState == 9)
                {
                    screenState = 14;
                    slotCursor = 0;
                }
                else
                {
                    nameConfirmed = false;
                    screenState = 2;
                }
                setScreen(17);
                break;
            }
            if(isAnyHeld()) stateFrame = 15;
            else
            {
                // Frames 3 to 15 cycle with period 13. At 15 the value wraps to 2 and the
                // increment resumes at 3, so the stateFrame == 2 branch is not hit again. The
                // prompt shows on 8 of every 13 frames.
                stateFrame = (stateFrame - 2) % 13 + 2;
                if(stateFrame < 10)
                {
                    sprites[33].setFrame(1);
                    drawStringById(14, 0, 255, 0);
                }
            }
            break;

        case 2:
            // Level 6 is unlocked and stored only when tryRotate succeeds while still in state 2
            // with next screen 6.
            if(tryRotate() && state == 2 && nextScreen == 6)
            {
                unlockedLevel = 6;
                writeByte(123, unlockedLevel);
            }
            updateState();
            break;

        case 3:
            // The player is closed before the stage restarts at index 0 with nothing cleared
            // (clearedIndex -1).
            closePlayer();
            resetStage();
            stageIndex = 0;
            clearedIndex = -1;
            setScreen(7);
            break;

        case 4:
            updateGame();
            break;

        case 5:
            restoreGameScreen();
            drawBanners(100, 0);
            updateState();
            break;

        case 6:
            // This ends the run loop, which releases everything after this paint returns.
            running = false;
            break;

        case 7:
            runStageTimeline();
            break;

        case 8:
            if(stateFrame == 1)
                clearInput();
            if(titleImg == null)
                titleImg = createImage(0x7a79, true);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            drawStringById(1, 0, 144, 0);
            drawStringPair(7, 6, 311);

            // The first key forces sound option 0. The second keeps a nonzero option and turns 0
            // into 2.
            boolean flag1 = isHeld(262144);
            boolean flag2 = isHeld(131072);
            if(flag1 || flag2)
            {
                drawStringPair(-1, -1, 292);
                if(flag1)
                    soundOption = 0;
                else if(soundOption == 0)
                    soundOption = 2;
                activeSoundOption = soundOption;
                setScreen(1);
            }
            break;

        case 9:
            updateSummaryScreen();
            break;

        case 11:
            drawTitleScreen();
            break;

        case 12:
            drawLevelSelect();
            break;

        case 13:
            drawNameEntry();
            break;

        case 14:
            drawSlotMenu();
            break;

        case 15:
            if(stateFrame == 1)
            {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                drawStringById(103, 0, 72, 0);
                break;
            }
            // The loading message is held for 50 frames, about 3 s at 60 ms per frame, before data
            // is loaded.
            if(stateFrame > 50L)
            {
                prepareLevel();
                setScreen(8);
            }
            break;

        case 16:
            if(isHeld(262144))
            {
                setScreen(2);
                break;
            }
            // In mode 104, a key press triggers step 4; otherwise step 3 runs every third frame.
            // Other modes pass +13, -13 or 0 according to the keys.
            if(optionsMode == 104)
            {
                if(isAnyPressed())
                {
                    drawOptionsScreen(4);
                    break;
                }
                if(stateFrame % 3 == 0)
                    drawOptionsScreen(3);
            }
            else if(isPressed(33024))
                drawOptionsScreen(13);
            else if(isPressed(16388))
                drawOptionsScreen(-13);
            else
                drawOptionsScreen(0);
            break;

        case 17:
            // The bar is drawn every frame while the steps below run one per frame, so the screen
            // keeps updating between loads.
            drawMessageBar(stateFrame, 6, strings[93], -1, -1);
            if(stateFrame == 1)
            {
                unloadImages();
            }
            else
            {
                if(stateFrame == 2)
                {
                    collectGarbage();
                    break;
                }
                if(stateFrame == 3)
                {
                    // Frames 1 and 2 of sprite 30 are loaded only if they are not already present.
                    if(sprites[30].frameImages[1] == null)
                    {
                        loadImages(30, 1);
                        loadImages(30, 2);
                    }
                    loadImages(17, -1);
                    loadImages(17, -1);
                    break;
                }
                if(stateFrame == 4)
                {
                    collectGarbage();
                    break;
                }
                if(stateFrame == 5)
                {
                    // A song the caller already started is kept; otherwise one of the two
                    // configured songs is picked. The flag is then cleared for the next load.
                    if(!musicStarted)
                    {
                        playSong(songIds[nextRandom(2)]);
                        startMusic();
                    }
                    musicStarted = false;
                    break;
                }
                // From frame 6 on, the tempo is set against the game clock and the requested
                // screen is entered. Screen 2 becomes the default target for the next load.
                setTempo(tempoBase, frameTime);
                setScreen(screenState);
                screenState = 2;
            }
            break;

        case 19:
            showStats();
            if(bestPage == 4)
            {
                // On confirmation the mode is left, the player released and the game returns to
                // screen 0 through loading.
                if(!confirmPrompt(0x70) && exitConfirmed)
                {
                    enterMode(false, null);
                    releasePlayer();
                    nextScreen = 0;
                    setScreen(17);
                }
                break;
            }
            if(stateFrame < 2) break;
            if(stateFrame == 2)
                saveRecordStore(true);
            sprites[33].setFrame(0);
            drawStringPair(getLevelValue(2) == 1 ? -1 : 12, 13, 298);
            if(isHeld(196640))
            {
                if(getLevelValue(2) != 1)
                {
                    inGame = false;
                    setScreen(4);
                    advanceTurn();
                    break;
                }
                restartStage();
                resultTimer = 0;
                screenState = 20;
                // The next level is unlocked, at most 6, only when this was the highest one. For
                // example, currentLevel 2 with unlockedLevel 2 gives 3 and shows screen 22.
                if(unlockedLevel <= currentLevel && unlockedLevel < 6)
                {
                    unlockedLevel = currentLevel + 1;
                    setScreen(22);
                    break;
                }
                setScreen(17);
                break;
            }
            if(isHeld(262144) && getLevelValue(2) != 1)
                bestPage = 4;
            break;

        case 20:
            // Phase 2 commits the choice and drops back to phase 1.
            if(selectPhase == 2)
            {
                selectPhase = 1;
                // Every third entry (index % 3 == 2) is mode 5 for stage index / 3. The others map
                // two per group: selectedStage 4 gives stageIndex 1*2+1 = 3 and currentLevel 2.
                if(selectedStage % 3 == 2)
                {
                    resetStage();
                    stageIndex = selectedStage / 3;
                    gameMode = 5;
                } else
                {
                    stageIndex = selectedStage / 3 * 2 + selectedStage % 3;
                    currentLevel = stageIndex - 1;
                    stageCursor = getStageOffset(stageIndex) - 1;
                    clearedIndex = -1;
                    // 既にクリア済みのステージを読み飛ばす
                    int remaining = getStageOffset(stageIndex + 1) - stageCursor;
                    // Clear flags are one save byte per stage, 20 bytes per slot, starting at 19.
                    // The cursor moves forward while the next stage is already cleared, and
                    // clearedIndex counts the skipped stages.
                    for(int j = remaining - 1; j >= 0 && readByte(19 + saveSlot * 20 + stageCursor + 1) != 0; j--)
                    {
                        stageCursor++;
                        clearedIndex++;
                    }
                    resumeStage = true;
                }
                closePlayer();
                setScreen(7);

            }else
            {
                handleLevelSelect();
            }
            break;

        case 21:
            handleMapInput();
            break;

        case 22:
            drawBanners(-20, 0);
            drawStatusRow(27);
            drawBackdrop(210);
            // Same stage mapping as case 20. From stage 4 on, no message is shown and loading
            // starts.
            if(selectedStage / 3 * 2 + selectedStage % 3 < 4) {
                // The string varies with the level as 69 + currentLevel % 6, so it runs from 69 to
                // 74.
                drawMessageBar(1, 1, strings[137], 69 + currentLevel % variantCount, -1);
            } else {
                setScreen(17);
            }
            if(stateFrame < 2){break;}
            sprites[33].setFrame(0);
            drawStringById(14, 0, 284, 0);
            if(isAnyHeld()) {
                // Reaching unlocked level 4 shows the ending screen 29 instead of loading.
                if(unlockedLevel == 4) {
                    endingShown = true;
                    setScreen(29);
                } else {
                    setScreen(17);
                }
            }
            break;

        case 23:
            updateTitleMenu();
            break;

        case 24:
            showScore();
            break;

        case 25:
            handleStageSelect();
            break;

        case 26:
            updateInfoScreen();
            break;

        case 27:
            handleWorldMenu();
            break;

        case 28:
            showIntro();
            break;

        case 29:
            drawMessageBar(1, 1, strings[0x9e], 0, 0);
            if(stateFrame >= 2)
            {
                sprites[33].setFrame(0);
                drawStringById(14, 0, 284, 0);
                if(isAnyHeld())
                    setScreen(17);
            }
            break;

        default:
            break;
        }

        // This runs after the state code, so a setScreen made above leaves the new state at 1 on
        // its first frame.
        stateFrame++;
        updateInput();
    }

    // --- 文字列描画ヘルパ ---

    /**
     * 2 つの文字列を左右に並べて描画する. 抑止フラグが立っていれば 1 回だけ描画を省く.
     * @param leftId    左側に描く文字列 ID
     * @param rightId   右側に描く文字列 ID
     * @param y         描画する y 座標
     */
    public static final void drawStringPair(int leftId, int rightId, int y)
    {
        // The flag suppresses exactly one pair and is consumed here.
        if(skipStringPair)
        {
            skipStringPair = false;
        } else
        {
            // The right string goes at x offset 5 and the left at -5, on the same y.
            drawStringById(rightId, 5, y, 0);
            drawStringById(leftId, -5, y, 0);
        }
    }

    // --- ステージ準備 ---

    /**
     * 設定データと共通画像を読み込み、セーブ内容から設定値を復元する.
     */
    public static final void prepareLevel()
    {
        // Memory is collected between loads to keep the heap peak low.
        collectGarbage();
        loadConfig();

        collectGarbage();
        loadImages(30, 0);
        collectGarbage();
        loadImages(31, -1);
        collectGarbage();
        loadImages(0x22, -1);
        collectGarbage();
        loadImages(0x1c, -1);
        collectGarbage();
        // Slot 0 is set before the settings are read, because resetStage and the stage offsets
        // index by it.
        saveSlot = 0;
        tutorialDone = readByte(6) > 0;
        saveState = readByte(9);
        startSpeed = readByte(10);
        savedSkin = readByte(11);
        ghostEnabled = readByte(7) > 0;
        if(startSpeed < 4)
            startSpeed = 4;
        playerName = readString(0);
        soundOption = readByte(8);
        nameBuffer = new StringBuffer(playerName);
        soundOn = readByte(329) > 0;
        collectGarbage();

        // Cleared before initGame, so no level counts as current.
        bestStage = -1;
        currentLevel = -1;
        initGame();
        loadPhase = 0;
    }

    // --- ステージリセット ---

    public static final void resetStage()
    {
        stageCursor = -1;
        // The saved stage is one byte per slot, starting at offset 16.
        savedStage = readByte(16 + saveSlot);
        stageProgress = 0;
        pendingAction = 2;
    }

    // --- 解放 ---

    public static final void releaseAll()
    {
        // The save happens first, while the game data is still in place.
        saveRecordStore(true);
        closePlayer();
        unloadImages();
        sprites[33].release((Image[]) null);
        for(int k = spriteCount - 1; k >= 0; k--)
        {
            sprites[k].release();
            sprites[k] = null;
        }
        sprites = null;
        int i = stringCount - 1;
        while(i >= 0)
        {
            strings[i] = null;
            i--;
        }
        images = null;
        strings = null;
    }
    /**
     * config.bin を読み込み、セクションごとに各テーブルへ格納する.
     * 先頭にセクション数とオフセット表があり、各セクションの長さはオフセットの差から求める.
     */
    private static void loadConfig()
    {
        try
        {
            DataInputStream dis = new DataInputStream("/config.bin".getClass()
                .getResourceAsStream("/config.bin"));

            // Level tables sit in consecutive sections, so a running index fills levelTable 20
            // shorts at a time.
            int levelIndex = 0;
            // セクション数を読み込む
            short s = dis.readShort();
            // オフセットテーブルを読み出す
            int offsetTable[] = new int[s];
            for (int j = 0; j < s; j++)
            {
                // Sections are read strictly in order. Each section's byte length is its offset
                // minus the previous one.
                offsetTable[j] = dis.readShort();
            }
            for (int section = 0; section < s; section++)
            {
                if(section == 0)
                {
                    levelCount = dis.readShort();
                    // Fixed at 6 regardless of the file.
                    variantCount = 6;

                    // 20 shorts per level, matching the level sections below.
                    levelTable = new short[levelCount * 20];
                    itemCounts = new short[levelCount];
                    itemData = new short[levelCount][];
                    songIds[0] = dis.readShort();
                    songIds[1] = dis.readShort();
                    tempoBase = dis.readShort();
                }
                else if(section == 1)
                {
                    mapBlockData = new short[65];
                    for(int k = 0; k < 65; k++)
                        mapBlockData[k] = dis.readShort();

                }
                else if(section == 2)
                {
                    mapItemData = new short[58];
                    for(int k = 0; k < 58; k++)
                        mapItemData[k] = dis.readShort();

                }
                else if(section == 3)
                {
                    mapTypeData = new short[58];
                    for(int k = 0; k < 58; k++)
                        mapTypeData[k] = dis.readShort();

                }
                else if(section == 4)
                {
                    mapScoreData = new short[58];
                    for(int k = 0; k < 58; k++)
                    {
                        mapScoreData[k] = dis.readShort();
                    }

                }
                else if(section == 5)
                {
                    tileAnimData = new short[6];
                    for(int k = 0; k < 6; k++)
                        tileAnimData[k] = dis.readShort();

                }
                else if(section == 6)
                {
                    headerBytes = new byte[45];
                    dis.read(headerBytes);

                }
                else if(section == 7)
                {
                    // 行データの長さは headerBytes[27] 以降に 2 つずつ並ぶ
                    rowBytes=new byte[18][];
                    // Lengths count shorts and are read as signed bytes, so each must be 0 to 127.
                    // Rows 0 to 8 use the even length bytes and rows 9 to 17 the odd ones; for
                    // example, row 9 takes headerBytes[28].
                    for(int jj=0;jj<9;jj++)
                    {
                        byte len = headerBytes[0x1b+jj*2];
                        rowBytes[jj] = new byte[len*2];
                        dis.read(rowBytes[jj]);

                    }
                    for(int jj=0;jj<9;jj++)
                    {
                        byte len = headerBytes[0x1b+jj*2+1];
                        rowBytes[jj+9] = new byte[len*2];
                        dis.read(rowBytes[jj+9]);

                    }


                }
                else if(section == 8)
                {
                    int k2;
                    // The byte length divided by 2 gives the short count, with 5 shorts per row.
                    // For example, 100 bytes gives 50 shorts and 10 rows.
                    frameTableRows = (k2 = (offsetTable[section] - offsetTable[section - 1]) / 2) / 5;
                    frameTable = new short[k2];
                    for(int jj=0;jj<k2;jj++)
                    {
                        frameTable[jj] = dis.readShort();
                    }

                }
                else if(section == 9)
                {
                    int k2=(offsetTable[section] - offsetTable[section - 1])/2;
                    pieceOffsets = new short[k2];
                    for(int jj=0;jj<k2;jj++)
                    {
                        pieceOffsets[jj] = dis.readShort();
                    }

                }
                else if(section == 10)
                {
                    int k2=(offsetTable[section] - offsetTable[section - 1])/2;
                    pieceRotations = new short[k2];
                    for(int jj=0;jj<k2;jj++)
                    {
                        pieceRotations[jj] = dis.readShort();
                    }
                }
                else if(section == 11)
                {
                    for(int k = 0; k < 66; k++)
                        animIndex[k] = dis.readShort();

                }
                else if(section < 74)
                {
                    // Sections 12 to 73 fill imageData 0 to 61, and sections 74 to 93 fill chunks
                    // 0 to 19.
                    int k1 = offsetTable[section] - offsetTable[section-1];
                    imageData[section - 12] = new byte[k1];
                    dis.read(imageData[section - 12]);
                }
                else if(section < 94)
                {
                    int k1 = offsetTable[section] - offsetTable[section-1];
                    chunks[section - 74] = new byte[k1];
                    dis.read(chunks[section - 74]);
                }
                else if(section < 94 + levelCount)
                {
                    // レベルごとに 20 個ずつ連続して格納する
                    for(int k = 0; k < 20; k++)
                        levelTable[levelIndex++] = dis.readShort();
                }
                else if(section < 102 + levelCount)
                {
                    // Item sections are numbered from 102. Each holds a count followed by that
                    // many triples of shorts.
                    int k3 = section - 102;
                    itemCounts[k3] = dis.readShort();

                    itemData[k3] = new short[itemCounts[k3] * 3];

                    for(int k4 = 0; k4 < itemCounts[k3]; k4++)
                    {
                        itemData[k3][3 * k4 + 0] = dis.readShort();
                        itemData[k3][3 * k4 + 1] = dis.readShort();
                        itemData[k3][3 * k4 + 2] = dis.readShort();
                    }
                }
            }
        }
        catch (Exception exception)
        {
            // Any error stops loading. Tables read so far stay filled; later ones remain null.
            ErrorLog.log(exception);
        }
    }
    // --- anim.bin 読み込み ---

    private static void loadAnimations()
    {
        try
        {
            DataInputStream dis=new DataInputStream("/anim.bin".getClass().getResourceAsStream("/anim.bin"));
            // The sprite count comes first. Each sprite then reads its own record from the same
            // stream, in order.
            spriteCount=dis.readShort();
            sprites = new Sprite[spriteCount];
            for(int i=0;i<spriteCount;i++)
            {
                sprites[i]=new Sprite();
                sprites[i].load(dis);
            }
            dis.close();
        }
        catch (Exception exception)
        {
            // On failure the sprites array may be partly built, and entries not yet reached stay
            // null.
            ErrorLog.log(exception);
            return;
        }
    }
}
