import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {

    private static int[] workInts;
    private static int workPos;
    private static int workLength;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static short[][] shortTables;
    private static boolean imageFlag = false;
    private static byte[] ioBuffer = new byte[4096];
    private static byte[] sourceBuffer = new byte[88963];
    private static boolean bufferFlag;
    private static int bufferLength;
    private static byte[] targetBuffer = new byte[88963];
    private static Image[] images = new Image[530];
    private static int loadIndex = 0;
    private static int loadCount = 0;
    private static int loadStage = 0;
    private static int loadStep = 1;
    private static boolean[] switches;
    private static VolumeControl volumeControl;
    private static Font fontSmall = Font.getFont(64, 1, 8);
    private static Font fontMedium = Font.getFont(64, 1, 0);
    private static Font fontLarge = Font.getFont(64, 0, 16);
    private static Font smallFont = Font.getFont(0, 0, 8);
    // Font last set on lastFontGraphics, to avoid redundant setFont calls
    private static int lastFontIndex = -1;
    private static int lastFontFrame = -1;
    private static Graphics lastFontGraphics = null;
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    private static int property;
    private static int currentTime2;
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
    private static byte[] options;
    private static byte[] glyphData;
    private static short[] dataTable;
    private static int[] resourceOffsets;
    private static boolean timerActive;
    private static long startTime2;
    private static boolean showLoadingText;
    private static int loadingDots;
    private static DataInputStream dataStream;
    private static String[] strings = new String[462];
    private static int[] keyCodes = new int[20];
    private static boolean[] keyStates = new boolean[80];
    private static boolean[] keyDownEvents = new boolean[20];
    private static int keyEventCount = 0;
    private static boolean keyActivity;
    private static Graphics graphics;
    private static boolean repaintRequested = false;
    private static boolean paintDone;
    private static boolean fastMode;
    private static boolean isPaused;
    private static boolean loadingScreen;
    public static boolean hidden;
    private static boolean gonnaToUpd;
    private static boolean exiting = false;
    private static GameMidlet midlet;
    public static Thread thread;
    private static GameScreen instance;
    private static int lastKeyTime;
    private static Object keyLock = new Object();
    private static boolean menuShown;
    private static boolean demoMode;
    private static boolean darkMode;
    private static boolean hasSelection;
    private static int[] menuItems = new int[5];
    private static int selectedIndex;
    private static int pendingState;
    private static int viewState;
    private static int levelState;
    private static int splashStartTime;
    private static int timeOffset;
    private static int userPauseCounter;
    private static int lastKey;
    private static boolean pendingDraw;

    /**
     * Low seven bits of a pick the font: 0 to 2 and 16 are device fonts, 3 and up are bitmap fonts
     * from glyphData. Bit 0x400 adds a one-pixel black outline.
     */
    private static void drawText(int a, String s, int x, int y, int anchor) {
        if (s == null) {
            s = "";
        }

        // Adjust text position based on anchor for our custom "fonts"
        if ((a & 0x7F) >= 3) {
            x -= computeXOverflow(anchor, measureText(a, s));
            y -= computeYOverflow(anchor, getFontHeight(a));
        }

        // Only change graphics state if it's different from the last time this
        // method was called
        if (lastFontGraphics != graphics || lastFontFrame != property || lastFontIndex != (a & 0x7F)) {
            lastFontGraphics = graphics;
            lastFontFrame = property;
            lastFontIndex = (a & 0x7F);
            graphics.setFont(getFont(a & 0x7F));
        }

        int originalColor = graphics.getColor();

        graphics.setColor(0);

        // Outline: draw the text in black around the final position
        if ((a & 0x400) != 0) {
            if ((a & 0x7F) >= 3) {
                drawString(a & 0x7F, s, x - 1, y);
            } else {
                graphics.drawString(s, x - 1, y, anchor);
            }

            if ((a & 0x7F) >= 3) {
                drawString(a & 0x7F, s, x, y - 1);
            } else {
                graphics.drawString(s, x, y - 1, anchor);
            }

            if ((a & 0x7F) >= 3) {
                drawString(a & 0x7F, s, x + 1, y);
            } else {
                graphics.drawString(s, x + 1, y, anchor);
            }

            if ((a & 0x7F) >= 3) {
                drawString(a & 0x7F, s, x, y + 1);
            } else {
                graphics.drawString(s, x, y + 1, anchor);
            }
        }

        graphics.setColor(originalColor);

        if ((a & 0x7F) >= 3) {
            drawString(a & 0x7F, s, x, y);
            return;
        }
        graphics.drawString(s, x, y, anchor);
    }

    private static int measureText(int font, String s) {
        if ((font & 0x7F) >= 3) {
            int index = font & 0x7F;
            int width = 0;
            for (int c = 0; c < s.length(); c++) {
                int glyph = glyphIndex(index, s.charAt(c));
                // Bitmap glyph widths are one byte each in glyphData, from the offset at
                // dataTable[33 + font - 3].
                width += glyphData[dataTable[33 + (index - 3)] + glyph];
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
            // Bitmap font heights are one byte per font in glyphData, from 870 on.
            return glyphData[870 + (index - 3)];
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

    private static void resetTimer() {
        property = 0;
        sampleCount = 0;
        deltaTime = 0;
        playTime = 0;
        timerFlag = false;
        currentTime2 = (int) System.currentTimeMillis() - timeBase;
        for (int i = 0; i < 4; i++) {
            frameTimes[i] = 0;
        }
        blinkOn = true;
        lastBlinkTime = 0;
    }

    /**
     * Smooths the frame clock. currentTime2 advances by the average step over the last four
     * frames, then a quarter of the remaining gap to the real time is added. With samples at 0,
     * 40, 80 and 120 the step is 40. From 100 that gives 140, then (160 - 140) >> 2 = 5, so 145
     * and deltaTime 45.
     */
    private static void updateTimer() {
        property++;
        previousTime = currentTime2;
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
        deltaTime = currentTime2;
        currentTime2 += averageStep;
        currentTime2 += (frameTime - currentTime2) >> 2;
        deltaTime = currentTime2 - deltaTime;
        // A real jump of more than one second in either direction is treated as a single 10 ms
        // step, so a stalled or reset clock cannot cause a huge or negative move.
        if (realDelta < -1000 || realDelta > 1000) {
            deltaTime = 10;
        }
        if (deltaTime < 0) {
            deltaTime = 0;
        }
        if (isPaused) {
            playTime += deltaTime;
        }
        // blinkOn flips once more than 300 ms of smoothed time has passed since the last flip.
        if (currentTime2 - lastBlinkTime > 300) {
            blinkOn = !blinkOn;
            lastBlinkTime = currentTime2;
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
        long elapsed = System.currentTimeMillis() - startTime2;
        if (elapsed >= 0L && elapsed < 50L) {
            return;
        }
        if (!timerActive) {
            return;
        }

        updateTimer();

        // After a timer reset timeOffset can be ahead of currentTime2. Moving it 1000 back makes
        // the next check below fire at once.
        if (timeOffset > currentTime2) {
            timeOffset = currentTime2 - 1000;
        }

        // Every 300 ms of smoothed time one loading frame is painted and garbage is collected.
        if (currentTime2 - timeOffset > 300) {
            pauseAndGc();
            timeOffset = currentTime2;
            userPauseCounter++;
        }

        startTime2 = System.currentTimeMillis();
    }

    public final void hideNotify() {
        if (demoMode && !darkMode && !exiting) {
            instance.keyPressed(dataTable[18] - 20);
        }
        pauseAudio();

        if (isPaused) {
            resumeMenu();
        }

        hidden = true;
    }

    public final void showNotify() {
        if (!exiting) {
            // Unless fastMode is set, the option for lastKey is applied again at once. Otherwise
            // the redraw is deferred through pendingDraw.
            if (!fastMode && (isPaused || !fastMode)) {
                selectOption(lastKey, true);
            } else {
                pendingDraw = true;
            }
        }

        // Key states are cleared so keys released while hidden do not stay down.
        clearKeys();
        gonnaToUpd = true;

        if (demoMode && !darkMode && !exiting) {
            instance.keyPressed(dataTable[18] - 20);
        }

        hidden = false;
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
        byte[] bytes = loadChunk(0, offset, length, (byte[]) null);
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
            openResource("l", resourceOffsets[0]);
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
        String result = s.substring(0, idx) + replacement + s.substring(idx + placeholder.length(), s.length());
        return result;
    }

    private static void clearKeys() {
        keyEventCount = 0;
        for (int i = 0; i < 80; i++) {
            keyStates[i] = false;
        }
    }

    public final void keyPressed(int keyCode) {
        lastKeyTime = (int) System.currentTimeMillis();
        boolean tooHigh;
        boolean tooLow;
        synchronized (keyLock) {
            keyLock.notifyAll();
            // Codes are stored shifted by +20, so only -20 to 59 fit the 80 key slots. notifyAll
            // wakes anything waiting on keyLock for input.
            tooHigh = keyCode + 20 >= 80;
            tooLow = keyCode < -20;
        }
        if (tooHigh | tooLow) {
            return;
        }
        keyActivity = true;
        // The queue holds at most 19 events. When it is full, every queued event and key state is
        // dropped rather than overwritten.
        if (keyEventCount >= 19) {
            clearKeys();
        }
        keyCode += 20;
        keyCodes[keyEventCount] = keyCode;
        keyDownEvents[keyEventCount] = true;
        keyEventCount++;
    }

    public final void keyReleased(int keyCode) {
        if ((keyCode + 20 >= 80) | (keyCode < -20)) {
            return;
        }
        keyActivity = true;
        if (keyEventCount >= 19) {
            clearKeys();
        }
        keyCode += 20;
        keyCodes[keyEventCount] = keyCode;
        keyDownEvents[keyEventCount] = false;
        keyEventCount++;
    }

    // A key value of 65536 or more packs a count (high half) and an offset
    // into dataTable (low half) listing several key codes.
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
        paintDone = false;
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
        if (loadingScreen) {
            if (showLoadingText) {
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
                showLoadingText = false;
            } else {
                drawLoadingScreen();
            }
        } else if (!isPaused) {
            setClip(0, 0, 240, 320);
            if (darkMode) {
                drawMenu(hasSelection && selectedIndex >= 0 ? menuItems[selectedIndex] : 0);
            } else if (demoMode) {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 240, 320);
                int elapsed = currentTime2 - splashStartTime;
                // Each splash page lasts 2500 ms, and its image appears only after the first 200
                // ms. At 5100 ms the page is 2, so a key press is synthesized.
                int page = elapsed / 2500;
                // Each splash page stays 2500 ms; after two pages the splash is skipped
                if (page >= 2) {
                    // keyPressed adds 20 back, so this queues the shifted code dataTable[18].
                    instance.keyPressed(dataTable[18] - 20);
                } else {
                    if (elapsed - page * 2500 > 200) {
                        drawImage(page + 277, 120, 160, 3, 0);
                    }
                    drawSplashExtras();
                }
            } else {
                menuShown = true;
                drawMenu(hasSelection && selectedIndex >= 0 ? menuItems[selectedIndex] : 0);
            }
        } else {
            drawGame();
        }
        paintDone = true;
    }

    // Paints one loading frame and waits for it, then collects garbage
    private static void pauseAndGc() {
        // Skipped while a paint is still pending, so these waits never nest.
        if (!paintDone) {
            return;
        }
        gonnaToUpd = false;
        loadingScreen = true;
        instance.repaintNow();
        // Busy-waits until paint() sets paintDone. Meanwhile loadingScreen makes paint() draw the
        // loading view.
        do {
            try {
                Thread.yield();
            } catch (Exception exception) {
            }
        } while (!paintDone);
        loadingScreen = false;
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
        thread = new Thread(this);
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
}
