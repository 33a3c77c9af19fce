/*
 * Builds res.png and resimg.png in one run of main. drawAtlas first paints every tile into a
 * 256-pixel-square image and records each tile's place and size in tileData; that PNG goes into
 * resimg.png behind a short length. main then packs frame entries with at() and, through list(),
 * stores multi-part frames in the static objectLists, so every list() call has to come before
 * head() writes that list. The data block (gate table, start sound, sprite groups, levels) is
 * written next while its offsets are noted, and head() runs twice so those offsets can be shifted
 * by the head's own length.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Builds the game's data files, /res.png and /resimg.png (packed data, not pictures), in the
 * layout that Display2 reads, from texts.txt and levels.txt beside this file. The build runs it:
 * java Generate.java SOURCE_DIR OUTPUT_DIR. The art is a blank placeholder: flat-colour tiles,
 * one colour per kind of piece, in one image.
 */
public class Generate {
    // tiles: width, height, colour (0 for the digit strip)
    static final int FLOOR = 0, BORDER = 1, WALL_V = 2, WALL_H = 3, TRAP = 4, EXIT = 5, SWITCH = 6,
            GATE_V = 7, GATE_H = 8, GATE_OPEN = 9, HERO = 10, HERO_DYING = 11, HERO_WINNING = 12,
            CHASER = 13, EATEN = 17, PANEL_CORNER = 18, PANEL_EDGE_H = 19, PANEL_EDGE_V = 20,
            KEY_OK = 21, KEY_BACK = 22, KEY_SCROLL = 23, MENU_ARROW = 24, DIGITS = 25, SPLASH = 26,
            BACKDROP = 27, ABOUT = 28, GOODBYE = 29, CURSOR = 30;
    /**
     * One row per constant above, in drawing order, so a row's index is the tile number that at()
     * and tileData use. Rows 14-16 have no name: chaser type t draws tile CHASER + t - 1, so types
     * 1-4 take rows 13-16.
     */
    static final int[][] TILES = {
        { 24, 24, 0xEFE6D0 }, { 24, 24, 0x7A6A50 }, { 4, 24, 0x5A3A1A }, { 24, 4, 0x5A3A1A },
        { 16, 16, 0xD02020 }, { 20, 20, 0x20A040 }, { 12, 12, 0xE0C000 }, { 4, 24, 0x4060C0 },
        { 24, 4, 0x4060C0 }, { 6, 6, 0x90A8E0 }, { 16, 16, 0x2050E0 }, { 16, 16, 0x8090A0 },
        { 16, 16, 0xFFE060 }, { 16, 16, 0x802000 }, { 16, 16, 0xF08020 }, { 16, 16, 0x8030A0 },
        { 16, 16, 0x206020 }, { 10, 10, 0x404040 }, { 6, 6, 0x6B4A2A }, { 10, 3, 0x6B4A2A },
        { 3, 8, 0x6B4A2A }, { 7, 7, 0x20A040 }, { 7, 7, 0xC02020 }, { 7, 3, 0x606060 },
        { 4, 7, 0xC01010 }, { 8, 10, 0 }, { 120, 80, 0x3A6EA5 }, { 120, 80, 0x6FA86F },
        { 64, 48, 0xD9A441 }, { 120, 80, 0x404060 }, { 10, 10, 0xFF00FF },
    };
    /**
     * Drawn in this order as the DIGITS strip, one 8 by 10 cell per character, so the strip is 8 *
     * 13 = 104 pixels wide.
     */
    static final String GLYPHS = "0123456789-/+";
    /**
     * Zero-based level indices; writeGateTable writes one row for each, in this order, and throws
     * if that level has no 'G' cell.
     */
    static final int[] SWITCH_LEVELS = { 6, 10, 15, 27, 34, 37, 40 };

