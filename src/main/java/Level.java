import javax.microedition.lcdui.Graphics;

// The falling-piece controller: four Cells with pixel offsets inside the piece, the grid
// position of the piece, and its movement, rotation, gravity, locking and top-out on the shared
// board (GameCanvas.cellAt / placeCell), limited to a column range of that board.
public final class Level {

    // Set in GameCanvas.paint; drawing is only valid during paint.
    public static Graphics graphics;

    // Pieces appear two rows above the board and fall in.
    private static final int SPAWN_ROW = -2;

    public Cell[] blocks = new Cell[4];
    // Grid position of the piece origin (the top-left of its 2x2 or 3x3 box).
    public int column, row;
    // Every piece of the stage is a 2x2 square (set by GameCanvas).
    public boolean fullRate;

    // Allowed columns [from, to).
    private int from = 0, to = 16;
    // Gravity: fallRows rows every fallTime ms.
    private int fallRows;
    private int fallTime;
    private long fallTimer;

    public Level() {
        for (int i = 0; i < 4; i++) {
            blocks[i] = new Cell();
        }
    }

    // Gravity from the stage tables (level values 1 and 0): the piece falls `rows` rows every
    // `tenths` tenths of a second. rows 0 turns gravity off; tenths 0 steps every frame.
    public void setup(int rows, int tenths) {
        fallRows = rows;
        fallTime = tenths * 100;
    }

    // Limits the piece to columns [from, to) and pulls it back inside if the range moved under it.
    public void setRange(int from, int to) {
        this.from = from;
        this.to = to;
        int min = 16, max = -1;
        for (int i = 0; i < 4; i++) {
            if (blocks[i].kind != 10) {
                min = Math.min(min, blocks[i].getColumn());
                max = Math.max(max, blocks[i].getColumn());
            }
        }
        int c = column;
        if (c + max >= to) {
            c = to - 1 - max;
        }
        if (c + min < from) {
            c = from - min;
        }
        if (c != column && fits(c, row, true)) {
            column = c;
        }
    }

    // Starts a new piece at the given column above the board; source (if not null) supplies
    // the four cells, otherwise blocks were filled by the caller.
    public void spawn(int column, Cell[] source) {
        if (source != null) {
            for (int i = 0; i < 4; i++) {
                blocks[i].copyFrom(source[i]);
            }
        }
        this.column = column;
        row = SPAWN_ROW;
        fallTimer = 0;
    }

    // Restarts the fall timer: a new or just turned piece gets a full step before it falls
    // or locks.
    public void refresh() {
        fallTimer = 0;
    }

    // Once per frame: gravity on GameCanvas.elapsedTime. A piece that cannot fall at all on a
    // gravity step locks.
    public void update() {
        if (fallRows <= 0) {
            return;
        }
        fallTimer += GameCanvas.elapsedTime;
        if (fallTimer < fallTime) {
            return;
        }
        fallTimer = fallTime > 0 ? fallTimer % fallTime : 0;
        for (int i = 0; i < fallRows; i++) {
            if (!fits(column, row + 1, false)) {
                if (i == 0) {
                    lock();
                }
                return;
            }
            row++;
        }
    }

    public void setPosition(int column, int row) {
        this.column = column;
        this.row = row;
    }

    // Turns the piece a quarter inside its own box (2x2 or 3x3), clockwise for false.
    // A turn that does not fit is undone, so four turns always give the starting piece back.
    public void rotate(boolean ccw) {
        turn(ccw);
        if (!fits(column, row, true)) {
            turn(!ccw);
        }
    }

    // Moves |dc| or |dr| cells one at a time, stopping at the first blocked step.
    public void move(int dc, int dr) {
        int sc = dc > 0 ? 1 : (dc < 0 ? -1 : 0);
        int sr = dr > 0 ? 1 : (dr < 0 ? -1 : 0);
        for (int n = Math.max(Math.abs(dc), Math.abs(dr)); n > 0; n--) {
            if (!fits(column + sc, row + sr, sc != 0)) {
                return;
            }
            column += sc;
            row += sr;
        }
    }

