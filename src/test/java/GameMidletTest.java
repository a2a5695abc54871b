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
        boolean inRun = false;
        for (StackTraceElement e : thread.getStackTrace()) {
            inRun |= e.getClassName().equals("GameScreen") && e.getMethodName().equals("run");
        }
        assertTrue("game thread runs GameScreen.run()", inRun);
    }
}
