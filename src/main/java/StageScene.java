/*
 * Runs one stage of a vertically scrolling shooter, one frame per paint call. Each call bumps tick
 * and applies any state requested through setNextState, then advances loading, runs play, shows a
 * dialog page or draws the score board. During play, updateScene draws the background for the
 * current sceneState and fires its scripted events by scrolled distance. It then updates and draws
 * the fixed-size Entity pools in a set order and resolves hits between player bullets, enemies,
 * enemy bullets, items and the player. Every pool entry comes from allocEntity, which reuses the
 * first inactive slot; positions and velocities are in tenths of a pixel. Enemies spawned while a
 * pool is being walked wait in enemyQueue or shotQueue and are copied in after the walk, while
 * triggerEvent and drawDialog turn numbered events and finished dialog lines into spawns, state
 * changes and returns to play.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class StageScene {
   /**
    * Width and height in pixels per sprite type, indexed by type, or by type minus 137 for higher
    * types in spawnEnemy. These sizes become an entity's width and height, which overlaps uses as
    * its hit box and updateEnemies uses to centre the drawn frame. An entry that does not match
    * its frame therefore shifts both the picture and the collision area.
    */
   public static final byte[][] spriteSizes = new byte[][]{
      {14, 13},
      {14, 13},
      {14, 13},
      {14, 13},
      {14, 12},
      {14, 10},
      {15, 14},
      {15, 13},
      {15, 14},
      {15, 13},
      {12, 16},
      {11, 15},
      {12, 16},
      {14, 15},
      {20, 20},
      {16, 13},
      {16, 13},
      {15, 15},
      {15, 15},
      {11, 11},
      {11, 7},
      {11, 11},
      {11, 7},
      {11, 5},
      {8, 9},
      {5, 11},
      {8, 9},
      {10, 8},
      {9, 9},
      {7, 9},
      {7, 9},
      {8, 8},
      {10, 8},
      {16, 12},
      {16, 12},
      {16, 11},
      {16, 11},
      {17, 10},
      {17, 17},
      {10, 17},
      {17, 17},
      {17, 10},
      {17, 17},
      {10, 17},
      {17, 17},
      {16, 13},
      {16, 13},
      {16, 13},
      {16, 13},
      {16, 13},
      {16, 13},
      {16, 13},
      {16, 13},
      {16, 15},
      {16, 16},
      {13, 15},
      {15, 14},
      {16, 10},
      {16, 16},
      {16, 15},
      {22, 20},
      {20, 13},
      {16, 13},
      {18, 16},
      {16, 13},
      {8, 16},
      {4, 16},
      {16, 19},
      {12, 18},
      {40, 23},
      {40, 23},
      {19, 7},
      {13, 13},
      {13, 13},
      {13, 13},
      {16, 10},
      {10, 15},
      {13, 13},
      {16, 10},
      {10, 15},
      {16, 13},
      {16, 13},
      {16, 13},
      {16, 13},
      {13, 13},
      {11, 11},
      {14, 14},
      {13, 14},
      {14, 14},
      {57, 17},
      {57, 17},
      {57, 17},
      {57, 17},
      {15, 13},
      {15, 13},
      {15, 13},
      {15, 13},
      {15, 13},
      {15, 13},
      {15, 13},
      {15, 13},
      {15, 13},
      {15, 13},
      {15, 13},
      {15, 13},
      {48, 25},
      {44, 23},
      {25, 28},
      {25, 19},
      {18, 21},
      {29, 19},
      {25, 28},
      {25, 19},
      {18, 21},
      {25, 28},
      {25, 19},
      {18, 21},
      {25, 28},
      {25, 19},
      {18, 21},
      {7, 7},
      {8, 8},
      {17, 15},
      {19, 20},
      {25, 27},
      {24, 29},
      {14, 14},
      {15, 15},
      {13, 14},
      {14, 15},
      {13, 14},
      {16, 16},
      {16, 16},
      {16, 16},
      {16, 16},
      {16, 16},
      {16, 16}
   };
   /**
    * Direction bits for keysHeld. Each is a distinct power of two, so setKeysForTick can add two
    * of them (KEY_UP plus KEY_RIGHT is 9) and moveByKeys can test each with a mask. Adding the
    * same bit twice would carry into a different direction.
    */
   public static int KEY_UP = 1;
   public static int KEY_DOWN = 2;
   public static int KEY_LEFT = 4;
   public static int KEY_RIGHT = 8;
   /**
    * Frames between shots of firing ground objects, divided by level with integer division in
    * spawnDrop and updateEffects: level 1 gives 80, level 2 gives 40, level 3 gives 26, and level
    * 4, set by enterStage(3), gives 20.
    */
   public static byte baseFireInterval = 80;
   /**
    * Per-slot tables for spawnFormation's five enemies: spawnTypes gives each slot's type and
    * spawnYs its start row. The static block at the end fills them.
    */
   public static final byte[] spawnTypes;
   public static final byte[] spawnYs;
   /**
    * Each row is one formation pattern; its five values become the enemies' frame counters, which
    * updateEnemies counts down before each enemy releases its shot.
    */
   public static final byte[][] lanePatterns;
   /**
    * Explosion stages, one drawn per frame. Each stage lists ellipses as {width, height, color}
    * drawn in order, so later, smaller ones sit on top of earlier, larger ones.
    */
   public static final int[][][] explosionRingData;
   /**
    * Velocities in tenths of a pixel per frame for the four bullets a type 63 enemy fires when it
    * turns sideways.
    */
   public static final int[][] spreadVelocities;
   GameScreen2 game;
   MapRenderer mapRenderer;
   /**
    * Top-level mode that paint dispatches on: 16 loading, 17 play, 18 dialog, 19 score board.
    * Change it only through setNextState, so the switch happens at the start of the next paint.
    */
   int state;
   /**
    * Section of the stage that updateScene and updateLoading run, from 1 to 6. Sections 4 to 6
    * move the player by scripted keys and hand over in a loop, 4 to 5 to 6 to 4. While it is above
    * 3, applyPendingState holds back dialog requests.
    */
   int sceneState;
   /**
    * Sheet loaded for the current section by updateLoading and disposed when the next one loads;
    * events 30 to 35 in triggerEvent also dispose it.
    */
   Resources tempSprites;
   SpriteSheet partSheet;
   Resources stageSprites;
   Resources objectSprites;
   Resources bulletSprites;
   Ship player;
   Boss boss;
   /**
    * Fixed-size entity pools allocated in enterStage. A full pool makes allocEntity return null
    * instead of growing.
    */
   Entity[] playerBullets;
   Entity[] enemies;
   Entity[] enemyBullets;
   Entity[] explosions;
   Entity[] scenery;
   Entity[] items;
   Entity[] shots;
   Entity[] drops;
   /**
    * Holding pools for entities created while enemies or projectiles are being walked.
    * updateEnemies and updateProjectiles copy their active entries into the walked pool once the
    * walk is done.
    */
   Entity[] enemyQueue;
   Entity[] shotQueue;
   /**
    * -1 means nothing is pending. Any other value is taken over by applyPendingState at the start
    * of the next paint.
    */
   protected int nextState = -1;
   boolean exiting;
   boolean startingStage;
   boolean finalPhase;
   boolean fadingOut;
   /**
    * Copy of tick from the last normal play frame. The end screens compare against it, so their
    * exit key is accepted only after at least five frames.
    */
   int resultTick;
   /**
    * Shared by the result and ending sequences. It grows 10 per frame to slide the black cover in
    * from the right and to time the pictures that follow.
    */
   int fadeOffset;
   int slideOffset;
   int rankIndex;
   int dialogPage;
   boolean showLine1;
   boolean showLine2;
   boolean showLine3;
   int blinkTick;
   int introImageY;
   int dialogIndex;
   boolean endingTriggered;
   /**
    * Up to ten rising score pictures, each row {kind, rise, x, y}; kind 0 marks a free row.
    */
   int[][] scorePopups;
   /**
    * Stage of explosionRingData reached by updateExplosion. It is held on the scene rather than on
    * the entity and goes back to 0 when a sequence ends.
    */
   int ringIndex;
   int introTimer;
   boolean introStarted;
   boolean transitionDone;
   boolean bossInFront;
   /**
    * Scroll speed in pixels per frame. While scrollingY is set, scenery and effects move
    * scrollSpeedY*10 tenths per frame, matching the step added to bgOffsetY.
    */
   int scrollSpeedY;
   /**
    * Horizontal scroll step in pixels added to the pools. In section 2 it is the change in
    * bgOffsetX since the previous frame.
    */
   int scrollSpeedX;
   boolean scrollingY;
   boolean scrollingX;
   int phase;
   /**
    * Background offsets in pixels. bgOffsetY is the scrolled distance that the scripted events in
    * updateScene compare against.
    */
   int bgOffsetX;
   int bgOffsetY;
   int tileWidth;
   int tileHeight;
   Image bgImage;
   int tileWidth1;
   int tileHeight1;
   int tileWidth2;
   int tileHeight2;
   /**
    * Position of the descending third layer in section 3. It grows 4 per frame while bgOffsetY is
    * from 3000 to 3999.
    */
   public int descendY;
   int scrollOffsetX;
   int scrollOffsetY;
   Image farLayer;
   int farTileWidth;
   int farTileHeight;
   Image nearLayer;
   int nearTileHeight;
   Image[] layers;
   /**
    * One reusable Sprite whose image, reference pixel and transform are set before each mirrored
    * draw. Only the loading steps of sections 2, 3 and 6 create it.
    */
   Sprite drawer;
   int speedRampTimer;
   int bossTimer;
   int spawnTimer;
   int prevScrollX;
   int stageTimer;
   /**
    * bgOffsetY at which section 3 ends its chase. updateLoading sets it to 1000000, out of reach,
    * until the boss flees; updateScene then moves it to 500 past the current offset.
    */
   int bossTriggerY;
   /**
    * Frame count for sections 4 to 6. At 99 the screen goes black and at 100 the next section
    * loads.
    */
   int stepCounter;
   /**
    * Scripted direction bits that moveByKeys applies to the player in sections 4 to 6.
    */
   int keysHeld;
   /**
    * Cycles 0 to 4 to choose which pickup the next struck carrier releases.
    */
   int nextPickupIndex;
   int tick;
   /**
    * Loading step counter. State 16 in paint runs one step per frame. updateLoading's case labels
    * are stateStep*5, so labels 10, 20 and so on fall on even steps and label 100 on step 20.
    */
   int stateStep;
   int level;
   /**
    * Counts drawSprites calls and drives the blink of low-numbered scenery types.
    */
   int animTick;
   /**
    * Cycles 1, 2, 3, 0 to vary the explosion type that explode places.
    */
   int spawnIndex;
   /**
    * Dialog text indexed by dialogIndex. drawDialog shows each string 12 characters per row, two
    * rows per page.
    */
   String[] dialogLines = {"\u5feb\u628a\u6c34\u6676\u8fd8\u56de\u6765~\uff01",
         "\u5728\u6211\u7684\u9b54\u5c9b\u4e0a\uff0c\u4f60\u7adf\u6562\u7528\u8fd9\u79cd\u53e3\u6c14\u8bb2\u8bdd\uff01\u8ba9\u6211\u7684\u90e8\u4e0b\u597d\u597d\u6536\u62fe\u4f60\u5427\uff01",
         "\u7ad9\u4f4f\uff0c\u4f11\u60f3\u8d8a\u8fc7\u6211\u7684\u5730\u76d8\u4e00\u6b65\uff01",
         "\u53ef\u6076\u7684\u5bb6\u4f19\uff0c\u770b\u6211\u600e\u4e48\u6536\u62fe\u4f60\u5427~\uff01",
         "\u53ef\u6076\u2026\u7adf\u7136\u88ab\u6253\u8d25\u4e86\uff01",
         "\u5662\u8036\uff01\u5168\u901f\u8ffd\u51fb\uff01\uff01",
         "\u5c0f\u5b50\uff0c\u4f60\u7684\u811a\u6b65\u53ea\u80fd\u8d70\u5230\u8fd9\u91cc\u4e86\uff0c\u63a5\u62db\u5427\uff01",
         "\u53e3\u6c14\u8fd9\u4e48\u5927\uff0c\u5374\u4e0d\u582a\u4e00\u51fb\u5462\uff01",
         "\u5662\u8036\uff01\u4e0d\u98de\u5bfb\u5e38\u8def\uff01\uff01",
         "\u54c8\u54c8\uff0c\u53ef\u7231\u7684\u5c0f\u732a\u732a\uff0c\u4f60\u4e5f\u662f\u6765\u963b\u62e6\u6211\u7684\u5417\uff1f",
         "\u6211\u662f\u98de\u5929\u732a\uff0c\u4e0d\u662f\u5c0f\u732a\u732a\uff01\u6df7\u86cb\uff0c\u4e0b\u5730\u72f1\u5427\uff01",
         "\u535a\u58eb\uff0c\u6551\u6211\u2026\u554a\u2026",
         "\u5662\u8036\uff01\u4f60\u7684\u5730\u76d8\u6211\u505a\u4e3b\uff01",
         "\u597d\u5927\u7684\u5bb6\u4f19\uff01",
         "\u6211\u7b49\u4f60\u597d\u4e45\u4e86\uff0c\u63a5\u62db\u5427\uff01",
         "\u4e0d\u2026\u2026\uff0c\u96be\u9053\u5f53\u5e74\u2026\u7684\u5175\u8702\u2026\u5f52\u6765\u4e86\uff1f",
         "\u5662\u8036\uff01\u5175\u8702\u4e2d\u7684\u6218\u6597\u673a\uff01\uff01",
         "\u53ef\u6076\uff0c\u8ba9\u6211\u4eb2\u81ea\u51fa\u9a6c\u5427\uff01",
         "\u770b\u4f60\u518d\u5f80\u54ea\u91cc\u9003\uff01",
         "\u6211\u4e0d\u4f1a\u90a3\u4e48\u5bb9\u6613\u88ab\u6253\u8d25\u7684\uff0c\u770b\u6211\u7684\u79d8\u5bc6\u6b66\u5668\uff01",
         "\u8fd9\u662f\u2026\u2026\uff1f",
         "\u8fd9\u624d\u662f\u6218\u6597\u6838\u5fc3\uff0c\u521a\u624d\u53ea\u4e0d\u8fc7\u4f24\u4e86\u5916\u58f3\u800c\u5df2\u3002",
         "\u554a\u2026\u4e0d\u53ef\u80fd\u2026\u6211\u662f\u4e0d\u4f1a\u88ab\u6253\u8d25\u7684\u2026\u2026",
         "\u7ea6\u514b\u535a\u58eb\uff0c\u4f60\u574f\u4e8b\u505a\u5c3d\uff0c\u73b0\u5728\u5c31\u63a5\u53d7\u6b63\u4e49\u7684\u5ba1\u5224\u5427\uff01"};

   /**
    * Draws one stage of the explosion per call and advances ringIndex. After the last stage the
    * entity is switched off and ringIndex returns to 0, so a full sequence takes seven calls. x
    * and y are in pixels while drop positions are in tenths, hence the divisions by 10.
    */
   private void updateExplosion(Graphics g, Entity entity, int x, int y) {
      if (this.ringIndex < explosionRingData.length) {
         // The first ring clears nearby drops and turns them into collectible items
         if (this.ringIndex == 0) {
            for (int i = 0; i < this.drops.length; i++) {
               // A drop is caught when its centre lies within 75 px sideways and 55 px vertically
               // of the blast. For example, a drop at 100 px is 70 px from a blast at 170 px and
               // counts.
               if (this.drops[i] != null && this.drops[i].active && Math.abs(x - this.drops[i].x / 10) <= 75 && Math.abs(y - this.drops[i].y / 10) <= 55) {
                  this.drops[i].active = false;
                  // The destroyed drop is marked with impact type 122, placed at the drop's own
                  // tenths position as it stands.
                  allocEntity(this.explosions, 122, this.drops[i].x, this.drops[i].y, 0, 0, 0, 0, 0, 0, 0, 0, 0);
                  // The item type is the drop's variant plus 126 and goes into items, where
                  // the player's onHit checks it. timerBase 50 sets how long each item form lasts
                  // in updateEffects.
                  Entity item = this.spawnDrop(this.items, this.drops[i].variant + 126, this.drops[i].x / 10, this.drops[i].y / 10, -1);
                  item.timerBase = 50;
                  item.timer = item.timerBase;
               }
            }
         }

         for (int i = 0; i < explosionRingData[this.ringIndex].length; i++) {
            int ringWidth = explosionRingData[this.ringIndex][i][0];
            int ringHeight = explosionRingData[this.ringIndex][i][1];
            g.setColor(explosionRingData[this.ringIndex][i][2]);
            // Each ellipse is centred on the blast, and a 380-degree sweep covers the whole
            // ellipse. The 30x30 first stage, for example, spans x-15 to x+15.
            g.fillArc(x - (ringWidth >> 1), y - (ringHeight >> 1), ringWidth, ringHeight, 0, 380);
         }

         this.ringIndex++;
      } else {
         entity.active = false;
         this.ringIndex = 0;
      }
   }

   /**
    * Creates the map renderer and loads the map data under 'm' once. Per-stage state is set up
    * later by enterStage.
    */
   public StageScene(GameScreen2 game) {
      this.game = game;
      this.mapRenderer = new MapRenderer(this);
      this.mapRenderer.loadLevel('m');
   }

   /**
    * Draws section 6's background with its left edge at x. Two copies of layers[1] are stacked 320
    * px apart, so one always fills the screen as bgOffsetY wraps, and layers[0] is tiled in the
    * middle. A mirrored layers[1] on the right scrolls with stageTimer instead of bgOffsetY.
    */
   private void drawScrollingBackground(Graphics g, int x) {
      g.drawImage(this.layers[1], x, this.bgOffsetY % 320 - 320, 20);
      g.drawImage(this.layers[1], x, this.bgOffsetY % 320, 20);

      // Enough tiles to cover 320 px plus one above for the wrap. With tileHeight 100,
      // (320+99)/100 is 4, so i runs 0 to 4 and the copies start at offset-100, offset, and so on
      // up to offset+300.
      for (int i = 0; i <= (320 + this.tileHeight - 1) / this.tileHeight; i++) {
         g.drawImage(this.layers[0], x + this.tileWidth1, this.bgOffsetY % this.tileHeight + (i - 1) * this.tileHeight, 20);
      }

      // With reference pixel (0,0) and the mirror transform, the flipped image extends left of its
      // reference point. Placing that point at x + 2*tileWidth1 + tileWidth - 1 puts the panel's
      // right edge there, just right of the middle strip.
      this.drawer.setImage(this.layers[1], this.tileWidth1, this.tileHeight1);
      this.drawer.defineReferencePixel(0, 0);
      this.drawer.setTransform(2);
      this.drawer.setRefPixelPosition(x + (this.tileWidth1 << 1) + this.tileWidth - 1, this.stageTimer % 320 - 320);
      this.drawer.paint(g);
      this.drawer.setRefPixelPosition(x + (this.tileWidth1 << 1) + this.tileWidth - 1, this.stageTimer % 320);
      this.drawer.paint(g);
   }

   /**
    * Three enemies 20 px apart on the top row, of types 4, 5 and 4. spawnEnemy aims each at the
    * player's position at that moment.
    */
   private void spawnTriple(int x) {
      this.spawnEnemy(this.enemies, 4, x, 0);
      this.spawnEnemy(this.enemies, 5, x + 20, 0);
      this.spawnEnemy(this.enemies, 4, x + 40, 0);
   }

   /**
    * Four enemies of types 0 to 3, each 20 px further right and 5 px higher. For example, x 100
    * gives (100,0), (120,-5), (140,-10) and (160,-15). Their different start timers stagger their
    * sideways reversals.
    */
   private void spawnDiagonal(int x) {
      for (int i = 0; i < 4; i++) {
         this.spawnEnemy(this.enemies, 0 + i, x + 20 * i, -5 * i);
      }
   }

   /**
    * Three type 14 enemies 30 px apart, just off the side nearer to x. They start at 240, 270 and
    * 300 when x is over 120, otherwise at 0, -30 and -60. spawnEnemy applies the same 120 split to
    * these spawn x values, so each heads toward the middle.
    */
   private void spawnSideSwoops(int x) {
      for (int i = 0; i < 3; i++) {
         if (x > 120) {
            this.spawnEnemy(this.enemies, 14, 240 + 30 * i, 30);
         } else {
            this.spawnEnemy(this.enemies, 14, -30 * i, 30);
         }
      }
   }

   /**
    * Resets every per-stage value, sets level to stage + 1, allocates fresh pools and sheets, then
    * asks for loading state 16. It always leaves sceneState at 1. The loading steps for sections 4
    * to 6 call enterStage(3), so they reassign their own sceneState straight afterwards.
    */
   public final void enterStage(int stage) {
      this.level = stage + 1;
      this.setNextState(16);
      this.bgOffsetX = 0;
      this.scrollSpeedX = 0;
      this.scrollSpeedY = 0;
      this.introImageY = -160;
      this.introTimer = 0;
      this.bgOffsetY = 0;
      this.sceneState = 1;
      this.tick = 0;
      this.introStarted = false;
      this.finalPhase = false;
      this.fadingOut = false;
      this.exiting = false;
      this.startingStage = false;
      this.scrollingX = false;
      this.stageTimer = 0;
      this.stateStep = 0;
      this.dialogIndex = 0;
      // Ten popup rows, matching the ten slots that addScorePopup searches.
      this.scorePopups = new int[10][4];
      this.endingTriggered = false;
      this.bulletSprites = new Resources('s', 28, 28);
      this.stageSprites = this.game.stageSprites;
      this.objectSprites = new Resources('o', 68, 68);
      this.playerBullets = new Entity[100];
      this.enemies = new Entity[150];
      this.drops = new Entity[50];
      this.enemyBullets = new Entity[100];
      this.scenery = new Entity[150];
      this.explosions = new Entity[20];
      this.items = new Entity[20];
      this.shots = new Entity[10];
      this.shotQueue = new Entity[10];
      this.enemyQueue = new Entity[10];
      Resources sheet = new Resources('p', 59, 20);
      // The part sheet is shared by the player and the boss created below, so both must be built
      // after it.
      this.partSheet = new SpriteSheet(sheet, this);
      sheet.open();
      this.player = new Ship(this, this.partSheet, stage);
      this.boss = new Boss(this, this.partSheet);
      this.game.setNextScreen(16);
   }

   /**
    * One frame. tick counts every call, and a pending state is applied before dispatch, so a state
    * requested during this frame takes effect on the next one.
    */
   public final void paint(Graphics g) {
      this.tick++;
      this.applyPendingState();
      switch (this.state) {
         case 16:
            this.updateLoading(g);
            return;
         case 17: {
            // A null Graphics skips play entirely here, unlike state 16, where updateLoading still
            // advances without drawing.
            if (g == null) {
               return;
            }

            this.updateScene(g);
            // Heads-up display: frame 21 at the top left, then the lives count from frame 35's
            // digit strip. Each glyph is 12 px wide, so an offset of spawnLives*12 picks the glyph
            // for that number.
            this.game.heroImages.selectFrame(21);
            g.drawImage(this.game.heroImages.image, 2, 0, 20);
            this.game.heroImages.selectFrame(35);
            GameScreen2.drawSpriteClipped(g, this.game.heroImages.image, 32, 10, this.player.spawnLives * 12, 0, 12, 10);
            // Score digits are drawn from the last one leftward, 10 px apart, starting at x 228. A
            // score of 305 puts '5' at 228, '0' at 218 and '3' at 208.
            String scoreText = new StringBuffer().append(this.player.score).append("").toString();
            int length = scoreText.length();
            for (int i = 0; i < scoreText.length(); i++) {
               char digit = scoreText.charAt(length - i - 1);
               this.game.heroImages.selectFrame(35);
               GameScreen2.drawSpriteClipped(g, this.game.heroImages.image, 240 - 10 * (i + 1) - 2, 2, (digit - '0') * 12, 0, 12, 10);
            }

            // Anchor 24 is top-right, so this label's right edge lands at 240 - length*10 - 2,
            // just left of the first digit: 208 for a three-digit score.
            this.game.heroImages.selectFrame(20);
            g.drawImage(this.game.heroImages.image, 240 - length * 10 - 2, 2, 24);

            // Each active popup rises 2 px per frame from its stored position and is cleared when
            // rise reaches 20, so it lasts 10 frames. Kinds 1 and 2 select frames 22 and 23.
            for (int i = 0; i < this.scorePopups.length; i++) {
               if (this.scorePopups[i][0] != 0) {
                  if (this.scorePopups[i][0] == 1) {
                     this.game.heroImages.selectFrame(22);
                  } else if (this.scorePopups[i][0] == 2) {
                     this.game.heroImages.selectFrame(23);
                  }

                  g.drawImage(this.game.heroImages.image, this.scorePopups[i][2], this.scorePopups[i][3] - this.scorePopups[i][1], 3);
                  this.scorePopups[i][1] += 2;
                  if (this.scorePopups[i][1] == 20) {
                     this.scorePopups[i][0] = 0;
                     this.scorePopups[i][1] = 0;
                  }
               }
            }

            // Result sequence, with scrolling stopped. The black cover grows 10 px per frame from
            // the right edge and covers the whole screen after 24 frames; the x given to fillRect
            // never goes below 0.
            if (this.fadingOut) {
               this.scrollSpeedY = 0;
               this.fadeOffset += 10;
               g.setColor(0);
               g.fillRect(this.fadeOffset > 240 ? 0 : 240 - this.fadeOffset, 0, 240, 320);
               // While fadeOffset is from 240 to 360, frame 12 slides in from the left with its
               // centre at fadeOffset - 240, for example 60 px at 300. After that it stays centred
               // and the rest of the screen appears.
               if (this.fadeOffset >= 240 && this.fadeOffset <= 360) {
                  this.game.heroImages.selectFrame(12);
                  g.drawImage(this.game.heroImages.image, this.fadeOffset - 240, 160, 3);
               } else if (this.fadeOffset >= 360) {
                  this.game.heroImages.selectFrame(12);
                  g.drawImage(this.game.heroImages.image, 120, 160, 3);
                  this.game.heroImages.selectFrame(27);
                  g.drawImage(this.game.heroImages.image, 121, 173, 3);
                  this.game.heroImages.selectFrame(34);
                  // slideOffset counts up once per frame until 31. This widens the clip, so frame
                  // 34 is revealed upward until its top reaches y 196.
                  int clipOffset;
                  if (this.slideOffset > 30) {
                     clipOffset = this.slideOffset;
                  } else {
                     clipOffset = this.slideOffset;
                     this.slideOffset++;
                  }

                  g.setClip(0, 227 - clipOffset, 240, 100);
                  g.drawImage(this.game.heroImages.image, 120, 200, 17);
                  g.setClip(0, 0, 240, 320);
                  int badgeX;
                  int badgeY;
                  // Two badge frames alternate every 2 ticks, each with its own offset.
                  if (this.tick % 4 > 1) {
                     this.game.heroImages.selectFrame(30);
                     badgeX = 128;
                     badgeY = 176;
                  } else {
                     this.game.heroImages.selectFrame(31);
                     badgeX = 123;
                     badgeY = 174;
                  }

                  g.drawImage(this.game.heroImages.image, badgeX, badgeY, 3);
                  this.game.game.drawPositiveButton(g, 0, 295, 240, 25);
                  GameScreen.drawRightText(g, "\u8fd4\u56de", 0);
               }

               // Leaving needs game.key -7 and more than 4 ticks since resultTick, which was
               // last set during play. The sequence therefore runs at least 5 frames before it can
               // be dismissed.
               if (this.game.key == -7 && this.resultTick + 4 < this.tick) {
                  this.fadingOut = false;
                  SessionHolder.playOnce(GameScreen2.selectSound);
                  this.slideOffset = 0;
                  this.fadeOffset = 0;
                  this.insertScore();
                  this.setNextState(19);
               }
            } else if (this.endingTriggered) {
               if (this.fadeOffset == 10) {
                  SessionHolder.playLoop(GameScreen2.endingMusic);
               }

               this.fadeOffset += 10;
               this.player.controlsLocked = true;
               g.setColor(0);
               g.fillRect(this.fadeOffset > 240 ? 0 : 240 - this.fadeOffset, 0, 240, 320);
               // While fadeOffset is from 240 to 290, frame 12 drops from y 0 to 50 at 10 px per
               // frame, then stays at 50.
               if (this.fadeOffset >= 240 && this.fadeOffset <= 290) {
                  this.game.heroImages.selectFrame(12);
                  g.drawImage(this.game.heroImages.image, 120, this.fadeOffset - 240, 3);
               } else if (this.fadeOffset >= 290) {
                  this.game.heroImages.selectFrame(12);
                  g.drawImage(this.game.heroImages.image, 120, 50, 3);
                  this.game.heroImages.selectFrame(32);
                  g.drawImage(this.game.heroImages.image, 240 - this.slideOffset, 160, 17);
                  this.game.heroImages.selectFrame(33);
                  // The assignment inside the argument moves frame 33 right 8 px per frame until
                  // slideOffset reaches 120, which takes 15 frames. Frame 32 mirrors it at 240 -
                  // slideOffset, so both meet in the middle.
                  g.drawImage(this.game.heroImages.image, this.slideOffset >= 120 ? this.slideOffset : (this.slideOffset += 8), 160, 17);
                  if (this.tick % 4 > 1) {
                     this.game.heroImages.selectFrame(28);
                  } else {
                     this.game.heroImages.selectFrame(29);
                  }

                  g.drawImage(this.game.heroImages.image, 140, 55, 3);
                  this.game.game.drawPositiveButton(g, 0, 295, 240, 25);
                  GameScreen.drawRightText(g, "\u8fd4\u56de", 0);
               }

               // Same exit rule as the result sequence. Both end by placing the score and
               // requesting state 19.
               if (this.game.key == -7 && this.resultTick + 4 < this.tick) {
                  this.endingTriggered = false;
                  SessionHolder.playOnce(GameScreen2.selectSound);
                  this.fadeOffset = 0;
                  this.slideOffset = 0;
                  this.insertScore();
                  this.setNextState(19);
               }
            } else {
               // Normal play keeps resultTick current, so it holds the tick of the last frame
               // before an end sequence began.
               this.resultTick = this.tick;
               this.game.heroImages.selectFrame(0);
               g.drawImage(this.game.heroImages.image, 0, 320, 36);
               // Only sections 1 to 3 react to game.key -6; the scripted sections 4 to 6 ignore
               // it.
               if (this.game.key == -6 && this.sceneState < 4) {
                  this.game.setNextScreen(20);
               }
            }

            // Reset on each play frame, so a dialog opened later starts on its first page.
            this.dialogPage = 0;
            return;
         }
         case 18:
            // In state 18 only the dialog is drawn. updateScene does not run, so entities and
            // scrolling hold still until a finished line returns to state 17.
            this.drawDialog(g);
            break;
         case 19:
            this.game.drawScoreBoard(g, this.player.score, this.rankIndex);
            return;
         default:
            break;
      }
   }

   /**
    * Claims the first free row, where a kind of 0 or below counts as free, and starts it at the
    * player's current position. If all ten rows are busy, the popup is dropped.
    */
   public final void addScorePopup(int kind) {
      for (int i = 0; i < this.scorePopups.length; i++) {
         if (this.scorePopups[i][0] <= 0) {
            this.scorePopups[i][0] = kind;
            this.scorePopups[i][1] = 0;
            this.scorePopups[i][2] = this.player.position;
            this.scorePopups[i][3] = this.player.screenY;
            break;
         }
      }
   }

   /**
    * Reads the stored table, closes the store, and places player.score in the table if it beats
    * the last entry. rankIndex stays -1 when the score does not qualify; otherwise it is the slot
    * the score took, which drawScoreBoard receives. The table is taken as highest first.
    */
   private void insertScore() {
      this.rankIndex = -1;

      // Every slot is filled by its own readInt(0) call before the store is closed.
      for (int i = 0; i < this.game.highScores.length; i++) {
         this.game.highScores[i] = this.game.recordStore.readInt(0);
      }

      this.game.recordStore.close();
      // A score equal to the lowest entry does not qualify.
      if (this.player.score <= this.game.highScores[this.game.highScores.length - 1]) {
         return;
      }

      // This start value is always replaced at the insertion slot before it is first written
      // anywhere.
      int carried = this.game.highScores[0];

      // Insert the score and shift the lower entries down by one
      for (int i = 0; i < this.game.highScores.length; i++) {
         // The first slot whose value the score reaches takes it, so a tie goes above the older
         // equal score. Each later slot takes the value that was above it, and the old last value
         // is dropped. Example: {500, 300, 100} with a score of 300 becomes {500, 300, 300}, with
         // rankIndex 1.
         if (this.player.score >= this.game.highScores[i] && this.rankIndex == -1) {
            this.rankIndex = i;
            carried = this.game.highScores[i];
            this.game.highScores[i] = this.player.score;
         } else if (this.rankIndex == -1) {
            continue;
         }

         if (i != this.game.highScores.length - 1) {
            int next = this.game.highScores[i + 1];
            this.game.highScores[i + 1] = carried;
            carried = next;
         }
      }
   }

   /**
    * kind 0 fires a homing shot at the first active, unlocked drop near the point the shot will
    * reach; any other kind fires a type 16 shell. lead is how far above y that point is, in
    * pixels: the travel at 9*speed tenths per frame over lifetime frames, plus the scroll over
    * that time. For example, lifetime 10, speed 5 and scroll 2 give 45 + 20 = 65 px.
    */
   public final void playerFire(int kind, int x, int y, int lifetime, int range, int speed) {
      int lead = lifetime * speed * 9 / 10 + this.scrollSpeedY * lifetime;
      if (kind == 0) {
         for (int i = 0; i < this.drops.length; i++) {
            // range is a square half-width in pixels around the aim point.
            if (this.drops[i] != null && this.drops[i].active && !this.drops[i].locked && Math.abs(this.drops[i].x / 10 - x) < range && Math.abs(this.drops[i].y / 10 - (y - lead)) < range) {
               // Locking keeps later shots from choosing the same drop and makes updateEffects
               // draw frame 136 over it.
               this.drops[i].locked = true;
               // The target y is shifted by the scroll the drop will undergo during lifetime, so
               // the shot is aimed where the drop will be.
               int[] velocity = computeVelocity(x * 10, y * 10, this.drops[i].x, this.drops[i].y + this.scrollSpeedY * lifetime * 10, speed);
               Entity shot = this.spawnProjectile(this.shots, 12, x, y, velocity[0], velocity[1]);
               // tag holds the drop index plus 1, so 0 means no target. updateProjectiles destroys
               // drops[tag - 1] when this shot's timer ends.
               shot.tag = (byte)(i + 1);
               shot.timer = lifetime;
               return;
            }
         }

         // With no drop in reach, the shot flies straight up and a type 67 marker is left at the
         // expected landing point. drawSprites removes the marker when its timer runs out.
         Entity shot = this.spawnProjectile(this.shots, 12, x, y, 0, -9 * speed);
         shot.timer = lifetime;
         Entity marker = this.spawnSprite(67, x, y - lead);
         marker.timer = lifetime;
         return;
      }

      this.spawnShot(this.shots, 16, x, y);
   }

   // Positions and velocities are kept in tenths of a pixel
   public static Entity allocEntity(
      Entity[] list, int type, int x, int y, int width, int height, int velX, int velY, int accelX, int accelY, int health, int timer, int variant
   ) {
      // Scans from the start, creating Entity objects lazily, and reuses the first inactive slot,
      // so a pool's live entries may sit anywhere in it. Fields not set here, such as timerBase,
      // keep their old values, which is why callers that rely on timerBase set it after
      // allocating. Returns null when every slot is active.
      for (int i = 0; i < list.length; i++) {
         if (list[i] == null) {
            list[i] = new Entity();
         }

         if (!list[i].active) {
            list[i].active = true;
            list[i].type = type;
            list[i].x = x;
            list[i].y = y;
            list[i].width = width;
            list[i].height = height;
            list[i].velX = velX;
            list[i].velY = velY;
            list[i].accelX = accelX;
            list[i].accelY = accelY;
            list[i].health = health;
            list[i].timer = timer;
            list[i].variant = variant;
            list[i].locked = false;
            list[i].tag = 0;
            list[i].frame = 0;
            return list[i];
         }
      }

      return null;
   }

   /**
    * Scenery takes pixel coordinates, stored as tenths, with a fixed 16x16 size and variant -1.
    */
   public final Entity spawnSprite(int type, int x, int y) {
      return allocEntity(this.scenery, type, x * 10, y * 10, 16, 16, 0, 0, 0, 0, 0, 0, -1);
   }

   /**
    * Builds an enemy of the given type at pixel (x, y). Its size comes from spriteSizes, its
    * health is 30 unless the type sets another value, and its starting motion is in tenths of a
    * pixel per frame. Timer values start type-specific countdowns that updateEnemies acts on at 0
    * or 1.
    */
   public final Entity spawnEnemy(Entity[] list, int type, int x, int y) {
      int velX = 0;
      int velY = 0;
      int accelY = 0;
      int timer = 0;
      int health = 30;
      byte width;
      byte height;
      // Types from 137 up reuse the table from index 0, so type 140 takes the size of type 3.
      if (type < 137) {
         width = spriteSizes[type][0];
         height = spriteSizes[type][1];
      } else {
         width = spriteSizes[type - 137][0];
         height = spriteSizes[type - 137][1];
      }

      switch (type) {
         // Types 0 to 3 share a drift of (-50, 20). Their start timers 0, 4, 8 and 12 decide when
         // updateEnemies first reverses velX.
         case 0:
            velX = -50;
            velY = 20;
            health = 90;
            break;
         case 1:
            velX = -50;
            velY = 20;
            timer = 4;
            health = 90;
            break;
         case 2:
            velX = -50;
            velY = 20;
            timer = 8;
            health = 90;
            break;
         case 3:
            velX = -50;
            velY = 20;
            timer = 12;
            health = 90;
            break;
         case 4: {
            // Aimed at the player's current position at speed 5, which is 45 tenths per frame on
            // the larger axis. For example, from (100, 0) toward (100, 300) it gives (0, 45).
            int[] velocity = computeVelocity(x * 10, y * 10, this.player.position * 10, this.player.screenY * 10, 5);
            velX = velocity[0];
            velY = velocity[1];
            timer = 5;
            health = 90;
            break;
         }
         case 5: {
            int[] velocity = computeVelocity(x * 10, y * 10, this.player.position * 10, this.player.screenY * 10, 5);
            velX = velocity[0];
            velY = velocity[1];
            timer = 5;
            health = 90;
            break;
         }
         case 14:
            // Heads toward the middle at 5 px per frame from whichever side it starts on.
            if (x > 120) {
               velX = -50;
            } else {
               velX = 50;
            }
            health = 90;
            break;
         case 15:
         case 16:
            // Starts moving down at 5 px per frame, and accelY -1 takes 1 tenth off that each
            // frame. After 50 frames it stops descending and then climbs, tracing an arc.
            if (x > 120) {
               velX = -20;
               velY = 50;
            } else {
               velX = 20;
               velY = 50;
            }

            accelY = -1;
            health = 90;
            break;
         // The updateEnemies phase where 17 and 18 alternate lasts until this timer counts down to
         // 1, when the enemy aims at the player.
         case 17:
         case 18:
            velY = 10;
            timer = 40;
            health = 90;
            break;
         // These drift for 50 frames before updateEnemies aims them at the player.
         case 45:
         case 46:
         case 47:
         case 48:
         case 49:
         case 50:
         case 51:
         case 52:
         case 61:
         case 62:
         case 65:
         case 66:
            timer = 50;
            health = 120;
            velX = 20;
            velY = 20;
            break;
         case 63:
            health = 150;
            timer = 20;
            velY = 20;
            break;
         case 67:
            health = 120;
            timer = 20;
            velY = 20;
            break;
         case 80:
         case 81:
         case 82:
         case 83:
            health = 120;
            break;
         // 84 and 85 are what formation enemies release. They are aimed at the player at speed 5
         // and keep the default health of 30.
         case 84:
         case 85: {
            int[] velocity = computeVelocity(x * 10, y * 10, this.player.position * 10, this.player.screenY * 10, 5);
            velX = velocity[0];
            velY = velocity[1];
            break;
         }
         // Very high health; updateEnemies makes these fire in bursts.
         case 86:
         case 87:
         case 88:
            health = 3000;
            break;
         // 89 to 92 cross at 6 px per frame, 89 and 90 to the right and 91 and 92 to the left,
         // swapping frames on each update.
         case 89:
         case 90:
            health = 90;
            velX = 60;
            break;
         case 91:
         case 92:
            health = 90;
            velX = -60;
            break;
         // Pickups. Here health counts the player hits needed before updateScene changes the
         // pickup's kind, not damage to destroy it.
         case 93:
         case 94:
         case 95:
         case 96:
         case 97:
         case 98:
         case 99:
         case 100:
         case 101:
         case 102:
         case 103:
         case 104:
            health = 4;
            break;
         // The carrier drifts down at 2 px per frame and swaps frames every 3 frames in
         // updateEnemies.
         case 105:
            velY = 20;
            timer = 3;
            break;
         default:
            break;
      }

      return allocEntity(list, type, x * 10, y * 10, width, height, velX, velY, 0, accelY, health, timer, -1);
   }

   /**
    * Builds a shot or bullet of the given type at pixel (x, y). In the player's pools its health
    * is the damage taken off the enemy it hits. Several damage values drop by 10 per level above
    * 1; for example, types 0 and 1 deal 50 at level 1 and 30 at level 3.
    */
   public final Entity spawnShot(Entity[] list, int type, int x, int y) {
      int velX = 0;
      int velY = 0;
      int accelY = 0;
      int width = 0;
      int height = 0;
      int timer = 0;
      int health = 0;
      switch (type) {
         case 0:
         case 1:
            velY = -100;
            width = 4;
            height = 12;
            health = 50 - (this.level - 1) * 10;
            break;
         case 2:
            velY = -100;
            width = 4;
            height = 12;
            health = 70 - (this.level - 1) * 10;
            break;
         // Types 31 to 34 are renamed to 3 to 6 and fall into the case below, so each takes the
         // motion of that case. 34 becomes type 6 but moves like type 3, and 31 becomes type 3 but
         // moves like type 6.
         case 34:
            type = 6;
         // Types 3 to 6 are lobbed: a strong upward start with a positive accelY that slows the
         // climb and then pulls them back down. For example, velY -97 with accelY 2 stops rising
         // after about 49 frames.
         case 3:
            velX = -70;
            velY = -97;
            accelY = 2;
            width = 5;
            height = 5;
            health = 80 - (this.level - 1) * 10;
            break;
         case 33:
            type = 5;
         case 4:
            velX = -24;
            velY = -117;
            accelY = 4;
            width = 5;
            height = 5;
            health = 80 - (this.level - 1) * 10;
            break;
         case 32:
            type = 4;
         case 5:
            velX = 24;
            velY = -117;
            accelY = 4;
            width = 5;
            height = 5;
            health = 80 - (this.level - 1) * 10;
            break;
         case 31:
            type = 3;
         case 6:
            velX = 70;
            velY = -97;
            accelY = 2;
            width = 5;
            height = 5;
            health = 80 - (this.level - 1) * 10;
            break;
         // Type 7 splits once its timer is 0 in updateProjectiles. With timer 0 from here, that
         // happens on its first update.
         case 7:
            width = 17;
            height = 12;
            health = 80 - (this.level - 1) * 10;
            break;
         case 8:
            width = 21;
            height = 10;
            break;
         case 10:
            width = 5;
            height = 7;
            velX = -100;
            velY = -200;
            health = 30 - (this.level - 1) * 10;
            break;
         case 11: {
            width = 5;
            height = 5;
            int[] velocity = computeVelocity(x * 10, y * 10, this.player.position * 10, this.player.screenY * 10, 5);
            velX = velocity[0];
            velY = velocity[1];
            break;
         }
         case 13:
            velY = -300;
            width = 38;
            height = 54;
            health = 300;
            break;
         // Type 16 is a shell, thrown up at 10 px per frame and pulled back by accelY 8. After 5
         // frames updateProjectiles takes it through types 15, 37 and 39 to 56, the explosion
         // drawn by updateExplosion.
         case 16:
            width = 9;
            height = 9;
            velY = -100;
            accelY = 8;
            timer = 5;
            break;
         case 38:
            type = 10;
            width = 5;
            height = 7;
            velX = 100;
            velY = -200;
            break;
         default:
            break;
      }

      return allocEntity(list, type, x * 10, y * 10, width, height, velX, velY, 0, accelY, health, timer, -1);
   }

   /**
    * Builds a projectile with a caller-given velocity in tenths of a pixel per frame; only size,
    * health and timer depend on the type.
    */
   public final Entity spawnProjectile(Entity[] list, int type, int x, int y, int velX, int velY) {
      int width = 0;
      int height = 0;
      int timer = 0;
      int health = 0;
      switch (type) {
         case 10:
            width = 19;
            height = 21;
            timer = 10;
            health = 30 - (this.level - 1) * 10;
            break;
         case 12:
            width = 4;
            height = 4;
            health = 30;
            break;
         // Type 14 turns back after 3 frames: updateProjectiles reverses velY, sets accelY to -10
         // and gives it a long timer.
         case 14:
            width = 12;
            height = 12;
            health = 100;
            timer = 3;
            break;
         case 17:
            width = 6;
            height = 21;
            health = 30;
            break;
         case 18:
            width = 19;
            height = 21;
            health = 30;
            break;
         case 19:
         case 20:
         case 21:
         case 22:
         case 23:
            height = 10;
            width = 10;
            break;
         case 24:
            height = 6;
            width = 6;
            break;
         case 25:
         case 27:
            height = 9;
            width = 9;
            break;
         case 26:
            width = 7;
            height = 9;
            break;
         // Type 67 grows in updateProjectiles: after 3 frames it becomes 65, then 71, then 72,
         // with a larger box at each step.
         case 67:
            timer = 3;
            width = 5;
            height = 5;
            break;
         default:
            break;
      }

      return allocEntity(list, type, x * 10, y * 10, width, height, velX, velY, 0, 0, health, timer, -1);
   }

   /**
    * Turns a numbered event into a spawn, a dialog or a boss change. x is in pixels, row is a 16
    * px tile row, and y is a raw pixel y used by the scenery events. Events 1 to 24 and 57 to 68
    * place a drop at the tile centre. variant is kept on the drop and later decides which item it
    * becomes.
    */
   public final void triggerEvent(int event, int x, int row, int y) {
      int variant = 0;
      int type = 0;
      int hasDrop = 0;
      switch (event) {
         case 1:
            variant = 0;
            type = 7;
            hasDrop = 1;
            break;
         case 2:
            variant = 1;
            type = 6;
            hasDrop = 1;
            break;
         case 3:
            variant = 2;
            type = 7;
            hasDrop = 1;
            break;
         case 4:
            variant = 3;
            type = 6;
            hasDrop = 1;
            break;
         case 5:
            variant = 4;
            type = 7;
            hasDrop = 1;
            break;
         case 6:
            variant = 5;
            type = 6;
            hasDrop = 1;
            break;
         case 7:
            variant = 6;
            type = 8;
            hasDrop = 1;
            break;
         case 8:
            variant = 0;
            type = 9;
            hasDrop = 1;
            break;
         case 9:
            variant = 1;
            type = 8;
            hasDrop = 1;
            break;
         case 10:
            variant = 2;
            type = 9;
            hasDrop = 1;
            break;
         case 11:
            variant = 3;
            type = 8;
            hasDrop = 1;
            break;
         case 12:
            variant = 4;
            type = 9;
            hasDrop = 1;
            break;
         case 13:
            variant = 7;
            type = 10;
            hasDrop = 1;
            break;
         case 14:
            variant = 0;
            type = 11;
            hasDrop = 1;
            break;
         case 15:
            variant = 1;
            type = 10;
            hasDrop = 1;
            break;
         case 16:
            variant = 2;
            type = 11;
            hasDrop = 1;
            break;
         case 17:
            variant = 3;
            type = 10;
            hasDrop = 1;
            break;
         case 18:
            variant = 4;
            type = 11;
            hasDrop = 1;
            break;
         case 19:
            variant = 8;
            type = 12;
            hasDrop = 1;
            break;
         case 20:
            variant = 0;
            type = 13;
            hasDrop = 1;
            break;
         case 21:
            variant = 1;
            type = 12;
            hasDrop = 1;
            break;
         case 22:
            variant = 2;
            type = 13;
            hasDrop = 1;
            break;
         case 23:
            variant = 3;
            type = 12;
            hasDrop = 1;
            break;
         case 24:
            variant = 4;
            type = 13;
            hasDrop = 1;
            break;
         // Events 25 to 29 spawn enemy groups along the top edge.
         case 25:
            this.spawnDiagonal(x);
            break;
         case 26:
            this.spawnTriple(x);
            break;
         case 27:
            this.spawnSideSwoops(x);
            break;
         case 28:
            this.spawnFlanked(x >> 4);
            break;
         case 29:
            this.spawnEnemy(this.enemies, 17, x, 0);
            break;
         case 30:
         case 31:
         case 32:
         case 33:
         case 34:
         case 35: {
            // Each of these events disposes tempSprites and starts section 1's intro. The scenery
            // type is event + 11, so 30 gives 41 and 35 gives 46.
            this.tempSprites.dispose();
            this.introStarted = true;
            Entity sprite = this.spawnSprite(41 + event - 1 - 29, x, row << 4);
            sprite.y = y * 10;
            break;
         }
         // Places a carrier at the tile centre. Its released pickups are the source of pickup
         // kinds 10 to 15.
         case 55:
            this.spawnEnemy(this.enemies, 105, x + 8, (row << 4) + 8);
            break;
         case 56:
            // Opens a dialog with the third portrait and stops scrolling; the dialog takes over
            // from the next paint.
            this.player.controlsLocked = true;
            this.setNextState(18);
            this.showLine3 = true;
            this.scrollSpeedY = 0;
            break;
         case 57:
            variant = 0;
            type = 53;
            hasDrop = 1;
            break;
         case 58:
            variant = 4;
            type = 54;
            hasDrop = 1;
            break;
         case 59:
            variant = 4;
            type = 55;
            hasDrop = 1;
            break;
         case 60:
            variant = 3;
            type = 56;
            hasDrop = 1;
            break;
         case 61:
            variant = 5;
            type = 57;
            hasDrop = 1;
            break;
         case 62:
            variant = 7;
            type = 58;
            hasDrop = 1;
            break;
         case 63:
            variant = 3;
            type = 59;
            hasDrop = 1;
            break;
         case 64:
            variant = 2;
            type = 60;
            hasDrop = 1;
            break;
         case 65:
            variant = 5;
            type = 33;
            hasDrop = 1;
            break;
         case 66:
            variant = 4;
            type = 34;
            hasDrop = 1;
            break;
         case 67:
            variant = 7;
            type = 35;
            hasDrop = 1;
            break;
         case 68:
            variant = 3;
            type = 36;
            hasDrop = 1;
            break;
         case 69:
         case 70:
         case 71:
         case 72:
         case 73:
         case 74:
         case 75:
         case 76: {
            // Events 69 to 76 give types 45 to 52, events 77 to 79 give 61 to 63, and events 80
            // and 81 give 65 and 66. For the types that zigzag, a frame of 4 makes the first
            // sideways reversal in updateEnemies come on the fifth update instead of at once.
            Entity enemy = this.spawnEnemy(this.enemies, 45 + event - 1 - 68, x, 0);
            enemy.frame = 4;
            break;
         }
         case 77:
         case 78:
         case 79: {
            Entity enemy = this.spawnEnemy(this.enemies, 61 + event - 1 - 76, x, 0);
            enemy.frame = 4;
            break;
         }
         case 80:
         case 81: {
            Entity enemy = this.spawnEnemy(this.enemies, 65 + event - 1 - 79, x, 0);
            enemy.frame = 4;
            break;
         }
         case 82:
            // Events 82 and 83 change the boss state and start section 2's final phase.
            this.boss.setState(3);
            break;
         case 83:
            this.finalPhase = true;
            break;
         // Any other event places scenery of type event + 11 (47 + event - 36) at the tile's x and
         // the raw pixel y.
         default: {
            Entity sprite = this.spawnSprite(47 + event - 1 - 35, x, row << 4);
            sprite.y = y * 10;
            break;
         }
      }

      if (hasDrop == 1) {
         // Drops are centred in their 16 px tile: row 3 with x 40 gives (48, 56).
         this.spawnDrop(this.drops, type, x + 8, (row << 4) + 8, variant);
      }
   }

   /**
    * Drops start with a fire countdown of baseFireInterval / level frames, so their first shot
    * comes after one full refire interval. Types 59 and 60 use timer 5 as an animation period
    * instead. Health is always 30.
    */
   private Entity spawnDrop(Entity[] list, int type, int x, int y, int variant) {
      int timer = baseFireInterval / this.level;
      switch (type) {
         case 59:
         case 60:
            timer = 5;
            break;
         default:
            break;
      }

      return allocEntity(list, type, x * 10, y * 10, 16, 16, 0, 0, 0, 0, 30, timer, variant);
   }

   /**
    * Takes over a state requested with setNextState and resets stateStep, so a load always starts
    * at step 0.
    */
   private void applyPendingState() {
      if (this.nextState < 0) {
         return;
      }

      // Dialog requests stay pending, not dropped, while sceneState is above 3.
      if (this.nextState == 18 && this.sceneState > 3) {
         return;
      }

      this.stateStep = 0;
      this.state = this.nextState;
      this.nextState = -1;
      switch (this.state) {
         case 18:
            SessionHolder.playLoop(GameScreen2.storyMusic);
            break;
         case 19:
            return;
         // State 20 becomes play for one paint with the dialog queued, so the scene is drawn once
         // before the dialog appears.
         case 20:
            this.state = 17;
            this.nextState = 18;
            return;
         default:
            break;
      }
   }

   /**
    * Draws and scrolls the scenery pool once per frame. Types up to 40 are drawn 2 frames out of
    * every 4, so they blink.
    */
   private void drawSprites(Graphics g, Entity[] list) {
      this.animTick++;

      for (int i = 0; i < list.length; i++) {
         if (list[i] != null && list[i].active) {
            // Types from 41 up are drawn every frame; lower types show only while animTick % 4 is
            // 0 or 1.
            if (list[i].type > 40 || this.animTick % 4 < 2) {
               this.objectSprites.selectFrame(list[i].type);
               switch (list[i].type) {
                  // Type 67 markers are centred on their point with anchor 3; other scenery is
                  // placed by its top-left corner.
                  case 67:
                     g.drawImage(this.objectSprites.image, list[i].x / 10, list[i].y / 10, 3);
                     break;
                  default:
                     g.drawImage(this.objectSprites.image, list[i].x / 10, list[i].y / 10, 20);
                     break;
               }
            }

            // The timer is checked before this frame's decrement, so a marker made with timer L is
            // drawn L + 1 times.
            if (list[i].timer == 0) {
               switch (list[i].type) {
                  case 67:
                     list[i].active = false;
                     break;
                  default:
                     break;
               }
            }

            // Scenery from 100 px above the top down to the bottom edge moves with the scroll;
            // anything outside that band is switched off.
            if (list[i].y / 10 >= -100 && list[i].y / 10 <= 320) {
               if (this.scrollingX) {
                  list[i].x += this.scrollSpeedX * 10;
               }

               if (this.scrollingY) {
                  list[i].y += this.scrollSpeedY * 10;
               }

               if (list[i].timer > 0) {
                  list[i].timer--;
               }

               list[i].frame++;
               list[i].frame %= 5;
            } else {
               list[i].active = false;
            }
         }
      }
   }

   /**
    * Moves, checks against the player, draws and animates each active enemy, then adds the queued
    * enemies. Enemies follow scrollSpeedX but not scrollSpeedY, so vertically they move only by
    * their own velocity. Most type-specific behaviour keys off timer reaching 0 or 1, with the
    * frame field used as a second counter.
    */
   private void updateEnemies(Graphics g, Entity[] list) {
      for (int i = 0; i < list.length; i++) {
         if (list[i] != null && list[i].active) {
            // Outside -100..440 px across or -100..330 px down, an enemy is switched off unless
            // its tag is 9.
            if (list[i].x / 10 >= -100 && list[i].x / 10 <= 440 && list[i].y / 10 >= -100 && list[i].y / 10 <= 330) {
               // Position moves by the old velocity before accel is added, so a change of accel
               // shows in position one frame later.
               list[i].x += list[i].velX;
               list[i].y += list[i].velY;
               list[i].velX += list[i].accelX;
               list[i].velY += list[i].accelY;
               if (this.scrollingX) {
                  list[i].x += this.scrollSpeedX * 10;
               }

               if (list[i].timer > 0) {
                  list[i].timer--;
               }

               if (list[i].type >= 93 && list[i].type <= 104) {
                  // Pickups pass kind 10 + (type - 93)/2, so 93 and 94 give 10 and 103 and 104
                  // give 15. A pickup is removed when onHit returns true.
                  list[i].active = !this.player.onHit(list[i], 10 + (list[i].type - 93 >> 1));
               } else if (list[i].type < 93) {
                  // Touching the player costs an enemy 300 health, enough to end every type except
                  // those with health 3000.
                  if (this.player.onHit(list[i], -1)) {
                     list[i].health -= 300;
                  }

                  if (list[i].health <= 0) {
                     list[i].active = false;
                     this.explode(list, i);
                  }
               }
            } else if (list[i].tag != 9) {
               list[i].active = false;
            }

            // Enemies are drawn centred on their position, using their current size.
            if (list[i].type < 137) {
               this.stageSprites.selectFrame(list[i].type);
               g.drawImage(this.stageSprites.image, list[i].x / 10 - (list[i].width >> 1), list[i].y / 10 - (list[i].height >> 1), 20);
            }

            // Per-frame animation and steering by type. Several types swap between neighbouring
            // types each frame, which changes the frame drawn on the next pass.
            switch (list[i].type) {
               case 0:
               case 1:
               case 2:
                  list[i].type++;
                  break;
               case 3:
                  list[i].type = 0;
                  break;
               case 14:
                  // Type 14 aims once, at speed 7 (63 tenths on the larger axis), as soon as it is
                  // within 50..190 px across. Timer 10000 keeps it from aiming again.
                  if (list[i].timer == 0 && list[i].x / 10 >= 50 && list[i].x / 10 <= 190) {
                     int[] velocity = computeVelocity(list[i].x, list[i].y, this.player.position * 10, this.player.screenY * 10, 7);
                     list[i].velX = velocity[0];
                     list[i].velY = velocity[1];
                     list[i].timer = 10000;
                  }
                  break;
               case 15:
                  list[i].type++;
                  break;
               case 16:
                  list[i].type--;
                  break;
               case 17:
                  // 17 and 18 swap on each frame while the timer runs. When the timer reaches 1,
                  // the aim uses speed 7 or 10 depending on which of the two is being handled, and
                  // the swapping stops at 0.
                  if (list[i].timer > 0) {
                     list[i].type++;
                  }

                  if (list[i].timer == 1) {
                     int[] velocity = computeVelocity(list[i].x, list[i].y, this.player.position * 10, this.player.screenY * 10, 7);
                     list[i].velX = velocity[0];
                     list[i].velY = velocity[1];
                  }
                  break;
               case 18:
                  if (list[i].timer > 0) {
                     list[i].type--;
                  }

                  if (list[i].timer == 1) {
                     int[] velocity = computeVelocity(list[i].x, list[i].y, this.player.position * 10, this.player.screenY * 10, 10);
                     list[i].velX = velocity[0];
                     list[i].velY = velocity[1];
                  }
                  break;
               case 27:
               case 28:
               case 29:
               case 30:
               case 31:
               case 32:
                  if (list[i].timer == 0) {
                     // Once the timer is 0, these fire a type 67 bullet whenever frame is a
                     // multiple of 30. The aim is computed toward a point 30 px above the boss and
                     // then negated, so the bullet flies away from that point.
                     if (list[i].frame % 30 == 0) {
                        int[] velocity = computeVelocity(list[i].x, list[i].y, this.boss.posX * 10, (this.boss.posY - 30) * 10, 5);
                        this.spawnProjectile(this.enemyBullets, 67, list[i].x / 10, list[i].y / 10, -velocity[0], -velocity[1]);
                     }

                     list[i].frame++;
                  }
                  break;
               // 61 and 62 alternate, then fall through into the zigzag logic shared with 45 to
               // 52, 65 and 66.
               case 61:
               case 62:
                  list[i].type++;
                  if (list[i].type > 62) {
                     list[i].type = 61;
                  }
               case 45:
               case 46:
               case 47:
               case 48:
               case 49:
               case 50:
               case 51:
               case 52:
               case 65:
               case 66:
                  // At timer 0 the enemy aims at the player once, and timer 10000 ends the zigzag.
                  // Before that, frame counts down and velX flips each time frame reaches 0, then
                  // restarts at 6, so reversals come every 7 frames.
                  if (list[i].timer == 0) {
                     int[] velocity = computeVelocity(list[i].x, list[i].y, this.player.position * 10, this.player.screenY * 10, 5);
                     list[i].velX = velocity[0];
                     list[i].velY = velocity[1];
                     list[i].timer = 10000;
                  } else if (list[i].frame == 0 && list[i].timer < 1000) {
                     list[i].velX *= -1;
                     list[i].frame = 6;
                  } else {
                     list[i].frame--;
                  }
                  break;
               case 69:
               case 70:
                  list[i].type++;
                  if (list[i].type > 70) {
                     list[i].type = 69;
                  }
                  break;
               case 89:
               case 91:
                  list[i].type++;
                  break;
               case 90:
               case 92:
                  list[i].type--;
                  break;
               default:
                  break;
            }

            // Actions once the countdown is done. Types that set a new timer here repeat on that
            // period; the rest act every frame while the timer stays 0.
            if (list[i].timer == 0) {
               switch (list[i].type) {
                  case 0:
                  case 1:
                  case 2:
                  case 3:
                     // Types 0 to 3 reverse every 12 frames. Their different start timers keep
                     // neighbours out of step.
                     list[i].velX = -list[i].velX;
                     list[i].timer = 12;
                     break;
                  case 19:
                  case 20:
                  case 21:
                  case 22:
                     list[i].type++;
                     if (list[i].type > 22) {
                        list[i].type = 19;
                     }

                     // The size follows the new type, so the hit box matches the frame shown.
                     list[i].width = spriteSizes[list[i].type][0];
                     list[i].height = spriteSizes[list[i].type][1];
                     break;
                  case 23:
                  case 24:
                  case 25:
                  case 26:
                     list[i].type++;
                     if (list[i].type > 26) {
                        list[i].type = 23;
                     }

                     list[i].width = spriteSizes[list[i].type][0];
                     list[i].height = spriteSizes[list[i].type][1];
                     break;
                  // After its 20-frame descent, type 63 becomes 64 and turns its fall speed into
                  // twice that sideways (20 becomes 40 tenths). It moves left when x is below 31.2
                  // px and right otherwise, and fires the four spreadVelocities bullets.
                  case 63:
                     list[i].type++;
                     if (list[i].x < 312) {
                        list[i].velX = -list[i].velY << 1;
                     } else {
                        list[i].velX = list[i].velY << 1;
                     }

                     list[i].velY = 0;

                     for (int k = 0; k < spreadVelocities.length; k++) {
                        this.spawnProjectile(this.enemyBullets, 17, list[i].x / 10, list[i].y / 10, spreadVelocities[k][0], spreadVelocities[k][1]);
                     }
                     break;
                  case 67:
                  case 68:
                     // Here frame counts frames since the timer ended. The type flips on even
                     // counts, the enemy holds still for 10 frames, and then it aims at the player
                     // at speed 10, which is 90 tenths on the larger axis.
                     if (list[i].frame % 2 == 0) {
                        list[i].type++;
                     }

                     if (list[i].type > 68) {
                        list[i].type = 67;
                     }

                     if (list[i].frame < 10) {
                        list[i].velX = 0;
                        list[i].velY = 0;
                     } else if (list[i].frame == 10) {
                        int[] velocity = computeVelocity(list[i].x, list[i].y, this.player.position * 10, this.player.screenY * 10, 10);
                        list[i].velX = velocity[0];
                        list[i].velY = velocity[1];
                     }

                     list[i].frame++;
                     break;
                  // Types 72 to 79 each fire one type 24 bullet every 50 frames in a fixed
                  // direction, at about 3 px per frame: 72 up-left, 73 down-right, 74 up-right, 75
                  // right, 76 down, 77 down-left, 78 left and 79 up. The start point is offset
                  // toward that side.
                  case 72:
                     this.spawnProjectile(this.enemyBullets, 24, list[i].x / 10 - 5, list[i].y / 10 - 5, -24, -24);
                     list[i].timer = 50;
                     break;
                  case 73:
                     this.spawnProjectile(this.enemyBullets, 24, list[i].x / 10 + 8, list[i].y / 10 + 8, 24, 24);
                     list[i].timer = 50;
                     break;
                  case 74:
                     this.spawnProjectile(this.enemyBullets, 24, list[i].x / 10 + 5, list[i].y / 10 - 5, 24, -24);
                     list[i].timer = 50;
                     break;
                  case 75:
                     this.spawnProjectile(this.enemyBullets, 24, list[i].x / 10 + 10, list[i].y / 10 - 2, 30, 0);
                     list[i].timer = 50;
                     break;
                  case 76:
                     this.spawnProjectile(this.enemyBullets, 24, list[i].x / 10 - 2, list[i].y / 10 + 5, 0, 30);
                     list[i].timer = 50;
                     break;
                  case 77:
                     this.spawnProjectile(this.enemyBullets, 24, list[i].x / 10 - 5, list[i].y / 10 + 5, -24, 24);
                     list[i].timer = 50;
                     break;
                  case 78:
                     this.spawnProjectile(this.enemyBullets, 24, list[i].x / 10 - 5, list[i].y / 10 - 2, -30, 0);
                     list[i].timer = 50;
                     break;
                  case 79:
                     this.spawnProjectile(this.enemyBullets, 24, list[i].x / 10, list[i].y / 10 - 5, 0, -30);
                     list[i].timer = 50;
                     break;
                  case 80:
                  case 81:
                  case 82:
                  case 83:
                     // Formation enemies: frame, taken from lanePatterns, counts down each frame
                     // while velY eases from 30 toward 10 by 5 per frame. With pattern {20, 25,
                     // 30, 25, 20}, the two outer enemies release first, 20 frames after their
                     // timer ends, and the middle one releases last.
                     list[i].frame--;
                     if (list[i].velY > 10) {
                        list[i].velY -= 5;
                     }

                     // At 0 the enemy queues a type 84 enemy in enemyQueue and restarts at 100.
                     // Fifteen frames later, at 85, it leaves downward at 50, and timer 5000 stops
                     // this logic.
                     if (list[i].frame == 0) {
                        list[i].frame = 100;
                        this.spawnEnemy(this.enemyQueue, 84, list[i].x / 10, list[i].y / 10);
                     } else if (list[i].frame == 85) {
                        list[i].timer = 5000;
                        list[i].velY = 50;
                     }
                     break;
                  // 84 and 85 swap on each frame.
                  case 84:
                     list[i].type = 85;
                     break;
                  case 85:
                     list[i].type = 84;
                     break;
                  case 86:
                     // Bursts: one bullet every 5 frames while frame goes from 0 to 3, four
                     // bullets in all, then a 30-frame pause. 86 fires straight down, 87 down-left
                     // and 88 down-right, each at about 5 px per frame.
                     this.spawnProjectile(this.enemyBullets, 26, list[i].x / 10, list[i].y / 10, 0, 50);
                     if (list[i].frame < 3) {
                        list[i].timer = 5;
                        list[i].frame++;
                     } else {
                        list[i].timer = 30;
                        list[i].frame = 0;
                     }
                     break;
                  case 87:
                     this.spawnProjectile(this.enemyBullets, 25, list[i].x / 10, list[i].y / 10, -25, 44);
                     if (list[i].frame < 3) {
                        list[i].timer = 5;
                        list[i].frame++;
                     } else {
                        list[i].timer = 30;
                        list[i].frame = 0;
                     }
                     break;
                  case 88:
                     this.spawnProjectile(this.enemyBullets, 27, list[i].x / 10, list[i].y / 10, 25, 44);
                     if (list[i].frame < 3) {
                        list[i].timer = 5;
                        list[i].frame++;
                     } else {
                        list[i].timer = 30;
                        list[i].frame = 0;
                     }
                     break;
                  // Pickups swap with their partner type every 3 frames.
                  case 93:
                  case 95:
                  case 97:
                  case 99:
                  case 101:
                  case 103:
                     list[i].type++;
                     list[i].timer = 3;
                     break;
                  case 94:
                  case 96:
                  case 98:
                  case 100:
                  case 102:
                  case 104:
                     list[i].type--;
                     list[i].timer = 3;
                     break;
                  case 105:
                     list[i].type = 106;
                     // The size is refreshed from spriteSizes on each swap, as with the other
                     // cycling types.
                     list[i].width = spriteSizes[106][0];
                     list[i].height = spriteSizes[106][1];
                     list[i].timer = 3;
                     break;
                  case 106:
                     list[i].type = 105;
                     list[i].width = spriteSizes[105][0];
                     list[i].height = spriteSizes[105][1];
                     list[i].timer = 3;
                     break;
                  default:
                     break;
               }
            }
         }
      }

      // Entities queued during the pass are moved into the list afterwards
      for (int i = 0; i < this.enemyQueue.length; i++) {
         if (this.enemyQueue[i] != null && this.enemyQueue[i].active) {
            this.enemyQueue[i].active = false;
            // spawnEnemy rebuilds each entry in the walked pool with its type defaults, and the
            // queued motion and timer are then copied over. Health is not copied, so the type's
            // default applies, for example 4 for a released pickup.
            Entity copy = this.spawnEnemy(list, this.enemyQueue[i].type, this.enemyQueue[i].x / 10, this.enemyQueue[i].y / 10);
            copy.velX = this.enemyQueue[i].velX;
            copy.velY = this.enemyQueue[i].velY;
            copy.accelX = this.enemyQueue[i].accelX;
            copy.accelY = this.enemyQueue[i].accelY;
            copy.timer = this.enemyQueue[i].timer;
         }
      }
   }

   /**
    * Moves, draws and advances one projectile pool, then adds any queued shots to it. Projectiles
    * follow scrollSpeedX but not scrollSpeedY. Most type changes happen when timer is 0, whether
    * it has just run out or was 0 from the start.
    */
   private void updateProjectiles(Graphics g, Entity[] list) {
      for (int i = 0; i < list.length; i++) {
         if (list[i] != null && list[i].active) {
            int margin;
            // The shots pool may travel 100 px past the sides and the top; other pools are removed
            // as soon as they leave the screen. Every pool is removed below 320 px.
            if (list == this.shots) {
               margin = -100;
            } else {
               margin = 0;
            }

            if (list[i].x / 10 > margin && list[i].x / 10 <= 240 - margin && list[i].y / 10 > margin && list[i].y / 10 <= 320) {
               // scrollSpeedX is added here on every frame, whether or not scrollingX is set.
               list[i].x += list[i].velX + this.scrollSpeedX * 10;
               list[i].y += list[i].velY;
               list[i].velX += list[i].accelX;
               list[i].velY += list[i].accelY;
               if (list[i].timer > 0) {
                  list[i].timer--;
               }
            } else {
               list[i].active = false;
            }

            // Type 56 is drawn as rings. Types from 57 up use sheet frames counted from 1, types
            // 28 to 55 use frames counted from 0, and lower types use their own number; for
            // example, 67 draws frame 11 and 37 draws frame 9.
            if (list[i].type == 56) {
               this.updateExplosion(g, list[i], list[i].x / 10, list[i].y / 10);
            } else if (list[i].type > 56) {
               this.bulletSprites.selectFrame(list[i].type - 56);
               g.drawImage(this.bulletSprites.image, list[i].x / 10 - (list[i].width >> 1), list[i].y / 10 - (list[i].height >> 1), 20);
            } else if (list[i].type >= 28) {
               this.bulletSprites.selectFrame(list[i].type - 28);
               g.drawImage(this.bulletSprites.image, list[i].x / 10 - (list[i].width >> 1), list[i].y / 10 - (list[i].height >> 1), 20);
            } else {
               this.bulletSprites.selectFrame(list[i].type);
               g.drawImage(this.bulletSprites.image, list[i].x / 10 - (list[i].width >> 1), list[i].y / 10 - (list[i].height >> 1), 20);
            }

            if (list[i].timer == 0) {
               switch (list[i].type) {
                  // Type 7 becomes a faster 8x8 type 9 and leaves a type 8 behind through
                  // shotQueue. Type 8 has timer 0, so it is drawn once and removed on its first
                  // update.
                  case 7:
                     list[i].type = 9;
                     list[i].width = 8;
                     list[i].height = 8;
                     list[i].velY = -150;
                     this.spawnShot(this.shotQueue, 8, list[i].x / 10, list[i].y / 10);
                     break;
                  case 8:
                  case 10:
                     list[i].active = false;
                     break;
                  case 12:
                     if (list[i].tag > 0) {
                        Entity target = this.drops[list[i].tag - 1];
                        target.active = false;
                        allocEntity(this.explosions, 122, target.x, target.y, 0, 0, 0, 0, 0, 0, 0, 0, 0);
                        Entity item = this.spawnDrop(this.items, target.variant + 126, target.x / 10, target.y / 10, -1);
                        item.timerBase = 50;
                        item.timer = item.timerBase;
                     }

                     list[i].active = false;
                     break;
                  case 14:
                     // Type 14 reverses, and accelY -10 pulls it back the way it came.
                     list[i].velY *= -1;
                     list[i].accelY = -10;
                     list[i].timer = 1000;
                     break;
                  // 15, 37 and 39 are the shell's shrinking steps before it becomes the type 56
                  // explosion. Their timers of 2 and 1 set how long each step lasts.
                  case 15:
                     list[i].type = 37;
                     list[i].width = 6;
                     list[i].height = 6;
                     list[i].timer = 2;
                     break;
                  case 16:
                     list[i].type--;
                     list[i].width = 8;
                     list[i].height = 8;
                     list[i].timer = 3;
                     break;
                  case 37:
                     list[i].type = 39;
                     list[i].width = 5;
                     list[i].height = 5;
                     list[i].timer = 1;
                     break;
                  case 39:
                     list[i].type = 56;
                     break;
                  // The growing bullet runs as 67, then as 65 for 4 frames, then as 71 for 5
                  // frames, and then stays as 72.
                  case 65:
                     list[i].type = 71;
                     list[i].width = 8;
                     list[i].height = 8;
                     list[i].timer = 5;
                     break;
                  case 67:
                     list[i].type = 65;
                     list[i].width = 6;
                     list[i].height = 6;
                     list[i].timer = 4;
                     break;
                  case 71:
                     list[i].type = 72;
                     list[i].width = 9;
                     list[i].height = 9;
                     break;
                  default:
                     break;
               }
            }
         }
      }

      // Queued shots are added to whichever pool is being updated, so a type 7 split during the
      // shots pass lands back in shots at the end of that same call.
      for (int i = 0; i < this.shotQueue.length; i++) {
         if (this.shotQueue[i] != null && this.shotQueue[i].active) {
            this.shotQueue[i].active = false;
            this.spawnShot(list, this.shotQueue[i].type, this.shotQueue[i].x / 10, this.shotQueue[i].y / 10);
         }
      }
   }

   /**
    * Scrolls, draws and animates the items, drops and explosions pools. These move with the
    * scroll on both axes and are removed outside -100..340 px vertically.
    */
   private void updateEffects(Graphics g, Entity[] list) {
      for (int i = 0; i < list.length; i++) {
         if (list[i] != null && list[i].active) {
            if (list[i].y / 10 >= -100 && list[i].y / 10 <= 340) {
               if (this.scrollingX) {
                  list[i].x += this.scrollSpeedX * 10;
               }

               if (this.scrollingY) {
                  list[i].y += this.scrollSpeedY * 10;
               }

               if (list[i].timer > 0) {
                  list[i].timer--;
               }
            } else {
               list[i].active = false;
            }

            this.stageSprites.selectFrame(list[i].type);
            switch (list[i].type) {
               case 59:
               case 60:
               case 122:
               case 123:
               case 124:
               case 125:
                  // Anchor 33 places these by their bottom centre, 4 px below the point. y has
                  // already moved by this frame's scroll, and subtracting scrollSpeedY draws them
                  // where the map was drawn this frame, before updateScene advanced bgOffsetY.
                  g.drawImage(this.stageSprites.image, list[i].x / 10, list[i].y / 10 - this.scrollSpeedY + 4, 33);
                  break;
               case 131:
               case 132:
               case 133:
               case 134:
               case 135:
                  // Items 131 to 135 show steadily until their timer reaches 20. frame then jumps
                  // to a large value and counts down, so the item blinks 2 frames on and 2 off for
                  // its last 20 frames. At 0 it turns into the next item, wrapping from 135 to
                  // 131, with a fresh timerBase countdown.
                  if (list[i].frame != 0) {
                     list[i].frame--;
                  }

                  if (list[i].frame % 4 < 2) {
                     g.drawImage(this.stageSprites.image, list[i].x / 10, list[i].y / 10 - this.scrollSpeedY, 3);
                  }

                  if (list[i].timer == 20) {
                     list[i].frame = 999999;
                  }

                  if (list[i].timer == 0) {
                     list[i].frame = 0;
                     list[i].timer = list[i].timerBase;
                     list[i].type++;
                     if (list[i].type > 135) {
                        list[i].type = 131;
                     }
                  }
                  break;
               default:
                  g.drawImage(this.stageSprites.image, list[i].x / 10, list[i].y / 10 - this.scrollSpeedY, 3);
                  // Locked drops get frame 136 drawn over them as the target mark.
                  if (list[i].locked) {
                     this.stageSprites.selectFrame(136);
                     g.drawImage(this.stageSprites.image, list[i].x / 10, list[i].y / 10 - this.scrollSpeedY, 3);
                  }
                  break;
            }

            switch (list[i].type) {
               // These drop types swap with their partner every 5 frames: 6 with 7, 8 with 9, 10
               // with 11 and 12 with 13.
               case 6:
               case 8:
               case 10:
               case 12:
                  list[i].frame++;
                  list[i].frame %= 5;
                  if (list[i].frame == 0) {
                     list[i].type++;
                  }
                  break;
               case 7:
               case 9:
               case 11:
               case 13:
                  list[i].frame++;
                  list[i].frame %= 5;
                  if (list[i].frame == 0) {
                     list[i].type--;
                  }
                  break;
               case 33:
               case 34:
               case 35:
               case 36:
                  // Turret frame faces the player's quadrant
                  if (this.player.position * 10 < list[i].x) {
                     if (this.player.screenY * 10 < list[i].y) {
                        list[i].type = 33;
                     } else {
                        list[i].type = 36;
                     }
                  } else if (this.player.screenY * 10 < list[i].y) {
                     list[i].type = 34;
                  } else {
                     list[i].type = 35;
                  }
                  break;
               case 59:
               case 60:
                  // 59 and 60 swap every 5 frames.
                  if (list[i].timer == 0) {
                     list[i].type++;
                     if (list[i].type > 60) {
                        list[i].type = 59;
                     }

                     list[i].timer = 5;
                  }
                  break;
               default:
                  break;
            }

            if (list[i].timer == 0) {
               switch (list[i].type) {
                  // Firing objects shoot an aimed type 11 bullet at the player and restart the
                  // countdown from baseFireInterval / level. Types 10 to 13 are not in this list
                  // and do not fire.
                  case 6:
                  case 7:
                  case 8:
                  case 9:
                  case 33:
                  case 34:
                  case 35:
                  case 36:
                     if (list[i] != null) {
                        this.spawnShot(this.enemyBullets, 11, list[i].x / 10, list[i].y / 10);
                        list[i].timer = baseFireInterval / this.level;
                     }
                     break;
                  // Explosions have timer 0, so they advance one type per frame. 107 to 110 then
                  // off takes four frames, as do 111, 112, 113, 110 and the chains from 114 and
                  // 117. 120 and 121 take two frames, and 122 to 125 take four.
                  case 107:
                  case 108:
                  case 109:
                  case 111:
                  case 112:
                  case 114:
                  case 115:
                  case 117:
                  case 118:
                  case 120:
                  case 122:
                  case 123:
                  case 124:
                     list[i].type++;
                     break;
                  case 110:
                  case 121:
                  case 125:
                     list[i].active = false;
                     break;
                  case 113:
                  case 116:
                  case 119:
                     list[i].type = 110;
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

   /**
    * Draws the background for the current section and runs that section's scripted scrolling and
    * events. Then it updates and draws the pools in a fixed order: scenery, items, drops, a frame
    * under the player, shots, boss and enemies, enemy bullets, explosions, the player and player
    * bullets. bossInFront decides whether the boss is drawn before or after the enemies.
    * Collisions are resolved after all drawing, followed by the exit sequence.
    */
   private void updateScene(Graphics g) {
      this.prevScrollX = this.bgOffsetX;
      switch (this.sceneState) {
         case 1:
            // After the first dialog the boss flies up. Once it is at least 150 px above the top,
            // scroll speed ramps up to 5, one step every 15 frames, and the flag clears when 5 is
            // reached.
            if (this.startingStage && this.boss.posY <= -150) {
               if (this.scrollSpeedY < 5) {
                  this.speedRampTimer++;
                  if (this.speedRampTimer % 15 == 0) {
                     this.scrollSpeedY++;
                  }

                  this.boss.setState(0);
                  this.player.controlsLocked = false;
               } else {
                  this.startingStage = false;
                  this.boss.velY = 0;
               }
            }

            this.introTimer++;
            // Section 1 clears to white before drawing the map each frame.
            g.setColor(16777215);
            g.fillRect(0, 0, 240, 320);
            if (this.introStarted) {
               // The intro speed ramps to 2, so introImageY below moves 1 px a frame. That way the exact
               // checks on 30 and on bgImage's height are met.
               if (this.scrollSpeedY < 2) {
                  this.scrollSpeedY++;
               }

               g.drawImage(this.bgImage, 0, this.introImageY - this.bgImage.getHeight(), 20);
               this.objectSprites.selectFrame(66);
               g.drawImage(this.objectSprites.image, this.bgOffsetX, this.introImageY, 20);
               // A second copy 240 px to the right fills the gap while the strip is panned.
               if (this.bgOffsetX != 0) {
                  g.drawImage(this.objectSprites.image, this.bgOffsetX + 240, this.introImageY, 20);
               }

               // An exact match, which is reached because introImageY moves 1 px per frame.
               if (this.introImageY == 30) {
                  this.boss.setState(2);
                  this.player.controlsLocked = true;
                  SessionHolder.playLoop(GameScreen2.storyMusic);
               }

               // When introImageY equals bgImage's height the vertical scroll stops. Sprite 66 then pans
               // left 1 px a frame, wrapping at 240, and is drawn twice while offset.
               if (this.introImageY - this.bgImage.getHeight() == 0) {
                  this.scrollSpeedY = 0;
                  this.scrollSpeedX = -1;
                  this.bgOffsetX += this.scrollSpeedX;
                  this.bgOffsetX %= 240;
               }

               this.introImageY += this.scrollSpeedY >> 1;
            } else if ((this.bgOffsetY > 320 || this.scrollSpeedY >= 6) && this.bgOffsetY > 960 && this.scrollSpeedY > 1) {
               this.speedRampTimer++;
               if (this.speedRampTimer % 15 == 0) {
                  this.scrollSpeedY--;
               }
            }

            this.mapRenderer.drawAt(g, 0, this.bgOffsetX, this.bgOffsetY);
            this.scrollingY = true;
            this.bgOffsetY += this.scrollSpeedY;
            // The first dialog opens exactly 60 frames into section 1.
            if (this.introTimer == 60) {
               this.setNextState(18);
               this.showLine1 = true;
            }
            break;
         case 2:
            // Section 2: bgOffsetX follows the player at -26/100 of their x, so x 120 gives -31.
            // scrollSpeedX becomes the change since the last frame, so the pools shift with the
            // background.
            g.setColor(15198207);
            g.fillRect(0, 0, 240, 320);
            this.bgOffsetX = -this.player.position * 26 / 100;
            this.scrollSpeedX = this.bgOffsetX - this.prevScrollX;
            if (this.scrollSpeedX != 0) {
               this.scrollingX = true;
            }

            // Once the far layer has slid out past its width plus 10 px, the near layer is tiled
            // instead and the scroll slows by 1 every 6 frames. Reaching speed 1 starts the boss
            // scene, stops horizontal shifting and locks the player.
            if (this.scrollOffsetX > this.farTileWidth + 10) {
               if (this.scrollSpeedY > 1) {
                  this.bossTimer++;
                  if (this.bossTimer % 6 == 0) {
                     this.scrollSpeedY--;
                  }

                  if (this.scrollSpeedY == 1) {
                     this.boss.setState(4);
                     this.scrollingX = false;
                     this.player.controlsLocked = true;
                     SessionHolder.playLoop(GameScreen2.storyMusic);
                  }
               }

               for (int i = 0; i <= (320 + this.nearTileHeight - 1) / this.nearTileHeight; i++) {
                  g.drawImage(this.nearLayer, 0, this.bgOffsetY % this.nearTileHeight + (i - 1) * this.nearTileHeight, 20);
               }
            } else if (this.finalPhase) {
               // Final phase: speed climbs to 10, one step every 10 frames. After that the far
               // layer and its mirrored copy move apart by 2 px per frame, one to the left and one
               // to the right.
               if (this.scrollSpeedY < 10) {
                  this.bossTimer++;
                  if (this.bossTimer % 10 == 0) {
                     this.scrollSpeedY++;
                  }
               } else {
                  this.bossTimer = 0;
                  this.scrollOffsetX += 2;
               }

               // One extra tile beyond the usual count, so the loop runs up to (320 + h - 1)/h +
               // 1.
               for (int i = 0; i <= (320 + this.farTileHeight - 1) / this.farTileHeight + 1; i++) {
                  g.drawImage(this.farLayer, this.bgOffsetX - this.scrollOffsetX, this.bgOffsetY % this.farTileHeight + (i - 1) * this.farTileHeight, 20);
                  this.drawer.setImage(this.farLayer, this.farTileWidth, this.farTileHeight);
                  this.drawer.setTransform(2);
                  this.drawer.setRefPixelPosition(240 + this.scrollOffsetX + 62 + this.bgOffsetX, this.bgOffsetY % this.farTileHeight + (i - 1) * this.farTileHeight);
                  this.drawer.paint(g);
               }
            }

            this.mapRenderer.drawAt(g, 2, this.bgOffsetX, this.bgOffsetY);
            this.scrollingY = true;
            this.bgOffsetY += this.scrollSpeedY;
            break;
         case 3:
            this.scrollingX = true;
            // Section 3: a carrier appears every 50 + level*10 frames, at x nextRandom() % 120 +
            // 30. Level 1 gives one every 60 frames.
            this.spawnTimer++;
            if (this.spawnTimer % (50 + this.level * 10) == 0) {
               this.spawnEnemy(this.enemies, 105, GameScreen2.nextRandom() % 120 + 30, 8);
            }

            for (int i = 0; i <= (320 + this.tileHeight - 1) / this.tileHeight; i++) {
               // Anchor 17 centres layers[0] on x 120 + bgOffsetX.
               g.drawImage(this.layers[0], 120 + this.bgOffsetX, this.bgOffsetY % this.tileHeight + (i - 1) * this.tileHeight, 17);
            }

            // (tileWidth - 240) >> 1 is half the width the middle layer has beyond the screen;
            // tileWidth 300 gives 30. Past that offset, a side panel of layers[1] comes into view
            // on the left here, or mirrored on the right below, and scrolls on its own 320 px
            // cycle.
            if (this.bgOffsetX > this.tileWidth - 240 >> 1) {
               g.drawImage(this.layers[1], this.bgOffsetX - (this.tileWidth - 240 >> 1) - this.tileWidth1, this.scrollOffsetY - 320, 20);
               g.drawImage(this.layers[1], this.bgOffsetX - (this.tileWidth - 240 >> 1) - this.tileWidth1, this.scrollOffsetY, 20);
               this.scrollOffsetY++;
               this.scrollOffsetY %= 320;
            }

            if (this.bgOffsetX < -(this.tileWidth - 240) >> 1) {
               // A reference pixel on the image's right column becomes its left column after the
               // mirror, so the panel starts at the given x.
               this.drawer.setImage(this.layers[1], this.tileWidth1, this.tileHeight1);
               this.drawer.defineReferencePixel(this.tileWidth1 - 1, 0);
               this.drawer.setTransform(2);
               this.drawer.setRefPixelPosition(this.bgOffsetX + (this.tileWidth - 240 >> 1) + 240, this.scrollOffsetY - 320);
               this.drawer.paint(g);
               this.drawer.setRefPixelPosition(this.bgOffsetX + (this.tileWidth - 240 >> 1) + 240, this.scrollOffsetY);
               this.drawer.paint(g);
               this.scrollOffsetY++;
               this.scrollOffsetY %= 320;
            }

            // layers[2] slides down with descendY from its first appearance until it is 320 px
            // below the top.
            if (this.descendY > 0 && this.descendY < this.tileHeight2 + 320) {
               g.drawImage(this.layers[2], 0, this.descendY - this.tileHeight2, 20);
            }

            // A vertical flip with reference (0,0) makes the image extend upward from its
            // reference point, so this copy sits directly above the unflipped one.
            if (this.descendY > this.tileHeight2 && this.descendY < (this.tileHeight2 << 1) + 320) {
               this.drawer.setImage(this.layers[2], this.tileWidth2, this.tileHeight2);
               this.drawer.defineReferencePixel(0, 0);
               this.drawer.setTransform(1);
               this.drawer.setRefPixelPosition(0, this.descendY - this.tileHeight2);
               this.drawer.paint(g);
            }

            this.scrollSpeedX = 0;
            // Random formations appear between 1000 and bossTriggerY, every 100 - level*20 frames
            // of spawnTimer, which is 80 at level 1.
            if (this.bgOffsetY > 1000 && this.bgOffsetY < this.bossTriggerY && this.spawnTimer % (100 - this.level * 20) == 0) {
               this.spawnFormation(GameScreen2.randomRange(0, 2));
            }

            // At speed 4, bgOffsetY moves in steps of 4 from 0, so each 5 px window catches
            // exactly one frame: 52 here and 504 below.
            if (this.bgOffsetY > 50 && this.bgOffsetY < 55) {
               this.spawnFormation(0);
            } else if (this.bgOffsetY > 500 && this.bgOffsetY < 505) {
               this.spawnFormation(1);
            } else if (this.bgOffsetY < 1000) {
               this.scrollSpeedX = 0;
            } else if (this.bgOffsetY < 1200) {
               // From 1000 to 1199 the view pans right 4 px per frame until the side panel is
               // fully in, with the boss keeping pace. From 1200 to 1999 it pans back, and from
               // 2000 to 2299 it pans to the other side.
               if (this.bgOffsetX < (this.tileWidth - 240 >> 1) + this.tileWidth1) {
                  this.scrollSpeedX = 4;
                  this.boss.velX = 4;
               }
            } else if (this.bgOffsetY < 2000) {
               if (this.bgOffsetX > 0) {
                  this.scrollSpeedX = -4;
               }

               if (this.bgOffsetY > 1500 && this.bgOffsetY < 1505) {
                  this.spawnFormation(0);
                  this.boss.posX = 120;
                  this.boss.posY = -Boss.frameSizes[0][1];
                  this.boss.velY = 2;
               } else if (this.bgOffsetY > 1500 && this.bgOffsetY >= 1600 && this.bgOffsetY % 80 == 0) {
                  this.boss.velY = -this.boss.velY;
               }
            } else if (this.bgOffsetY < 2300) {
               if (this.bgOffsetX > -((this.tileWidth - 240 >> 1) + this.tileWidth1)) {
                  this.scrollSpeedX = -4;
                  this.boss.velX = -4;
                  this.boss.velY = 2;
               }
            } else if (this.bgOffsetY >= 5000 && this.bgOffsetY < this.bossTriggerY) {
               // At bgOffsetY 5000 the boss is placed off the right edge and enters state 6.
               if (this.bgOffsetY == 5000) {
                  this.boss.setState(6);
                  this.boss.posX = 340;
                  this.boss.posY = -50;
               }

               this.boss.velX = 0;
               this.boss.velY = 0;
               if (this.bgOffsetX > -((this.tileWidth - 240 >> 1) + this.tileWidth1)) {
                  this.scrollSpeedX = -4;
                  if (this.bgOffsetX < -(this.tileWidth - 240 >> 1) + (this.tileWidth1 >> 1)) {
                     this.boss.velX = -4;
                     this.boss.velY = 2;
                  }
               }

               // When the boss flees, bossTriggerY is set once, 500 px ahead. This ends this
               // branch and arms the dialog branch 200 px after that.
               if (this.boss.fleeing && this.bossTriggerY == 1000000) {
                  this.bossTriggerY = this.bgOffsetY + 500;
               }
            } else if (this.bgOffsetY >= this.bossTriggerY + 200 && this.bgOffsetY < this.bossTriggerY + 205 && this.boss.state != 7) {
               this.setNextState(18);
               this.showLine2 = true;
               this.boss.setState(7);
            } else if (this.bgOffsetX < 0) {
               this.scrollSpeedX = 4;
            } else if (this.bgOffsetY > 2505 && this.bgOffsetY < 2510) {
               this.spawnFormation(0);
            } else if (this.bgOffsetY >= 3000) {
               if (this.bgOffsetY < 4000) {
                  this.descendY += 4;
               } else if (this.bgOffsetY > 4000 && this.bgOffsetY < 4005) {
                  this.boss.posX = 120;
                  this.boss.posY = -Boss.frameSizes[0][1];
                  this.boss.velY = 2;
                  this.boss.velX = 0;
               } else if (this.bgOffsetY > 4350) {
                  if (this.bgOffsetY > 4350 && this.bgOffsetY < 4500) {
                     this.boss.velX = 1;
                     this.boss.velY = -1;
                  } else if (this.bgOffsetY < 5000) {
                     this.boss.velX = 1;
                     this.boss.velY = 0;
                     // Once the boss is past the right edge it climbs away, and on each frame
                     // explode removes its first active orbiter.
                     if (this.boss.posX >= 240) {
                        this.boss.velX = 2;
                        this.boss.velY = -1;

                        for (int i = 0; i < this.boss.orbiters.length; i++) {
                           if (this.boss.orbiters[i] != null && this.boss.orbiters[i].active) {
                              this.explode(this.boss.orbiters, i);
                              break;
                           }
                        }
                     }
                  }
               }
            }

            this.scrollingY = true;
            this.bgOffsetY += this.scrollSpeedY;
            this.bgOffsetX += this.scrollSpeedX;
            // These checks use the offset after this frame's step. The dialog at exactly 640 sets
            // the boss moving; it then rises from 840, bobs between 840 and 1120 with a reversal
            // at each multiple of 100, and turns downward at 1120.
            if (this.bgOffsetY == 640) {
               this.setNextState(18);
               this.showLine2 = true;
               this.boss.velY = -2;
               this.boss.velX = 1;
            } else if (this.bgOffsetY >= 840 && this.bgOffsetY <= 845) {
               this.boss.velY = -1;
            } else if (this.bgOffsetY >= 840 && this.bgOffsetY <= 1120) {
               this.boss.velX = 0;
               if (this.bgOffsetY % 100 == 0) {
                  this.boss.velY = -this.boss.velY;
               }
            } else if (this.bgOffsetY >= 1120 && this.bgOffsetY <= 1125) {
               this.boss.velY = 1;
            }
            break;
         case 4:
            // Sections 4 to 6 drive the player from a key script. At step 99 the screen is blacked
            // out, and at step 100 the next section is loaded in one go by calling updateLoading
            // until it requests state 17.
            this.setKeysForTick(this.stepCounter);
            if (this.stepCounter == 99) {
               GameScreen2.fillScreen(g, 0);
               this.stepCounter++;
               return;
            }

            if (this.stepCounter == 100) {
               this.stepCounter = 0;
               this.keysHeld = 0;
               this.sceneState = 5;
               this.setNextState(16);

               // updateLoading(null) skips drawing, and only its final step changes nextState away
               // from 16, so this loop runs until that step.
               while (this.nextState == 16) {
                  this.updateLoading(null);
               }

               return;
            }

            this.stepCounter++;
            this.moveByKeys();
            g.drawImage(this.bgImage, 0, 0, 20);
            this.objectSprites.selectFrame(66);
            g.drawImage(this.objectSprites.image, this.bgOffsetX, this.bgImage.getHeight(), 20);
            if (this.bgOffsetX != 0) {
               g.drawImage(this.objectSprites.image, this.bgOffsetX + 240, this.bgImage.getHeight(), 20);
            }

            // The strip pans left 1 px per frame and wraps at 240, as in section 1's intro.
            this.bgOffsetX--;
            this.bgOffsetX %= 240;
            break;
         case 5:
            // Section 5 counts steps only after the slow-down below has finished.
            if (this.transitionDone) {
               this.setKeysForTick(this.stepCounter);
               if (this.stepCounter == 99) {
                  GameScreen2.fillScreen(g, 0);
                  this.stepCounter++;
                  return;
               }

               if (this.stepCounter == 100) {
                  this.stepCounter = 0;
                  this.keysHeld = 0;
                  this.transitionDone = false;
                  this.bossTimer = 0;
                  this.sceneState = 6;
                  this.setNextState(16);

                  while (this.nextState == 16) {
                     this.updateLoading(null);
                  }

                  return;
               }

               this.stepCounter++;
            }

            this.moveByKeys();
            // bossTimer scripts this section: carriers appear at fixed frames, with key changes in
            // between.
            switch (this.bossTimer) {
               case 0:
               case 100:
               case 140:
                  this.spawnEnemy(this.enemies, 105, 64, 8);
                  break;
               case 20:
               case 50:
               case 120:
                  this.keysHeld = KEY_LEFT;
                  break;
               case 25:
               case 41:
               case 60:
               case 95:
               case 130:
               case 155:
                  this.keysHeld = 0;
                  break;
               case 28:
               case 85:
                  this.keysHeld = KEY_RIGHT;
                  break;
               case 40:
               case 160:
                  this.spawnEnemy(this.enemies, 105, 128, 8);
                  break;
               case 101:
                  this.keysHeld = KEY_UP;
                  break;
               case 135:
                  this.keysHeld = KEY_DOWN;
                  break;
               default:
                  break;
            }

            // After 50 frames the speed drops by 1 every 6 frames. At speed 1 the boss attacks and
            // step counting starts.
            if (this.scrollSpeedY > 1) {
               this.bossTimer++;
               if (this.bossTimer > 50 && this.bossTimer % 6 == 0) {
                  this.boss.setState(4);
                  this.scrollSpeedY--;
               }

               if (this.scrollSpeedY == 1) {
                  this.boss.attacking = true;
                  this.transitionDone = true;
               }
            }

            for (int i = 0; i <= (320 + this.nearTileHeight - 1) / this.nearTileHeight; i++) {
               g.drawImage(this.nearLayer, 0, this.bgOffsetY % this.nearTileHeight + (i - 1) * this.nearTileHeight, 20);
            }

            this.bgOffsetY += this.scrollSpeedY;
            break;
         case 6:
            if (this.stageTimer == 0) {
               this.spawnFormation(0);
            }

            // Section 6 scrolls at a fixed 4 px per frame and pans in phases. Phase 1 starts at
            // frame 20 and pans right until the side panel is in, phase 2 pans back left past the
            // other side, and phase 3 holds and runs the key script.
            this.scrollSpeedY = 4;
            this.scrollSpeedX = 0;
            this.stageTimer++;
            if (this.stageTimer == 20) {
               this.phase++;
            }

            if (this.phase == 1) {
               this.scrollingX = true;
               if (this.bgOffsetX - (this.tileWidth1 + (this.tileWidth - 240 >> 1)) < 0) {
                  this.scrollSpeedX = 4;
               } else {
                  this.phase++;
               }
            } else if (this.phase == 2) {
               if (this.bgOffsetX > -(this.tileWidth1 + (this.tileWidth - 240 >> 1))) {
                  this.scrollingX = false;
                  this.scrollSpeedX = -4;
               } else {
                  this.phase++;
               }

               this.boss.velX = 0;
               this.boss.velY = 0;
               if (this.bgOffsetX > -((this.tileWidth - 240 >> 1) + this.tileWidth1)) {
                  this.scrollSpeedX = -4;
                  if (this.bgOffsetX < -(this.tileWidth - 240 >> 1) + (this.tileWidth1 >> 1)) {
                     this.boss.velX = -4;
                     this.boss.velY = 2;
                  }
               }
            } else if (this.phase == 3) {
               // In phase 3 the boss bobs between y 50 and 100.
               if (this.boss.posY > 100) {
                  this.boss.velY = -2;
               } else if (this.boss.posY < 50) {
                  this.boss.velY = 1;
               }

               this.setKeysForTick(this.stepCounter);
               if (this.stepCounter == 99) {
                  GameScreen2.fillScreen(g, 0);
                  this.stepCounter++;
                  return;
               }

               if (this.stepCounter == 100) {
                  this.stepCounter = 0;
                  this.keysHeld = 0;
                  this.bossTimer = 0;
                  this.sceneState = 4;
                  this.phase = 0;
                  this.setNextState(16);

                  while (this.nextState == 16) {
                     this.updateLoading(null);
                  }

                  return;
               }

               this.stepCounter++;
            }

            // The background is offset so that bgOffsetX 0 shows the middle strip centred on
            // screen.
            this.drawScrollingBackground(g, this.bgOffsetX - (this.tileWidth1 + (this.tileWidth - 240 >> 1)));
            this.moveByKeys();
            this.bgOffsetY += this.scrollSpeedY;
            this.bgOffsetX += this.scrollSpeedX;
            break;
         default:
            break;
      }

      this.drawSprites(g, this.scenery);
      this.updateEffects(g, this.items);
      this.updateEffects(g, this.drops);
      this.game.heroImages.selectFrame(48);
      // Frame 48 is drawn 20 px below the player, before shots and enemies, so they cover it.
      g.drawImage(this.game.heroImages.image, this.player.position, this.player.screenY + 20, 3);
      this.updateProjectiles(g, this.shots);
      if (!this.bossInFront) {
         this.boss.updateAndDraw(g);
      }

      this.updateEnemies(g, this.enemies);
      if (this.bossInFront) {
         this.boss.updateAndDraw(g);
      }

      this.updateProjectiles(g, this.enemyBullets);
      this.updateEffects(g, this.explosions);
      this.player.updateAndDraw(g, this.game);
      this.updateProjectiles(g, this.playerBullets);

      // Enemy bullets that hit the player are replaced by a type 120 impact.
      for (int i = 0; i < this.enemyBullets.length; i++) {
         if (this.enemyBullets[i] != null && this.enemyBullets[i].active && this.player.onHit(this.enemyBullets[i], -1)) {
            this.enemyBullets[i].active = false;
            allocEntity(this.explosions, 120, this.enemyBullets[i].x, this.enemyBullets[i].y, 0, 0, 0, 0, 0, 0, 0, 0, 0);
         }
      }

      for (int i = 0; i < this.playerBullets.length; i++) {
         if (this.playerBullets[i] != null && this.playerBullets[i].active) {
            // Each player bullet checks the enemies in slot order and stops at the first unlocked
            // one it overlaps.
            collisionLoop:
            for (int k = 0; k < this.enemies.length; k++) {
               if (this.enemies[k] != null && this.enemies[k].active && overlaps(this.playerBullets[i], this.enemies[k]) && !this.enemies[k].locked) {
                  // Type 13 survives a hit, so it can strike again in later frames.
                  if (this.playerBullets[i].type != 13) {
                     this.playerBullets[i].active = false;
                     allocEntity(this.explosions, 120, this.playerBullets[i].x, this.playerBullets[i].y, 0, 0, 0, 0, 0, 0, 0, 0, 0);
                  }

                  // Hits on these types flash the boss with 1, 2 or 3 and still take health below.
                  switch (this.enemies[k].type) {
                     case 9:
                     case 20:
                     case 21:
                     case 22:
                        this.boss.flashHit(1);
                        break;
                     case 27:
                     case 28:
                     case 29:
                     case 30:
                     case 31:
                     case 32:
                        this.boss.flashHit(2);
                        break;
                     case 69:
                     case 70:
                        this.boss.flashHit(3);
                        break;
                     case 93:
                     case 94:
                     case 95:
                     case 96:
                     case 97:
                     case 98:
                     case 99:
                     case 100:
                     case 101:
                     case 102:
                     case 103:
                     case 104:
                        // Pickups absorb hits: each hit takes 1 from the count and pushes velY up
                        // by 20 tenths, stopping once it is at -40 or below. After 4 hits the type
                        // moves two along to the next pickup, wrapping past 104 to 93, and the
                        // count resets; no damage is applied.
                        this.enemies[k].health--;
                        if (this.enemies[k].velY > -40) {
                           this.enemies[k].velY -= 20;
                        }

                        if (this.enemies[k].health <= 0) {
                           this.enemies[k].type += 2;
                           if (this.enemies[k].type > 104) {
                              this.enemies[k].type = 93;
                           }

                           this.enemies[k].health = 4;
                        }
                        break collisionLoop;
                     case 105:
                     case 106: {
                        // The first hit locks the carrier so it takes no more hits. It releases
                        // pickup 93, 95, 97, 99 or 101 in turn through enemyQueue, rising and then
                        // falling (velY -20, accelY 2).
                        this.enemies[k].locked = true;
                        Entity released = this.spawnEnemy(this.enemyQueue, 93 + (this.nextPickupIndex << 1), this.enemies[k].x / 10, this.enemies[k].y / 10);
                        released.velY = -20;
                        released.accelY = 2;
                        released.health = 4;
                        this.nextPickupIndex++;
                        this.nextPickupIndex %= 5;
                        break collisionLoop;
                     }
                     default:
                        break;
                  }

                  // Bullet health is the damage. An enemy at 0 or below explodes.
                  this.enemies[k].health -= this.playerBullets[i].health;
                  if (this.enemies[k].health <= 0) {
                     this.explode(this.enemies, k);
                  }
                  break;
               }
            }
         }
      }

      for (int i = 0; i < this.items.length; i++) {
         if (this.items[i] != null && this.items[i].active) {
            // Items 131 to 135 pass player kinds 5, 1, 2, 4 and 3; any other item type passes kind
            // 100.
            int kind = 100;
            switch (this.items[i].type) {
               case 131:
                  kind = 5;
                  break;
               case 132:
                  kind = 1;
                  break;
               case 133:
                  kind = 2;
                  break;
               case 134:
                  kind = 4;
                  break;
               case 135:
                  kind = 3;
                  break;
               default:
                  break;
            }

            this.items[i].active = !this.player.onHit(this.items[i], kind);
         }
      }

      // Exit sequence, set in drawDialog. In section 3 it starts the ending and stores 1 under key
      // 52 in the save data. Otherwise the player flies up 10 px per frame, and at the top, in
      // sections below 3, the next screen is requested and the player is reset to (120, 310).
      if (this.exiting) {
         this.player.controlsLocked = true;
         if (this.sceneState == 3) {
            this.endingTriggered = true;
            this.game.saveData.setInt(52, 1);
            this.exiting = false;
            return;
         }

         this.player.screenY -= 10;
         if (this.player.screenY <= 0) {
            this.exiting = false;
            this.player.controlsLocked = false;
            if (this.sceneState < 3) {
               this.game.setNextScreen(22);
               this.player.screenY = 310;
               this.player.position = 120;

               // Every trail point is reset to the new position, so no trail stretches across the
               // screen from the old one.
               for (int i = 0; i < this.player.trail[0].length; i++) {
                  this.player.trail[0][i] = this.player.position;
                  this.player.trail[1][i] = this.player.screenY;
               }
            }
         }
      }
   }

   /**
    * Five enemies across the width at x 24, 72, 120, 168 and 216, 48 px apart, with types and rows
    * from spawnTypes and spawnYs. Each moves down at 3 px per frame and takes its release
    * countdown from the chosen lanePatterns row.
    */
   private void spawnFormation(int pattern) {
      for (int i = 0; i < 5; i++) {
         Entity enemy = this.spawnEnemy(this.enemies, spawnTypes[i], 24 + 48 * i, spawnYs[i]);
         enemy.velY = 30;
         enemy.timer = 10;
         enemy.frame = lanePatterns[pattern][i];
      }
   }

   /**
    * The centre distance on each axis, truncated to whole pixels, must not exceed half the summed
    * sizes; >> binds looser than +, so it halves the sum. For example, a 4x12 bullet and a 14x13
    * enemy touch within 9 px across and 12 px down.
    */
   private static boolean overlaps(Entity first, Entity second) {
      return Math.abs(first.x - second.x) / 10 <= first.width + second.width >> 1
         && Math.abs(first.y - second.y) / 10 <= first.height + second.height >> 1;
   }

   /**
    * Four type 15 enemies 30 px apart, entering from the nearer side at y 30, 15, 0 and -15.
    * column comes from x >> 4, so x 130 gives column 8, which is 128 px and so the right side.
    */
   private void spawnFlanked(int column) {
      for (int i = 0; i < 4; i++) {
         if (column << 4 > 120) {
            this.spawnEnemy(this.enemies, 15, 240 + 30 * i, 30 - 15 * i);
         } else {
            this.spawnEnemy(this.enemies, 15, -30 * i, 30 - 15 * i);
         }
      }
   }

   /**
    * Runs one loading step for the current sceneState, then draws the loading picture unless g is
    * null. paint calls it once per frame in state 16, and updateScene calls it with null in a loop
    * for an immediate load. Each section opens its sheet, builds layer images through mapRenderer,
    * sets its scroll and player setup, and requests state 17 at label 100, which returns before
    * stateStep grows.
    */
   public final void updateLoading(Graphics g) {
      switch (this.sceneState) {
         case 1:
            // Labels are stateStep*5, so label 10 runs on step 2 and label 100 on step 20; odd
            // steps do nothing.
            switch (this.stateStep * 5) {
               case 0:
                  if (this.tempSprites != null) {
                     this.tempSprites.dispose();
                  }

                  this.tempSprites = null;
                  // The old sheet is dropped and collected before a new one is opened.
                  System.gc();
                  this.scrollSpeedY = 0;
                  this.scrollSpeedX = 0;
                  this.player.controlsLocked = true;
                  this.tempSprites = new Resources('d', 132, 132);
                  this.tempSprites.open();
                  this.bossTimer = 0;
                  break;
               case 10:
                  // Selects each of the 132 frames once while the loading picture is shown.
                  for (int i = 0; i < 132; i++) {
                     this.tempSprites.selectFrame(i);
                  }
                  break;
               case 20:
                  this.mapRenderer.initBuffer(this.tempSprites, 0);
                  this.bgImage = this.mapRenderer.buildLayer(this.tempSprites, 1);
                  break;
               case 30:
                  this.boss.setState(8);
                  break;
               case 100:
                  this.setNextState(17);
                  return;
               default:
                  break;
            }
            break;

         case 2:
            // Section 2: at label 10 a 171-frame sheet replaces the old one and scrolling restarts
            // at 1 px per frame on both axes. Label 20 builds the far layer and takes the near
            // layer image from frame 14 of the player's sheet. Label 40 records their sizes for
            // the tiling loops in updateScene.
            switch (this.stateStep * 5) {
               case 10:
                  this.tempSprites.dispose();
                  this.tempSprites = null;
                  System.gc();
                  this.bgOffsetY = 0;
                  this.bgOffsetX = 0;
                  this.scrollSpeedY = 1;
                  this.scrollSpeedX = 1;
                  this.tempSprites = new Resources('e', 171, 171);
                  this.tempSprites.open();

                  for (int i = 0; i < 171; i++) {
                     this.tempSprites.selectFrame(i);
                  }
                  break;
               case 20:
                  this.farLayer = this.mapRenderer.buildLayer(this.tempSprites, 6);
                  this.player.resources.selectFrame(14);
                  this.nearLayer = this.player.resources.image;
                  this.player.resources.dispose();
                  break;
               case 30:
                  this.mapRenderer.initBuffer(this.tempSprites, 2);
                  break;
               case 40:
                  this.scrollOffsetX = 0;
                  this.farTileWidth = this.farLayer.getWidth();
                  this.farTileHeight = this.farLayer.getHeight();
                  this.nearLayer.getWidth();
                  this.nearTileHeight = this.nearLayer.getHeight();
                  break;
               case 50: {
                  Image buffer = Image.createImage(1, 1);
                  this.drawer = new Sprite(buffer);
                  break;
               }
               case 100:
                  this.setNextState(17);
                  return;
               default:
                  break;
            }
            break;

         case 3:
            // Set on every step of this load, so the boss-flee trigger starts out of reach.
            this.bossTriggerY = 1000000;

            // Section 3 builds layers 0 to 2 from map layers 3 to 5 and records their sizes for
            // the tiling and panning checks. It also sets the scroll speed of 4 that the 5 px
            // event windows depend on.
            switch (this.stateStep * 5) {
               case 10:
                  this.boss.setState(5);
                  this.tempSprites.dispose();
                  System.gc();
                  break;
               case 20:
                  this.bgOffsetY = 0;
                  this.bgOffsetX = 0;
                  this.tempSprites = new Resources('b', 60, 60);
                  this.tempSprites.open();
                  break;
               case 30:
                  this.layers = new Image[3];
                  for (int i = 0; i < 3; i++) {
                     this.layers[i] = this.mapRenderer.buildLayer(this.tempSprites, i + 3);
                  }
                  this.tempSprites.dispose();
                  break;
               case 40:
                  this.tileHeight = this.layers[0].getHeight();
                  this.tileWidth = this.layers[0].getWidth();
                  this.tileWidth1 = this.layers[1].getWidth();
                  this.tileHeight1 = this.layers[1].getHeight();
                  this.tileHeight2 = this.layers[2].getHeight();
                  this.tileWidth2 = this.layers[2].getWidth();
                  this.scrollSpeedY = 4;
                  break;
               case 50: {
                  Image buffer = Image.createImage(1, 1);
                  this.drawer = new Sprite(buffer);
                  break;
               }
               case 100:
                  this.setNextState(17);
                  return;
               default:
                  break;
            }
            break;

         case 4:
            switch (this.stateStep * 5) {
               case 0:
                  // enterStage resets sceneState to 1 and stateStep to 0, so sceneState is put
                  // back right after. stateStep then grows from 0, so this label does not run
                  // again.
                  this.enterStage(3);
                  this.game.setNextScreen(0);
                  this.sceneState = 4;
                  this.scrollSpeedY = 0;
                  this.scrollSpeedX = 0;
                  this.player.controlsLocked = true;
                  this.tempSprites = new Resources('d', 132, 40);
                  this.tempSprites.open();
                  this.bossTimer = 0;
                  break;
               case 30:
                  this.bgImage = this.mapRenderer.buildLayer(this.tempSprites, 1);
                  break;
               case 40:
                  this.boss.setState(2);
                  // Sections 4 to 6 restart the player at (120, 300) with both shot flags on, set
                  // weapons and three shield charges. Section 4 also places the boss at y 65, and
                  // section 6 starts it off the right edge.
                  this.boss.stateTimer = 20;
                  this.boss.posY = 65;
                  this.player.position = 120;
                  this.player.screenY = 300;
                  this.player.respawnGraceTicks = 0;
                  this.player.controlsLocked = false;
                  this.player.doubleShot = true;
                  this.player.rapidFire = true;
                  this.player.weaponTypes[0] = 1;
                  this.player.weaponTypes[1] = 2;
                  this.player.shieldCharges = 3;
                  this.stepCounter = 0;
                  break;
               case 100:
                  this.setNextState(17);
                  return;
               default:
                  break;
            }
            break;

         case 5:
            switch (this.stateStep * 5) {
               case 0:
                  this.enterStage(3);
                  this.game.setNextScreen(0);
                  this.sceneState = 5;
                  this.tempSprites = null;
                  System.gc();
                  this.tempSprites = new Resources('e', 171, 100);
                  this.tempSprites.open();
                  break;
               case 10:
                  this.player.resources.selectFrame(14);
                  this.nearLayer = this.player.resources.image;
                  this.player.resources.dispose();
                  break;
               case 30:
                  this.scrollOffsetX = 0;
                  this.nearLayer.getWidth();
                  this.nearTileHeight = this.nearLayer.getHeight();
                  break;
               case 40:
                  this.boss.state = 0;
                  this.scrollSpeedY = 8;
                  this.player.position = 120;
                  this.player.screenY = 300;
                  this.player.doubleShot = true;
                  this.player.rapidFire = true;
                  this.player.weaponTypes[0] = 4;
                  this.player.weaponTypes[1] = 2;
                  this.player.shieldCharges = 3;
                  this.stepCounter = 0;
                  break;
               case 100:
                  this.setNextState(17);
                  return;
               default:
                  break;
            }
            break;

         case 6:
            switch (this.stateStep * 5) {
               case 0:
                  this.enterStage(3);
                  this.game.setNextScreen(0);
                  this.sceneState = 6;
                  break;
               case 10:
                  this.bgOffsetY = 0;
                  this.bgOffsetX = 0;
                  this.tempSprites = new Resources('b', 60, 60);
                  this.tempSprites.open();
                  break;
               case 20:
                  this.layers = new Image[3];
                  for (int i = 0; i < 3; i++) {
                     this.layers[i] = this.mapRenderer.buildLayer(this.tempSprites, i + 3);
                  }
                  this.tempSprites.dispose();
                  break;
               case 30:
                  this.tileHeight = this.layers[0].getHeight();
                  this.tileWidth = this.layers[0].getWidth();
                  this.tileWidth1 = this.layers[1].getWidth();
                  this.tileHeight1 = this.layers[1].getHeight();
                  this.tileHeight2 = this.layers[2].getHeight();
                  this.tileWidth2 = this.layers[2].getWidth();
                  this.scrollSpeedY = 4;
                  break;
               case 40: {
                  Image buffer = Image.createImage(1, 1);
                  this.drawer = new Sprite(buffer);
                  this.player.position = 120;
                  this.player.screenY = 300;
                  this.player.doubleShot = true;
                  this.player.rapidFire = true;
                  this.player.weaponTypes[0] = 3;
                  this.player.weaponTypes[1] = 2;
                  this.player.shieldCharges = 3;
                  this.boss.setState(6);
                  this.boss.posX = 340;
                  this.boss.posY = -50;
                  break;
               }
               case 100:
                  this.setNextState(17);
                  return;
               default:
                  break;
            }
            break;

         default:
            break;
      }

      // The step advances only on calls that did not request state 17.
      this.stateStep++;
      if (g == null) {
         return;
      }

      GameScreen2.fillScreen(g, 0);
      this.game.heroImages.selectFrame(15);
      g.drawImage(this.game.heroImages.image, 0, 50, 20);
      this.game.heroImages.selectFrame(17);
      g.drawImage(this.game.heroImages.image, 120, 190, 3);
      // Loading bar grows with each step
      int barWidth = 33 + 8 * this.stateStep;
      // With stateStep 10 the clip is 113 px wide, and the last drawn step, 20, gives 193 px.
      // Pointer frame 19 sits at the clip's edge.
      g.setClip(0, 0, barWidth, 320);
      this.game.heroImages.selectFrame(18);
      g.drawImage(this.game.heroImages.image, 120, 190, 3);
      g.setClip(0, 0, 240, 320);
      this.game.heroImages.selectFrame(19);
      g.drawImage(this.game.heroImages.image, barWidth, 166, 3);
   }

   /**
    * Applies keysHeld to the player at 6 px per frame for each held direction; opposite bits
    * cancel out.
    */
   private void moveByKeys() {
      if ((this.keysHeld & KEY_UP) != 0) {
         this.player.screenY -= 6;
      }

      if ((this.keysHeld & KEY_DOWN) != 0) {
         this.player.screenY += 6;
      }

      if ((this.keysHeld & KEY_LEFT) != 0) {
         this.player.position -= 6;
      }

      if ((this.keysHeld & KEY_RIGHT) != 0) {
         this.player.position += 6;
      }
   }

   /**
    * Key script by step. Steps not listed keep the previous keys, and the two combined cases add
    * separate bits, giving up plus right and down plus left.
    */
   private void setKeysForTick(int step) {
      switch (step) {
         case 0:
         case 55:
         case 70:
         case 80:
            this.keysHeld = KEY_RIGHT;
            return;
         case 10:
         case 75:
         case 115:
         case 130:
         case 155:
            this.keysHeld = 0;
            return;
         case 15:
         case 65:
         case 100:
         case 150:
            this.keysHeld = KEY_LEFT;
            return;
         case 35:
         case 60:
         case 95:
         case 120:
            this.keysHeld = KEY_UP;
            this.keysHeld += KEY_RIGHT;
            return;
         case 45:
         case 140:
            this.keysHeld = KEY_DOWN;
            return;
         case 50:
         case 85:
            this.keysHeld = KEY_DOWN;
            this.keysHeld += KEY_LEFT;
            break;
         default:
            break;
      }
   }

   /**
    * Only records the request; applyPendingState acts on it at the next paint.
    */
   public final void setNextState(int state) {
      this.nextState = state;
   }

   // Velocity from the first point toward the second, 9 units per step on the major axis, scaled by speed
   public static int[] computeVelocity(int fromX, int fromY, int toX, int toY, int speed) {
      // The larger distance gets 9 and the other gets its proportional share, truncated. From (0,
      // 0) to (100, 50) at speed 5 this gives 9 and 50*9/100 = 4, so (45, 20). Equal distances,
      // including a target on the source itself, give 9 on both axes, a diagonal move down and
      // right.
      int velX;
      int velY;
      if (Math.abs(fromX - toX) > Math.abs(fromY - toY)) {
         if (toX < fromX) {
            velX = -9;
         } else {
            velX = 9;
         }

         if (toY < fromY) {
            velY = -(Math.abs(fromY - toY) * 9 / Math.abs(fromX - toX));
         } else {
            velY = Math.abs(fromY - toY) * 9 / Math.abs(fromX - toX);
         }
      } else if (Math.abs(fromX - toX) < Math.abs(fromY - toY)) {
         if (toY < fromY) {
            velY = -9;
         } else {
            velY = 9;
         }

         if (toX < fromX) {
            velX = -(Math.abs(fromX - toX) * 9 / Math.abs(fromY - toY));
         } else {
            velX = Math.abs(fromX - toX) * 9 / Math.abs(fromY - toY);
         }
      } else {
         if (toY < fromY) {
            velY = -9;
         } else {
            velY = 9;
         }

         if (toX < fromX) {
            velX = -9;
         } else {
            velX = 9;
         }
      }

      return new int[]{velX * speed, velY * speed};
   }

   /**
    * Switches the entity off and places one of four explosion types at its position, in turn 111,
    * 114, 117, 107 when spawnIndex starts from 0.
    */
   private void explode(Entity[] list, int index) {
      this.spawnIndex++;
      this.spawnIndex %= 4;
      int type = 0;
      switch (this.spawnIndex) {
         case 0:
            type = 107;
            break;
         case 1:
            type = 111;
            break;
         case 2:
            type = 114;
            break;
         case 3:
            type = 117;
            break;
         default:
            break;
      }

      list[index].active = false;
      allocEntity(this.explosions, type, list[index].x, list[index].y, 0, 0, 0, 0, 0, 0, 0, 0, 0);
   }

   /**
    * Draws the dialog panel with the current page of dialogLines[dialogIndex] and the active
    * portraits. game.key 53 or -5 moves to the next page or the next line.
    */
   private void drawDialog(Graphics g) {
      GameScreen2.drawFrame(g, 0, 255, 240, 65);
      this.game.heroImages.selectFrame(36);
      g.drawImage(this.game.heroImages.image, 240, 320, 40);
      g.setColor(0);
      int length = this.dialogLines[this.dialogIndex].length();
      // Two lines of 12 characters are shown per page
      for (int line = 0; line < 2; line++) {
         int start = (this.dialogPage * 2 + line) * 12;
         if (length >= start + 12) {
            g.drawSubstring(this.dialogLines[this.dialogIndex], start, 12, 5, 260 + line * 18, 20);
         } else if (length > start) {
            g.drawSubstring(this.dialogLines[this.dialogIndex], start, length - start, 5, 260 + line * 18, 20);
         }
      }

      if (this.game.key == 53 || this.game.key == -5) {
         // Moves to the next page while characters remain beyond this one. A 30-character line
         // shows characters 0-23 and then 24-29, and the press after that, since 48 is not below
         // 30, moves on to the next line.
         if ((this.dialogPage * 2 + 2) * 12 < length) {
            this.dialogPage++;
         } else {
            switch (this.dialogIndex) {
               case 0:
                  this.showLine1 = !this.showLine1;
                  this.showLine2 = !this.showLine2;
                  this.dialogIndex++;
                  break;
               case 1:
                  this.showLine2 = false;
                  this.setNextState(17);
                  // Closing this line sends the boss upward and sets startingStage, which
                  // updateScene uses to ramp up the scroll once the boss is off screen.
                  SessionHolder.release();
                  this.boss.velY = -4;
                  this.startingStage = true;
                  this.dialogIndex++;
                  break;
               case 2:
               case 4:
               case 11:
                  this.showLine1 = true;
                  this.showLine3 = false;
                  this.dialogIndex++;
                  break;
               case 3:
                  this.showLine1 = false;
                  this.setNextState(17);
                  SessionHolder.release();
                  this.boss.setState(1);
                  this.player.controlsLocked = false;
                  this.dialogIndex++;
                  break;
               case 5:
               case 6:
                  this.showLine1 = false;
                  this.showLine2 = false;
                  this.showLine3 = false;
                  this.setNextState(17);
                  SessionHolder.release();
                  this.player.controlsLocked = false;
                  this.boss.holding = false;
                  this.scrollSpeedY = 1;
                  this.dialogIndex++;
                  break;
               case 7:
                  this.showLine1 = true;
                  this.dialogIndex++;
                  break;
               case 8:
               case 16:
               case 23:
                  this.exiting = true;
               case 10:
               case 12:
               case 18:
               case 21:
                  this.showLine1 = false;
                  this.showLine2 = false;
                  this.showLine3 = false;
                  this.setNextState(17);
                  SessionHolder.release();
                  this.player.controlsLocked = false;
                  this.boss.holding = false;
                  this.dialogIndex++;
                  break;
               case 9:
               case 13:
                  this.showLine3 = true;
                  this.showLine1 = false;
                  this.dialogIndex++;
                  break;
               case 14:
                  this.showLine1 = false;
                  this.showLine2 = false;
                  this.showLine3 = false;
                  this.setNextState(17);
                  SessionHolder.release();
                  this.player.controlsLocked = false;
                  this.boss.holding = false;
                  this.boss.attacking = true;
                  this.dialogIndex++;
                  break;
               case 15:
                  this.showLine3 = false;
                  this.showLine1 = true;
                  this.dialogIndex++;
                  break;
               case 17:
               case 19:
               case 22:
                  this.showLine2 = false;
                  this.showLine1 = true;
                  this.dialogIndex++;
                  break;
               case 20:
                  this.showLine1 = false;
                  this.showLine2 = true;
                  this.dialogIndex++;
                  break;
               default:
                  break;
            }

            // A new line always starts on its first page.
            this.dialogPage = 0;
         }
      }

      if (this.showLine1) {
         // Portrait frames alternate every 2 calls, counted by blinkTick. Each flag shows its own
         // pair, 37/38, 39/40 or 41/42, and more than one can be on.
         this.game.heroImages.selectFrame(37 + (this.blinkTick % 4 < 2 ? 0 : 1));
         g.drawImage(this.game.heroImages.image, 0, 255, 36);
      }

      if (this.showLine2) {
         this.game.heroImages.selectFrame(39 + (this.blinkTick % 4 < 2 ? 0 : 1));
         g.drawImage(this.game.heroImages.image, 0, 255, 36);
      }

      if (this.showLine3) {
         this.game.heroImages.selectFrame(41 + (this.blinkTick % 4 < 2 ? 0 : 1));
         g.drawImage(this.game.heroImages.image, 0, 255, 36);
      }

      this.blinkTick++;
   }

   static {
      // The middle enemy of a formation starts highest at y -40 and the outer ones lowest at -10,
      // in a V.
      spawnYs = new byte[]{-10, -30, -40, -30, -10};
      spawnTypes = new byte[]{80, 81, 82, 83, 80};
      // Rows of lanePatterns: row 0 releases from the outside in, row 1 from left to right and row
      // 2 from right to left, 5 frames apart.
      lanePatterns = new byte[][]{{20, 25, 30, 25, 20}, {20, 25, 30, 35, 40}, {40, 35, 30, 25, 20}};
      // Each pair is about 100 tenths (10 px) per frame, fanned downward at about 45 and 15
      // degrees on either side of straight down.
      spreadVelocities = new int[][]{{-71, 71}, {-26, 97}, {26, 97}, {71, 71}};
      // Six stages. The first ring of the fourth stage is 1000 px wide and that of the sixth 1500
      // px, wider than the 240x320 screen, so each covers the whole view for its frame.
      explosionRingData = new int[][][]{
         {{30, 30, 16749568}},
         {{80, 80, 16777116}},
         {{28, 20, 16777215}},
         {{1000, 1000, 16777215}, {50, 36, 16775610}, {20, 14, 16750080}},
         {{120, 86, 16777215}, {90, 64, 16775610}, {66, 46, 16750080}, {40, 28, 16734720}, {20, 10, 13893632}},
         {
            {1500, 1060, 16777215},
            {150, 106, 16775610},
            {126, 90, 16766976},
            {104, 70, 16750080},
            {80, 54, 16734720},
            {60, 40, 13893632},
            {42, 30, 16777215}
         }
      };
   }
}
