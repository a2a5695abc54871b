import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

// game canvas untuk menjalankan logika main game,
// update state game
public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] palette;
    private static int frameCount;
    private static int frameCounter;
    private static int colorType;
    private static byte[] ihdrTag = "IHDR".getBytes();
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] readBuffer = new byte[4096];
    private static int lineSpacing;
    private static byte[] backBuffer = new byte[88963];
    private static int animTick = 0; 
    private static int currentTrack = 1;
    private static Font fontLarge = Font.getFont(64, 0, 16);
    private static int focusedItem = -1;
    private static int frameDelta2;
    private static int[] rngState = new int[4];
    private static byte[] chunkHeader;
    private static int[] intTable;
    private static long startTime2;
    private static boolean isLayouting;
    private static DataInputStream dataStream;
    private static String[] stringTable = new String[462];
    private static int counter = 0;
    private static Graphics graphics;
    private static boolean frameReady;
    private static ByteArrayOutputStream chunkStream;
    private static DataOutputStream pngWriter;
    private static ByteArrayInputStream dataStream2;
    private static DataInputStream inputStream;
    public static boolean suspended;
    private static String pendingText;
    private static int maxEnemies;
    private static int hudDirty;
    private static int energy;
    private static short[] levelThresholds = new short[300];
    private static int levelCursor;
    private static int health;
    private static int ammo;
    private static int layoutMode;
    private static int frameDelta;
    private static int direction;
    private static int currentSlot;
    private static int level;
    private static int level2;
    private static int soundTimer;
    private static GameState player;
    private static Enemy[] enemies;
    private static Hero gameSettings;
    private static int[] bgTiles;
    private static int deathTimer;
    /**
     * Places the next pickup at a random spot away from the player and chooses its type. Does
     * nothing while deathTimer is nonzero.
     */
    private static void pickNextAttack() {
        int tries = 0;
        int previousAttack = gameSettings.type;
        
        if ( deathTimer != 0 ) {
            return;
        } // deathTimer != 0
        
        // Up to 36 spots are tried. The retry counter only advances when a spot fails a distance
        // test. After the 35th retry, the last spot is kept even if it is still near the player or
        // near the point (23, 41).
        do {
            gameSettings.x =  0xf000 + 452*nextRandomMasked();
            gameSettings.y = 0x46000 + 478*nextRandomMasked();
        } while( ( isWithinRadius(gameSettings.x, gameSettings.y, 23, 41, 150 ) || isNearPlayer(gameSettings.x, gameSettings.y, 110, true ) ) && tries++ < 35 );
        
        
        gameSettings.active = true;
        gameSettings.timer = 4200;
        
        // direction is both the default pickup type and an index into effectTimers, so it must
        // stay within that array.
        if ( (direction == 0) && (level < 5) ) {
            gameSettings.type = 21;
        } else {
            gameSettings.type = direction;
        }
        
        // The level2-gated picks are skipped only when the 1-in-3 roll hits 1, the direction's own
        // effect is not running, and the previous pickup was not type 5.
        if ( nextRandom()%3 != 1 
             || player.effectTimers[direction] > 0 
             || previousAttack == 5
             ) {
            
            
            // Each roll below calls nextRandom only when its level2 gate passes, so how many
            // random values are used here, and every value drawn afterwards, depends on level2.
            // Later blocks overwrite earlier ones, so when several rolls succeed, the highest
            // level2 gate wins.
            if ( level2 >= 2 && nextRandom()%30 < 10 ) {
                if ( player.effectTimers[8] != 0 ) {
                    gameSettings.type = 9;
                } else {
                    gameSettings.type = 8;
                }
            } // level2 >= 2
            
            if ( level2 >= 4 && nextRandom()%40 < 10 ) {
                gameSettings.type = 12;
            } // level2 >= 4
        
            // Type 18, and 17 below, is offered only when effectTimers[17] is clear and either
            // direction is neither 0 nor 7 or effectTimers[16] is set. The same test chooses 17
            // over 16 at level2 >= 20.
            if(    level2 >= 6
                && (    (direction != 0 && direction != 7 || player.effectTimers[16] != 0)
                     && player.effectTimers[17] == 0
                   )
              ) {
                    
                if ( nextRandom()%30 < 10 ) {
                    gameSettings.type = 18;
                } // nextRandom()%30 < 10
            } // level2 >= 6
            
            // Type 15 also requires currentSlot to be below 7 and equal to direction.
            if ( level2 >= 7 && nextRandom()%40 < 10 
                 && (currentSlot < 7) && (currentSlot == direction) ) 
            {
                gameSettings.type = 15;
            } // level2 >= 7
            
            if ( level2 >= 10 && nextRandom()%30 < 10 && direction != 6 ) {
                gameSettings.type = 10;
            }
            
            if ( level2 >= 12 && nextRandom()%30 < 10 ) {
                gameSettings.type = 19;
            } // level2 >= 12
            
            if ( level2 >= 14 && nextRandom()%30 < 10 ) {
                gameSettings.type = 13;
            } // level2 >= 14
            
            if ( level2 >= 18 && nextRandom()%40 < 10 ) {
                gameSettings.type = 14;
            } // level2 >= 18
            
            if ( level2 >= 20 && nextRandom()%40 < 10 ) {
                if(    (direction != 0 && direction != 7 || player.effectTimers[16] != 0)
                    && player.effectTimers[17] == 0 
                  ) {
                    gameSettings.type = 17;
                } else {
                    gameSettings.type = 16;
                }
            } // level2 >= 20
            
            if ( level2 >= 25 && nextRandom()%40 < 5 ) {
                gameSettings.type = 20;
            } // level2 >= 25
            
            if ( level2 >= 28 && nextRandom()%40 < 4  && direction != 6) {
                gameSettings.type = 11;
            } // level2 >= 28
        } // nextRandom() % 3 != 1
        
        // Types 8 and 9 form a toggle pair on effectTimers[8]. Type 8 is offered only while the
        // flag is clear and 9 only while it is set, whichever was chosen above.
        if ( gameSettings.type == 8 && player.effectTimers[8] > 0 ) {
            gameSettings.type = 9;
        } // gameSettings.type == 8
        if ( gameSettings.type == 9 && player.effectTimers[8] == 0 ) {
            gameSettings.type = 8;
        } // gameSettings.type == 9
        
        // Already taken?
        if ( player.effectTimers[gameSettings.type] > 0 ) {
            gameSettings.type = 21;
        } // player.effectTimers[ gameSettings.type ] > 0
        
        // A type may not repeat back to back, except the fallback 21. The comparison uses the type
        // from before this call.
        if ( gameSettings.type == previousAttack && gameSettings.type != 21 ) {
            gameSettings.type = 21;
        } // gameSettings.type == previousAttack...
        
        // A forced type is applied after all the filters above. It may therefore repeat the
        // previous type or pick one whose effect is still running. It is used once and then reset
        // to -1.
        if ( gameSettings.forcedType != -1 ) {
            gameSettings.type = gameSettings.forcedType;
            gameSettings.forcedType = -1;
        } // gameSettings.forcedType
        
        // Type 5 stays visible half as long: 4200 becomes 2100.
        if ( gameSettings.type == 5 ) {
            gameSettings.timer >>= 1;
        } // gameSettings.type == 5
        
        // Only the fallback type 21 gets a variant, from nextRandom()%16.
        if ( gameSettings.type == 21 ) {
            gameSettings.variant = nextRandom()%16;
        } // gameSettings.type == 21
    }


    /**
     * Called once per update. Counts timed effects down by frameDelta, or by 1 when frameDelta is
     * zero or negative, never below 0. Entries 6, 8, 13, 16 and 17 are on/off flags and are not
     * counted down. Then runs the pickup cycle and applies the pickup if the player reaches it.
     */
    private static void updateHeroState() {
        int k = 0;
        
        
        if ( frameDelta <= 0 ) {
            k = 1;
        } else {
            k = frameDelta;
        } // frameDelta <= 0

        // Timer 15 is not clamped. Only when it runs out is startLevel called with the current
        // slot, and the timer is zeroed after that call.
        if ( player.effectTimers[15] > 0 ) {
            player.effectTimers[15] -= k;
            if ( player.effectTimers[15] <= 0 ) {
                startLevel( currentSlot );
                player.effectTimers[15] = 0;
            } // player.effectTimers[15] <= 0
        } // player.effectTimers[15] > 0

        if ( player.effectTimers[1] > 0 ) {
            if ( frameDelta <= 0 ) {
                --player.effectTimers[1];
            } else {
                player.effectTimers[1] -= frameDelta;
                if ( player.effectTimers[1] < 0 ) {
                    player.effectTimers[1] = 0;
                } // player.effectTimers[1] < 0
            }
        } // player.effectTimers[1] > 0
        
        if ( player.effectTimers[20] > 0 ) {
            if ( frameDelta <= 0 ) {
                --player.effectTimers[20];
            } else {
                player.effectTimers[20] -= frameDelta;
                if ( player.effectTimers[20] < 0 ) {
                    player.effectTimers[20] = 0;
                } // player.effectTimers[20] < 0
            }
        } // player.effectTimers[20] > 0
        
        if ( player.effectTimers[3] > 0 ) {
            if ( frameDelta <= 0 ) {
                --player.effectTimers[3];
            } else {
                player.effectTimers[3] -= frameDelta;
                if ( player.effectTimers[3] < 0 ) {
                    player.effectTimers[3] = 0;
                } // player.effectTimers[3] < 0
            }
        } // player.effectTimers[3] > 0
        
        if ( player.effectTimers[11] > 0 ) {
            if ( frameDelta <= 0 ) {
                --player.effectTimers[11];
            } else {
                player.effectTimers[11] -= frameDelta;
                if ( player.effectTimers[11] < 0 ) {
                    player.effectTimers[11] = 0;
                } // player.effectTimers[11] < 0
            }
        } // player.effectTimers[11] > 0
        
        if ( player.effectTimers[12] > 0 ) {
            if ( frameDelta <= 0 ) {
                --player.effectTimers[12];
            } else {
                player.effectTimers[12] -= frameDelta;
                if ( player.effectTimers[12] < 0 ) {
                    player.effectTimers[12] = 0;
                } // player.effectTimers[12] < 0
            }
        } // player.effectTimers[12] > 0
        
        if ( player.effectTimers[18] > 0 ) {
            if ( frameDelta <= 0 ) {
                --player.effectTimers[18];
            } else {
                player.effectTimers[18] -= frameDelta;
                if ( player.effectTimers[18] < 0 ) {
                    player.effectTimers[18] = 0;
                } // player.effectTimers[18] < 0
            }
        } // player.effectTimers[18] > 0
        
        if ( player.effectTimers[19] > 0 ) {
            if ( frameDelta <= 0 ) {
                --player.effectTimers[19];
            } else {
                player.effectTimers[19] -= frameDelta;
                if ( player.effectTimers[19] < 0 ) {
                    player.effectTimers[19] = 0;
                } // player.effectTimers[19] < 0
            }
        } // player.effectTimers[19] > 0
        
        if ( player.effectTimers[0] > 0 ) {
            if ( frameDelta <= 0 ) {
                --player.effectTimers[0];
            } else {
                player.effectTimers[0] -= frameDelta;
                if ( player.effectTimers[0] < 0 ) {
                    player.effectTimers[0] = 0;
                } // player.effectTimers[0] < 0
            }
        } // player.effectTimers[0] > 0

        if ( player.effectTimers[2] > 0 ) {
            if ( frameDelta <= 0 ) {
                --player.effectTimers[2];
            } else {
                player.effectTimers[2] -= frameDelta;
                if ( player.effectTimers[2] < 0 ) {
                    player.effectTimers[2] = 0;
                } // player.effectTimers[2] < 0
            }
        } // player.effectTimers[2] > 0
        
        // While the pickup is hidden, timer is the delay before pickNextAttack shows a new one for
        // 4200. While it is shown, timer is how long it stays. An expired pickup is hidden with
        // timer 0, so the next update places a new one at once. While deathTimer is nonzero,
        // pickNextAttack does nothing, so the call repeats each update.
        if ( !gameSettings.active ) {
            
            if ( gameSettings.timer > 0 ) {
                if ( frameDelta <= 0 ) {
                    --gameSettings.timer;
                } else {
                    gameSettings.timer -= frameDelta;
                    if ( gameSettings.timer < 0 ) {
                        gameSettings.timer = 0;
                    } // gameSettings.timer < 0
                }
            } // gameSettings.timer > 0
            
            if(  gameSettings.timer > 0 ) {
                return ;
            } // gameSettings.timer > 0
            
            pickNextAttack();
            
            
        } else {
            
            if ( gameSettings.timer > 0 ) {
                if ( frameDelta <= 0 ) {
                    --gameSettings.timer;
                } else {
                    gameSettings.timer -= frameDelta;
                    
                    if ( gameSettings.timer < 0 ) {
                        gameSettings.timer = 0;
                    } // gameSettings.timer < 0
                }
            } // gameSettings.timer > 0

            if ( gameSettings.timer <= 0 ) {
                gameSettings.active = false;
            } // gameSettings.timer <= 0
        }
        
        if ( deathTimer != 0 ) {
            return ;
        } // deathTimer != 0
        
        // A collected pickup stays hidden for 2000 before the next is placed; type 5 shortens this
        // to 400.
        if( isInRange(gameSettings.x, gameSettings.y, 80, 100) ) {
            gameSettings.active = false;
            gameSettings.timer = 2000;
        } else {
            return ;
        }
 
        // Each case adds score at the pickup position. Timed types set their own effectTimers
        // entry to a duration that is counted down above. Some also clear a rival entry: 2 and 11
        // cancel each other, as do 3 and 17, and 16 and 17.
        switch( gameSettings.type ) {
            case 0:
                addScore(gameSettings.x, gameSettings.y, 250 );
                player.effectTimers[gameSettings.type] = 7000;
                playSound(61, 50, 1);
                break;
            
            case 1:
                player.effectTimers[gameSettings.type] = 4000;
                soundTimer = 300;
                addScore(gameSettings.x, gameSettings.y, 420 );
                if( (nextRandom()&0x1ff) < 127 ) {
                    playSound(14, 50, 1);
                } // (nextRandom()&0x1ff) < 127
                playSound(52, 50, 1);
                break;
            
            case 2:
                addScore(gameSettings.x, gameSettings.y, 650 );
                player.effectTimers[11] = 0;
                player.effectTimers[gameSettings.type] = 8000;
                playSound(54, 50, 1);
                break;
            
            case 3:
                player.effectTimers[17] = 0;
                player.effectTimers[gameSettings.type] = 12000;
                addScore(gameSettings.x, gameSettings.y, 750 );
                playSound(59, 50, 1);
                break;
             
            case 4:
                addScore(gameSettings.x, gameSettings.y, 650 );
                // Removes every active enemy in the first four slots, scoring 100 each.
                for( int i = 0; i < 4; ++i ) {
                    if(    enemies[i].active )
                    {
                        spawnEffects(0, 2, enemies[i].x, enemies[i].y );
                        enemies[i].active = false;
                        addScore(enemies[i].x, enemies[i].y, 100);
                    } // enemies[i].active
                } // i < 4
                playSound(51, 50, 1);
                playSound(45, 50, 1);
                break;
            
            case 5:
                if ( player.lives > 0 ) {
                    playSound(46, 50, 1);
                } // player.lives > 0
                // Type 5 takes 350 points away; sound 46 plays only while lives remain.
                addScore(gameSettings.x, gameSettings.y, -350 );
                playSound(53, 50, 1);
                gameSettings.timer = 400;
                break;
            
            case 6:
                // Type 6 toggles its flag instead of timing it.
                if ( player.effectTimers[gameSettings.type] == 0 ) {
                    player.effectTimers[gameSettings.type] = 1;
                } else {
                    player.effectTimers[gameSettings.type] = 0;
                }
                addScore(gameSettings.x, gameSettings.y, 1000 );
                playSound(19, 50, 1);
                break;
            
            case 7:
                player.power += 2;
                // The power cap is 8, plus 2 for every 8 levels of level2, plus 2 more for every
                // 40, never above 20. For example, level2 16 gives 12, level2 40 gives 20, and
                // level2 48 would give 22 but is held at 20.
                if ( player.power > ( 8 + (level2/8 << 1) + (level2/40 << 1) > 20 ? 20 :  8 + (level2/8 << 1) + (level2/40 << 1) ) ) {
                    player.power = 8 + (level2/8 << 1) + (level2/40 << 1) > 20 ? 20 :  8 + (level2/8 << 1) + (level2/40 << 1);
                }
                playSound(16, 50, 1);
                addScore(gameSettings.x, gameSettings.y, 500 );
                break;
            
            case 8:
                player.effectTimers[8] = 1;
                addScore(gameSettings.x, gameSettings.y, 350 );
                playSound(58, 50, 1);
                break;

            case 9:
                player.effectTimers[8] = 0;
                addScore(gameSettings.x, gameSettings.y, 450 );
                playSound(55, 50, 1);
                break;


            case 10:
                addScore(gameSettings.x, gameSettings.y, 350 );
                spawnEffects(3, 6, gameSettings.x, gameSettings.y );
                // Only enemies within 240 of the pickup and of a type other than 7 are removed,
                // scoring 350 each.
                for( int i = 0; i < 4; ++i ) {
                    if(    enemies[i].active
                        && enemies[i].type != 7  ) {
                        
                        if( isWithinRadius(enemies[i].x, enemies[i].y, gameSettings.x, gameSettings.y, 240) ) {
                            spawnEffects(0, 2, enemies[i].x, enemies[i].y );
                            enemies[i].active = false;
                            addScore(enemies[i].x, enemies[i].y, 350);
                        } // isWithinRadius(enemies[i].x, enemies[i].y, gameSettings.x, gameSettings.y, 240) 
                    } // enemies[i].active && enemies[i].type != 7
                } // i < 4
                playSound(40, 50, 1);
                break;
                
            case 11:
                player.effectTimers[gameSettings.type] = 8000;
                player.effectTimers[2] = 0;
                addScore(gameSettings.x, gameSettings.y, 800 );
                playSound(57, 50, 1);
                break;
                
            case 12:
                player.effectTimers[gameSettings.type] = 12000;
                addScore(gameSettings.x, gameSettings.y, 350 );
                playSound(56, 50, 1);
                break;
                
            case 13:
                player.effectTimers[gameSettings.type] = 1;
                addScore(gameSettings.x, gameSettings.y, 700 );
                playSound(26, 50, 1);
                break;
                
            case 14:
                addScore(gameSettings.x, gameSettings.y, 650 );
                respawnShip();
                playSound(60, 50, 1);
                break;
                
            case 15:
                addScore(gameSettings.x, gameSettings.y, 500 );
                player.effectTimers[gameSettings.type] = 9000;
                // Jumps forward by 1 + nextRandom()%3 slots. When effectTimers[15] runs out,
                // updateHeroState calls startLevel(currentSlot) again.
                startLevel( currentSlot + 1 + nextRandom()%3 );
                playSound(60, 50, 1);
                break;
                
            case 16:
                // Flag 16 is set only when direction is 0 or 7.
                if( direction != 0 && direction != 7 ) {
                    player.effectTimers[gameSettings.type] = 0;
                } else {
                    player.effectTimers[gameSettings.type] = 1;
                }
                player.effectTimers[17] = 0;
                addScore(gameSettings.x, gameSettings.y, 250 );
                playSound(56, 50, 1);
                break;
                
            case 17:
                player.effectTimers[3] = 0;
                // Flag 17 is set only for other directions. It also saves the current position in
                // savedX and savedY.
                if( direction != 0 && direction != 7 ) {
                    player.effectTimers[gameSettings.type] = 1;
                } else {
                    player.effectTimers[gameSettings.type] = 0;
                }
                player.savedX = player.x;
                player.savedY = player.y;
                player.effectTimers[16] = 0;
                addScore(gameSettings.x, gameSettings.y, 250 );
                playSound(56, 50, 1);
                break;
                
            case 18:
                addScore(gameSettings.x, gameSettings.y, 400 );
                player.effectTimers[gameSettings.type] = 14000;
                playSound(17, 50, 1);
                break;
                
            case 19:
                addScore(gameSettings.x, gameSettings.y, 650 );
                player.effectTimers[gameSettings.type] = 14000;
                playSound(24, 50, 1);
                break;
                
            case 20:
                player.effectTimers[gameSettings.type] = 8000;
                addScore(gameSettings.x, gameSettings.y, 650 );
                playSound(61, 50, 1);
                break;
                
            case 21:
                addScore(gameSettings.x, gameSettings.y, 1000 );
                playSound(25, 50, 1);
                break;
                
            // Reached only for types outside 0 to 21, such as a forced type or a direction beyond
            // that range.
            default:
                addScore(gameSettings.x, gameSettings.y, 1234 );
                break;
            
        }
    }
    /**
     * Lays out a text button whose width is the text plus 21 pixels on each side and whose height
     * is always 31. It uses the Graphics anchor bits: HCENTER (1) or RIGHT (8) moves x by half or
     * all of the width, and VCENTER (2) or BOTTOM (32) moves y up by 15 or 31. Any other anchor
     * keeps the top-left.
     */
    private static int drawAlignedText(int kind, int parent, String text, int x, int y, int anchor, int layer) {
        int width = 21 + measureText(3, text) + 21;
        int node = addTextNode(kind, parent, text, (anchor & 0xD) == 1 ? x - (width >> 1)
                : (anchor & 0xD) == 8 ? x - width : x, (anchor & 0x32) == 2 ? y - 15
                : (anchor & 0x32) == 32 ? y - 31 : y, width, 31);
        // renderScreen draws kind 3 as boxed text without reading slot 1, so only other kinds
        // store style 2.
        if (kind != 3) {
            setSlot(node, 1, 2);
        }
        if (layer != -1) {
            setSpriteLayer(node, layer);
        }
        return node;
    }
    /**
     * Uses the same anchoring as drawAlignedText but is sized to the image. Style 3, with image
     * and frame in slots 2 and 3, is what renderScreen draws as a centered sprite.
     */
    private static int addPanel(int kind, int parent, int image, int frame, int x, int y, int anchor, int layer) {
        int width = getImageWidth(image);
        int height = getImageHeight(image);
        int node = addTextNode(kind, parent, "", (anchor & 0xD) == 1 ? x - (width >> 1)
                : (anchor & 0xD) == 8 ? x - width : x, (anchor & 0x32) == 2 ? y - (height >> 1)
                : (anchor & 0x32) == 32 ? y - height : y, width, height);
        setSlot(node, 1, 3);
        setSlot(node, 2, image);
        setSlot(node, 3, frame);
        if (layer != -1) {
            setSpriteLayer(node, layer);
        }
        return node;
    }
    /**
     * States 1 and 2 use the pressed sprites, and state 2 also moves the box 1 pixel right and
     * down. Anchor 33 is HCENTER|BOTTOM, so the text bottom sits half a font height below the
     * middle. With height 31 and font height 16, that is y + 23.
     */
    private static void drawBoxedText(String text, int x, int y, int width, int height, int state) {
        if (state == 2) {
            x++;
            y++;
        }
        drawPanelHeader(x, y, width, state == 2 || state == 1);
        drawText(3, text, x + (width >> 1), y + (height + getFontHeight(3) >> 1), 33);
    }
    /**
     * The left cap is at x, the right cap at x + width - 21, and the middle is tiled in pieces of
     * at most 45 pixels. When width is under 42 the middle loop does not run and the right cap is
     * drawn at x + 21.
     */
    private static void drawPanelHeader(int x, int y, int width, boolean pressed) {
        int sprite = pressed ? 12 : 9;
        int segX = x;
        int endX = x + width - 21;
        drawSprite(sprite, segX, y, 20, 0);
        segX += 21;
        while (segX < endX) {
            int segWidth = endX - segX > 45 ? 45 : endX - segX;
            drawSpriteTiled(sprite + 1, segX, y, 20, segWidth, 31, 0, 0);
            segX += segWidth;
        }
        drawSprite(sprite + 2, segX, y, 20, 0);
    }
    /**
     * Draws a node only in phase 0. Returns false only for a kind the default branch does not
     * know, and true otherwise.
     */
    private static boolean renderScreen(int node, int phase, int x, int y, int width, int height) {
        if (phase == 0) {
            String string = getNodeName(node);
            int kind = getSlot(node, 0);
            switch (kind) {
                // Message box with pendingText under the title line and stringTable[25] at three
                // quarters of the height. The clip is reset to the full 240x320 screen first.
                case 100: {
                    int fontHeight = getFontHeight(3);
                    int top = y + 9;
                    setClipRect(0, 0, 240, 320);
                    drawFrame(x, y, width, height);
                    drawText(3, pendingText, x + (width >> 1), top + fontHeight, 33);
                    drawText(3, stringTable[25], x + (width >> 1)
                            , y + (height * 3 >> 2), 33);
                    break;
                }
                case 102: {
                    if (deathTimer >= 0) {
                        if (level2 == 47) {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 240, 320);
                        }
                        // Level 47 clears the screen to black and uses its own title. A frame too
                        // narrow for the title is widened to the title width plus 3 and centered
                        // on x 120. Otherwise it keeps the given x.
                        String title = level2 == 47 ? stringTable[73] : stringTable[65 + currentSlot];
                        int frameWidth = width;
                        int frameX = x;
                        if (frameWidth < measureText(3, title)) {
                            frameWidth = 3 + measureText(3, title);
                            frameX = 120 - frameWidth / 2;
                        }
                        drawFrame(frameX, y, frameWidth, height);
                        int fontHeight = getFontHeight(3);
                        int textY = y + fontHeight + (fontHeight >> 2);
                        drawText(3, title, frameX + (frameWidth >> 1), textY, 33);
                        drawStats(layoutMode, health, ammo, energy >> 10);
                        // energy is kept shifted left by 10 and shown as energy >> 10, so
                        // thresholds are shifted the same way before comparing: a threshold of 5
                        // means 5120. The first button is enabled while energy is above 0. The
                        // second is enabled while a previous threshold exists and energy is below
                        // it.
                        setButtonStates(energy > 0, levelCursor > 0 && energy < levelThresholds[levelCursor - 1] << 10);
                    } else {
                        // When deathTimer is negative, the frame is sized to fit both lines and is
                        // always centered.
                        int frameWidth = width;
                        if (frameWidth < measureText(3, stringTable[62])) {
                            frameWidth = 3 + measureText(3, stringTable[62]);
                        }
                        if (frameWidth < measureText(3, stringTable[25])) {
                            frameWidth = 3 + measureText(3, stringTable[25]);
                        }
                        int frameX = 120 - frameWidth / 2;
                        drawFrame(frameX, y, frameWidth, height);
                        int fontHeight = getFontHeight(3);
                        int textY = y + 9 - 1 + fontHeight;
                        drawText(3, stringTable[62], frameX + (frameWidth >> 1), textY, 33);
                        drawText(3, stringTable[25], frameX + (frameWidth >> 1)
                                , y + (height * 3 >> 2), 33);
                    }
                    break;
                }
                case 103: {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    getFontHeight(3);
                    drawStats(layoutMode, health, ammo, energy >> 10);
                    boolean canGoDown = energy > 0;
                    boolean canGoUp = levelCursor > 0 && energy < levelThresholds[levelCursor - 1] << 10;
                    // Button states are left unchanged while isLayouting is set.
                    if (!isLayouting) {
                        setButtonStates(canGoDown, canGoUp);
                    }
                    break;
                }
                default: {
                    int state = getNodeState(node);
                    switch(kind) {
                        default:
                            // Kinds 1019 and 1020 match their own case labels below and always
                            // draw as boxed text. This range check therefore only decides kinds
                            // 1000 to 1018, by style: 2 is boxed text and 3 is a centered sprite.
                            // Any other style draws nothing but still counts as handled.
                            if (kind >= 1000 && kind <= 1020) {
                                int style = getSlot(node, 1);
                                if (style == 2) {
                                    drawBoxedText(string, x, y, width, height, state);
                                } else if (style == 3) {
                                    int imageWidth = getImageWidth(getSlot(node, 2));
                                    int imageHeight = getImageHeight(getSlot(node, 2));
                                    // An image larger than the node is drawn from the node's
                                    // top-left instead of centered. A pressed node shifts it by 3
                                    // pixels.
                                    int offsetX = imageWidth < width ? (width - imageWidth) / 2 : 0;
                                    int offsetY = imageHeight < height ? (height - imageHeight) / 2 : 0;
                                    int image = getSlot(node, 2);
                                    int frame = getSlot(node, 3);
                                    int imageY = y + offsetY;
                                    int imageX = x + offsetX;
                                    if (state == 2) {
                                        imageX += 3;
                                        imageY += 3;
                                    }
                                    drawSprite(image, imageX, imageY, 20, frame);
                                }
                                break;
                            }
                            if (kind == 4) {
                                drawPanelHeader(x, y, width, state == 2 || state == 1);
                                drawText(3, getNodeName(node), x + 21, y + (height + getFontHeight(3) >> 1), 36);
                                break;
                            }
                            if (kind == 6) {
                                drawSprite(isSpriteActive(node) ? 447 : 448, x + width / 2, y + height / 2, 3, 0);
                                break;
                            }
                            // Slider: the knob position is clamped to the track, from x to x +
                            // width.
                            if (kind == 5) {
                                drawSprite(449, x, y + height / 2, 6, 0);
                                int knobX = x + interpolatedX(node);
                                if (knobX < x) {
                                    knobX = x;
                                }
                                if (knobX > x + width) {
                                    knobX = x + width;
                                }
                                drawSprite(450, knobX, y + height / 2, 3, 0);
                                break;
                            }
                            return false;
                        case 1019:
                        case 1020:
                        case 3:
                            drawBoxedText(string, x, y, width, height, state);
                    }
                    break;
                }
            }
        }
        return true;
    }
    private static int createButton(int kind, int parent, int image) {
        // Anchor 36 is LEFT|BOTTOM at (3, 315), the bottom-left corner. createSmallButton uses 40,
        // RIGHT|BOTTOM, at (237, 315) for the bottom-right.
        int node = addPanel(kind, 0, image, 0, 3, 315, 36, 7427351);
        spawnEffectsQueue(node, 262162, 1);
        removeSpriteFlags(node, 128);
        return node;
    }
    private static int createSmallButton(int kind, int parent, int image) {
        int node = addPanel(kind, 0, image, 0, 237, 315, 40, 7427351);
        spawnEffectsQueue(node, 13, 1);
        removeSpriteFlags(node, 128);
        return node;
    }
    /**
     * Draws a window with a 9-pixel border, a title band and a body. With font height 16, the
     * title baseline is at y + 25, the separator at y + 29, and the body runs from y + 37 to y +
     * height - 9.
     */
    private static void drawFrame(int x, int y, int width, int height) {
        int fontHeight = getFontHeight(3);
        int titleTop = y + 9;
        int innerLeft = x + 9;
        int innerRight = x + width - 9;
        int titleBaseline = titleTop + fontHeight;
        int separatorY = titleBaseline + (fontHeight >> 2);
        int bodyTop = separatorY + 8;
        int bottomY = y + height - 9;
        drawSprite(1, x, y, 20, 0);
        drawSprite(1, x + width, y, 24, 4);
        drawSprite(3, x, separatorY, 20, 0);
        drawSprite(3, x + width, separatorY, 24, 4);
        drawSprite(7, x, bottomY, 20, 0);
        drawSprite(7, x + width, bottomY, 24, 4);
        // Horizontal edges are tiled in pieces of at most 63 pixels between the side margins. The
        // side edges cover only the body, from bodyTop down.
        for (int segX = innerLeft; segX < innerRight; segX += 63) {
            int segWidth = innerRight - segX > 63 ? 63 : innerRight - segX;
            drawSpriteTiled(2, segX, y, 20, segWidth, 9, 0, 0);
            drawSpriteTiled(4, segX, separatorY, 20, segWidth, 8, 0, 0);
            drawSpriteTiled(8, segX, bottomY, 20, segWidth, 9, 0, 0);
        }
        for (int segY = bodyTop; segY < bottomY; segY += 63) {
            int segHeight = bottomY - segY > 63 ? 63 : bottomY - segY;
            drawSpriteTiled(5, x, segY, 20, 9, segHeight, 0, 0);
            drawSpriteTiled(6, innerRight, segY, 20, 9, segHeight, 0, 0);
        }
        // The fills come after the border sprites, so anything those sprites draw inside these
        // rectangles is painted over. The title band spans the full width.
        graphics.setColor(15986922);
        graphics.fillRect(innerLeft, bodyTop, innerRight - innerLeft, bottomY - bodyTop);
        graphics.setColor(16776899);
        graphics.fillRect(x, titleTop, width, separatorY - titleTop);
    }
}
