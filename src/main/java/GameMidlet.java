import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
    private GameScreen screen;

    protected void startApp() {
        if (screen == null) {
            screen = new GameScreen(this);
            // The thread starts first, so the tables it loads are there for showNotify.
            GameScreen.gameThread.start();
            Display.getDisplay(this).setCurrent(screen);
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        GameScreen.stopGame();
        notifyDestroyed();
    }
}
