/*
 * A full-screen MIDP canvas that runs a falling-block game. run paints one frame about every 60
 * ms, and paint dispatches on state to the splash, menus, loading, briefing, play, pause and
 * result screens, then latches the keys for the next frame. All state is static and shared: the
 * config, animation and string resources loaded at start-up, a 342-byte save image kept as one
 * RecordStore record, the 16x10 board of Cell objects, and the music Player. During play a
 * vertical sweep crosses the board in time with the track and clears cells that form same-kind 2x2
 * squares, while pieces fall under player or computer control. Screens hand over through
 * setScreen, nextScreen and screenState, so most methods expect the resources loaded by states 0
 * and 15 to be in place.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * ゲーム本体の Canvas.
 * メインループ・状態遷移・状態別の描画を受け持つ.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    /**
     * Keeps run looping. State 6 clears it, after which run saves, releases everything and
     * destroys the MIDlet.
     */
    public static boolean running = true;
    /**
     * Set by hideNotify and cleared by showNotify. While it is set, run only yields, so paint,
     * frameCount and frameTime all stand still.
     */
    public static boolean paused = false;
    /**
     * Incremented by run once per painted frame.
     */
    public static long frameCount = 0L;
    /**
     * One-shot flag that makes the next run iteration count its frame as exactly 60 ms. tickFrame
     * and resumeClock set it so that time lost to a pause or a music restart is not added to
     * frameTime.
     */
    private static boolean sleepInterrupted;
    /**
     * Wall-clock reading of the previous frame. paint compares it with currentTime to detect a
     * stall longer than 800 ms.
     */
    private static long prevTime;
    /**
     * Wall-clock time taken at the start of the current frame. The result screen also uses it for
     * its one-second wait.
     */
    private static long currentTime;
    /**
     * Game clock in milliseconds. run adds elapsedTime only while clockPaused is false, so every
     * tempo and beat computation freezes during a pause.
     */
    private static long frameTime;
    /**
     * Milliseconds since the previous frame. run replaces it with 60 when it is negative, above
     * one second, or after sleepInterrupted.
     */
    public static long elapsedTime;
    /**
     * Graphics of the paint call in progress. paint stores it before any helper draws, so the
     * helpers only work inside paint.
     */
    public static Graphics graphics;
    /**
     * Screen number that paint switches on. Within this class only setScreen assigns it, and
     * setScreen also zeroes stateFrame.
     */
    public static int state = 0;
    /**
     * State to return to when the first item of the pause menu is chosen. It is saved when play is
     * interrupted by the pause key or by hideNotify.
     */
    private static int lastState;
    /**
     * State that state 17 enters once its load steps finish. It is then reset to 2, the menu
     * state.
     */
    private static int screenState;
    /**
     * Frames spent in the current state. setScreen zeroes it and paint adds one after dispatch, so
     * a state entered during paint first runs with stateFrame 1. Several screens rewrite it to
     * hold or loop a phase.
     */
    public static int stateFrame;
    /**
     * Set when state 1 starts the title song, so that the following state 17 skips starting a
     * random menu song once.
     */
    public static boolean musicStarted = false;
    /**
     * Number of five-short rows in frameTable. getLevelValue clamps its row index to the last of
     * these rows.
     */
    private static int frameTableRows;
    /**
     * Two song resource ids from config section 0. Index 0 plays on the title screen, and state 17
     * picks one of the two at random.
     */
    private static int[] songIds = new int[2];
    /**
     * Tempo in beats per minute that state 17 passes to setTempo when it hands over to its target
     * screen.
     */
    private static int tempoBase;
    /**
     * Number of tracks in the config. It sizes levelTable and the per-track colour tables.
     */
    private static int levelCount;
    /**
     * Set to 6 by loadConfig. Mode 1 cycles through tracks modulo this value, and the unlock
     * message picks its string with it.
     */
    private static int variantCount;
    /**
     * World index 0..2. It selects the scoreValues row, the 380-short block of stageTable, and the
     * per-world save offsets 13, 16, 19 + saveSlot * 20 and 330 + saveSlot * 4.
     */
    private static int saveSlot;
    /**
     * Rows of five shorts that getLevelValue reads for columns 0..4 in modes 1, 2, 3 and 5.
     */
    private static short[] frameTable;
    /**
     * Five shorts per world, copied into the point values by loadScoreValues.
     */
    private static short[] scoreValues;
    /**
     * Entries of 19 shorts, 20 entries per world. An entry whose column 2 is 1 closes a track, and
     * findStageStart relies on that.
     */
    private static short[] stageTable;
    /**
     * Twenty shorts per track, read relative to levelTableOffset: 1 is a sprite 29 palette, 2 the
     * beat-pattern length, 3 the background style, 4 the song id, 5..7 the tempos by world row,
     * and the beat data starts at 8 with four shorts per row.
     */
    private static short[] levelTable;
    /**
     * Candidate tables for bonusTable. The world list picks mapItemData, mapTypeData or
     * mapScoreData by world, and menu 2 item 2 picks mapBlockData.
     */
    private static short[] mapBlockData;
    private static short[] mapTypeData;
    private static short[] mapItemData;
    private static short[] mapScoreData;
    /**
     * Points to one of the map tables. Mode 5 reads rows of three from offset 12 (piece setup and
     * clear target per page) and rows of seven from offset 30 (track, planner period, CPU delays,
     * opponent avatar and shape odds per cup).
     */
    private static short[] bonusTable;
    /**
     * Six shorts. Entries 0..3 are mode 4 time limits in seconds, chosen by menuCursor; entries 4
     * and 5 are passed to activeLevel.setup in that mode.
     */
    private static short[] tileAnimData;
    /**
     * Per track, the number of RGB triples in itemData. Zero means no solid fill and no colour
     * cycling.
     */
    private static short[] itemCounts;
    /**
     * Per track, RGB triples that colorIndex steps through on each beat-pattern hit.
     */
    private static short[][] itemData;
    /**
     * Twenty mode-0 board layouts. The first 80 bytes pack 160 cell types two to a byte; the
     * remaining bytes are three-byte scripted pieces.
     */
    private static byte[][] chunks = new byte[20][];
    /**
     * Config section 6. Bytes 0..8 are the mode 6 time limits in seconds per puzzle; bytes 9 + j *
     * 2 and the next one bound the pattern scan; bytes 27 + j * 2 and the next one count the
     * offset pairs in the two rowBytes lists of puzzle j.
     */
    private static byte[] headerBytes;
    /**
     * Lists of coordinate offset pairs. Entries 0..8 name the cells that must share a kind and
     * entries 9..17 the cells that must differ from it, one pair of lists per puzzle.
     */
    private static byte[][] rowBytes;
    /**
     * Three text ids per briefing level, one per page. A negative id ends the pages early.
     */
    private static short[] briefingTextIds = new short[66];
    /**
     * Briefing scripts made of 5-byte records. updateBoard copies one into activeScript before
     * running it.
     */
    private static byte[][] scriptData = new byte[62][];
    /**
     * Sprites read from anim.bin, used here by fixed index: for example 33 draws text, 30 the menu
     * art and 29 the board cells.
     */
    public static Sprite[] sprites;
    /**
     * Image cache indexed by image id and shared by all sprites, so each image loads only once.
     * loadStrings sizes it to the string entries from 160 on, which hold the image file names.
     */
    public static Image[] images;
    private static int spriteCount;
    /**
     * First track of the choice list shown after a mode 1 run.
     */
    private static int listFirst;
    /**
     * End of that list, exclusive, set from unlockedLevel.
     */
    private static int listEnd;
    /**
     * Pixel offset of a scrolling list. Each frame moves it toward 0, and keys are ignored until
     * it gets there.
     */
    private static int listOffset;
    /**
     * Which key closed the last confirmPrompt: true for the accept keys, false for the back key.
     */
    private static boolean confirmed;
    /**
     * Track whose images are loaded, or -1 when none are; unloadImages returns early on -1.
     */
    public static int currentLevel;
    /**
     * currentLevel * 20, the start of this track's row in levelTable.
     */
    public static int levelTableOffset;
    /**
     * Tracks unlocked, 1..6, stored in save byte 123.
     */
    public static int unlockedLevel = 1;
    /**
     * Step counter of loading state 7.
     */
    public static int loadStep;
    /**
     * Palette and frame index for sprite 29, read from the track's levelTable row in
     * loadTrackStep.
     */
    public static int score;
    /**
     * Index whose meaning depends on the mode: the cup in mode 5, the list position in the track
     * menus, the run count in modes 1 and 2, and the record row for stage bests.
     */
    public static int stageIndex;
    /**
     * Stage list cursor 0..11, where every third stage is a cup. It is -1 when a cup run was
     * started from menu 2.
     */
    public static int selectedStage;
    /**
     * Highest stage reachable in the current world, from save byte 16 + saveSlot. The value 12
     * marks the world as complete.
     */
    public static int savedStage;
    /**
     * Page number shown by the status row. advanceTurn raises it together with stageCursor, so it
     * starts at -1.
     */
    public static int clearedIndex;
    /**
     * String id drawn under the loading bar. 69 + track names a track, 97 adds the cup number, and
     * -1 draws nothing.
     */
    public static int loadingTitle = -1;
    /**
     * Runs the unlock animation in drawStageMenu. It is set when a world page or cup finishes at
     * the last unlocked stage.
     */
    public static boolean stageUnlocking;
    /**
     * Set once the ending message (state 29) has been shown, or when unlockedLevel is already 4 or
     * more.
     */
    public static boolean endingShown;
    /**
     * One image slot reused by the splash, title and link screens. Clearing it lets the garbage
     * collector reclaim the image.
     */
    public static Image titleImg;
    private static boolean soundLoaded = false;
    /**
     * Briefing page 0..2. Together with stageCursor it selects the text id and the script.
     */
    private static int briefingPage;
    /**
     * Makes the next updateBoard call start from a fresh copy of the script.
     */
    private static boolean needsRebuild = true;
    /**
     * Working copy of the script being played. Its records are rewritten as they run.
     */
    private static byte[] activeScript;
    /**
     * Scratch piece that briefing scripts position before drawing or placing it.
     */
    private static Level levelBuffer = new Level();
    /**
     * For menu number n: entry n is the item count, entry n + 11 the string id of the first item
     * label, and entry n + 22 the string id of the title.
     */
    private static final int[] menuTable = {8, 3, 7, 6, 4, 9, 11, 6, 1, 2, 2, 29, 40, 43, 50, 56, 60, 69, 78, 84, 37, 139, 52,
            39, 30, 28, 47, 48, 46, 32, 78, 33, 0};
    /**
     * Menu shown by state 2, 0..10. Menu 3 is the pause popup and menu 10 the exit popup; both
     * draw a growing panel.
     */
    private static int nextScreen = 0;
    /**
     * Menu to restore when the pause menu closes.
     */
    private static int returnMenu;
    /**
     * Cursor of each menu, indexed by nextScreen, so each menu keeps its position.
     */
    private static int[] counters = new int[11];
    /**
     * Game mode 0..7. Mode 0 plays world pages with layouts and briefings, mode 5 adds a computer
     * piece on a split board, modes 4 and 6 have time limits, and modes 1..3 play tracks.
     */
    public static int gameMode;
    /**
     * Item chosen in menus 4 and 5. It indexes the time limits and the save slots of those modes.
     */
    private static int menuCursor;
    /**
     * Animation mode read by drawMenu: 0 idle, 1 fold, 2 long flash, 3 short flash. The value 4
     * marks an open confirmPrompt.
     */
    private static int bestPage;
    /**
     * Frame counter of the current menu animation.
     */
    private static int menuAnimStep;
    private static int menuCount;
    /**
     * Start-up work still due. The value 2 makes the last loading step call initGame, and any
     * positive value makes the next start screen call beginPlay.
     */
    private static int pendingAction;
    /**
     * Set to 1 or 2 when the world menus are reached through the continue item. In state 20 the
     * value 2 launches the saved stage directly.
     */
    private static int selectPhase;
    /**
     * Makes the next initGame restore the score saved at 330 + saveSlot * 4.
     */
    private static boolean resumeStage;
    /**
     * Direction for items with a cyclic value: true steps backward and is set by the left keys.
     */
    private static boolean stepBackward;
    /**
     * First argument of enterMode. The result screen reads it to choose its clip and message.
     */
    private static boolean inputLocked;
    /**
     * Suppresses only the next drawStringPair call.
     */
    private static boolean skipStringPair;
    /**
     * getLevelValue(5) for the current page. An odd value lets spawnPiece use a third colour.
     */
    private static int loadPhase = 2;
    /**
     * Option stored at byte 329. When it is set outside mode 6, tracks draw sprite 16 on a black
     * field instead of their own layers.
     */
    private static boolean soundOn;
    /**
     * Set when the world intro prompt is declined or skipped. Mode 0 briefings then advance past
     * their text pages.
     */
    private static boolean menuOpen;
    /**
     * Records page 0..2 drawn by drawRecords.
     */
    public static int lineCount;
    /**
     * Set when the records screen opens for a new top-ten score. The screen then only offers a
     * return to the menu.
     */
    public static boolean demoMode;
    /**
     * Next write position in nameBuffer, 0..6.
     */
    private static int charIndex;
    /**
     * Cursor in the 9x5 character grid, also used for the 3x3 avatar grid.
     */
    private static int slotCursor;
    /**
     * Name being edited, padded to six characters.
     */
    private static StringBuffer nameBuffer;
    /**
     * Milliseconds of play since lastBeatTime. updatePlayfield refreshes it while effectY is 0.
     */
    private static long startTime;
    /**
     * startTime at the start of the current page, so startTime - pauseTime is the time spent on
     * the page.
     */
    private static long pauseTime;
    /**
     * frameTime from which startTime counts.
     */
    private static long lastBeatTime;
    /**
     * Tenths digit from getBeatFraction for this frame; prevBeatTime holds last frame's digit.
     */
    private static long beatTime;
    private static long prevBeatTime;
    /**
     * 0 on the first frame of the result screen, 1 on the second, then the currentTime at which
     * the one-second wait began.
     */
    private static long resultShownTime;
    /**
     * Tenths of a beat unit that passed this frame, from updateFrameTime. Animations and script
     * timers advance by this amount.
     */
    public static int frameTicks;
    /**
     * Cells to clear on this page, from getLevelValue(3).
     */
    private static int clearTarget;
    /**
     * 90 percent of clearTarget. Below it, the time bar shows the remaining count.
     */
    private static int clearWarnAt;
    /**
     * Most cells cleared in a single pass on this page.
     */
    private static int bestCombo;
    /**
     * clearedCells when the current sweep pass began.
     */
    private static int clearedAtPassStart;
    /**
     * Position in the track's beat pattern. It also selects which block of background frames is
     * drawn.
     */
    private static int beatStep;
    /**
     * Cells cleared toward clearTarget.
     */
    private static int clearedCells;
    /**
     * frameTime after which the trailing gauge may start catching up.
     */
    private static long gaugeCatchUpTime;
    /**
     * Set when a sweep or drop cleared cells this frame. It holds the trailing gauge back.
     */
    private static boolean justCleared = false;
    /**
     * Value drawn by the trailing part of the time bar; it lags behind clearedCells.
     */
    private static int shownCleared;
    /**
     * True while shownCleared climbs toward clearedCells.
     */
    private static boolean gaugeCatchingUp;
    /**
     * Opens the retry prompt once the losing clip has ended.
     */
    private static boolean retryPromptOpen;
    /**
     * Set by enterMode when a cup unlocks an avatar; the result screen then shows it.
     */
    private static boolean avatarUnlocked;
    /**
     * True while the result screen plays its opening clip.
     */
    private static boolean resultClipPlaying;
    /**
     * Last board column the finish gauge has wiped, -1 before it starts.
     */
    private static int gaugeColumn;
    /**
     * String id of the scrolling text shown in state 16. Text 104 scrolls by itself.
     */
    private static int optionsMode = 104;
    /**
     * y of the first line of the scrolling text.
     */
    private static int scrollY;
    /**
     * Asks paint to restart the music. hideNotify sets it when it paused or closed the player.
     */
    public static boolean restartMusic = false;
    /**
     * Player position saved by hideNotify and restored on resume.
     */
    public static long mediaTime;
    /**
     * The whole save record: 0..5 name, 6..12 option bytes, 13..18 world stage bytes, 19..78
     * medals (20 per world), 79..122 best scores, 123..124 progress, 125..224 top ten with names,
     * 225..328 stage and mode 4 bests with names, 329 an option, 330..341 resume scores.
     */
    private static final byte[] saveBuffer = new byte[342];
    /**
     * Bits of the keys currently held, in the masks produced by keyToMask.
     */
    private static int keysDown = 0;
    /**
     * Presses and releases gathered by the key callbacks since the last updateKeys.
     */
    private static int pendingPresses = 0;
    private static int pendingReleases = 0;
    /**
     * Keys that were both pressed and released in the last frame. updateKeys removes them from
     * keysDown on the following frame.
     */
    private static int tappedKeys = 0;
    /**
     * Keys pressed since the previous frame. The value is valid for one paint.
     */
    private static int newPresses = 0;
    /**
     * Key mask that secretCodeEntered expects next in its four-key sequence.
     */
    private static int secretCodeNext = 2;
    /**
     * Frames the left or right key has been held. Any key release resets it.
     */
    private static int moveHoldFrames = 0;
    /**
     * Volume step 0..3. Step 0 turns music off, and each step sets the volume level to soundOption
     * * 33.
     */
    private static int soundOption;
    /**
     * soundOption in force at the last volume change. On resume it is compared with soundOption to
     * detect a change.
     */
    private static int activeSoundOption;
    /**
     * True once music has been started for the current beat cycle. Clearing it makes the next pass
     * wrap restart the music.
     */
    private static boolean inGame;
    private static Player player;
    /**
     * Text table read from string.bin. Ids below 160 are display strings; ids from 160 on are
     * image file names.
     */
    private static String[] strings;
    private static int stringCount;
    /**
     * Set whenever the board changes. The next updatePlayfield then runs the support and match
     * scan.
     */
    private static boolean blocksFalling;
    /**
     * Set by clearColumn when a sweep ends. updatePlayfield then removes the swept cells.
     */
    private static boolean blockLanded;
    /**
     * In mode 6, set when a sweep removed pattern cells. markMatches then clears the old marks
     * before scanning again.
     */
    private static boolean chainActive;
    /**
     * Records that a sweep ended while chainActive was set, so the next clearColumn handles the
     * result.
     */
    private static boolean sweepActive;
    /**
     * Freezes frameTime and the beat timing while the pause menu is open or the canvas is hidden.
     */
    private static boolean clockPaused;
    /**
     * True while a piece on the board can be controlled.
     */
    private static boolean pieceInPlay;
    /**
     * Lets clearColumn act, and makes the sweep line visible.
     */
    private static boolean sweepEnabled;
    /**
     * Set once clearedCells reaches the target in mode 0. The next landing piece then starts the
     * finish sequence.
     */
    private static boolean targetReached;
    /**
     * Swaps which rotate key turns which way. Stored in byte 6.
     */
    private static boolean rotateSwapped;
    /**
     * Player name as read back from bytes 0..5.
     */
    private static String playerName;
    /**
     * True while the name or avatar is being entered during start-up; the back option is then
     * hidden.
     */
    private static boolean nameConfirmed;
    /**
     * Save byte 11, the count of declined world intro prompts. At 2 or more the prompt is skipped.
     */
    private static int savedSkin;
    /**
     * Best score shown beside the current score. addScore raises it to resultTimer, and each mode
     * stores it in its own slot.
     */
    private static int skinIndex;
    /**
     * Best boardX in mode 4, stored at 107 + menuCursor * 4.
     */
    private static int timeAttackBest;
    /**
     * Puzzles unlocked, from byte 124, at most 9.
     */
    private static int puzzlesCleared;
    /**
     * Avatar index from byte 9. During start-up the value 9 sends the player to the avatar picker;
     * it is -1 before the save is read.
     */
    private static int saveState = -1;
    /**
     * Number of avatars that can be chosen, at least 4, stored in byte 10.
     */
    private static int unlockedAvatars = 4;
    /**
     * Rank of the new top-ten score that blinks on the records screen, or -1 for none.
     */
    private static int bestStage = -1;
    /**
     * Entry index of the current page in stageTable and chunks. resetStage leaves it one below the
     * first page.
     */
    public static int stageCursor;
    /**
     * Number of scripted pieces of the current layout already dealt.
     */
    public static int scriptedPieceIndex;
    /**
     * Current score, capped at 999999 by addScore.
     */
    private static int resultTimer;
    /**
     * Running total in mode 4 of the squares cleared per pass.
     */
    private static int boardX;
    /**
     * Column at which the mode 5 board is split between the two pieces, 4..12. It is 16 outside
     * mode 5.
     */
    private static int boardY;
    /**
     * Bonus per square that grows during one sweep. removeSweptCells zeroes it.
     */
    private static int sweepBonus;
    /**
     * Score at the start of the page, restored on retry.
     */
    private static int checkpointScore;
    /**
     * Number of scripted pieces in the current layout.
     */
    private static int scriptedPieceCount;
    /**
     * boardX saved for restoreState.
     */
    private static int sweepSpeed;
    /**
     * timeAttackBest saved for restoreState.
     */
    private static int sweepTimer;
    /**
     * Time bonus of the finished page.
     */
    private static int timeBonus;
    /**
     * Speed tier 1..4 of the finished page, stored as the page medal.
     */
    private static int timeRank;
    /**
     * Cells flagged for removal by the current sweep.
     */
    private static int sweepCleared;
    /**
     * First the number of extra items still to place in the queue, then the index of the queue
     * cell whose pop-up animation plays. -1 when idle.
     */
    private static int nextPiece;
    /**
     * Song id of the loaded track.
     */
    private static int currentSong;
    /**
     * Pixel slide applied to the mode 5 avatars after the split moves; it drops by 6 per frame.
     */
    private static int reelSlide;
    /**
     * Which side gained columns when the split last moved.
     */
    private static boolean splitMovedRight;
    /**
     * Frame of the split flash, or -1 when it is not flashing.
     */
    private static int splitFlashFrame;
    /**
     * Pixel offset of the preview queue while it slides after a new piece.
     */
    private static int queueSlideX;
    private static int queueSlideY;
    /**
     * The player's falling piece.
     */
    public static Level activeLevel = new Level();
    /**
     * The computer's falling piece in mode 5.
     */
    private static Level cpuLevel = new Level();
    /**
     * Three upcoming pieces of four cells each, starting at indexes 0, 4 and 8.
     */
    private static Cell[] pieceQueue = new Cell[12];
    /**
     * Next piece for cpuLevel.
     */
    private static Cell[] effects = new Cell[4];
    /**
     * Single cell that cellAt returns for every coordinate off the board.
     */
    private static Cell borderCell = new Cell(11);
    /**
     * The 16x10 board, indexed row * 16 + column. updatePlayfield swaps entries to move falling
     * cells.
     */
    private static Cell[] boardCells;
    /**
     * Miss counters for the weighted random picks in spawnPiece. Each piece dealt without the
     * extra raises the odds for the next one.
     */
    private static int bonusMisses;
    private static int specialMisses;
    private static int itemMisses;
    /**
     * Banner slide. Positive values grow toward 120 for the finish banner; negative values count
     * up to 0 for the page-start banner.
     */
    private static int effectY;
    /**
     * Progress of the finish sequence. Positive values drive drawProgressGauge and grow by 4 per
     * frame up to 120.
     */
    private static int effectType;
    /**
     * Animation drawn over the active piece, 0 for none.
     */
    public static int menuIndex;
    /**
     * Four link addresses read from application properties. A page whose value is missing or a
     * single character offers no link.
     */
    private static final String[] linkUrls = {LuminesMIDlet.midlet.getAppProperty("URL-BBRK"),
            LuminesMIDlet.midlet.getAppProperty("URL-MDPL"), LuminesMIDlet.midlet.getAppProperty("URL-ASP2"),
            LuminesMIDlet.midlet.getAppProperty("URL-OPERATOR")};
    /**
     * Points for each cleared cell.
     */
    private static int menuX;
    /**
     * Extra points for a type-8 cell.
     */
    private static int itemBonus;
    /**
     * Bonus when a single kind remains on the board.
     */
    private static int menuWidth;
    /**
     * Bonus for an empty board.
     */
    private static int allClearBonus;
    /**
     * Base amount of the time and square bonuses.
     */
    private static int bonusUnit;
    /**
     * Seed of nextRandom, taken from frameTime by initGame.
     */
    private static int randomSeed;
    /**
     * Frames left to show the empty-board message.
     */
    private static int textX = 0;
    /**
     * Frames left to show the single-kind message.
     */
    private static int textY = 0;
    // 周囲 8 方向の (dx, dy) 組
    static final int[] neighborOffsets = {-1, -1, -1, 0, -1, 1, 0, -1, 0, 1, 1, -1, 1, 0, 1, 1};
    /**
     * Mode 5 clear counts for each side of the split. Column boardY - 1 counts for both sides.
     */
    private static int leftClears;
    private static int rightClears;
    /**
     * Current RGB triple in the track's colour table.
     */
    static int colorIndex = 0;
    /**
     * Items gathered; every four start crusherFlight.
     */
    private static int itemsCollected = 0;
    /**
     * Item counter frame shown, or -1 to hide it.
     */
    private static int itemsShown;
    /**
     * Frame of the flight that turns the queue head into a kind-9 piece, 0 when idle.
     */
    private static int crusherFlight;
    /**
     * Start index of the newest triple in flyEffects, negative when no icon is flying.
     */
    private static int flyHead;
    /**
     * Twelve (progress, x, y) triples of item icons flying to the counter. A progress of -1 or -2
     * marks a free slot.
     */
    private static int[] flyEffects = new int[36];
    /**
     * Computer control is active (mode 5).
     */
    private static boolean cpuActive;
    /**
     * Set when a plan is ready for updateAutoMove.
     */
    private static boolean cpuPlanReady;
    /**
     * Allows the computer to drop once the piece is aligned.
     */
    private static boolean cpuDropReady;
    /**
     * Ticks the computer waits before dropping.
     */
    private static int cpuDropDelay;
    /**
     * Ticks the computer waits before planning.
     */
    private static int cpuPlanDelay;
    /**
     * Ticks counted toward cpuDropDelay.
     */
    private static int cpuDropTimer;
    /**
     * Ticks counted toward cpuPlanDelay.
     */
    private static int cpuPlanTimer;
    /**
     * Column the computer steers toward.
     */
    private static int cpuTargetColumn;
    /**
     * Rotation steps the computer still has to make.
     */
    private static int cpuTurnsLeft;
    /**
     * Copy of the board kinds used by the planner.
     */
    private static int[] grid = new int[160];
    /**
     * Per column, the lowest empty row, or -1 when the column is full.
     */
    private static int[] columnHeights = new int[16];
    /**
     * One (column, turns, score) triple for each of 16 columns times 4 rotations.
     */
    private static int[] placementScores = new int[192];
    /**
     * Four (x, y, kind) triples for the piece being tried.
     */
    private static int[] pieceCells = new int[12];
    /**
     * Column of the best placement found.
     */
    private static int bestColumn;
    /**
     * Rotation count of the best placement found.
     */
    private static int bestTurns;
    /**
     * Sweep x in pixels with 8 fraction bits, from 0 to 224 << 8 over one pass.
     */
    private static int pieceRotation;
    /**
     * Last column the sweep has cleared.
     */
    private static int lastSweptColumn;
    /**
     * Frame of the track flash, -1 when idle.
     */
    private static int flashFrame;
    /**
     * Squares cleared in the current pass.
     */
    private static int passClears;
    /**
     * Passes since setTempo. advanceBeatPattern tests it against the pattern.
     */
    private static int passCount;
    /**
     * frameTime origin of the beat fraction.
     */
    private static long tempoStart;
    /**
     * frameTime at which the current pass began.
     */
    private static long passStart;
    /**
     * Length of one pass in frameTime milliseconds.
     */
    private static long moveTime;
    /**
     * True while the sweep moves.
     */
    private static boolean beatRunning;
    /**
     * True at the end of a pass and before the first one. tickFrame restarts the music at these
     * moments.
     */
    private static boolean passWrapped;
    /**
     * True while the link confirmation on a title page is shown.
     */
    private static boolean hardDrop;
    /**
     * Set once main menu item 2 has been chosen. Stored in byte 7.
     */
    private static boolean ghostEnabled;
    /**
     * Title page 0..3.
     */
    private static int dropDistance;
    /**
     * Frame counter for the blinking link prompt.
     */
    private static int promptBlink = 0;
    /**
     * Set when a link is confirmed; errorMessage then holds the link address.
     */
    public static boolean exitRequested = false;
    public static String errorMessage;

    // --- コンストラクタ ---
    public GameCanvas()
    {
        // Full-screen mode gives the whole display to the fixed 240x320 layout used by every
        // drawing call.
        setFullScreenMode(true);
        // Loads the saved record into saveBuffer if one exists. Passing false never creates the
        // record, so a new install starts from a zeroed buffer.
        saveRecordStore(false);
    }

    // --- スレッド実行 ---

    public final void run()
    {
        // One iteration per frame until state 6 clears running.
        while(running)
        {
            if(paused)
            {
                // While paused, nothing advances; the loop only yields to other threads.
                Thread.yield();
            }
            else
            {
                prevTime = currentTime;
                currentTime = System.currentTimeMillis();
                elapsedTime = currentTime - prevTime;
                // A negative step, a gap of more than one second, or a flagged resume counts as
                // one normal 60 ms frame, so game time never jumps.
                if(elapsedTime < 0L || elapsedTime > 1000L || sleepInterrupted)
                {
                    sleepInterrupted = false;
                    elapsedTime = 60L;
                }
                // The game clock stands still while clockPaused is set; currentTime does not.
                if(!clockPaused)
                    frameTime += elapsedTime;
                // Target end of this frame, 60 ms after its start, giving about 16 frames per
                // second.
                long deadline = currentTime + 60L;
                // serviceRepaints waits for paint to return, so each frame's logic finishes before
                // the wait below.
                repaint();
                serviceRepaints();
                // 1 フレーム約 60ms になるまで待つ
                do
                    Thread.yield();
                while(System.currentTimeMillis() < deadline && System.currentTimeMillis() - currentTime >= 0L);
                frameCount++;
            }
        }
        // Saving and releasing happen before the MIDlet is destroyed; releaseAll writes the save
        // record.
        releaseAll();
        LuminesMIDlet.midlet.destroyApp(true);
        LuminesMIDlet.midlet = null;
    }

    // --- 状態遷移 ---

    public static final void setScreen(int nextState)
    {
        // Every state starts at stateFrame 0; paint adds one after dispatch.
        stateFrame = 0;

        // Entering the menus frees the track images and unfreezes the clock that the menu
        // animations use.
        if(nextState == 2)
        {
            clockPaused = false;
            unloadImages();
        }
        else if(nextState == 16)
        {
            // The scrolling text starts at 282, the bottom of its block.
            scrollY = 282;
        }
        else if(nextState == 17)
        {
            if(nextScreen == 3)
            {
                // Screen 3 stands for the stage held in returnMenu.
                nextScreen = returnMenu;
            }
            // Banners are drawn at once, except when leaving the title state 1.
            if(state != 1)
            {
                drawBanners(100, 0);
            }
        }
        state = nextState;
    }
    public static final void collectGarbage()
    {
        // Runs the collector, then yields up to ten times, stopping early once the free-memory
        // reading drops below the one taken before the call.
        long freeBefore = Runtime.getRuntime().freeMemory();
        System.gc();
        for(int i = 0; i < 10; i++)
        {
            Thread.yield();
            if(Runtime.getRuntime().freeMemory() < freeBefore)
                break;
        }
    }
    // --- 描画ディスパッチ ---
    protected final void paint(Graphics graphics1)
    {
        // Drawing helpers and the Level and Sprite classes all draw through these shared static
        // references.
        graphics = graphics1;
        Level.graphics = graphics1;
        Sprite.graphics = graphics1;

        // 0.8s 以上描画が止まっていて再生も止まっている場合は Player を立て直す
        if (player != null && player.getState() != Player.STARTED &&
            currentTime - prevTime > 800L)
        {
            hideNotify();
            showNotify();
        }

        // Handles the restart asked for by hideNotify: a missing player is loaded again; a stopped
        // one is resumed outside states 0, 7 and 19; otherwise the flag is just cleared.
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
                // resumeMusic still runs.
                try
                {
                    player.setMediaTime(mediaTime);
                } catch(Exception _ex) { }
                resumeMusic();
            }
            else
            {
                restartMusic = false;
            }
        }

        // 状態別描画分岐
        switch(state)
        {
        // Splash: frame 0 does nothing, frame 1 loads the strings and the splash image, frames
        // 2..26 show it, then the remaining resources load and state 15 follows.
        case 0:
            if(stateFrame == 0) break;

            if(stateFrame == 1)
            {
                // Strings must load first: loadStrings creates the images cache and the image
                // names that loadImages uses.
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
            titleImg = null;
            collectGarbage();
            // anim.bin creates the sprites. Sprite 33, the font, is loaded before any text is
            // drawn.
            loadAnimations();
            loadImages(33, -1);
            setScreen(15);
            break;

        // Title: frame 2 starts the title song, a new key press jumps to frame 16, and frame 16
        // leaves for state 17.
        case 1:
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
            if(stateFrame >= 16)
            {
                titleImg = null;
                collectGarbage();
                // Start-up path: with no name, go to name entry; with avatar 9, go to the avatar
                // picker; otherwise go straight to the menus. nameConfirmed marks entry from
                // start-up.
                nameConfirmed = true;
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
            // A key press sets 15, which the increment at the end of paint turns into 16 for the
            // next frame.
            if(isAnyNewPress()) stateFrame = 15;
            else
            {
                // (stateFrame - 2) % 13 + 2 keeps the counter in 2..14, so 15 becomes 2. The
                // prompt is drawn only below 10, so it blinks.
                stateFrame = (stateFrame - 2) % 13 + 2;
                if(stateFrame < 10)
                {
                    sprites[33].setPalette(1);
                    drawStringById(14, 0, 255, 0);
                }
            }
            break;

        case 2:
            // Level 6 is unlocked and stored only when secretCodeEntered succeeds while still in state 2
            // with next screen 6.
            if(secretCodeEntered() && state == 2 && nextScreen == 6)
            {
                unlockedLevel = 6;
                writeByte(123, unlockedLevel);
            }
            updateState();
            break;

        // Restarts a load from step 0 with the first run and page indexes.
        case 3:
            closePlayer();
            resetStage();
            stageIndex = 0;
            clearedIndex = -1;
            setScreen(7);
            break;

        // In-game frame.
        case 4:
            tickFrame();
            break;

        // Pause menu drawn over the frozen game scene.
        case 5:
            drawGameScene();
            drawBanners(100, 0);
            updateState();
            break;

        // Quit: run leaves its loop after this frame.
        case 6:
            running = false;
            break;

        case 7:
            updateLoading();
            break;

        // Sound prompt shown once at start-up. Key code 7 turns music off; key code 6 keeps the
        // stored volume, or uses step 2 if it was off.
        case 8:
            if(stateFrame == 1)
                clearInput();
            // The image is created lazily here and drawn by state 1.
            if(titleImg == null)
                titleImg = createImage(0x7a79, true);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            drawStringById(1, 0, 144, 0);
            drawStringPair(7, 6, 311);

            // 262144 and 131072 are the masks keyToMask gives key codes 7 and 6.
            boolean soundOffKey = isNewPress(262144);
            boolean soundOnKey = isNewPress(131072);
            if(soundOffKey || soundOnKey)
            {
                drawStringPair(-1, -1, 292);
                if(soundOffKey)
                    soundOption = 0;
                else if(soundOption == 0)
                    soundOption = 2;
                // Recording the chosen volume here gives later resumes a value to compare against.
                activeSoundOption = soundOption;
                setScreen(1);
            }
            break;

        case 9:
            drawResultScreen();
            break;

        case 11:
            drawStageStart();
            break;

        case 12:
            drawRecords();
            break;

        case 13:
            drawNameEntry();
            break;

        case 14:
            drawSlotMenu();
            break;

        // Loading screen: the message is drawn on frame 1, and prepareLevel runs once stateFrame
        // passes 50.
        case 15:
            if(stateFrame == 1)
            {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                drawStringById(103, 0, 72, 0);
                break;
            }
            if(stateFrame > 50L)
            {
                prepareLevel();
                setScreen(8);
            }
            break;

        // Scrolling text: the back key leaves. Text 104 scrolls by itself, faster while any key is
        // held. The other texts move 13 pixels per frame while a down (33024) or up (16388) key is
        // held.
        case 16:
            if(isNewPress(262144))
            {
                setScreen(2);
                break;
            }
            if(optionsMode == 104)
            {
                if(isAnyKeyDown())
                {
                    drawOptionsScreen(4);
                    break;
                }
                if(stateFrame % 3 == 0)
                    drawOptionsScreen(3);
            }
            else if(isKeyDown(33024))
                drawOptionsScreen(13);
            else if(isKeyDown(16388))
                drawOptionsScreen(-13);
            else
                drawOptionsScreen(0);
            break;

        // Transition with a loading bar. Frame 1 frees track images, frames 2 and 4 collect
        // garbage, frame 3 reloads menu art and the HUD sprite, frame 5 starts a menu song if none
        // is playing, and frame 6 sets the menu tempo and enters screenState.
        case 17:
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
                    // The title has already started a song, so only the first pass after it skips
                    // this.
                    if(!musicStarted)
                    {
                        playSong(songIds[nextRandom(2)]);
                        startMusic();
                    }
                    musicStarted = false;
                    break;
                }
                // The tempo is set before the switch, so the menu animations measure beats from
                // this moment.
                setTempo(tempoBase, frameTime);
                setScreen(screenState);
                screenState = 2;
            }
            break;

        // Page result: it waits two frames and saves, then the accept keys continue and the back
        // key opens the quit prompt (bestPage 4). getLevelValue(2) == 1 marks the last page of a
        // track.
        case 19:
            drawResults();
            if(bestPage == 4)
            {
                if(!confirmPrompt(0x70) && confirmed)
                {
                    // Quitting ends the mode through enterMode and returns to the main menu.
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
            sprites[33].setPalette(0);
            // The last page offers no back option.
            drawStringPair(getLevelValue(2) == 1 ? -1 : 12, 13, 298);
            if(isNewPress(196640))
            {
                // Not the last page: advanceTurn moves to the next page and, in mode 0, on to its
                // briefing.
                if(getLevelValue(2) != 1)
                {
                    inGame = false;
                    setScreen(4);
                    advanceTurn();
                    break;
                }
                // Last page: move on and return to the stage list. A newly finished track can
                // raise unlockedLevel and show the unlock message first.
                restartStage();
                resultTimer = 0;
                screenState = 20;
                if(unlockedLevel <= currentLevel && unlockedLevel < 6)
                {
                    unlockedLevel = currentLevel + 1;
                    setScreen(22);
                    break;
                }
                setScreen(17);
                break;
            }
            // The back key opens the quit prompt, which the branch above handles on the following
            // frames.
            if(isNewPress(262144) && getLevelValue(2) != 1)
                bestPage = 4;
            break;

        // Stage list. selectPhase 2 launches the saved stage at once, as the accept key in
        // drawStageMenu would.
        case 20:
            if(selectPhase == 2)
            {
                selectPhase = 1;
                if(selectedStage % 3 == 2)
                {
                    resetStage();
                    stageIndex = selectedStage / 3;
                    gameMode = 5;
                } else
                {
                    // Track index from the stage number, for example stage 4 gives 1 * 2 + 1 = 3.
                    stageIndex = selectedStage / 3 * 2 + selectedStage % 3;
                    currentLevel = stageIndex - 1;
                    stageCursor = findStageStart(stageIndex) - 1;
                    clearedIndex = -1;
                    // 既にクリア済みのステージを読み飛ばす
                    int remaining = findStageStart(stageIndex + 1) - stageCursor;
                    for(int j = remaining - 1; j >= 0 && readByte(19 + saveSlot * 20 + stageCursor + 1) != 0; j--)
                    {
                        stageCursor++;
                        clearedIndex++;
                    }
                    // Makes initGame restore the saved score for this resume.
                    resumeStage = true;
                }
                closePlayer();
                setScreen(7);

            }else
            {
                drawStageMenu();
            }
            break;

        case 21:
            drawBriefing();
            break;

        // Unlock message shown after a track is finished.
        case 22:
            drawBanners(-20, 0);
            drawStatusRow(27);
            drawBackdrop(210);
            // selectedStage / 3 * 2 + selectedStage % 3 is the track of the stage. Messages exist
            // only for tracks below 4; otherwise the state moves on at once.
            if(selectedStage / 3 * 2 + selectedStage % 3 < 4) {
                drawMessageBar(1, 1, strings[137], 69 + currentLevel % variantCount, -1);
            } else {
                setScreen(17);
            }
            if(stateFrame < 2){break;}
            sprites[33].setPalette(0);
            drawStringById(14, 0, 284, 0);
            // At unlockedLevel 4 the ending message, state 29, comes before the menus.
            if(isAnyNewPress()) {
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
            drawRetryScreen();
            break;

        case 25:
            drawTrackMenu();
            break;

        case 26:
            drawDifficultyScreen();
            break;

        case 27:
            drawCupMenu();
            break;

        case 28:
            drawCompletedScreen();
            break;

        // Ending message: it waits two frames, then any key leaves.
        case 29:
            drawMessageBar(1, 1, strings[0x9e], 0, 0);
            if(stateFrame >= 2)
            {
                sprites[33].setPalette(0);
                drawStringById(14, 0, 284, 0);
                if(isAnyNewPress())
                    setScreen(17);
            }
            break;

        default:
            break;
        }

        // stateFrame advances and keys are latched after dispatch, so every state gets one frame
        // with stateFrame 1 and key edges last one frame.
        stateFrame++;
        updateKeys();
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
        if(skipStringPair)
        {
            skipStringPair = false;
        } else
        {
            // The right item is drawn first, then the left. A negative id draws nothing in
            // drawStringById.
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
        collectGarbage();
        loadConfig();

        collectGarbage();
        // Sprites 30 (slot 0), 31, 34 and 28 stay loaded across tracks, since unloadImages does
        // not free them.
        loadImages(30, 0);
        collectGarbage();
        loadImages(31, -1);
        collectGarbage();
        loadImages(0x22, -1);
        collectGarbage();
        loadImages(0x1c, -1);
        collectGarbage();
        // Settings are restored from the save image; the world always starts at 0 here.
        saveSlot = 0;
        rotateSwapped = readByte(6) > 0;
        saveState = readByte(9);
        unlockedAvatars = readByte(10);
        savedSkin = readByte(11);
        ghostEnabled = readByte(7) > 0;
        // The first four avatars are always available.
        if(unlockedAvatars < 4)
            unlockedAvatars = 4;
        // Skins unlocked (byte 123, at least 1) and the 4-skin notice flag, as menu 2 reads them:
        // Continue does not pass there.
        unlockedLevel = readByte(123);
        if(unlockedLevel < 1)
            unlockedLevel = 1;
        endingShown = unlockedLevel >= 4;
        // Empty when no name was saved, which sends state 1 to name entry.
        playerName = readString(0);
        soundOption = readByte(8);
        nameBuffer = new StringBuffer(playerName);
        soundOn = readByte(329) > 0;
        collectGarbage();

        // No record to blink and no track loaded yet.
        bestStage = -1;
        currentLevel = -1;
        // The first call only allocates the board cells and piece queues.
        initGame();
        // loadPhase 0 limits spawnPiece to two colours until a page sets it.
        loadPhase = 0;
    }

    // --- ステージリセット ---

    public static final void resetStage()
    {
        // advanceTurn raises stageCursor before it is used, so -1 makes the first page 0.
        stageCursor = -1;
        savedStage = readByte(16 + saveSlot);
        loadStep = 0;
        // The value 2 asks the last loading step to run initGame.
        pendingAction = 2;
    }

    // --- 解放 ---

    public static final void releaseAll()
    {
        // The save record is written before anything is released.
        saveRecordStore(true);
        closePlayer();
        unloadImages();
        // unloadImages never touches the font sprite, so its images are dropped here.
        sprites[33].setImages(null);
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
        DataInputStream dis = null;
        try
        {
            // Calling getClass on a string literal gives a Class that resolves the absolute
            // resource path.
            dis = new DataInputStream("/config.bin".getClass()
                .getResourceAsStream("/config.bin"));

            int levelIndex = 0;
            // セクション数を読み込む
            short sectionCount = dis.readShort();
            // オフセットテーブルを読み出す
            int offsetTable[] = new int[sectionCount];
            for (int j = 0; j < sectionCount; j++)
            {
                offsetTable[j] = dis.readShort();
            }
            for (int section = 0; section < sectionCount; section++)
            {
                // Section 0: track count, the two song ids and the menu tempo.
                if(section == 0)
                {
                    levelCount = dis.readShort();
                    variantCount = 6;

                    levelTable = new short[levelCount * 20];
                    itemCounts = new short[levelCount];
                    itemData = new short[levelCount][];
                    songIds[0] = dis.readShort();
                    songIds[1] = dis.readShort();
                    tempoBase = dis.readShort();
                }
                else if(section == 1)
                {
                    // Sections 1..5 have fixed sizes.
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
                    // Section 6 is the 45-byte puzzle header. Section 7 reads its lengths from it,
                    // so it must come first.
                    headerBytes = new byte[45];
                    dis.read(headerBytes);

                }
                else if(section == 7)
                {
                    // 行データの長さは headerBytes[27] 以降に 2 つずつ並ぶ
                    rowBytes=new byte[18][];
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
                    int shortCount;
                    // Variable sections take their byte length from consecutive offset entries.
                    // frameTable then holds five shorts per row.
                    frameTableRows = (shortCount = (offsetTable[section] - offsetTable[section - 1]) / 2) / 5;
                    frameTable = new short[shortCount];
                    for(int jj=0;jj<shortCount;jj++)
                    {
                        frameTable[jj] = dis.readShort();
                    }

                }
                else if(section == 9)
                {
                    int shortCount=(offsetTable[section] - offsetTable[section - 1])/2;
                    scoreValues = new short[shortCount];
                    for(int jj=0;jj<shortCount;jj++)
                    {
                        scoreValues[jj] = dis.readShort();
                    }

                }
                else if(section == 10)
                {
                    int shortCount=(offsetTable[section] - offsetTable[section - 1])/2;
                    stageTable = new short[shortCount];
                    for(int jj=0;jj<shortCount;jj++)
                    {
                        stageTable[jj] = dis.readShort();
                    }
                }
                else if(section == 11)
                {
                    // Three briefing text ids for each of 22 levels.
                    for(int k = 0; k < 66; k++)
                        briefingTextIds[k] = dis.readShort();

                }
                else if(section < 74)
                {
                    // Sections 12 to 73 fill scriptData 0 to 61, and sections 74 to 93 fill chunks
                    // 0 to 19.
                    int byteLength = offsetTable[section] - offsetTable[section-1];
                    scriptData[section - 12] = new byte[byteLength];
                    dis.read(scriptData[section - 12]);
                }
                else if(section < 94)
                {
                    int byteLength = offsetTable[section] - offsetTable[section-1];
                    chunks[section - 74] = new byte[byteLength];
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
                    // Item sections are numbered from 102 on, and section - 102 gives the track.
                    int level = section - 102;
                    itemCounts[level] = dis.readShort();

                    itemData[level] = new short[itemCounts[level] * 3];

                    for(int item = 0; item < itemCounts[level]; item++)
                    {
                        itemData[level][3 * item + 0] = dis.readShort();
                        itemData[level][3 * item + 1] = dis.readShort();
                        itemData[level][3 * item + 2] = dis.readShort();
                    }
                }
            }
        }
        catch (Exception exception)
        {
            // If a read fails, the tables after it stay unset.
            ErrorLog.log(exception);
        }
        finally
        {
            // The stream is closed on success and on error alike.
            try
            {
                if(dis != null)
                    dis.close();
            }
            catch (Exception ignored)
            {
            }
        }
    }
    // --- anim.bin 読み込み ---

    private static void loadAnimations()
    {
        try
        {
            DataInputStream dis=new DataInputStream("/anim.bin".getClass().getResourceAsStream("/anim.bin"));
            // The sprite count comes first, then each Sprite reads its own record in order.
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
            ErrorLog.log(exception);
            return;
        }
    }

    /**
     * Shown when a world is finished: a message for 30 frames, then an offer to start the next
     * world, or, for the last world, a closing message that returns to the main menu.
     */
    private static void drawDifficultyScreen() {
        drawBanners(100, 0);
        if (stateFrame <= 30) {
            // The '^' in the built string breaks the line in drawWrappedText.
            drawMessageBar(1, 1, new StringBuffer().append(strings[25]).append("^").append(strings[152]).append(" ").append(strings[40 + saveSlot])
                    .append(strings[154]).append("!").toString(), 0, 0);
        } else {
            int isLast = 0;
            String message = null;
            switch (saveSlot) {
                case 0:
                    message = new StringBuffer().append(strings[155]).append(strings[41]).append(strings[154]).append("?").toString();
                    break;
                case 1:
                    message = strings[156];
                    break;
                case 2:
                    message = strings[157];
                    isLast = 1;
                    break;
                default:
                    break;
            }
            drawMessageBar(0, 1, message, 0, 0);
            if (isLast == 0) {
                drawStringPair(7, 6, 176);
                if (isNewPress(196640)) {
                    // Advance to the next world, store it as the last world, and start it from its
                    // saved stage.
                    saveSlot++;
                    loadScoreValues(saveSlot);
                    writeByte(12, saveSlot);
                    resetStage();
                    stageIndex = 0;
                    // Stage 12 means complete, so the cursor is held at 11.
                    selectedStage = savedStage < 12 ? savedStage : 11;
                    gameMode = 0;
                    // The world menu cursor follows the new world.
                    counters[1] = saveSlot;
                    if (savedSkin >= 2) {
                        screenState = 20;
                        menuOpen = true;
                    } else {
                        screenState = 24;
                    }
                    setScreen(17);
                    return;
                }
                // Declining returns to the world menu.
                if (isNewPress(262144)) {
                    nextScreen = 1;
                    setScreen(17);
                }
                return;
            }
            // Last world: any key returns to the main menu with its cursor on the first item.
            if (isAnyNewPress()) {
                nextScreen = 0;
                counters[nextScreen] = 0;
                setScreen(17);
            }
        }
        // From frame 30 the key prompt shows. Without a key, the counter is stepped back so this
        // phase holds until a press.
        if (stateFrame >= 30) {
            sprites[33].setPalette(0);
            drawStringById(14, 0, 284, 0);
            if (!isAnyNewPress()) {
                stateFrame--;
            }
        }
    }

    /**
     * Shown after the last free cup: a message, then after 30 frames any key returns to menu 2
     * with its cursor on item 2.
     */
    private static void drawCompletedScreen() {
        drawBanners(100, 0);
        drawMessageBar(1, 1, strings[153], -2, -1);
        if (stateFrame >= 30) {
            sprites[33].setPalette(0);
            drawStringById(14, 0, 284, 0);
            if (isAnyNewPress()) {
                nextScreen = 2;
                counters[nextScreen] = 2;
                setScreen(17);
            }
        }
    }

    /**
     * World intro prompt before the stage list, shown with the player's avatar and name.
     */
    private static void drawRetryScreen() {
        sprites[30].drawFrame(16, 0, 120, 160, false);
        sprites[30].drawFrame(14, 0, 37, 66, false);
        sprites[33].setPalette(0);
        drawWrappedText(new StringBuffer().append(strings[3]).append(" (").append(strings[40 + saveSlot]).append(")").toString(), 0, 72, 6);
        sprites[31].drawAnimation(0 + saveState * 2, 1, 120, 288, true);
        drawWrappedText(playerName, 0, 308, 0);
        sprites[33].setPalette(1);
        // confirmPrompt returns true while waiting. Once it returns false, `confirmed` tells which
        // key ended it.
        if (!confirmPrompt(2)) {
            if (confirmed) {
                // Accepting resets the decline count and declining adds one. Once it reaches two,
                // later starts skip this screen.
                savedSkin = 0;
            } else {
                savedSkin++;
            }
            writeByte(11, savedSkin);
            // Declining also makes the mode 0 briefings skip their text pages.
            menuOpen = !confirmed;
            setScreen(20);
        }
    }

    /**
     * Loading state 7, one step per frame. Step 1 picks the track, steps 2..9 load it while the
     * bar fills, and step 10 starts the game.
     */
    private static void updateLoading() {
        loadStep++;
        if (loadStep < 1) {
            return;
        }
        if (loadStep == 1) {
            prepareNextTrack();
            return;
        }
        if (loadStep <= 9) {
            loadTrackStep(currentLevel);
            String title = null;
            // String 93 is shown for the first run, in mode 0 and for world cups; string 94 for
            // later runs of other modes; nothing for later free cups.
            if (stageIndex != 0 && (gameMode != 5 || selectedStage < 0) && gameMode != 0) {
                if (gameMode != 5) {
                    title = strings[94];
                }
            } else {
                title = strings[93];
            }
            int hintText = -1;
            // Track names 69 and 73 get hint 150, and 70 gets hint 151.
            if (loadingTitle != 69 && loadingTitle != 73) {
                if (loadingTitle == 70) {
                    hintText = 151;
                }
            } else {
                hintText = 150;
            }
            drawMessageBar(loadStep - 1, 7, title, loadingTitle, hintText);
            return;
        }
        if (loadStep <= 10) {
            // Only the first finish after a cup is chosen goes through initGame; pendingAction then
            // drops to 1.
            if (pendingAction > 1) {
                pendingAction = 1;
                initGame();
            } else {
                advanceTurn();
            }
            loadingTitle = -1;
            // Mode 0, mode 6 with menuCursor 0 and fewer than two retries, and some cup starts
            // save bestTime and go to state 21. Everything else goes straight to state 11.
            if (gameMode != 0 && (gameMode != 6 || menuCursor != 0 || savedSkin >= 2)
                    && (gameMode != 5 || stageIndex != 0 || (selectedStage < 0 || menuOpen) && (selectedStage != -1 || savedSkin >= 2))) {
                setScreen(11);
            } else {
                setTempo(120, frameTime);
                setScreen(21);
            }
            briefingPage = 0;
        }
    }

    /**
     * After a mode 1 run that unlocked tracks, lists the tracks from listFirst to listEnd. The
     * accept keys go to the records when a top-ten score was set, and to the menus otherwise.
     */
    private static void drawCupMenu() {
        sprites[30].drawFrame(16, 0, 120, 160, false);
        sprites[33].setPalette(0);
        drawBanners(100, 0);
        drawStringPair(-1, 13, 292);
        drawStringById(137, 0, 32, 0);
        if (stageIndex < listEnd - 2) {
            sprites[30].drawAnimation(8, 1, 120, 64, true);
        }
        if (stageIndex > listFirst + 1) {
            sprites[30].drawAnimation(9, 1, 120, 229, true);
        }
        // List entries are clipped to the window from y 85 to 230.
        graphics.setClip(0, 85, 240, 145);
        for (int row = -2; row <= 2; row++) {
            if (stageIndex + row >= listFirst && stageIndex + row < listEnd) {
                // Entries sit 56 pixels apart, and the extra -25 shifts this list up from the
                // drawTrackEntry base.
                drawTrackEntry(stageIndex + row, listOffset - 56 * row - 25);
            }
        }
        // scroll the list toward the selection before accepting input
        if (listOffset > 0) {
            listOffset -= 14;
            return;
        }
        if (listOffset < 0) {
            listOffset += 14;
            return;
        }
        if (isKeyDown(33024)) {
            if (stageIndex > listFirst + 1) {
                stageIndex--;
                listOffset = 56;
                return;
            }
        } else if (isKeyDown(16388)) {
            if (stageIndex < listEnd - 2) {
                stageIndex++;
                listOffset = -56;
                return;
            }
        } else if (isNewPress(196640)) {
            if (bestStage >= 0) {
                setScreen(12);
                return;
            }
            setScreen(2);
        }
    }

    /**
     * Track picker for mode 3. The list scrolls in 14-pixel steps, the cursor stays within the
     * unlocked tracks (at most 6), and accepting loads the track with its stored best.
     */
    private static void drawTrackMenu() {
        if (listOffset > 0) {
            listOffset -= 14;
        } else if (listOffset < 0) {
            listOffset += 14;
        } else {
            if (isNewPress(196640)) {
                skipStringPair = true;
                currentLevel = stageIndex;
                // Mode 3 best score for this track; the slots are 4 bytes apart from 83.
                skinIndex = readInt(83 + currentLevel * 4);
                gameMode = 3;
                saveSlot = 1;
                loadScoreValues(saveSlot);
                setScreen(3);
                // Set after setScreen, so the loading title names the chosen track.
                loadingTitle = 69 + currentLevel;
            } else if (isNewPress(262144)) {
                setScreen(2);
            } else if (isKeyDown(33024)) {
                if (stageIndex > 0) {
                    stageIndex--;
                    listOffset = 56;
                }
            } else if (isKeyDown(16388) && stageIndex < unlockedLevel - 1 && stageIndex < 5) {
                stageIndex++;
                listOffset = -56;
            }
            // The code unlocks all six tracks for this session; nothing is written to the save
            // here.
            if (secretCodeEntered()) {
                unlockedLevel = 6;
            }
        }
        sprites[30].drawFrame(16, 0, 120, 160, false);
        sprites[30].drawFrame(0, 0, 37, 66, false);
        sprites[33].setPalette(0);
        drawWrappedText(strings[46], 63, 72, 0);
        if (stageIndex < unlockedLevel - 2) {
            sprites[30].drawAnimation(8, 1, 120, 89, true);
        }
        if (stageIndex > 1) {
            sprites[30].drawAnimation(9, 1, 120, 254, true);
        }
        graphics.setClip(0, 110, 240, 145);
        for (int row = -2; row <= 2; row++) {
            // Only unlocked tracks are drawn, and drawTrackEntry skips indexes outside 0..5.
            if (stageIndex + row < unlockedLevel) {
                drawTrackEntry(stageIndex + row, listOffset - 56 * row);
            }
        }
        graphics.setClip(0, 0, 240, 320);
        sprites[33].setPalette(1);
        drawStringPair(12, 10, 292);
    }

    /**
     * Draws a track banner at y 169 + offsetY inside a double frame. The selected entry (offsetY
     * 0) switches between two colour pairs every three frames.
     */
    private static void drawTrackEntry(int track, int offsetY) {
        if (track < 6 && track >= 0) {
            if (offsetY == 0) {
                // the selected entry gets a blinking frame
                int innerColor;
                int outerColor;
                if (stateFrame % 6 < 3) {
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

    /**
     * Stage list of the current world: the scroll animation, the unlock animation and input, then
     * the five visible entries 80 pixels apart.
     */
    private static void drawStageMenu() {
        // The clock only produces frameTicks while it is not paused.
        updateFrameTime(clockPaused);
        if (listOffset > 0) {
            listOffset -= 10;
        } else if (listOffset < 0) {
            listOffset += 10;
        } else if (stageUnlocking) {
            // Unlock animation runs on stateFrame. If it starts with the stage already unlocked,
            // it ends at once. At frame 10 the cursor moves to the new stage; from frame 20 the
            // effect is drawn; at 30 the stage becomes unlocked.
            if (stateFrame < 10 && savedStage > selectedStage) {
                stageUnlocking = false;
            } else if (stateFrame == 30) {
                stageUnlocking = false;
                savedStage = selectedStage;
            } else if (stateFrame == 10) {
                selectedStage++;
                if (selectedStage < 12) {
                    listOffset = -80;
                }
            }
        } else {
            // The accept keys launch the stage and the back key returns to the menus; both store
            // the cursor at byte 13 + saveSlot.
            if (isNewPress(196640)) {
                skipStringPair = true;
                // every third stage is a cup, the others are single tracks
                if (selectedStage % 3 == 2) {
                    resetStage();
                    stageIndex = selectedStage / 3;
                    gameMode = 5;
                } else {
                    stageIndex = selectedStage / 3 * 2 + selectedStage % 3;
                    // Kept one below the chosen track. The default branch of prepareNextTrack
                    // loads (previousTrack + 1) % 4, so the first load lands on `stageIndex`.
                    currentLevel = stageIndex - 1;
                    // Also one below, by the same off-by-one convention as currentLevel.
                    stageCursor = findStageStart(stageIndex) - 1;
                    resultTimer = 0;
                }
                closePlayer();
                clearedIndex = -1;
                setScreen(7);
                writeByte(13 + saveSlot, selectedStage);
                // Best score for this stage, from its slot at 225 + stageIndex * 4.
                skinIndex = readInt(225 + stageIndex * 4);
            } else if (!stageUnlocking && isNewPress(262144)) {
                setScreen(2);
                writeByte(13 + saveSlot, selectedStage);
            } else if (isKeyDown(33024)) {
                if (selectedStage > 0) {
                    selectedStage--;
                    listOffset = 80;
                }
            } else if (isKeyDown(16388) && selectedStage < savedStage && selectedStage < 11) {
                selectedStage++;
                listOffset = -80;
            }
            // The code unlocks every stage of the world and stores this.
            if (secretCodeEntered()) {
                savedStage = 11;
                writeByte(16 + saveSlot, savedStage);
            }
        }
        sprites[30].drawFrame(16, 0, 120, 160, false);
        sprites[33].setPalette(0);
        drawWrappedText(new StringBuffer().append(strings[43]).append(" (").append(strings[40 + saveSlot]).append(")").toString(), 0, 310, 0);
        sprites[33].setPalette(1);
        graphics.setClip(0, 58, 240, 227);
        for (int row = -2; row <= 2; row++) {
            // Rows -2..2 around the cursor; drawStageEntry ignores indexes outside 0..11.
            drawStageEntry(selectedStage + row, listOffset - 80 * row);
        }
        // From frame 20 the unlock effect plays at three positions 40 pixels apart.
        if (stageUnlocking && stateFrame >= 20) {
            for (int column = -1; column <= 1; column++) {
                sprites[28].drawFrame(18, stateFrame - 20, 115 + column * 40, 160, false);
            }
        }
        graphics.setClip(0, 58, 240, 247);
        graphics.setClip(0, 0, 240, 320);
        // The footer is hidden during the unlock animation and while loading.
        if (!stageUnlocking && state != 7) {
            drawStringPair(stageUnlocking ? -1 : 12, 10, 292);
        }
    }

    /**
     * Draws one stage banner, either locked, a cup with its opponent's avatar, or a track, then a
     * strip below it with one medal per page of the track, drawn right to left.
     */
    private static void drawStageEntry(int stage, int offsetY) {
        if (stage < 12 && stage >= 0) {
            // Track of this stage, for example stage 7 gives 2 * 2 + 1 = 5.
            int track = stage / 3 * 2 + stage % 3;
            if (offsetY == 0) {
                int innerColor;
                int outerColor;
                if (stateFrame % 6 < 3) {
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
            // Stages beyond savedStage are locked and greyed out.
            if (stage > savedStage) {
                // locked stage
                graphics.setColor(6710886);
                graphics.fillRect(38, 152 + offsetY, 165, 28);
                sprites[30].drawFrame(17, 0, 38, 152 + offsetY, false);
            } else if (stage % 3 == 2) {
                sprites[30].drawFrame(44 + stage / 3, 0, 38, 152 + offsetY, false);
                // bonusTable[34 + cup * 7] is the cup opponent's avatar. As in drawSlotMenu, the
                // even index is the animated form and the odd one the still form.
                sprites[31].drawAnimation(bonusTable[34 + stage / 3 * 7] * 2 + (offsetY == 0 ? 0 : 1), 1, 165, 166 + offsetY, true);
            } else {
                sprites[30].drawFrame(36 + track % 4, 0, 38, 152 + offsetY, false);
                sprites[33].setPalette(1);
                // Tracks 4 and 5 carry an extra label above the banner.
                if (track >= 4) {
                    drawStringById(159, 0, 152 + offsetY - 8 - 5, 0);
                }
            }
            if (stage % 3 == 2) {
                sprites[30].drawFrame(32 + stage / 3, 0, 36, 186 + offsetY, false);
                return;
            }
            sprites[30].drawFrame(24 + track, 0, 36, 186 + offsetY, false);
            // The medals animate over a 20-frame cycle.
            int animFrame = stateFrame % 20;
            int index = findStageStart(track);
            // slot counts down from the page count minus one, so the first page is drawn furthest
            // left, at 176 - slot * 18.
            for (int slot = findStageStart(track + 1) - index - 1; slot >= 0; slot--) {
                // A page's medal byte is its best timeRank, 0 while unplayed.
                byte medal = readByte(19 + saveSlot * 20 + index);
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
        // Counts entries until the given number of track-ending entries has been passed. For
        // example, if entry 4 is the first with flag 1, findStageStart(1) is 5. Track 0 starts at
        // 0.
        int index = 0;
        while (track != 0) {
            if (stageTable[index * 19 + 2] == 1) {
                track--;
            }
            index++;
        }
        return index;
    }

    /**
     * Progress units of a world for the percentage display: 24 when it is complete (savedStage
     * 12), otherwise the pages cleared up to the current track plus stage / 3 finished cups.
     */
    private static int clearedCount(int level) {
        byte stage;
        if ((stage = readByte(16 + level)) == 12) {
            return 24;
        }
        int track;
        int index = findStageStart(track = stage / 3 * 2 + stage % 3);
        if (stage % 3 != 2) {
            int remaining = findStageStart(track + 1) - index - 1;
            // Pages of the current track are counted while their medals are nonzero, starting from
            // the track's first page.
            for (; remaining >= 0 && readByte(19 + level * 20 + index) > 0; index++, remaining--) {}
        }
        return index + stage / 3;
    }

    /**
     * Draws a yes/no bar for strings[textIndex]. While neither an accept (196640) nor a back
     * (262144) key is new, it sets bestPage to 4, which paint state 19 and hideNotify check.
     */
    private static boolean confirmPrompt(int textIndex) {
        sprites[33].setPalette(1);
        // The hint row is shown only on the title pages (state 23).
        drawMessageBar(0, 1, strings[textIndex], 0, state == 23 ? 0 : -1);
        drawStringPair(7, 6, 176);
        confirmed = false;
        if (isNewPress(196640)) {
            confirmed = true;
        } else if (!isNewPress(262144)) {
            bestPage = 4;
            return true;
        }
        bestPage = 0;
        return false;
    }

    /**
     * Three centred bands: black at the given height, white 8 pixels shorter and grey 2 shorter
     * still. A height of 210 gives black over 55..265, white over 59..261 and grey over 60..260.
     */
    public static final void drawBackdrop(int height) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, (320 - height) / 2 + 0, 240, height);
        height -= 8;
        graphics.setColor(16777215);
        graphics.fillRect(0, (320 - height) / 2 + 0, 240, height);
        height -= 2;
        graphics.setColor(12632256);
        graphics.fillRect(0, (320 - height) / 2 + 0, 240, height);
    }

    /**
     * Page result table: cleared cells, time, combo times points, base score, medal with its time
     * bonus, and the page total.
     */
    private static void drawResults() {
        sprites[33].setPalette(0);
        drawBanners(-20, 0);
        drawStatusRow(27);
        drawBackdrop(210);
        graphics.setColor(7039339);
        graphics.fillRect(10, 71, 220, 24);
        graphics.fillRect(10, 152, 220, 24);
        graphics.fillRect(10, 209, 220, 24);
        graphics.setColor(0);
        graphics.drawRect(10, 71, 220, 138);
        graphics.drawRect(10, 95, 220, 138);
        graphics.drawRect(10, 152, 220, 24);
        drawStringById(15, 0, 78, 0);
        drawStringById(133, 0, 160, 0);
        drawStringById(22, 40, 217, 0);
        sprites[33].setPalette(1);
        drawStringById(16, 40, 100, 0);
        drawStringById(17, 40, 112, 0);
        drawStringById(21, 40, 124, 0);
        drawStringById(18, 40, 136, 0);
        sprites[30].drawAnimation(19 + timeRank, 1, 40, 183, true);
        drawDigitsVariable(clearedCells, 200, 100, true, 27);
        drawTime((int) ((startTime - pauseTime) / 1000L), 200, 112, 27);
        // drawDigitsVariable returns the x where the text began; the multiplication sign and combo
        // count are placed leftward from it.
        int textX = drawDigitsVariable(menuX, 200, 124, false, 7);
        textX -= 2;
        sprites[17].drawFrame(5, 0, textX, 124, false);
        textX -= 10;
        drawDigitsVariable(bestCombo, textX, 124, true, 27);
        // The base score is the page's points minus the time bonus and the combo bonus, so the
        // three lines add up to the total below.
        drawDigitsVariable(resultTimer - checkpointScore - timeBonus - bestCombo * menuX, 200, 136, true, 27);
        drawDigitsVariable(timeBonus, 200, 187, true, 27);
        // Points earned on this page, since checkpointScore held the score at the page's start.
        drawDigitsVariable(resultTimer - checkpointScore, 200, 217, true, 27);
        sprites[33].setPalette(0);
    }

    /**
     * Message bar across the middle of the screen, filled progress / total from the left; total
     * must not be 0. It shows up to three lines (message, title id and hint id), and their y
     * positions depend on which are present.
     */
    public static final void drawMessageBar(int progress, int total, String message, int titleText, int hintText) {
        sprites[33].setPalette(1);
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
        graphics.fillRect(0, 138, 240 * progress / total, 50);
        int messageY;
        // Without a title the message is centred at 159; with a title it moves up to make room.
        if (titleText == -1) {
            messageY = 159;
        } else if (hintText == -1) {
            messageY = 152;
        } else {
            messageY = 148;
        }
        drawWrappedText(message, 0, messageY, 0);
        int titleY;
        if (message == null) {
            titleY = 159;
        } else if (hintText == -1) {
            titleY = 167;
        } else {
            titleY = 159;
        }
        // Title id 97 is drawn with the cup number appended.
        if (titleText == 97) {
            drawWrappedText(new StringBuffer().append(strings[97]).append(" ").append(stageIndex + 1).toString(), 0, titleY, 0);
        } else {
            drawStringById(titleText, 0, titleY, 0);
        }
        if (hintText != -1) {
            drawStringById(hintText, 0, 170, 0);
        }
    }

    /**
     * Chooses the track and loading title for the next load, releasing the previous track's images
     * first.
     */
    public static final void prepareNextTrack() {
        // Modes 3, 4, 6 and 7 keep the current track loaded. With stageIndex > 0, loadStep jumps to
        // 9, so the next updateLoading call finishes loading without reloading anything.
        if (gameMode != 3 && gameMode != 4 && gameMode != 6 && gameMode != 7) {
            // Saved before unloadImages, which resets currentLevel to -1 and needs the old value to
            // choose which sprite sets to release.
            int previousTrack = currentLevel;
            unloadImages();
            if (gameMode == 2) {
                // pick a random track other than the previous one
                do {
                    currentLevel = nextRandom(unlockedLevel);
                } while (previousTrack == currentLevel);
                loadingTitle = 69 + currentLevel;
            } else if (gameMode == 5) {
                // Makes updateLoading call initGame once at its final step instead of
                // advanceTurn.
                pendingAction = 2;
                // The cup's track comes from its bonusTable row.
                currentLevel = bonusTable[30 + stageIndex * 7];
                if (selectedStage >= 0) {
                    loadingTitle = 97;
                } else if (stageIndex > 0) {
                    loadingTitle = 95;
                }
            } else if (gameMode == 1) {
                // soundLoaded forces one pass back to track 0. After that the tracks cycle
                // through variantCount.
                currentLevel = soundLoaded ? 0 : (previousTrack + 1) % variantCount;
                loadingTitle = 69 + currentLevel;
                soundLoaded = false;
            } else {
                currentLevel = (previousTrack + 1) % 4;
                loadingTitle = 69 + currentLevel;
            }
        } else if (stageIndex > 0) {
            loadStep = 9;
        }
        // Keys pressed during the load are discarded.
        clearInput();
    }

    /**
     * Fills a sprite's image slots from the shared cache, creating missing images by id. Frame -1
     * loads every slot; a frame number loads only that slot and keeps the other slots when the
     * sprite already has images.
     */
    private static void loadImages(int spriteIndex, int frame) {
        int count = sprites[spriteIndex].slotCount;
        Image[] frameImages = new Image[count];
        for (int index = 0; index < count; index++) {
            if (frame == -1 || frame == index) {
                if (images[sprites[spriteIndex].imageIds[index]] == null) {
                    images[sprites[spriteIndex].imageIds[index]] = createImage(sprites[spriteIndex].imageIds[index], false);
                }
                frameImages[index] = images[sprites[spriteIndex].imageIds[index]];
            }
        }
        if (frame >= 0 && sprites[spriteIndex].frameImages != null) {
            sprites[spriteIndex].setImage(frame, frameImages[frame]);
            return;
        }
        sprites[spriteIndex].setImages(frameImages);
    }

    /**
     * One loading step per frame, step = loadStep - 1 from 1 to 8. Each step loads one sprite set
     * or the song, so the heavy loads are spread over several frames.
     */
    public static final void loadTrackStep(int track) {
        int step = loadStep - 1;
        collectGarbage();
        if (step == 1) {
            // Menu art slots 1 and 2 are dropped to make room for the track.
            sprites[30].setImage(1, null);
            sprites[30].setImage(2, null);
            levelTableOffset = currentLevel * 20;
            return;
        }
        if (step == 2) {
            // Step 2 loads the track background unless sprite 16 replaces the layers.
            if (!soundOn || gameMode == 6) {
                loadImages(0 + track, -1);
                return;
            }
        } else {
            if (step == 3) {
                if (soundOn && gameMode != 6) {
                    // Step 3 loads the layer sprite: 16 when soundOn is set outside mode 6, else 8
                    // + track.
                    track = 16;
                } else {
                    track += 8;
                }
                loadImages(track, -1);
                return;
            }
            if (step == 4) {
                colorIndex = 0;
                // Step 4 loads the track's song so it is ready when play starts.
                currentSong = levelTable[levelTableOffset + 4];
                playSong(currentSong);
                return;
            }
            if (step == 5) {
                // Step 5 gives sprite 29 the track's cell image and palette, and loads its last
                // slot.
                score = levelTable[levelTableOffset + 1];
                loadImages(29, score);
                sprites[29].setPalette(score);
                loadImages(29, sprites[29].slotCount - 1);
                return;
            }
            if (step == 6) {
                loadImages(17, -1);
                return;
            }
            if (step == 7) {
                // Step 7 loads the track's flash sprite, 20 + track, for tracks 0..5.
                if (track < 6) {
                    loadImages(20 + track, -1);
                    return;
                }
            } else if (step == 8) {
                // Step 8 loads HUD frames for modes 5 and 4 and the start clip for modes 4 and up,
                // then resets the effect animations.
                if (gameMode == 5) {
                    loadImages(19, -1);
                } else if (gameMode == 4) {
                    loadImages(18, -1);
                }
                if (gameMode >= 4) {
                    loadImages(32, -1);
                }
                sprites[28].resetAnimation();
            }
        }
    }

    /**
     * Outside mode 0, moves on to the next run or cup by reloading through state 7. In mode 0 it
     * only resets the load counter and closes the player.
     */
    public static final void restartStage() {
        if (gameMode == 1 || gameMode == 2) {
            // Modes 1 and 2 freeze the clock during the reload.
            pauseClock();
        }
        loadStep = 0;
        closePlayer();
        if (gameMode != 0) {
            stageIndex++;
            clearedIndex = -1;
            setScreen(7);
        }
    }

    /**
     * Releases the sprite sets that loadTrackStep loaded for currentLevel and marks none as
     * loaded. It must run before currentLevel changes.
     */
    public static final void unloadImages() {
        if (currentLevel == -1) {
            return;
        }
        closePlayer();
        sprites[32].setImages(null);
        sprites[17].setImages(null);
        sprites[18].setImages(null);
        sprites[19].setImages(null);
        sprites[29].setImages(null);
        if (currentLevel < 6) {
            sprites[20 + currentLevel].setImages(null);
        }
        // The same choice as step 3 of loadTrackStep picks which layer sprite to free.
        sprites[soundOn && gameMode != 6 ? 16 : 8 + currentLevel].setImages(null);
        sprites[0 + currentLevel].setImages(null);
        currentLevel = -1;
        collectGarbage();
    }

    // loads an image either by a two-character resource id or by its name from the text table
    private static Image createImage(int id, boolean packedName) {
        try {
            // With packedName, the id's high and low bytes become a two-character path: 0x4142
            // gives "/AB". Otherwise the name comes from strings[160 + id].
            return Image.createImage(packedName
                    ? new StringBuffer().append("/").append((char) (id >> 8 & 0xff)).append((char) (id & 0xff))
                    .toString() : new StringBuffer().append("/").append(strings[160 + id]).toString());
        } catch (Exception e1) {
            ErrorLog.log(e1);
            return null;
        }
    }

    /**
     * One gameplay frame: restart music at a pass boundary if needed, run the playfield logic,
     * then draw.
     */
    public static final void tickFrame() {
        updateFrameTime(clockPaused);
        if (passWrapped && soundOption != 0 && player.getState() != Player.STARTED) {
            // Once music has stopped, clearing inGame lets the block below restart it.
            inGame = false;
        }
        // Music is restarted only when a pass wraps, so the song begins in step with the sweep.
        if (!inGame && passWrapped) {
            releasePlayer();
            if (!clockPaused) {
                startMusic();
            }
            // Restarting the player can take time, so the next frame is counted as a normal one.
            sleepInterrupted = true;
            startBeatTimer();
            inGame = true;
            passCount = 0;
            beatStep = 0;
            colorIndex = 0;
        }
        updatePlayfield();
        drawGameScene();
    }

    /**
     * Start screen, state 11. Modes 4 and up play a start clip over the scene; the other modes
     * pass through in one frame. When the clip ends, play begins and state 4 follows.
     */
    private static void drawStageStart() {
        if (stateFrame == 1) {
            // Modes 1 and 2 keep their clock running across runs.
            if (gameMode != 1 && gameMode != 2) {
                startTime = 0L;
                pauseTime = 0L;
            }
            resumeClock();
            setTempo(144, frameTime);
            sprites[32].resetAnimation();
            sprites[31].resetAnimation();
            if (gameMode == 4) {
                sprites[15].resetAnimation();
            } else {
                sprites[8 + currentLevel].resetAnimation();
            }
        }
        updateFrameTime(false);
        // This frame's ticks drive the clip; frameTicks is zeroed once read.
        int ticks = frameTicks;
        frameTicks = 0;
        boolean keepGoing = false;
        if (gameMode >= 4) {
            drawGameScene();
            sprites[32].drawAnimation(0, ticks, 120, 160, false);
            if (gameMode == 5) {
                sprites[32].drawAnimation(2, ticks, 120, 160, true);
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
            keepGoing = sprites[32].drawAnimation(1, ticks, 120, 160, false);
        }
        if (!keepGoing) {
            inGame = false;
            // A pending start resets the clocks through beginPlay. Otherwise, modes other than 1
            // and 2 reset only the clocks.
            if (pendingAction > 0) {
                pendingAction = 0;
                beginPlay();
            } else if (gameMode != 1 && gameMode != 2) {
                lastBeatTime = frameTime;
                startTime = 0L;
                pauseTime = 0L;
            }
            setupScreen();
            setScreen(4);
        }
        // The pause key opens the pause menu and records this state for resuming.
        if (isNewPress(131072)) {
            pauseClock();
            returnMenu = nextScreen;
            nextScreen = 3;
            counters[nextScreen] = 0;
            lastState = state;
            setScreen(5);
        }
    }

    /**
     * Briefing state 21: draws either the compact summary or a script-driven demonstration board
     * with a page of text, and handles paging and the start of play.
     */
    private static void drawBriefing() {
        updateFrameTime(false);
        int level;
        // Level for the text ids: 20 for cups, 21 for puzzles (which also start play at once),
        // otherwise the page index.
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
                level = stageCursor;
                break;
        }
        // When text is skipped, briefingPage moves to the first page without text, and beginPlay
        // runs once for the pending start.
        if (menuOpen && (gameMode == 0 || gameMode == 5 && selectedStage >= 0)) {
            if (pendingAction > 0) {
                pendingAction = 0;
                beginPlay();
            }
            while (briefingTextIds[level * 3 + briefingPage] >= 0 && briefingPage < 3) {
                briefingPage++;
            }
        }
        // compact layout once the level has no more intro text pages
        boolean compact = briefingPage == 3 || briefingTextIds[level * 3 + briefingPage] < 0;
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(6908265);
        graphics.fillRect(0, 65, 240, compact ? 47 : 163);
        graphics.setColor(11579568);
        graphics.fillRect(0, compact ? 106 : 129, 240, compact ? 160 : 170);
        if (gameMode == 0 && compact) {
            sprites[33].setPalette(1);
            drawStringById(133, 0, 118, 0);
            sprites[33].setPalette(0);
            sprites[34].drawFrame(24, 0, 120, 160, false);
            drawWrappedText(strings[134], 0, 95, 0);
            // The target count is right-aligned by hand: up to 99 at x 142, up to 199 at 147,
            // otherwise 153.
            int value = getLevelValue(3);
            int digitX = 153;
            if (value <= 99) {
                digitX = 142;
            } else if (value < 200) {
                digitX = 147;
            }
            drawDigitsWith(value, digitX, 92, 22, 14, sprites[34]);
            // Four medal rows. Three of them show the time thresholds from columns 16..18; the
            // last shows a fixed frame.
            for (int i = 0; i < 4; i++) {
                sprites[30].drawAnimation(23 - i, 1, 85, 143 + i * 28, true);
                if (i == 3) {
                    sprites[17].drawFrame(37, 0, 155, 146 + i * 28, false);
                } else {
                    drawTime(getLevelValue(16 + i), 155, 146 + i * 28, 7);
                }
            }
        } else {
            // The demonstration board is drawn one pixel lower than during play.
            graphics.translate(0, 1);
            updateBoard();
            graphics.translate(0, -1);
            Sprite.resetClip();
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
            sprites[33].setPalette(0);
            drawStringById(briefingTextIds[level * 3 + briefingPage], 0, 76, 0);
            sprites[34].drawFrame(10, 0, 120, 27, false);
        } else {
            drawStatusRow(27);
        }
        if (gameMode == 0 && stageCursor == 0 && briefingPage == 2) {
            drawTimeBar();
        }
        if (gameMode == 5) {
            sprites[19].drawFrame(3, 0, 8 + boardY * 14, 151, false);
        }
        if (gameMode == 6 && (activeScript[45] & 0xf0) >> 4 == 1) {
            drawMessageBar(0, 1, strings[27], -1, -1);
        }
        sprites[33].setPalette(0);
        // Back is offered only in mode 0, after the first page, while text is not being skipped.
        drawStringPair(gameMode == 0 && briefingPage > 0 && !menuOpen ? 12 : -1, compact && gameMode == 0 ? 13 : 10, 296);
        if (isNewPress(196640)) {
            // In mode 0 on the compact layout, accept advances briefingPage and rebuilds; in all
            // other cases it starts the page through state 11.
            if (compact && gameMode == 0) {
                briefingPage++;
                needsRebuild = true;
                return;
            }
            if (player == null) {
                playSong(currentSong);
            }
            // Starting play: restore the page-start score, reset the board and difficulty, drop
            // the script and reset the per-page counters.
            restoreState();
            resetBoard();
            pickDifficulty();
            needsRebuild = true;
            activeScript = null;
            if (gameMode == 5) {
                boardY = 8;
                // Mode 5 splits the 16 rows at boardY: rows 0 to 7 for the global layer, 8 to 15
                // for the overlay.
                activeLevel.setRange(0, boardY);
                cpuLevel.setRange(boardY, 16);
            }
            reelSlide = 0;
            leftClears = 0;
            rightClears = 0;
            if (!menuOpen) {
                targetReached = false;
            }
            textX = 0;
            textY = 0;
            if (gameMode == 6) {
                chainActive = false;
            }
            setScreen(11);
            return;
        }
        // The back key returns one page and restarts its script.
        if (isNewPress(262144) && briefingPage > 0) {
            briefingPage--;
            needsRebuild = true;
            return;
        }
    }

    /**
     * Plays the briefing script on the demonstration board. On rebuild it copies the script and
     * resets the board and gauges; each call then advances the first active record by frameTicks
     * and runs the playfield.
     */
    private static void updateBoard() {
        try {
            if (needsRebuild) {
                int script;
                // Script index: three per mode-0 page, 61 for puzzles, otherwise 60 + page.
                if (gameMode == 0) {
                    script = stageCursor * 3 + briefingPage;
                } else if (gameMode == 6) {
                    script = 61;
                    chainActive = false;
                } else {
                    script = 60 + briefingPage;
                }
                // Records are rewritten while they play, so the script is copied and scriptData
                // keeps the original for the next rebuild.
                activeScript = new byte[scriptData[script].length];
                System.arraycopy(scriptData[script], 0, activeScript, 0, activeScript.length);
                // All 160 cells are cleared before the script places anything.
                for (int i = 0; i < 160; i++) {
                    boardCells[i].reset();
                }
                levelBuffer.setRange(0, 16);
                needsRebuild = false;
                sweepEnabled = false;
                beatRunning = false;
                pieceInPlay = false;
                clearTarget = getLevelValue(3);
                // The gauge starts 10 short of the target.
                clearedCells = getLevelValue(3) - 10;
                shownCleared = clearedCells;
                gaugeCatchingUp = false;
                clearedAtPassStart = clearedCells;
                if (gameMode == 5) {
                    boardY = 8;
                }
                resetBeatState();
                sprites[34].resetAnimation();
                for (int i = 0; i < 36; i++) {
                    flyEffects[i] = -1;
                }
                flyHead = 3;
                crusherFlight = 0;
                itemsCollected = 2;
                itemsShown = 1;
                pickDifficulty();
                sprites[29].resetAnimation();
            }
            if (activeScript.length == 0) {
                return;
            }
            // the script is a list of 5-byte records: type/shape, four nibble values, column/row, timer/flags
            int length = activeScript.length;
            int pos = 0;
            while (pos < length) {
                // The high nibble of the first byte is the record type. Type 1 with a positive
                // timer is a waiting record, handled after this if.
                int type = (activeScript[pos] & 0xf0) >> 4;
                if (type != 1 || activeScript[pos + 4] <= 0) {
                    // Type 2 starts the sweep once and ends when its timer runs out. Type 1 with
                    // no time left is finished and is skipped.
                    if (type != 0 && type < 3) {
                        if (type == 2) {
                            if (!beatRunning) {
                                sweepEnabled = true;
                                beginPlay();
                                int shift = (activeScript[pos + 3] & 0xf0) >> 4;
                                setTempo(200, frameTime);
                                // Winds both score clocks back by shift sixteenths of a unit, e.g.
                                // shift 8 with moveTime 160 takes 80 off each.
                                tempoStart -= moveTime * shift / 16L;
                                passStart -= moveTime * shift / 16L;
                                clearedCells = clearedAtPassStart;
                            }
                            // frameTicks is this frame's elapsed tick count; every timer in the
                            // script counts down by it.
                            if ((activeScript[pos + 4] & 0xff) <= frameTicks) {
                                activeScript[pos + 4] = 0;
                                sweepEnabled = false;
                                beatRunning = false;
                                activeScript[pos] = 16;
                                // Each break leaves the record loop, so records act one at a time,
                                // in order.
                                break;
                            }
                            activeScript[pos + 4] -= frameTicks;
                            break;
                        }
                    } else {
                        // Types 0 and 3 and up place a piece: low nibble the shape, bytes 1 and 2
                        // the four cell types, byte 3 the column and row nibbles, and byte 4 a
                        // command nibble and a timer nibble.
                        int shape = activeScript[pos] & 0xf;
                        int column = (activeScript[pos + 3] & 0xf0) >> 4;
                        int row = activeScript[pos + 3] & 0xf;
                        for (int i = 0; i < 4; i++) {
                            levelBuffer.blocks[i].flags = 0;
                            int offset = i / 2 + 1;
                            if (i % 2 == 0) {
                                levelBuffer.blocks[i].setType((activeScript[pos + offset] & 0xf0) >> 4);
                            } else {
                                levelBuffer.blocks[i].setType(activeScript[pos + offset] & 0xf);
                            }
                            if (i == 4) {
                                levelBuffer.blocks[i].reset();
                            }
                        }
                        levelBuffer.setPosition(column, row);
                        if (shape <= 6) {
                            layoutPiece(shape, levelBuffer.blocks, 0);
                        }
                        // Commands 0xE0 and 0xD0 rotate the piece one way or the other.
                        if ((activeScript[pos + 4] & 0xf0) == 224) {
                            levelBuffer.rotate(false);
                        } else if ((activeScript[pos + 4] & 0xf0) == 208) {
                            levelBuffer.rotate(true);
                        } else {
                            // Command 0xC0 marks a locked kind-9 piece. With timer 15 it moves
                            // down one row per frame until row 7, where dropColumn clears the area
                            // below it.
                            if ((activeScript[pos + 4] & 0xf0) == 192) {
                                levelBuffer.blocks[0].flags |= 0x8000;
                                levelBuffer.blocks[0].kind = 9;
                                if ((activeScript[pos + 4] & 0xf) == 15) {
                                    if (levelBuffer.row >= 7) {
                                        dropColumn(levelBuffer.column, levelBuffer.row, false);
                                        activeScript[pos] = 16;
                                        activeScript[pos + 4] = 0;
                                    } else {
                                        levelBuffer.move(0, 1);
                                        activeScript[pos + 3]++;
                                    }
                                } else if ((activeScript[pos + 4] & 0xf) <= frameTicks) {
                                    activeScript[pos] = 16;
                                    activeScript[pos + 4] = 0;
                                } else {
                                    activeScript[pos + 4] -= frameTicks;
                                }
                                levelBuffer.draw(sprites[29], 0);
                                break;
                            }
                            // Command 0xF0 only draws the piece.
                            if ((activeScript[pos + 4] & 0xf0) == 240) {
                                levelBuffer.draw(sprites[29], 0);
                            } else {
                                // Other records wait out their timer nibble while drawing the
                                // piece (with a hint animation for types 3 and up), then place it
                                // unless the command is 0xB0.
                                if ((activeScript[pos + 4] & 0xf) > 0) {
                                    if ((activeScript[pos + 4] & 0xf) <= frameTicks) {
                                        activeScript[pos + 4] &= ~0xf;
                                    } else {
                                        activeScript[pos + 4] -= frameTicks;
                                    }
                                    if (type >= 3) {
                                        // Types 3 and up use hint frames from 23. With swapped
                                        // rotation keys, 26 becomes 28, and shape 7 is turned two
                                        // steps for the drawing so it matches.
                                        int frame = 23 + type - 3;
                                        if (frame == 26 && rotateSwapped) {
                                            if (shape == 7) {
                                                levelBuffer.rotate(false);
                                                levelBuffer.rotate(false);
                                            }
                                            frame = 28;
                                        }
                                        sprites[28].drawAnimation(frame, 1, 8 + column * 14, 111 + row * 14, true);
                                    }
                                    levelBuffer.draw(sprites[29], 0);
                                    if (type >= 3 && shape == 7 && rotateSwapped) {
                                        levelBuffer.rotate(false);
                                        levelBuffer.rotate(false);
                                    }
                                    break;
                                }
                                if ((activeScript[pos + 4] & 0xf0) != 176) {
                                    levelBuffer.place();
                                    blocksFalling = true;
                                }
                                // Writing 16 turns the record into a finished type-1 record with
                                // timer 0.
                                activeScript[pos] = 16;
                                activeScript[pos + 4] = 0;
                            }
                        }
                    }
                    pos += 5;
                    continue;
                }
                // a waiting record: count its timer down
                if (stageCursor == 0 && briefingPage == 2) {
                    // On page 2 of the first stage, the timer waits while the trailing gauge
                    // catches up.
                    if (!gaugeCatchingUp && shownCleared >= clearedCells) {
                        activeScript[pos + 4] -= frameTicks;
                    }
                } else {
                    activeScript[pos + 4] -= frameTicks;
                }
                // frameTicks can exceed the time left, so the timer is clamped rather than left
                // negative.
                if (activeScript[pos + 4] < 0) {
                    activeScript[pos + 4] = 0;
                }
                // When the last record has run out, the next call restarts the script from a fresh
                // copy.
                if (pos == length - 5 && activeScript[pos + 4] == 0) {
                    needsRebuild = true;
                }
                break;
            }
            // In mode 6, once record 9 has become a finished record (as clearColumn makes it after
            // a chain), the playfield stops updating.
            if (gameMode != 6 || (activeScript[45] & 0xf0) >> 4 != 1) {
                updatePlayfield();
            }
            paintPlayfield(graphics);
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Top and bottom bars that slide in. Offsets of 20 or more, or -20 or less, leave them fully
     * in place; nearer 0 they are pushed off by up to 66 pixels, so offset 10 slides them by (20 -
     * 10) * 66 / 20 = 33. Mode 1 adds a clip, and mode 2 adds the target count and the status row.
     */
    private static void drawBanners(int offset, int mode) {
        int slide = 0;
        if (offset < 0) {
            if (offset > -20) {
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

    /**
     * Runs once per frame while a menu is shown. menuCount sequences each choice: 0 waits for
     * input, and 1 or -2 marks a started animation that drawMenu raises by one. 2 then applies the
     * selection, -1 applies a back move, and 3 becomes 4 to toggle rotateSwapped.
     */
    private static void updateState() {
        if (menuCount == 0) {
            if (isNewPress(196640)) {
                menuCount = 1;
                menuAnimStep = 0;
                int cursor = counters[nextScreen];
                switch (nextScreen) {
                    case 0:
                        if (cursor == 0) {
                            bestPage = 2;
                            byte savedWorld = readByte(12);
                            savedStage = readByte(16 + savedWorld);
                            if (savedWorld == 0 && savedStage == 0 && readByte(19) == 0) {
                                bestPage = 1;
                            }
                            resumeStage = false;
                            break;
                        }
                        if (cursor == 1) {
                            selectPhase = 0;
                            bestPage = 1;
                            resumeStage = false;
                            break;
                        }
                        if (cursor == 3) {
                            bestPage = 1;
                            break;
                        }
                        if (cursor == 4) {
                            bestPage = 1;
                            break;
                        }
                        if (cursor == 2) {
                            bestPage = 2;
                            break;
                        }
                        if (cursor == 5) {
                            bestPage = 2;
                            break;
                        }
                        if (cursor == 6) {
                            bestPage = 2;
                            break;
                        }
                        if (cursor == 7) {
                            bestPage = 2;
                        }
                        break;
                    case 1:
                        bestPage = 2;
                        break;
                    case 2:
                        if (cursor == 0) {
                            bestPage = 1;
                            break;
                        }
                        if (cursor == 2) {
                            bestPage = 2;
                            break;
                        }
                        if (cursor == 1) {
                            bestPage = 2;
                            break;
                        }
                        if (cursor == 3) {
                            bestPage = 2;
                            break;
                        }
                        if (cursor == 4) {
                            bestPage = 1;
                            break;
                        }
                        if (cursor == 5) {
                            bestPage = 1;
                            break;
                        }
                        if (cursor == 6) {
                            bestPage = 2;
                        }
                        break;
                    case 3:
                        if (cursor == 0) {
                            bestPage = 2;
                            break;
                        }
                        if (cursor == 1) {
                            bestPage = 3;
                            break;
                        }
                        if (cursor == 2) {
                            bestPage = 3;
                            break;
                        }
                        if (cursor == 3) {
                            bestPage = 1;
                            break;
                        }
                        if (cursor == 4) {
                            bestPage = 3;
                            stepBackward = false;
                            break;
                        }
                        if (cursor == 5) {
                            bestPage = 3;
                        }
                        break;
                    case 4:
                        bestPage = 2;
                        break;
                    case 5:
                        bestPage = 2;
                        break;
                    case 6:
                        bestPage = 2;
                        break;
                    case 7:
                        if (cursor == 0) {
                            bestPage = 2;
                            menuCount = 1;
                            counters[nextScreen] = 0;
                            break;
                        }
                        if (cursor == 1) {
                            bestPage = 3;
                            stepBackward = false;
                            break;
                        }
                        if (cursor == 2) {
                            bestPage = 1;
                            break;
                        }
                        bestPage = 3;
                        break;
                    case 8:
                        bestPage = 3;
                        break;
                    case 9:
                        if (cursor == 0) {
                            bestPage = 2;
                            break;
                        }
                        bestPage = 2;
                        break;
                    case 10:
                        // No animation here: menuCount goes straight to 2, so the choice is
                        // applied later in this same call.
                        bestPage = 0;
                        menuCount = 2;
                        break;
                }
            } else if (isNewPress(262144)) {
                if (nextScreen == 3) {
                    bestPage = 2;
                    menuCount = 1;
                    counters[nextScreen] = 0;
                } else if (nextScreen == 10) {
                    setScreen(23);
                } else if (nextScreen != 0) {
                    if (nextScreen == 7) {
                        counters[nextScreen] = 0;
                    }
                    // Back starts the fold with menuCount -2. drawMenu raises it to -1 at the
                    // midpoint, where the menuCount == -1 branch picks the parent menu.
                    menuCount = -2;
                    menuAnimStep = 0;
                    bestPage = 1;
                }
            } else if (!isNewPress(4242) && !isNewPress(8776)) {
                moveCursor(getItemCount());
            } else {
                // Left and right only act on value rows, which run the short flash and then the
                // second phase. stepBackward makes a cyclic value step backwards. Item 0 of menu 8
                // uses menuCount 3, which becomes 4 after the flash and toggles rotateSwapped without
                // leaving the menu.
                int cursor = counters[nextScreen];
                if (nextScreen == 8 && cursor == 0) {
                    menuCount = 3;
                    menuAnimStep = 0;
                    bestPage = 3;
                } else if (nextScreen == 7 && cursor == 1 || nextScreen == 3 && cursor == 4 || nextScreen == 7 && cursor == 4 || nextScreen == 7 && cursor == 5) {
                    menuCount = 1;
                    menuAnimStep = 0;
                    bestPage = 3;
                    stepBackward = isNewPress(4242);
                }
            }
        }
        drawMenu();
        // Second phase. menuCount reaches 2 only after drawMenu has finished the flash (modes 2
        // and 3) or reached the midpoint of the fold (mode 1). The chosen item therefore takes
        // effect after its animation rather than on the key press.
        if (menuCount == 2) {
            menuCount = 0;
            int cursor = counters[nextScreen];
            if (nextScreen == 0 && cursor == 0) {
                skipStringPair = true;
                nextScreen = 1;
                cursor = readByte(12);
                savedStage = readByte(16 + cursor);
                // selectPhase 1 marks that menu 1 or 2 was reached from the continue item. Back
                // from there, and case 2 item 1, then return to the main menu rather than to menu
                // 2.
                selectPhase = savedStage < 12 ? 2 : 1;
                if (cursor == 0 && savedStage == 0 && readByte(19) == 0) {
                    selectPhase = 1;
                    nextScreen = 2;
                    cursor = 0;
                    skipStringPair = false;
                }
                if (readByte(18) == 12) {
                    selectPhase = 1;
                    nextScreen = 2;
                    cursor = 1;
                }
                counters[2] = 0;
            }
            switch (nextScreen) {
                case 0:
                    if (cursor == 1) {
                        nextScreen = 2;
                        unlockedLevel = readByte(123);
                        // Stored values below 1 are raised to 1, so menu 6, whose item count is
                        // unlockedLevel, always lists at least one item.
                        if (unlockedLevel < 1) {
                            unlockedLevel = 1;
                        }
                        endingShown = unlockedLevel >= 4;
                        break;
                    }
                    if (cursor == 3) {
                        nextScreen = 7;
                        break;
                    }
                    if (cursor == 4) {
                        nextScreen = 9;
                        break;
                    }
                    if (cursor == 2) {
                        setScreen(23);
                        ghostEnabled = true;
                        writeByte(7, 1);
                        break;
                    }
                    if (cursor == 5) {
                        demoMode = false;
                        setScreen(12);
                        break;
                    }
                    if (cursor == 6) {
                        optionsMode = 104;
                        setScreen(16);
                        break;
                    }
                    if (cursor == 7) {
                        // While confirmPrompt returns true, menuCount stays at 2 and the method
                        // returns before the footer is drawn, so this branch runs again next
                        // frame. The action runs only on the call where it returns false and
                        // confirmed is set.
                        if (confirmPrompt(110)) {
                            menuCount = 2;
                            return;
                        }
                        if (confirmed) {
                            setScreen(6);
                        }
                        return;
                    }
                    break;
                case 1:
                    saveSlot = cursor;
                    writeByte(12, saveSlot);
                    if (saveSlot == 0) {
                        bonusTable = mapItemData;
                    } else if (saveSlot == 2) {
                        bonusTable = mapScoreData;
                    } else {
                        bonusTable = mapTypeData;
                    }
                    loadScoreValues(saveSlot);
                    gameMode = 0;
                    resetStage();
                    stageIndex = 0;
                    // A savedStage of 12 takes the stage from the per-world byte at 13 + world
                    // (13, 14 or 15). Any other savedStage is used as it is.
                    if (savedStage == 12) {
                        selectedStage = readByte(13 + saveSlot);
                    } else {
                        selectedStage = savedStage;
                    }
                    // With savedSkin at 2 or more, the world starts through screen 20 with
                    // menuOpen set, instead of screen 24.
                    if (savedSkin >= 2) {
                        menuOpen = true;
                        setScreen(20);
                        break;
                    }
                    setScreen(24);
                    break;
                case 2:
                    if (cursor == 0) {
                        nextScreen = 1;
                    } else if (cursor == 2) {
                        gameMode = 5;
                        selectedStage = -1;
                        bonusTable = mapBlockData;
                        setScreen(3);
                    } else if (cursor == 1) {
                        if (selectPhase == 1) {
                            nextScreen = 0;
                        }
                        listFirst = unlockedLevel;
                        gameMode = 1;
                        skinIndex = readInt(161);
                        setScreen(3);
                    } else if (cursor == 3) {
                        setScreen(25);
                        stageIndex = 0;
                    } else if (cursor == 4) {
                        nextScreen = 4;
                    } else if (cursor == 5) {
                        nextScreen = 5;
                        puzzlesCleared = readByte(124);
                        sweepActive = false;
                    } else if (cursor == 6) {
                        gameMode = 2;
                        skinIndex = readInt(79);
                        setScreen(3);
                    }
                    loadScoreValues(1);
                    break;
                case 3:
                    boolean changed = false;
                    if (cursor == 0) {
                        setScreen(lastState);
                        resumeClock();
                        nextScreen = returnMenu;
                        changed = true;
                    } else if (cursor == 1) {
                        if (confirmPrompt(111)) {
                            menuCount = 2;
                            return;
                        }
                        if (confirmed) {
                            if (gameMode == 0) {
                                --clearedIndex;
                                --stageCursor;
                                restoreState();
                                advanceTurn();
                                pendingAction = 1;
                                setScreen(11);
                            } else if (gameMode == 1 || gameMode == 2) {
                                enterMode(false, null);
                                unloadImages();
                                setScreen(3);
                            } else {
                                resetStage();
                                resetDrop();
                                chainActive = false;
                                initGame();
                                setScreen(11);
                            }
                            chainActive = false;
                            nextScreen = returnMenu;
                        }
                        return;
                    } else if (cursor == 2) {
                        if (confirmPrompt(112)) {
                            menuCount = 2;
                            return;
                        }
                        if (confirmed) {
                            try {
                                closePlayer();
                            } catch (Exception ex) {
                                ErrorLog.log(ex);
                            }
                            enterMode(false, null);
                            nextScreen = 0;
                            chainActive = false;
                            if (gameMode != 1) {
                                setScreen(17);
                            }
                            chainActive = false;
                        }
                        return;
                    } else if (cursor == 3) {
                        nextScreen = 8;
                    } else if (cursor == 4) {
                        if (stepBackward) {
                            soundOption = (soundOption - 1 + 4) % 4;
                        } else {
                            soundOption = (soundOption + 1) % 4;
                        }
                        writeByte(8, soundOption);
                        saveRecordStore(true);
                    } else if (cursor == 5) {
                        if (confirmPrompt(110)) {
                            menuCount = 2;
                            return;
                        }
                        if (confirmed) {
                            enterMode(false, null);
                            setScreen(6);
                            nextScreen = returnMenu;
                        }
                        return;
                    }
                    if (changed) {
                        // On screen 4 a facing changed in the pause menu is applied on resume. If
                        // activeSoundOption was 0 the new value is only recorded; otherwise
                        // resumeMusic and applyVolume run. An unchanged facing runs only
                        // resumeMusic.
                        if (state == 4) {
                            if (activeSoundOption != soundOption) {
                                if (activeSoundOption == 0) {
                                    inGame = false;
                                    activeSoundOption = soundOption;
                                } else {
                                    resumeMusic();
                                    applyVolume();
                                }
                            } else {
                                resumeMusic();
                            }
                        }
                        // activeSoundOption takes the current facing, so a later resume reacts only to
                        // a change made after this point.
                        activeSoundOption = soundOption;
                    }
                    break;
                case 4:
                    menuCursor = cursor;
                    // Slots lie 4 apart, so menuCursor 2 reads offset 115.
                    timeAttackBest = readInt(107 + menuCursor * 4);
                    currentLevel = 7;
                    gameMode = 4;
                    setScreen(3);
                    break;
                case 5:
                    menuCursor = cursor;
                    currentLevel = 6;
                    gameMode = 6;
                    setScreen(3);
                    break;
                case 6:
                    currentLevel = cursor;
                    // Slots lie 4 apart, so currentLevel 3 reads offset 95.
                    skinIndex = readInt(83 + currentLevel * 4);
                    gameMode = 3;
                    setScreen(3);
                    break;
                case 7:
                    if (cursor == 0) {
                        nextScreen = 8;
                        break;
                    }
                    if (cursor == 1) {
                        if (stepBackward) {
                            soundOption = (soundOption - 1 + 4) % 4;
                        } else {
                            soundOption = (soundOption + 1) % 4;
                        }
                        writeByte(8, soundOption);
                        saveRecordStore(true);
                        // startMusic runs only while activeSoundOption is 0. applyVolume follows on
                        // every step.
                        if (activeSoundOption == 0) {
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
                            menuCount = 2;
                            return;
                        }
                        if (confirmed) {
                            resetGame();
                        }
                        return;
                    }
                    if (cursor == 4) {
                        soundOn = !soundOn;
                        writeByte(329, soundOn ? 1 : 0);
                        saveRecordStore(true);
                        break;
                    }
                    if (cursor == 5) {
                        if (savedSkin >= 2) {
                            savedSkin = 0;
                        } else {
                            savedSkin = 2;
                        }
                        writeByte(11, savedSkin);
                        saveRecordStore(true);
                    }
                    break;
                case 8:
                    writeByte(6, rotateSwapped ? 1 : 0);
                    nextScreen = clockPaused ? 3 : 7;
                    break;
                case 9:
                    if (cursor == 0) {
                        optionsMode = 101;
                        setScreen(16);
                        break;
                    }
                    optionsMode = 102;
                    setScreen(16);
                    break;
                case 10:
                    if (cursor == 0) {
                        setScreen(23);
                        break;
                    }
                    if (cursor == 1) {
                        titleImg = null;
                        nextScreen = 0;
                    }
                    break;
            }
        } else if (menuCount == 4) {
            rotateSwapped = !rotateSwapped;
            menuCount = 0;
        } else if (menuCount == -1) {
            menuCount = 0;
            // Menus entered from menu 2 return to it. The exception is the world list reached
            // through the continue item (selectPhase 1), which returns to the main menu.
            if (nextScreen == 6 || nextScreen == 1 || nextScreen == 4 || nextScreen == 5) {
                if (selectPhase == 1 && nextScreen == 1) {
                    nextScreen = 0;
                } else {
                    nextScreen = 2;
                }
            } else if (nextScreen == 8) {
                // Back from menu 8 reloads rotateSwapped from byte 6, discarding a toggle that was not
                // confirmed. Confirming writes it there in case 8 above.
                rotateSwapped = readByte(6) > 0;
                nextScreen = clockPaused ? 3 : 7;
            } else if (clockPaused) {
                nextScreen = 3;
            } else {
                nextScreen = 0;
            }
        }
        if (nextScreen == 3) {
            sprites[33].setPalette(0);
            drawStringPair(12, 11, 296);
            return;
        }
        if (nextScreen == 10) {
            graphics.setColor(0);
            graphics.fillRect(0, 290, 240, 30);
            sprites[33].setPalette(0);
            drawStringPair(12, 11, 298);
            return;
        }
        if (nextScreen == 8) {
            if (clockPaused) {
                sprites[33].setPalette(0);
                drawStringPair(4, 5, 296);
                return;
            }
            sprites[33].setPalette(1);
            drawStringPair(4, 5, 292);
            return;
        }
        if (state != 5 && state != 4 && state != 9 && state != 11) {
            if (state != 3) {
                sprites[31].drawAnimation(0 + saveState * 2, frameTicks, 120, 288, true);
            }
            sprites[33].setPalette(0);
            drawWrappedText(playerName, 0, 308, 0);
            if (state != 3) {
                sprites[33].setPalette(1);
                drawStringPair(nextScreen == 0 ? -1 : 12, 11, 292);
            }
        }
    }

    private static int getItemCount() {
        if (nextScreen == 6) {
            return unlockedLevel;
        }
        if (nextScreen == 5) {
            // The level list shows one entry beyond puzzlesCleared, capped at 9 entries.
            if (puzzlesCleared == 9) {
                return puzzlesCleared;
            }
            return puzzlesCleared + 1;
        }
        if (nextScreen == 1) {
            // The third world is listed only once the byte at 17 (read as savedStage for world 1
            // at 16 + world) is 12.
            if (readByte(17) == 12) {
                return 3;
            }
            return 2;
        }
        if (nextScreen == 2) {
            // Item 6 of menu 2 is hidden until unlockedLevel reaches 4. menuTable[2] is 7, so 6 items
            // show before that.
            return menuTable[nextScreen] - (unlockedLevel >= 4 ? 0 : 1);
        }
        return menuTable[nextScreen];
    }

    private static void moveCursor(int count) {
        if (count <= 0) {
            return;
        }
        if (isNewPress(16388)) {
            counters[nextScreen] += count - 1;
        } else {
            if (!isNewPress(33024)) {
                return;
            }
            ++counters[nextScreen];
        }
        counters[nextScreen] %= count;
    }

    /**
     * Each index owns five consecutive shorts, so index 1 reads scoreValues[5] to
     * scoreValues[9].
     */
    private static void loadScoreValues(int index) {
        menuX = scoreValues[index * 5 + 0];
        itemBonus = scoreValues[index * 5 + 1];
        menuWidth = scoreValues[index * 5 + 2];
        allClearBonus = scoreValues[index * 5 + 3];
        bonusUnit = scoreValues[index * 5 + 4];
    }

    private static void drawMenu() {
        updateFrameTime(clockPaused);
        if (nextScreen != 3 && nextScreen != 10) {
            if (sprites[30].frameImages[1] != null) {
                sprites[30].drawFrame(16, 0, 120, 160, false);
            } else {
                graphics.setColor(9474192);
                graphics.fillRect(6, 50, 228, 222);
                graphics.setColor(0);
                graphics.drawRect(6, 50, 228, 222);
            }
        } else {
            // Popup panel grows over five frames before its content is drawn.
            if (stateFrame > 5) {
                stateFrame = 5;
            }
            int panelH = (nextScreen == 3 ? 110 : 53) * stateFrame / 5;
            int panelW = (nextScreen == 3 ? 100 : 120) * stateFrame / 5;
            int panelX = 120 - panelW;
            int panelY = (nextScreen == 3 ? 160 : 130) - panelH;
            int boxW = panelW * 2;
            int boxH = panelH * 2;
            graphics.setColor(9474192);
            graphics.fillRect(panelX, panelY, boxW, boxH);
            graphics.setColor(0);
            graphics.drawRect(panelX, panelY, boxW, boxH);
            if (nextScreen == 10) {
                graphics.setColor(0);
                graphics.fillRect(0, 250, 240, 70);
            }
            if (stateFrame < 5) {
                return;
            }
        }
        if (bestPage == 1) {
            sprites[30].drawFrame(1, menuAnimStep, 37, 66, false);
        } else if (nextScreen != 10) {
            sprites[30].drawFrame(0, 0, 37, 66, false);
        }
        int mode = bestPage;
        int firstRow = 0;
        int rowEnd = getItemCount();
        int visibleRow = 0;
        // Long menus show a scrolling window of five rows around the cursor.
        if (rowEnd > 6) {
            firstRow = counters[nextScreen] - 2;
            int cycle = sprites[30].getFrameCount(8);
            if (firstRow > rowEnd - 5) {
                firstRow = rowEnd - 5;
            }
            if (firstRow <= 0) {
                firstRow = 0;
            } else {
                sprites[30].drawFrame(8, stateFrame % cycle, 120, 84, false);
            }
            if (rowEnd > firstRow + 5) {
                rowEnd = firstRow + 5;
                sprites[30].drawFrame(9, stateFrame % cycle, 120, 232, false);
            }
        }
        sprites[33].setPalette(0);
        for (int row = firstRow; row < rowEnd; ++row) {
            visibleRow = row - firstRow;
            if (mode == 1) {
                sprites[30].drawFrame(3, menuAnimStep, 37, 105 + 28 * visibleRow, false);
            } else {
                sprites[30].drawFrame(2, 0, 37, 105 + 28 * visibleRow, false);
            }
            if (mode != 1 && counters[nextScreen] == row) {
                graphics.setColor(16739840);
                if (mode == 2 || mode == 3) {
                    // menuAnimStep counts only while the cursor row is drawn, which the scrolling
                    // window always includes.
                    if (menuAnimStep++ % 2 == 0) {
                        graphics.setColor(16756864);
                    }
                    // Mode 3 ends after two flash frames and mode 2 after four. Ending clears
                    // bestPage and advances menuCount, which releases the second phase in
                    // updateState.
                    if (mode == 3 && menuAnimStep >= 2 || menuAnimStep >= 4) {
                        menuAnimStep = 0;
                        bestPage = 0;
                        ++menuCount;
                    }
                }
                graphics.fillRect(46, 108 + 28 * visibleRow, 147, 12);
                if (mode != 2) {
                    sprites[30].drawAnimation(4, 1, 37, 105 + 28 * visibleRow, true);
                }
                if (!clockPaused && nextScreen != 10) {
                    sprites[30].drawFrame(7, 0, 37, 105 + 28 * visibleRow, false);
                }
            }
            // Main menu item 2 gets its own background when not under the cursor. It also shows an
            // overlay until choosing it sets ghostEnabled, which is stored in byte 7.
            if (nextScreen != 0 || row != 2 || mode == 1) {
                continue;
            }
            if (counters[nextScreen] != row) {
                graphics.setColor(24523);
                graphics.fillRect(46, 108 + 28 * visibleRow, 147, 12);
            }
            if (!ghostEnabled) {
                sprites[30].drawAnimation(48, 1, 200, 105 + 28 * visibleRow - 3, true);
            }
        }
        int barHeight = 112 + 28 * visibleRow - 86;
        if (mode == 1) {
            int cycle = sprites[30].getFrameCount(3);
            // The fold advances menuCount at half the cycle, where updateState switches the menu,
            // and ends at the full cycle.
            if (++menuAnimStep == cycle / 2) {
                ++menuCount;
            } else if (menuAnimStep == cycle) {
                bestPage = 0;
                menuAnimStep = 0;
            }
            // The side bar shrinks toward the midpoint and grows back. With a cycle of 8, menuAnimStep
            // 1 divides by 2, 4 by 5 and 6 by 3.
            if (menuAnimStep <= cycle / 2) {
                barHeight /= menuAnimStep + 1;
            } else {
                barHeight /= cycle - menuAnimStep + 1;
            }
        } else {
            sprites[33].setPalette(0);
            drawWrappedText(strings[menuTable[nextScreen + 11 + 11]], nextScreen == 8 ? 0 : 63, 72, 0);
            int labelBase = menuTable[nextScreen + 11];
            sprites[33].setPalette(1);
            for (int item = firstRow; item < rowEnd; ++item) {
                int itemRow = item - firstRow;
                String label;
                if (nextScreen == 6) {
                    label = strings[item + labelBase];
                } else {
                    label = strings[item + labelBase];
                }
                if (counters[nextScreen] == item || nextScreen == 0 && item == 2) {
                    sprites[33].setPalette(0);
                } else {
                    sprites[33].setPalette(1);
                }
                drawWrappedText(label, 49, 110 + 28 * itemRow, 0);
                if (nextScreen == 2 && item == 0) {
                    int percent = (clearedCount(0) + clearedCount(1) + clearedCount(2)) * 100 / 72;
                    int digits = percent >= 100 ? 3 : 2;
                    int digitsX = 196 + digits * 8 + 10;
                    drawDigits(percent, digitsX - 4, 110 + 28 * itemRow - 1, digits, 7);
                    sprites[17].drawFrame(40, 0, digitsX + 8, 110 + 28 * itemRow - 1, false);
                } else if (nextScreen == 1) {
                    int percent = 0;
                    switch (item) {
                        case 0:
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
                if (nextScreen == 3 && item == 4 || nextScreen == 7 && item == 1) {
                    drawWrappedText(strings[85 + soundOption], 0, 110 + 28 * itemRow, 32);
                    if (counters[nextScreen] == item) {
                        sprites[30].drawFrame(15, 0, 152, 110 + 28 * itemRow, true);
                    }
                }
                if (nextScreen == 7 && item == 5) {
                    drawWrappedText(strings[savedSkin >= 2 ? 9 : 8], 0, 110 + 28 * itemRow, 32);
                    if (counters[nextScreen] == item) {
                        sprites[30].drawFrame(15, 0, 152, 110 + 28 * itemRow, true);
                    }
                }
                if (nextScreen == 7 && item == 4) {
                    drawWrappedText(strings[soundOn ? 9 : 8], 0, 110 + 28 * itemRow, 32);
                    if (counters[nextScreen] == item) {
                        sprites[30].drawFrame(15, 0, 152, 110 + 28 * itemRow, true);
                    }
                }
                if (nextScreen == 8) {
                    int code = 65;
                    if (rotateSwapped) {
                        code = 66;
                    }
                    drawWrappedText("" + (char) code, 0, 110 + 28 * itemRow, 32);
                    sprites[30].drawFrame(15, 0, 152, 110 + 28 * itemRow, true);
                    sprites[33].setPalette(1);
                    drawStringById(rotateSwapped ? 106 : 105, 0, 130, 0);
                }
            }
        }
        graphics.setColor(4934475);
        if (firstRow != rowEnd && nextScreen != 10) {
            graphics.fillRect(37, 86, 2, barHeight + 1);
        }
    }

    /**
     * stageIndex and clearedIndex pick frames of sprite 34 directly, offset by one, so each must
     * stay one below that sprite's frame count. Frame 9 is drawn first, under them.
     */
    private static void drawStatusRow(int y) {
        sprites[34].drawFrame(9, 0, 120, y, false);
        sprites[34].drawFrame(1 + stageIndex, 0, 120, y, false);
        sprites[34].drawFrame(1 + clearedIndex, 0, 172, y, false);
    }


    private static void drawRecords() {
        sprites[30].drawFrame(16, 0, 120, 160, false);
        sprites[30].drawFrame(14, 0, 37, 66, false);
        int titleId;
        if (lineCount == 0) {
            titleId = 135;
        } else if (lineCount == 1) {
            titleId = 136;
        } else {
            titleId = 47;
        }

        // 绘制标题文本
        sprites[33].setPalette(0);
        drawStringById(titleId, 0, 72, 6);

        if (lineCount != 1) {
            if (lineCount == 0) {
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
                        sprites[33].setPalette(1); // 使用较小字体
                        drawWrappedText(Integer.toString(i), 0, 110 + i * 15, -79);
                        int bestTime = readInt(225 + (i - 1) * 4);
                        if (bestTime > 0) {
                            // 绘制分数
                            totalTime += bestTime;
                            drawWrappedText(Integer.toString(bestTime), -105, 110 + i * 15, 0);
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
                        sprites[33].setPalette(1);
                        graphics.fillRect(16, 121 + (i - 1) * 15, 207, 15);
                        // The row label comes from tileAnimData, the same per-slot values mode 4
                        // uses as the duration of its timed animation.
                        drawWrappedText(Integer.toString(tileAnimData[0 + i - 1]), 0, 110 + i * 15, -79);
                        // 检查是否有分数，显示逻辑同上
                        int bestScore = readInt(107 + (i - 1) * 4);
                        if (bestScore > 0) {
                            drawWrappedText(Integer.toString(bestScore), -118, 110 + i * 15, 0);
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
                } else if (i == bestStage && (stateFrame % 5 == 0 || stateFrame % 5 == 4)) {
                    // 新纪录闪烁效果，跳过绘制
                } else {
                    // This branch is skipped for the row at bestStage when stateFrame % 5 is
                    // 0 or 4, so a new record blinks off two frames in five.
                    sprites[33].setPalette(1);
                    drawWrappedText(Integer.toString(i), 0, 110 + i * 15, -79);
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

        if (demoMode) {
            if (isNewPress(196640)) {
                setScreen(2);
                bestStage = -1;
            }
            drawStringPair(-1, 13, 292);
        } else {
            sprites[30].drawAnimation(5, 1, 120, 160, true);
            // 处理切换逻辑
            if (isNewPress(8776)) { // 右键
                lineCount = (lineCount + 1) % 3;
            } else if (isNewPress(4242)) { // 左键
                lineCount = (lineCount + 3 - 1) % 3;
            } else if (isNewPress(262144)) {
                setScreen(2);
                bestStage = -1;
            }
            drawStringPair(12, -1, 292);
        }

    }

    private static void drawNameEntry() {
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
        // charIndex is the write position; at 6 it is shown on the last box, so the cursor never
        // leaves the six boxes.
        sprites[30].drawAnimation(11, 1, 53 + (charIndex - (charIndex < 6 ? 0 : 1)) * 28, 96, true);
        sprites[33].setPalette(0);
        drawStringById(96, 0, 72, 0);
        sprites[33].setPalette(1);
        sprites[33].drawFrame(101, 0, 120, 160, true);

        for (int ci = 0; ci < 6; ci++) {
            drawWrappedText(new StringBuffer().append("").append(nameBuffer.charAt(ci)).toString(), 0, 110, 53 + ci * 28 - 120);
        }

        // 绘制字符选择光标
        sprites[30].drawFrame(12, 0, 48 + slotCursor % 9 * 16, 155 + slotCursor / 9 * 17, true);
        drawStringPair(nameConfirmed ? -1 : 12, 13, 292);

        // 处理按键响应
        if (isNewPress(33024)) { // 下移
            slotCursor = (slotCursor + 9) % 45;
            if ((slotCursor > 38 && slotCursor < 44) || slotCursor == 26) {
                slotCursor = (slotCursor + 9) % 45; // 跳过非字符区域
            }
        } else if (isNewPress(16388)) { // 上移
            slotCursor = (slotCursor - 9 + 45) % 45;
            if ((slotCursor > 38 && slotCursor < 44) || slotCursor == 26) {
                slotCursor = (slotCursor - 9 + 45) % 45; // 跳过非字符区域
            }
        } else if (isNewPress(4242)) { // 左移
            slotCursor = (slotCursor - 1 + 45) % 45;
            if (slotCursor > 38 && slotCursor < 44) {
                slotCursor = 38; // 跳过空白格
            } else if (slotCursor == 26) {
                slotCursor = 25;
            }
        } else if (isNewPress(8776)) { // 右移
            slotCursor = (slotCursor + 1) % 45;
            if (slotCursor > 38 && slotCursor < 44) {
                slotCursor = 44; // 跳到删除键
            } else if (slotCursor == 26) {
                slotCursor = 27;
            }
        } else if (isNewPress(131072)) { // 确认名字
            confirmName();
        } else if (isNewPress(262144) && !nameConfirmed) { // 返回
            nameBuffer = new StringBuffer(readString(0)); // 重置缓冲区
            setScreen(2);
        } else if (isNewPress(196640)) { // 添加字符
            if (slotCursor == 44) { // 删除字符 (退格)
                if (charIndex > 0) {
                    nameBuffer.setCharAt(--charIndex, ' ');
                }
            } else {
                if (charIndex >= 6) {
                    charIndex = 5;
                }
                // 添加大写字母 (0-25)
                if (slotCursor <= 25) {
                    nameBuffer.setCharAt(charIndex, (char) ('A' + slotCursor));
                    // 添加数字 (27-36)
                } else if (slotCursor <= 36) {
                    nameBuffer.setCharAt(charIndex, (char) ('0' + (slotCursor - 27)));
                    // 添加下划线 (37)
                } else if (slotCursor == 37) {
                    nameBuffer.setCharAt(charIndex, '_');
                    // 添加点号 (38)
                } else if (slotCursor == 38) {
                    nameBuffer.setCharAt(charIndex, '.');
                }
                charIndex++; // 移动到下一个位置
            }
        }


    }

    private static void resetNameEntry() {
        if (nameBuffer.length() < 6) {
            nameBuffer.setLength(6);
        }
        charIndex = playerName.length();
        slotCursor = 0;
    }

    private static void confirmName() {
        if (nameBuffer.toString().trim().compareTo("") == 0) {
            nameBuffer.setLength(0);
            nameBuffer.append(strings[99]); // 默认名
        }
        writeString(0, nameBuffer.toString().trim()); // 保存名字 (去除多余空格)
        playerName = readString(0);
        slotCursor = (saveState < 9) ? saveState : 0; // 光标指向上次保存的头像
        setScreen(14);
    }

    private static void drawSlotMenu() {
        updateFrameTime(clockPaused);
        graphics.setClip(0, 0, 240, 320);
        sprites[30].drawFrame(16, 0, 120, 160, false); // 绘制背景
        sprites[30].drawFrame(14, 0, 37, 66, false); // 绘制提示框
        // 绘制标题 "选择头像"
        sprites[33].setPalette(0);
        drawStringById(98, 0, 72, 0);

        // 绘制玩家名字
        drawWrappedText(playerName, 0, 308, 0);
        // 绘制头像选择框 (3x3 网格)
        graphics.setColor(0xb5b6ad);
        graphics.fillRect(58, 114, 116, 114);

        // Slot n sits at column n % 3 and row n / 3 in 38-pixel cells; slots below unlockedAvatars are
        // unlocked and use frame 1 + n * 2, locked ones frame 18.
        for (int slot = 0; slot < 9; slot++) { // 遍历9个头像格子
            graphics.setColor(slot == slotCursor ? 0xffffff : 0xb5b6ad);
            graphics.fillRect(58 + slot % 3 * 38, 114 + slot / 3 * 38, 38, 38);

            if (slot == slotCursor) { // 选中的头像有动画
                sprites[31].drawAnimation(0 + slotCursor * 2, frameTicks, 77 + slot % 3 * 38, 135 + slot / 3 * 38, true);
            } else { // 未选中的头像
                sprites[31].drawFrame(slot < unlockedAvatars ? 1 + slot * 2 : 18, 0, 77 + slot % 3 * 38, 135 + slot / 3 * 38, true);
            }
        }

        // 绘制网格线
        graphics.setColor(0x4a4952);
        for (int slot = 0; slot < 4; slot++) {
            graphics.fillRect(58, 114 + slot * 38, 116, 2); // 横线
            graphics.fillRect(58 + slot * 38, 114, 2, 114); // 竖线
        }

        // 绘制头像选择光标
        sprites[30].drawFrame(13, 0, 58 + slotCursor % 3 * 38, 114 + slotCursor / 3 * 38, true);

        sprites[33].setPalette(1);
        drawStringPair(12, 11, 292);

        // 处理按键响应
        if (isNewPress(62430)) {
            int dir = 1; // 移动方向 (1为增加, -1为减少)
            int step = 1;  // 移动的网格步数

            // 根据按键确定移动方式
            if (isNewPress(49412)) {
                step = 3; // 上下移动一整行
            }
            if (isNewPress(20630)) {
                dir = -1;
            }

            // 更新光标位置，并确保在有效范围内 (0到8)
            do {
                // Adding 9 keeps the sum non-negative before % 9. The loop repeats until an
                // unlocked slot, e.g. with unlockedAvatars = 4, right from 3 passes 4 to 8 and wraps to
                // 0. A stride of 1 or 3 cycles back to the start, so it ends as long as the start
                // slot is unlocked.
                slotCursor += dir * step + 9; // +9 是为了处理负数取模
                slotCursor %= 9;
            } while (slotCursor >= unlockedAvatars); // 确保选中的头像是可选的 (已解锁的)
        } else if (isNewPress(196640)) { // 确认选择
            saveState = slotCursor;
            writeByte(9, saveState); // 保存选中的头像索引
            setScreen(2);
            nameConfirmed = false;
            saveRecordStore(true);
        } else if (isNewPress(262144)) { // 返回
            resetNameEntry();
            setScreen(13);
        }
    }

    private static int getStageLength(int index) {
        // Layers per row are the sprite's frame total divided by levelTable[levelTableOffset + 2],
        // e.g. 24 frames / 4 = 6; a zero divisor throws ArithmeticException.
        return sprites[8 + index].getFrameTotal() / levelTable[levelTableOffset + 2];
    }

    private static int getLevelValue(int col) {
        // 模式 1、2、3、5 的前5项取自 frameTable，其余取自 stageTable
        if ((gameMode == 1 || gameMode == 2 || gameMode == 3 || gameMode == 5) && col < 5) {
            // frameTable holds five values per step; mode 5 indexes by stageIndex, the others by
            // stageCursor.
            int stepIdx = stageCursor;
            if (gameMode == 5) {
                stepIdx = stageIndex;
            }
            if (stepIdx >= frameTableRows) {
                // The row is clamped to the last one, so frameTableRows must be at least 1 or the
                // index goes negative.
                stepIdx = frameTableRows - 1;
            }
            return frameTable[stepIdx * 5 + col];
        } else {
            // This clamp writes stageCursor itself, so a caller's page above 19 stays at 19
            // afterwards.
            if (stageCursor >= 20) {
                stageCursor = 19;
            }
            return stageTable[saveSlot * 19 * 20 + stageCursor * 19 + col];
        }
    }

    public static final void enterMode(boolean fadeOn, Level source) {
        releasePlayer();  // 释放 player 资源
        inputLocked = fadeOn;
        resultClipPlaying = false;
        avatarUnlocked = false;

        // 根据游戏模式进行不同的处理
        switch (gameMode) {
            case 0:
                lineCount = 0;
                if (!inputLocked) {
                    resultClipPlaying = true;
                }
                break;

            case 1:
                bestStage = -1;
                lineCount = 1;
                // 记录游戏分数
                if (resultTimer > readInt(125)) {
                    bestStage = insertScore(resultTimer);
                    demoMode = true;
                }
                // 保存游戏进度
                if (unlockedLevel < stageIndex) {
                    if (stageIndex > 6) stageIndex = 6;
                    unlockedLevel = stageIndex;
                    writeByte(123, unlockedLevel);
                }
                break;

            case 2:
                writeInt(79, skinIndex);
                break;

            case 3:
                writeInt(83 + currentLevel * 4, skinIndex);
                break;

            case 4:
                lineCount = 2;
                if (timeAttackBest <= boardX) {
                    timeAttackBest = boardX;
                    writeInt(107 + menuCursor * 4, timeAttackBest);
                    writeString(305 + menuCursor * 6, playerName);
                }
                break;

            case 5:
                if (source == cpuLevel) {
                    inputLocked = true;
                    // 解锁新的头像
                    if (unlockedAvatars <= stageIndex + 4) {
                        // This unlocks avatars up to stageIndex + 4, e.g. step 2 sets unlockedAvatars
                        // to 7; avatarUnlocked makes the result screen show the new avatar.
                        unlockedAvatars = stageIndex + 4 + 1;
                        writeByte(10, unlockedAvatars);
                        avatarUnlocked = true;
                    }
                    sprites[34].resetAnimation();
                    // 保存游戏进度
                    if (stageIndex < 4) {
                        // When both counts are 11, 12 is written directly; otherwise progress
                        // becomes stageIndex * 3 + 2 (step 1 gives 5) and is stored plus one.
                        if (savedStage == 11 && selectedStage == 11) {
                            writeByte(16 + saveSlot, 12);
                            writeByte(11, savedSkin);
                        } else if (selectedStage >= 0) {
                            selectedStage = stageIndex * 3 + 2;
                            if (selectedStage >= savedStage) {
                                stageUnlocking = true;
                                writeByte(16 + saveSlot, selectedStage + 1);
                            }
                        }
                    }
                }
                resultClipPlaying = true;
                break;

            case 6:
                if (!inputLocked) {
                    resultClipPlaying = true;
                    break;
                }
                if (puzzlesCleared <= menuCursor) {
                    if (puzzlesCleared < 9) {
                        writeByte(124, menuCursor + 1);
                    }
                }
                break;
            default:
                break;
        }
        setScreen(9);
        resultShownTime = 0L;  // 重置结果界面计时
    }

    private static void drawResultScreen() {
        frameTicks = 0;
        drawGameScene();

        String label = "";

        // 根据游戏模式显示不同的结果
        if (gameMode == 5) {
            if (avatarUnlocked) {
                label = "";
            } else if (inputLocked) {
                label = strings[25];
            } else {
                label = strings[26];
            }
        } else if (gameMode == 4) {
            if (inputLocked) {
                label = strings[148] + boardX;
            } else {
                label = strings[23];
            }
        } else if (gameMode == 6) {
            if (inputLocked) {
                label = strings[27];
            } else {
                label = strings[23];
            }
        } else {
            label = strings[18] + " " + resultTimer;
        }

        // 绘制边框
        drawBanners(100, 0);

        if (resultClipPlaying) {
            // 绘制动画效果
            if (inputLocked) {
                // animate returns false once the clip ends; only the losing clip (11) then opens
                // the retry prompt through retryPromptOpen.
                if (!sprites[34].drawAnimation(12, 1, 120, 160, false)) {
                    resultClipPlaying = false;
                    return;
                }
            } else {
                if (!sprites[34].drawAnimation(11, 1, 120, 160, false)) {
                    resultClipPlaying = false;
                    retryPromptOpen = true;
                    return;
                }
            }
        } else if (retryPromptOpen) {
            if (!confirmPrompt(111)) {
                // Once confirmPrompt(111) returns false, confirmed chooses between retrying and
                // leaving.
                if (confirmed) {
                    closePlayer();
                    playSong(currentSong);

                    // 重新开始当前关卡
                    if (gameMode == 0) {
                        clearedIndex--;
                        stageCursor--;
                        restoreState();
                        advanceTurn();
                        pendingAction = 1;
                    } else {
                        resetDrop();
                        initGame();
                    }
                    setScreen(11);
                } else {
                    if (gameMode == 0 || (gameMode == 5 && selectedStage >= 0)) {
                        restartStage();
                        cpuActive = false;
                        boardY = 16;
                        gameMode = 0;
                        screenState = 20;
                    }
                    setScreen(17);
                }

                retryPromptOpen = false;
                sprites[34].resetAnimation();
                return;
            }
        } else {
            sprites[33].setPalette(1);

            // 显示结果标签
            if (gameMode == 6 && menuCursor == 8 && inputLocked && puzzlesCleared <= menuCursor) {
                drawMessageBar(0, 1, strings[25], 138, -1);
            } else {
                drawMessageBar(0, 1, label, -1, -1);
            }

            if (avatarUnlocked && resultShownTime > 1L) {
                if (!sprites[28].drawAnimation(1, 1, 196, 150, false)) {
                    sprites[31].drawAnimation(bonusTable[34 + stageIndex * 7] * 2, 1, 206, 160, true);
                }
                drawWrappedText(strings[24], 0, 159, -19);
            }

            if (resultShownTime == 0L) {
                resultShownTime = 1L;
                return;
            }
            if (resultShownTime == 1L) {
                closePlayer();
                resultShownTime = currentTime;
                saveRecordStore(true);
                return;
            }

            // 在显示完结果后的延时退出
            if (currentTime - resultShownTime > 1000L || currentTime < resultShownTime) {
                sprites[33].setPalette(0);
                drawStringById(14, 0, 284, 0);

                if (isAnyNewPress()) {
                    drawBanners(100, 0);

                    if (gameMode == 5 && inputLocked) {
                        if (stageIndex < 4) {
                            if (savedStage == 11 && selectedStage == 11) {
                                savedStage = 12;
                                setScreen(26);
                                return;
                            } else if (selectedStage >= 0) {
                                cpuActive = false;
                                boardY = 16;
                                gameMode = 0;
                                screenState = 20;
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
                        stageIndex = currentLevel;
                        screenState = 25;
                        setScreen(17);
                        return;
                    } else if (gameMode == 6) {
                        if (puzzlesCleared <= menuCursor && puzzlesCleared < 9) {
                            puzzlesCleared = menuCursor + 1;
                        }
                        setScreen(17);
                        return;
                    } else if (gameMode == 1 && unlockedLevel > listFirst) {
                        listEnd = unlockedLevel;
                        // Step listFirst + 1 is offered only when it is still below the reached
                        // difficulty, e.g. listFirst 2 with unlockedLevel 3 stays at 2.
                        stageIndex = listFirst + 1;
                        if (stageIndex >= listEnd) {
                            stageIndex = listFirst;
                        }
                        screenState = 27;
                    } else if (bestStage >= 0) {
                        screenState = 12;
                    }

                    // 进度首次达到4时显示一次
                    if (!endingShown && unlockedLevel >= 4) {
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
        if (soundOn && gameMode != 6) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 30, 240, 260);
            drawLayer(16, 0, 0);
            Effects.draw(9);
        } else {
            // 按背景类型绘制场景
            short style;
            if ((style = levelTable[levelTableOffset + 3]) == 0) {
                paintIntro(graphics);
            } else if (style == 1) {
                paintFill(graphics);
            } else if (style == 2) {
                paintStage(graphics);
            } else {
                paintClearedStage(graphics);
            }
            if (gameMode == 4) {
                // 按已用时间计算当前动画帧
                int frameCount = sprites[15].getFrameCount(0);
                // Long arithmetic avoids overflow and tileAnimData holds seconds, e.g. 30000 ms *
                // 10 frames / 60 / 1000 = frame 5.
                int frame = (int) (startTime * frameCount / tileAnimData[0 + menuCursor] / 1000L);
                sprites[15].drawFrame(0, frame, 120, 160, false);
                int length = getStageLength(currentLevel);
                for (int i = 1; i < length; i++) {
                    drawLayer(15, i, frameTicks);
                }
            } else {
                int length = getStageLength(currentLevel);
                // beatStep picks a block of frames, e.g. row 2 with length 6 draws frames 12 to 17.
                int base = beatStep * length;
                for (int i = 0; i < length; i++) {
                    drawLayer(8 + currentLevel, base + i, frameTicks);
                }
            }
            Sprite.resetClip();
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 30);
        graphics.fillRect(0, 290, 240, 30);
        if (gameMode == 5) {
            drawLayer(19, 0, 0);
        } else if (gameMode == 4) {
            drawLayer(18, 0, 0);
        } else if (gameMode != 6) {
            drawLayer(17, 0, 0);
        }
        paintPlayfield(graphics);
        if (effectY > 0) {
            // A positive effectY grows by 2 per frame only on screen 4 and stops at 120; a
            // negative one counts up to 0.
            if (state == 4 && effectY < 120) {
                effectY += 2;
            }
            drawBanners(effectY, effectType > 0 ? 1 : 0);
        } else if (effectY < 0) {
            effectY++;
            drawBanners(effectY, 2);
        }
        if (gameMode != 5 && gameMode != 6 && gameMode != 4 && state != 5) {
            drawTimeBar();
        }
        if (state == 4 && effectType > 0) {
            effectType += 4;
            drawProgressGauge(effectType);
            if (effectType > 120) {
                // 过渡结束，保存本关记录
                setScreen(19);
                // stageCursor < 19 keeps the next-page byte inside this world's 20 bytes; the time is
                // stored only if the next page is still unplayed.
                if (gameMode != 5 && stageCursor < 19 && readByte(19 + saveSlot * 20 + stageCursor + 1) == 0) {
                    writeInt(330 + saveSlot * 4, getLevelValue(2) == 1 ? 0 : resultTimer);
                } else if (gameMode != 5 && stageCursor == 19) {
                    writeInt(330 + saveSlot * 4, 0);
                }
                if (skinIndex > readInt(225 + stageIndex * 4)) {
                    writeInt(225 + stageIndex * 4, skinIndex);
                    writeString(257 + stageIndex * 6, playerName);
                }
                if (timeRank > readByte(19 + saveSlot * 20 + stageCursor)) {
                    writeByte(19 + saveSlot * 20 + stageCursor, timeRank);
                }
                if (getLevelValue(2) == 1) {
                    if (selectedStage >= savedStage) {
                        stageUnlocking = true;
                        writeByte(16 + saveSlot, selectedStage + 1);
                    }
                    if (unlockedLevel <= currentLevel && unlockedLevel < 6) {
                        writeByte(123, currentLevel + 1);
                    }
                }
                pauseMusic();
                closePlayer();
                effectY = 0;
                effectType = 0;
            }
        }
        if ((state == 11 || state == 4) && effectType == 0) {
            sprites[17].drawFrame(2, 0, 120, 160, false);
        }
    }

    private static void drawTimeBar() {
        if (justCleared) {
            gaugeCatchUpTime = frameTime + 1000L;
            gaugeCatchingUp = false;
        } else if (shownCleared < clearedCells && !gaugeCatchingUp && gaugeCatchUpTime <= frameTime) {
            gaugeCatchingUp = true;
        }
        int barWidth;
        // Fill width in pixels out of 205: clearedCells 50 with clearTarget 100 gives 102.
        // clearTarget must not be zero.
        if ((barWidth = clearedCells * 205 / clearTarget) > 205) {
            barWidth = 205;
        }
        Sprite.setClip(7 + barWidth, 0, 232, 320);
        sprites[17].drawFrame(4, 0, 120, 160, false);
        Sprite.setClip(7, 0, 7 + barWidth, 320);
        if (clearedCells < clearWarnAt) {
            sprites[17].drawFrame(3, 0, 120, 160, false);
            Sprite.setClip(7 + barWidth, 0, 232, 320);
            int remaining = clearTarget - clearedCells;
            int digitsWidth = remaining >= 100 ? 12 : remaining >= 10 ? 8 : 4;
            int textX;
            if ((textX = 7 + (225 + barWidth + 21 >> 1) + digitsWidth) < 232
                    && textX - digitsWidth > 7 + barWidth + 21 + 10) {
                drawDigitsVariable(remaining, textX, 271, false, 27);
            }
        } else if (barWidth < 205) {
            if ((stateFrame & 4) == 0) {
                graphics.setColor(16777088);
                graphics.fillRect(7, 271, barWidth, 9);
            } else {
                sprites[17].drawFrame(3, 0, 120, 160, false);
            }
        } else {
            Sprite.setClip(7, 0, 232, 320);
            if ((stateFrame & 4) == 0) {
                graphics.setColor(16777088);
                graphics.fillRect(7, 271, 225, 9);
            } else {
                sprites[17].drawFrame(3, 0, 120, 160, false);
            }
        }
        int barEnd = 7 + barWidth;
        if (shownCleared < clearedCells) {
            int maxWidth = barWidth == 205 ? 225 : 205;
            int shownWidth;
            if ((shownWidth = shownCleared * maxWidth / clearTarget) > maxWidth) {
                shownWidth = maxWidth;
            }
            Sprite.setClip(7 + shownWidth, 0, barWidth == 205 ? 232 : barEnd, 320);
            graphics.setColor((stateFrame & 1) == 0 ? 16754494 : 16777215);
            graphics.fillRect(7 + shownWidth, 271, barEnd - shownWidth, 9);
            // Once unlocked, the trailing value climbs 2 per frame until it reaches clearedCells. A
            // value above clearedCells is pulled straight down in the branch below.
            if (gaugeCatchingUp) {
                shownCleared += 2;
                if (shownCleared >= clearedCells) {
                    gaugeCatchingUp = false;
                }
            }
        } else if (shownCleared > clearedCells) {
            shownCleared = clearedCells;
        }
        Sprite.resetClip();
        if (state == 21) {
            sprites[33].setPalette(1);
            drawStringById(149, 0, 272, 0);
        }
        if (effectType > 0) {
            graphics.setColor(6710886);
            // Covers the gauge columns up to gaugeColumn, which sit 14 pixels apart from x 8;
            // gaugeColumn 0 gives width 15.
            graphics.fillRect(7, 270, 8 + (gaugeColumn + 1) * 14 - 7, 11);
        }
        sprites[31].drawAnimation(0 + saveState * 2, frameTicks, barEnd + 10, 275, true);
    }

    private static void paintIntro(Graphics g) {
        drawLayer(0 + currentLevel, 0, frameTicks);
    }

    private static void paintFill(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(itemData[currentLevel][0], itemData[currentLevel][1], itemData[currentLevel][2]);
        g.fillRect(0, 30, 240, 260);
        drawLayer(6, menuCursor, frameTicks);
    }

    private static void paintStage(Graphics g) {
        // Only stages with a positive itemCounts entry get a solid fill behind the sprite.
        if (itemCounts[currentLevel] > 0) {
            g.setClip(0, 0, 240, 320);
            // Each itemData row holds RGB triples, and colorIndex picks the triple.
            g.setColor(itemData[currentLevel][colorIndex * 3], itemData[currentLevel][colorIndex * 3 + 1],
                    itemData[currentLevel][colorIndex * 3 + 2]);
            g.fillRect(0, 30, 240, 260);
        }
        drawLayer(0 + currentLevel, beatStep, frameTicks);
    }

    private static void paintClearedStage(Graphics g) {
        if (itemCounts[currentLevel] > 0) {
            g.setClip(0, 0, 240, 320);
            g.setColor(itemData[currentLevel][colorIndex * 3], itemData[currentLevel][colorIndex * 3 + 1],
                    itemData[currentLevel][colorIndex * 3 + 2]);
            g.fillRect(0, 30, 240, 260);
        }
    }

    public static final void drawLayer(int spriteIndex, int animation, int tick) {
        if (sprites == null) {
            return;
        }
        sprites[spriteIndex].drawAnimation(animation, tick, 120, 160, true);
    }

    public static final int drawDigits(int value, int x, int y, int minDigits, int firstFrame) {
        Sprite sprite = sprites[17];
        int count = 0;
        do {
            sprite.drawFrame(value % 10 + firstFrame, 0, x, y, false);
            x -= 8;
            value /= 10;
        } while (++count < minDigits || value != 0);
        return x;
    }

    public static final int drawDigitsVariable(int value, int x, int y, boolean proportional, int firstFrame) {
        Sprite sprite = sprites[17];
        do {
            int frame = value % 10 + firstFrame;
            sprites[17].drawFrame(frame, 0, x, y, false);
            x -= proportional ? sprite.frameWidth(frame) - 1 : 8;
        } while ((value /= 10) > 0);
        return x;
    }

    public static final int drawDigitsWith(int value, int x, int y, int step, int firstFrame, Sprite sprite) {
        do {
            sprite.drawFrame(value % 10 + firstFrame, 0, x, y, false);
            x -= step;
        } while ((value /= 10) > 0);
        return x;
    }

    public static final void drawTime(int seconds, int x, int y, int firstFrame) {
        int nextX = drawDigits(seconds % 60, x, y, 2, firstFrame);
        sprites[17].drawFrame(6, 0, nextX, y, false);
        nextX -= 8;
        drawDigits(seconds / 60, nextX, y, 2, firstFrame);
    }

    public static final void drawClock(long millis, int x, int y) {
        if (millis < 0L) {
            millis = 0L;
        }
        drawDigitsWith((int) millis / 1000, x, y, 22, 17, sprites[17]);
        drawDigits((int) millis % 1000, x + 34, y + 6, 3, 7);
    }

    public static final void drawStringById(int id, int align, int y, int offset) {
        if (id >= 0 && id < 160) {
            drawWrappedText(strings[id], align, y, offset);
            return;
        }
    }

    // Draws text line by line; '^' starts a new line.
    public static final void drawWrappedText(String string, int align, int y, int offset) {
        if (string == null) {
            return;
        }
        int length = string.length();
        int lineY = y;
        int lineStart = 0;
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

    public static final void drawTextLine(String string, int start, int end, int align, int y, int offset) {
        int width = measureText(string, start, end);
        int left;
        if (align > 0) {
            left = 0;
        } else if (align == 0) {
            left = (240 - width) / 2;
        } else {
            left = 240 - width;
        }
        int x = left + (align + offset);
        for (int index = start; index < end; index++) {
            int glyph;
            char c;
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
            sprites[33].drawFrame(glyph, 0, x, y, false);
            x += sprites[33].frameWidth(glyph) + 1;
        }
    }

    public static final int measureText(String string, int start, int end) {
        int width = 0;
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
        return width - 1;
    }

    public static final void drawProgressGauge(int percent) {
        Sprite sprite = sprites[28];
        Cell cell;
        int current;
        int column;
        column = current = percent * 16 / 100;
        while (column > current - 8) {
            if (column >= 0 && column < 16) {
                int phase = (percent - (column * 100 / 16)) / 2;
                int x = 8 + column * 14;
                int y = 181 - column * 10 % 7 * 12;
                if (phase <= 12) {
                    sprite.drawFrame(17, phase, x, 270 + (y - 270) * phase / 12, false);
                } else {
                    sprite.drawFrame(18, phase - 12, x, y, false);
                }
            }
            column--;
        }
        if (current >= 0 && current < 16) {
            // gaugeColumn moves one column per call toward current, and restarts at 0 if current is
            // behind it. Each column it reaches has its 10 cells (index row * 16 + column) set to
            // state 10 once.
            if (gaugeColumn != current) {
                if (gaugeColumn < current) {
                    gaugeColumn++;
                } else {
                    gaugeColumn = 0;
                }
                for (int row = 0; row < 10; row++) {
                    if ((cell = boardCells[row * 16 + gaugeColumn]).kind != 10) {
                        cell.kind = 10;
                        cell.flags = 1;
                        cell.setAnim(7);
                    }
                }
            }
        }
    }

    public static final void drawOptionsScreen(int scroll) {
        int titleId;
        sprites[30].drawFrame(16, 0, 120, 160, false);
        boolean atEnd = drawScrollingTextBlock(strings[optionsMode], 115, 282, scroll);
        sprites[30].drawFrame(14, 0, 37, 66, false);
        sprites[33].setPalette(0);
        if (optionsMode == 104) {
            titleId = 35;
        } else {
            // scrollY is the y of the first line. Holding it at 115, the block top, stops the
            // text from scrolling down past its start; the top arrow shows only while it sits
            // above.
            if (scrollY >= 115) {
                scrollY = 115;
            } else {
                sprites[30].drawAnimation(8, 1, 120, 90, true);
            }
            if (atEnd && scroll >= 0) {
                scrollY += scroll;
            } else {
                sprites[30].drawAnimation(9, 1, 120, 282, true);
            }
            if (optionsMode == 101) {
                titleId = 37;
            } else {
                titleId = 38;
            }
        }
        drawStringById(titleId, 0, 72, 0);
        sprites[33].setPalette(1);
        drawStringPair(12, -1, 292);
    }

    /**
     * Draws the lines that fall between top and bottom, starting at y scrollY, then moves
     * scrollY up by scroll. Returns true when the last line sits above bottom - 8. If no line
     * was drawn, the text restarts from bottom.
     */
    private static boolean drawScrollingTextBlock(String string, int top, int bottom, int scroll) {
        int length;
        boolean atEnd = false;
        Sprite.setClip(0, top, 240, bottom);
        length = string.length();
        int lineY = scrollY;
        int lineStart = 0;
        int drawnLines = 0;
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
            scrollY = bottom;
        }
        scrollY -= scroll;
        Sprite.resetClip();
        return atEnd;
    }

    protected final void hideNotify() {
        paused = true;
        // On these screens the old state is kept in lastState and the game switches to state 3
        // and screen 5.
        if (state == 11 || (state == 4) && pieceInPlay) {
            returnMenu = nextScreen;
            nextScreen = 3;
            pauseClock();
            lastState = state;
            setScreen(5);
        }
        if (state == 21) {
            pauseClock();
        }
        if (nextScreen == 3) {
            if (bestPage != 4) {
                counters[3] = 0;
                menuCount = 0;
                bestPage = 0;
                menuAnimStep = 0;
            }
        }
        if (state == 23) {
            if (dropDistance < 3) {
                sprites[30].setImage(3 + dropDistance, null);
            }
            nextScreen = 10;
            counters[10] = 0;
            setScreen(2);
            collectGarbage();
        }
        counters[10] = 0;
        if (player != null) {
            mediaTime = player.getMediaTime();
            // Only music that is actually playing is marked for restart.
            if (player.getState() == Player.STARTED) {
                pauseMusic();
                restartMusic = true;
            }
            // On screens 5 and 19 the player is closed and set to null, and restartMusic marks
            // that it has to be created again.
            if (state == 5 || state == 19) {
                restartMusic = true;
                closePlayer();
            }
        }
        if (state == 19) {
            pauseMusic();
            restartMusic = true;
            closePlayer();
        }
    }

    protected final void showNotify() {
        paused = false;
        clearInput();
        if (state == 21) {
            resumeClock();
        }
    }

    private static void writeByte(int index, int value) {
        saveBuffer[index] = (byte) value;
    }

    private static byte readByte(int index) {
        return saveBuffer[index];
    }

    // Stores an int little-endian.
    private static void writeInt(int index, int value) {
        saveBuffer[index] = (byte) (value & 0xff);
        saveBuffer[index + 1] = (byte) (value >> 8 & 0xff);
        saveBuffer[index + 2] = (byte) (value >> 16 & 0xff);
        saveBuffer[index + 3] = (byte) (value >> 24 & 0xff);
    }

    private static int readInt(int index) {
        return (255 & saveBuffer[index]) + ((255 & saveBuffer[index + 1]) << 8)
                + ((255 & saveBuffer[index + 2]) << 16) + ((255 & saveBuffer[index + 3]) << 24);
    }

    // Names take six bytes, each stored as the character minus 32.
    private static void writeString(int index, String string) {
        for (int position = 0; position < 6; position++, index++) {
            if (position >= string.length()) {
                writeByte(index, 0);
            } else {
                writeByte(index, string.charAt(position) - 32);
            }
        }
    }

    private static String readString(int index) {
        String string = "";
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
            rank = 10 - (scoreOffset - 125) / 4;
            scoreOffset += 4;
            nameOffset += 6;
        }
        return rank;
    }

    private static void resetGame() {
        for (int i = 10; i < saveBuffer.length; ++i) {
            saveBuffer[i] = 0;
        }
        for (int i = 0; i < 11; ++i) {
            counters[i] = 0;
        }
        saveState = 0;
        writeByte(9, saveState);
        unlockedAvatars = 4;
        writeByte(10, unlockedAvatars);
        nameBuffer.setLength(0);
        nameBuffer.append(strings[99]);
        writeString(0, nameBuffer.toString().trim());
        playerName = readString(0);
        savedSkin = 0;
        stageIndex = 0;
        savedStage = 0;
        unlockedLevel = 1;
        saveSlot = 0;
        loadScoreValues(saveSlot);
        soundOn = false;
        writeByte(11, savedSkin);
        writeByte(329, 0);
        saveRecordStore(true);
        counters[2] = 0;
    }

    public static final boolean saveRecordStore(boolean write) {
        try {
            RecordStore recordStore;
            if ((recordStore = RecordStore.openRecordStore("/lumines.sav", true)).getNumRecords() <= 0) {
                if (!write) {
                    recordStore.closeRecordStore();
                    return false;
                }
                recordStore.addRecord(saveBuffer, 0, saveBuffer.length);
            } else if (write) {
                recordStore.setRecord(1, saveBuffer, 0, saveBuffer.length);
            } else {
                recordStore.getRecord(1, saveBuffer, 0);
            }
            recordStore.closeRecordStore();
        } catch (Exception exception) {
            ErrorLog.log(exception);
        }
        return true;
    }

    private static boolean secretCodeEntered() {
        if (isNewPress(secretCodeNext)) {
            switch (secretCodeNext) {
                case 2: {
                    secretCodeNext = 8;
                    break;
                }
                case 64: {
                    secretCodeNext = 1;
                    break;
                }
                case 1: {
                    secretCodeNext = 2;
                    return true;
                }
                case 8: {
                    secretCodeNext = 64;
                    break;
                }
            }
        } else if (isAnyNewPress()) {
            secretCodeNext = 2;
        }
        return false;
    }

    /**
     * Runs once per frame. keysDown holds the keys that are down, and newPresses gets the keys
     * whose press arrived since the last call; then the accumulators restart. A key pressed and
     * released within one frame stays set for that frame and is cleared on the next call, so short
     * taps still register.
     */
    public static final void updateKeys() {
        keysDown &= ~tappedKeys;
        tappedKeys = (pendingPresses & pendingReleases);
        keysDown &= ~pendingReleases;
        keysDown |= tappedKeys;
        newPresses = pendingPresses;
        pendingPresses = (pendingReleases = 0);
        // The two soft-key bits are dropped from keysDown, so they only show through isNewPress,
        // in the frame they were pressed. When the first one is pressed, the early return leaves
        // the second one set for that frame.
        if (isNewPress(131072)) {
            keysDown &= 0xFFFDFFFF;
            return;
        }
        if (isNewPress(262144)) {
            keysDown &= 0xFFFBFFFF;
        }
    }

    protected final void keyPressed(final int keyCode) {
        pendingPresses |= keyToMask(keyCode);
        keysDown |= pendingPresses;
    }

    protected final void keyReleased(final int keyCode) {
        pendingReleases |= keyToMask(keyCode);
        moveHoldFrames = 0;
    }

    public static final boolean isKeyDown(final int mask) {
        return (keysDown & mask) != 0x0;
    }

    public static final boolean isNewPress(final int mask) {
        return (newPresses & mask) != 0x0;
    }

    public static final boolean isAnyKeyDown() {
        return (keysDown & 0x1FFFF) != 0x0;
    }

    public static final boolean isAnyNewPress() {
        return newPresses != 0;
    }

    public static final void clearInput() {
        pendingPresses = (pendingReleases = (tappedKeys = (newPresses = (keysDown = 0x0))));
    }

    // Maps a key code to its input bit.
    private static int keyToMask(int keyCode) {
        if (keyCode < 0) {
            keyCode = -keyCode;
        }
        switch (keyCode) {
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
            ((VolumeControl) player.getControl("VolumeControl")).setLevel(soundOption * 33);
            if (soundOption == 0) {
                releasePlayer();
            }
            activeSoundOption = soundOption;
        }
    }

    public static final void startMusic() {
        if (player != null && soundOption != 0) {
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
        if (player != null && soundOption != 0) {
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
            images = new Image[stringCount - 160];
            final int index;
            final String substring = strings[104].substring(0, (index = strings[104].indexOf('~')));
            strings[104] = substring + LuminesMIDlet.midlet.getAppProperty("MIDlet-Version") + strings[104].substring(index + 1);
            dataInputStream.close();
        } catch (final Exception exception) {
            ErrorLog.log(exception);
        }
    }

  private static void initGame()
  {
    randomSeed = (int) frameTime;
    if (boardCells == null)
    {
      boardCells = new Cell[160];
      for (int i = 0; i < 160; i++)
        boardCells[i] = new Cell();
      for (int i = 0; i < 12; i++)
        pieceQueue[i] = new Cell();
      for (int i = 0; i < 4; i++)
      {
        effects[i] = new Cell();
      }
    }
    else
    {
      if (gameMode == 5)
      {
        cpuActive = true;
        boardY = 8;
        leftClears = rightClears = 0;
        spawnPiece(cpuLevel.blocks, 0);
        spawnPiece(effects, 0);

        cpuLevel.setRange(boardY, 16);
        // (8 + 16) / 2 - 1 = 11 for the overlay marker. The main marker at 217 is 7 for boardY
        // 16 and 3 for boardY 8.
        cpuLevel.spawn((boardY + 16) / 2 - 1, null);
        cpuLevel.refresh();
      }
      else
      {
        cpuActive = false;
        boardY = 16;
      }
      resultTimer = resumeStage ? readInt(330 + saveSlot * 4) : 0;
      resumeStage = false;
      boardX = 0;
      startTime = 0L;
      if (gameMode == 5 && selectedStage == -1)
        stageCursor = -1;
      advanceTurn();
      if (gameMode != 0)
        resetBoard();
      nextPiece = -1;
      bonusMisses = specialMisses = itemMisses = 0;
    }
  }

  public static final void resetBoard()
  {
    for (int k = 0; k < 160; k++)
      boardCells[k].reset();

    if (gameMode == 0)
    {
      for (int k = 0; k < 160; k++)
      {
        int i = 0;
        // two cell types are packed into each byte
        if (k % 2 == 0)
          i = chunks[stageCursor][(k >> 1)] >> 4 & 0xF;
        else
          i = chunks[stageCursor][(k >> 1)] & 0xF;

        boardCells[k].setType(i);
        boardCells[k].setPos(k % 16 * 14, k / 16 * 14);
      }

      scriptedPieceIndex = 0;
      scriptedPieceCount = (chunks[stageCursor].length - 80) / 3;

      for (int k = 0; k < 36; k++)
      {
        flyEffects[k] = -1;
      }

      flyHead = -3;
      itemsCollected = 0;
      itemsShown = -1;
      effectType = 0;
    }
    clearTarget = getLevelValue(3);

    // Integer division truncates; for example, clearTarget 55 gives 49.
    clearWarnAt = ((90 * clearTarget) / 100);
    blocksFalling = false;
    blockLanded = false;
    pieceInPlay = true;
    sweepEnabled = true;
    targetReached = false;
    cpuPlanReady = false;

    cpuDropReady = false;
    cpuDropTimer = 0;
    cpuPlanTimer = 0;
    queueSlideX = queueSlideY = 0;
    spawnPiece(activeLevel.blocks, 0);
    spawnPiece(pieceQueue, 0);
    spawnPiece(pieceQueue, 4);
    spawnPiece(pieceQueue, 8);

    activeLevel.setRange(0, boardY);
    activeLevel.spawn(boardY / 2 - 1, null);
    activeLevel.refresh();

    resetBeatState();

    beatStep = clearedCells = 0;

    clearedAtPassStart = 0;
    gaugeCatchUpTime = 0L;
    shownCleared = 0;
    gaugeCatchingUp = false;
    sweepCleared = sweepBonus = 0;
    colorIndex = 0;
    pauseTime = startTime;
    checkpointScore = resultTimer;

    sweepSpeed = boardX;
    sweepTimer = timeAttackBest;

    bestCombo = 0;
    splitFlashFrame = -1;

    if (skinIndex >= 999999)
      skinIndex = 999999;
  }

  public static final void beginPlay()
  {
    startTime = 0L;
    pauseTime = 0L;
    // Sets the clock origin, so startTime starts at 0.
    lastBeatTime = frameTime;

    startBeatTimer();
    clockPaused = false;
    clearInput();
  }

  public static final void pauseClock()
  {
    if (!clockPaused)
    {
      pauseMusic();
      clockPaused = true;
      frameTicks = 0;
    }
  }

  private static void resumeClock()
  {
    sleepInterrupted = true;
    clockPaused = false;
    updateFrameTime(true);
  }

  private static void updateFrameTime(boolean resetDelta)
  {
    prevBeatTime = beatTime;
    beatTime = getBeatFraction();
    if (resetDelta)
      frameTicks = 0;
    else
      frameTicks = (int)((beatTime - prevBeatTime + 10L) % 10L);
  }

  private static int nextRandom(int bound)
  {
    if (bound != 0)
    {
      // linear congruential step
      randomSeed = (randomSeed * 59051 + 177149) % 14348907;
      bound = randomSeed % bound;
      if ((bound) < 0)
      {
        bound = -bound;
      }
    }
    return bound;
  }

  private static void spawnPiece(Cell[] target, int start)
  {
    boolean hasSpecial = false;
    int layout = 0;

    int[] types = new int[4];
    if (gameMode == 0)
    {
      int roll;
      if (scriptedPieceIndex < scriptedPieceCount)
      {
        int shape = chunks[stageCursor][80 + scriptedPieceIndex * 3 + 0] & 0xF;
        byte packed = chunks[stageCursor][80 + scriptedPieceIndex * 3 + 1];
        target[start].setType((packed & 0xF0) >> 4);
        target[start + 1].setType(packed & 0xF);
        byte last = chunks[stageCursor][80 + scriptedPieceIndex * 3 + 2];
        target[start + 2].setType((last & 0xF0) >> 4);
        target[start + 3].setType(last & 0xF);
        layoutPiece(shape, target, start);
        scriptedPieceIndex++;
        return;
      }
      if ((roll = nextRandom(100)) < getLevelValue(11))
        layout = 0;
      else if (roll < getLevelValue(12))
        layout = 6;
      else
        layout = 1;

      int colorA;
      int colorB = 1 - (colorA = nextRandom(2));
      if ((loadPhase & 1) != 0)
      {
        int mode;
        if ((mode = nextRandom(3)) == 1)
        {
          ++colorA;
          ++colorB;
        }
        else if (mode == 2)
        {
          colorA *= 2;
          colorB *= 2;
        }
      }
      int roll2 = nextRandom(100);
      for (int k = 0; k < 4; k++)
      {
        types[k] = colorA;
      }
      if (roll2 >= getLevelValue(13))
      {
        if (roll2 < getLevelValue(14))
          types[nextRandom(4)] = colorB;
        else if (roll2 < getLevelValue(15))
        {
          int pick = nextRandom(4);
          types[((pick + 0) % 4)] = (types[((pick + 1) % 4)] = colorA);
          types[((pick + 2) % 4)] = (types[((pick + 3) % 4)] = colorB);
        }
        else
        {
          types[3] = (types[1] = colorB);
        }
      }
      int specialRoll;
      if ((specialRoll = getLevelValue(9)) != 0)
      {
        ++specialMisses;
        if (nextRandom(specialMisses + specialRoll) >= specialRoll)
        {
          specialMisses -= specialRoll;
          int pick = nextRandom(specialRoll);
          int slot = nextRandom(4);
          if (pick < getLevelValue(6))
            types[slot] = 3;
          else if (pick < getLevelValue(7))
            types[slot] = 4;
          else if (pick < getLevelValue(8))
            types[slot] = 5;
          else
            types[slot] = 6;

          hasSpecial = true;
        }
      }

      int itemRoll;
      if ((itemRoll = getLevelValue(10)) != 0)
      {
        ++itemMisses;

        if (!hasSpecial && nextRandom(itemMisses + itemRoll) >= itemRoll)
        {
          itemMisses -= itemRoll;
          types[nextRandom(4)] = 7;
          hasSpecial = true;
        }
      }
    }
    else
    {

      if (gameMode == 5)
      {
        int roll;
        if ((roll = nextRandom(100)) < bonusTable[35 + stageIndex * 7])
          layout = 0;
        else if (roll < bonusTable[36 + stageIndex * 7])
          layout = 6;
        else
          layout = 1;
      }

      for (int k = 0; k < 4; k++)
      {
        types[k] = nextRandom(2);
      }
    }

    int extraRoll;
    if (gameMode != 6 && (extraRoll = getLevelValue(4)) != 0)
    {
      ++bonusMisses;
      if (!hasSpecial && nextRandom(bonusMisses + extraRoll) > extraRoll)
      {
        bonusMisses -= extraRoll;
        types[nextRandom(4)] += 12;
      }
    }

    for (int k = 0; k < 4; k++)
    {
      target[start + k].setType(types[k]);
    }

    layoutPiece(layout, target, start);
  }

  private static void layoutPiece(int shape, Cell[] target, int start)
  {
    switch (shape)
    {
      case 0:
        target[start + 0].setPos(0, 0);
        target[start + 1].setPos(14, 0);
        target[start + 2].setPos(14, 14);
        target[start + 3].setPos(0, 14);
        break;
      case 1:
        target[start + 0].setPos(0, 14);
        target[start + 1].setPos(14, 14);
        target[start + 2].setPos(14, 0);
        target[start + 3].setPos(28, 0);
        break;
      default:
        target[start + 0].setPos(0, 14);
        target[start + 1].setPos(14, 14);
        target[start + 2].setPos(28, 14);
        target[start + 3].reset();
        target[start + 3].setPos(14, 14);
    }
  }

  public static final void resetDrop()
  {
    beatStep = 0;
    checkpointScore = resultTimer;
    pauseTime = startTime;
  }

  private static void restoreState()
  {
    resultTimer = checkpointScore;
    boardX = sweepSpeed;
    timeAttackBest = sweepTimer;
    skinIndex = readInt(225 + stageIndex * 4);
  }

  public static final void addScore(int points)
  {
    resultTimer = resultTimer + points;
    if (resultTimer >= 999999)
      resultTimer = 999999;
    if (skinIndex >= 999999)
      skinIndex = 999999;
    if (resultTimer >= skinIndex)
      skinIndex = resultTimer;
  }

  public static final void countSideClear(int column, int row)
  {
    if (gameMode == 5)
    {
      if (cellAt(column, row).getColumn() < boardY)
        leftClears++;
      if (cellAt(column, row).getColumn() > boardY - 2)
        rightClears++;
    }
  }

  private static void updatePlayfield()
  {
    if (state != 21)
    {
      if (cpuActive)
        updateAutoMove();
      if (pieceInPlay)
        updateInput();
    }

    if (effectY == 0)
    {
      // The clock is refreshed only while effectY is 0.
      startTime = frameTime - lastBeatTime;
    }
    if (blockLanded)
    {
      // The flag is consumed before removeSweptCells, so each press acts once.
      blockLanded = false;
      removeSweptCells();
      setDropHold(true, null);
    }

    if (gameMode == 4)
    {
      if (startTime >= tileAnimData[0 + menuCursor] * 1000)
        enterMode(true, null);
    }

    if (gameMode == 6)
    {
      if (startTime >= headerBytes[0 + menuCursor] * 1000)
        enterMode(false, null);
    }

    for (int column = 0; column < 16; column++)
    {
      for (int row = 9; row >= 0; row--)
      {
        Cell cell;
        if ((cell = boardCells[row * 16 + column]).falling)
        {
          int index = row * 16 + column;
          boardCells[index] = boardCells[index + 16];
          index += 16;
          boardCells[index] = cell;
          cell.setPos(column * 14, (row + 1) * 14);
          if (index + 16 < 160 && (boardCells[index + 16].kind == 10 || boardCells[index + 16].falling))
            cell.falling = true;
          else
            blocksFalling = true;
        }
      }
    }

    if (queueSlideX != 0)
    {
      int step = 7;
      if (queueSlideX > 0) step = -7;

      queueSlideX += step;
      if (queueSlideX * step > 0)
        queueSlideX = 0;
    }

    if (pieceInPlay)
    {
      if (gameMode == 5)
        cpuLevel.update();
      activeLevel.update();
    }

    updateBeat();
    if (!blocksFalling)
    {
      return;
    }

    blocksFalling = false;

    for (int i = 159; i >= 144; i--)
    {
      if (boardCells[i].kind != 10)
      {
        boardCells[i].flags &= ~(0xF82);
      }
    }

    for (int i = 143; i >= 0; i--)
    {
      if (boardCells[i].kind != 10)
      {
        if (boardCells[i + 16].kind == 10 || boardCells[i + 16].falling)
        {
          boardCells[i].falling = true;
          boardCells[i].flags &= ~(0xF82);
        }
        else
        {
          boardCells[i].flags &= ~(0x782);
        }
      }
    }

    if (gameMode == 6)
    {
      markMatches();
    }

    for (int column = 0; column < 15; column++)
    {
      for (int row = 8; row >= 0; row--)
      {
        Cell cell;
        if ((cell = boardCells[row * 16 + column]).kind < 10 && !cell.falling)
        {
          boolean matched = false;
          int index = row * 16 + column;
          Cell right = boardCells[index + 1];

          Cell below = boardCells[index + 16];

          Cell diag = boardCells[index + 16 + 1];

          if (cell.kind >= 3)
          {
            if (right.kind >= 3 && right.kind <= 8)
            {
              if (below.kind >= 3 && below.kind <= 8)
              {
                if (diag.kind < 10)
                  matched = true;
              }
              else if (below.kind < 10 && diag.matches(below.kind))
              {
                matched = true;
              }
            }
            else if (right.kind < 10 && below.matches(right.kind) && diag.matches(right.kind))
            {
              matched = true;
            }

          }
          else if (right.matches(cell.kind) && below.matches(cell.kind) && diag.matches(cell.kind))
          {
            matched = true;
          }

          if (matched)
          {
            if ((cell.flags & 0x800) == 0)
            {
              cell.setAnim(2);
            }
            cell.flags |= 0xA00;
            right.flags |= 0x600;
            below.flags |= 0x200;
            diag.flags |= 0x200;
          }
          else if ((cell.flags & 0x801) == 2048)
          {
            cell.flags &= ~0x800;
            cell.resetAnim();
            right.flags &= ~0x400;
          }
        }
      }
    }

    for (int i = 0; i < 160; i++)
    {
      Cell cell;
      if (((cell = boardCells[i]).flags & 0x241) == 576)
      {
        markConnected(i % 16, i / 16);
      }

      if ((cell.flags & 0x221) == 544)
      {
        if (cell.kind <= 6)
        {
          clearGroup(i % 16, i / 16, cell.kind);
        }
      }
    }
  }

  private static void markConnected(int column, int row)
  {
    Cell cell = boardCells[row * 16 + column];
    cell.flags |= 0x80;
    if (cell.kind >= 3 && cell.kind <= 6)
    {
      clearGroup(column, row, cell.kind);
    }

    if (row + 1 < 10 && boardCells[(row + 1) * 16 + column].connects(cell.kind))
    {
      markConnected(column, row + 1);
    }

    if (row - 1 >= 0 && boardCells[(row - 1) * 16 + column].connects(cell.kind))
    {
      markConnected(column, row - 1);
    }

    if (column + 1 < 16 && boardCells[row * 16 + column + 1].connects(cell.kind))
    {
      markConnected(column + 1, row);
    }

    if (column - 1 >= 0 && boardCells[row * 16 + column - 1].connects(cell.kind))
    {
      markConnected(column - 1, row);
    }
  }

  private static void clearGroup(int column, int row, int kind)
  {
    Cell cell;
    if ((cell = cellAt(column, row)).kind >= 10)
    {
      return;
    }

    cell.flags |= 0x100;

    if (kind == 3)
    {
      // neighborOffsets holds (column, row) pairs for the eight neighbours. At the board edge these
      // reach -1, 16 or 10, so cellAt must accept off-board coordinates.
      for (int k = 0; k < 8; k++)
      {
        Cell near;
        if ((near = cellAt(column + neighborOffsets[k * 2], row + neighborOffsets[k * 2 + 1])).kind < 10 &&
                (near.flags & 0x100) == 0)
        {
          near.flags |= 0x100;
          if ((near.flags & 0x21) == 32 && !near.falling && near.kind <= 6)
            clearGroup(column + neighborOffsets[k * 2], row + neighborOffsets[k * 2 + 1], near.kind);
        }
      }
    }

    if (kind == 4 || kind == 6)
    {
      for (int k = 0; k < 16; k++)
      {
        Cell near;
        if ((near = cellAt(k, row)).kind < 10 && (near.flags & 0x100) == 0)
        {
          near.flags |= 0x100;
          if ((near.flags & 0x221) == 544 && !near.falling && near.kind <= 6)
            clearGroup(k, row, near.kind);
        }
      }
    }

    if (kind == 5 || kind == 6)
    {
      for (int k = 0; k < 10; k++)
      {
        Cell near;
        if ((near = cellAt(column, k)).kind < 10 && (near.flags & 0x100) == 0)
        {
          near.flags |= 0x100;
          if ((near.flags & 0x221) == 544 && !near.falling && near.kind <= 6)
            clearGroup(column, k, near.kind);
        }
      }
    }
  }

  private static void removeSweptCells()
  {
    for (int i = 159; i >= 0; i--)
    {
      if ((boardCells[i].flags & 0x1001) == 4096)
      {
        boardCells[i].kind = 10;
        boardCells[i].flags = 1;
        blocksFalling = true;
      }
    }
    sweepBonus = 0;
    if (gameMode == 4 || gameMode == 5 || gameMode == 6 || gameMode == 7)
    {
      return;
    }
    int unifiedType;
    // An empty board pays allClearBonus. A board of a single remaining kind pays menuWidth, and a mixed
    // board (11) pays nothing.
    if ((unifiedType = checkUniformType()) == 10)
    {
      addScore(allClearBonus);
      textX = 25;
      return;
    }
    if (unifiedType != 11)
    {
      addScore(menuWidth);
      textY = 20;
    }
  }

  private static void explodeCell(int column, int row)
  {
    Cell cell = cellAt(column, row);
    cell.flags |= 0x2000;
    if (cell.kind == 4)
    {
      cell.setAnim(4);
    }
    else if (cell.kind == 5)
    {
      cell.setAnim(5);
    }
    else if (cell.kind == 6)
    {
      cell.setAnim(6);
    }
    if (cell.kind == 3)
    {
      for (int k = 0; k < 8; k++)
      {
        Cell near;
        if ((near = cellAt(column + neighborOffsets[k * 2], row + neighborOffsets[k * 2 + 1])).kind >= 3 && near.kind <= 6 && (near.flags & 0x2000) == 0)
        {
          explodeCell(column + neighborOffsets[k * 2], row + neighborOffsets[k * 2 + 1]);
        }
        if (near.kind < 10)
        {
          int points = menuX;
          if (near.kind == 8)
          {
            points += itemBonus;
            near.value = points;
            near.setAnim(32);
          }
          if (near.kind == 7)
          {
            addEffect(near);
          }
          addScore(points);
          countSideClear(column + neighborOffsets[k * 2], row + neighborOffsets[k * 2 + 1]);
          if ((near.flags & 0x1000) == 0)
          {
            clearedCells++;
          }
          near.kind = 10;
          near.flags = 1;
          near.setAnim(7);
        }
      }
    }
    if (cell.kind == 4 || cell.kind == 6)
    {
      for (int k = 0; k < 16; k++)
      {
        Cell near;
        if ((near = cellAt(k, row)).kind >= 3 && near.kind <= 6 && (near.flags & 0x2000) == 0)
        {
          explodeCell(k, row);
        }
        if (near.kind < 10 && k != column)
        {
          int points = menuX;
          if (near.kind == 8)
          {
            points += itemBonus;
            near.value = points;
            near.setAnim(32);
          }
          if (near.kind == 7)
          {
            addEffect(near);
          }
          addScore(points);
          countSideClear(k, row);
          if ((near.flags & 0x1000) == 0)
          {
            clearedCells++;
          }
          near.kind = 10;
          near.flags = 1;
          near.setAnim(7);
        }
      }
    }
    if (cell.kind == 5 || cell.kind == 6)
    {
      for (int k = 0; k < 10; k++)
      {
        Cell near;
        if ((near = cellAt(column, k)).kind >= 3 && near.kind <= 6 && (near.flags & 0x2000) == 0)
        {
          explodeCell(column, k);
        }
        if (near.kind < 10 && k != row)
        {
          int points = menuX;
          if (near.kind == 8)
          {
            points += itemBonus;
            near.value = points;
            near.setAnim(32);
          }
          if (near.kind == 7)
          {
            addEffect(near);
          }
          addScore(points);
          countSideClear(column, k);
          if ((near.flags & 0x1000) == 0)
          {
            clearedCells++;
          }
          near.kind = 10;
          near.flags = 1;
          near.setAnim(7);
        }
      }
    }
    cell.kind = 10;
    cell.flags = 1;
    clearedCells++;
    addScore(menuX);
    countSideClear(column, row);
    blocksFalling = true;
  }

  // returns the single kind left on the board, 10 if empty, 11 if mixed
  private static int checkUniformType()
  {
    int type = 10;
    for (int i = 159; i >= 0; i--)
    {
      if (boardCells[i].kind != 10)
      {
        if (type == 10)
        {
          type = boardCells[i].kind;
        }
        else if (type != boardCells[i].kind)
        {
          return 11;
        }
      }
    }
    return type;
  }

    private static void updateInput() {
        if (isNewPress(131072)) {
            pauseClock();
            // state and nextScreen are saved first so the menu can return to them.
            returnMenu = nextScreen;
            nextScreen = 3;
            counters[nextScreen] = 0;
            lastState = state;
            setScreen(5);
        }
        if (secretCodeEntered()) {
            if (gameMode == 5) {
                enterMode(true, cpuLevel);
            } else if (gameMode == 6) {
                enterMode(true, null);
            } else {
                clearedCells += getLevelValue(3);
                // Setting clearedAtPassStart equal to clearedCells zeroes the lead that advanceClock
                // turns into items.
                clearedAtPassStart = clearedCells;
                checkLevelUp();
            }
        }
        if (!cpuActive || gameMode == 5) {
            if (isKeyDown(33024)) {
                addScore(activeLevel.drop(isNewPress(33024)));
            } else if (isKeyDown(4242)) {
                // Without isNewPress, the slide waits until moveHoldFrames reaches 3, then moves one
                // cell, and two on each later frame.
                moveHoldFrames++;
                if (isNewPress(4242)) {
                    activeLevel.moveLeft();
                } else {
                    // holding the key longer speeds up the slide
                    if (moveHoldFrames == 3) {
                        activeLevel.move(-1, 0);
                    } else if (moveHoldFrames > 3) {
                        activeLevel.move(-2, 0);
                    }
                    return;
                }
            } else if (isKeyDown(8776)) {
                moveHoldFrames++;
                if (isNewPress(8776)) {
                    activeLevel.moveRight();
                } else {
                    if (moveHoldFrames == 3) {
                        activeLevel.move(1, 0);
                    } else if (moveHoldFrames > 3) {
                        activeLevel.move(2, 0);
                    }
                    return;
                }
            } else if (isNewPress(65568)) {
                Cell head = activeLevel.blocks[0];
                // Bit 0x8000 on the head cell blocks rotation. The two keys turn opposite ways,
                // and rotateSwapped swaps which key turns which way.
                if ((head.flags & 0x8000) == 0) {
                    activeLevel.rotate(!rotateSwapped);
                    activeLevel.refresh();
                }
            } else if (isNewPress(16388)) {
                Cell head = activeLevel.blocks[0];
                if ((head.flags & 0x8000) == 0) {
                    activeLevel.rotate(rotateSwapped);
                    activeLevel.refresh();
                }
            }
        }
    }

    private static void pickDifficulty() {
        loadPhase = getLevelValue(5);
    }

    private static void advanceTurn() {
        ++stageCursor;
        ++clearedIndex;
        if (gameMode != 1 && gameMode != 3 && gameMode != 2) {
            clearedCells = 0;
            clearedAtPassStart = 0;
            shownCleared = 0;
        }
        if (gameMode == 5) {
            // Capped at 5, so pages past the sixth reuse the last triple of bonusTable entries,
            // 27..29.
            int iSrc = stageCursor;
            if (iSrc >= 6) {
                iSrc = 5;
            }
            cpuLevel.setup(bonusTable[13 + iSrc * 3], bonusTable[12 + iSrc * 3]);
            activeLevel.setup(bonusTable[13 + iSrc * 3], bonusTable[12 + iSrc * 3]);
            effectY = 0;
        } else if (gameMode == 4) {
            activeLevel.setup(tileAnimData[5], tileAnimData[4]);
        } else {
            if (gameMode == 0) {
                resetBoard();
                pickDifficulty();
                effectY = -21;
            } else {
                clearTarget = getLevelValue(3);
                // Integer 90 percent: clearTarget 250 gives 225.
                clearWarnAt = 90 * clearTarget / 100;
                effectY = 0;
            }
            activeLevel.setup(getLevelValue(1), getLevelValue(0));
        }
        if (gameMode == 0) {
            setTempo(120, frameTime);
            setScreen(21);
            briefingPage = 0;
        }
    }

    private static void setupScreen() {
        // This is the same world-or-row-2 choice as in advanceBeatPattern; && binds before ||.
        setTempo(levelTable[levelTableOffset + 5 + ((gameMode == 0 || gameMode == 5 && selectedStage >= 0) ? saveSlot : 2)], frameTime);
        if (gameMode == 5) {
            setCpuDelays(bonusTable[32 + stageIndex * 7], bonusTable[33 + stageIndex * 7]);
        } else {
            setCpuDelays(0, levelTable[levelTableOffset + 5 + saveSlot] / 280);
        }
        pieceInPlay = true;
        sweepActive = false;
        if (gameMode == 0) {
            activeLevel.fullRate = cpuLevel.fullRate = (getLevelValue(11) == 100);
            crusherFlight = 0;
        } else if (gameMode == 5) {
            activeLevel.fullRate = cpuLevel.fullRate = (bonusTable[35 + stageIndex * 7] == 100);
        } else {
            cpuLevel.fullRate = true;
            activeLevel.fullRate = true;
        }
        if (gameMode != 1 && gameMode != 2) {
            clearedAtPassStart = 0;
            clearedCells = 0;
        }
    }

    private static void advanceClock(int ticks) {
        boardX += ticks;
        ++passCount;
        if (timeAttackBest <= boardX) {
            // timeAttackBest keeps the highest boardX reached.
            timeAttackBest = boardX;
        }
        if (gameMode == 0 && clearedCells - clearedAtPassStart >= 10 && stageCursor > 0 && pieceQueue[0].kind != 9) {
            // Tiers by the lead of clearedCells over clearedAtPassStart: 10-15, 16-21, 22-29, and 30 or
            // more.
            if (clearedCells - clearedAtPassStart < 16) {
                nextPiece = 0;
            } else if (clearedCells - clearedAtPassStart < 22) {
                nextPiece = 1;
            } else if (clearedCells - clearedAtPassStart < 30) {
                nextPiece = 2;
            } else {
                nextPiece = 3;
            }
            // The loop runs while nextPiece is non-negative, so it places one more item than the
            // tier value. A lead of 25 gives tier 2 and up to three type-8 cells, filling only
            // cells whose flags are 0.
            for (int i = 0; i < 12 && nextPiece >= 0; ++i) {
                if (pieceQueue[i].flags == 0) {
                    pieceQueue[i].kind = 8;
                    pieceQueue[i].flags = 32;
                    --nextPiece;
                }
            }
        }
        advanceBeatPattern();
        if (state != 21) {
            checkLevelUp();
        }
        if (gameMode == 5) {
            int oldTop = boardY;
            if (leftClears > rightClears) {
                boardY++;
                if (boardY > 12) {
                    boardY = 12;
                }
                // More low hits move the split to a higher column, clamped to 4..12. For example,
                // boardY 8 after moving gives reelSlide (8 - 3) * 14 >> 1 = 35.
                reelSlide = (boardY - 3) * 14 >> 1;
                splitMovedRight = true;
                if (leftClears >= 10) {
                    splitFlashFrame = 0;
                }
            } else if (leftClears < rightClears) {
                boardY--;
                if (boardY < 4) {
                    boardY = 4;
                }
                // Mirrored for the other side: boardY 8 gives (16 - 8 - 2) * 14 >> 1 = 42, with
                // the split clamped at 4.
                reelSlide = (16 - boardY - 2) * 14 >> 1;
                splitMovedRight = false;
                if (rightClears >= 10) {
                    splitFlashFrame = 0;
                }
            }
            // The main layer owns columns below boardY and the overlay the rest, so the two
            // ranges cover 0..16 without overlap.
            activeLevel.setRange(0, boardY);
            cpuLevel.setRange(boardY, 16);
            leftClears = 0;
            rightClears = 0;
            if (oldTop != boardY) {
                setDropHold(true, null);
            }
        }
    }

    private static void advanceBeatPattern() {
        // && binds tighter than ||, so the world's own row is used in mode 0, and in mode 5 only
        // while selectedStage is non-negative; otherwise row 2 is used.
        int iOff = ((gameMode == 0 || gameMode == 5 && selectedStage >= 0) ? saveSlot : 2) * 4;
        // The beat fires when the tick's position within the period at levelTable[levelTableOffset +
        // 11 + iOff] equals the current pattern entry minus one. beatStep steps through those
        // entries.
        int iSlot = (passCount - 1) % levelTable[levelTableOffset + 11 + iOff] == levelTable[levelTableOffset + 8 + iOff + beatStep] - 1 ? 1 : 0;
        if (iSlot != 0) {
            sprites[8 + currentLevel].resetAnimation();
            ++beatStep;
            if (beatStep >= levelTable[levelTableOffset + 2]) {
                beatStep = 0;
                inGame = false;
            }
            if (itemCounts[currentLevel] != 0) {
                colorIndex = (colorIndex + 1) % itemCounts[currentLevel];
            }
        }
    }

    private static void checkLevelUp() {
        if (gameMode == 5) {
            int iSrc2 = stageCursor;
            if (iSrc2 >= 6) {
                iSrc2 = 5;
            }
            if (clearedCells >= bonusTable[14 + iSrc2 * 3]) {
                advanceTurn();
            }
            return;
        }
        if (gameMode != 4 && gameMode != 6 && gameMode != 7) {
            if (clearedCells >= getLevelValue(3)) {
                if (gameMode == 0) {
                    // In mode 0, reaching the target only arms targetReached, and only once.
                    if (!targetReached) {
                        effectY = 1;
                        targetReached = true;
                    }
                } else {
                    clearedCells -= getLevelValue(3);
                    shownCleared = clearedCells;
                    if (gameMode == 3) {
                        ++stageCursor;
                        ++clearedIndex;
                        clearTarget = getLevelValue(3);
                        clearWarnAt = 90 * clearTarget / 100;
                    } else {
                        restartStage();
                    }
                }
            }
        }
    }

    private static void markMatches() {
        int j = menuCursor;
        if (chainActive) {
            // clear the previous match marks before scanning again
            for (int i = 0; i < 160; ++i) {
                boardCells[i].flags &= 0xFFFFFF7D;
            }
        }
        boolean hasMatch = false;
        for (int row = 16 - headerBytes[9 + j * 2] + 1; row >= -1; --row) {
            for (int col = 10 - headerBytes[9 + j * 2 + 1] + 1; col >= -1; --col) {
                int firstType = 10;
                boolean isVariant = true;
                for (int idx = headerBytes[27 + j * 2] - 1; idx >= 0; --idx) {
                    Cell neighbor = cellAt(row + rowBytes[j][idx * 2], col + rowBytes[j][idx * 2 + 1]);
                    if (neighbor.kind == 10) {
                        isVariant = false;
                        break;
                    }
                    if (firstType == 10) {
                        firstType = neighbor.kind;
                    } else if (firstType != neighbor.kind) {
                        isVariant = false;
                        break;
                    }
                }
                if (isVariant) {
                    for (int idx = headerBytes[27 + j * 2 + 1] - 1; idx >= 0; --idx) {
                        if (firstType == cellAt(row + rowBytes[j + 9][idx * 2], col + rowBytes[j + 9][idx * 2 + 1]).kind) {
                            isVariant = false;
                            break;
                        }
                    }
                    if (isVariant) {
                        for (int idx = headerBytes[27 + j * 2] - 1; idx >= 0; --idx) {
                            Cell tgt = cellAt(row + rowBytes[j][idx * 2], col + rowBytes[j][idx * 2 + 1]);
                            tgt.flags |= 0x82;
                        }
                        hasMatch = true;
                    }
                }
            }
        }
        // chainActive only drops once a full scan finds no match.
        if (!hasMatch && chainActive) {
            chainActive = false;
        }
    }

    public final static boolean dropColumn(int column, int row, boolean clear) {
        // Works on the row two below the piece's row. When row + 2 is 10 or more the sweep is
        // skipped, but the clear step below still runs on the original row.
        row = row + 2;
        if (row < 10) {
            // Covers four columns, from one left of column to two right, clamped to the board:
            // column 0 gives 0..2 and column 14 gives 13..15.
            int firstColumn = column - 1;
            int lastColumn = column + 2;
            if (firstColumn < 0) {
                firstColumn = 0;
            }
            if (lastColumn >= 16) {
                lastColumn = 15;
            }
            int points = 0;
            for (int col = firstColumn; col <= lastColumn; col = col + 1) {
                Cell tgt = (boardCells[row * 16 + col]);
                if (tgt.kind != 10) {
                    points += menuX;
                    if (tgt.kind >= 3) {
                        if (tgt.kind >= 3 && tgt.kind <= 6) {
                            explodeCell(col, row);
                        } else if (tgt.kind == 7) {
                            addEffect(tgt);
                        } else if (tgt.kind == 8) {
                            points += itemBonus;
                            tgt.value = points;
                            tgt.setAnim(32);
                        }
                        tgt.setAnim(1);
                    }
                    clearedCells = clearedCells + 1;
                    justCleared = true;
                    tgt.kind = 10;
                    tgt.flags = 1;
                    tgt.setAnim(7);
                }
            }
            addScore(points);
        }
        // Restores row so the clear step addresses the original cell, not the swept row.
        row = row - 2;
        if (clear) {
            boardCells[row * 16 + column].setAnim(1);
            setupBoard(activeLevel);
            blocksFalling = true;
            return false;
        }
        return true;
    }

    private static int clearColumn(int x) {
        if (!sweepEnabled) {
            return 0;
        }
        int totalBonus = 0;
        int squares = 0;
        for (int row = 0; row < 10; ++row) {
            Cell tgt = boardCells[row * 16 + x];
            if (tgt.kind >= 3 && tgt.kind < 10) {
                if ((tgt.flags & 0x280) != 0) {
                    if (tgt.kind <= 6) {
                        explodeCell(x, row);
                    } else if (tgt.kind == 7) {
                        addEffect(tgt);
                    }
                }
            }
        }
        for (int row = 0; row < 10; ++row) {
            Cell tgt = boardCells[row * 16 + x];
            if (tgt.kind != 10) {
                if (gameMode == 6 && (tgt.flags & 2) != 0) {
                    tgt.flags |= 0x1000;
                    chainActive = true;
                    sweepCleared++;
                    ++totalBonus;
                }
                if ((tgt.flags & 0x280) != 0) {
                    tgt.flags |= 0x1000;
                    sweepCleared++;
                    ++totalBonus;
                    countSideClear(x, row);
                    if ((tgt.flags & 0x800) != 0) {
                        ++squares;
                        Cell right = cellAt(x + 1, row);
                        Cell below = cellAt(x, row + 1);
                        Cell diag = cellAt(x + 1, row + 1);
                        // Counts the flagged type-8 cells in the 2x2 block whose top-left corner
                        // is this cell. One to four of them score 10, 30, 60 or 100 times bonusUnit;
                        // for example, three with bonusUnit 5 give 300.
                        int neighborFlames = 0;
                        if (below.kind == 8 && (below.flags & 0x280) != 0) {
                            neighborFlames++;
                        }
                        if (diag.kind == 8 && (diag.flags & 0x280) != 0) {
                            neighborFlames++;
                        }
                        if (right.kind == 8 && (right.flags & 0x280) != 0) {
                            neighborFlames++;
                        }
                        if (tgt.kind == 8 && (tgt.flags & 0x280) != 0) {
                            neighborFlames++;
                        }
                        int fameValue = 0;
                        if (neighborFlames == 1) {
                            fameValue = 10 * bonusUnit;
                        } else if (neighborFlames == 2) {
                            fameValue = 30 * bonusUnit;
                        } else if (neighborFlames == 3) {
                            fameValue = 60 * bonusUnit;
                        } else if (neighborFlames == 4) {
                            fameValue = 100 * bonusUnit;
                        }
                        if (fameValue == 0) {
                            tgt.setAnim(16);
                        } else {
                            tgt.setAnim(32);
                        }
                        addScore(fameValue);
                        // sweepBonus grows by menuX per bonus cell and is not reset here. With
                        // menuX 10, successive bonus cells add 10, 20, 30 and so on.
                        sweepBonus += menuX;
                        fameValue += sweepBonus;
                        addScore(sweepBonus);
                        tgt.value += fameValue;
                        tgt.flags |= 0x1000;
                        tgt.setAnim(1);
                    } else if ((tgt.flags & 0x80) != 0) {
                        addScore(menuX);
                    }
                }
            }
        }
        if (gameMode == 0) {
            clearedCells += totalBonus;
        }
        justCleared = totalBonus > 0;
        // A pass that clears nothing, or reaching column 15, ends the sweep. While chainActive is set,
        // the reset of sweepCleared is put off through sweepActive.
        if ((totalBonus == 0 || x == 15) && sweepCleared != 0) {
            blockLanded = true;
            if (!chainActive) {
                sweepCleared = 0;
            } else {
                sweepActive = true;
            }
        }
        if (sweepActive) {
            if (state == 4) {
                sweepActive = false;
                chainActive = false;
                enterMode(true, null);
                sweepCleared = 0;
            } else if (state == 21) {
                sweepActive = false;
                activeScript[49] = 0;
                sweepEnabled = false;
                beatRunning = false;
                activeScript[45] = 16;
                sweepCleared = 0;
            }
        }
        return squares;
    }

    // coordinates outside the 16x10 board map to one shared border cell
    public static final Cell cellAt(int x, int y) {
        if (x >= 0 && x < 16 && y >= 0 && y < 10) {
            return boardCells[y * 16 + x];
        }
        return borderCell;
    }

    public final static void placeCell(int x, int y, Cell cell) {
        if (cell.kind == 10) {
            return;
        }
        Cell tgt;
        (tgt = cellAt(x, y)).copyFrom(cell);
        tgt.setPos(x * 14, y * 14);
        blocksFalling = true;
    }

    public final static void setupBoard(Level level) {
        if (level == cpuLevel) {
            // Pieces spawn at the middle of their own range: boardY 8 puts the overlay piece at
            // column 11 and the main piece at 3.
            cpuLevel.spawn((boardY + 16) / 2 - 1, effects);
            spawnPiece(effects, 0);
            cpuDropTimer = 0;
            cpuPlanTimer = 0;
        } else {
            activeLevel.spawn(boardY / 2 - 1, pieceQueue);
            activeLevel.refresh();
            // shift the preview queue forward by one piece
            for (int i = 0; i < 4; ++i) {
                pieceQueue[i].copyFrom(pieceQueue[4 + i]);
                pieceQueue[4 + i].copyFrom(pieceQueue[8 + i]);
            }
            spawnPiece(pieceQueue, 8);
            if (gameMode != 0 && gameMode != 5) {
                queueSlideX = -36;
                queueSlideY = 0;
            }
            if (gameMode == 0 && targetReached && state != 21) {
                sprites[34].resetAnimation();
                gaugeColumn = -1;
                effectType = 1;
                pieceInPlay = false;
                sweepEnabled = false;
                flashFrame = 0;
                // Faster finishes earn more. Within the first threshold gives tier 4 and 100 times
                // bonusUnit; the next thresholds give 50 and 10 times bonusUnit, and bonusUnit alone
                // if none is met.
                int elapsedSeconds = (int) ((startTime - pauseTime) / 1000L);
                timeRank = 1;
                for (int tier = 0; tier < 3; ++tier) {
                    if (elapsedSeconds <= getLevelValue(16 + tier)) {
                        timeRank = 4 - tier;
                        break;
                    }
                }
                if (timeRank == 4) {
                    timeBonus = 100 * bonusUnit;
                } else if (timeRank == 3) {
                    timeBonus = 50 * bonusUnit;
                } else if (timeRank == 2) {
                    timeBonus = 10 * bonusUnit;
                } else {
                    timeBonus = bonusUnit;
                }
                addScore(timeBonus);
                addScore(bestCombo * menuX);
            }
        }
        // cpuPlanTimer is saved around setDropHold and added back, so the count already reached is
        // kept.
        int tmp = cpuPlanTimer;
        setDropHold(false, level);
        cpuPlanTimer += tmp;
    }

    private static void paintPlayfield(final Graphics g) {
        final Sprite spr = sprites[29];
        final Sprite spr2 = sprites[28];
        spr.drawCells(boardCells);
        Sprite.resetClip();
        for (int idx = 0; idx < 160; ++idx) {
            if (boardCells[idx].animTicks > 0) {
                boardCells[idx].animate();
            }
        }
        if (state != 21) {
            if (gameMode == 0) {
                drawComboStatus();
            }
            int compact = ((gameMode == 0 || gameMode == 5) ? 1 : 0);
            if (gameMode == 0 && queueSlideX == 0) {
                sprites[17].drawFrame(39, 0, 120, 160, false);
            }
            int ax = (compact != 0) ? 17 : 15;
            int ay = (compact != 0) ? 37 : 39;
            Sprite.setClip(-18, 24, 69 + (compact != 0 ? 13 : 29) + (compact != 0 ? 0 : 29), 82);
            int dx = ax + queueSlideX;
            int dy2 = ay + queueSlideY;
            for (int group = (compact != 0) ? 0 : 2; group >= 0; --group) {
                if (compact != 0) {
                    if ((pieceQueue[0].flags & 0x8000) != 0) {
                        sprites[29].drawTile(295, dx, dy2);
                    } else {
                        for (int k = 0; k < 4; ++k) {
                            pieceQueue[k].drawAt(spr, dx, dy2);
                            graphics.setColor(0);
                            graphics.drawRect(dx + pieceQueue[k].x / 14 * 9 - 1, dy2 + pieceQueue[k].y / 14 * 9 - 1, 9, 9);
                        }
                    }
                    if (nextPiece >= 0 && !spr2.drawAnimation(21, 1, dx + pieceQueue[nextPiece].x, dy2 + pieceQueue[nextPiece].y, true)) {
                        spr2.resetAnimation();
                        nextPiece = -1;
                    }
                } else {
                    spr.drawPiece(dx, dy2, pieceQueue, group * 4);
                }
                dx += 36;
                dy2 += 0;
            }
            if (queueSlideX != 0) {
                activeLevel.drawPreview(spr, dx, dy2, 0);
            }
            Sprite.resetClip();
        }
        if (sweepEnabled) {
            int px = getBeatIndex();
            sprites[28].drawAnimation(2, frameTicks, 8 + px, (state != 21) ? 160 : 202, true);
            if (gameMode == 5) {
                drawDigitsWith(leftClears + rightClears, px + 5, (state != 21) ? 102 : 144, 8, 6, sprites[28]);
            } else {
                drawDigitsWith((gameMode == 0) ? (clearedCells - clearedAtPassStart) : passClears, px + 5, (state != 21) ? 102 : 144, 8, 6, sprites[28]);
            }
        }
        if (state != 21) {
            if (pieceInPlay) {
                activeLevel.drawOverlay(spr2);
                activeLevel.draw(spr, 1);
                if (menuIndex > 0) {
                    // Markers 26 and 28 are swapped to match rotateSwapped.
                    if (menuIndex == 26 && rotateSwapped) {
                        menuIndex = 28;
                    }
                    if (menuIndex == 28 && !rotateSwapped) {
                        menuIndex = 26;
                    }
                    switch (menuIndex) {
                        case 26:
                        case 27:
                        case 28:
                            if (activeLevel.row < 7) {
                                spr2.drawAnimation(menuIndex, frameTicks, 8 + activeLevel.column * 14, 111 + activeLevel.row * 14, true);
                            }
                            break;
                        default:
                            spr2.drawAnimation(menuIndex, frameTicks, 8 + activeLevel.column * 14, 111 + activeLevel.row * 14, true);
                            break;
                    }
                }
            }
            if (gameMode == 5) {
                cpuLevel.drawOverlay(spr2);
                cpuLevel.draw(spr, 2);
            }
        }
        if (gameMode < 4 && flashFrame >= 0) {
            if (!sprites[20 + currentLevel].drawFrame(0, flashFrame++, 120, 160, false)) {
                flashFrame = -1;
            }
        }
        if (state == 21) {
            if (stageCursor == 0 && briefingPage == 2 && clearedCells >= getLevelValue(3)) {
                sprites[34].drawAnimation(0, 1, 120, 160, false);
            } else if (stageCursor == 4 && briefingPage == 1) {
                drawComboStatus();
            }
            Sprite.resetClip();
            return;
        }
        sprites[33].setPalette(0);
        if (gameMode == 5) {
            drawTimeline();
            drawWrappedText(String.valueOf(leftClears), -192, 19, 0);
            drawWrappedText(String.valueOf(rightClears), -7, 19, 0);
            Sprite.setClip(0, 30, 240, 290);
            sprites[19].drawFrame(3, 0, 8 + boardY * 14, 111, false);
            Sprite.resetClip();
            drawTime((int) (startTime - ((selectedStage >= 0) ? pauseTime : 0L)) / 1000, 152, 19, 7);
        } else if (gameMode == 4) {
            long tm;
            // the clock blinks during the last ten seconds
            if ((tm = tileAnimData[0 + menuCursor] * 1000 - startTime) > 10000L || stateFrame % 5 < 3) {
                drawClock(tm, 194, 48);
            }
            drawDigitsVariable(boardX, 105, 262, false, 7);
            drawDigitsVariable(timeAttackBest, 233, 262, false, 7);
        } else if (gameMode == 6) {
            drawClock(headerBytes[0 + menuCursor] * 1000 - startTime, 194, 48);
            sprites[33].setPalette(2);
            drawStringById(60 + menuCursor, 15, 18, 0);
            drawStringById(89, 125, 18, 0);
        } else {
            if (gameMode == 0) {
                drawDigitsVariable(stageIndex + 1, 96, 298, false, 7);
                sprites[17].drawFrame(38, 0, 105, 298, false);
                drawDigitsVariable(clearedIndex + 1, 114, 298, false, 7);
            } else {
                drawDigitsVariable(stageCursor + 1, 106, 298, false, 7);
            }
            drawTime((int) (startTime - ((gameMode == 0) ? pauseTime : 0L)) / 1000, 211, 298, 7);
            drawDigits(resultTimer, 104, 15, 6, 7);
            drawDigits(skinIndex, 230, 15, 6, 7);
        }
        sprites[33].setPalette(0);
        if (textY > 0 && resultTimer > 0) {
            --textY;
            drawWrappedText(new StringBuffer().append(strings[90]).append(menuWidth).append(strings[92]).toString(), 0, 176, 0);
            return;
        }
        if (textX > 0 && resultTimer > 0) {
            --textX;
            drawWrappedText(new StringBuffer().append(strings[91]).append(allClearBonus).append(strings[92]).toString(), 0, 176, 0);
        }
    }

	private static void drawTimeline() {
		Sprite tileSprite = sprites[28];
		Sprite reelSprite = sprites[31];
		Sprite.setClip(9, 0, 7 + boardY * 14, 320);
		if (splitFlashFrame >= 0 && splitMovedRight) {
			if (stateFrame % 2 == 0) {
				sprites[19].drawFrame(1, 0, 120, 160, false);
			} else {
				graphics.setColor(15122110);
				graphics.fillRect(9, 270, 7 + boardY * 14 - 9, 9);
			}
		} else {
			sprites[19].drawFrame(1, 0, 120, 160, false);
		}
		Sprite.setClip(9 + boardY * 14, 0, 234, 320);
		if (splitFlashFrame >= 0 && !splitMovedRight) {
			if (stateFrame % 2 == 0) {
				sprites[19].drawFrame(2, 0, 120, 160, false);
			} else {
				graphics.setColor(12570111);
				graphics.fillRect(9 + boardY * 14, 270, 225, 9);
			}
		} else {
			sprites[19].drawFrame(2, 0, 120, 160, false);
		}
		Sprite.resetClip();
		int leftIndex = 0 + saveState * 2;
		int rightIndex = bonusTable[34 + stageIndex * 7] * 2;
		reelSprite.drawAnimation(leftIndex, frameTicks, (7 + boardY * 14 + 9 >> 1) + (splitMovedRight ? reelSlide : 0), 274, true);
		// the same animation must not advance twice in one frame
		if (leftIndex == rightIndex) {
			reelSprite.animTimers[rightIndex] -= frameTicks;
		}
		reelSprite.drawAnimation(rightIndex, frameTicks, (9 + boardY * 14 + 9 + 225 >> 1) - (splitMovedRight ? 0 : reelSlide), 274, true);
		int barX = boardY * 14 + 3;
		if (splitFlashFrame >= 0 && !tileSprite.drawFrame(18, splitFlashFrame++, barX, 271, false) && reelSlide == 0) {
			splitFlashFrame = -1;
		}
		if (reelSlide != 0) {
			reelSlide -= 6;
			if (reelSlide <= 0) {
				reelSlide = 0;
			}
		}
	}

	private static void addEffect(Cell cell) {
		// flyEffects is a ring of 12 (progress, x, y) triples, and flyHead points at the
		// newest one.
		flyHead = (flyHead + 3) % 36;
		flyEffects[flyHead + 0] = 0;
		flyEffects[flyHead + 1] = cell.x;
		flyEffects[flyHead + 2] = cell.y;
	}

	private static void drawComboStatus() {
		int baseY = 38;
		if (state == 21) {
			baseY += 100;
		}
		if (getLevelValue(10) == 0) {
			return;
		}
		sprites[17].drawFrame(1, 0, 184, baseY, false);
		if (itemsShown >= 0) {
			if (itemsShown >= 4) {
				itemsShown = 3;
			}
			if (crusherFlight == 0 && itemsCollected >= 4 && pieceQueue[0].kind != 9) {
				itemsCollected -= 4;
				crusherFlight = 1;
			}
			sprites[29].drawAnimation(302 + itemsShown, 1, 184, baseY, true);
		}
		if (crusherFlight > 0) {
			if (state == 21) {
				crusherFlight = 7;
			}
			if (crusherFlight++ == 8) {
				itemsShown = itemsCollected - 1;
			}
			if (crusherFlight >= 8) {
				// The piece flies from (184, baseY) to (50, 39) over 12 frames, so at crusherFlight
				// 20, x = 184 - 134 = 50.
				int x = 184 + -134 * (crusherFlight - 8) / 12;
				int y = baseY + (39 - baseY) * (crusherFlight - 8) / 12;
				sprites[29].drawFrame(288, 0, x, y, false);
				if (crusherFlight >= 20 && state != 21) {
					pieceQueue[0].kind = 9;
					pieceQueue[0].flags |= 0x8000;
					pieceQueue[0].setPos(0, 0);
					pieceQueue[1].setPos(14, 0);
					pieceQueue[2].setPos(0, 14);
					pieceQueue[3].setPos(14, 14);
					crusherFlight = 0;
				}
			}
		}
		if (flyHead < 0) {
			return;
		}
		for (int k2 = 0; k2 < 36; k2 += 3) {
			if (flyEffects[k2 + 0] >= 0) {
				if (flyEffects[k2 + 0] <= 12) {
					int startX;
					int x1 = (startX = 8 + flyEffects[k2 + 1]) + (194 - startX) * flyEffects[k2 + 0] / 12;
					int startY;
					int y1 = (startY = 111 + flyEffects[k2 + 2]) + (baseY + 10 - startY) * flyEffects[k2 + 0] / 12;
					sprites[28].drawFrame(22, flyEffects[k2 + 0], x1, y1, true);
				} else {
					sprites[29].drawAnimation(302 + (itemsShown + 1 > 3 ? 3 : itemsShown + 1), 1, 184, baseY, false);
					if (!sprites[28].drawFrame(18, flyEffects[k2 + 0] - 12, 184 + (itemsShown + 1) % 2 * 10, baseY + (itemsShown + 1) / 2 * 10, false)) {
						itemsCollected++;
						itemsShown++;
						flyEffects[k2 + 0] = -2;
						if (flyHead == k2) {
							flyHead = -3;
						}
					}
				}
				flyEffects[k2 + 0]++;
			}
		}
	}

	private static void setCpuDelays(int style, int limit) {
		cpuPlanDelay = style;
		cpuDropDelay = limit;
	}

	public static final void setDropHold(boolean hold, Level level) {
		if (!cpuActive) {
			return;
		}
		// In mode 5 the automated piece is cpuLevel, so input for activeLevel is ignored here.
		if (gameMode == 5 && level == activeLevel) {
			return;
		}
		if (hold) {
			cpuPlanTimer = cpuPlanDelay;
		} else {
			cpuPlanTimer = 0;
		}
	}

	private static void updateAutoMove() {
		Level level;
		if (gameMode == 5) {
			level = cpuLevel;
		} else {
			level = activeLevel;
		}
		// During the delay phase, planMove runs when the counter first reaches cpuPlanDelay.
		if (cpuPlanTimer <= cpuPlanDelay) {
			cpuPlanTimer += frameTicks;
			if (cpuPlanTimer >= cpuPlanDelay) {
				planMove(level);
			}
			return;
		}
		if (!cpuPlanReady) {
			return;
		}
		int startCol = level.column;
		if (cpuTurnsLeft != 0) {
			if (cpuTurnsLeft <= 2) {
				cpuTurnsLeft--;
				level.rotate(false);
				return;
			}
			cpuTurnsLeft = (cpuTurnsLeft + 1) % 4;
			level.rotate(true);
			return;
		}
		if (cpuTargetColumn < startCol) {
			level.move(-1, 0);
		} else if (cpuTargetColumn > startCol) {
			level.move(1, 0);
		} else if (cpuDropReady) {
			cpuDropTimer += frameTicks;
			// The piece drops only after cpuDropDelay has accumulated and while the timeline column
			// is more than one column away from the piece.
			if (cpuDropTimer >= cpuDropDelay && (getBeatRow() - startCol > 1 || getBeatRow() - startCol < -1)) {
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
		if (gameMode == 5) {
			left = boardY;
			right = 15;
		} else {
			left = 0;
			right = 15;
		}
		if (endRow >= 0) {
			int scanRight;
			// The scan finds the empty span in the row below the piece. If that span is one column
			// or less, the method returns without planning and cpuPlanReady is left unchanged.
			for (scanRight = startCol; scanRight <= 15 && boardCells[scanRight + endRow * 16].kind == 10; scanRight++) {
			}
			right = scanRight - 1;
			int scanLeft;
			for (scanLeft = startCol; scanLeft >= left && boardCells[scanLeft + endRow * 16].kind == 10; scanLeft--) {
			}
			left = scanLeft + 1;
			if (right <= left) {
				return;
			}
		}
		for (int idx = 0; idx < 160; idx++) {
			grid[idx] = boardCells[idx].kind;
		}
		for (int i = 0; i < 16; i++) {
			int j;
			for (j = 0; j < 10 && grid[i + j * 16] == 10; j++) {
			}
			columnHeights[i] = j - 1;
		}
		searchBestPlacement(left, right, level);
		cpuTargetColumn = bestColumn;
		cpuTurnsLeft = bestTurns;
		cpuPlanReady = true;
		cpuDropReady = true;
	}

	// Tries every column and rotation of the piece between left and right and keeps the best scoring one.
	private static void searchBestPlacement(int left, int right, Level level) {
		for (int i = left; i <= right; i++) {
			for (int j = 0; j < 4; j++) {
				int k = 0;
				boolean conflict = false;
				for (int l = 0; l < 4; l++) {
					int x = level.blocks[l].getColumn() + i;
					pieceCells[l * 3 + 0] = x;
					pieceCells[l * 3 + 1] = level.blocks[l].getRow() + level.row;
					pieceCells[l * 3 + 2] = level.blocks[l].kind;
					if (x < 0 || x > 15 || columnHeights[x] < 0) {
						conflict = true;
						break;
					}
					for (int m = 0; m < l; m++) {
						if (pieceCells[l * 3 + 1] > pieceCells[m * 3 + 1]) {
							int tmpX = pieceCells[l * 3 + 0];
							pieceCells[l * 3 + 0] = pieceCells[m * 3 + 0];
							pieceCells[m * 3 + 0] = tmpX;
							int tmpY = pieceCells[l * 3 + 1];
							pieceCells[l * 3 + 1] = pieceCells[m * 3 + 1];
							pieceCells[m * 3 + 1] = tmpY;
							int tmpE = pieceCells[l * 3 + 2];
							pieceCells[l * 3 + 2] = pieceCells[m * 3 + 2];
							pieceCells[m * 3 + 2] = tmpE;
						}
					}
				}
				if (!conflict) {
					for (int l = 0; l < 4; l++) {
						int x = pieceCells[l * 3 + 0];
						int y = columnHeights[x];
						pieceCells[l * 3 + 1] = y;
						columnHeights[x]--;
						if (columnHeights[x] >= 0) {
							grid[x + y * 16] = pieceCells[l * 3 + 2];
						}
					}
					k = evaluatePlacement(left, right);
					for (int l = 0; l < 4; l++) {
						int x = pieceCells[l * 3 + 0];
						int y = pieceCells[l * 3 + 1];
						columnHeights[x]++;
						if (y >= 0) {
							grid[x + y * 16] = 10;
						}
					}
				}
				int slot = (i * 4 + j) * 3;
				placementScores[slot + 0] = i;
				placementScores[slot + 1] = j;
				placementScores[slot + 2] = k;
				level.rotate(false);
			}
		}
		int best = 0;
		for (int idx = left * 4; idx < (right + 1) * 4; idx++) {
			if (placementScores[idx * 3 + 2] >= placementScores[best * 3 + 2]) {
				best = idx;
			}
		}
		if (gameMode == 5) {
			short period = bonusTable[31 + stageIndex * 7];
			if (best % period == nextRandom(period)) {
				if (best % 4 < 2) {
					best++;
				} else {
					best--;
				}
			}
		}
		bestColumn = placementScores[best * 3 + 0];
		bestTurns = placementScores[best * 3 + 1];
	}

	private static int evaluatePlacement(int left, int right) {
		int score = 0;
		for (int i = 0; i < 4; i++) {
			int cell;
			if ((cell = pieceCells[i * 3 + 0] + pieceCells[i * 3 + 1] * 16) >= 0) {
				boolean up = pieceCells[i * 3 + 1] > 0 && grid[cell] == grid[cell - 16];
				boolean leftSame = pieceCells[i * 3 + 0] > left && grid[cell] == grid[cell - 1];
				boolean down = pieceCells[i * 3 + 1] < 9 && grid[cell] == grid[cell + 16];
				boolean rightSame = pieceCells[i * 3 + 0] < right && grid[cell] == grid[cell + 1];
				if (up) {
					if (leftSame) {
						if (grid[cell] == grid[cell - 16 - 1]) {
							score += 16;
						} else {
							score += 6;
						}
					} else {
						score++;
					}
					if (rightSame) {
						if (grid[cell] == grid[cell - 16 + 1]) {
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
						if (grid[cell] == grid[cell + 16 - 1]) {
							score += 16;
						} else {
							score += 6;
						}
					} else {
						score++;
					}
					if (rightSame) {
						if (grid[cell] == grid[cell + 16 + 1]) {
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
				score += pieceCells[i * 3 + 1];
			}
		}
		return score;
	}

	private static void resetBeatState() {
		beatRunning = false;
		// lastSweptColumn -1 makes the first sweep step clear column 0.
		lastSweptColumn = -1;
		flashFrame = -1;
		passCount = 0;
		pieceRotation = 0;
		passClears = 0;
		passStart = frameTime;
		passWrapped = true;
	}

	private static void startBeatTimer() {
		pieceRotation = 0;
		passClears = 0;
		passStart = frameTime;
		beatRunning = true;
	}

	private static int getBeatIndex() {
		return (pieceRotation >> 8);
	}

	private static int getBeatRow() {
		return (pieceRotation >> 8) / 14;
	}

	private static long getBeatFraction() {
		// unit is one eighth of a pass, and the result is the tenths digit of progress through the
		// current unit (0..9). With moveTime 8000, unit is 1000, and 2350 elapsed gives 23 % 10 =
		// 3.
		long unit = moveTime / 8L;
		return (frameTime - tempoStart) * 10L / unit % 10L;
	}

	private static void setTempo(int bpm, long start) {
		// moveTime is the length of one full pass in frameTime units. For example, bpm 120 gives
		// 960000 / 120 = 8000, or 500 per column.
		moveTime = 960000 / bpm;
		tempoStart = start;
		passCount = 0;
	}

	private static void updateBeat() {
		if (!beatRunning) {
			return;
		}
		// pieceRotation carries 8 fraction bits. Since 57344 = 224 << 8, pieceRotation >> 8 runs
		// from 0 to 224 over one moveTime, and 224 / 14 gives the 16 board columns.
		pieceRotation = (int) (57344L * (frameTime - passStart) / moveTime);
		passWrapped = false;
		if ((pieceRotation >> 8) >= 224) {
			if (clearedCells - clearedAtPassStart >= 10) {
				flashFrame = 0;
			}
			advanceClock(passClears);
			// passStart advances by exactly one moveTime rather than snapping to frameTime, so
			// leftover time carries into the next pass and the sweep stays in tempo.
			passStart += moveTime;
			pieceRotation = (int) (57344L * (frameTime - passStart) / moveTime);
			passClears = 0;
			// bestCombo is recorded only when effectY is 0.
			if (clearedCells - clearedAtPassStart > bestCombo && effectY == 0) {
				bestCombo = clearedCells - clearedAtPassStart;
			}
			clearedAtPassStart = clearedCells;
			passWrapped = true;
		}
		int row = ((pieceRotation >> 8) / 14) % 16;
		// lastSweptColumn steps one column at a time instead of jumping to row, so columns passed
		// during a long frame are still each cleared exactly once. Starting from -1, the first
		// column cleared is 0.
		while (row != lastSweptColumn) {
			lastSweptColumn = (lastSweptColumn + 1) % 16;
			int amount = clearColumn(lastSweptColumn);
			passClears += amount;
			if (gameMode != 0) {
				clearedCells += amount;
			}
		}
	}

	private static void drawTitle() {
		sprites[33].setPalette(0);
		if (titleImg == null) {
			titleImg = createImage(31354, true);
		}
		// Each of the first three entries loads its image lazily. Entry 3 uses titleImg instead.
		if (dropDistance < 3 && sprites[30].frameImages[3 + dropDistance] == null) {
			loadImages(30, 3 + dropDistance);
		}
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		if (dropDistance == 3) {
			graphics.drawImage(titleImg, 120, 20, 17);
		}
		sprites[30].drawAnimation(49 + dropDistance, 1, 120, 160, true);
		sprites[33].setPalette(0);
		drawStringById(141 + dropDistance, 0, dropDistance < 3 ? 255 : 143, 0);
		if (!hardDrop && linkUrls[dropDistance] != null
				&& linkUrls[dropDistance].length() > 1
				&& promptBlink++ % 10 >= 5) {
			graphics.setColor(16711680);
			int offset = dropDistance == 3 ? 60 : 0;
			graphics.fillRect(67, 140 + offset, 106, 32);
			drawStringById(dropDistance < 3 ? 147 : 145, 0, 145 + offset, 0);
		}
	}

	private static void updateTitleMenu() {
		drawTitle();
		if (hardDrop) {
			drawBackdrop(80);
			sprites[33].setPalette(1);
			drawStringById(146, 0, 130, 0);
			drawStringPair(7, 6, 186);
			if (isNewPress(196640)) {
				hardDrop = false;
				// titleImg is recreated by drawTitle on the next frame.
				titleImg = null;
				exitRequested = true;
				errorMessage = linkUrls[dropDistance];
				releasePlayer();
				Thread.yield();
				closePlayer();
				setScreen(6);
				return;
			}
			if (isNewPress(262144)) {
				hardDrop = false;
			}
			return;
		}
		if (isNewPress(4112)) {
			if (dropDistance < 3) {
				sprites[30].setImage(3 + dropDistance, null);
				collectGarbage();
			}
			dropDistance = (dropDistance + 4 - 1) % 4;
		} else if (isNewPress(8256)) {
			if (dropDistance < 3) {
				sprites[30].setImage(3 + dropDistance, null);
				collectGarbage();
			}
			dropDistance = (dropDistance + 1) % 4;
		} else if (isNewPress(131072)) {
			if (dropDistance < 3) {
				sprites[30].setImage(3 + dropDistance, null);
			}
			nextScreen = 10;
			counters[10] = 0;
			setScreen(2);
			collectGarbage();
		} else if (isNewPress(327712) && linkUrls[dropDistance] != null && linkUrls[dropDistance].length() > 1) {
			titleImg = null;
			try {
				hardDrop = true;
			} catch (Exception ex) {
			}
		}
		sprites[30].drawFrame(53, 0, 120, 160, true);
		if (linkUrls[dropDistance] != null && linkUrls[dropDistance].length() > 1) {
			sprites[30].drawFrame(54, 0, 120, 160, true);
		}
	}
}
