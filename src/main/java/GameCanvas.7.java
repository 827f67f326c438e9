import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
  public static boolean running = true;
  public static boolean paused = false;
  public static long frameCount = 0L;
  private static boolean finished;
  private static long frameTime;
  public static Graphics graphics;
  public static int screenState = 0;
  public static int gameState;
  private static int currentWorld;
  private static short[] pieceOffsets;
  private static short[] pieceRotations;
  private static short[] blockTypes;
  private static short[] rowCounts;
  private static short[] activeTable;
  private static short[] columnOffsets;
  private static byte[][] chunks = new byte[20][];
  private static byte[] altTimeLimits;
  public static Sprite[] sprites;
  public static Image[] images;
  public static int levelTarget;
  public static int currentStep;
  public static int stageProgress;
  public static int gameMode;
  private static int extraFlag;
  private static boolean dirtyFlag;
  private static boolean fadeActive;
  private static boolean drawingAlt;
  private static boolean gameStarted;
  private static int difficulty = 2;
  private static StringBuffer nameBuffer;
  private static long accumulatedTime;
  private static long endMillis;
  private static long pausedAt;
  private static long currentTime2;
  private static long mediaPosition;
  public static int frameDelta;
  private static int baseSeed;
  private static int threshold;
  private static int bestCombo;
  private static int pendingLines;
  private static int cameraX;
  private static int clearedCount;
  private static long deadline;
  private static int comboCount2;
  private static boolean bonusReady;
  private static int fxIndex;
  private static int boardWidth = 104;
  private static int frameCounter = 0;
  private static int hudWidth = 0;
  private static int facing;
  private static int bonusCounter;
  private static int stringCount;
  private static boolean boardDirty;
  private static boolean keyDownHeld;
  private static boolean musicPaused;
  private static boolean fireHeld;
  private static boolean jumpHeld;
  private static boolean dropEnabled;
  private static int beatCounter;
  private static int bestScore;
  private static int beatLimit;
  public static int currentPage;
  public static int pageCursor;
  private static int score;
  private static int bulletCount;
  private static int boardTop;
  private static int reloadTicks;
  private static int savedScore;
  private static int pageLength;
  private static int savedBulletCount;
  private static int savedBeatLimit;
  private static int dropTicks;
  private static int itemCount;
  private static int dropCountdown;
  private static int boardShift;
  private static int fallSpeed;
  public static Level globalLayer = new Level();
  private static Level overlayLayer = new Level();
  private static Cell[] cellsMain = new Cell[12];
  private static Cell[] cellsSide = new Cell[4];
  private static Cell[] cells;
  private static int bonusPieceCounter;
  private static int specialCounter;
  private static int itemPieceCounter;
  private static int bgHeight;
  private static int bgSpeed;
  private static int gridCols;
  private static int bonusPoints;
  private static int cellSize;
  private static int bigBonus;
  private static int cellState;
  private static int bonusMessageTimer = 0;
  private static int chainMessageTimer = 0;
  static final int[] dirOffsets = { -1, -1, -1, 0, -1, 1, 0, -1,
                                     0,  1,  1, -1, 1, 0, 1, 1 };
  private static int hitsLow;
  private static int hitsHigh;
  static int colorIndex = 0;
  private static int animTick = 0;
  private static int animFrame;
  private static int animLoops;
  private static int[] columnHeights2 = new int[36];
  private static boolean canSlide;
  private static boolean autoMoveActive;
  private static boolean autoMoveReady;
  private static int autoMoveTimer;
  private static int dropCounter;

  private static void initGame()
  {
    cellState = (int) frameTime;
    // The first call only allocates cells; the game is reset only on later calls.
    if (cells == null)
    {
      cells = new Cell[160];
      for (int i = 0; i < 160; i++)
        cells[i] = new Cell();
      for (int i = 0; i < 12; i++)
        cellsMain[i] = new Cell();
      for (int i = 0; i < 4; i++)
      {
        cellsSide[i] = new Cell();
      }
    }
    else
    {
      if (gameMode == 5)
      {
        canSlide = true;
        boardTop = 8;
        hitsLow = hitsHigh = 0;
        spawnPiece(overlayLayer.pieces, 0);
        spawnPiece(cellsSide, 0);

        overlayLayer.setRegion(boardTop, 16);
        // (8 + 16) / 2 - 1 = 11 for the overlay marker. The main marker at 217 is 7 for boardTop
        // 16 and 3 for boardTop 8.
        overlayLayer.setMarker((boardTop + 16) / 2 - 1, null);
        overlayLayer.init();
      }
      else
      {
        canSlide = false;
        boardTop = 16;
      }
      // Saved scores are 4 bytes apart per world; bestScore uses the same stride per step.
      score = dirtyFlag ? readInt(330 + currentWorld * 4) : 0;
      dirtyFlag = false;
      bulletCount = 0;
      accumulatedTime = 0L;
      if (gameMode == 5 && stageProgress == -1)
        currentPage = -1;
      advanceTurn();
      if (gameMode != 0)
        resetBoard();
      itemCount = -1;
      bonusPieceCounter = specialCounter = itemPieceCounter = 0;
    }
  }

  public static final void resetBoard()
  {
    for (int k = 0; k < 160; k++)
      cells[k].reset();

    if (gameMode == 0)
    {
      // The board is 16 columns by 10 rows of 14-pixel cells, with index = row*16 + column.
      for (int k = 0; k < 160; k++)
      {
        int i = 0;
        // two cell types are packed into each byte
        if (k % 2 == 0)
          i = chunks[currentPage][(k >> 1)] >> 4 & 0xF;
        else
          i = chunks[currentPage][(k >> 1)] & 0xF;

        cells[k].setType(i);
        cells[k].setPos(k % 16 * 14, k / 16 * 14);
      }

      pageCursor = 0;
      // Example: a chunk of 110 bytes holds (110-80)/3 = 10 scripted pieces.
      pageLength = (chunks[currentPage].length - 80) / 3;

      for (int k = 0; k < 36; k++)
      {
        // -1 marks each column height as unset.
        columnHeights2[k] = -1;
      }

      animLoops = -3;
      animTick = 0;
      animFrame = -1;
      bgSpeed = 0;
    }
    baseSeed = getLevelValue(3);

    // Integer division truncates; for example, baseSeed 55 gives 49.
    threshold = ((90 * baseSeed) / 100);
    boardDirty = false;
    keyDownHeld = false;
    fireHeld = true;
    jumpHeld = true;
    dropEnabled = false;
    autoMoveActive = false;

    autoMoveReady = false;
    autoMoveTimer = 0;
    dropCounter = 0;
    boardShift = fallSpeed = 0;
    spawnPiece(globalLayer.pieces, 0);
    spawnPiece(cellsMain, 0);
    spawnPiece(cellsMain, 4);
    spawnPiece(cellsMain, 8);

    globalLayer.setRegion(0, boardTop);
    globalLayer.setMarker(boardTop / 2 - 1, null);
    globalLayer.init();

    resetBeatState();

    cameraX = clearedCount = 0;

    pendingLines = 0;
    deadline = 0L;
    comboCount2 = 0;
    bonusReady = false;
    dropTicks = reloadTicks = 0;
    colorIndex = 0;
    endMillis = accumulatedTime;
    savedScore = score;

    savedBulletCount = bulletCount;
    savedBeatLimit = beatLimit;

    bestCombo = 0;
    dropCountdown = -1;

    if (bestScore >= 999999)
      bestScore = 999999;
  }

  public static final void beginPlay()
  {
    accumulatedTime = 0L;
    endMillis = 0L;
    // Sets the clock origin, so accumulatedTime starts at 0.
    pausedAt = frameTime;

    startBeatTimer();
    musicPaused = false;
    clearInput();
  }

  public static final void ensureStarted()
  {
    // The guard makes repeated calls pause the music only once.
    if (!musicPaused)
    {
      pauseMusic();
      musicPaused = true;
      frameDelta = 0;
    }
  }

  private static void markFinished()
  {
    finished = true;
    musicPaused = false;
    updateFrameTime(true);
  }

  private static void updateFrameTime(boolean resetDelta)
  {
    mediaPosition = currentTime2;
    currentTime2 = getBeatFraction();
    if (resetDelta)
      frameDelta = 0;
    else
      frameDelta = (int)((currentTime2 - mediaPosition + 10L) % 10L);
  }

  private static int nextRandom(int bound)
  {
    if (bound != 0)
    {
      // linear congruential step
      cellState = (cellState * 59051 + 177149) % 14348907;
      // Java's % keeps the sign of the dividend, so a negative state would give a negative result.
      // Negating it keeps the result in 0..bound-1. A bound of 0 returns 0 without advancing the
      // state.
      bound = cellState % bound;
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
      if (pageCursor < pageLength)
      {
        int shape = chunks[currentPage][80 + pageCursor * 3 + 0] & 0xF;
        byte packed = chunks[currentPage][80 + pageCursor * 3 + 1];
        target[start].setType((packed & 0xF0) >> 4);
        target[start + 1].setType(packed & 0xF);
        byte last = chunks[currentPage][80 + pageCursor * 3 + 2];
        target[start + 2].setType((last & 0xF0) >> 4);
        target[start + 3].setType(last & 0xF);
        layoutPiece(shape, target, start);
        pageCursor++;
        return;
      }
      // Level values 11 and 12 are cumulative percentage thresholds for the square and S layouts;
      // the rest use layout 1.
      if ((roll = nextRandom(100)) < getLevelValue(11))
        layout = 0;
      else if (roll < getLevelValue(12))
        layout = 6;
      else
        layout = 1;

      int colorA;
      // colorA and colorB are 0 and 1 in some order. On odd difficulty they may shift to 1 and 2,
      // or double to 0 and 2.
      int colorB = 1 - (colorA = nextRandom(2));
      if ((difficulty & 1) != 0)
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
          // Example: pick 3 gives colorA to slots 3 and 0 and colorB to slots 1 and 2.
          types[((pick + 0) % 4)] = (types[((pick + 1) % 4)] = colorA);
          types[((pick + 2) % 4)] = (types[((pick + 3) % 4)] = colorB);
        }
        else
        {
          // In the square layout, slots 1 and 3 are diagonal to each other.
          types[3] = (types[1] = colorB);
        }
      }
      int specialRoll;
      if ((specialRoll = getLevelValue(9)) != 0)
      {
        ++specialCounter;
        // The chance is counter/(counter+specialRoll) and grows with each miss. With specialRoll
        // 10 and counter 1, a hit has a 1-in-11 chance and drops the counter to -9. Further hits
        // are then impossible until it climbs back above 0.
        if (nextRandom(specialCounter + specialRoll) >= specialRoll)
        {
          specialCounter -= specialRoll;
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
        ++itemPieceCounter;

        // An item is placed only if this piece has no special cell.
        if (!hasSpecial && nextRandom(itemPieceCounter + itemRoll) >= itemRoll)
        {
          itemPieceCounter -= itemRoll;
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
        if ((roll = nextRandom(100)) < activeTable[35 + currentStep * 7])
          layout = 0;
        else if (roll < activeTable[36 + currentStep * 7])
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
      ++bonusPieceCounter;
      if (!hasSpecial && nextRandom(bonusPieceCounter + extraRoll) > extraRoll)
      {
        bonusPieceCounter -= extraRoll;
        // Adding 12 gives a bonus variant of the cell's type.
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
        // Reset comes before setPos so the fourth cell still gets its position.
        target[start + 3].reset();
        target[start + 3].setPos(14, 14);
    }
  }

  public static final void resetDrop()
  {
    cameraX = 0;
    savedScore = score;
    endMillis = accumulatedTime;
  }

  /**
   * This rolls back to the checkpoint taken in resetBoard or resetDrop. Bullets and beat limit are
   * saved only in resetBoard.
   */
  private static void restoreState()
  {
    score = savedScore;
    bulletCount = savedBulletCount;
    beatLimit = savedBeatLimit;
    bestScore = readInt(225 + currentStep * 4);
  }

  public static final void addScore(int points)
  {
    score = score + points;
    if (score >= 999999)
      score = 999999;
    if (bestScore >= 999999)
      bestScore = 999999;
    if (score >= bestScore)
      bestScore = score;
  }

  public static final void trackHeight(int column, int row)
  {
    if (gameMode == 5)
    {
      if (cellAt(column, row).getColumn() < boardTop)
        hitsLow++;
      if (cellAt(column, row).getColumn() > boardTop - 2)
        hitsHigh++;
    }
  }

  private static void updateBoard2()
  {
    if (screenState != 21)
    {
      if (canSlide)
        updateAutoMove();
      if (fireHeld)
        updateInput();
    }

    if (bgHeight == 0)
    {
      // The clock is refreshed only while bgHeight is 0.
      accumulatedTime = frameTime - pausedAt;
    }
    if (keyDownHeld)
    {
      // The flag is consumed before spawnNext, so each press acts once.
      keyDownHeld = false;
      spawnNext();
      setDropHold(true, null);
    }

    if (gameMode == 4)
    {
      // Limits are in seconds; for example, 90 ends the mode at 90000 ms.
      if (accumulatedTime >= columnOffsets[0 + extraFlag] * 1000)
        enterMode(true, null);
    }

    if (gameMode == 6)
    {
      if (accumulatedTime >= altTimeLimits[0 + extraFlag] * 1000)
        enterMode(false, null);
    }

    // Rows go bottom-up, so a cell moved into row+1 is not moved again in the same tick; each
    // falling cell drops exactly one row per update.
    for (int column = 0; column < 16; column++)
    {
      for (int row = 9; row >= 0; row--)
      {
        Cell cell;
        if ((cell = cells[row * 16 + column]).falling)
        {
          int index = row * 16 + column;
          cells[index] = cells[index + 16];
          index += 16;
          cells[index] = cell;
          cell.setPos(column * 14, (row + 1) * 14);
          if (index + 16 < 160 && (cells[index + 16].kind == 10 || cells[index + 16].falling))
            cell.falling = true;
          else
            boardDirty = true;
        }
      }
    }

    if (boardShift != 0)
    {
      int step = 7;
      if (boardShift > 0) step = -7;

      boardShift += step;
      // A positive product means the value crossed zero. Example: 10, then 3, then -4, which is
      // clamped to 0.
      if (boardShift * step > 0)
        boardShift = 0;
    }

    if (fireHeld)
    {
      if (gameMode == 5)
        overlayLayer.update();
      globalLayer.update();
    }

    updateBeat();
    if (!boardDirty)
    {
      return;
    }

    boardDirty = false;

    for (int i = 159; i >= 144; i--)
    {
      if (cells[i].kind != 10)
      {
        cells[i].flags &= ~(0xF82);
      }
    }

    // A cell falls when the cell below is empty (kind 10) or itself falling. The bottom row is
    // handled above and never starts falling here.
    for (int i = 143; i >= 0; i--)
    {
      if (cells[i].kind != 10)
      {
        if (cells[i + 16].kind == 10 || cells[i + 16].falling)
        {
          cells[i].falling = true;
          cells[i].flags &= ~(0xF82);
        }
        else
        {
          cells[i].flags &= ~(0x782);
        }
      }
    }

    if (gameMode == 6)
    {
      markMatches();
    }

    // Each cell is the top-left of a 2x2 block. Columns stop at 14 and rows at 8 so right, below
    // and diag stay on the board.
    for (int column = 0; column < 15; column++)
    {
      for (int row = 8; row >= 0; row--)
      {
        Cell cell;
        if ((cell = cells[row * 16 + column]).kind < 10 && !cell.falling)
        {
          boolean matched = false;
          int index = row * 16 + column;
          Cell right = cells[index + 1];

          Cell below = cells[index + 16];

          Cell diag = cells[index + 16 + 1];

          // Kinds 3 to 8 act as wild here and match whatever colour the rest of the block has.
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
            // The anchor gets 0x800 and the right neighbour 0x400; all four get 0x200. The anchor
            // animation starts only on the first match.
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
      if (((cell = cells[i]).flags & 0x241) == 576)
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
    Cell cell = cells[row * 16 + column];
    Cell same = cell;
    cell.flags |= 0x80;
    if (same.kind >= 3 && same.kind <= 6)
    {
      clearGroup(column, row, same.kind);
    }

    // This recursion has no depth bound of its own and can walk the whole 160-cell board.
    if (row + 1 < 10 && cells[(row + 1) * 16 + column].connects(same.kind))
    {
      markConnected(column, row + 1);
    }

    if (row - 1 >= 0 && cells[(row - 1) * 16 + column].connects(same.kind))
    {
      markConnected(column, row - 1);
    }

    if (column + 1 < 16 && cells[row * 16 + column + 1].connects(same.kind))
    {
      markConnected(column + 1, row);
    }

    if (column - 1 >= 0 && cells[row * 16 + column - 1].connects(same.kind))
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

    // 0x100 marks a cell as visited, so a chain of specials reaches each cell at most once.
    cell.flags |= 0x100;

    if (kind == 3)
    {
      // dirOffsets holds (column, row) pairs for the eight neighbours. At the board edge these
      // reach -1, 16 or 10, so cellAt must accept off-board coordinates.
      for (int k = 0; k < 8; k++)
      {
        Cell near;
        if ((near = cellAt(column + dirOffsets[k * 2], row + dirOffsets[k * 2 + 1])).kind < 10 &&
                (near.flags & 0x100) == 0)
        {
          near.flags |= 0x100;
          if ((near.flags & 0x21) == 32 && !near.falling && near.kind <= 6)
            clearGroup(column + dirOffsets[k * 2], row + dirOffsets[k * 2 + 1], near.kind);
        }
      }
    }

    // Kind 4 sweeps its row, kind 5 its column, and kind 6 both.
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

  private static void spawnNext()
  {
    for (int i = 159; i >= 0; i--)
    {
      // Cells with 0x1000 and without 0x01 become empty; flags = 1 is the empty state used
      // throughout.
      if ((cells[i].flags & 0x1001) == 4096)
      {
        cells[i].kind = 10;
        cells[i].flags = 1;
        boardDirty = true;
      }
    }
    reloadTicks = 0;
    // Modes 4 to 7 award no board-clear bonus.
    if (gameMode == 4 || gameMode == 5 || gameMode == 6 || gameMode == 7)
    {
      return;
    }
    int unifiedType;
    // An empty board pays bigBonus. A board of a single remaining kind pays cellSize, and a mixed
    // board (11) pays nothing.
    if ((unifiedType = checkUniformType()) == 10)
    {
      addScore(bigBonus);
      bonusMessageTimer = 25;
      return;
    }
    if (unifiedType != 11)
    {
      addScore(cellSize);
      chainMessageTimer = 20;
    }
  }

  private static void explodeCell(int column, int row)
  {
    Cell cell = cellAt(column, row);
    Cell same = cell;
    // 0x2000 stops mutual explosions from recursing forever.
    cell.flags |= 0x2000;
    if (same.kind == 4)
    {
      same.setAnim(4);
    }
    else if (same.kind == 5)
    {
      same.setAnim(5);
    }
    else if (same.kind == 6)
    {
      same.setAnim(6);
    }
    if (same.kind == 3)
    {
      int[] offsets = {
              -1, -1, -1, 0, -1, 1, 0, -1, 0, 1, 1, -1, 1, 0, 1, 1,
      };
      for (int k = 0; k < 8; k++)
      {
        Cell near;
        // A neighbouring special explodes first and empties itself. The kind < 10 test below then
        // skips it, so each cell is scored only once.
        if ((near = cellAt(column + offsets[k * 2], row + offsets[k * 2 + 1])).kind >= 3 && near.kind <= 6 && (near.flags & 0x2000) == 0)
        {
          explodeCell(column + offsets[k * 2], row + offsets[k * 2 + 1]);
        }
        if (near.kind < 10)
        {
          int points = gridCols;
          if (near.kind == 8)
          {
            points += bonusPoints;
            near.value = points;
            near.setAnim(32);
          }
          if (near.kind == 7)
          {
            addEffect(near);
          }
          addScore(points);
          trackHeight(column + offsets[k * 2], row + offsets[k * 2 + 1]);
          // Cells already carrying 0x1000 are not counted again.
          if ((near.flags & 0x1000) == 0)
          {
            clearedCount++;
          }
          near.kind = 10;
          near.flags = 1;
          near.setAnim(7);
        }
      }
    }
    if (same.kind == 4 || same.kind == 6)
    {
      for (int k = 0; k < 16; k++)
      {
        Cell near;
        if ((near = cellAt(k, row)).kind >= 3 && near.kind <= 6 && (near.flags & 0x2000) == 0)
        {
          explodeCell(k, row);
        }
        // The centre is skipped here because it is scored and cleared at the end.
        if (near.kind < 10 && k != column)
        {
          int points = gridCols;
          if (near.kind == 8)
          {
            points += bonusPoints;
            near.value = points;
            near.setAnim(32);
          }
          if (near.kind == 7)
          {
            addEffect(near);
          }
          addScore(points);
          trackHeight(k, row);
          if ((near.flags & 0x1000) == 0)
          {
            clearedCount++;
          }
          near.kind = 10;
          near.flags = 1;
          near.setAnim(7);
        }
      }
    }
    if (same.kind == 5 || same.kind == 6)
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
          int points = gridCols;
          if (near.kind == 8)
          {
            points += bonusPoints;
            near.value = points;
            near.setAnim(32);
          }
          if (near.kind == 7)
          {
            addEffect(near);
          }
          addScore(points);
          trackHeight(column, k);
          if ((near.flags & 0x1000) == 0)
          {
            clearedCount++;
          }
          near.kind = 10;
          near.flags = 1;
          near.setAnim(7);
        }
      }
    }
    same.kind = 10;
    same.flags = 1;
    clearedCount++;
    addScore(gridCols);
    trackHeight(column, row);
    boardDirty = true;
  }

  // returns the single kind left on the board, 10 if empty, 11 if mixed
  private static int checkUniformType()
  {
    int type = 10;
    for (int i = 159; i >= 0; i--)
    {
      if (cells[i].kind != 10)
      {
        if (type == 10)
        {
          type = cells[i].kind;
        }
        else if (type != cells[i].kind)
        {
          return 11;
        }
      }
    }
    return type;
  }
}
