import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

// Game canvas. Sprites are stored as packed palette data and turned into PNG images at load time;
// sounds are loaded into players grouped by bank.
public final class GameScreen extends GameCanvas implements Runnable
{

    // CRC-32 lookup table, built on first use
    private static int[] palette;

    // running CRC-32 of the chunk being written
    private static int frameCount;

    // write position in dataBuffer
    private static int frameCounter;

    // length of the last encoded PNG
    private static int colorType;

    private static byte[] ihdrTag = "IHDR".getBytes();

    private static byte[] chunkPlte = "PLTE".getBytes();

    private static byte[] chunkTrns = "tRNS".getBytes();

    private static byte[] iendTag = "IEND".getBytes();

    private static byte[] idatTag = "IDAT".getBytes();

    private static short[][] glyphIndex;

    private static boolean paused = false;

    private static byte[] readBuffer = new byte[4096];

    private static byte[] dataBuffer = new byte[88963];

    private static int inputDelay;

    /**
     * True after a transposing copy; encodePng then swaps width and height.
     */
    private static boolean running;

    private static int lineSpacing;

    private static int decodedLength;

    private static byte[] backBuffer = new byte[88963];

    private static int currentPage;

    private static Image[] spriteImages = new Image[530];

    /**
     * spriteFrames[i] holds the transform code of image i + 1; 15 ends a sprite's list.
     */
    private static int[] spriteFrames = new int[530];

    private static int lastX;

    private static int animTick = 0;

    /**
     * Priority of the sound now playing; 0 lets any sound start.
     */
    private static int frameTick = 0;

    private static int keyState = 0;

    private static int currentTrack = 1;

    private static boolean[] flagSet;

    private static VolumeControl volumeControl;

    private static Player[] soundPlayers;

    private static PlayerListener playerListener = new SoundListener();

    /**
     * Index of the sound now playing, or -1.
     */
    private static int soundVolume;

    private static boolean paused2 = false;

    private static Font fontSmall = Font.getFont(64, 1, 8);

    private static Font fontMedium = Font.getFont(64, 1, 0);

    private static Font fontLarge = Font.getFont(64, 0, 16);

    private static Font smallFont = Font.getFont(0, 0, 8);

    private static int focusedItem = -1;

    private static int cachedFontState = -1;

    private static Graphics cachedGraphics = null;

    private static int clipX;

    private static int clipY;

    private static int animPhase;

    private static int clipH;

    private static int cameraX2;

    private static int currentTime;

    private static int animStartTime;

    private static int animEndTime;

    private static boolean drawnFlag;

    private static int startAngle;

    private static boolean redrawFlag;

    private static int endAngle;

    private static int levelChunk;

    private static int chunkLen;

    private static int animId;

    private static int animSpeed;

    private static int[] inputSlots = new int[4];

    private static byte[] chunkHeader;

    private static byte[] charWidthData;

    private static short[] dataTable;

    private static int[] intTable;

    private static boolean loadFlag;

    private static boolean pauseFlag;

    private static long lastTime;

    private static byte stateByte;

    private static boolean dirtyFlag;

    private static int startPage;

    private static DataInputStream dataStream;

    private static String[] texts = new String[462];

    private static int[] valueSlots = new int[20];

    private static boolean[] unlockFlags = new boolean[80];

    private static boolean[] optionFlags = new boolean[20];

    private static int animation = 0;

    private static boolean screenReady;

    private static Graphics graphics;

    private static boolean saveLoaded = false;

    private static boolean saveDirty;

    private static ByteArrayOutputStream byteOutput;

    private static DataOutputStream dataOutput;

    private static ByteArrayInputStream byteInput;

    private static DataInputStream dataInput;

    private static boolean hideNotified;

    private static boolean showNotified;

    private static boolean keyLocked;

    public static boolean quitRequested;

    private static boolean loopRunning;

    private static boolean threadStarted = false;

    private static GameMidlet midlet;

    public static Thread thread;

    private static GameScreen instance;

    private static int frameDelay;

    private static Object lock = new Object();

    private static boolean keyUp;

    private static boolean keyDown;

    private static boolean keyLeft;

