/*
 * On the first startApp, creates the GameScreen, shows it and starts GameScreen's static game
 * thread through callSerially; later startApp calls do nothing. destroyApp stops the game before
 * signalling the end.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
    private GameScreen screen;

    protected void startApp() {
        if (screen == null) {
            screen = new GameScreen(this);
            Display display = Display.getDisplay(this);
            display.setCurrent(screen);
            // The thread starts once the screen has been shown, after its showNotify.
            display.callSerially(new Runnable() {
                public void run() {
                    GameScreen.gameThread.start();
                }
            });
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        GameScreen.stopGame();
        notifyDestroyed();
    }
}
