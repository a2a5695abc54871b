/*
 * Plays level 1 and checks each way into and out of pause menu 2. The right soft key and another
 * Displayable made current both pause, and fire resumes. Restart and quit each ask for
 * confirmation first, the pause options omit reset, and their back key resumes the level. pause()
 * is the shared step, and it waits until keys respond so the following presses are not lost.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** The menu button or hiding the program opens pause menu 2: resume, options, restart, quit. */
public class PauseTest {
    private static void pause() throws Exception {
        Game.press(Game.SOFT_RIGHT);
        assertTrue("the menu button pauses", Game.waitFor(() -> Game.menu() == 2 && !Game.is("inGame") && Game.keysLive(), 8000));
    }

    @Test
    public void resumeOptionsRestartAndQuit() throws Exception {
        Play.toLevelSelect();
        GameMidlet midlet = Host.start();
        Play.playSelected();
        pause();
        Game.press(Game.FIRE);
        assertTrue("resume", Game.waitFor(Play::levelRuns, 8000));

        // another screen in front: the host calls hideNotify, then showNotify when the game is back
        Display display = Display.getDisplay(midlet);
        display.setCurrent(new Form("other"));
        assertTrue("hiding the program pauses", Game.waitFor(() -> Game.menu() == 2 && !Game.is("inGame"), 8000));
        // The game comes back on menu 2 instead of resuming by itself, and paused must clear
        // before keys act.
        display.setCurrent((GameScreen) Game.get("instance"));
        assertTrue(Game.waitFor(() -> !Game.is("paused") && Game.menu() == 2 && Game.keysLive(), 8000));
        GameState p = Play.player();
        // A nonzero score lets the restart check tell a rebuilt level, where score returns to 0,
        // from a resumed one.
        p.score = 700;
        // Two downs from resume reach restart, the third row.
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertTrue("restart asks first", Game.waitFor(() -> Game.is("dialogOpen") && Game.keysLive(), 8000));
        Game.press(Game.SOFT_LEFT);
        assertTrue("restart runs the level again", Game.waitFor(() -> Play.levelRuns() && p.score == 0, 8000));

        pause();
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertTrue("options", Game.waitFor(() -> Game.menu() == 1, 8000));
        // Only three rows here, so one down from sound reaches the vibration box.
        assertEquals("sound, vibration, volume (no reset during a level)", 3, Game.intOf("itemCount"));
        byte vibration = ((byte[]) Game.get("options"))[1];
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        // Comparing with 1 - vibration holds whichever state the box started in.
        assertEquals("the vibration box toggles", 1 - vibration, ((byte[]) Game.get("options"))[1]);
        Game.press(Game.SOFT_RIGHT);
        assertTrue(Game.waitFor(() -> Game.menu() == 2, 8000));
        Game.press(Game.SOFT_RIGHT);
        assertTrue("back resumes", Game.waitFor(Play::levelRuns, 8000));

        pause();
        // Three downs reach quit, the fourth row.
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertTrue("quit asks first", Game.waitFor(() -> Game.is("dialogOpen") && Game.keysLive(), 8000));
        Game.press(Game.SOFT_LEFT);
        assertTrue("quit returns to level select", Game.waitFor(() -> Game.menu() == 6, 8000));
        assertFalse(Game.is("inGame"));
    }
}
