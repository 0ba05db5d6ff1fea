import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * MicroEmulator's device, set up in the test JVM the way its headless launcher does it (a 240x320
 * device, record stores in memory), and a GameScreen driven frame by frame as the MIDlet runs it.
 */
final class Emulator {
    private static boolean ready;

    final GameScreen screen;
    final Image frame;
    final Graphics graphics;

    static synchronized void setUp() {
        if (ready) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public java.io.InputStream getResourceAsStream(String name) {
                return Emulator.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        List params = new ArrayList();
        params.add("--rms");
        params.add("memory");
        params.add("--resizableDevice");
        params.add("240");
        params.add("320");
        new Common(context).initParams(params, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        // The MIDlet is made current as the launcher does, so images load from its class path;
        // its frame loop is not started: the tests paint frame by frame.
        Gamelet.instance = new Gamelet();
        MIDletBridge.setCurrentMIDlet(Gamelet.instance);
        ready = true;
    }

    static void clearStores() {
        setUp();
        String[] names = { ScoreStore.STORE_NAME, SaveData.STORE_NAME };
        for (int i = 0; i < names.length; i++) {
            try {
                RecordStore.deleteRecordStore(names[i]);
            } catch (Exception absent) {
            }
        }
    }

    Emulator() {
        setUp();
        frame = Image.createImage(240, 320);
        graphics = frame.getGraphics();
        screen = new GameScreen();
        Gamelet.instance.screen = screen;
    }

    GameScreen2 game() {
        return screen.game;
    }

    void frames(int count) {
        for (int i = 0; i < count; i++) {
            screen.paint(graphics);
        }
    }

    /** A key pressed for one frame, then released. */
    void press(int key) {
        screen.keyPressed(key);
        frames(1);
        screen.keyReleased(key);
        frames(1);
    }

    /** Paints until the screen shown is the one wanted; fails after limit frames. */
    void until(int wanted, int limit) {
        for (int i = 0; i < limit && game().screen != wanted; i++) {
            frames(1);
        }
        org.junit.Assert.assertEquals(wanted, game().screen);
    }

    /**
     * Boots, turns sound off, and enters the stage at part 1, 2 or 3 the way the story scroll
     * does; returns once the part plays (StageScene state 17).
     */
    StageScene play(int part) {
        boot();
        press(-7);
        until(0, 100);
        StageScene stage = game().stage;
        stage.enterStage(0);
        stage.sceneState = part;
        until(16, 5);
        for (int i = 0; i < 100 && stage.state != 17; i++) {
            frames(1);
        }
        org.junit.Assert.assertEquals(17, stage.state);
        return stage;
    }

    /** Turns part 3's last dialog page, which starts the ending. */
    void endGame(StageScene stage) {
        stage.dialogIndex = 23;
        stage.setNextState(18);
        frames(2);
        press(-5);
        frames(30);
        org.junit.Assert.assertTrue(stage.endingTriggered);
    }

    /** Part 1 with its opening script skipped and the stage emptied: the ship alone, free. */
    StageScene freePlay() {
        StageScene stage = play(1);
        stage.introTimer = 100;
        stage.boss.setState(0);
        Entity[][] pools = { stage.enemies, stage.enemyBullets };
        for (int p = 0; p < pools.length; p++) {
            for (int i = 0; i < pools[p].length; i++) {
                if (pools[p][i] != null) {
                    pools[p][i].active = false;
                }
            }
        }
        stage.player.controlsLocked = false;
        stage.player.respawnGraceTicks = 0;
        frames(1);
        return stage;
    }

    static int countActive(Entity[] pool, int type) {
        int count = 0;
        for (int i = 0; i < pool.length; i++) {
            if (pool[i] != null && pool[i].active && (type < 0 || pool[i].type == type)) {
                count++;
            }
        }
        return count;
    }

    static Entity firstActive(Entity[] pool, int type) {
        for (int i = 0; i < pool.length; i++) {
            if (pool[i] != null && pool[i].active && pool[i].type == type) {
                return pool[i];
            }
        }
        return null;
    }

    /** Boots to the sound prompt (screen 7). */
    Emulator boot() {
        until(7, 100);
        return this;
    }
}