    private static boolean keyRight;

    private static boolean keyFire;

    private static boolean keySoft;

    private static int menuIndex;

    private static String messageText;

    private static int[] menuItems = new int[5];

    private static int[] menuStates = new int[5];

    private static int[] scoreSlots = new int[9];

    private static int menuCount;

    private static int menuTop;

    private static int menuLeft;

    private static int menuWidth;

    private static int menuHeight;

    private static int scrollOffset;

    private static int scrollMax;

    private static int selection;

    private static boolean menuVisible;

    private static String titleText;

    private static int textX;

    private static int textY;

    private static boolean textScrolling;

    private static Enemy[] enemies;

    private static int enemyCount;

    private static int[] enemyOrder;

    private static int orderCount;

    private static int[] spawnTable;

    private static int spawnIndex;

    private static int spawnTimer;

    private static int waveIndex;

    private static int waveTimer;

    private static int waveCount;

    private static Trigger[] triggers;

    private static int triggerCount;

    private static int mapWidth;

    private static int mapHeight;

    private static int tileSize;

    private static int viewX;

    private static int viewY;

    private static int viewWidth;

    private static int viewHeight;

    private static int scrollX;

    private static int scrollY;

    private static int targetX;

    private static int targetY;

    private static int targetSprite;

    private static int targetTimer;

    private static int levelTime;

    private static int levelIndex;

    private static String levelName;

    private static short[] mapTiles = new short[1800];

    private static short[] mapObjects = new short[300];

    private static int objectCount;

    private static int playerX;

    private static int playerY;

    private static int playerSpeedX;

    private static int playerSpeedY;

    private static int playerDir;

    private static int playerState;

    private static int playerFrame;

    private static int playerTimer;

    private static int lives;

    private static int score;

    private static int highScore;

    private static int bonus;

    private static int combo;

    private static String statusText;

    private static boolean gameOver;

    private static int health;

    private static int maxHealth;

    private static int energy;

    private static int maxEnergy;

    private static int ammo;

    private static int coins;

    private static int timeLeft;

    private static int levelNumber;

    private static int stage;

    private static boolean bossActive;

    private static int bossX;

    private static int bossY;

    private static int bossHealth;

    private static int bossState;

    private static int bossTimer;

    private static int shakeTimer;

    private static int flashTimer;

    private static int fadeLevel;

    private static int fadeStep;

    private static boolean fadingIn;

    private static boolean fadingOut;

    private static int transitionTimer;

    private static short[] pathData;

    private static int pathLength;

    private static Particle[] particles;

    private static Camera camera;

    private static Prop[] props;

    private static Actor[] actors;

    private static Board board;

    private static int cursorX;

    private static int cursorY;

    private static int cursorFrame;

    private static String hintText;

    private static int hintTimer;

    private static int dialogIndex;

    private static int dialogLine;

    private static int dialogTimer;

    private static int dialogCount;

    private static int pageIndex;

    private static int pageCount;

    private static boolean dialogOpen;

    private static int tutorialStep;

    private static boolean tutorialShown;

    private static boolean cheatsEnabled;

    private static int cheatIndex;

    private static int comboTimer;

    private static int comboCount;

    private static int rankIndex;

    private static int rankTimer;

    private static boolean rankShown;

    private static int resultIndex;

    private static boolean resultShown;

    private static boolean newRecord;

    private static boolean rewardGiven;

    private static int[] rewardIds;

    private static int[] rewardCounts;

    private static int rewardIndex;

    private static int rewardTimer;

    private static int exitTimer;

    private static int exitState;

    /**
     * Adds length bytes to the CRC-32 in frameCount. The table uses the reflected polynomial
     * 0xEDB88320.
     */
    private static void updateCrc(byte[] data, int length)
    {
        if (palette == null)
        {
            palette = new int[256];
            for (int i = 0; i < 256; i++)
            {
                int crc = i;
                for (int bit = 0; bit < 8; bit++)
                {
                    if ((crc & 1) != 0)
                    {
                        crc = 0xEDB88320 ^ (crc >>> 1);
                    }
                    else
                    {
                        crc >>>= 1;
                    }
                }
                palette[i] = crc;
            }
        }
        for (int i = 0; i < length; i++)
        {
            frameCount = palette[(frameCount ^ data[i]) & 255] ^ (frameCount >>> 8);
        }
    }

