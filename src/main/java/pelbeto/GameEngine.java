/*
 * Runs one level of a tile-grid game: it holds the packed cell grid, the hero and the other
 * actors, the scroll viewport, packed game-state fields and the save record. Each frame,
 * update(keys) reads the state field (stat field 0) and moves through states 2, 1 and 3 into play
 * state 4, where it runs level and global scripts and actor updates. When dirtyFlags bit 1 is set,
 * it rebuilds the depth-sorted pendingActors list and requests a repaint. paint then draws floor
 * tiles, objects with the sorted actors interleaved, the score bar and the hero. runScript decodes
 * packed int instructions that change cells, saved per-level bytes, flags, the hero, dialogs and
 * the loaded level. The other methods share the viewport, clipRect, levelHeader and cellMasks
 * arrays.
 */
package pelbeto;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class GameEngine {
    static final byte OPCODE_11;
    static final byte OPCODE_8;
    static final byte OPCODE_1;
    static final byte OPCODE_0;
    static final byte OPCODE_9;
    static final byte OPCODE_12;
    static final byte OPCODE_7;
    static final byte OPCODE_14;
    static final byte OPCODE_3 = 3;
    static final byte OPCODE_5 = 5;
    static final byte OPCODE_4 = 4;
    static final byte OPCODE_6 = 6;
    static final byte OPCODE_13 = 13;
    static final byte OPCODE_10 = 10;
    static final byte OPCODE_2 = 2;
    static final byte OPCODE_1B = 1;
    static final byte OPCODE_5B = 5;
    static final byte OPCODE_0B = 0;
    static final byte OPCODE_3B = 3;
    static final byte OPCODE_2B = 2;
    static final byte[] entryPositions;
    static final byte OPCODE_4B = 4;
    static final byte OPCODE_10B = 10;
    static final byte OPCODE_9B = 9;
    static final byte OPCODE_6B = 6;
    static final byte OPCODE_7B = 7;
    static final byte OPCODE_1C = 1;
    static final byte OPCODE_2C = 2;
    static final byte OPCODE_12B = 12;
    static final byte OPCODE_3C = 3;
    static final byte OPCODE_0C = 0;
    static final byte OPCODE_5C = 5;
    static final byte OPCODE_NEG1 = -1;
    static final byte OPCODE_4C = 4;
    static final byte OPCODE_11B = 11;
    static final byte OPCODE_8B = 8;

    protected int cursorX;
    protected int cursorY;
    protected int lastCursorX;
    protected int lastCursorY;
    private boolean loading;
    public boolean lookingAround;
    protected boolean paused;
    protected boolean showScore;
    protected boolean showMenu;
    protected boolean leveled;
    protected boolean needRedraw;
    protected boolean skipReady;
    protected boolean levelOver;
    protected boolean switchOn;
    private boolean introShown;
    protected int score;
    private boolean soundOn;
    protected boolean starPressed;
    /**
     * Bits 0 and 1 make paint redraw the map layer, bit 1 also makes update rebuild pendingActors,
     * and bit 2 makes paint draw the hero. scrollView sets bit 0, and 127 forces everything.
     */
    protected byte dirtyFlags;
    protected boolean quitting;
    protected Vector history;
    public int level;
    byte[] lootSoundData;
    byte[] stepSoundData;
    byte[] hitSoundData;
    byte[] doorSoundData;
    byte[] winSoundData;
    protected short[] spriteFrames;
    protected Display2 canvas;
    /**
     * Actors that passed updateVisible, in ascending getSortKey order, so drawCells can walk them
     * once while it scans the grid.
     */
    protected Vector  pendingActors;
    /**
     * Scale factors used by computeTile when isLeftHand is false. loadLevel derives them from the
     * tile width, or width and height, for each layout kind.
     */
    protected byte[] tileScale;
    /**
     * Level layout header as the code reads it: [0] layout kind (below 2 is a plain grid, 5
     * staggers rows); [1]..[5] bit shifts for cell fields 0..4; [6],[7] pixel step per column;
     * [9],[8] x and y pixel step per row; [10],[11] tile width and height.
     */
    protected byte[] levelHeader;
    /**
     * Floor tile images. drawBackground only reads even indices, two entries per floor value.
     */
    protected short[] tileImageIds;
    protected int bonusCounter;
    protected int historySize;
    static byte[][] DIRECTIONS;
    /**
     * [0] counts update calls and is passed as the animation time. [1] packs four 8-bit fields (0
     * game state, 1 script slot, 2 current level index, 3). [2] packs fields 4 and 5 as 16-bit
     * halves.
     */
    protected int[] stats;
    /**
     * 32 words, so 1024 single-bit flags, set by script opcode 10 and written out by saveRecords.
     */
    private int[] flags;
    public int turnIndex;
    /**
     * spawnTable[0] is run as the level script. The table's length plus one sizes each level's
     * saved byte array.
     */
    protected int[][] spawnTable;
    private int cellSize;
    /**
     * Packed cell words indexed [row][column]. Each holds up to five bit fields, read with a shift
     * from levelHeader[1..5] and a mask from cellMasks.
     */
    protected int[][] mapCells;
    /**
     * Masks for cell fields 0..4 (0 floor, 1 object, 2 actor sprite, 3 actor argument). A zero
     * mask makes getCellValue and setCellValue ignore that field.
     */
    protected int[] cellMasks;
    /**
     * One byte array per level index, created on the first loadLevel of that level and cleared by
     * resetGame. cellByte and script opcodes 3 and 8 read and write it.
     */
    private byte[][] savedLevelCells;
    protected int selectedItem;
    /**
     * [0] maps object field values (1-based) to frame sets. [1] maps sprite field values (1-based)
     * to sprites, with [1][0] used for the hero.
     */
    protected byte[][] tileTable;
    protected int starCount;
    protected int previousScore;
    protected int levelScore;
    public int moverIndex;
    /**
     * Screen rectangle as left, top, right, bottom, not width and height; drawing, culling and
     * scrolling are all bounded by it.
     */
    public short[] clipRect;
    /**
     * Shared scratch and view state: [0],[1] pixel results of computeView and computeOffset;
     * [2],[3] first visible column and row; [4],[5] exclusive column and row ends; [6],[7] scroll
     * offset; [8],[9] map pixel extent used as scroll limits; [10],[11] column and row counts.
     */
    protected short[] viewport;
    private int entrySlot;
    protected Vector mapActors;
    protected Cat hero;
    private Random random;
    private Sound sfxLoot;
    private Sound sfxStep;
    private Sound sfxHit;
    private Sound sfxDoor;
    private Sound sfxWin;
    protected String[][] messages;
    protected String textBuffer;
    public static String lastPlayerName;
    private String recordStoreName;
    public Vector cursorSprite;
    public int lookX;
    public int lookY;

    /**
     * Acts only when soundOn and isDrag are both true; ids outside 1..5 do nothing. A sound whose
     * getState() is not 0 is played once at gain 240. A sound reporting state 0 is stopped
     * instead, so a second call in that state silences it rather than restarting it.
     */
    protected void playSound(boolean isDrag, int id) {
        if (soundOn && isDrag) {
            switch (id) {
                case 1:
                    if (sfxStep.getState() != 0) {
                        sfxStep.setGain(240);
                        sfxStep.play(1);
                    } else {
                        sfxStep.stop();
                    }
                    break;
                case 2:
                    if (sfxHit.getState() != 0) {
                        sfxHit.setGain(240);
                        sfxHit.play(1);
                    } else {
                        sfxHit.stop();
                    }
                    break;
                case 3:
                    if (sfxLoot.getState() != 0) {
                        sfxLoot.setGain(240);
                        sfxLoot.play(1);
                    } else {
                        sfxLoot.stop();
                    }
                    break;
                case 4:
                    if (sfxDoor.getState() != 0) {
                        sfxDoor.setGain(240);
                        sfxDoor.play(1);
                    } else {
                        sfxDoor.stop();
                    }
                    break;
                case 5:
                    if (sfxWin.getState() != 0) {
                        sfxWin.setGain(240);
                        sfxWin.play(1);
                    } else {
                        sfxWin.stop();
                    }
                    break;
            }
        }
    }

    /**
     * Right-aligns the score label by the length of the score text. One character reserves 37
     * pixels and each extra character adds 10, up to 77 for five. Null or longer text reserves 87.
     * For score "300" this returns screenWidth - 57.
     */
    private int getTextOffset(String levelStr) {
        int width = 87;
        if (levelStr != null) {
            switch (levelStr.length()) {
                case 1:
                    width = 37;
                    break;
                case 2:
                    width = 47;
                    break;
                case 3:
                    width = 57;
                    break;
                case 4:
                    width = 67;
                    break;
                case 5:
                    width = 77;
                    break;
                default:
                    width = 87;
                    break;
            }
        }
        return Display2.screenWidth - width;
    }

    void tick(int keys) {
    }

    /**
     * Draws nothing while a load is in progress; loading is cleared by the next update().
     */
    void paint(Graphics graphics) {
        if (loading) {
            return;
        }

        // Either map bit redraws the full map layer, so the floor and objects are always repainted
        // together.
        if ((dirtyFlags & 0x3) != 0) {
            drawBackground(graphics);
            drawCells(graphics);

            if (lookingAround) {
                // The look cursor sits at the hero's pixel position plus the look offset plus the
                // scroll offset. scrollView then recentres on that point, which takes effect on
                // the next paint.
                canvas.drawVectorSprite(graphics, cursorSprite, lookX + hero.pos[0] + viewport[6], lookY + hero.pos[1] + viewport[7], stats[0], -1);
                scrollView(lookX + hero.pos[0], lookY + hero.pos[1], false, false);
            }

            if (showScore) {
                String levelStr = Integer.toString(hero.getLevel() + 1);
                String scoreStr = Integer.toString(score);
                int msgOffsetX = getTextOffset(scoreStr);
                DirectGraphics dgr = DirectUtils.getDirectGraphics(graphics);
                // A translucent black strip 16 pixels tall across the screen (alpha 0x5F in the
                // ARGB colour) that the two labels are drawn over.
                dgr.fillPolygon(new int[]{0, Display2.screenWidth, Display2.screenWidth, 0}, 0, new int[]{0, 0, 16, 16}, 0, 4, 0x5F000000);
                Display2.drawShadowText("\u5173\u5361:", 3, 2, graphics, 0xFFD214, 0x5F000000);
                Display2.drawShadowText("\u79ef\u5206:", msgOffsetX, 2, graphics, 0x14FFCB, 0x5F000000);
                // Score digits start 30 pixels right of their label. The level number, which is
                // hero.getLevel() plus one, is drawn at x = cellSize, 32 by default.
                canvas.drawNumber(graphics, msgOffsetX + 30, 4, scoreStr, false, clipRect);
                canvas.drawNumber(graphics, cellSize, 4, levelStr, false, clipRect);
            }
        }

        if ((dirtyFlags & 0x4) != 0) {
            hero.paintCat(graphics);
        }

        // Leaves only bits 0 and 1 set, so every later paint redraws the map layer, while the hero
        // needs bit 2 set again before paintCat runs.
        dirtyFlags = 0;
        dirtyFlags |= 0x3;
    }

    /**
     * Draws the object layer (cell field 1) cell by cell, from the last visible column leftwards
     * in each visible row. After each cell it draws every pending actor that sorts before the next
     * cell, so nearer things cover farther ones.
     */
    private void drawCells(Graphics graphics) {
        if (mapCells == null) {
            return;
        }

        // Pixel centre of the top-right visible cell (last column, first row), shifted by the
        // scroll offset, is where the scan starts.
        computeView(viewport[4] - 1, viewport[3], viewport);
        int drawX = viewport[0] + viewport[6];
        int drawY = viewport[1] + viewport[7];

        int cellValue;
        int halfTileWidth;
        int halfTileHeight;
        int rowDrawX;
        boolean drawVisible;
        // actors are depth-sorted, so the index only moves forward while drawing
        int actorIndex = 0;

        halfTileWidth = levelHeader[10] >> 1;
        halfTileHeight = levelHeader[11] >> 1;
        int rowsDisplay = viewport[3];
        while(rowsDisplay < viewport[5]) {
            rowDrawX = drawX;
            int rowDrawY = drawY;
            // Layout 5 staggers the grid: even rows start half a tile width further right.
            if ((levelHeader[0] == 5) && (rowsDisplay % 2 == 0)) {
                rowDrawX += levelHeader[10] >> 1;
            }

            for (int colDisplay = viewport[4] - 1; colDisplay >= viewport[2]; --colDisplay) {
                drawVisible = false;
                // Plain-grid layouts (kind below 2) draw every cell in the visible range. Other
                // layouts skip cells whose tile box, centred on the draw point, does not overlap
                // clipRect.
                if (levelHeader[0] < 2 || rowDrawX + halfTileWidth > clipRect[0] && rowDrawY + halfTileHeight > clipRect[1] && rowDrawX - halfTileWidth < clipRect[2] && rowDrawY - halfTileHeight < clipRect[3]) {
                    drawVisible = true;
                    // Object values are 1-based. 0 means empty, and value v draws the first frame
                    // of frame set tileTable[0][v - 1].
                    if ((cellValue = mapCells[rowsDisplay][colDisplay] >> levelHeader[2] & cellMasks[1]) > 0) {
                        canvas.drawObjects(graphics, canvas.frameSets[tileTable[0][cellValue - 1]][0], rowDrawX, rowDrawY, stats[0], -1, clipRect);
                    }
                }

                for (; actorIndex < pendingActors.size(); ++actorIndex) {
                    Creature a = (Creature)pendingActors.elementAt(actorIndex);
                    // An actor is drawn after this cell while it sits on an earlier row, or on
                    // this row at this column or to its right. The first actor further down or
                    // left stops the loop.
                    if (a.state[1] > rowsDisplay || a.state[1] == rowsDisplay && a.state[0] < colDisplay) {
                        break;
                    }
                    // Actors consumed at a culled cell are skipped, not drawn, because actorIndex
                    // still moves past them.
                    if (drawVisible) {
                        a.draw(graphics, clipRect);
                    }
                }

                // One column left moves the draw point by the column step; the row step is added
                // after the row ends.
                rowDrawX -= levelHeader[6];
                rowDrawY += levelHeader[7];
            }

            drawX += levelHeader[9];
            drawY += levelHeader[8];
            ++rowsDisplay;
        }
    }

    /**
     * Clears clipRect to black, then draws floor tiles (cell field 0) over the visible range,
     * using the same scan order and culling as drawCells.
     */
    private void drawBackground(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(clipRect[0], clipRect[1], clipRect[2] - clipRect[0], clipRect[3] - clipRect[1]);

        if (mapCells == null) {
            return;
        }

        computeView(viewport[4] - 1, viewport[3], viewport);
        int drawX = viewport[0] + viewport[6];
        int drawY = viewport[1] + viewport[7];

        int cellValue;
        int halfTileWidth;
        int halfTileHeight;
        int rowDrawX;

        halfTileWidth = levelHeader[10] >> 1;
        halfTileHeight = levelHeader[11] >> 1;
        int rowsDisplay = viewport[3];
        while(rowsDisplay < viewport[5]) {
            rowDrawX = drawX;
            int rowDrawY = drawY;
            if (levelHeader[0] == 5 && (rowsDisplay % 2 == 0)) {
                rowDrawX += levelHeader[10] >> 1;
            }

            for (int colDisplay = viewport[4] - 1; colDisplay >= viewport[2]; --colDisplay) {
                if (levelHeader[0] < 2 || rowDrawX + halfTileWidth > clipRect[0] && rowDrawY + halfTileHeight > clipRect[1] && rowDrawX - halfTileWidth < clipRect[2] && rowDrawY - halfTileHeight < clipRect[3]) {
                    cellValue = mapCells[rowsDisplay][colDisplay] >> levelHeader[1] & cellMasks[0];
                    cellValue = cellValue * 2;
                    // Floor value v selects tileImageIds[2v - 2], and 0 draws nothing. For example
                    // v = 3 draws entry 4, and only when the array holds at least 6 entries.
                    if (cellValue > 0 && cellValue <= tileImageIds.length) {
                        canvas.drawTile(graphics, tileImageIds[cellValue - 2], rowDrawX, rowDrawY, clipRect, 0);
                    }
                }

                rowDrawX -= levelHeader[6];
                rowDrawY += levelHeader[7];
            }

            drawX += levelHeader[9];
            drawY += levelHeader[8];
            ++rowsDisplay;
        }
    }

    /**
     * Reads field uZ (0..4) of the cell at column uX, row uY. For a bad field, a zero mask or a
     * position off the grid it returns 0 instead of throwing.
     */
    int getCellValue(int uX, int uY, int uZ) {
        if (uZ < 0 || uZ > 4) {
            return 0;
        }
        int mask = cellMasks[uZ];
        if (mask == 0) {
            return 0;
        }
        byte shift = levelHeader[uZ + 1];
        if (uX < 0 || uY < 0 || uY >= mapCells.length || uX >= mapCells[uY].length) {
            return 0;
        }
        return (mapCells[uY][uX] >> shift) & mask;
    }

    /**
     * Pixel offset reached by moving uZ steps in DIRECTIONS[uAngle]. Each step is scaled by the
     * layout steps divided by the tile height. The result is written into viewport[0..1], which
     * the next call overwrites. With column step (24,0), row step (0,24) and height 24, uAngle 3
     * and uZ 2 give (uX + 2, uY).
     */
    short[] computeOffset(int uX, int uY, int uZ, int uAngle) {
        int vX = uZ * DIRECTIONS[uAngle][0];
        int vY = uZ * DIRECTIONS[uAngle][1];
        int wX = vX * levelHeader[6] / levelHeader[11] + vY * levelHeader[9] / levelHeader[11];
        int wY = vY * levelHeader[8] / levelHeader[11] + -vX * levelHeader[7] / levelHeader[11];
        viewport[0] = (short) (uX + wX);
        viewport[1] = (short) (uY + wY);
        return viewport;
    }

    /**
     * Non-negative random value, reduced modulo uParam when uParam is positive. For example
     * nextInt -17 with uParam 5 gives 2. For uParam of 0 or below the magnitude is returned
     * unreduced.
     */
    protected int randomInt(int uParam) {
        int v = Math.abs(random.nextInt());
        if (uParam > 0) {
            v %= uParam;
        }
        return v;
    }

    /**
     * Reads or writes one saved byte of a level, where a negative uLevel means the current level
     * from stat field 2. A level with no saved array, or an offset outside it, reads as 7. A write
     * (isLeftHand true) stores the low byte of uValue and returns 0.
     */
    byte cellByte(int uLevel, int uOffset, int uValue, boolean isLeftHand) {
        if (uLevel < 0) {
            uLevel = stat(2, 0, false);
        }
        byte[] level = savedLevelCells[uLevel];
        if (level == null) {
            return 7;
        }
        if (uOffset < 0 || uOffset >= level.length) {
            return 7;
        }
        if (level == null) {
            return 0;
        }
        if (isLeftHand) {
            level[uOffset] = (byte) uValue;
            return 0;
        }
        return level[uOffset];
    }

    /**
     * Reads or writes a packed state field. Indices 0..3 are bytes of stats[1] at bit 8i. Higher
     * indices are 16-bit parts of stats[2] at 16i, and since Java masks int shift counts to 5
     * bits, index 4 lands at bit 0 and index 5 at bit 16.
     */
    int stat(int uIndex, int uValue, boolean isLeftHand) {
        int ret = 0;
        if (isLeftHand) {
            if (uIndex < 4) {
                uIndex *= 8;
                stats[1] &= ~(0xff << uIndex);
                // The new value is ORed in unmasked, so it must fit the field width or it spills
                // into the next field.
                stats[1] |= uValue << uIndex;
            } else {
                uIndex *= 16;
                stats[2] &= ~(0xffff << uIndex);
                stats[2] |= uValue << uIndex;
            }
        } else if (uIndex < 4) {
            ret = stats[1] >> uIndex * 8 & 0xff;
        } else {
            ret = stats[2] >> uIndex * 16 & 0xffff;
        }
        return ret;
    }

    /**
     * Pixel centre of the cell at (column, row). Columns are counted from the right for y, using
     * viewport[10] as the column count. With column step (24,0), row step (0,24) and tiles 24x24,
     * column 2 row 1 gives (60,36). A null out writes into viewport.
     */
    short[] computeView(int column, int row, short[] out) {
        if (out == null) {
            out = viewport;
        }
        out[0] = (short) (levelHeader[6] * column + levelHeader[9] * row);
        out[1] = (short) (levelHeader[8] * row + levelHeader[7] * (viewport[10] - column - 1));

        if (levelHeader[0] == 5) {
            if (row % 2 == 0) {
                // do nothing
            }
            // Layout 5 adds a further half tile width to x on every row.
            out[0] += levelHeader[10] >> 1;
        }

        out[0] += levelHeader[10] >> 1;
        out[1] += levelHeader[11] >> 1;
        return out;
    }

    /**
     * Keeps pendingActors in ascending sort key order with a binary insert; actors for which
     * updateVisible returns false are not added.
     */
    private boolean addActor(Creature uObj) {
        if (!uObj.updateVisible(clipRect)) {
            return false;
        }

        // Binary insertion keeps the list ordered without re-sorting on each add.
        if (pendingActors.size() == 0) {
            pendingActors.addElement(uObj);
        } else {
            int vIndex, vLeft = 0, vRight, vMiddle;
            int depth = uObj.getSortKey(levelHeader[0]);
            vRight = pendingActors.size() -1;
            vMiddle = (vLeft + vRight) / 2;
            // A key no larger than the first goes to the front, so equal keys land before that
            // element.
            if (depth <= ((Creature)pendingActors.elementAt(vLeft)).getSortKey(levelHeader[0])) {
                vIndex = vLeft;
                pendingActors.insertElementAt(uObj, vIndex);
            } else if (depth < ((Creature)pendingActors.elementAt(vRight)).getSortKey(levelHeader[0])) {
                // Bisection between the first and last elements. An equal key at the middle stops
                // early and inserts just after it. For keys [2,5,9] and key 5, the middle is index
                // 1, so the new actor goes in at index 2.
                while (vRight - vLeft > 1) {
                    int n = ((Creature)pendingActors.elementAt(vMiddle)).getSortKey(levelHeader[0]);
                    if (depth == n) {
                        vLeft = vMiddle;
                        break;
                    }
                    if (depth > n) {
                        vLeft = vMiddle;
                    } else {
                        vRight = vMiddle;
                    }
                    vMiddle = (vLeft + vRight) / 2;
                }
                vIndex = vLeft + 1;
                pendingActors.insertElementAt(uObj, vIndex);
            } else {
                // A key equal to or above the last goes at the end.
                vIndex = vRight + 1;
                pendingActors.insertElementAt(uObj, vIndex);
            }
        }

        return true;
    }

    /**
     * True whenever game-state field 0 is anything but 4, the state update() treats as active
     * play.
     */
    protected boolean isAlive() {
        return stat(0, 0, false) != 4;
    }

    /**
     * Reads the first non-empty record in the store and applies one part of it, chosen by mode.
     * Mode 1 loads the ten score names and values plus the sound flag. Mode 2 loads level, score
     * and the sound setting. Mode 3 loads level and score and copies score to levelScore.
     */
    boolean loadRecords(boolean uSwitch, int mode) {
        // Declining the confirmation returns true before anything is cleared. Every path past it
        // returns false.
        if (uSwitch && !canvas.showConfirm(canvas.getLine(6, -1))) {
            return true;
        }

        canvas.clearLevel(this);
        boolean saved = false;
        RecordStore store = null;
        try {
            // Stays set after this method, so paint draws nothing until update() runs its
            // transition and clears it.
            loading = true;
            store = RecordStore.openRecordStore(recordStoreName, true);
            // Record IDs start at 1. The loop breaks after the first record that has data, so only
            // one record is ever parsed.
            for (int i = 1; i < store.getNextRecordID(); ++i) {
                if (store.getRecordSize(i) > 0) {
                    byte[] record = store.getRecord(i);
                    if (record != null) {
                        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(record, 0, record.length));
                        try {
                            // The record layout matches saveRecords: level, score, ten name and
                            // score pairs, then a boolean. Fields a mode does not need are still
                            // read to reach the later ones.
                            if (mode == 2) {
                                level = dis.readInt();
                                score = dis.readInt();
                                for (int j = 0; j < 10; ++j) {
                                    dis.readUTF();
                                    dis.readInt();
                                }
                                soundOn = dis.readBoolean();
                            }
                            if (mode == 3) {
                                level = dis.readInt();
                                score = dis.readInt();
                                // the rounds of the continued level are taken from this score
                                levelScore = score;
                                for (int j = 0; j < 10; ++j) {
                                    dis.readUTF();
                                    dis.readInt();
                                }
                                dis.readBoolean();
                            }
                            if (mode == 1) {
                                dis.readInt();
                                dis.readInt();
                                for (int j = 0; j < 10; ++j) {
                                    canvas.scoreNames[j] = dis.readUTF();
                                    canvas.scoreValues[j] = dis.readInt();
                                }
                                canvas.soundOff = dis.readBoolean();
                            }
                        }catch (Exception exc) {}
                        dis.close();
                        break;
                    }
                }
            }
            store.closeRecordStore();
            store = null;
        }catch (Exception exc) { }
        return saved;
    }

    /**
     * Loads level uIndex through canvas.loadLevel, then sets tile scale, the hero, the saved byte
     * array and the actor list. uParam1 and uParam2 are the hero's column and row, and uParam3 its
     * initial state; a negative uParam1 keeps the hero's position. On load failure it shows a
     * message and returns false.
     */
    public boolean loadLevel(int uIndex, int uParam1, int uParam2, int uParam3) {
        if (!canvas.loadLevel(uIndex, this, true)) {
            String[] args = new String[] {uIndex + "" };
            canvas.showTextDialog(canvas.formatMessage(canvas.texts[9], args), null);
            needRedraw = true;
            return false;
        }

        switch (levelHeader[0]) {
            case 2: {
                // Layouts 2 and 3 scale by width*24/42, so a 42-pixel-wide tile gives 24. Layout 4
                // uses width*24/33, layout 5 uses the width for both, and others use width and
                // height.
                tileScale[1] = tileScale[0] = (byte) (levelHeader[10] * 24 / 42);
                break;
            }
            case 3: {
                tileScale[1] = tileScale[0] = (byte) (levelHeader[10] * 24 / 42);
                break;
            }
            case 4: {
                tileScale[1] = tileScale[0] = (byte) (levelHeader[10] * 24 / 33);
                break;
            }
            case 5: {
                tileScale[1] = tileScale[0] = levelHeader[10];
                break;
            }
            default: {
                tileScale[0] = levelHeader[10];
                tileScale[1] = levelHeader[11];
            }
        }

        // Records the current level in stat field 2, then clears stats[2], which resets 16-bit
        // fields 4 and 5.
        stat(2, uIndex, true);
        stats[2] = 0;

        byte uValue;
        if (tileTable[1].length > 0) {
            uValue = (byte) tileTable[1][0];
            if (uParam1 >= 0) {
                hero.init(uParam1, uParam2, canvas.frameSets[uValue], canvas.spriteFlags[uValue], 0, null);
                hero.setState(uParam3, 0);
            } else {
                hero.frames = canvas.frameSets[uValue];
                hero.flags = canvas.spriteFlags[uValue];
            }
        }

        mapActors.removeAllElements();
        // On the first visit the saved bytes start at 1 and the state becomes 2, so update() runs
        // the trigger 0 scripts once. A revisit keeps the old bytes and starts at state 1.
        if (savedLevelCells[uIndex] == null) {
            savedLevelCells[uIndex] = new byte[spawnTable.length + 1];
            for (int i = 0; i < savedLevelCells[uIndex].length; ++i) {
                savedLevelCells[uIndex][i] = 1;
            }
            stat(0, 2, true);
        } else {
            stat(0, 1, true);
        }

        // Row-major scan, so mapActors ends up ordered by row, then column. A cell spawns an actor
        // when its sprite field or argument field is non-zero.
        for (int i = 0; i < mapCells.length; i++) {
            for (int j = 0; j < mapCells[i].length; ++j) {
                int spriteIdx = mapCells[i][j] >> levelHeader[3] & cellMasks[2];
                int arg = mapCells[i][j] >> levelHeader[4] & cellMasks[3];

                if (spriteIdx > 0 || arg > 0) {
                    Creature a = new Creature(this, 0, 0);
                    int b = 0;
                    int[][] c = null;
                    if (spriteIdx > 0) {
                        uValue = tileTable[1][spriteIdx - 1];
                        b = canvas.spriteFlags[uValue];
                        c = canvas.frameSets[uValue];
                    }
                    // Each actor gets the level's saved byte array along with its column, row,
                    // sprite data and argument.
                    a.init(j, i, (int[][]) c, b, arg, (byte[]) savedLevelCells[uIndex]);
                    // Actors whose getType is 0 are dropped.
                    if (a.getType() != 0) {
                        mapActors.addElement(a);
                    }
                }
            }
        }

        return true;
    }

    /**
     * Limits uValue to the range from uParam1 to MAX. If uParam1 exceeds MAX the result is MAX,
     * because the upper check runs last.
     */
    int clamp(int uValue, int uParam1, int MAX) {
        if (uValue < uParam1) {
            uValue = uParam1;
        }

        if (uValue > MAX) {
            uValue = MAX;
        }
        return uValue;
    }

    /**
     * Starts a new run: drops all saved level bytes, flags and packed state, restarts the hero and
     * clears the per-run switches. It then enters play state 4 and runs the global trigger 0
     * script. Clearing needRedraw lets update() proceed past its first check.
     */
    boolean resetGame() {
        for (int a = 0; a < savedLevelCells.length; ++a) {
            savedLevelCells[a] = null;
        }

        for (int a = 0; a < flags.length; ++a) {
            flags[a] = 0;
        }

        for (int a = 0; a < stats.length; ++a) {
            stats[a] = 0;
        }
        hero.restart();
        // Only a run from level 0 resets the score to its 300 start; a later level keeps the
        // loaded score.
        if (level == 0) {
            score = 300;
        }
        needRedraw = false;
        lookingAround = false;
        switchOn = false;
        levelOver = false;
        hero.lookingAround = false;
        history.removeAllElements();
        stat(0, 4, true);
        runScripts(0, false);

        // tutorial text on the first start
        if (level == 0 && !introShown) {
            canvas.showTextDialog(canvas.getLineAt(canvas.texts[10], 0), null);
        }

        return true;
    }

    /**
     * Advances to the next level and awards 300 plus a bonus that grows by 20 per call. The first
     * call moves score from 300 to 620 (bonus 20), the next adds 340. The score is saved after
     * each award.
     */
    void nextLevel() {
        ++level;
        // each level starts with its switch off, as resetGame starts it
        switchOn = false;
        history.removeAllElements();
        // Levels 0..40 continue normally. Passing 40 shows the ending text, wraps level back to 0
        // and sets needRedraw, which makes update() return early.
        if (level < 41) {
            levelOver = false;
            if (level != 0) {
                previousScore = levelScore;
            }
            bonusCounter += 20;
            score += 300 + bonusCounter;
            levelScore = score;
            // Play state 4 plus the global trigger 0 script, as in resetGame.
            stat(0, 4, true);
            runScripts(0, false);
            saveRecords(0);
        } else {
            canvas.showTextDialog(canvas.getLineAt(canvas.texts[18], 0), hero.currentFrame());
            if (level != 0) {
                previousScore = levelScore;
            }
            bonusCounter += 20;
            score += 300 + bonusCounter;
            levelScore = score;
            level = 0;
            saveRecords(0);
            needRedraw = true;
        }
    }

    /**
     * Inverse of computeView: takes pixel x (uRow) and y (uCol) and solves for the cell, writing
     * the column to out[0] and the row to out[1]. With 24-pixel flat tiles, pixel (60,36) gives
     * column 2, row 1. With isLeftHand true a negative intermediate yields -1; otherwise the
     * intermediate is multiplied by tileScale first.
     */
    short[] computeTile(int uRow, int uCol, short[] out, boolean isLeftHand) {
        if (out == null) {
            out = viewport;
        }
        int a = levelHeader[7] * uRow + levelHeader[6] * uCol - viewport[10] * levelHeader[7] * levelHeader[6];
        if (!isLeftHand) {
            a *= tileScale[1];
        }
        if (a < 0 && isLeftHand) {
            out[1] = -1;
        } else {
            out[1] = (short) (a / (levelHeader[7] * levelHeader[9] + levelHeader[6] * levelHeader[8]));
        }

        if (levelHeader[0] == 5) {
            if (out[1] % 2 == 0) {
                // doing nothing
            }
            // Layout 5 removes its extra half tile from x before solving for the column.
            uRow -= levelHeader[10] >> 1;
        }

        a = levelHeader[8] * uRow - levelHeader[9] * uCol + levelHeader[9] * levelHeader[7] * viewport[10];
        if (!isLeftHand) {
            a *= tileScale[0];
        }

        if (a < 0 && isLeftHand) {
            out[0] = -1;
        } else {
            out[0] = (short) (a / (levelHeader[6] * levelHeader[8] + levelHeader[9] * levelHeader[7]));
        }

        return out;
    }

    /**
     * When sms is true, saves and clears the level, returning true. If the save fails it shows an
     * error line and returns false. When sms is false it does nothing and returns false.
     */
    boolean saveOrContinue(boolean sms) {
        if (sms) {
            if (!saveRecords(0)){
                canvas.showTextDialog(canvas.getLine(4, 5), null);
                return false;
            }
            canvas.clearLevel(this);
            return true;
        }
        return false;
    }

    boolean update(int keys) {
        // While needRedraw is set the frame is skipped and true is returned. That holds from
        // construction until resetGame, and after nextLevel wraps or a level fails to load.
        if (needRedraw) {
            return true;
        }

        stats[0]++;
        // 42 is the MIDP star key code; it counts only after starCount passes 30.
        if (keys == 42 && starCount > 30) {
            skipReady = true;
            if (this.canvas.soundOn) {
                playSound(true, 5);
            }
        }

        // States run in a chain: 2 (first visit) runs trigger 0, then 1 runs trigger 1, then 3
        // moves to play state 4. So a new level fires 0 then 1 in one frame, and a revisit fires
        // only 1.
        int gameState = stat(0, 0, false);

        // Finishes a load started by loadRecords or script opcode 1 with a transition out and back
        // in, then clears loading so paint draws again.
        if (loading) {
            canvas.runTransition(-1);
            loading = false;

            canvas.runTransition(1);
            canvas.repaintNow();
        }
        switch (gameState) {
            case 2:
                runScripts(0, true);
                runActors(0, 0);
                // falls through
            case 1:
                runScripts(1, true);
                runActors(1, 0);
                dirtyFlags |= 0x3;
                // falls through
            case 3:
                stat(0, 4, true);
                break;
            case 4:
                // The first-run tutorial refers to mapActors entries 0 and 1, so level 0 must
                // spawn at least two actors.
                if (level == 0 && !introShown) {
                    canvas.showTextDialog(canvas.getLineAt(canvas.texts[12], 0), null);
                    canvas.showTextDialog(canvas.getLineAt(canvas.texts[13], 0), null);
                    canvas.showTextDialog(canvas.getLineAt(canvas.texts[14], 0), hero.currentFrame());
                    canvas.showTextDialog(canvas.getLineAt(canvas.texts[15], 0), hero.currentFrame());
                    canvas.showTextDialog(canvas.getLineAt(canvas.texts[16], 0), ((Creature)mapActors.elementAt(0)).currentFrame());
                    canvas.showTextDialog(canvas.getLineAt(canvas.texts[17], 0), ((Creature)mapActors.elementAt(1)).currentFrame());
                    introShown = true;
                }
                // A true result from the hero's update ends the frame at once. Otherwise the other
                // actors run with the key state.
                if (!hero.update(-1, keys, 0)) {
                    if (!lookingAround && !quitting) {
                        canvas.repaintNow();
                    }
                    runActors(-1, keys);
                    break;
                }
                return false;
            case 5:
                return false;
        }

        if (dirtyFlags != 0) {
            // Rebuilds the draw order from scratch: the hero plus every map actor that addActor
            // accepts as visible.
            if ((dirtyFlags & 0x2) != 0) {
                pendingActors.removeAllElements();
                addActor(hero);
                for (int i = 0; i < mapActors.size(); ++i) {
                    addActor((Creature)mapActors.elementAt(i));
                }
            }
            canvas.repaintNow();
        }
        return false;
    }

    /**
     * Updates map actors in list order. The first actor whose update returns true stops the pass,
     * so later actors skip this frame.
     */
    private void runActors(int uParam1, int uParam2) {
        Creature a;
        for (int i = 0; i < mapActors.size(); ++i) {
            a = (Creature)mapActors.elementAt(i);
            if (a.update(uParam1, uParam2, i)) {
                return;
            }
        }
    }

    /**
     * Replaces the store with one record: level, score, ten score names and values,
     * canvas.soundOff, then the flags array. The result is true only when opening, adding and
     * closing all succeed.
     */
    boolean saveRecords(int out) {
        boolean saved = false;
        RecordStore store;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        store = null;

        try {
            try {
                dos.writeInt(level);
                dos.writeInt(score);
                for (int i = 0; i < 10; ++i) {
                    dos.writeUTF(canvas.scoreNames[i]);
                    dos.writeInt(canvas.scoreValues[i]);
                }
                dos.writeBoolean(canvas.soundOff);
                canvas.writeArray(dos, flags, 1);
                // Deleting the whole store makes the new record the only one, with ID 1, which
                // loadRecords reads first. An error here, such as the store not existing yet, is
                // ignored.
                RecordStore.deleteRecordStore(recordStoreName);
            }catch (Exception ex) {
            }
            dos.close();
            byte[] outBuf = baos.toByteArray();

            store = RecordStore.openRecordStore(recordStoreName, true);
            store.addRecord(outBuf, 0, outBuf.length);
            store.closeRecordStore();
            store = null;
            saved = true;
        }catch (Exception ex) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            }catch (Exception closeEx) { }
        }
        return saved;
    }

    /**
     * Scrolls so pixel (uRow, uCol) sits at the centre of clipRect, or cell (column uRow, row
     * uCol) when isLeftHand is true. The offset is clamped so the map edges stay on screen. It
     * returns false when nothing moved and uSwitch is false.
     */
    boolean scrollView(int uRow, int uCol, boolean isLeftHand, boolean uSwitch) {
        if (isLeftHand) {
            computeView(uRow, uCol, viewport);
            uRow = viewport[0];
            uCol = viewport[1];
        }
        int oldX = viewport[6];
        int oldY = viewport[7];
        // Example on a screen 176 wide with a map 480 wide: x = 50 gives 88 - 50 = 38, clamped to
        // 0. x = 400 gives -312, which would leave a gap, so it becomes 176 - 480 = -304.
        viewport[6] = (short) ((clipRect[2] + clipRect[0] >> 1) - uRow);
        if (viewport[6] > clipRect[0]) {
            viewport[6] = clipRect[0];
        }
        if (clipRect[2] - viewport[6] > viewport[8]) {
            viewport[6] = (short) (clipRect[2] - viewport[8]);
        }
        viewport[7] = (short) ((clipRect[3] + clipRect[1] >> 1) - uCol);
        if (viewport[7] > clipRect[1]) {
            viewport[7] = clipRect[1];
        }
        if (clipRect[3] - viewport[7] > viewport[9]) {
            viewport[7] = (short) (clipRect[3] - viewport[9]);
        }
        if (!uSwitch && oldX == viewport[6] && oldY == viewport[7]) {
            return false;
        }
        // Plain grids narrow the drawn range to the columns and rows under clipRect, rounding the
        // end up and capping at the grid size. Other layouts always draw the whole grid and rely
        // on per-cell culling instead.
        if (levelHeader[0] < 2) {
            viewport[2] = (short) ((clipRect[0] - viewport[6]) / levelHeader[10]);
            viewport[4] = (short) ((clipRect[2] - viewport[6] + levelHeader[10] - 1) / levelHeader[10]);
            viewport[3] = (short) ((clipRect[1] - viewport[7]) / levelHeader[11]);
            viewport[5] = (short) ((clipRect[3] - viewport[7] + levelHeader[11] - 1) / levelHeader[11]);
            if (viewport[2] < 0) {
                viewport[2] = 0;
            }
            if (viewport[3] < 0) {
                viewport[3] = 0;
            }
            if (viewport[5] > viewport[11]) {
                viewport[5] = viewport[11];
            }
            if (viewport[4] > viewport[10]) {
                viewport[4] = viewport[10];
            }
        } else {
            viewport[3] = 0;
            viewport[2] = 0;
            viewport[4] = viewport[10];
            viewport[5] = viewport[11];
        }
        dirtyFlags |= 1;
        return true;
    }

    /**
     * Writes field uOffset of the cell at column uRow, row uCol. The value is masked to the field
     * width first, so only that field changes. Bad fields, zero masks and positions off the grid
     * return false.
     */
    boolean setCellValue(int uRow, int uCol, int uOffset, int uValue) {
        if (uOffset < 0 || uOffset > 4) {
            return false;
        }
        int mask = cellMasks[uOffset];
        if (mask == 0) {
            return false;
        }
        byte shift = levelHeader[uOffset + 1];
        if (uRow < 0 || uCol < 0 || uCol >= mapCells.length || uRow >= mapCells[uCol].length) {
            return false;
        }
        uValue &= mask;
        mapCells[uCol][uRow] &= ~(mask << shift);
        mapCells[uCol][uRow] |= uValue << shift;
        return true;
    }

    /**
     * Runs every instruction whose trigger equals uParam1. Bits 20-23 choose the opcode and the
     * low 20 bits hold its operands. uParam2 equal to 7 skips the whole script. The result is true
     * after a trigger 4 match or a level change by opcode 1.
     */
    boolean runScript(int[] uScript, int uParam1, int uParam2, int uParam3, String[] strs, Creature Layer) {
        if (uScript == null || uParam2 == 7) {
            return false;
        }
        boolean needRedraw = false;
        for (int i = 0; i < uScript.length; ++i) {
            // bits 28-31: trigger; bits 24-26: required value (0 = any); bit 27 picks the parameter it is compared with
            if ((uScript[i] >> 28 & 0xF) != uParam1) {
                continue;
            }
            int required = uScript[i] >> 24 & 0x7;
            if (required != 0 && required != ((uScript[i] >> 27 & 0x1) != 0 ? uParam3 : uParam2)) {
                continue;
            }

            // Trigger 4 resets the hero to its saved state[9] and repaints before each matching
            // instruction.
            if (uParam1 == 4) {
                hero.setState(hero.state[9], 0);
                canvas.repaintNow();
                needRedraw = true;
            }

            switch (uScript[i] >> 20 & 0xF) {
                case 0: {
                    // Bits 10-17 index strs. Each line becomes one dialog, where a leading '@'
                    // speaks from the Layer actor's frame, '^' from the hero's, and the marker is
                    // removed.
                    int textIndex = uScript[i] >> 10 & 0xFF;
                    String[] lines = canvas.splitLines(strs[textIndex]);
                    for (int j = 0; j < lines.length; ++j) {
                        int[] pos = null;
                        char c = lines[j].charAt(0);
                        if (c == '@' && Layer != null) {
                            pos = Layer.currentFrame();
                            lines[j] = lines[j].substring(1);
                        } else if (c == '^') {
                            pos = hero.currentFrame();
                            lines[j] = lines[j].substring(1);
                        }
                        canvas.showTextDialog(lines[j], pos);
                    }
                    break;
                }

                case 1: {
                    // The loaded level is the field level, not bits 12-19; the entry position is
                    // the x, y pair at entryPositions[hero.getLevel() * 2].
                    int mapIndex = (uScript[i] >> 12) & 0xFF;
                    // The table is read two bytes per entry, as x then y.
                    entrySlot = hero.getLevel() * 2;
                    byte px = entryPositions[entrySlot];
                    byte py = entryPositions[entrySlot + 1];
                    int flags = uScript[i] & 0x3;
                    // Runs the trigger 3 scripts and actors before the level is replaced. Setting
                    // loading hides painting until update() runs the transition.
                    runScripts(3, true);
                    runActors(3, 0);
                    loading = true;
                    if (level == 0) {
                        previousScore = 300;
                    }
                    loadLevel(level, px, py, flags);
                    scrollView(hero.pos[0], hero.pos[1], false, false);
                    // Only the hero is queued for drawing; dirtyFlags 127 makes the next update
                    // rebuild the full order. Returning here skips the rest of the script.
                    pendingActors.removeAllElements();
                    addActor(hero);
                    dirtyFlags = 127;
                    return true;
                }
                case 2: {
                    // The low 20 bits are stored in the Layer actor's pos[2] (truncated to a
                    // short), or in stat field 5 for the level script and field 4 for any other
                    // script. Field 4 is 16 bits wide.
                    int mapIndex = uScript[i] & 0xFFFFF;
                    if (Layer != null) {
                        Layer.pos[2] = (short) mapIndex;
                    } else {
                        if (uScript == spawnTable[0]) {
                            stat(5, mapIndex, true);
                        } else {
                            stat(4, mapIndex, true);
                        }
                    }
                    break;
                }
                case 3: {
                    // Map index field minus one, so 0 means the current level. It writes the low 4
                    // bits at byte offset bits 4-11, then calls onIdle on current-level actors
                    // whose state[8] matches that offset.
                    int mapIndex = (uScript[i] >> 12) & 0xFF;
                    mapIndex--;
                    int offset = (uScript[i] >> 4) & 0xFF;
                    int value = uScript[i] & 0xF;
                    cellByte(mapIndex, offset, value, true);
                    if (mapIndex < 0 || mapIndex == stat(2, 0, false)) {
                        Creature a;
                        for (int j = 0; j < mapActors.size(); ++j) {
                            a = (Creature)mapActors.elementAt(j);
                            if (a.state[8] == offset) {
                                a.onIdle(value);
                            }
                        }
                    }
                    break;
                }
                case 4: {
                    hero.onDrag(0, uScript[i] & 0xFF);
                    break;
                }
                case 5: {
                    if (Layer != null) {
                        // Frame from bits 12-19 and delay from bits 8-15 less 25, so the delay
                        // ranges from -25 to 230. Then the actor's state is set from the low 3
                        // bits.
                        int frame = (uScript[i] >> 12) & 0xFF;
                        int delay = (uScript[i] >> 8) & 0xFF;
                        delay -= 25;
                        Layer.setDelay(frame, delay, hero.state[5]);
                        Layer.setState(uScript[i] & 0x7, 0);
                    }
                    break;
                }
                case 6: {
                    int px = (uScript[i] >> 10) & 0x3FF;
                    // x from bits 10-19, y from the low 10 bits less 500, giving a range of -500
                    // to 523.
                    int py = (uScript[i] & 0x3FF) - 500;
                    hero.isPassable(px, py, true);
                    break;
                }
                case 7: {
                    int px = (uScript[i] >> 14) & 0x3F;
                    int py = uScript[i] & 0x3FF;
                    hero.onPointerMove(px, py);
                    break;
                }
                case 8: {
                    int currentLevel = stat(2, 0, false);
                    // Map index bits 10-17, offset low 5 bits, value bits 5-9. A value of 0 leaves
                    // the byte unchanged but still sets state[7] to -1 on matching current-level
                    // actors. A level with no saved array is skipped.
                    int mapIndex = (uScript[i] >> 10) & 0xFF;
                    int offset = uScript[i] & 0x1F;
                    int value = (uScript[i] >> 5) & 0x1F;
                    if (savedLevelCells[mapIndex] != null) {
                        if (value > 0) {
                            savedLevelCells[mapIndex][offset] = (byte)value;
                        }
                        if (mapIndex == currentLevel) {
                            Creature obj;
                            for (int j = 0; j < mapActors.size(); ++j) {
                                obj = (Creature)mapActors.elementAt(j);
                                if (obj.state[8] != offset) continue;
                                obj.state[7] = -1;
                            }
                        }
                    }
                    break;
                }
                case 9: {
                    saveRecords(uScript[i] & 0xFF);
                    break;
                }
                case 10: {
                    // Flag number 0..1023 maps to word n/32, bit n%32; flag 37 is word 1, bit 5.
                    // Bit 0 of the instruction is the new value.
                    int flagGroup = (uScript[i] >> 1) & 0x3FF;
                    int value = uScript[i] & 0x1;
                    int word = flagGroup / 32;
                    int bit = flagGroup % 32;
                    flags[word] &= ~(1 << bit);
                    flags[word] |= value << bit;
                    break;
                }
                case 11: {
                    int px = (uScript[i] >> 14) & 0x3F;
                    int py = (uScript[i] >> 8) & 0x3F;
                    int pz = uScript[i] & 0xFF;
                    // Operators group as (pz check failing) || declined. The confirmation is shown
                    // only if the hero check passed or pz is 0. Declining re-runs this script with
                    // trigger 10, accepting re-runs it with trigger 9.
                    if (pz > 0 && !hero.isPassable(py, -pz, false) || !canvas.showConfirm(strs[px])) {
                        runScript(uScript, 10, uParam2, uParam3, strs, Layer);
                        break;
                    }
                    runScript(uScript, 9, uParam2, uParam3, strs, Layer);
                    break;
                }
                case 12: {
                    int px = (uScript[i] >> 14) & 0x3F;
                    int py = (uScript[i] >> 8) & 0x3F;
                    int pz = uScript[i] & 0xFF;
                    if (pz > 0 && !hero.isPassable(py, pz, false)) break;
                    // The first line is the menu title and the rest are options, so fewer than two
                    // lines shows nothing. The chosen index re-runs the script with trigger 11 as
                    // both parameters. A choice of 0 therefore only reaches instructions whose
                    // required value is 0.
                    String[] strs2 = canvas.splitLines(strs[px]);
                    if (strs2.length <= 1) break;
                    String out = strs2[0];
                    String[] args = new String[strs2.length-1];
                    for (int j = 0; j < args.length; ++j) {
                        args[j] = strs2[j + 1];
                    }
                    int choice = canvas.findMenuIndex(out, args);
                    if (choice < 0) break;
                    runScript(uScript, 11, choice, choice, strs, Layer);
                    break;
                }
                case 13: {
                    // Places the hero at column bits 10-15, row low 6 bits, and sets its pixel
                    // position to that cell's centre.
                    byte rowCol = (byte) ((uScript[i] >> 10) & 0x3F);
                    byte rowCol2 = (byte) (uScript[i] & 0x3F);
                    hero.state[0] = rowCol;
                    hero.state[1] = rowCol2;
                    computeView(rowCol, rowCol2, hero.pos);
                    break;
                }
                case 14: {
                    // Column bits 15-19, row bits 10-14, field bits 7-9, value low 7 bits.
                    // setCellValue rejects fields 5..7.
                    int px = (uScript[i] >> 15) & 0x1F;
                    int py = (uScript[i] >> 10) & 0x1F;
                    int pz = (uScript[i] >> 7) & 7;
                    int value = uScript[i] & 0x7F;
                    setCellValue(px, py, pz, value);
                    break;
                }
            }
        }
        return needRedraw;
    }

    /**
     * With levelScript true the level's first script runs with its first saved byte and field 1;
     * otherwise the global script runs with field 1 as both parameters.
     */
    private void runScripts(int mode, boolean levelScript) {
        // Field 1 of the packed state is the slot both scripts are checked against.
        int slot = stat(1, 0, false);
        int idx;
        if (levelScript) {
            if (spawnTable != null) {
                // Byte 0 of the current level's saved array, which starts at 1 on the first visit,
                // or 7 if the level has no array.
                idx = cellByte(-1, 0, 0, false);
                runScript(spawnTable[0], mode, idx, slot, messages[0], (Creature) null);
            }
        } else {
            runScript(canvas.globalScript, mode, slot, slot, canvas.texts, null);
        }
    }

    static {
        OPCODE_11 = 11;
        OPCODE_8 = 8;
        OPCODE_1 = 1;
        OPCODE_0 = 0;
        OPCODE_9 = 9;
        OPCODE_12 = 12;
        OPCODE_7 = 7;
        OPCODE_14 = 14;

        // 82 bytes, read as 41 (x, y) entry positions indexed by hero.getLevel() * 2.
        entryPositions = new byte[] { 3, 2, 5, 3, 3, 2, 1, 4, 6, 4, 2, 4, 5, 3, 6, 1, 3, 3, 6, 6, 5, 3, 5, 6, 2, 3, 4, 5, 2, 6, 5, 1, 4, 4, 2, 5, 3, 6, 6, 6, 6, 4, 5, 1, 5, 4, 5, 5, 5, 3, 5, 6, 5, 3, 5, 1, 2, 4, 4, 1, 5, 3, 6, 2, 6, 6, 6, 1, 2, 2, 2, 6, 4, 4, 5, 3, 5, 1, 5, 3, 2, 2 };
        // Unit (dx, dy) steps: 0 is +y, 1 is -y, 2 is -x, 3 is +x.
        DIRECTIONS = new byte[][] { { 0, 1 }, { 0, -1 }, { -1, 0 }, { 1, 0 } };
        lastPlayerName = "";
    }

    public GameEngine(Display2 canvas, int numLevels) {
        this.stepSoundData = new byte[] { 2, 74, 58, 64, 4, 0, 27, 30, -126, -48, 73, 24, 32, -76, 18, 70, 8, 45, 4, -111, -128, 0 };
        this.lootSoundData = new byte[] { 2, 74, 58, 64, 4, 0, 21, 30, 70, 8, 51, 3, -112, 49, 3, 112, 47, 3, 80, 45, 0, 0 };
        this.hitSoundData = new byte[] { 2, 74, 58, 64, 4, 0, 17, 34, -125, -115, 49, 2, -51, 43, 2, -19, 44, -128, 0 };
        this.doorSoundData = new byte[] { 2, 74, 58, 64, 4, 0, 21, 30, -126, 48, 73, 24, 32, -28, 13, -64, -44, 12, -64, 0 };
        this.winSoundData = new byte[] { 2, 74, 58, 64, 4, 0, 21, 32, -126, 45, 43, 2, 109, 45, 3, 12, 56, -60, -111, 64, 0 };

        this.soundOn = true;
        this.recordStoreName = "game";
        this.tileScale = new byte[] { 24, 24 };
        // Everything is marked dirty for the first frame, and needRedraw holds update() idle until
        // resetGame clears it.
        this.dirtyFlags = 127;
        this.needRedraw = true;
        this.leveled = false;
        this.flags = new int[32];
        this.stats = new int[3];
        this.random = new Random();
        this.loading = false;
        this.lookingAround = false;
        this.cursorX = 0;
        this.cursorY = 0;
        this.level = 0;
        this.turnIndex = 0;
        this.moverIndex = 0;
        this.history = new Vector();
        this.selectedItem = 0;
        this.switchOn = false;
        this.cursorSprite = new Vector();
        this.lookX = 0;
        this.lookY = 0;
        this.historySize = 0;
        this.introShown = false;
        this.previousScore = 300;
        this.cellSize = 32;
        this.levelOver = false;
        this.paused = false;
        this.showScore = true;
        this.showMenu = false;
        this.lastCursorX = 0;
        this.lastCursorY = 0;
        this.bonusCounter = 0;
        this.entrySlot = 0;
        this.skipReady = false;
        this.starCount = 0;
        this.quitting = false;
        this.starPressed = false;
        // A run starts with 300 points, the same value resetGame restores for level 0.
        this.score = 300;
        this.levelScore = 0;
        this.sfxStep = new Sound(this.stepSoundData, Sound.FORMAT_TONE);
        this.sfxLoot = new Sound(this.lootSoundData, Sound.FORMAT_TONE);
        this.sfxHit = new Sound(this.hitSoundData, Sound.FORMAT_TONE);
        this.sfxDoor = new Sound(this.doorSoundData, Sound.FORMAT_TONE);
        this.sfxWin = new Sound(this.winSoundData, Sound.FORMAT_TONE);
        this.canvas = canvas;
        this.viewport = new short[12];

        this.tileTable = new byte[2][];
        this.clipRect = new short[4];
        this.clipRect[0] = 0;
        this.clipRect[1] = 0;
        this.clipRect[2] = (short) Display2.screenWidth;
        this.clipRect[3] = (short) Display2.screenHeight;

        // Per-level saved bytes, so any level index given to loadLevel must be below numLevels.
        this.savedLevelCells = new byte[numLevels][];
        this.mapActors = new Vector();
        this.pendingActors = new Vector();
        this.hero = new Cat(this);
        // Replaces the empty Vector created above with the canvas's cursor sprite.
        this.cursorSprite = this.canvas.downCursor;
        this.random.setSeed(System.currentTimeMillis());
    }
}
