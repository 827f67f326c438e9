import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One sprite bank of /anim.bin: image slots, modules (source rectangles), frames (composites of
 * modules) and elements (animations: timed sequences of frames). Drawing goes through the static
 * {@link #graphics} set by GameCanvas.paint.
 *
 * Sprite 29 (block skin) element mapping used by drawCells/drawPiece:
 *   kind (0..9, 11)    board block of that kind, 14 px (kind 10 = empty, not drawn)
 *   10                 match highlight overlay for cells with flags 0x200
 *   12 + kind          preview block, 9 px
 *   32 + anim          cell animation overlay for Cell.anim 1..255 (so 33..287)
 *   288, 295, 302..305 used directly by GameCanvas (flying special, special preview, item counter)
 */
public final class Sprite {
    public static Graphics graphics;

    public int slotCount;         // number of image slots
    public short[] imageIds;      // per slot: image id (index into GameCanvas.images)
    public Image[] frameImages;   // installed images per slot, null = not loaded
    public int[] animTimers;      // per element: accumulated ticks for drawAnimation

    private byte[] modSlot;       // per module: image slot, -1 = current palette slot
    private short[] modRect;      // per module: x, y, w, h
    private short[][] frames;     // per frame: module, dx, dy, transform per part
    private short[][] elements;   // per element: frame, duration per step
    private int palette;

    public Sprite() {
    }

    // Clip in absolute edges (x2, y2 exclusive); applies to all following drawing.
    public static void setClip(int x1, int y1, int x2, int y2) {
        graphics.setClip(x1, y1, x2 - x1, y2 - y1);
    }

    public static void resetClip() {
        setClip(0, 0, 240, 320);
    }

    // Reads exactly one sprite record of /anim.bin.
    public void load(DataInputStream in) throws IOException {
        slotCount = in.readUnsignedByte();
        imageIds = new short[slotCount];
        for (int i = 0; i < slotCount; i++) {
            imageIds[i] = in.readShort();
        }
        int n = in.readShort();
        modSlot = new byte[n];
        modRect = new short[n * 4];
        for (int i = 0; i < n; i++) {
            modSlot[i] = in.readByte();
            for (int k = 0; k < 4; k++) {
                modRect[i * 4 + k] = in.readShort();
            }
        }
        frames = new short[in.readShort()][];
        for (int i = 0; i < frames.length; i++) {
            short[] f = frames[i] = new short[in.readUnsignedByte() * 4];
            for (int k = 0; k < f.length; k += 4) {
                f[k] = in.readShort();
                f[k + 1] = in.readShort();
                f[k + 2] = in.readShort();
                f[k + 3] = (short) in.readUnsignedByte();
            }
        }
        elements = new short[in.readShort()][];
        for (int i = 0; i < elements.length; i++) {
            short[] e = elements[i] = new short[in.readUnsignedByte() * 2];
            for (int k = 0; k < e.length; k += 2) {
                e[k] = in.readShort();
                e[k + 1] = (short) Math.max(1, in.readUnsignedByte());  // duration 0 counts as 1
            }
        }
        animTimers = new int[elements.length];
        frameImages = null;
        palette = 0;
    }

    // Installs the whole slot array; null unloads all images.
    public void setImages(Image[] images) {
        frameImages = images;
    }

    public void setImage(int slot, Image img) {
        if (frameImages != null) {
            frameImages[slot] = img;
        }
    }

    // Dispose before the sprite is dropped.
    public void release() {
        frameImages = null;
        imageIds = null;
        modSlot = null;
        modRect = null;
        frames = null;
        elements = null;
        animTimers = null;
    }

    public int getFrameTotal() {
        return elements.length;
    }

    public int getFrameCount(int element) {
        return elements[element].length / 2;
    }

    // Bounding-box width of the first frame of the element.
    public int frameWidth(int element) {
        short[] e = elements[element];
        if (e.length == 0) {
            return 0;
        }
        short[] f = frames[e[0]];
        int left = Integer.MAX_VALUE;
        int right = Integer.MIN_VALUE;
        for (int k = 0; k < f.length; k += 4) {
            int m = f[k] * 4;
            int w = f[k + 3] >= 4 ? modRect[m + 3] : modRect[m + 2];  // TRANS_* >= 4 swap w and h
            left = Math.min(left, f[k + 1]);
            right = Math.max(right, f[k + 1] + w);
        }
        return f.length == 0 ? 0 : right - left;
    }

    // Selects the palette: the image slot that modules with slot -1 draw from (font colour, block skin).
    public void setPalette(int palette) {
        this.palette = palette;
    }

    public void resetAnimation() {
        for (int i = 0; i < animTimers.length; i++) {
            animTimers[i] = 0;
        }
    }

    // Draws step `frame` of the element. Past the end: wraps with loop, else draws nothing and
    // returns false. A negative step means the last one.
    public boolean drawFrame(int element, int frame, int x, int y, boolean loop) {
        int n = elements[element].length / 2;
        if (n == 0) {
            return false;
        }
        if (frame < 0) {
            frame = n - 1;
        } else if (frame >= n) {
            if (!loop) {
                return false;
            }
            frame %= n;
        }
        drawComposite(elements[element][frame * 2], x, y);
        return true;
    }

    // Advances the element's timer by `ticks` and draws the step it falls in. Returns false on the
    // call that reaches the end (and on every later call when not looping; nothing is drawn then).
    public boolean drawAnimation(int element, int ticks, int x, int y, boolean loop) {
        short[] e = elements[element];
        int total = 0;
        for (int k = 1; k < e.length; k += 2) {
            total += e[k];
        }
        if (total == 0) {
            return false;
        }
        int t = animTimers[element] + ticks;
        boolean running = true;
        if (t >= total) {
            running = false;
            if (!loop) {
                animTimers[element] = total;
                return false;
            }
            t %= total;
        }
        if (t < 0 && loop) {
            t = t % total + total;
        }
        animTimers[element] = t;
        for (int k = 0; k < e.length; k += 2) {
            t -= e[k + 1];
            if (t < 0) {
                drawComposite(e[k], x, y);
                break;
            }
        }
        return running;
    }

    // First step of the element, no timer.
    public void drawTile(int element, int x, int y) {
        drawFrame(element, 0, x, y, false);
    }

    // Board: 16 x 10 cells of 14 px at (8,111) in the current skin, plus highlights and cell animations.
    public void drawCells(Cell[] board) {
        for (int i = 0; i < 160; i++) {
            Cell c = board[i];
            int px = 8 + c.x;
            int py = 111 + c.y;
            if (c.kind != 10) {
                drawFrame(c.kind, 0, px, py, false);
                if ((c.flags & 0x200) != 0) {
                    drawFrame(10, 0, px, py, false);
                }
            }
            if (c.anim > 0 && c.anim < 256 && c.animTicks > 0) {
                // One step per tick, counting animTicks down so the last tick shows the last step.
                int n = getFrameCount(32 + c.anim);
                if (n > 0) {
                    drawFrame(32 + c.anim, n - c.animTicks % n, px, py, true);
                }
            }
        }
    }

    // One queued piece (cells[start..start+3]) at 9-px preview scale with black outlines.
    public void drawPiece(int x, int y, Cell[] cells, int start) {
        if ((cells[start].flags & 0x8000) != 0) {
            drawTile(295, x, y);
            return;
        }
        for (int k = start; k < start + 4; k++) {
            Cell c = cells[k];
            if (c.kind == 10) {
                continue;
            }
            int px = x + c.x / 14 * 9;
            int py = y + c.y / 14 * 9;
            drawFrame(12 + c.kind, 0, px, py, false);
            graphics.setColor(0);
            graphics.drawRect(px - 1, py - 1, 9, 9);
        }
    }

    private void drawComposite(int frame, int x, int y) {
        if (frameImages == null) {
            return;
        }
        short[] f = frames[frame];
        for (int k = 0; k < f.length; k += 4) {
            int m = f[k];
            int slot = modSlot[m] < 0 ? palette : modSlot[m];
            Image img = slot < frameImages.length ? frameImages[slot] : null;
            if (img == null) {
                continue;
            }
            int sx = modRect[m * 4];
            int sy = modRect[m * 4 + 1];
            int w = modRect[m * 4 + 2];
            int h = modRect[m * 4 + 3];
            // A placeholder image smaller than the module would make drawRegion throw.
            if (w <= 0 || h <= 0 || sx + w > img.getWidth() || sy + h > img.getHeight()) {
                continue;
            }
            graphics.drawRegion(img, sx, sy, w, h, f[k + 3], x + f[k + 1], y + f[k + 2],
                    Graphics.TOP | Graphics.LEFT);
        }
    }
}
