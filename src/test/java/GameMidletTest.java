/*
 * Starts the game in the emulator host and checks that the game thread exists, is alive, and
 * within five seconds shows GameScreen.run on its stack.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameMidletTest {
    @Test
    public void startAppRunsTheGameThread() throws Exception {
        assertNotNull(Host.start());
        Thread thread = GameScreen.gameThread;
        assertNotNull(thread);
        assertTrue("game thread alive", thread.isAlive());
        assertTrue("game thread runs GameScreen.run()", Game.waitFor(() -> {
            for (StackTraceElement e : thread.getStackTrace()) {
                if (e.getClassName().equals("GameScreen") && e.getMethodName().equals("run")) {
                    return true;
                }
            }
            return false;
        }, 5000));
    }
}
