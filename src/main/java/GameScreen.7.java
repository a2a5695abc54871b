import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

// Text layout and drawing, page scrolling, particle effects, a small random source and
// the save/load helpers.
public final class GameScreen
        extends GameCanvas
        implements Runnable {
    private static int[] palette;
    private static int frameCounter;
    private static int colorType;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] readBuffer = new byte[4096];
    private static int lineSpacing = 0;
    private static int frameTick = 0;
    private static int focusedItem = -1;
    private static int clipX = 0;
    private static int clipY = 0;
    private static int animPhase = 0;
    private static int clipH = 0;
    private static int cameraX2 = 0;
    private static int currentTime = 0;
    private static int frameDelta2;
    private static int anchorX = 0;
    private static int anchorY = 0;
    private static int prevTime = 0;
    private static int elapsed = 0;
    private static int averageDelta = 0;
    private static int[] rngState = new int[4];
    private static byte[] charWidthData;
    private static short[] dataTable;
    private static int[] intTable;
    private static boolean isLayouting = false;
    private static DataInputStream dataStream;
    private static String[] stringTable = new String[462];
    private static Graphics graphics;
    private static ByteArrayOutputStream chunkStream;
    private static DataOutputStream pngWriter;
    private static ByteArrayInputStream dataStream2;
    private static DataInputStream inputStream;
    private static boolean fastMode;
    private static boolean gameActive = false;
    private static int[] keyStates = new int[5];
    private static int energy;
    private static int scrollStart;
    private static int scrollSpan;
    private static int playerY;
    private static int scrollDistance;
    private static int scrollVelocity;
    private static int playerDir;
    private static int keyMask;
    private static int lockedAnchor;
    private static String errorMessage;
    private static short[] layoutData = new short[1800];
    private static short[] levelThresholds = new short[300];
    private static int glyphCount;
    private static int levelCursor;
    private static int rowCount;
    private static int lineLimit;
    private static int totalHeight;
    private static int startStyle;
    private static int dialogX;
    private static int highlightLine;
    private static int visibleLines;
    private static int groupCount;
    private static int lastIndex;
    private static int dialogY;
    private static int dialogWidth;
    private static int dialogHeight;
    private static String dialogText;
    private static boolean dialogCentered;
    private static int boxX;
    private static int boxY;
    private static int innerWidth;
    private static int innerHeight;
    private static int health;
    private static int ammo;
    private static int maxPageWidth;
    private static int layoutMode;
    private static int selectedPage;
    private static boolean isLayoutReady;
    private static int level2;
    private static int comboCounter;
    private static short[] sineTable;
    private static int randomSeed;
    private static Particle[] effects;
    private static GameState player;

    private static boolean isScrollDone() {
        // True while a scroll started by startScroll is still within its span, not once it has
        // ended.
        if (playerY + scrollSpan > currentTime)
            return true;
        return false;
    }

    private static void startScroll(int span, int distance) {
        scrollStart = energy;
        playerY = currentTime;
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
        if (energy < 0) {
            energy = 0;
            return;
        }
        // The position stays between 0 and the top of line levelCursor-1, the furthest line a page
        // may start on.
        if (levelCursor > 0 && energy > levelThresholds[levelCursor - 1] << 10)
            energy = levelThresholds[levelCursor - 1] << 10;
    }

    private static void updateScroll() {
        // Without laid-out text there is nothing to scroll.
        if (errorMessage == null)
            return;
        if (playerY + scrollSpan > currentTime && scrollSpan != 0) {
            int t = currentTime - playerY;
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

            energy = scrollStart + tmp2 * scrollDistance / scrollSpan;
        } else // use simple physics
        {
            // Momentum is applied in steps of 10 time units, so a long frame runs several steps.
            // Each step keeps 920/1024 of the velocity, and a velocity between -10 and 10 stops.
            // With no velocity the position jumps to the end of the last eased scroll.
            if (scrollVelocity != 0) {
                playerDir += frameDelta2;
                while (playerDir > 10) {
                    energy += scrollVelocity;
                    scrollStart = energy;
                    scrollVelocity = 920 * scrollVelocity >> 10;
                    if (scrollVelocity > -10 && scrollVelocity < 10)
                        scrollVelocity = 0;
                    clampScrollPos();
                    playerDir -= 10;
                }
            } else
                energy = scrollStart + scrollDistance;
            clampScrollPos();
            // selectedPage becomes the line whose top is at or above the position and whose next
            // top is below it; energy is in 1/1024 pixel units, hence the shift by 10.
            for (int i = 0; i < levelCursor; i++) {
                if (levelThresholds[i] <= energy >> 10 && levelThresholds[i + 1] > energy >> 10) {
                    selectedPage = i;
                    break;
                }
            }
        }
    }

    private static void setPageAnchor(int anchor, boolean lock) {
        // keyMask always follows anchor; lockedAnchor changes only when lock is set.
        if (lock)
            lockedAnchor = anchor;
        keyMask = anchor;
    }

    // Setup the specified layout.
    // The text is split into word entries of six values (start, length, x, y, width, height)
    // and negative marker entries; the y offset of every line is kept in levelThresholds.
    // With ignoreFirst set the arguments are also remembered.
    private static void layoutText(
            int textColor,
            int defaultFont,
            String text,
            int width,
            int height,
            boolean ignoreFirst,
            boolean wrapInvisible) {
        selectedPage = 0;
        rowCount = 0;
        energy = 0;
        startScroll(0, 0);
        int startTime = (int) System.currentTimeMillis();

        isLayoutReady = false;

        if (ignoreFirst) {
            dialogX = textColor;
            dialogY = defaultFont;
            dialogWidth = width;
            dialogHeight = height;
            dialogText = text;
            dialogCentered = wrapInvisible;
        }

        startStyle = textColor;
        errorMessage = null;
        errorMessage = text;
        lineLimit = height;
        glyphCount = 0;
        levelCursor = 0;
        maxPageWidth = 0;
        highlightLine = -1;
        int dataLen = 0;
        int i = 0;
        int curY = 0;
        int lineHeight = getFontHeight(defaultFont);
        int spaceWidth = measureText(defaultFont, " ");
        int maxHeight = 0; // maximum height on current line
        int style = wrapInvisible ? 2 : 0;
        levelThresholds[0] = 0;
        int lineCount = 1;
        int curX = 0;
        int lineEnd = width;
        int lastlen = 0;
        int lastFirstItem = 0;
        boolean useTextColor = false;
        int firstItem = 0;
        int minX = 0;
        int lastMinX = 0;
        int lineStyle = style;
        int stringLen = text.length();
        while (i < stringLen) {
            // pause to let main screen repaint
            if ((!fastMode || !gameActive && fastMode) && (int) (System.currentTimeMillis() - startTime) > 250) {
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
                useTextColor = true;
                lineStyle = code - 20;
                if (wrapInvisible && style == 1 && lineStyle == 0 && curX > minX)
                    forceBreak = true;
                if (style == 2 && lineStyle != 2 && curX > minX)
                    forceBreak = true;
                break;
            }
            case 27:
            case 19: {
                int word_len = 0;
                // A marker must be followed by decimal digits and a colon, e.g. "12:" gives 12;
                // without the colon charAt runs past the end of the text.
                while (text.charAt(i) != ':') {
                    word_len = 10 * word_len + (text.charAt(i) - 48);
                    i++;
                }
                i++;
                // 27 is a colour marker
                if (code == 27) {
                    // Markers are stored negated so they never look like the non-negative start of
                    // a word entry: -(n+1) for a font marker, -(n+1+16383) for a colour marker.
                    // drawText reverses this.
                    layoutData[dataLen++] = (short) -(word_len + 1 + 16383);
                    break;
                }
                layoutData[dataLen++] = (short) -(word_len + 1);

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
                // word_len holds the start index of the run, not a length. Words separated by
                // spaces are gathered into one entry while the run still fits in what is left of
                // the line, and lastmatch keeps the last delimiter where it did.
                int word_len = --i;
                int lastmatch = -1;
                int bk = lineEnd - curX;
                boolean breakAfter = false;
                while (i <= stringLen) {
                    int next = i == stringLen ? -1 : (int) text.charAt(i);
                    if ((next == ' ') || (next == '\n') || (next == '\t') || (
                            (next >= 19) && (next <= 28)) || (next == -1)) {
                        int len = measureText(defaultFont, text.substring(word_len, i));
                        if (len > bk) // too long word
                        {
                            if (lastmatch >= 0) {
                                i = lastmatch;
                                if ((next == ' ') && ((len - lastlen) < width))
                                    breakAfter = true;
                                break;
                            }
                            // word need to be split
                            if ((bk < width) && (len < width)) {
                                i = word_len;
                                forceBreak = true;
                                break;
                            }
                            // A word wider than the whole line is cut before the first character
                            // that would reach the space left.
                            i = word_len + 1;
                            len = measureText(defaultFont, text.substring(word_len, i));
                            int oldlen = len;
                            while (len < bk) {
                                i++;
                                oldlen = len;
                                len = measureText(defaultFont, text.substring(word_len, i));
                            }
                            lastlen = oldlen;
                            i--;
                            // On an empty line at least one character is always emitted, so a
                            // glyph wider than the box cannot make the layout loop forever.
                            if (word_len == i) {
                                // Too little even for one character
                                if (len < width) {
                                    forceBreak = true;
                                    break;
                                }
                                i++;
                                lastlen = measureText(defaultFont, text.substring(word_len, i));
                            }
                            break;
                        }
                        lastmatch = i;
                        lastlen = len;
                        if (next != ' ') {
                            // trim trailing spaces
                            while (text.charAt(i - 1) == ' ')
                                i--;
                            lastlen = i > word_len ? measureText(defaultFont, text.substring(word_len, i)) : 0;
                            break;
                        }
                    }
                    i++;
                }

                if (!forceBreak) {
                    int temp = curX;
                    curX += lastlen;
                    lastMinX = curX;
                    // Entry layout: start index, character count, x, y, width, line height, all as
                    // shorts. 1800 shorts allow at most 300 entries without markers; more throws
                    // ArrayIndexOutOfBoundsException.
                    layoutData[dataLen++] = (short) word_len;
                    layoutData[dataLen++] = (short) (i - word_len);
                    layoutData[dataLen++] = (short) temp;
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
            if (useTextColor || forceBreak) {
                if (maxPageWidth < curX)
                    maxPageWidth = curX;

                // move the entries of the line for right or centred alignment
                if (style != 0) {
                    int bk = lineEnd - lastMinX;
                    if (style == 2)
                        bk = (bk + 1) / 2;
                    while (firstItem < dataLen) {
                        if (layoutData[firstItem] >= 0) {
                            layoutData[firstItem + 2] += bk;
                            firstItem += 6;
                        } else
                            firstItem++;
                    }
                    if (style == 1) {
                        maxPageWidth = lineEnd;
                        curX = minX;
                        lineEnd = minX + bk;
                    } else if (lineStyle == 1) {
                        curX = lastMinX;
                    } else {
                        curX = minX;
                        lineEnd -= lastMinX;
                    }
                } else
                    firstItem = dataLen;

                minX = curX; // use to check if LineStart encountered
                useTextColor = false;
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
                lastMinX = 0;
                // One line top is stored per break; levelThresholds holds 300 values, so at most
                // 299 breaks.
                levelThresholds[lineCount] = (short) curY;
                lineCount++;
            }
        }
        totalHeight = curY;
        glyphCount = dataLen;
        rowCount = lineCount;
        // Walk back to the first line from which the rest of the text fits in height. With tops 0,
        // 10, 20, 30, 40 and height 25, levelCursor becomes 3 and scrolling stops at top 20. Empty
        // text leaves one line and levelCursor 1.
        while (lineCount > 1) {
            lineCount--;
            if (levelThresholds[rowCount - 1] - levelThresholds[lineCount - 1] > height) {
                lineCount++;
                break;
            }
        }
        levelCursor = lineCount;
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
        int oldClipX2 = animPhase;
        int oldClipY2 = clipH;
        int tx1 = oldClipX1 + oldClipX2;
        int ty1 = oldClipY1 + oldClipY2;

        int top = y - 1;
        int bottom = top + innerHeight - (ammo - boxY << 1) + 2;
        int left = oldClipX1 < 0 ? 0 : oldClipX1;
        int clipTop = top > oldClipY1 ? top : oldClipY1;
        // The clip is the old clip cut down to the 240 pixel width and the text box; it is
        // restored at the end.
        setClipRect(
                left,
                clipTop,
                (240 < tx1 ? 240 : tx1) - left,
                (bottom < ty1 ? bottom : ty1) - clipTop);
        int offset = scrollY;
        int limit = highlightLine >= 0 ? levelThresholds[highlightLine] : lineLimit + 1;
        int maxOffset;
        // The offset never goes past the last full page.
        if ((maxOffset = totalHeight - lineLimit) > 0 && scrollY > maxOffset)
            offset = maxOffset;
        // Markers are decoded even for entries above the view, so font and colour are right at the
        // first visible entry.
        while (index < glyphCount) {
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
            // lineLimit, none after it can be shown.
            if (lineY >= limit)
                break;
            if (lineY > -layoutData[index + 5] && lineY <= lineLimit) {
                int start = layoutData[index];
                // Anchor 20 is TOP | LEFT.
                drawAnchoredString(font, errorMessage.substring(start, start + layoutData[index + 1]), x + layoutData[index + 2], lineY + y, 20);
            } else if (lineY >= 0)
                break;
            index += 6;
        }

        setClipRect(oldClipX1, oldClipY1, oldClipX2, oldClipY2);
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
            int anchor_flags,
            boolean color_highlight) {
        int innerH = height - (padY << 1);
        int innerW = width - (padX << 1);
        int font = 3;

        layoutText(-1, font, text, innerW - 2, innerH, true, true);

        visibleLines = innerH / getFontHeight(font);
        if (visibleLines < 1)
            visibleLines = 1;

        groupCount = 1;
        // selectedPage serves here as the first line of the current page while pages are counted;
        // it is reset to 0 at the end.
        for (int i = 1; i < rowCount; i++) {
            if (levelThresholds[i] - levelThresholds[selectedPage] >= lineLimit) {
                selectedPage = i - 1;
                groupCount++;
            }
        }

        lastIndex = levelCursor - 1;
        boxX = x + padX;
        boxY = y + padY;
        innerWidth = width - (padX << 1);
        innerHeight = height - (padY << 1);

        health = boxX;
        ammo = boxY;

        int textHeight = totalHeight;
        if (textHeight < innerHeight)
            ammo += innerHeight - textHeight >> 1;

        // Bits 4 and 8 together centre vertically, 4 alone aligns to the bottom, 8 alone shrinks
        // the box to the text at the top. Bits 1 and 2 trim the box horizontally around
        // maxPageWidth the same way.
        if (anchor_flags != 0) {
            if (groupCount == 1) // vertical alignment only when the text fits on one page
            {
                int anchorOffset = (height - (padY << 1)) - textHeight;
                if (((anchor_flags & 4) != 0) && ((anchor_flags & 8) != 0))
                {
                    boxY += anchorOffset >> 1;
                    innerHeight -= anchorOffset;
                } else if ((anchor_flags & 4) != 0) {
                    boxY = boxY + innerHeight - textHeight;
                    ammo = boxY;
                    innerHeight = textHeight;
                } else if ((anchor_flags & 8) != 0) {
                    ammo = boxY;
                    innerHeight = textHeight;
                }
            }

            int anchorOffset = (width - (padX << 1)) - maxPageWidth;
            if (((anchor_flags & 1) != 0) && ((anchor_flags & 2) != 0))
            {
                boxX += anchorOffset >> 1;
                innerWidth -= anchorOffset;
            } else if ((anchor_flags & 1) != 0) {
                boxX += anchorOffset >> 1;
                innerWidth -= anchorOffset >> 1;
            } else if ((anchor_flags & 2) != 0)
                innerWidth -= anchorOffset >> 1;
        }

        // Padding is added back so the box covers the frame, not just the text.
        boxX -= padX;
        boxY -= padY;
        innerWidth += padX << 1;
        innerHeight += padY << 1;

        layoutMode = 3;

        selectedPage = 0;
    }

    private static boolean navigatePage(int index) {
        // Going back while the position sits between line tops and no scroll is running first
        // snaps to the top of the current page. An index other than 2 or 4 scrolls back to the
        // current page.
        if (index == 4 && (energy & 0x3ff) != 0 && !isScrollDone()) {
            startScroll(250, -(energy - (levelThresholds[selectedPage] << 10)));
            return true;
        }
        if (index == 2) {
            selectedPage++;
            if (selectedPage > lastIndex) {
                selectedPage = lastIndex;
                return false;
            }
        }
        if (index == 4) {
            selectedPage--;
            if (selectedPage < 0) {
                selectedPage = 0;
                return false;
            }
        }
        startScroll(250, (levelThresholds[selectedPage] << 10) - energy);
        return true;
    }

    // char printing
    private static int charToGlyph(int font, char ch) {
        int result = 0;
        // Glyph lists start at font 3; a font's count is the gap between its start and the next
        // font's start. A character not in the list maps to glyph 0.
        int offset = dataTable[42 + (font + 1 - 3)] - dataTable[42 + (font - 3)];
        for (int i = 0; i < offset; i++) {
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
                drawSpriteFrame(
                        imgIndex - 1,
                        xPos + charWidthData[290 + (dataTable[36 + (fontIndex - 3)] + charIndex)],
                        yPos + charWidthData[580 + (dataTable[39 + (fontIndex - 3)] + charIndex)],
                        20,
                        0);
            }

            xPos += charWidthData[0 + (dataTable[33 + (fontIndex - 3)] + charIndex)];
        }
    }

    private static void saveRecord() {
        try {
            chunkStream = new ByteArrayOutputStream();
            pngWriter = new DataOutputStream(chunkStream);
            // The record is two big-endian ints, eight bytes; any failure is ignored and nothing
            // is written.
            pngWriter.writeInt(level2);
            pngWriter.writeInt(comboCounter);
            byte[] bytes = chunkStream.toByteArray();
            chunkStream = null;
            pngWriter = null;
            writeRecordStore("alice", bytes);
        } catch (Exception e) {}
    }

    private static void loadRecord() {
        level2 = 0;
        comboCounter = 0;
        byte[] bytes = readRecordStore("alice");
        if (bytes != null) {
            try {
                dataStream2 = new ByteArrayInputStream(bytes);
                inputStream = new DataInputStream(dataStream2);
                // A short record keeps the values read so far and 0 for the rest.
                level2 = inputStream.readInt();
                comboCounter = inputStream.readInt();
                dataStream2 = null;
                inputStream = null;
            } catch (Exception e) {}
        }
        // Level 48 and above falls back to 0.
        if (level2 >= 48)
            level2 = 0;
    }

    private static boolean isNearPlayer(int x, int y, int radius, boolean checkForce) {
        int tmp;
        int cx = player.posX;
        int ct = 0;
        if (checkForce || player.flags[2] <= 0) {
            if (player.hitTimer <= 0) {
                if (player.flags[8] == 0) {
                    ct = player.posY - 112640;
                    radius -= 18;
                } else {
                    ct = player.posY - 56320;
                    radius -= 46;
                }
                // Coordinates carry 11 fraction bits. This is a box test with a vertical reach 1.5
                // times the horizontal: radius 30 with flags[8] at 0 gives 12 << 11 across and 18
                // << 11 up or down. It returns false while hitTimer is positive, or while flags[2]
                // is positive unless checkForce is set.
                radius <<= 11;
                if (x < cx) {
                    if (cx - x > radius)
                        return false;
                } else if (x - cx > radius)
                    return false;
                tmp = radius + (radius >> 1);
                if (y < ct) {
                    if (ct - y > tmp)
                        return false;
                } else if (y - ct > tmp)
                    return false;
                return true;
            }
        }
        return false;
    }

    private static boolean isInRange(int x, int y, int sx, int sy) {
        int cx = player.posX;
        int ct = 0;
        if (player.flags[8] == 0) {
            ct = player.posY - 112640;
            sx -= 8;
            sy -= 12;
        } else {
            ct = player.posY - 56320;
            sx -= 16;
            sy -= 32;
        }
        int midX = sx << 11;
        int midY = sy << 11;
        if (x < cx) {
            if (cx - x > midX)
                return false;
        } else if (x - cx > midX)
            return false;
        if (y < ct) {
            if (ct - y > midY)
                return false;
        } else if (y - ct > midY)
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
            effects[i].life = 0;
    }

    private static void spawnEffects(int kind, int count, int x, int y) {
        int i = 0;
        int shift;
        int angle;
        for (int j = 0; j < count; j++) {
            // Free slots have life 0. i is not reset between spawns, and a filled slot is skipped
            // on the next pass because its life is 300. When all 130 slots are busy the rest are
            // dropped.
            while (i < 130 && effects[i].life > 0)
                i++;
            if (i == 130)
                return;
            effects[i].kind = kind;
            // Jitter is (a - b) << 1 with a and b in 0..2047, so -4094 to 4094.
            effects[i].x = x + (nextRandomMasked() - nextRandomMasked() << 1);
            effects[i].y = y + (nextRandomMasked() - nextRandomMasked() << 1);
            effects[i].life = 300;
            angle = nextRandom() & 0x1ff;
            // A single effect moves slowest; groups get random speeds from shifts 1 to 4.
            shift = count == 1 ? 7 : 1 + (nextRandom() & 3);

            if (kind != 7) {
                // The table has 512 steps per turn; adding 128 is a quarter turn, so velX takes
                // the cosine.
                effects[i].velX = sineTable[angle + 128 & 0x1ff] << 3 >> shift;
                effects[i].velY = sineTable[angle] << 3 >> shift;
            } else {
                effects[i].velX = 0;
                // Kind 7 only falls, with velY 250 to 549, since nextRandom is never negative.
                effects[i].velY = 250 + nextRandom() % 300;
            }
        }
    }

    private static void spawnEffect(int type, int x, int y, int vx, int vy) {
        int i = 0;
        while (i < 130 && effects[i].life > 0)
            i++;
        if (i == 130)
            return;

        effects[i].kind = type;
        effects[i].x = x + (nextRandomMasked() - nextRandomMasked() << 1);
        effects[i].y = y + (nextRandomMasked() - nextRandomMasked() << 1);
        effects[i].life = 300;
        effects[i].velX = vx;
        effects[i].velY = vy;
    }

    private static void drawEffects() {
        int dx, dy;
        int f;
        for (int i = 0; i < 130; i++) {
            if (effects[i].life > 0) {
                // Each effect shows three frames by remaining life: above 200, above 100, and the
                // rest.
                if (effects[i].life > 200)
                    f = 0;
                else if (effects[i].life > 100)
                    f = 1;
                else
                    f = 2;

                // With flags[6] positive, x is mirrored about 1048576, which is 512 << 11.
                if (player.flags[6] > 0)
                    dx = (1048576 - effects[i].x) * 221 / 512 >> 11;
                else
                    dx = effects[i].x * 221 / 512 >> 11;
                dx += 9;
                dy = effects[i].y * 320 / 768 >> 11;

                int img = 319 + effects[i].kind * 3 + f;
                // Kind 3 always uses image 328; unlisted kinds hold a slot but draw nothing.
                switch (effects[i].kind) {
                case 3:
                    drawSpriteFrame(328, dx, dy, 3, 0);
                    break;
                case 7:
                case 6:
                case 5:
                case 4:
                case 2:
                case 1:
                case 0:
                    drawSpriteFrame(img, dx, dy, 3, 0);
                    break;
                default:
                    break;
                }
            }
        }
    }

}