    /**
     * Filled only through list(); an entry's place here is the index list() hands back, and head()
     * writes the whole list, so it must be complete before head() runs.
     */
    static final List<int[]> objectLists = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        // args[0] is the folder holding texts.txt and levels.txt, args[1] the folder both output
        // files go to.
        File src = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        // Two ints per tile, place then size, filled in by drawAtlas.
        int[] tileData = new int[TILES.length * 2];
        byte[] atlas = drawAtlas(tileData);

        ByteArrayOutputStream images = new ByteArrayOutputStream();
        DataOutputStream imageOut = new DataOutputStream(images);
        // The length goes out as 16 bits, so the PNG has to stay under 65536 bytes for this count
        // to match it.
        imageOut.writeShort(atlas.length);
        imageOut.write(atlas);
        // resimg.png is this length followed by the PNG, not a bare PNG; table 3 of res.png points
        // at offset 0 here.
        Files.write(new File(out, "resimg.png").toPath(), images.toByteArray());

        List<String> texts = readTexts(new File(src, "texts.txt"));
        List<Level> levels = readLevels(new File(src, "levels.txt"));

        // Sprites (Display2.frameSets / spriteFlags): map pieces, then the hero and the chasers.
        int panel = list(at(PANEL_CORNER, 0, 0), at(PANEL_CORNER, 0, 0), at(PANEL_CORNER, 0, 0), at(PANEL_CORNER, 0, 0),
                at(PANEL_EDGE_H, 0, 0), at(PANEL_EDGE_V, 0, 0), at(PANEL_EDGE_V, 0, 0), at(PANEL_EDGE_H, 0, 0));
        // Each list() call stores one multi-part frame and returns a marked index to it, so these
        // objects are numbered in the order they are made.
        int softKeys = list(at(KEY_OK, 4, -4), at(KEY_OK, 4, -4), at(KEY_BACK, -4, -4), at(KEY_SCROLL, -4, -2));
        int arrows = list(at(MENU_ARROW, -3, 0), at(MENU_ARROW, 3, 0));
        // Both parts sit 12 pixels off the cell's centre, on the left and top edges of a 24-pixel
        // cell, so one frame draws a gate or wall on two sides.
        int gateClosed = list(at(GATE_V, -12, 0), at(GATE_H, 0, -12));
        int wallBoth = list(at(WALL_V, -12, 0), at(WALL_H, 0, -12));
        // Parallel lists: flag i belongs to sprite i, and head() writes them pair by pair.
        List<int[][]> sprites = new ArrayList<>();
        List<Integer> spriteFlags = new ArrayList<>();
        // layer-1 values 1-8: wall left, closed gate, open gate, wall top, both walls, trap, exit, switch
        int[][] pieces = { { 1, at(WALL_V, -12, 0) }, { 3, gateClosed }, { 0, at(GATE_OPEN, -9, -9) },
            { 2, at(WALL_H, 0, -12) }, { 3, wallBoth }, { 7, at(TRAP, 0, 0) }, { 8, at(EXIT, 0, 0) },
            { 10, at(SWITCH, 0, 0) } };
        // The eight map pieces become sprites 0-7, each with one frame set of one frame; each
        // row's first number, shifted to bit 4, is the type field of its flags.
        for (int[] piece : pieces) {
            spriteFlags.add(piece[0] << 4);
            sprites.add(new int[][] { { piece[1] } });
        }
        // hit box half sizes 8 (bits 16-31), speed 8 pixels a tick (bits 10-15), type (bits 4-9)
        int moving = 8 << 24 | 8 << 16 | 8 << 10;
        // Type 0 is the hero, types 1-4 the chasers; they become sprites 8-12, matching the actors
        // list below.
        for (int type = 0; type <= 4; type++) {
            int body = at(type == 0 ? HERO : CHASER + type - 1, 0, 0);
            // two frames a walk: the frame set a move ends on must not wrap at once, or the
            // dying and winning frames that follow it are cut short
            int[] walk = { body, body };
            // The hero's dying set alternates body and dying frames: repeat(body, dying, 3) gives
            // body, dying, body, dying, body, dying. A chaser shows its body and then the EATEN
            // tile.
            int[] dying = type == 0 ? repeat(body, at(HERO_DYING, 0, 0), 3) : new int[] { body, at(EATEN, 0, 0) };
            // The sixth set alternates winning and body frames for the hero; chasers reuse their
            // walk.
            int[] last = type == 0 ? repeat(at(HERO_WINNING, 0, 0), body, 3) : walk;
            spriteFlags.add(moving | type << 4);
            sprites.add(new int[][] { walk, walk, walk, walk, dying, last });
        }
        // Written into every level as its layer-1 table: a layer-1 value v draws sprite v - 1, so
        // the 2 that Level.write uses for 'G' draws sprite 1, the closed gate.
        byte[] mapPieces = { 0, 1, 2, 3, 4, 5, 6, 7 };
        // Each level's actor table, sprites 8-12. Level.write stores chaser digit d as d + 1, so
        // counting from 1 as layer 1 does, '1' gives 2, the second entry, sprite 9.
        byte[] actors = { 8, 9, 10, 11, 12 };

