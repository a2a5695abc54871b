import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All game state is static, so every instance shares one ship, one enemy set and one popup pool.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    /**
     * These are indices into ship.effects. drawShip and updateShipPhysics read a value above zero
     * as active, and the quantum and always-movement entries as active when nonzero.
     */
    private static final int FLAG_MAGNET = 19;
    private static final int FLAG_MULTIPLIER = 15;
    private static final int FLAG_FREEZE = 11;
    private static final int FLAG_INVULNERABLE = 13;
    private static final int FLAG_ROCKET = 8;
    private static final int FLAG_MIRROR = 6;
    private static final int FLAG_MAGNETIZE = 2;
    private static final int ENEMY_TYPE_CRAB = 4;
    private static final int ENEMY_TYPE_LASER = 2;
    private static final int ENEMY_TYPE_SHIPH = 1;
    private static final int ENEMY_TYPE_SHIPV = 0;
    private static final int ENEMY_TYPE_GEAR = 3;
    private static final int ENEMY_TYPE_SUB = 5;
    private static final int ENEMY_TYPE_ROT_LASER = 6;
    private static final int ENEMY_TYPE_UFO = 7;

    /**
     * spawnEnemy copies direction into Enemy.kind unless it is DIR_LEFT, so these values also act
     * as enemy kinds.
     */
    private static final int DIR_RIGHT = 0;
    private static final int DIR_LEFT = 7;
    private static final int FLAG_QUANTUM = 16;
    private static final int FLAG_ALWAYS_MOVEMENT = 17;

    private static int[] pixels;
    private static int imageWidth;
    private static int imageHeight;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] readBuffer = new byte[4096];
    private static byte[] pngBuffer = new byte[88963];
    private static int readPos = 0;
    private static int loadStep = 1;
    private static int pressedKeys;
    private static int gameMode;
    private static int[] counters = new int[4];
    private static int[] scratch;
    private static int menuSelection;
    private static int scrollOffset = 0;
    private static Graphics g;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static String statusText;
    private static int deltaTime;
    private static int direction;
    private static int level;
    private static int cooldown;
    private static GameState ship;
    private static Effect[] scorePopups;
    private static Enemy[] enemies;
    private static int shakeTimer;

    /**
     * Applies one hit to the ship. Freeze turns it into +200 points, and an invulnerability shield
     * is used up. Otherwise the hit costs points and one or two lives, starts the hit blink and
     * explodes the ship at zero lives.
     */
    private static void destroy() {
        // Ignored once out of lives or while the explosion timer runs. shakeTimer is set to -2000
        // by explodeShip, so repeated hits cannot stack.
        if (ship.lives <= 0 || shakeTimer != 0) {
            return;
        }

        if (ship.effects[FLAG_FREEZE] > 0) {
            playSound(6, 50, 1);
            addScore(ship.x, ship.y, 200);
        } else if (ship.effects[FLAG_INVULNERABLE] > 0) {
            ship.effects[FLAG_INVULNERABLE] = 0;
            ship.hitTimer = 150;
        } else {
            if ((nextRandom() & 0xff) < 127) {
                playSound(22, 50, 1);
            } else {
                playSound(50, 50, 1);
            }

            if (ship.effects[FLAG_ROCKET] > 0) {
                ship.effects[FLAG_ROCKET] = 0;
            }

            addScore(ship.x, ship.y, -100);
            // For non-negative draws the chance of losing two lives rises with the level. It is 1
            // in 5 on levels 2 to 3, 11 in 40 on levels 4 to 5, and 35 in 68 on level 0 and levels
            // 6 and up.
            switch (level) {
                case 1:
                    ship.lives--;
                    break;
                case 2:
                case 3:
                    if (nextRandom() % 5 == 1) {
                        ship.lives -= 2;
                    } else {
                        ship.lives--;
                    }
                    break;
                case 4:
                case 5:
                    if (nextRandom() % 40 <= 10) {
                        ship.lives -= 2;
                    } else {
                        ship.lives--;
                    }
                    break;
                default:
                    if (nextRandom() % 68 <= 34) {
                        ship.lives -= 2;
                    } else {
                        ship.lives--;
                    }
                    break;
            }

            ship.hitTimer = 950;
            if (ship.lives <= 0) {
                explodeShip();
            }

        }
    }

    /**
     * Runs once per death. The nonzero shakeTimer blocks both this and destroy until it is
     * cleared.
     */
    private static void explodeShip() {
        if (shakeTimer != 0) {
            return;
        }

        vibrate(300);
        // Lives are forced to 0 because a double loss of life can push them below zero.
        ship.lives = 0;
        shakeTimer = -2000;
        spawnEffects(1, 1, ship.x, ship.y);
        spawnEffects(0, 1, ship.x, ship.y);
        spawnEffects(5, 1, ship.x, ship.y);
        spawnEffects(6, 1, ship.x, ship.y);
    }

    /**
     * Moves the ship to a random spot away from its old position. Spawn point and velocity are
     * reset, and the effect bursts play at both ends.
     */
    private static void respawnShip() {
        int attempts = 0;
        int startX = ship.x;
        int startY = ship.y;

        spawnEffects(4, 4 + nextRandom() % 3, ship.x, ship.y);
        spawnEffects(5, 4 + nextRandom() % 3, ship.x, ship.y);

        do {
            ship.x = 512 * nextRandomMasked();
            ship.y = 668 * nextRandomMasked();
        } while (isNearPlayer(startX, startY, 150, true) && attempts++ < 35);

        ship.spawnX = ship.x;
        ship.spawnY = ship.y;
        ship.velocityX = 0;
        ship.velocityY = 0;
        spawnEffects(4, 3 + nextRandom() % 2, ship.x, ship.y);
        spawnEffects(5, 3 + nextRandom() % 2, ship.x, ship.y);
    }

    private static void drawShip() {
        if (ship.lives <= 0) {
            return;
        }

        int shipX;
        int shipY;
        int flipFlag;

        // World positions carry 11 fractional bits; the field is mirrored horizontally while the mirror effect runs
        if (ship.effects[FLAG_MIRROR] > 0) {
            // The x coordinate is reflected across the 512-unit width (1048576 = 512 << 11). Both
            // branches map 0..512 units onto pixels 9..230. For example, x = 1048576 gives 452608
            // >> 11 = 221, plus 9 = 230. The flip flag is swapped as well, so the sprite still
            // faces its direction of travel on screen.
            shipX = ((1048576 - ship.x) * 221 / 512 >> 11) + 9;
            flipFlag = ship.facingLeft ? 0 : 4;
        } else {
            shipX = (ship.x * 221 / 512 >> 11) + 9;
            flipFlag = ship.facingLeft ? 4 : 0;
        }

        shipY = (ship.y * 320 / 768 >> 11) + 15;

        // The magnetize effect makes the ship blink. It is hidden for the first half of every
        // 200-unit span of the remaining effect value.
        if (ship.effects[FLAG_MAGNETIZE] > 0 && ship.effects[FLAG_MAGNETIZE] % 200 < 100) {
            return;
        }

        if (ship.effects[FLAG_ROCKET] > 0) {
            shipY -= 5;

            if (ship.effects[FLAG_INVULNERABLE] > 0) {
                g.setColor(0x10EBFF);
                g.fillArc(
                        shipX - 11 - 5,
                        shipY - 22 - 11,
                        33,
                        33,
                        0,
                        360
                );
            }

            if (((direction != DIR_RIGHT && direction != DIR_LEFT || ship.effects[FLAG_QUANTUM] != 0)
                    && ship.effects[FLAG_ALWAYS_MOVEMENT] == 0
                    || ship.effects[FLAG_QUANTUM] != 0)
                    && ship.effects[FLAG_ALWAYS_MOVEMENT] <= 0) {
                if (ship.y >= 1368064 && ship.velocityY >= 0) {
                    if (ship.velocityX >= -300 && ship.velocityX <= 300) {
                        drawShipFrame(350, shipX, shipY, 33, flipFlag);
                    } else {
                        shipY -= 5;
                        if ((ship.animFrame & 1) == 1) {
                            drawShipFrame(353, shipX, shipY, 33, flipFlag);
                        } else {
                            drawShipFrame(354, shipX, shipY, 33, flipFlag);
                        }
                    }
                } else if (ship.velocityY > 0) {
                    drawShipFrame(352, shipX, shipY, 33, flipFlag);
                } else {
                    drawShipFrame(351, shipX, shipY, 33, flipFlag);
                }
            } else {
                drawShipFrame(349, shipX, shipY, 33, flipFlag);
            }
        } else {
            int frame;

            if (ship.hitTimer > 0) {
                // animState is chosen here during drawing and read by updateShipPhysics on the
                // next tick. Priority runs hit, then left, then right/always-movement, then
                // grounded, then airborne. State 5 is kept while airborne.
                ship.animState = 6;
            } else if (direction == DIR_LEFT && ship.effects[FLAG_QUANTUM] == 0) {
                ship.animState = 2;
            } else if (direction == DIR_RIGHT && ship.effects[FLAG_QUANTUM] == 0
                    || ship.effects[FLAG_ALWAYS_MOVEMENT] > 0) {
                ship.animState = 1;
            } else if (ship.y >= 1368064 && ship.velocityY >= 0) {
                if (ship.velocityX >= -300 && ship.velocityX <= 300) {
                    ship.animState = 0;
                } else {
                    ship.animState = 4;
                }
            } else if (ship.animState != 5) {
                ship.animState = 3;
            }

            if (ship.effects[FLAG_INVULNERABLE] > 0) {
                g.setColor(0x10EBFF);
                g.fillArc(
                        shipX - 17 - 8 - 4,
                        shipY - 62,
                        62,
                        62,
                        0,
                        360
                );
            }

            switch (ship.animState) {
                case 0:
                    drawShipFrame(368 + ship.animFrame, shipX, shipY, 33, flipFlag);
                    return;
                case 1:
                    if (ship.velocityX >= -150 && ship.velocityX <= 150) {
                        if (ship.velocityY < -150) {
                            drawShipFrame(394, shipX, shipY, 33, flipFlag);
                        } else if (ship.velocityY > 150) {
                            drawShipFrame(382, shipX, shipY, 33, flipFlag);
                        } else {
                            drawShipFrame(356 + ship.animFrame, shipX, shipY, 33, flipFlag);
                        }
                    } else if (ship.velocityY > 150) {
                        drawShipFrame(381, shipX, shipY, 33, flipFlag);
                    } else {
                        drawShipFrame(406, shipX, shipY, 33, flipFlag);
                    }
                    return;
                case 2:
                    if (ship.velocityX >= -150 && ship.velocityX <= 150) {
                        if (ship.velocityY < -150) {
                            drawShipFrame(378, shipX, shipY, 33, flipFlag);
                        } else if (ship.velocityY > 150) {
                            drawShipFrame(382, shipX, shipY, 33, flipFlag);
                        } else {
                            drawShipFrame(362 + ship.animFrame, shipX, shipY, 33, flipFlag);
                        }
                    } else if (ship.velocityY > 150) {
                        drawShipFrame(381, shipX, shipY, 33, flipFlag);
                    } else {
                        drawShipFrame(406, shipX, shipY, 33, flipFlag);
                    }
                    return;
                case 3:
                    // Vertical speed picks an airborne pose. For example, -400 falls in the
                    // -700..-350 bucket, giving frame 1, which is sprite 377.
                    if (ship.velocityY < -700) {
                        frame = 0;
                    } else if (ship.velocityY < -350) {
                        frame = 1;
                    } else if (ship.velocityY < -175) {
                        frame = 2;
                    } else if (ship.velocityY < 0) {
                        frame = 3;
                    } else if (ship.velocityY > 700) {
                        frame = 6;
                    } else if (ship.velocityY > 350) {
                        frame = 5;
                    } else {
                        frame = 4;
                    }

                    drawShipFrame(frame + 376, shipX, shipY, 33, flipFlag);
                    return;
                case 4:
                    // This state is drawn 8 pixels higher than the usual +15 offset.
                    shipY = (ship.y * 320 / 768 >> 11) + 7;
                    drawShipFrame(398 + ship.animFrame, shipX, shipY, 33, flipFlag);
                    return;
                case 5:
                    drawShipFrame(406, shipX, shipY, 33, flipFlag);
                    return;
                case 6:
                    // After a hit the ship is drawn only in the upper half of each 100-unit span.
                    // The sprite changes as hitTimer passes 600 and 300.
                    if (ship.hitTimer % 100 >= 50) {
                        if (ship.hitTimer > 600) {
                            drawShipFrame(397, shipX, shipY, 33, flipFlag);
                        } else if (ship.hitTimer > 300) {
                            drawShipFrame(388, shipX, shipY, 33, flipFlag);
                        } else {
                            drawShipFrame(387, shipX, shipY, 33, flipFlag);
                        }
                    }
                    return;
                default:
                    break;
            }
        }
    }

    private static void updateShipPhysics() {
        if (ship.lives <= 0) {
            return;
        }

        int maxVelocity = 500;

        // Holding DIR_RIGHT or DIR_LEFT without the quantum effect, or having always-movement,
        // puts the ship in flight mode. DIR_RIGHT raises it and DIR_LEFT lowers it by 64 per time
        // unit. Without the magnet it stays between 160 and 628 units.
        if ((direction == DIR_RIGHT || direction == DIR_LEFT) && ship.effects[FLAG_QUANTUM] == 0
                || ship.effects[FLAG_ALWAYS_MOVEMENT] != 0) {
            if (direction == DIR_RIGHT
                    && (ship.effects[FLAG_MAGNET] > 0 || ship.y > 327680)) {
                ship.y -= 64 * deltaTime;
            } else if (direction == DIR_LEFT
                    && (ship.effects[FLAG_MAGNET] > 0 || ship.y < 1286144)) {
                ship.y += 64 * deltaTime;
            }
        }

        if ((ship.y >= 1368064 && ship.velocityY >= 0)
                || ((direction == DIR_RIGHT || direction == DIR_LEFT) && ship.effects[FLAG_QUANTUM] == 0)
                || ship.effects[FLAG_ALWAYS_MOVEMENT] != 0) {
            if (ship.velocityX > maxVelocity) {
                ship.velocityX = maxVelocity;
            } else if (ship.velocityX < -maxVelocity) {
                ship.velocityX = -maxVelocity;
            }
        }

        if (((direction == DIR_RIGHT || direction == DIR_LEFT) && ship.effects[FLAG_QUANTUM] == 0)
                || ship.effects[FLAG_ALWAYS_MOVEMENT] != 0) {
            if (ship.velocityY > maxVelocity) {
                ship.velocityY = maxVelocity;
            } else if (ship.velocityY < -maxVelocity) {
                ship.velocityY = -maxVelocity;
            }
        }

        ship.x += ship.velocityX * deltaTime;
        ship.y += ship.velocityY * deltaTime;

        int lastAnimFrame;
        // Cycle lengths must match the sprite ranges in drawShip. States 0 and 4 use 8 frames
        // (368..375, 398..405), states 1 and 2 use 6 (356..361, 362..367), and the rest stay
        // within 0..2.
        switch (ship.animState) {
            case 0:
            case 4:
                lastAnimFrame = 7;
                break;
            case 1:
            case 2:
                lastAnimFrame = 5;
                break;
            default:
                lastAnimFrame = 2;
                break;
        }

        if (ship.hitTimer > 0 && ship.hitTimer > 0) {
            // When deltaTime is zero or negative the timer still drops by one per tick, so it
            // cannot stall.
            if (deltaTime <= 0) {
                ship.hitTimer--;
            } else {
                ship.hitTimer -= deltaTime;
                if (ship.hitTimer < 0) {
                    ship.hitTimer = 0;
                }
            }
        }

        // drawShip may have switched animState to a shorter cycle since the last tick. This resets
        // a frame index left over from the longer one before it indexes past the new sprite range.
        if (ship.animFrame > lastAnimFrame) {
            ship.animFrame = 0;
            ship.animDelay = 100;
        }

        if (ship.animDelay > 0) {
            if (deltaTime <= 0) {
                ship.animDelay--;
            } else {
                ship.animDelay -= deltaTime;
                if (ship.animDelay < 0) {
                    ship.animDelay = 0;
                }
            }
        }

        if (ship.animDelay <= 0) {
            ship.animDelay = 100;
            ship.animFrame++;
            if (ship.animFrame > lastAnimFrame) {
                ship.animFrame = 0;
            }

            // A step sound plays on frames 3 and 7 while the ship is near the floor and moving
            // sideways.
            if ((ship.animFrame & 3) == 3 && ship.y >= 1286144 && ship.velocityX != 0) {
                if ((nextRandom() & 0xff) < 127) {
                    playSound(48, 50, 1);
                } else {
                    playSound(21, 50, 1);
                }
            }
        }

        // With the magnet effect the sides wrap between 40 and 472 units instead of bouncing. The
        // top also wraps to the floor (668 units), but only when flying. Under gravity it just
        // clamps at 40 units.
        if (ship.effects[FLAG_MAGNET] > 0) {
            if (ship.x < 81920 && ship.velocityX <= 0) {
                ship.x = 966656;
            }

            if (ship.y < 81920 && ship.velocityY <= 0) {
                if ((direction != DIR_RIGHT && direction != DIR_LEFT || ship.effects[FLAG_QUANTUM] != 0)
                        && ship.effects[FLAG_ALWAYS_MOVEMENT] == 0) {
                    ship.y = 81920;
                } else {
                    ship.y = 1368064;
                }
            }

            if (ship.x > 966656 && ship.velocityX >= 0) {
                ship.x = 81920;
            }

            if (ship.spawnX < 81920) {
                ship.spawnX = 81920;
            }

            if (ship.spawnX > 966656) {
                ship.spawnX = 966656;
            }

            if ((direction == DIR_RIGHT || direction == DIR_LEFT) && ship.effects[FLAG_QUANTUM] == 0
                    || ship.effects[FLAG_ALWAYS_MOVEMENT] != 0) {
                if (ship.spawnY > 1368064 && ship.velocityY >= 0) {
                    ship.spawnY = 81920;
                }

                if (ship.y > 1368064 && ship.velocityY >= 0) {
                    ship.y = 81920;
                }
            }
        } else {
            if (ship.spawnX < 81920) {
                ship.spawnX = 81920;
            }

            if (ship.spawnX > 966656) {
                ship.spawnX = 966656;
            }

            if (ship.x < 81920 && ship.velocityX <= 0) {
                ship.x = 81920;
                // Hitting a side wall reverses and halves horizontal speed. For example, -600
                // becomes -300 and then +300. On odd negatives the arithmetic shift rounds down,
                // so -601 becomes 301.
                ship.velocityX >>= 1;
                ship.velocityX = -ship.velocityX;
            }

            // The ceiling at 120 units stops upward motion without bouncing.
            if (ship.y < 245760 && ship.velocityY <= 0) {
                ship.y = 245760;
                ship.velocityY = 0;
            }

            if (ship.x > 966656 && ship.velocityX >= 0) {
                ship.x = 966656;
                ship.velocityX >>= 1;
                ship.velocityX = -ship.velocityX;
            }

            // When flying, the floor at 668 units is enforced here. Under gravity it is handled in
            // the landing block further down.
            if (((direction == DIR_RIGHT || direction == DIR_LEFT) && ship.effects[FLAG_QUANTUM] == 0
                    || ship.effects[FLAG_ALWAYS_MOVEMENT] != 0)
                    && ship.y > 1368064 && ship.velocityY >= 0) {
                ship.y = 1368064;
                ship.velocityY = 0;
            }
        }

        if (ship.velocityX > 1200) {
            ship.velocityX = 1200;
        }

        if (ship.velocityX < -1200) {
            ship.velocityX = -1200;
        }

        // In gravity mode, horizontal friction only applies on the floor. Each tick removes at
        // least 1 even when deltaTime is not positive.
        if ((direction != DIR_RIGHT && direction != DIR_LEFT || ship.effects[FLAG_QUANTUM] != 0)
                && ship.effects[FLAG_ALWAYS_MOVEMENT] == 0) {

            if (ship.y >= 1368064) {
                if (ship.velocityY >= 0) {
                    if (ship.velocityX > 0) {
                        if ((40 * deltaTime) > 0) {
                            ship.velocityX -= 40 * deltaTime;
                        } else {
                            ship.velocityX--;
                        }

                        if (ship.velocityX < 0) {
                            ship.velocityX = 0;
                        }
                    }

                    if (ship.velocityX < 0) {
                        if ((40 * deltaTime) > 0) {
                            ship.velocityX += 40 * deltaTime;
                        } else {
                            ship.velocityX++;
                        }

                        if (ship.velocityX > 0) {
                            ship.velocityX = 0;
                        }
                    }

                    if (ship.velocityX > 1800) {
                        ship.velocityX = 1800;
                    }

                    if (ship.velocityX < -1800) {
                        ship.velocityX = -1800;
                    }
                }
            }
        } else {
            if (ship.velocityX > 0) {
                ship.velocityX -= 40 * deltaTime;
                if (ship.velocityX < 0) {
                    ship.velocityX = 0;
                }
            }

            if (ship.velocityX < 0) {
                ship.velocityX += 40 * deltaTime;
                if (ship.velocityX > 0) {
                    ship.velocityX = 0;
                }
            }
        }

        if ((direction == DIR_RIGHT || direction == DIR_LEFT) && ship.effects[FLAG_QUANTUM] == 0
                || ship.effects[FLAG_ALWAYS_MOVEMENT] != 0) {

            if (ship.velocityY > 1200) {
                ship.velocityY = 1200;
            }

            if (ship.velocityY < -1200) {
                ship.velocityY = -1200;
            }
        }

        if ((direction != DIR_RIGHT && direction != DIR_LEFT || ship.effects[FLAG_QUANTUM] != 0)
                && ship.effects[FLAG_ALWAYS_MOVEMENT] == 0) {

            if (ship.y >= 1368064 && ship.velocityY >= 0) {
                // The landing sound only plays after a bounce and at a downward speed of 350 or
                // more.
                if (ship.bounceCount > 0 && ship.velocityY >= 350) {
                    playSound(18, 50, 1);
                }

                ship.velocityY = 0;
                ship.y = 1368064;
                ship.bounceTimer = 0;
                ship.bounceCount = 0;
            } else {
                ship.velocityY += 3 * deltaTime;
            }

            if (ship.bounceTimer > 0) {
                if (deltaTime <= 0) {
                    ship.bounceTimer--;
                    return;
                }

                ship.bounceTimer -= deltaTime;
                if (ship.bounceTimer < 0) {
                    ship.bounceTimer = 0;
                }
            }

            // Gravity mode returns here so the flight-mode vertical friction below never acts
            // against gravity.
            return;
        }

        if (ship.velocityY > 0) {
            ship.velocityY -= 40 * deltaTime;
            if (ship.velocityY < 0) {
                ship.velocityY = 0;
            }
        }

        if (ship.velocityY < 0) {
            ship.velocityY += 40 * deltaTime;
            if (ship.velocityY > 0) {
                ship.velocityY = 0;
            }
        }
    }

    /**
     * Applies the multiplier to value, then adds a floating popup at world position x, y.
     */
    private static void addScore(int x, int y, int value) {
        // The multiplier also doubles penalties, so a hit costs 200 instead of 100. The popup
        // shows the doubled value.
        if (ship.effects[FLAG_MULTIPLIER] > 0) {
            value <<= 1;
        }

        ship.score += value;
        // The score never goes below zero.
        if (ship.score < 0) {
            ship.score = 0;
        }

        // The popup pool has 15 slots and a slot is free when its timer is not positive. When all
        // are busy the popup is dropped, but the score has already been updated.
        int freeSlot = 0;
        while (freeSlot < 15 && scorePopups[freeSlot].timer > 0) {
            freeSlot++;
        }

        if (freeSlot >= 15) {
            return;
        }

        scorePopups[freeSlot].x = x;
        scorePopups[freeSlot].y = y;
        scorePopups[freeSlot].timer = 1000;
        scorePopups[freeSlot].value = value;
        scorePopups[freeSlot].lifetime = 600;
    }

    private static void drawScorePopups() {
        for (int i = 0; i < 15; i++) {
            if (scorePopups[i].timer > 0) {
                int drawX;
                if (ship.effects[FLAG_MIRROR] > 0) {
                    drawX = ((1048576 - scorePopups[i].x) * 221 / 512 >> 11) + 9;
                } else {
                    drawX = (scorePopups[i].x * 221 / 512 >> 11) + 9;
                }
                // Unlike the ship, popups get no +15 vertical offset.
                int drawY = scorePopups[i].y * 320 / 768 >> 11;

                String valueStr = "";
                // A value of zero is shown as "+0".
                if (scorePopups[i].value >= 0) {
                    valueStr += "+";
                }
                valueStr += formatNumber(scorePopups[i].value);

                measureText(4, valueStr);
                int textWidth = 17;
                if (drawX < 3) {
                    drawX = 3;
                    textWidth = 20;
                }
                if (drawX > 237) {
                    drawX = 237;
                    textWidth = 24;
                }

                drawText(4, valueStr, drawX, drawY, textWidth);
            }
        }
    }

    private static void spawnEnemy(int count) {
        enemies[count].active = true;
        int idx = count;

        if (direction == DIR_LEFT) {
            // For non-negative draws this yields a kind from 0 to 7.
            enemies[idx].kind = ((nextRandom() % 32) >> 2);
        } else {
            enemies[idx].kind = direction;
        }

        enemies[idx].timer = 5;
        enemies[idx].velocityY = 0;
        enemies[idx].velocityX = 0;
        // For non-negative draws this gives a delay of 500..3498. The gear branch overrides it
        // with the wider 500..6498.
        cooldown = ((500 + (nextRandom() % 1500))) + ((nextRandom() % 1500));

        switch (enemies[idx].kind) {
            case ENEMY_TYPE_SHIPV:
                enemies[idx].y = (nextRandom() % 668) << 11;
                // The mask leaves only 0, 4, 64 or 68, so "< 34" holds exactly when bit 6 of the
                // draw is clear. That bit alone picks the left or right edge.
                if ((nextRandom() & 0x44) < 34) {
                    enemies[idx].x = 0;
                    enemies[idx].velocityX = (150 + (nextRandom() % 200));
                } else {
                    enemies[idx].x = 1048576;
                    enemies[idx].velocityX = -(150 + (nextRandom() % 200));
                }
                enemies[idx].timer = 1500 + (nextRandom() % 1000);
                break;
            case ENEMY_TYPE_SHIPH:
                enemies[idx].phase = (nextRandom() % (3));
                enemies[idx].y = (nextRandom() % 628) << 11;
                enemies[idx].velocityX = (250 + (nextRandom() % 100));
                // velocityY is set from the unsigned speed before the left/right sign flip. For
                // phase 2 and speed 300 it is 300; for phase 1 it is 150; for phase 0 the ship
                // flies level.
                enemies[idx].velocityY = (enemies[idx].velocityX * enemies[idx].phase) >> 1;
                if (nextRandom() % 68 < 34) {
                    enemies[idx].x = 0;
                } else {
                    enemies[idx].x = 1048576;
                    enemies[idx].velocityX = -enemies[idx].velocityX;
                }
                playSound(11, 50, 1);
                enemies[idx].duration = 300;
                break;
            case ENEMY_TYPE_LASER:
                enemies[idx].x = (nextRandom() % 512) << 11;
                enemies[idx].velocityY = 725;
                enemies[idx].y = 0;
                enemies[idx].duration = 700;
                if (nextRandom() % 61 < 30) {
                    enemies[idx].timer = 1024 * 32;
                } else {
                    enemies[idx].timer = 0;
                }
                playSound(9, 50, 1);
                break;
            case ENEMY_TYPE_GEAR:
                if (nextRandom() % 61 < 30) {
                    enemies[idx].x = 0;
                    enemies[idx].velocityX = 150 + (nextRandom() % 200);
                } else {
                    enemies[idx].x = 1048576;
                    enemies[idx].velocityX = -(150 + (nextRandom() % 200));
                }
                cooldown = ((500 + (nextRandom() % 3000))) + ((nextRandom() % 3000));
                enemies[idx].timer = 2500 + (nextRandom() % 1250);
                enemies[idx].y = (nextRandom() % 628) << 11;
                playSound(8, 50, 1);
                break;
            case ENEMY_TYPE_CRAB:
                switch (nextRandom() % 3) {
                    case 0:
                        enemies[idx].x = 0;
                        enemies[idx].velocityX = (100 + (nextRandom() % 100));
                        enemies[idx].y = (nextRandom() % 668) << 11;
                        break;
                    case 1:
                        enemies[idx].x = 1048576;
                        enemies[idx].velocityX = -(100 + (nextRandom() % 100));
                        enemies[idx].y = (nextRandom() % 668) << 11;
                        break;
                    case 2:
                        enemies[idx].x = (nextRandom() % 512) << 11;
                        enemies[idx].velocityY = (150 + (nextRandom() % 150));
                        enemies[idx].y = 0;
                        break;
                }
                enemies[idx].duration = 450;
                enemies[idx].timer = 2000 + (nextRandom() % 1500);
                break;
            case ENEMY_TYPE_SUB:
                switch (nextRandom() % 3) {
                    case 0:
                        // Subs enter 50 units inside the side or top edge rather than at the edge
                        // itself.
                        enemies[idx].x = 102400;
                        enemies[idx].velocityX = (150 + (nextRandom() % 200));
                        enemies[idx].y = (nextRandom() % 668) << 11;
                        break;
                    case 1:
                        enemies[idx].x = 946176;
                        enemies[idx].velocityX = -(150 + (nextRandom() % 200));
                        enemies[idx].y = (nextRandom() % 668) << 11;
                        break;
                    case 2:
                        enemies[idx].x = (nextRandom() % 512) << 11;
                        enemies[idx].velocityY = (700 + (nextRandom() % 50));
                        enemies[idx].y = 102400;
                        break;
                }
                enemies[idx].duration = 4;
                enemies[idx].timer = 1500;
                playSound(28, 50, 1);
                break;
            case ENEMY_TYPE_ROT_LASER:
                // Picks one of four edges. The start points are inset 10 units, so y ranges over
                // 10..657 units and x over 10..501.
                switch ((nextRandom() % 40) / 10) {
                    case 0:
                        enemies[idx].x = 20480;
                        enemies[idx].velocityX = 1;
                        enemies[idx].y = (10 + (nextRandom() % (668 - 20))) << 11;
                        break;
                    case 1:
                        enemies[idx].x = 1028096;
                        enemies[idx].velocityX = -1;
                        enemies[idx].y = (10 + (nextRandom() % (668 - 20))) << 11;
                        break;
                    case 2:
                        enemies[idx].x = (10 + (nextRandom() % (512 - 20))) << 11;
                        enemies[idx].velocityY = 1;
                        enemies[idx].y = 40960;
                        break;
                    case 3:
                        enemies[idx].x = (10 + (nextRandom() % (512 - 20))) << 11;
                        enemies[idx].velocityY = -1;
                        enemies[idx].y = 1357824;
                        break;
                }
                if ((nextRandom() & 0xff) < 127) {
                    playSound(12, 50, 1);
                } else {
                    playSound(13, 50, 1);
                }
                enemies[idx].timer = 1500;
                break;
            case ENEMY_TYPE_UFO:
                enemies[idx].x = (nextRandom() % 512) << 11;
                enemies[idx].velocityY = ((600 + (nextRandom() % 50)));
                // Starts 192 units above the field (393216 = 192 << 11).
                enemies[idx].y = -(512 * 768);
                playSound(10, 50, 1);
                break;
        }

        // Only the rotating laser skips the halving because its velocities are just ±1 direction
        // signs. A right shift would turn 1 into 0 but leave -1 as -1 (-1 >> 1 == -1), so one
        // direction would stop moving.
        if (enemies[idx].kind != ENEMY_TYPE_ROT_LASER) {
            enemies[idx].velocityX >>= 1;
            enemies[idx].velocityY >>= 1;
        }
        // Every kind's timer is doubled, including the default of 5 for kinds that never set it.
        // For example, the sub's 1500 becomes 3000 and the laser's 32768 becomes 65536.
        enemies[idx].timer <<= 1;
    }

    private static void deactivateEnemies() {
        // Assumes enemies holds at least 4 slots.
        for (int i = 0; i < 4; i++) {
            enemies[i].active = false;
        }
    }

}
