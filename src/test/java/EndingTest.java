import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/**
 * At level 48, winning the last level plays the ending pages, then the final box; a call that
 * hides the game on a page leaves the ending to go on.
 */
public class EndingTest {
    @Test
    public void winningTheLastLevelPlaysTheEnding() throws Exception {
        Play.toLevelSelect();
        // progress as if every level before the last had been won
        Game.set("bestLevel", 47);
        Game.press(Game.LEFT);
        Play.playSelected();
        assertEquals(47, Game.intOf("currentLevel"));
        // the score is set to shorten play: the game itself sees the target reached
        Play.player().score = Game.intOf("targetScore");
        assertTrue(Game.waitFor(() -> Game.intOf("endCountdown") == 1, 4000));

        String[] strings = (String[]) Game.get("strings");
        // Strings 74..78 are the ending pages; each must appear in turn before the next press.
        for (int page = 74; page <= 78; page++) {
            final int s = page;
            assertTrue("ending page " + page, Game.waitFor(() -> strings[s].equals(Game.get("messageText")), 8000));
            // On the first two pages, hiding the canvas behind a Form must pause the game. Showing
            // it again must resume on the same page.
            if (page <= 75) {
                Display display = Display.getDisplay((GameMidlet) Game.get("midlet"));
                display.setCurrent(new Form("call"));
                assertTrue(Game.waitFor(() -> Game.is("paused"), 8000));
                display.setCurrent((GameScreen) Game.get("instance"));
                // Bindings made on resume can be ahead of the clock, so the test waits until keys
                // answer.
                assertTrue(Game.waitFor(() -> !Game.is("paused") && Game.keysLive(), 8000));
            }
            Game.press(Game.SOFT_LEFT);
        }
        assertTrue("the final box", Game.waitFor(() -> Game.intOf("infoWindowId") != -1, 8000));
        assertEquals(47, Game.intOf("currentLevel"));
        Game.press(Game.SOFT_LEFT);
        assertTrue("then the main menu", Game.waitFor(() -> Game.menu() == 0 && !Game.is("inGame"), 8000));
        assertArrayEquals("every level cleared, saved", new int[] {47, 48}, Play.progress());
    }
}