        // Sprite groups: splash, menu backdrop, UI set, about picture, four cursors, goodbye.
        int[][] groups = { { at(SPLASH, 0, 0) }, { at(BACKDROP, 0, 0) },
            { panel, softKeys, arrows, at(DIGITS, 4, 5) }, { at(ABOUT, 0, 0) }, { at(CURSOR, 0, 0) },
            { at(CURSOR, 0, 0) }, { at(CURSOR, 0, 0) }, { at(CURSOR, 0, 0) }, { at(GOODBYE, 0, 0) } };

        // Data addressed through the offset tables, in file order: string table 0, the start
        // sound, the sprite groups, the levels.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(data);
        // Offsets are noted relative to the start of this block; head() adds the head's length to
        // them later.
        int[] stringTables = { data.size() };
        writeGateTable(d, levels);
        // The start sound follows the gate table directly; its offset is where its length short
        // begins.
        int[] sounds = { data.size() };
        byte[] tone = { 2, 74, 58, 64, 4, 0, 19, 28, -126, 44, 42, 2, 45, 43, 3, 12, 44, 0 };
        d.writeShort(tone.length);
        d.write(tone);
        int[] groupOffsets = new int[groups.length];
        for (int i = 0; i < groups.length; i++) {
            groupOffsets[i] = data.size();
            // Every group starts with a one-entry short list holding 0, then its frames as an int
            // list; writeShorts writes the count 1 and then the 0.
            writeShorts(d, new short[] { 0 });
            writeInts(d, groups[i]);
        }
        int[] levelOffsets = new int[levels.size()];
        for (int i = 0; i < levels.size(); i++) {
            // Level.write checks the line count and can throw here, which stops the build after
            // resimg.png but before res.png is written.
            levelOffsets[i] = data.size();
            levels.get(i).write(d, i, mapPieces, actors);
        }

