/*
 * Checks scoring and hit rules directly, without playing up to them. rank saves a high-score table
 * and then ends a freePlay game by setting fadingOut. at builds a 6 by 6 entity at a pixel offset
 * from the ship for Ship.onHit. The boss tests set its state and explosion themselves.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class RulesTest {
    private Emulator emulator;

    @Before
    public void setUp() {
        Emulator.clearStores();
        emulator = new Emulator();
    }

    /** Saves a table, then ends a game with the score through the result sequence. */
    private StageScene rank(int[] table, int score) {
        // The table is saved before freePlay, so the ending ranks against it; six frames and a -7
        // bring up the board.
        ScoreStore store = new ScoreStore(1);
        for (int i = 0; i < table.length; i++) {
            store.writeInt(table[i], 0);
        }
        store.close();
        StageScene stage = emulator.freePlay();
        stage.player.score = score;
        stage.fadingOut = true;
        emulator.frames(6);
        emulator.press(-7);
        return stage;
    }

    @Test
    public void scoreRanksAboveAnEqualEntryAndBelowTheLastItStaysOut() {
        // 300 ranks above the existing 300, at index 1, and 50 drops off. 100 against a table
        // ending in 100 gets -1, leaving the table unchanged.
        StageScene stage = rank(new int[] { 500, 300, 200, 100, 50 }, 300);
        assertEquals(1, stage.rankIndex);
        assertArrayEquals(new int[] { 500, 300, 300, 200, 100 }, emulator.game().highScores);

        emulator = new Emulator();
        // A new Emulator keeps the record stores, so they are cleared again before the second
        // table is saved.
        Emulator.clearStores();
        stage = rank(new int[] { 500, 400, 300, 200, 100 }, 100);
        assertEquals(-1, stage.rankIndex);
        assertArrayEquals(new int[] { 500, 400, 300, 200, 100 }, emulator.game().highScores);
    }

    private static Entity at(Ship ship, int dx) {
        Entity e = new Entity();
        e.x = (ship.position + dx) * 10;
        e.y = ship.screenY * 10;
        e.width = 6;
        e.height = 6;
        return e;
    }

    @Test
    public void hitsTakeTheGunOnTheirSideTheShieldFirstAndNothingDuringGrace() {
        Ship ship = emulator.freePlay().player;
        // Offsets 5 and 30 report no hit, while 0 and ±8 do; a pickup of -1 means harm, and any
        // other value is a weapon to take.
        assertFalse(ship.onHit(at(ship, 5), -1));
        assertFalse(ship.onHit(at(ship, 30), -1));

        ship.shieldCharges = 1;
        // The shield takes the hit, so the left gun stays.
        assertTrue(ship.onHit(at(ship, -8), -1));
        assertEquals(0, ship.shieldCharges);
        assertEquals(0, ship.weaponTypes[0]);

        assertTrue(ship.onHit(at(ship, 8), -1));
        assertEquals(-1, ship.weaponTypes[1]);
        assertEquals(0, ship.weaponTypes[0]);
        // A lost gun takes no pickup; the other side does.
        assertFalse(ship.onHit(at(ship, 8), 3));
        assertTrue(ship.onHit(at(ship, -8), 3));
        assertEquals(3, ship.weaponTypes[0]);

        ship.respawnGraceTicks = 10;
        // During grace, a centre hit still returns true but costs no life.
        assertTrue(ship.onHit(at(ship, 0), -1));
        assertEquals(6, ship.spawnLives);
        ship.respawnGraceTicks = 0;
        assertTrue(ship.onHit(at(ship, 0), -1));
        assertEquals(5, ship.spawnLives);
        assertTrue(ship.isDead);
    }

    @Test
    public void aBossEndOpensItsDialog() {
        StageScene stage = emulator.freePlay();
        stage.boss.setState(2);
        stage.boss.exploding = true;
        emulator.frames(35);
        assertEquals(18, stage.state);
        assertTrue(stage.showLine1);
        assertEquals(0, stage.boss.state);

        emulator = new Emulator();
        stage = emulator.freePlay();
        stage.boss.setState(1);
        stage.boss.exploding = true;
        emulator.frames(35);
        assertEquals(18, stage.state);
        assertTrue(stage.showLine3);
        assertTrue(stage.player.controlsLocked);
    }
}
