/*
 * Drives the menus of GameScreen2 key by key and frame by frame through Emulator. Each test starts
 * from cleared record stores at the sound prompt (screen 7). The helpers toMenu, settle and open
 * walk to the main menu (screen 1) and fire one of its items. The assertions read the screen
 * number, the menu's selection and item position, SessionHolder.volume, the help pages and the
 * high-score table.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {
    private Emulator emulator;
    private GameScreen2 game;

    @Before
    public void boot() {
        // Stores are cleared before the emulator is built, so each test starts with no scores and
        // no saved progress.
        Emulator.clearStores();
        emulator = new Emulator().boot();
        game = emulator.game();
    }

    /** Sound off at the prompt, any key on the title: the main menu, settled. */
    private void toMenu() {
        emulator.press(-7);
        emulator.until(0, 100);
        emulator.press(-1);
        emulator.until(1, 5);
        settle();
    }

    private void settle() {
        // Waits, at most 100 frames, for the sliding item to rest at (120, 250); if the menu's
        // rest position changes, both numbers and the asserts below must change with it.
        for (int i = 0; i < 100 && (game.menuItemX != 120 || game.menuItemY != 250); i++) {
            emulator.frames(1);
        }
        assertEquals(120, game.menuItemX);
        assertEquals(250, game.menuItemY);
    }

    /** Moves right to the item and fires on it. */
    private void open(int item) {
        // Each -4 press moves one item right and is followed by settle, so item n is reached from
        // item 0 in n steps.
        for (int i = 0; i < item; i++) {
            emulator.press(-4);
            settle();
        }
        assertEquals(item, game.selectedIndex);
        emulator.press(-5);
    }

    @Test
    public void soundPromptSetsSoundAndSlidesToTitle() {
        // Volume is set to 0 first, so the assert shows that -6 set 0xff rather than finding it
        // left over; volume is static and shared, so the second Emulator sees -7 bring it back to
        // 0.
        SessionHolder.volume = 0;
        emulator.press(-6);
        assertEquals(0xff, SessionHolder.volume);
        emulator.until(0, 100);

        Emulator other = new Emulator().boot();
        other.press(-7);
        assertEquals(0, SessionHolder.volume);
        other.until(0, 100);
    }

    @Test
    public void titlePlaysTheDemoPartsInTurnAndAnyKeyOpensMenu() {
        emulator.press(-7);
        emulator.until(0, 100);
        StageScene demo = game.stage;
        // The loop stops after 1500 frames, or once the demo has played part 6 and is back at part
        // 4; seen marks each part that reached play (state 17).
        int[] seen = new int[3];
        // Parts 4, 5 and 6 in turn, then back to 4.
        for (int i = 0; i < 1500 && (seen[2] == 0 || demo.sceneState != 4); i++) {
            emulator.frames(1);
            if (demo.sceneState >= 4 && demo.state == 17) {
                seen[demo.sceneState - 4] = 1;
            }
        }
        assertEquals(4, demo.sceneState);
        assertArrayEquals(new int[] { 1, 1, 1 }, seen);
        emulator.press('#');
        emulator.until(1, 5);
    }

    @Test
    public void menuMovesThroughItemsBothWays() {
        toMenu();
        // One -4 gives item 1, and two -3 presses then pass item 0 and wrap to item 4, so the
        // selection wraps both ways.
        emulator.press(-4);
        settle();
        assertEquals(1, game.selectedIndex);
        emulator.press(-3);
        settle();
        emulator.press(-3);
        settle();
        assertEquals(4, game.selectedIndex);
    }

    @Test
    public void helpTurnsSixPagesAndReturns() {
        toMenu();
        open(1);
        emulator.until(4, 5);
        assertEquals(6, emulator.screen.pageTotal);
        // Six presses from the first page end on page 5, not past it.
        for (int i = 0; i < 6; i++) {
            emulator.press(-4);
        }
        assertEquals(5, emulator.screen.page);
        emulator.press(-3);
        assertEquals(4, emulator.screen.page);
        emulator.press(-7);
        emulator.until(1, 5);
    }

    @Test
    public void highScoresShowTheSavedTableAndReturn() {
        // Saved the way drawScoreBoard writes the table.
        int[] table = { 900, 700, 500, 300, 100 };
        // Five ints appended to record 0 and written by close form the table that screen 24 reads
        // into highScores in the same order.
        for (int i = 0; i < table.length; i++) {
            game.recordStore.writeInt(table[i], 0);
        }
        game.recordStore.close();
        toMenu();
        open(2);
        emulator.until(24, 5);
        assertArrayEquals(table, game.highScores);
        emulator.press(-7);
        emulator.until(1, 5);
    }

    @Test
    public void soundItemSwitchesSound() {
        toMenu();
        open(3);
        // toMenu's -7 turned sound off, so firing the item turns it on and a second -5 turns it
        // off again.
        assertEquals(0xff, SessionHolder.volume);
        emulator.press(-5);
        assertEquals(0, SessionHolder.volume);
    }

    @Test(timeout = 10000)
    public void exitEndsTheFrameLoop() {
        toMenu();
        open(4);
        // The 10-second timeout fails the test if run keeps looping after Exit.
        emulator.screen.run();
    }

    @Test
    public void startWithNothingSavedPlaysAnimationStoryThenStage() {
        toMenu();
        open(0);
        assertTrue(SpriteSet.activeCount > 0);
        emulator.until(8, 200);
        emulator.frames(5);
        emulator.press(-7);
        emulator.until(16, 5);
        StageScene stage = game.stage;
        for (int i = 0; i < 100 && stage.state != 17; i++) {
            emulator.frames(1);
        }
        assertEquals(17, stage.state);
        assertEquals(1, stage.sceneState);
        assertEquals(1, stage.level);
        // Part 1 plays: its opening dialog comes 60 frames in.
        emulator.frames(65);
        assertEquals(18, stage.state);
    }

    @Test
    public void anEndedGameOpensTheStageChoiceWhichStartsTheChosenLevelOrSlidesBack() {
        // Two -7 presses leave the ending, then the score board; after an ended game, Start opens
        // the stage choice (screen 23).
        StageScene stage = emulator.play(3);
        emulator.endGame(stage);
        emulator.press(-7);
        emulator.frames(1);
        emulator.press(-7);
        emulator.until(1, 5);
        settle();
        open(0);
        emulator.until(23, 100);
        emulator.frames(60);
        emulator.press(-4);
        emulator.frames(60);
        emulator.press(-5);
        emulator.until(8, 5);
        emulator.press(-7);
        emulator.until(16, 5);
        assertEquals(3, game.stage.level);

        // A new Emulator keeps the record stores, so the stage choice opens again; -7 there slides
        // back to the menu.
        Emulator other = new Emulator().boot();
        game = other.game();
        emulator = other;
        toMenu();
        open(0);
        emulator.until(23, 100);
        emulator.frames(60);
        emulator.press(-7);
        emulator.until(1, 100);
    }
}
