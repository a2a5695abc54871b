import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
    private static int[] crcTable;
    private static int bitBuffer;
    private static int bitCount;
    private static int inputPosition;
    private static byte[] ihdrTag = "IHDR".getBytes();
    private static byte[] plteTag = "PLTE".getBytes();
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] inflateWindow = new byte[4096];
    private static byte[] compressedData = new byte[88963];
    private static int dataLength;
    private static byte[] imageData = new byte[88963];
    private static Image[] images = new Image[530];
    private static int loadedImages = 0;
    private static int loadStep;
    private static int selectedItem = -1;
    private static int lastTickTime;
    private static int frameCounter;
    private static int deltaTime;
    private static int screenState;
    private static int[] randomState = new int[4];
    private static int[] tileData;
    private static int tileCount;
    private static boolean[] keyFlags = new boolean[20];
    private static Graphics graphics;
    private static boolean repaintNeeded;
    private static int menuIndex;
    private static int menuScroll;
    private static int menuCount;
    private static int textWidth;
    private static int textHeight;
    private static int dialogState;
    private static int dialogTimer;
    private static String dialogText;
    private static int highScore;
    private static int totalScore;
    private static int soundVolume;
    private static int languageIndex;
    private static int unlockedLevels;
    private static int selectedLevel;
    private static int stepTime;
    private static int worldType;
    private static int levelIndex;
    private static int spawnTimer;
    private static boolean musicRestart;
    private static short[] sineTable;
    private static Particle[] particles;
    private static Player player;
    private static Effect[] effects;
    private static Enemy[] enemies;
    private static Bonus bonus;
    private static boolean interruptHandled;
    private static int overlayButton;
    private static int currentMusic;
    private static boolean musicResume;
    private static boolean interrupted;
    private static boolean refreshPending;
    private static int[] levelTable;
    private static int targetScore;
    private static int levelTimer;
    private static int endCountdown;
    private static int clockFrame;

    private static boolean updateGame()
    {
        // While interrupted nothing updates: sound stops and the frame reports false.
        if (interrupted)
        {
            stopSound();
            interruptHandled = true;
            return false;
        }

        if (refreshPending)
        {
            refresh();
            refreshPending = false;
        }

        // Long frames are capped at 300, so a single slow frame advances movement and timers by at
        // most 300. The end countdown below still uses the uncapped deltaTime.
        if ((stepTime = deltaTime) > 300)
        {
            stepTime = 300;
        }

        // Once the countdown has settled at 1 the level is over, so only a repaint is requested
        // and no state moves.
        if (endCountdown == 1)
        {
            repaintNeeded = true;
            return true;
        }

        updatePlayer();

        // powerup 3 runs the player update twice per frame
        if (player.powerups[3] > 0)
        {
            updatePlayer();
        }

        if (worldType == 7 && endCountdown != 1)
        {
            spawnObjects(7, 1, 512 * scaleUnit(), 668 * scaleUnit());
        }

        if (worldType != 7 && player.powerups[1] != 0 && endCountdown != 1)
        {
            // The spawn timer floors at 0, then restarts at 300 and spawns one or two objects each
            // time it expires.
            if (spawnTimer > 0)
            {
                if (stepTime <= 0)
                {
                    spawnTimer--;
                }

                else if ((spawnTimer -= stepTime) < 0)
                {
                    spawnTimer = 0;
                }
            }

            if (spawnTimer <= 0)
            {
                spawnTimer = 300;
                spawnObjects(3, 1 + nextRandom() % 2, 512 * scaleUnit(), 668 * scaleUnit());
            }
        }

        updateEnemies();
        // Timers below subtract at least 1, so they still run out when a frame reports zero or
        // negative time.
        int elapsed = stepTime <= 0 ? 1 : stepTime;

        for (int i = 0; i < 15; i++)
        {
            if (effects[i].lifetime > 0)
            {
                if (effects[i].shrinkTime > 0)
                {
                    effects[i].size -= 410 * stepTime;
                    effects[i].shrinkTime -= elapsed;
                }

                // Effects shrink by 410 per time unit but never go below 81920. Reaching that
                // floor also ends the shrink phase.
                if (effects[i].size < 81920)
                {
                    effects[i].size = 81920;
                    effects[i].shrinkTime = 0;
                }

                effects[i].lifetime -= elapsed;
            }
        }

        updatePickups();

        for (int i = 0; i < 130; i++)
        {
            if (particles[i].life > 0)
            {
                if (particles[i].life > 0)
                {
                    if (stepTime <= 0)
                    {
                        particles[i].life--;
                    }

                    else
                    {
                        particles[i].life -= stepTime;

                        if (particles[i].life < 0)
                        {
                            particles[i].life = 0;
                        }
                    }
                }

                // Besides their own velocity, world 0 particles drift up and world 7 particles
                // drift down by half the step.
                if (worldType == 0)
                {
                    particles[i].y -= stepTime >> 1;
                }

                else if (worldType == 7)
                {
                    particles[i].y += stepTime >> 1;
                }

                particles[i].x += particles[i].velocityX * stepTime;
                particles[i].y += particles[i].velocityY * stepTime;
            }
        }

        if (endCountdown == 0)
        {
            if (player.score >= targetScore)
            {
                // When the target score is reached, any enemy still active in the four slots is
                // removed. A 2000 countdown then runs before the result screen.
                int index = 0;
                int anyActive;

                while (true)
                {
                    if (index >= 4)
                    {
                        anyActive = 0;
                        break;
                    }

                    if (enemies[index].active)
                    {
                        anyActive = 1;
                        break;
                    }

                    index++;
                }

                if (anyActive != 0)
                {
                    removeEnemies();
                }

                endCountdown = 2000;
                vibrate(100);
                playSound(23, 50, 1);
                playSound(7, 50, 1);
            }
        }

        else if (endCountdown > 0)
        {
            if (overlayButton != 0)
            {
                clearUi();
                overlayButton = 0;
            }

            // The ternary binds tighter than -=, so the countdown drops by deltaTime, or by 1 when
            // deltaTime is zero or negative. The result screen opens exactly once, because the
            // test needs a value above 1 and the countdown is then pinned at 1. This uses the raw
            // deltaTime, not the 300-capped stepTime.
            if (endCountdown > 1 && (endCountdown -= deltaTime <= 0 ? 1 : deltaTime) <= 1)
            {
                endCountdown = 1;

                // Level 47 ends the game with the ending and track 37 instead of the result
                // screen.
                if (levelIndex == 47)
                {
                    playMusic(37, true);
                    showEnding();
                }

                else
                {
                    showLevelResult();
                }
            }
        }

        else if (endCountdown < 0)
        {
            if (overlayButton != 0)
            {
                clearUi();
                overlayButton = 0;
            }

            // This mirrors the positive case. A negative countdown climbs toward -1, then shows
            // the result once.
            if (endCountdown < -1 && (endCountdown += deltaTime <= 0 ? 1 : deltaTime) >= -1)
            {
                endCountdown = -1;
                showLevelResult();
            }
        }

        // powerup 6 mirrors the screen, so left and right swap
        int mirrored = player.powerups[6] > 0 ? 1 : 0;

        // Worlds 0 and 7 use free four-way movement unless powerup 16 is set. Powerup 17 forces
        // free movement in every world.
        if ((worldType != 0 && worldType != 7 || player.powerups[16] != 0) && player.powerups[17] == 0)
        {
            if (isKeyDown(131078) && mirrored == 0 || isKeyDown(131076) && mirrored != 0)
            {
                player.velocityX += 500;
                player.facingLeft = false;

                // slower when not standing on the ground
                if ((player.y >= 1368064 && player.velocityY >= 0 ? 1 : 0) == 0)
                {
                    // Off the ground each push keeps only 5/8 of the speed. For example, 800
                    // becomes 800 - (200 + 100) = 500.
                    player.velocityX -= (player.velocityX >> 2) + (player.velocityX >> 3);
                }

                player.idle = false;
            }

            else if (isKeyDown(131076) && mirrored == 0 || isKeyDown(131078) && mirrored != 0)
            {
                player.velocityX -= 500;
                player.facingLeft = true;

                if ((player.y >= 1368064 && player.velocityY >= 0 ? 1 : 0) == 0)
                {
                    player.velocityX -= (player.velocityX >> 2) + (player.velocityX >> 3);
                }

                player.idle = false;
            }

            // A jump needs the 400 cooldown to be spent and fewer than three jumps so far, unless
            // powerup 18 lifts the limit.
            if (player.jumpTimer == 0 && (player.jumpCount < 3 || player.powerups[18] > 0))
            {
                // This key only jumps while the player is not grounded.
                if (isKeyDown(131074) && (player.y >= 1368064 && player.velocityY >= 0 ? 1 : 0) == 0)
                {
                    player.velocityY = 1400;
                    player.jumpTimer = 400;

                    // The first three jumps each have their own sound. Later jumps, possible only
                    // with powerup 18, pick one of the three at random.
                    switch (player.jumpCount < 3 ? player.jumpCount : nextRandom() % 3)
                    {
                    case 0:
                        playSound(20, 50, 1);
                        break;

                    case 1:
                        playSound(47, 50, 1);
                        break;

                    case 2:
                        playSound(49, 50, 1);
                        break;

                    default:
                        break;
                    }

                    player.jumpCount++;
                    player.idle = false;
                }

                else if (isKeyDown(131072))
                {
                    player.velocityY = -1400;
                    player.jumpTimer = 400;

                    switch (player.jumpCount < 3 ? player.jumpCount : nextRandom() % 3)
                    {
                    case 0:
                        playSound(20, 50, 1);
                        break;

                    case 1:
                        playSound(47, 50, 1);
                        break;

                    case 2:
                        playSound(49, 50, 1);
                        break;

                    default:
                        break;
                    }

                    player.jumpCount++;
                    player.idle = false;
                }
            }
        }

        else
        {
            if (isKeyDown(131076) && mirrored == 0 || isKeyDown(131078) && mirrored != 0)
            {
                player.velocityX -= 500;
                player.facingLeft = true;
                player.idle = false;
            }

            else if (isKeyDown(131078) && mirrored == 0 || isKeyDown(131076) && mirrored != 0)
            {
                player.velocityX += 500;
                player.facingLeft = false;
                player.idle = false;
            }

            if (isKeyDown(131072))
            {
                player.velocityY -= 500;
                player.idle = false;
            }

            else if (isKeyDown(131074))
            {
                player.velocityY += 500;
                player.idle = false;
            }
        }

        repaintNeeded = true;

        // A pending restart wins over a resume. A resume also needs a track to have been chosen
        // (currentMusic > -1).
        if (musicRestart)
        {
            playMusic(currentMusic, true);
            musicRestart = false;
        }

        else if (musicResume && currentMusic > -1)
        {
            playMusic(currentMusic, true);
            musicResume = false;
        }

        return true;
    }

    private static void drawStatus()
    {
        // A timer of -1000 marks a level without a clock, so neither the countdown nor the dial
        // runs.
        if (levelTimer != -1000)
        {
            // The level timer advances here in the draw pass, and only while the level is still in
            // play.
            if (endCountdown == 0)
            {
                if (player.powerups[6] > 0)
                {
                    levelTimer += stepTime;
                }

                else
                {
                    levelTimer -= stepTime;
                }

                // Level limits are stored six ints per level, with entry 3 in seconds, while the
                // timer counts milliseconds. With a 60 second limit and 45000 left, the frame is
                // 24 - 24*45000/60000 = 6. A full timer gives 0 and an empty one gives 24.
                clockFrame = 24 - 24 * levelTimer / (levelTable[levelIndex * 6 + 3] * 1000);

                // While powerup 6 runs the clock backwards, the timer is capped at the full limit
                // and the powerup ends there.
                if (player.powerups[6] > 0 && levelTimer >= levelTable[levelIndex * 6 + 3] * 1000)
                {
                    levelTimer = levelTable[levelIndex * 6 + 3] * 1000;
                    player.powerups[6] = 0;
                }

                // Time can only run out when the clock is not reversed. The timer is pinned at 0
                // and the dial at frame 0 before onTimeUp.
                if (player.powerups[6] == 0 && levelTimer < 0)
                {
                    clockFrame = 0;
                    levelTimer = 0;
                    onTimeUp();
                }
            }

            drawSprite(314, 17, 40, 33, 0);

            // the clock hand is built from six frames, mirrored and rotated per quarter
            if (clockFrame < 6)
            {
                drawSprite(292 + clockFrame, 19, 33, 33, 0);
            }

            else if (clockFrame < 12)
            {
                drawSprite(292 + (6 - clockFrame % 6), 19, 33, 33, 5);
            }

            else if (clockFrame < 18)
            {
                drawSprite(292 + clockFrame % 6, 19, 33, 33, 2);
            }

            else if (clockFrame < 24)
            {
                drawSprite(292 + (6 - clockFrame % 6), 19, 33, 33, 4);
            }

            else
            {
                drawSprite(292, 19, 33, 33, 0);
            }
        }

        if (player.health > 0 && endCountdown == 0)
        {
            int count = 0;
            // The icons sit one font-4 line above the bottom edge, over the score line.
            int iconY = 320 - fontHeight(4);

            for (int i = 0; i < 22; i++)
            {
                if (player.powerups[i] != 0)
                {
                    count++;
                }
            }

            // Active powerup icons are centred on x = 120 at 22 pixels each. Three icons, for
            // example, start at 120 - 33 = 87.
            int iconX = 120 - (count * 22 >> 1);

            for (int i = 0; i < 22; i++)
            {
                if (player.powerups[i] != 0)
                {
                    drawSprite(i + 425, iconX, iconY, 36, 0);
                    iconX += 22;
                }
            }
        }

        int heartY = 27;

        // Heart slots are min(20, 8 + 2*(levelIndex/8) + 2*(levelIndex/40)), halved, and each
        // heart holds two health points. For levelIndex 16 that gives 12 slots, so 6 hearts. From
        // levelIndex 40 on it gives 20 slots, so 10 hearts.
        for (int i = 0; i < (8 + (levelIndex / 8 << 1) + (levelIndex / 40 << 1) > 20 ? 20 : 8 + (levelIndex / 8 << 1) + (levelIndex / 40 << 1)) >> 1; i++)
        {
            // A heart is full when health passes both of its halves, half when health equals its
            // odd point, and empty otherwise. With health 5 the third heart (i = 2) is half.
            if (player.health > (i << 1) + 1)
            {
                drawSprite(315, 229, heartY, 17, 0);
            }

            else if (player.health < (i << 1) + 1)
            {
                drawSprite(317, 229, heartY, 17, 0);
            }

            else
            {
                drawSprite(316, 229, heartY, 17, 0);
            }

            heartY += 12;
        }
    }

    private static String formatNumber(int value)
    {
        String text = new StringBuffer().append("").append(value).toString();

        // Only one separator is added, before the last three digits. 1234567 gives "1234,567" and
        // -1500 gives "-1,500". Values from -999 to 999 are unchanged.
        if (value < -999 || value > 999)
        {
            text = new StringBuffer().append(text.substring(0, text.length() - 3)).append(",")
                    .append(text.substring(text.length() - 3, text.length())).toString();
        }

        return text;
    }

    private static void drawScene()
    {
        if (worldType == 7)
        {
            graphics.setColor(0);
            graphics.fillRect(9, 0, 221, 320);
        }

        else
        {
            int rowY = 0;
            int red = 0;
            int green = 0;
            int blue = 0;
            int redStep = 262144;
            int greenStep = 1024;
            int blueStep = 4;

            switch (worldType)
            {
            case 0:
                greenStep = 0;
                redStep = 0;
                break;

            case 1:
                greenStep = 0;
                break;

            case 2:
                blueStep = 0;
                redStep = 0;
                break;

            case 3:
                blueStep = 0;
                break;

            case 4:
                greenStep = 0;
                blueStep = 0;
                break;

            case 5:
                redStep = 0;
                break;

            case 7:
                greenStep = 0;
                blueStep = 0;
                redStep = 0;
                break;

            default:
                break;
            }

            if (player.powerups[1] != 0)
            {
                // Powerup 1 shakes the backdrop with two sine waves from a 512-entry table. The
                // gap left at the top and a 10 pixel strip at the bottom are painted black.
                rowY = (sineTable[player.powerups[1] & 0x1ff] >> 7) + (sineTable[(player.powerups[1] * 3 >> 3) + 128 & 0x1ff] >> 6);
                graphics.setColor(0);
                graphics.fillRect(9, 0, 221, rowY);
                graphics.fillRect(9, 310, 221, 10);
            }

            // background gradient in 10 pixel bands
            for (int band = 0; band < 65; band++)
            {
                graphics.setColor(red + green + blue);
                graphics.fillRect(9, rowY, 221, 10);
                red += redStep;
                green += greenStep;
                blue += blueStep;
                rowY += 10;
            }
        }

        int diameter = 0;

        if (player.powerups[12] > 0)
        {
            graphics.setColor(11141120);

            for (int i = 0; i < 4; i++)
            {
                if (enemies[i].active && enemies[i].type != 7)
                {
                    int screenX;

                    if (player.powerups[6] > 0)
                    {
                        // Positions are fixed point with 11 fraction bits over a 512 by 768 world,
                        // mapped to 221 pixels wide from x = 9 and 320 pixels high. Mirroring
                        // reflects x around 1048576 (512 << 11). The middle, 524288, lands on 119.
                        // x*221 stays within int for x up to 1048576.
                        screenX = ((1048576 - enemies[i].x) * 221 / 512 >> 11) + 9;
                    }

                    else
                    {
                        screenX = (enemies[i].x * 221 / 512 >> 11) + 9;
                    }

                    int screenY = enemies[i].y * 320 / 768 >> 11;

                    switch (enemies[i].type)
                    {
                    case 0:
                        diameter = 70;
                        break;

                    case 1:
                        diameter = 80;
                        break;

                    case 2:
                        diameter = 95;
                        break;

                    case 3:
                        diameter = 120;
                        break;

                    case 4:
                        diameter = 100;
                        break;

                    case 5:
                        diameter = 90;
                        break;

                    case 6:
                        {
                            // Type 6 is drawn as four circles trailing along its direction instead
                            // of one. The shifts scale dirX and dirY by 256, 192, 128 and 64, and
                            // each offset then keeps 3/8 of that. With a direction of 1, the
                            // centres sit 96, 72, 48 and 24 pixels out.
                            int dx1 = enemies[i].dirX << 19 >> 11;
                            int dy1 = enemies[i].dirY << 19 >> 11;
                            fillCircle(screenX + ((dx1 >> 1) - (dx1 >> 3)), screenY + ((dy1 >> 1) - (dy1 >> 3)), 62);
                            int dx2 = (enemies[i].dirX << 19) - (enemies[i].dirX << 17) >> 11;
                            int dy2 = (enemies[i].dirY << 19) - (enemies[i].dirY << 17) >> 11;
                            fillCircle(screenX + ((dx2 >> 1) - (dx2 >> 3)), screenY + ((dy2 >> 1) - (dy2 >> 3)), 62);
                            int dx3 = enemies[i].dirX << 18 >> 11;
                            int dy3 = enemies[i].dirY << 18 >> 11;
                            fillCircle(screenX + ((dx3 >> 1) - (dx3 >> 3)), screenY + ((dy3 >> 1) - (dy3 >> 3)), 60);
                            int dx4 = enemies[i].dirX << 17 >> 11;
                            int dy4 = enemies[i].dirY << 17 >> 11;
                            fillCircle(screenX + ((dx4 >> 1) - (dx4 >> 3)), screenY + ((dy4 >> 1) - (dy4 >> 3)), 55);
                            // This skips the single circle that the other types get below.
                            continue;
                        }

                    default:
                        break;
                    }

                    fillCircle(screenX, screenY, diameter);
                }
            }
        }

        if (player.powerups[11] > 0)
        {
            graphics.setColor(7842559);

            for (int i = 0; i < 4; i++)
            {
                if (enemies[i].active && enemies[i].type != 7)
                {
                    int screenX;

                    if (player.powerups[6] > 0)
                    {
                        screenX = ((1048576 - enemies[i].x) * 221 / 512 >> 11) + 9;
                    }

                    else
                    {
                        screenX = (enemies[i].x * 221 / 512 >> 11) + 9;
                    }

                    fillCircle(screenX, enemies[i].y * 320 / 768 >> 11, 35);
                }
            }
        }

        drawParticles();

        // the bonus blinks while its timer runs low
        if (endCountdown == 0 && (bonus.timer >= 800 || bonus.timer % 200 >= 100))
        {
            int screenX;

            if (player.powerups[6] > 0)
            {
                screenX = ((1048576 - bonus.x) * 221 / 512 >> 11) + 9;
            }

            else
            {
                screenX = (bonus.x * 221 / 512 >> 11) + 9;
            }

            int screenY = bonus.y * 320 / 768 >> 11;
            int transform;

            if (player.powerups[6] > 0)
            {
                transform = 4;
            }

            else
            {
                transform = 0;
            }

            if (bonus.visible)
            {
                bonus.phaseX = bonus.phaseX + (nextRandom() & 0xf) + (nextRandom() & 7) & 0x1ff;
                bonus.phaseY = bonus.phaseY - (nextRandom() & 0x1f) - (nextRandom() & 0xf) & 0x1ff;
                int drawX = screenX + (sineTable[frameCounter >> 1 & 0x1ff] * 14 >> 10);
                int drawY = screenY + (sineTable[frameCounter >> 3 & 0x1ff] * 14 >> 10);
                drawSprite(286, drawX, drawY, 3, 0);

                // Kind 21 draws its variant sprite from 409. Other kinds reuse the powerup icon
                // sprites at 425 + kind, as the status bar does.
                if (bonus.kind != 21)
                {
                    drawSprite(425 + bonus.kind, drawX, drawY, 3, transform);
                }

                else
                {
                    drawSprite(409 + bonus.variant, drawX, drawY, 3, transform);
                }
            }
        }

        drawEnemies();

        if (endCountdown != 1)
        {
            drawPlayer();
        }

        if (worldType != 0 && worldType != 7)
        {
            int wallImage = 0;

            // Worlds 1 and 5 share wall image 289, worlds 3 and 4 share 291, and world 6 uses 288.
            switch (worldType)
            {
            case 1:
                wallImage = 1;
                break;

            case 2:
                wallImage = 2;
                break;

            case 3:
                wallImage = 3;
                break;

            case 4:
                wallImage = 3;
                break;

            case 5:
                wallImage = 1;
                break;

            case 6:
                wallImage = 0;
                break;

            default:
                break;
            }

            int wallWidth = imageWidth(wallImage + 288);
            int wallHeight = imageHeight(wallImage + 288);
            int wallX = 0;
            int floorColor = 0;
            int sideColor = 0;

            switch (wallImage)
            {
            case 0:
                floorColor = 3355175;
                sideColor = 2694923;
                wallX = 9 - (wallWidth * 3 >> 2);
                break;

            case 1:
                floorColor = 590080;
                sideColor = 2049024;
                wallX = 9 - (wallWidth >> 3);
                break;

            case 2:
                floorColor = 400128;
                sideColor = 2764032;
                wallX = 9 - (wallWidth >> 2);
                break;

            case 3:
                floorColor = 2828827;
                sideColor = 1775618;
                wallX = 9 - (wallWidth >> 1);
                break;

            default:
                break;
            }

            graphics.setColor(floorColor);
            graphics.fillRect(9, 282, 221, 38);

            // The wall image must have a positive height or this loop never ends. Left strips are
            // drawn plain and right strips mirrored, then the side colour fills the margin outside
            // each wall.
            for (int wallY = 0; wallY < 320; wallY += wallHeight)
            {
                drawSprite(wallImage + 288, wallX, wallY, 20, 0);
                drawSprite(wallImage + 288, 240 - wallX, wallY, 24, 4);
            }

            graphics.setColor(sideColor);
            graphics.fillRect(0, 0, wallX, 320);
            graphics.fillRect(240 - wallX, 0, wallX, 320);
        }

        else
        {
            if (worldType == 0)
            {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 9, 320);
                graphics.fillRect(230, 0, 10, 320);
            }

            else
            {
                graphics.setColor(2236962);
                graphics.fillRect(0, 0, 9, 320);
                graphics.fillRect(230, 0, 10, 320);
            }

            graphics.setColor(0);

            for (int x = 0; x < 240; x += 48)
            {
                drawSprite(318, x, 283, 20, 0);
                graphics.fillRect(0, 320, 240, 2);
            }
        }

        drawEffects();
        drawStatus();
        String targetText = formatNumber(targetScore);
        String scoreText = formatNumber(player.score);
        graphics.setColor(16777215);

        if (endCountdown != 1)
        {
            // Anchor 33 is HCENTER | BOTTOM, which centres "score / target" on the bottom edge.
            drawText(4, new StringBuffer().append(scoreText).append(" / ").append(targetText).toString(), 120, 320, 33);
        }

        drawInterface();
    }

    private static void showMenuButton()
    {
        clearUi();

        // The button only appears while the level is running. At a settled end state the result
        // screen is shown instead.
        if (endCountdown != 1 && endCountdown != -1)
        {
            int selection = -1;
            int anchor = 40;
            int buttonY = 315;
            int buttonX = 237;
            int transform = 0;
            int imageIndex = 287;
            int flags = 0;
            int elementType = 1002;
            int width = imageWidth(287);
            int height = imageHeight(287);
            int doubleWidth = width << 1;
            int doubleHeight = height << 1;
            int button;
            // Anchor 40 is BOTTOM | RIGHT in Graphics terms, and the masks 0xd and 0x32 resolve it
            // by hand. The doubled button, 2w by 2h, therefore has its lower right corner at (237,
            // 315).
            setElementProperty(button = addElement(1002, 0, "", (anchor & 0xd) == 1 ? buttonX - (doubleWidth >> 1) : (anchor & 0xd) == 8 ? buttonX - doubleWidth : buttonX,
                    (anchor & 0x32) == 2 ? buttonY - (doubleHeight >> 1) : (anchor & 0x32) == 32 ? buttonY - doubleHeight : buttonY, doubleWidth, doubleHeight), 1, 3);
            setElementProperty(button, 2, 287);
            setElementProperty(button, 3, 0);
            overlayButton = button;
            setElementFlag(button, 128, false);
            setElementValue(overlayButton, 13, 1);
            return;
        }

        showLevelResult();
    }

    private static void playMusic(int track, boolean force)
    {
        // Asking for the current track does nothing unless forced. Otherwise the old sound is
        // stopped before the new track starts.
        if (track == currentMusic && !force)
        {
            return;
        }

        currentMusic = track;
        stopSound();
        playSound(track, 100, 0);
    }
}
