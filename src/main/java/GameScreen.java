/*
 * A full-screen canvas that drives the game. Its run loop asks for a repaint about every 70 ms
 * until requestStop is called. paint first walks a boot sequence one step per frame: it shows a
 * background image, calls initGame, waits, loads sounds and counts ticks. After that it hands each
 * frame to GameScreen2, together with the key recorded by keyPressed. Key fields are shared
 * between the input callbacks and paint, with 268435455 meaning no key. The file also draws framed
 * panels with mirrored corner pieces and paged help screens with arrows and a page counter.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameScreen extends FullCanvas implements Runnable {
    private int state = 0;
    GameScreen2 game;
    Scene scene;
    private Image background;

    public int lastKey;
    private int pendingKey;
    public int frames;
    public int releasedKey;

    private boolean stopRequested;

    Sprite mirrorSprite = new Sprite(Image.createImage(1, 1));

    int page;
    int pageTotal;

    int lineCount;

    static final Font smallFont = Font.getFont(0, 0, 8);

	public GameScreen() {
		this.game = new GameScreen2(this);
		// All three key fields start at 268435455, the value paint tests for and resets to when no
		// key is pending or released.
		this.lastKey = (this.pendingKey = (this.releasedKey = 268435455));
        this.frames = 0;
        this.stopRequested = false;
	}

	/**
	 * Anchors the text's top-right corner at x 234, y 300 on the 240×320 screen, the label spot
	 * used for the right soft key.
	 */
	public static void drawRightText(Graphics graphics, String text, int color) {
        graphics.setColor(color);
        graphics.drawString(text, 240 - 6, 300, Graphics.RIGHT | Graphics.TOP);
	}

	/**
	 * Reads the key that paint copied into game.key. It moves the zero-based page with wrap calls,
	 * or returns to the previous screen. It then draws the panel, the arrows, the help content for
	 * the page and the page counter.
	 */
	public final void paintPage(Graphics graphics) {
	    int previousPage = page;
	    switch (game.key) {
            // paint copies each new key into game.key, so these cases are FullCanvas right/left
            // arrows or keys 6/4. -7 is the right soft key, which is labelled 返回.
            case -4:
            case 54:
                page = GameScreen2.wrapIncrement(page, pageTotal, false);
                // The move sound plays only when the wrap call actually returned a different page.
                if (previousPage != page) SessionHolder.playOnce(GameScreen2.moveSound);
                break;

            case -3:
            case 52:
                page = GameScreen2.wrapDecrement(page, pageTotal, false);
                if (previousPage != page) SessionHolder.playOnce(GameScreen2.moveSound);
                break;

            case -7:
				SessionHolder.playOnce(GameScreen2.selectSound);
				game.setNextScreen(game.previousScreen);
				break;
		}
		drawPositiveButton(graphics, 0, 0, 240, 320);
        
        graphics.setColor(0);
        // The left arrow is drawn only when an earlier page exists, and the right arrow only when
        // a later one does, so page 0 of 3 shows just the right arrow.
        if (page > 0) {
        	graphics.drawLine(6, 160, 6, 154);
        	graphics.drawLine(5, 160, 2, 157);
        	graphics.drawLine(2, 157, 5, 154);
        }
        if (page < pageTotal - 1) {
        	graphics.drawLine(240 - 7, 160, 240 - 7, 154);
        	graphics.drawLine(240 - 6, 160, 240 - 3, 157);
        	graphics.drawLine(240 - 3, 157, 240 - 6, 154);
        }

        // Shifts the help content 30 px down. The translate is undone before the counter and
        // label, which use screen coordinates.
        graphics.translate(0, 30);
		game.paintHelp(graphics, page);
		graphics.translate(0, -30);
        // Page is zero-based, so page 1 of 5 shows as "- 2/5 -" centred at y 300.
        graphics.drawString(new StringBuffer().append("- ").append(page + 1).append("/").append(pageTotal).append(" -").toString(), 240 / 2, 300, Graphics.HCENTER | Graphics.TOP);
        drawRightText(graphics, "返回", 0);
	}

    /**
     * Pauses the application whenever the canvas is hidden. The null check covers the case where
     * Gamelet.instance has not been set yet.
     */
    public final void hideNotify() {
        if (Gamelet.instance != null) {
            Gamelet.instance.pauseApp();
        }
	}

    public static void drawLeftText(Graphics graphics, String text, int color) {
        graphics.setColor(color);
        graphics.drawString(text, 6, 300, Graphics.LEFT | Graphics.TOP);
    }
    
	/**
	 * Builds a panel from nested rectangles: a full outer fill, a 10 px band of topColor, an inner
	 * fill from y+2, then an outer-colour frame inset 8 px and a topColor face inset 9 px. It then
	 * places corner frames: iconA at top-left and iconB at bottom-left, each repeated mirrored on
	 * the right side.
	 */
	private void drawButton(Graphics graphics, int x, int y, int width, int height, int iconA, int iconB, int outerColor, int innerColor, int topColor) {
        graphics.setColor(outerColor);
        graphics.fillRect(x, y, width, height);

        graphics.setColor(topColor);
        graphics.fillRect(x + 1, y + 1, width - 2, 10);

        graphics.setColor(innerColor);
        graphics.fillRect(x + 1, y + 2, width - 2, height - 3);
        
        graphics.setColor(outerColor);
        graphics.fillRect(x + 8, y + 2, width - 16, height - 5);

        graphics.setColor(topColor);
        graphics.fillRect(x + 9, y + 3, width - 18, height - 7);
        
        this.game.heroImages.selectFrame(iconA);
        graphics.drawImage(this.game.heroImages.image, x, y,
                Graphics.TOP | Graphics.LEFT);
		// The frame size equals the whole image, so the sprite shows exactly the image just chosen
		// by selectFrame. This is why it is reset after each selectFrame.
		this.mirrorSprite.setImage(this.game.heroImages.image,
				this.game.heroImages.image.getWidth(),
				this.game.heroImages.image.getHeight());
		this.mirrorSprite.defineReferencePixel(0, 0);
		// Transform 2 is Sprite.TRANS_MIRROR. The reference pixel (0,0) then lands on the mirrored
		// image's right edge, so placing it at x+width-1 lines the piece up with the panel's right
		// border.
		this.mirrorSprite.setTransform(2);
		this.mirrorSprite.setRefPixelPosition(x + width - 1, y);
		this.mirrorSprite.paint(graphics);

        this.game.heroImages.selectFrame(iconB);
        graphics.drawImage(this.game.heroImages.image, x, y + height,
                Graphics.BOTTOM | Graphics.LEFT);
		this.mirrorSprite.setImage(this.game.heroImages.image,
				this.game.heroImages.image.getWidth(),
				this.game.heroImages.image.getHeight());
		this.mirrorSprite.defineReferencePixel(0, 0);
		this.mirrorSprite.setTransform(2);
		// Subtracting the image height puts the mirrored bottom piece's lower edge on y+height,
		// matching the left piece, which is anchored BOTTOM.
		this.mirrorSprite.setRefPixelPosition(x + width - 1, y + height - this.game.heroImages.image.getHeight());
		this.mirrorSprite.paint(graphics);
    }
	
	public final void drawNegativeButton(Graphics g, int x, int y, int w, int h) {
        this.drawButton(g, x, y, w, h, 46, 47,
                5535408,
                7708592,
                11579568);
	}

	public final void drawPositiveButton(Graphics g, int x, int y, int w, int h) {
        this.drawButton(g, x, y, w, h, 44, 45,
                7578623,
                11200511,
                16777215);
	}

	/**
	 * Resetting frames on each press makes frames count the painted frames since the last key
	 * press.
	 */
	protected final void keyPressed(int key) {
        this.lastKey = (this.pendingKey = key);
        this.frames = 0;
	}

	protected final void keyReleased(int key) {
	    this.releasedKey = key;
	}

	/**
	 * Negative state means normal play; any other value is a boot step. Each boot call redraws the
	 * white screen and the centred background first.
	 */
	public final void paint(Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
	    if (this.state < 0) {
			// The screen switch runs before the key is handed over. pendingKey is then cleared, so
			// a press reaches game.key in one frame only.
			this.game.changeScreen();
            this.game.key = this.pendingKey;

            this.pendingKey = 268435455;
            this.game.paint(graphics);
        
            this.frames++;

            // After a release, lastKey is cleared only once the frame has painted, so lastKey
            // keeps reporting a held key until it is let go.
            if (this.releasedKey != 268435455) {
                this.lastKey = (this.releasedKey = 268435455);
            }
        
	    	System.gc();
	    } else {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 240, 320);

            // The background is loaded once through Resources and its loader is disposed. The
            // image is kept until boot step 2 drops it.
            if (this.background == null) {
                Resources resources = new Resources('l', 0, 0);
                this.background = resources.getImage();
                resources.dispose();
            }

            graphics.drawImage(this.background, (240 >> 1), (320 >> 1),
                    Graphics.VCENTER | Graphics.HCENTER);
            
            // 啟動流程：0 → 10 → 1 → 20 → 2
            switch (this.state) {
		        // Each boot step returns after drawing, so the background is shown before the slow
		        // initGame and loadSounds calls.
		        case 0:
		            this.state = 10;
		            return;

		        // 1 - 等待計數結束
		        case 1:
		            // animTick is set to 6 in step 10, so this step counts 5, 4, … 0, -1 and moves
		            // to step 20 on the seventh frame.
		            if (--this.game.animTick < 0) {
		                this.state = 20;
		                return;
		            }
		            break;

				// 2 - 計數到 10 後進入畫面 7
		        case 2:
        		    // When pressTick reaches exactly 10, the background is freed, screen 7 is
        		    // queued and any key pressed during boot is discarded.
        		    if (++this.game.pressTick == 10) {
        		    	this.background = null;
    		    	    System.gc();
    		    	    
	            	    this.game.setNextScreen(7);
	            	    this.pendingKey = 268435455;
	            	    // Any negative value switches paint to the game branch from the next
	            	    // frame.
	            	    this.state = -100;
        		    }
	                break;

				case 10:
		            this.game.animTick = 6;
					this.game.initGame();
		            this.state = 1;
		            return;

				case 20:
		        	GameScreen2.loadSounds();
		            this.state = 2;
		            return;
            }
	    }
	}

    public final void requestStop() {
        // Setting stopRequested to true ends the run loop.
        this.stopRequested = true;
    }

	/**
	 * Each pass sets a deadline 70 ms ahead, asks for a repaint and yields until the deadline
	 * passes, giving roughly 14 repaint requests per second. Any exception leaves the loop
	 * silently.
	 */
	public final void run() {
		try {
		    long currentTime;
            while (!this.stopRequested) {
                currentTime = System.currentTimeMillis() + 70L;

                this.repaint();

                while (currentTime > System.currentTimeMillis()) {
                    Thread.yield();
                }

			}
		} catch (Exception e) {
		}

        // The application is destroyed whether the loop ended by requestStop or by an exception.
        Gamelet.instance.notifyDestroyed();
    }

	protected final void showNotify() {
    }
}
