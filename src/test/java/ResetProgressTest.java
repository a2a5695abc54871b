/*
 * Saves progress by leaving level select after setting bestLevel, then resets it from Options. It
 * checks record alice through Play.progress and through the level select that follows.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Options item 16, confirmed, clears the level and best level in record "alice". */
public class ResetProgressTest {
    @Test
    public void resetClearsTheSavedProgress() throws Exception {
        Play.toLevelSelect();
        // progress as if three levels had been won
        Game.set("bestLevel", 3);
        // Two rights move from level 1 to index 2, which bestLevel 3 unlocks, and the back key
        // then saves {2, 3}.
        Game.press(Game.RIGHT);
        Game.press(Game.RIGHT);
        Game.press(Game.SOFT_RIGHT);
        assertTrue("back saves and returns to the main menu", Game.waitFor(() -> Game.menu() == 0, 8000));
        assertArrayEquals(new int[] {2, 3}, Play.progress());

        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertTrue("options", Game.waitFor(() -> Game.menu() == 1, 8000));
        // Three downs from the first options row pass sound, vibration and volume to reach item
        // 16, the fourth row.
        for (int i = 0; i < 3; i++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
        assertTrue("reset asks first", Game.is("dialogOpen"));
        Game.press(Game.SOFT_LEFT);
        assertArrayEquals("progress cleared", new int[] {0, 0}, Play.progress());

        Game.press(Game.SOFT_RIGHT);
        assertTrue(Game.waitFor(() -> Game.menu() == 0, 8000));
        Game.press(Game.FIRE);
        assertTrue(Game.waitFor(() -> Game.menu() == 6, 8000));
        assertEquals("level select starts at level 1 again", 0, Game.intOf("currentLevel"));
        // With bestLevel cleared, the second level is locked, so the Play button must go away.
        Game.press(Game.RIGHT);
        assertTrue("and level 2 is locked", Game.waitFor(() -> Game.intOf("playButtonId") == -1, 8000));
    }
}
