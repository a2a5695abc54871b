import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Losing by health or by the clock: explosion, 2 s, the game-over box; retry restarts, back leaves. */
public class LoseTest {
    @Test
    public void healthOrClockRunOutThenRetryOrBack() throws Exception {
        Play.toLevelSelect();
        Play.playSelected();
        GameState p = Play.player();
        // one half heart left to shorten play, and a score that pickups taken on the way cannot
        // bring to the target; a blast takes the last half heart
        p.health = 1;
        p.score = -1000000;
        // the ships of world 0 come in at the sides: wait at the left wall in the path of the next one
        Play.Target leftShip = () -> {
            for (Enemy e : (Enemy[]) Game.get("enemies")) {
                // 256 << 11 is 256 whole units with 11 fraction bits; only ships on the left half
                // count.
                if (e.active && e.x < (256 << 11)) {
                    return new int[] {0, e.y};
                }
            }
            // With no ship on the left, the target is 55 units above the player (55 << 11 =
            // 112640), so fly sees dy = 0 and only presses left.
            return new int[] {0, p.y - (55 << 11)};
        };
        assertTrue("a blast kills the player", Play.fly(leftShip, () -> Game.intOf("endCountdown") < 0, 40000));
        assertEquals(0, p.health);
        // endCountdown below zero means the loss was seen; the box waits out the countdown, hence
        // the 4 s wait.
        assertEquals("the countdown runs first", -1, Game.intOf("cancelButtonId"));
        assertTrue("then the game-over box", Game.waitFor(() -> Game.intOf("cancelButtonId") != -1, 4000));
        assertEquals(-1, Game.intOf("endCountdown"));

        Game.press(Game.SOFT_LEFT);
        // endCountdown back at 0 means play runs again, with health full at 8.
        assertTrue("retry restarts the level", Game.waitFor(() -> Game.intOf("endCountdown") == 0, 8000));
        assertEquals(8, p.health);
        assertEquals(-1, Game.intOf("infoWindowId"));

        // a few seconds left on the clock, to shorten play
        Game.set("levelTimer", 1000);
        assertTrue("the clock runs out", Game.waitFor(() -> Game.intOf("endCountdown") < 0, 8000));
        assertEquals(0, p.health);
        assertTrue("the game-over box", Game.waitFor(() -> Game.intOf("cancelButtonId") != -1, 4000));
        Game.press(Game.SOFT_RIGHT);
        assertTrue("back returns to level select", Game.waitFor(() -> Game.menu() == 6 && !Game.is("inGame"), 8000));
    }
}
