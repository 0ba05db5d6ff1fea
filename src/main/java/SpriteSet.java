import javax.microedition.lcdui.Graphics;

/**
 * The animation played over every screen while activeCount is above 0: a few sprites rise
 * across the screen, one step a frame. When it ends, the story scroll (screen 8) is queued.
 */
public final class SpriteSet {
    static int activeCount;

    private final GameScreen2 game;
    /** Per sprite: x, y and rise per frame, in pixels. */
    private final int[][] sprites = new int[3][3];

    public SpriteSet(GameScreen2 game) {
        this.game = game;
    }

    public final void start() {
        for (int i = 0; i < sprites.length; i++) {
            sprites[i][0] = 60 + i * 60;
            sprites[i][1] = 360 + i * 40;
            sprites[i][2] = 8 + i * 2;
        }
        activeCount = sprites.length;
    }

    /** Returns true while any sprite is active; any key ends the animation early. */
    public final boolean paint(Graphics g, int key) {
        GameScreen2.fillScreen(g, 0);
        activeCount = 0;
        game.heroImages.selectFrame(3);
        for (int i = 0; i < sprites.length; i++) {
            if (key != 0xfffffff) {
                sprites[i][1] = -100;
            }
            if (sprites[i][1] > -60) {
                g.drawImage(game.heroImages.image, sprites[i][0], sprites[i][1], Graphics.HCENTER | Graphics.VCENTER);
                sprites[i][1] -= sprites[i][2];
                activeCount++;
            }
        }
        if (activeCount == 0) {
            game.setNextScreen(8);
        }
        return activeCount > 0;
    }
}
