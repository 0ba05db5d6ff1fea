/*
 * Runs the player ship one frame at a time and answers hits from the scene. updateAndDraw reads
 * the key state held by the screen's game object and updates movement, fire-key charge and weapon
 * animation. It builds a body frame index k, spawns shots through the StageScene, and draws, in
 * order, charge glow, mirrors, body and flame, both weapons, shield, repair helper and pickup
 * label. onHit takes an entity and a code: negative codes are damage, 0 to 9 weapons, 10 to 19
 * power-ups and 20 and above score items. The two slots in weaponTypes, the shared tick counters
 * and the lives count link the two paths, and respawn resets the per-life state between them.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The player's ship: movement, weapons, pickups and drawing.
 */
public final class Ship
{

    /**
     * Per body frame x shift applied when drawing the ship, indexed by the frame number k (0 to
     * 35) that updateAndDraw builds; bodyOffsetY is the matching y table.
     */
    public static final byte[] bodyOffsetX;

    public static final byte[] bodyOffsetY;

    /**
     * Set by a centre hit while the cheat is off; while set, updateAndDraw turns input into a
     * release and sinks the ship 30 px per frame until it respawns or the game ends.
     */
    boolean isDead;

    /**
     * Label drawn above the ship for weaponAbsorbMsgTimer frames after a pickup; the timer counts
     * down once per updateAndDraw and the colours swap on each count.
     */
    String absorbWeaponText;

    int weaponAbsorbMsgTimer;

    StageScene game;

    Resources resources;

    boolean swingDecreaseAngle2;

    /**
     * Frames of protection after respawn: onHit reports damage as handled without effect, the body
     * blinks, and the ship rises 1 px per frame.
     */
    int respawnGraceTicks;

    int helperBlinkTicks;

    /**
     * Damage hits a shield still absorbs, set to 3 by power-up 11; each absorbed hit uses one, and
     * the count also picks the shield image.
     */
    int shieldCharges;

    SpriteSheet shipSheet;

    int weaponX1;

    int weaponY1;

    int weaponX2;

    int weaponY2;

    /**
     * Lives left; a centre hit takes one, and when a death leaves it at 0 the fall ends the game
     * instead of respawning, so 6 deaths end it.
     */
    int spawnLives;

    int ticks;

    /**
     * Ship centre x in screen pixels, clamped to 0..240; entity coordinates are divided by 10
     * before being compared with it.
     */
    int position;

    /**
     * Per-side counters incremented on each live frame: the recoil counters time gun fire in a
     * 10-tick cycle and the throw counters time throws in a 50-tick cycle.
     */
    int rightRecoilTicks;

    int leftThrowTicks;

    /**
     * Recoil animation step, 1 then 2 then back to 0; it adds to the body frame index and the gun
     * fires on the frame drawn with step 2.
     */
    byte leftRecoilStep;

    int leftRecoilTicks;

    int score;

    /**
     * Held direction bits: 1 up, 2 down, 4 left, 8 right; pressing a direction clears the opposite
     * bit.
     */
    int moveFlags;

    /**
     * Throw animation step from 1 to 24, then 0; the weapon is hidden from step 3 and the thrown
     * object is released when the step reaches 4.
     */
    byte leftThrowStep;

    byte rightThrowStep;

    /**
     * Flamer sweep value stepping by 2 between 0 and 10 each frame; swingDecreaseAngle holds the
     * current direction.
     */
    int swingAngleTicks;

    int screenY;

    /**
     * Set while a recoil or charge is in progress; a throw that comes due while it is set is
     * postponed a frame.
     */
    boolean isFiring;

    int swingAngleTicks2;

    boolean swingDecreaseAngle;

    int rightThrowTicks;

    byte rightRecoilStep;

    /**
     * Set while charging and during the first 4 throw steps; while set, no new recoil cycle
     * starts.
     */
    boolean isBusy;

    /**
     * Left (0) and right (1) weapon slots. Negative means the slot is lost, 0 the default gun, 1
     * the throwing weapon and 2 to 5 other pickups; onHit writes the hit's code into a slot, so a
     * damage code leaves it negative.
     */
    int weaponTypes[];

    /**
     * Shows three trailing copies that fire along the recorded trail; power-ups 11 and 12 switch
     * shield and mirrors off in turn.
     */
    boolean mirrorsActive;

    /**
     * While set, damaging hits still flash the screen but take no weapon or life.
     */
    boolean cheatActive;

    /**
     * Frames the fire key has been held; 10 or more is a full charge that releases shot 13 on key
     * release, and slot and auto fire pause while it is non-zero.
     */
    int attackIntensity;

    /**
     * Set to 6 on a damaging hit; the screen is filled red on odd counts 5, 3 and 1, giving three
     * flashes.
     */
    int hitFlashTicks;

    /**
     * Set at game over; freezes the counters, makes onHit ignore hits and draws the body on every
     * frame.
     */
    boolean controlsLocked;

