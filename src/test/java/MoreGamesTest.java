/*
 * Writes a temporary JAD that sets X-Mrg-GMG-URL and starts the game from it through Host. It
 * checks that the menu then lists item 14 right after Play, and that choosing it passes the
 * address on and ends the MIDlet. A MicroEmulator message listener collects info texts into a
 * copy-on-write list, so the test can poll it while the emulator adds to it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** With X-Mrg-GMG-URL set in the JAD, "more games" follows Play and opens that address through platformRequest, then the MIDlet exits. */
public class MoreGamesTest {
    @Test
    public void moreGamesOpensTheAddressFromTheJad() throws Exception {
        String address = "http://127.0.0.1:18080/more-games";
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        try (FileWriter w = new FileWriter(jad)) {
            w.write("MIDlet-1: Game, , GameMidlet\nMIDlet-Name: Game\nMIDlet-Vendor: Game\nMIDlet-Version: 1.0\n"
                    + "X-Mrg-GMG-URL: " + address + "\n");
        }
        // MicroEmulator's platformRequest only reports the address as an info message.
        List<String> infos = new CopyOnWriteArrayList<>();
        // The listener is added before Host.start, so no message from the run is missed.
        Message.addListener((level, title, text, throwable) -> infos.add(text));

        MIDlet midlet = Host.start(jad.getPath());
        assertEquals(address, midlet.getAppProperty("X-Mrg-GMG-URL"));
        Play.leaveStart(Game.SOFT_RIGHT);
        int[] rows = Arrays.copyOf((int[]) Game.get("menuItems"), Game.intOf("itemCount"));
        assertArrayEquals("more games (14) right after Play", new int[] {1, 14, 2, 3, 4, 5}, rows);

        // One down moves from Play to more games, the second row.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertTrue("platformRequest got the address",
                Game.waitFor(() -> infos.stream().anyMatch(s -> s.endsWith(": " + address)), 8000));
        assertTrue("the MIDlet exits", Game.waitFor(() -> GameScreen.gameThread == null
                && !(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet), 8000));
    }
}