    /**
     * Written big-endian, as PNG requires.
     */
    private static void putInt(int offset, int value)
    {
        readBuffer[offset] = (byte)(value >> 24);
        readBuffer[offset + 1] = (byte)(value >>> 16);
        readBuffer[offset + 2] = (byte)(value >>> 8);
        readBuffer[offset + 3] = (byte)value;
    }

    /**
     * There is no bounds check, so frameCounter must stay below 88963.
     */
    private static void appendBytes(byte[] data, int length)
    {
        for (int i = 0; i < length; i++)
        {
            dataBuffer[frameCounter++] = data[i];
        }
    }

    private static void appendInt(int value)
    {
        dataBuffer[frameCounter++] = (byte)(value >> 24);
        dataBuffer[frameCounter++] = (byte)(value >>> 16);
        dataBuffer[frameCounter++] = (byte)(value >>> 8);
        dataBuffer[frameCounter++] = (byte)value;
    }

    // Writes one PNG chunk (length, type, readBuffer contents, CRC) to dataBuffer
    private static void writeChunk(byte[] type, int length)
    {
        // The CRC starts at all ones and is inverted at the end. It covers type and data but not
        // length. Data comes from readBuffer, so length is at most 4096.
        frameCount = -1;
        appendInt(length);
        appendBytes(type, 4);
        appendBytes(readBuffer, length);
        updateCrc(type, 4);
        updateCrc(readBuffer, length);
        appendInt(~frameCount);
    }