    /**
     * resources must be assigned before respawn runs, because respawn calls into it.
     */
    public Ship(StageScene scene, SpriteSheet sprite, int n)
    {
        resources = scene.game.shipImages;
        // Lives are set only here, so respawning through respawn keeps the
        // count.
        spawnLives = 6;
        respawn(scene, sprite);
    }

    /**
     * Returns true when the entity overlapped the ship and was taken: damage that was absorbed or
     * landed, or any pickup. Returns false when it missed, the ship is dead, controls are locked,
     * or damage struck a side with no weapon.
     */
    public final boolean onHit(Entity gameobject, int weaponId)
    {
        boolean hasResult = false;
        // x/y are in tenths of a pixel. The box grows by 20 px wide and 15 px high: an
        // object of width 10 counts within 15 px horizontally.
        if (Math.abs(position - gameobject.x / 10) <= (gameobject.width + 20 >> 1)
                && Math.abs(screenY - gameobject.y / 10 - 2) <= (gameobject.height + 15 >> 1) && !isDead)
            if (weaponId < 0)
            {
                if (controlsLocked)
                    return false;
                if (respawnGraceTicks > 0)
                    return true;
                if (shieldCharges > 0)
                {
                    shieldCharges--;
                    return true;
                }
                // Damage more than 5 px to one side replaces that side's weapon with the negative
                // code, and damage within 5 px of centre costs a life. Example: with the ship at
                // 120, an entity at x 1130 is at 113 px, so it takes the left weapon. An offset of
                // exactly 5 px matches none of these branches.
                if (weaponTypes[0] >= 0 && gameobject.x / 10 < position - 5)
                {
                    hasResult = true;
                    if (!cheatActive)
                        weaponTypes[0] = weaponId;
                    hitFlashTicks = 6;
                } else if (weaponTypes[1] >= 0 && gameobject.x / 10 > position + 5)
                {
                    hasResult = true;
                    if (!cheatActive)
                        weaponTypes[1] = weaponId;
                    hitFlashTicks = 6;
                } else if (gameobject.x / 10 > position - 5 && gameobject.x / 10 < position + 5)
                {
                    hasResult = true;
                    if (!cheatActive)
                    {
                        spawnLives--;
                        isDead = true;
                    }
                    hitFlashTicks = 6;
                }
            } else if (weaponId < 10)
            {
                // A weapon pickup goes to the side it touched, and only into a slot that still
                // holds a weapon; an entity at exactly the ship's x counts as left.
                if (weaponTypes[0] >= 0 && gameobject.x / 10 <= position)
                {
                    weaponTypes[0] = weaponId;
                    hasResult = true;
                }
                if (weaponTypes[1] >= 0 && gameobject.x / 10 > position)
                {
                    weaponTypes[1] = weaponId;
                    hasResult = true;
                }
                if (hasResult)
                {
                    switch (weaponId)
                    {
                    case 1: // '\001'
                        absorbWeaponText = "\u70b8\u5f39";
                        break;

                    case 2: // '\002'
                        absorbWeaponText = "\u5de6\u8f6e\u624b\u67aa";
                        break;

                    case 3: // '\003'
                        absorbWeaponText = "\u55b7\u706b\u67aa";
                        break;

                    case 4: // '\004'
                        absorbWeaponText = "\u5f69\u86cb\u67aa";
                        break;

                    case 5: // '\005'
                        absorbWeaponText = "\u69b4\u5f39\u67aa";
                        break;
                    }
                    weaponAbsorbMsgTimer = 10;
                }
            } else if (weaponId < 20)
            {
                // Codes 14 and 15 last until the next respawn; code 13 refills the left slot if it
                // is lost, otherwise the right one.
                switch (weaponId)
                {
                case 11:
                    shieldCharges = 3;
                    mirrorsActive = false;
                    absorbWeaponText = "\u9632\u62a4\u7f69";
                    weaponAbsorbMsgTimer = 10;
                    break;

                case 12:
                    mirrorsActive = true;
                    shieldCharges = 0;
                    absorbWeaponText = "\u955c\u50cf\u5206\u8eab";
                    weaponAbsorbMsgTimer = 10;
                    break;

                case 13:
                    if (weaponTypes[0] < 0)
                        weaponTypes[0] = 0;
                    else if (weaponTypes[1] < 0)
                        weaponTypes[1] = 0;
                    absorbWeaponText = "\u81ea\u52a8\u4fee\u590d";
                    weaponAbsorbMsgTimer = 10;
                    break;

                case 14:
                    rapidFire = true;
                    absorbWeaponText = "\u5a01\u529b\u589e\u5f3a";
                    weaponAbsorbMsgTimer = 10;
                    break;

                case 15:
                    doubleShot = true;
                    absorbWeaponText = "\u706b\u529b\u589e\u5f3a";
                    weaponAbsorbMsgTimer = 10;
                    break;
                }
                // Every code from 10 to 19 scores 100, including codes with no case above.
                hasResult = true;
                score += 100;
                game.addScorePopup(2);
            } else
            {
                // Codes 20 and above add 50 points and change nothing else.
                hasResult = true;
                score += 50;
                game.addScorePopup(1);
            }
        return hasResult;
    }

