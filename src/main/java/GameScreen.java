import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable
{

    // CRC-32 lookup table, built on first use
    private static int[] crcTable;

    // running CRC-32 of the chunk being written
    private static int chunkCrc;

    // write position in dataBuffer
    private static int pngWritePos;

    // length of the last encoded PNG
    private static int pngLength;

    private static byte[] ihdrTag = "IHDR".getBytes();

    private static byte[] chunkPlte = "PLTE".getBytes();

    private static byte[] chunkTrns = "tRNS".getBytes();

    private static byte[] iendTag = "IEND".getBytes();

    private static byte[] idatTag = "IDAT".getBytes();

    private static short[][] palettes;

    private static boolean palettesLoaded = false;

    private static byte[] chunkData = new byte[4096];

    private static byte[] dataBuffer = new byte[88963];

    private static int imagePalette;

    /**
     * True after a transposing copy; encodePng then swaps width and height.
     */
    private static boolean transposed;

    private static int srcWidth;

    private static int srcHeight;

    private static byte[] originalPixels = new byte[88963];

    private static int pixelOffset;

    private static Image[] spriteImages = new Image[530];

    /**
     * frameTransforms[i] holds the transform code of image i + 1; 15 ends a sprite's list.
     */
    private static int[] frameTransforms = new int[530];

    private static int pixelStart;

    private static int soundStartTime = 0;

    /**
     * Priority of the sound now playing; 0 lets any sound start.
     */
    private static int soundPriority = 0;

    private static int soundLength = 0;

    private static int soundLoops = 1;

    private static boolean[] bankLoaded;

    private static VolumeControl volumeControl;

    private static Player[] soundPlayers;

    private static PlayerListener playerListener = new SoundListener();

    /**
     * Index of the sound now playing, or -1.
     */
    private static int playingSound;

    private static boolean soundsInitialized = false;

    private static int clipX;

    private static int clipY;

    private static int clipW;

    private static int clipH;

    private static int currentTime;

    private static byte[] options;

    private static byte[] staticData;

    private static short[] dataTable;

    private static int[] intTable;

    private static DataInputStream dataStream;

    private static Graphics graphics;

    private static Font fontSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

    private static Font fontMedium = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    private static Font fontLarge = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);

    private static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    // Font last set on lastFontGraphics, to avoid redundant setFont calls
    private static int lastFontIndex = -1;

    private static int lastFontFrame = -1;

    private static Graphics lastFontGraphics = null;

    private static int frameNumber;

    private static int playTime;

    private static int deltaTime;

    private static boolean blinkOn;

    private static int lastBlinkTime;

    private static boolean timerFlag;

    private static int frameTime;

    private static int previousTime;

    private static int sampleCount;

    private static int averageStep;

    private static int timeBase;

    private static int[] frameTimes = new int[4];

    private static boolean initialized;

    private static long lastLoadingTick;

    private static boolean isLayouting;

    private static int loadingDots;

    private static String[] strings = new String[462];

    private static int[] keyEventCodes = new int[20];

    private static boolean[] keyStates = new boolean[80];

    private static boolean[] keyEventPressed = new boolean[20];

    private static int keyEventCount = 0;

    private static boolean frameDirty;

    private static boolean repaintRequested = false;

    private static boolean frameDrawn;

    private static boolean gameStarted;

    private static boolean inGame;

    private static boolean overlayShown;

    public static boolean paused;

    private static boolean needsRepaint;

    private static boolean transitioning = false;

    private static GameMidlet midlet;

    public static Thread gameThread;

    private static GameScreen instance;

    private static int lastActivityTime;

    private static Object idleLock = new Object();

    private static boolean idle;

    private static boolean onSplash;

    private static boolean dialogOpen;

    private static boolean menuInitialized;

    private static int[] menuStack = new int[5];

    private static int menuDepth;

    private static int splashStartTime;

    private static int lastLoadingFrameTime;

    private static int loadingFrame;

    private static int currentMusic;

    private static boolean musicResumePending;

    private static boolean loaded;

    private static byte savedVolume;

    private static boolean menuClosing;

    private static boolean splashShown;

    private static int dialogItem;

    private static String pendingText;

    private static int[] cursorStack = new int[5];

    private static int[] menuItems = new int[9];

    private static int cursor;

    private static int itemCount;

    private static int menuType;

    private static int scrollTop;

    private static int pendingMenu;

    private static int pendingPauseMenu;

    private static int menuVisibleLines;

    private static boolean skipRequested;

    private static String menuText;

    private static int lastFrameDelta;

    private static int inputMode;

    private static boolean eventsEnabled;

    private static UiNode[] sprites;

    private static int[] eventArgs;

    private static int nextNodeId;

    private static int[] freeSlots;

    private static int freeCount;

    private static int animationPhase;

    private static int selectedId;

    private static KeyBinding[] bindings;

    private static int scrollPos;

    private static int scrollStart;

    private static int scrollVelocity;

    private static int scrollFlags;

    private static int savedScrollFlags;

    private static int pendingScrollFlags;

    private static String laidOutText;

    private static short[] lineTops = new short[300];

    private static int topLineCount;

    private static int messageStartStyle;

    private static int messageFont;

    private static int messageWidth;

    private static int messageHeight;

    private static String messageText;

    private static boolean messageCentered;

    private static int worldType;

    private static int currentLevel;

    private static int bestLevel;

    private static boolean musicRestart;

    private static boolean cameraLocked;

    private static int infoWindowId;

    private static short[] sineTable;

    private static Particle[] particles;

    private static GameState player;

    private static Effect[] scorePopups;

    private static Enemy[] enemies;

    private static Bonus bonus;

    private static int dialogBoxId;

    private static int leftButtonId;

    private static int cancelButtonId;

    private static String pendingName;

    private static int endingPanelId;

    private static int pageUpButtonId;

    private static int pageDownButtonId;

    private static int playButtonId;

    private static int pageShownTime;

    private static boolean hasPending;

    private static int listBottom;

    private static boolean menuMusicPending;

    private static boolean soundWasOff;

    private static int loadingWidth;

    private static boolean refreshOnClose;

    private static boolean exitRequested;

    private static boolean retryRequested;

    private static int[] levelTable;

    private static int[] entryTable;

    private static int activeCount;

    private static int navigationMode;

    private static int foundTargetId;

    private static int bindingCount;

    private static int boundsMinX;

    private static int boundsMinY;

    private static int boundsMaxX;

    private static int boundsMaxY;

    // Max Sprites
    private static final int MAX_NODES = 250;

    private static int pendingSelection;

	private static int levelWorld;

	private static int introPage;

	private static int actionTimer;

	private static int endCountdown;

    private static ByteArrayOutputStream recordBytesOut;

    private static DataOutputStream recordWriter;

    private static ByteArrayInputStream recordBytesIn;

    private static DataInputStream inputStream;

    private static int scrollSpan;

    private static int scrollStartTime;

    private static int scrollDistance;

    private static int momentumTime;

    private static short[] layoutData = new short[1800];

    private static int layoutLength;

    private static int rowCount;

    private static int viewHeight;

    private static int totalHeight;

    private static int startStyle;

    private static int cutoffLine;

    private static int visibleLines;

    private static int textPageCount;

    private static int maxTopLine;

    private static int boxX;

    private static int boxY;

    private static int textBoxWidth;

    private static int textBoxHeight;

    private static int textLeft;

    private static int textTop;

    private static int maxLineWidth;

    private static int textFont;

    private static int topLine;

    private static boolean isLayoutReady;

    private static int randomSeed;

    /**
     * These are indices into player.effects. drawShip and updateShipPhysics read a value above zero
     * as active, and the Boots and Wings entries as active when nonzero.
     */
    private static final int FLAG_WRAP = 19;

    private static final int FLAG_MULTIPLIER = 15;

    private static final int FLAG_ARMOUR = 11;

    private static final int FLAG_SHIELD = 13;

    private static final int FLAG_ROCKET = 8;

    private static final int FLAG_MIRROR = 6;

    private static final int FLAG_GHOST = 2;

    private static final int ENEMY_TYPE_CRAB = 4;

    private static final int ENEMY_TYPE_LASER = 2;

    private static final int ENEMY_TYPE_SHIPH = 1;

    private static final int ENEMY_TYPE_SHIPV = 0;

    private static final int ENEMY_TYPE_GEAR = 3;

    private static final int ENEMY_TYPE_SUB = 5;

    private static final int ENEMY_TYPE_ROT_LASER = 6;

    private static final int ENEMY_TYPE_UFO = 7;

    /**
     * World ids of the two flying worlds. spawnEnemy copies worldType into Enemy.kind unless it is WORLD_VOID, so these values also act
     * as enemy kinds.
     */
    private static final int WORLD_SKY_LANE = 0;

    private static final int WORLD_VOID = 7;

    private static final int FLAG_BOOTS = 16;

    private static final int FLAG_WINGS = 17;

    private static int stepTime;

    private static int difficulty;

    private static int cooldown;

    private static int targetScore;

    private static int spawnTimer;

    private static int panelId;

    private static int levelTimer;

    private static int clockFrame;

    /**
     * Adds length bytes to the CRC-32 in chunkCrc. The table uses the reflected polynomial
     * 0xEDB88320.
     */
    private static void updateCrc(byte[] data, int length)
    {
        if (crcTable == null)
        {
            crcTable = new int[256];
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
                crcTable[i] = crc;
            }
        }
        for (int i = 0; i < length; i++)
        {
            chunkCrc = crcTable[(chunkCrc ^ data[i]) & 255] ^ (chunkCrc >>> 8);
        }
    }

    /**
     * Written big-endian, as PNG requires.
     */
    private static void putInt(int offset, int value)
    {
        chunkData[offset] = (byte)(value >> 24);
        chunkData[offset + 1] = (byte)(value >>> 16);
        chunkData[offset + 2] = (byte)(value >>> 8);
        chunkData[offset + 3] = (byte)value;
    }

    /**
     * There is no bounds check, so pngWritePos must stay below 88963.
     */
    private static void appendBytes(byte[] data, int length)
    {
        for (int i = 0; i < length; i++)
        {
            dataBuffer[pngWritePos++] = data[i];
        }
    }

    private static void appendInt(int value)
    {
        dataBuffer[pngWritePos++] = (byte)(value >> 24);
        dataBuffer[pngWritePos++] = (byte)(value >>> 16);
        dataBuffer[pngWritePos++] = (byte)(value >>> 8);
        dataBuffer[pngWritePos++] = (byte)value;
    }

    // Writes one PNG chunk (length, type, chunkData contents, CRC) to dataBuffer
    private static void writeChunk(byte[] type, int length)
    {
        // The CRC starts at all ones and is inverted at the end. It covers type and data but not
        // length. Data comes from chunkData, so length is at most 4096.
        chunkCrc = -1;
        appendInt(length);
        appendBytes(type, 4);
        appendBytes(chunkData, length);
        updateCrc(type, 4);
        updateCrc(chunkData, length);
        appendInt(~chunkCrc);
    }

    // Builds an 8-bit paletted PNG in dataBuffer from the pixels at offset; returns the offset past the pixels
    private static int encodePng(int offset)
    {
        pngWritePos = 0;
        appendBytes(new byte[]
        {
            (byte)0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A
        }, 8);
        // After a transposing copy (transposed true), width and height trade places.
        int width = transposed ? srcHeight : srcWidth;
        int height = transposed ? srcWidth : srcHeight;
        int paletteIndex = imagePalette;
        putInt(0, width);
        putInt(4, height);
        // The IHDR fields are bit depth 8, colour type 3 (indexed), and default compression,
        // filter and interlace.
        chunkData[8] = 8;
        chunkData[9] = 3;
        chunkData[10] = 0;
        chunkData[11] = 0;
        chunkData[12] = 0;
        writeChunk(ihdrTag, 13);
        // RGB565 palette entries expanded to 8 bits per channel
        for (int entry = 1; entry < palettes[paletteIndex].length; entry++)
        {
            short color;
            // Each 5- or 6-bit channel is widened by repeating its high bits in the low bits. For
            // example, red 31 gives 248 + 7 = 255, green 63 gives 252 + 15 = 255, and 0 stays 0.
            int red = ((color = palettes[paletteIndex][entry]) >> 11) & 31;
            chunkData[entry * 3] = (byte)((red << 3) + (red >> 2));
            int green = (color >> 5) & 63;
            chunkData[entry * 3 + 1] = (byte)((green << 2) + (green >> 4));
            int blue = color & 31;
            chunkData[entry * 3 + 2] = (byte)((blue << 3) + (blue >> 2));
        }
        // Entry 0 is never written by the loop above; its three bytes are whatever
        // chunkData[0..2] still hold.
        writeChunk(chunkPlte, (palettes[paletteIndex].length * 3) + 3);
        // A one-byte tRNS sets the alpha of palette entry 0 only. That byte is chunkData[0],
        // which still holds the top byte of the width written for IHDR. The width is read as an
        // unsigned short, so this byte is 0. Entry 0 is therefore fully transparent and every
        // other entry is opaque.
        writeChunk(chunkTrns, 1);
        pixelStart = offset - pixelOffset;
        // The zlib header 0x78 0xDA goes in its own IDAT chunk. Splitting the stream this way is
        // allowed because a decoder joins the data of all IDAT chunks into one zlib stream.
        chunkData[0] = 120;
        chunkData[1] = -38;
        writeChunk(idatTag, 2);
        // pixel rows go out as stored deflate blocks, each row led by a zero filter byte
        int adlerA = 1;
        int adlerB = 0;
        // Each row takes width + 1 bytes because a filter-type byte leads it. For example, a 10x3
        // image gives 33 bytes, which go out as one stored block.
        int remaining = (width + 1) * height;
        int pixelIndex = 0;
        int blockLen;
        do
        {
            blockLen = remaining;
            // A stored block is capped at 4087 bytes so that the block plus its 5-byte header
            // (4092 bytes) fits in the 4096-byte chunkData.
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
                chunkData[k + 5] = (byte)pixel;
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
                chunkData[0] = 1;
            }
            else
            {
                chunkData[0] = 0;
            }
            // LEN is written little-endian, followed by NLEN as its ones' complement, as a stored
            // deflate block requires.
            chunkData[1] = (byte)blockLen;
            chunkData[2] = (byte)(blockLen >>> 8);
            chunkData[3] = (byte)(65535 - blockLen);
            chunkData[4] = (byte)(65535 - blockLen >>> 8);
            writeChunk(idatTag, blockLen + 5);
        }
        while (remaining > 0);
        // The Adler-32 trailer goes out big-endian in a separate IDAT chunk, after the last stored
        // block.
        putInt(0, (adlerB << 16) + adlerA);
        writeChunk(idatTag, 4);
        writeChunk(iendTag, 0);
        // pngLength now holds the PNG length that loadImage decodes.
        pngLength = pngWritePos;
        return offset;
    }

    private static Image loadImage(byte[] data, int offset, int length)
    {
        return Image.createImage(data, 0, length);
    }

    /**
     * Mirrors originalPixels into dataBuffer at pixelOffset. Width srcWidth and height
     * srcHeight stay as they are.
     */
    private static void copyFrameFlipped(boolean flipX, boolean flipY)
    {
        transposed = false;
        int step = 1;
        int skip = 0;
        int dst = pixelOffset + pixelStart;
        int src = pixelStart;
        if (flipX)
        {
            step = -1;
            // Each row is written right to left, then skip jumps 2 * width to the end of the next
            // row. For example, width 4 writes 3, 2, 1, 0, stops at -1, and +8 lands on 7.
            dst += srcWidth - 1;
            if (!flipY)
            {
                skip = srcWidth << 1;
            }
        }
        if (flipY)
        {
            // The copy starts in the last row, and a skip of -2 * width goes back one row after
            // each row. With both flags set, step -1 from the last byte with no skip reverses
            // every byte.
            dst += srcWidth * (srcHeight - 1);
            if (!flipX)
            {
                skip = -srcWidth << 1;
            }
        }
        for (int row = 0; row < srcHeight; row++)
        {
            for (int col = 0; col < srcWidth; col++)
            {
                dataBuffer[dst] = originalPixels[src];
                dst += step;
                src++;
            }
            dst += skip;
        }
    }

    /**
     * This is a transposing copy: source rows become destination columns, so the image becomes
     * srcHeight wide and srcWidth high. Setting transposed makes encodePng swap the sizes to
     * match. For example, with srcWidth 3 and srcHeight 2, row 0 goes to 0, 2 and 4. dst
     * then stands at 6, and rowSkip (-6 + 1) brings it to 1 for row 1.
     */
    private static void copyFrameRotated(boolean mirrorX, boolean mirrorY)
    {
        transposed = true;
        int rowStep = srcHeight;
        int rowSkip = -srcWidth * srcHeight + 1;
        int dst = pixelOffset + pixelStart;
        int src = pixelStart;
        if (mirrorX && mirrorY)
        {
            // With both flags set, the copy starts at the last byte and walks backwards.
            rowStep = -srcHeight;
            rowSkip = srcHeight * srcWidth - 1;
            dst += srcWidth * srcHeight - 1;
        }
        else if (mirrorX)
        {
            // The copy starts in the last column and moves one column left per source row.
            rowSkip = -srcHeight * srcWidth - 1;
            dst += srcHeight - 1;
        }
        else if (mirrorY)
        {
            // The copy starts in the last row and walks up each column.
            rowSkip = srcHeight * srcWidth + 1;
            rowStep = -srcHeight;
            dst += srcHeight * (srcWidth - 1);
        }
        for (int row = 0; row < srcHeight; row++)
        {
            for (int col = 0; col < srcWidth; col++)
            {
                dataBuffer[dst] = originalPixels[src];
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
            while ((code = frameTransforms[index]) != 15)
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
     * resource "p" are read only once; palettesLoaded is set only after a full read, so a failed read is
     * retried on the next call.
     */
    private static void loadSpriteGroup(int index)
    {
        int start = dataTable[index + 340];
        if (!palettesLoaded)
        {
            try
            {
                openResource("p", 0L);
                int paletteCount;
                palettes = new short[paletteCount = dataStream.readUnsignedByte()][];
                for (int paletteIndex = 0; paletteIndex < paletteCount; paletteIndex++)
                {
                    int entryCount = dataStream.readUnsignedByte();
                    palettes[paletteIndex] = new short[entryCount];
                    for (int entryIndex = 1; entryIndex < entryCount; entryIndex++)
                    {
                        palettes[paletteIndex][entryIndex] = dataStream.readShort();
                    }
                }
                palettesLoaded = true;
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
                loadingTick(2, start);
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
            srcWidth = dataStream.readUnsignedShort();
            srcHeight = dataStream.readUnsignedShort();
            imagePalette = dataStream.readUnsignedByte();
            int size;
            if (imagePalette == 255)
            {
                // Palette 255 stores 4 bytes per pixel instead of 1.
                size = (srcWidth << 2) * srcHeight;
            }
            else
            {
                size = srcWidth * srcHeight;
            }
            int offset;
            // Pixels are read into the end of dataBuffer so encodePng can build the PNG from index
            // 0. For example, 1000 pixel bytes start at 87962. The PNG growing at the front must
            // stay below the pixels it has not yet read.
            readFully(offset = 88963 - size - 1, size, dataBuffer);
            transposed = false;
            pixelOffset = offset;
            for (int i = 0; i < size; i++)
            {
                // originalPixels keeps an untouched copy of the pixels, because encoding and every
                // transform overwrite dataBuffer. Each transform below copies from here.
                originalPixels[i] = dataBuffer[i + offset];
            }
            encodePng(offset);
            spriteImages[index] = loadImage(dataBuffer, 0, pngLength);
            int flipCount;
            // The low 4 bits give the number of transformed copies (0..15). All codes are read
            // before any copy is built.
            if ((flipCount = dataStream.readByte() & 15) > 0)
            {
                int[] flips = new int[flipCount];
                for (int flipIndex = 0; flipIndex < flipCount; flipIndex++)
                {
                    flips[flipIndex] = dataStream.readByte();
                }
                for (int flipIndex = 0; flipIndex < flipCount; flipIndex++)
                {
                    int flip = flips[flipIndex];
                    for (int k = 0; k < pixelStart; k++)
                    {
                        dataBuffer[k + pixelOffset] = originalPixels[k];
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
                    encodePng(pixelOffset);
                    // Each transformed image takes the slot after the previous one, and
                    // frameTransforms[index] records the code of image index + 1.
                    spriteImages[index + 1] = loadImage(dataBuffer, 0, pngLength);
                    frameTransforms[index] = flips[flipIndex];
                    index++;
                }
                // The 15 ends the list that findFrameIndex scans. It is written only when the
                // sprite has at least one transform.
                frameTransforms[index] = 15;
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
        int rectTop = top;
        int rectLeft = left;
        int rectRight = rectLeft + width;
        int rectBottom = rectTop + height;
        // Intersects the sprite rectangle with the clip clipX, clipY, width clipW and height
        // clipH, then calls applyClip after drawing.
        if (rectLeft < clipX)
        {
            rectLeft = clipX;
        }
        if (rectTop < clipY)
        {
            rectTop = clipY;
        }
        if (rectRight > clipW + clipX)
        {
            rectRight = clipW + clipX;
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
     * Changes only the player of the sound now playing; playingSound is -1 when none is playing.
     */
    private static void applyVolume(int level)
    {
        if (playingSound != -1)
        {
            setPlayerVolume(level, dataTable[816 + playingSound]);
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
            (volumeControl = (VolumeControl)soundPlayers[playerIndex].getControl("VolumeControl")).setLevel(volume);
        }
        catch (Exception e)
        {
        }
    }

    private static void loadSoundBank(int bankIndex)
    {
        // The first call allocates flags and players for the 9 banks.
        if (!soundsInitialized)
        {
            bankLoaded = new boolean[9];
            soundPlayers = new Player[9];
            playingSound = -1;
            for (int i = 0; i < 9; i++)
            {
                bankLoaded[i] = false;
            }
            soundsInitialized = true;
        }
        if (bankLoaded[bankIndex])
        {
            return;
        }
        // The bank covers count dataTable[798 + bankIndex] sounds, starting at dataTable[807 + bankIndex].
        short start = dataTable[bankIndex + 807];
        short count = dataTable[bankIndex + 798];
        openResource("s", intTable[start + 4]);
        for (int i = start; i < start + count; i++)
        {
            loadingTick(3, i);
            byte type = staticData[i + 872];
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
        bankLoaded[bankIndex] = true;
    }

    private static void stopBank(int bankIndex)
    {
        // bankLoaded is null until the first loadSoundBank.
        if (!soundsInitialized)
        {
            return;
        }
        stopBankSounds(bankIndex);
    }

    private static void playSound(int soundIndex, int priority, int loops)
    {
        byte type = staticData[soundIndex + 872];
        // Nothing plays when options[0] is 0 or the sound has type 0.
        if (options[0] == 0 || type == 0)
        {
            return;
        }
        // a lower priority sound does not cut one that is still playing
        if (priority < soundPriority
                && (soundLoops <= 0 || currentTime < soundStartTime + (soundLoops * soundLength)))
        {
            // A soundLoops of 0 or below means endless looping, so that sound never counts as
            // finished. Otherwise the sound is protected until soundStartTime + loops * soundLength. For
            // example, a sound started at 1000 with length 500 and 2 loops is protected until
            // 2000.
            return;
        }
        stopAllSounds();
        soundStartTime = currentTime;
        soundPriority = priority;
        // Start time, priority, per-loop length and loop count are recorded for the check above.
        soundLength = intTable[soundIndex + 66];
        soundLoops = loops;
        short playerIndex = dataTable[soundIndex + 816];
        if (type == 1
                || type == 4
                || type == 3
                || type == 9
                || type == 16
                || type == 15)
        {
            if (playingSound != -1)
            {
                stopSound(playingSound);
            }
            try
            {
                setPlayerVolume(options[2], playerIndex);
                // 0 means endless and is passed as -1. Set on every start: a reused player keeps
                // the count it was last given.
                if (loops == 0)
                {
                    loops = -1;
                }
                soundPlayers[playerIndex].setLoopCount(loops);
                // Rewinds so a reused player starts from the beginning.
                soundPlayers[playerIndex].setMediaTime(0L);
                soundPlayers[playerIndex].start();
            }
            catch (Exception e)
            {
            }
            // Recorded even if start failed.
            playingSound = soundIndex;
        }
    }

    /**
     * Stops only the sound now playing. Clearing the priority state lets any next sound start.
     */
    private static void stopSound(int soundIndex)
    {
        short playerIndex = dataTable[soundIndex + 816];
        byte type;
        if (((type = staticData[soundIndex + 872]) == 1
                || type == 4
                || type == 3
                || type == 9
                || type == 16
                || type == 15)
                && soundIndex == playingSound)
        {
            soundStartTime = 0;
            soundPriority = 0;
            soundLength = 0;
            playingSound = -1;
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
     * Stops each sound of a loaded bank. Players and bankLoaded are kept, so the bank is not read
     * again.
     */
    private static void stopBankSounds(int bankIndex)
    {
        if (bankLoaded[bankIndex])
        {
            short start = dataTable[bankIndex + 807];
            short count = dataTable[bankIndex + 798];
            for (int i = start; i < start + count; i++)
            {
                stopSound(i);
            }
        }
    }

    private static void stopAllSounds()
    {
        // bankLoaded is null until the first loadSoundBank.
        if (soundsInitialized)
        {
            for (int i = 0; i < 9; i++)
            {
                stopBankSounds(i);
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

    /**
     * Low seven bits of fontId pick the font: 0 to 2 and 16 are device fonts, 3 and up are bitmap fonts
     * from staticData. Bit 0x400 adds a one-pixel black outline.
     */
    private static void drawText(int fontId, String s, int x, int y, int anchor) {
        if (s == null) {
            s = "";
        }

        // Adjust text position based on anchor for our custom "fonts"
        if ((fontId & 0x7F) >= 3) {
            x -= alignX(anchor, measureText(fontId, s));
            y -= alignY(anchor, getFontHeight(fontId));
        }

        // Only change graphics state if it's different from the last time this
        // method was called
        if (lastFontGraphics != graphics || lastFontFrame != frameNumber || lastFontIndex != (fontId & 0x7F)) {
            lastFontGraphics = graphics;
            lastFontFrame = frameNumber;
            lastFontIndex = (fontId & 0x7F);
            // MIDP takes a null font (a bitmap font here) as the default font; the host needs it named.
            Font font = getFont(fontId & 0x7F);
            graphics.setFont(font != null ? font : Font.getDefaultFont());
        }

        int originalColor = graphics.getColor();

        graphics.setColor(0);

        // Outline: draw the text in black around the final position
        if ((fontId & 0x400) != 0) {
            if ((fontId & 0x7F) >= 3) {
                drawString(fontId & 0x7F, s, x - 1, y);
            } else {
                graphics.drawString(s, x - 1, y, anchor);
            }

            if ((fontId & 0x7F) >= 3) {
                drawString(fontId & 0x7F, s, x, y - 1);
            } else {
                graphics.drawString(s, x, y - 1, anchor);
            }

            if ((fontId & 0x7F) >= 3) {
                drawString(fontId & 0x7F, s, x + 1, y);
            } else {
                graphics.drawString(s, x + 1, y, anchor);
            }

            if ((fontId & 0x7F) >= 3) {
                drawString(fontId & 0x7F, s, x, y + 1);
            } else {
                graphics.drawString(s, x, y + 1, anchor);
            }
        }

        graphics.setColor(originalColor);

        if ((fontId & 0x7F) >= 3) {
            drawString(fontId & 0x7F, s, x, y);
            return;
        }
        graphics.drawString(s, x, y, anchor);
    }

    private static int measureText(int font, String s) {
        if ((font & 0x7F) >= 3) {
            int index = font & 0x7F;
            int width = 0;
            for (int c = 0; c < s.length(); c++) {
                int glyph = charToGlyph(index, s.charAt(c));
                // Bitmap glyph widths are one byte each in staticData, from the offset at
                // dataTable[33 + font - 3].
                width += staticData[dataTable[33 + (index - 3)] + glyph];
            }
            return width;
        }
        return getFont(font).stringWidth(s);
    }

    private static Font getFont(int font) {
        switch (font & 0x7F) {
            case 0:
                return fontSmall;
            case 1:
                return fontMedium;
            case 2:
                return fontLarge;
            case 16:
                return smallFont;
            default:
                // Only the four device fonts exist here. Any other index gives null, and
                // getFontHeight gives -1.
                return null;
        }
    }

    private static int getFontHeight(int font) {
        int index = font & 0x7F;
        if (index >= 3) {
            // Bitmap font heights are one byte per font in staticData, from 870 on.
            return staticData[870 + (index - 3)];
        }
        switch (index) {
            case 0:
                return fontSmall.getHeight();
            case 1:
                return fontMedium.getHeight();
            case 2:
                return fontLarge.getHeight();
            case 16:
                return smallFont.getHeight();
            default:
                return -1;
        }
    }

    /**
     * The clip is stored so that applyClip can restore it later.
     */
    private static void setClip(int x, int y, int w, int h) {
        clipX = x;
        clipY = y;
        clipW = w;
        clipH = h;

        applyClip();
    }

    private static void applyClip() {
        graphics.setClip(clipX, clipY, clipW, clipH);
    }

    private static void resetFrameTimer() {
        frameNumber = 0;
        sampleCount = 0;
        deltaTime = 0;
        playTime = 0;
        timerFlag = false;
        currentTime = (int) System.currentTimeMillis() - timeBase;
        for (int i = 0; i < 4; i++) {
            frameTimes[i] = 0;
        }
        blinkOn = true;
        lastBlinkTime = 0;
    }

    /**
     * Smooths the frame clock. currentTime advances by the average step over the last four
     * frames, then a quarter of the remaining gap to the real time is added. With samples at 40,
     * 80, 120 and 160 the step is 40. From 100 that gives 140, then (160 - 140) >> 2 = 5, so 145
     * and deltaTime 45.
     */
    private static void updateTimer() {
        frameNumber++;
        previousTime = currentTime;
        frameTime = (int) System.currentTimeMillis() - timeBase;
        int realDelta = frameTime - previousTime;
        for (int i = 0; i < 3; i++) {
            frameTimes[i] = frameTimes[i + 1];
        }
        frameTimes[3] = frameTime;
        if (sampleCount < 4) {
            sampleCount++;
        }
        if (sampleCount > 1) {
            // frameTimes[4 - sampleCount] is the oldest filled sample. With two samples this is
            // index 2, the previous frame.
            averageStep = (frameTime - frameTimes[4 - sampleCount]) / (sampleCount - 1);
        } else {
            averageStep = 0;
        }
        // Advance by the average step, then pull a quarter of the way towards the real time
        deltaTime = currentTime;
        currentTime += averageStep;
        currentTime += (frameTime - currentTime) >> 2;
        deltaTime = currentTime - deltaTime;
        // A real jump of more than one second in either direction is treated as a single 10 ms
        // step, so a stalled or reset clock cannot cause a huge or negative move.
        if (realDelta < -1000 || realDelta > 1000) {
            deltaTime = 10;
        }
        if (deltaTime < 0) {
            deltaTime = 0;
        }
        if (inGame) {
            playTime += deltaTime;
        }
        // blinkOn flips once more than 300 ms of smoothed time has passed since the last flip.
        if (currentTime - lastBlinkTime > 300) {
            blinkOn = !blinkOn;
            lastBlinkTime = currentTime;
        }
    }

    private static void saveOptions() {
        saveRecord("ropt", options);
    }

    /**
     * Runs at most once per 50 ms of wall time. A clock that goes backwards gives a negative
     * elapsed value and is let through.
     */
    private static void loadingTick(int stage, int offset) {
        long elapsed = System.currentTimeMillis() - lastLoadingTick;
        if (elapsed >= 0L && elapsed < 50L) {
            return;
        }
        if (!initialized) {
            return;
        }

        updateTimer();

        // After a timer reset lastLoadingFrameTime can be ahead of currentTime. Moving it 1000 back makes
        // the next check below fire at once.
        if (lastLoadingFrameTime > currentTime) {
            lastLoadingFrameTime = currentTime - 1000;
        }

        // Every 300 ms of smoothed time one loading frame is painted and garbage is collected.
        if (currentTime - lastLoadingFrameTime > 300) {
            pauseAndGc();
            lastLoadingFrameTime = currentTime;
            loadingFrame++;
        }

        lastLoadingTick = System.currentTimeMillis();
    }

    public final void hideNotify() {
        if (onSplash && !dialogOpen && !transitioning) {
            instance.keyPressed(dataTable[18] - 20);
        }
        stopAllSounds();

        // Once level 47 is won, currentLevel counts the ending's pages (past 47 it is no level) and no
        // level is played to pause.
        if (inGame && !(currentLevel >= 47 && endCountdown == 1)) {
            resumeMenu();
        }

        paused = true;
    }

    public final void showNotify() {
        // The first showNotify can come before run() has loaded the tables that playMusic reads.
        if (!transitioning && loaded) {
            // Before a level has been started the current track is restarted at once. Otherwise
            // the restart is deferred through musicResumePending.
            if (!gameStarted && (inGame || !gameStarted)) {
                playMusic(currentMusic, true);
            } else {
                musicResumePending = true;
            }
        }

        // Key states are cleared so keys released while hidden do not stay down.
        clearKeys();
        needsRepaint = true;

        if (onSplash && !dialogOpen && !transitioning) {
            instance.keyPressed(dataTable[18] - 20);
        }

        paused = false;
    }

    /**
     * Returns null when the store does not exist or record 1 cannot be read. The store is closed
     * in every case.
     */
    private static byte[] loadRecord(String recordStoreName) {
        RecordStore rs = null;
        byte[] data = null;
        try {
            rs = RecordStore.openRecordStore(recordStoreName, false);
            data = rs.getRecord(1);
        } catch (Exception exception) {
        }
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception exception) {
        }
        return data;
    }

    /**
     * Keeps a single record with id 1: added when the store is empty, overwritten otherwise. Any
     * failure, a null value included, returns false.
     */
    private static boolean saveRecord(String recordStoreName, byte[] value) {
        RecordStore rs = null;
        boolean result = true;
        try {
            rs = RecordStore.openRecordStore(recordStoreName, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(value, 0, value.length);
            byte[] bytes = baos.toByteArray();
            if (rs.getNumRecords() == 0) {
                rs.addRecord(bytes, 0, bytes.length);
            } else {
                rs.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (Exception exception) {
            result = false;
        }
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception exception) {
        }
        return result;
    }

    private static void closeResource() {
        if (dataStream != null) {
            try {
                dataStream.close();
            } catch (Exception exception) {
            }
            dataStream = null;
        }
    }

    private static void openResource(String resource, long skip) {
        try {
            loadingTick(4, (int) skip);
            closeResource();
            DataInputStream dis = new DataInputStream(instance.getClass().getResourceAsStream("/" + resource));
            // skip may skip fewer bytes than asked, so it is repeated until the offset is reached.
            while (skip > 0L) {
                skip -= dis.skip(skip);
            }
            dataStream = dis;
        } catch (Exception exception) {
        }
    }

    private static void readFully(int offset, int length, byte[] buffer) throws IOException {
        int read;
        for (; length > 0; length -= read) {
            read = dataStream.read(buffer, offset, length);
            offset += read;
        }
    }

    /**
     * On failure a zero-filled array of the requested length is still returned.
     */
    private static byte[] loadChunk(int fileIndex, int offset, int length, byte[] unused) {
        byte[] data = new byte[length];

        try {
            openResource("b" + fileIndex, offset);
            readFully(0, length, data);
            closeResource();
        } catch (Exception exception) {
        }

        return data;
    }

    /**
     * length is in bytes and must be a multiple of 4. Values are big-endian: bytes 00 00 01 02
     * give 258.
     */
    private static int[] loadIntChunk(int fileIndex, int offset, int length, int[] unused) {
        int[] values = new int[length >> 2];
        byte[] bytes = loadChunk(fileIndex, offset, length, null);
        for (int i = 0; i < length; i += 4) {
            values[i >> 2] = ((bytes[i] & 0xff) << 24) + ((bytes[i + 1] & 0xff) << 16)
                    + ((bytes[i + 2] & 0xff) << 8) + (bytes[i + 3] & 0xff);
        }
        return values;
    }

    private static void vibrate(int duration) {
        // Vibration only happens when options[1] is non-zero. Any running vibration is stopped
        // before a new one starts at intensity 50.
        if (options[1] != 0) {
            try {
                DeviceControl.stopVibra();
                DeviceControl.startVibra(50, duration);
            } catch (Exception exception) {
            }
        }
    }

    private static void loadStrings(int language) {
        // All 462 strings are read at once. The language only picks which slot is checked to tell
        // if they are already loaded.
        if (strings[dataTable[language + 335]] != null) {
            return;
        }
        try {
            openResource("l", intTable[0]);
            for (int i = 0; i < 462; i++) {
                strings[i] = dataStream.readUTF();
            }
            closeResource();
        } catch (Exception exception) {
        }
    }

    /**
     * Only the first occurrence is replaced: ("Level %1", "3", 1) gives "Level 3".
     */
    private static String replacePlaceholder(String s, String replacement, int key) {
        String placeholder = "%" + key;
        int idx = s.indexOf(placeholder);
        if (idx == -1) {
            return s;
        }
        return s.substring(0, idx) + replacement + s.substring(idx + placeholder.length(), s.length());
    }

    private static void clearKeys() {
        keyEventCount = 0;
        for (int i = 0; i < 80; i++) {
            keyStates[i] = false;
        }
    }

    public final void keyPressed(int keyCode) {
        lastActivityTime = (int) System.currentTimeMillis();
        boolean tooHigh;
        boolean tooLow;
        synchronized (idleLock) {
            idleLock.notifyAll();
            // Codes are stored shifted by +20, so only -20 to 59 fit the 80 key slots. notifyAll
            // wakes anything waiting on idleLock for input.
            tooHigh = keyCode + 20 >= 80;
            tooLow = keyCode < -20;
        }
        if (tooHigh | tooLow) {
            return;
        }
        frameDirty = true;
        // The queue holds at most 19 events. When it is full, every queued event and key state is
        // dropped rather than overwritten.
        if (keyEventCount >= 19) {
            clearKeys();
        }
        keyCode += 20;
        keyEventCodes[keyEventCount] = keyCode;
        keyEventPressed[keyEventCount] = true;
        keyEventCount++;
    }

    public final void keyReleased(int keyCode) {
        if ((keyCode + 20 >= 80) | (keyCode < -20)) {
            return;
        }
        frameDirty = true;
        if (keyEventCount >= 19) {
            clearKeys();
        }
        keyCode += 20;
        keyEventCodes[keyEventCount] = keyCode;
        keyEventPressed[keyEventCount] = false;
        keyEventCount++;
    }

    // A key of 65536 or more lists several key codes: their count in its high half, their offset into dataTable in its low half.
    private static boolean isKeyDown(int key) {
        if (key < 65536) {
            if (key < 80) {
                return keyStates[key];
            }
        } else {
            for (int i = 0; i < key >> 16; i++) {
                short code = dataTable[(key & 0xffff) + i];
                if (code < 80 && keyStates[code]) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean matchesKey(int keyCode, int key) {
        if (key < 65536) {
            return keyCode == key;
        }
        for (int i = 0; i < key >> 16; i++) {
            if (dataTable[(key & 0xffff) + i] == keyCode) {
                return true;
            }
        }
        return false;
    }

    private void repaintNow() {
        frameDrawn = false;
        repaintRequested = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics g) {
        // A new Graphics may arrive on every paint, so the font cache is invalidated.
        lastFontIndex = -1;
        // Paints not requested through repaintNow draw nothing.
        if (!repaintRequested) {
            return;
        }
        repaintRequested = false;
        DirectUtils.getDirectGraphics(g);
        graphics = g;
        if (overlayShown) {
            if (isLayouting) {
                String text = strings[19];
                // One to three dots, cycling on each loading frame.
                for (int dot = 0; dot < 1 + loadingDots % 3; dot++) {
                    text = text + ".";
                }
                loadingDots++;
                // The box is sized for the widest text with "..." plus a quarter, so it does not
                // change as the dots animate. A width of 80 gives a 100 wide box, centred on 120,
                // 160.
                int textWidth = measureText(0, strings[19] + "...");
                int boxWidth = textWidth + (textWidth >> 2);
                int height = fontSmall.getHeight();
                int boxY = 160 - (height >> 1) - height;
                graphics.setColor(0);
                graphics.fillRect(120 - (boxWidth >> 1) - 1, boxY + 2, boxWidth, height << 1);
                graphics.setColor(7829367);
                graphics.fillRect(120 - (boxWidth >> 1), boxY, boxWidth, height << 1);
                graphics.setColor(16777215);
                graphics.drawRect(120 - (boxWidth >> 1), boxY, boxWidth, height << 1);
                drawText(0, text, 120 - (measureText(0, strings[19] + "...") >> 1), 160, 36);
                isLayouting = false;
            } else {
                drawLoadingIndicator();
            }
        } else if (!inGame) {
            setClip(0, 0, 240, 320);
            if (dialogOpen) {
                drawScreen(menuInitialized && menuDepth >= 0 ? menuStack[menuDepth] : 0);
            } else if (onSplash) {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 240, 320);
                int elapsed = currentTime - splashStartTime;
                // Each splash page lasts 2500 ms, and its image appears only after the first 200
                // ms. At 5100 ms the page is 2, so a key press is synthesized.
                int page = elapsed / 2500;
                // Each splash page stays 2500 ms; after two pages the splash is skipped
                if (page >= 2) {
                    // keyPressed adds 20 back, so this queues the shifted code dataTable[18].
                    instance.keyPressed(dataTable[18] - 20);
                } else {
                    if (elapsed - page * 2500 > 200) {
                        drawSpriteAt(page + 277, 120, 160, 3, 0);
                    }
                    paintScene();
                }
            } else {
                idle = true;
                drawScreen(menuInitialized && menuDepth >= 0 ? menuStack[menuDepth] : 0);
            }
        } else {
            drawScene();
        }
        frameDrawn = true;
    }

    // Paints one loading frame and waits for it, then collects garbage
    private static void pauseAndGc() {
        // Skipped while a paint is still pending, so these waits never nest.
        if (!frameDrawn) {
            return;
        }
        needsRepaint = false;
        overlayShown = true;
        instance.repaintNow();
        // Busy-waits until paint() sets frameDrawn. Meanwhile overlayShown makes paint() draw the
        // loading view.
        do {
            try {
                Thread.yield();
            } catch (Exception exception) {
            }
        } while (!frameDrawn);
        overlayShown = false;
        System.gc();
    }

    public GameScreen() {
        super(false);
    }

    public GameScreen(GameMidlet midlet) {
        super(false);
        GameScreen.midlet = midlet;
        instance = this;
        setFullScreenMode(true);
        // The thread is created here but not started.
        gameThread = new Thread(this);
    }

    private static boolean openUrl(String url) {
        try {
            // When platformRequest returns true the MIDlet is destroyed, and true is still
            // returned. Only an exception gives false.
            if (midlet.platformRequest(url)) {
                destroyMidlet();
            }
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    public final void run() {
        initialized = false;
        frameDrawn = true;
        scrollFlags = 0;
        loadingTick(0, 0);
        scrollPos = 0;
        scrollVelocity = 0;
        scrollStart = 0;
        laidOutText = null;
        try {
            // The resource holds 934 bytes, 1365 shorts and 190 ints, in that order. Any read
            // failure is ignored: an array allocated before the failure keeps zeros from that
            // point, and arrays not yet allocated stay null.
            openResource("i", 0L);
            staticData = new byte[934];
            readFully(0, 934, staticData);
            dataTable = new short[1365];
            for (int i = 0; i < 1365; i++) {
                dataTable[i] = dataStream.readShort();
            }
            intTable = new int[190];
            for (int i = 0; i < 190; i++) {
                intTable[i] = dataStream.readInt();
            }
            closeResource();
        } catch (Exception unused) {
        }
        gameStarted = false;
        inGame = false;
        overlayShown = false;
        needsRepaint = false;
        if (!initialized) {
            timeBase = (int) System.currentTimeMillis();
            currentTime = 0;
            frameTime = 0;
            previousTime = 0;
            clearKeyBindings();
            // The options record must be exactly 4 bytes. Anything else is replaced by defaults.
            if ((options = loadRecord("ropt")) == null || options.length != 4) {
                if (options != null) {
                    options = null;
                }
                options = new byte[4];
                for (int i = 0; i < 4; i++) {
                    options[i] = 0;
                }
                options[0] = 1;
                options[1] = 1;
                options[2] = 0;
            }
            // Sound starts off: the stored volume is kept in savedVolume and options[2] is zeroed.
            // Action 7 restores it, using 64 when the saved value was 0.
            options[0] = 0;
            savedVolume = options[2];
            options[2] = 0;
            eventsEnabled = true;
            sprites = new UiNode[MAX_NODES];
            for (int i = 0; i < MAX_NODES; i++) {
                sprites[i] = new UiNode();
            }
            freeSlots = new int[MAX_NODES];
            freeCount = 0;
            eventArgs = new int[4];
            bindings = new KeyBinding[25];
            for (int i = 0; i < 25; i++) {
                bindings[i] = new KeyBinding();
            }
            clearView();
            nextNodeId = 1;
            clearKeys();
            skipRequested = false;
            onSplash = true;
            pendingMenu = -1;
            splashShown = false;
            menuInitialized = false;
            pendingPauseMenu = -1;
            dialogOpen = false;
            refreshOnClose = false;
            hasPending = false;
            currentMusic = -1;
            musicResumePending = false;
            soundWasOff = true;

            panelId = -1;
            levelWorld = 0;

            currentLevel = 0;

            // 512 steps per turn, 256 stands for 1.0; filled by the cosine recurrence
            short[] table = new short[512];
            // Fixed point with 2^30 as 1.0: prev is cos 0 and curr is the cosine of one step
            // (1/512 turn). The multiplier is twice curr, so each pass computes cos((n+1)x) =
            // 2·cos x·cos(nx) − cos((n−1)x).
            long prev = 1073741824L;
            long curr = 1073660973L;
            long next;
            // Values are stored 128 steps (a quarter turn) ahead, so table[j] holds 256·sin(j/512
            // turn) and a cosine is read at index a+128. table[128] = 256 is cos 0.
            table[128] = 256;
            table[129] = 255;
            for (int i = 2; i < 128; i++) {
                next = (curr * 2147321946L >> 30) - prev;
                // Shifting right by 22 rescales 2^30 to 256 and floors, which is why table[129] is
                // 255 and not 256.
                table[i + 128 & 0x1ff] = (short) (next >> 22);
                prev = curr;
                curr = next;
            }
            // Mirrors the first quadrant into indexes 257..384 using sin(3/4 turn − a) = −cos a.
            // Index 256 is never written and stays 0.
            for (int i = 127; i >= 0; --i) {
                table[384 - i & 0x1ff] = (short) -table[i + 128 & 0x1ff];
            }
            // Fills indexes 385..511 and, wrapping through & 0x1ff, 0..127, from the negated
            // 129..383 range. Reads and writes never overlap, so the direction of i does not
            // matter.
            for (int i = 255; i > 0; --i) {
                table[i + 384 & 0x1ff] = (short) -table[i + 128 & 0x1ff];
            }
            sineTable = table;

            cameraLocked = false;
            dialogBoxId = -1;

            leftButtonId = -1;
            cancelButtonId = -1;

            pendingName = null;
            player = new GameState();
            player.effects = new int[22];
            for (int i = 0; i < 22; i++) {
                player.effects[i] = 0;
            }
            levelTable = loadIntChunk(0, 0, 1152, null);
            entryTable = loadIntChunk(0, 1152, 936, null);
            enemies = new Enemy[4];
            for (int i = 0; i < 4; i++) {
                enemies[i] = new Enemy();
            }
            loadRecord();
            particles = new Particle[130];
            for (int i = 0; i < 130; i++) {
                particles[i] = new Particle();
                particles[i].life = 0;
            }
            scorePopups = new Effect[15];
            for (int i = 0; i < 15; i++) {
                scorePopups[i] = new Effect();
                scorePopups[i].timer = -1;
            }
            bonus = new Bonus();
            infoWindowId = -1;
            lastLoadingFrameTime = currentTime;
            loadingFrame = 0;
            loadingWidth = 0;
            refreshOnClose = true;
            loadStrings(0);
            initialized = true;
            loadSpriteGroup(0);
            loaded = true;

            // A skip pressed during loading was only recorded by leaveSplash. It is carried out
            // now that loaded is true.
            if (skipRequested) {
                leaveSplash();
            }
        }
        gameStarted = false;
        inGame = false;
        overlayShown = false;
        needsRepaint = false;
        isLayouting = false;
        paused = false;
        showMenu();
        resetFrameTimer();
        while (gameThread != null) {
            idle = false;
            while (paused) {
                try {
                    Thread.sleep(100L);
                } catch (Exception ignore) {
                }
                if (gameThread == null) {
                    return;
                }
            }
            updateTimer();
            for (int i = 0; i < keyEventCount; i++) {
                int key = keyEventCodes[i];
                if (keyEventPressed[i]) {
                    keyStates[key] = true;
                    // While bit 0 of scrollFlags is set, codes 131086 and 131088 turn the page (4
                    // or 2) and the key is consumed before game or menu handling.
                    if (scrollFlags != 0) {
                        boolean handled = scrollFlags == 0;
                        if (!handled) {
                            if ((scrollFlags & 1) != 1) {
                                handled = false;
                            } else if (matchesKey(key, 131086)) {
                                navigatePage(4);
                                handled = true;
                            } else {
                                handled = matchesKey(key, 131088);
                                if (handled) {
                                    navigatePage(2);
                                }
                            }
                        }
                        if (handled) {
                            continue;
                        }
                    }
                    if (!handleKeyPress(key, true) && !inGame) {
                        if (!menuClosing && !dialogOpen) {
                            if (onSplash) {
                                if (splashShown && matchesKey(key, 327704)) {
                                    leaveSplash();
                                }
                            } else {
                                switch (menuType) {
                                    case 1:
                                        if (handleTextMenuKey(key, menuInitialized && menuDepth >= 0 ? menuStack[menuDepth] : 0)) {
                                            break;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                } else if (keyStates[key]) {
                    // A release is passed on only if the matching press was recorded, so stray
                    // releases are dropped. Key codes index keyStates and must stay below 80.
                    keyStates[key] = false;
                    handleKeyPress(key, false);
                }
            }
            keyEventCount = 0;
            if (gameThread == null) {
                return;
            }
            if (scrollFlags != 0 && (scrollFlags & 1) != 0) {
                if (isKeyDown(131086) && !isScrolling() && scrollPos > 0) {
                    addScrollVelocity(-deltaTime * 48);
                }
                // scrollPos is measured in 1/1024 steps of the lineTops values, so the limit is
                // the last page end shifted left by 10. Held keys move 48 of those steps per time
                // unit.
                if (isKeyDown(131088) && !isScrolling() && topLineCount > 0 && scrollPos < lineTops[topLineCount - 1] << 10) {
                    addScrollVelocity(deltaTime * 48);
                }
            }
            int delta = deltaTime;
            // game logic advances in fixed steps of 16 time units
            animationPhase += deltaTime;
            // Leftover time carries into the next frame. With deltaTime 40, two steps run and 8
            // units remain.
            while (animationPhase >= 16) {
                // In inputMode 1, the selection falls back to node 0 once the selected node is
                // gone.
                if (inputMode == 1 && !hasNode(selectedId)) {
                    selectedId = 0;
                }
                updateNode(sprites[0]);
                moveSprite(sprites[0]);
                animationPhase -= 16;
            }
            updateNodeFlags(sprites[0]);
            lastFrameDelta = delta;
            if (inGame) {
                if (!updateGame()) {
                    transitioning = true;
                    if (gameThread == null) {
                        return;
                    }
                    // Equivalent to stopBank(levelWorld) for slots 0 to 7. Any other slot
                    // stops nothing.
                    if (levelWorld == 0) {
                        stopBank(0);
                    }
                    if (levelWorld == 1) {
                        stopBank(1);
                    }
                    if (levelWorld == 2) {
                        stopBank(2);
                    }
                    if (levelWorld == 3) {
                        stopBank(3);
                    }
                    if (levelWorld == 4) {
                        stopBank(4);
                    }
                    if (levelWorld == 5) {
                        stopBank(5);
                    }
                    if (levelWorld == 6) {
                        stopBank(6);
                    }
                    if (levelWorld == 7) {
                        stopBank(7);
                    }
                    // Entry 1054 is item 16's visibility word (988 + 16·4 + 2). It is 0 (shown) in
                    // the menus and is set to 2 (hidden) when a level starts.
                    dataTable[1054] = 0;
                    clearKeyBindings();
                    gameStarted = false;
                    inGame = false;
                    needsRepaint = false;
                    showMenu();
                    resetFrameTimer();
                    transitioning = false;
                }
            } else {
                boolean stayInMenu;
                if (onSplash) {
                    if (!splashShown && !dialogOpen) {
                        loadSpriteGroup(4);
                        loadStrings(3);
                        loadSoundBank(8);
                        clearKeys();
                        addKeyBinding(addTextButton(1011, 0, strings[28], 3, 315, 36, 7427351), 262152, 1);
                        splashStartTime = currentTime;
                        playMenuMusic();
                        layoutTitle();
                        splashShown = true;
                    }
                    needsRepaint = true;
                    stayInMenu = true;
                } else if (menuClosing) {
                    onMenuEvent(menuInitialized && menuDepth >= 0 ? menuStack[menuDepth] : 0, 1, 1);
                    stayInMenu = false;
                } else {
                    needsRepaint = true;
                    stayInMenu = true;
                }
                if (!stayInMenu) {
                    transitioning = true;
                    if (gameThread == null) {
                        return;
                    }
                    needsRepaint = false;
                    inGame = true;
                    // The first entry builds the level. Later entries only restore a pending
                    // message and the scroll flags kept with it.
                    if (!gameStarted) {
                        pendingText = null;
                        clearKeyBindings();
                        gameStarted = true;
                        loadSpriteGroup(2);
                        exitRequested = false;
                        loadLevelData();
                        if (levelWorld >= 3) {
                            loadSpriteGroup(3);
                        }
                        dataTable[1054] = 2;
                    } else if (messageText != null) {
                        layoutText(messageStartStyle, messageFont, messageText, messageWidth, messageHeight, false, messageCentered);
                        scrollFlags = pendingScrollFlags;
                    }
                    resetFrameTimer();
                    transitioning = false;
                }
            }
            if (gameThread == null) {
                return;
            }
            updateScroll();
            if (needsRepaint) {
                instance.repaintNow();
                // Spins, yielding, until frameDrawn is true and no frameDirty was raised during
                // the last yield. frameDirty is cleared before each yield, so a mark set in the
                // meantime forces another pass.
                do {
                    frameDirty = false;
                    try {
                        Thread.yield();
                    } catch (Exception exception) {
                    }
                } while (!frameDrawn || frameDirty);
                needsRepaint = false;
            } else if (gameThread == null) {
                return;
            } else {
                try {
                    Thread.yield();
                } catch (Exception exception2) {
                }
            }
            // outside the game, sleep while idle for a while
            if (!inGame & idle & (lastActivityTime + 10000 < (int) System.currentTimeMillis())) {
                // All three operands above are evaluated, since & does not short-circuit. The wait
                // ends after 10 s or on notify, and an interruption refreshes lastActivityTime.
                synchronized (idleLock) {
                    try {
                        idleLock.wait(10000L);
                    } catch (Exception unused7) {
                        lastActivityTime = (int) System.currentTimeMillis();
                    }
                }
            }
        }
    }

    /**
     * Clearing gameThread ends run() at its next check, including inside the pause loop.
     */
    public static void stopGame()
    {
        gameThread = null;
        stopAllSounds();
        saveOptions();
    }

    private static void destroyMidlet()
    {
        midlet.destroyApp(false);
    }

    private static void resumeMenu()
    {
        stopAllSounds();
        inGame = false;
        showMenu();
    }

    private static void showMenu() {
        // On the splash screen only item 7's confirmation is offered, and no menu is pushed.
        if (onSplash) {
            loadSpriteGroup(1);
            loadStrings(1);
            options[0] = 0;
            confirmItem(7);
            return;
        }
        menuClosing = false;
        // With menuDepth at -1, the next pushMenu sends no close event, since no menu is open yet.
        menuDepth = -1;
        if (gameStarted) {
            if (pendingPauseMenu != -1) {
                pushMenu(pendingPauseMenu);
                pendingPauseMenu = -1;
            } else {
                pushMenu(2);
            }
            stopAllSounds();
            return;
        }
        loadStrings(2);

        if (!menuInitialized) {
            try {
                String str;
                // Unless the property is present and non-empty, entry 1046 is set to 2. That entry
                // is item 14's visibility word (988 + 14·4 + 2), and loadMenuItems treats 2 as
                // hidden.
                if ((str = midlet.getAppProperty("X-Mrg-GMG-URL")) == null || str.equals("")) {
                    dataTable[1046] = 2;
                }
            } catch (Exception ignore) {
                dataTable[1046] = 2;
            }
            // put item 14 into the main menu right after item 1
            int position = findItemIndex(0, 1);
            // Menu records: dataTable[975 + menu] is an offset into the block at 878. At that
            // offset sit a header (bit 15 is a flag, the rest the menu type), the item count at +2
            // and the item ids from +3.
            short mainMenuOffset = dataTable[975];

            // Offset +4 + position is the item after item 1. Its index becomes the insertion
            // point.
            short nextItemId = dataTable[878 + (mainMenuOffset + 4 + position)];

            int insertIndex = findItemIndex(0, nextItemId);
            int valueToInsert = 14;
            short menuRecord = dataTable[0 + 975];
            int menuItemCount = dataTable[878 + (menuRecord + 2)];

            // Shifts entries right by one from the insertion point. The count is not raised, so
            // the entry in the last slot is overwritten. Example: [1, 3, 5, -1] becomes [1, 14, 3,
            // 5].
            for (int i = menuItemCount - 1; i > insertIndex; i--) {
                dataTable[878 + (menuRecord + i + 3)] = dataTable[878 + (menuRecord + i + 2)];
            }

            dataTable[878 + (menuRecord + insertIndex + 3)] = (short) valueToInsert;

            if (!menuInitialized) {
                listBottom = 0;
                clearKeys();
                playButtonId = -1;
                soundWasOff = options[0] == 0;
                hasPending = true;
                menuMusicPending = false;
                menuInitialized = true;
            }
        }
        pushMenu(0);
        if (pendingMenu != -1) {
            pushMenu(pendingMenu);
            pendingMenu = -1;
        }
    }

    /**
     * eventType is the event: 0 when a menu has been loaded, 1 when the top menu closes, 2 when a
     * dialog opens, 3 when a dialog is answered.
     */
    private static void onMenuEvent(int menu, int eventType, int menuArg) {
        pageUpButtonId = -1;
        pageDownButtonId = -1;
        if (menuMusicPending && menu == 0) {
            playMusic(38, true);
            menuMusicPending = false;
        }
        if (eventType == 1) {
            clearKeys();
            // menuArg 1 comes only from the closing path in run(), so closing menu 2 that way
            // abandons the level and flags a restart.
            if (menu == 2 && menuArg != 0) {
                showMenuButton();
                musicRestart = true;
            }
            setPageAnchor(0, true);
            return;
        } else if (eventType == 0) {
            buildEntryList(menu);
            if (menu == 6 || menu == 7) {
                pageShownTime = -1;
                showPageMenu(menu == 6);
                return;
            }
        } else if (eventType == 2) {
            layoutDialog();
            return;
        } else if (eventType == 3) {
            clearDialog();
            if (hasPending) {
                buildEntryList(menu);
            }
            pendingName = null;
            if (panelId != -1) {
                setSubtreeEnabled(panelId, true);
                return;
            }
        } else if (eventType == 4) {
            if (refreshOnClose) {
                buildEntryList(menu);
            }
            if (dialogOpen && dialogBoxId != -1) {
                clearDialog();
                layoutDialog();
            }
            if ((menuInitialized && menuDepth >= 0 ? menuStack[menuDepth] : 0) == 7) {
                showPageMenu(false);
                return;
            }
            if ((menuInitialized && menuDepth >= 0 ? menuStack[menuDepth] : 0) == 6) {
                showPageMenu(true);
            }
        }
    }

    /**
     * Returns true when the caller should perform the item now: either a dialog is already open or
     * the item's value word is not 1. Otherwise it opens a confirmation dialog for item itemNumber, saves
     * scrollFlags so confirm or cancel can restore them, and returns false.
     */
    private static boolean confirmItem(int itemNumber) {
        short itemValue = dataTable[988 + ((itemNumber << 2) + 1)];
        if (dialogOpen || itemValue != 1) {
            return true;
        }
        dialogOpen = true;
        dialogItem = itemNumber;
        savedScrollFlags = scrollFlags;
        int stringIndex = dataTable[988 + ((itemNumber << 2) + 3)];
        pendingText = replacePlaceholder(strings[4], strings[stringIndex], 1);
        onMenuEvent(menuInitialized && menuDepth >= 0 ? menuStack[menuDepth] : 0, 2, itemNumber);
        return false;
    }

    private static void activateItem(int action, int amount) {
        // Item records are four shorts at 988 + action·4: type, value, visibility (2 hides the
        // item in loadMenuItems) and the string index used in the dialog text.
        short itemType = dataTable[988 + (action << 2)];
        short itemVal = dataTable[988 + ((action << 2) + 1)];

        if (action == 14) {
            openMoreGamesUrl();
        }

        if (itemType == 1) {
            pushMenu(itemVal);

        }
        if (itemType == 4) {
            // Type 4 flips an option byte between 0 and 1 and saves at once.
            options[itemVal] = (byte)(1 - options[itemVal]);
            saveOptions();
            if (itemVal == 0) {
                stopAllSounds();
            }
            if (itemVal == 1 && options[1] != 0) {
                vibrate(300);
            }
            applySoundOption(itemVal);
        }
        if (itemType == 5) {
            // the step is always 100, so the volume toggles between off and full
            int diff = 100;
            int optionIndex  = itemVal;
            if (itemVal == 0) {
                byte oldVal = options[2];
                if (diff == 100) {
                    options[2] = (byte)(options[2] > 0 ? 0 : 64);
                } else if (diff > 0) {
                    options[2] += 8;
                    if (options[2] > 64) {
                        options[2] = 0;
                    }
                } else {
                    options[2] -= 8;
                    if (options[2] < 0) {
                        options[2] = 64;
                    }
                }
                // options[0] mirrors whether the volume is non-zero. The sound setting is
                // refreshed only when the volume crosses zero.
                if (options[2] == 0) {
                    options[0] = 0;
                } else {
                    options[0] = 1;
                }
                if (options[2] == 0 && oldVal != 0 || options[2] != 0 && oldVal == 0) {
                    applySoundOption(2);
                }
                applyVolume(options[2]);
            }
            // optionIndex equals itemVal, so this runs when item 0 leaves sound off.
            if (optionIndex == 0 && options[optionIndex] == 0) {
                stopAllSounds();
            }
            saveOptions();
            applySoundOption(optionIndex);
        }
        // Types 2 and 3 run their action only when no confirmation dialog was opened. Item 12
        // later replays the remembered dialogItem.
        if (itemType == 2 && confirmItem(action)) {
            if (action == 9) {
                menuClosing = true;
            }
            if (action == 5) {
                destroyMidlet();
            }
            if (action == 11) {
                popMenu();
            }
            if (action == 12) {
                if (dialogItem != -1) {
                    // dialogOpen is still true here, so the nested confirmItem returns true and
                    // the remembered item's action runs instead of opening the dialog again. The
                    // flag is cleared only afterwards.
                    activateItem(dialogItem, 1);
                    dialogOpen = false;
                    setPageAnchor(savedScrollFlags, false);
                } else {
                    dialogOpen = false;
                }
                onMenuEvent(menuInitialized && menuDepth >= 0 ? menuStack[menuDepth] : 0, 3, dialogItem);
            }
            if (action == 13) {
                dialogOpen = false;
                if (dialogItem != -1) {
                    setPageAnchor(savedScrollFlags, false);
                }
                onMenuEvent(menuInitialized && menuDepth >= 0 ? menuStack[menuDepth] : 0, 3, dialogItem != 7 ? -1 : dialogItem);
            }
            if (action == 7) {
                options[2] = savedVolume;
                if (options[2] == 0) {
                    options[2] = 64;
                }
                options[0] = 1;
                applyVolume(options[2]);
            }
        }
        if (itemType == 3 && confirmItem(action)) {
            if (action == 10) {
                menuClosing = true;
                exitToLevelMenu();
            }
            if (action == 15) {
                menuClosing = true;
                retryRequested = true;
            }
            if (action == 16) {
                bestLevel = 0;
                currentLevel = 0;
                saveRecord();
            }
        }
    }

    // Lays out the title: its only node, the "press a key" label, is placed where it is made.
    private static void layoutTitle() {
    }

    private static void leaveSplash() {
        // before loading has finished only the request is remembered
        if (skipRequested = !loaded) {
            return;
        }
        onSplash = false;
        showMenu();
        resetFrameTimer();
    }

    private static int getMenuType(int menuIndex) {
        short headerOffset = dataTable[menuIndex + 975];
        int flags = dataTable[878 + headerOffset];
        return (short)(flags & ~0x8000);
    }

    /**
     * True when bit 15 of the current menu's header is set. selectItem and goBack then offer keys
     * 14 and 13 to handleTextMenuKey first.
     */
    private static boolean menuHandlesKeys() {
        int currentMenu = menuInitialized && menuDepth >= 0 ? menuStack[menuDepth] : 0;
        short recordOffset = dataTable[975 + currentMenu];
        if ((dataTable[878 + recordOffset] & 0x8000) != 0) {
            return true;
        }
        return false;
    }

    private static void loadMenuItems() {
        int menuId = menuStack[menuDepth];
        short base  = dataTable[menuId + 975];
        // Bit 15 of the header is the flag read by menuHandlesKeys. The low bits are the menu type.
        menuType = (short)(dataTable[878 + base] & ~0x8000);
        itemCount = 0;
        scrollTop = 0;
        setPageAnchor(0, false);
        int lineHeight = getFontHeight(3);
        // Counts the lines that fit within 279 below a 24-unit margin and one header line. With a
        // font height of 20: (279 − 44) / 20 = 11.
        menuVisibleLines = (279 - (24 + getFontHeight(3))) / lineHeight;
        if (cursor >= menuVisibleLines) {
            getFontHeight(3);
        }
        // Clamps scrollTop so the cursor stays visible. Cursor 12 with 11 lines gives scrollTop 2.
        if (scrollTop > cursor) {
            scrollTop = cursor;
        }
        if (scrollTop <= cursor - menuVisibleLines) {
            scrollTop = cursor - menuVisibleLines + 1;
        }
        if (menuType == 0) {
            for (int slotIndex = 3; slotIndex < dataTable[878 + (base + 2)] + 3; slotIndex++) {
                short itemId;
                // Skips empty slots (-1) and items whose visibility word is 2.
                if ((itemId = dataTable[878 + (base + slotIndex)]) != -1 && dataTable[988 + ((itemId << 2) + 2)] != 2) {
                    menuItems[itemCount] = itemId;
                    itemCount++;
                }
            }
        } else if (menuType == 1) {
            String displayText = "";
            short kind = dataTable[878 + (base + 2)];
            short stringId = dataTable[878 + (base + 3)];
            switch (kind) {
                case 1:
                    displayText = strings[stringId];
                    // Menu 3 gets strings[31] appended after a blank line.
                    if (menuId == 3) {
                        displayText = new StringBuffer().append(displayText).append("\n\n").append(strings[31]).toString();
                    }
                    break;
                default:
                    break;
            }
            menuText = displayText;
            // A text menu counts as a single item.
            itemCount++;
        }
        if (!onSplash && !dialogOpen) {
            onMenuEvent(menuId, 0, 0);
        }

        if (menuType == 0) {
            getFontHeight(3);
            getFontHeight(3);
        }

    }

    private static void pushMenu(int newMenu) {
        // The menu being covered gets a close event (1) before the new one loads. menuStack holds
        // five entries, so depth cannot pass 4 without an out-of-range index.
        if (menuDepth >= 0) {
            onMenuEvent(menuInitialized && menuDepth >= 0 ? menuStack[menuDepth] : 0, 1, 0);
        }
        menuDepth++;
        menuStack[menuDepth] = newMenu;
        cursor = 0;
        loadMenuItems();
    }

    private static void selectItem(int chosenItem) {
        if (menuHandlesKeys() && handleTextMenuKey(14, menuInitialized && menuDepth >= 0 ? menuStack[menuDepth] : 0)) {
            return;
        }
        activateItem(chosenItem, 1);
    }

    private static void goBack() {
        if (menuHandlesKeys() && handleTextMenuKey(13, menuInitialized && menuDepth >= 0 ? menuStack[menuDepth] : 0)) {
            return;
        }
        if (menuDepth > 0) {
            popMenu();
        } else if (!gameStarted) {
            activateItem(5, 1);
        } else {
            menuClosing = true;
        }
    }

    /**
     * Requires menuDepth > 0, or the cursorStack read goes out of range.
     */
    private static void popMenu() {
        onMenuEvent(menuInitialized && menuDepth >= 0 ? menuStack[menuDepth] : 0, 1, 0);
        menuDepth--;
        cursor = cursorStack[menuDepth];
        loadMenuItems();
    }

    /**
     * Returns the position of value in the menu's item list, or -1 when it is absent.
     */
    private static int findItemIndex(int menu, int value) {
        short listOffset = dataTable[menu + 975];
        for (int i = 0; i < dataTable[878 + (listOffset + 2)]; i++) {
            if ((dataTable[878 + (listOffset + 3 + i)]) == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Only menu 5 is handled, and there every key is consumed, matched or not. menu is the
     * caller's argument, while current is re-read from the stack.
     */
    private static boolean handleTextMenuKey(int key, int menu) {
        if (menu == 5) {
            int current = menuInitialized && menuDepth >= 0 ? menuStack[menuDepth] : 0;
            if (matchesKey(key, 131088)) {
                if (topLineCount > 0 && scrollPos < lineTops[topLineCount - 1] << 10) {
                    navigatePage(2);
                }
            } else if (matchesKey(key, 131086)) {
                if (scrollPos > 0) {
                    navigatePage(4);
                }
            } else if (matchesKey(key, 13)) {
                popMenu();
            } else if (matchesKey(key, 262162)) {
                if (current == 5) {
                    openMoreGamesUrl();
                } else {
                    destroyMidlet();
                }
            }
            return true;
        }
        return false;
    }

    private static void openMoreGamesUrl() {
        if (openUrl(midlet.getAppProperty("X-Mrg-GMG-URL"))) {
            // The midlet is destroyed only when openUrl reports true.
            destroyMidlet();
        }

    }

    private static int getLeftSoftKeyLabel() {
        // Both soft-key labels are checked in this precedence, and both return -1 until
        // loaded.
        if (!loaded) {
            return -1;
        } else if (onSplash) {
            return 28;
        } else {
            return dialogOpen ? 2 : 5;
        }
    }

    private static int getRightSoftKeyLabel() {
        if (!loaded) {
            return -1;
        } else if (dialogOpen) {
            return 3;
        } else if (menuDepth > 0) {
            return 6;
        } else {
            return gameStarted ? 9 : 8;
        }
    }

    private static int[] growIntArray(int[] source) {
        int[] grown;
        if (source != null) {
            // Doubles the capacity; null starts at 8. A zero-length source gives a zero-length
            // result.
            grown = new int[source.length << 1];

            for(int index = 0; index < source.length; ++index) {
                grown[index] = source[index];
            }
        } else {
            grown = new int[8];
        }

        return grown;
    }

    private static int nearestMultiple(int value, int step) {
        // Remainder is made non-negative, so negatives round like positives. Example: -3 with step
        // 5 gives remainder 2 and returns -5. Ties round up: 6 with step 4 gives 8. step must be
        // positive.
        int remainder = value >= 0 ? value % step : value - step * ((value + 1) / step - 1);
        if (remainder * 2 < step) {
            return value - remainder;
        }
        return value - remainder + step;
    }

    private static int findSpriteIndex(int id) {
        int slot;
        // Searches down from id % MAX_NODES, then up, and returns -1 when no live slot holds id. Callers
        // that index sprites with the result need an id that exists.
        for(slot = id % MAX_NODES; slot >= 0; --slot) {
            if (!sprites[slot].removed && sprites[slot].id == id) {
                return slot;
            }
        }

        for(slot = id % MAX_NODES + 1; slot < MAX_NODES; ++slot) {
            if (!sprites[slot].removed && sprites[slot].id == id) {
                return slot;
            }
        }

        return -1;
    }

    private static void selectSprite(int id) {
        // Clears state 1 on the old selection and its ancestors before the new chain is set, so
        // shared ancestors end up at 1.
        if (hasNode(selectedId) && selectedId != -1) {
            int previous = selectedId;
            changeNodeState(previous, 0);

            for(int ancestor = sprites[findSpriteIndex(previous)].parent; ancestor != -1; ancestor = sprites[findSpriteIndex(ancestor)].parent) {
                if (getNodeState(ancestor) == 1) {
                    changeNodeState(ancestor, 0);
                }
            }
        }

        // The selection is stored even when the target lacks flag 128 or is stopped; it just gets
        // no state change.
        if (id != -1 && (sprites[findSpriteIndex(id)].flags & 128) != 0 && !isNodeStopped(id)) {
            changeNodeState(id, 1);

            for(int ancestor = sprites[findSpriteIndex(id)].parent; ancestor != -1; ancestor = sprites[findSpriteIndex(ancestor)].parent) {
                if (getNodeState(ancestor) == 0) {
                    changeNodeState(ancestor, 1);
                }
            }
        }

        selectedId = id;
        if (id != -1) {
            scrollSpriteIntoView(selectedId);
        }
    }

    private static void navigateSelection(int dx, int dy) {
        if (selectedId == -1) {
            return;
        }
        int lengthSq = dx * dx + dy * dy;
        int estimate = 0;
        int shift = 0;
        // integer square root: scale down to 15 bits first, then build the root bit by bit
        while (lengthSq >= 32768) {
            lengthSq >>= 2;
            shift++;
        }
        for (int bit = 15; bit >= 0; bit--) {
            int candidate;
            if ((candidate = estimate | 1 << bit) * candidate <= lengthSq) {
                estimate |= candidate;
            }
        }
        // Each 2-bit shift of lengthSq halves the root, so it is scaled back by shift. Example: dx
        // 3, dy 4 gives 25, root 5.
        int length = estimate << shift;
        // Unit direction with 8 fractional bits, so 256 means 1.0. (3,4) gives (153,204). dx and
        // dy both zero makes length 0 and throws ArithmeticException.
        int dirX = (dx << 8) / length;
        int dirY = (dy << 8) / length;
        UiNode selected = sprites[findSpriteIndex(selectedId)];
        eventArgs[0] = dirX;
        eventArgs[1] = dirY;
        fireEvent(selected.id, 2097152);
        int origin = selectedId;
        int handled;
        if (origin == -1) {
            handled = -1;
        } else {
            int[] direction;
            (direction = new int[2])[0] = dirX;
            direction[1] = dirY;
            handled = resolveNodeOverride(origin, 2, direction);
        }
        // Integer.MIN_VALUE from resolveNodeOverride means unhandled and falls through to the
        // geometric search. Any other value, including -1, becomes the selection.
        if (handled != Integer.MIN_VALUE) {
            if (handled != selectedId) {
                selectSprite(handled);
            }
            return;
        }
        int start = selectedId;
        UiNode startSprite;
        int px = (startSprite = sprites[findSpriteIndex(start)]).width >> 1;
        int py = startSprite.height >> 1;
        int node = start;
        int found = -1;
        if (navigationMode == 0) {
            // Walks up the ancestors until a match is found. After each level, the node's offset
            // is added so px,py stay in the coordinates of the next parent searched.
            for (; found == -1 && node != -1; node = sprites[findSpriteIndex(node)].parent) {
                found = findSpriteInDirection(node, px, py, dirX, dirY, 128, navigationMode);
                px += sprites[findSpriteIndex(node)].x;
                py += sprites[findSpriteIndex(node)].y;
            }
        } else {
            found = findSpriteInDirection(start, px, py, dirX, dirY, 128, navigationMode);
        }
        if (found == -1) {
            // nothing ahead: wrap around and search again from the opposite edge
            UiNode root = sprites[findSpriteIndex(0)];
            int backX = -dirX;
            int backY = -dirY;
            int edgeX = px;
            int edgeY = py;
            if (navigationMode == 0) {
                if (backX < 0) {
                    edgeX = root.x;
                }
                if (backX > 0) {
                    edgeX = root.x + root.width;
                }
                if (backY < 0) {
                    edgeY = root.y;
                }
                if (backY > 0) {
                    edgeY = root.y + root.height;
                }
                // Projects the edge point back onto the line through (px,py) along the direction.
                // The second formula uses the updated edgeX, so the point stays on that line.
                if (dirY != 0) {
                    edgeX = (dirX * (edgeY - py) + px * dirY) / dirY;
                }
                if (dirX != 0) {
                    edgeY = (dirY * (edgeX - px) + py * dirX) / dirX;
                }
            } else {
                // Mode 1 starts the wrapped search far beyond any position on the side opposite
                // the direction, so every candidate counts as ahead.
                if (dirY < 0) {
                    edgeY = 25600000;
                }
                if (dirY > 0) {
                    edgeY = -25600000;
                }
                if (dirX < 0) {
                    edgeX = 25600000;
                }
                if (dirX > 0) {
                    edgeX = -25600000;
                }
            }
            found = findSpriteInDirection(0, edgeX, edgeY, dirX, dirY, 128, navigationMode);
        }
        if (found != -1) {
            selectSprite(found);
        }
    }

    private static void scrollSpriteIntoView(int id) {
        UiNode sprite;
        while((sprite = sprites[findSpriteIndex(id)]).parent != -1) {
            UiNode parent;
            // Climbing stops at the first ancestor without attrs. Integer.MIN_VALUE leaves
            // that axis of the target untouched.
            if ((parent = sprites[findSpriteIndex(sprite.parent)]).attrs == null) {
                return;
            }

            int offsetX = resolveXOffset(sprite.id, parent.attrs[0] >> 8);
            int offsetY = resolveYOffset(sprite.id, parent.attrs[1] >> 8);
            if (sprite.x + offsetX < 0) {
                setNodeTarget(sprite.parent, -sprite.x, Integer.MIN_VALUE);
            } else if (sprite.x + sprite.width + offsetX > parent.width) {
                setNodeTarget(sprite.parent, parent.width - sprite.width - sprite.x, Integer.MIN_VALUE);
            }

            if (sprite.y + offsetY < 0) {
                setNodeTarget(sprite.parent, Integer.MIN_VALUE, -sprite.y);
            } else if (sprite.y + sprite.height + offsetY > parent.height) {
                setNodeTarget(sprite.parent, Integer.MIN_VALUE, parent.height - sprite.height - sprite.y);
            }

            id = sprite.parent;
        }

    }

    private static int findSpriteInDirection(int node, int px, int py, int dirX, int dirY, int requiredFlags, int mode) {
        foundTargetId = -1;
        switch(mode) {
            case 0:
                findSpriteAlongRay(node, px, py, dirX, dirY, requiredFlags, Integer.MIN_VALUE);
                break;
            case 1: {
                int bestDistance = Integer.MAX_VALUE;
                int best = -1;
                int absoluteX = getAccX(node, 0);
                int absoluteY = getAccY(node, 0);
                int originX = absoluteX + px;
                int originY = absoluteY + py;
                // The axis with the larger component decides the test; equal components use the
                // vertical test. Only strictly nearer centers replace best, so the lowest slot
                // wins ties.
                boolean horizontal = (dirX < 0 ? -dirX : dirX) > (dirY < 0 ? -dirY : dirY);
                int slot = 0;
                int candidate = sprites[0].id;
                while (slot < MAX_NODES) {
                    if (!sprites[slot].removed && candidate != node && (sprites[findSpriteIndex(candidate)].flags & requiredFlags) == requiredFlags) {
                        if (horizontal) {
                            int centerX = getAccX(candidate, 0) + (getNodeWidth(candidate) >> 1);
                            if ((dirX <= 0 || centerX > originX) && (dirX >= 0 || centerX < originX)
                                    && (originX - centerX < 0 ? -(originX - centerX) : originX - centerX) < bestDistance) {
                                bestDistance = originX - centerX < 0 ? -(originX - centerX) : originX - centerX;
                                best = candidate;
                            }
                        } else {
                            int centerY = getAccY(candidate, 0) + (getNodeHeight(candidate) >> 1);
                            if ((dirY <= 0 || centerY > originY) && (dirY >= 0 || centerY < originY)
                                    && (originY - centerY < 0 ? -(originY - centerY) : originY - centerY) < bestDistance) {
                                bestDistance = originY - centerY < 0 ? -(originY - centerY) : originY - centerY;
                                best = candidate;
                            }
                        }
                    }
                    slot++;
                    // The % MAX_NODES keeps the final read in range when slot reaches MAX_NODES and the loop
                    // is about to end.
                    candidate = sprites[slot % MAX_NODES].id;
                }
                foundTargetId = best;
                break;
            }
            default:
                break;
        }

        return foundTargetId;
    }

    private static int findSpriteAlongRay(int parentId, int px, int py, int dirX, int dirY, int requiredFlags, int bestScore) {
        UiNode parent = sprites[findSpriteIndex(parentId)];
        for(int index = 0; index < parent.childCount; ++index) {
            UiNode child;
            if ((child = sprites[findSpriteIndex(parent.children[index])]).id != selectedId && !isNodeStopped(child.id)) {
                int left = child.x;
                int top = child.y;
                int width = child.width;
                int height = child.height;
                int right = left + width;
                int centerX = left + (width >> 1);
                int centerY = top + (height >> 1);
                // A child without all requiredFlags is searched as a container. The point is moved
                // into its coordinates and pushed to the edge of its content bounds on the side
                // the ray enters. bestScore is threaded through, so one winner is chosen across
                // the whole subtree.
                if ((child.flags & requiredFlags) != requiredFlags) {
                    computeChildBounds(child.id);
                    int offsetX = 0;
                    int offsetY = 0;
                    if ((dirY < 0 ? -dirY : dirY) > (dirX < 0 ? -dirX : dirX)) {
                        if (dirY > 0) {
                            offsetY = boundsMinY;
                        } else {
                            offsetY = boundsMaxY;
                        }
                    } else if (dirX > 0) {
                        offsetX = boundsMinX;
                    } else {
                        offsetX = boundsMaxX;
                    }

                    // bestScore returns from the recursion; foundTargetId is set only as a side
                    // effect, so callers reset it first.
                    bestScore = findSpriteAlongRay(child.id, px - left + offsetX, py - top + offsetY, dirX, dirY, requiredFlags, bestScore);
                } else {
                    int toX = px - centerX;
                    int toY = py - centerY;
                    if (toX != 0 || toY != 0) {
                        int cornerX = right - centerX;
                        int cornerY = top - centerY;
                        // side of the box's two diagonals decides which face the point lies beyond
                        boolean beyondFirst = cornerX * toY < cornerY * toX;
                        boolean beyondSecond = cornerX * toY < -cornerY * toX;
                        // Accepts the child only if the origin lies in the diagonal sector facing
                        // the side the ray moves toward. With y growing downward, an origin above
                        // the child (both tests true) needs dirY > 0.
                        if (beyondFirst && beyondSecond ? dirY > 0
                                : !beyondFirst && !beyondSecond ? dirY < 0 : beyondFirst && !beyondSecond ? dirX > 0 : dirX < 0) {
                            int vx = -toX;
                            int vy = -toY;
                            int lengthSq;
                            int dot;
                            int score;
                            // Score is 65536·cos(angle)/distance, so nearer and better-aligned
                            // children win. With dir (256,0), a child 10 px straight ahead scores
                            // 655360/100 = 6553, and one 20 px ahead scores 3276. Negative scores
                            // are never taken.
                            if ((lengthSq = vx * vx + vy * vy) != 0
                                    && (score = ((dot = vx * dirX + vy * dirY) << 8) / lengthSq) >= 0 && score > bestScore) {
                                bestScore = score;
                                foundTargetId = child.id;
                            }
                        }
                    }
                }
            }
        }

        return bestScore;
    }

    private static void clearKeyBindings() {
        bindingCount = 0;
    }

    private static void addKeyBinding(int boundNodeId, int boundKey, int unused) {
        // No bounds check: bindingCount must be below bindings.length, and every entry
        // must already exist.
        bindings[bindingCount].key = boundKey;
        bindings[bindingCount].nodeId = boundNodeId;
        bindings[bindingCount].actionType = 1;
        bindings[bindingCount].time = currentTime;
        ++bindingCount;
    }

    private static void drawSprite(int id, int pass, int x, int y, int width, int height) {
        // A true result from drawUiNode means the sprite is already drawn and the defaults below
        // are skipped.
        if (!drawUiNode(id, pass, x, y, width, height)) {
            switch(sprites[findSpriteIndex(id)].drawMode) {
                case 1: {
                    graphics.setColor(11184810);
                    graphics.fillRect(x, y, width, height);
                    graphics.setColor(16777215);
                    int fillWidth = 0;
                    switch(sprites[findSpriteIndex(id)].drawMode) {
                        case 1: {
                            int mode = 0;
                            int value;
                            switch (mode) {
                                case 0: {
                                    boolean vertical;
                                    // Bar length is the interpolated X (or Y when slot 4 is set),
                                    // clamped to the sprite's width or height.
                                    value = (vertical = getNodeProp(id, 4) != 0) == false
                                            ? interpolatedX(id) < 0 ? 0
                                            : interpolatedX(id) > sprites[findSpriteIndex(id)].width ? sprites[findSpriteIndex(id)].width : interpolatedX(id)
                                            : interpolatedY(id) < 0 ? 0
                                            : interpolatedY(id) > sprites[findSpriteIndex(id)].height ? sprites[findSpriteIndex(id)].height : interpolatedY(id);
                                    break;
                                }
                                case 1:
                                    value = getNodeProp(id, 3);
                                    break;
                                default:
                                    value = 0;
                                    break;
                            }
                            fillWidth = value;
                            break;
                        }
                        case 2:
                            fillWidth = 0;
                            break;
                        case 3:
                            fillWidth = 0;
                            break;
                        default:
                            break;
                    }

                    graphics.fillRect(x, y, fillWidth, height);
                    return;
                }
                case 2:
                    // Images are drawn only in pass 0.
                    if (pass == 0) {
                        drawSpriteAt(getNodeProp(id, 0), x, y, 20, getNodeFrame(id));
                    }
                    break;
                case 3:
                    graphics.setColor(0);
                    graphics.fillRect(x, y, width, height);
                    graphics.setColor(16777215);
                    graphics.drawRect(x, y, width, height);
                    if (isSpriteActive(id)) {
                        graphics.drawLine(x, y, x + width, y + height);
                        graphics.drawLine(x + width, y, x, y + height);
                    }
                    return;
                default:
                    break;
            }

        }
    }

    private static int computeSliderValue(int id) {
        UiNode sprite = sprites[findSpriteIndex(id)];
        int min = getNodeProp(id, 1);
        int max = getNodeProp(id, 2);
        int step = sprite.attrs[24];
        int steps;
        if (getNodeProp(id, 4) != 0) {
            UiNode current;
            int offset;
            if ((current = sprites[findSpriteIndex(id)]).attrs == null) {
                offset = 0;
            } else {
                // phase runs 0..256 as animationPhase runs 0..16, blending index 0 with 2 (or 1
                // with 3). long math keeps the products from overflowing int.
                long phase = ((long) animationPhase << 8) / 16L;
                offset = (int) (current.attrs[1] * phase + current.attrs[3] * (256L - phase) >> 8);
            }
            // Rounds to the nearest step, for example an offset of 500 with step 100 gives 5. Java
            // division truncates toward zero, so negative offsets round differently. A step of 0
            // throws.
            steps = (offset + (step >> 1)) / step;
        } else {
            UiNode current;
            int offset;
            if ((current = sprites[findSpriteIndex(id)]).attrs == null) {
                offset = 0;
            } else {
                long phase = ((long) animationPhase << 8) / 16L;
                offset = (int) (current.attrs[0] * phase + current.attrs[2] * (256L - phase) >> 8);
            }
            steps = (offset + (step >> 1)) / step;
        }

        // Result is min plus steps, clamped into [min, max].
        return steps + min < min ? min : steps + min > max ? max : steps + min;
    }

    private static void updateSpriteValue(int id) {
        int previous = getNodeProp(id, 3);
        int current = computeSliderValue(id);
        if (previous != current) {
            setNodeProp(id, 3, current);
            // eventArgs[0] must hold the old value before fireEvent fires the change event.
            // Nothing fires when the value is unchanged.
            eventArgs[0] = previous;
            fireEvent(id, 4194304);
        }

    }

    private static void setSliderValue(int id, int value) {
        int delta = value - getNodeProp(id, 1);
        boolean vertical = getNodeProp(id, 4) != 0;
        UiNode sprite;
        int step = (sprite = sprites[findSpriteIndex(id)]).attrs[24];
        if (vertical) {
            setNodePosition(id, interpolatedX(id), delta * step >> 8);
            return;
        }
        setNodePosition(id, delta * step >> 8, interpolatedY(id));
    }

    private static boolean isSpriteActive(int id) {
        if (getNodeProp(id, 1) != 0) {
            return true;
        }
        return false;
    }

    private static void setSpriteEnabled(int id, boolean enabled) {
        int value = enabled ? 1 : 0;
        // An unchanged value returns early: no event, no option write, no save. A negative slot 0
        // means the sprite is tied to no option.
        if (value != getNodeProp(id, 1)) {
            setNodeProp(id, 1, value);
            fireEvent(id, 4194304);
            int option;
            if ((option = getNodeProp(id, 0)) >= 0) {
                options[option] = (byte) value;
                if (option == 1 && value > 0) {
                    vibrate(100);
                }

                applySoundOption(option);
                saveOptions();
            }

        }
    }

    private static void setSpriteBits(int id, int bits, boolean set) {
        if (set) {
            addSpriteFlags(id, bits);
            return;
        }
        removeSpriteFlags(id, bits);
    }

    private static void addSpriteFlags(int id, int bits) {
        UiNode sprite = sprites[findSpriteIndex(id)];
        sprite.flags |= bits;
    }

    private static void removeSpriteFlags(int id, int bits) {
        UiNode sprite = sprites[findSpriteIndex(id)];
        sprite.flags &= ~bits;
    }

    private static void setSpriteMask(int id, int bits, boolean unused) {
        UiNode sprite = sprites[findSpriteIndex(id)];
        // Some mask bits need attrs, so it is allocated before they are set.
        if ((bits & 29568) != 0) {
            initSpriteData(sprite);
        }

        sprite.mask |= bits;
    }

    private static void removeSprite(int id, boolean withParent) {
        // The removal event fires first, so handlers still see the sprite and its children in
        // place.
        fireEvent(id, 131072);
        UiNode sprite = sprites[findSpriteIndex(id)];

        for(int index = 0; index < sprite.childCount; ++index) {
            // Children are removed with withParent true so they skip splicing themselves out of
            // this children array while this loop is still walking it; the whole array is dropped
            // with the sprite.
            removeSprite(sprite.children[index], true);
        }

        if (selectedId == id) {
            int target;
            // Selection moves to the nearest ancestor carrying flag 128, but stops at the root (id
            // 0) whether or not the root has that flag.
            if ((target = selectedId) != 0) {
                while((target = sprites[findSpriteIndex(target)].parent) != 0 && (sprites[findSpriteIndex(target)].flags & 128) == 0) {
                }
            }

            selectSprite(target);
        }

        if (sprite.parent != -1 && !withParent) {
            UiNode parent = sprites[findSpriteIndex(sprite.parent)];
            for(int index = 0; index < parent.childCount; ++index) {
                if (parent.children[index] == id) {
                    for(int shift = index; shift < parent.childCount - 1; ++shift) {
                        parent.children[shift] = parent.children[shift + 1];
                    }

                    --parent.childCount;
                    break;
                }
            }
        }

        // The slot index must be read here, while the slot still holds this id; findSpriteIndex
        // skips slots marked free. freeSlots needs room for one more entry.
        freeSlots[freeCount] = findSpriteIndex(id);
        ++freeCount;
        resetSprite(sprite);
        --activeCount;
    }

    private static int getChildSlot(UiNode sprite, int index) {
        return findSpriteIndex(sprite.children[index]);
    }

    private static void setSpriteLayer(int id, int layer) {
        UiNode sprite = sprites[findSpriteIndex(id)];
        // Only raising reorders; lowering just stores the new priority.
        boolean raised = layer > sprite.priority;
        sprite.priority = layer;
        if (raised) {
            bubbleSpriteUp(id);
        }

    }

    private static void bubbleSpriteUp(int id) {
        while(true) {
            UiNode sprite;
            if ((sprite = sprites[findSpriteIndex(id)]).parent == -1) {
                return;
            }

            UiNode parent = sprites[findSpriteIndex(sprite.parent)];
            int position = -1;

            for(int index = 0; index < parent.childCount; ++index) {
                if (parent.children[index] == sprite.id) {
                    position = index;
                    break;
                }
            }

            int insertAt = -1;

            for(int index = position; index >= 0; --index) {
                // Stops behind the first earlier sibling with a strictly higher priority, so a
                // raised sprite goes ahead of equal ones. Example: siblings 9,4,2 and a sprite
                // raised to 4 give 9,4(raised),4,2. The sprite must appear in its parent's
                // children.
                if (index == 0 || sprites[findSpriteIndex(parent.children[index - 1])].priority > sprite.priority) {
                    insertAt = index;
                    break;
                }
            }

            for(int index = position; index > insertAt; --index) {
                parent.children[index] = parent.children[index - 1];
            }

            parent.children[insertAt] = sprite.id;
            if (sprite.parent == -1) {
                return;
            }

            // Repeats for the parent within its own parent's list, up to the root.
            id = sprite.parent;
        }
    }

    private static void initSpriteData(UiNode sprite) {
        // Defaults apply only when attrs is missing; a second call keeps current values.
        if (sprite.attrs == null) {
            sprite.attrs = new int[37];
            sprite.attrs[1] = 0;
            sprite.attrs[0] = 0;
            sprite.attrs[3] = 0;
            sprite.attrs[2] = 0;
            sprite.attrs[5] = 0;
            sprite.attrs[4] = 0;
            sprite.attrs[7] = 0;
            sprite.attrs[6] = 0;
            sprite.attrs[9] = Integer.MIN_VALUE;
            sprite.attrs[11] = Integer.MIN_VALUE;
            sprite.attrs[8] = Integer.MAX_VALUE;
            sprite.attrs[10] = Integer.MAX_VALUE;
            sprite.attrs[29] = Integer.MIN_VALUE;
            sprite.attrs[28] = Integer.MIN_VALUE;
            sprite.attrs[12] = 1024;
            sprite.attrs[13] = 1024;
            sprite.attrs[32] = 0;
            sprite.attrs[33] = 0;
            sprite.attrs[14] = 256;
            sprite.attrs[15] = 256;
            sprite.attrs[16] = 256;
            sprite.attrs[17] = 256;
            sprite.attrs[18] = 256;
            sprite.attrs[19] = 1024;
            sprite.attrs[20] = 1024;
            sprite.attrs[21] = 0;
            sprite.attrs[22] = 256;
            sprite.attrs[23] = 256;
        }

    }

    private static void setSubtreeState(int id, int state) {
        UiNode sprite = sprites[findSpriteIndex(id)];
        // The node is updated before its children, depth first.
        changeNodeState(id, state);

        for(int index = 0; index < sprite.childCount; ++index) {
            setSubtreeState(sprite.children[index], state);
        }

    }

    private static void dismissSprite(int id) {
        UiNode sprite;
        (sprite = sprites[findSpriteIndex(id)]).timeout = -2;
        sprite.timerStart = -2;
        setSubtreeState(id, 4);
    }

    // Disabling moves the subtree to state 5; enabling restores state 0 only from state 5
    private static void setSubtreeEnabled(int spriteId, boolean redraw) {
        if (!redraw) {
            setSubtreeState(spriteId, 5);
            return;
        }
        if (getNodeState(spriteId) == 5) {
            setSubtreeState(spriteId, 0);
        }
    }

    /**
     * Pops a free slot from the stack in freeSlots, whose top is freeCount - 1, so
     * freeCount must be above 0. The id comes from the nextNodeId counter, not from the slot
     * number, so ids are found through findSpriteIndex.
     */
    private static UiNode createSprite(int type, int parentId) {
        UiNode node = sprites[freeSlots[freeCount - 1]];
        --freeCount;
        node.removed = false;
        node.id = nextNodeId++;
        node.parent = parentId;
        node.slots = null;
        node.slotCount = 0;
        node.props = null;
        node.propCount = 0;
        if (node.slots == null || node.slotCount >= node.slots.length) {
            node.slots = growIntArray(node.slots);
        }
        // Slot 0 always holds the type passed in.
        node.slots[node.slotCount] = type;
        ++node.slotCount;
        node.drawMode = 0;
        // Mode starts at -1 so the changeNodeState(node.id, 0) call below is not skipped by its
        // "already in this state" check.
        node.mode = -1;
        node.flags = 831;
        node.mask = 12520575;
        node.name = null;
        node.priority = 0;
        node.height = node.width = node.y = node.x = 0;
        node.timeout = 0;
        node.timerStart = -1;
        node.children = null;
        node.childCount = 0;
        node.auxData = null;
        node.attrs = null;
        node.layoutFlags = 0;
        node.eventTimes = new int[24];
        ++activeCount;
        changeNodeState(node.id, 0);
        if (parentId != -1) {
            UiNode parent = sprites[findSpriteIndex(parentId)];
            UiNode child = sprites[findSpriteIndex(node.id)];
            child.parent = parent.id;
            if (parent.children == null || parent.childCount >= parent.children.length) {
                parent.children = growIntArray(parent.children);
            }
            parent.children[parent.childCount] = child.id;
            ++parent.childCount;
        }
        fireEvent(node.id, 1024);
        return node;
    }

    /**
     * Returns the child whose anchor is nearest to (px, py) by squared distance, or -1 when there
     * are no children. Flags move the anchor: 1 to the horizontal centre, 8 to the right edge, 2
     * to the vertical centre, 32 to the bottom. Parent attrs must be set, since attrs[0] and
     * attrs[1] are read as 24.8 and shifted to pixels.
     */
    private static int findNearestChild(int parentId, int px, int py, int flags) {
        UiNode parentSprite = sprites[findSpriteIndex(parentId)];
        int offsetX = parentSprite.attrs[0] >> 8;
        int offsetY = parentSprite.attrs[1] >> 8;
        long minDist = Integer.MAX_VALUE;
        int result = -1;
        int i = 0;
        while (i < parentSprite.childCount) {
            UiNode child = sprites[findSpriteIndex(parentSprite.children[i])];
            int sx = child.x + resolveXOffset(child.id, offsetX);
            int sy = child.y + resolveYOffset(child.id, offsetY);
            if ((flags & 1) != 0) {
                sx += child.width >> 1;
            }
            if ((flags & 8) != 0) {
                sx += child.width;
            }
            if ((flags & 2) != 0) {
                sy += child.height >> 1;
            }
            if ((flags & 32) != 0) {
                sy += child.height;
            }
            // Long math keeps the squared distances from overflowing.
            long dx = sx - px;
            long dy = sy - py;
            long dist = dx * dx + dy * dy;
            if (dist < minDist) {
                minDist = dist;
                result = child.id;
            }
            ++i;
        }
        return result;
    }

    /**
     * Integer.MIN_VALUE means "no result". values is read only when axis is 2, so the axis 0 and 1
     * callers pass null and always get MIN_VALUE back. For drawMode 1, prop slot 4 is read
     * whatever the axis, so such a sprite needs at least five props.
     */
    private static int resolveNodeOverride(int overrideNodeId, int axis, int[] values) {
        if (overrideNodeId == -1) {
            return -1;
        }
        UiNode overrideNode = sprites[findSpriteIndex(overrideNodeId)];
        int result = Integer.MIN_VALUE;
        if (overrideNode.drawMode == 1) {
            boolean verticalSlider = getNodeProp(overrideNodeId, 4) != 0;
            if (axis == 2) {
                int absX = values[0] < 0 ? -values[0] : values[0];
                int absY = values[1] < 0 ? -values[1] : values[1];
                result = verticalSlider ? (absX < absY ? overrideNodeId : Integer.MIN_VALUE) : (absX > absY ? overrideNodeId : Integer.MIN_VALUE);
            } else {
                result = Integer.MIN_VALUE;
            }
        } else if (overrideNode.drawMode == 2) {
            result = Integer.MIN_VALUE;
        } else if (overrideNode.drawMode == 3) {
            result = Integer.MIN_VALUE;
        }
        if (result == Integer.MIN_VALUE) {
            result = (axis == 2 && values[0] != 0) ? overrideNodeId : Integer.MIN_VALUE;
        }
        return result;
    }

    private static int resolveXOffset(int xNodeId, int xOffset) {
        int result = resolveNodeOverride(xNodeId, 0, null);
        if (result == Integer.MIN_VALUE) {
            result = xOffset;
        }
        return result;
    }

    private static int resolveYOffset(int yNodeId, int yOffset) {
        int result = resolveNodeOverride(yNodeId, 1, null);
        if (result == Integer.MIN_VALUE) {
            result = yOffset;
        }
        return result;
    }

    private static void changeNodeState(int spriteId, int state) {
        if (spriteId == -1) {
            return;
        }
        UiNode sprite = sprites[findSpriteIndex(spriteId)];
        // Mode 4 is final: once reached, no later state change applies.
        if (sprite.mode == 4) {
            return;
        }
        if (sprite.mode == state) {
            return;
        }
        int oldState = sprite.mode;
        // Events fire on entry to 4 (2048), entry to 5 (524288) and exit from 5 (262144), before
        // the mode is stored.
        if (state == 4) {
            fireEvent(spriteId, 2048);
        }
        if (state == 5) {
            fireEvent(spriteId, 524288);
        } else if (sprite.mode == 5) {
            fireEvent(spriteId, 262144);
        }
        if (state == 3) {
            initSpriteData(sprites[findSpriteIndex(spriteId)]);
            if (sprites[findSpriteIndex(spriteId)].attrs[21] != 0) {
                UiNode ctrlSprite = sprites[findSpriteIndex(sprite.id)];
                int ctrlType = ctrlSprite.attrs[21];
                int ctrlValue = ctrlSprite.attrs[27];
                int val;
                switch (ctrlType) {
                    case 3:
                    case 2:
                        // Control types 2 and 3 store attrs[27] / attrs[24] as 8.8 fixed point,
                        // e.g. 3 and 4 give 768 / 4 = 192 (0.75). attrs[24] of 0 throws
                        // ArithmeticException.
                        val = (ctrlValue << 8) / ctrlSprite.attrs[24];
                        break;
                    case 1:
                        val = ctrlValue;
                        break;
                    default:
                        val = 0;
                }
                sprite.attrs[36] = val;
            }
        } else if (sprite.mode != 3) {
            // Transition events: 2 to 0 fires 32, 0 to 1 fires 4, 1 to 0 fires 8, and 0 or 1 to 2
            // fires 16.
            if (sprite.mode == 2) {
                if (state != 1) {
                    if (state == 0) {
                        fireEvent(spriteId, 32);
                    }
                }
            } else if (sprite.mode == 0) {
                if (state == 1) {
                    fireEvent(spriteId, 4);
                } else if (state == 2) {
                    fireEvent(spriteId, 16);
                }
            } else if (sprite.mode == 1) {
                if (state == 0) {
                    fireEvent(spriteId, 8);
                } else if (state == 2) {
                    fireEvent(spriteId, 16);
                }
            }
        }
        if (state == 2) {
            bubbleSpriteUp(sprite.id);
        }
        sprite.mode = state;
        // The change event fires only if the id still resolves. The old and new states are passed
        // through eventArgs[0] and eventArgs[1].
        if (hasNode(spriteId)) {
            eventArgs[0] = oldState;
            eventArgs[1] = state;
            fireEvent(spriteId, 1048576);
        }
    }

    /**
     * Returns -1 for id -1 instead of throwing.
     */
    private static int getNodeState(int spriteId) {
        if (spriteId == -1) {
            return -1;
        }
        return sprites[findSpriteIndex(spriteId)].mode;
    }

    /**
     * Id -1 gives a size of 0.
     */
    private static int getNodeWidth(int spriteId) {
        if (spriteId == -1) {
            return 0;
        }
        return sprites[findSpriteIndex(spriteId)].width;
    }

    private static int getNodeHeight(int spriteId) {
        if (spriteId == -1) {
            return 0;
        }
        return sprites[findSpriteIndex(spriteId)].height;
    }

    private static int interpolatedX(int spriteId) {
        UiNode sprite = sprites[findSpriteIndex(spriteId)];
        if (sprite.attrs == null) {
            return 0;
        }
        // Blends attrs[2] (weight 256 - w) with attrs[0] (weight w), where w is animationPhase out of
        // 16 steps in 8.8 fixed point. Both inputs are 24.8, so >> 16 yields pixels. Example:
        // animationPhase 8 gives w 128; attrs[0] 2560 (10 px) and attrs[2] 0 give 2560*128 >> 16 = 5.
        // Long math keeps the product from overflowing.
        long w = ((long) animationPhase << 8) / 16L;
        long v = sprite.attrs[2];
        long u = sprite.attrs[0];
        return (int) (u * w + v * (256L - w) >> 16);
    }

    private static int interpolatedY(int spriteId) {
        UiNode blendNode = sprites[findSpriteIndex(spriteId)];
        if (blendNode.attrs == null) {
            return 0;
        }
        // Same blend as interpolatedX on the Y pair: attrs[1] weighted by ratio and attrs[3] by
        // 256 - ratio.
        long ratio = ((long) animationPhase << 8) / 16L;
        long v1 = blendNode.attrs[1];
        long v0 = blendNode.attrs[3];
        return (int) (v1 * ratio + v0 * (256 - ratio) >> 16);
    }

    /**
     * Walks up to the root, adding each level's y and the parent's interpolated offset; the walk
     * stops at parent -1.
     */
    private static int getAccY(int id, int y) {
        int curId = id;
        int accY = y;
        while (curId != -1) {
            UiNode sprite = sprites[findSpriteIndex(curId)];
            int offset = 0;
            if (sprite.parent != -1) {
                offset = resolveYOffset(sprite.id, interpolatedY(sprite.parent));
            }
            accY += sprite.y + offset;
            curId = sprite.parent;
        }
        return accY;
    }

    /**
     * Same walk as getAccY on the x axis.
     */
    private static int getAccX(int id, int x) {
        int cur = id;
        int accX = x;
        while (cur != -1) {
            UiNode levelNode = sprites[findSpriteIndex(cur)];
            int offset = 0;
            if (levelNode.parent != -1) {
                offset = resolveXOffset(levelNode.id, interpolatedX(levelNode.parent));
            }
            accX += levelNode.x + offset;
            cur = levelNode.parent;
        }
        return accX;
    }

    /**
     * Drops every per-node array; removed makes fireTimeouts skip the slot.
     */
    private static void resetSprite(UiNode node) {
        if (node.children != null) {
            node.children = null;
        }
        if (node.slots != null) {
            node.slots = null;
            node.slotCount = 0;
        }
        if (node.props != null) {
            node.props = null;
            node.propCount = 0;
        }
        if (node.eventTimes != null) {
            node.eventTimes = null;
        }
        if (node.attrs != null) {
            node.attrs = null;
        }
        if (node.name != null) {
            node.name = null;
        }
        node.removed = true;
    }

    // The selected sprite is only applied while selection mode is on and no focused sprite blocks it
    private static void setSelection(int spriteId) {
        pendingSelection = spriteId;
        if (inputMode == 1 && pendingSelection != -1 && (selectedId == -1 || (sprites[findSpriteIndex(selectedId)].flags & 0x80) == 0)) {
            selectSprite(pendingSelection);
        }
    }

    private static void clearView() {
        for (int i = 0; i < MAX_NODES; i++) {
            resetSprite(sprites[i]);
        }
        freeCount = 0;
        // Pushes slots in reverse so slot 0 is popped first; the root therefore sits in
        // sprites[0], which paintScene and fireTimeouts read as the root.
        for (int i = MAX_NODES - 1; i >= 0; i--) {
            freeSlots[freeCount] = i;
            ++freeCount;
        }
        lastFrameDelta = 0;
        activeCount = 0;
        animationPhase = 0;
        UiNode node = createSprite(0, -1);
        // The root id is forced to 0 after creation, whatever nextNodeId handed out.
        node.id = 0;
        node.y = 0;
        node.x = 0;
        node.width = 240;
        node.height = 320;
        setSpriteBits(0, 1024, true);
        setSpriteName(0, "ROOT");
        // inputMode is set to 1 only around this call; with -1 passed in, nothing is selected.
        inputMode = 1;
        setSelection(-1);
        inputMode = 0;
        selectedId = -1;
        selectSprite(0);
        resetMode(1);
        bindingCount = 0;
        pendingSelection = -1;
        navigationMode = 0;
    }

    private static void setSpriteName(int spriteId, String name) {
        sprites[findSpriteIndex(spriteId)].name = new StringBuffer().append("").append(name).toString();
    }

    private static String getSpriteName(int spriteId) {
        return sprites[findSpriteIndex(spriteId)].name;
    }

    /**
     * Pads props with zeros until index is valid, then writes.
     */
    private static void setNodeProp(int spriteId, int index, int value) {
        if (sprites[findSpriteIndex(spriteId)].propCount <= index) {
            int i = 0;
            while (i <= index) {
                if (sprites[findSpriteIndex(spriteId)].props == null || sprites[findSpriteIndex(spriteId)].propCount >= sprites[findSpriteIndex(spriteId)].props.length) {
                    sprites[findSpriteIndex(spriteId)].props = growIntArray(sprites[findSpriteIndex(spriteId)].props);
                }
                sprites[findSpriteIndex(spriteId)].props[sprites[findSpriteIndex(spriteId)].propCount] = 0;
                ++sprites[findSpriteIndex(spriteId)].propCount;
                ++i;
            }
        }
        sprites[findSpriteIndex(spriteId)].props[index] = value;
    }

    /**
     * No bounds check: index must be below the props length.
     */
    private static int getNodeProp(int spriteId, int index) {
        return sprites[findSpriteIndex(spriteId)].props[index];
    }

    private static void setSlot(int spriteId, int index, int value) {
        if (sprites[findSpriteIndex(spriteId)].slotCount <= index) {
            int i = 0;
            while (i <= index) {
                if (sprites[findSpriteIndex(spriteId)].slots == null || sprites[findSpriteIndex(spriteId)].slotCount >= sprites[findSpriteIndex(spriteId)].slots.length) {
                    sprites[findSpriteIndex(spriteId)].slots = growIntArray(sprites[findSpriteIndex(spriteId)].slots);
                }
                sprites[findSpriteIndex(spriteId)].slots[sprites[findSpriteIndex(spriteId)].slotCount] = 0;
                ++sprites[findSpriteIndex(spriteId)].slotCount;
                ++i;
            }
        }
        sprites[findSpriteIndex(spriteId)].slots[index] = value;
    }

    /**
     * Returns 0 when slots is null or index is past slotCount.
     */
    private static int getSlot(int spriteId, int index) {
        return sprites[findSpriteIndex(spriteId)].slots != null && sprites[findSpriteIndex(spriteId)].slotCount > index ? sprites[findSpriteIndex(spriteId)].slots[index] : 0;
    }

    // The frame of an image node: slot 3, as addImageButton stores it.
    private static int getNodeFrame(int spriteId) {
        return getSlot(spriteId, 3);
    }

    // Text soft-key labels on a device without a pointer; image buttons otherwise.
    private static boolean hasSoftKeyLabels() {
        return !instance.hasPointerEvents();
    }

    private static void paintNode(UiNode node) {
        // Flag bit 1 gates the node and its whole subtree.
        if ((node.flags & 1) != 0) {
            int x = getAccX(node.id, 0);
            int y = getAccY(node.id, 0);
            int width = node.width;
            int height = node.height;
            int savedClipX = clipX;
            int savedClipY = clipY;
            int savedClipW = clipW;
            int savedClipH = clipH;
            // Flag bit 64 draws the node twice: pass 0 before the children and pass 1 after them,
            // once the clip is restored.
            if ((node.flags & 64) != 0) {
                if (node.drawMode != 0) {
                    drawSprite(node.id, 0, x, y, width, height);
                } else {
                    drawUiNode(node.id, 0, x, y, width, height);
                }
            }
            int left = x;
            int top = y;
            // The children's clip is the node rectangle, one pixel larger on the right and bottom,
            // intersected with the current clip.
            int right = x + width + 1;
            int bottom = y + height + 1;
            int leftLimit = clipX;
            int topLimit = clipY;
            int rightLimit = leftLimit + clipW;
            int bottomLimit = topLimit + clipH;
            if (x < leftLimit) {
                left = leftLimit;
            }
            if (right > rightLimit) {
                right = rightLimit;
            }
            if (y < topLimit) {
                top = topLimit;
            }
            if (bottom > bottomLimit) {
                bottom = bottomLimit;
            }
            setClip(left, top, right - left, bottom - top);
            // Children are painted last to first, so child 0 ends up on top.
            int i = node.childCount - 1;
            while (i >= 0) {
                UiNode child = sprites[getChildSlot(node, i)];
                paintNode(child);
                --i;
            }
            setClip(savedClipX, savedClipY, savedClipW, savedClipH);
            if ((node.flags & 64) != 0) {
                if (node.drawMode != 0) {
                    drawSprite(node.id, 1, x, y, width, height);
                } else {
                    drawUiNode(node.id, 1, x, y, width, height);
                }
            }
        }
    }

    /**
     * Removes at most one sprite per call: the first slot whose timer has run out or whose
     * timerStart is -2. A timerStart of -1 means no timer.
     */
    private static void fireTimeouts() {
        int i = 0;
        int spriteId = sprites[0].id;
        do {
            if (i >= MAX_NODES)
                return;
            if (!sprites[i].removed) {
                UiNode sprite = sprites[findSpriteIndex(spriteId)];
                if (sprite.timerStart != -1) {
                    int elapsed = currentTime - sprite.timerStart;
                    if (elapsed >= sprite.timeout || sprite.timerStart == -2) {
                        removeSprite(sprite.id, false);
                        return;
                    }
                }
            }
            ++i;
            // The modulo keeps this read in range on the step where i reaches MAX_NODES, just
            // before the loop exits.
            spriteId = sprites[i % MAX_NODES].id;
        } while (true);
    }

    /**
     * Children are handled before their parent.
     */
    private static void updateNodeFlags(UiNode node) {
        int spriteId = node.id;
        int child = sprites[findSpriteIndex(spriteId)].childCount > 0 ? sprites[findSpriteIndex(spriteId)].children[0] : -1;
        int i = 0;

        while (i < sprites[findSpriteIndex(spriteId)].childCount) {
            updateNodeFlags(sprites[findSpriteIndex(child)]);
            i++;
            // Wraps the child index so the read after the last child stays in range.
            child = sprites[findSpriteIndex(spriteId)]
                    .children[i % sprites[findSpriteIndex(spriteId)].childCount];
        }

        if (node.attrs != null) {
            int nodeOffsetX = getSpriteOffsetX(node.id);
            // A sprite counts as out when its offset is 128 or more in either direction on either
            // axis, or when it is in state 3.
            boolean overMaxX = (nodeOffsetX < 0) ? (-nodeOffsetX >= 128) : (nodeOffsetX >= 128);
            if (!overMaxX && getNodeState(node.id) != 3)
                overMaxX = false;
            else
                overMaxX = true;

            int nodeOffsetY = getSpriteOffsetY(node.id);
            boolean overMaxY = (nodeOffsetY < 0) ? (-nodeOffsetY >= 128) : (nodeOffsetY >= 128);
            if (!overMaxY && getNodeState(node.id) != 3)
                overMaxY = false;
            else
                overMaxY = true;

            boolean out = false;
            if (overMaxX || overMaxY)
                out = true;

            // Bit 0 of layoutFlags keeps last pass's out flag; event 8388608 fires only on the
            // step from out to in.
            boolean wasOut = (node.layoutFlags & 1) != 0;
            if (!out && wasOut) {
                fireEvent(node.id, 8388608);
            }

            node.layoutFlags &= -2;
            if (out) {
                node.layoutFlags |= 1;
            }
        }
    }

    private static void updateNode(UiNode node) {
        // Timeouts run before and after the subtree, and the removed check comes after the first
        // run, because that run may remove this node.
        fireTimeouts();
        if (!node.removed) {
            int spriteId = node.id;
            UiNode sprite = sprites[findSpriteIndex(spriteId)];
            switch (sprite.drawMode) {
                case 1:
                    updateSpriteValue(spriteId);
                    break;
                case 3:
                    int optionIndex = getNodeProp(spriteId, 0);
                    // Prop slot 0 indexes options; -1 leaves the enabled state
                    // unchanged.
                    if (optionIndex != -1) {
                        setSpriteEnabled(spriteId, options[optionIndex] != 0);
                    }
                    break;
            }
            int i = 0;
            while (i < node.childCount) {
                updateNode(sprites[getChildSlot(node, i)]);
                i++;
            }
            fireTimeouts();
        }
    }

    /**
     * Bounds are in the children's local coordinates. With no children the min fields stay
     * MAX_VALUE and the max fields MIN_VALUE.
     */
    private static void computeChildBounds(int spriteId) {
        boundsMinX = Integer.MAX_VALUE;
        boundsMinY = Integer.MAX_VALUE;
        boundsMaxX = Integer.MIN_VALUE;
        boundsMaxY = Integer.MIN_VALUE;
        UiNode parent = sprites[findSpriteIndex(spriteId)];
        int i = 0;
        while (i < parent.childCount) {
            UiNode child = sprites[findSpriteIndex(parent.children[i])];
            if (boundsMinX > child.x) {
                boundsMinX = child.x;
            }
            if (boundsMinY > child.y) {
                boundsMinY = child.y;
            }
            if (boundsMaxX < child.x + child.width) {
                boundsMaxX = child.x + child.width;
            }
            if (boundsMaxY < child.y + child.height) {
                boundsMaxY = child.y + child.height;
            }
            i++;
        }
    }

    private static void paintScene() {
        UiNode root = sprites[0];
        paintNode(root);
    }

    private static int addRectNode(int type, int parentId, int x, int y, int w, int h, boolean flag) {
        UiNode rectNode = createSprite(type, parentId);
        rectNode.x = x;
        rectNode.y = y;
        rectNode.width = w;
        rectNode.height = h;
        // Flag bit 64 makes paintNode draw this node.
        rectNode.flags |= 64;
        return rectNode.id;
    }

    private static int addTextNode(int type, int parentId, String text, int x, int y, int w, int h) {
        int textNodeId = addRectNode(type, parentId, x, y, w, h, true);
        setSpriteName(textNodeId, text);
        // Flag 128 is set on every text node.
        addSpriteFlags(textNodeId, 128);
        return textNodeId;
    }

    /**
     * States 4 and 5 count as stopped.
     */
    private static boolean isNodeStopped(int spriteId) {
        int state = getNodeState(spriteId);
        return (state == 5 || state == 4);
    }

    /**
     * Bounds are pixels: attrs[8] max x, attrs[9] min x, attrs[10] max y, attrs[11] min y.
     */
    private static void setNodeBounds(int spriteId, int minX, int minY, int maxX, int maxY) {
        UiNode boundedNode = sprites[findSpriteIndex(spriteId)];
        initSpriteData(boundedNode);
        boundedNode.attrs[8] = maxX;
        boundedNode.attrs[10] = maxY;
        boundedNode.attrs[9] = minX;
        boundedNode.attrs[11] = minY;
    }

    private static boolean hasNode(int id) {
        return findSpriteIndex(id) != -1;
    }

    private static void setNodeAttr(int spriteId, int attr, int value) {
        // Bit 0x8000 in attr means value is in pixels and is stored as 24.8, e.g. attr 0x8001 with
        // value 5 stores 1280 in attrs[1].
        if ((attr & 0x8000) != 0) {
            attr &= 0xFFFF7FFF;
            value <<= 8;
        }
        initSpriteData(sprites[findSpriteIndex(spriteId)]);
        sprites[findSpriteIndex(spriteId)].attrs[attr] = value;
    }

    /**
     * Bounds are pixels and value is 24.8. The result is the correction back into range: positive
     * below min, negative above max, 0 inside. MIN_VALUE and MAX_VALUE bounds mean unbounded.
     * Example: minY 0 and value -300 give 300.
     */
    private static int computeYOverflow(UiNode yNode, int value) {
        int overflow = 0;
        if (yNode.attrs != null) {
            int minY = yNode.attrs[11];
            int maxY = yNode.attrs[10];
            if ((value < (minY << 8)) && minY != Integer.MIN_VALUE) {
                overflow = (minY << 8) - value;
            }
            if ((value > (maxY << 8)) && maxY != Integer.MAX_VALUE) {
                overflow = (maxY << 8) - value;
            }
        }
        return overflow;
    }

    /**
     * Same as computeYOverflow, using attrs[9] and attrs[8].
     */
    private static int computeXOverflow(UiNode xNode, int value) {
        int overflow = 0;
        if (xNode.attrs != null) {
            int minX = xNode.attrs[9];
            int maxX = xNode.attrs[8];
            if ((value < (minX << 8)) && minX != Integer.MIN_VALUE) {
                overflow = (minX << 8) - value;
            }
            if ((value > (maxX << 8)) && maxX != Integer.MAX_VALUE) {
                overflow = (maxX << 8) - value;
            }
        }
        return overflow;
    }

    /**
     * Integer.MIN_VALUE leaves that axis unchanged. Otherwise the value is clamped to the bounds,
     * stored as 24.8 in both blend fields so interpolation shows no jump, and the pending target
     * is cleared. attrs must already be set.
     */
    private static void setNodePosition(int spriteId, int x, int y) {
        UiNode placedNode = sprites[findSpriteIndex(spriteId)];
        if (x != Integer.MIN_VALUE) {
            if (x < placedNode.attrs[9]) {
                x = placedNode.attrs[9];
            }
            if (x > placedNode.attrs[8]) {
                x = placedNode.attrs[8];
            }
            placedNode.attrs[0] = x << 8;
            placedNode.attrs[2] = placedNode.attrs[0];
            placedNode.attrs[28] = Integer.MIN_VALUE;
        }
        if (y != Integer.MIN_VALUE) {
            if (y < placedNode.attrs[11]) {
                y = placedNode.attrs[11];
            }
            if (y > placedNode.attrs[10]) {
                y = placedNode.attrs[10];
            }
            placedNode.attrs[1] = y << 8;
            placedNode.attrs[3] = placedNode.attrs[1];
            placedNode.attrs[29] = Integer.MIN_VALUE;
        }
    }

    /**
     * Clamps like setNodePosition but writes only the target fields attrs[28] and attrs[29];
     * MIN_VALUE skips an axis.
     */
    private static void setNodeTarget(int spriteId, int x, int y) {
        UiNode targetNode = sprites[findSpriteIndex(spriteId)];
        if (x != Integer.MIN_VALUE) {
            if (x < targetNode.attrs[9]) {
                x = targetNode.attrs[9];
            }
            if (x > targetNode.attrs[8]) {
                x = targetNode.attrs[8];
            }
            targetNode.attrs[28] = x << 8;
        }
        if (y != Integer.MIN_VALUE) {
            if (y < targetNode.attrs[11]) {
                y = targetNode.attrs[11];
            }
            if (y > targetNode.attrs[10]) {
                y = targetNode.attrs[10];
            }
            targetNode.attrs[29] = y << 8;
        }
    }

	private static int signum(int value) {
		return value == 0 ? 0 : value < 0 ? -1 : 1;
	}

	// Advances the sprite's motion state by one step (8.8 fixed point), then does the same for its children.
	private static void moveSprite(UiNode movingNode) {
		// Positions, speeds and pull points here are 8.8 fixed point: 256 is one pixel, so a value
		// of 640 is 2.5 pixels.
		if (movingNode.attrs != null) {
			int xPos = movingNode.attrs[0];
			int yPos = movingNode.attrs[1];
			int nodeSpeedX = movingNode.attrs[6];
			int nodeSpeedY = movingNode.attrs[7];
			int pivX = movingNode.attrs[4];
			int pivY = movingNode.attrs[5];
			int lowX = movingNode.attrs[9];
			int highX = movingNode.attrs[8];
			int lowY = movingNode.attrs[11];
			int highY = movingNode.attrs[10];
			int oldX = movingNode.attrs[2];
			int oldY = movingNode.attrs[3];
			int forcedX = movingNode.attrs[28];
			int forcedY = movingNode.attrs[29];
			int speedGainX = movingNode.attrs[12];
			int speedGainY = movingNode.attrs[13];
			int boundGainX = movingNode.attrs[14];
			int boundGainY = movingNode.attrs[15];
			int frictionX = movingNode.attrs[16];
			int frictionY = movingNode.attrs[17];
			int frictionScale = movingNode.attrs[18];
			int pullGainX = movingNode.attrs[22];
			int pullGainY = movingNode.attrs[23];
			int snapValue = movingNode.attrs[27];
			int pullX = movingNode.attrs[30] << 8;
			int pullY = movingNode.attrs[31] << 8;
			boolean clampY = (movingNode.flags & 0x200) != 0;
			int snapPullX = 0;
			boolean clampX = (movingNode.flags & 0x100) != 0;
			int snapPullY = 0;
			int prev_x = xPos;
			int prev_y = yPos;
			int speedDiffX = nodeSpeedX - pivX;
			int speedDiffY = nodeSpeedY - pivY;

			int overflowX = computeXOverflow(movingNode, xPos);
			int overflowY = computeYOverflow(movingNode, yPos);
			if (!clampY) {
				overflowY = 0;
			}
			if (!clampX) {
				overflowX = 0;
			}
			int lastStepX = xPos - oldX;
			int lastStepY = yPos - oldY;
			long speedForceX = speedDiffX * speedGainX;
			long speedForceY = speedDiffY * speedGainY;
			long boundForceY = overflowY * boundGainY;
			long boundForceX = overflowX * boundGainX;
			int snapType = movingNode.attrs[21];
			if (snapType != 0) {
				int snapPointY = movingNode.attrs[26];
				int snapPointX = movingNode.attrs[25];
				long slowedStepX = lastStepX - (long) (signum(lastStepX) * frictionX);
				long slowedStepY = lastStepY - (long) (signum(lastStepY) * frictionY);
				long stopDistX = signum(lastStepX) * (slowedStepX * slowedStepX / frictionX) >> 1;
				long stopDistY = signum(lastStepY) * (slowedStepY * slowedStepY / frictionY) >> 1;
				int biasX = 0;
				int biasY = 0;
				// biasX/biasY bias the lookup by attrs[32]/[33] pixels toward the pull point at
				// [30]/[31]. That point is set by event 128/4096 in fireEvent.
				if (xPos - pullX > 0) {
					biasX = -movingNode.attrs[32] << 8;
				}
				if (xPos - pullX < 0) {
					biasX = movingNode.attrs[32] << 8;
				}
				if (yPos - pullY > 0) {
					biasY = -movingNode.attrs[33] << 8;
				}
				if (yPos - pullY < 0) {
					biasY = movingNode.attrs[33] << 8;
				}
				if (snapType == 1) {
					int off1 = (snapPointX << 8) - (int) stopDistX;
					int off2 = (snapPointY << 8) - (int) stopDistY;
					int snapAnchor = movingNode.attrs[24];
					int biasedNodeId = findNearestChild(movingNode.id, (biasX + off1) >> 8, (biasY + off2) >> 8, snapAnchor);
					int plainNodeId = findNearestChild(movingNode.id, (biasX >> 8) + snapPointX, (biasY >> 8) + snapPointY, snapAnchor);
					// The snap pull is used only when the biased position and the plain one
					// resolve to the same node. This keeps the sprite from jittering between two
					// neighbours.
					if (biasedNodeId != -1 && plainNodeId != -1 && biasedNodeId == plainNodeId) {
						UiNode snapNode = sprites[findSpriteIndex(biasedNodeId)];
						// Event 65536 fires only when the snapped node changes. eventArgs[0]
						// carries the new node id.
						if (snapValue != plainNodeId) {
							setEventArg(0, biasedNodeId);
							movingNode.attrs[27] = biasedNodeId;
							fireEvent(movingNode.id, 65536);
							snapValue = plainNodeId;
						}
						if (movingNode.mode == 0 || movingNode.mode == 1) {
							int anchorX = snapNode.x + (xPos >> 8);
							int anchorY = snapNode.y + (yPos >> 8);
							// The bits of index 24 choose the anchor inside the node box:
							// 0x01/0x02 use the centre, 0x08/0x20 the far edge.
							if ((snapAnchor & 0x01) != 0) {
								anchorX += snapNode.width >> 1;
							}
							if ((snapAnchor & 0x08) != 0) {
								anchorX += snapNode.width;
							}
							if ((snapAnchor & 0x02) != 0) {
								anchorY += snapNode.height >> 1;
							}
							if ((snapAnchor & 0x20) != 0) {
								anchorY += snapNode.height;
							}
							snapPullY = (snapPointY - anchorY) << 8;
							snapPullX = (snapPointX - anchorX) << 8;
						}
					}
				}
				if (snapType == 2 || snapType == 3) {
					int gridStep = movingNode.attrs[24];
					if (snapType == 2) {
						int i_x1 = nearestMultiple(biasX + xPos, gridStep);
						int i_x2 = nearestMultiple(biasX + xPos, gridStep);
						if ((i_x1 >> 8) < lowX) {
							i_x1 = lowX << 8;
						}
						if ((i_x2 >> 8) < lowX) {
							i_x2 = lowX << 8;
						}
						if ((i_x1 >> 8) > highX) {
							i_x1 = highX << 8;
						}
						if ((i_x2 >> 8) > highX) {
							i_x2 = highX << 8;
						}
						if (snapValue != (i_x1 >> 8)) {
							setEventArg(0, (i_x1 + (gridStep / 2)) / gridStep);
							fireEvent(movingNode.id, 65536);
							snapValue = ((i_x1 + 128) >> 8);
						}
						if ((i_x1 == i_x2) && ((movingNode.mode == 0) || (movingNode.mode == 1))) {
							snapPullX = i_x1 - xPos;
						}
					}
					if (snapType == 3) {
						int i_y1 = nearestMultiple(biasY + yPos + (int) stopDistY, gridStep);
						int i_y2 = nearestMultiple(biasY + yPos, gridStep);
						if (i_y1 < lowY) {
							i_y1 = lowY << 8;
						}
						if (i_y2 < lowY) {
							i_y2 = lowY << 8;
						}
						if (i_y1 > highY) {
							i_y1 = highY << 8;
						}
						if (i_y2 > highY) {
							i_y2 = highY << 8;
						}
						if (snapValue != (i_y1 >> 8)) {
							setEventArg(0, i_y1 / gridStep);
							fireEvent(movingNode.id, 65536);
							snapValue = (i_y1 >> 8);
						}
						if ((i_y1 == i_y2) && ((movingNode.mode == 0) || (movingNode.mode == 1))) {
							snapPullY = i_y1 - yPos;
						}
					}
				}
			}
			int nodePullX = 0;
			int nodePullY = 0;
			// Index 28/29 holds a forced target, and Integer.MIN_VALUE means none. The target
			// clears once the gap is 0..255, but the pull still applies this step. With a target
			// of 1280 and x at 1100, the gap is 180 and it clears. A gap of -50 shifts to -1, so
			// it stays set.
			if (forcedX != Integer.MIN_VALUE && (nodePullX = forcedX - xPos) >> 8 == 0) {
				movingNode.attrs[28] = Integer.MIN_VALUE;
			}
			if (forcedY != Integer.MIN_VALUE && (nodePullY = forcedY - yPos) >> 8 == 0) {
				movingNode.attrs[29] = Integer.MIN_VALUE;
			}
			// A forced target overrides any snap pull on that axis.
			if (nodePullX != 0) {
				snapPullX = 0;
			}
			if (nodePullY != 0) {
				snapPullY = 0;
			}

			long snapForceX = pullGainX * snapPullX;
			long snapForceY = pullGainY * snapPullY;
			long targetForceX = pullGainX * nodePullX;
			long targetForceY = pullGainY * nodePullY;
			int accelX = (int) ((speedForceX + boundForceX + snapForceX + targetForceX) >> 8);
			int accelY = (int) ((speedForceY + boundForceY + snapForceY + targetForceY) >> 8);
			int speedMaxX = 35 * movingNode.attrs[19];
			int speedMaxY = 35 * movingNode.attrs[20];
			// Caps the step at 35 times the speed limit. A limit of 4 gives ±140, about 0.55 px
			// per step.
			accelX = accelX < -speedMaxX ? -speedMaxX : accelX > speedMaxX ? speedMaxX : accelX;
			accelY = accelY < -speedMaxY ? -speedMaxY : accelY > speedMaxY ? speedMaxY : accelY;
			int stepX = lastStepX + accelX;
			int stepY = lastStepY + accelY;
			int dampingX = frictionX;
			int dampingY = frictionY;
			// The damping is multiplied by index 18 only while a force or speed difference acts on
			// that axis.
			if (overflowX != 0 || speedDiffX != 0) {
				dampingX = frictionX * frictionScale;
			}
			if (overflowY != 0 || speedDiffY != 0) {
				dampingY = frictionY * frictionScale;
			}
			int dampX = -dampingX * signum(stepX);
			int dampY = -dampingY * signum(stepY);
			// Damping may bring the value to zero but never past it, so it cannot flip the sign.
			if (Math.abs(dampX) > Math.abs(stepX)) {
				dampX = -stepX;
			}
			if (Math.abs(dampY) > Math.abs(stepY)) {
				dampY = -stepY;
			}
			stepX = stepX + dampX;
			stepY = stepY + dampY;
			int balanceY = (int) ((targetForceY + snapForceY + boundForceY + speedForceY)
					/ ((overflowY != 0 ? boundGainY : 0) + speedGainY + (snapPullY != 0 ? pullGainY : 0) + (nodePullY != 0 ? pullGainY : 0)));
			// When the step would carry the sprite beyond the balance offset, it is scaled down in
			// proportion so it lands near that offset rather than overshooting.
			if (accelY != 0 && signum(stepY + (accelY >> 1)) == signum(balanceY)
					&& Math.abs(balanceY) < Math.abs(stepY + (accelY >> 1))) {
				int plannedStep = Math.abs(stepY + (accelY >> 1));
				if (plannedStep > 0) {
					accelY = (int) (((long) (int) ((long) Math.abs(balanceY) * accelY >> 8) << 8) / plannedStep) >> 1;
					stepY = (int) (((long) (int) ((long) Math.abs(balanceY) * stepY >> 8) << 8) / plannedStep) >> 1;
				}
			}
			int balanceX = (int) ((targetForceX + snapForceX + boundForceX + speedForceX)
					/ ((overflowX != 0 ? boundGainX : 0) + speedGainX + (snapPullX != 0 ? pullGainX : 0) + (nodePullX != 0 ? pullGainX : 0)));
			if (accelX != 0 && signum(stepX + (accelX >> 1)) == signum(balanceX)
					&& Math.abs(balanceX) < Math.abs(stepX + (accelX >> 1))) {
				int plannedStep = Math.abs(stepX + (accelX >> 1));
				if (plannedStep > 0) {
					accelX = (int) (((long) (int) ((long) Math.abs(balanceX) * accelX >> 8) << 8) / plannedStep) >> 1;
					stepX = (int) (((long) (int) ((long) Math.abs(balanceX) * stepX >> 8) << 8) / plannedStep) >> 1;
				}
			}
			stepX = stepX < -speedMaxX ? -speedMaxX : stepX > speedMaxX ? speedMaxX : stepX;
			stepY = stepY < -speedMaxY ? -speedMaxY : stepY > speedMaxY ? speedMaxY : stepY;
			int out1 = stepX + (accelX >> 1);
			int out2 = stepY + (accelY >> 1);

			// The applied step is stored in 34/35 for getSpriteOffsetX/Y. Index 2/3 get the
			// position from before this step.
			movingNode.attrs[34] = out1;
			movingNode.attrs[35] = out2;

			int nx = xPos + out1;
			int ny = yPos + out2;

			movingNode.attrs[2] = prev_x;
			movingNode.attrs[3] = prev_y;
			movingNode.attrs[6] = nodeSpeedX;
			movingNode.attrs[7] = nodeSpeedY;
			movingNode.attrs[0] = nx;
			movingNode.attrs[1] = ny;
			movingNode.attrs[27] = snapValue;
		}
		// Every child is moved after its parent, and the recursion goes
		// as deep as the tree.
		for (int i = 0; i < movingNode.childCount; i++) {
			moveSprite(sprites[getChildSlot(movingNode, i)]);
		}
	}

	/**
	 * Returns the last step applied to the node on x, from index 34.
	 */
	private static int getSpriteOffsetX(int nodeID) {
		return sprites[findSpriteIndex(nodeID)].attrs[34];
	}

	private static int getSpriteOffsetY(int nodeID) {
		return sprites[findSpriteIndex(nodeID)].attrs[35];
	}

	private static void resetMode(int mode) {
		if (1 != inputMode) {
			int previousMode = inputMode;
			inputMode = 1;
			if (pendingSelection != -1) {
				selectSprite(pendingSelection);
			} else {
				selectSprite(0);
			}
			if (previousMode == 1) {
				selectSprite(-1);
			}
		}
	}

	private static void setEventArg(int index, int value) {
		eventArgs[index] = value;
	}

	/**
	 * Does nothing unless eventsEnabled is set. A sprite whose mask lacks the
	 * event passes it on to its parent, and the chain ends at node -1.
	 */
	private static void fireEvent(int nodeID, int eventMask) {
		if (!eventsEnabled) {
			return;
		}
		if (nodeID == -1) {
			return;
		}
		UiNode eventNode = sprites[findSpriteIndex(nodeID)];
		if ((eventMask & eventNode.mask) == 0) {
			fireEvent(eventNode.parent, eventMask);
			return;
		}

		// stamp the current time on every event bit that is set
		int bits = eventMask;
		// Only bits 0..23 get a timestamp in eventTimes. The checks below use ==, so only
		// single-bit masks reach them.
		for (int pointer = 0; pointer < 24; pointer++) {
			if ((bits & 0x01) == 1) {
				eventNode.eventTimes[pointer] = currentTime;
			}
			bits >>= 1;
		}
		if (eventMask == 128) {
			eventNode.attrs[30] = interpolatedX(nodeID);
		}
		if (eventMask == 4096) {
			eventNode.attrs[31] = interpolatedY(nodeID);
		}
		// Removes every queued key binding of this node. Later entries shift down one place, and
		// i-- rechecks the slot that just received a new entry.
		if (eventMask == 131072) {
			int size = bindingCount;
			for (int i = 0; i < size; i++) {
				if (bindings[i].nodeId == nodeID) {

					bindingCount--;

					int shiftIndex = i;
					size--;

					while (shiftIndex < size) {
						bindings[shiftIndex].key = bindings[shiftIndex + 1].key;
						bindings[shiftIndex].nodeId = bindings[shiftIndex + 1].nodeId;
						bindings[shiftIndex].actionType = bindings[shiftIndex + 1].actionType;
						bindings[shiftIndex].time = bindings[shiftIndex + 1].time;
						shiftIndex++;
					}
					i--;
				}
			}
		}
		if (eventNode.drawMode != 0) {
			switch (sprites[findSpriteIndex(nodeID)].drawMode) {
			case 1:
				int nodeState = getNodeState(nodeID);
				if (eventMask == 4194304) {
					int optionIndex = getNodeProp(nodeID, 0);
					byte optionValue = (byte) getNodeProp(nodeID, 3);

					// A negative slot 0 skips the write. Writing slot 2 also sets options[0]
					// to 0 or 1 and updates the sound flag.
					if (optionIndex >= 0) {
						options[optionIndex] = optionValue;
						if (optionIndex == 2) {
							if (options[2] == 0) {
								options[0] = 0;
							} else {
								options[0] = 1;
							}
							applyVolume(options[2]);
						}
						applySoundOption(optionIndex);
					}
				}
				// Event 65536 updates the value only when the node state is not 3. Otherwise only
				// 256 and 8192 update it.
				if (((eventMask == 65536)
						? (nodeState != 3)
						: (eventMask == 256 || eventMask == 8192))) {
					updateSpriteValue(nodeID);
				}
				// eventArgs[0]/[1] hold a drag delta. Only the dominant axis counts, and a tie
				// does nothing. Vertical mode increases on dy < 0. Slot 5 is the step size.
				if (eventMask == 2097152) {
					int dx = eventArgs[0];
					int dy = eventArgs[1];
					boolean vertical = getNodeProp(nodeID, 4) != 0;
					boolean increase = false;
					boolean decrease = false;
					if (vertical) {
						if (Math.abs(dx) < Math.abs(dy)) {
							if (dy < 0) {
								increase = true;
							}
							if (dy > 0) {
								decrease = true;
							}
						}
					} else if (Math.abs(dx) > Math.abs(dy)) {
						if (dx > 0) {
							increase = true;
						}
						if (dx < 0) {
							decrease = true;
						}
					}
					int stepSize = getNodeProp(nodeID, 5);
					if (increase) {
						setSliderValue(nodeID, computeSliderValue(nodeID) + stepSize);
					}
					if (decrease) {
						setSliderValue(nodeID, computeSliderValue(nodeID) - stepSize);
					}
				}
				break;
			case 3:
				if (eventMask == 64) {
					setSpriteEnabled(nodeID, !isSpriteActive(nodeID));
				}
				break;
			default:
				break;
			}
		}

		int[] script = eventNode.slots;
		int actionId = script[0];
		// Script actions run only for event 64, with script[0] selecting the action.
		if (eventMask == 64) {
			switch (actionId) {
			case 3:
				musicRestart = true;
				selectItem(script[2]);
				return;
			case 4:
				if (getSlot(nodeID, 4) == 1) {
					setSpriteEnabled(script[5], !isSpriteActive(script[5]));
					return;
				}
				break;
			case 1000:
				activateItem(12, 1);
				return;
			case 1001:
				activateItem(13, 1);
				return;
			case 1002:
				// While endCountdown is nonzero, the action only clamps it into -3..3. The menu
				// resumes only at zero.
				if (endCountdown != 0) {
					if (endCountdown < -3) {
						endCountdown = -3;
						break;
					}
					if (endCountdown > 3) {
						endCountdown = 3;
					}
					return;
				}
				resumeMenu();
				player.idle = false;
				return;
			case 1003:
				if (!onSplash) {
					saveRecord();
					goBack();
					return;
				}
				break;
			case 1004:
				// levelTable holds 6 ints per level, and entries [4] and [5] bound that level's range
				// of introPage.
				if (++introPage >= levelTable[currentLevel * 6 + 5] - levelTable[currentLevel * 6 + 4]) {
					startSelectedLevel();
					break;
				}
				showPageMenu(false);
				return;
			case 1005:
				introPage++;
				// Skips entries whose entryTable value is 90 or more. Running past the range
				// resets the selection.
				while (introPage < levelTable[currentLevel * 6 + 5] - levelTable[currentLevel * 6 + 4]
						&& entryTable[levelTable[currentLevel * 6 + 4] - 180 + introPage] >= 90) {
					introPage++;
				}
				if (introPage >= levelTable[currentLevel * 6 + 5] - levelTable[currentLevel * 6 + 4]) {
					startSelectedLevel();
					break;
				}
				showPageMenu(false);
				return;
			case 1006:
				selectPreviousLevel(1);
				return;
			case 1007:
				selectNextLevel(1);
				return;
			case 1008:
				worldType = levelWorld = levelTable[currentLevel * 6];
				loadSoundBank(levelWorld);
				playMusic(29 + levelWorld, false);
				introPage = 0;
				actionTimer = -1;
				pushMenu(7);
				saveRecord();
				return;
			case 1009:
				navigatePage(4);
				return;
			case 1010:
				navigatePage(2);
				break;
			case 1011:
				leaveSplash();
				return;
			case 1012:
				selectNextLevel(5);
				return;
			case 1013:
				selectPreviousLevel(5);
				return;
			case 1014:
				clearLevelInfo();
				retryRequested = true;
				return;
			case 1015:
				clearLevelInfo();
				exitToLevelMenu();
				return;
			case 1016:
				clearLevelInfo();
				currentLevel++;
				if (bestLevel <= currentLevel) {
					bestLevel = currentLevel;
				}
				// currentLevel stops at 47, and bestLevel keeps the highest level reached.
				if (currentLevel >= 48) {
					currentLevel = 47;
				} else {
					pendingMenu = 6;
					playMusic(38, true);
				}
				saveRecord();
				exitRequested = true;
				return;
			case 1017:
				dismissSprite(endingPanelId);
				dismissSprite(leftButtonId);
				leftButtonId = -1;
				clearView();
				pageUpButtonId = -1;
				pageDownButtonId = -1;
				// Stepping past 51 sets currentLevel back to 47 and ends the stage.
				if (++currentLevel < 52) {
					showEndingPage();
					return;
				}
				currentLevel = 47;
				showInfoMenu();
				return;
			case 1018:
				selectItem(getSlot(selectedId, 2));
				return;
			case 1019:
				selectItem(-1);
				return;
			case 1020:
				goBack();
				return;
			default:
				break;
			}
		}
	}

	/**
	 * The focused node and mode are captured before resetMode, because it can change both.
	 */
	private static boolean handleKeyPress(int keyCode, boolean down) {
		int prevFocusId = selectedId;
		int prevInputMode = inputMode;
		resetMode(1);
		eventArgs[0] = keyCode;
		fireEvent(selectedId, down ? 1 : 2);
		int value = 0;
		if (prevInputMode == 1) {
			boolean bindingHandled = false;
			if (down) {
				int i = 0;
				boolean searching = true;
				// Each pass fires the i-th matching binding and then rescans from the start. An
				// action may remove entries through event 131072, which shifts the indices. Only
				// bindings older than currentTime match, and the loop ends when pass i finds no
				// i-th match.
				while (searching) {
					int i2 = -1;
					int matchIndex = 0;
					for (int bindingIndex = 0; bindingIndex < bindingCount; bindingIndex++) {
						if (matchesKey(keyCode, bindings[bindingIndex].key) && hasNode(bindings[bindingIndex].nodeId)
								&& currentTime > bindings[bindingIndex].time) {
							if (matchIndex == i) {
								int boundNodeId = bindings[bindingIndex].nodeId;
								int bindingAction = bindings[bindingIndex].actionType;

								if ((!isNodeStopped(boundNodeId))) {

									switch (bindingAction) {
									case 0:
										if (inputMode == 1) {
											selectSprite(boundNodeId);
										}
										break;
									case 1:
										eventArgs[2] = getNodeWidth(boundNodeId) >> 1;
										eventArgs[3] = getNodeHeight(boundNodeId) >> 1;
										fireEvent(boundNodeId, 64);
										break;
									default:
										break;
									}
								}

								i2 = bindings[bindingIndex].nodeId;
							}
							matchIndex++;
						}
					}
					// value 2 means a binding handled the key on a node without flag 0x400. value
					// 3 means the key was handled on a node that has it.
					if (i2 != -1) {
						bindingHandled = true;
						if ((hasNode(i2))
								&& (sprites[findSpriteIndex(i2)].flags & 0x400) == 0) {

							value = 2;
						} else {

							value = 3;
						}
					}
					searching = i2 != -1;
					i++;
				}
				// With no binding, four keys move the selection by one step, and a fifth one
				// activates the focused node with event 64.
				if (!bindingHandled) {

					boolean moveKey = false;
					int i2 = selectedId;

					if (matchesKey(keyCode, 131074)) {
						moveKey = true;
						navigateSelection(0, 1);
					} else if (matchesKey(keyCode, 131072)) {
						moveKey = true;
						navigateSelection(0, -1);
					} else if (matchesKey(keyCode, 131076)) {
						moveKey = true;
						navigateSelection(-1, 0);
					} else if (matchesKey(keyCode, 131078)) {
						moveKey = true;
						navigateSelection(1, 0);
					} else if (matchesKey(keyCode, 262152)) {
						fireEvent(selectedId, 64);
					}
					if (moveKey) {
						// value is 1 when the focus moved, unless both the old and new node carry
						// 0x400.
						if (i2 != selectedId) {
							boolean oldFlagged = (sprites[findSpriteIndex(i2)].flags & 0x400) != 0;
							boolean newFlagged = (sprites[findSpriteIndex(selectedId)].flags & 0x400) != 0;
							if ((oldFlagged) && (newFlagged)) {
								value = 3;
							} else {
								value = 1;
							}
						}
					}
				}
			}
		}
		boolean prevFlagged = prevFocusId != -1 && hasNode(prevFocusId)
				? (sprites[(findSpriteIndex(prevFocusId))].flags & 0x400) != 0
				: false;
		fireTimeouts();
		// Returns true when the focus moved, or when the key was not consumed as 3 and the node
		// focused before the key lacks flag 0x400.
		return value != 3 && (!prevFlagged) || value == 1;
	}

    private static boolean isScrolling() {
        // True while a scroll started by startScroll is still within its span, not once it has
        // ended.
        if (scrollStartTime + scrollSpan > currentTime)
            return true;
        return false;
    }

    private static void startScroll(int span, int distance) {
        scrollStart = scrollPos;
        scrollStartTime = currentTime;
        scrollDistance = distance;
        scrollSpan = span;
        scrollVelocity = 0;
    }

    private static void addScrollVelocity(int delta) {
        scrollVelocity += delta;
        // Dropping the distance makes the position settle where momentum leaves it instead of
        // jumping to a target.
        scrollDistance = 0;
    }

    private static void clampScrollPos() {
        if (scrollPos < 0) {
            scrollPos = 0;
            return;
        }
        // The position stays between 0 and the top of line topLineCount-1, the furthest line a page
        // may start on.
        if (topLineCount > 0 && scrollPos > lineTops[topLineCount - 1] << 10)
            scrollPos = lineTops[topLineCount - 1] << 10;
    }

    private static void updateScroll() {
        // Without laid-out text there is nothing to scroll.
        if (laidOutText == null)
            return;
        if (scrollStartTime + scrollSpan > currentTime && scrollSpan != 0) {
            int t = currentTime - scrollStartTime;
            // Eased scroll: each half of the span follows a squared curve, so motion is slow at
            // both ends. With span 250 the position is 0 at t 0, about 30/250 of the distance at t
            // 62, half of it at t 125 and all of it as t reaches 250.
            int tmp = t - (scrollSpan >> 1);
            int tmp2 = tmp < 0 ? -tmp : tmp;
            tmp2 = (scrollSpan >> 1) - tmp2;
            tmp2 = tmp2 * tmp2 / (scrollSpan >> 1);
            tmp2 = (scrollSpan >> 1) - tmp2;

            if (tmp < 0)
                tmp2 = -tmp2;
            tmp2 += scrollSpan >> 1;

            scrollPos = scrollStart + tmp2 * scrollDistance / scrollSpan;
        } else // use simple physics
        {
            // Momentum is applied in steps of 10 time units, so a long frame runs several steps.
            // Each step keeps 920/1024 of the velocity, and a velocity between -10 and 10 stops.
            // With no velocity the position jumps to the end of the last eased scroll.
            if (scrollVelocity != 0) {
                momentumTime += deltaTime;
                while (momentumTime > 10) {
                    scrollPos += scrollVelocity;
                    scrollStart = scrollPos;
                    scrollVelocity = 920 * scrollVelocity >> 10;
                    if (scrollVelocity > -10 && scrollVelocity < 10)
                        scrollVelocity = 0;
                    clampScrollPos();
                    momentumTime -= 10;
                }
            } else
                scrollPos = scrollStart + scrollDistance;
            clampScrollPos();
            // topLine becomes the line whose top is at or above the position and whose next
            // top is below it; scrollPos is in 1/1024 pixel units, hence the shift by 10.
            for (int i = 0; i < topLineCount; i++) {
                if (lineTops[i] <= scrollPos >> 10 && lineTops[i + 1] > scrollPos >> 10) {
                    topLine = i;
                    break;
                }
            }
        }
    }

    private static void setPageAnchor(int anchor, boolean lock) {
        // scrollFlags always follows anchor; pendingScrollFlags changes only when lock is set.
        if (lock)
            pendingScrollFlags = anchor;
        scrollFlags = anchor;
    }

    // With rememberArgs set the arguments are also remembered.
    private static void layoutText(
            int textColor,
            int defaultFont,
            String text,
            int width,
            int height,
            boolean rememberArgs,
            boolean centerLines) {
        topLine = 0;
        rowCount = 0;
        scrollPos = 0;
        startScroll(0, 0);
        int startTime = (int) System.currentTimeMillis();

        isLayoutReady = false;

        if (rememberArgs) {
            messageStartStyle = textColor;
            messageFont = defaultFont;
            messageWidth = width;
            messageHeight = height;
            messageText = text;
            messageCentered = centerLines;
        }

        startStyle = textColor;
        laidOutText = null;
        laidOutText = text;
        viewHeight = height;
        layoutLength = 0;
        topLineCount = 0;
        maxLineWidth = 0;
        cutoffLine = -1;
        int dataLen = 0;
        int i = 0;
        int curY = 0;
        int lineHeight = getFontHeight(defaultFont);
        int spaceWidth = measureText(defaultFont, " ");
        int maxHeight = 0; // maximum height on current line
        int style = centerLines ? 2 : 0;
        lineTops[0] = 0;
        int lineCount = 1;
        int curX = 0;
        int lineEnd = width;
        int lastlen = 0;
        int lastFirstItem = 0;
        boolean alignChanged = false;
        int firstItem = 0;
        int minX = 0;
        int lineRight = 0;
        int lineStyle = style;
        int stringLen = text.length();
        while (i < stringLen) {
            // pause to let main screen repaint
            if ((!gameStarted || !inGame && gameStarted) && (int) (System.currentTimeMillis() - startTime) > 250) {
                isLayouting = true;
                pauseAndGc();
                startTime = (int) System.currentTimeMillis();
            }

            char code = text.charAt(i++);
            boolean forceBreak = false;
            switch (code) {
            case '\n': {
                forceBreak = true;
                break;
            }
            case 20:
            case 21:
            case 22: {
                // alignment change
                alignChanged = true;
                lineStyle = code - 20;
                if (centerLines && style == 1 && lineStyle == 0 && curX > minX)
                    forceBreak = true;
                if (style == 2 && lineStyle != 2 && curX > minX)
                    forceBreak = true;
                break;
            }
            case 27:
            case 19: {
                int markerValue = 0;
                // A marker must be followed by decimal digits and a colon, e.g. "12:" gives 12;
                // without the colon charAt runs past the end of the text.
                while (text.charAt(i) != ':') {
                    markerValue = 10 * markerValue + (text.charAt(i) - 48);
                    i++;
                }
                i++;
                // 27 is a colour marker
                if (code == 27) {
                    // Markers are stored negated so they never look like the non-negative start of
                    // a word entry: -(n+1) for a font marker, -(n+1+16383) for a colour marker.
                    // drawText reverses this.
                    layoutData[dataLen++] = (short) -(markerValue + 1 + 16383);
                    break;
                }
                layoutData[dataLen++] = (short) -(markerValue + 1);

                // 19 is a font marker, it switches to font 3
                defaultFont = 3;
                spaceWidth = measureText(defaultFont, " ");
                lineHeight = getFontHeight(defaultFont);

                // correct font size only at beginning of line
                if (curX == minX)
                    maxHeight = lineHeight;
                break;
            }
            case ' ': {
                // one space width is added, further spaces are skipped
                if (curX > minX)
                    curX += spaceWidth;
                while (i < stringLen && text.charAt(i) == ' ')
                    i++;
                break;
            }
            default: {
                // Words separated by
                // spaces are gathered into one entry while the run still fits in what is left of
                // the line, and lastmatch keeps the last delimiter where it did.
                int wordStart = --i;
                int lastmatch = -1;
                int spaceLeft = lineEnd - curX;
                boolean breakAfter = false;
                while (i <= stringLen) {
                    int next = i == stringLen ? -1 : text.charAt(i);
                    if ((next == ' ') || (next == '\n') || (next == '\t') || (
                            (next >= 19) && (next <= 28)) || (next == -1)) {
                        int len = measureText(defaultFont, text.substring(wordStart, i));
                        if (len > spaceLeft) // too long word
                        {
                            if (lastmatch >= 0) {
                                i = lastmatch;
                                if ((next == ' ') && ((len - lastlen) < width))
                                    breakAfter = true;
                                break;
                            }
                            // word need to be split
                            if ((spaceLeft < width) && (len < width)) {
                                i = wordStart;
                                forceBreak = true;
                                break;
                            }
                            // A word wider than the whole line is cut before the first character
                            // that would reach the space left.
                            i = wordStart + 1;
                            len = measureText(defaultFont, text.substring(wordStart, i));
                            int oldlen = len;
                            while (len < spaceLeft) {
                                i++;
                                oldlen = len;
                                len = measureText(defaultFont, text.substring(wordStart, i));
                            }
                            lastlen = oldlen;
                            i--;
                            // On an empty line at least one character is always emitted, so a
                            // glyph wider than the box cannot make the layout loop forever.
                            if (wordStart == i) {
                                // Too little even for one character
                                if (len < width) {
                                    forceBreak = true;
                                    break;
                                }
                                i++;
                                lastlen = measureText(defaultFont, text.substring(wordStart, i));
                            }
                            break;
                        }
                        lastmatch = i;
                        lastlen = len;
                        if (next != ' ') {
                            // trim trailing spaces
                            while (text.charAt(i - 1) == ' ')
                                i--;
                            lastlen = i > wordStart ? measureText(defaultFont, text.substring(wordStart, i)) : 0;
                            break;
                        }
                    }
                    i++;
                }

                if (!forceBreak) {
                    int wordX = curX;
                    curX += lastlen;
                    lineRight = curX;
                    // Entry layout: start index, character count, x, y, width, line height, all as
                    // shorts. 1800 shorts allow at most 300 entries without markers; more throws
                    // ArrayIndexOutOfBoundsException.
                    layoutData[dataLen++] = (short) wordStart;
                    layoutData[dataLen++] = (short) (i - wordStart);
                    layoutData[dataLen++] = (short) wordX;
                    layoutData[dataLen++] = (short) curY;
                    layoutData[dataLen++] = (short) lastlen;
                    layoutData[dataLen++] = (short) lineHeight;
                    if (breakAfter)
                        forceBreak = true;
                    if (maxHeight < lineHeight)
                        maxHeight = lineHeight;
                }
                break;
            }
            }
            // The last character always ends the line, so its entries are aligned and its top
            // recorded.
            if (i == stringLen)
                forceBreak = true;
            if (alignChanged || forceBreak) {
                if (maxLineWidth < curX)
                    maxLineWidth = curX;

                // move the entries of the line for right or centred alignment
                if (style != 0) {
                    int alignShift = lineEnd - lineRight;
                    if (style == 2)
                        alignShift = (alignShift + 1) / 2;
                    while (firstItem < dataLen) {
                        if (layoutData[firstItem] >= 0) {
                            layoutData[firstItem + 2] += alignShift;
                            firstItem += 6;
                        } else
                            firstItem++;
                    }
                    if (style == 1) {
                        maxLineWidth = lineEnd;
                        curX = minX;
                        lineEnd = minX + alignShift;
                    } else if (lineStyle == 1) {
                        curX = lineRight;
                    } else {
                        curX = minX;
                        lineEnd -= lineRight;
                    }
                } else
                    firstItem = dataLen;

                minX = curX; // use to check if LineStart encountered
                alignChanged = false;
                style = lineStyle;
            }

            if (forceBreak) {
                // centre the entries of the line vertically
                while (lastFirstItem < dataLen) {
                    if (layoutData[lastFirstItem] >= 0) {
                        // Entries move down by half their difference to the tallest item, e.g. a
                        // 14 pixel entry on a 20 pixel line moves down 3.
                        layoutData[lastFirstItem + 3] += (maxHeight - layoutData[lastFirstItem + 5]) / 2;

                        lastFirstItem += 6;
                    } else
                        lastFirstItem++;
                }
                curY += maxHeight;
                maxHeight = lineHeight;
                curX = 0;
                lineEnd = width;
                minX = 0;
                lineRight = 0;
                // One line top is stored per break; lineTops holds 300 values, so at most
                // 299 breaks.
                lineTops[lineCount] = (short) curY;
                lineCount++;
            }
        }
        totalHeight = curY;
        layoutLength = dataLen;
        rowCount = lineCount;
        // Walk back to the first line from which the rest of the text fits in height. With tops 0,
        // 10, 20, 30, 40 and height 25, topLineCount becomes 3 and scrolling stops at top 20. Empty
        // text leaves one line and topLineCount 1.
        while (lineCount > 1) {
            lineCount--;
            if (lineTops[rowCount - 1] - lineTops[lineCount - 1] > height) {
                lineCount++;
                break;
            }
        }
        topLineCount = lineCount;
        isLayoutReady = true;
        isLayouting = false;
    }

    private static void drawText(int font, int x, int y, int scrollY) {
        if (!isLayoutReady)
            return;

        int color = graphics.getColor();
        int baseFont = font;
        int index = 0;
        int oldClipX1 = clipX;
        int oldClipY1 = clipY;
        int oldClipW = clipW;
        int oldClipH = clipH;
        int clipRight = oldClipX1 + oldClipW;
        int clipBottom = oldClipY1 + oldClipH;

        int top = y - 1;
        int bottom = top + textBoxHeight - (textTop - boxY << 1) + 2;
        int left = oldClipX1 < 0 ? 0 : oldClipX1;
        int clipTop = top > oldClipY1 ? top : oldClipY1;
        // The clip is the old clip cut down to the 240 pixel width and the text box; it is
        // restored at the end.
        setClip(
                left,
                clipTop,
                (240 < clipRight ? 240 : clipRight) - left,
                (bottom < clipBottom ? bottom : clipBottom) - clipTop);
        int offset = scrollY;
        int limit = cutoffLine >= 0 ? lineTops[cutoffLine] : viewHeight + 1;
        int maxOffset;
        // The offset never goes past the last full page.
        if ((maxOffset = totalHeight - viewHeight) > 0 && scrollY > maxOffset)
            offset = maxOffset;
        // Markers are decoded even for entries above the view, so font and colour are right at the
        // first visible entry.
        while (index < layoutLength) {
            if (layoutData[index] < 0) {
                int marker = -layoutData[index] - 1;
                if (marker < 16383)
                    font = marker == 0 ? baseFont : 3;
                else {
                    marker -= 16383;
                    graphics.setColor(marker == 0 ? color : marker == 2 ? 15658496 : 15658734);
                }
                index++;
                continue;
            }
            int lineY = layoutData[index + 3] - offset;
            // Entries are stored in y order, so once one reaches the limit, or lies below
            // viewHeight, none after it can be shown.
            if (lineY >= limit)
                break;
            if (lineY > -layoutData[index + 5] && lineY <= viewHeight) {
                int start = layoutData[index];
                drawText(font, laidOutText.substring(start, start + layoutData[index + 1]), x + layoutData[index + 2], lineY + y, Graphics.TOP | Graphics.LEFT);
            } else if (lineY >= 0)
                break;
            index += 6;
        }

        setClip(oldClipX1, oldClipY1, oldClipW, oldClipH);
        graphics.setColor(color);
    }

    private static void setupTextBox(
            int size,
            String text,
            int x,
            int y,
            int width,
            int height,
            int padX,
            int padY,
            int alignFlags,
            boolean color_highlight) {
        int innerH = height - (padY << 1);
        int innerW = width - (padX << 1);
        int font = 3;

        layoutText(-1, font, text, innerW - 2, innerH, true, true);

        visibleLines = innerH / getFontHeight(font);
        if (visibleLines < 1)
            visibleLines = 1;

        textPageCount = 1;
        // topLine serves here as the first line of the current page while pages are counted;
        // it is reset to 0 at the end.
        for (int i = 1; i < rowCount; i++) {
            if (lineTops[i] - lineTops[topLine] >= viewHeight) {
                topLine = i - 1;
                textPageCount++;
            }
        }

        maxTopLine = topLineCount - 1;
        boxX = x + padX;
        boxY = y + padY;
        textBoxWidth = width - (padX << 1);
        textBoxHeight = height - (padY << 1);

        textLeft = boxX;
        textTop = boxY;

        int textHeight = totalHeight;
        if (textHeight < textBoxHeight)
            textTop += textBoxHeight - textHeight >> 1;

        // Bits 4 and 8 together centre vertically, 4 alone aligns to the bottom, 8 alone shrinks
        // the box to the text at the top. Bits 1 and 2 trim the box horizontally around
        // maxLineWidth the same way.
        if (alignFlags != 0) {
            if (textPageCount == 1) // vertical alignment only when the text fits on one page
            {
                int anchorOffset = (height - (padY << 1)) - textHeight;
                if (((alignFlags & 4) != 0) && ((alignFlags & 8) != 0))
                {
                    boxY += anchorOffset >> 1;
                    textBoxHeight -= anchorOffset;
                } else if ((alignFlags & 4) != 0) {
                    boxY = boxY + textBoxHeight - textHeight;
                    textTop = boxY;
                    textBoxHeight = textHeight;
                } else if ((alignFlags & 8) != 0) {
                    textTop = boxY;
                    textBoxHeight = textHeight;
                }
            }

            int anchorOffset = (width - (padX << 1)) - maxLineWidth;
            if (((alignFlags & 1) != 0) && ((alignFlags & 2) != 0))
            {
                boxX += anchorOffset >> 1;
                textBoxWidth -= anchorOffset;
            } else if ((alignFlags & 1) != 0) {
                boxX += anchorOffset >> 1;
                textBoxWidth -= anchorOffset >> 1;
            } else if ((alignFlags & 2) != 0)
                textBoxWidth -= anchorOffset >> 1;
        }

        // Padding is added back so the box covers the frame, not just the text.
        boxX -= padX;
        boxY -= padY;
        textBoxWidth += padX << 1;
        textBoxHeight += padY << 1;

        textFont = 3;

        topLine = 0;
    }

    private static boolean navigatePage(int dirCode) {
        // Going back while the position sits between line tops and no scroll is running first
        // snaps to the top of the current page. A dirCode other than 2 or 4 scrolls back to the
        // current page.
        if (dirCode == 4 && (scrollPos & 0x3ff) != 0 && !isScrolling()) {
            startScroll(250, -(scrollPos - (lineTops[topLine] << 10)));
            return true;
        }
        if (dirCode == 2) {
            topLine++;
            if (topLine > maxTopLine) {
                topLine = maxTopLine;
                return false;
            }
        }
        if (dirCode == 4) {
            topLine--;
            if (topLine < 0) {
                topLine = 0;
                return false;
            }
        }
        startScroll(250, (lineTops[topLine] << 10) - scrollPos);
        return true;
    }

    // char printing
    private static int charToGlyph(int font, char ch) {
        int result = 0;
        // Glyph lists start at font 3; a font's count is the gap between its start and the next
        // font's start. A character not in the list maps to glyph 0.
        int glyphTotal = dataTable[42 + (font + 1 - 3)] - dataTable[42 + (font - 3)];
        for (int i = 0; i < glyphTotal; i++) {
            if (dataTable[45 + (dataTable[42 + (font - 3)] + i)] == ch) {
                result = i;
                break;
            }
        }
        return result;
    }

    private static void drawString(int fontIndex, String text, int xPos, int yPos) {
        for (int i = 0; i < text.length(); i++) {
            int charIndex = charToGlyph(fontIndex, text.charAt(i));

            int imgIndex = dataTable[1075 + (dataTable[1072 + (fontIndex - 3)] + charIndex)];
            // Image numbers are stored plus one; 0 means no image, yet the pen still advances.
            if (imgIndex > 0) {
                drawSpriteAt(
                        imgIndex - 1,
                        xPos + staticData[290 + (dataTable[36 + (fontIndex - 3)] + charIndex)],
                        yPos + staticData[580 + (dataTable[39 + (fontIndex - 3)] + charIndex)],
                        20,
                        0);
            }

            xPos += staticData[dataTable[33 + (fontIndex - 3)] + charIndex];
        }
    }

    private static void saveRecord() {
        try {
            recordBytesOut = new ByteArrayOutputStream();
            recordWriter = new DataOutputStream(recordBytesOut);
            // The record is two big-endian ints, eight bytes; any failure is ignored and nothing
            // is written.
            recordWriter.writeInt(currentLevel);
            recordWriter.writeInt(bestLevel);
            byte[] bytes = recordBytesOut.toByteArray();
            recordBytesOut = null;
            recordWriter = null;
            saveRecord("alice", bytes);
        } catch (Exception e) {}
    }

    private static void loadRecord() {
        currentLevel = 0;
        bestLevel = 0;
        byte[] bytes = loadRecord("alice");
        if (bytes != null) {
            try {
                recordBytesIn = new ByteArrayInputStream(bytes);
                inputStream = new DataInputStream(recordBytesIn);
                // A short record keeps the values read so far and 0 for the rest.
                currentLevel = inputStream.readInt();
                bestLevel = inputStream.readInt();
                recordBytesIn = null;
                inputStream = null;
            } catch (Exception e) {}
        }
        // Level 48 and above falls back to 0.
        if (currentLevel >= 48)
            currentLevel = 0;
    }

    private static boolean isNearPlayer(int x, int y, int radius, boolean checkForce) {
        int verticalReach;
        int cx = player.x;
        int cy = 0;
        if (checkForce || player.effects[FLAG_GHOST] <= 0) {
            if (player.hitTimer <= 0) {
                if (player.effects[FLAG_ROCKET] == 0) {
                    cy = player.y - 112640;
                    radius -= 18;
                } else {
                    cy = player.y - 56320;
                    radius -= 46;
                }
                // Coordinates carry 11 fraction bits. This is a box test with a vertical reach 1.5
                // times the horizontal: radius 30 with effects[FLAG_ROCKET] at 0 gives 12 << 11 across and 18
                // << 11 up or down. It returns false while hitTimer is positive, or while effects[FLAG_GHOST]
                // is positive unless checkForce is set.
                radius <<= 11;
                if (x < cx) {
                    if (cx - x > radius)
                        return false;
                } else if (x - cx > radius)
                    return false;
                verticalReach = radius + (radius >> 1);
                if (y < cy) {
                    if (cy - y > verticalReach)
                        return false;
                } else if (y - cy > verticalReach)
                    return false;
                return true;
            }
        }
        return false;
    }

    private static boolean isInRange(int x, int y, int sx, int sy) {
        int cx = player.x;
        int boxCy = 0;
        if (player.effects[FLAG_ROCKET] == 0) {
            boxCy = player.y - 112640;
            sx -= 8;
            sy -= 12;
        } else {
            boxCy = player.y - 56320;
            sx -= 16;
            sy -= 32;
        }
        int reachX = sx << 11;
        int reachY = sy << 11;
        if (x < cx) {
            if (cx - x > reachX)
                return false;
        } else if (x - cx > reachX)
            return false;
        if (y < boxCy) {
            if (boxCy - y > reachY)
                return false;
        } else if (y - boxCy > reachY)
            return false;
        return true;
    }

    private static boolean isWithinRadius(int x1, int y1, int x2, int y2, int r) {
        // Shifting to whole units before squaring keeps the sum within int range; a distance equal
        // to r counts as outside.
        int dx = x1 - x2 >> 11;
        int dy = y1 - y2 >> 11;
        if (dx * dx + dy * dy < r * r)
            return true;
        return false;
    }

    private static int nextRandom() {
        // A hash of an increasing counter, so the same randomSeed gives the same sequence. The
        // mask keeps the result non-negative; the masked variant returns 0 to 2047.
        int tmp = randomSeed++;
        return (tmp << 13 ^ tmp) * ((tmp << 13 ^ tmp) * (tmp << 13 ^ tmp) * 15731
                + 789221) + 1376312589 & 0x7fffffff;
    }

    private static int nextRandomMasked() {
        int tmp = randomSeed++;
        return (tmp << 13 ^ tmp) * ((tmp << 13 ^ tmp) * (tmp << 13 ^ tmp) * 15731
                + 789221) + 1376312589 & 0x7ff;
    }

    private static void clearEffects() {
        // All 130 slots must already hold a Particle.
        for (int i = 0; i < 130; i++)
            particles[i].life = 0;
    }

    private static void spawnEffects(int kind, int count, int x, int y) {
        int i = 0;
        int shift;
        int angle;
        for (int j = 0; j < count; j++) {
            // Free slots have life 0. i is not reset between spawns, and a filled slot is skipped
            // on the next pass because its life is 300. When all 130 slots are busy the rest are
            // dropped.
            while (i < 130 && particles[i].life > 0)
                i++;
            if (i == 130)
                return;
            particles[i].kind = kind;
            // Jitter is (a - b) << 1 with a and b in 0..2047, so -4094 to 4094.
            particles[i].x = x + (nextRandomMasked() - nextRandomMasked() << 1);
            particles[i].y = y + (nextRandomMasked() - nextRandomMasked() << 1);
            particles[i].life = 300;
            angle = nextRandom() & 0x1ff;
            // A single effect moves slowest; groups get random speeds from shifts 1 to 4.
            shift = count == 1 ? 7 : 1 + (nextRandom() & 3);

            if (kind != 7) {
                // The table has 512 steps per turn; adding 128 is a quarter turn, so velX takes
                // the cosine.
                particles[i].velX = sineTable[angle + 128 & 0x1ff] << 3 >> shift;
                particles[i].velY = sineTable[angle] << 3 >> shift;
            } else {
                particles[i].velX = 0;
                // Kind 7 only falls, with velY 250 to 549, since nextRandom is never negative.
                particles[i].velY = 250 + nextRandom() % 300;
            }
        }
    }

    private static void spawnEffect(int type, int x, int y, int vx, int vy) {
        int i = 0;
        while (i < 130 && particles[i].life > 0)
            i++;
        if (i == 130)
            return;

        particles[i].kind = type;
        particles[i].x = x + (nextRandomMasked() - nextRandomMasked() << 1);
        particles[i].y = y + (nextRandomMasked() - nextRandomMasked() << 1);
        particles[i].life = 300;
        particles[i].velX = vx;
        particles[i].velY = vy;
    }

    private static void drawEffects() {
        int dx, dy;
        int lifeFrame;
        for (int i = 0; i < 130; i++) {
            if (particles[i].life > 0) {
                // Each effect shows three frames by remaining life: above 200, above 100, and the
                // rest.
                if (particles[i].life > 200)
                    lifeFrame = 0;
                else if (particles[i].life > 100)
                    lifeFrame = 1;
                else
                    lifeFrame = 2;

                // With effects[FLAG_MIRROR] positive, x is mirrored about 1048576, which is 512 << 11.
                if (player.effects[FLAG_MIRROR] > 0)
                    dx = (1048576 - particles[i].x) * 221 / 512 >> 11;
                else
                    dx = particles[i].x * 221 / 512 >> 11;
                dx += 9;
                dy = particles[i].y * 320 / 768 >> 11;

                int img = 319 + particles[i].kind * 3 + lifeFrame;
                // Kind 3 always uses image 328; unlisted kinds hold a slot but draw nothing.
                switch (particles[i].kind) {
                case 3:
                    drawSpriteAt(328, dx, dy, 3, 0);
                    break;
                case 7:
                case 6:
                case 5:
                case 4:
                case 2:
                case 1:
                case 0:
                    drawSpriteAt(img, dx, dy, 3, 0);
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Applies one hit to the ship. Freeze turns it into +200 points, and an invulnerability shield
     * is used up. Otherwise the hit costs points and one or two lives, starts the hit blink and
     * explodes the ship at zero lives.
     */
    private static void hitShip() {
        // Ignored once out of lives or while the explosion timer runs. endCountdown is set to -2000
        // by explodeShip, so repeated hits cannot stack.
        if (player.health <= 0 || endCountdown != 0) {
            return;
        }

        if (player.effects[FLAG_ARMOUR] > 0) {
            playSound(6, 50, 1);
            addScore(player.x, player.y, 200);
        } else if (player.effects[FLAG_SHIELD] > 0) {
            player.effects[FLAG_SHIELD] = 0;
            player.hitTimer = 150;
        } else {
            if ((nextRandom() & 0xff) < 127) {
                playSound(22, 50, 1);
            } else {
                playSound(50, 50, 1);
            }

            if (player.effects[FLAG_ROCKET] > 0) {
                player.effects[FLAG_ROCKET] = 0;
            }

            addScore(player.x, player.y, -100);
            // For non-negative draws the chance of losing two lives rises with the difficulty. It is 1
            // in 5 at difficulty 2 to 3, 11 in 40 at 4 to 5, and 35 in 68 at difficulty 0 and
            // 6 and up.
            switch (difficulty) {
                case 1:
                    player.health--;
                    break;
                case 2:
                case 3:
                    if (nextRandom() % 5 == 1) {
                        player.health -= 2;
                    } else {
                        player.health--;
                    }
                    break;
                case 4:
                case 5:
                    if (nextRandom() % 40 <= 10) {
                        player.health -= 2;
                    } else {
                        player.health--;
                    }
                    break;
                default:
                    if (nextRandom() % 68 <= 34) {
                        player.health -= 2;
                    } else {
                        player.health--;
                    }
                    break;
            }

            player.hitTimer = 950;
            if (player.health <= 0) {
                explodeShip();
            }

        }
    }

    /**
     * Runs once per death. The nonzero endCountdown blocks both this and hitShip until it is
     * cleared.
     */
    private static void explodeShip() {
        if (endCountdown != 0) {
            return;
        }

        vibrate(300);
        // Lives are forced to 0 because a double loss of life can push them below zero.
        player.health = 0;
        endCountdown = -2000;
        spawnEffects(1, 1, player.x, player.y);
        spawnEffects(0, 1, player.x, player.y);
        spawnEffects(5, 1, player.x, player.y);
        spawnEffects(6, 1, player.x, player.y);
    }

    /**
     * Moves the ship to a random spot away from its old position. Spawn point and velocity are
     * reset, and the effect bursts play at both ends.
     */
    private static void teleportShip() {
        int attempts = 0;
        int startX = player.x;
        int startY = player.y;

        spawnEffects(4, 4 + nextRandom() % 3, player.x, player.y);
        spawnEffects(5, 4 + nextRandom() % 3, player.x, player.y);

        do {
            player.x = 512 * nextRandomMasked();
            player.y = 668 * nextRandomMasked();
        } while (isNearPlayer(startX, startY, 150, true) && attempts++ < 35);

        player.spawnX = player.x;
        player.spawnY = player.y;
        player.velocityX = 0;
        player.velocityY = 0;
        spawnEffects(4, 3 + nextRandom() % 2, player.x, player.y);
        spawnEffects(5, 3 + nextRandom() % 2, player.x, player.y);
    }

    private static void drawShip() {
        if (player.health <= 0) {
            return;
        }

        int shipX;
        int shipY;
        int flipFlag;

        // World positions carry 11 fractional bits; the field is mirrored horizontally while the mirror effect runs
        if (player.effects[FLAG_MIRROR] > 0) {
            // The x coordinate is reflected across the 512-unit width (1048576 = 512 << 11). Both
            // branches map 0..512 units onto pixels 9..230. For example, x = 1048576 gives 452608
            // >> 11 = 221, plus 9 = 230. The flip flag is swapped as well, so the sprite still
            // faces its direction of travel on screen.
            shipX = ((1048576 - player.x) * 221 / 512 >> 11) + 9;
            flipFlag = player.facingLeft ? 0 : 4;
        } else {
            shipX = (player.x * 221 / 512 >> 11) + 9;
            flipFlag = player.facingLeft ? 4 : 0;
        }

        shipY = (player.y * 320 / 768 >> 11) + 15;

        // The ghost effect makes the ship blink. It is hidden for the first half of every
        // 200-unit span of the remaining effect value.
        if (player.effects[FLAG_GHOST] > 0 && player.effects[FLAG_GHOST] % 200 < 100) {
            return;
        }

        if (player.effects[FLAG_ROCKET] > 0) {
            shipY -= 5;

            if (player.effects[FLAG_SHIELD] > 0) {
                graphics.setColor(0x10EBFF);
                graphics.fillArc(
                        shipX - 11 - 5,
                        shipY - 22 - 11,
                        33,
                        33,
                        0,
                        360
                );
            }

            if (((worldType != WORLD_SKY_LANE && worldType != WORLD_VOID || player.effects[FLAG_BOOTS] != 0)
                    && player.effects[FLAG_WINGS] == 0
                    || player.effects[FLAG_BOOTS] != 0)
                    && player.effects[FLAG_WINGS] <= 0) {
                if (player.y >= 1368064 && player.velocityY >= 0) {
                    if (player.velocityX >= -300 && player.velocityX <= 300) {
                        drawSpriteAt(350, shipX, shipY, 33, flipFlag);
                    } else {
                        shipY -= 5;
                        if ((player.animFrame & 1) == 1) {
                            drawSpriteAt(353, shipX, shipY, 33, flipFlag);
                        } else {
                            drawSpriteAt(354, shipX, shipY, 33, flipFlag);
                        }
                    }
                } else if (player.velocityY > 0) {
                    drawSpriteAt(352, shipX, shipY, 33, flipFlag);
                } else {
                    drawSpriteAt(351, shipX, shipY, 33, flipFlag);
                }
            } else {
                drawSpriteAt(349, shipX, shipY, 33, flipFlag);
            }
        } else {
            int frame;

            if (player.hitTimer > 0) {
                // animState is chosen here during drawing and read by updateShipPhysics on the
                // next tick. Priority runs hit, then The Void, then Sky Lane/Wings, then
                // grounded, then airborne. State 5 is kept while airborne.
                player.animState = 6;
            } else if (worldType == WORLD_VOID && player.effects[FLAG_BOOTS] == 0) {
                player.animState = 2;
            } else if (worldType == WORLD_SKY_LANE && player.effects[FLAG_BOOTS] == 0
                    || player.effects[FLAG_WINGS] > 0) {
                player.animState = 1;
            } else if (player.y >= 1368064 && player.velocityY >= 0) {
                if (player.velocityX >= -300 && player.velocityX <= 300) {
                    player.animState = 0;
                } else {
                    player.animState = 4;
                }
            } else if (player.animState != 5) {
                player.animState = 3;
            }

            if (player.effects[FLAG_SHIELD] > 0) {
                graphics.setColor(0x10EBFF);
                graphics.fillArc(
                        shipX - 17 - 8 - 4,
                        shipY - 62,
                        62,
                        62,
                        0,
                        360
                );
            }

            switch (player.animState) {
                case 0:
                    drawSpriteAt(368 + player.animFrame, shipX, shipY, 33, flipFlag);
                    return;
                case 1:
                    if (player.velocityX >= -150 && player.velocityX <= 150) {
                        if (player.velocityY < -150) {
                            drawSpriteAt(394, shipX, shipY, 33, flipFlag);
                        } else if (player.velocityY > 150) {
                            drawSpriteAt(382, shipX, shipY, 33, flipFlag);
                        } else {
                            drawSpriteAt(356 + player.animFrame, shipX, shipY, 33, flipFlag);
                        }
                    } else if (player.velocityY > 150) {
                        drawSpriteAt(381, shipX, shipY, 33, flipFlag);
                    } else {
                        drawSpriteAt(406, shipX, shipY, 33, flipFlag);
                    }
                    return;
                case 2:
                    if (player.velocityX >= -150 && player.velocityX <= 150) {
                        if (player.velocityY < -150) {
                            drawSpriteAt(378, shipX, shipY, 33, flipFlag);
                        } else if (player.velocityY > 150) {
                            drawSpriteAt(382, shipX, shipY, 33, flipFlag);
                        } else {
                            drawSpriteAt(362 + player.animFrame, shipX, shipY, 33, flipFlag);
                        }
                    } else if (player.velocityY > 150) {
                        drawSpriteAt(381, shipX, shipY, 33, flipFlag);
                    } else {
                        drawSpriteAt(406, shipX, shipY, 33, flipFlag);
                    }
                    return;
                case 3:
                    // Vertical speed picks an airborne pose. For example, -400 falls in the
                    // -700..-350 bucket, giving frame 1, which is sprite 377.
                    if (player.velocityY < -700) {
                        frame = 0;
                    } else if (player.velocityY < -350) {
                        frame = 1;
                    } else if (player.velocityY < -175) {
                        frame = 2;
                    } else if (player.velocityY < 0) {
                        frame = 3;
                    } else if (player.velocityY > 700) {
                        frame = 6;
                    } else if (player.velocityY > 350) {
                        frame = 5;
                    } else {
                        frame = 4;
                    }

                    drawSpriteAt(frame + 376, shipX, shipY, 33, flipFlag);
                    return;
                case 4:
                    // This state is drawn 8 pixels higher than the usual +15 offset.
                    shipY = (player.y * 320 / 768 >> 11) + 7;
                    drawSpriteAt(398 + player.animFrame, shipX, shipY, 33, flipFlag);
                    return;
                case 5:
                    drawSpriteAt(406, shipX, shipY, 33, flipFlag);
                    return;
                case 6:
                    // After a hit the ship is drawn only in the upper half of each 100-unit span.
                    // The sprite changes as hitTimer passes 600 and 300.
                    if (player.hitTimer % 100 >= 50) {
                        if (player.hitTimer > 600) {
                            drawSpriteAt(397, shipX, shipY, 33, flipFlag);
                        } else if (player.hitTimer > 300) {
                            drawSpriteAt(388, shipX, shipY, 33, flipFlag);
                        } else {
                            drawSpriteAt(387, shipX, shipY, 33, flipFlag);
                        }
                    }
                    return;
                default:
                    break;
            }
        }
    }

    private static void updateShipPhysics() {
        if (player.health <= 0) {
            return;
        }

        int maxVelocity = 500;

        // Being in Sky Lane or The Void without Boots, or having Wings,
        // puts the ship in flight mode. Sky Lane raises it and The Void lowers it by 64 per time
        // unit. Without Wrap it stays between 160 and 628 units.
        if ((worldType == WORLD_SKY_LANE || worldType == WORLD_VOID) && player.effects[FLAG_BOOTS] == 0
                || player.effects[FLAG_WINGS] != 0) {
            if (worldType == WORLD_SKY_LANE
                    && (player.effects[FLAG_WRAP] > 0 || player.y > 327680)) {
                player.y -= 64 * stepTime;
            } else if (worldType == WORLD_VOID
                    && (player.effects[FLAG_WRAP] > 0 || player.y < 1286144)) {
                player.y += 64 * stepTime;
            }
        }

        if ((player.y >= 1368064 && player.velocityY >= 0)
                || ((worldType == WORLD_SKY_LANE || worldType == WORLD_VOID) && player.effects[FLAG_BOOTS] == 0)
                || player.effects[FLAG_WINGS] != 0) {
            if (player.velocityX > maxVelocity) {
                player.velocityX = maxVelocity;
            } else if (player.velocityX < -maxVelocity) {
                player.velocityX = -maxVelocity;
            }
        }

        if (((worldType == WORLD_SKY_LANE || worldType == WORLD_VOID) && player.effects[FLAG_BOOTS] == 0)
                || player.effects[FLAG_WINGS] != 0) {
            if (player.velocityY > maxVelocity) {
                player.velocityY = maxVelocity;
            } else if (player.velocityY < -maxVelocity) {
                player.velocityY = -maxVelocity;
            }
        }

        player.x += player.velocityX * stepTime;
        player.y += player.velocityY * stepTime;

        int lastAnimFrame;
        // Cycle lengths must match the sprite ranges in drawShip. States 0 and 4 use 8 frames
        // (368..375, 398..405), states 1 and 2 use 6 (356..361, 362..367), and the rest stay
        // within 0..2.
        switch (player.animState) {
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

        if (player.hitTimer > 0) {
            // When stepTime is zero or negative the timer still drops by one per tick, so it
            // cannot stall.
            if (stepTime <= 0) {
                player.hitTimer--;
            } else {
                player.hitTimer -= stepTime;
                if (player.hitTimer < 0) {
                    player.hitTimer = 0;
                }
            }
        }

        // drawShip may have switched animState to a shorter cycle since the last tick. This resets
        // a frame index left over from the longer one before it indexes past the new sprite range.
        if (player.animFrame > lastAnimFrame) {
            player.animFrame = 0;
            player.animDelay = 100;
        }

        if (player.animDelay > 0) {
            if (stepTime <= 0) {
                player.animDelay--;
            } else {
                player.animDelay -= stepTime;
                if (player.animDelay < 0) {
                    player.animDelay = 0;
                }
            }
        }

        if (player.animDelay <= 0) {
            player.animDelay = 100;
            player.animFrame++;
            if (player.animFrame > lastAnimFrame) {
                player.animFrame = 0;
            }

            // A step sound plays on frames 3 and 7 while the ship is near the floor and moving
            // sideways.
            if ((player.animFrame & 3) == 3 && player.y >= 1286144 && player.velocityX != 0) {
                if ((nextRandom() & 0xff) < 127) {
                    playSound(48, 50, 1);
                } else {
                    playSound(21, 50, 1);
                }
            }
        }

        // With the wrap effect the sides wrap between 40 and 472 units instead of bouncing. The
        // top also wraps to the floor (668 units), but only when flying. Under gravity it just
        // clamps at 40 units.
        if (player.effects[FLAG_WRAP] > 0) {
            if (player.x < 81920 && player.velocityX <= 0) {
                player.x = 966656;
            }

            if (player.y < 81920 && player.velocityY <= 0) {
                if ((worldType != WORLD_SKY_LANE && worldType != WORLD_VOID || player.effects[FLAG_BOOTS] != 0)
                        && player.effects[FLAG_WINGS] == 0) {
                    player.y = 81920;
                } else {
                    player.y = 1368064;
                }
            }

            if (player.x > 966656 && player.velocityX >= 0) {
                player.x = 81920;
            }

            if (player.spawnX < 81920) {
                player.spawnX = 81920;
            }

            if (player.spawnX > 966656) {
                player.spawnX = 966656;
            }

            if ((worldType == WORLD_SKY_LANE || worldType == WORLD_VOID) && player.effects[FLAG_BOOTS] == 0
                    || player.effects[FLAG_WINGS] != 0) {
                if (player.spawnY > 1368064 && player.velocityY >= 0) {
                    player.spawnY = 81920;
                }

                if (player.y > 1368064 && player.velocityY >= 0) {
                    player.y = 81920;
                }
            }
        } else {
            if (player.spawnX < 81920) {
                player.spawnX = 81920;
            }

            if (player.spawnX > 966656) {
                player.spawnX = 966656;
            }

            if (player.x < 81920 && player.velocityX <= 0) {
                player.x = 81920;
                // Hitting a side wall reverses and halves horizontal speed. For example, -600
                // becomes -300 and then +300. On odd negatives the arithmetic shift rounds down,
                // so -601 becomes 301.
                player.velocityX >>= 1;
                player.velocityX = -player.velocityX;
            }

            // The ceiling at 120 units stops upward motion without bouncing.
            if (player.y < 245760 && player.velocityY <= 0) {
                player.y = 245760;
                player.velocityY = 0;
            }

            if (player.x > 966656 && player.velocityX >= 0) {
                player.x = 966656;
                player.velocityX >>= 1;
                player.velocityX = -player.velocityX;
            }

            // When flying, the floor at 668 units is enforced here. Under gravity it is handled in
            // the landing block further down.
            if (((worldType == WORLD_SKY_LANE || worldType == WORLD_VOID) && player.effects[FLAG_BOOTS] == 0
                    || player.effects[FLAG_WINGS] != 0)
                    && player.y > 1368064 && player.velocityY >= 0) {
                player.y = 1368064;
                player.velocityY = 0;
            }
        }

        if (player.velocityX > 1200) {
            player.velocityX = 1200;
        }

        if (player.velocityX < -1200) {
            player.velocityX = -1200;
        }

        // In gravity mode, horizontal friction only applies on the floor. Each tick removes at
        // least 1 even when stepTime is not positive.
        if ((worldType != WORLD_SKY_LANE && worldType != WORLD_VOID || player.effects[FLAG_BOOTS] != 0)
                && player.effects[FLAG_WINGS] == 0) {

            if (player.y >= 1368064) {
                if (player.velocityY >= 0) {
                    if (player.velocityX > 0) {
                        if ((40 * stepTime) > 0) {
                            player.velocityX -= 40 * stepTime;
                        } else {
                            player.velocityX--;
                        }

                        if (player.velocityX < 0) {
                            player.velocityX = 0;
                        }
                    }

                    if (player.velocityX < 0) {
                        if ((40 * stepTime) > 0) {
                            player.velocityX += 40 * stepTime;
                        } else {
                            player.velocityX++;
                        }

                        if (player.velocityX > 0) {
                            player.velocityX = 0;
                        }
                    }

                    if (player.velocityX > 1800) {
                        player.velocityX = 1800;
                    }

                    if (player.velocityX < -1800) {
                        player.velocityX = -1800;
                    }
                }
            }
        } else {
            if (player.velocityX > 0) {
                player.velocityX -= 40 * stepTime;
                if (player.velocityX < 0) {
                    player.velocityX = 0;
                }
            }

            if (player.velocityX < 0) {
                player.velocityX += 40 * stepTime;
                if (player.velocityX > 0) {
                    player.velocityX = 0;
                }
            }
        }

        if ((worldType == WORLD_SKY_LANE || worldType == WORLD_VOID) && player.effects[FLAG_BOOTS] == 0
                || player.effects[FLAG_WINGS] != 0) {

            if (player.velocityY > 1200) {
                player.velocityY = 1200;
            }

            if (player.velocityY < -1200) {
                player.velocityY = -1200;
            }
        }

        if ((worldType != WORLD_SKY_LANE && worldType != WORLD_VOID || player.effects[FLAG_BOOTS] != 0)
                && player.effects[FLAG_WINGS] == 0) {

            if (player.y >= 1368064 && player.velocityY >= 0) {
                // The landing sound only plays after a bounce and at a downward speed of 350 or
                // more.
                if (player.jumpCount > 0 && player.velocityY >= 350) {
                    playSound(18, 50, 1);
                }

                player.velocityY = 0;
                player.y = 1368064;
                player.jumpTimer = 0;
                player.jumpCount = 0;
            } else {
                player.velocityY += 3 * stepTime;
            }

            if (player.jumpTimer > 0) {
                if (stepTime <= 0) {
                    player.jumpTimer--;
                    return;
                }

                player.jumpTimer -= stepTime;
                if (player.jumpTimer < 0) {
                    player.jumpTimer = 0;
                }
            }

            // Gravity mode returns here so the flight-mode vertical friction below never acts
            // against gravity.
            return;
        }

        if (player.velocityY > 0) {
            player.velocityY -= 40 * stepTime;
            if (player.velocityY < 0) {
                player.velocityY = 0;
            }
        }

        if (player.velocityY < 0) {
            player.velocityY += 40 * stepTime;
            if (player.velocityY > 0) {
                player.velocityY = 0;
            }
        }
    }

    /**
     * Applies the multiplier to value, then adds a floating popup at world position x, y.
     */
    private static void addScore(int x, int y, int value) {
        // The multiplier also doubles penalties, so a hit costs 200 instead of 100. The popup
        // shows the doubled value.
        if (player.effects[FLAG_MULTIPLIER] > 0) {
            value <<= 1;
        }

        player.score += value;
        // The score never goes below zero.
        if (player.score < 0) {
            player.score = 0;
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
        scorePopups[freeSlot].riseTime = 600;
    }

    private static void drawScorePopups() {
        for (int i = 0; i < 15; i++) {
            if (scorePopups[i].timer > 0) {
                int drawX;
                if (player.effects[FLAG_MIRROR] > 0) {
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
                int textAnchor = 17;
                if (drawX < 3) {
                    drawX = 3;
                    textAnchor = 20;
                }
                if (drawX > 237) {
                    drawX = 237;
                    textAnchor = 24;
                }

                drawText(4, valueStr, drawX, drawY, textAnchor);
            }
        }
    }

    private static void spawnEnemy(int slotIndex) {
        enemies[slotIndex].active = true;
        int idx = slotIndex;

        if (worldType == WORLD_VOID) {
            // For non-negative draws this yields a kind from 0 to 7.
            enemies[idx].kind = ((nextRandom() % 32) >> 2);
        } else {
            enemies[idx].kind = worldType;
        }

        enemies[idx].timer = 5;
        enemies[idx].velY = 0;
        enemies[idx].velX = 0;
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
                    enemies[idx].velX = (150 + (nextRandom() % 200));
                } else {
                    enemies[idx].x = 1048576;
                    enemies[idx].velX = -(150 + (nextRandom() % 200));
                }
                enemies[idx].timer = 1500 + (nextRandom() % 1000);
                break;
            case ENEMY_TYPE_SHIPH:
                enemies[idx].phase = (nextRandom() % (3));
                enemies[idx].y = (nextRandom() % 628) << 11;
                enemies[idx].velX = (250 + (nextRandom() % 100));
                // velocityY is set from the unsigned speed before the left/right sign flip. For
                // phase 2 and speed 300 it is 300; for phase 1 it is 150; for phase 0 the ship
                // flies level.
                enemies[idx].velY = (enemies[idx].velX * enemies[idx].phase) >> 1;
                if (nextRandom() % 68 < 34) {
                    enemies[idx].x = 0;
                } else {
                    enemies[idx].x = 1048576;
                    enemies[idx].velX = -enemies[idx].velX;
                }
                playSound(11, 50, 1);
                enemies[idx].health = 300;
                break;
            case ENEMY_TYPE_LASER:
                enemies[idx].x = (nextRandom() % 512) << 11;
                enemies[idx].velY = 725;
                enemies[idx].y = 0;
                enemies[idx].health = 700;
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
                    enemies[idx].velX = 150 + (nextRandom() % 200);
                } else {
                    enemies[idx].x = 1048576;
                    enemies[idx].velX = -(150 + (nextRandom() % 200));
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
                        enemies[idx].velX = (100 + (nextRandom() % 100));
                        enemies[idx].y = (nextRandom() % 668) << 11;
                        break;
                    case 1:
                        enemies[idx].x = 1048576;
                        enemies[idx].velX = -(100 + (nextRandom() % 100));
                        enemies[idx].y = (nextRandom() % 668) << 11;
                        break;
                    case 2:
                        enemies[idx].x = (nextRandom() % 512) << 11;
                        enemies[idx].velY = (150 + (nextRandom() % 150));
                        enemies[idx].y = 0;
                        break;
                }
                enemies[idx].health = 450;
                enemies[idx].timer = 2000 + (nextRandom() % 1500);
                break;
            case ENEMY_TYPE_SUB:
                switch (nextRandom() % 3) {
                    case 0:
                        // Subs enter 50 units inside the side or top edge rather than at the edge
                        // itself.
                        enemies[idx].x = 102400;
                        enemies[idx].velX = (150 + (nextRandom() % 200));
                        enemies[idx].y = (nextRandom() % 668) << 11;
                        break;
                    case 1:
                        enemies[idx].x = 946176;
                        enemies[idx].velX = -(150 + (nextRandom() % 200));
                        enemies[idx].y = (nextRandom() % 668) << 11;
                        break;
                    case 2:
                        enemies[idx].x = (nextRandom() % 512) << 11;
                        enemies[idx].velY = (700 + (nextRandom() % 50));
                        enemies[idx].y = 102400;
                        break;
                }
                enemies[idx].health = 4;
                enemies[idx].timer = 1500;
                playSound(28, 50, 1);
                break;
            case ENEMY_TYPE_ROT_LASER:
                // Picks one of four edges. The start points are inset 10 units, so y ranges over
                // 10..657 units and x over 10..501.
                switch ((nextRandom() % 40) / 10) {
                    case 0:
                        enemies[idx].x = 20480;
                        enemies[idx].velX = 1;
                        enemies[idx].y = (10 + (nextRandom() % (668 - 20))) << 11;
                        break;
                    case 1:
                        enemies[idx].x = 1028096;
                        enemies[idx].velX = -1;
                        enemies[idx].y = (10 + (nextRandom() % (668 - 20))) << 11;
                        break;
                    case 2:
                        enemies[idx].x = (10 + (nextRandom() % (512 - 20))) << 11;
                        enemies[idx].velY = 1;
                        enemies[idx].y = 40960;
                        break;
                    case 3:
                        enemies[idx].x = (10 + (nextRandom() % (512 - 20))) << 11;
                        enemies[idx].velY = -1;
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
                enemies[idx].velY = ((600 + (nextRandom() % 50)));
                // Starts 192 units above the field (393216 = 192 << 11).
                enemies[idx].y = -(512 * 768);
                playSound(10, 50, 1);
                break;
        }

        // Only the rotating laser skips the halving because its velocities are just ±1 direction
        // signs. A right shift would turn 1 into 0 but leave -1 as -1 (-1 >> 1 == -1), so one
        // direction would stop moving.
        if (enemies[idx].kind != ENEMY_TYPE_ROT_LASER) {
            enemies[idx].velX >>= 1;
            enemies[idx].velY >>= 1;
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

    private static void explodeEnemy(int index) {
        // Defaults used for kinds without their own values: effect type 3, count 3 plus
        // nextRandom() % 3.
        int burstKind = 3, burstCount = 3 + nextRandom() % 3;
        // The slot is freed before the effects, so it can respawn once the cooldown allows.
        enemies[index].active = false;
        switch (enemies[index].kind) {
            case ENEMY_TYPE_SHIPV:
                burstKind = 0;
                burstCount = 2 + nextRandom() % 2;
                if (isNearPlayer(enemies[index].x, enemies[index].y, 110, false))
                    hitShip();
                playSound(41, 50, 1);
                break;
            case ENEMY_TYPE_SHIPH:
                burstKind = 0;
                if (isNearPlayer(enemies[index].x, enemies[index].y, 120, false))
                    hitShip();
                // (nextRandom() & 0xff) < 127 picks the first sound 127 times in 256.
                if ((nextRandom() & 0xff) < 127)
                    playSound(43, 50, 1);
                else
                    playSound(5, 50, 1);
                break;
            case ENEMY_TYPE_LASER:
                burstKind = 2;
                burstCount = 1;
                if (isNearPlayer(enemies[index].x, enemies[index].y, 135, false))
                    hitShip();
                playSound(44, 50, 1);
                break;
            case ENEMY_TYPE_GEAR:
                burstKind = 1;
                burstCount = 2 + nextRandom() % 2;
                if (isNearPlayer(enemies[index].x, enemies[index].y, 160, false))
                    hitShip();
                playSound(39, 50, 1);
                break;
            case ENEMY_TYPE_CRAB:
                spawnEffects(0, 1, enemies[index].x, enemies[index].y);
                spawnEffects(5, 7 + nextRandom() % 9, enemies[index].x, enemies[index].y);
                burstKind = 6;
                if (isNearPlayer(enemies[index].x, enemies[index].y, 140, false))
                    hitShip();
                playSound(45, 50, 1);
                break;
            case ENEMY_TYPE_SUB:
                spawnEffects(4, 5 + nextRandom() % 3, enemies[index].x, enemies[index].y);
                burstKind = 5;
                if (isNearPlayer(enemies[index].x, enemies[index].y, 130, false))
                    hitShip();
                if ((nextRandom() & 0xff) < 127)
                    playSound(42, 50, 1);
                else
                    playSound(4, 50, 1);
                break;
            case ENEMY_TYPE_ROT_LASER:
                // The five bursts lie along the velocity line at 8, 6, 4, 2 and 1 times vel << 16
                // from the position. The hit radii below shrink from 85 to 75 in the same order.
                spawnEffects(0, 1, enemies[index].x + (enemies[index].velX << 19), enemies[index].y + (enemies[index].velY << 19));
                spawnEffects(0, 1, enemies[index].x + (enemies[index].velX << 19) - (enemies[index].velX << 17), enemies[index].y + (enemies[index].velY << 19) - (enemies[index].velY << 17));
                spawnEffects(0, 1, enemies[index].x + (enemies[index].velX << 18), enemies[index].y + (enemies[index].velY << 18));
                spawnEffects(0, 1, enemies[index].x + (enemies[index].velX << 17), enemies[index].y + (enemies[index].velY << 17));
                spawnEffects(4, 2, enemies[index].x + (enemies[index].velX << 16), enemies[index].y + (enemies[index].velY << 16));
                burstKind = 5;
                burstCount = 2 + nextRandom() % 2;
                // The || chain short-circuits, so touching several of the five points still costs
                // only one hitShip.
                if (isNearPlayer(enemies[index].x + (enemies[index].velX << 19), enemies[index].y + (enemies[index].velY << 19), 85, false)
                        || isNearPlayer(enemies[index].x + (enemies[index].velX << 19) - (enemies[index].velX << 17), enemies[index].y + (enemies[index].velY << 19) - (enemies[index].velY << 17), 82, false)
                        || isNearPlayer(enemies[index].x + (enemies[index].velX << 18), enemies[index].y + (enemies[index].velY << 18), 82, false)
                        || isNearPlayer(enemies[index].x + (enemies[index].velX << 17), enemies[index].y + (enemies[index].velY << 17), 80, false)
                        || isNearPlayer(enemies[index].x + (enemies[index].velX << 16), enemies[index].y + (enemies[index].velY << 16), 75, false))
                    hitShip();
                playSound(40, 50, 1);
                break;
            case ENEMY_TYPE_UFO:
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
                burstCount = 5;
                burstKind = 1;
                break;
            default:
                break;
        }
        // This closing burst runs for every kind, including default, at the sprite's own position.
        spawnEffects(burstKind, burstCount, enemies[index].x, enemies[index].y);
    }

    /**
     * Advances the four enemy slots for one frame in order: cooldown, spawn, kind behaviour,
     * movement, bounds, timers, then contact with the player.
     */
    private static void updateEnemies() {
        int inc = 2;

        // Step multiplier for all countdowns and movement: 1 while player.effects[20] is set, 3
        // above difficulty 3, otherwise 2.
        if (player.effects[20] > 0)
            inc = 1;
        else if (difficulty > 3)
            inc = 3;

        if (cooldown > 0) {
            // A non-positive stepTime still counts down one step of inc, so the timer moves even
            // without elapsed frames. Only the scaled branch clamps at 0.
            if (stepTime <= 0)
                cooldown -= inc;
            else {
                cooldown -= stepTime * inc;
                if (cooldown < 0)
                    cooldown = 0;
            }
        }

        for (int i = 0; i < 4; i++) {
            if (!enemies[i].active) {
                // An empty slot is refilled only after the cooldown ends, while
                // player.score is below targetScore and player.effects[0] is zero.
                // Slot i must also be no higher than difficulty >> 1, except at difficulty 6. For example,
                // difficulty 2 uses slots 0 and 1, 5 uses 0 to 2, and 6 uses all four.
                if (cooldown > 0 || player.score >= targetScore || player.effects[0] != 0 || (i > (difficulty >> 1) && difficulty != 6))
                    continue;
                // A slot spawned here is not skipped. It goes on through movement, bounds and
                // contact in the same frame.
                spawnEnemy(i);
            }

            if (enemies[i].kind == ENEMY_TYPE_LASER) {
                if (enemies[i].health > 0) {
                    if (stepTime <= 0)
                        enemies[i].health -= inc;
                    else {
                        enemies[i].health -= stepTime * inc;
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
            if (enemies[i].kind == ENEMY_TYPE_SUB && player.effects[0] == 0)
                enemies[i].velY += stepTime * inc;
            if (enemies[i].kind == ENEMY_TYPE_SHIPH) {
                if (enemies[i].health > 0) {
                    if (stepTime <= 0)
                        enemies[i].health -= inc;
                    else {
                        enemies[i].health -= stepTime * inc;
                        if (enemies[i].health < 0)
                            enemies[i].health = 0;
                    }
                }
                if (enemies[i].health <= 0) {
                    // When its health runs out, kind 1 emits two effects behind itself, moving
                    // backwards at 3x and 2x its own velocity with random jitter of up to 127 and
                    // 255. Health then restarts at 180 to 211, so it emits again.
                    spawnEffect(5, enemies[i].x - (enemies[i].velX << 9), enemies[i].y - (enemies[i].velY << 9),
                            -enemies[i].velX - (enemies[i].velX << 1) - (nextRandom() & 0x7f) + (nextRandom() & 0x7f),
                            -enemies[i].velY - (enemies[i].velY << 1) - (nextRandom() & 0x7f) + (nextRandom() & 0x7f)
                    );
                    spawnEffect(4, enemies[i].x - (enemies[i].velX << 9), enemies[i].y - (enemies[i].velY << 9),
                            -(enemies[i].velX << 1) - (nextRandom() & 0xff) + (nextRandom() & 0xff),
                            -(enemies[i].velY << 1) - (nextRandom() & 0xff) + (nextRandom() & 0xff));
                    enemies[i].health = 180 + (nextRandom() & 0x1f);
                }
            }

            // Kind 6 never moves, and kind 3 moves only while its timer is above 2000. Own motion
            // stops while player.effects[0] is nonzero, but the scroll below does not.
            if (enemies[i].kind != ENEMY_TYPE_ROT_LASER && (enemies[i].kind != ENEMY_TYPE_GEAR || enemies[i].timer > 2000)) {
                if (player.effects[0] == 0) {
                    enemies[i].x += enemies[i].velX * stepTime * inc;
                    enemies[i].y += enemies[i].velY * stepTime * inc;
                }

                if (enemies[i].kind != ENEMY_TYPE_SUB) {
                    // Scrolling in The Void or Sky Lane is 64 per stepTime, not scaled by inc. Kind
                    // 5 ignores it.
                    if (worldType == WORLD_VOID) enemies[i].y += 64 * stepTime;
                    else if (worldType == WORLD_SKY_LANE) enemies[i].y -= 64 * stepTime;
                }
            }

            // Only kinds 4 and 5 rebound off the side edges, keeping 7/8 of their speed: velX 200
            // becomes -175. Checking the sign first means a rebound fires once per crossing, even
            // though x is not pulled back inside.
            if (enemies[i].velX > 0 && enemies[i].x > 1048576) {
                if (enemies[i].kind != ENEMY_TYPE_SUB && enemies[i].kind != ENEMY_TYPE_CRAB)
                    enemies[i].active = false;
                else
                    enemies[i].velX = -(enemies[i].velX - (enemies[i].velX >> 3));
            }
            if (enemies[i].velX < 0 && enemies[i].x < 0) {
                if (enemies[i].kind != ENEMY_TYPE_SUB && enemies[i].kind != ENEMY_TYPE_CRAB)
                    enemies[i].active = false;
                else
                    enemies[i].velX = -(enemies[i].velX - (enemies[i].velX >> 3));
            }

            // 1368064 is 668 << 11. Kinds 1 and 2 explode there, kind 7 leaves only past 1654784
            // (808 << 11), and any other kind not listed is dropped.
            if (enemies[i].velY > 0 && enemies[i].y > 1368064) {
                switch (enemies[i].kind) {
                    case ENEMY_TYPE_SHIPH:
                    case ENEMY_TYPE_LASER:
                        explodeEnemy(i);
                        break;
                    case ENEMY_TYPE_SUB:
                        if (enemies[i].health > 0) {
                            playSound(27, 50, 1);
                            enemies[i].health--;
                        }
                    // Kind 5 falls through into kind 4 on purpose: it loses one health with a
                    // sound, then gets the same clamp and bounce as kind 4.
                    case ENEMY_TYPE_CRAB:
                        enemies[i].y = 1368064;
                        enemies[i].velY = -(enemies[i].velY - (enemies[i].velY >> 3));
                        break;
                    case ENEMY_TYPE_UFO:
                        if (enemies[i].y >= 1654784) enemies[i].active = false;
                        break;
                    default:
                        enemies[i].active = false;
                }
            }
            // Leaving the top removes every kind, including the bouncing kinds 4 and 5.
            if (enemies[i].velY < 0 && enemies[i].y < 0)
                enemies[i].active = false;

            switch (enemies[i].kind) {
                case ENEMY_TYPE_SHIPV:
                case ENEMY_TYPE_GEAR:
                case ENEMY_TYPE_SUB:
                    if (player.effects[0] == 0 && enemies[i].timer > 0) {
                        if (stepTime <= 0)
                            enemies[i].timer -= inc;
                        else {
                            enemies[i].timer -= stepTime * inc;
                            if (enemies[i].timer < 0)
                                enemies[i].timer = 0;
                        }
                    }
                    if (enemies[i].timer <= 0) {
                        explodeEnemy(i);
                        // Returning instead of breaking ends the whole update, so the slots after
                        // i are not moved or checked this frame, and this slot skips the contact
                        // check below.
                        return;
                    }
                    break;
                case ENEMY_TYPE_CRAB:
                    if (player.effects[0] == 0) {
                        if (enemies[i].health > 0) {
                            if (stepTime <= 0)
                                enemies[i].health -= inc;
                            else {
                                enemies[i].health -= stepTime * inc;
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
                    if (player.effects[0] == 0 && enemies[i].timer > 0) {
                        if (stepTime <= 0)
                            enemies[i].timer -= inc;
                        else {
                            enemies[i].timer -= stepTime * inc;
                            if (enemies[i].timer < 0)
                                enemies[i].timer = 0;
                        }
                    }
                    if (enemies[i].timer <= 0) {
                        explodeEnemy(i);
                        return;
                    }
                    break;
                case ENEMY_TYPE_ROT_LASER:
                    if (player.effects[0] == 0 && enemies[i].timer > 0) {
                        if (stepTime <= 0)
                            enemies[i].timer -= inc;
                        else {
                            enemies[i].timer -= stepTime * inc;
                            if (enemies[i].timer < 0)
                                enemies[i].timer = 0;
                        }
                    }
                    if (enemies[i].timer <= 0) {
                        explodeEnemy(i);
                        return;
                    }
                    break;
                default:
                    break;
            }

            // Contact radius by kind. Kind 6 has none here and is hit only through its own timed
            // explosion.
            if (player.health > 0) {
                int contactRadius = -1;
                switch (enemies[i].kind) {
                    case ENEMY_TYPE_SHIPV:
                        contactRadius = 56;
                        break;
                    case ENEMY_TYPE_SHIPH:
                        contactRadius = 63;
                        break;
                    case ENEMY_TYPE_LASER:
                        contactRadius = 64;
                        break;
                    case ENEMY_TYPE_GEAR:
                        contactRadius = 54;
                        break;
                    case ENEMY_TYPE_CRAB:
                        contactRadius = 55;
                        break;
                    // After a hit from isInRange, kind 7 falls through to default with contactRadius
                    // still -1, so no second contact test runs. explodeEnemy for kind 7 calls
                    // explodeShip as well.
                    case ENEMY_TYPE_UFO:
                        if (isInRange(enemies[i].x, enemies[i].y, 60, 130)) {
                            explodeShip();
                            explodeEnemy(i);
                        }
                    default:
                        break;
                }
                // Kind 5 can touch the player only while player.effects[FLAG_ARMOUR] is set.
                if (player.effects[FLAG_ARMOUR] > 0 && enemies[i].kind == ENEMY_TYPE_SUB)
                    contactRadius = 56;
                if (contactRadius != -1 && isNearPlayer(enemies[i].x, enemies[i].y, contactRadius, false)) {
                    hitShip();
                    explodeEnemy(i);
                }
            }
        }
    }

    private static void drawExplosion(int x, int y, int radius) {
        radius += 20;
        // Uses the same 320/768 scale as the Y axis. Radius 100 becomes 120 * 320 / 768 = 50, the
        // outer ring is 50 to 54, and the inner ring is up to 5 smaller.
        radius = radius * 320 / 768 + nextRandom() % 5;
        graphics.drawArc(x - radius, y - radius, radius << 1, radius << 1, 0, 360);
        radius -= nextRandom() % 6;
        graphics.drawArc(x - radius, y - radius, radius << 1, radius << 1, 0, 360);
    }

    /**
     * Draws each active slot. Kind 0 writes into health here, so call order against updateEnemies
     * matters.
     */
    private static void drawEnemies() {
        int startX, startY, tile;
        for (int i = 0 ; i < 4 ; i++) {
            if (!enemies[i].active) continue;
            int spriteAlign = 3;

            int facingFlag = 0;
            switch (enemies[i].kind) {
                case ENEMY_TYPE_SHIPH:
                    facingFlag = enemies[i].velX < 0 ? 1 : 0;
                    break;
                case ENEMY_TYPE_LASER:
                    facingFlag = enemies[i].health > 0 && enemies[i].timer != 0 ? 1 : 0;
                    break;
            }
            // Fixed-point world position to screen pixels, mirrored horizontally while flipped
            startX = 9 + (player.effects[FLAG_MIRROR] > 0 ? (1048576 - enemies[i].x) * 221 / 512 >> 11 : ((enemies[i].x * 221) / 512) >> 11);
            // World Y maps to pixels by 320/768 and then >> 11. The bottom edge 1368064 gives
            // 437780480 / 768 = 570026, and >> 11 gives 278. The product stays below 2^31 for Y up
            // to about 6.7 million.
            startY = (((enemies[i].y * 320) / 768) >> 11);

            // facingFlag * spriteAlign is nonzero exactly when facingFlag is, so this gives 4
            // for a marked facing and 0 otherwise, swapped while player.effects[FLAG_MIRROR] is set.
            int flipTransform = player.effects[FLAG_MIRROR] > 0 ? facingFlag * spriteAlign != 0 ? 0 : 4 : facingFlag * spriteAlign != 0 ? 4 : 0;
            switch (enemies[i].kind) {
                case ENEMY_TYPE_SHIPV:
                    // timer % 2400 picks one of twelve 200-tick bands. The tile cycles every band
                    // and the last drawSpriteAt argument steps 0 to 3 every 600 ticks. Odd slots walk
                    // the bands in reverse, so neighbouring sprites turn the opposite way.
                    int cycleTime = enemies[i].timer % 2400;
                    int steady = enemies[i].timer > 1000 || enemies[i].timer % 250 > 40 || player.effects[0] > 0 ? 1 : 0;
                    // For kind 0 the draw pass writes the chosen tile number into health, so
                    // drawing changes sprite state.
                    if (i % 2 == 0) {
                        if (cycleTime < 200) {
                            if (steady != 0) {
                                tile = 307;
                                enemies[i].health = tile;
                            } else {
                                tile = 343;
                                enemies[i].health = tile;
                            }
                            drawSpriteAt(tile, startX, startY, spriteAlign, 0);
                        } else if (cycleTime < 400) {
                            if (steady != 0) {
                                tile = 304;
                                enemies[i].health = tile;
                            } else {
                                tile = 303;
                                enemies[i].health = tile;
                            }
                            drawSpriteAt(tile, startX, startY, spriteAlign, 0);
                        } else if (cycleTime < 600) {
                            if (steady != 0) {
                                tile = 306;
                                enemies[i].health = tile;
                            } else {
                                tile = 305;
                                enemies[i].health = tile;
                            }
                            drawSpriteAt(tile, startX, startY, spriteAlign, 0);
                        } else if (cycleTime < 800) {
                            if (steady != 0) {
                                tile = 307;
                                enemies[i].health = tile;
                            } else {
                                tile = 343;
                                enemies[i].health = tile;
                            }
                            drawSpriteAt(tile, startX, startY, spriteAlign, 1);
                        } else if (cycleTime < 1000) {
                            if (steady != 0) {
                                tile = 304;
                                enemies[i].health = tile;
                            } else {
                                tile = 303;
                                enemies[i].health = tile;
                            }
                            drawSpriteAt(tile, startX, startY, spriteAlign, 1);
                        } else if (cycleTime < 1200) {
                            if (steady != 0) {
                                tile = 306;
                                enemies[i].health = tile;
                            } else {
                                tile = 305;
                                enemies[i].health = tile;
                            }
                            drawSpriteAt(tile, startX, startY, spriteAlign, 1);
                        } else if (cycleTime < 1400) {
                            if (steady != 0) {
                                tile = 307;
                                enemies[i].health = tile;
                            } else {
                                tile = 343;
                                enemies[i].health = tile;
                            }
                            drawSpriteAt(tile, startX, startY, spriteAlign, 2);
                        } else if (cycleTime < 1600) {
                            if (steady != 0) {
                                tile = 304;
                                enemies[i].health = tile;
                            } else {
                                tile = 303;
                                enemies[i].health = tile;
                            }
                            drawSpriteAt(tile, startX, startY, spriteAlign, 2);
                        } else if (cycleTime < 1800) {
                            if (steady != 0) {
                                tile = 306;
                                enemies[i].health = tile;
                            } else {
                                tile = 305;
                                enemies[i].health = tile;
                            }
                            drawSpriteAt(tile, startX, startY, spriteAlign, 2);
                        } else if (cycleTime < 2000) {
                            if (steady != 0) {
                                tile = 307;
                                enemies[i].health = tile;
                            } else {
                                tile = 343;
                                enemies[i].health = tile;
                            }
                            drawSpriteAt(tile, startX, startY, spriteAlign, 3);
                        } else if (cycleTime < 2200) {
                            if (steady != 0) {
                                tile = 304;
                                enemies[i].health = tile;
                            } else {
                                tile = 303;
                                enemies[i].health = tile;
                            }
                            drawSpriteAt(tile, startX, startY, spriteAlign, 3);
                        } else {
                            if (steady != 0) {
                                tile = 306;
                                enemies[i].health = tile;
                            } else {
                                tile = 305;
                                enemies[i].health = tile;
                            }
                            drawSpriteAt(tile, startX, startY, spriteAlign, 3);
                        }
                    } else {
                        if (cycleTime > 2200) {
                            if (steady != 0) {
                                tile = 307;
                                enemies[i].health = tile;
                            } else {
                                tile = 343;
                                enemies[i].health = tile;
                            }
                            drawSpriteAt(tile, startX, startY, spriteAlign, 0);
                        } else if (cycleTime > 2000) {
                            if (steady != 0) {
                                tile = 304;
                                enemies[i].health = tile;
                            } else {
                                tile = 303;
                                enemies[i].health = tile;
                            }
                            drawSpriteAt(tile, startX, startY, spriteAlign, 0);
                        } else if (cycleTime > 1800) {
                            if (steady != 0) {
                                tile = 306;
                                enemies[i].health = tile;
                            } else {
                                tile = 305;
                                enemies[i].health = tile;
                            }
                            drawSpriteAt(tile, startX, startY, spriteAlign, 0);
                        } else if (cycleTime > 1600) {
                            if (steady != 0) {
                                tile = 307;
                                enemies[i].health = tile;
                            } else {
                                tile = 343;
                                enemies[i].health = tile;
                            }
                            drawSpriteAt(tile, startX, startY, spriteAlign, 1);
                        } else if (cycleTime > 1400) {
                            if (steady != 0) {
                                tile = 304;
                                enemies[i].health = tile;
                            } else {
                                tile = 303;
                                enemies[i].health = tile;
                            }
                            drawSpriteAt(tile, startX, startY, spriteAlign, 1);
                        } else if (cycleTime > 1200) {
                            if (steady != 0) {
                                tile = 306;
                                enemies[i].health = tile;
                            } else {
                                tile = 305;
                                enemies[i].health = tile;
                            }
                            drawSpriteAt(tile, startX, startY, spriteAlign, 1);
                        } else if (cycleTime > 1000) {
                            if (steady != 0) {
                                tile = 307;
                                enemies[i].health = tile;
                            } else {
                                tile = 343;
                                enemies[i].health = tile;
                            }
                            drawSpriteAt(tile, startX, startY, spriteAlign, 2);
                        } else if (cycleTime > 800) {
                            if (steady != 0) {
                                tile = 304;
                                enemies[i].health = tile;
                            } else {
                                tile = 303;
                                enemies[i].health = tile;
                            }
                            drawSpriteAt(tile, startX, startY, spriteAlign, 2);
                        } else if (cycleTime > 600) {
                            if (steady != 0) {
                                tile = 306;
                                enemies[i].health = tile;
                            } else {
                                tile = 305;
                                enemies[i].health = tile;
                            }
                            drawSpriteAt(tile, startX, startY, spriteAlign, 2);
                        } else if (cycleTime > 400) {
                            if (steady != 0) {
                                tile = 307;
                                enemies[i].health = tile;
                            } else {
                                tile = 343;
                                enemies[i].health = tile;
                            }
                            drawSpriteAt(tile, startX, startY, spriteAlign, 3);
                        } else if (cycleTime > 200) {
                            if (steady != 0) {
                                tile = 304;
                                enemies[i].health = tile;
                            } else {
                                tile = 303;
                                enemies[i].health = tile;
                            }
                            drawSpriteAt(tile, startX, startY, spriteAlign, 3);
                        } else {
                            if (steady != 0) {
                                tile = 306;
                                enemies[i].health = tile;
                            } else {
                                tile = 305;
                                enemies[i].health = tile;
                            }
                            drawSpriteAt(tile, startX, startY, spriteAlign, 3);
                        }
                    }
                    break;
                case ENEMY_TYPE_SHIPH:
                    switch (enemies[i].phase) {
                        case 0:
                            drawSpriteAt(308, startX, startY, spriteAlign, flipTransform);
                            break;
                        case 1:
                            drawSpriteAt(301, startX, startY, spriteAlign, flipTransform);
                            break;
                        case 2:
                            drawSpriteAt(302, startX, startY, spriteAlign, flipTransform);
                            break;
                    }
                    break;
                case ENEMY_TYPE_LASER:
                    if (enemies[i].health <= 0)
                        tile = 309;
                    else if (enemies[i].health <= 400) {
                        tile = 299;
                    } else {
                        tile = 300;
                    }
                    drawSpriteAt(tile, startX, startY, spriteAlign, flipTransform);
                    break;
                case ENEMY_TYPE_GEAR:
                    // Kind 3 draws its beam toward the screen edge it faces: from x 0 to the
                    // sprite, or from the sprite to x 240. It is a 3-pixel 0x880000 band with a
                    // 1-pixel 0x550000 line along its bottom.
                    if (player.effects[FLAG_MIRROR] == 0 && enemies[i].velX > 0 || player.effects[FLAG_MIRROR] != 0 && enemies[i].velX < 0) {
                        facingFlag = 4;

                        graphics.setColor(8912896);
                        graphics.fillRect(0, startY - 3, startX, 3);
                        graphics.setColor(5570560);
                        graphics.fillRect(0, startY - 1, startX, 1);
                    } else {
                        facingFlag = 0;

                        graphics.setColor(8912896);
                        graphics.fillRect(startX, startY - 3, 240 - startX, 3);
                        graphics.setColor(5570560);
                        graphics.fillRect(startX, startY - 1, 240 - startX, 1);
                    }
                    // Flashes the alternate tile for 41 of every 250 ticks in the last 1000 ticks
                    // of the timer, and not while player.effects[0] is positive.
                    if (enemies[i].timer <= 1000 && enemies[i].timer % 250 <= 40 && player.effects[0] <= 0)
                        tile = 344;
                    else
                        tile = 310;
                    drawSpriteAt(tile, startX, startY, spriteAlign, facingFlag);
                    break;
                case ENEMY_TYPE_CRAB:
                    if (enemies[i].timer <= 1000 && enemies[i].timer % 250 <= 40 && player.effects[0] <= 0)
                        tile = 345;
                    else
                        tile = 311;
                    drawSpriteAt(tile, startX, startY, spriteAlign, flipTransform);
                    break;
                case ENEMY_TYPE_SUB:
                    // Kind 5 flashes only in its last 400 ticks.
                    if (enemies[i].timer <= 400 && enemies[i].timer % 250 <= 40 && player.effects[0] <= 0)
                        tile = 346;
                    else
                        tile = 312;
                    drawSpriteAt(tile, startX, startY, spriteAlign, flipTransform);
                    break;
                case ENEMY_TYPE_ROT_LASER:
                    // The last argument follows the velocity: left and right swap while flipped,
                    // and 0 covers upward or zero velocity.
                    if (player.effects[FLAG_MIRROR] > 0)
                        drawSpriteAt(313, startX, startY, spriteAlign, enemies[i].velX > 0 ? 3 : (enemies[i].velX < 0 ? 1 : (enemies[i].velY > 0 ? 2 : 0)));
                    else
                        drawSpriteAt(313, startX, startY, spriteAlign, enemies[i].velX > 0 ? 1 : (enemies[i].velX < 0 ? 3 : (enemies[i].velY > 0 ? 2 : 0)));
                    break;
                case ENEMY_TYPE_UFO:
                    drawSpriteAt(446, startX, startY, spriteAlign, flipTransform);
                    startY -= 69;
                    // The frame picked depends on screen height, not time, so it alternates as the
                    // sprite moves down. Java's % keeps the sign of a negative startY, so
                    // positions above the screen always draw 347.
                    if (startY % 40 < 20)
                        tile = 347;
                    else
                        tile = 348;
                    drawSpriteAt(tile, startX, startY, spriteAlign, flipTransform);
                    break;
            }
        }
    }

    private static void resetPickup() {
        bonus.visible = false;
        bonus.timer = 4000;
        bonus.forcedType = -1;
    }

    private static void enterWorld(int newWorld) {
        // Clears the Mirror, Boots and Wings flags before enemies and effects are
        // reset.
        player.effects[FLAG_WINGS] = 0;
        player.effects[FLAG_BOOTS] = 0;
        player.effects[FLAG_MIRROR] = 0;
        worldType = newWorld;
        // World ids above 7 are clamped. The scroll code only reacts to 0 and 7.
        if (newWorld > 7)
            worldType = 7;
        resetPickup();
        deactivateEnemies();

        clearEffects();
    }

    /**
     * Places the next pickup at a random spot away from the player and chooses its type. Does
     * nothing while endCountdown is nonzero.
     */
    private static void placeNextPickup() {
        int tries = 0;
        int previousType = bonus.type;
        
        if ( endCountdown != 0 ) {
            return;
        }
        
        // Up to 36 spots are tried. The retry counter only advances when a spot fails a distance
        // test. After the 35th retry, the last spot is kept even if it is still near the player or
        // near the point (23, 41).
        do {
            bonus.x =  0xf000 + 452*nextRandomMasked();
            bonus.y = 0x46000 + 478*nextRandomMasked();
        } while( ( isWithinRadius(bonus.x, bonus.y, 23, 41, 150 ) || isNearPlayer(bonus.x, bonus.y, 110, true ) ) && tries++ < 35 );
        
        
        bonus.visible = true;
        bonus.timer = 4200;
        
        // worldType is both the default pickup type and an index into player.effects, so it must
        // stay within that array.
        if ( (worldType == WORLD_SKY_LANE) && (difficulty < 5) ) {
            bonus.type = 21;
        } else {
            bonus.type = worldType;
        }
        
        // The currentLevel-gated picks are skipped only when the 1-in-3 roll hits 1, the world's own
        // effect is not running, and the previous pickup was not type 5.
        if ( nextRandom()%3 != 1 
             || player.effects[worldType] > 0 
             || previousType == 5
             ) {
            
            
            // Each roll below calls nextRandom only when its currentLevel gate passes, so how many
            // random values are used here, and every value drawn afterwards, depends on currentLevel.
            // Later blocks overwrite earlier ones, so when several rolls succeed, the highest
            // currentLevel gate wins.
            if ( currentLevel >= 2 && nextRandom()%30 < 10 ) {
                if ( player.effects[FLAG_ROCKET] != 0 ) {
                    bonus.type = 9;
                } else {
                    bonus.type = 8;
                }
            }
            
            if ( currentLevel >= 4 && nextRandom()%40 < 10 ) {
                bonus.type = 12;
            }
        
            // Type 18, and 17 below, is offered only when Wings (effects[17]) is clear and either
            // the world is neither Sky Lane nor The Void or Boots (effects[16]) is set. The same test chooses 17
            // over 16 at currentLevel >= 20.
            if(    currentLevel >= 6
                && (    (worldType != WORLD_SKY_LANE && worldType != WORLD_VOID || player.effects[FLAG_BOOTS] != 0)
                     && player.effects[FLAG_WINGS] == 0
                   )
              ) {
                    
                if ( nextRandom()%30 < 10 ) {
                    bonus.type = 18;
                }
            }
            
            // Type 15 also requires levelWorld to be below 7 and equal to worldType.
            if ( currentLevel >= 7 && nextRandom()%40 < 10 
                 && (levelWorld < 7) && (levelWorld == worldType) ) 
            {
                bonus.type = 15;
            }
            
            if ( currentLevel >= 10 && nextRandom()%30 < 10 && worldType != 6 ) {
                bonus.type = 10;
            }
            
            if ( currentLevel >= 12 && nextRandom()%30 < 10 ) {
                bonus.type = 19;
            }
            
            if ( currentLevel >= 14 && nextRandom()%30 < 10 ) {
                bonus.type = 13;
            }
            
            if ( currentLevel >= 18 && nextRandom()%40 < 10 ) {
                bonus.type = 14;
            }
            
            if ( currentLevel >= 20 && nextRandom()%40 < 10 ) {
                if(    (worldType != WORLD_SKY_LANE && worldType != WORLD_VOID || player.effects[FLAG_BOOTS] != 0)
                    && player.effects[FLAG_WINGS] == 0 
                  ) {
                    bonus.type = 17;
                } else {
                    bonus.type = 16;
                }
            }
            
            if ( currentLevel >= 25 && nextRandom()%40 < 5 ) {
                bonus.type = 20;
            }
            
            if ( currentLevel >= 28 && nextRandom()%40 < 4  && worldType != 6) {
                bonus.type = 11;
            }
        }
        
        // Types 8 and 9 form a toggle pair on effects[FLAG_ROCKET]. Type 8 is offered only while the
        // flag is clear and 9 only while it is set, whichever was chosen above.
        if ( bonus.type == 8 && player.effects[FLAG_ROCKET] > 0 ) {
            bonus.type = 9;
        }
        if ( bonus.type == 9 && player.effects[FLAG_ROCKET] == 0 ) {
            bonus.type = 8;
        }
        
        // Already taken?
        if ( player.effects[bonus.type] > 0 ) {
            bonus.type = 21;
        }
        
        // A type may not repeat back to back, except the fallback 21. The comparison uses the type
        // from before this call.
        if ( bonus.type == previousType && bonus.type != 21 ) {
            bonus.type = 21;
        }
        
        // A forced type is applied after all the filters above. It may therefore repeat the
        // previous type or pick one whose effect is still running. It is used once and then reset
        // to -1.
        if ( bonus.forcedType != -1 ) {
            bonus.type = bonus.forcedType;
            bonus.forcedType = -1;
        }
        
        // Type 5 stays visible half as long: 4200 becomes 2100.
        if ( bonus.type == 5 ) {
            bonus.timer >>= 1;
        }
        
        // Only the fallback type 21 gets a variant, from nextRandom()%16.
        if ( bonus.type == 21 ) {
            bonus.variant = nextRandom()%16;
        }
    }

    /**
     * Called once per update. Counts timed effects down by stepTime, or by 1 when stepTime is
     * zero or negative, never below 0. Entries 6, 8, 13, 16 and 17 are on/off flags and are not
     * counted down. Then runs the pickup cycle and applies the pickup if the player reaches it.
     */
    private static void updateHeroState() {
        int countdownStep = 0;
        
        
        if ( stepTime <= 0 ) {
            countdownStep = 1;
        } else {
            countdownStep = stepTime;
        }

        // Timer 15 is not clamped. Only when it runs out is enterWorld called with the current
        // slot, and the timer is zeroed after that call.
        if ( player.effects[15] > 0 ) {
            player.effects[15] -= countdownStep;
            if ( player.effects[15] <= 0 ) {
                enterWorld( levelWorld );
                player.effects[15] = 0;
            }
        }

        if ( player.effects[1] > 0 ) {
            if ( stepTime <= 0 ) {
                --player.effects[1];
            } else {
                player.effects[1] -= stepTime;
                if ( player.effects[1] < 0 ) {
                    player.effects[1] = 0;
                }
            }
        }
        
        if ( player.effects[20] > 0 ) {
            if ( stepTime <= 0 ) {
                --player.effects[20];
            } else {
                player.effects[20] -= stepTime;
                if ( player.effects[20] < 0 ) {
                    player.effects[20] = 0;
                }
            }
        }
        
        if ( player.effects[3] > 0 ) {
            if ( stepTime <= 0 ) {
                --player.effects[3];
            } else {
                player.effects[3] -= stepTime;
                if ( player.effects[3] < 0 ) {
                    player.effects[3] = 0;
                }
            }
        }
        
        if ( player.effects[FLAG_ARMOUR] > 0 ) {
            if ( stepTime <= 0 ) {
                --player.effects[FLAG_ARMOUR];
            } else {
                player.effects[FLAG_ARMOUR] -= stepTime;
                if ( player.effects[FLAG_ARMOUR] < 0 ) {
                    player.effects[FLAG_ARMOUR] = 0;
                }
            }
        }
        
        if ( player.effects[12] > 0 ) {
            if ( stepTime <= 0 ) {
                --player.effects[12];
            } else {
                player.effects[12] -= stepTime;
                if ( player.effects[12] < 0 ) {
                    player.effects[12] = 0;
                }
            }
        }
        
        if ( player.effects[18] > 0 ) {
            if ( stepTime <= 0 ) {
                --player.effects[18];
            } else {
                player.effects[18] -= stepTime;
                if ( player.effects[18] < 0 ) {
                    player.effects[18] = 0;
                }
            }
        }
        
        if ( player.effects[FLAG_WRAP] > 0 ) {
            if ( stepTime <= 0 ) {
                --player.effects[FLAG_WRAP];
            } else {
                player.effects[FLAG_WRAP] -= stepTime;
                if ( player.effects[FLAG_WRAP] < 0 ) {
                    player.effects[FLAG_WRAP] = 0;
                }
            }
        }
        
        if ( player.effects[0] > 0 ) {
            if ( stepTime <= 0 ) {
                --player.effects[0];
            } else {
                player.effects[0] -= stepTime;
                if ( player.effects[0] < 0 ) {
                    player.effects[0] = 0;
                }
            }
        }

        if ( player.effects[FLAG_GHOST] > 0 ) {
            if ( stepTime <= 0 ) {
                --player.effects[FLAG_GHOST];
            } else {
                player.effects[FLAG_GHOST] -= stepTime;
                if ( player.effects[FLAG_GHOST] < 0 ) {
                    player.effects[FLAG_GHOST] = 0;
                }
            }
        }
        
        // While the pickup is hidden, timer is the delay before placeNextPickup shows a new one for
        // 4200. While it is shown, timer is how long it stays. An expired pickup is hidden with
        // timer 0, so the next update places a new one at once. While endCountdown is nonzero,
        // placeNextPickup does nothing, so the call repeats each update.
        if ( !bonus.visible ) {
            
            if ( bonus.timer > 0 ) {
                if ( stepTime <= 0 ) {
                    --bonus.timer;
                } else {
                    bonus.timer -= stepTime;
                    if ( bonus.timer < 0 ) {
                        bonus.timer = 0;
                    }
                }
            }
            
            if(  bonus.timer > 0 ) {
                return ;
            }
            
            placeNextPickup();
            
            
        } else {
            
            if ( bonus.timer > 0 ) {
                if ( stepTime <= 0 ) {
                    --bonus.timer;
                } else {
                    bonus.timer -= stepTime;
                    
                    if ( bonus.timer < 0 ) {
                        bonus.timer = 0;
                    }
                }
            }

            if ( bonus.timer <= 0 ) {
                bonus.visible = false;
            }
        }
        
        if ( endCountdown != 0 ) {
            return ;
        }
        
        // A collected pickup stays hidden for 2000 before the next is placed; type 5 shortens this
        // to 400.
        if( isInRange(bonus.x, bonus.y, 80, 100) ) {
            bonus.visible = false;
            bonus.timer = 2000;
        } else {
            return ;
        }
 
        // Each case adds score at the pickup position. Timed types set their own player.effects
        // entry to a duration that is counted down above. Some also clear a rival entry: 2 and 11
        // cancel each other, as do 3 and 17, and 16 and 17.
        switch( bonus.type ) {
            case 0:
                addScore(bonus.x, bonus.y, 250 );
                player.effects[bonus.type] = 7000;
                playSound(61, 50, 1);
                break;
            
            case 1:
                player.effects[bonus.type] = 4000;
                spawnTimer = 300;
                addScore(bonus.x, bonus.y, 420 );
                if( (nextRandom()&0x1ff) < 127 ) {
                    playSound(14, 50, 1);
                }
                playSound(52, 50, 1);
                break;
            
            case 2:
                addScore(bonus.x, bonus.y, 650 );
                player.effects[FLAG_ARMOUR] = 0;
                player.effects[bonus.type] = 8000;
                playSound(54, 50, 1);
                break;
            
            case 3:
                player.effects[FLAG_WINGS] = 0;
                player.effects[bonus.type] = 12000;
                addScore(bonus.x, bonus.y, 750 );
                playSound(59, 50, 1);
                break;
             
            case 4:
                addScore(bonus.x, bonus.y, 650 );
                // Removes every active enemy in the first four slots, scoring 100 each.
                for( int i = 0; i < 4; ++i ) {
                    if(    enemies[i].active )
                    {
                        spawnEffects(0, 2, enemies[i].x, enemies[i].y );
                        enemies[i].active = false;
                        addScore(enemies[i].x, enemies[i].y, 100);
                    }
                }
                playSound(51, 50, 1);
                playSound(45, 50, 1);
                break;
            
            case 5:
                if ( player.health > 0 ) {
                    playSound(46, 50, 1);
                }
                // Type 5 takes 350 points away; sound 46 plays only while lives remain.
                addScore(bonus.x, bonus.y, -350 );
                playSound(53, 50, 1);
                bonus.timer = 400;
                break;
            
            case 6:
                // Type 6 toggles its flag instead of timing it.
                if ( player.effects[bonus.type] == 0 ) {
                    player.effects[bonus.type] = 1;
                } else {
                    player.effects[bonus.type] = 0;
                }
                addScore(bonus.x, bonus.y, 1000 );
                playSound(19, 50, 1);
                break;
            
            case 7:
                player.health += 2;
                // The power cap is 8, plus 2 for every 8 levels of currentLevel, plus 2 more for every
                // 40, never above 20. For example, currentLevel 16 gives 12, currentLevel 40 gives 20, and
                // currentLevel 48 would give 22 but is held at 20.
                if ( player.health > ( 8 + (currentLevel/8 << 1) + (currentLevel/40 << 1) > 20 ? 20 :  8 + (currentLevel/8 << 1) + (currentLevel/40 << 1) ) ) {
                    player.health = 8 + (currentLevel/8 << 1) + (currentLevel/40 << 1) > 20 ? 20 :  8 + (currentLevel/8 << 1) + (currentLevel/40 << 1);
                }
                playSound(16, 50, 1);
                addScore(bonus.x, bonus.y, 500 );
                break;
            
            case 8:
                player.effects[FLAG_ROCKET] = 1;
                addScore(bonus.x, bonus.y, 350 );
                playSound(58, 50, 1);
                break;

            case 9:
                player.effects[FLAG_ROCKET] = 0;
                addScore(bonus.x, bonus.y, 450 );
                playSound(55, 50, 1);
                break;


            case 10:
                addScore(bonus.x, bonus.y, 350 );
                spawnEffects(3, 6, bonus.x, bonus.y );
                // Only enemies within 240 of the pickup and of a type other than 7 are removed,
                // scoring 350 each.
                for( int i = 0; i < 4; ++i ) {
                    if(    enemies[i].active
                        && enemies[i].kind != ENEMY_TYPE_UFO  ) {
                        
                        if( isWithinRadius(enemies[i].x, enemies[i].y, bonus.x, bonus.y, 240) ) {
                            spawnEffects(0, 2, enemies[i].x, enemies[i].y );
                            enemies[i].active = false;
                            addScore(enemies[i].x, enemies[i].y, 350);
                        } 
                    }
                }
                playSound(40, 50, 1);
                break;
                
            case 11:
                player.effects[bonus.type] = 8000;
                player.effects[FLAG_GHOST] = 0;
                addScore(bonus.x, bonus.y, 800 );
                playSound(57, 50, 1);
                break;
                
            case 12:
                player.effects[bonus.type] = 12000;
                addScore(bonus.x, bonus.y, 350 );
                playSound(56, 50, 1);
                break;
                
            case 13:
                player.effects[bonus.type] = 1;
                addScore(bonus.x, bonus.y, 700 );
                playSound(26, 50, 1);
                break;
                
            case 14:
                addScore(bonus.x, bonus.y, 650 );
                teleportShip();
                playSound(60, 50, 1);
                break;
                
            case 15:
                addScore(bonus.x, bonus.y, 500 );
                player.effects[bonus.type] = 9000;
                // Jumps forward by 1 + nextRandom()%3 slots. When effects[15] runs out,
                // updateHeroState calls enterWorld(levelWorld) again.
                enterWorld( levelWorld + 1 + nextRandom()%3 );
                playSound(60, 50, 1);
                break;
                
            case 16:
                // Flag 16 is set only in Sky Lane or The Void.
                if( worldType != WORLD_SKY_LANE && worldType != WORLD_VOID ) {
                    player.effects[bonus.type] = 0;
                } else {
                    player.effects[bonus.type] = 1;
                }
                player.effects[FLAG_WINGS] = 0;
                addScore(bonus.x, bonus.y, 250 );
                playSound(56, 50, 1);
                break;
                
            case 17:
                player.effects[3] = 0;
                // Flag 17 is set only for other worlds. It also saves the current position in
                // savedX and savedY.
                if( worldType != WORLD_SKY_LANE && worldType != WORLD_VOID ) {
                    player.effects[bonus.type] = 1;
                } else {
                    player.effects[bonus.type] = 0;
                }
                player.savedX = player.x;
                player.savedY = player.y;
                player.effects[FLAG_BOOTS] = 0;
                addScore(bonus.x, bonus.y, 250 );
                playSound(56, 50, 1);
                break;
                
            case 18:
                addScore(bonus.x, bonus.y, 400 );
                player.effects[bonus.type] = 14000;
                playSound(17, 50, 1);
                break;
                
            case 19:
                addScore(bonus.x, bonus.y, 650 );
                player.effects[bonus.type] = 14000;
                playSound(24, 50, 1);
                break;
                
            case 20:
                player.effects[bonus.type] = 8000;
                addScore(bonus.x, bonus.y, 650 );
                playSound(61, 50, 1);
                break;
                
            case 21:
                addScore(bonus.x, bonus.y, 1000 );
                playSound(25, 50, 1);
                break;
                
            // Reached only for types outside 0 to 21, such as a forced type or a world id beyond
            // that range.
            default:
                addScore(bonus.x, bonus.y, 1234 );
                break;
            
        }
    }

    /**
     * Lays out a text button whose width is the text plus 21 pixels on each side and whose height
     * is always 31. It uses the Graphics anchor bits: HCENTER (1) or RIGHT (8) moves x by half or
     * all of the width, and VCENTER (2) or BOTTOM (32) moves y up by 15 or 31. Any other anchor
     * keeps the top-left.
     */
    private static int addTextButton(int kind, int parent, String text, int x, int y, int anchor, int layer) {
        int width = 21 + measureText(3, text) + 21;
        int node = addTextNode(kind, parent, text, (anchor & 0xD) == 1 ? x - (width >> 1)
                : (anchor & 0xD) == 8 ? x - width : x, (anchor & 0x32) == 2 ? y - 15
                : (anchor & 0x32) == 32 ? y - 31 : y, width, 31);
        // drawUiNode draws kind 3 as boxed text without reading slot 1, so only other kinds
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
     * Uses the same anchoring as addTextButton but is sized to the image. Style 3, with image
     * and frame in slots 2 and 3, is what drawUiNode draws as a centered sprite.
     */
    private static int addImageButton(int kind, int parent, int image, int frame, int x, int y, int anchor, int layer) {
        int width = getSpriteWidth(image);
        int height = getSpriteHeight(image);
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
        drawButtonBackground(x, y, width, state == 2 || state == 1);
        drawText(3, text, x + (width >> 1), y + (height + getFontHeight(3) >> 1), 33);
    }

    /**
     * The left cap is at x, the right cap at x + width - 21, and the middle is tiled in pieces of
     * at most 45 pixels. When width is under 42 the middle loop does not run and the right cap is
     * drawn at x + 21.
     */
    private static void drawButtonBackground(int x, int y, int width, boolean pressed) {
        int sprite = pressed ? 12 : 9;
        int segX = x;
        int endX = x + width - 21;
        drawSpriteAt(sprite, segX, y, 20, 0);
        segX += 21;
        while (segX < endX) {
            int segWidth = endX - segX > 45 ? 45 : endX - segX;
            drawClippedSprite(sprite + 1, segX, y, 20, segWidth, 31, 0, 0);
            segX += segWidth;
        }
        drawSpriteAt(sprite + 2, segX, y, 20, 0);
    }

    /**
     * Draws a node only in phase 0. Returns false only for a kind the default branch does not
     * know, and true otherwise.
     */
    private static boolean drawUiNode(int node, int phase, int x, int y, int width, int height) {
        if (phase == 0) {
            String nodeText = getSpriteName(node);
            int kind = getSlot(node, 0);
            switch (kind) {
                // Message box with pendingText under the title line and strings[25] at three
                // quarters of the height. The clip is reset to the full 240x320 screen first.
                case 100: {
                    int fontHeight = getFontHeight(3);
                    int top = y + 9;
                    setClip(0, 0, 240, 320);
                    drawFrame(x, y, width, height);
                    drawText(3, pendingText, x + (width >> 1), top + fontHeight, 33);
                    drawText(3, strings[25], x + (width >> 1)
                            , y + (height * 3 >> 2), 33);
                    break;
                }
                case 102: {
                    if (endCountdown >= 0) {
                        if (currentLevel == 47) {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 240, 320);
                        }
                        // Level 47 clears the screen to black and uses its own title. A frame too
                        // narrow for the title is widened to the title width plus 3 and centered
                        // on x 120. Otherwise it keeps the given x.
                        String title = currentLevel == 47 ? strings[73] : strings[65 + levelWorld];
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
                        drawText(textFont, textLeft, textTop, scrollPos >> 10);
                        // scrollPos is kept shifted left by 10 and drawn at scrollPos >> 10, so
                        // line tops are shifted the same way before comparing: a line top of 5
                        // means 5120. The first button is enabled while scrollPos is above 0. The
                        // second is enabled while a line top exists and scrollPos is below the
                        // last one.
                        setButtonStates(scrollPos > 0, topLineCount > 0 && scrollPos < lineTops[topLineCount - 1] << 10);
                    } else {
                        // When endCountdown is negative, the frame is sized to fit both lines and is
                        // always centered.
                        int frameWidth = width;
                        if (frameWidth < measureText(3, strings[62])) {
                            frameWidth = 3 + measureText(3, strings[62]);
                        }
                        if (frameWidth < measureText(3, strings[25])) {
                            frameWidth = 3 + measureText(3, strings[25]);
                        }
                        int frameX = 120 - frameWidth / 2;
                        drawFrame(frameX, y, frameWidth, height);
                        int fontHeight = getFontHeight(3);
                        int textY = y + 9 - 1 + fontHeight;
                        drawText(3, strings[62], frameX + (frameWidth >> 1), textY, 33);
                        drawText(3, strings[25], frameX + (frameWidth >> 1)
                                , y + (height * 3 >> 2), 33);
                    }
                    break;
                }
                case 103: {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    getFontHeight(3);
                    drawText(textFont, textLeft, textTop, scrollPos >> 10);
                    boolean canPageUp = scrollPos > 0;
                    boolean canPageDown = topLineCount > 0 && scrollPos < lineTops[topLineCount - 1] << 10;
                    // Button states are left unchanged while isLayouting is set.
                    if (!isLayouting) {
                        setButtonStates(canPageUp, canPageDown);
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
                                    drawBoxedText(nodeText, x, y, width, height, state);
                                } else if (style == 3) {
                                    int imageWidth = getSpriteWidth(getSlot(node, 2));
                                    int imageHeight = getSpriteHeight(getSlot(node, 2));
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
                                    drawSpriteAt(image, imageX, imageY, 20, frame);
                                }
                                break;
                            }
                            if (kind == 4) {
                                drawButtonBackground(x, y, width, state == 2 || state == 1);
                                drawText(3, getSpriteName(node), x + 21, y + (height + getFontHeight(3) >> 1), 36);
                                break;
                            }
                            if (kind == 6) {
                                drawSpriteAt(isSpriteActive(node) ? 447 : 448, x + width / 2, y + height / 2, 3, 0);
                                break;
                            }
                            // Slider: the knob position is clamped to the track, from x to x +
                            // width.
                            if (kind == 5) {
                                drawSpriteAt(449, x, y + height / 2, 6, 0);
                                int knobX = x + interpolatedX(node);
                                if (knobX < x) {
                                    knobX = x;
                                }
                                if (knobX > x + width) {
                                    knobX = x + width;
                                }
                                drawSpriteAt(450, knobX, y + height / 2, 3, 0);
                                break;
                            }
                            return false;
                        case 1019:
                        case 1020:
                        case 3:
                            drawBoxedText(nodeText, x, y, width, height, state);
                    }
                    break;
                }
            }
        }
        return true;
    }

    private static int createLeftButton(int kind, int parent, int image) {
        // Anchor 36 is LEFT|BOTTOM at (3, 315), the bottom-left corner. createRightButton uses 40,
        // RIGHT|BOTTOM, at (237, 315) for the bottom-right.
        int node = addImageButton(kind, 0, image, 0, 3, 315, 36, 7427351);
        addKeyBinding(node, 262162, 1);
        removeSpriteFlags(node, 128);
        return node;
    }

    private static int createRightButton(int kind, int parent, int image) {
        int node = addImageButton(kind, 0, image, 0, 237, 315, 40, 7427351);
        addKeyBinding(node, 13, 1);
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
        drawSpriteAt(1, x, y, 20, 0);
        drawSpriteAt(1, x + width, y, 24, 4);
        drawSpriteAt(3, x, separatorY, 20, 0);
        drawSpriteAt(3, x + width, separatorY, 24, 4);
        drawSpriteAt(7, x, bottomY, 20, 0);
        drawSpriteAt(7, x + width, bottomY, 24, 4);
        // Horizontal edges are tiled in pieces of at most 63 pixels between the side margins. The
        // side edges cover only the body, from bodyTop down.
        for (int segX = innerLeft; segX < innerRight; segX += 63) {
            int segWidth = innerRight - segX > 63 ? 63 : innerRight - segX;
            drawClippedSprite(2, segX, y, 20, segWidth, 9, 0, 0);
            drawClippedSprite(4, segX, separatorY, 20, segWidth, 8, 0, 0);
            drawClippedSprite(8, segX, bottomY, 20, segWidth, 9, 0, 0);
        }
        for (int segY = bodyTop; segY < bottomY; segY += 63) {
            int segHeight = bottomY - segY > 63 ? 63 : bottomY - segY;
            drawClippedSprite(5, x, segY, 20, 9, segHeight, 0, 0);
            drawClippedSprite(6, innerRight, segY, 20, 9, segHeight, 0, 0);
        }
        // The fills come after the border sprites, so anything those sprites draw inside these
        // rectangles is painted over. The title band spans the full width.
        graphics.setColor(15986922);
        graphics.fillRect(innerLeft, bodyTop, innerRight - innerLeft, bottomY - bodyTop);
        graphics.setColor(16776899);
        graphics.fillRect(x, titleTop, width, separatorY - titleTop);
    }

    /**
     * A text box whose width is the wider of pendingText and strings[25] plus 18, at least 85,
     * centred on x=120. For example, widths 50 and 70 give a box 88 wide at x=76.
     */
    private static void layoutDialog() {
        // A value of -1 means the dialog is not built, so the old nodes are released before new ones
        // are added.
        if (dialogBoxId != -1) {
            clearDialog();
        }
        if (hasPending && hasNode(selectedId)) {
            pendingName = getSpriteName(selectedId);
        }

        clearView();

        int textWidth = measureText(3, pendingText);
        int titleWidth = measureText(3, strings[25]);
        int maxWidth = textWidth >= titleWidth ? textWidth : titleWidth;
        int boxWidth = maxWidth + 18;
        if (boxWidth < 85) {
            boxWidth = 85;
        }
        int boxX = 120 - (boxWidth >> 1);

        dialogBoxId = addRectNode(100, 0, boxX, 120, boxWidth, 81, true);
        setSpriteLayer(dialogBoxId, Integer.MAX_VALUE);

        leftButtonId = createLeftButton(1000, 0, 17);
        cancelButtonId = createRightButton(1001, 0, 15);
    }

    /**
     * Resets the ids to -1 so that layoutDialog can tell the dialog is gone.
     */
    private static void clearDialog() {
        dismissSprite(dialogBoxId);
        dismissSprite(leftButtonId);
        dismissSprite(cancelButtonId);
        leftButtonId = -1;
        cancelButtonId = -1;
        dialogBoxId = -1;
    }

    private static void showEndingPage() {
        cameraLocked = false;

        // The index works out to currentLevel + 27, so currentLevel in 47..51 reads entries 74..78.
        String pageText = strings[74 + (1 + currentLevel - 48)];
        setupTextBox(3, pageText, 7, 7, 225, 260, 0, 0, 8, true);
        setPageAnchor(-1, true);

        endingPanelId = addRectNode(103, 0, 8, 4, 225, 313, true);
        setSpriteLayer(endingPanelId, 32767);

        leftButtonId = createLeftButton(1017, 0, 17);
        setSpriteLayer(leftButtonId, 8388607);

        pageUpButtonId = addImageButton(1009, endingPanelId, 20, 0, 113, 290, 33, 100);
        pageDownButtonId = addImageButton(1010, endingPanelId, 21, 0, 113, 305, 33, 100);

        // Both page buttons start with bit 64 cleared.
        setSpriteBits(pageUpButtonId, 64, false);
        setSpriteBits(pageDownButtonId, 64, false);
    }

    private static void showInfoMenu() {
        int boxWidth;
        int boxHeight;

        // A non-negative endCountdown gets the full stats box; otherwise the box is a small 174x81
        // one with two buttons.
        if (endCountdown >= 0) {
            boxWidth = 195;
            boxHeight = 310;
            int startY = 5 + (getFontHeight(3) << 1);
            int statsHeight = 310 - (getFontHeight(3) << 1) - 24 - 12;

            // Same formula as player.health in loadLevelData, so both sides of "x / max" are in
            // half-steps. For example, currentLevel=17 gives 8+4+0=12, shown as 6; currentLevel=47 gives 20,
            // shown as 10.
            int maxHealth = 8 + (currentLevel / 8) * 2 + (currentLevel / 40) * 2;
            if (maxHealth > 20) {
                maxHealth = 20;
            }
            maxHealth >>= 1;

            // player.health counts half-steps, so 13 displays as "6.5 / max".
            String healthStr = (player.health >> 1)
                    + ((player.health & 1) != 0 ? ".5 / " : " / ") + maxHealth;
            String scoreStr = formatNumber(player.score) + " / " + formatNumber(targetScore);
            String timeLeftStr;
            // loadLevelData stores seconds times 1000, so a stored -1 becomes the -1000 that
            // prints "N/A".
            if (levelTimer == -1000) {
                timeLeftStr = "N/A";
            } else {
                timeLeftStr = (levelTimer / 1000) + " / "
                        + levelTable[currentLevel * 6 + 3];
            }

            // Assumes difficulty is in 1..6, with six strings per levelWorld.
            String difficultyStr = strings[414 + levelWorld * 6 + (difficulty - 1)];

            String desc = strings[60];
            desc = replacePlaceholder(desc, healthStr, 1);
            desc = replacePlaceholder(desc, scoreStr, 2);
            desc = replacePlaceholder(desc, timeLeftStr, 3);
            desc = replacePlaceholder(desc, difficultyStr, 4);

            setupTextBox(3, desc, 28, startY, 184, statsHeight, 2, 2, 8, true);
            setPageAnchor(-1, true);
        } else {
            boxWidth = 174;
            boxHeight = 81;
        }

        int boxX = 120 - (boxWidth >> 1);
        int boxY = 160 - (boxHeight >> 1);
        infoWindowId = addRectNode(102, 0, boxX, boxY, boxWidth, boxHeight, true);
        setSpriteLayer(infoWindowId, 7427350);

        if (endCountdown >= 0) {
            int buttonY = boxHeight - 6;

            leftButtonId = createLeftButton(1016, 0, 17);

            int center = 120;
            // Shift binds looser than minus, so this is 120 - ((240 - boxWidth) >> 1). With
            // boxWidth 195 that is 98.
            int left = center - (240 - boxWidth >> 1);
            pageUpButtonId = addImageButton(1009, infoWindowId, 20, 0, left, buttonY - 15, 33, 100);
            pageDownButtonId = addImageButton(1010, infoWindowId, 21, 0, center - (240 - boxWidth >> 1), buttonY, 33, 100);

            setSubtreeEnabled(pageUpButtonId, true);
            setSpriteBits(pageUpButtonId, 64, true);
            setSubtreeEnabled(pageDownButtonId, true);
            setSpriteBits(pageDownButtonId, 64, true);
            return;
        }
        leftButtonId = createLeftButton(1014, 0, 17);
        cancelButtonId = createRightButton(1015, 0, 15);
    }

    private static void clearLevelInfo() {
        dismissSprite(infoWindowId);
        dismissSprite(leftButtonId);
        leftButtonId = -1;
        // Only the small-box branch of showInfoMenu creates a cancel button, so it may already be
        // -1.
        if (cancelButtonId != -1) {
            dismissSprite(cancelButtonId);
            cancelButtonId = -1;
        }
        clearView();
        infoWindowId = -1;
        pageUpButtonId = -1;
        pageDownButtonId = -1;
    }

    private static void playMenuMusic() {
        playMusic(38, true);
    }

    /**
     * levelWorld 3 maps to sprite 0. Other slots map to 279 upward with 3 skipped: 0→279, 1→280,
     * 2→281, 4→282.
     */
    private static void drawScreen(int layout) {
        int spriteId;
        if (levelWorld == 3) {
            spriteId = 0;
        } else if (levelWorld < 3) {
            spriteId = 279 + levelWorld;
        } else {
            spriteId = 279 + levelWorld - 1;
        }

        switch (layout) {
            case 6:
            case 7:
                break;
            default:
                spriteId = 0;
                break;
        }

        // The width of the black side bars. A 200-wide sprite gives 1 + 20 = 21.
        int edgeWidth = 1 + (240 - getSpriteWidth(spriteId) >> 1);
        int bottomMargin = getSpriteHeight(spriteId);

        switch (layout) {
            case 6:
            case 7:
                graphics.setColor(0);
                graphics.fillRect(0, 0, edgeWidth, 320);
                graphics.fillRect(240 - edgeWidth - 1, 0, edgeWidth + 5, 320);
                graphics.fillRect(edgeWidth, 0, 242 - (edgeWidth << 1), 320 - bottomMargin);
                // spriteId above was computed from levelWorld before this refresh from the level
                // row.
                levelWorld = levelTable[currentLevel * 6];
                drawSpriteAt(spriteId, 120, 320, 33, 0);
                break;
            default:
                graphics.setColor(0);
                graphics.fillRect(0, 0, edgeWidth, 320);
                graphics.fillRect(240 - edgeWidth - 1, 0, edgeWidth + 7, 320);
                graphics.fillRect(edgeWidth, 0, 240 - (edgeWidth << 1), 320 - bottomMargin + 1);
                levelWorld = levelTable[currentLevel * 6];
                drawSpriteAt(spriteId, 120, 320, 33, 0);
                break;
        }

        switch (layout) {
            case 0:
                // Item flags 1 and 4 are the text-page layouts, which draw no title. The title
                // uses sprite 451 when there is more than 100 px above the list. Otherwise it uses
                // text, but only if the text fits the width and the space above the list.
                if (!onSplash && getMenuType(layout) != 1 && getMenuType(layout) != 4) {
                    if (listBottom > 100) {
                        drawSpriteAt(451, 120, 10, 17, 0);
                    } else if (measureText(3, strings[38]) < 240
                            && listBottom > 10 + getFontHeight(3)) {
                        drawText(3, strings[38], 120, 10, 17);
                    }
                }
                break;
            case 6:
                if (currentLevel <= bestLevel) {
                    if (playButtonId == -1) {
                        playButtonId = createLeftButton(1008, 0, 17);
                    }
                } else if (playButtonId != -1) {
                    dismissSprite(playButtonId);
                    playButtonId = -1;
                }
                break;
            case 7:
                int entry = levelTable[currentLevel * 6 + 4];
                int index = entryTable[entry - 180 + introPage];
                // Entries of 90 and above map to strings[39 + (index - 90)]. Anything lower
                // sets actionTimer to -1.
                if (index >= 0 && index >= 90) {
                    drawText(3, strings[39 + (index - 90)], 120, 10, 17);
                } else {
                    actionTimer = -1;
                }
                break;
        }

        if (layout == 7) {
            // scrollPos has 10 fractional bits, like lineTops << 10. A line top of 5 compares
            // as 5120. The second button is enabled only when a line top exists and
            // scrollPos is below the last one.
            drawText(textFont, textLeft, textTop, scrollPos >> 10);
            setButtonStates(scrollPos > 0, topLineCount > 0 && scrollPos < (lineTops[topLineCount - 1] << 10));
        } else if (layout == 6) {
            String rewriteStr = strings[83];
            rewriteStr = replacePlaceholder(rewriteStr, (currentLevel + 1) + "", 1);
            drawText(3, rewriteStr, 120, 5 + (42 - getFontHeight(3)) / 2, 17);
            drawText(textFont, textLeft, textTop, scrollPos >> 10);
            setButtonStates(scrollPos > 0, topLineCount > 0 && scrollPos < (lineTops[topLineCount - 1] << 10));
        } else if (getMenuType(layout) == 1 || getMenuType(layout) == 4) {
            drawText(textFont, textLeft, textTop, scrollPos >> 10);
            setButtonStates(scrollPos > 0, topLineCount > 0 && scrollPos < (lineTops[topLineCount - 1] << 10));
        }
        paintScene();
    }

    /**
     * Does nothing unless both page buttons exist.
     */
    private static void setButtonStates(boolean upEnabled, boolean downEnabled) {
        if (pageUpButtonId != -1 && pageDownButtonId != -1) {
            setSubtreeEnabled(pageUpButtonId, upEnabled);
            setSpriteBits(pageUpButtonId, 64, upEnabled);
            setSubtreeEnabled(pageDownButtonId, downEnabled);
            setSpriteBits(pageDownButtonId, 64, downEnabled);
        }
    }

    /**
     * dataTable[975 + layout] is an offset into the block at 878. At that offset, [0] is the type,
     * [2] the child count and [3...] the child ids, where -1 is empty. Each child record sits at
     * 988 + child*4: [0] control type, [1] value flag, [2] visibility (2 hides it), [3] string
     * index.
     */
    private static void buildEntryList(int layout) {
        clearView();
        navigationMode = 1;

        panelId = addRectNode(1, 0, 0, 0, 240, 320, true);

        if (getMenuType(layout) != 0 && getMenuType(layout) != 5) {
            if (getMenuType(layout) == 1 || getMenuType(layout) == 4) {
                getFontHeight(3);
                setupTextBox(3, menuText, 20, 31, 200, 244, 2, 2, 8, true);
                setPageAnchor(-1, true);

                // Forcing -1 makes both blocks below run, so every build adds fresh page buttons.
                pageUpButtonId = -1;
                pageDownButtonId = -1;

                if (pageUpButtonId == -1) {
                    pageUpButtonId = addImageButton(1009, panelId, 20, 0, 120, 290, 33, 100);
                    setSpriteBits(pageUpButtonId, 64, true);
                    setSubtreeEnabled(pageUpButtonId, true);
                }
                if (pageDownButtonId == -1) {
                    pageDownButtonId = addImageButton(1010, panelId, 21, 0, 120, 305, 33, 100);
                    setSpriteBits(pageDownButtonId, 64, true);
                    setSubtreeEnabled(pageDownButtonId, true);
                }
            }
        } else {
            int baseOffset = dataTable[layout + 975];

            int visibleCount;
            short typeCheck = dataTable[878 + baseOffset];
            if (typeCheck == 5 || typeCheck == 0) {
                int count = 0;
                for (int i = 3; i < dataTable[878 + (baseOffset + 2)] + 3; i++) {
                    short child = dataTable[878 + (baseOffset + i)];
                    if (child != -1 && dataTable[988 + ((child << 2) + 2)] != 2) {
                        count++;
                    }
                }
                visibleCount = count;
            } else {
                visibleCount = 0;
            }

            int boxWidth = getNodeWidth(panelId);
            // Rows are 31 px tall and the last row ends at y=286. With 3 rows, lineY starts at 224
            // and listBottom, the top of the first row, is 193.
            int lineY = 286 - (visibleCount - 1) * 31;
            listBottom = lineY - 31;

            for (int j = 0; j < visibleCount; j++) {

                int childBase = dataTable[layout + 975];
                int itemPointer = 0;
                int foundIndex = -1;

                // find the j-th visible child of this entry
                for (int k = 3; k < dataTable[878 + (childBase + 2)] + 3; k++) {
                    short cur = dataTable[878 + (childBase + k)];
                    if (cur != -1 && dataTable[988 + ((cur << 2) + 2)] != 2) {
                        if (itemPointer == j) {
                            foundIndex = cur;
                            break;
                        }
                        itemPointer++;
                    }
                }

                // visibleCount came from the same visibility test, so a match is found for every j
                // below it.
                short entryIndex = (short) foundIndex;
                short controlType = dataTable[988 + (entryIndex << 2)];
                String entryText = strings[dataTable[988 + ((entryIndex << 2) + 3)]];

                int rowId;
                switch (controlType) {
                    case 4:
                        StringBuffer labelBuffer = new StringBuffer();
                        labelBuffer.append(entryText).append(": ");
                        String labelText = labelBuffer.toString();

                        int valueFlag = dataTable[988 + ((entryIndex << 2) + 1)];

                        int labelWidth = measureText(3, labelText);
                        // 21 px padding each side, a 3 px gap and a 14 px check box. A 60 px label
                        // gives a 119-wide row at x=61.
                        int rectWidth = labelWidth + 21 + 3 + 14 + 21;
                        int rectX = 120 - (rectWidth >> 1);
                        int rectY = lineY - 31;

                        rowId = addRectNode(4, panelId, rectX, rectY, rectWidth, 31, true);
                        setSpriteName(rowId, labelText);

                        int checkBoxId = addRectNode(6, rowId, labelWidth + 21 + 3, 8, 14, 14, true);
                        sprites[findSpriteIndex(checkBoxId)].drawMode = 3;
                        setNodeProp(checkBoxId, 0, valueFlag);

                        // A negative flag or a zero byte in options shows the box unchecked.
                        int isChecked = valueFlag >= 0 && options[valueFlag] != 0 ? 1 : 0;
                        setNodeProp(checkBoxId, 1, isChecked);

                        setSlot(rowId, 4, 1);
                        setSlot(rowId, 5, checkBoxId);
                        setSpriteBits(checkBoxId, 128, true);
                        break;
                    case 5:
                        StringBuffer barLabelBuffer = new StringBuffer();
                        barLabelBuffer.append(entryText).append(": ");
                        String barLabel = barLabelBuffer.toString();

                        // The bar reads options[2] and spans 0..64.
                        int barValue = options[2];
                        int barWidth = 62;
                        int barHeight = 31;
                        int barLabelWidth = measureText(3, barLabel);
                        int barRowWidth = barLabelWidth + 21 + 3 + barWidth + 21;
                        int barY = lineY - 31;

                        rowId = addRectNode(4, panelId, 120 - (barRowWidth >> 1), barY, barRowWidth, barHeight, true);
                        setSpriteName(rowId, barLabel);

                        int maxVal = 64;
                        int minVal = 0;
                        int listIndex = 2;
                        int maxBoundX = barWidth;

                        int sliderId = addRectNode(5, rowId, barLabelWidth + 21 + 3, 8, barWidth, 15, true);
                        sprites[findSpriteIndex(sliderId)].drawMode = 1;
                        setNodeProp(sliderId, 0, listIndex);
                        setNodeProp(sliderId, 1, minVal);
                        setNodeProp(sliderId, 2, maxVal);
                        setNodeProp(sliderId, 3, barValue);
                        setNodeProp(sliderId, 4, 0);
                        setNodeProp(sliderId, 5, 8);

                        int range = maxVal - minVal;
                        setNodeAttr(sliderId, 21, 2);
                        // With range 64 this is 15872 / 63 = 251 in integer division.
                        setNodeAttr(sliderId, 24, 15872 / (range - 1));
                        setSpriteMask(sliderId, 896, true);
                        setNodeBounds(sliderId, 0, 0, maxBoundX, 0);
                        setSpriteMask(sliderId, 4194304, true);

                        if (listIndex != -1) {
                            setSliderValue(sliderId, options[listIndex]);
                        }

                        setSlot(rowId, 4, 1);
                        setSlot(rowId, 5, sliderId);
                        setSpriteBits(sliderId, 128, true);
                        break;
                    default:
                        rowId = addTextButton(3, panelId, entryText, boxWidth >> 1, lineY, 33, -1);
                        if (pendingName != null && entryText.equals(pendingName)) {
                            changeNodeState(rowId, 1);
                            setSelection(rowId);
                        }
                        break;
                }

                // The default focus row is used only when no row was matched by pendingName.
                if (j == cursor && pendingName == null) {
                    setSelection(rowId);
                }

                setSlot(rowId, 1, 1);
                setSlot(rowId, 2, entryIndex);
                setSlot(rowId, 3, j);
                lineY += 31;
            }

            // Cleared so that focus is restored by name once only.
            pendingName = null;

            // Rows grow upwards from the bottom, so a list too long for the panel starts above its
            // top.
            if (listBottom < 0) {
                setSpriteMask(panelId, 28672, true);
                computeChildBounds(panelId);
                int heightVal = getNodeHeight(panelId);
                int widthVal = getNodeWidth(panelId);
                int yMax = heightVal - boundsMaxY;
                int xMax = widthVal - boundsMaxX;
                int yTrim = -boundsMinY;
                int xTrim = -boundsMinX;

                setNodeBounds(panelId,
                    xMax < 0 ? xMax : 0, yMax < 0 ? yMax : 0,
                    xTrim > 0 ? xTrim : 0, yTrim > 0 ? yTrim : 0);
            }
        }

        if (layout == 6) {
            if (currentLevel <= bestLevel) {
                playButtonId = createLeftButton(1008, 0, 17);
            } else {
                playButtonId = -1;
            }

            createRightButton(1003, 0, 15);

            int backBtn = addImageButton(1006, panelId, 22, 0, 3, 5, 20, -1);
            removeSpriteFlags(backBtn, 128);
            addKeyBinding(backBtn, 131076, 1);

            int helpBtn = addImageButton(1007, panelId, 22, 4, 237, 5, 24, -1);
            addKeyBinding(helpBtn, 131078, 1);
            removeSpriteFlags(helpBtn, 128);
            return;
        }

        if (layout == 7) {
            showPageMenu(false);
            createLeftButton(1004, 0, 16);
            createRightButton(1005, 0, 19);
            return;
        }

        if (hasSoftKeyLabels()) {
            int labelId;
            if (getLeftSoftKeyLabel() != -1) {
                // Anchor 36 is Graphics BOTTOM|LEFT, pinning the label to the bottom-left corner.
                // The 40 below is BOTTOM|RIGHT.
                labelId = addTextButton(1019, 0, strings[getLeftSoftKeyLabel()], 3, 315, 36, 7427351);
                addKeyBinding(labelId, 262162, 1);
                removeSpriteFlags(labelId, 128);
            }

            if (getRightSoftKeyLabel() != -1) {
                labelId = addTextButton(1020, 0, strings[getRightSoftKeyLabel()], 237, 315, 40, 7427351);
                addKeyBinding(labelId, 13, 1);
                removeSpriteFlags(labelId, 128);
            }
            return;
        }

        if (getLeftSoftKeyLabel() != -1) {
            switch (layout) {
                case 0:
                case 2:
                case 4:
                    createLeftButton(1018, 0, 17);
                    break;
                case 1:
                    int labelId = addImageButton(1018, 0, 17, 0, 3, 315, 36, 7427351);
                    removeSpriteFlags(labelId, 128);
                    break;
            }
        }

        if (getRightSoftKeyLabel() != -1) {
            createRightButton(1003, 0, layout == 0 ? 15 : 18);
        }
    }

    private static void startSelectedLevel() {
        clearView();
        worldType = levelWorld = levelTable[currentLevel * 6];
        menuMusicPending = true;
        menuClosing = true;
    }

    /**
     * Any underflow lands on 47 rather than wrapping by num. selectNextLevel likewise lands any overflow
     * on 0.
     */
    private static void selectPreviousLevel(int num) {
        currentLevel -= num;
        if (currentLevel < 0) {
            currentLevel = 47;
        }
        showPageMenu(true);
    }

    private static void selectNextLevel(int num) {
        currentLevel += num;
        if (currentLevel > 47) {
            currentLevel = 0;
        }
        showPageMenu(true);
    }

    private static void showPageMenu(boolean levelSelect) {
        // Centres one font line in a 42 px header starting at y=5. A font height of 16 gives 5 +
        // 13 = 18.
        int titleY = 5 + (42 - getFontHeight(3)) / 2;
        int bodyY = titleY + getFontHeight(3) + 5;
        int bodyHeight = 286 - bodyY;

        if (!levelSelect) {
            bodyY = 10 + getFontHeight(3) + 10;
            bodyHeight = 275 - bodyY;
        }

        // Falls back to fixed spacing when the body would start less than two lines above y=315.
        if (bodyY > 315 - (getFontHeight(3) << 1)) {
            bodyY = 275 - (getFontHeight(3) << 1);
            bodyHeight = 251 - bodyY;
        }

        String page;
        if (levelSelect) {
            page = strings[82];
            page = replacePlaceholder(page, strings[84 + (currentLevel << 1)], 1);
        } else {
            // The +180 and -180 cancel, so this reads strings[levelTable[row+4] + introPage].
            // entryTable, by contrast, is indexed with the 180 subtracted.
            page = strings[180 + levelTable[currentLevel * 6 + 4] - 180 + introPage];
        }

        String bodyText;
        // Pages past bestLevel show the fixed strings[63] instead of the level text.
        if (currentLevel <= bestLevel) {
            bodyText = replacePlaceholder(page, strings[85 + (currentLevel << 1)], 2);
        } else {
            bodyText = strings[63];
        }

        setupTextBox(3, bodyText, 7, bodyY, 225, bodyHeight, 0, 0, 15, true);
        setPageAnchor(-1, true);

        if (pageUpButtonId == -1) {
            pageUpButtonId = addImageButton(1009, panelId, 20, 0, 120, 290, 33, 100);
        }
        if (pageDownButtonId == -1) {
            pageDownButtonId = addImageButton(1010, panelId, 21, 0, 120, 305, 33, 100);
        }

        setSpriteBits(pageUpButtonId, 64, false);
        setSpriteBits(pageDownButtonId, 64, false);
        pageShownTime = currentTime;
    }

    /**
     * Only options 0 and 2 are handled. A byte of zero or less stops sound and arms soundWasOff. The
     * next positive byte acts once and disarms it, so each off-to-on change acts a single time.
     * The action is deferred through musicResumePending when gameStarted is set and inGame is not.
     */
    private static void applySoundOption(int optionIndex) {
        if (optionIndex == 0 || optionIndex == 2) {
            if (options[optionIndex] <= 0) {
                stopAllSounds();
                soundWasOff = true;
                return;
            }
            if (options[optionIndex] > 0 && soundWasOff) {
                if (!inGame && gameStarted) {
                    musicResumePending = true;
                } else {
                    playMusic(38, true);
                }
                soundWasOff = false;
            }
        }
    }

    private static void drawLoadingIndicator() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        if (loaded) {
            String label = strings[19];
            // Cycles 0 to 3 dots with loadingFrame.
            for (int i = 0; i < (loadingFrame & 3); i++) {
                label = label + ".";
            }
            // The x position comes from the width with all three dots, and anchor 20 is TOP|LEFT,
            // so the text does not shift as dots are added.
            loadingWidth = measureText(3, strings[19] + "...");
            drawText(3, label, 120 - loadingWidth / 2, 160, 20);
            return;
        }

        graphics.setColor(16777215);
        // Draws 1 to 3 dots at x = 112, 118 and 124.
        for (int i = 0; i < 1 + loadingFrame % 3; i++) {
            graphics.fillArc(112 + i * 6, 158, 4, 4, 0, 360);
        }
    }

    /**
     * Each currentLevel owns six levelTable entries: [0] world, [1] difficulty, [2] target score,
     * [3] time limit in seconds, [4] and [5] start and end into entryTable (offset by 180).
     */
    private static void loadLevelData() {
        targetScore = levelTable[currentLevel * 6 + 2];
        levelTimer = levelTable[currentLevel * 6 + 3] * 1000;
        worldType = levelWorld = levelTable[currentLevel * 6];
        difficulty = levelTable[currentLevel * 6 + 1];
        clockFrame = 0;
        endCountdown = 0;
        // The result is in 300..799 when nextRandom() is non-negative. Java's % keeps the sign of
        // a negative operand.
        cooldown = 300 + nextRandom() % 500;
        clearEffects();
        deactivateEnemies();

        for (int i = 0; i < 15; i++) {
            scorePopups[i].timer = -1;
        }

        resetPickup();

        // The first entry in 0..21 within the level's range becomes bonus.forcedType. If none is found,
        // bonus.forcedType keeps its previous value.
        for (int i = 0; i < levelTable[currentLevel * 6 + 5] - levelTable[currentLevel * 6 + 4]; i++) {
            int index = entryTable[levelTable[currentLevel * 6 + 4] - 180 + i];
            if (index >= 0 && index <= 21) {
                bonus.forcedType = index;
                break;
            }
        }

        player.velocityX = 0;
        player.velocityY = 0;
        // 16.16 fixed point: 8 << 16 is 524288, meaning 8.0.
        player.x = player.spawnX = 8 << 16;
        player.y = player.spawnY = 12 << 16;
        player.jumpCount = player.jumpTimer = 0;
        player.facingLeft = false;
        player.score = 0;
        player.health = 8 + (currentLevel / 8) * 2 + (currentLevel / 40) * 2;
        if (player.health > 20) {
            player.health = 20;
        }
        player.hitTimer = 0;
        // Clears 22 flags, the same count as the 0..21 range accepted above.
        for (int i = 0; i < 22; i++) {
            player.effects[i] = 0;
        }
        player.animDelay = 0;
        player.idle = true;
        player.animState = 0;
        player.animFrame = 0;
        // showMenuButton is held back in the same case (gameStarted set, inGame clear) that applySoundOption
        // defers.
        if (inGame || !gameStarted) {
            showMenuButton();
        }
        // Uses the worldType set from levelTable at the top of this method.
        playMusic(29 + worldType, retryRequested);
        musicRestart = false;
    }

    private static void exitToLevelMenu() {
        pendingMenu = 6;
        exitRequested = true;
    }

    private static boolean updateGame()
    {
        // While interrupted nothing updates: sound stops and the frame reports false.
        if (exitRequested)
        {
            stopAllSounds();
            hasPending = true;
            return false;
        }

        if (retryRequested)
        {
            loadLevelData();
            retryRequested = false;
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
            needsRepaint = true;
            return true;
        }

        updateShipPhysics();

        // powerup 3 runs the player update twice per frame
        if (player.effects[3] > 0)
        {
            updateShipPhysics();
        }

        if (worldType == 7 && endCountdown != 1)
        {
            spawnEffects(7, 1, 512 * nextRandomMasked(), 668 * nextRandomMasked());
        }

        if (worldType != 7 && player.effects[1] != 0 && endCountdown != 1)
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
                spawnEffects(3, 1 + nextRandom() % 2, 512 * nextRandomMasked(), 668 * nextRandomMasked());
            }
        }

        updateEnemies();
        // Timers below subtract at least 1, so they still run out when a frame reports zero or
        // negative time.
        int elapsed = stepTime <= 0 ? 1 : stepTime;

        for (int i = 0; i < 15; i++)
        {
            if (scorePopups[i].timer > 0)
            {
                if (scorePopups[i].riseTime > 0)
                {
                    scorePopups[i].y -= 410 * stepTime;
                    scorePopups[i].riseTime -= elapsed;
                }

                // Popups rise by 410 per time unit but never above y 81920. Reaching that
                // limit also ends the rise phase.
                if (scorePopups[i].y < 81920)
                {
                    scorePopups[i].y = 81920;
                    scorePopups[i].riseTime = 0;
                }

                scorePopups[i].timer -= elapsed;
            }
        }

        updateHeroState();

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

                particles[i].x += particles[i].velX * stepTime;
                particles[i].y += particles[i].velY * stepTime;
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
                    deactivateEnemies();
                }

                endCountdown = 2000;
                vibrate(100);
                playSound(23, 50, 1);
                playSound(7, 50, 1);
            }
        }

        else if (endCountdown > 0)
        {
            if (listBottom != 0)
            {
                clearView();
                listBottom = 0;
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
                if (currentLevel == 47)
                {
                    playMusic(37, true);
                    showEndingPage();
                }

                else
                {
                    showInfoMenu();
                }
            }
        }

        else if (endCountdown < 0)
        {
            if (listBottom != 0)
            {
                clearView();
                listBottom = 0;
            }

            // This mirrors the positive case. A negative countdown climbs toward -1, then shows
            // the result once.
            if (endCountdown < -1 && (endCountdown += deltaTime <= 0 ? 1 : deltaTime) >= -1)
            {
                endCountdown = -1;
                showInfoMenu();
            }
        }

        // powerup 6 mirrors the screen, so left and right swap
        int mirrored = player.effects[FLAG_MIRROR] > 0 ? 1 : 0;

        // Worlds 0 and 7 use free four-way movement unless powerup 16 is set. Powerup 17 forces
        // free movement in every world.
        if ((worldType != WORLD_SKY_LANE && worldType != WORLD_VOID || player.effects[FLAG_BOOTS] != 0) && player.effects[FLAG_WINGS] == 0)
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
            if (player.jumpTimer == 0 && (player.jumpCount < 3 || player.effects[18] > 0))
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

        needsRepaint = true;

        // A pending restart wins over a resume. A resume also needs a track to have been chosen
        // (currentMusic > -1).
        if (musicRestart)
        {
            playMusic(currentMusic, true);
            musicRestart = false;
        }

        else if (musicResumePending && currentMusic > -1)
        {
            playMusic(currentMusic, true);
            musicResumePending = false;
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
                if (player.effects[FLAG_MIRROR] > 0)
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
                clockFrame = 24 - 24 * levelTimer / (levelTable[currentLevel * 6 + 3] * 1000);

                // While powerup 6 runs the clock backwards, the timer is capped at the full limit
                // and the powerup ends there.
                if (player.effects[FLAG_MIRROR] > 0 && levelTimer >= levelTable[currentLevel * 6 + 3] * 1000)
                {
                    levelTimer = levelTable[currentLevel * 6 + 3] * 1000;
                    player.effects[FLAG_MIRROR] = 0;
                }

                // Time can only run out when the clock is not reversed. The timer is pinned at 0
                // and the dial at frame 0 before explodeShip.
                if (player.effects[FLAG_MIRROR] == 0 && levelTimer < 0)
                {
                    clockFrame = 0;
                    levelTimer = 0;
                    explodeShip();
                }
            }

            drawSpriteAt(314, 17, 40, 33, 0);

            // the clock hand is built from six frames, mirrored and rotated per quarter
            if (clockFrame < 6)
            {
                drawSpriteAt(292 + clockFrame, 19, 33, 33, 0);
            }

            else if (clockFrame < 12)
            {
                drawSpriteAt(292 + (6 - clockFrame % 6), 19, 33, 33, 5);
            }

            else if (clockFrame < 18)
            {
                drawSpriteAt(292 + clockFrame % 6, 19, 33, 33, 2);
            }

            else if (clockFrame < 24)
            {
                drawSpriteAt(292 + (6 - clockFrame % 6), 19, 33, 33, 4);
            }

            else
            {
                drawSpriteAt(292, 19, 33, 33, 0);
            }
        }

        if (player.health > 0 && endCountdown == 0)
        {
            int count = 0;
            // The icons sit one font-4 line above the bottom edge, over the score line.
            int iconY = 320 - getFontHeight(4);

            for (int i = 0; i < 22; i++)
            {
                if (player.effects[i] != 0)
                {
                    count++;
                }
            }

            // Active powerup icons are centred on x = 120 at 22 pixels each. Three icons, for
            // example, start at 120 - 33 = 87.
            int iconX = 120 - (count * 22 >> 1);

            for (int i = 0; i < 22; i++)
            {
                if (player.effects[i] != 0)
                {
                    drawSpriteAt(i + 425, iconX, iconY, 36, 0);
                    iconX += 22;
                }
            }
        }

        int heartY = 27;

        // Heart slots are min(20, 8 + 2*(currentLevel/8) + 2*(currentLevel/40)), halved, and each
        // heart holds two health points. For currentLevel 16 that gives 12 slots, so 6 hearts. From
        // currentLevel 40 on it gives 20 slots, so 10 hearts.
        for (int i = 0; i < (8 + (currentLevel / 8 << 1) + (currentLevel / 40 << 1) > 20 ? 20 : 8 + (currentLevel / 8 << 1) + (currentLevel / 40 << 1)) >> 1; i++)
        {
            // A heart is full when health passes both of its halves, half when health equals its
            // odd point, and empty otherwise. With health 5 the third heart (i = 2) is half.
            if (player.health > (i << 1) + 1)
            {
                drawSpriteAt(315, 229, heartY, 17, 0);
            }

            else if (player.health < (i << 1) + 1)
            {
                drawSpriteAt(317, 229, heartY, 17, 0);
            }

            else
            {
                drawSpriteAt(316, 229, heartY, 17, 0);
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

            if (player.effects[1] != 0)
            {
                // Powerup 1 shakes the backdrop with two sine waves from a 512-entry table. The
                // gap left at the top and a 10 pixel strip at the bottom are painted black.
                rowY = (sineTable[player.effects[1] & 0x1ff] >> 7) + (sineTable[(player.effects[1] * 3 >> 3) + 128 & 0x1ff] >> 6);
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

        if (player.effects[12] > 0)
        {
            graphics.setColor(11141120);

            for (int i = 0; i < 4; i++)
            {
                if (enemies[i].active && enemies[i].kind != 7)
                {
                    int screenX;

                    if (player.effects[FLAG_MIRROR] > 0)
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

                    switch (enemies[i].kind)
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
                            // of one. The shifts scale velX and velY by 256, 192, 128 and 64, and
                            // each offset then keeps 3/8 of that. With a direction of 1, the
                            // centres sit 96, 72, 48 and 24 pixels out.
                            int dx1 = enemies[i].velX << 19 >> 11;
                            int dy1 = enemies[i].velY << 19 >> 11;
                            drawExplosion(screenX + ((dx1 >> 1) - (dx1 >> 3)), screenY + ((dy1 >> 1) - (dy1 >> 3)), 62);
                            int dx2 = (enemies[i].velX << 19) - (enemies[i].velX << 17) >> 11;
                            int dy2 = (enemies[i].velY << 19) - (enemies[i].velY << 17) >> 11;
                            drawExplosion(screenX + ((dx2 >> 1) - (dx2 >> 3)), screenY + ((dy2 >> 1) - (dy2 >> 3)), 62);
                            int dx3 = enemies[i].velX << 18 >> 11;
                            int dy3 = enemies[i].velY << 18 >> 11;
                            drawExplosion(screenX + ((dx3 >> 1) - (dx3 >> 3)), screenY + ((dy3 >> 1) - (dy3 >> 3)), 60);
                            int dx4 = enemies[i].velX << 17 >> 11;
                            int dy4 = enemies[i].velY << 17 >> 11;
                            drawExplosion(screenX + ((dx4 >> 1) - (dx4 >> 3)), screenY + ((dy4 >> 1) - (dy4 >> 3)), 55);
                            // This skips the single circle that the other types get below.
                            continue;
                        }

                    default:
                        break;
                    }

                    drawExplosion(screenX, screenY, diameter);
                }
            }
        }

        if (player.effects[FLAG_ARMOUR] > 0)
        {
            graphics.setColor(7842559);

            for (int i = 0; i < 4; i++)
            {
                if (enemies[i].active && enemies[i].kind != 7)
                {
                    int screenX;

                    if (player.effects[FLAG_MIRROR] > 0)
                    {
                        screenX = ((1048576 - enemies[i].x) * 221 / 512 >> 11) + 9;
                    }

                    else
                    {
                        screenX = (enemies[i].x * 221 / 512 >> 11) + 9;
                    }

                    drawExplosion(screenX, enemies[i].y * 320 / 768 >> 11, 35);
                }
            }
        }

        drawEffects();

        // the bonus blinks while its timer runs low
        if (endCountdown == 0 && (bonus.timer >= 800 || bonus.timer % 200 >= 100))
        {
            int screenX;

            if (player.effects[FLAG_MIRROR] > 0)
            {
                screenX = ((1048576 - bonus.x) * 221 / 512 >> 11) + 9;
            }

            else
            {
                screenX = (bonus.x * 221 / 512 >> 11) + 9;
            }

            int screenY = bonus.y * 320 / 768 >> 11;
            int transform;

            if (player.effects[FLAG_MIRROR] > 0)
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
                int drawX = screenX + (sineTable[currentTime >> 1 & 0x1ff] * 14 >> 10);
                int drawY = screenY + (sineTable[currentTime >> 3 & 0x1ff] * 14 >> 10);
                drawSpriteAt(286, drawX, drawY, 3, 0);

                // Kind 21 draws its variant sprite from 409. Other kinds reuse the powerup icon
                // sprites at 425 + kind, as the status bar does.
                if (bonus.type != 21)
                {
                    drawSpriteAt(425 + bonus.type, drawX, drawY, 3, transform);
                }

                else
                {
                    drawSpriteAt(409 + bonus.variant, drawX, drawY, 3, transform);
                }
            }
        }

        drawEnemies();

        if (endCountdown != 1)
        {
            drawShip();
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

            int wallWidth = getSpriteWidth(wallImage + 288);
            int wallHeight = getSpriteHeight(wallImage + 288);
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
                drawSpriteAt(wallImage + 288, wallX, wallY, 20, 0);
                drawSpriteAt(wallImage + 288, 240 - wallX, wallY, 24, 4);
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
                drawSpriteAt(318, x, 283, 20, 0);
                graphics.fillRect(0, 320, 240, 2);
            }
        }

        drawScorePopups();
        drawStatus();
        String targetText = formatNumber(targetScore);
        String scoreText = formatNumber(player.score);
        graphics.setColor(16777215);

        if (endCountdown != 1)
        {
            // Anchor 33 is HCENTER | BOTTOM, which centres "score / target" on the bottom edge.
            drawText(4, new StringBuffer().append(scoreText).append(" / ").append(targetText).toString(), 120, 320, 33);
        }

        paintScene();
    }

    private static void showMenuButton()
    {
        clearView();

        // The button only appears while the level is running. At a settled end state the result
        // screen is shown instead.
        if (endCountdown != 1 && endCountdown != -1)
        {
            int anchor = 40;
            int buttonY = 315;
            int buttonX = 237;
            int width = getSpriteWidth(287);
            int height = getSpriteHeight(287);
            int doubleWidth = width << 1;
            int doubleHeight = height << 1;
            int button;
            // Anchor 40 is BOTTOM | RIGHT in Graphics terms, and the masks 0xd and 0x32 resolve it
            // by hand. The doubled button, 2w by 2h, therefore has its lower right corner at (237,
            // 315).
            setSlot(button = addTextNode(1002, 0, "", (anchor & 0xd) == 1 ? buttonX - (doubleWidth >> 1) : (anchor & 0xd) == 8 ? buttonX - doubleWidth : buttonX,
                    (anchor & 0x32) == 2 ? buttonY - (doubleHeight >> 1) : (anchor & 0x32) == 32 ? buttonY - doubleHeight : buttonY, doubleWidth, doubleHeight), 1, 3);
            setSlot(button, 2, 287);
            setSlot(button, 3, 0);
            listBottom = button;
            setSpriteBits(button, 128, false);
            addKeyBinding(listBottom, 13, 1);
            return;
        }

        showInfoMenu();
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
        stopAllSounds();
        playSound(track, 100, 0);
    }

}
