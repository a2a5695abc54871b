import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] crcTable;
    private static int bitBuffer;
    private static int bitCount;
    private static byte[] ihdrTag = "IHDR".getBytes();
    private static byte[] plteTag = "PLTE".getBytes();
    private static byte[] trnsTag = "tRNS".getBytes();
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] inflateWindow = new byte[4096];
    private static byte[] compressedData = new byte[88963];
    private static int readPos;
    private static int writePos;
    private static int dataLength;
    private static byte[] decodedData = new byte[88963];
    private static Image[] images = new Image[530];
    private static int[] imageRefs = new int[530];
    private static int imagesLoaded = 0;
    private static int imageBytes = 0;
    private static int loadStep = 0;
    private static int imageScale = 1;
    private static boolean[] soundReady;
    private static Player[] players;
    private static int currentSound;
    private static boolean soundPlaying = false;
    private static Font font = Font.getFont(64, 1, 0);
    private static int pendingSound = -1;
    private static int loopingSound = -1;
    private static int viewWidth;
    private static int viewHeight;
    private static int viewX;
    private static int viewY;
    private static int offsetX;
    private static int gameTime;
    private static int frameDelta;
    private static int offsetY;
    private static int frameCounter;
    private static int idleTime;
    private static int lastFrameTime;
    private static int startTime;
    private static byte[] options;
    private static byte[] staticData;
    private static short[] tableData;
    private static int[] intTable;
    private static boolean initialized;
    private static boolean loaded;
    private static byte savedVolume;
    private static boolean resumePending;
    private static DataInputStream resourceStream;
    private static String[] strings = new String[462];
    private static int[] keyEventCodes = new int[20];
    private static boolean[] keyDown = new boolean[80];
    private static boolean[] keyEventPressed = new boolean[20];
    private static int keyEventCount = 0;
    private static boolean frameDirty;
    private static Graphics graphics;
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
    private static boolean menuClosing;
    private static boolean onSplash;
    private static boolean dialogOpen;
    private static boolean splashShown;
    private static boolean menuInitialized;
    private static int dialogItem;
    private static String dialogText;
    private static int[] menuStack = new int[5];
    private static int[] cursorStack = new int[5];
    private static int[] menuItems = new int[9];
    private static int menuDepth;
    private static int cursor;
    private static int itemCount;
    private static int menuType;
    private static int scrollTop;
    private static int pendingMenu;
    private static int pendingPauseMenu;
    private static int visibleLines;
    private static boolean skipRequested;
    private static String menuText;
    private static int lastFrameDelta;
    private static int demoMode;
    private static boolean firstFrame;
    private static Sprite[] sprites;
    private static int[] spriteLayers;
    private static int level;
    private static int[] spriteOrder;
    private static int spriteCount;
    private static int tickAccumulator;
    private static int demoIndex;
    private static int cameraX;
    private static int cameraY;
    private static Trigger[] triggers;
    private static int triggerCount;
    private static int scrollPos;
    private static int scrollStart;
    private static int scrollSpeed;
    private static int scrollFlags;
    private static int savedScrollFlags;
    private static int pendingScrollFlags;
    private static String statusText;
    private static short[] pageEnds = new short[300];
    private static int pageCount;
    private static int messageX;
    private static int messageY;
    private static int messageWidth;
    private static int messageHeight;
    private static String messageText;
    private static boolean messageCentered;
    private static int chapter;
    private static int totalScore;
    private static int levelScore;
    private static boolean restartRequested;
    private static boolean cameraLocked;
    private static int targetIndex;
    private static short[] cosTable;
    private static Particle[] particles;
    private static GameState gameState;
    private static Effect[] effects;
    private static Enemy[] enemies;
    private static Hero hero;
    private static int selectedSlot;
    private static int selectedRow;
    private static int selectedColumn;
    private static String selectionLabel;
    private static int returnOption;
    private static int pressedItem;
    private static int releasedItem;
    private static int menuFocus;
    private static int selectorCursor;
    private static boolean refreshOnConfirm;
    private static int menuTimer;
    private static boolean pendingOption;
    private static boolean soundMuted;
    private static int splashStartTime;
    private static int lastTick;
    private static int lagTicks;
    private static int skippedFrames;
    private static boolean refreshOnClose;
    private static int focusedOption;
    private static boolean hintShown;
    private static boolean levelFinished;
    private static boolean retryRequested;
    private static int[] layerData;
    private static int[] objectData;

    public final void run() {
        initialized = false;
        frameDrawn = true;
        scrollFlags = 0;
        setLoadingStage(0, 0);
        scrollPos = 0;
        scrollSpeed = 0;
        scrollStart = 0;
        statusText = null;
        try {
            // The resource holds 934 bytes, 1365 shorts and 190 ints, in that order. Any read
            // failure is ignored: an array allocated before the failure keeps zeros from that
            // point, and arrays not yet allocated stay null.
            openResource("i", 0L);
            staticData = new byte[934];
            readBytes(0, 934, staticData);
            tableData = new short[1365];
            for (int i = 0; i < 1365; i++) {
                tableData[i] = resourceStream.readShort();
            }
            intTable = new int[190];
            for (int i = 0; i < 190; i++) {
                intTable[i] = resourceStream.readInt();
            }
            closeResource();
        } catch (Exception unused) {
        }
        gameStarted = false;
        inGame = false;
        overlayShown = false;
        needsRepaint = false;
        if (!initialized) {
            startTime = (int) System.currentTimeMillis();
            gameTime = 0;
            frameCounter = 0;
            idleTime = 0;
            resetInput();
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
            firstFrame = true;
            sprites = new Sprite[250];
            for (int i = 0; i < 250; i++) {
                sprites[i] = new Sprite();
            }
            spriteOrder = new int[250];
            spriteCount = 0;
            spriteLayers = new int[4];
            triggers = new Trigger[25];
            for (int i = 0; i < 25; i++) {
                triggers[i] = new Trigger();
            }
            resetSprites();
            level = 1;
            clearKeys();
            skipRequested = false;
            onSplash = true;
            pendingMenu = -1;
            splashShown = false;
            menuInitialized = false;
            pendingPauseMenu = -1;
            dialogOpen = false;
            refreshOnClose = false;
            refreshOnConfirm = false;
            focusedOption = -1;
            hintShown = false;
            soundMuted = true;

            returnOption = -1;
            chapter = 0;

            totalScore = 0;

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
            cosTable = table;

            cameraLocked = false;
            selectedSlot = -1;

            selectedRow = -1;
            selectedColumn = -1;

            selectionLabel = null;
            gameState = new GameState();
            gameState.ihdrType = new int[22];
            for (int i = 0; i < 22; i++) {
                gameState.ihdrType[i] = 0;
            }
            layerData = readInts(0, 0, 1152, (int[]) null);
            objectData = readInts(0, 1152, 936, (int[]) null);
            enemies = new Enemy[4];
            for (int i = 0; i < 4; i++) {
                enemies[i] = new Enemy();
            }
            initGameData();
            particles = new Particle[130];
            for (int i = 0; i < 130; i++) {
                particles[i] = new Particle();
                particles[i].state = 0;
            }
            effects = new Effect[15];
            for (int i = 0; i < 15; i++) {
                effects[i] = new Effect();
                effects[i].kind = -1;
            }
            hero = new Hero();
            targetIndex = -1;
            lastTick = gameTime;
            lagTicks = 0;
            skippedFrames = 0;
            refreshOnClose = true;
            setScene(0);
            initialized = true;
            showScreen(0);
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
        resumePending = false;
        paused = false;
        showMenu();
        refreshScreen();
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
            beginFrame();
            for (int i = 0; i < keyEventCount; i++) {
                int key = keyEventCodes[i];
                if (keyEventPressed[i]) {
                    keyDown[key] = true;
                    // While bit 0 of scrollFlags is set, codes 131086 and 131088 turn the page (4
                    // or 2) and the key is consumed before game or menu handling.
                    if (scrollFlags != 0) {
                        boolean handled = scrollFlags == 0;
                        if (!handled) {
                            if ((scrollFlags & 1) != 1) {
                                handled = false;
                            } else if (keyMatches(key, 131086)) {
                                turnPage(4);
                                handled = true;
                            } else {
                                handled = keyMatches(key, 131088);
                                if (handled) {
                                    turnPage(2);
                                }
                            }
                        }
                        if (handled) {
                            continue;
                        }
                    }
                    if (!handleGameKey(key, true) && !inGame) {
                        if (!menuClosing && !dialogOpen) {
                            if (onSplash) {
                                if (splashShown && keyMatches(key, 327704)) {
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
                } else if (keyDown[key]) {
                    // A release is passed on only if the matching press was recorded, so stray
                    // releases are dropped. Key codes index keyDown and must stay below 80.
                    keyDown[key] = false;
                    handleGameKey(key, false);
                }
            }
            keyEventCount = 0;
            if (gameThread == null) {
                return;
            }
            if (scrollFlags != 0 && (scrollFlags & 1) != 0) {
                if (isKeyHeld(131086) && !isAnimating() && scrollPos > 0) {
                    scrollBy(-frameDelta * 48);
                }
                // scrollPos is measured in 1/1024 steps of the pageEnds values, so the limit is
                // the last page end shifted left by 10. Held keys move 48 of those steps per time
                // unit.
                if (isKeyHeld(131088) && !isAnimating() && pageCount > 0 && scrollPos < pageEnds[pageCount - 1] << 10) {
                    scrollBy(frameDelta * 48);
                }
            }
            int delta = frameDelta;
            // game logic advances in fixed steps of 16 time units
            tickAccumulator += frameDelta;
            // Leftover time carries into the next frame. With frameDelta 40, two steps run and 8
            // units remain.
            while (tickAccumulator >= 16) {
                // In demo mode, playback restarts at frame 0 once no demo frame is left at
                // demoIndex.
                if (demoMode == 1 && !hasDemoFrame(demoIndex)) {
                    demoIndex = 0;
                }
                updateLogic(sprites[0]);
                updatePhysics(sprites[0]);
                tickAccumulator -= 16;
            }
            updateAnimation(sprites[0]);
            lastFrameDelta = delta;
            if (inGame) {
                if (!updateGame()) {
                    transitioning = true;
                    if (gameThread == null) {
                        return;
                    }
                    // Equivalent to selectTab(chapter) for chapters 0 to 7. Any other chapter
                    // selects no tab.
                    if (chapter == 0) {
                        selectTab(0);
                    }
                    if (chapter == 1) {
                        selectTab(1);
                    }
                    if (chapter == 2) {
                        selectTab(2);
                    }
                    if (chapter == 3) {
                        selectTab(3);
                    }
                    if (chapter == 4) {
                        selectTab(4);
                    }
                    if (chapter == 5) {
                        selectTab(5);
                    }
                    if (chapter == 6) {
                        selectTab(6);
                    }
                    if (chapter == 7) {
                        selectTab(7);
                    }
                    // Entry 1054 is item 16's visibility word (988 + 16·4 + 2). It is 0 (shown) in
                    // the menus and is set to 2 (hidden) when a level starts.
                    tableData[1054] = 0;
                    resetInput();
                    gameStarted = false;
                    inGame = false;
                    needsRepaint = false;
                    showMenu();
                    refreshScreen();
                    transitioning = false;
                }
            } else {
                boolean stayInMenu;
                if (onSplash) {
                    if (!splashShown && !dialogOpen) {
                        showScreen(4);
                        setScene(3);
                        setInputDelay(8);
                        clearKeys();
                        setTextAction(createText(1011, 0, strings[28], 3, 315, 36, 7427351), 262152, 1);
                        splashStartTime = gameTime;
                        prepareTitle();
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
                        dialogText = null;
                        resetInput();
                        gameStarted = true;
                        showScreen(2);
                        levelFinished = false;
                        setupLevel();
                        if (chapter >= 3) {
                            showScreen(3);
                        }
                        tableData[1054] = 2;
                    } else if (messageText != null) {
                        showMessage(messageX, messageY, messageText, messageWidth, messageHeight, false, messageCentered);
                        scrollFlags = pendingScrollFlags;
                    }
                    refreshScreen();
                    transitioning = false;
                }
            }
            if (gameThread == null) {
                return;
            }
            updateAudio();
            if (needsRepaint) {
                instance.requestRepaint();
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
        resetLayout();
        saveOptions();
    }

    private static void destroyMidlet()
    {
        GameMidlet app = midlet;
        app.destroyApp(false);
    }

    private static void resumeMenu()
    {
        resetLayout();
        inGame = false;
        showMenu();
    }

    private static void showMenu() {
        // On the splash screen only item 7's confirmation is offered, and no menu is pushed.
        if (onSplash) {
            showScreen(1);
            setScene(1);
            options[0] = 0;
            tryOpenSubMenu(7);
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
            resetLayout();
            return;
        }
        setScene(2);

        if (!menuInitialized) {
            try {
                String str;
                // Unless the property is present and non-empty, entry 1046 is set to 2. That entry
                // is item 14's visibility word (988 + 14·4 + 2), and loadMenuItems treats 2 as
                // hidden.
                if ((str = ((MIDlet) midlet).getAppProperty("X-Mrg-GMG-URL")) == null || str.equals("")) {
                    tableData[1046] = 2;
                }
            } catch (Exception ignore) {
                tableData[1046] = 2;
            }
            // put item 14 into the main menu right after item 1
            int position = findItemIndex(0, 1);
            // Menu records: tableData[975 + menu] is an offset into the block at 878. At that
            // offset sit a header (bit 15 is a flag, the rest the menu type), the item count at +2
            // and the item ids from +3.
            short arrayIndex = tableData[975];

            // Offset +4 + position is the item after item 1. Its index becomes the insertion
            // point.
            short temp = tableData[878 + (arrayIndex + 4 + position)];

            int foundValue = findItemIndex(0, temp);
            int valueToInsert = 14;
            short arrayIndex1 = tableData[0 + 975];
            int value1 = tableData[878 + (arrayIndex1 + 2)];

            // Shifts entries right by one from the insertion point. The count is not raised, so
            // the entry in the last slot is overwritten. Example: [1, 3, 5, -1] becomes [1, 14, 3,
            // 5].
            for (int i = value1 - 1; i > foundValue; i--) {
                tableData[878 + (arrayIndex1 + i + 3)] = tableData[878 + (arrayIndex1 + i + 2)];
            }

            tableData[878 + (arrayIndex1 + foundValue + 3)] = (short) valueToInsert;

            if (!menuInitialized) {
                menuTimer = 0;
                clearKeys();
                menuFocus = -1;
                soundMuted = options[0] == 0;
                refreshOnConfirm = true;
                pendingOption = false;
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
     * menuId is the event: 0 when a menu has been loaded, 1 when the top menu closes, 2 when a
     * dialog opens, 3 when a dialog is answered.
     */
    private static void onMenuEvent(int menu, int menuId, int menuArg) {
        pressedItem = -1;
        releasedItem = -1;
        if (pendingOption && menu == 0) {
            selectOption(38, true);
            pendingOption = false;
        }
        if (menuId == 1) {
            clearKeys();
            // menuArg 1 comes only from the closing path in run(), so closing menu 2 that way
            // abandons the level and flags a restart.
            if (menu == 2 && menuArg != 0) {
                abandonLevel();
                restartRequested = true;
            }
            setPageAnchor(0, true);
            return;
        } else if (menuId == 0) {
            prepareMenu(menu);
            if (menu == 6 || menu == 7) {
                selectorCursor = -1;
                openSelector(menu == 6);
                return;
            }
        } else if (menuId == 2) {
            resetMenuState();
            return;
        } else if (menuId == 3) {
            clearSelection();
            if (refreshOnConfirm) {
                prepareMenu(menu);
            }
            selectionLabel = null;
            if (returnOption != -1) {
                highlightOption(returnOption, true);
                return;
            }
        } else if (menuId == 4) {
            if (refreshOnClose) {
                prepareMenu(menu);
            }
            if (dialogOpen && selectedSlot != -1) {
                clearSelection();
                resetMenuState();
            }
            if ((menuInitialized && menuDepth >= 0 ? menuStack[menuDepth] : 0) == 7) {
                openSelector(false);
                return;
            }
            if ((menuInitialized && menuDepth >= 0 ? menuStack[menuDepth] : 0) == 6) {
                openSelector(true);
            }
        }
    }

    /**
     * Returns true when the caller should perform the item now: either a dialog is already open or
     * the item's value word is not 1. Otherwise it opens a confirmation dialog for item i, saves
     * scrollFlags so confirm or cancel can restore them, and returns false.
     */
    private static boolean tryOpenSubMenu(int i) {
        short smth = tableData[988 + ((i << 2) + 1)];
        if (dialogOpen || smth != 1) {
            return true;
        }
        dialogOpen = true;
        dialogItem = i;
        savedScrollFlags = scrollFlags;
        int index = tableData[988 + ((i << 2) + 3)];
        dialogText = replacePlaceholder(strings[4], strings[index], 1);
        onMenuEvent(menuInitialized && menuDepth >= 0 ? menuStack[menuDepth] : 0, 2, i);
        return false;
    }

    private static void activateItem(int action, int amount) {
        // Item records are four shorts at 988 + action·4: type, value, visibility (2 hides the
        // item in loadMenuItems) and the string index used in the dialog text.
        short itemType = tableData[988 + (action << 2)];
        short itemVal = tableData[988 + ((action << 2) + 1)];

        if (action == 14) {
            loadRemoteConfig();
        }

        if (itemType == 1) {
            pushMenu(itemVal);

        }
        if (itemType == 4) {
            // Type 4 flips an option byte between 0 and 1 and saves at once.
            options[itemVal] = (byte)(1 - options[itemVal]);
            saveOptions();
            if (itemVal == 0) {
                resetLayout();
            }
            if (itemVal == 1 && options[1] != 0) {
                vibrate(300);
            }
            refreshSetting(itemVal);
        }
        if (itemType == 5) {
            // the step is always 100, so the volume toggles between off and full
            int diff = 100;
            int key  = itemVal;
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
                        options[2] = (byte)64;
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
                    refreshSetting(2);
                }
                setMusicVolume(options[2]);
            }
            // key equals itemVal, so this runs when item 0 leaves sound off.
            if (key == 0 && options[key] == 0) {
                resetLayout();
            }
            saveOptions();
            refreshSetting(key);
        }
        // Types 2 and 3 run their action only when no confirmation dialog was opened. Item 12
        // later replays the remembered dialogItem.
        if (itemType == 2 && tryOpenSubMenu(action)) {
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
                    // dialogOpen is still true here, so the nested tryOpenSubMenu returns true and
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
                setMusicVolume(options[2]);
            }
        }
        if (itemType == 3 && tryOpenSubMenu(action)) {
            if (action == 10) {
                menuClosing = true;
                resetMoveCounter();
            }
            if (action == 15) {
                menuClosing = true;
                retryRequested = true;
            }
            if (action == 16) {
                levelScore = 0;
                totalScore = 0;
                saveRecord();
            }
        }
    }

    private static void leaveSplash() {
        // before loading has finished only the request is remembered
        if (skipRequested = !loaded) {
            return;
        }
        onSplash = false;
        showMenu();
        refreshScreen();
    }

    private static int getItemFlags(int index) {
        short itemIdx = tableData[index + 975];
        int flags = tableData[878 + itemIdx];
        short result = (short)(flags & ~0x8000);
        return result;
    }

    /**
     * True when bit 15 of the current menu's header is set. selectItem and goBack then offer keys
     * 14 and 13 to handleTextMenuKey first.
     */
    private static boolean isItemHidden() {
        int idx = menuInitialized && menuDepth >= 0 ? menuStack[menuDepth] : 0;
        short itemIdx = tableData[975 + idx];
        if ((tableData[878 + itemIdx] & 0x8000) != 0) {
            return true;
        }
        return false;
    }

    private static void loadMenuItems() {
        int menuId = menuStack[menuDepth];
        short base  = tableData[menuId + 975];
        // Bit 15 of the header is the flag read by isItemHidden. The low bits are the menu type.
        menuType = (short)(tableData[878 + base] & ~0x8000);
        itemCount = 0;
        scrollTop = 0;
        setPageAnchor(0, false);
        int lineHeight = getFontHeight(3);
        // Counts the lines that fit within 279 below a 24-unit margin and one header line. With a
        // font height of 20: (279 − 44) / 20 = 11.
        visibleLines = (279 - (24 + getFontHeight(3))) / lineHeight;
        if (cursor >= visibleLines) {
            getFontHeight(3);
        }
        // Clamps scrollTop so the cursor stays visible. Cursor 12 with 11 lines gives scrollTop 2.
        if (scrollTop > cursor) {
            scrollTop = cursor;
        }
        if (scrollTop <= cursor - visibleLines) {
            scrollTop = cursor - visibleLines + 1;
        }
        if (menuType == 0) {
            for (int i3 = 3; i3 < tableData[878 + (base + 2)] + 3; i3++) {
                short itemId;
                // Skips empty slots (-1) and items whose visibility word is 2.
                if ((itemId = tableData[878 + (base + i3)]) != -1 && tableData[988 + ((itemId << 2) + 2)] != 2) {
                    menuItems[itemCount] = itemId;
                    itemCount++;
                }
            }
        } else if (menuType == 1) {
            String displayText = "";
            short kind = tableData[878 + (base + 2)];
            short arg2 = tableData[878 + (base + 3)];
            switch (kind) {
                case 1:
                    displayText = strings[arg2];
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

    private static void pushMenu(int i) {
        // The menu being covered gets a close event (1) before the new one loads. menuStack holds
        // five entries, so depth cannot pass 4 without an out-of-range index.
        if (menuDepth >= 0) {
            onMenuEvent(menuInitialized && menuDepth >= 0 ? menuStack[menuDepth] : 0, 1, 0);
        }
        menuDepth++;
        menuStack[menuDepth] = i;
        cursor = 0;
        loadMenuItems();
    }

    private static void selectItem(int i) {
        if (isItemHidden() && handleTextMenuKey(14, menuInitialized && menuDepth >= 0 ? menuStack[menuDepth] : 0)) {
            return;
        }
        activateItem(i, 1);
    }

    private static void goBack() {
        if (isItemHidden() && handleTextMenuKey(13, menuInitialized && menuDepth >= 0 ? menuStack[menuDepth] : 0)) {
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
        short menuId = tableData[menu + 975];
        for (int i = 0; i < tableData[878 + (menuId + 2)]; i++) {
            if ((tableData[878 + (menuId + 3 + i)]) == value) {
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
            if (keyMatches(key, 131088)) {
                if (pageCount > 0 && scrollPos < pageEnds[pageCount - 1] << 10) {
                    turnPage(2);
                }
            } else if (keyMatches(key, 131086)) {
                if (scrollPos > 0) {
                    turnPage(4);
                }
            } else if (keyMatches(key, 13)) {
                popMenu();
            } else if (keyMatches(key, 262162)) {
                if (current == 5) {
                    loadRemoteConfig();
                } else {
                    destroyMidlet();
                }
            }
            return true;
        }
        return false;
    }
}
