import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game screen, shows it and runs its frame loop.
 */
public final class Gamelet extends MIDlet {
    static Gamelet instance;
    GameScreen screen;

    protected final void startApp() {
        if (screen == null) {
            instance = this;
            screen = new GameScreen();
            Display.getDisplay(this).setCurrent(screen);
            new Thread(screen).start();
        } else {
            Display.getDisplay(this).setCurrent(screen);
        }
    }

    /** While a stage is being played, the pause screen is queued. */
    public final void pauseApp() {
        if (screen != null && screen.game.screen == 16) {
            screen.game.setNextScreen(6);
        }
    }

    protected final void destroyApp(boolean unconditional) {
        screen.requestStop();
    }
}
