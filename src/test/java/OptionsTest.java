/*
 * Starts the game with sound answered yes, opens Options, unchecks vibration and lowers the volume
 * one step. It then exits and reads record store ropt directly to check the saved bytes, and a
 * restart confirms that vibration and volume are read back. The options array is held across
 * presses, so its entries show changes in place: index 0 is sound, 1 vibration, 2 volume.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The options check boxes and volume slider act at once, are saved in record "ropt" and read back at the next start. */
public class OptionsTest {
    /**
     * Returns the live UI node with the given id, or null when none matches.
     */
    static UiNode node(int id) {
        for (UiNode n : (UiNode[]) Game.get("sprites")) {
            if (!n.removed && n.id == id) {
                return n;
            }
        }
        return null;
    }

    @Test
    public void changesAreSavedAndReadBackAtTheNextStart() throws Exception {
        Host.start();
        // The left soft key answers yes to the sound question, which is why the saved record
        // starts with sound 1.
        Play.leaveStart(Game.SOFT_LEFT);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertTrue("options open", Game.waitFor(() -> Game.menu() == 1, 8000));
        byte[] options = (byte[]) Game.get("options");

        // One down from the sound box reaches the vibration box; drawMode 3 is the check box and 1
        // the slider, as the asserts expect.
        Game.press(Game.DOWN);
        UiNode box = node(Game.intOf("selectedId"));
        assertEquals("the vibration check box has the focus", 3, box.drawMode);
        assertEquals(1, box.props[1]);
        Game.press(Game.FIRE);
        assertEquals("unchecked", 0, box.props[1]);
        assertEquals("vibration off at once", 0, options[1]);

        Game.press(Game.DOWN);
        UiNode slider = node(Game.intOf("selectedId"));
        assertEquals("the volume slider has the focus", 1, slider.drawMode);
        // The knob stands at the volume: 64 is past its last whole pixel, which reads back as 63.
        assertEquals(63, options[2]);
        Game.press(Game.LEFT);
        // one step of 8 down; the knob snaps to whole pixels, so 63 - 8 reads back as 54
        assertTrue("volume lowered at once", Game.waitFor(() -> options[2] == 54 && slider.props[3] == 54, 8000));
        assertEquals("sound still on", 1, options[0]);

        Game.press(Game.SOFT_RIGHT);
        assertTrue(Game.waitFor(() -> Game.menu() == 0 && Game.keysLive(), 8000));
        Game.press(Game.SOFT_RIGHT);
        assertTrue("exit question", Game.waitFor(() -> Game.is("dialogOpen") && Game.keysLive(), 8000));
        Game.press(Game.SOFT_LEFT);
        assertTrue("the MIDlet ended", Game.waitFor(() -> GameScreen.gameThread == null, 8000));
        // Opened with create set to false, so this throws if exiting did not create ropt.
        RecordStore store = RecordStore.openRecordStore("ropt", false);
        // The bytes are sound 1, vibration 0, volume 54, then a fourth byte that stays 0.
        assertArrayEquals("saved in ropt", new byte[] {1, 0, 54, 0}, store.getRecord(1));
        store.closeRecordStore();

        Host.restart();
        assertTrue("the sound question again", Game.waitFor(() -> Game.is("dialogOpen") && Game.keysLive(), 15000));
        // Read again after the restart rather than reusing the array from the first run.
        byte[] next = (byte[]) Game.get("options");
        assertEquals("vibration read back", 0, next[1]);
        Game.press(Game.SOFT_LEFT);
        assertTrue(Game.waitFor(() -> !Game.is("dialogOpen"), 8000));
        // Checked only after yes, because answering is what applies the saved 54 instead of the
        // default 64.
        assertEquals("yes turns sound on at the saved volume", 54, next[2]);
    }
}
