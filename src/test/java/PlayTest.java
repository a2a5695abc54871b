/*
 * Starts level 1 and holds direction keys on the game screen directly to see the player move. It
 * then waits for a kind 0 enemy and the pickup, and flies to the pickup with Play.fly until the
 * score rises. Last it checks for the +1000 popup and live particles, scanning whole game arrays
 * for any active entry rather than a fixed slot.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Playing level 1 (world 0, flight): direction keys fly, enemies of the world spawn and explode, the pickup scores. */
public class PlayTest {
    @Test
    public void flyTakeThePickupWhileEnemiesComeAndBlowUp() throws Exception {
        Play.toLevelSelect();
        Play.playSelected();
        assertEquals(0, Game.intOf("worldType"));
        GameState p = Play.player();

        // Keys go straight to keyPressed and keyReleased with a 300 ms hold, which must span
        // enough frames for the position to change.
        int x = p.x;
        GameScreen screen = (GameScreen) Game.get("instance");
        screen.keyPressed(Game.RIGHT);
        Thread.sleep(300);
        screen.keyReleased(Game.RIGHT);
        assertTrue("right flies right", p.x > x);
        // y grows downward, so holding down must raise p.y.
        int y = p.y;
        screen.keyPressed(Game.DOWN);
        Thread.sleep(300);
        screen.keyReleased(Game.DOWN);
        assertTrue("down flies down", p.y > y);

        assertTrue("a ship of the world's kind comes", Game.waitFor(() -> {
            for (Enemy e : (Enemy[]) Game.get("enemies")) {
                if (e.active && e.kind == 0) {
                    return true;
                }
            }
            return false;
        }, 5000));
        assertTrue("the pickup appears", Game.waitFor(() -> Play.bonus().visible, 5000));
        assertEquals("the first pickup of level 1 is the bonus", 21, Play.bonus().type);
        assertTrue("taking it scores", Play.fly(Play.PICKUP, () -> p.score > 0, 20000));
        boolean popup = false;
        // Only a live popup (timer above 0) worth 1000 counts, and any one of them sets the flag.
        for (Effect e : (Effect[]) Game.get("scorePopups")) {
            popup |= e.timer > 0 && e.value == 1000;
        }
        assertTrue("a +1000 popup rises", popup);
        assertTrue("ships blow up in particles", Game.waitFor(() -> {
            for (Particle q : (Particle[]) Game.get("particles")) {
                if (q.life > 0) {
                    return true;
                }
            }
            return false;
        }, 15000));
        // endCountdown stays 0 while no game end is under way, so this shows the player survived
        // the wait.
        assertEquals("still playing", 0, Game.intOf("endCountdown"));
    }
}
