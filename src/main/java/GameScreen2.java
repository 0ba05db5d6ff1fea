/*
 * Runs the game's front-end screens (title, sound prompt, main menu, stage-choice slider, story
 * scroll, pause, options, high scores, help pages and a wipe between scenes) and draws each one
 * per frame. The int field screen selects what paint draws. Code asks for a new screen through
 * setNextScreen, and changeScreen applies that request, resets the frame counters and starts the
 * screen's music or loads its scores. paint reads the current key code from key and advances each
 * screen's animation by one step per call. initGame must run before paint reaches any screen that
 * uses stage, sprites, saveData or the score store.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen2 {
	/**
	 * Key code for this frame. 0xfffffff means no key; -7 is cancel, -6/-5 confirm, -1..-4
	 * up/down/left/right, and 42, 50, 52, 53, 54, 56 are the character codes of '*', '2', '4',
	 * '5', '6', '8'.
	 */
	public int key;
	/**
	 * Title-screen blink counter kept in 0..7; changeScreen resets it on every screen change.
	 */
	protected int animTick;
	protected int pressTick;
	/**
	 * Highlighted row, shared by the main menu (0..4) and the options menu (0..3).
	 */
	private int menuIndex;

	/**
	 * Drawn wrapped at 10 characters per line in the story scroll and at 12 per line on help page
	 * 0.
	 */
	String storyText = "控制着魔岛的约克博士是一个野心家，他觊觎蜂巢帝国的紫水晶已久，并趁蜂巢帝国不备之际偷走了它们。被赋予重任的机械兵蜂小布，为夺回紫水晶，一路追踪到险象环生的魔岛，与约克博士展开了生与死的较量。";
	String[] footerLines = { "版本: V 1.0:", "(C)示例工作室 2008", "客服电话:",
			"000-00000000", "客服Email:", "service@", "studio.example" };

	/**
	 * Height of the story frame drawn under the banner image.
	 */
	public static int bannerHeight = 222;
	/**
	 * Screen that was showing before the last change; the score board's cancel key can return
	 * here.
	 */
	protected int previousScreen = -1;
	/**
	 * heroImages frame for each of the four options rows, top to bottom.
	 */
	public static final int[] menuIcons = { 16, 6, 8, 9 };
	/**
	 * Shared by the static helpers, but only created in the constructor, so one instance must
	 * exist before they are called.
	 */
	private static Random random;
	/**
	 * Base y of the two side images on the slider and sound-prompt screens.
	 */
	public static int groundY = 180;
	static SoundPlayer explosionSound;
	static SoundPlayer selectSound;
	static SoundPlayer moveSound;
	static SoundPlayer storyMusic;
	static SoundPlayer chargeSound;
	static SoundPlayer gameOverMusic;
	static SoundPlayer endingMusic;

	static SoundPlayer titleMusic;
	public GameScreen game;
	protected int screen;

	/**
	 * -1 means no screen change is pending.
	 */
	protected int nextScreen = -1;

	Resources textData;
	Resources shipImages;
	/**
	 * Frame counter for the wipe on screen 22, 0..43.
	 */
	int wipeFrame;
	int[] highScores;
	ScoreStore recordStore;
	SpriteSet sprites;
	Resources stageSprites;
	StageScene stage;
	Resources heroImages;
	SaveData saveData;

	public static int nextRandom() {
		return Math.abs(random.nextInt());
	}

	/**
	 * Direction in which the main-menu card is moving after a left or right key.
	 */
	boolean isMovingLeft;
	boolean isMovingRight;
	/**
	 * Direction in which the slider card is moving.
	 */
	boolean isSlidingRight;

	/**
	 * Story scroll offset; the text's top line is drawn at 302 - timer.
	 */
	int timer;

	/**
	 * On the slider screen, true while it animates out toward the main menu and false while it
	 * animates in.
	 */
	boolean isSliding;
	/**
	 * While true, the slider, main menu and sound prompt ignore keys and run their animation. The
	 * main menu sets it, and it stays set into screen 23 so that the slider's entry animation
	 * starts there.
	 */
	boolean isTransitioning;

	/**
	 * Main-menu item whose picture is shown. It only takes menuIndex's value once the card has
	 * wrapped off screen, so the picture changes while the card is hidden.
	 */
	int selectedIndex;
	/**
	 * Slider choice in 0..2. slideStep is the choice currently drawn (frame 24 + slideStep) and
	 * the one passed to stage.enterStage.
	 */
	int sliderIndex;
	/**
	 * Slider card x. Keys are read only when it is exactly 120, the centre.
	 */
	int slidePos;
	int slideStep;
	/**
	 * Main-menu card position. x rests at 120 and y at 250; y 340 is below the screen.
	 */
	int menuItemX = 120;
	int menuItemY = 340;
	/**
	 * X offset of the two side images; 120 is their rest position.
	 */
	int transitionX;

	/**
	 * Needs high >= low. For example, (3, 5) takes the value modulo 3 and adds 3, giving 3..5
	 * inclusive.
	 */
	public static int randomRange(int low, int high) {
		return Math.abs(random.nextInt()) % (high - low + 1) + low;
	}

	public final void changeScreen() {
		// Nothing happens when no change is pending or the target is already showing. Clearing
		// nextScreen afterwards makes repeated calls do nothing.
		if (nextScreen < 0 || screen == nextScreen) {
			return;
		} else {
			previousScreen = screen;
			screen = nextScreen;
			nextScreen = -1;
		}
		animTick = 0;
		pressTick = 0;
		switch (screen) {
		case 8:
			// The story text therefore starts at y 292.
			timer = 10;
			SessionHolder.playLoop(storyMusic);
			break;

		case 0:
			SessionHolder.playLoop(titleMusic);
			break;

		case 2:
			break;

		case 17:
			break;

		case 1:
			menuIndex = 0;
			selectedIndex = menuIndex;
			break;

		case 4:
			game.page = 0;
			break;

		case 16:
			break;

		case 5:
			break;

		case 24:
			// With no record 0 yet, one zero is written for each of the five slots before reading.
			if (!recordStore.hasRecord(0)) {

				// 还没有存档，则将存档各项置0
				for (int i = 0; i < highScores.length; i++) {
					recordStore.writeInt(0, 0);
				}
				recordStore.close();
			}

			// 读取存档
			for (int i = 0; i < highScores.length; i++) {
				// One int is read for each rank slot, in order.
				highScores[i] = recordStore.readInt(0);
			}
			recordStore.close();
			break;
		}
	}

	/**
	 * Builds the stage, sprite set, score store and resources, and loads the level text. The page
	 * count is 5, plus 1 when the line count is not a multiple of 15: 70 lines give 6 pages and 60
	 * lines give 5.
	 */
	public final void initGame() {
		stage = new StageScene(this);
		saveData = new SaveData();
		sprites = new SpriteSet(this);
		highScores = new int[5];
		recordStore = new ScoreStore(1);
		textData = new Resources('r', 1, 1);
		shipImages = new Resources('g', 18, 18);
		stageSprites = new Resources('f', 137, 137);
		game.scene = new Level(textData.readData());
		game.lineCount = game.scene.count;
		game.pageTotal = 5;
		if (game.lineCount % 15 != 0) {
			game.pageTotal++;
		}
		textData.closeStream();
		stage.sceneState = 4;
		stage.nextState = 16;
		// Blocks here, calling updateLoading until it moves nextState away from 16.
		while (stage.nextState == 16) {
			stage.updateLoading(null);
		}
		stage.bgOffsetY = 2000;
		stage.scrollSpeedY = 2;
	}

	public static void loadSounds() {
		// An exception stops the loading where it happens. The fields after it keep their earlier
		// values, and the exception is swallowed.
		try {
			titleMusic = new SoundPlayer(0);
			moveSound = new SoundPlayer(1);
			selectSound = new SoundPlayer(2);
			storyMusic = new SoundPlayer(4);
			explosionSound = new SoundPlayer(7);
			chargeSound = new SoundPlayer(8);
			gameOverMusic = new SoundPlayer(9);
			endingMusic = new SoundPlayer(10);
		} catch (Exception ex) {

		}
	}

	public GameScreen2(GameScreen game) {
		this.game = game;
		// -1 matches no screen, so the first requested screen always counts as a change.
		screen = -1;
		random = new Random(System.currentTimeMillis());
		random.setSeed(System.currentTimeMillis());
		heroImages = new Resources('u', 49, 49);
		heroImages.closeStream();
		transitionX = 120;
		selectedIndex = 0;
	}

	/**
	 * Called once per frame. While the sprite set is active it draws first; when its animation
	 * ends, the key state is cleared before the current screen is drawn.
	 */
	public final void paint(Graphics g) {
		g.setFont(GameScreen.smallFont);

		// 过场动画进行中
		if (SpriteSet.activeCount > 0) {

			// 绘制精灵集对象
			if (sprites.paint(g, key)) {
				// The sprite set used this frame, so the screen is not drawn.
				return;
			} else {

				// 动画结束后清除按键状态
				game.frames = 0;
				// 0xfffffff serves as the "no key" value. Screen 0 leaves as soon as key differs
				// from it.
				game.lastKey = 0xfffffff;
				key = 0xfffffff;
			}
		}
		switch (screen) {
		case 16:
			stage.paint(g);
			return;

		case 0:
			// Any key leaves the title screen. After a sprite animation ends, key is reset, so the
			// screen does not leave on that frame.
			if (key != 0xfffffff) {
				setNextScreen(1);
			}
			stage.paint(g);
			// The prompt shows while animTick is 0..3 and hides for 4..7, so it blinks every 4
			// frames.
			if (animTick < 4) {
				GameScreen2.drawOutlinedText(g, "按任意键开始", 0xffffff, 0, 120,
						170, 0x11);
			}

			// 在 0..7 之间循环，前半段显示提示文字
			animTick++;
			animTick &= 7;
			break;

		case 8:
			paintStoryScroll(g);
			return;

		case 2:
			return;

		case 23:
			heroImages.selectFrame(1);
			g.drawImage(heroImages.image, 0, 0, 20);
			paintSlideMenu(g);
			return;

		case 17:
			return;

		case 1:
			heroImages.selectFrame(1);
			g.drawImage(heroImages.image, 0, 0, 20);
			paintMainMenu(g);
			return;

		case 7:
			heroImages.selectFrame(1);
			g.drawImage(heroImages.image, 0, 0, 20);
			paintSoundPrompt(g);
			break;

		// 暂停
		case 6:

			// Pause screen: '*' resumes play on screen 16.
			fillScreen(g, 0);
			g.setColor(0xffffff);
			g.drawString("暂停", 120, 142, 0x11);
			g.drawString("按(*)继续", 120, 178, 0x11);
			if (key == 42) {
				SessionHolder.resume();
				setNextScreen(16);
			}
			if (stage.state == 18) {
				stage.setNextState(20);
			}
			break;

		case 5:
			return;

		case 4:
			game.paintPage(g);
			return;

		case 19:
			return;

		case 18:
			return;

		case 24:
			paintHighScores(g);
			return;

		case 20:
			paintOptionsMenu(g);
			return;

		case 22:
			// At frame w, the row at y = 20r gets a black band of height w - r when 0 <= w - r <=
			// 20. At w = 5, row 5 gets 0 px, row 4 gets 1 px and so on up to row 0 with 5 px.
			for (int ll = 0; ll < 21; ll++) {
				if (wipeFrame - ll < 0) {
					continue;
				} else {
					g.setColor(0);
					g.fillRect(0, (wipeFrame - ll) * 20, 240, ll);
					continue;
				}
			}

			wipeFrame++;
			// After 44 frames the wipe ends, the scene number advances, and both the stage and
			// this screen go to 16.
			if (wipeFrame == 44) {
				wipeFrame = 0;
				stage.sceneState++;
				stage.setNextState(16);
				setNextScreen(16);
			}
			break;

		case 21:
			return;

		}
	}

	/**
	 * Screen size is taken as 240x320 here and by every clip reset in this class.
	 */
	public static void fillScreen(Graphics g, int color) {
		g.setColor(color);
		g.fillRect(0, 0, 240, 320);
	}

	private static void drawLines(Graphics g, String[] lines, int color, int x, int y,
			int anchor, int startLine, int endLine) {
		g.setColor(color);
		// Draws lines startLine up to the smaller of endLine and the array length, 18 px apart.
		for (int i = startLine; i < lines.length && i < endLine; i++) {
			g.drawString(lines[i], x, y + (i - startLine) * 18, anchor);
		}

	}

	// 按每行固定字数分行显示文字
	private void drawWrappedText(Graphics g, String text, int color, int x,
			int y, int anchor, int startLine, int endLine, int charsPerLine) {
		g.setColor(color);
		// Line count is ceil(length / charsPerLine): 25 characters at 10 per line give 3 lines of
		// 10, 10 and 5. The short last line's length comes from storyText, which both callers pass
		// as text.
		for (int i = startLine; i < (text.length() + charsPerLine - 1)
				/ charsPerLine && i < endLine; i++) {
			if ((i + 1) * charsPerLine <= text.length()) {
				g.drawSubstring(text, i * charsPerLine, charsPerLine, x, y
						+ (i - startLine) * 18, anchor);
			} else {

				// 末尾不足每行最大字符数
				g.drawSubstring(text, i * charsPerLine, storyText.length() - i
						* charsPerLine, x, y + (i - startLine) * 18, anchor);
			}
		}

	}

	/**
	 * Copies the width x height region at (srcX, srcY) of a sheet so that its top-left lands at
	 * (dstX, dstY).
	 */
	public static void drawSpriteClipped(Graphics g, Image image, int dstX, int dstY, int srcX, int srcY,
			int width, int height) {
		drawSpriteAligned(g, image, dstX, dstY, srcX, srcY, width,
				height, 20);
	}

	// 按照anchor对齐所画精灵
	private static void drawSpriteAligned(Graphics g, Image image,
			int dstX, int dstY, int srcX, int srcY,
			int width, int height, int anchor) {
		// Anchor 20 (top-left): the clip shows only the target rectangle, and the sheet is shifted
		// so the source pixel lands on it. With srcX 24 and dstX 60, the sheet is drawn at 36 and
		// shows columns 24..35.
		if (anchor == 20) {

			// 将绘画区域限制在目标矩形内
			g.setClip(dstX, dstY, width, height);
			g.drawImage(image, dstX - srcX, dstY - srcY, 20);

			// 恢复绘画区域
			g.setClip(0, 0, 240, 320);
		} else if (anchor == 3) {
			// Anchor 3 treats (dstX, dstY) as the centre. Other anchors draw nothing.
			g.setClip(dstX - (width >> 1), dstY - (height >> 1), width,
					height);
			g.drawImage(image, dstX - (width >> 1) - srcX, dstY - (height >> 1)
					- srcY, 20);
			g.setClip(0, 0, 240, 320);
		}

	}

	// 显示高分榜
	public final void drawScoreBoard(Graphics g, int newScore, int highlightIndex) {

		switch (key) {

		// 取消
		case -7:
			SessionHolder.playOnce(selectSound);

			// 没有新分数时直接返回上一画面
			if (newScore == 0 && stage.state != 19) {
				setNextScreen(previousScreen);
				break;
			}
			// Writes all five scores, then returns to the main menu.
			for (int i = 0; i < highScores.length; i++) {
				recordStore.writeInt(highScores[i], 0);
			}
			recordStore.close();
			menuIndex = 0;
			setNextScreen(1);
			break;

		
		}

		// 绘制背景
		heroImages.selectFrame(1);
		g.drawImage(heroImages.image, 0, -10, 20);
		g.drawImage(heroImages.image, 0, -57, 20);

		// 绘制标题
		heroImages.selectFrame(15);
		g.drawImage(heroImages.image, 120, 0, 0x11);

		game.drawPositiveButton(g, 0, 12, 240, 280);
		game.drawPositiveButton(g, 0, 295, 240, 25);

		// 绘制描边矩形
		g.setColor(0x76a5ff);
		// A 128x20 blue box with a 126x18 white box inset 1 px gives a 1 px border.
		g.fillRect(56, 10, 128, 20);
		g.setColor(0xffffff);
		g.fillRect(57, 11, 126, 18);
		g.setColor(0);
		g.drawString("高分榜", 120, 11, 0x11);

		// 按照等级逐行绘制高分榜纪录
		for (int i = 0; i < highScores.length; i++) {
			g.setColor(0);
			// 新纪录所在行用红色标出
			if (newScore != 0 && highlightIndex == i)
				g.setColor(0xff0000);
			heroImages.selectFrame(35);

			// Rank icon i is the 12x10 slice at x (i + 1) * 12 of frame 35, centred at (60, row +
			// 9). Row 2 uses source x 36 and centre y 95.
			GameScreen2.drawSpriteAligned(g, heroImages.image, 60, 50 + i * 18
					+ 9, (i + 1) * 12, 0, 12, 10, 3);
			g.drawString(new StringBuffer().append(highScores[i]).append("")
					.toString(), 80, 50 + i * 18, 20);
		}

		// 绘制当前分数
		if (highlightIndex == -1) {
			g.setColor(0xffff00);
			g.drawString(new StringBuffer().append(newScore).append("")
					.toString(), 80, 50 + highScores.length * 18, 20);
		}

		// 返回
		GameScreen.drawRightText(g, "返回", 0);
	}

	private void paintHighScores(Graphics g) {
		// Passing 0 means no highlight, and cancel leaves without saving, as set out in
		// drawScoreBoard.
		drawScoreBoard(g, 0, 0);
	}

	/**
	 * Steps one up. Past the end it wraps to 0 or stays on the last index: (4, 5, true) gives 0
	 * and (4, 5, false) gives 4.
	 */
	public static int wrapIncrement(int i, int maxIndex, boolean isWrapping) {
		if (++i >= maxIndex) {
			i = isWrapping ? 0 : maxIndex - 1;
		}
		return i;
	}

	// 绘制菜单滑动选项
	private void paintSlideMenu(Graphics g) {

		heroImages.selectFrame(4);
		g.drawImage(heroImages.image, 240 - transitionX, groundY + 8, 3);
		heroImages.selectFrame(3);
		g.drawImage(heroImages.image, transitionX - 21, groundY, 3);
		if (!isTransitioning) {

			// 按选择的按键执行相关菜单项
			if (slidePos == 120) {
				switch (key) {

				// 取消，返回主菜单
				case -7:
					SessionHolder.playOnce(selectSound);
					isSliding = true;
					isTransitioning = true;
					break;

				// 确定
				case -6:
				case -5:
				case 53:
					setNextScreen(8);
					transitionX = -120;
					heroImages.dispose();
					return;

				// 向右位移
				case -4:
				case 54:
					SessionHolder.playOnce(moveSound);
					isSlidingRight = true;
					// Moving 2 px off centre starts the motion. The card accelerates right (122,
					// 123, 124, 126, 129 ...), past 290 it wraps to -50 and shows the new choice,
					// then slows into 120 (-50, 35, 77, 98, 109, 114, 117, 118, 119, 120).
					slidePos += 2;
					sliderIndex++;
					sliderIndex %= 3;
					break;

				// 向左位移
				case -3:
				case 52:
					SessionHolder.playOnce(moveSound);
					isSlidingRight = false;
					slidePos -= 2;
					if (sliderIndex > 0) {
						sliderIndex--;
					} else {
						sliderIndex = 2;
					}
					break;

				}

			} else if (slidePos < -50) {

				// 从屏幕左侧出来变为从屏幕右侧出来
				slidePos = 290;
				slideStep = sliderIndex;
			} else if (slidePos < 120) {

				// 从屏幕左侧出来平滑移动到中间
				if (isSlidingRight) {
					// Step is half the remaining distance, at least 1, so the card lands on 120
					// exactly. Away from centre the same rule makes it accelerate.
					slidePos += (120 - slidePos) >> 1 > 1 ? 120 - slidePos >> 1
							: 1;
				} else {
					slidePos -= (120 - slidePos) >> 1 > 1 ? 120 - slidePos >> 1
							: 1;
				}
			} else if (slidePos > 290) {

				// 到右边转到左边缘
				slidePos = -50;
				slideStep = sliderIndex;
			} else if (slidePos > 120) {

				// 从右边缘移动
				if (isSlidingRight) {
					slidePos += (slidePos - 120) >> 1 > 1 ? (slidePos - 120) >> 1
							: 1;
				} else {
					slidePos -= (slidePos - 120) >> 1 > 1 ? (slidePos - 120) >> 1
							: 1;
				}

			}

			// 向左的箭头按钮
			heroImages.selectFrame(13);
			g.drawImage(heroImages.image, 20, 170, 3);

			// 向右的箭头按钮
			heroImages.selectFrame(14);
			g.drawImage(heroImages.image, 220, 170, 3);

			// 当前选项
			heroImages.selectFrame(24 + slideStep);
			g.drawImage(heroImages.image, slidePos, 170, 3);

			GameScreen.drawLeftText(g, "确定", 0);
			GameScreen.drawRightText(g, "返回", 0);
		} else if (!isSliding) {

			// The entry starts on the middle choice, with the card parked at -50 so it slides in
			// once the entry ends.
			slideStep = 1;
			sliderIndex = 1;

			transitionX += 8;
			slidePos = -50;
			if (transitionX >= 120) {

				isTransitioning = false;
			}
		} else {

			transitionX -= 8;
			slidePos = -50;
			if (transitionX < -120) {
				isTransitioning = false;
				isSliding = false;
				setNextScreen(1);
			}
		}
	}

	// 显示设置选项菜单
	private void paintOptionsMenu(Graphics g) {
		switch (key) {

		// 取消
		case -7:
			setNextScreen(16);
			break;

		// 向上
		case -1:
		case 50:
			SessionHolder.playOnce(moveSound);
			menuIndex = wrapDecrement(menuIndex, 4, true);
			break;

		// 向下
		case -2:
		case 56:
			SessionHolder.playOnce(moveSound);
			menuIndex = wrapIncrement(menuIndex, 4, true);
			break;

		case -6:
		case -5:
		case 53:
			switch (menuIndex) {

			// 返回
			case 0:
				setNextScreen(16);
				break;

			case 1:
				// Setting screen directly makes changeScreen record 16, not 20, as previousScreen
				// when help opens.
				screen = 16;
				setNextScreen(4);
				break;

			// 音效
			case 2:
				// volume is either 0, meaning sound off, or 0xff. Frames 10 and 11 show that state.
				if (SessionHolder.volume != 0) {
					SessionHolder.volume = 0;
				} else {
					SessionHolder.volume = 0xff;
				}
				break;

			// 返回主菜单
			case 3:
				menuIndex = 0;
				setNextScreen(1);
				return;

			}
			SessionHolder.playOnce(selectSound);
			break;
		}

		// 绘制选项框
		drawFrame(g, 70, 107, 100, 106);

		// 绘制四个选项
		for (int i = 0; i < 4; i++) {

			// 绘制按钮
			if (i == menuIndex) {
				game.drawPositiveButton(g, 73, 110 + i * 25, 94, 25);
			} else {
				game.drawNegativeButton(g, 73, 110 + i * 25, 94, 25);
			}

			// 绘制按钮内容
			heroImages.selectFrame(menuIcons[i]);
			g.drawImage(heroImages.image, 120, 110 + i * 25 + 12, 0x3);
		}

		// 按钮状态声音
		heroImages.selectFrame(SessionHolder.volume != 0 ? 10 : 11);
		// Drawn at y 172, the centre of row 2 (110 + 2 * 25 + 12).
		g.drawImage(heroImages.image, 135, 172, 0x3);
	}

	// 绘制主菜单滑动选项
	private void paintMainMenu(Graphics g) {
		if (isTransitioning) {
			// Leaving for the slider, y grows from 250 by half the distance, at least 3 (253, 256,
			// 259, 263, 269, 278, 292, 313, 344); at 340 or more, screen 23 is requested.
			menuItemY += (menuItemY - 250) / 2 > 1 ? (menuItemY - 250) / 2 : 3;
			if (menuItemY >= 340)
				setNextScreen(23);
		} else {
			if (menuItemY > 250) {
				menuItemY -= (menuItemY - 250) / 2 > 1 ? (menuItemY - 250) / 2 : 1;
			} else if (menuItemX == 120) {
				isMovingRight = false;
				isMovingLeft = false;
				switch (key) {

				// 确定
				case -6:
				case -5:
				case 53:
					switch (menuIndex) {
					case 0:
						// With a positive saved value at 52, confirm slides out to the slider;
						// otherwise the sprite animation starts.
						if (saveData.getInt(52, 0) > 0) {
							isTransitioning = true;
						} else {
							sprites.start();
						}
						break;

					case 1:
						setNextScreen(4);
						break;

					case 2:
						setNextScreen(24);
						break;

					case 3:
						SessionHolder.volume = SessionHolder.volume != 0 ? 0 : 255;
						break;

					case 4:
						game.requestStop();
						break;
					
					}

					SessionHolder.playOnce(selectSound);
					break;

				// 向右移动
				case -4:
				case 54:
					SessionHolder.playOnce(moveSound);
					menuItemX += 2;
					isMovingRight = true;
					menuIndex = wrapIncrement(menuIndex, 5, true);
					break;

				// 向左移动
				case -3:
				case 52:
					SessionHolder.playOnce(moveSound);
					menuItemX -= 2;
					isMovingLeft = true;
					menuIndex = wrapDecrement(menuIndex, 5, true);
					break;

				}
			} else if (isMovingLeft) {

				// 退到左边
				if (menuItemX < -100) {
					menuItemX = 340;
					selectedIndex = menuIndex;
				} else if (menuItemX < 120) {

					// 还没移到中间，继续从左边移动
					menuItemX -= (120 - menuItemX) << 1;

				} else if (menuItemX > 120) {

					// 移过中间
					menuItemX -= (menuItemX - 120) / 2 > 1 ? (menuItemX - 120) / 2 : 1;
				}

			} else if (isMovingRight) {
				if (menuItemX > 340) {

					// 到右边转到左边
					menuItemX = -100;

					// 切换选中项
					selectedIndex = menuIndex;
				} else if (menuItemX > 120) {
					menuItemX += (menuItemX - 120) << 1;
				} else if (menuItemX < 120) {
					menuItemX += (120 - menuItemX) / 2 > 1 ? (120 - menuItemX) / 2 : 1;
				}
			}
		}

		// Frame 2 is the card's background and frame 5 + selectedIndex its item. Item 3 also gets
		// the volume icon.
		heroImages.selectFrame(2);
		g.drawImage(heroImages.image, menuItemX, menuItemY, 3);

		// 绘制当前菜单项
		heroImages.selectFrame(5 + selectedIndex);
		g.drawImage(heroImages.image, menuItemX, menuItemY - 1, 0x3);
		// 绘制按钮状态
		if (selectedIndex == 3) {
			heroImages.selectFrame(SessionHolder.volume != 0 ? 10 : 11);
			g.drawImage(heroImages.image, menuItemX + 15, menuItemY - 1, 3);
		}
	}

	/**
	 * Three nested 1 px borders around a white interior; width and height need to be at least 6
	 * for the interior to show.
	 */
	public static void drawFrame(Graphics g, int x, int y, int width, int height) {

		g.setColor(52479);
		g.fillRect(x, y, width, height);
		g.setColor(34047);
		g.fillRect(x + 1, y + 1, width - 2, height - 2);
		g.setColor(19860);
		g.fillRect(x + 2, y + 2, width - 4, height - 4);
		g.setColor(0xffffff);
		g.fillRect(x + 3, y + 3, width - 6, height - 6);
	}

	// 是否开启声音
	private void paintSoundPrompt(Graphics g) {

		heroImages.selectFrame(4);
		g.drawImage(heroImages.image, 240 - transitionX, groundY + 8, 3);
		heroImages.selectFrame(3);
		g.drawImage(heroImages.image, transitionX - 21, groundY, 3);
		// Any confirm key sets full volume, cancel sets 0, and both start the slide-out. At 8 px
		// per frame from 120 it takes 31 frames to pass -120 and open the title.
		if (!isTransitioning) {

			// 按选择的按键执行相关菜单项
			switch (key) {
			case -5:
			case -6:
			case 53:
			case -7:
				SessionHolder.volume = key == -7 ? 0 : 0xff;

				
				isTransitioning = true;
				break;

			default:
				break;
			}

			g.setColor(0);
			g.drawString("要打开音效吗?", 120, 173, 0x11);
			GameScreen.drawLeftText(g, "打开", 0);
			GameScreen.drawRightText(g, "关闭", 0);
		} else {

			transitionX -= 8;
			if (transitionX < -120) {
				isTransitioning = false;
				setNextScreen(0);
			}
		}
	}

	/**
	 * Steps one down. Below 0 it wraps to maxIndex - 1 or stays at 0: (0, 5, true) gives 4.
	 */
	public static int wrapDecrement(int i, int maxIndex, boolean isWrapping) {
		if (--i < 0) {
			i = isWrapping ? maxIndex - 1 : 0;
		}
		return i;
	}

	public final void setNextScreen(int screen) {
		// Only records the request; changeScreen applies it.
		nextScreen = screen;
	}

	public static void drawOutlinedText(Graphics g, String text, int textColor, int outlineColor,
			int x, int y, int anchor) {
		// Drawing the text shifted 1 px in four directions under the main copy gives a 1 px
		// outline.
		g.setColor(outlineColor);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.setColor(textColor);
		g.drawString(text, x, y, anchor);
	}

	// 显示帮助文字
	public final void paintHelp(Graphics g, int helpScreenId) {
		g.setColor(0);
		switch (helpScreenId) {
		case 0:
			g.drawString("皇牌空战-诡影苍穹", 10, 7, 20);
			g.drawString("==== 游戏介绍 ====", 10, 43, 20);
			drawWrappedText(g, storyText, 0, 10, 61, 20, 0, 12, 12);
			return;

		case 1:
			g.drawString("==== 操作说明 ====", 10, 7, 20);
			g.drawString("[左软键] 确定/菜单", 10, 43, 20);
			g.drawString("[右软键] 返回", 10, 61, 20);
			g.drawString("[2/上] 向上移动", 10, 79, 20);
			g.drawString("[8/下] 向下移动", 10, 97, 20);
			g.drawString("[4/左] 向左移动", 10, 115, 20);
			g.drawString("[6/右] 向右移动", 10, 133, 20);
			g.drawString("[5/中键] 蓄力", 10, 151, 20);
			return;

		case 2:
			g.drawString("==== 道具说明 ====", 10, 7, 20);
			stageSprites.selectFrame(133);
			g.drawImage(stageSprites.image, 10, 27, 20);
			g.drawString("左轮枪", 46, 27, 20);
			g.drawString("功能：装备左轮枪", 10, 47, 20);
			stageSprites.selectFrame(132);
			g.drawImage(stageSprites.image, 10, 67, 20);
			g.drawString("炸弹", 46, 67, 20);
			g.drawString("功能：装备炸弹", 10, 87, 20);
			stageSprites.selectFrame(135);
			g.drawImage(stageSprites.image, 10, 107, 20);
			g.drawString("喷火器", 46, 107, 20);
			g.drawString("功能：装备喷火器", 10, 127, 20);
			stageSprites.selectFrame(134);
			g.drawImage(stageSprites.image, 10, 147, 20);
			g.drawString("彩蛋枪", 46, 147, 20);
			g.drawString("功能：装备彩蛋枪", 10, 167, 20);
			return;

		case 3:
			stageSprites.selectFrame(131);
			g.drawImage(stageSprites.image, 10, 7, 20);
			g.drawString("榴弹枪", 38, 7, 20);
			g.drawString("功能：装备榴弹枪", 10, 27, 20);
			shipImages.selectFrame(6);
			g.drawImage(shipImages.image, 10, 47, 20);
			g.drawString("维修仓", 51, 67, 20);
			g.drawString("功能：修复两只胳膊", 10, 87, 20);
			stageSprites.selectFrame(95);
			g.drawImage(stageSprites.image, 10, 107, 20);
			g.drawString("红铃铛", 46, 107, 20);
			g.drawString("功能：增加防护罩", 10, 127, 20);
			stageSprites.selectFrame(97);
			g.drawImage(stageSprites.image, 10, 147, 20);
			g.drawString("绿铃铛", 46, 147, 20);
			g.drawString("功能：分身支援", 10, 167, 20);
			return;

		case 4:
			stageSprites.selectFrame(99);
			g.drawImage(stageSprites.image, 10, 7, 20);
			g.drawString("粉铃铛", 46, 7, 20);
			g.drawString("功能：修复一只胳膊", 10, 27, 20);
			stageSprites.selectFrame(101);
			g.drawImage(stageSprites.image, 10, 47, 20);
			g.drawString("白铃铛", 46, 47, 20);
			g.drawString("功能：火力增强", 10, 67, 20);
			stageSprites.selectFrame(103);
			g.drawImage(stageSprites.image, 10, 87, 20);
			g.drawString("蓝铃铛", 46, 87, 20);
			g.drawString("功能：双排子弹", 10, 107, 20);
			stageSprites.selectFrame(93);
			g.drawImage(stageSprites.image, 10, 127, 20);
			g.drawString("黄铃铛", 46, 127, 20);
			g.drawString("功能：无特殊效果", 10, 147, 20);
			return;

		case 5:
			drawLines(g, footerLines, 0, 10, 7, 20, 0, 15);
		}
		return;
	}

	// 滚动显示背景故事
	private void paintStoryScroll(Graphics g) {

		// Banner image on top, then a bordered black frame of bannerHeight just below it, clipped
		// 6 px inside vertically, through which the story rises 1 px per frame.
		heroImages.selectFrame(15);
		g.drawImage(heroImages.image, 0, 0, 20);
		
		// 绘制移动画框
		int i = heroImages.image.getHeight();
		g.setColor(52479);
		g.fillRect(0, i, 240, bannerHeight);
		g.setColor(0x76a5ff);
		g.fillRect(1, i + 1, 238, bannerHeight - 2);
		g.setColor(0x4D94);
		g.fillRect(2, i + 2, 236, bannerHeight - 4);
		g.setColor(0);
		g.fillRect(3, i + 3, 234, bannerHeight - 6);

		game.drawPositiveButton(g, 0, 295, 240, 25);

		// 设置移动画框的Clip，clip以外的区域不绘制
		g.setClip(3, i + 6, 234, bannerHeight - 12);
		// An end line of 11000 lifts the line limit, so the clip alone hides lines outside the
		// frame.
		drawWrappedText(g, this.storyText, 0xffffff, 120,
				302 - this.timer, 0x11, 0, 11000, 10);

		// 恢复Clip
		g.setClip(0, 0, 240, 320);
		GameScreen.drawRightText(g, "继续", 0);
		this.timer++;
		// Cancel skips ahead, and otherwise the stage starts after 390 frames (timer 10 to 400)
		// with the chosen slider value.
		if (key == -7 || timer >= 400) {
			stage.enterStage(slideStep);
			timer = 10;
		}
	}
}
