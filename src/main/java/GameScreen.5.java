import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    // -----------------------------------------------------------------------------------------------------------------
    // Constants
    // -----------------------------------------------------------------------------------------------------------------

    // Max Sprites
    private static final int MAX_NODES = 250;

    // -----------------------------------------------------------------------------------------------------------------
    // Private static fields
    // -----------------------------------------------------------------------------------------------------------------

    private static int[] palette;

    private static int frameCount;

    private static int frameCounter;

    private static int colorType;

    private static byte[] iendTag = "IEND".getBytes();

    private static byte[] idatTag = "IDAT".getBytes();

    private static byte[] readBuffer = new byte[4096];

    private static byte[] data = new byte[88963];

    private static int dataSize;

    private static byte[] backBuffer = new byte[88963];

    private static int currentPage;

    private static int animTick = 0;

    private static int frameTick = 0;

    private static int keyState = 0;

    private static int currentTrack = 1;

    private static int soundVolume;

    private static Font smallBoldFont = Font.getFont(64, 1, 8);

    private static Font smallFont = Font.getFont(0, 0, 8);

    private static int focusedItem = -1;

    private static int cachedFontState = -1;

    private static Graphics cachedGraphics = null;

    private static int clipX, clipY, clipWidth, clipHeight;

    private static int screenOffsetX;

    private static int currentTime;

    private static int screenOffsetY;

    private static boolean pointerHeldFlag;

    private static byte[] soundEnabledFlags;

    private static byte[] spriteTypes;

    private static short[] spriteData;

    private static boolean loadingFlag;

    private static boolean redrawFlag;

    private static long frameTimer;

    private static boolean gameRunning;

    private static int[] valueSlots = new int[20];

    private static boolean pausedFlag;

    private static boolean musicMuted = false;

    private static boolean sfxMuted;

    private static ByteArrayInputStream byteInBuffer;

    private static boolean saveRequested;

    private static boolean loadRequested;

    private static boolean fullScreenOption;

    private static int battleStep;

    private static int selectMode;

    private static Sprite[] mapSprites;

    private static int activeCount;

    private static int[] mapCellData;

    private static int mapHeight;

    private static int[] mapCellFlags;

    private static int objectIndex;

    private static int mapOffsetY;

    private static int focusSpriteId;

    private static int itemCount;

    private static int objectCount;

    private static int selectedSpriteId;

    private static int boundsMinX;

    private static int boundsMinY;

    private static int boundsMaxX;

    private static int boundsMaxY;

    private static int[] keyStates;

    // Disabling moves the subtree to state 5; enabling restores state 0 only from state 5
    private static void setRedraw(int spriteId, boolean redraw) {
        if (!redraw) {
            setSubtreeFlags(spriteId, 5);
            return;
        }
        if (getNodeState(spriteId) == 5) {
            setSubtreeFlags(spriteId, 0);
        }
    }

    /**
     * Pops a free slot from the stack in mapCellFlags, whose top is objectIndex - 1, so
     * objectIndex must be above 0. The id comes from the mapHeight counter, not from the slot
     * number, so ids are found through findSpriteIndex.
     */
    private static Sprite createSprite(int type, int parentId) {
        Sprite node = mapSprites[mapCellFlags[objectIndex - 1]];
        --objectIndex;
        node.removed = false;
        node.id = mapHeight++;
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
        node.state = 831;
        node.color = 12520575;
        node.name = null;
        node.extraK = 0;
        node.height = node.width = node.y = node.x = 0;
        node.timeout = 0;
        node.timerStart = -1;
        node.children = null;
        node.childCount = 0;
        node.auxData = null;
        node.attrs = null;
        node.layoutFlags = 0;
        node.extraInts = new int[24];
        ++activeCount;
        changeNodeState(node.id, 0);
        if (parentId != -1) {
            Sprite parent = mapSprites[findSpriteIndex(parentId)];
            Sprite child = mapSprites[findSpriteIndex(node.id)];
            child.parent = parent.id;
            if (parent.children == null || parent.childCount >= parent.children.length) {
                parent.children = growIntArray(parent.children);
            }
            parent.children[parent.childCount] = child.id;
            ++parent.childCount;
        }
        applyProperty(node.id, 1024);
        return node;
    }

    /**
     * Returns the child whose anchor is nearest to (px, py) by squared distance, or -1 when there
     * are no children. Flags move the anchor: 1 to the horizontal centre, 8 to the right edge, 2
     * to the vertical centre, 32 to the bottom. Parent attrs must be set, since attrs[0] and
     * attrs[1] are read as 24.8 and shifted to pixels.
     */
    private static int hitFindSpriteInParent(int parentId, int px, int py, int flags) {
        int idx = findSpriteIndex(parentId);
        Sprite parentSprite = mapSprites[idx];
        int offsetX = parentSprite.attrs[0] >> 8;
        int offsetY = parentSprite.attrs[1] >> 8;
        long minDist = 0x7FFFFFFF;
        int result = -1;
        int i = 0;
        while (i < parentSprite.childCount) {
            int childIdx = findSpriteIndex(parentSprite.children[i]);
            Sprite child = mapSprites[childIdx];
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
    private static int resolveCollision(int colliderId, int axis, int[] values) {
        if (colliderId == -1) {
            return -1;
        }
        int idx = findSpriteIndex(colliderId);
        Sprite collider = mapSprites[idx];
        int result = Integer.MIN_VALUE;
        if (collider.drawMode == 1) {
            int hasMin = getIntSlot(colliderId, 4);
            boolean flipY = hasMin != 0;
            if (axis == 2) {
                int absX = values[0] < 0 ? -values[0] : values[0];
                int absY = values[1] < 0 ? -values[1] : values[1];
                result = flipY ? (absX < absY ? colliderId : Integer.MIN_VALUE) : (absX > absY ? colliderId : Integer.MIN_VALUE);
            } else {
                result = Integer.MIN_VALUE;
            }
        } else if (collider.drawMode == 2) {
            result = Integer.MIN_VALUE;
        } else if (collider.drawMode == 3) {
            result = Integer.MIN_VALUE;
        }
        if (result == Integer.MIN_VALUE) {
            result = (axis == 2 && values[0] != 0) ? colliderId : Integer.MIN_VALUE;
        }
        return result;
    }

    private static int resolveXOffset(int colliderId, int xOffset) {
        int result = resolveCollision(colliderId, 0, (int[]) null);
        if (result == Integer.MIN_VALUE) {
            result = xOffset;
        }
        return result;
    }

    private static int resolveYOffset(int colliderId, int yOffset) {
        int result = resolveCollision(colliderId, 1, (int[]) null);
        if (result == Integer.MIN_VALUE) {
            result = yOffset;
        }
        return result;
    }

    private static void changeNodeState(int spriteId, int state) {
        if (spriteId == -1) {
            return;
        }
        Sprite sprite = mapSprites[findSpriteIndex(spriteId)];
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
            applyProperty(spriteId, 2048);
        }
        if (state == 5) {
            applyProperty(spriteId, 524288);
        } else if (sprite.mode == 5) {
            applyProperty(spriteId, 262144);
        }
        if (state == 3) {
            initSpriteData(mapSprites[findSpriteIndex(spriteId)]);
            if (mapSprites[findSpriteIndex(spriteId)].attrs[21] != 0) {
                Sprite sprite2 = mapSprites[findSpriteIndex(sprite.id)];
                int ctrlType = sprite2.attrs[21];
                int ctrlValue = sprite2.attrs[27];
                int val;
                switch (ctrlType) {
                    case 3:
                    case 2:
                        // Control types 2 and 3 store attrs[27] / attrs[24] as 8.8 fixed point,
                        // e.g. 3 and 4 give 768 / 4 = 192 (0.75). attrs[24] of 0 throws
                        // ArithmeticException.
                        val = (ctrlValue << 8) / sprite2.attrs[24];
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
                        applyProperty(spriteId, 32);
                    }
                }
            } else if (sprite.mode == 0) {
                if (state == 1) {
                    applyProperty(spriteId, 4);
                } else if (state == 2) {
                    applyProperty(spriteId, 16);
                }
            } else if (sprite.mode == 1) {
                if (state == 0) {
                    applyProperty(spriteId, 8);
                } else if (state == 2) {
                    applyProperty(spriteId, 16);
                }
            }
        }
        if (state == 2) {
            bubbleSpriteUp(sprite.id);
        }
        sprite.mode = state;
        // The change event fires only if the id still resolves. The old and new states are passed
        // through mapCellData[0] and mapCellData[1].
        if (hasNode(spriteId)) {
            mapCellData[0] = oldState;
            mapCellData[1] = state;
            applyProperty(spriteId, 1048576);
        }
    }

    /**
     * Returns -1 for id -1 instead of throwing.
     */
    private static int getNodeState(int spriteId) {
        if (spriteId == -1) {
            return -1;
        }
        return mapSprites[findSpriteIndex(spriteId)].mode;
    }

    /**
     * Id -1 gives a size of 0.
     */
    private static int getNodeWidth(int spriteId) {
        if (spriteId == -1) {
            return 0;
        }
        return mapSprites[findSpriteIndex(spriteId)].width;
    }

    private static int getNodeHeight(int spriteId) {
        if (spriteId == -1) {
            return 0;
        }
        return mapSprites[findSpriteIndex(spriteId)].height;
    }

    private static int interpolatedX(int spriteId) {
        Sprite sprite = mapSprites[findSpriteIndex(spriteId)];
        if (sprite.attrs == null) {
            return 0;
        }
        // Blends attrs[2] (weight 256 - w) with attrs[0] (weight w), where w is mapOffsetY out of
        // 16 steps in 8.8 fixed point. Both inputs are 24.8, so >> 16 yields pixels. Example:
        // mapOffsetY 8 gives w 128; attrs[0] 2560 (10 px) and attrs[2] 0 give 2560*128 >> 16 = 5.
        // Long math keeps the product from overflowing.
        long w = ((long) mapOffsetY << 8) / 16L;
        long v = (long) sprite.attrs[2];
        long u = (long) sprite.attrs[0];
        return (int) (u * w + v * (256L - w) >> 16);
    }

    private static int interpolatedY(int spriteId) {
        Sprite p = mapSprites[findSpriteIndex(spriteId)];
        if (p.attrs == null) {
            return 0;
        }
        // Same blend as interpolatedX on the Y pair: attrs[1] weighted by ratio and attrs[3] by
        // 256 - ratio.
        long ratio = ((long) mapOffsetY << 8) / 16L;
        long v1 = p.attrs[1];
        long v0 = p.attrs[3];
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
            Sprite sprite = mapSprites[findSpriteIndex(curId)];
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
            Sprite child = mapSprites[findSpriteIndex(cur)];
            int offset = 0;
            if (child.parent != -1) {
                offset = resolveXOffset(child.id, interpolatedX(child.parent));
            }
            accX += child.x + offset;
            cur = child.parent;
        }
        return accX;
    }

    /**
     * Drops every per-node array; removed makes fireTimeouts skip the slot.
     */
    private static void resetSprite(Sprite node) {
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
        if (node.extraInts != null) {
            node.extraInts = null;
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
        selectedSpriteId = spriteId;
        if (selectMode == 1 && selectedSpriteId != -1 && (focusSpriteId == -1 || (mapSprites[findSpriteIndex(focusSpriteId)].state & 0x80) == 0)) {
            selectSprite(selectedSpriteId);
        }
    }

    private static void clearView() {
        for (int i = 0; i < MAX_NODES; i++) {
            resetSprite(mapSprites[i]);
        }
        objectIndex = 0;
        // Pushes slots in reverse so slot 0 is popped first; the root therefore sits in
        // mapSprites[0], which paintScene and fireTimeouts read as the root.
        for (int i = MAX_NODES - 1; i >= 0; i--) {
            mapCellFlags[objectIndex] = i;
            ++objectIndex;
        }
        battleStep = 0;
        activeCount = 0;
        mapOffsetY = 0;
        Sprite node = createSprite(0, -1);
        // The root id is forced to 0 after creation, whatever mapHeight handed out.
        node.id = 0;
        node.y = 0;
        node.x = 0;
        node.width = 240;
        node.height = 320;
        setSpriteFlag(0, 1024, true);
        setSpriteName(0, "ROOT");
        // selectMode is set to 1 only around this call; with -1 passed in, nothing is selected.
        selectMode = 1;
        setSelection(-1);
        selectMode = 0;
        focusSpriteId = -1;
        selectSprite(0);
        resetMode(1);
        objectCount = 0;
        selectedSpriteId = -1;
        itemCount = 0;
    }

    private static void setSpriteName(int spriteId, String name) {
        mapSprites[findSpriteIndex(spriteId)].name = new StringBuffer().append("").append(name).toString();
    }

    private static String getSpriteName(int spriteId) {
        return mapSprites[findSpriteIndex(spriteId)].name;
    }

    /**
     * Pads props with zeros until index is valid, then writes.
     */
    private static void setIntSlot(int spriteId, int index, int value) {
        if (mapSprites[findSpriteIndex(spriteId)].propCount <= index) {
            int i = 0;
            while (i <= index) {
                if (mapSprites[findSpriteIndex(spriteId)].props == null || mapSprites[findSpriteIndex(spriteId)].propCount >= mapSprites[findSpriteIndex(spriteId)].props.length) {
                    mapSprites[findSpriteIndex(spriteId)].props = growIntArray(mapSprites[findSpriteIndex(spriteId)].props);
                }
                mapSprites[findSpriteIndex(spriteId)].props[mapSprites[findSpriteIndex(spriteId)].propCount] = 0;
                ++mapSprites[findSpriteIndex(spriteId)].propCount;
                ++i;
            }
        }
        mapSprites[findSpriteIndex(spriteId)].props[index] = value;
    }

    /**
     * No bounds check: index must be below the props length.
     */
    private static int getIntSlot(int spriteId, int index) {
        return mapSprites[findSpriteIndex(spriteId)].props[index];
    }

    private static void setSlot(int spriteId, int index, int value) {
        if (mapSprites[findSpriteIndex(spriteId)].propCount <= index) {
            int i = 0;
            while (i <= index) {
                if (mapSprites[findSpriteIndex(spriteId)].slots == null || mapSprites[findSpriteIndex(spriteId)].slotCount >= mapSprites[findSpriteIndex(spriteId)].slots.length) {
                    mapSprites[findSpriteIndex(spriteId)].slots = growIntArray(mapSprites[findSpriteIndex(spriteId)].slots);
                }
                mapSprites[findSpriteIndex(spriteId)].slots[mapSprites[findSpriteIndex(spriteId)].slotCount] = 0;
                ++mapSprites[findSpriteIndex(spriteId)].slotCount;
                ++i;
            }
        }
        mapSprites[findSpriteIndex(spriteId)].slots[index] = value;
    }

    /**
     * Returns 0 when slots is null or index is past slotCount.
     */
    private static int getSlot(int spriteId, int index) {
        return mapSprites[findSpriteIndex(spriteId)].slots != null && mapSprites[findSpriteIndex(spriteId)].slotCount > index ? mapSprites[findSpriteIndex(spriteId)].slots[index] : 0;
    }

    private static void paintNode(Sprite node) {
        // State bit 1 gates the node and its whole subtree.
        if ((node.state & 1) != 0) {
            int x = getAccX(node.id, 0);
            int y = getAccY(node.id, 0);
            int width = node.width;
            int height = node.height;
            int savedClipX = clipX;
            int savedClipY = clipY;
            int savedClipW = clipWidth;
            int savedClipH = clipHeight;
            // State bit 64 draws the node twice: pass 0 before the children and pass 1 after them,
            // once the clip is restored.
            if ((node.state & 64) != 0) {
                if (node.drawMode != 0) {
                    drawSprite(node.id, 0, x, y, width, height);
                } else {
                    renderScreen(node.id, 0, x, y, width, height);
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
            int rightLimit = leftLimit + clipWidth;
            int bottomLimit = topLimit + clipHeight;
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
            setClipRect(left, top, right - left, bottom - top);
            // Children are painted last to first, so child 0 ends up on top.
            int i = node.childCount - 1;
            while (i >= 0) {
                Sprite child = mapSprites[getChildIndex(node, i)];
                paintNode(child);
                --i;
            }
            setClipRect(savedClipX, savedClipY, savedClipW, savedClipH);
            if ((node.state & 64) != 0) {
                if (node.drawMode != 0) {
                    drawSprite(node.id, 1, x, y, width, height);
                } else {
                    renderScreen(node.id, 1, x, y, width, height);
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
        int spriteId = mapSprites[0].id;
        do {
            if (i >= MAX_NODES)
                return;
            if (!mapSprites[i].removed) {
                Sprite sprite = mapSprites[findSpriteIndex(spriteId)];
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
            spriteId = mapSprites[i % MAX_NODES].id;
        } while (true);
    }

    /**
     * Children are handled before their parent.
     */
    private static void updateNodeFlags(Sprite node) {
        int spriteId = node.id;
        int child = mapSprites[findSpriteIndex(spriteId)].childCount > 0 ? mapSprites[findSpriteIndex(spriteId)].children[0] : -1;
        int i = 0;

        while (i < mapSprites[findSpriteIndex(spriteId)].childCount) {
            updateNodeFlags(mapSprites[findSpriteIndex(child)]);
            i++;
            // Wraps the child index so the read after the last child stays in range.
            child = mapSprites[findSpriteIndex(spriteId)]
                    .children[i % mapSprites[findSpriteIndex(spriteId)].childCount];
        }

        if (node.attrs != null) {
            int absX = getSpriteOffsetX(node.id);
            // A sprite counts as out when its offset is 128 or more in either direction on either
            // axis, or when it is in state 3.
            boolean overMaxX = (absX < 0) ? (-absX >= 128) : (absX >= 128);
            if (!overMaxX && getNodeState(node.id) != 3)
                overMaxX = false;
            else
                overMaxX = true;

            int absY = getSpriteOffsetY(node.id);
            boolean overMaxY = (absY < 0) ? (-absY >= 128) : (absY >= 128);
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
                applyProperty(node.id, 8388608);
            }

            node.layoutFlags &= -2;
            if (out) {
                node.layoutFlags |= 1;
            }
        }
    }

    private static void updateNode(Sprite node) {
        // Timeouts run before and after the subtree, and the removed check comes after the first
        // run, because that run may remove this node.
        fireTimeouts();
        if (!node.removed) {
            int spriteId = node.id;
            int idx = findSpriteIndex(spriteId);
            Sprite sprite = mapSprites[idx];
            switch (sprite.drawMode) {
                case 1:
                    updateSpriteValue(spriteId);
                    break;
                case 3:
                    int k = getIntSlot(spriteId, 0);
                    // Prop slot 0 indexes soundEnabledFlags; -1 leaves the enabled state
                    // unchanged.
                    if (k != -1) {
                        setSpriteEnabled(spriteId, soundEnabledFlags[k] != 0);
                    }
                    break;
            }
            int i = 0;
            while (i < node.childCount) {
                updateNode(mapSprites[getChildIndex(node, i)]);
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
        int idx = findSpriteIndex(spriteId);
        Sprite parent = mapSprites[idx];
        int i = 0;
        while (i < parent.childCount) {
            int cidx = findSpriteIndex(parent.children[i]);
            Sprite child = mapSprites[cidx];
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
        Sprite root = mapSprites[0];
        paintNode(root);
    }

    private static int addRectNode(int type, int parentId, int x, int y, int w, int h, boolean flag) {
        Sprite s = createSprite(type, parentId);
        s.x = x;
        s.y = y;
        s.width = w;
        s.height = h;
        // State bit 64 makes paintNode draw this node.
        s.state |= 64;
        return s.id;
    }

    private static int addTextNode(int type, int parentId, String text, int x, int y, int w, int h) {
        int r = addRectNode(type, parentId, x, y, w, h, true);
        setSpriteName(r, text);
        // Flag 128 is set on every text node.
        addSpriteFlags(r, 128);
        return r;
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
        Sprite s = mapSprites[findSpriteIndex(spriteId)];
        initSpriteData(s);
        s.attrs[8] = maxX;
        s.attrs[10] = maxY;
        s.attrs[9] = minX;
        s.attrs[11] = minY;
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
        initSpriteData(mapSprites[findSpriteIndex(spriteId)]);
        mapSprites[findSpriteIndex(spriteId)].attrs[attr] = value;
    }

    /**
     * Bounds are pixels and value is 24.8. The result is the correction back into range: positive
     * below min, negative above max, 0 inside. MIN_VALUE and MAX_VALUE bounds mean unbounded.
     * Example: minY 0 and value -300 give 300.
     */
    private static int computeYOverflow(Sprite s, int value) {
        int overflow = 0;
        if (s.attrs != null) {
            int minY = s.attrs[11];
            int maxY = s.attrs[10];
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
    private static int computeXOverflow(Sprite s, int value) {
        int overflow = 0;
        if (s.attrs != null) {
            int minX = s.attrs[9];
            int maxX = s.attrs[8];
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
        int idx = findSpriteIndex(spriteId);
        Sprite s = mapSprites[idx];
        if (x != Integer.MIN_VALUE) {
            if (x < s.attrs[9]) {
                x = s.attrs[9];
            }
            if (x > s.attrs[8]) {
                x = s.attrs[8];
            }
            s.attrs[0] = x << 8;
            s.attrs[2] = s.attrs[0];
            s.attrs[28] = Integer.MIN_VALUE;
        }
        if (y != Integer.MIN_VALUE) {
            if (y < s.attrs[11]) {
                y = s.attrs[11];
            }
            if (y > s.attrs[10]) {
                y = s.attrs[10];
            }
            s.attrs[1] = y << 8;
            s.attrs[3] = s.attrs[1];
            s.attrs[29] = Integer.MIN_VALUE;
        }
    }

    /**
     * Clamps like setNodePosition but writes only the target fields attrs[28] and attrs[29];
     * MIN_VALUE skips an axis.
     */
    private static void setNodeTarget(int spriteId, int x, int y) {
        Sprite s = mapSprites[findSpriteIndex(spriteId)];
        if (x != Integer.MIN_VALUE) {
            if (x < s.attrs[9]) {
                x = s.attrs[9];
            }
            if (x > s.attrs[8]) {
                x = s.attrs[8];
            }
            s.attrs[28] = x << 8;
        }
        if (y != Integer.MIN_VALUE) {
            if (y < s.attrs[11]) {
                y = s.attrs[11];
            }
            if (y > s.attrs[10]) {
                y = s.attrs[10];
            }
            s.attrs[29] = y << 8;
        }
    }

}
