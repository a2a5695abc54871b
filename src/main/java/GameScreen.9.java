import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] palette;
    private static int frameCount;
    private static int frameCounter;
    private static int colorType;
    private static byte[] ihdrTag = "IHDR".getBytes();
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] chunkBuffer = new byte[4096];
    private static byte[] imageBuffer = new byte[88963];
    private static byte[] outputBuffer = new byte[88963];
    private static int frameTick = 0;
    private static int currentTrack = 1;
    private static int currentTime = -1;
    private static int accumulated;
    private static int frameDelta2;
    private static int elapsed;
    private static int counter;
    private static int state;
    private static int[] rngState = new int[4];
    private static int substate;
    private static DataInputStream dataStream;
    private static Graphics graphics;
    private static int cameraX;
    private static int cameraY;
    private static int cameraZ;
    private static int cameraDepth;
    private static int frameDelta;
    private static int direction;
    private static int level;
    private static int cooldown;
    private static short[] sineTable;
    private static GameState player;
    private static Enemy[] enemies;
    private static Hero gameSettings;
    private static int mapRequirement;

    private static void explodeSprite(int index) {
        // Defaults used for kinds without their own values: effect type 3, count 3 plus
        // nextRandom() % 3.
        int delta = 3, randDelta = 3 + nextRandom() % 3;
        // The slot is freed before the effects, so it can respawn once the cooldown allows.
        enemies[index].crc = false;
        switch (enemies[index].kind) {
            case 0:
                delta = 0;
                randDelta = 2 + nextRandom() % 2;
                if (isNearPlayer(enemies[index].posX, enemies[index].posY, 110, false))
                    decreaseHealth();
                playSound(41, 50, 1);
                break;
            case 1:
                delta = 0;
                if (isNearPlayer(enemies[index].posX, enemies[index].posY, 120, false))
                    decreaseHealth();
                // (nextRandom() & 0xff) < 127 picks the first sound 127 times in 256.
                if ((nextRandom() & 0xff) < 127)
                    playSound(43, 50, 1);
                else
                    playSound(5, 50, 1);
                break;
            case 2:
                delta = 2;
                randDelta = 1;
                if (isNearPlayer(enemies[index].posX, enemies[index].posY, 135, false))
                    decreaseHealth();
                playSound(44, 50, 1);
                break;
            case 3:
                delta = 1;
                randDelta = 2 + nextRandom() % 2;
                if (isNearPlayer(enemies[index].posX, enemies[index].posY, 160, false))
                    decreaseHealth();
                playSound(39, 50, 1);
                break;
            case 4:
                spawnEffects(0, 1, enemies[index].posX, enemies[index].posY);
                spawnEffects(5, 7 + nextRandom() % 9, enemies[index].posX, enemies[index].posY);
                delta = 6;
                if (isNearPlayer(enemies[index].posX, enemies[index].posY, 140, false))
                    decreaseHealth();
                playSound(45, 50, 1);
                break;
            case 5:
                spawnEffects(4, 5 + nextRandom() % 3, enemies[index].posX, enemies[index].posY);
                delta = 5;
                if (isNearPlayer(enemies[index].posX, enemies[index].posY, 130, false))
                    decreaseHealth();
                if ((nextRandom() & 0xff) < 127)
                    playSound(42, 50, 1);
                else
                    playSound(4, 50, 1);
                break;
            case 6:
                // The five bursts lie along the velocity line at 8, 6, 4, 2 and 1 times vel << 16
                // from the position. The hit radii below shrink from 85 to 75 in the same order.
                spawnEffects(0, 1, enemies[index].posX + (enemies[index].velX << 19), enemies[index].posY + (enemies[index].velY << 19));
                spawnEffects(0, 1, enemies[index].posX + (enemies[index].velX << 19) - (enemies[index].velX << 17), enemies[index].posY + (enemies[index].velY << 19) - (enemies[index].velY << 17));
                spawnEffects(0, 1, enemies[index].posX + (enemies[index].velX << 18), enemies[index].posY + (enemies[index].velY << 18));
                spawnEffects(0, 1, enemies[index].posX + (enemies[index].velX << 17), enemies[index].posY + (enemies[index].velY << 17));
                spawnEffects(4, 2, enemies[index].posX + (enemies[index].velX << 16), enemies[index].posY + (enemies[index].velY << 16));
                delta = 5;
                randDelta = 2 + nextRandom() % 2;
                // The || chain short-circuits, so touching several of the five points still costs
                // only one decreaseHealth.
                if (isNearPlayer(enemies[index].posX + (enemies[index].velX << 19), enemies[index].posY + (enemies[index].velY << 19), 85, false)
                        || isNearPlayer(enemies[index].posX + (enemies[index].velX << 19) - (enemies[index].velX << 17), enemies[index].posY + (enemies[index].velY << 19) - (enemies[index].velY << 17), 82, false)
                        || isNearPlayer(enemies[index].posX + (enemies[index].velX << 18), enemies[index].posY + (enemies[index].velY << 18), 82, false)
                        || isNearPlayer(enemies[index].posX + (enemies[index].velX << 17), enemies[index].posY + (enemies[index].velY << 17), 80, false)
                        || isNearPlayer(enemies[index].posX + (enemies[index].velX << 16), enemies[index].posY + (enemies[index].velY << 16), 75, false))
                    decreaseHealth();
                playSound(40, 50, 1);
                break;
            case 7:
                for (int j = 0; j < 4; j++) {
                    // 512 << 11 is 1048576, the world width, and 768 << 11 covers the height and
                    // more, so these 20 effects spread over the whole field.
                    spawnEffects(1, 1, (nextRandom() % 512) << 11, (nextRandom() % 768) << 11);
                    spawnEffects(0, 1, (nextRandom() % 512) << 11, (nextRandom() % 768) << 11);
                    spawnEffects(5, 1, (nextRandom() % 512) << 11, (nextRandom() % 768) << 11);
                    spawnEffects(6, 1, (nextRandom() % 512) << 11, (nextRandom() % 768) << 11);
                    spawnEffects(4, 1, (nextRandom() % 512) << 11, (nextRandom() % 768) << 11);
                }
                playSound(39, 50, 1);
                explodeShip();
                randDelta = 5;
                delta = 1;
                break;
            default:
                break;
        }
        // This closing burst runs for every kind, including default, at the sprite's own position.
        spawnEffects(delta, randDelta, enemies[index].posX, enemies[index].posY);
    }

    /**
     * Advances the four enemy slots for one frame in order: cooldown, spawn, kind behaviour,
     * movement, bounds, timers, then contact with the player.
     */
    private static void updateSprites() {
        int inc = 2;

        // Step multiplier for all countdowns and movement: 1 while player.ihdrType[20] is set, 3
        // above level 3, otherwise 2.
        if (player.ihdrType[20] > 0)
            inc = 1;
        else if (level > 3)
            inc = 3;

        if (cooldown > 0) {
            // A non-positive frameDelta still counts down one step of inc, so the timer moves even
            // without elapsed frames. Only the scaled branch clamps at 0.
            if (frameDelta <= 0)
                cooldown -= inc;
            else {
                cooldown -= frameDelta * inc;
                if (cooldown < 0)
                    cooldown = 0;
            }
        }

        for (int i = 0; i < 4; i++) {
            if (!enemies[i].crc) {
                // An empty slot is refilled only after the cooldown ends, while
                // player.lastFrameIndex is below mapRequirement and player.ihdrType[0] is zero.
                // Slot i must also be no higher than level >> 1, except on level 6. For example,
                // level 2 uses slots 0 and 1, level 5 uses 0 to 2, and level 6 uses all four.
                if (cooldown > 0 || player.lastFrameIndex >= mapRequirement || player.ihdrType[0] != 0 || (i > (level >> 1) && level != 6))
                    continue;
                // A slot spawned here is not skipped. It goes on through movement, bounds and
                // contact in the same frame.
                spawnEnemy(i);
            }

            if (enemies[i].kind == 2) {
                if (enemies[i].health > 0) {
                    if (frameDelta <= 0)
                        enemies[i].health -= inc;
                    else {
                        enemies[i].health -= frameDelta * inc;
                        if (enemies[i].health < 0)
                            enemies[i].health = 0;
                    }
                }
                // Kind 2's speed depends on its health. Above 400 it moves 200 sideways and 250
                // down, from 1 to 400 it moves 100 and 300, and at 0 it falls straight down at
                // 350. timer == 0 means it moves toward +X.
                if (enemies[i].health <= 0) {
                    enemies[i].velX = 0;
                    enemies[i].velY = 350;
                } else if (enemies[i].health <= 400) {
                    if (enemies[i].timer == 0)
                        enemies[i].velX = 100;
                    else
                        enemies[i].velX = -100;
                    enemies[i].velY = 300;
                } else {
                    if (enemies[i].timer == 0)
                        enemies[i].velX = 200;
                    else
                        enemies[i].velX = -200;
                    enemies[i].velY = 250;
                }
            }

            // Kind 5 gains downward speed each frame while unfrozen, so it falls in an arc and
            // bounces.
            if (enemies[i].kind == 5 && player.ihdrType[0] == 0)
                enemies[i].velY += frameDelta * inc;
            if (enemies[i].kind == 1) {
                if (enemies[i].health > 0) {
                    if (frameDelta <= 0)
                        enemies[i].health -= inc;
                    else {
                        enemies[i].health -= frameDelta * inc;
                        if (enemies[i].health < 0)
                            enemies[i].health = 0;
                    }
                }
                if (enemies[i].health <= 0) {
                    // When its health runs out, kind 1 emits two effects behind itself, moving
                    // backwards at 3x and 2x its own velocity with random jitter of up to 127 and
                    // 255. Health then restarts at 180 to 211, so it emits again.
                    spawnEffect(5, enemies[i].posX - (enemies[i].velX << 9), enemies[i].posY - (enemies[i].velY << 9),
                            -enemies[i].velX - (enemies[i].velX << 1) - (nextRandom() & 0x7f) + (nextRandom() & 0x7f),
                            -enemies[i].velY - (enemies[i].velY << 1) - (nextRandom() & 0x7f) + (nextRandom() & 0x7f)
                    );
                    spawnEffect(4, enemies[i].posX - (enemies[i].velX << 9), enemies[i].posY - (enemies[i].velY << 9),
                            -(enemies[i].velX << 1) - (nextRandom() & 0xff) + (nextRandom() & 0xff),
                            -(enemies[i].velY << 1) - (nextRandom() & 0xff) + (nextRandom() & 0xff));
                    enemies[i].health = 180 + (nextRandom() & 0x1f);
                }
            }

            // Kind 6 never moves, and kind 3 moves only while its timer is above 2000. Own motion
            // stops while player.ihdrType[0] is nonzero, but the scroll below does not.
            if (enemies[i].kind != 6 && (enemies[i].kind != 3 || enemies[i].timer > 2000)) {
                if (player.ihdrType[0] == 0) {
                    enemies[i].posX += enemies[i].velX * frameDelta * inc;
                    enemies[i].posY += enemies[i].velY * frameDelta * inc;
                }

                if (enemies[i].kind != 5) {
                    // Scrolling for direction 7 or 0 is 64 per frameDelta, not scaled by inc. Kind
                    // 5 ignores it.
                    if (direction == 7) enemies[i].posY += 64 * frameDelta;
                    else if (direction == 0) enemies[i].posY -= 64 * frameDelta;
                }
            }

            // Only kinds 4 and 5 rebound off the side edges, keeping 7/8 of their speed: velX 200
            // becomes -175. Checking the sign first means a rebound fires once per crossing, even
            // though posX is not pulled back inside.
            if (enemies[i].velX > 0 && enemies[i].posX > 1048576) {
                if (enemies[i].kind != 5 && enemies[i].kind != 4)
                    enemies[i].crc = false;
                else
                    enemies[i].velX = -(enemies[i].velX - (enemies[i].velX >> 3));
            }
            if (enemies[i].velX < 0 && enemies[i].posX < 0) {
                if (enemies[i].kind != 5 && enemies[i].kind != 4)
                    enemies[i].crc = false;
                else
                    enemies[i].velX = -(enemies[i].velX - (enemies[i].velX >> 3));
            }

            // 1368064 is 668 << 11. Kinds 1 and 2 explode there, kind 7 leaves only past 1654784
            // (808 << 11), and any other kind not listed is dropped.
            if (enemies[i].velY > 0 && enemies[i].posY > 1368064) {
                switch (enemies[i].kind) {
                    case 1:
                    case 2:
                        explodeSprite(i);
                        break;
                    case 5:
                        if (enemies[i].health > 0) {
                            playSound(27, 50, 1);
                            enemies[i].health--;
                        }
                    // Kind 5 falls through into kind 4 on purpose: it loses one health with a
                    // sound, then gets the same clamp and bounce as kind 4.
                    case 4:
                        enemies[i].posY = 1368064;
                        enemies[i].velY = -(enemies[i].velY - (enemies[i].velY >> 3));
                        break;
                    case 7:
                        if (enemies[i].posY >= 1654784) enemies[i].crc = false;
                        break;
                    default:
                        enemies[i].crc = false;
                }
            }
            // Leaving the top removes every kind, including the bouncing kinds 4 and 5.
            if (enemies[i].velY < 0 && enemies[i].posY < 0)
                enemies[i].crc = false;

            switch (enemies[i].kind) {
                case 0:
                case 3:
                case 5:
                    if (player.ihdrType[0] == 0 && enemies[i].timer > 0) {
                        if (frameDelta <= 0)
                            enemies[i].timer -= inc;
                        else {
                            enemies[i].timer -= frameDelta * inc;
                            if (enemies[i].timer < 0)
                                enemies[i].timer = 0;
                        }
                    }
                    if (enemies[i].timer <= 0) {
                        explodeSprite(i);
                        // Returning instead of breaking ends the whole update, so the slots after
                        // i are not moved or checked this frame, and this slot skips the contact
                        // check below.
                        return;
                    }
                    break;
                case 4:
                    if (player.ihdrType[0] == 0) {
                        if (enemies[i].health > 0) {
                            if (frameDelta <= 0)
                                enemies[i].health -= inc;
                            else {
                                enemies[i].health -= frameDelta * inc;
                                if (enemies[i].health < 0)
                                    enemies[i].health = 0;
                            }
                        }
                        if (enemies[i].health <= 0) {
                            // Health is a retarget timer for kind 4. At 0 it picks a random
                            // heading out of 512 and waits 450 more.
                            enemies[i].phase = nextRandom() & 0x1ff;
                            enemies[i].velX = sineTable[enemies[i].phase] << 1;
                            // Addition binds tighter than &, so this reads sineTable[(phase + 128)
                            // & 0x1ff]. A quarter turn of the 512-entry table gives the cosine, so
                            // the new heading is a unit direction scaled by 2. sineTable must hold
                            // at least 512 entries.
                            enemies[i].velY = sineTable[enemies[i].phase + 128 & 0x1ff] << 1;
                            enemies[i].health = 450;
                        }
                    }
                    if (player.ihdrType[0] == 0 && enemies[i].timer > 0) {
                        if (frameDelta <= 0)
                            enemies[i].timer -= inc;
                        else {
                            enemies[i].timer -= frameDelta * inc;
                            if (enemies[i].timer < 0)
                                enemies[i].timer = 0;
                        }
                    }
                    if (enemies[i].timer <= 0) {
                        explodeSprite(i);
                        return;
                    }
                    break;
                case 6:
                    if (player.ihdrType[0] == 0 && enemies[i].timer > 0) {
                        if (frameDelta <= 0)
                            enemies[i].timer -= inc;
                        else {
                            enemies[i].timer -= frameDelta * inc;
                            if (enemies[i].timer < 0)
                                enemies[i].timer = 0;
                        }
                    }
                    if (enemies[i].timer <= 0) {
                        explodeSprite(i);
                        return;
                    }
                    break;
                default:
                    break;
            }

            // Contact radius by kind. Kind 6 has none here and is hit only through its own timed
            // explosion.
            if (player.soundLoops > 0) {
                int offset = -1;
                switch (enemies[i].kind) {
                    case 0:
                        offset = 56;
                        break;
                    case 1:
                        offset = 63;
                        break;
                    case 2:
                        offset = 64;
                        break;
                    case 3:
                        offset = 54;
                        break;
                    case 4:
                        offset = 55;
                        break;
                    // After a hit from isInRange, kind 7 falls through to default with offset
                    // still -1, so no second contact test runs. explodeSprite for kind 7 calls
                    // explodeShip as well.
                    case 7:
                        if (isInRange(enemies[i].posX, enemies[i].posY, 60, 130)) {
                            explodeShip();
                            explodeSprite(i);
                        }
                    default:
                        break;
                }
                // Kind 5 can touch the player only while player.ihdrType[11] is set.
                if (player.ihdrType[11] > 0 && enemies[i].kind == 5)
                    offset = 56;
                if (offset != -1 && isNearPlayer(enemies[i].posX, enemies[i].posY, offset, false)) {
                    decreaseHealth();
                    explodeSprite(i);
                }
            }
        }
    }

    private static void drawExplosion(int x, int y, int radius) {
        radius += 20;
        // Uses the same 320/768 scale as the Y axis. Radius 100 becomes 120 * 320 / 768 = 50, the
        // outer ring is 50 to 54, and the inner ring is up to 5 smaller.
        int originRadius = radius * 320 / 768;
        radius = originRadius + nextRandom() % 5;
        graphics.drawArc(x - radius, y - radius, radius << 1, radius << 1, 0, 360);
        radius -= nextRandom() % 6;
        graphics.drawArc(x - radius, y - radius, radius << 1, radius << 1, 0, 360);
    }

    /**
     * Draws each active slot. Kind 0 writes into health here, so call order against updateSprites
     * matters.
     */
    private static void drawSprites() {
        int startX, startY, tile;
        for (int i = 0 ; i < 4 ; i++) {
            if (!enemies[i].crc) continue;
            int unit = 3;

            int offsetMultiplier = 0;
            switch (enemies[i].kind) {
                case 1:
                    offsetMultiplier = enemies[i].velX < 0 ? 1 : 0;
                    break;
                case 2:
                    offsetMultiplier = enemies[i].health > 0 && enemies[i].timer != 0 ? 1 : 0;
                    break;
            }
            // Fixed-point world position to screen pixels, mirrored horizontally while flipped
            startX = 9 + (player.ihdrType[6] > 0 ? (1048576 - enemies[i].posX) * 221 / 512 >> 11 : ((enemies[i].posX * 221) / 512) >> 11);
            // World Y maps to pixels by 320/768 and then >> 11. The bottom edge 1368064 gives
            // 437780480 / 768 = 570026, and >> 11 gives 278. The product stays below 2^31 for Y up
            // to about 6.7 million.
            startY = (((enemies[i].posY * 320) / 768) >> 11);

            // offsetMultiplier * unit is nonzero exactly when offsetMultiplier is, so this gives 4
            // for a marked facing and 0 otherwise, swapped while player.ihdrType[6] is set.
            int unit2 = player.ihdrType[6] > 0 ? offsetMultiplier * unit != 0 ? 0 : 4 : offsetMultiplier * unit != 0 ? 4 : 0;
            switch (enemies[i].kind) {
                case 0:
                    // timer % 2400 picks one of twelve 200-tick bands. The tile cycles every band
                    // and the last drawTile argument steps 0 to 3 every 600 ticks. Odd slots walk
                    // the bands in reverse, so neighbouring sprites turn the opposite way.
                    int j = enemies[i].timer % 2400;
                    int k = enemies[i].timer > 1000 || enemies[i].timer % 250 > 40 || player.ihdrType[0] > 0 ? 1 : 0;
                    // For kind 0 the draw pass writes the chosen tile number into health, so
                    // drawing changes sprite state.
                    if (i % 2 == 0) {
                        if (j < 200) {
                            if (k != 0) {
                                tile = 307;
                                enemies[i].health = tile;
                            } else {
                                tile = 343;
                                enemies[i].health = tile;
                            }
                            drawTile(tile, startX, startY, unit, 0);
                        } else if (j < 400) {
                            if (k != 0) {
                                tile = 304;
                                enemies[i].health = tile;
                            } else {
                                tile = 303;
                                enemies[i].health = tile;
                            }
                            drawTile(tile, startX, startY, unit, 0);
                        } else if (j < 600) {
                            if (k != 0) {
                                tile = 306;
                                enemies[i].health = tile;
                            } else {
                                tile = 305;
                                enemies[i].health = tile;
                            }
                            drawTile(tile, startX, startY, unit, 0);
                        } else if (j < 800) {
                            if (k != 0) {
                                tile = 307;
                                enemies[i].health = tile;
                            } else {
                                tile = 343;
                                enemies[i].health = tile;
                            }
                            drawTile(tile, startX, startY, unit, 1);
                        } else if (j < 1000) {
                            if (k != 0) {
                                tile = 304;
                                enemies[i].health = tile;
                            } else {
                                tile = 303;
                                enemies[i].health = tile;
                            }
                            drawTile(tile, startX, startY, unit, 1);
                        } else if (j < 1200) {
                            if (k != 0) {
                                tile = 306;
                                enemies[i].health = tile;
                            } else {
                                tile = 305;
                                enemies[i].health = tile;
                            }
                            drawTile(tile, startX, startY, unit, 1);
                        } else if (j < 1400) {
                            if (k != 0) {
                                tile = 307;
                                enemies[i].health = tile;
                            } else {
                                tile = 343;
                                enemies[i].health = tile;
                            }
                            drawTile(tile, startX, startY, unit, 2);
                        } else if (j < 1600) {
                            if (k != 0) {
                                tile = 304;
                                enemies[i].health = tile;
                            } else {
                                tile = 303;
                                enemies[i].health = tile;
                            }
                            drawTile(tile, startX, startY, unit, 2);
                        } else if (j < 1800) {
                            if (k != 0) {
                                tile = 306;
                                enemies[i].health = tile;
                            } else {
                                tile = 305;
                                enemies[i].health = tile;
                            }
                            drawTile(tile, startX, startY, unit, 2);
                        } else if (j < 2000) {
                            if (k != 0) {
                                tile = 307;
                                enemies[i].health = tile;
                            } else {
                                tile = 343;
                                enemies[i].health = tile;
                            }
                            drawTile(tile, startX, startY, unit, 3);
                        } else if (j < 2200) {
                            if (k != 0) {
                                tile = 304;
                                enemies[i].health = tile;
                            } else {
                                tile = 303;
                                enemies[i].health = tile;
                            }
                            drawTile(tile, startX, startY, unit, 3);
                        } else {
                            if (k != 0) {
                                tile = 306;
                                enemies[i].health = tile;
                            } else {
                                tile = 305;
                                enemies[i].health = tile;
                            }
                            drawTile(tile, startX, startY, unit, 3);
                        }
                    } else {
                        if (j > 2200) {
                            if (k != 0) {
                                tile = 307;
                                enemies[i].health = tile;
                            } else {
                                tile = 343;
                                enemies[i].health = tile;
                            }
                            drawTile(tile, startX, startY, unit, 0);
                        } else if (j > 2000) {
                            if (k != 0) {
                                tile = 304;
                                enemies[i].health = tile;
                            } else {
                                tile = 303;
                                enemies[i].health = tile;
                            }
                            drawTile(tile, startX, startY, unit, 0);
                        } else if (j > 1800) {
                            if (k != 0) {
                                tile = 306;
                                enemies[i].health = tile;
                            } else {
                                tile = 305;
                                enemies[i].health = tile;
                            }
                            drawTile(tile, startX, startY, unit, 0);
                        } else if (j > 1600) {
                            if (k != 0) {
                                tile = 307;
                                enemies[i].health = tile;
                            } else {
                                tile = 343;
                                enemies[i].health = tile;
                            }
                            drawTile(tile, startX, startY, unit, 1);
                        } else if (j > 1400) {
                            if (k != 0) {
                                tile = 304;
                                enemies[i].health = tile;
                            } else {
                                tile = 303;
                                enemies[i].health = tile;
                            }
                            drawTile(tile, startX, startY, unit, 1);
                        } else if (j > 1200) {
                            if (k != 0) {
                                tile = 306;
                                enemies[i].health = tile;
                            } else {
                                tile = 305;
                                enemies[i].health = tile;
                            }
                            drawTile(tile, startX, startY, unit, 1);
                        } else if (j > 1000) {
                            if (k != 0) {
                                tile = 307;
                                enemies[i].health = tile;
                            } else {
                                tile = 343;
                                enemies[i].health = tile;
                            }
                            drawTile(tile, startX, startY, unit, 2);
                        } else if (j > 800) {
                            if (k != 0) {
                                tile = 304;
                                enemies[i].health = tile;
                            } else {
                                tile = 303;
                                enemies[i].health = tile;
                            }
                            drawTile(tile, startX, startY, unit, 2);
                        } else if (j > 600) {
                            if (k != 0) {
                                tile = 306;
                                enemies[i].health = tile;
                            } else {
                                tile = 305;
                                enemies[i].health = tile;
                            }
                            drawTile(tile, startX, startY, unit, 2);
                        } else if (j > 400) {
                            if (k != 0) {
                                tile = 307;
                                enemies[i].health = tile;
                            } else {
                                tile = 343;
                                enemies[i].health = tile;
                            }
                            drawTile(tile, startX, startY, unit, 3);
                        } else if (j > 200) {
                            if (k != 0) {
                                tile = 304;
                                enemies[i].health = tile;
                            } else {
                                tile = 303;
                                enemies[i].health = tile;
                            }
                            drawTile(tile, startX, startY, unit, 3);
                        } else {
                            if (k != 0) {
                                tile = 306;
                                enemies[i].health = tile;
                            } else {
                                tile = 305;
                                enemies[i].health = tile;
                            }
                            drawTile(tile, startX, startY, unit, 3);
                        }
                    }
                    break;
                case 1:
                    switch (enemies[i].phase) {
                        case 0:
                            drawTile(308, startX, startY, unit, unit2);
                            break;
                        case 1:
                            drawTile(301, startX, startY, unit, unit2);
                            break;
                        case 2:
                            drawTile(302, startX, startY, unit, unit2);
                            break;
                    }
                    break;
                case 2:
                    if (enemies[i].health <= 0)
                        tile = 309;
                    else if (enemies[i].health <= 400) {
                        tile = 299;
                    } else {
                        tile = 300;
                    }
                    drawTile(tile, startX, startY, unit, unit2);
                    break;
                case 3:
                    // Kind 3 draws its beam toward the screen edge it faces: from x 0 to the
                    // sprite, or from the sprite to x 240. It is a 3-pixel 0x880000 band with a
                    // 1-pixel 0x550000 line along its bottom.
                    if (player.ihdrType[6] == 0 && enemies[i].velX > 0 || player.ihdrType[6] != 0 && enemies[i].velX < 0) {
                        offsetMultiplier = 4;

                        graphics.setColor(8912896);
                        graphics.fillRect(0, startY - 3, startX, 3);
                        graphics.setColor(5570560);
                        graphics.fillRect(0, startY - 1, startX, 1);
                    } else {
                        offsetMultiplier = 0;

                        graphics.setColor(8912896);
                        graphics.fillRect(startX, startY - 3, 240 - startX, 3);
                        graphics.setColor(5570560);
                        graphics.fillRect(startX, startY - 1, 240 - startX, 1);
                    }
                    // Flashes the alternate tile for 41 of every 250 ticks in the last 1000 ticks
                    // of the timer, and not while player.ihdrType[0] is positive.
                    if (enemies[i].timer <= 1000 && enemies[i].timer % 250 <= 40 && player.ihdrType[0] <= 0)
                        tile = 344;
                    else
                        tile = 310;
                    drawTile(tile, startX, startY, unit, offsetMultiplier);
                    break;
                case 4:
                    if (enemies[i].timer <= 1000 && enemies[i].timer % 250 <= 40 && player.ihdrType[0] <= 0)
                        tile = 345;
                    else
                        tile = 311;
                    drawTile(tile, startX, startY, unit, unit2);
                    break;
                case 5:
                    // Kind 5 flashes only in its last 400 ticks.
                    if (enemies[i].timer <= 400 && enemies[i].timer % 250 <= 40 && player.ihdrType[0] <= 0)
                        tile = 346;
                    else
                        tile = 312;
                    drawTile(tile, startX, startY, unit, unit2);
                    break;
                case 6:
                    // The last argument follows the velocity: left and right swap while flipped,
                    // and 0 covers upward or zero velocity.
                    if (player.ihdrType[6] > 0)
                        drawTile(313, startX, startY, unit, enemies[i].velX > 0 ? 3 : (enemies[i].velX < 0 ? 1 : (enemies[i].velY > 0 ? 2 : 0)));
                    else
                        drawTile(313, startX, startY, unit, enemies[i].velX > 0 ? 1 : (enemies[i].velX < 0 ? 3 : (enemies[i].velY > 0 ? 2 : 0)));
                    break;
                case 7:
                    drawTile(446, startX, startY, unit, unit2);
                    startY -= 69;
                    // The frame picked depends on screen height, not time, so it alternates as the
                    // sprite moves down. Java's % keeps the sign of a negative startY, so
                    // positions above the screen always draw 347.
                    if (startY % 40 < 20)
                        tile = 347;
                    else
                        tile = 348;
                    drawTile(tile, startX, startY, unit, unit2);
                    break;
            }
        }
    }

    private static void resetTimer() {
        gameSettings.crc = false;
        gameSettings.timeout = 4000;
        gameSettings.selected = -1;
    }

    private static void startLevel(int dir) {
        // Clears the mirror flag ihdrType[6] and flags 16 and 17 before enemies and effects are
        // reset.
        player.ihdrType[17] = 0;
        player.ihdrType[16] = 0;
        player.ihdrType[6] = 0;
        direction = dir;
        // Directions above 7 are clamped. The scroll code only reacts to 0 and 7.
        if (dir > 7)
            direction = 7;
        resetTimer();
        deactivateEnemies();

        clearEffects();
    }
}
