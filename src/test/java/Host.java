import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.CommonInterface;
import org.microemu.app.Headless;

/** Starts GameMidlet once per JVM in MicroEmulator's headless host, as its command line does. */
public class Host {
    /**
     * Headless.main adds "--rms memory" (record stores live in memory) and starts the MIDlet.
     * "--appclassloader system" loads the game with the test's class loader, so tests see the
     * same GameScreen statics; the 240x320 resizable device gives the game its screen size.
     */
    public static synchronized GameMidlet start() throws InterruptedException {
        // Headless.main runs once per JVM; later calls reuse the running MIDlet, so tests share
        // one game and its statics.
        if (!(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet)) {
            Headless.main(new String[] {"--appclassloader", "system",
                    "--resizableDevice", "240", "320", "GameMidlet"});
        }
        return waitForGame();
    }

    /** Starts GameMidlet with the application properties of the given JAD file ("--propertiesjad"). */
    public static synchronized GameMidlet start(String jadPath) throws InterruptedException {
        // This always launches, even if a GameMidlet is already running.
        Headless.main(new String[] {"--appclassloader", "system",
                "--resizableDevice", "240", "320", "GameMidlet", "--propertiesjad", jadPath});
        return waitForGame();
    }

    /** Starts GameMidlet again after it has ended, as the emulator's launcher "Start" command does. */
    public static synchronized GameMidlet restart() throws InterruptedException {
        ((CommonInterface) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return waitForGame();
    }

    private static GameMidlet waitForGame() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            // startApp starts the thread later through callSerially, so the MIDlet alone is not
            // enough: wait for a live thread.
            if (midlet instanceof GameMidlet && GameScreen.gameThread != null && GameScreen.gameThread.isAlive()) {
                return (GameMidlet) midlet;
            }
            Thread.sleep(20);
        }
        throw new IllegalStateException("GameMidlet did not start in MicroEmulator");
    }
}
