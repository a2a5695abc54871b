/*
 * Starts the game, answers yes to the start-up question and follows it through the splash to the
 * main menu. Along the way it checks the options bytes and the sound playing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start-up question "Enable sound?"; yes turns sound on at the saved volume and starts the menu music. */
public class SoundPromptTest {
    @Test
    public void yesTurnsSoundOnAndTheMainMenuFollows() throws Exception {
        Host.start();
        assertTrue("the question is asked", Game.waitFor(() -> Game.is("dialogOpen") && Game.keysLive(), 15000));
        assertEquals("Enable sound?", Game.get("pendingText"));
        // Kept as one array reference, so later reads see the values set when yes is pressed.
        byte[] options = (byte[]) Game.get("options");
        assertEquals("sound starts off", 0, options[0]);

        Game.press(Game.SOFT_LEFT);
        assertTrue("answered", Game.waitFor(() -> !Game.is("dialogOpen"), 8000));
        assertEquals("sound on", 1, options[0]);
        assertEquals("no saved volume: 64", 64, options[2]);
        assertTrue("menu music (sound 38) started",
                Game.waitFor(() -> Game.intOf("playingSound") == 38, 8000));

        // Fire is only sent once the splash shows, so it leaves the title rather than landing
        // earlier.
        assertTrue(Game.waitFor(() -> Game.is("splashShown"), 15000));
        Game.press(Game.FIRE);
        assertTrue("main menu", Game.waitFor(() -> Game.menu() == 0, 8000));
        assertEquals("sound still on", 1, options[0]);
    }
}
