import javax.microedition.lcdui.Graphics;

/** Decorative drifting dots drawn over the plain background of the play area (0,30)-(240,290). */
public final class Effects {
    private static int tick;

    // Draws `count` small dots falling at three speeds; called once per frame.
    public static void draw(int count) {
        Graphics g = Sprite.graphics;
        tick++;
        for (int i = 0; i < count; i++) {
            int speed = 1 + i % 3;
            int x = (i * 53 + 17) % 236 + 2;
            int y = 30 + (tick * speed + i * 29) % 258;
            g.setColor(speed == 3 ? 0x8090B0 : 0x405070);  // faster dots are brighter
            g.fillRect(x, y, speed == 1 ? 1 : 2, 2);
        }
    }
}
