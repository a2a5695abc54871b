// An enemy of the world's kind.
final class Enemy {
    /**
     * The class has no methods; its fields are package-visible and mutable.
     */
    boolean active;
    int kind;
    int x;
    int y;
    int velX;
    int velY;
    int timer;
    int health;
    int phase;
}
