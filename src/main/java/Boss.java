/*
 * Runs one boss enemy at a time through several forms. Each frame, updateAndDraw adds the velocity
 * to the position, advances tick, and hands off to the routine for the current state. That routine
 * moves the boss, draws it, spawns enemies or projectiles, and checks the player's shots. setState
 * places the boss and creates that form's attached entities (pieces, hands, orbiters or spawns) in
 * the scene's enemy pool; the form routine then pins the living ones to the body each frame and
 * drops references once they go inactive. When a form is beaten, drawDeath plays over several
 * frames, after which the routine sets state to 0 and notifies the scene through setNextState(18)
 * and a showLine flag. Boss coordinates are plain pixels, while entity coordinates exchanged with
 * the scene are ten times larger.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A state of 0 means no boss is active; values 1 to 8 select which form routine updateAndDraw
 * runs.
 */
public final class Boss
{
    /**
     * For most forms this is the centre of the body; for the mirrored forms (4, 5 and 8) it is the
     * axis where the left half ends and the flipped half begins.
     */
    int posX;
    /**
     * Added to posX at the start of every updateAndDraw, before the form routine runs, so a
     * velocity set by a routine first moves the boss on the next frame.
     */
    int velX;
    int posY;
    int velY;
    int width;
    int height;
    /**
     * Read and written only by the final form: 0 rises or idles, 1 and 2 strafe, and 3 plays the
     * death sequence.
     */
    int phase;
    
    //animation
    int tick;
    /**
     * Sprite frame picked by the current form. The armour and final forms also use it as an index
     * into their offset tables, so its range must match those tables.
     */
    int frame;
    /**
     * Used only by the hands form, which steps its climb animation on every third count.
     */
    int animTick;
    
    //logic
    int[] armor;
    /**
     * setState sets it, but each form routine writes 0 here itself when its death sequence ends,
     * so the next updateAndDraw takes the idle branch.
     */
    int state;
    /**
     * Each form uses it differently. The orbit form counts the frames of a beam charge, the hands
     * form counts attacking frames, and the armour form stops it at 19 for as long as holding is
     * set.
     */
    int stateTimer;    // frames in current state
    /**
     * Cycles 0, 1, 2 so that drawSplash shows frames 83 to 85 in turn.
     */
    int blinkFrame;
    /**
     * Floating form only: latched true once both orbiters are gone, and from then on the boss
     * sinks and drifts left under a clip.
     */
    boolean fleeing;
    /**
     * Hands form: set when posY passes 60, which starts the climb cycle; cleared when that cycle
     * has lifted the body above y 0.
     */
    boolean reachedBottom;
    /**
     * Gates all firing in the hands form; updateAndDraw clears it while the state is 0.
     */
    boolean attacking;
    /**
     * Orbit form: true while the boss is paused at x 120 running its beam, during which the normal
     * sweep logic is skipped.
     */
    boolean charging;
    /**
     * Length of the orbit form's beam in pixels. It grows by 80 per frame up to 320, so it reads
     * 80, 160, 240, 320 on charge frames 11 to 14.
     */
    int barHeight;
    /**
     * Set by the armour form at timer 18; while it is true that form's stateTimer does not
     * advance.
     */
    boolean holding;
    /**
     * Once set, the form routine stops its attacks and calls drawDeath each frame until that call
     * returns true.
     */
    boolean exploding;
    /**
     * Index of the next part in partLayout. The body stops being drawn once it reaches partLimit,
     * so the last four parts appear over empty space.
     */
    int partIndex;
    /**
     * Floating form bob: counts 20 frames of sinking 1 px each. At 20 the boss rises 2 px per
     * frame for bobCountdown (10) frames, then both reset, which gives a net movement of +20 - 20
     * = 0.
     */
    int bobPhase;
    int bobCountdown;
    /**
     * Position where drawSplash draws; the floating form sets effectY from posY while it flees.
     */
    int effectX;
    int effectY;

    /**
     * Every frame and sprite drawn by the boss comes from here, including the swap-colour flashes
     * used for hits.
     */
    SpriteSheet view;
    /**
     * Provides the entity pools, the player position and the stage flags that the forms read and
     * set.
     */
    StageScene game;
    
    //entity arrays
    Entity[] spawns;
    /**
     * Per ring slot of the orbit form: how many enemies that slot has produced, capped at 4. The
     * form ends when every slot has reached 4 and is empty.
     */
    int[] spawnCounts;
    /**
     * Armour form's six attached entities, kept at pieceOffsets from the body.
     */
    Entity[] pieces;
    /**
     * Ten turret slots for the cannon forms; the floating form uses only slots 0 and 1.
     */
    Entity[] orbiters;
    /**
     * The hands form's two attached entities; a slot becomes null when its entity goes inactive.
     */
    Entity[] hands;
    /**
     * Current ring of ten offsets used by the orbit form, chosen each frame as orbitPointSets[tick
     * % 3].
     */
    byte[][] orbitPoints;
    /**
     * Three rings of ten points, each about 100 units from the origin; for example 80² + 58² =
     * 9764.
     */
    static byte[][][] orbitPointSets;

    //saved velocity for charge phase
    int savedVelX;
    int savedVelY;

    //target coordinates for orbiters
    int[] targetX;
    /**
     * Cannon-form slot targets in pixels, rewritten each frame from the body position plus
     * xOffsets and yOffsets. The aim check at the start of each frame reads the values from the
     * previous frame.
     */
    int[] targetY;
    
    /**
     * Per-frame nudge for cannon orbiters, indexed by orbiter frame - 72, so it covers frames 72
     * to 79.
     */
    public static final byte[] adjustX 
            = new byte[] { 
            0, 3, 3, 3, 3, 0, -3, 3
    };
    /**
     * Vertical counterpart of adjustX, indexed the same way.
     */
    public static final byte[] adjustY 
            = new byte[] { 
            -3, 0, -3, 0, 0, 0, 0, -5
    };
    /**
     * Horizontal offset of each of the ten cannon slots from the body's left edge, which is posX -
     * frameSizes[1][0].
     */
    public static final int[] xOffsets 
            = new int[] { 
            104, 126, 129, 130, 122, 102, 83, 76, 76, 82
    };
    /**
     * Vertical offset of each cannon slot from posY.
     */
    public static final int[] yOffsets 
            = new int[] { 
            32, 48, 72, 95, 119, 133, 119, 95, 72, 48
    };
    /**
     * Entity type spawned for each cannon slot. It also indexes StageScene.spriteSizes to centre
     * that slot, and its length sets the number of slots.
     */
    public static final int[] enemyFrames 
            = new int[] { 
            72, 73, 74, 75, 75, 76, 77, 78, 78, 79
    };
    /**
     * Armour-form draw offsets for frames 40 to 49, indexed by frame - 40; this covers every pose
     * checkHits can produce.
     */
    public static final byte[] offsetXs2 
            = new byte[] { 
            0, 0, 4, 4, 4, 4, 25, 25, 25, 25
    };
    /**
     * Vertical counterpart of offsetXs2.
     */
    public static final byte[] offsetYs2 
            = new byte[]{ 
            0, 0, 22, 22, 22, 22, 22, 22, 22, 22
    };
    
