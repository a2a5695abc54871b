/*
 * Checks the main menu built from the menu item data: the rows listed, which row has focus as up
 * and down move it, and that the left soft key and fire open the focused entry. It also checks
 * that the right soft key goes back, or on the main menu itself opens the exit dialog. Both
 * helpers scan the live UI nodes in the sprites array and skip removed ones.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Main menu rows from the data, focus moved with up/down, select opens, back returns or asks to exit. */
public class MainMenuTest {
    /** The menu item of the focused row (slot 2 of the focused node). */
    static int focusedItem() {
        // The focused node is matched by id, and -1 means no live node has that id.
        int id = Game.intOf("selectedId");
        for (UiNode n : (UiNode[]) Game.get("sprites")) {
            if (!n.removed && n.id == id) {
                return n.slots[2];
            }
        }
        return -1;
    }

    /**
     * Nodes with null slots are skipped, so only nodes that carry slots can match the kind in slot
     * 0.
     */
    static boolean hasKind(int kind) {
        for (UiNode n : (UiNode[]) Game.get("sprites")) {
            if (!n.removed && n.slots != null && n.slots[0] == kind) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void rowsFocusSelectAndBack() throws Exception {
        Play.toMainMenu();
        // Play, Options, Help, About, Exit; "more games" (14) is hidden without X-Mrg-GMG-URL
        int[] rows = Arrays.copyOf((int[]) Game.get("menuItems"), Game.intOf("itemCount"));
        assertArrayEquals(new int[] {1, 2, 3, 4, 5}, rows);
        assertEquals("focus on Play", 1, focusedItem());
        assertTrue("select and back image buttons (the host has pointer events)", hasKind(1018) && hasKind(1003));

        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        assertEquals("focus on Help", 3, focusedItem());
        Game.press(Game.UP);
        assertEquals("focus on Options", 2, focusedItem());
        Game.press(Game.SOFT_LEFT);
        assertTrue("Options open", Game.waitFor(() -> Game.menu() == 1 && Game.keysLive(), 8000));
        Game.press(Game.SOFT_RIGHT);
        assertTrue("back to the main menu", Game.waitFor(() -> Game.menu() == 0, 8000));
        // Two downs open Help only if the focus is back on Play after leaving Options; from
        // Options they would land on About.
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertTrue("fire opens Help", Game.waitFor(() -> Game.menu() == 4 && Game.keysLive(), 8000));
        Game.press(Game.SOFT_RIGHT);
        assertTrue(Game.waitFor(() -> Game.menu() == 0 && Game.keysLive(), 8000));
        Game.press(Game.SOFT_RIGHT);
        assertTrue("back on the main menu asks to exit", Game.waitFor(() -> Game.is("dialogOpen"), 8000));
        // dialogItem 5 ties the exit question to the Exit row's item.
        assertEquals(5, Game.intOf("dialogItem"));
    }
}