        // The head of res.png; its size is the same whatever the offsets, so it is written twice.
        int[][] tables = { null, stringTables, sounds, { 0 }, groupOffsets, levelOffsets };
        // The first pass only measures: with base 0 the tables stay relative, and since the table
        // counts and every field's width stay the same, head.length here equals the final head's
        // length.
        byte[] head = head(tables, 0, texts, tileData, sprites, spriteFlags);
        // Now each offset becomes the head length plus its place in data; a gate table at data
        // offset 0 under a 500-byte head is written as 500.
        head = head(tables, head.length, texts, tileData, sprites, spriteFlags);
        ByteArrayOutputStream res = new ByteArrayOutputStream();
        // res.png is the head followed straight by the data block, which is why the offsets start
        // at head.length.
        res.write(head);
        res.write(data.toByteArray());
        Files.write(new File(out, "res.png").toPath(), res.toByteArray());
    }

    static byte[] head(int[][] tables, int base, List<String> texts, int[] tileData, List<int[][]> sprites,
            List<Integer> spriteFlags) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        // The table count sits in the top byte: six tables give 0x06000000.
        d.writeInt(tables.length << 24);
        for (int i = 0; i < tables.length; i++) {
            // A copy, so adding base leaves main's arrays relative and head() can be called twice
            // with the same tables; a null table stays null and goes out as an empty list.
            int[] table = tables[i] == null ? null : tables[i].clone();
            // table 3 points into resimg.png; the others are absolute offsets into res.png
            for (int j = 0; table != null && i != 3 && j < table.length; j++) {
                table[j] += base;
            }
            writeInts(d, table);
        }
        // Written with writeUTF, a two-byte length and then the bytes, as are the texts below.
        d.writeUTF("res");
        d.writeShort(texts.size());
        for (String text : texts) {
            d.writeUTF(text);
        }
        // the global script: on trigger 0, load the current level (opcode 1), hero facing down
        writeInts(d, new int[] { 1 << 20 });
        // Tile count, 31 here, then each tile's two ints.
        d.writeShort(tileData.length / 2);
        for (int value : tileData) {
            d.writeInt(value);
        }
        // By now main has made all its list() calls, so every stored object is written.
        d.writeShort(objectLists.size());
        for (int[] list : objectLists) {
            writeInts(d, list);
        }
        // The sprite count goes out as one byte, so it must stay under 256; main makes 13.
        d.writeByte(sprites.size());
        for (int i = 0; i < sprites.size(); i++) {
            d.writeInt(spriteFlags.get(i));
            // Per sprite: flags, the number of frame sets in one byte, then each set as an int
            // list.
            d.writeByte(sprites.get(i).length);
            for (int[] frames : sprites.get(i)) {
                writeInts(d, frames);
            }
        }
        return bytes.toByteArray();
    }

    /** String table 0: a row per switch level, in level order, with the gate's column and row. */
    static void writeGateTable(DataOutputStream d, List<Level> levels) throws IOException {
        // Header of a two-column table with one row per switch level: column names x and y, then
        // one int per column and two more shorts.
        d.writeShort(2);
        d.writeShort(SWITCH_LEVELS.length);
        d.writeUTF("x");
        d.writeUTF("y");
        d.writeInt(32 << 24 | 1);
        d.writeInt(32 << 24 | 1 << 8 | 1);
        d.writeShort(0);
        d.writeShort(2);
        for (int level : SWITCH_LEVELS) {
            // find() gives {column, row} of the first 'G' in row order; levels.get throws if there
            // are fewer levels than the index needs.
            int[] gate = levels.get(level).find('G');
            if (gate == null) {
                throw new IllegalStateException("level " + level + " has no gate");
            }
            // Each row is the column and then the row, as ints.
            d.writeInt(gate[0]);
            d.writeInt(gate[1]);
        }
    }

    /** A packed frame entry: tile, and its centre's offset from the point drawn at. */
    static int at(int tile, int dx, int dy) {
        // The tile goes in bits 20 and up and each offset, biased by 512, in 10 bits, so offsets
        // run from -512 to 511. at(KEY_OK, 4, -4) gives 21 << 20 | 516 << 10 | 508 = 22548988.
        // Tile numbers here stay below 2048, keeping the top bit clear for list().
        return tile << 20 | (dx + 512) << 10 | (dy + 512);
    }

    static int list(int... entries) {
        objectLists.add(entries);
        // The top bit marks an object-list reference, which a packed at() entry with a tile under
        // 2048 does not have; the first list() call returns 0x80000000.
        return 0x80000000 | (objectLists.size() - 1);
    }

    static int[] repeat(int a, int b, int times) {
        // repeat(a, b, 3) gives a, b, a, b, a, b: twice times entries, with a at the even places.
        int[] frames = new int[times * 2];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = i % 2 == 0 ? a : b;
        }
        return frames;
    }

    static void writeInts(DataOutputStream d, int[] values) throws IOException {
        // A null array is written as an empty list, which is how table 0 in head() goes out.
        d.writeShort(values == null ? 0 : values.length);
        for (int i = 0; values != null && i < values.length; i++) {
            d.writeInt(values[i]);
        }
    }

    static void writeShorts(DataOutputStream d, short[] values) throws IOException {
        // Count first, then the shorts themselves through Level.writeRaw, which adds no count.
        d.writeShort(values.length);
        Level.writeRaw(d, values);
    }

    /** Lays the tiles out in rows of one image and fills tileData with their two ints each. */
    static byte[] drawAtlas(int[] tileData) throws IOException {
        // Tiles go left to right with a one-pixel gap and wrap to a new row below the tallest tile
        // of the row before.
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        int x = 0, y = 0, rowHeight = 0;
        for (int t = 0; t < TILES.length; t++) {
            int w = TILES[t][0], h = TILES[t][1];
            int stripWidth = t == DIGITS ? w * GLYPHS.length() : w;
            // Wrap case: after tile 14 x is 253, so tile 15, 16 wide, would end at 269; it starts
            // at x 0, y 25, the first row's 24-pixel height plus the gap.
            if (x + stripWidth > 256) {
                x = 0;
                y += rowHeight + 1;
                rowHeight = 0;
            }
            if (t == DIGITS) {
                g.setColor(Color.WHITE);
                g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 11));
                // With antialiasing off the glyphs have no blended edge pixels, only plain white.
                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
                for (int i = 0; i < GLYPHS.length(); i++) {
                    // Each glyph is clipped to its own 8-pixel cell, so a wide character cannot
                    // spill into its neighbour.
                    g.setClip(x + i * w, y, w, h);
                    // Baseline one pixel above the cell's bottom, text one pixel in from its left.
                    g.drawString(GLYPHS.substring(i, i + 1), x + i * w + 1, y + h - 1);
                }
                // Clears the clip before the next tiles are filled, or they would be cut to the
                // last glyph's cell.
                g.setClip(null);
            } else {
                g.setColor(new Color(TILES[t][2]));
                g.fillRect(x, y, w, h);
            }
            // Both coordinates are biased by 2048 into 12-bit fields: tile 15 at (0, 25) gives
            // 2048 << 12 | 2073 = 8390681.
            tileData[t * 2] = (x + 2048) << 12 | (y + 2048);
            // Width in the upper field, height in the low 12 bits: a 16 by 16 tile gives 65552.
            // The DIGITS entry keeps one glyph cell's size, not the strip's.
            tileData[t * 2 + 1] = w << 12 | h;
            // Moves past the whole strip for DIGITS, plus the one-pixel gap.
            x += stripWidth + 1;
            rowHeight = Math.max(rowHeight, h);
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /**
     * Entries start at a line "== n", where n must equal the number of entries read so far,
     * counting from 0; lines before the first header are skipped, and the last entry is added once
     * the file ends.
     */
    static List<String> readTexts(File file) throws IOException {
        List<String> texts = new ArrayList<>();
        StringBuilder text = null;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (line.startsWith("== ")) {
                if (text != null) {
                    texts.add(text.toString());
                }
                if (Integer.parseInt(line.substring(3).trim()) != texts.size()) {
                    throw new IllegalStateException("text entries must be numbered in order: " + line);
                }
                text = new StringBuilder();
            } else if (text != null) {
                // Lines are joined with newlines; a blank first line still adds one, so an entry
                // beginning with an empty line starts with a newline.
                text.append(text.length() > 0 || line.isEmpty() ? "\n" : "").append(line);
            }
        }
        // With no header line at all, text is still null here and this throws.
        texts.add(text.toString());
        return texts;
    }

    /**
     * A line starting "level " opens a new level whose list the following lines fill, since the
     * Level keeps that same list object; lines starting "#" are dropped, and lines before the
     * first level go into a list no level keeps.
     */
    static List<Level> readLevels(File file) throws IOException {
        List<Level> levels = new ArrayList<>();
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (line.startsWith("level ")) {
                lines = new ArrayList<>();
                levels.add(new Level(lines));
            } else if (!line.startsWith("#")) {
                lines.add(line);
            }
        }
        return levels;
    }

    static class Level {
        /**
         * A level is 8 by 8 cells drawn in 16 text lines: odd lines and columns hold cells, even
         * ones the wall marks above and to the left of them.
         */
        static final int SIZE = 8;
        final List<String> lines;

        Level(List<String> lines) {
            this.lines = lines;
        }

        char at(int line, int column) {
            String text = lines.get(line);
            // Past the end of a line reads as a space, so trailing blanks may be left out; a line
            // index past the list throws.
            return column < text.length() ? text.charAt(column) : ' ';
        }

        int[] find(char what) {
            for (int row = 0; row < SIZE; row++) {
                for (int col = 0; col < SIZE; col++) {
                    if (at(row * 2 + 1, col * 2 + 1) == what) {
                        return new int[] { col, row };
                    }
                }
            }
            return null;
        }

        void write(DataOutputStream d, int index, byte[] mapPieces, byte[] actors) throws IOException {
            // Exactly 16 lines are needed; 15 or 17 both throw with the level's index.
            if (lines.size() != SIZE * 2) {
                throw new IllegalStateException("level " + index + " needs " + SIZE * 2 + " lines");
            }
            // The name holds the level number counting from 1, so index 0 is named with 1.
            d.writeUTF("\u7b2c" + (index + 1) + "\u5173");
            writeShorts(d, new short[] { 0 });
            d.writeShort(0); // no messages for script 0
            d.writeShort(0); // and no script 0
            // orthogonal grid, layers 0-3 in 4 bits each, 24-pixel cells
            d.write(new byte[] { 0, 0, 4, 8, 12, 16, 24, 0, 24, 0, 24, 24 });
            for (int mask : new int[] { 0xF, 0xF, 0xF, 0xF, 0 }) {
                d.writeInt(mask);
            }
            // Two layer-0 tiles, each a tile number and a 0: cell value 1 draws FLOOR, 2 draws
            // BORDER.
            d.writeShort(2); // layer-0 tiles: 1 floor, 2 border
            writeRaw(d, new short[] { FLOOR, 0, BORDER, 0 });
            // Every level gets the same piece and actor tables, each as a short count and then its
            // bytes.
            d.writeShort(mapPieces.length);
            d.write(mapPieces);
            d.writeShort(actors.length);
            d.write(actors);
            d.writeShort(0); // no scripts beyond script 0
            // Width and height in one byte each, then 64 cell ints in row order.
            d.writeByte(SIZE);
            d.writeByte(SIZE);
            for (int row = 0; row < SIZE; row++) {
                for (int col = 0; col < SIZE; col++) {
                    char cell = at(row * 2 + 1, col * 2 + 1);
                    boolean left = at(row * 2 + 1, col * 2) == '|';
                    boolean top = at(row * 2, col * 2 + 1) == '-';
                    int floor = cell == ':' ? 2 : 1;
                    // Letters win over wall marks, so a 'G', 'T', 'E' or 'S' cell drops any wall
                    // beside it; otherwise a cell with both '|' on its left and '-' above gets 5,
                    // the combined wall.
                    int piece = cell == 'G' ? 2 : cell == 'T' ? 6 : cell == 'E' ? 7 : cell == 'S' ? 8
                            : left && top ? 5 : top ? 4 : left ? 1 : 0;
                    // A digit 1-4 becomes d + 1 in bits 8-11: chaser '2' with '|' to its left
                    // packs 1 | 1 << 4 | 3 << 8 = 785.
                    int chaser = cell >= '1' && cell <= '4' ? cell - '0' + 1 : 0;
                    // layer 3 stays 0: every chaser runs script 0, Creature.defaultScript
                    d.writeInt(floor | piece << 4 | chaser << 8);
                }
            }
        }

        /**
         * No count is written; callers write it first where one is needed.
         */
        static void writeRaw(DataOutputStream d, short[] values) throws IOException {
            for (short value : values) {
                d.writeShort(value);
            }
        }
    }
}