    /**
     * Pixel offsets of the six armour pieces from the body centre; the length of this array sets
     * the size of pieces.
     */
    public static final byte[][] pieceOffsets 
            = new byte[][]{
            {-25,-9}, {-18,-2}, {-5, 3}, 
            { 9, 3}, {20,-2}, { 27,-9}
    };
    /**
     * Width and height for hands-form frames 55 to 57, indexed by frame - 55.
     */
    public static final byte[][] bodySizes
            = new byte[][] { 
            { 70, 109 }, { 70, 91 }, { 70, 108 } 
    };
    
    static {
        // Each set holds the same ring turned a little further. Cycling through them with tick %
        // 3, while the spawns shift one slot every third tick, moves each spawn around the ring in
        // small steps rather than jumping a whole slot.
        orbitPointSets = new byte[][][]{
            {{100, 0}, {80, 58}, {30, 95}, {-30, 95}, {-80, 58}, {-100, 0}, {-80, -58}, {-30, -95}, {30, -95}, {80, -58}},
            {{97, 20}, {66, 74}, {10, 99}, {-49, 86}, {-91, 40}, {-97, -20}, {-66, -74}, {-10, -99}, {50, -86}, {91, -40}},
            {{91, 40}, {50, 86}, {-10, 99}, {-66, 74}, {-97, 20}, {-91, -40}, {-50, -86}, {10, -99}, {66, -74}, {97, -20}}
        };
    }
    
    /**
     * Sizes of death-part frames 86 to 93, indexed by frame - 86; drawDeath uses them to centre
     * each part.
     */
    public static final int[][] spriteSizes
            = new int[][]{
            { 29, 27 }, { 35, 31 }, { 60, 54 }, { 113, 83 }, 
            { 130, 130 }, { 122, 96 }, { 107, 63 }, { 43, 43 }
    };
    /**
     * Sizes of cannon frames 58 and 59. Index 1 also sets the body's left edge and the limits
     * where its motion stops.
     */
    public static final int[][] frameSizes 
            = new int[][]{
        {101, 158}, {103, 158}
    };
    
    /**
     * Each row is {frame, dx, dy} for one step of the death sequence: 24 small bursts at the four
     * diagonals, then five larger frames at the centre.
     */
    public static final int[][] partLayout 
            = new int[][]{
        { 86,-15,-15 }, { 87,-15,-15 }, { 88,-15,-15 },
        { 86, 15, 15 }, { 87, 15, 15 }, { 88, 15, 15 },
        { 86,-15, 15 }, { 87,-15, 15 }, { 88,-15, 15 },
        { 86, 15,-15 }, { 87, 15,-15 }, { 88, 15,-15 },
        { 86, 15, 15 }, { 87, 15, 15 }, { 88, 15, 15 },
        { 86,-15,-15 }, { 87,-15,-15 }, { 88,-15,-15 },
        { 86, 15,-15 }, { 87, 15,-15 }, { 88, 15,-15 },
        { 86,-15, 15 }, { 87,-15, 15 }, { 88,-15, 15 },
        { 89,0,0 }, { 90,0,0 }, { 91,0,0 }, { 92,0,0 }, { 93,0,0 }
    };
    
    /**
     * Final-form draw offsets for frames 0 to 22, the full range that updateFinalBoss assigns.
     */
    public static final byte[] offsetXs = new byte[] {
        43,43,43,43,43,43,43,43,43,43,
        33,32,32,36,36,36,36, 0, 0,2,
        36,36,36
    };
    /**
     * Vertical counterpart of offsetXs, with the same 23 entries.
     */
    public static final byte[] offsetYs = new byte[] {
        6,6,6,6,6,6,4,4,2,2,4,0,0,0,0,0,
        0,0,0,0,0,0,0
    };
    /**
     * 29 - 4 = 25: the part index at which the body stops being drawn during the death sequence.
     */
    public static final int partLimit 
            = partLayout.length - 4;
    
    /**
     * Starts with ring 0 so that setState(1) can size its arrays from it. state starts at 0, so
     * nothing is drawn until setState picks a form.
     */
    public Boss(StageScene scene, SpriteSheet sheet) {
        orbitPoints
        = orbitPointSets[0];
        this.view = sheet;
        this.game = scene; 
    }
    
    // Fires one enemy from every living spawn toward the player.
    private void launchSpawns() {
        // A single velocity, aimed from the boss centre rather than from each spawn, is shared by
        // all shots, so they fly in parallel.
        int[] vel = StageScene.computeVelocity(
                posX * 10,
                posY * 10,
                game.player.position * 10,
                game.player.screenY * 10,
                1
        );
        for(int i = 0; i < spawns.length; i++){
            if(spawns[i] != null && spawns[i].active){
                // Each shot starts at its spawn's own position, which is already in the scaled
                // units the pool uses.
                StageScene.allocEntity(
                        game.enemies, 
                        23, 
                        spawns[i].x, 
                        spawns[i].y, 
                        StageScene.spriteSizes[23][0], 
                        StageScene.spriteSizes[23][1], 
                        vel[0], 
                        vel[1], 
                        0, 
                        0, 
                        60, 
                        0, 
                        0
                );
            }
        }
    }

    /**
     * Draws one splash frame at effectX, effectY and advances blinkFrame, so repeated calls cycle
     * through three frames.
     */
    private void drawSplash(Graphics g) {
        view.drawFrame(g, blinkFrame + 83, effectX, effectY);
        blinkFrame++;
        blinkFrame %= 3;
    }

    // Draws one part of the destruction sequence per call; returns true once it has finished.
    private boolean drawDeath(Graphics g){
        // This draws one part per frame. 29 parts take 29 calls, and the 30th call returns true
        // and resets partIndex for the next death. playOnce and release are always paired across one
        // sequence.
        if (partIndex == 0){
            SessionHolder.playOnce(GameScreen2.explosionSound);
        }
        // Each part is centred on posX + dx, posY + dy by subtracting half its size. For example,
        // the first row draws frame 86 (29x27) at posX - 15 - 14, posY - 15 - 13.
        if (partIndex < partLayout.length){
            view.drawFrame(
                g,
                partLayout[partIndex][0],
                posX + partLayout[partIndex][1] - (spriteSizes[partLayout[partIndex][0] - 86][0] >> 1),
                posY + partLayout[partIndex][2] - (spriteSizes[partLayout[partIndex][0] - 86][1] >> 1)
            );
            partIndex++;
            return false;
        } else {
            SessionHolder.release();
            partIndex = 0;
            return true;
        }
    }
    
