// The player in a level: position, speed, health, score and the power-up timers.
final class GameState {
    int x;
    /**
     * Positions are fixed point with 11 fraction bits; GravityTest's floor is 668 << 11.
     */
    int y;
    int spawnX;
    int spawnY;
    int velocityX;
    int velocityY;
    int health;
    int score;
    int[] effects;
    int hitTimer;
    boolean facingLeft;
    boolean idle;
    int animFrame;
    int animState;
    int animDelay;
    int jumpCount;
    int jumpTimer;
    int savedX;
    int savedY;
}
