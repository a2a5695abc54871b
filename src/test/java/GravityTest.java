import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** In a gravity world (level 2, world 1): the player walks on the floor and jumps with up. */
public class GravityTest {
    /**
     * y is fixed point with 11 fraction bits: this is floor row 668.
     */
    private static final int FLOOR = 668 << 11;

    @Test
    public void walkAndJump() throws Exception {
        Play.toLevelSelect();
        // progress as if level 1 had been won
        Game.set("bestLevel", 1);
        Game.press(Game.RIGHT);
        Play.playSelected();
        assertEquals(1, Game.intOf("worldType"));
        GameState p = Play.player();
        assertTrue("the player falls to the floor", Game.waitFor(() -> p.y == FLOOR, 8000));

        GameScreen screen = (GameScreen) Game.get("instance");
        int x = p.x;
        screen.keyPressed(Game.RIGHT);
        // Right is held about 300 ms; y must not change while walking.
        Thread.sleep(300);
        screen.keyReleased(Game.RIGHT);
        assertTrue("right walks right", p.x > x);
        assertEquals("on the floor", FLOOR, p.y);

        screen.keyPressed(Game.UP);
        // Smaller y is higher; the jump must rise more than 40 units above the floor within a
        // second.
        assertTrue("up jumps", Game.waitFor(() -> p.y < FLOOR - (40 << 11), 1000));
        screen.keyReleased(Game.UP);
        // jumpCount back at 0 marks the landing.
        assertTrue("and the player lands again", Game.waitFor(() -> p.y == FLOOR && p.jumpCount == 0, 8000));
    }
}