    /**
     * Resets the ship for a new life. Score, lives, cheatActive and the helper's y (helperY) carry
     * over.
     */
    private void respawn(StageScene scene, SpriteSheet sprite)
    {
        game = scene;
        mirrorsActive = false;
        shieldCharges = 0;
        shipSheet = sprite;
        isDead = false;
        weaponTypes = new int[2];
        controlsLocked = false;
        doubleShot = false;
        rapidFire = false;
        // -1 makes a repair helper that is on screen fly away on the next frame.
        helperState = -1;
        resources.dispose();
        // The right counters start at 5 and 25, half of the 10- and 50-tick cycles, so the right
        // gun and throw are timed away from the left ones.
        rightRecoilTicks = 5;
        rightThrowTicks = 25;
        // The spawn y is above the 320 limit, so the first frame clamps it to 320. The ship then
        // rises 1 px per grace frame and ends near 270 if the player does not move.
        respawnGraceTicks = 50;
        position = 120;
        screenY = 330;
        // Every trail slot starts at the spawn point, so the mirrors begin on the ship.
        trail = new int[2][10];
        for (int i = 0; i < trail[0].length; i++)
        {
            trail[0][i] = position;
            trail[1][i] = screenY;
        }

    }

    /**
     * Pushes the newest point into index 0 and drops the oldest, so index n holds the point from n
     * calls ago.
     */
    private void shiftTrail(int i, int j)
    {
        for (int k = trail[0].length - 1; k > 0; k--)
        {
            trail[0][k] = trail[0][k - 1];
            trail[1][k] = trail[1][k - 1];
        }

        trail[0][0] = i;
        trail[1][0] = j;
    }

