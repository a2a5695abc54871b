/*
 * Reads the text tables in a data directory (strings, levels, keys, sprites, fonts, menus,
 * sounds), checks them, and packs them into binary files. Most readers fill the shared static
 * arrays bytes, shorts and ints at fixed offsets, and main writes those arrays together into "i".
 * Strings go to "l", colours to "p", sprite groups to g0..g4, silent sound files to "s" and level
 * rows to "b0". The call order in main matters: readLevels defines strings, readFonts looks up
 * sprites and checks every loaded string, and all files are written only after every check has
 * passed.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

/**
 * Builds the game's binary resources from the text tables in src/data.
 * Run: java src/build/MakeData.java src/data target/classes
 * Writes i, l, p, g0..g4, s and b0 (layouts: see README, "Data").
 */
public class MakeData {
    /**
     * STRINGS sizes strings, SPRITES bounds sprite ids, SLOTS caps the image slot total, SOUNDS
     * counts sounds, and LEVELS and PAGES size the b0 table.
     */
    static final int STRINGS = 462, SPRITES = 452, SLOTS = 530, SOUNDS = 62, LEVELS = 48, PAGES = 234;
    /**
     * Fixed-size tables that main writes into "i" in this order, shorts and ints big-endian;
     * entries no reader sets stay 0.
     */
    static byte[] bytes = new byte[934];
    static short[] shorts = new short[1365];
    static int[] ints = new int[190];
    /**
     * Null until defined; setString refuses a second definition of the same index.
     */
    static String[] strings = new String[STRINGS];
    static Path dir;

    /**
     * colour is a 1-based palette index; each entry in transforms is a code from 1 to 7 and takes
     * one extra image slot.
     */
    record Sprite(int id, int group, int w, int h, int colour, int[] transforms) {}
    /**
     * Maps a colour name to its palette index, which is its list position plus 1 because entry 0
     * is transparent.
     */
    static Map<String, Integer> colourIndex = new HashMap<>();
    static List<Integer> colours = new ArrayList<>();
    /**
     * Sorted by id, so each group file lists its sprites in ascending id order.
     */
    static TreeMap<Integer, Sprite> sprites = new TreeMap<>();