    public void moveLeft() {
        move(-1, 0);
    }

    public void moveRight() {
        move(1, 0);
    }

    // Soft drop, called every frame the drop key is down (first: the press frame). Moves one
    // row and returns it as points; a piece that already rests locks on a fresh press.
    public int drop(boolean first) {
        if (fits(column, row + 1, false)) {
            row++;
            fallTimer = 0;
            return 1;
        }
        if (first) {
            lock();
        }
        return 0;
    }

    // Writes the piece onto the board.
    public void place() {
        for (int i = 0; i < 4; i++) {
            Cell b = blocks[i];
            GameCanvas.placeCell(column + b.getColumn(), row + b.getRow(), b);
        }
    }

    // Draws the piece at board scale; the crusher piece is drawn with block 9 throughout.
    public void draw(Sprite skin, int style) {
        boolean crusher = (blocks[0].flags & 0x8000) != 0;
        for (int i = 0; i < 4; i++) {
            Cell b = blocks[i];
            if (b.kind != 10) {
                skin.drawFrame(crusher ? 9 : b.kind, 0, 8 + column * 14 + b.x, 111 + row * 14 + b.y, false);
            }
        }
    }

    // Marks where the piece would land (marker 27 for the crusher piece, 26 otherwise).
    public void drawOverlay(Sprite fx) {
        int land = row;
        while (fits(column, land + 1, false)) {
            land++;
        }
        if (land == row) {
            return;
        }
        int marker = (blocks[0].flags & 0x8000) != 0 ? 27 : 26;
        for (int i = 0; i < 4; i++) {
            Cell b = blocks[i];
            if (b.kind != 10 && land + b.getRow() >= 0) {
                fx.drawFrame(marker, 0, 8 + column * 14 + b.x, 111 + land * 14 + b.y, false);
            }
        }
    }

    // Draws the piece at preview scale (while the queue slides).
    public void drawPreview(Sprite skin, int x, int y, int start) {
        skin.drawPiece(x, y, blocks, start);
    }

    // Ends the piece where it rests: above the top is a top-out, the crusher piece sweeps the
    // row under it, any other piece is written to the board. Both then spawn the next piece.
    private void lock() {
        for (int i = 0; i < 4; i++) {
            if (blocks[i].kind != 10 && row + blocks[i].getRow() < 0) {
                GameCanvas.enterMode(false, this);
                return;
            }
        }
        if ((blocks[0].flags & 0x8000) != 0) {
            GameCanvas.dropColumn(column, row, true);
            return;
        }
        place();
        GameCanvas.setupBoard(this);
    }

    // True if every non-empty block is on the board, below row 10 free and inside the range
    // (inRange) or the board's columns. Rows above the board are free.
    private boolean fits(int c, int r, boolean inRange) {
        for (int i = 0; i < 4; i++) {
            Cell b = blocks[i];
            if (b.kind == 10) {
                continue;
            }
            int bc = c + b.getColumn();
            int br = r + b.getRow();
            if (bc < (inRange ? from : 0) || bc >= (inRange ? to : 16) || br >= 10) {
                return false;
            }
            if (br >= 0 && GameCanvas.cellAt(bc, br).kind != 10) {
                return false;
            }
        }
        return true;
    }

    // Quarter turn of the block offsets inside an n x n box, n being the piece's extent.
    private void turn(boolean ccw) {
        int n = 0;
        for (int i = 0; i < 4; i++) {
            n = Math.max(n, Math.max(blocks[i].getColumn(), blocks[i].getRow()));
        }
        for (int i = 0; i < 4; i++) {
            int cx = blocks[i].getColumn();
            int cy = blocks[i].getRow();
            if (ccw) {
                blocks[i].setPos(cy * 14, (n - cx) * 14);
            } else {
                blocks[i].setPos((n - cy) * 14, cx * 14);
            }
        }
    }
}