    /**
     * Key handling sets moveFlags and the charge before k is built from direction, weapons and
     * animation steps. k picks both the body image and the gun fire frames, so these steps must
     * stay ahead of the fire checks. Position is clamped only after drawing.
     */
    public final void updateAndDraw(Graphics g, GameScreen2 game_menu)
    {
        checkCheatKeys(game_menu);
        if (hitFlashTicks > 0)
        {
            if (hitFlashTicks % 2 == 1)
                GameScreen2.fillScreen(g, 0xff0000);
            hitFlashTicks--;
        }
        if (controlsLocked)
        {
            // Forcing the no-key value makes the key switch below treat the frame as a release,
            // which also clears moveFlags.
            game_menu.game.lastKey = 0x0fffffff;
            ticks = -1;
            leftRecoilTicks = -1;
            rightRecoilTicks = 5;
            leftThrowTicks = -1;
            rightThrowTicks = 25;
        } else
        if (isDead)
        {
            game_menu.game.lastKey = 0x0fffffff;
            screenY += 30;
            ticks = -1;
            leftRecoilTicks = -1;
            rightRecoilTicks = -1;
            leftThrowTicks = -1;
            rightThrowTicks = 25;
            // Falling 30 px per frame from the 320 limit takes at least 10 frames to reach 620.
            if (screenY >= 620)
                if (spawnLives > 0)
                {
                    respawn(game, shipSheet);
                } else
                {
                    SessionHolder.playLoop(GameScreen2.gameOverMusic);
                    game.fadingOut = true;
                    controlsLocked = true;
                }
        } else
        {
            ticks++;
            leftRecoilTicks++;
            rightRecoilTicks++;
            leftThrowTicks++;
            rightThrowTicks++;
        }
        switch (game_menu.game.lastKey)
        {
        case -5: 
        case 53: // '5'
            // While charging, frames 10 and 11 swap every 2 counts; from count 10 the full-charge
            // look flips on every count.
            attackIntensity++;
            if (attackIntensity < 10)
            {
                if (attackIntensity % 4 < 2)
                {
                    resources.selectFrame(10);
                    g.drawImage(resources.image, position, (screenY - 17) + 10, 3);
                } else
                {
                    resources.selectFrame(11);
                    g.drawImage(resources.image, position, (screenY - 17) + 12, 3);
                }
            } else
            {
                if (attackIntensity == 10) // charge just completed
                    SessionHolder.playOnce(GameScreen2.chargeSound);
                if (attackIntensity % 2 == 0)
                {
                    resources.selectFrame(10);
                    g.drawImage(resources.image, position, (screenY - 17) + 10, 3);
                    resources.selectFrame(12);
                    g.drawImage(resources.image, position, (screenY - 17) + 12, 3);
                } else
                {
                    resources.selectFrame(11);
                    g.drawImage(resources.image, position, (screenY - 17) + 12, 3);
                }
            }
            // Zeroing all animation steps on each held frame cancels any running recoil or throw.
            isBusy = true;
            isFiring = true;
            leftRecoilStep = 0;
            rightRecoilStep = 0;
            leftThrowStep = 0;
            rightThrowStep = 0;
            break;

        case -4: 
        case 54: // '6'
            moveFlags &= 0xfffffb;
            moveFlags |= 8;
            break;

        case -3: 
        case 52: // '4'
            moveFlags &= 0xfffff7;
            moveFlags |= 4;
            break;

        case -2: 
        case 56: // '8'
            moveFlags &= 0xfffffe;
            moveFlags |= 2;
            break;

        case -1: 
        case 50: // '2'
            moveFlags &= 0xfffffd;
            moveFlags |= 1;
            break;

        case 0x0fffffff: 
            // Releasing with a full charge fires shot 13 from the ship's centre.
            if (attackIntensity >= 10)
                game.spawnShot(game.playerBullets, 13, position, screenY);
            isBusy = false;
            isFiring = false;
            attackIntensity = 0;
            break;
        }
        // The key reported in releasedKey clears only its own bit, so the other axis keeps moving.
        switch (game_menu.game.releasedKey)
        {
        case -4: 
        case 54: // '6'
            moveFlags &= 0xfffff7;
            break;

        case -3: 
        case 52: // '4'
            moveFlags &= 0xfffffb;
            break;

        case -2: 
        case 56: // '8'
            moveFlags &= 0xfffffd;
            break;

        case -1: 
        case 50: // '2'
            moveFlags &= 0xfffffe;
            break;
        }
        // Velocity persists between frames; it is zeroed only on a frame that reports a released
        // key.
        if (game_menu.game.releasedKey != 0x0fffffff)
        {
            velocityX = 0;
            velocityY = 0;
        }
        if (game_menu.game.lastKey == 0x0fffffff)
            moveFlags = 0;
        // k is 0, 12 or 24 for still, left or right, plus 1 for left weapon only, 4 for right only
        // or 7 for both, plus animation steps. Example: moving right with both weapons and left
        // recoil step 2 gives 24 + 7 + 2 = 33.
        int k = 0;
        if ((moveFlags & 4) == 4)
            k += 12;
        else
        if ((moveFlags & 8) == 8)
            k += 24;
        if (weaponTypes[0] >= 0 && weaponTypes[1] >= 0)
        {
            k += 7;
            // When both sides hold the gun, at most one recoil starts per frame, and the left is
            // checked first.
            if (weaponTypes[0] == 0 && leftRecoilTicks % 10 == 0 && !isBusy)
            {
                leftRecoilStep = 1;
                isFiring = true;
            } else
            if (weaponTypes[1] == 0 && rightRecoilTicks % 10 == 0 && !isBusy)
            {
                rightRecoilStep = 1;
                isFiring = true;
            }
            if (leftRecoilStep > 0 || rightRecoilStep > 0)
            {
                if (leftRecoilStep > 0)
                {
                    k += leftRecoilStep;
                    leftRecoilStep++;
                    leftRecoilStep %= 3;
                }
                if (rightRecoilStep > 0)
                {
                    // Right recoil adds 2 more, so with both weapons it uses frames 10 and 11,
                    // after the left's 8 and 9.
                    k += rightRecoilStep + 2;
                    rightRecoilStep++;
                    rightRecoilStep %= 3;
                }
            } else
            if (attackIntensity == 0)
                isFiring = false;
        } else
        if (weaponTypes[0] >= 0)
        {
            k++;
            if (attackIntensity == 0)
                isFiring = false;
            if (weaponTypes[0] == 0 && leftRecoilTicks % 10 == 0 && !isBusy)
            {
                leftRecoilStep = 1;
                isFiring = true;
            }
            if (leftRecoilStep > 0)
            {
                k += leftRecoilStep;
                leftRecoilStep++;
                leftRecoilStep %= 3;
            } else
            if (attackIntensity == 0)
                isFiring = false;
        } else
        if (weaponTypes[1] >= 0)
        {
            k += 4;
            if (attackIntensity == 0)
                isFiring = false;
            if (weaponTypes[1] == 0 && rightRecoilTicks % 10 == 0 && !isBusy)
            {
                rightRecoilStep = 1;
                isFiring = true;
            }
            if (rightRecoilStep > 0)
            {
                k += rightRecoilStep;
                rightRecoilStep++;
                rightRecoilStep %= 3;
            } else
            if (attackIntensity == 0)
                isFiring = false;
        }
        // Guns fire on the frame drawn with recoil step 2. For the left gun k is 3 (left only) or
        // 9 (both), plus 0, 12 or 24 for direction; the right gun's 6 and 11 follow the same
        // pattern.
        if (weaponTypes[0] == 0)
            switch (k)
            {
            case 3: // '\003'
            case 9: // '\t'
            case 15: // '\017'
            case 21: // '\025'
            case 27: // '\033'
            case 33: // '!'
                game.playerFire(0, position - 11, screenY - 5, 5, 20, 10);
                break;
            }
        if (weaponTypes[1] == 0)
            switch (k)
            {
            case 6: // '\006'
            case 11: // '\013'
            case 18: // '\022'
            case 23: // '\027'
            case 30: // '\036'
            case 35: // '#'
                game.playerFire(0, position + 11, screenY - 5, 5, 20, 10);
                break;
            }
        // A bomb throw is due every 50 frames of leftThrowTicks. If isFiring is set, both
        // action counters step back so the check repeats next frame.
        if (weaponTypes[0] == 1)
        {
            if (leftThrowTicks % 50 == 0)
                if (isFiring)
                {
                    leftThrowTicks--;
                    rightThrowTicks--;
                } else
                {
                    leftThrowStep = 1;
                    isBusy = true;
                }
            // Throw steps 1-2 add 1 and steps 3-4 add 2 to k; later steps leave the body frame
            // unchanged.
            switch (leftThrowStep)
            {
            case 1: // '\001'
            case 2: // '\002'
                if (weaponTypes[1] >= 0)
                {
                    k++;
                } else
                {
                    k++;
                    rightThrowStep = 0;
                }
                break;

            case 3: // '\003'
            case 4: // '\004'
                if (weaponTypes[1] >= 0)
                {
                    k += 2;
                } else
                {
                    k += 2;
                    rightThrowStep = 0;
                }
                break;
            }
        }
        if (weaponTypes[1] == 1)
        {
            if (rightThrowTicks % 50 == 0)
                if (isFiring)
                {
                    leftThrowTicks--;
                    rightThrowTicks--;
                } else
                {
                    rightThrowStep = 1;
                    isBusy = true;
                }
            switch (rightThrowStep)
            {
            case 1: // '\001'
            case 2: // '\002'
                if (weaponTypes[0] >= 0)
                {
                    // With a left weapon present, the right throw adds 3 or 4 to reach the
                    // right-hand frames of the both-weapon block.
                    k += 3;
                } else
                {
                    k++;
                    leftThrowStep = 0;
                }
                break;

            case 3: // '\003'
            case 4: // '\004'
                if (weaponTypes[0] >= 0)
                {
                    k += 4;
                } else
                {
                    k += 2;
                    leftThrowStep = 0;
                }
                break;
            }
        }
        if ((moveFlags & 1) == 1)
            velocityY = -6;
        if ((moveFlags & 2) == 2)
            velocityY = 6;
        if ((moveFlags & 4) == 4)
            velocityX = -6;
        if ((moveFlags & 8) == 8)
            velocityX = 6;
        position += velocityX;
        screenY += velocityY;
        // Auto fire comes every 6 ticks with shot type 0, or every 3 with type 1 under rapidFire;
        // doubleShot splits it into two shots 3 px either side.
        if ((!rapidFire && ticks % 6 == 0 || rapidFire && ticks % 3 == 0) && attackIntensity == 0)
        {
            int shotType = 0;
            if (rapidFire)
                shotType = 1;
            if (doubleShot)
            {
                game.spawnShot(game.playerBullets, shotType, position + 3, (screenY - 17) + 10);
                game.spawnShot(game.playerBullets, shotType, position - 3, (screenY - 17) + 10);
            } else
            {
                game.spawnShot(game.playerBullets, shotType, position, (screenY - 17) + 10);
            }
        }
        shiftTrail(position, screenY);
        if (mirrorsActive)
        {
            // mirror images follow the ship along its recorded trail
            for (int l = 0; l < 3; l++)
            {
                // Loop index 0..2 reads trail slots 2, 5 and 8, the ship's points 2, 5 and 8
                // frames back.
                if (ticks % 6 == 0 && attackIntensity == 0)
                    game.spawnShot(game.playerBullets, 0, trail[0][(l + 1) * 3 - 1], (trail[1][(l + 1) * 3 - 1] - 17) + 10);
                // Mirror gun shots come on left recoil ticks 7, 17, 27 and so on, whatever the
                // ship's own weapons are.
                if ((leftRecoilTicks + 3) % 10 == 0)
                    game.playerFire(0, trail[0][(l + 1) * 3 - 1], trail[1][(l + 1) * 3 - 1] - 5, 5, 20, 9);
                resources.selectFrame(13);
                g.drawImage(resources.image, trail[0][(l + 1) * 3 - 1], trail[1][(l + 1) * 3 - 1], 3);
            }

        }
        // During grace the body is drawn only on even counts, which gives the blink; when controls
        // are locked it is drawn on every frame.
        if (respawnGraceTicks % 2 == 0 || controlsLocked)
        {
            try
            {
                shipSheet.drawFrame(g, k, position - 21 + bodyOffsetX[k], screenY - 17 + bodyOffsetY[k]);
            }
            catch (Exception exception)
            {
                System.out.println(exception);
            }
            // blinkTicks toggles only on frames when the body is drawn, so the engine flame shows
            // on every second drawn frame; frame 9 is placed to lean with the turn and frame 8 is
            // used when not turning.
            blinkTicks = !blinkTicks;
            if (blinkTicks)
                if ((moveFlags & 4) == 4)
                {
                    resources.selectFrame(9);
                    g.drawImage(resources.image, position - 5, screenY + 4, 20);
                    g.drawImage(resources.image, position + 2, screenY + 2, 20);
                } else
                if ((moveFlags & 8) == 8)
                {
                    resources.selectFrame(9);
                    g.drawImage(resources.image, position + 3, screenY + 4, 20);
                    g.drawImage(resources.image, position - 4, screenY + 2, 20);
                } else
                {
                    resources.selectFrame(8);
                    g.drawImage(resources.image, position - 5, screenY + 4, 20);
                    g.drawImage(resources.image, position + 2, screenY + 4, 20);
                }
        }
        // i1 picks the 12 px column of the weapon image: 0 straight, 1 moving left, 2 moving
        // right.
        int i1 = 0;
        weaponX1 = position - 11;
        weaponY1 = screenY - 5;
        // A weapon image is drawn only for slot values above 0, so the default gun 0 gets none
        // here.
        if (weaponTypes[0] > 0)
        {
            if ((moveFlags & 4) == 4)
            {
                i1 = 1;
                weaponY1++;
            } else
            if ((moveFlags & 8) == 8)
            {
                i1 = 2;
                weaponX1 += 4;
                weaponY1 -= 4;
            }
            switch (weaponTypes[0])
            {
            // The throwing weapon is drawn only at steps 0 to 2, shifted while it winds up, and is
            // not drawn again until the step wraps from 24 to 0.
            case 1: // '\001'
                weaponX1++;
                weaponY1 += 10;
                switch (leftThrowStep)
                {
                case 0: // '\0'
                    resources.selectFrame(weaponTypes[0]);
                    GameScreen2.drawSpriteClipped(g, resources.image, weaponX1 - 6, weaponY1 - 16, 0, 0, 12, 33);
                    break;

                case 1: // '\001'
                case 2: // '\002'
                    weaponX1 -= 4;
                    weaponY1 += 6;
                    resources.selectFrame(weaponTypes[0]);
                    GameScreen2.drawSpriteClipped(g, resources.image, weaponX1 - 6, weaponY1 - 16, 0, 0, 12, 33);
                    break;
                }
                if (leftThrowStep > 0)
                {
                    leftThrowStep++;
                    leftThrowStep %= 25;
                    if (leftThrowStep == 4)
                        game.playerFire(1, weaponX1, weaponY1 - 10, 0, 0, 0);
                }
                break;

            // Any other weapon cancels a throw step; weapon 5 is drawn 5 px lower on its firing
            // ticks as a kick.
            default:
                leftThrowStep = 0;
                if (weaponTypes[0] == 5 && ticks % 15 == 0)
                    weaponY1 += 5;
                resources.selectFrame(weaponTypes[0]);
                GameScreen2.drawSpriteClipped(g, resources.image, weaponX1 - 6, weaponY1 - 16, i1 * 12, 0, 12, 33);
                break;
            }
        }
        if (attackIntensity == 0)
            switch (weaponTypes[0])
            {
            case 2: // '\002'
                if (ticks % 4 == 0)
                    game.spawnShot(game.playerBullets, 2, weaponX1, weaponY1 - 16 + 5);
                break;

            case 3: // '\003'
                // The sweep turns at 10 and 0, so the x speed (swing - 5) * 8 runs from -40 to 40;
                // swing 2 gives -24. Shots rise 2 px higher when the sweep is at 0, 4 or 8.
                if (ticks % 1 == 0)
                {
                    if (!swingDecreaseAngle)
                    {
                        swingAngleTicks += 2;
                        if (swingAngleTicks == 10)
                            swingDecreaseAngle = true;
                    } else
                    {
                        swingAngleTicks -= 2;
                        if (swingAngleTicks == 0)
                            swingDecreaseAngle = false;
                    }
                    if (!controlsLocked)
                        game.spawnProjectile(game.playerBullets, 10, weaponX1, (weaponY1 - 16 - 10) - (swingAngleTicks % 4 == 0 ? 2 : 0), (swingAngleTicks - 5) * 8, -60);
                }
                break;

            case 4: // '\004'
                if (ticks % 8 == 0)
                {
                    game.spawnShot(game.playerBullets, 3, weaponX1, weaponY1 - 16 - 5);
                    game.spawnShot(game.playerBullets, 4, weaponX1, weaponY1 - 16 - 5);
                    game.spawnShot(game.playerBullets, 5, weaponX1, weaponY1 - 16 - 5);
                    game.spawnShot(game.playerBullets, 6, weaponX1, weaponY1 - 16 - 5);
                }
                break;

            case 5: // '\005'
                if (ticks % 15 == 0)
                    game.spawnShot(game.playerBullets, 7, weaponX1, weaponY1 - 16 - 10);
                break;
            }
        int j1 = 0;
        weaponX2 = position + 11;
        weaponY2 = screenY - 5;
        if (weaponTypes[1] > 0)
        {
            if ((moveFlags & 4) == 4)
            {
                j1 = 1;
                weaponX2 -= 3;
                weaponY2 -= 3;
            } else
            if ((moveFlags & 8) == 8)
            {
                j1 = 2;
                weaponX2++;
                weaponY2 += 2;
            }
            switch (weaponTypes[1])
            {
            // The right throwing weapon always uses the second 12 px column, whatever the
            // direction.
            case 1: // '\001'
                weaponY2 += 10;
                switch (rightThrowStep)
                {
                case 0: // '\0'
                    resources.selectFrame(weaponTypes[1]);
                    GameScreen2.drawSpriteClipped(g, resources.image, weaponX2 - 6, weaponY2 - 16, 12, 0, 12, 33);
                    break;

                case 1: // '\001'
                case 2: // '\002'
                    weaponX2 += 4;
                    weaponY2 += 6;
                    resources.selectFrame(weaponTypes[1]);
                    GameScreen2.drawSpriteClipped(g, resources.image, weaponX2 - 6, weaponY2 - 16, 12, 0, 12, 33);
                    break;
                }
                if (rightThrowStep > 0)
                {
                    rightThrowStep++;
                    rightThrowStep %= 25;
                    if (rightThrowStep == 4)
                        game.playerFire(1, weaponX2, weaponY2 - 10, 0, 0, 0);
                }
                break;

            default:
                rightThrowStep = 0;
                if (weaponTypes[1] == 5 && ticks % 15 == 0)
                    weaponY2 += 5;
                resources.selectFrame(weaponTypes[1]);
                GameScreen2.drawSpriteClipped(g, resources.image, weaponX2 - 6, weaponY2 - 16, j1 * 12, 0, 12, 33);
                break;
            }
        }
        // isBusy clears once neither throw is in steps 1 to 4 and no charge is held, which lets
        // recoil cycles start again.
        if ((leftThrowStep == 0 || leftThrowStep > 4) && (rightThrowStep == 0 || rightThrowStep > 4) && attackIntensity == 0)
            isBusy = false;
        if (attackIntensity == 0)
            switch (weaponTypes[1])
            {
            case 2: // '\002'
                if (ticks % 4 == 0)
                    game.spawnShot(game.playerBullets, 2, weaponX2, weaponY2 - 16 + 5);
                break;

            case 3: // '\003'
                if (ticks % 1 == 0)
                {
                    if (!swingDecreaseAngle2)
                    {
                        swingAngleTicks2 += 2;
                        if (swingAngleTicks2 == 10)
                            swingDecreaseAngle2 = true;
                    } else
                    {
                        swingAngleTicks2 -= 2;
                        if (swingAngleTicks2 == 0)
                            swingDecreaseAngle2 = false;
                    }
                    if (!controlsLocked)
                        game.spawnProjectile(game.playerBullets, 10, weaponX2, (weaponY2 - 16 - 10) - (swingAngleTicks2 % 4 == 0 ? 2 : 0), -(swingAngleTicks2 - 5) * 8, -60);
                }
                break;

            case 4: // '\004'
                if (ticks % 8 == 0)
                {
                    // The right fan uses shot types 34 down to 31 where the left uses 3 to 6.
                    game.spawnShot(game.playerBullets, 34, weaponX2, weaponY2 - 16 - 5);
                    game.spawnShot(game.playerBullets, 33, weaponX2, weaponY2 - 16 - 5);
                    game.spawnShot(game.playerBullets, 32, weaponX2, weaponY2 - 16 - 5);
                    game.spawnShot(game.playerBullets, 31, weaponX2, weaponY2 - 16 - 5);
                }
                break;

            case 5: // '\005'
                if (ticks % 15 == 0)
                    game.spawnShot(game.playerBullets, 7, weaponX2, weaponY2 - 16 - 10);
                break;
            }
        if (position < 0)
            position = 0;
        else
        if (position > 240)
            position = 240;
        if (screenY < 0)
            screenY = 0;
        else
        if (screenY > 320 && !isDead)
            screenY = 320;
        if (respawnGraceTicks > 0)
        {
            respawnGraceTicks--;
            screenY--;
        }
        if (shieldCharges > 0)
        {
            // Shield frames 15, 16 and 17 stand for 1, 2 and 3 charges.
            resources.selectFrame(15 + shieldCharges - 1);
            g.drawImage(resources.image, position, screenY, 3);
        }
        // repair helper: flies in when both weapons are lost and restores them
        if (helperY < 370)
        {
            int helperX = 120;
            // helperY below 370 means the helper is on screen. State 0 descends 2 px per frame.
            // State -1, or a dead ship, climbs 4 px and parks at 370 once above the top. States
            // above 1 count down while the helper rides on the ship, and state 1 restores both
            // slots to the default gun and parks it.
            if (helperState == 0 && !isDead)
                helperY += 2;
            else
            if (helperState == -1 || isDead)
            {
                helperY -= 4;
                if (helperY < 0)
                    helperY = 370;
            } else
            if (helperState == 1)
            {
                weaponTypes[0] = 0;
                weaponTypes[1] = 0;
                helperY = 370;
            } else
            {
                helperState--;
                helperX = position;
                helperY = screenY;
            }
            helperBlinkTicks++;
            resources.selectFrame(6);
            g.drawImage(resources.image, helperX, helperY, 3);
            if (helperBlinkTicks % 2 == 0)
            {
                resources.selectFrame(7);
                g.drawImage(resources.image, helperX, helperY + 3, 3);
            }
        } else
        if (weaponTypes[0] < 0 && weaponTypes[1] < 0)
        {
            helperState = 0;
            helperY = 0;
        }
        // Touching the helper within 15 px of x 120 and its y sets state 15. The countdown reaches
        // 1 fourteen frames later, and the weapons come back on the frame after that.
        if (Math.abs(position - 120) < 15 && Math.abs(screenY - helperY) < 15 && helperState < 1)
            helperState = 15;
        if (weaponAbsorbMsgTimer > 0)
        {
            if (weaponAbsorbMsgTimer % 2 == 1)
                GameScreen2.drawOutlinedText(g, absorbWeaponText, 0xff0000, 0xffff00, position, screenY - 30, 17);
            else
                GameScreen2.drawOutlinedText(g, absorbWeaponText, 0xffff00, 0xff0000, position, screenY - 30, 17);
            weaponAbsorbMsgTimer--;
        }
    }