    // Builds an 8-bit paletted PNG in dataBuffer from the pixels at offset; returns the offset past the pixels
    private static int encodePng(int offset)
    {
        frameCounter = 0;
        byte[] pngSignature;
        appendBytes(pngSignature = new byte[]
        {
            (byte)0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A
        }, 8);
        // After a transposing copy (running true), width and height trade places.
        int width = running ? decodedLength : lineSpacing;
        int height = running ? lineSpacing : decodedLength;
        int paletteIndex = inputDelay;
        putInt(0, width);
        putInt(4, height);
        // The IHDR fields are bit depth 8, colour type 3 (indexed), and default compression,
        // filter and interlace.
        readBuffer[8] = 8;
        readBuffer[9] = 3;
        readBuffer[10] = 0;
        readBuffer[11] = 0;
        readBuffer[12] = 0;
        writeChunk(ihdrTag, 13);
        // RGB565 palette entries expanded to 8 bits per channel
        for (int entry = 1; entry < glyphIndex[paletteIndex].length; entry++)
        {
            short color;
            // Each 5- or 6-bit channel is widened by repeating its high bits in the low bits. For
            // example, red 31 gives 248 + 7 = 255, green 63 gives 252 + 15 = 255, and 0 stays 0.
            int red = ((color = glyphIndex[paletteIndex][entry]) >> 11) & 31;
            readBuffer[entry * 3] = (byte)((red << 3) + (red >> 2));
            int green = (color >> 5) & 63;
            readBuffer[entry * 3 + 1] = (byte)((green << 2) + (green >> 4));
            int blue = color & 31;
            readBuffer[entry * 3 + 2] = (byte)((blue << 3) + (blue >> 2));
        }
        // Entry 0 is never written by the loop above; its three bytes are whatever
        // readBuffer[0..2] still hold.
        writeChunk(chunkPlte, (glyphIndex[paletteIndex].length * 3) + 3);
        // A one-byte tRNS sets the alpha of palette entry 0 only. That byte is readBuffer[0],
        // which still holds the top byte of the width written for IHDR. The width is read as an
        // unsigned short, so this byte is 0. Entry 0 is therefore fully transparent and every
        // other entry is opaque.
        writeChunk(chunkTrns, 1);
        lastX = offset - currentPage;
        // The zlib header 0x78 0xDA goes in its own IDAT chunk. Splitting the stream this way is
        // allowed because a decoder joins the data of all IDAT chunks into one zlib stream.
        readBuffer[0] = 120;
        readBuffer[1] = -38;
        writeChunk(idatTag, 2);
        // pixel rows go out as stored deflate blocks, each row led by a zero filter byte
        int adlerA = 1;
        int adlerB = 0;
        int total;
        // Each row takes width + 1 bytes because a filter-type byte leads it. For example, a 10x3
        // image gives 33 bytes, which go out as one stored block.
        int remaining = total = (width + 1) * height;
        int pixelIndex = 0;
        int blockLen;
        do
        {
            blockLen = remaining;
            // A stored block is capped at 4087 bytes so that the block plus its 5-byte header
            // (4092 bytes) fits in the 4096-byte readBuffer.
            if (remaining > 4087)
            {
                blockLen = 4087;
            }
            remaining -= blockLen;
            for (int k = 0; k < blockLen; k++)
            {
                int pixel = 0;
                // The first byte of every row is filter type 0 and takes no pixel. Every other
                // byte takes the next pixel from dataBuffer.
                if (pixelIndex % (width + 1) != 0)
                {
                    pixel = dataBuffer[offset];
                    offset++;
                }
                pixelIndex++;
                readBuffer[k + 5] = (byte)pixel;
                if (pixel < 0)
                {
                    pixel += 256;
                }
                // This is Adler-32 over the uncompressed stream, filter bytes included. The signed
                // byte has already been lifted to 0..255.
                int sumA = adlerA + pixel;
                int sumB = adlerB + sumA;
                adlerA = sumA % 65521;
                adlerB = sumB % 65521;
            }
            // In the block header, bit 0 marks the final block and type bits 00 mean stored.
            if (remaining == 0)
            {
                readBuffer[0] = 1;
            }
            else
            {
                readBuffer[0] = 0;
            }
            // LEN is written little-endian, followed by NLEN as its ones' complement, as a stored
            // deflate block requires.
            readBuffer[1] = (byte)blockLen;
            readBuffer[2] = (byte)(blockLen >>> 8);
            readBuffer[3] = (byte)(65535 - blockLen);
            readBuffer[4] = (byte)(65535 - blockLen >>> 8);
            writeChunk(idatTag, blockLen + 5);
        }
        while (remaining > 0);
        // The Adler-32 trailer goes out big-endian in a separate IDAT chunk, after the last stored
        // block.
        putInt(0, (adlerB << 16) + adlerA);
        writeChunk(idatTag, 4);
        writeChunk(iendTag, 0);
        // colorType now holds the PNG length that loadImage decodes.
        colorType = frameCounter;
        return offset;
    }

    private static Image loadImage(byte[] data, int offset, int length)
    {
        Image image;
        return image = Image.createImage(data, 0, length);
    }

    /**
     * Mirrors backBuffer into dataBuffer at currentPage. Width lineSpacing and height
     * decodedLength stay as they are.
     */
    private static void copyFrameFlipped(boolean flipX, boolean flipY)
    {
        running = false;
        boolean flipped = flipX;
        int step = 1;
        int skip = 0;
        int dst = currentPage + lastX;
        int src = lastX;
        if (flipped)
        {
            step = -1;
            // Each row is written right to left, then skip jumps 2 * width to the end of the next
            // row. For example, width 4 writes 3, 2, 1, 0, stops at -1, and +8 lands on 7.
            dst += lineSpacing - 1;
            if (!flipY)
            {
                skip = lineSpacing << 1;
            }
        }
        if (flipY)
        {
            // The copy starts in the last row, and a skip of -2 * width goes back one row after
            // each row. With both flags set, step -1 from the last byte with no skip reverses
            // every byte.
            dst += lineSpacing * (decodedLength - 1);
            if (!flipX)
            {
                skip = -lineSpacing << 1;
            }
        }
        for (int row = 0; row < decodedLength; row++)
        {
            for (int col = 0; col < lineSpacing; col++)
            {
                dataBuffer[dst] = backBuffer[src];
                dst += step;
                src++;
            }
            dst += skip;
        }
    }

