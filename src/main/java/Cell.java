// One block: a square of the 16x10 board (GameCanvas.boardCells) or one of the four squares
// of a queued or falling piece. Kinds: 0..2 colours, 3..6 specials (bomb, row, column, cross),
// 7 item, 8 bonus, 9 crusher piece, 10 empty, 11 wall (the shared off-board cell).
public final class Cell {

    public int kind;
    // Bit set read and written by GameCanvas: 0x01 empty, 0x20 special, 0x40 link cell,
    // 0x80 connected, 0x200 matched, 0x800 square anchor, 0x1000 to remove, 0x8000 crusher piece.
    public int flags;
    // Points shown by the value pop-up (animation 32).
    public int value;
    public boolean falling;
    // Pixel offsets: column*14, row*14 on the board; 0, 14 or 28 inside a piece.
    public int x, y;
    // Current animation id (0 = none) and the ticks it has left.
    public int anim;
    public int animTicks;

    public Cell() {
        reset();
    }

    public Cell(int kind) {
        setType(kind);
    }

    // Empties the cell; the position is kept.
    public void reset() {
        kind = 10;
        flags = 1;
        value = 0;
        falling = false;
        anim = 0;
        animTicks = 0;
    }

    // Decodes a raw type: 10 is empty, 12 and up is the link variant of type - 12,
    // and the specials, items and bonus cells (3..8) get the special bit.
    public void setType(int type) {
        reset();
        if (type == 10) {
            return;
        }
        flags = 0;
        if (type >= 12) {
            type -= 12;
            flags = 0x40;
        }
        kind = type;
        if (type >= 3 && type <= 8) {
            flags |= 0x20;
        }
    }

    // A cell put in a new place is settled until the board checks what is below it again
    // (GameCanvas.updatePlayfield sets falling after moving a cell down a row).
    public void setPos(int x, int y) {
        this.x = x;
        this.y = y;
        falling = false;
    }

    public int getColumn() {
        return x / 14;
    }

    public int getRow() {
        return y / 14;
    }

    // Can this cell complete a 2x2 square of colour k? Specials, items and bonus cells are wild.
    public boolean matches(int k) {
        return kind < 10 && !falling && (kind == k || (kind >= 3 && kind <= 8));
    }

    // Flood-fill test for a link cell: same kind, settled, and not reached yet (0x80).
    public boolean connects(int k) {
        return kind == k && !falling && (flags & 0x80) == 0;
    }

    // Starts animation id. A running value pop-up (16 or 32) is kept when a hit or vanish
    // follows it in the same frame.
    public void setAnim(int id) {
        if (animTicks > 0 && (anim == 16 || anim == 32) && id != 16 && id != 32) {
            return;
        }
        anim = id;
        animTicks = length(id);
    }

    public void resetAnim() {
        anim = 0;
        animTicks = 0;
    }

    // One tick; the animation ends when its ticks run out.
    public void animate() {
        if (--animTicks <= 0) {
            resetAnim();
        }
    }

    public void copyFrom(Cell other) {
        kind = other.kind;
        flags = other.flags;
        value = other.value;
        falling = other.falling;
        x = other.x;
        y = other.y;
        anim = other.anim;
        animTicks = other.animTicks;
    }

    // Draws the block at preview scale (9 px per cell) relative to (px, py).
    public void drawAt(Sprite skin, int px, int py) {
        if (kind != 10) {
            skin.drawFrame(12 + kind, 0, px + x / 14 * 9, py + y / 14 * 9, false);
        }
    }

    // Length in ticks of each animation: 1 hit, 2 square formed, 4..6 explosions, 7 vanish,
    // 16 and 32 pop-ups.
    private static int length(int id) {
        switch (id) {
            case 1:
                return 6;
            case 2:
                return 8;
            case 4:
            case 5:
            case 6:
                return 10;
            case 7:
                return 8;
            case 16:
            case 32:
                return 16;
            default:
                return 0;
        }
    }
}