    /**
     * Tracks key sequences: * * # # fire enables the cheat, * # disables it.
     */
    private void checkCheatKeys(GameScreen2 game_menu)
    {
        // The no-key value returns without resetting, so idle frames between presses do not break
        // a sequence.
        if (game_menu.key == 0x0fffffff)
            return;
        switch (game_menu.key)
        {
        // cheatOn counts * * # # then fire, and cheatOn1 counts * then #. A wrong key resets a
        // counter to 0 rather than restarting it at that key. Typing * * # # leaves cheatOn1 at 0,
        // because the second * resets it, so enabling never trips the disable sequence.
        case -5: 
            if (cheatOn == 4)
                cheatOn++;
            else
                cheatOn = 0;
            cheatOn1 = 0;
            break;

        case 42: // '*'
            if (cheatOn == 0 || cheatOn == 1)
                cheatOn++;
            else
                cheatOn = 0;
            if (cheatOn1 == 0)
                cheatOn1++;
            else
                cheatOn1 = 0;
            break;

        case 35: // '#'
            if (cheatOn == 2 || cheatOn == 3)
                cheatOn++;
            else
                cheatOn = 0;
            if (cheatOn1 == 1)
                cheatOn1++;
            else
                cheatOn1 = 0;
            break;

        default:
            cheatOn = 0;
            cheatOn1 = 0;
            break;
        }
        if (cheatOn == 5)
        {
            cheatActive = true;
            cheatOn = 0;
        }
        if (cheatOn1 == 2)
        {
            cheatActive = false;
            cheatOn1 = 0;
        }
    }

