// The pickup: one of 22 power-up types.
final class Bonus {
    /**
     * The class has no methods; its fields are package-visible and mutable.
     */
    boolean visible;
    int type;
    int x;
    int y;
    int timer;
    int forcedType;
    int variant;
    int phaseX;
    int phaseY;
}
