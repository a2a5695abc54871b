/*
 * Launches the game and waits for loading, then checks the sizes of the loaded data arrays and
 * that string 28 and the level table exist. It then answers no and waits for the splash and title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Launch, loading, the start-up sound question, then the splash pages with the title label. */
public class StartTest {
    @Test
    public void loadsTheDataAndReachesTheTitle() throws Exception {
        Host.start();
        assertTrue("loading finished", Game.waitFor(() -> Game.is("loaded"), 15000));
        assertEquals(934, ((byte[]) Game.get("staticData")).length);
        assertEquals(1365, ((short[]) Game.get("dataTable")).length);
        assertNotNull("strings loaded", ((String[]) Game.get("strings"))[28]);
        assertNotNull("level rows loaded", Game.get("levelTable"));
        assertTrue("the sound question is asked", Game.waitFor(() -> Game.is("dialogOpen") && Game.keysLive(), 5000));
        // The right soft key answers no, so this path continues with sound off.
        Game.press(Game.SOFT_RIGHT);
        assertTrue("the splash pages and the title label follow",
                Game.waitFor(() -> Game.is("splashShown") && !Game.is("dialogOpen"), 15000));
        assertTrue(Game.is("onSplash"));
    }
}