    /**
     * This is a transposing copy: source rows become destination columns, so the image becomes
     * decodedLength wide and lineSpacing high. Setting running makes encodePng swap the sizes to
     * match. For example, with lineSpacing 3 and decodedLength 2, row 0 goes to 0, 2 and 4. dst
     * then stands at 6, and rowSkip (-6 + 1) brings it to 1 for row 1.
     */
    private static void copyFrameRotated(boolean bFlip, boolean bRotate)
    {
        running = true;
        int rowStep = decodedLength;
        int rowSkip = -lineSpacing * decodedLength + 1;
        int dst = currentPage + lastX;
        int src = lastX;
        if (bFlip && bRotate)
        {
            // With both flags set, the copy starts at the last byte and walks backwards.
            rowStep = -decodedLength;
            rowSkip = decodedLength * lineSpacing - 1;
            dst += lineSpacing * decodedLength - 1;
        }
        else if (bFlip)
        {
            // The copy starts in the last column and moves one column left per source row.
            rowSkip = -decodedLength * lineSpacing - 1;
            dst += decodedLength - 1;
        }
        else if (bRotate)
        {
            // The copy starts in the last row and walks up each column.
            rowSkip = decodedLength * lineSpacing + 1;
            rowStep = -decodedLength;
            dst += decodedLength * (lineSpacing - 1);
        }
        for (int row = 0; row < decodedLength; row++)
        {
            for (int col = 0; col < lineSpacing; col++)
            {
                dataBuffer[dst] = backBuffer[src];
                dst += rowStep;
                src++;
            }
            dst += rowSkip;
        }
    }

    // Image slot of a sprite for the given transform; the transform list of a sprite ends with 15
    private static int findFrameIndex(int base, int type)
    {
        // dataTable[base + 346] is the slot of the untransformed image, and type 0 always returns
        // it. If the type is not in the list, the loop stops at the 15 and returns the slot of the
        // last listed transform.
        int index = dataTable[base + 346];
        if (type != 0)
        {
            int code;
            while ((code = spriteFrames[index]) != 15)
            {
                index++;
                if (code == type)
                {
                    return index;
                }
            }
        }
        return index;
    }

    private static int getSpriteHeight(int index)
    {
        int frameIndex = findFrameIndex(index, 0);
        return spriteImages[frameIndex].getHeight();
    }

    private static int getSpriteWidth(int index)
    {
        int frameIndex = findFrameIndex(index, 0);
        return spriteImages[frameIndex].getWidth();
    }

    /**
     * Fills sprite slots dataTable[340 + index] up to dataTable[341 + index]. Palettes from
     * resource "p" are read only once; paused is set only after a full read, so a failed read is
     * retried on the next call.
     */
    private static void loadSpriteGroup(int index)
    {
        int start = dataTable[index + 340];
        if (!paused)
        {
            try
            {
                openResource("p", 0L);
                int paletteCount;
                glyphIndex = new short[paletteCount = dataStream.readUnsignedByte()][];
                for (int paletteIndex = 0; paletteIndex < paletteCount; paletteIndex++)
                {
                    int entryCount = dataStream.readUnsignedByte();
                    glyphIndex[paletteIndex] = new short[entryCount];
                    for (int entryIndex = 1; entryIndex < entryCount; entryIndex++)
                    {
                        glyphIndex[paletteIndex][entryIndex] = dataStream.readShort();
                    }
                }
                paused = true;
            }
            catch (Exception e)
            {
            }
        }
        // A filled first slot means the group is already loaded.
        if (spriteImages[start] != null)
        {
            return;
        }
        try
        {
            openResource(new StringBuffer().append("g").append(index).toString(), 0L);
            // loadSpriteFrames returns the next free slot, so each step advances by one plus the
            // sprite's transform count.
            for (; start < dataTable[340 + (index + 1)]; start = loadSpriteFrames(start))
            {
                tick(2, start);
            }
            closeResource();
            return;
        }
        catch (Exception e)
        {
            return;
        }
    }