    public static void main(String[] args) throws IOException {
        dir = Path.of(args[0]);
        Path out = Path.of(args[1]);
        Files.createDirectories(out);
        readStrings();
        int[] levels = readLevels();
        for (int n = 0; n < 5; n++) shorts[335 + n] = 19; // "strings loaded?" probes: "Loading"
        // Runs after readLevels, which defines the level names, level texts and page strings.
        for (int i = 0; i < STRINGS; i++) check(strings[i] != null, "string " + i + " is not defined");
        readKeys();
        byte[][] groups = readSprites();
        readFonts();
        readMenus();
        byte[] sound = readSounds();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bo);
        d.write(bytes);
        for (short v : shorts) d.writeShort(v);
        for (int v : ints) d.writeInt(v);
        Files.write(out.resolve("i"), bo.toByteArray());
        bo.reset();
        // writeUTF writes a 2-byte length, then modified UTF-8.
        for (String t : strings) d.writeUTF(t); // ints[0] = 0: the strings start the file
        Files.write(out.resolve("l"), bo.toByteArray());
        bo.reset();
        d.writeByte(1); // one palette; entry 0 is transparent and not stored
        // The count includes the transparent entry 0.
        d.writeByte(colours.size() + 1);
        // Each colour becomes RGB565 from the top 5, 6 and 5 bits; e.g. 0xFF8000 gives red 31,
        // green 32, blue 0, stored as 0xFC00.
        for (int rgb : colours)
            d.writeShort((rgb >> 19 & 31) << 11 | (rgb >> 10 & 63) << 5 | (rgb >> 3 & 31));
        Files.write(out.resolve("p"), bo.toByteArray());
        for (int g = 0; g < 5; g++) Files.write(out.resolve("g" + g), groups[g]);
        Files.write(out.resolve("s"), sound);
        bo.reset();
        // First the 48 rows of 6 ints, then the 234 page entries.
        for (int v : levels) d.writeInt(v);
        Files.write(out.resolve("b0"), bo.toByteArray());
        System.out.println("MakeData: wrote i l p g0-g4 s b0 to " + out);
    }

    static void check(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
    }

    /** Lines without blank lines and whole-line # comments. */
    static List<String> lines(String file) throws IOException {
        List<String> r = new ArrayList<>();
        // Only a # in the first column drops a line; an indented # line is kept, and rows cuts its
        // comment.
        for (String l : Files.readAllLines(dir.resolve(file), StandardCharsets.UTF_8))
            if (!l.isBlank() && !l.startsWith("#")) r.add(l);
        return r;
    }

    /** Table rows: a trailing # comment is cut off, the rest split on blanks. */
    static List<String[]> rows(String file) throws IOException {
        List<String[]> r = new ArrayList<>();
        for (String l : lines(file)) {
            // Everything from the first # on is cut, so a table value cannot contain #.
            int c = l.indexOf('#');
            if (c >= 0) l = l.substring(0, c);
            if (!l.isBlank()) r.add(l.trim().split("\\s+"));
        }
        return r;
    }

    static String unescape(String t) {
        // Only a backslash followed by n becomes a newline; any other backslash stays as written.
        return t.replace("\\n", "\n");
    }

    static void setString(int i, String t) {
        check(i >= 0 && i < STRINGS && strings[i] == null, "string " + i + " defined twice or out of range");
        strings[i] = unescape(t);
    }

    static void readStrings() throws IOException {
        for (String l : lines("strings.txt")) {
            // Only the first space separates the index from the text; "12 Hi there" sets string 12
            // to "Hi there", and a bare "12" sets it to "".
            int sp = l.indexOf(' ');
            setString(Integer.parseInt(sp < 0 ? l : l.substring(0, sp)), sp < 0 ? "" : l.substring(sp + 1));
        }
    }

    /** 48 level rows (6 ints) and the 234 intro-page entries; also strings 84..179 and 180..413. */
    static int[] readLevels() throws IOException {
        // Each level takes six ints at level*6: world, difficulty, target, timer, first page
        // string and end page string; the page entries follow the last level.
        int[] rows = new int[LEVELS * 6 + PAGES];
        // level starts at -1, so the first level line must be numbered 0.
        int level = -1, page = 0;
        for (String l : lines("levels.txt")) {
            // The limit of 3 keeps a page's text in w[2] with its spaces.
            String[] w = l.trim().split("\\s+", 3);
            switch (w[0]) {
                case "level" -> {
                    String[] f = l.trim().split("\\s+");
                    // A level line has ten tokens: f[1] is the level number and f[3], f[5], f[7],
                    // f[9] are the values; f[2], f[4], f[6], f[8] are not read.
                    check(f.length == 10 && Integer.parseInt(f[1]) == level + 1, "bad level line: " + l);
                    level++;
                    int r = level * 6;
                    rows[r] = Integer.parseInt(f[3]);
                    rows[r + 1] = Integer.parseInt(f[5]);
                    rows[r + 2] = Integer.parseInt(f[7]);
                    rows[r + 3] = Integer.parseInt(f[9]);
                    // Both page fields start at the next page's string, so a level without pages
                    // has an empty range.
                    rows[r + 4] = rows[r + 5] = 180 + page;
                    check(rows[r] >= 0 && rows[r] <= 7 && rows[r + 1] >= 1 && rows[r + 1] <= 6, "world/difficulty: " + l);
                }
                // Level n's name is string 84+2n and its text 85+2n, e.g. level 3 uses 90 and 91;
                // substring(5) drops "name " after the trim.
                case "name" -> setString(84 + 2 * level, l.trim().substring(5));
                case "text" -> setString(85 + 2 * level, l.trim().substring(5));
                case "page" -> {
                    check(page < PAGES, "more than " + PAGES + " pages");
                    String e = w[1];
                    // "T" entries are shifted so that T39 maps to 90, e.g. T45 gives 96; with the
                    // check, only T39..T59 and plain 0..21 pass.
                    int v = e.startsWith("T") ? 90 + Integer.parseInt(e.substring(1)) - 39 : Integer.parseInt(e);
                    check(v >= 0 && v <= 21 || v >= 90 && v <= 110, "page entry " + e);
                    rows[LEVELS * 6 + page] = v;
                    setString(180 + page, w[2]);
                    page++;
                    // The end field is exclusive: after a level's third page, starting at string
                    // 180, it holds 183.
                    rows[level * 6 + 5] = 180 + page;
                }
                default -> throw new IllegalStateException("levels.txt: " + l);
            }
        }
        check(level == LEVELS - 1 && page == PAGES, "need 48 levels and 234 pages, got " + (level + 1) + " and " + page);
        return rows;
    }

    /** dataTable[0..28]: lists of MIDP key codes, stored plus 20. */
    static void readKeys() throws IOException {
        for (String[] r : rows("keys.txt")) {
            // A row "at k1 k2 ..." stores its codes at consecutive shorts from at; e.g. "24 -5 -6"
            // puts 15 at 24 and 14 at 25.
            int at = Integer.parseInt(r[0]);
            for (int i = 1; i < r.length; i++) {
                int code = Integer.parseInt(r[i]) + 20;
                // Checked for each code, so a row cannot run past entry 28, and stored codes stay
                // within 0..79 (key codes -20..59).
                check(at < 29 && code >= 0 && code < 80, "key " + Arrays.toString(r));
                shorts[at++] = (short) code;
            }
        }
        boolean skip = false;
        // At least one of entries 24..28 must equal entry 18.
        for (int i = 24; i < 29; i++) skip |= shorts[i] == shorts[18];
        check(skip, "dataTable[18] must also be in the splash-skip list 24..28");
    }

    /** Colours, sprite records and image slots; returns the five group files. */
    static byte[][] readSprites() throws IOException {
        for (String[] r : rows("sprites.txt")) {
            if (r[0].equals("colour")) {
                colourIndex.put(r[1], colours.size() + 1);
                // The third column is six hex digits, RRGGBB.
                colours.add(Integer.parseInt(r[2], 16));
                continue;
            }
            // "10-14" defines sprites 10 to 14 with the same fields; a single "7" gives from = to
            // = 7.
            String[] ids = r[0].split("-");
            int from = Integer.parseInt(ids[0]), to = Integer.parseInt(ids[ids.length - 1]);
            int[] tr = r.length > 5 ? Arrays.stream(r[5].split(",")).mapToInt(Integer::parseInt).toArray() : new int[0];
            Integer c = colourIndex.get(r[4]);
            check(c != null, "unknown colour " + r[4]);
            for (int id = from; id <= to; id++) {
                Sprite s = new Sprite(id, Integer.parseInt(r[1]), Integer.parseInt(r[2]), Integer.parseInt(r[3]), c, tr);
                // put returns the previous mapping, so a repeated id fails here.
                check(id < SPRITES && s.group >= 0 && s.group < 5 && sprites.put(id, s) == null, "sprite " + id);
                check(s.w > 0 && s.h > 0 && s.w * s.h < 44000, "sprite " + id + " size");
                for (int t : tr) check(t >= 1 && t <= 7, "sprite " + id + " transform " + t);
            }
        }
        check(colours.size() < 255, "too many colours");
        byte[][] files = new byte[5][];
        int slot = 0;
        for (int g = 0; g < 5; g++) {
            // Entries 340..344 hold each group's first slot; entry 345 later holds the total.
            shorts[340 + g] = (short) slot;
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(bo);
            for (Sprite s : sprites.values()) {
                if (s.group != g) continue;
                // Entry 346+id is the sprite's first slot; it takes one slot plus one per
                // transform, so a sprite with transforms {1,3} at slot 10 uses 10..12 and the next
                // starts at 13.
                shorts[346 + s.id] = (short) slot;
                slot += 1 + s.transforms.length;
                try {
                    d.writeShort(s.w);
                    d.writeShort(s.h);
                    d.writeByte(0); // palette 0
                    // Every pixel holds the same palette index, so each sprite is a solid
                    // rectangle of its colour.
                    byte[] px = new byte[s.w * s.h];
                    Arrays.fill(px, (byte) s.colour);
                    d.write(px);
                    d.writeByte(s.transforms.length);
                    for (int t : s.transforms) d.writeByte(t);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            files[g] = bo.toByteArray();
        }
        shorts[345] = (short) slot;
        check(slot <= SLOTS, "image slots: " + slot + " > " + SLOTS);
        return files;
    }

    /** Bitmap fonts 3 and 4: metrics, characters and glyph images. */
    static void readFonts() throws IOException {
        int font = -1, glyph = 0;
        Map<Integer, Set<Character>> have = new HashMap<>();
        String require = "";
        for (String l : lines("fonts.txt")) {
            // A glyph line has an image column, three metric columns and the characters; the limit
            // of 5 keeps inner spaces in w[4].
            String[] w = l.trim().split("\\s+", 5);
            if (w[0].equals("require")) {
                // Characters added here must have glyphs in both fonts, even if no string uses
                // them.
                require += w[1];
                continue;
            }
            if (w[0].equals("font")) {
                font = Integer.parseInt(w[1]);
                check(font == 3 || font == 4, "only fonts 3 and 4");
                bytes[870 + font - 3] = (byte) Integer.parseInt(w[3]);
                // Each of these five tables gets the font's first glyph at base (font 3) or base+1
                // (font 4); base+2 later gets the total, so with base 33 font 3 covers glyphs from
                // shorts[33] up to shorts[34].
                for (int base : new int[] {33, 36, 39, 42, 1072}) shorts[base + font - 3] = (short) glyph;
                have.put(font, new HashSet<>());
                continue;
            }
            // The two characters \s in the file stand for a space, which the table could not
            // otherwise list.
            String chars = w[4].replace("\\s", " ");
            for (char ch : chars.toCharArray()) {
                // The three metric tables are 290 bytes each, at 0, 290 and 580; add returns false
                // for a character already in this font.
                check(glyph < 290 && have.get(font).add(ch), "font " + font + " glyph " + ch);
                bytes[glyph] = (byte) Integer.parseInt(w[1]);
                bytes[290 + glyph] = (byte) Integer.parseInt(w[2]);
                bytes[580 + glyph] = (byte) Integer.parseInt(w[3]);
                shorts[45 + glyph] = (short) ch;
                if (!w[0].equals("-")) {
                    Sprite s = sprites.get(Integer.parseInt(w[0]));
                    check(s != null && s.group == 0 && s.transforms.length == 0, "glyph image " + w[0] + " must be a group 0 sprite");
                    // Stored as id+1, so the 0 left by "-" means no image.
                    shorts[1075 + glyph] = (short) (s.id + 1);
                }
                glyph++;
            }
        }
        for (int base : new int[] {35, 38, 41, 44, 1074}) shorts[base] = (short) glyph;
        Set<Character> used = new TreeSet<>();
        // Every character of every string, except newline, must have a glyph in both fonts.
        for (String t : strings) for (char ch : t.toCharArray()) if (ch != '\n') used.add(ch);
        for (char ch : require.replace("\\s", " ").toCharArray()) used.add(ch);
        for (int f = 3; f <= 4; f++)
            for (char ch : used) check(have.get(f).contains(ch), "font " + f + " has no glyph for '" + ch + "'");
    }

    /** Items 0..20 (988..1071) and menus 0..12 (block 878..974, offsets 975..987). */
    static void readMenus() throws IOException {
        boolean[] item = new boolean[21];
        int off = 0;
        int next = 0;
        for (String[] r : rows("menus.txt")) {
            if (r[0].equals("item")) {
                int i = Integer.parseInt(r[1]);
                // An item row "item i a b c d" stores four shorts at 988+4i; d must be a string
                // index.
                for (int k = 0; k < 4; k++) shorts[988 + 4 * i + k] = Short.parseShort(r[2 + k]);
                check(Integer.parseInt(r[5]) < STRINGS, "item label");
                item[i] = true;
                continue;
            }
            int m = Integer.parseInt(r[1]);
            check(m == next++, "menus must be listed in order 0..12");
            // The offset is relative to the block at 878.
            shorts[975 + m] = (short) off;
            int at = 878 + off;
            if (r[2].startsWith("text")) {
                // A text menu takes four shorts: the flag (0x8001 for text+keys, otherwise 1),
                // at+1 left as it is, kind 1 and the string index.
                shorts[at] = (short) (r[2].equals("text+keys") ? 0x8001 : 1);
                shorts[at + 2] = 1; // kind 1: show a string
                shorts[at + 3] = Short.parseShort(r[3]);
                off += 4;
            } else {
                // A list menu stores its entry count at at+2 and its entries from at+3, taking
                // r.length shorts; e.g. "menu 2 list 5 6 7" stores count 3 and adds 6 to off.
                shorts[at + 2] = (short) (r.length - 3);
                for (int k = 3; k < r.length; k++) shorts[at + k] = Short.parseShort(r[k]);
                off += r.length;
            }
        }
        // 97 shorts fill exactly 878..974.
        check(next == 13 && off <= 97, "13 menus in 97 shorts");
        for (boolean b : item) check(b, "all 21 items must be defined");
        // selectItem(-1) (soft key 1019) reads dataTable[984..985] as an item type and value.
        int t = shorts[984];
        check(t < 1 || t > 5, "menu 9's offset would act as an item type");
    }

    /**
     * Sounds 0..61 as silent files in "s" (type 1 MIDI, otherwise WAV); types, player slots, banks
     * and offsets in "i".
     */
    static byte[] readSounds() throws IOException {
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        boolean[] set = new boolean[SOUNDS];
        List<int[]> banks = new ArrayList<>();
        for (String[] r : rows("sounds.txt")) {
            if (r[0].equals("bank")) {
                // A bank row "bank b first count" stores the first sound at 807+b and the count at
                // 798+b.
                int b = Integer.parseInt(r[1]);
                shorts[807 + b] = Short.parseShort(r[2]);
                shorts[798 + b] = Short.parseShort(r[3]);
                banks.add(new int[] {b, Integer.parseInt(r[2]), Integer.parseInt(r[3])});
                continue;
            }
            int from = Integer.parseInt(r[0]), to = Integer.parseInt(r[1]);
            // The player slots are "lo..hi" or a single number.
            String[] slots = r[4].split("\\.\\.");
            int lo = Integer.parseInt(slots[0]), hi = Integer.parseInt(slots[slots.length - 1]);
            for (int i = from; i <= to; i++) {
                check(!set[i], "sound " + i + " twice");
                set[i] = true;
                bytes[872 + i] = Byte.parseByte(r[2]);
                int ms = Integer.parseInt(r[3]);
                byte[] file = r[2].equals("1") ? midi(ms) : wav(ms);
                // ints 4..65 hold each sound's byte offset in "s", 66..127 its length in ms, and
                // 128..189 its byte length.
                ints[4 + i] = s.size();
                ints[66 + i] = ms;
                ints[128 + i] = file.length;
                s.write(file);
                // Slots are given out round-robin over lo..hi; e.g. sounds 10..13 with "2..3" get
                // 2, 3, 2, 3.
                shorts[816 + i] = (short) (lo + (i - from) % (hi - lo + 1));
                check(shorts[816 + i] < 9, "player slot");
            }
        }
        for (boolean b : set) check(b, "all 62 sounds must be defined");
        check(banks.size() == 9, "9 banks");
        // Bank 8 is loaded first (splash); the world banks later, in any order. A sound skipped
        // because its player exists must not be followed by one that reads its bytes.
        for (boolean reverse : new boolean[] {false, true}) {
            boolean[] player = new boolean[9];
            List<int[]> order = new ArrayList<>(banks);
            // Integer.MIN_VALUE sorts bank 8 ahead of the others in both orders.
            order.sort(Comparator.comparingInt(b -> b[0] == 8 ? Integer.MIN_VALUE : reverse ? -b[0] : b[0]));
            for (int[] b : order) {
                boolean skipped = false;
                for (int i = b[1]; i < b[1] + b[2]; i++) {
                    int p = shorts[816 + i];
                    // Once a sound in a bank finds its player already created, any later sound in
                    // that bank that needs a new player fails the check.
                    if (player[p]) skipped = true;
                    else {
                        check(!skipped, "bank " + b[0] + " would read sound " + i + " from the wrong place");
                        player[p] = true;
                    }
                }
            }
        }
        return s.toByteArray();
    }

    /** A silent standard MIDI file of the given length: one track, 1 ms per tick, no notes. */
    static byte[] midi(int ms) throws IOException {
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        t.write(new byte[] {0, (byte) 0xFF, 0x51, 3, 0x0F, 0x42, 0x40}); // tempo: 1 s per beat
        for (int shift = 21; shift > 0; shift -= 7) // the length in ticks as a variable-length number
            if (ms >> shift != 0) t.write(ms >> shift & 0x7F | 0x80);
        // The low 7 bits go last, without the continuation bit; e.g. 300 ms gives 0x82 0x2C as the
        // delta before end of track.
        t.write(ms & 0x7F);
        t.write(new byte[] {(byte) 0xFF, 0x2F, 0}); // end of track
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bo);
        d.writeBytes("MThd");
        d.writeInt(6);
        d.writeShort(0); // format 0
        d.writeShort(1); // one track
        // With the tempo's 1,000,000 µs per beat, 1000 ticks per beat makes one tick 1 ms.
        d.writeShort(1000); // ticks per beat
        d.writeBytes("MTrk");
        // The track length is only known once the body above is complete.
        d.writeInt(t.size());
        t.writeTo(d);
        return bo.toByteArray();
    }

    /** A silent 8 kHz, 8-bit mono PCM WAV file of the given length. */
    static byte[] wav(int ms) throws IOException {
        // 8000 one-byte samples per second make 8 bytes per ms; e.g. 250 ms gives 2000 bytes and a
        // RIFF size of 2036.
        int n = 8 * ms;
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bo);
        d.writeBytes("RIFF");
        // DataOutputStream writes big-endian and WAV fields are little-endian, hence reverseBytes.
        d.writeInt(Integer.reverseBytes(36 + n));
        d.writeBytes("WAVEfmt ");
        d.writeInt(Integer.reverseBytes(16));
        d.writeShort(Short.reverseBytes((short) 1)); // PCM
        d.writeShort(Short.reverseBytes((short) 1)); // mono
        d.writeInt(Integer.reverseBytes(8000));
        // Byte rate: 8000 samples × 1 channel × 1 byte.
        d.writeInt(Integer.reverseBytes(8000));
        d.writeShort(Short.reverseBytes((short) 1));
        d.writeShort(Short.reverseBytes((short) 8));
        d.writeBytes("data");
        d.writeInt(Integer.reverseBytes(n));
        // In unsigned 8-bit PCM, 0x80 is the zero level.
        for (int i = 0; i < n; i++) d.writeByte(0x80);
        return bo.toByteArray();
    }
}
