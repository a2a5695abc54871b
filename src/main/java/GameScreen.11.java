import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Layout arithmetic throughout assumes a 240x320 canvas: 120 is the horizontal centre, 160 the
 * vertical centre and 320 the bottom edge.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] rgbData;
    private static int rgbWidth;
    private static int rgbHeight;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] inflateBuffer = new byte[4096];
    private static int readPos;
    private static int readLimit;
    private static byte[] resourceData = new byte[88963];
    private static int resourceOffset;
    private static int soundIndex = 0;
    private static int soundState = 0;
    private static int loopCount = 1;
    private static Player[] players;
    private static PlayerListener playerListener = new SoundListener();
    private static int currentSound = -1;
    private static int stateTimer;
    private static int inputState;
    private static int inputPressed;
    private static int inputReleased;
    private static int currentTime;
    private static int inputHeld;
    private static int pointerX;
    private static int pointerY;
    private static int pointerState;
    private static int gameStateId;
    private static int nextStateId;
    private static int[] tempRect = new int[4];
    private static byte[] chunkHeader;
    private static byte[] saveData;
    private static short[] dataTable;
    private static boolean isReady;
    private static long lastFrameTime;
    private static String[] stringTable = new String[462];
    private static int[] valueStack = new int[20];
    private static boolean[] keyFlags = new boolean[80];
    private static Graphics graphics;
    private static boolean loaded = false;
    private static ByteArrayOutputStream outputBuffer;
    private static DataInputStream dataInput;
    private static boolean fastMode;
    private static boolean gameActive;
    public static boolean suspended;
    private static boolean dirty2;
    private static boolean introShown;
    private static String pendingText;
    private static int cameraX;
    private static int scrollOffset;
    private static int maxEnemies;
    private static int menuIndex;
    private static String label;
    private static int selectedRow;
    private static int rowCount;
    private static UiNode[] sprites;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static int animFrame;
    private static int anchorX;
    private static int anchorMode;
    private static int boundsMinX;
    private static int boundsMinY;
    private static int boundsMaxX;
    private static int boundsMaxY;
    private static int energy;
    private static short[] levelThresholds = new short[300];
    private static int levelCursor;
    private static int health;
    private static int ammo;
    private static int layoutMode;
    private static int direction;
    private static int currentSlot;
    private static int level;
    private static int level2;
    private static int comboCounter;
    private static int frameInLevel;
    private static int cooldown;
    private static boolean exitPending;
    private static boolean flagB;
    private static int mainWindowId;
    private static GameState player;
    private static Effect[] buttons;
    private static Entry gameSettings;
    private static int hoverX;
    private static int heldSlot;
    private static int cancelButtonId;
    private static String pendingName;
    private static int cursorSlot;
    private static int panelId;
    private static int hoverSlot;
    private static int lastHover;
    private static int helpButtonId;
    private static int savedFadeTarget;
    private static int actionTimer;
    private static boolean hasPending;
    private static int listBottom;
    private static boolean backPending;
    private static boolean soundEnabled;
    private static int frameTicks;
    private static int loadingWidth;
    private static boolean pendingDraw;
    private static boolean exitRequested;
    private static boolean defaultFlag;
    private static int[] bgTiles;
    private static int[] entryTable;
    private static int mapRequirement;
    private static int mapTimeLimit;
    private static int deathTimer;
    private static int mapBonus;

    /**
     * A text box whose width is the wider of pendingText and stringTable[25] plus 18, at least 85,
     * centred on x=120. For example, widths 50 and 70 give a box 88 wide at x=76.
     */
    private static void layoutMainMenu() {
        // A value of -1 means the menu is not built, so the old nodes are released before new ones
        // are added.
        if (hoverX != -1) {
            clearMainMenu();
        }
        if (hasPending && hasNode(animFrame)) {
            pendingName = getNodeName(animFrame);
        }

        initScene();

        int textWidth = measureText(3, pendingText);
        int titleWidth = measureText(3, stringTable[25]);
        int maxWidth = textWidth >= titleWidth ? textWidth : titleWidth;
        int boxWidth = maxWidth + 18;
        if (boxWidth < 85) {
            boxWidth = 85;
        }
        int boxX = 120 - (boxWidth >> 1);

        hoverX = addRectNode(100, 0, boxX, 120, boxWidth, 81, true);
        setSpriteLayer(hoverX, Integer.MAX_VALUE);

        heldSlot = createButton(1000, 0, 17);
        cancelButtonId = createSmallButton(1001, 0, 15);
    }

    /**
     * Resets the ids to -1 so that layoutMainMenu can tell the menu is gone.
     */
    private static void clearMainMenu() {
        resetSpriteState(hoverX);
        resetSpriteState(heldSlot);
        resetSpriteState(cancelButtonId);
        heldSlot = -1;
        cancelButtonId = -1;
        hoverX = -1;
    }

    private static void showOptionsMenu() {
        flagB = false;

        // The index works out to level2 + 27, so level2 in 0..47 reads entries 27..74.
        String modeString = stringTable[74 + (1 + level2 - 48)];
        setupTextBox(3, modeString, 7, 7, 225, 260, 0, 0, 8, true);
        setPageAnchor(-1, true);

        cursorSlot = addRectNode(103, 0, 8, 4, 225, 313, true);
        setSpriteLayer(cursorSlot, 32767);

        heldSlot = createButton(1017, 0, 17);
        setSpriteLayer(heldSlot, 8388607);

        hoverSlot = addPanel(1009, cursorSlot, 20, 0, 113, 290, 33, 100);
        lastHover = addPanel(1010, cursorSlot, 21, 0, 113, 305, 33, 100);

        // Both page buttons start with bit 64 cleared.
        setSpriteBits(hoverSlot, 64, false);
        setSpriteBits(lastHover, 64, false);
    }

    private static void showInfoMenu() {
        int boxWidth;
        int boxHeight;

        // A non-negative deathTimer gets the full stats box; otherwise the box is a small 174x81
        // one with two buttons.
        if (deathTimer >= 0) {
            boxWidth = 195;
            boxHeight = 310;
            int startY = 5 + (getFontHeight(3) << 1);
            int endY = 310 - (getFontHeight(3) << 1) - 24 - 12;

            // Same formula as player.level in loadLevelData, so both sides of "x / max" are in
            // half-steps. For example, level2=17 gives 8+4+0=12, shown as 6; level2=47 gives 20,
            // shown as 10.
            int maxLevel = 8 + (level2 / 8) * 2 + (level2 / 40) * 2;
            if (maxLevel > 20) {
                maxLevel = 20;
            }
            maxLevel >>= 1;

            // player.level counts half-steps, so 13 displays as "6.5 / max".
            String levelStr = (player.level >> 1)
                    + ((player.level & 1) != 0 ? ".5 / " : " / ") + maxLevel;
            String bonusStr = formatNumber(player.hits) + " / " + formatNumber(mapRequirement);
            String speedStr;
            // loadLevelData stores seconds times 1000, so a stored -1 becomes the -1000 that
            // prints "N/A".
            if (mapTimeLimit == -1000) {
                speedStr = "N/A";
            } else {
                speedStr = (mapTimeLimit / 1000) + " / "
                        + bgTiles[level2 * 6 + 3];
            }

            // Assumes level is in 1..6, with six strings per currentSlot.
            String timeStr = stringTable[414 + currentSlot * 6 + (level - 1)];

            String desc = stringTable[60];
            desc = replacePlaceholder(desc, levelStr, 1);
            desc = replacePlaceholder(desc, bonusStr, 2);
            desc = replacePlaceholder(desc, speedStr, 3);
            desc = replacePlaceholder(desc, timeStr, 4);

            setupTextBox(3, desc, 28, startY, 184, endY, 2, 2, 8, true);
            setPageAnchor(-1, true);
        } else {
            boxWidth = 174;
            boxHeight = 81;
        }

        int boxX = 120 - (boxWidth >> 1);
        int boxY = 160 - (boxHeight >> 1);
        mainWindowId = addRectNode(102, 0, boxX, boxY, boxWidth, boxHeight, true);
        setSpriteLayer(mainWindowId, 7427350);

        if (deathTimer >= 0) {
            int buttonY = boxHeight - 6;

            heldSlot = createButton(1016, 0, 17);

            int center = 120;
            // Shift binds looser than minus, so this is 120 - ((240 - boxWidth) >> 1). With
            // boxWidth 195 that is 98.
            int left = center - (240 - boxWidth >> 1);
            hoverSlot = addPanel(1009, mainWindowId, 20, 0, left, buttonY - 15, 33, 100);
            lastHover = addPanel(1010, mainWindowId, 21, 0, center - (240 - boxWidth >> 1), buttonY, 33, 100);

            setNodeActive(hoverSlot, true);
            setSpriteBits(hoverSlot, 64, true);
            setNodeActive(lastHover, true);
            setSpriteBits(lastHover, 64, true);
            return;
        }
        heldSlot = createButton(1014, 0, 17);
        cancelButtonId = createSmallButton(1015, 0, 15);
    }

    private static void clearLevelInfo() {
        resetSpriteState(mainWindowId);
        resetSpriteState(heldSlot);
        heldSlot = -1;
        // Only the small-box branch of showInfoMenu creates a cancel button, so it may already be
        // -1.
        if (cancelButtonId != -1) {
            resetSpriteState(cancelButtonId);
            cancelButtonId = -1;
        }
        initScene();
        mainWindowId = -1;
        hoverSlot = -1;
        lastHover = -1;
    }

    private static void openMainMenu() {
        selectOption(38, true);
    }

    /**
     * currentSlot 3 maps to sprite 0. Other slots map to 279 upward with 3 skipped: 0→279, 1→280,
     * 2→281, 4→282.
     */
    private static void drawScreen(int layout) {
        int spriteId;
        if (currentSlot == 3) {
            spriteId = 0;
        } else if (currentSlot < 3) {
            spriteId = 279 + currentSlot;
        } else {
            spriteId = 279 + currentSlot - 1;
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
        int edgeWidth = 1 + (240 - getSlotWidth(spriteId) >> 1);
        int bottomMargin = getSlotOffset(spriteId);

        switch (layout) {
            case 6:
            case 7:
                graphics.setColor(0);
                graphics.fillRect(0, 0, edgeWidth, 320);
                graphics.fillRect(240 - edgeWidth - 1, 0, edgeWidth + 5, 320);
                graphics.fillRect(edgeWidth, 0, 242 - (edgeWidth << 1), 320 - bottomMargin);
                // spriteId above was computed from currentSlot before this refresh from the level
                // row.
                currentSlot = bgTiles[level2 * 6];
                drawSpriteAt(spriteId, 120, 320, 33, 0);
                break;
            default:
                graphics.setColor(0);
                graphics.fillRect(0, 0, edgeWidth, 320);
                graphics.fillRect(240 - edgeWidth - 1, 0, edgeWidth + 7, 320);
                graphics.fillRect(edgeWidth, 0, 240 - (edgeWidth << 1), 320 - bottomMargin + 1);
                currentSlot = bgTiles[level2 * 6];
                drawSpriteAt(spriteId, 120, 320, 33, 0);
                break;
        }

        switch (layout) {
            case 0:
                // Item flags 1 and 4 are the text-page layouts, which draw no title. The title
                // uses sprite 451 when there is more than 100 px above the list. Otherwise it uses
                // text, but only if the text fits the width and the space above the list.
                if (!introShown && getItemFlags(layout) != 1 && getItemFlags(layout) != 4) {
                    if (listBottom > 100) {
                        drawSpriteAt(451, 120, 10, 17, 0);
                    } else if (measureText(3, stringTable[38]) < 240
                            && listBottom > 10 + getFontHeight(3)) {
                        drawText(3, stringTable[38], 120, 10, 17);
                    }
                }
                break;
            case 6:
                if (level2 <= comboCounter) {
                    if (helpButtonId == -1) {
                        helpButtonId = createButton(1008, 0, 17);
                    }
                } else if (helpButtonId != -1) {
                    resetSpriteState(helpButtonId);
                    helpButtonId = -1;
                }
                break;
            case 7:
                int entry = bgTiles[level2 * 6 + 4];
                int index = entryTable[entry - 180 + frameInLevel];
                // Entries of 90 and above map to stringTable[39 + (index - 90)]. Anything lower
                // sets actionTimer to -1.
                if (index >= 0 && index >= 90) {
                    drawText(3, stringTable[39 + (index - 90)], 120, 10, 17);
                } else {
                    actionTimer = -1;
                }
                break;
        }

        if (layout == 7) {
            // energy has 10 fractional bits, like levelThresholds << 10. A threshold of 5 compares
            // as 5120. The second button is enabled only when a previous threshold exists and
            // energy is below it.
            drawStatusBar(layoutMode, health, ammo, energy >> 10);
            setButtonStates(energy > 0, levelCursor > 0 && energy < (levelThresholds[levelCursor - 1] << 10));
        } else if (layout == 6) {
            String rewriteStr = stringTable[83];
            rewriteStr = replacePlaceholder(rewriteStr, (level2 + 1) + "", 1);
            drawText(3, rewriteStr, 120, 5 + (42 - getFontHeight(3)) / 2, 17);
            drawStatusBar(layoutMode, health, ammo, energy >> 10);
            setButtonStates(energy > 0, levelCursor > 0 && energy < (levelThresholds[levelCursor - 1] << 10));
        } else if (getItemFlags(layout) == 1 || getItemFlags(layout) == 4) {
            drawStatusBar(layoutMode, health, ammo, energy >> 10);
            setButtonStates(energy > 0, levelCursor > 0 && energy < (levelThresholds[levelCursor - 1] << 10));
        }
        paintScene();
    }

    /**
     * Does nothing unless both page buttons exist.
     */
    private static void setButtonStates(boolean enable1, boolean enable2) {
        if (hoverSlot != -1 && lastHover != -1) {
            setNodeActive(hoverSlot, enable1);
            setSpriteBits(hoverSlot, 64, enable1);
            setNodeActive(lastHover, enable2);
            setSpriteBits(lastHover, 64, enable2);
        }
    }

    /**
     * dataTable[975 + layout] is an offset into the block at 878. At that offset, [0] is the type,
     * [2] the child count and [3...] the child ids, where -1 is empty. Each child record sits at
     * 988 + child*4: [0] control type, [1] value flag, [2] visibility (2 hides it), [3] string
     * index.
     */
    private static void buildEntryList(int layout) {
        initScene();
        anchorX = 1;

        panelId = addRectNode(1, 0, 0, 0, 240, 320, true);

        if (getItemFlags(layout) != 0 && getItemFlags(layout) != 5) {
            if (getItemFlags(layout) == 1 || getItemFlags(layout) == 4) {
                getFontHeight(3);
                setupTextBox(3, label, 20, 31, 200, 244, 2, 2, 8, true);
                setPageAnchor(-1, true);

                // Forcing -1 makes both blocks below run, so every build adds fresh page buttons.
                hoverSlot = -1;
                lastHover = -1;

                if (hoverSlot == -1) {
                    hoverSlot = addPanel(1009, panelId, 20, 0, 120, 290, 33, 100);
                    setSpriteBits(hoverSlot, 64, true);
                    setNodeActive(hoverSlot, true);
                }
                if (lastHover == -1) {
                    lastHover = addPanel(1010, panelId, 21, 0, 120, 305, 33, 100);
                    setSpriteBits(lastHover, 64, true);
                    setNodeActive(lastHover, true);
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
                int itemIndexInList = j;

                int childBase = dataTable[layout + 975];
                int itemPointer = 0;
                int foundIndex = -1;

                // find the j-th visible child of this entry
                for (int k = 3; k < dataTable[878 + (childBase + 2)] + 3; k++) {
                    short cur = dataTable[878 + (childBase + k)];
                    if (cur != -1 && dataTable[988 + ((cur << 2) + 2)] != 2) {
                        if (itemPointer == itemIndexInList) {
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
                String entryText = stringTable[dataTable[988 + ((entryIndex << 2) + 3)]];

                int infoSlot;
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

                        infoSlot = addRectNode(4, panelId, rectX, rectY, rectWidth, 31, true);
                        setNodeName(infoSlot, labelText);

                        int innerRect = addRectNode(6, infoSlot, labelWidth + 21 + 3, 8, 14, 14, true);
                        sprites[findSpriteIndex(innerRect)].clipY = 3;
                        setIntSlot(innerRect, 0, valueFlag);

                        // A negative flag or a zero byte in chunkHeader shows the box unchecked.
                        int isValid = valueFlag >= 0 && chunkHeader[valueFlag] != 0 ? 1 : 0;
                        setIntSlot(innerRect, 1, isValid);

                        setSlot(infoSlot, 4, 1);
                        setSlot(infoSlot, 5, innerRect);
                        setSpriteBits(innerRect, 128, true);
                        break;
                    case 5:
                        StringBuffer barLabelBuffer = new StringBuffer();
                        barLabelBuffer.append(entryText).append(": ");
                        String barLabel = barLabelBuffer.toString();

                        // The bar reads chunkHeader[2] and spans 0..64.
                        int barValue = chunkHeader[2];
                        int barWidth = 62;
                        int barHeight = 31;
                        int barLabelWidth = measureText(3, barLabel);
                        int barX = barLabelWidth + 21 + 3 + barWidth + 21;
                        int barY = lineY - 31;

                        infoSlot = addRectNode(4, panelId, 120 - (barX >> 1), barY, barX, barHeight, true);
                        setNodeName(infoSlot, barLabel);

                        int maxVal = 64;
                        int minVal = 0;
                        int listIndex = 2;
                        int maxBoundX = barWidth;

                        int progressBar = addRectNode(5, infoSlot, barLabelWidth + 21 + 3, 8, barWidth, 15, true);
                        sprites[findSpriteIndex(progressBar)].clipY = 1;
                        setIntSlot(progressBar, 0, listIndex);
                        setIntSlot(progressBar, 1, minVal);
                        setIntSlot(progressBar, 2, maxVal);
                        setIntSlot(progressBar, 3, barValue);
                        setIntSlot(progressBar, 4, 0);
                        setIntSlot(progressBar, 5, 8);

                        int range = maxVal - minVal;
                        setSpriteOffset(progressBar, 21, 2);
                        // With range 64 this is 15872 / 63 = 251 in integer division.
                        setSpriteOffset(progressBar, 24, 15872 / (range - 1));
                        setSpriteMask(progressBar, 896, true);
                        setNodeBounds(progressBar, 0, 0, maxBoundX, 0);
                        setSpriteMask(progressBar, 4194304, true);

                        if (listIndex != -1) {
                            setSpriteValue(progressBar, chunkHeader[listIndex]);
                        }

                        setSlot(infoSlot, 4, 1);
                        setSlot(infoSlot, 5, progressBar);
                        setSpriteBits(progressBar, 128, true);
                        break;
                    default:
                        infoSlot = drawAlignedText(3, panelId, entryText, boxWidth >> 1, lineY, 33, -1);
                        if (pendingName != null && entryText.equals(pendingName)) {
                            changeNodeState(infoSlot, 1);
                            setFocus(infoSlot);
                        }
                        break;
                }

                // The default focus row is used only when no row was matched by pendingName.
                if (j == cameraX && pendingName == null) {
                    setFocus(infoSlot);
                }

                setSlot(infoSlot, 1, 1);
                setSlot(infoSlot, 2, entryIndex);
                setSlot(infoSlot, 3, j);
                lineY += 31;
            }

            // Cleared so that focus is restored by name once only.
            pendingName = null;

            if (lineY > 351) {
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
            if (level2 <= comboCounter) {
                helpButtonId = createButton(1008, 0, 17);
            } else {
                helpButtonId = -1;
            }

            createSmallButton(1003, 0, 15);

            int backBtn = addPanel(1006, panelId, 22, 0, 3, 5, 20, -1);
            removeSpriteFlags(backBtn, 128);
            queueEvent(backBtn, 131076, 1);

            int helpBtn = addPanel(1007, panelId, 22, 4, 237, 5, 24, -1);
            queueEvent(helpBtn, 131078, 1);
            removeSpriteFlags(helpBtn, 128);
            return;
        }

        if (layout == 7) {
            showPageMenu(false);
            createButton(1004, 0, 16);
            createSmallButton(1005, 0, 19);
            return;
        }

        if (hasSoftKeyLabels()) {
            int labelId;
            if (getScreenState() != -1) {
                // Anchor 36 is Graphics BOTTOM|LEFT, pinning the label to the bottom-left corner.
                // The 40 below is BOTTOM|RIGHT.
                labelId = drawAlignedText(1019, 0, stringTable[getScreenState()], 3, 315, 36, 7427351);
                queueEvent(labelId, 262162, 1);
                removeSpriteFlags(labelId, 128);
            }

            if (getMenuState() != -1) {
                labelId = drawAlignedText(1020, 0, stringTable[getMenuState()], 237, 315, 40, 7427351);
                queueEvent(labelId, 13, 1);
                removeSpriteFlags(labelId, 128);
            }
            return;
        }

        if (getScreenState() != -1) {
            switch (layout) {
                case 0:
                case 2:
                case 4:
                    createButton(1018, 0, 17);
                    break;
                case 1:
                    int labelId = addPanel(1018, 0, 17, 0, 3, 315, 36, 7427351);
                    removeSpriteFlags(labelId, 128);
                    break;
            }
        }

        if (getMenuState() != -1) {
            createSmallButton(1003, 0, layout == 0 ? 15 : 18);
        }
    }

    private static void resetSelection() {
        initScene();
        direction = currentSlot = bgTiles[level2 * 6];
        backPending = true;
        dirty2 = true;
    }

    /**
     * Any underflow lands on 47 rather than wrapping by num. nextPage likewise lands any overflow
     * on 0.
     */
    private static void prevPage(int num) {
        level2 -= num;
        if (level2 < 0) {
            level2 = 47;
        }
        showPageMenu(true);
    }

    private static void nextPage(int num) {
        level2 += num;
        if (level2 > 47) {
            level2 = 0;
        }
        showPageMenu(true);
    }

    private static void showPageMenu(boolean scrollable) {
        // Centres one font line in a 42 px header starting at y=5. A font height of 16 gives 5 +
        // 13 = 18.
        int titleY = 5 + (42 - getFontHeight(3)) / 2;
        int bodyY1 = titleY + getFontHeight(3) + 5;
        int bodyY2 = 286 - bodyY1;

        if (!scrollable) {
            bodyY1 = 10 + getFontHeight(3) + 10;
            bodyY2 = 275 - bodyY1;
        }

        // Falls back to fixed spacing when the body would start less than two lines above y=315.
        if (bodyY1 > 315 - (getFontHeight(3) << 1)) {
            bodyY1 = 275 - (getFontHeight(3) << 1);
            bodyY2 = 251 - bodyY1;
        }

        String page;
        if (scrollable) {
            page = stringTable[82];
            page = replacePlaceholder(page, stringTable[84 + (level2 << 1)], 1);
        } else {
            // The +180 and -180 cancel, so this reads stringTable[bgTiles[row+4] + frameInLevel].
            // entryTable, by contrast, is indexed with the 180 subtracted.
            page = stringTable[180 + bgTiles[level2 * 6 + 4] - 180 + frameInLevel];
        }

        String tutorialPage;
        // Pages past comboCounter show the fixed stringTable[63] instead of the level text.
        if (level2 <= comboCounter) {
            tutorialPage = replacePlaceholder(page, stringTable[85 + (level2 << 1)], 2);
        } else {
            tutorialPage = stringTable[63];
        }

        setupTextBox(3, tutorialPage, 7, bodyY1, 225, bodyY2, 0, 0, 15, true);
        setPageAnchor(-1, true);

        if (hoverSlot == -1) {
            hoverSlot = addPanel(1009, panelId, 20, 0, 120, 290, 33, 100);
        }
        if (lastHover == -1) {
            lastHover = addPanel(1010, panelId, 21, 0, 120, 305, 33, 100);
        }

        setSpriteBits(hoverSlot, 64, false);
        setSpriteBits(lastHover, 64, false);
        savedFadeTarget = currentTime;
    }

    /**
     * Only keys 0 and 2 are handled. A byte of zero or less stops sound and arms soundEnabled. The
     * next positive byte acts once and disarms it, so each off-to-on change acts a single time.
     * The action is deferred through pendingDraw when fastMode is set and the game is not active.
     */
    private static void handleFireKey(int keyCode) {
        if (keyCode == 0 || keyCode == 2) {
            if (chunkHeader[keyCode] <= 0) {
                stopSound();
                soundEnabled = true;
                return;
            }
            if (chunkHeader[keyCode] > 0 && soundEnabled) {
                if (!gameActive && fastMode) {
                    pendingDraw = true;
                } else {
                    selectOption(38, true);
                }
                soundEnabled = false;
            }
        }
    }

    private static void drawLoadingIndicator() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        if (isReady) {
            String label = stringTable[19];
            // Cycles 0 to 3 dots with frameTicks.
            for (int i = 0; i < (frameTicks & 3); i++) {
                label = label + ".";
            }
            // The x position comes from the width with all three dots, and anchor 20 is TOP|LEFT,
            // so the text does not shift as dots are added.
            loadingWidth = measureText(3, stringTable[19] + "...");
            drawText(3, label, 120 - loadingWidth / 2, 160, 20);
            return;
        }

        graphics.setColor(16777215);
        // Draws 1 to 3 dots at x = 112, 118 and 124.
        for (int i = 0; i < 1 + frameTicks % 3; i++) {
            graphics.fillArc(112 + i * 6, 158, 4, 4, 0, 360);
        }
    }

    /**
     * Each level2 owns six bgTiles entries: [0] slot and direction, [1] level, [2] required hits,
     * [3] time limit in seconds, [4] and [5] start and end into entryTable (offset by 180).
     */
    private static void loadLevelData() {
        mapRequirement = bgTiles[level2 * 6 + 2];
        mapTimeLimit = bgTiles[level2 * 6 + 3] * 1000;
        direction = currentSlot = bgTiles[level2 * 6];
        level = bgTiles[level2 * 6 + 1];
        mapBonus = 0;
        deathTimer = 0;
        // The result is in 300..799 when nextRandom() is non-negative. Java's % keeps the sign of
        // a negative operand.
        cooldown = 300 + nextRandom() % 500;
        clearEffects();
        deactivateEnemies();

        for (int i = 0; i < 15; i++) {
            buttons[i].state = -1;
        }

        resetTimer();

        // The first entry in 0..21 within the level's range becomes entryIndex. If none is found,
        // entryIndex keeps its previous value.
        for (int i = 0; i < bgTiles[level2 * 6 + 5] - bgTiles[level2 * 6 + 4]; i++) {
            int index = entryTable[bgTiles[level2 * 6 + 4] - 180 + i];
            if (index >= 0 && index <= 21) {
                gameSettings.entryIndex = index;
                break;
            }
        }

        player.turn = 0;
        player.step = 0;
        // 16.16 fixed point: 8 << 16 is 524288, meaning 8.0.
        player.hp = player.maxHp = 8 << 16;
        player.mp = player.maxMp = 12 << 16;
        player.items = player.spent = 0;
        player.dirty = false;
        player.hits = 0;
        player.level = 8 + (level2 / 8) * 2 + (level2 / 40) * 2;
        if (player.level > 20) {
            player.level = 20;
        }
        player.kills = 0;
        // Clears 22 flags, the same count as the 0..21 range accepted above.
        for (int i = 0; i < 22; i++) {
            player.flags[i] = 0;
        }
        player.timer = 0;
        player.ready = true;
        player.phase = 0;
        player.count = 0;
        // beginLevel is held back in the same fastMode and inactive case that handleFireKey
        // defers.
        if (gameActive || !fastMode) {
            beginLevel();
        }
        // Uses the direction set from bgTiles at the top of this method.
        selectOption(29 + direction, defaultFlag);
        exitPending = false;
    }

    private static void resetTimerFlags() {
        maxEnemies = 6;
        exitRequested = true;
    }
}
