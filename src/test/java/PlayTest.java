/*
 * Plays stages inside Emulator and checks the ship and stage rules by their effects. Most tests
 * start from freePlay, where part 1 runs with no enemies, no script and free controls. They then
 * place entities with spawnEnemy, spawnProjectile or triggerEvent and paint frames until the
 * effect shows. Ship.position and screenY are multiplied by 10 wherever a test sets an Entity's x
 * or y, since Entity works in tenths of a pixel. Scores saved during a test are read back with a
 * fresh ScoreStore.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class PlayTest {
    private Emulator emulator;

    @Before
    public void setUp() {
        // Clearing first means an ended game ranks against an empty table, so its score lands at
        // index 0.
        Emulator.clearStores();
        emulator = new Emulator();
    }

    @Test
    public void shipFliesShootsChargesAndBurstsEnemies() {
        StageScene stage = emulator.freePlay();
        Ship ship = stage.player;
        // With screenY at 300, holding -4 for five frames brings the ship to x 150, with shots of
        // type 0 in the air afterwards.
        ship.screenY = 300;
        emulator.screen.keyPressed(-4);
        emulator.frames(5);
        emulator.screen.keyReleased(-4);
        emulator.frames(1);
        assertEquals(150, ship.position);
        assertTrue(Emulator.countActive(stage.playerBullets, 0) > 0);

        // The type 13 enemy is placed at x 150, the ship's column, so the ship's fire empties its
        // health and frees its slot within 30 frames.
        Entity enemy = stage.spawnEnemy(stage.enemies, 13, 150, 150);
        emulator.frames(30);
        assertFalse(enemy.active);
        assertTrue(enemy.health <= 0);

        // Holding -5 for 12 frames and then releasing it leaves a player bullet of type 13.
        emulator.screen.keyPressed(-5);
        emulator.frames(12);
        emulator.screen.keyReleased(-5);
        emulator.frames(2);
        assertNotNull(Emulator.firstActive(stage.playerBullets, 13));
    }

    @Test
    public void enemyShotsCostASideGunOrALifeThenTheShipRespawnsBlinking() {
        StageScene stage = emulator.freePlay();
        Ship ship = stage.player;
        // With both guns lost, the helper flies in and mends them while the ship waits at x 120.
        stage.spawnProjectile(stage.enemyBullets, 24, ship.position - 10, ship.screenY, 0, 0);
        stage.spawnProjectile(stage.enemyBullets, 24, ship.position + 10, ship.screenY, 0, 0);
        emulator.frames(1);
        // Hits 10 pixels left and right of the ship each cost a gun, marked -1. The loop then
        // waits up to 250 frames for both guns to return to type 0, with all 6 lives kept.
        assertEquals(-1, ship.weaponTypes[1]);
        for (int i = 0; i < 250 && ship.weaponTypes[0] < 0; i++) {
            emulator.frames(1);
        }
        assertEquals(0, ship.weaponTypes[0]);
        assertEquals(0, ship.weaponTypes[1]);
        assertEquals(6, ship.spawnLives);

        // A single hit on the left costs only the left gun.
        stage.spawnProjectile(stage.enemyBullets, 24, ship.position - 10, ship.screenY, 0, 0);
        emulator.frames(1);
        assertEquals(-1, ship.weaponTypes[0]);
        assertEquals(0, ship.weaponTypes[1]);

        // A hit at the centre costs a life. spawnLives drops to 5, and 13 frames later the ship is
        // back with grace ticks running and its lost left gun restored.
        stage.spawnProjectile(stage.enemyBullets, 24, ship.position, ship.screenY, 0, 0);
        emulator.frames(1);
        assertTrue(ship.isDead);
        assertEquals(5, ship.spawnLives);
        emulator.frames(12);
        assertFalse(ship.isDead);
        assertTrue(ship.respawnGraceTicks > 0);
        assertEquals(0, ship.weaponTypes[0]);
    }

    @Test
    public void shotGroundObjectLeavesWeaponItemAndCarrierReleasesBells() {
        StageScene stage = emulator.freePlay();
        Ship ship = stage.player;
        // Event 13 places a ground object whose item is type 133, the revolver (gun 2).
        stage.triggerEvent(13, 112, 10, 0);
        // The loop waits up to 40 frames for the object to leave its item of type 133.
        ship.screenY = 223;
        Entity item = null;
        for (int i = 0; i < 40 && item == null; i++) {
            emulator.frames(1);
            item = Emulator.firstActive(stage.items, 133);
        }
        assertNotNull(item);
        // The item is put 3 pixels left of centre, in tenths, where it goes to the left gun,
        // weaponTypes[0].
        item.x = (ship.position - 3) * 10;
        item.y = ship.screenY * 10;
        emulator.frames(1);
        assertEquals(2, ship.weaponTypes[0]);

        // The carrier's first hit releases the next bell: 95 gives the shield.
        stage.nextPickupIndex = 1;
        // The carrier (type 105) is spawned at the ship's x; its bell is type 95 or 96, and the
        // loop takes whichever appears first.
        stage.spawnEnemy(stage.enemies, 105, ship.position, 120);
        Entity bell = null;
        for (int i = 0; i < 40 && bell == null; i++) {
            emulator.frames(1);
            bell = Emulator.firstActive(stage.enemies, 95);
            if (bell == null) {
                bell = Emulator.firstActive(stage.enemies, 96);
            }
        }
        assertNotNull(bell);
        int score = ship.score;
        // With velocity and acceleration zeroed, the bell stays on the ship for the frame of
        // pickup, which gives 3 shield charges and 100 points.
        bell.velY = 0;
        bell.accelY = 0;
        bell.x = ship.position * 10;
        bell.y = ship.screenY * 10;
        emulator.frames(1);
        assertEquals(3, ship.shieldCharges);
        assertEquals(score + 100, ship.score);

        // Event 28 in a left column brings its wave in from the left.
        stage.triggerEvent(28, 16, 0, 0);
        assertTrue(Emulator.firstActive(stage.enemies, 15).x <= 0);
    }

    @Test
    public void dialogTurnsPagesThenLinesThenReturnsToPlay() {
        StageScene stage = emulator.play(1);
        // 62 frames reach part 1's opening dialog. -5 moves to the next dialog entry, key 53 turns
        // a page within an entry, and after the second entry play resumes (state 17).
        emulator.frames(62);
        assertEquals(18, stage.state);
        assertEquals(0, stage.dialogIndex);
        emulator.press(-5);
        assertEquals(1, stage.dialogIndex);
        emulator.press(53);
        assertEquals(1, stage.dialogPage);
        emulator.press(-5);
        assertEquals(2, stage.dialogIndex);
        assertEquals(17, stage.state);
    }

    private void leavePart(StageScene stage, int next) {
        // Setting exiting ends the part: the game passes screen 22, returns to the stage (16) and
        // must be playing the next part within 100 frames.
        stage.exiting = true;
        emulator.until(22, 60);
        emulator.until(16, 60);
        for (int i = 0; i < 100 && stage.state != 17; i++) {
            emulator.frames(1);
        }
        assertEquals(next, stage.sceneState);
        assertEquals(17, stage.state);
    }

    @Test
    public void partsWipeIntoEachOtherAndTheFinalDialogEndsTheGame() {
        StageScene stage = emulator.play(1);
        leavePart(stage, 2);
        emulator.frames(20);
        leavePart(stage, 3);
        emulator.frames(20);

        // On the empty table 1234 ranks at index 0. The first -7 leaves the ending for the board
        // (state 19), the second returns to the menu, and record 0 then holds the score.
        stage.player.score = 1234;
        emulator.endGame(stage);
        emulator.press(-7);
        emulator.frames(1);
        assertEquals(19, stage.state);
        assertEquals(0, stage.rankIndex);
        assertEquals(1234, emulator.game().highScores[0]);
        emulator.press(-7);
        emulator.until(1, 5);
        assertEquals(1234, new ScoreStore(1).readInt(0));
    }

    @Test
    public void partThreesFloatingBossComesOnScreen() {
        StageScene stage = emulator.play(3);
        // The cheat keeps the ship flying while the part scrolls to 5000.
        stage.player.cheatActive = true;
        // The loop runs until the scroll is past 5000 and the boss is left of x 240, pressing -5
        // through any dialog so the scroll does not wait.
        for (int i = 0; i < 1500 && (stage.bgOffsetY <= 5000 || stage.boss.posX >= 240); i++) {
            if (stage.state == 18) {
                emulator.press(-5);
            } else {
                emulator.frames(1);
            }
        }
        assertEquals(6, stage.boss.state);
        assertTrue(stage.boss.posX > 0 && stage.boss.posX < 240);
    }

    @Test
    public void lastLifeLostPlaysResultThenBoardSavesScore() {
        StageScene stage = emulator.freePlay();
        Ship ship = stage.player;
        // With one life left, a centre hit ends the game: after 15 frames the stage is fading out,
        // and 50 is ranked and saved.
        ship.spawnLives = 1;
        ship.score = 50;
        stage.spawnProjectile(stage.enemyBullets, 24, ship.position, ship.screenY, 0, 0);
        emulator.frames(15);
        assertTrue(stage.fadingOut);
        emulator.press(-7);
        emulator.frames(1);
        assertEquals(19, stage.state);
        assertEquals(0, stage.rankIndex);
        emulator.press(-7);
        emulator.until(1, 5);
        assertEquals(50, new ScoreStore(1).readInt(0));
    }

    @Test
    public void inGameMenuResumesShowsHelpSwitchesSoundAndLeaves() {
        emulator.freePlay();
        GameScreen2 game = emulator.game();
        // -6 opens the in-game menu (screen 20), and -5 on the item it opens on resumes the stage.
        // After -2, -5 opens help, and -7 returns from it. Sound was turned off at boot, so 0xff
        // shows the sound item turned it on. The last item leaves to the main menu, which keeps 20
        // as previousScreen.
        emulator.press(-6);
        emulator.until(20, 3);
        emulator.press(-5);
        emulator.until(16, 3);

        emulator.press(-6);
        emulator.press(-2);
        emulator.press(-5);
        emulator.until(4, 3);
        emulator.press(-7);
        emulator.until(16, 3);

        emulator.press(-6);
        emulator.press(-2);
        emulator.press(-5);
        assertEquals(0xff, SessionHolder.volume);
        emulator.press(-2);
        emulator.press(-5);
        emulator.until(1, 3);
        assertEquals(20, game.previousScreen);
    }

    @Test
    public void hidingTheScreenPausesUntilStar() {
        emulator.freePlay();
        // hideNotify queues the pause screen (6); '5' leaves it showing and only '*' resumes the
        // stage.
        emulator.screen.hideNotify();
        emulator.until(6, 3);
        emulator.press('5');
        emulator.frames(3);
        assertEquals(6, emulator.game().screen);
        emulator.press('*');
        emulator.until(16, 3);
    }

    @Test
    public void cheatKeysMakeHitsFreeUntilTurnedOff() {
        StageScene stage = emulator.freePlay();
        Ship ship = stage.player;
        int[] keys = { '*', '*', '#', '#', -5 };
        for (int i = 0; i < keys.length; i++) {
            emulator.press(keys[i]);
        }
        assertTrue(ship.cheatActive);
        // Without the cheat, these two hits would cost the left gun and a life.
        stage.spawnProjectile(stage.enemyBullets, 24, ship.position - 10, ship.screenY, 0, 0);
        stage.spawnProjectile(stage.enemyBullets, 24, ship.position, ship.screenY, 0, 0);
        emulator.frames(2);
        // The ship lives on with its lives and its guns.
        assertEquals(0, ship.weaponTypes[0]);
        assertEquals(6, ship.spawnLives);
        assertFalse(ship.isDead);

        // '*' then '#' turns the cheat off again.
        emulator.press('*');
        emulator.press('#');
        assertFalse(ship.cheatActive);
    }
}