    /**
     * Tests the player's shots against the current form. Each hit deactivates the shot, spawns
     * explosion type 120 where it was, and sets a flash. Only forms 2, 3 and 7 are tested, and
     * only the armour form subtracts damage, through hitsSide.
     */
    private void checkHits(){
        switch(state){
            case 1:
                return;
                
            case 2:
                // Armour shots count only after the first 20 timer frames and only while at least
                // one side has armour left.
                if (stateTimer > 20 && (armor[0] > 0 || armor[1] > 0)){
                    for (int i = 0; i < game.playerBullets.length; i++){
                        if (game.playerBullets[i] != null && game.playerBullets[i].active){
                            // Here frame is still the base pose set by updateArmorBoss, because
                            // the lost-armour offsets below are added after this loop.
                            switch (frame){
                                case   40: case  41: case  48: case  49:
                                    return;
                                case   42: case  43:
                                    // Each side is tested on its own. The two areas lie on
                                    // opposite sides of posX, so one shot cannot satisfy both.
                                    if (armor[0] > 0 && hitsSide(i, 0)){
                                        game.playerBullets[i].active = false;
                                        view.setSwapColors(-2,3);
                                        StageScene.allocEntity(
                                            game.explosions,
                                            120, 
                                            game.playerBullets[i].x, 
                                            game.playerBullets[i].y, 
                                            0, 
                                            0, 
                                            0, 
                                            0, 
                                            0, 
                                            0, 
                                            0, 
                                            0, 
                                            0
                                        );
                                    }
                                    if (armor[1] > 0 && hitsSide(i, 1)){
                                        game.playerBullets[i].active = false;
                                        view.setSwapColors(-2,3);
                                        StageScene.allocEntity(
                                            game.explosions, 
                                            120, 
                                            game.playerBullets[i].x, 
                                            game.playerBullets[i].y, 
                                            0, 
                                            0, 
                                            0, 
                                            0, 
                                            0, 
                                            0, 
                                            0,
                                            0, 
                                            0
                                        );
                                    }
                                    break;
                                case   44: case  45:
                                    if (armor[0] > 0 && hitsSide(i, 0)){
                                        game.playerBullets[i].active = false;
                                        view.setSwapColors(-2,3);
                                        StageScene.allocEntity(
                                            game.explosions, 
                                            120, 
                                            game.playerBullets[i].x, 
                                            game.playerBullets[i].y,
                                            0, 
                                            0, 
                                            0, 
                                            0, 
                                            0, 
                                            0, 
                                            0, 
                                            0, 
                                            0
                                        );
                                    }
                                    break;
                                case   46: case  47:
                                    if (armor[1] > 0 && hitsSide(i, 1)){
                                        game.playerBullets[i].active = false;
                                        view.setSwapColors(-2,3);
                                        StageScene.allocEntity(
                                            game.explosions, 
                                            120, 
                                            game.playerBullets[i].x, 
                                            game.playerBullets[i].y, 
                                            0, 
                                            0, 
                                            0, 
                                            0, 
                                            0, 
                                            0, 
                                            0, 
                                            0, 
                                            0
                                        );
                                    }
                                    break;
                            }
                        }
                    }
                }
                // This turns the base pose into one that shows lost armour. 42/43 means both sides
                // are up, 44/45 means only the right side (armor[1]) is gone, 46/47 means only the
                // left side is gone, and 48/49 means both are gone. The result is used as
                // offsetXs2[frame - 40] when drawing.
                if (armor[0] <= 0){
                    frame += 4;
                }
                if (armor[1] <= 0){
                    frame += 2;
                }
                return;
                
            // The turret takes hits inside a circle of about 31 px around its centre (squared
            // distance up to 1000); shot coordinates are divided by 10 to get pixels.
            case 3:
                for (int i = 0; i < game.playerBullets.length; i++){
                    if (game.playerBullets[i] != null && game.playerBullets[i].active){
                        int deltaX = game.playerBullets[i].x / 10 - posX;
                        int deltaY = game.playerBullets[i].y / 10 - posY;
                        if (deltaX * deltaX + deltaY * deltaY <= 1000){
                            // The flash colour depends on whether the current frame is 52 or
                            // lower, or one of the higher frames 53 and 54.
                            if (frame <= 52){
                                view.resetSwapColors(26, 7);
                            } else {
                                view.resetSwapColors(27, 9);
                            }
                            game.playerBullets[i].active = false;
                            StageScene.allocEntity(
                                game.explosions, 
                                120, 
                                game.playerBullets[i].x, 
                                game.playerBullets[i].y, 
                                0, 
                                0, 
                                0, 
                                0, 
                                0, 
                                0, 
                                0, 
                                0, 
                                0
                            );
                        }
                    }
                }
                return;
                
            case 7:
                // The final form can be hit only in frames above 14 (idle and strafing) and uses a
                // 40 px radius, because 40² = 1600.
                if (frame > 14){
                    for (int i = 0; i < game.playerBullets.length; i++){
                        if (game.playerBullets[i] != null && game.playerBullets[i].active){
                            int deltaX = game.playerBullets[i].x / 10 - posX;
                            int deltaY = game.playerBullets[i].y / 10 - posY;
                            if (deltaX * deltaX + deltaY * deltaY <= 1600){
                                view.resetSwapColors(50, 58);
                                game.playerBullets[i].active = false;
                                StageScene.allocEntity(
                                    game.explosions,
                                    120, 
                                    game.playerBullets[i].x, 
                                    game.playerBullets[i].y, 
                                    0, 
                                    0, 
                                    0, 
                                    0, 
                                    0, 
                                    0, 
                                    0, 
                                    0, 
                                    0
                                );
                            }
                        }
                    }
                }
                break;
        }
    }
    

    /**
     * Lets other code flash the boss. It does nothing while the death sequence runs, and kinds
     * other than 1 to 3 change nothing.
     */
    public final void flashHit(int kind) {
        if (exploding){
            return;
        }
        switch (kind){
            case 1:
                view.resetSwapColors(10, 1);
                return;
            case 2:
                view.resetSwapColors(-3, 5);
                return;
            case 3:
                view.resetSwapColors(31, 57);
                break;
        }
    }
    