    /**
     * Power-up 15; cleared on respawn.
     */
    boolean doubleShot;

    /**
     * Power-up 14; cleared on respawn.
     */
    boolean rapidFire;

    /**
     * Repair helper state: -1 leaving, 0 descending, 2 to 15 riding with the ship, 1 done.
     */
    int helperState;

    /**
     * Helper y in screen pixels; 370 means parked off screen.
     */
    int helperY;

    /**
     * Movement per frame in pixels, set to 6 or -6 by the direction bits.
     */
    int velocityY;

    int velocityX;

    boolean blinkTicks;

    /**
     * Two rows, x then y, holding the last 10 ship positions with the newest first.
     */
    int trail[][];

    int cheatOn;

    int cheatOn1;

    static
    {
        byte smallOffsets[][] = {
            {-18, 0}, {-17, 7}, {-14, 13}, {-8, 17}
        };
        byte largeOffsets[][] = {
            {-40, 10}, {-30, 20}, {-20, 30}, {-10, 40}
        };
        // One entry per body frame: three direction blocks of 12, matching k.
        bodyOffsetX = (new byte[] {
            14, 7, 7, 0, 14, 14, 14, 7, 7, 1, 
            7, 7, 14, 10, 8, 2, 14, 14, 14, 10, 
            8, 2, 10, 10, 14, 10, 10, 3, 14, 14, 
            14, 9, 10, 3, 9, 9
        });
        bodyOffsetY = (new byte[] {
            7, 7, 7, 2, 7, 7, 2, 7, 7, 2, 
            7, 2, 8, 8, 8, 6, 5, 8, 1, 5, 
            5, 5, 8, 1, 8, 4, 8, 0, 8, 8, 
            5, 4, 8, 0, 4, 4
        });
    }
}
