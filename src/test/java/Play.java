import java.lang.reflect.Method;

/** Player routes shared by the play tests: from the start to level select and into a level. */
public class Play {
    /** Launch, answer the sound question with no, leave the title: main menu 0. */
    public static void toMainMenu() throws Exception {
        Host.start();
        // The right soft key answers no to the sound question.
        leaveStart(Game.SOFT_RIGHT);
    }

    /** In a started game: answers the sound question (left soft key yes, right soft key no) and leaves the title for main menu 0. */
    public static void leaveStart(int answer) throws Exception {
        // 15 s leaves time for loading the data before the question.
        if (!Game.waitFor(() -> Game.is("dialogOpen") && Game.keysLive(), 15000)) {
            throw new AssertionError("no sound question");
        }
        Game.press(answer);
        // The result is ignored; the main menu check below catches a title that never came.
        Game.waitFor(() -> Game.is("splashShown") && !Game.is("dialogOpen"), 15000);
        // fire leaves the title; the title also ends by itself after its pages
        Game.press(Game.FIRE);
        if (!Game.waitFor(() -> Game.menu() == 0, 8000)) {
            throw new AssertionError("no main menu");
        }
    }

    /** Main menu, then Play (the first row): level select, menu 6. */
    public static void toLevelSelect() throws Exception {
        toMainMenu();
        // Play is the focused first row, so fire opens it.
        Game.press(Game.FIRE);
        if (!Game.waitFor(() -> Game.menu() == 6, 8000)) {
            throw new AssertionError("no level select");
        }
    }

    /** On level select: Play, then skip the intro pages until the level runs. */
    public static void playSelected() throws Exception {
        Game.press(Game.SOFT_LEFT);
        if (!Game.waitFor(() -> Game.menu() == 7 && Game.keysLive(), 8000)) {
            throw new AssertionError("no intro pages");
        }
        skipPages();
    }

    /** Skips the intro pages with the right soft key, each once it is shown, until the level runs. */
    public static void skipPages() throws Exception {
        // At most 20 presses, so pages that never end fail below instead of looping.
        for (int i = 0; i < 20 && !Game.is("menuClosing") && !Game.is("inGame"); i++) {
            // Each press waits for the page number to change with keys live; pressing earlier
            // could be lost or skip a page.
            int page = Game.intOf("introPage");
            Game.press(Game.SOFT_RIGHT);
            Game.waitFor(() -> Game.is("menuClosing") || Game.is("inGame")
                    || Game.intOf("introPage") != page && Game.keysLive(), 8000);
        }
        if (!Game.waitFor(Play::levelRuns, 8000)) {
            throw new AssertionError("the level did not start");
        }
    }

    /** The game runs a level: run() sets transitioning before inGame and clears it once the level is built. */
    public static boolean levelRuns() {
        return Game.is("inGame") && !Game.is("transitioning");
    }

    public static GameState player() {
        return (GameState) Game.get("player");
    }

    public static Bonus bonus() {
        return (Bonus) Game.get("bonus");
    }

    /**
     * Calls the canvas key handlers directly, so a key stays held across frames until released.
     */
    private static void hold(int key, boolean down) {
        GameScreen screen = (GameScreen) Game.get("instance");
        if (down) {
            screen.keyPressed(key);
        } else {
            screen.keyReleased(key);
        }
    }

    /** A point in world units (11 fraction bits) to head for, or null to wait. */
    public interface Target {
        int[] at();
    }

    /** The pickup while it is shown. */
    public static final Target PICKUP = () -> bonus().visible ? new int[] {bonus().x, bonus().y} : null;

    /** Flies (worlds 0 and 7) toward the target with the direction keys until cond holds. */
    public static boolean fly(Target target, Game.Condition cond, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        int held = 0;
        while (!cond.holds() && System.currentTimeMillis() < end) {
            GameState p = player();
            int[] t = target.at();
            // 0 means no key; a null target releases any held key.
            int key = 0;
            if (t != null) {
                // the player's hit box centre sits 55 units above its position
                int dx = t[0] - p.x;
                // 112640 is 55 << 11, the hit box offset in world units.
                int dy = t[1] - (p.y - 112640);
                // Moves along the larger gap first; a tie goes vertical.
                if (Math.abs(dx) > Math.abs(dy)) {
                    key = dx > 0 ? Game.RIGHT : Game.LEFT;
                } else {
                    key = dy > 0 ? Game.DOWN : Game.UP;
                }
            }
            // Key events are sent only on a change, so a held key is not pressed again on each
            // pass.
            if (key != held) {
                if (held != 0) {
                    hold(held, false);
                }
                if (key != 0) {
                    hold(key, true);
                }
                held = key;
            }
            // Polls about every 30 ms.
            Thread.sleep(30);
        }
        // Releases the last key so later steps start with no key held.
        if (held != 0) {
            hold(held, false);
        }
        // The condition itself, false when the time ran out first.
        return cond.holds();
    }

    /** The game's own record "alice" (level, best level) as the game reads it back, or null. */
    public static int[] progress() throws Exception {
        // Reads through the game's own private loadRecord so the test decodes what the game reads
        // back.
        Method m = GameScreen.class.getDeclaredMethod("loadRecord", String.class);
        m.setAccessible(true);
        byte[] b = (byte[]) m.invoke(null, "alice");
        // null while the record has not been written.
        if (b == null) {
            return null;
        }
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(b));
        // Two big-endian ints as DataInputStream reads them: level, then best level.
        return new int[] {in.readInt(), in.readInt()};
    }
}