    // Checks whether the given shot is inside the left (0) or right (1) armour area and applies its damage.
    private boolean hitsSide(int idx, int p) {
        if (p == 0){
            // Left side: the shot must be 8 to 47 px left of posX and 9 to 46 px below posY; all
            // bounds are strict.
            if (posX - game.playerBullets[idx].x / 10 < 48 && posX - game.playerBullets[idx].x / 10 > 7){
                if (game.playerBullets[idx].y / 10 - posY < 47 && game.playerBullets[idx].y / 10 - posY > 8){
                    // Damage is the shot entity's health. Armour can go below zero, and checkHits
                    // treats any value of 0 or less as lost.
                    armor[0] -= game.playerBullets[idx].health;
                    return true;
                }
            }
        } else {
            // Right side mirrors the left: the shot must be 8 to 47 px to the right of posX, with
            // the same vertical band.
            if (game.playerBullets[idx].x / 10 - posX < 48 && game.playerBullets[idx].x / 10 - posX > 7){
                if (game.playerBullets[idx].y / 10 - posY < 47 && game.playerBullets[idx].y / 10 - posY > 8){
                    armor[1] -= game.playerBullets[idx].health;
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Form 1: a core that enters from the top, then sweeps between x 50 and 190, keeping up to ten
     * spawns on a ring around itself. At each end of a sweep it fires the spawns at the player.
     * Passing x 120 leftward pauses it for a vertical beam. It is defeated once every slot has
     * produced four spawns and all of them are gone.
     */
    private void updateOrbitBoss(Graphics g){
        orbitPoints = orbitPointSets[tick % 3];
        if (partIndex < partLimit){
            // Frames 38/39 are drawn while a beam charge is counting (stateTimer above 0), and
            // 36/37 otherwise.
            if (stateTimer > 0){
                view.drawFrame(g, 38 + tick % 2, posX - (width >> 1), posY - (height >> 1));
            } else {
                view.drawFrame(g, 36 + tick % 2, posX - (width >> 1), posY - (height >> 1));
            }
        }
        // Motion stops while the death parts play over the body. When they finish, the form ends
        // and the player's controls are locked.
        if (exploding){
            velY = 0;
            velX = 0;
            if (drawDeath(g)){
                exploding = false;
                state = 0;
                game.setNextState(18);
                game.showLine3 = true;
                game.player.controlsLocked = true;
            }
            return;
        }
        // setState starts the core at y -30, moving 2 px per frame, so at tick 35 it is at y 40;
        // from then on it drifts left and down.
        if (tick == 35){
            velY = 1;
            velX = -2;
        }
        if (tick > 35){
            // tick-- makes the next frame see the same multiple of 30, so empty slots are refilled
            // one per frame until none qualifies. Only then does tick move on, and the ring shift
            // below is skipped during that refill.
            if (tick % 30 == 0){
                for (int i = 0; i < spawns.length; i++){
                    if ((spawns[i] == null || !spawns[i].active) && spawnCounts[i] < 4){
                        // Ring offsets are multiplied by 4 in scaled units, so a point about 100
                        // from the origin lands about 40 px from the core.
                        spawns[i] = StageScene.allocEntity(game.enemies, 19, posX * 10 + orbitPoints[i][0] * 4, posY * 10 + orbitPoints[i][1] * 4, StageScene.spriteSizes[19][0], StageScene.spriteSizes[19][1], 0, 0, 0, 0, 60, 0, 0);
                        tick--;
                        spawnCounts[i]++;
                        break;
                    }
                }
            }
            if (tick % 3 == 0){
                // Every entry moves up one slot, with the last wrapping to 0. A fresh array is
                // built so that no entry is overwritten halfway through the shift.
                Entity[] arr = new Entity[spawns.length];
                for (int i = 0; i < spawns.length; i++){
                    arr[(i + 1) % spawns.length] = spawns[i];
                }
                spawns = arr;
            }
            // Missing or inactive spawns free their slot. A slot counts as finished only when it
            // is empty and has already produced four spawns.
            int done = 0;
            for (int i = 0; i < spawns.length; i++){
                if (spawns[i] != null && spawns[i].active){
                    spawns[i].x = posX * 10 + orbitPoints[i][0] * 4;
                    spawns[i].y = posY * 10 + orbitPoints[i][1] * 4;
                } else {
                    if (spawnCounts[i] == 4){
                        done++;
                    }
                    spawns[i] = null;
                }
            }
            if (done == spawns.length){
                exploding = true;
            }
            // Charge frames 11 to 51 draw the beam and pass a temporary entity of its size to the
            // player's hit check. Its position is the beam's centre in scaled units; its width and
            // height are in pixels. From frame 21 the inner bar blinks, and after frame 50 the
            // saved velocity is restored.
            if (charging){
                stateTimer++;
                if (stateTimer > 10){
                    if (barHeight < 320){
                        barHeight += 80;
                    }
                    g.setColor(0xFFFF00);
                    g.fillRoundRect(posX - 9, posY + 10, 18, barHeight, 9, 9);
                    g.setColor(0xFFFFFF);
                    g.fillRoundRect(posX - 7, posY + 12, 14, barHeight, 7, 7);
                    Entity e = new Entity();
                    e.width = 18;
                    e.height = barHeight;
                    e.x = posX * 10;
                    e.y = (posY + 10 + (barHeight >> 1)) * 10;
                    game.player.onHit(e, -1);
                }
                if (stateTimer > 50){
                    stateTimer = 0;
                    charging = false;
                    velX = savedVelX;
                    velY = savedVelY;
                } else if (stateTimer > 20){
                    if (stateTimer % 2 == 0){
                        g.setColor(0);
                    } else {
                        g.setColor(0xFFFFFF);
                    }
                    g.fillRoundRect(posX - 7, posY + 12, 14, barHeight, 7, 7);
                }
                return;
            }
            // Outside a charge the beam length drops back to 0, so the next charge grows from
            // nothing.
            barHeight = 0;
            // posX starts at 120 and changes in steps of 2, so it always lands exactly on 50, 120
            // and 190, which these equality and limit tests rely on.
            if (posX >= 190){
                launchSpawns();
                velX = -2;
            }
            if (posX <= 50){
                launchSpawns();
                velX = 2;
            }
            // Passing x 120 leftward saves velY 1 and pauses for a charge, while passing it
            // rightward sets velY -1. As a result the core sinks on leftward sweeps and climbs on
            // rightward ones.
            if (posX == 120){
                if (velX < 0){
                    velY = 1;
                    savedVelX = velX;
                    savedVelY = velY;
                    velX = 0;
                    velY = 0;
                    charging = true;
                    return;
                }
                velY = -1;
            }
        }
    }
    
    /**
     * Form 2: rises from y 200 at 2 px per frame, stops and waits while holding is set, then
     * sweeps between x 10 and 230 and bobs between y 65 and 75. Six pieces follow it, and its left
     * and right armour can be shot away.
     */
    private void updateArmorBoss(Graphics g){
        frame = 40 + tick % 2;
        // While the timer is 0 the boss simply rises. From y 200 in steps of 2 it first reaches 65
        // or less at y 64, after 68 frames, and only then does the timer start.
        if (stateTimer == 0 && posY > 65){
        } else {
            // At timer 18 the scene is notified and holding is set. The extra increment leaves the
            // timer at 19, where it stays until holding is cleared.
            if (stateTimer == 18){
                holding = true;
                game.setNextState(18);
                game.showLine1 = true;
                stateTimer++;
            } else if (stateTimer == 20){
                // At timer 20, surviving pieces get health 1000 and score 0, and references to
                // dead pieces are dropped.
                for (int i = 0; i < pieces.length; i++){
                    if (pieces[i] != null && pieces[i].active){
                        pieces[i].health = 1000;
                        pieces[i].score = 0;
                    } else {
                        pieces[i] = null;
                    }
                }
            }
            // For the first 20 timer frames the boss stands still. After that it uses poses 42/43
            // and moves at 1 px per frame on each axis.
            if (stateTimer <= 20){
                velY = 0;
            } else {
                frame += 2;
                if (posY <= 65){
                    velY = 1;
                } else if (posY >= 75){
                    velY = -1;
                }
                // A velX of 0 on the first moving frame starts the sweep to the right.
                if (velX == 0 || posX < 10){
                    velX = 1;
                }
                if (posX > 230){
                    velX = -1;
                }
            }
            if (!holding){
                stateTimer++;
            }
        }
        checkHits();
        if (partIndex < partLimit){
            view.drawFrame(
                g,
                frame,
                posX - (width >> 1) + offsetXs2[frame - 40],
                posY - (height >> 1) + offsetYs2[frame - 40]
            );
        }
        // The death check comes after the body is drawn, so the body stays visible under the first
        // 25 parts. This form ends with showLine1.
        if (exploding){
            velY = 0;
            velX = 0;
            if (drawDeath(g)){
                exploding = false;
                state = 0;
                game.setNextState(18);
                game.showLine1 = true;
            }
            return;
        }
        // Living pieces are kept at pieceOffsets in scaled units. The death sequence starts when
        // all six are gone, whatever the armour values are.
        int done = 0;
        for (int i = 0; i < pieces.length; i++){
            if (pieces[i] != null && pieces[i].active){
                pieces[i].x = (posX + pieceOffsets[i][0]) * 10;
                pieces[i].y = (posY + pieceOffsets[i][1]) * 10;
            } else {
                done++;
                pieces[i] = null;
            }
        }
        if (done == pieces.length){
            exploding = true;
        }
    }
    
    /**
     * Form 3: drops in from above, then wanders within a band. Every 200 timer frames it spends
     * 130 launching type-67 enemies sideways, 20 flashing, and 50 firing two projectiles per
     * frame. It is not worn down by hits here; it explodes once tick reaches 700.
     */
    private void updateTurretBoss(Graphics g) {
        if (!exploding){
            checkHits();
        }
        frame = 50;
        if (tick >= 700){
            exploding = true;
        }
        if (!exploding){
            // Animation during the launch window: tick % 20 of 5 to 9 shows frame 53, 15 to 19
            // shows 54, and any other value leaves frame 50.
            if (stateTimer % 200 < 130){
                if (tick % 20 >= 5){
                    if (tick % 20 < 10){
                        frame = 53;
                    } else if (tick % 20 >= 15){
                        frame = 54;
                    }
                }
                Entity e = null;
                // Six launch points, one every 8 ticks of the 48-tick cycle. Three sit left of the
                // body with velX -20, and three sit right of it with velX 20.
                switch (tick % 48){
                    case 0: {
                        e = game.spawnEnemy(game.enemies, 67, posX - 40, posY);
                        e.velX = -20;
                        break;
                    }
                    case 8: {
                        e = game.spawnEnemy(game.enemies, 67, posX - 30, posY - 20);
                        e.velX = -20;
                        break;
                    }
                    case 16: {
                        e = game.spawnEnemy(game.enemies, 67, posX - 30, posY + 20);
                        e.velX = -20;
                        break;
                    }
                    case 24: {
                        e = game.spawnEnemy(game.enemies, 67, posX + 40, posY);
                        e.velX = 20;
                        break;
                    }
                    case 32: {
                        e = game.spawnEnemy(game.enemies, 67, posX + 30, posY - 20);
                        e.velX = 20;
                        break;
                    }
                    case 40: {
                        e = game.spawnEnemy(game.enemies, 67, posX + 30, posY + 20);
                        e.velX = 20;
                        break;
                    }
                }
            } else if (stateTimer % 200 < 150){
                // Frame alternates between 50 and 51 in steps of three timer frames.
                if (stateTimer % 6 < 3){
                    frame++;
                }
            } else {
                frame = 52;
                game.spawnProjectile(game.enemyBullets, 18, posX - 5, posY + 18, -5, 150);
                game.spawnProjectile(game.enemyBullets, 18, posX + 5, posY + 18, 5, 150);
            }
        }
        // On the first frame the turret is placed at y -20 moving 5 px per frame. On the call
        // where stateTimer is 20 it has reached -20 + 5*20 = 80.
        if (stateTimer == 0){
            posY = -20;
            velY = 5;
        }
        if (stateTimer == 18){
            game.setNextState(18);
            game.showLine1 = true;
        } else if (stateTimer >= 20){
            // At 80 it switches to velY 2. The next frame it is at 82, which is outside 50 to 80,
            // so it reverses; it keeps reversing each time it leaves that band.
            if (stateTimer == 20){
                velX = 1;
                velY = 2;
            } else {
                if (posY > 80 || posY < 50){
                    velY *= -1;
                }
                // The left limit includes the scene's background offset, while the right limit of
                // 210 does not.
                if (posX + game.bgOffsetX < 30){
                    velX = 1;
                }
                if (posX > 210){
                    velX = -1;
                }
            }
        }
        // While the scene scrolls horizontally, the turret is carried by scrollSpeedX on top of
        // its own velX.
        if (game.scrollingX){
            posX += game.scrollSpeedX;
        }
        if (partIndex < partLimit){
            view.drawFrame(
                g, 
                frame, 
                posX - (width >> 1), 
                posY - (height >> 1)
            );
        }
        if (exploding){
            velY = 0;
            velX = 0;
            if (drawDeath(g)){
                exploding = false;
                state = 0;
                game.setNextState(18);
                game.showLine3 = true;
            }
            return;
        }
        // The timer advances only on frames that are not exploding, so the firing cycle freezes
        // during the death sequence.
        stateTimer++;
    }
    
    /**
     * Form 4: a mirrored body whose vertical speed follows the scene's scroll, with two hand
     * entities. Once past y 60 it repeats a climb cycle. While attacking it fires projectile
     * bursts and hand volleys, and its death starts once both hands are gone.
     */
    private void updateHandsBoss(Graphics g){
        // This fires each frame while the boss is below y 10, until attacking is set.
        if (posY > 10 && !attacking){
            game.setNextState(18);
            game.showLine1 = true;
        }
        if (posY > 60){
            reachedBottom = true;
        }
        // This speed is applied by the next updateAndDraw, so the body follows the scroll one
        // frame late.
        velY = game.scrollSpeedY;
        if (!reachedBottom){
            frame = 55;
        } else {
            // Every third animTick the frame steps 55, 56, 57. Entering 57 lifts the body 17 px,
            // and after 57 it returns to 55. The cycle stops once the body is above y 0, and
            // restarts when it passes y 60 again.
            if (animTick % 3 == 0){
                frame++;
                if (frame == 57){
                    posY -= 17;
                }
                if (frame > 57){
                    frame = 55;
                    if (posY < 0){
                        animTick = 0;
                        reachedBottom = false;
                    }
                }
            }
            animTick++;
        }
        // The bodySizes lookup stays in range because frame is always 55 to 57 at this point.
        width = bodySizes[frame - 55][0];
        height = bodySizes[frame - 55][1];
        if (partIndex < partLimit){
            // The left half is drawn ending at posX and the mirrored copy starts at posX - 1.
            view.drawFrame(g, frame, posX - width, posY);
            view.drawFlipped(g, frame, posX - 1, posY);
        }
        if (exploding){
            if (drawDeath(g)){
                exploding = false;
                state = 0;
                game.setNextState(18);
                game.showLine3 = true;
            }
            return;
        }
        if (hands[0] == null && hands[1] == null){
            exploding = true;
            return;
        }
        Entity e = null;
        if (posY > 0 && attacking){
            int idx;
            // Projectiles fire during the first 15 of every 50 attacking frames. The type cycles
            // through 19 to 23.
            if ((idx = stateTimer % 50) < 15){
                int[] vel = StageScene.computeVelocity(
                        posX * 10, 
                        (posY + 26) * 10, 
                        game.player.position * 10, 
                        game.player.screenY * 10, 
                        10
                );
                int type = 19 + idx % 5;
                game.spawnProjectile(game.enemyBullets, type, posX, posY + 26, vel[0], vel[1]);
            }
            // The burst timer advances only while attacking and with the body below y 0.
            stateTimer++;
        }
        // Hands are kept 20 px either side of the axis and 10 px below posY, and released once
        // inactive.
        if (hands[0] != null){
            hands[0].x = (posX - 20) * 10;
            hands[0].y = (posY + 10) * 10;
            if (!hands[0].active){
                hands[0] = null;
            }
        }
        if (hands[1] != null){
            hands[1].y = (posY + 10) * 10;
            hands[1].x = (posX + 20) * 10;
            if (!hands[1].active){
                hands[1] = null;
            }
        }
        e = null;
        // Left hand on tick % 20 == 0, right hand on 10. Each fires three type-71 enemies fanned
        // 10 px apart, with the middle one 10 px lower, all sharing one velocity aimed from that
        // hand.
        if (hands[0] != null && tick % 20 == 0 && attacking){
            int[] vel = StageScene.computeVelocity(
                    (posX - 20) * 10, 
                    (posY + 10) * 10, 
                    game.player.position * 10, 
                    game.player.screenY * 10, 
                    7
            );
            for (int i = 0; i < 3; i++){
                e = game.spawnEnemy(game.enemies, 71, posX - 30 + i * 10, posY + (i == 1 ? 30 : 20));
                e.velX = vel[0];
                e.velY = vel[1];
            }
        }
        if (hands[1] != null && tick % 20 == 10 && attacking){
            int[] vel = StageScene.computeVelocity(
                    (posX + 20) * 10, 
                    (posY + 10) * 10, 
                    game.player.position * 10, 
                    game.player.screenY * 10, 
                    7
            );
            for (int i = 0; i < 3; i++){
                e = game.spawnEnemy(game.enemies, 71, posX + 30 - i * 10, posY + (i == 1 ? 30 : 20));
                e.velX = vel[0];
                e.velY = vel[1];
            }
            return;
        }
    }
    
    /**
     * Cannon body for states 5 and 8: a two-frame mirrored sprite with up to ten turret orbiters
     * that aim at the player. This routine only stops motion at its limits and never starts it,
     * and it has no defeat check.
     */
    private void updateCannonBoss(Graphics g) {
        frame = 58 + tick % 2;
        width = frameSizes[tick % 2][0];
        height = frameSizes[tick % 2][1];
        // Motion stops when moving down at y 320, up at y -158, right at x 240 and left at x -103,
        // using the size of frame 59.
        if (posY >= 320 && velY > 0){
            velY = 0;
        }
        if (posY <= -frameSizes[1][1] && velY < 0){
            velY = 0;
        }
        if (posX >= 240 && velX > 0){
            velX = 0;
        }
        if (posX <= -frameSizes[1][0] && velX < 0){
            velX = 0;
        }
        // Dead orbiters are cleared first so that the aiming loop below only touches living ones.
        for (int i = 0; i < orbiters.length; i++){
            if (orbiters[i] != null && !orbiters[i].active){
                orbiters[i] = null;
            }
        }
        for(int i = 0; i < orbiters.length; i++){
            if (orbiters[i] != null){
                // Aims from the slot's previous target. theta scales the horizontal component, so
                // vel[0] = 5 gives 5*100/9 = 55, a middle value between 38 and 92.
                int[] vel = StageScene.computeVelocity(
                    targetX[i] * 10, 
                    targetY[i] * 10, 
                    game.player.position * 10, 
                    game.player.screenY * 10, 
                    1
                );
                int theta = Math.abs(vel[0] * 100/9);
                // The target is the body's left edge (posX - 103) plus the slot's fixed offset.
                targetX[i] = (posX - frameSizes[1][0]) + xOffsets[i];
                targetY[i] = posY + yOffsets[i];
                // The frame is chosen by which side of the player the slot is on, whether it is
                // above the player, and the size of theta. Every result lies in 72 to 79, so the
                // adjust tables index in range.
                if (targetX[i] * 10 > game.player.position * 10){
                    if (targetY[i] * 10 < game.player.screenY * 10){
                        if (theta > 92){
                            orbiters[i].frame = 78;
                        } else if (theta > 38){
                            orbiters[i].frame = 77;
                        } else {
                            orbiters[i].frame = 76;
                        }
                    } else {
                        if (theta > 92){
                            orbiters[i].frame = 78;
                        } else if (theta > 38){
                            orbiters[i].frame = 72;
                        } else {
                            orbiters[i].frame = 79;
                        }
                    }
                } else {
                    if (targetY[i] * 10 < game.player.screenY * 10){
                        if (theta > 92){
                            orbiters[i].frame = 75;
                        } else if (theta > 38){
                            orbiters[i].frame = 73;
                        } else {
                            orbiters[i].frame = 76;
                        }
                    } else {
                        if (theta > 92){
                            orbiters[i].frame = 75;
                        } else if (theta > 38){
                            orbiters[i].frame = 74;
                        } else {
                            orbiters[i].frame = 79;
                        }
                    }
                }
                // The entity is centred on the target using half its type's sprite size, shifted
                // by (-8, -5) plus the per-frame nudge, then scaled by 10.
                orbiters[i].x = (targetX[i] + (StageScene.spriteSizes[enemyFrames[i]][0] >> 1) - 8 + adjustX[orbiters[i].frame - 72]) * 10;
                orbiters[i].y = (targetY[i] + (StageScene.spriteSizes[enemyFrames[i]][1] >> 1) - 5 + adjustY[orbiters[i].frame - 72]) * 10;
            }
        }
        view.drawFrame(g, frame, posX - width, posY);
        view.drawFlipped(g, frame, posX - 1, posY);
    }
    
    /**
     * Form 6: a single image with two orbiters 10 px either side of it and 28 px above. It bobs
     * until both orbiters are gone, then sinks 3 px and drifts 2 px left per frame, and shows a
     * splash once x drops below 80.
     */
    private void updateFloatingBoss(Graphics g) {
        if (fleeing){
            // While fleeing, the clip starts at x 30, so the image is cut off as it drifts left;
            // the clip is restored right after drawing.
            g.setClip(30, 0, 240, 320);
        }
        view.resources.selectFrame(39);
        // Anchor 3 is Graphics.HCENTER | Graphics.VCENTER, so the frame is centred on posX, posY.
        g.drawImage(view.resources.image, posX, posY, 3);
        g.setClip(0, 0, 240, 320);
        if (orbiters[0] != null && orbiters[0].active){
            orbiters[0].x = (posX - 10) * 10;
            orbiters[0].y = (posY - 28) * 10;
        }
        if (orbiters[1] != null && orbiters[1].active){
            orbiters[1].x = (posX + 10) * 10;
            orbiters[1].y = (posY - 28) * 10;
        }
        if (!fleeing){
            if (bobPhase == 20){
                bobCountdown--;
                if (bobCountdown == 0){
                    bobPhase = 0;
                    bobCountdown = 10;
                }
                posY -= 2;
            } else {
                bobPhase++;
                posY++;
            }
        } else {
            posY += 3;
            posX -= 2;
            if (posX < 80){
                effectY = posY - 100;
                drawSplash(g);
            }
        }
        for (int i = 0; i < 2; i++){
            if (orbiters[i] != null){
                int[] vel = StageScene.computeVelocity(
                    orbiters[i].x, 
                    orbiters[i].y, 
                    game.player.position * 10, 
                    game.player.screenY * 10, 
                    1
                );
                // Compares the horizontal and vertical aim components, with a guard against
                // dividing by zero. For example, -3 and 4 give 3000/4 = 750, which is at least 500
                // and leftward, so frame 87.
                int theta = Math.abs(vel[0] * 1000 / (vel[1] == 0 ? 1 : vel[1]));
                if (theta < 500){
                    orbiters[i].frame = 86;
                } else {
                    if (vel[0] < 0){
                        orbiters[i].frame = 87;
                    } else {
                        orbiters[i].frame = 88;
                    }
                }
            }
        }
        if (orbiters[0] != null && !orbiters[0].active){
            orbiters[0] = null;
        }
        if (orbiters[1] != null && !orbiters[1].active){
            orbiters[1] = null;
        }
        // Once both orbiters are gone, fleeing stays true; nothing in this routine clears it.
        if (orbiters[0] == null && orbiters[1] == null){
            fleeing = true;
        }
    }
    
    /**
     * Form 7: a scripted sequence keyed to tick. It starts at y 370 in phase 0, climbing; phases 1
     * and 2 strafe at plus or minus 4 px per frame. Listed ticks switch phase or spawn enemies,
     * and tick 620 enters phase 3, which plays the death sequence.
     */
    private void updateFinalBoss(Graphics g){
        if (!exploding){
            checkHits();
        }
        if (partIndex < partLimit){
            // Draws frame 60 + frame, 35 px above posY, shifted by that frame's entries in
            // offsetXs and offsetYs.
            view.drawFrame(
                g, 
                60 + frame, 
                posX - (width >> 1) + offsetXs[frame], 
                posY - 35 + offsetYs[frame]
            );
        }
        // Velocity is cleared every frame, so only the phase branch below moves the boss.
        velY = 0;
        velX = 0;
        int idx = 0;
        int idx2 = 0;
        int mX = posX;
        int mY = posY;
        // idx spawns type 89 and idx2 spawns type 91. Both use mX, mY, which default to the boss
        // position, but some ticks move them to fixed points at x -50 or 290.
        switch(tick){
            case 120:
            case 190:
            case 210:
            case 250:
            case 320:
            case 350:
            case 400:
            case 460:
            case 480:
            case 520:
            case 550:
            case 570:
            case 590: {
                phase = 0;
                break;
            }
            case 90:
            case 110:
            case 150:
            case 170:
            case 220:
            case 240:
            case 270:
            case 300:
            case 340:
            case 370:
            case 390:
            case 410:
            case 430:
            case 450:
            case 500:
            case 560: {
                phase = 2;
                break;
            }
            case 100:
            case 130:
            case 160:
            case 180:
            case 200:
            case 230:
            case 260:
            case 290:
            case 330:
            case 360:
            case 380:
            case 420:
            case 440:
            case 470:
            case 490:
            case 530:
            case 580: {
                phase = 1;
                break;
            }
            case 125: {
                idx = 1;
                break;
            }
            case 195:
            case 255:
            case 325:
            case 355:
            case 405:
            case 465:
            case 485:
            case 525:
            case 555:
            case 575: {
                idx = 1;
                idx2 = 1;
                break;
            }
            case 215: {
                idx2 = 1;
                break;
            }
            case 185:
            case 421:
            case 584: {
                idx = 1;
                mX = -50;
                mY = 240;
                break;
            }
            case 212:
            case 483: {
                idx = 1;
                mX = -50;
                mY = 212;
                break;
            }
            case 272:
            case 361:
            case 411:
            case 431:
            case 541: {
                idx = 1;
                mX = 290;
                mY = 310;
                break;
            }
            case 461: {
                idx2 = 1;
                mX = 290;
                mY = 232;
                break;
            }
            case 471: {
                idx2 = 1;
                mX = 290;
                mY = 160;
                break;
            }
            case 211: {
                idx2 = 1;
                mX = 290;
                mY = 232;
                break;
            }
            case 235: {
                idx2 = 1;
                mX = 290;
                mY = 160;
                break;
            }
            case 271:
            case 488:
            case 568: {
                idx = 1;
                mX = -50;
                mY = 192;
                break;
            }
            case 352:
            case 432:
            case 522: {
                idx = 1;
                mX = -50;
                mY = 300;
                break;
            }
            case 582: {
                idx2 = 1;
                mX = 290;
                mY = 212;
                break;
            }
            case 620: {
                phase = 3;
                break;
            }
        }
        if (idx != 0){
            game.spawnEnemy(
                game.enemies, 
                89, 
                mX, 
                mY
            );
        }
        if (idx2 != 0){
            game.spawnEnemy(
                game.enemies,
                91, 
                mX, 
                mY
            );
        }
        // Every 50 ticks, while at or above y 50 and not dying, three type-24 projectiles fire
        // from posX + 15, posX and posX - 15. The middle one is 4 px higher, and all three share
        // one aimed velocity.
        if (posY <= 50 && phase != 3){
            if (tick % 50 == 0){
                int[] vel = StageScene.computeVelocity(
                    posX * 10, 
                    (posY - 24) * 10, 
                    game.player.position * 10, 
                    game.player.screenY * 10, 
                    5
                );
                for (int i = 0; i < 3; i++){
                    Entity e = game.spawnProjectile(game.enemyBullets, 24, posX - (i - 1) * 15, posY - 20 - (i % 2) * 4, 0, 0);
                    e.velX = vel[0];
                    e.velY = vel[1];
                }
            }
        }
        // Phase 0 below y 50: before tick 50 it rises with frames 0/1. It then steps frame = tick
        // - 50 up to 12, after which it alternates 13/14 and rises twice as fast. At or above y 50
        // it falls through to the idle frames 15/16.
        if (posY > 50 && phase == 0){
            if (tick < 50){
                frame++;
                frame %= 2;
                velY = -2;
            } else {
                if (frame < 12){
                    frame = tick - 50;
                    velY = -2;
                } else {
                    frame = tick % 2;
                    frame += 13;
                    velY = -4;
                }
            }
            return;
        } else if (phase == 1){
            velX = 4;
            frame = tick % 6/2;
            frame += 17;
            return;
        } else if (phase == 2){
            velX = -4;
            frame = (tick % 6)/2;
            frame += 20;
            return;
        } else if (phase == 3){
            // The boss sinks 2 px per frame while the death parts play; this phase does not need
            // exploding to be set.
            frame = tick % 2;
            velY = 2;
            if (drawDeath(g)){
                exploding = false;
                state = 0;
                game.setNextState(18);
                game.showLine2 = true;
            }
        } else {
            frame = tick % 2;
            frame += 15;
            return;
        }
    }
    
    /**
     * Per-frame entry point. Position moves before tick advances, so after setState a form first
     * sees tick 1 with the position already updated. States 5 and 8 share the cannon routine.
     */
    public final void updateAndDraw(Graphics g) {
        if (state == 0) {
            // Reset animation state while no state is active
            tick = 0;
            stateTimer = 0;
            frame = 0;
            reachedBottom = false;
            attacking = false;
            charging = false;
            width = 0;
            height = 0;
            return;
        }
        posX += velX;
        posY += velY;
        tick++;
        switch (state) {
            case 1: updateOrbitBoss(g); break;
            case 2: updateArmorBoss(g); break;
            case 3: updateTurretBoss(g); break;
            case 4: updateHandsBoss(g); break;
            case 5: updateCannonBoss(g); break;
            case 6: updateFloatingBoss(g); break;
            case 7: updateFinalBoss(g); break;
            case 8: updateCannonBoss(g); break;
        }
        // Runs after whichever form routine ran, including those that returned early.
        view.resetSwapColors(-1, -1);
    }

    /**
     * Switches forms. Values outside 0 to 8, or the current state, are ignored. It resets the
     * shared counters, then places the boss and creates the form's attached entities. stateTimer
     * is not reset here; it starts at 0 only if the boss passed through state 0 first.
     */
    public final void setState(int newState){
        if (newState < 0 || newState > 8 || newState == state){
            return;
        }
        // Only the final form sets this back to true.
        game.bossInFront = false;
        frame = 0;
        tick = 0;
        holding = false;
        view.resources.dispose();

        switch (newState){
            case 2:
                posX = 120;
                posY = 200;
                width = 102;
                height = 100;
                velY = -2;
                pieces = new Entity[pieceOffsets.length];
                armor = new int[2];
                // Each side starts with 1500 armour, which hitsSide lowers by each shot's health.
                armor[1] = 1500;
                armor[0] = 1500;
                // The six pieces get consecutive types 27 to 32 and are sized 9x9.
                for(int i = 0; i < pieces.length; i++){
                    pieces[i] = StageScene.allocEntity(
                        game.enemies,
                        27 + i, 
                        (posX + pieceOffsets[i][0]) * 10,
                        (posY + pieceOffsets[i][1]) * 10, 
                        9, 
                        9, 
                        0, 
                        0, 
                        0, 
                        0, 
                        60000, 
                        10000, 
                        0
                    );
                }
                break;
            case 3:
                // posY is left as it is here, because the turret places itself at y -20 on its
                // first frame.
                posX = 120;
                width = 46;
                height = 68;
                break;
            case 4:
                posX = 120;
                posY = -100;
                hands = new Entity[2];
                hands[0] = game.spawnEnemy(game.enemies, 69, posX - 20, posY + 10);
                hands[1] = game.spawnEnemy(game.enemies, 69, posX + 20, posY + 10);
                // Both hands get health 10000 and a 40x23 size.
                hands[1].health = hands[0].health = 10000;
                hands[1].width = hands[0].width = 40;
                hands[1].height = hands[0].height = 23;
                break;
            case 5:
                posX = 120;
                posY = 320;
                targetX = new int[enemyFrames.length];
                targetY = new int[enemyFrames.length];
                orbiters = new Entity[enemyFrames.length];
                for(int i = 0; i < enemyFrames.length; i++){
                    // The spawn x uses the current width, which is 0 after the idle state, but
                    // updateCannonBoss repositions every living orbiter on its first frame anyway.
                    orbiters[i] = game.spawnEnemy(game.enemies, enemyFrames[i], (posX - width) + xOffsets[i], yOffsets[i]);
                    orbiters[i].health = 200;
                    orbiters[i].score = 10;
                    orbiters[i].tag = 9;
                }
                break;
            case 6:
                // Reuses an existing orbiter array and only refills slots 0 and 1. posX and posY
                // are kept, so this form starts wherever the boss already is.
                if (orbiters == null){
                    orbiters = new Entity[enemyFrames.length];
                }
                orbiters[0] = game.spawnEnemy(game.enemies, 86, posX - 10, posY - 28);
                orbiters[1] = game.spawnEnemy(game.enemies, 86, posX + 10, posY - 28);
                orbiters[0].score = orbiters[1].score = 50;
                orbiters[0].tag = 9;
                orbiters[1].tag = 9;
                bobPhase = 0;
                bobCountdown = 10;
                fleeing = false;
                break;
            case 7:
                posX = 120;
                posY = 370;
                width = 156;
                height = 82;
                phase = 0;
                game.bossInFront = true;
                break;
            case 8:
                posX = 120;
                posY = -50;
                targetX = new int[enemyFrames.length];
                targetY = new int[enemyFrames.length];
                orbiters = new Entity[enemyFrames.length];
                for(int i = 0; i < enemyFrames.length; i++){
                    // The same as state 5 except that it starts above the top at y -50 and the
                    // orbiters have score -1.
                    orbiters[i] = game.spawnEnemy(game.enemies, enemyFrames[i], (posX - width) + xOffsets[i], yOffsets[i]);
                    orbiters[i].health = 200;
                    orbiters[i].score = -1;
                    orbiters[i].tag = 9;
                }
                break;
            case 1:
                posX = 120;
                posY = -30;
                width = 66;
                height = 57;
                velY = 2;
                // Both arrays take their size from the ring, ten slots.
                spawns = new Entity[orbitPoints.length];
                spawnCounts = new int[orbitPoints.length];
                break;
        }
        // Assigned last, so updateAndDraw sees the new form only after all its entities exist.
        state = newState;
    }
    
}
