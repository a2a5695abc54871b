/*
 * Starts the game and leaves the start screen, then picks Exit from the main menu with up and
 * fire. It answers no with the right soft key and checks the thread still runs, then yes with the
 * left soft key, and checks that the MIDlet has ended and its options record has been written.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit asks first; no returns to the menu, yes ends the MIDlet through destroyApp, which saves the options. */
public class ExitTest {
    @Test
    public void exitAsksAndYesEndsTheMidletSavingTheOptions() throws Exception {
        Host.start();
        Play.leaveStart(Game.SOFT_LEFT);
        // listRecordStores returns null while no record store exists.
        assertNull("options not saved yet", RecordStore.listRecordStores());

        Game.press(Game.UP);
        Game.press(Game.FIRE);
        assertTrue("exit asks first", Game.waitFor(() -> Game.is("dialogOpen") && Game.keysLive(), 8000));
        assertEquals("Exit game?", Game.get("pendingText"));
        Game.press(Game.SOFT_RIGHT);
        assertTrue("no returns to the menu", Game.waitFor(() -> !Game.is("dialogOpen") && Game.menu() == 0, 8000));
        assertTrue(GameScreen.gameThread.isAlive());

        // the focus is back on Exit
        Game.press(Game.FIRE);
        assertTrue(Game.waitFor(() -> Game.is("dialogOpen") && Game.keysLive(), 8000));
        Game.press(Game.SOFT_LEFT);
        assertTrue("yes ends the MIDlet", Game.waitFor(() -> GameScreen.gameThread == null
                && !(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet), 8000));
        RecordStore store = RecordStore.openRecordStore("ropt", false);
        // The "ropt" store's record 1 must hold these four bytes.
        assertArrayEquals("options saved by stopGame", new byte[] {1, 1, 64, 0}, store.getRecord(1));
        store.closeRecordStore();
    }
}
