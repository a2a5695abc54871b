// A particle.
final class Particle {
    /**
     * The class has no methods; its fields are package-visible and mutable.
     */
    int life;
    int kind;
    int x;
    int y;
    int velX;
    int velY;
}
