// A key bound to a UI node: the key (or packed key list), the node, the action and the time it was made.
final class KeyBinding {
    int nodeId;
    int key;
    int actionType;
    /**
     * A key is answered only after currentTime passes this; see Game.keysLive.
     */
    int time;
}
