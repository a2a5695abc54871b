import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] intBuffer;
    private static int bufferOffset;
    private static int bufferLength;
    /**
     * PNG chunk type tags, as bytes.
     */
    private static byte[] iendChunk = "IEND".getBytes();
    private static byte[] idatChunk = "IDAT".getBytes();
    private static byte[] chunkBuffer = new byte[4096];
    private static byte[] imageBuffer = new byte[88963];
    private static byte[] decodeBuffer = new byte[88963];
    private static int imageBufferLength;
    private static int decodeBufferLength;
    private static int playingSound = 0;
    private static int queuedSound = 0;
    private static int loopCount = 0;
    private static int volumeLevel = 1;
    private static VolumeControl volumeControl;
    private static PlayerListener playerListener = new SoundListener();
    private static int mediaState;
    /**
     * FACE_PROPORTIONAL, STYLE_PLAIN, SIZE_LARGE; the small font is FACE_SYSTEM, STYLE_PLAIN,
     * SIZE_SMALL.
     */
    private static Font largeFont = Font.getFont(64, 0, 16);
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static int pressedKey = -1;
    private static int releasedKey = -1;
    private static int canvasWidth;
    private static int canvasHeight;
    private static int frameCount;
    private static int currentTick;
    private static boolean repaintPending;
    private static boolean fullScreen;
    private static int loadProgress;
    private static byte[] optionValues;
    private static byte[] savedData;
    private static boolean running;
    private static boolean initialized;
    private static long lastFrameTime;
    private static boolean inputLocked;
    private static int[] keyQueue = new int[20];
    private static boolean[] keyStates = new boolean[80];
    private static boolean visible;
    private static Graphics graphics;
    private static boolean exitRequested = false;
    private static boolean soundPaused;
    private static ByteArrayInputStream resourceStream;
    private static boolean onClassInsert;
    private static GameMidlet midlet;
    private static boolean splashVisible;
    private static boolean gamePaused;
    private static int pendingCount;
    private static Sprite[] sprites;
    private static int levelId;
    private static int[] eventArgs;
    private static int[] freeSlots;
    private static int freeCount;
    private static int animationPhase;
    private static int selectedId;
    private static int navigationMode;
    private static int foundTargetId;
    private static QueuedEvent[] queuedEvents;
    private static int queuedEventCount;
    private static int boundsMinX;
    private static int boundsMinY;
    private static int boundsMaxX;
    private static int boundsMaxY;

    private static void loadRemoteConfig() {
        boolean opened;
        if (opened = openUrl(((MIDlet)midlet).getAppProperty("X-Mrg-GMG-URL"))) {
            // The midlet is destroyed only when openUrl reports true.
            destroyMidlet();
        }

    }

    private static int getScreenState() {
        // Screen and menu states are checked in this precedence, and both return -1 until
        // initialized.
        if (!initialized) {
            return -1;
        } else if (splashVisible) {
            return 28;
        } else {
            return gamePaused ? 2 : 5;
        }
    }

    private static int getMenuState() {
        if (!initialized) {
            return -1;
        } else if (gamePaused) {
            return 3;
        } else if (pendingCount > 0) {
            return 6;
        } else {
            return onClassInsert ? 9 : 8;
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
        // Searches down from id % 250, then up, and returns -1 when no live slot holds id. Callers
        // that index sprites with the result need an id that exists.
        for(slot = id % 250; slot >= 0; --slot) {
            if (!sprites[slot].free && sprites[slot].crc == id) {
                return slot;
            }
        }

        for(slot = id % 250 + 1; slot < 250; ++slot) {
            if (!sprites[slot].free && sprites[slot].crc == id) {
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

        Sprite target;
        // The selection is stored even when the target lacks flag 128 or is stopped; it just gets
        // no state change.
        if (id != -1 && ((target = sprites[findSpriteIndex(id)]).flags & 128) != 0 && !isNodeStopped(id)) {
            int current = id;
            changeNodeState(id, 1);

            for(int ancestor = sprites[findSpriteIndex(current)].parent; ancestor != -1; ancestor = sprites[findSpriteIndex(ancestor)].parent) {
                if (getNodeState(ancestor) == 0) {
                    changeNodeState(ancestor, 1);
                }
            }
        }

        selectedId = id;
        if (id != -1) {
            clampSpriteToParent(selectedId);
        }
    }

    private static void pushSelectedSprite(int dx, int dy) {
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
        Sprite selected = sprites[findSpriteIndex(selectedId)];
        eventArgs[0] = dirX;
        eventArgs[1] = dirY;
        applyProperty(selected.crc, 2097152);
        int origin = selectedId;
        int handled;
        if (origin == -1) {
            handled = -1;
        } else {
            int[] direction;
            (direction = new int[2])[0] = dirX;
            direction[1] = dirY;
            handled = dispatchNavigation(origin, 2, direction);
        }
        // Integer.MIN_VALUE from dispatchNavigation means unhandled and falls through to the
        // geometric search. Any other value, including -1, becomes the selection.
        if (handled != Integer.MIN_VALUE) {
            if (handled != selectedId) {
                selectSprite(handled);
            }
            return;
        }
        int start = selectedId;
        Sprite startSprite;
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
            Sprite root = sprites[findSpriteIndex(0)];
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
        int next = found;
        if (found != -1) {
            selectSprite(next);
        }
    }

    private static void clampSpriteToParent(int id) {
        Sprite sprite;
        while((sprite = sprites[findSpriteIndex(id)]).parent != -1) {
            Sprite parent;
            // Climbing stops at the first ancestor without frameData. Integer.MIN_VALUE leaves
            // that axis of the target untouched.
            if ((parent = sprites[findSpriteIndex(sprite.parent)]).frameData == null) {
                return;
            }

            int offsetX = accumulateX(sprite.crc, parent.frameData[0] >> 8);
            int offsetY = accumulateY(sprite.crc, parent.frameData[1] >> 8);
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
                int absoluteX = getAbsoluteX(node, 0);
                int absoluteY = getAbsoluteY(node, 0);
                int originX = absoluteX + px;
                int originY = absoluteY + py;
                // The axis with the larger component decides the test; equal components use the
                // vertical test. Only strictly nearer centers replace best, so the lowest slot
                // wins ties.
                boolean horizontal = (dirX < 0 ? -dirX : dirX) > (dirY < 0 ? -dirY : dirY);
                int slot = 0;
                int candidate = sprites[0].crc;
                while (slot < 250) {
                    if (!sprites[slot].free && candidate != node && (sprites[findSpriteIndex(candidate)].flags & requiredFlags) == requiredFlags) {
                        if (horizontal) {
                            int centerX = getAbsoluteX(candidate, 0) + (getNodeWidth(candidate) >> 1);
                            if ((dirX <= 0 || centerX > originX) && (dirX >= 0 || centerX < originX)
                                    && (originX - centerX < 0 ? -(originX - centerX) : originX - centerX) < bestDistance) {
                                bestDistance = originX - centerX < 0 ? -(originX - centerX) : originX - centerX;
                                best = candidate;
                            }
                        } else {
                            int centerY = getAbsoluteY(candidate, 0) + (getNodeHeight(candidate) >> 1);
                            if ((dirY <= 0 || centerY > originY) && (dirY >= 0 || centerY < originY)
                                    && (originY - centerY < 0 ? -(originY - centerY) : originY - centerY) < bestDistance) {
                                bestDistance = originY - centerY < 0 ? -(originY - centerY) : originY - centerY;
                                best = candidate;
                            }
                        }
                    }
                    slot++;
                    // The % 250 keeps the final read in range when slot reaches 250 and the loop
                    // is about to end.
                    candidate = sprites[slot % 250].crc;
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
        Sprite parent = sprites[findSpriteIndex(parentId)];
        for(int index = 0; index < parent.childCount; ++index) {
            Sprite child;
            if ((child = sprites[findSpriteIndex(parent.childIds[index])]).crc != selectedId && !isNodeStopped(child.crc)) {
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
                    computeChildBounds(child.crc);
                    int offsetX = 0;
                    int offsetY = 0;
                    if ((dirY < 0 ? -dirY : dirY) > (dirX < 0 ? -dirX : dirX)) {
                        if (dirY > 0) {
                            offsetY = 0 + boundsMinY;
                        } else {
                            offsetY = 0 + boundsMaxY;
                        }
                    } else if (dirX > 0) {
                        offsetX = 0 + boundsMinX;
                    } else {
                        offsetX = 0 + boundsMaxX;
                    }

                    // bestScore returns from the recursion; foundTargetId is set only as a side
                    // effect, so callers reset it first.
                    bestScore = findSpriteAlongRay(child.crc, px - left + offsetX, py - top + offsetY, dirX, dirY, requiredFlags, bestScore);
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
                                foundTargetId = child.crc;
                            }
                        }
                    }
                }
            }
        }

        return bestScore;
    }

    private static void resetEventQueue() {
        queuedEventCount = 0;
    }

    private static void queueEvent(int kind, int time, int unused) {
        // No bounds check: queuedEventCount must be below queuedEvents.length, and every entry
        // must already exist.
        queuedEvents[queuedEventCount].time = time;
        queuedEvents[queuedEventCount].kind = kind;
        queuedEvents[queuedEventCount].target = 1;
        queuedEvents[queuedEventCount].value = currentTick;
        ++queuedEventCount;
    }

    private static void drawSprite(int id, int pass, int x, int y, int width, int height) {
        // A true result from renderScreen means the sprite is already drawn and the defaults below
        // are skipped.
        if (!renderScreen(id, pass, x, y, width, height)) {
            switch(sprites[findSpriteIndex(id)].type) {
                case 1: {
                    graphics.setColor(11184810);
                    graphics.fillRect(x, y, width, height);
                    graphics.setColor(16777215);
                    Graphics target = graphics;
                    int fillWidth = 0;
                    switch(sprites[findSpriteIndex(id)].type) {
                        case 1: {
                            int mode = 0;
                            int value;
                            switch (mode) {
                                case 0: {
                                    boolean vertical;
                                    // Bar length is the interpolated X (or Y when slot 4 is set),
                                    // clamped to the sprite's width or height.
                                    value = (vertical = getIntSlot(id, 4) != 0) == false
                                            ? interpolatedX(id) < 0 ? 0
                                            : interpolatedX(id) > sprites[findSpriteIndex(id)].width ? sprites[findSpriteIndex(id)].width : interpolatedX(id)
                                            : interpolatedY(id) < 0 ? 0
                                            : interpolatedY(id) > sprites[findSpriteIndex(id)].height ? sprites[findSpriteIndex(id)].height : interpolatedY(id);
                                    break;
                                }
                                case 1:
                                    value = getIntSlot(id, 3);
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

                    target.fillRect(x, y, fillWidth, height);
                    return;
                }
                case 2:
                    // Images are drawn only in pass 0.
                    if (pass == 0) {
                        drawResource(getIntSlot(id, 0), getNodeFrame(id), x, y, 20);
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

    private static int computeClampedAnim(int id) {
        Sprite sprite = sprites[findSpriteIndex(id)];
        int min = getIntSlot(id, 1);
        int max = getIntSlot(id, 2);
        int step = sprite.frameData[24];
        int steps;
        if (getIntSlot(id, 4) != 0) {
            Sprite current;
            int offset;
            if ((current = sprites[findSpriteIndex(id)]).frameData == null) {
                offset = 0;
            } else {
                // phase runs 0..256 as animationPhase runs 0..16, blending index 0 with 2 (or 1
                // with 3). long math keeps the products from overflowing int.
                long phase = ((long) animationPhase << 8) / 16L;
                offset = (int) (current.frameData[1] * phase + current.frameData[3] * (256L - phase) >> 8);
            }
            // Rounds to the nearest step, for example an offset of 500 with step 100 gives 5. Java
            // division truncates toward zero, so negative offsets round differently. A step of 0
            // throws.
            steps = (offset + (step >> 1)) / step;
        } else {
            Sprite current;
            int offset;
            if ((current = sprites[findSpriteIndex(id)]).frameData == null) {
                offset = 0;
            } else {
                long phase = ((long) animationPhase << 8) / 16L;
                offset = (int) (current.frameData[0] * phase + current.frameData[2] * (256L - phase) >> 8);
            }
            steps = (offset + (step >> 1)) / step;
        }

        // Result is min plus steps, clamped into [min, max].
        return steps + min < min ? min : steps + min > max ? max : steps + min;
    }

    private static void updateSpriteValue(int id) {
        int previous = getIntSlot(id, 3);
        int current = computeClampedAnim(id);
        if (previous != current) {
            setIntSlot(id, 3, current);
            // eventArgs[0] must hold the old value before applyProperty fires the change event.
            // Nothing fires when the value is unchanged.
            eventArgs[0] = previous;
            applyProperty(id, 4194304);
        }

    }

    private static void setSpriteOffset(int id, int value) {
        int delta = value - getIntSlot(id, 1);
        boolean vertical = getIntSlot(id, 4) != 0;
        Sprite sprite;
        int step = (sprite = sprites[findSpriteIndex(id)]).frameData[24];
        if (vertical) {
            setNodePosition(id, interpolatedX(id), delta * step >> 8);
            return;
        }
        setNodePosition(id, delta * step >> 8, interpolatedY(id));
    }

    private static boolean isSpriteActive(int id) {
        if (getIntSlot(id, 1) != 0) {
            return true;
        }
        return false;
    }

    private static void setSpriteEnabled(int id, boolean enabled) {
        int value = enabled ? 1 : 0;
        // An unchanged value returns early: no event, no option write, no save. A negative slot 0
        // means the sprite is tied to no option.
        if (value != getIntSlot(id, 1)) {
            setIntSlot(id, 1, value);
            applyProperty(id, 4194304);
            int option;
            if ((option = getIntSlot(id, 0)) >= 0) {
                optionValues[option] = (byte) value;
                if (option == 1 && value > 0) {
                    vibrate(100);
                }

                applyOption(option);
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
        Sprite sprite = sprites[findSpriteIndex(id)];
        sprite.flags |= bits;
    }

    private static void removeSpriteFlags(int id, int bits) {
        Sprite sprite = sprites[findSpriteIndex(id)];
        sprite.flags &= ~bits;
    }

    private static void setSpriteMask(int id, int bits, boolean unused) {
        Sprite sprite = sprites[findSpriteIndex(id)];
        // Some mask bits need frameData, so it is allocated before they are set.
        if ((bits & 29568) != 0) {
            initSpriteData(sprite);
        }

        sprite.mask |= bits;
    }

    private static void removeSprite(int id, boolean withParent) {
        // The removal event fires first, so handlers still see the sprite and its children in
        // place.
        applyProperty(id, 131072);
        Sprite sprite = sprites[findSpriteIndex(id)];

        for(int index = 0; index < sprite.childCount; ++index) {
            // Children are removed with withParent true so they skip splicing themselves out of
            // this childIds array while this loop is still walking it; the whole array is dropped
            // with the sprite.
            removeSprite(sprite.childIds[index], true);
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

        Sprite parent = sprites[findSpriteIndex(sprite.parent)];
        if (sprite.parent != -1 && !withParent) {
            for(int index = 0; index < parent.childCount; ++index) {
                if (parent.childIds[index] == id) {
                    for(int shift = index; shift < parent.childCount - 1; ++shift) {
                        parent.childIds[shift] = parent.childIds[shift + 1];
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
        clearSprite(sprite);
        --levelId;
    }

    private static int getChildIndex(Sprite sprite, int index) {
        return findSpriteIndex(sprite.childIds[index]);
    }

    private static void setSpriteLayer(int id, int layer) {
        Sprite sprite = sprites[findSpriteIndex(id)];
        // Only raising reorders; lowering just stores the new priority.
        boolean raised = layer > sprite.priority;
        sprite.priority = layer;
        if (raised) {
            bubbleSpriteUp(id);
        }

    }

    private static void bubbleSpriteUp(int id) {
        while(true) {
            Sprite sprite;
            if ((sprite = sprites[findSpriteIndex(id)]).parent == -1) {
                return;
            }

            Sprite parent = sprites[findSpriteIndex(sprite.parent)];
            int position = -1;

            for(int index = 0; index < parent.childCount; ++index) {
                if (parent.childIds[index] == sprite.crc) {
                    position = index;
                    break;
                }
            }

            int insertAt = -1;

            for(int index = position; index >= 0; --index) {
                // Stops behind the first earlier sibling with a strictly higher priority, so a
                // raised sprite goes ahead of equal ones. Example: siblings 9,4,2 and a sprite
                // raised to 4 give 9,4(raised),4,2. The sprite must appear in its parent's
                // childIds.
                if (index == 0 || sprites[findSpriteIndex(parent.childIds[index - 1])].priority > sprite.priority) {
                    insertAt = index;
                    break;
                }
            }

            for(int index = position; index > insertAt; --index) {
                parent.childIds[index] = parent.childIds[index - 1];
            }

            parent.childIds[insertAt] = sprite.crc;
            if (sprite.parent == -1) {
                return;
            }

            // Repeats for the parent within its own parent's list, up to the root.
            id = sprite.parent;
        }
    }

    private static void initSpriteData(Sprite sprite) {
        // Defaults apply only when frameData is missing; a second call keeps current values.
        if (sprite.frameData == null) {
            sprite.frameData = new int[37];
            sprite.frameData[1] = 0;
            sprite.frameData[0] = 0;
            sprite.frameData[3] = 0;
            sprite.frameData[2] = 0;
            sprite.frameData[5] = 0;
            sprite.frameData[4] = 0;
            sprite.frameData[7] = 0;
            sprite.frameData[6] = 0;
            sprite.frameData[9] = Integer.MIN_VALUE;
            sprite.frameData[11] = Integer.MIN_VALUE;
            sprite.frameData[8] = Integer.MAX_VALUE;
            sprite.frameData[10] = Integer.MAX_VALUE;
            sprite.frameData[29] = Integer.MIN_VALUE;
            sprite.frameData[28] = Integer.MIN_VALUE;
            sprite.frameData[12] = 1024;
            sprite.frameData[13] = 1024;
            sprite.frameData[32] = 0;
            sprite.frameData[33] = 0;
            sprite.frameData[14] = 256;
            sprite.frameData[15] = 256;
            sprite.frameData[16] = 256;
            sprite.frameData[17] = 256;
            sprite.frameData[18] = 256;
            sprite.frameData[19] = 1024;
            sprite.frameData[20] = 1024;
            sprite.frameData[21] = 0;
            sprite.frameData[22] = 256;
            sprite.frameData[23] = 256;
        }

    }

    private static void setSubtreeFlags(int id, int state) {
        Sprite sprite = sprites[findSpriteIndex(id)];
        // The node is updated before its children, depth first.
        changeNodeState(id, state);

        for(int index = 0; index < sprite.childCount; ++index) {
            setSubtreeFlags(sprite.childIds[index], state);
        }

    }

    private static void resetSpriteState(int id) {
        Sprite sprite;
        (sprite = sprites[findSpriteIndex(id)]).lastFrameIndex = -2;
        sprite.lastSpriteIndex = -2;
        setSubtreeFlags(id, 4);
    }
}