    private static int loadSpriteFrames(int index)
    {
        try
        {
            lineSpacing = dataStream.readUnsignedShort();
            decodedLength = dataStream.readUnsignedShort();
            inputDelay = dataStream.readUnsignedByte();
            int size;
            if (inputDelay == 255)
            {
                // Palette 255 stores 4 bytes per pixel instead of 1.
                size = (lineSpacing << 2) * decodedLength;
            }
            else
            {
                size = lineSpacing * decodedLength;
            }
            int offset;
            // Pixels are read into the end of dataBuffer so encodePng can build the PNG from index
            // 0. For example, 1000 pixel bytes start at 87962. The PNG growing at the front must
            // stay below the pixels it has not yet read.
            readFully(offset = 88963 - size - 1, size, dataBuffer);
            running = false;
            int count = size;
            int srcOffset = offset;
            currentPage = offset;
            for (int i = 0; i < count; i++)
            {
                // backBuffer keeps an untouched copy of the pixels, because encoding and every
                // transform overwrite dataBuffer. Each transform below copies from here.
                backBuffer[i] = dataBuffer[i + srcOffset];
            }
            encodePng(offset);
            spriteImages[index] = loadImage(dataBuffer, 0, colorType);
            byte flagByte;
            int flipCount;
            // The low 4 bits give the number of transformed copies (0..15). All codes are read
            // before any copy is built.
            if ((flipCount = (flagByte = dataStream.readByte()) & 15) > 0)
            {
                int[] flips = new int[flipCount];
                for (int flipIndex = 0; flipIndex < flipCount; flipIndex++)
                {
                    flips[flipIndex] = dataStream.readByte();
                }
                for (int flipIndex = 0; flipIndex < flipCount; flipIndex++)
                {
                    int flip = flips[flipIndex];
                    for (int k = 0; k < lastX; k++)
                    {
                        dataBuffer[k + currentPage] = backBuffer[k];
                    }
                    // Codes 1, 3, 6 and 7 transpose the image, and drawSpriteAt swaps width and
                    // height for exactly these codes, so both lists must change together. Any
                    // other code copies nothing.
                    switch (flip)
                    {
                        case 1:
                            copyFrameRotated(true, false);
                            break;
                        case 2:
                            copyFrameFlipped(true, true);
                            break;
                        case 3:
                            copyFrameRotated(false, true);
                            break;
                        case 4:
                            copyFrameFlipped(true, false);
                            break;
                        case 5:
                            copyFrameFlipped(false, true);
                            break;
                        case 6:
                            copyFrameRotated(false, false);
                            break;
                        case 7:
                            copyFrameRotated(true, true);
                            break;
                        default:
                            break;
                    }
                    encodePng(currentPage);
                    // Each transformed image takes the slot after the previous one, and
                    // spriteFrames[index] records the code of image index + 1.
                    spriteImages[index + 1] = loadImage(dataBuffer, 0, colorType);
                    spriteFrames[index] = flips[flipIndex];
                    index++;
                }
                // The 15 ends the list that findFrameIndex scans. It is written only when the
                // sprite has at least one transform.
                spriteFrames[index] = 15;
            }
        }
        catch (Exception e)
        {
        }
        // Returns the next free slot after the image and its transforms.
        return index + 1;
    }

    private static void drawClippedSprite(int frame, int x, int y, int anchor, int width, int height, int unusedA, int unusedB)
    {
        // Anchor 20 is TOP | LEFT, so both offsets are 0.
        int left = x - alignX(20, width);
        int top = y - alignY(20, height);
        // Sprites wholly outside the 240x320 area are skipped.
        if (left >= 240 || top >= 320 || left + width < 0 || top + height < 0)
        {
            return;
        }
        int rectH = height;
        int rectW = width;
        int rectTop = top;
        int rectLeft = left;
        int rectRight = rectLeft + rectW;
        int rectBottom = rectTop + rectH;
        // Intersects the sprite rectangle with the clip clipX, clipY, width animPhase and height
        // clipH, then calls applyClip after drawing.
        if (rectLeft < clipX)
        {
            rectLeft = clipX;
        }
        if (rectTop < clipY)
        {
            rectTop = clipY;
        }
        if (rectRight > animPhase + clipX)
        {
            rectRight = animPhase + clipX;
        }
        if (rectBottom > clipH + clipY)
        {
            rectBottom = clipH + clipY;
        }
        graphics.setClip(rectLeft, rectTop, rectRight - rectLeft, rectBottom - rectTop);
        drawSpriteAt(frame, left, top, 0, 0);
        applyClip();
    }

