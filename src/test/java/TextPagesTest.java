/*
 * Opens help topics and then the controls page from the main menu, and checks the layout fields
 * the game computes: font, wrapped row count, widest line and page count. It pages down and up,
 * then goes back and opens About to check its joined text. shown() finds the first live node of a
 * page-button kind and reads bit 64 of its flags, failing the test if no such node exists.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Help and about pages: word-wrapped text in bitmap font 3, paged with the page keys, back returns. */
public class TextPagesTest {
    /** Whether the page button of this kind (1009 up, 1010 down) is drawn. */
    static boolean shown(int kind) {
        for (UiNode n : (UiNode[]) Game.get("sprites")) {
            if (!n.removed && n.slots != null && n.slots[0] == kind) {
                return (n.flags & 64) != 0;
            }
        }
        throw new AssertionError("no page button " + kind);
    }

    @Test
    public void helpPageScrollsAndBackReturns() throws Exception {
        Host.start();
        Play.leaveStart(Game.SOFT_RIGHT);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertTrue("help topics", Game.waitFor(() -> Game.menu() == 4, 8000));
        Game.press(Game.FIRE);
        assertTrue("the controls page", Game.waitFor(() -> Game.menu() == 8, 8000));

        String[] strings = (String[]) Game.get("strings");
        assertEquals(strings[33], Game.get("menuText"));
        assertEquals("bitmap font 3", 3, Game.intOf("textFont"));
        // Wrapping must split at least one paragraph, so the rows exceed the number of
        // newline-separated paragraphs.
        assertTrue("wrapped into more lines than it has paragraphs",
                Game.intOf("rowCount") > strings[33].split("\n").length);
        // 194 is the widest line the test allows in the text box.
        assertTrue("no line wider than the box", Game.intOf("maxLineWidth") <= 194);
        assertTrue("more than one page", Game.intOf("topLineCount") > 1);
        assertTrue("page down shown", shown(1010));
        assertTrue("page up hidden at the top", !shown(1009));

        short[] lineTops = (short[]) Game.get("lineTops");
        Game.press(Game.DOWN);
        // scrollPos keeps 10 fraction bits, so page 2 is reached when it equals lineTops[1]
        // shifted left by 10; for lineTops[1] of 12 that is 12288.
        assertTrue("scrolled to page 2", Game.waitFor(() -> Game.intOf("scrollPos") == lineTops[1] << 10, 8000));
        assertTrue("page up shown", Game.waitFor(() -> shown(1009), 1000));
        Game.press(Game.UP);
        assertTrue("back at the top", Game.waitFor(() -> Game.intOf("scrollPos") == 0, 8000));

        Game.press(Game.SOFT_RIGHT);
        assertTrue("back to help topics", Game.waitFor(() -> Game.menu() == 4 && Game.keysLive(), 8000));
        Game.press(Game.SOFT_RIGHT);
        assertTrue(Game.waitFor(() -> Game.menu() == 0, 8000));
        // From Play, three downs reach About, the fourth row.
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertTrue("about", Game.waitFor(() -> Game.menu() == 3 && Game.keysLive(), 8000));
        // About shows string 32, a blank line, then string 31.
        assertEquals(strings[32] + "\n\n" + strings[31], Game.get("menuText"));
        Game.press(Game.SOFT_RIGHT);
        assertTrue(Game.waitFor(() -> Game.menu() == 0, 8000));
    }
}
