/*
 * Drives level select from a fresh start through Play.toLevelSelect and reads the game's fields by
 * name through Game. It checks that the level index wraps at both ends and that a locked level
 * shows its text and hides Play. It also checks that Play writes record alice before opening intro
 * menu 7.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level select (menu 6): arrows wrap over the 48 levels, locked levels, Play saves and opens the intro. */
public class LevelSelectTest {
    @Test
    public void arrowsWrapLockedLevelsHidePlayAndPlaySaves() throws Exception {
        Play.toLevelSelect();
        String[] strings = (String[]) Game.get("strings");
        assertEquals(0, Game.intOf("currentLevel"));
        assertTrue("level 1 shows its name and text", ((String) Game.get("messageText")).startsWith(strings[84]));
        // This is checked before any Play press, so the later {0, 0} in alice can only come from
        // pressing Play on level 1.
        assertNull("no progress saved yet", Play.progress());

        Game.press(Game.LEFT);
        assertEquals("left from the first level wraps to the last", 47, Game.intOf("currentLevel"));
        assertEquals("a locked level shows the locked text", strings[63], Game.get("messageText"));
        assertTrue("and no Play button", Game.waitFor(() -> Game.intOf("playButtonId") == -1, 8000));
        // With no Play button, the left soft key must leave menu 6 in place, and this is checked
        // right after the press.
        Game.press(Game.SOFT_LEFT);
        assertEquals("Play does nothing there", 6, Game.menu());

        Game.press(Game.RIGHT);
        assertEquals("right from the last level wraps to the first", 0, Game.intOf("currentLevel"));
        assertTrue("the Play button is back", Game.waitFor(() -> Game.intOf("playButtonId") != -1, 8000));
        Game.press(Game.SOFT_LEFT);
        assertTrue("Play opens the intro pages", Game.waitFor(() -> Game.menu() == 7, 8000));
        assertArrayEquals("progress saved in record alice", new int[] {0, 0}, Play.progress());
    }
}