    private static void drawSpriteAt(int frame, int x, int y, int align, int transform)
    {
        int spriteWidth = getSpriteWidth(frame);
        int spriteHeight = getSpriteHeight(frame);
        // these transforms swap width and height
        if (transform == 1
                || transform == 3
                || transform == 6
                || transform == 7)
        {
            int swap = spriteWidth;
            spriteWidth = spriteHeight;
            spriteHeight = swap;
        }
        int drawX = x - alignX(align, spriteWidth);
        int drawY = y - alignY(align, spriteHeight);
        int frameIndex = findFrameIndex(frame, transform);
        graphics.drawImage(spriteImages[frameIndex], drawX, drawY, 0);
    }

    /**
     * Changes only the player of the sound now playing; soundVolume is -1 when none is playing.
     */
    private static void applyVolume(int level)
    {
        if (soundVolume != -1)
        {
            setPlayerVolume(level, dataTable[816 + soundVolume]);
        }
    }

    private static void setPlayerVolume(int volume, int playerIndex)
    {
        if (soundPlayers == null || soundPlayers[playerIndex] == null)
        {
            return;
        }
        // Maps 0..64 onto 0..100, so 64 gives 100 and 32 gives 50. The shift pair sign-extends the
        // low 24 bits, and the result is then clamped to VolumeControl's 0..100.
        if ((volume = ((volume * 100) >> 6) << 8 >> 8) > 100)
        {
            volume = 100;
        }
        else if (volume < 0)
        {
            volume = 0;
        }
        try
        {
            (volumeControl = (VolumeControl)((Controllable)soundPlayers[playerIndex]).getControl("VolumeControl")).setLevel(volume);
        }
        catch (Exception e)
        {
        }
    }

    private static void loadSound(int index)
    {
        // The first call allocates flags and players for the 9 banks.
        if (!paused2)
        {
            flagSet = new boolean[9];
            soundPlayers = new Player[9];
            soundVolume = -1;
            for (int i = 0; i < 9; i++)
            {
                flagSet[i] = false;
            }
            paused2 = true;
        }
        if (flagSet[index])
        {
            return;
        }
        // The bank covers count dataTable[798 + index] sounds, starting at dataTable[807 + index].
        short start = dataTable[index + 807];
        short count = dataTable[index + 798];
        openResource("s", intTable[start + 4]);
        for (int i = start; i < start + count; i++)
        {
            tick(3, i);
            byte type = charWidthData[i + 872];
            int size = intTable[i + 128];
            short playerIndex = dataTable[i + 816];
            // Sounds whose player already exists are skipped, so sounds sharing a player index use
            // the first player created.
            if ((type == 1
                    || type == 4
                    || type == 3
                    || type == 9
                    || type == 16
                    || type == 15)
                    && soundPlayers[playerIndex] != null)
            {
                continue;
            }
            byte[] data = new byte[size];
            try
            {
                // The bytes are read before the type check, so an unsupported type still consumes
                // its data.
                readFully(0, size, data);
                int supported = 0;
                String mimeType = null;
                switch (type)
                {
                    case 1:
                        mimeType = "audio/midi";
                        supported = 1;
                        break;
                    case 3:
                        mimeType = "audio/x-wav";
                        supported = 1;
                        break;
                    case 4:
                        mimeType = "audio/amr";
                        supported = 1;
                        break;
                    case 9:
                        mimeType = "audio/mpeg";
                        supported = 1;
                        break;
                    case 15:
                        mimeType = "audio/aac";
                        supported = 1;
                        break;
                    case 16:
                        mimeType = "audio/mp4";
                        supported = 1;
                        break;
                    default:
                        break;
                }
                if (supported != 0)
                {
                    soundPlayers[playerIndex] = Manager.createPlayer(new ByteArrayInputStream(data, 0, size), mimeType);
                    soundPlayers[playerIndex].prefetch();
                    soundPlayers[playerIndex].addPlayerListener(playerListener);
                }
            }
            catch (Exception e)
            {
            }
        }
        // Set even when some sounds failed, so those sounds are not retried.
        flagSet[index] = true;
    }

