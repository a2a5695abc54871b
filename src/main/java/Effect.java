// A floating score popup.
final class Effect {
    /**
     * The class has no methods; its fields are package-visible and mutable.
     */
    int timer;
    int riseTime;
    int y;
    int x;
    int value;
}
