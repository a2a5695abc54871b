// One node of the UI tree: position and size relative to its parent, children, state, and the data slots of its kind.
final class UiNode {
    int id;
    boolean removed;
    int parent;
    int[] children;
    int childCount;
    int flags;
    int mask;
    int mode;
    int drawMode;
    int[] attrs;
    int[] slots;
    int slotCount;
    int[] props;
    int propCount;
    int[] eventTimes;
    String name;
    int timeout;
    int timerStart;
    int priority;
    int layoutFlags;
    int x;
    int y;
    int width;
    int height;
    Object auxData;
}