    private static void releaseSoundGroup(int index)
    {
        // flagSet is null until the first loadSound.
        if (!paused2)
        {
            return;
        }
        releaseSound(index);
    }

    private static void playSound(int soundIndex, int priority, int loops)
    {
        byte type = charWidthData[soundIndex + 872];
        // Nothing plays when chunkHeader[0] is 0 or the sound has type 0.
        if (chunkHeader[0] == 0 || type == 0)
        {
            return;
        }
        // a lower priority sound does not cut one that is still playing
        if (priority < frameTick
                && (currentTrack <= 0 || currentTime < animTick + (currentTrack * keyState)))
        {
            // A currentTrack of 0 or below means endless looping, so that sound never counts as
            // finished. Otherwise the sound is protected until animTick + loops * keyState. For
            // example, a sound started at 1000 with length 500 and 2 loops is protected until
            // 2000.
            return;
        }
        stopAllSounds();
        animTick = currentTime;
        frameTick = priority;
        // Start time, priority, per-loop length and loop count are recorded for the check above.
        keyState = intTable[soundIndex + 66];
        currentTrack = loops;
        short playerIndex = dataTable[soundIndex + 816];
        if (type == 1
                || type == 4
                || type == 3
                || type == 9
                || type == 16
                || type == 15)
        {
            if (soundVolume != -1)
            {
                stopSound(soundVolume);
            }
            try
            {
                setPlayerVolume(chunkHeader[2], playerIndex);
                // 1 is the player default; 0 means endless and is passed as -1.
                if (loops != 1)
                {
                    if (loops == 0)
                    {
                        loops = -1;
                    }
                    soundPlayers[playerIndex].setLoopCount(loops);
                }
                // Rewinds so a reused player starts from the beginning.
                soundPlayers[playerIndex].setMediaTime(0L);
                soundPlayers[playerIndex].start();
            }
            catch (Exception e)
            {
            }
            // Recorded even if start failed.
            soundVolume = soundIndex;
        }
    }

    /**
     * Stops only the sound now playing. Clearing the priority state lets any next sound start.
     */
    private static void stopSound(int soundIndex)
    {
        short playerIndex = dataTable[soundIndex + 816];
        byte type;
        if (((type = charWidthData[soundIndex + 872]) == 1
                || type == 4
                || type == 3
                || type == 9
                || type == 16
                || type == 15)
                && soundIndex == soundVolume)
        {
            animTick = 0;
            frameTick = 0;
            keyState = 0;
            soundVolume = -1;
            try
            {
                soundPlayers[playerIndex].stop();
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Stops each sound of a loaded bank. Players and flagSet are kept, so the bank is not read
     * again.
     */
    private static void releaseSound(int soundIndex)
    {
        if (flagSet[soundIndex])
        {
            short start = dataTable[soundIndex + 807];
            short count = dataTable[soundIndex + 798];
            for (int i = start; i < start + count; i++)
            {
                stopSound(i);
            }
        }
    }

    private static void stopAllSounds()
    {
        // flagSet is null until the first loadSound.
        if (paused2)
        {
            for (int i = 0; i < 9; i++)
            {
                releaseSound(i);
            }
        }
    }

    private static int alignX(int align, int size)
    {
        // HCENTER wins over RIGHT; LEFT or no flag gives 0.
        if ((align & Graphics.HCENTER) != 0)
        {
            return size >> 1;
        }
        if ((align & Graphics.RIGHT) != 0)
        {
            return size;
        }
        return 0;
    }

    private static int alignY(int align, int size)
    {
        // VCENTER wins over BOTTOM; TOP or no flag gives 0.
        if ((align & Graphics.VCENTER) != 0)
        {
            return size >> 1;
        }
        if ((align & Graphics.BOTTOM) != 0)
        {
            return size;
        }
        return 0;
    }

}
