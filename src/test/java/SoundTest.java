import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * Sound turned on at the prompt starts the menu track (38), a level starts its world's track
 * (29 + world) from the world's bank, the pause menu stops it until the game resumes, and leaving
 * the level goes back to the menu track. The players are the host's: a track plays when its player
 * is STARTED and its media time moves (the tests give Java Sound ALSA's null device, see pom.xml).
 */
public class SoundTest {
    static Player player(int sound) {
        // The data table entry at 816 + sound gives the player slot of that sound.
        short slot = ((short[]) Game.get("dataTable"))[816 + sound];
        return ((Player[]) Game.get("soundPlayers"))[slot];
    }

    /** The sound is the one playing, its player is started and its media time moves. */
    static boolean plays(int sound) {
        Player p = player(sound);
        // playingSound is the game's own record and the state is the host player's; both must
        // agree.
        if (Game.intOf("playingSound") != sound || p.getState() != Player.STARTED) {
            return false;
        }
        // STARTED alone can hold while nothing advances, so the media time must change within 30
        // ms.
        long t = p.getMediaTime();
        try {
            Thread.sleep(30);
        } catch (InterruptedException e) {
            // An interrupt ends the check as an error rather than a false answer.
            throw new IllegalStateException(e);
        }
        return p.getMediaTime() != t;
    }

    /**
     * No host player started, and the game's playingSound is -1.
     */
    static boolean silent() {
        for (Player p : (Player[]) Game.get("soundPlayers")) {
            if (p.getState() == Player.STARTED) {
                return false;
            }
        }
        return Game.intOf("playingSound") == -1;
    }

    @Test
    public void tracksFollowTheScreensAndStopOnPause() throws Exception {
        Host.start();
        assertTrue(Game.waitFor(() -> Game.is("loaded") && Game.is("dialogOpen"), 15000));
        Game.press(Game.SOFT_LEFT); // yes: sound on; the title loads bank 8 and plays the menu track
        assertTrue("menu track plays", Game.waitFor(() -> Game.is("splashShown") && plays(38), 10000));
        for (Player p : (Player[]) Game.get("soundPlayers")) {
            assertNotNull("bank 8 gives every player slot a player", p);
        }
        byte[] options = (byte[]) Game.get("options");
        assertEquals(1, options[0]);
        assertEquals(64, options[2]);
        assertNotNull("the volume was set through the player's VolumeControl", Game.get("volumeControl"));

        Game.press(Game.FIRE); // title -> main menu
        assertTrue(Game.waitFor(() -> Game.menu() == 0, 8000));
        Game.press(Game.FIRE); // Play: level select
        assertTrue(Game.waitFor(() -> Game.menu() == 6, 8000));
        Game.press(Game.SOFT_LEFT); // play level 1: its world's bank loads, its track starts
        assertTrue(Game.waitFor(() -> Game.menu() == 7 && Game.keysLive(), 8000));
        int world = Game.intOf("levelWorld");
        // The world's bank loads on entering the intro pages, before the level runs.
        assertTrue("world bank loaded", ((boolean[]) Game.get("bankLoaded"))[world]);
        assertTrue("world track plays", Game.waitFor(() -> plays(29 + world), 8000));
        Play.skipPages();
        // The track keeps playing while the intro pages are skipped into the level.
        assertTrue("world track plays in the level", Game.waitFor(() -> plays(29 + world), 8000));

        Game.press(Game.SOFT_RIGHT); // pause menu
        assertTrue("pause stops the track", Game.waitFor(() -> Game.menu() == 2 && silent(), 8000));
        Game.press(Game.FIRE); // resume
        assertTrue("resuming plays the world track again", Game.waitFor(() -> plays(29 + world), 8000));

        Game.press(Game.SOFT_RIGHT);
        // From the first row of the pause menu, three downs reach quit.
        for (int i = 0; i < 3; i++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE); // quit level
        Game.press(Game.SOFT_LEFT); // yes
        assertTrue("leaving the level: level select with the menu track",
                Game.waitFor(() -> Game.menu() == 6 && !Game.is("inGame") && plays(38), 8000));
    }
}
