/*
 * Opens level 1's intro pages from level select and checks their text against its levelTable row:
 * page strings run from row[4], with row[5] one past the last. It then tests next and skip, and
 * checks that the level takes its world, difficulty, target and timer from the row.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The intro pages (menu 7): next and skip; after the last page the level starts from its b0 row. */
public class IntroPagesTest {
    @Test
    public void nextAndSkipThenTheLevelStarts() throws Exception {
        Play.toLevelSelect();
        Game.press(Game.SOFT_LEFT);
        assertTrue(Game.waitFor(() -> Game.menu() == 7 && Game.keysLive(), 8000));
        String[] strings = (String[]) Game.get("strings");
        int[] row = (int[]) Game.get("levelTable");
        assertEquals("the first page of level 1", 0, Game.intOf("introPage"));
        assertEquals(strings[row[4]], Game.get("messageText"));

        Game.press(Game.SOFT_LEFT);
        assertEquals("next shows the second page", 1, Game.intOf("introPage"));
        assertEquals(strings[row[4] + 1], Game.get("messageText"));

        Game.press(Game.SOFT_RIGHT);
        // row[5] is exclusive, so pages 180..184 give row[4] = 180, row[5] = 185 and a last index
        // of 4.
        int last = row[5] - row[4] - 1;
        assertEquals("skip jumps to the pickup page, the last one", last, Game.intOf("introPage"));
        assertEquals(strings[row[4] + last], Game.get("messageText"));
        assertFalse(Game.is("inGame"));

        Game.press(Game.SOFT_LEFT);
        assertTrue("after the last page the level runs",
                Game.waitFor(Play::levelRuns, 8000));
        assertEquals("world from the row", row[0], Game.intOf("worldType"));
        assertEquals("difficulty from the row", row[1], Game.intOf("difficulty"));
        assertEquals("target from the row", row[2], Game.intOf("targetScore"));
        // The row holds seconds; levelTimer holds milliseconds.
        assertEquals("no clock", row[3] * 1000, Game.intOf("levelTimer"));
        assertEquals("four hearts", 8, Play.player().health);
    }
}
