import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
    private GameScreen screen;

    protected void startApp() {
        if (screen == null) {
            screen = new GameScreen(this);
            Display.getDisplay(this).setCurrent(screen);
            GameScreen.gameThread.start();
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        GameScreen.stopGame();
        notifyDestroyed();
    }
}
