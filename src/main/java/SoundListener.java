import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * It is stateless, so one instance can serve every player.
 */
class SoundListener implements PlayerListener {
    // Does nothing: looping is set with setLoopCount and the game tracks play time itself.
    public void playerUpdate(Player player, String event, Object eventData) {
    }
}
