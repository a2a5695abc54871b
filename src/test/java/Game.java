import java.lang.reflect.Field;

/** Drives the running game as a player does (keys through GameScreen) and reads its state. */
public class Game {
    /**
     * These are negative, like device game-key codes. keys.txt stores them plus 20, so -7 becomes
     * 13.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public static Object get(String name) {
        try {
            // Only static fields work: get(null) on an instance field throws NullPointerException,
            // which this catch does not cover.
            Field f = GameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets an int field: only to shorten play, as if earlier levels had been won. */
    public static void set(String name, int value) {
        try {
            Field f = GameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            f.setInt(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static int intOf(String name) {
        // This throws ClassCastException if the field is not an int.
        return ((Integer) get(name)).intValue();
    }

    public static boolean is(String name) {
        return ((Boolean) get(name)).booleanValue();
    }

    /** The menu on top of the menu stack, or -1 when none is open. */
    public static int menu() {
        int depth = intOf("menuDepth");
        // menuInitialized is checked first, so a stack not yet built is never indexed.
        return is("menuInitialized") && depth >= 0 ? ((int[]) get("menuStack"))[depth] : -1;
    }

    /**
     * Presses and releases a key as a player would, a moment after the screen that binds it has
     * appeared (its buttons and bindings come a little after the screen), each held until the
     * game thread has taken it from its queue.
     */
    public static void press(int keyCode) throws InterruptedException {
        // The pause gives a newly shown screen time to make its buttons and bindings.
        Thread.sleep(100);
        GameScreen screen = (GameScreen) get("instance");
        screen.keyPressed(keyCode);
        // keyEventCount 0 means the game thread has taken the event. The result is ignored, so a
        // stuck queue only costs two seconds.
        waitFor(() -> intOf("keyEventCount") == 0, 2000);
        Thread.sleep(120);
        screen.keyReleased(keyCode);
        waitFor(() -> intOf("keyEventCount") == 0, 2000);
        Thread.sleep(120);
    }

    /**
     * True once the game clock has passed the time every key binding was made: a binding answers a
     * key only after that (a box that has just opened, or a timer reset, can leave it ahead).
     */
    public static boolean keysLive() {
        KeyBinding[] bindings = (KeyBinding[]) get("bindings");
        int now = intOf("currentTime");
        for (int i = 0; i < intOf("bindingCount"); i++) {
            // A binding made at the current tick is not live yet, hence >=.
            if (bindings[i].time >= now) {
                return false;
            }
        }
        return true;
    }

    public interface Condition {
        boolean holds();
    }

    /** Waits up to ms for the condition; returns whether it held. */
    public static boolean waitFor(Condition c, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (c.holds()) {
                return true;
            }
            Thread.sleep(20);
        }
        // One last check lets a condition that turned true during the final sleep still pass.
        return c.holds();
    }
}
