/*
 * Plays a level through to a win: from level select the player flies to pickups until the end
 * countdown starts, then the test checks that enemies are inactive, that the result box follows
 * the countdown, and that the left soft key returns to level select on the next level with
 * progress saved. Each step relies on game state left by the one before.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Reaching the target wins: enemies go, 2 s, the result box; continue unlocks the next level and saves. */
public class WinTest {
    @Test
    public void targetReachedShowsTheResultAndContinueUnlocksTheNextLevel() throws Exception {
        Play.toLevelSelect();
        Play.playSelected();
        int target = Game.intOf("targetScore");
        assertTrue("taking pickups reaches the target",
                Play.fly(Play.PICKUP, () -> Game.intOf("endCountdown") > 0, 40000));
        assertTrue(Play.player().score >= target);
        for (Enemy e : (Enemy[]) Game.get("enemies")) {
            assertFalse("the enemies are cleared", e.active);
        }
        // A value of -1 means no result box is open yet.
        assertEquals("the countdown runs first", -1, Game.intOf("infoWindowId"));
        assertTrue("then the result box", Game.waitFor(() -> Game.intOf("infoWindowId") != -1, 4000));
        assertEquals(1, Game.intOf("endCountdown"));
        // Matches the score divided by 1000 with a trailing comma, so a score of 12345 must show
        // "12,".
        assertTrue(((String) Game.get("messageText")).contains(Play.player().score / 1000 + ","));

        Game.press(Game.SOFT_LEFT);
        assertTrue("continue returns to level select", Game.waitFor(() -> Game.menu() == 6 && !Game.is("inGame"), 8000));
        assertEquals("on the next level", 1, Game.intOf("currentLevel"));
        assertTrue("which can be played", Game.waitFor(() -> Game.intOf("playButtonId") != -1, 8000));
        assertArrayEquals("saved in record alice", new int[] {1, 1}, Play.progress());
    }
}
