/*
 * Drives the whole game shell on a full-screen canvas. The constructor reads the packed resource
 * file into offset tables, strings and packed tile and object data, then starts a thread in run(),
 * which plays a boot sound, counts down a splash, loads the shared sprite sets, creates the
 * GameEngine and loops over the state byte. The modal helpers showMenu, showDialog and runMenuLoop
 * run their own polling loops on that thread, reading keys that keyPressed and keyReleased leave
 * in shared fields, and paint draws whatever those fields describe. Images are shared through a
 * reference count per image, which updateImageRefs raises, lowers, purges and refills from the
 * image file.
 */
package pelbeto;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class Display2 extends FullCanvas implements Runnable, CommandListener
{
    /**
     * Only setCurrent uses this, to reach the Display.
     */
    private CatMID midlet;
    protected boolean paused;
    /**
     * Created in run(); showMenu, handleMenuSelect, runTransition and the dialog code dereference
     * it, so they can only run once run() has reached that point.
     */
    private GameEngine world;
    /**
     * When false, showMenu ignores -7 and -8, and drawHud leaves out the right-hand soft-key icon.
     */
    private boolean menuCancelable;
    /**
     * Together with a positive loadPercent, this decides whether paint draws the loading bar.
     */
    private boolean showBar;
    /**
     * Cleared by several menu choices; while set, drawHud hides the cancel icon.
     */
    protected boolean showHint;
    /**
     * Set to the opposite of soundOff each time a game starts from the main menu.
     */
    public boolean soundOn;
    /**
     * Toggled by menu choice 3; it also selects which text table holds the main menu (see
     * menuTextIndex).
     */
    public boolean soundOff;
    /**
     * -1 means no wipe; runTransition picks 0 to 3. Values 1 and 3 draw horizontal bars from the
     * top or the bottom; 0 draws vertical bars from the left, and 2 draws them from the right.
     */
    private byte transitionDirection;
    /**
     * Read from the optional config block of the resource header.
     */
    static byte configMode;
    /**
     * Index into texts for the main menu: 0 with sound on, 8 with sound off.
     */
    private byte menuTextIndex;
    /**
     * Last pressed key code after keyMap remapping; 0 means no key is held.
     */
    private int pendingKey;
    /**
     * -1 marks a fresh press; a positive value counts polls that return the placeholder -1000
     * instead of the key; 0 lets the held key repeat on every poll.
     */
    private byte repeatTimer;
    /**
     * pollKeyEvent counts this down; while it is positive, a new press skips the initial repeat
     * delay.
     */
    private byte repeatCooldown;
    /**
     * Ends the main loop in run() once set.
     */
    private boolean quitRequested;
    /**
     * While set (between hideNotify and showNotify), the main loop only sleeps.
     */
    private boolean hidden;
    /**
     * Non-null only while showMenu runs; paint then draws it through drawHud.
     */
    private String[] activeMenu;
    /**
     * Menu position passed to drawList; -1 centres on that axis.
     */
    private int menuX;
    private int menuY;
    /**
     * Number of rows drawList shows; the selection can still move through every entry of
     * activeMenu.
     */
    private byte menuCount;
    /**
     * Shared cursor: the selected row in showMenu, and the scroll or page position in runMenuLoop
     * and showDialog; each of these resets it on entry.
     */
    private int menuIndex;
    /**
     * Multi-purpose counter: the splash countdown in run(), the frame index for animations, and
     * the tick count inside the modal loops.
     */
    private int frameTick;
    /**
     * Integer table read from the resource header.
     */
    protected int globalScript[];
    /**
     * One flag int per entry, read together with that entry's list of frame arrays in frameSets.
     */
    protected int spriteFlags[];
    protected int frameSets[][][];
    /**
     * Lists of packed tile placements; an object value with its top bit set selects one of these
     * lists by its low 31 bits.
     */
    protected int objectLists[][];
    /**
     * Two ints per tile. The first holds the image index in bits 24-31 and the source x and y in
     * two 12-bit fields, each biased by 2048. The second holds the transform type, the width and
     * the height in the same layout.
     */
    private int spriteTiles[];
    /**
     * First ranking row shown, kept between 0 and scoreCount minus the visible rows.
     */
    private short scrollOffset;
    /**
     * keyReleased sets this to -1; the next pollKeyEvent then returns the key once more and clears
     * all key state.
     */
    private int inputTick;
    /**
     * String table. Index 0 or 8 is the main menu, 1 the in-game menu, 2 the about text, 3 the
     * help text (nulled once wrapped), 4 status lines and 5 button labels.
     */
    protected String texts[];
    /**
     * Pairs of (raw code, mapped code) stored as bytes, so only raw codes in byte range can match.
     */
    private byte keyMap[];
    /**
     * Offset tables into the resource file: [1] string tables, [2] sounds, [3] image offsets in
     * imagePath, [4] animations, [5] levels.
     */
    private int resources[][];
    /**
     * Users per image; an image is kept loaded only while its count is positive at the next purge.
     */
    private byte imageRefCount[];
    /**
     * Loaded images indexed by image id; an entry is null until updateImageRefs loads it.
     */
    protected Image images[];
    /**
     * UI sprite set from animation 2. In its object list, entry 0 holds the panel edges, entry 1
     * the soft-key and page icons, entry 2 the selection arrows and entry 3 the digit glyphs.
     */
    public Vector spriteSheet;
    /**
     * Full-screen background animation: animation 0 during boot, 1 on the title and menu, 8 on
     * exit.
     */
    private Vector backdrop;
    /**
     * Holds animation 3 while the about screen is open, and is cleared when it closes.
     */
    protected Vector spriteList;
    /**
     * run() loads animations 6, 7, 4 and 5 into the down, up, left and right cursor sets.
     */
    protected Vector downCursor;
    protected Vector upCursor;
    protected Vector leftCursor;
    protected Vector rightCursor;
    private String resourcePath;
    private String imagePath;
    /**
     * Optional object drawn at the top-left of the dialog box; the text is indented by its width.
     */
    private int dialogSprite[];
    private Thread loopThread;
    /**
     * Dialog flags. Bit 1 shows the left button, bit 2 and bit 4 each show a right button, and bit
     * 8 forces a full redraw when the dialog closes. Any of the low three bits reserves a button
     * row.
     */
    private byte textFlags;
    /**
     * Non-null only while showDialog runs; paint draws the dialog box only then.
     */
    private String textLines[];
    /**
     * Choices listed under the dialog text; optionIndex is the highlighted one.
     */
    private String optionLabels[];
    private byte optionIndex;
    /**
     * Top of the dialog box, animated upward while the box slides in.
     */
    private short textY;
    private short textHeight;
    private short textWidth;
    /**
     * A positive value draws the loading bar at that percentage; -1 after loading ends.
     */
    private byte loadPercent;
    /**
     * The help text wrapped to the screen width minus 8, built once in run().
     */
    private String helpLines[];
    /**
     * Headers drawn over the name, score and rank columns of the ranking.
     */
    private String rankingHeaders[];
    /**
     * Scroll limit for menuIndex; drawTextBox and the about screen show page arrows from it.
     */
    private int pageCount;
    /**
     * Row pitch for all text: the font height plus 2 pixels.
     */
    protected byte lineHeight;
    protected Font font;
    /**
     * Ten ranking slots kept in descending score order by addScore; an empty name marks the end of
     * the filled part.
     */
    protected String scoreNames[];
    protected int scoreValues[];
    /**
     * Number of leading filled ranking slots, recounted before the ranking is shown.
     */
    public int scoreCount;
    /**
     * Score just earned; copied from the engine when the name form opens.
     */
    public int finalScore;
    /**
     * Defaults that the header config block can replace; the constructor then overwrites both with
     * the real canvas size.
     */
    static short screenWidth = 128;
    static short screenHeight;
    /**
     * Form field and OK command of the name entry; commandAction compares the command by identity
     * and clears both afterwards.
     */
    private TextField nameField;
    private Command okCommand;
    static final byte MENU_ITEM_3 = 3;
    static final byte MENU_ITEM_1 = 1;
    static final byte MENU_ITEM_2 = 2;
    static final byte MENU_ITEM_0 = 0;
    static final byte MENU_ITEM_5 = 5;
    static final byte MENU_ITEM_11 = 11;
    static final byte MENU_SUB_3 = 3;
    static final byte MENU_SUB_4 = 4;
    static final byte MENU_SUB_6 = 6;
    static final byte MENU_SUB_1 = 1;
    static final byte MENU_SUB_0 = 0;
    static final byte MENU_SUB_8 = 8;
    static final byte MENU_SUB_9 = 9;
    static final byte MENU_SUB_10 = 10;
    static final byte MENU_SUB_7 = 7;
    static final byte MENU_SUB_12 = 12;
    static final byte MENU_SUB_13 = 13;
    static final byte MENU_SUB_14 = 14;
    static final byte MENU_SUB_15 = 15;
    static final byte MENU_SUB_16 = 16;
    static final byte MENU_SUB_17 = 17;
    static final byte MENU_SUB_18 = 18;
    static final byte MENU_OPT_2 = 2;
    static final int KEY_SOFT_LEFT = -8;
    static final int KEY_SOFT_RIGHT = -9;
    static final byte MENU_OPT_2B = 2;
    static final byte MENU_OPT_4 = 4;
    static final byte MENU_OPT_1 = 1;
    static final byte MENU_OPT_8 = 8;
    /**
     * State to go back to when the ranking screen is left with -7.
     */
    byte returnState;
    /**
     * Screen state as paint reads it: 0 boot splash, 1 title splash, 2 help, 4 ranking, 5 about,
     * 100 main menu, 101 game, 102 exit. The code compares against these literal values.
     */
    private byte state;
    private final byte stateIdle;
    private final byte stateMain;
    private final byte stateBoot;
    private final byte stateSelect;
    private final byte stateOptions;
    private final byte stateAbout;
    private final byte stateCredits;
    private final byte stateScore;
    private final byte stateHelp;
    private final byte stateMenuList;
    private final byte stateGame;
    private final byte stateExit;
    /**
     * Thickness in pixels of each wipe bar, stepped by runTransition.
     */
    private byte transitionStep;
    
    static {
        // Defaults kept until the resource header or the canvas size replaces them.
        screenHeight = 128;
        configMode = 0;
    }
    
    /**
     * Reads the resource header in a fixed order that must match the file layout, sizes the image
     * tables, takes the real canvas size, loads the boot backdrop and starts the loop thread. If
     * any read throws, the exception is dropped and the thread is not started.
     */
    public Display2(final CatMID midlet) {
        this.resourcePath = "/res.png";
        this.imagePath = "/resimg.png";
        this.showBar = true;
        this.keyMap = null;
        this.pendingKey = 0;
        this.repeatTimer = 0;
        this.repeatCooldown = 0;
        this.inputTick = 0;
        this.frameTick = 10;
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.lineHeight = (byte)(this.font.getHeight() + 2);
        this.spriteSheet = new Vector();
        this.backdrop = new Vector();
        this.spriteList = new Vector();
        this.leftCursor = new Vector();
        this.rightCursor = new Vector();
        this.downCursor = new Vector();
        this.upCursor = new Vector();
        this.quitRequested = false;
        this.hidden = false;
        this.stateIdle = 0;
        this.stateMain = 1;
        this.stateMenuList = 100;
        this.stateGame = 101;
        this.stateExit = 102;
        this.stateBoot = 0;
        this.stateSelect = 1;
        this.stateScore = 5;
        this.stateAbout = 3;
        this.stateCredits = 4;
        this.stateOptions = 2;
        this.stateHelp = 6;
        this.menuCancelable = true;
        this.activeMenu = null;
        this.soundOff = false;
        this.soundOn = false;
        this.rankingHeaders = new String[] { "\u6635\u79f0", "\u79ef\u5206", "\u6392\u540d" };
        this.scoreCount = 0;
        this.finalScore = 0;
        this.scoreNames = new String[] { "", "", "", "", "", "", "", "", "", "" };
        this.scoreValues = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        this.scrollOffset = 0;
        this.menuTextIndex = 0;
        this.showHint = false;
        this.textLines = null;
        this.optionLabels = null;
        this.dialogSprite = null;
        this.transitionDirection = -1;
        try {
            final InputStream in = this.getClass().getResourceAsStream(this.resourcePath);
            final DataInputStream instream = new DataInputStream(in);
            // header: table count in the top byte, bit 23 marks an extra config block
            final int flags = instream.readInt();
            final int hasConfig = flags >> 23 & 0x1;
            // The top byte is the number of offset tables. Example: a header of 0x06800000 gives 6
            // tables with the config bit set.
            this.resources = new int[flags >> 24][];
            for (int index = 0; index < this.resources.length; ++index) {
                this.resources[index] = (int[])this.readArray(instream, 0, 1);
            }
            // resources[3] holds one offset per image in the image file, so its length fixes how
            // many images exist.
            this.images = new Image[this.resources[3].length];
            this.imageRefCount = new byte[this.images.length];
            for (int index = 0; index < this.imageRefCount.length; ++index) {
                this.imageRefCount[index] = 0;
            }
            // This UTF string is read and dropped, only to move the stream past it.
            instream.readUTF();
            this.texts = (String[])this.readArray(instream, 0, 0);
            this.globalScript = (int[])this.readArray(instream, 0, 1);
            // The short is a tile count. Passing count times 2 to readArray makes it read exactly
            // that many ints with no length prefix.
            this.spriteTiles = new int[instream.readShort() << 1];
            this.spriteTiles = (int[])this.readArray(instream, this.spriteTiles.length, 1);
            final int count = instream.readShort();
            this.objectLists = new int[count][];
            for (int index = 0; index < count; ++index) {
                this.objectLists[index] = (int[])this.readArray(instream, 0, 1);
            }
            final int count2 = instream.readByte();
            this.spriteFlags = new int[count2];
            this.frameSets = new int[count2][][];
            for (int index = 0; index < count2; ++index) {
                this.spriteFlags[index] = instream.readInt();
                final int count3 = instream.readByte();
                this.frameSets[index] = new int[count3][];
                for (int index2 = 0; index2 < count3; ++index2) {
                    this.frameSets[index][index2] = (int[])this.readArray(instream, 0, 1);
                }
            }
            // The optional config block holds a mode byte, a screen size and keyMap pairs stored
            // as raw bytes.
            if (hasConfig != 0) {
                configMode = instream.readByte();
                this.screenWidth = instream.readShort();
                this.screenHeight = instream.readShort();
                final int numPairs = instream.readByte();
                if (numPairs > 0) {
                    this.keyMap = (byte[])this.readArray(instream, numPairs << 1, 3);
                }
            }
            instream.close();
            // The real canvas size replaces any size from the config block.
            this.screenWidth = (short)this.getWidth();
            this.screenHeight = (short)this.getHeight();
            this.midlet = midlet;
            // Loaded before the thread starts, so paint has a backdrop during the boot countdown.
            this.loadAnimation(0, this.backdrop, true);
            this.loopThread = new Thread(this);
            this.loopThread.start();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Handles keys on the ranking screen, both from keyPressed while state is 4 and from
     * runMenuLoop. -7 restores fallbackState, forces a full redraw and repaint, then sets state
     * 100 and returns false. -2 and -1 move scrollOffset by one row inside its range; any other
     * key is ignored and true is returned.
     */
    private boolean handleKeyAction(final int keyCode, final byte fallbackState) {
        boolean consumed = true;
        switch (keyCode) {
            case -7: {
                this.state = fallbackState;
                this.world.dirtyFlags = Byte.MAX_VALUE;
                this.repaint();
                this.state = 100;
                consumed = false;
                break;
            }
            case -2: {
                // The rows that fit below the header row and a 3-pixel margin. Example: height 128
                // and font height 12 give (128-13-3)/13 = 8 rows, so ten scores allow a scroll of
                // 2.
                final int visibleLines = (this.screenHeight - (font.getHeight() + 1) - 3) / (font.getHeight() + 1);
                // This is negative when all scores fit, so -2 then never scrolls.
                final int maxScroll = this.scoreCount - visibleLines;
                if (this.scrollOffset < maxScroll) {
                    ++this.scrollOffset;
                    this.repaint();
                    break;
                }
                break;
            }
            case -1: {
                if (this.scrollOffset > 0) {
                    --this.scrollOffset;
                }
                this.repaint();
                break;
            }
        }
        return consumed;
    }
    
    /**
     * Flags 8 give no buttons and a full redraw on close, so any of -5 to -8 closes it with result
     * 4.
     */
    void showTextDialog(final String text, final int[] objects) {
        this.showDialog(text, 8, 0, null, objects);
    }
    
    /**
     * Flags 11 show the left button and the bit-2 right button. -5 or -6 returns 1 and counts as
     * confirmation; -7 or -8 returns 2.
     */
    boolean showConfirm(final String text) {
        return this.showDialog(text, 11, 0, null, null) == 1;
    }
    
    /**
     * Clears every key field so a key held through a screen change does not act on the next
     * screen.
     */
    protected void resetInput() {
        this.inputTick = 0;
        this.pendingKey = 0;
        this.repeatTimer = 0;
        this.repeatCooldown = 0;
    }
    
    /**
     * OK stores the typed name as the engine's last player name, drops the form references and
     * records the score. Any other command just shows the canvas again without recording a score.
     */
    public void commandAction(final Command command, final Displayable displayable) {
        if (command == this.okCommand) {
            GameEngine.lastPlayerName = this.nameField.getString();
            this.okCommand = null;
            this.nameField = null;
            this.enterGameOver(GameEngine.lastPlayerName, this.finalScore);
        }
        else {
            // enterGameOver shows the canvas itself; the host hides a canvas shown twice
            this.setCurrent(this);
        }
    }
    
    /**
     * A null name skips adding a score; an empty name is replaced by a fixed default label. Either
     * way the records are saved, the filled slots are recounted and state 4 is entered,
     * remembering the state to return to.
     */
    public void enterGameOver(final String name, final int score) {
        if (name != null) {
            String playerName = name;
            if (playerName.length() == 0) {
                playerName = "\u73a9\u5bb6";
            }
            this.addScore(score, playerName);
        }
        this.world.saveRecords(0);
        // Counts leading non-empty names. Example: names "a", "b", "" and so on give 2.
        for (this.scoreCount = 0; this.scoreCount < this.scoreNames.length && this.scoreNames[this.scoreCount].length() > 0; ++this.scoreCount) {}
        this.returnState = this.state;
        this.state = 4;
        this.scrollOffset = 0;
        this.setCurrent(this);
    }
    
    /**
     * Builds the name-entry form: a line with the score and an 8-character field filled with the
     * last name. The okCommand kept here is how commandAction tells OK from cancel.
     */
    public void showScoreForm() {
        final Form form = new Form("\u79ef\u5206");
        this.finalScore = this.world.score;
        final StringItem tip = new StringItem("", "\u60a8\u7684\u5f97\u5206:" + this.finalScore + "\u5206");
        form.append(tip);
        this.nameField = new TextField("\u60a8\u7684\u6635\u79f0:", GameEngine.lastPlayerName, 8, TextField.ANY);
        form.append(this.nameField);
        form.setCommandListener(this);
        this.okCommand = new Command("\u786e\u5b9a", Command.STOP, 1);
        form.addCommand(this.okCommand);
        form.addCommand(new Command("\u53d6\u6d88", Command.CANCEL, 1));
        this.setCurrent(form);
        this.repaint();
    }
    
    /**
     * Acts on a menu row. The meaning depends on whether state is 101 (the in-game menu from
     * texts[1]) or not (the main menu). Choices that open help, the ranking or the about screen
     * block inside runMenuLoop until the player leaves.
     */
    public void handleMenuSelect(final int selection) {
        switch (selection) {
            case 0: {
                // In game, row 0 restarts the current game through resetGame.
                if (this.state == 101) {
                    this.showHint = false;
                    this.world.resetGame();
                    this.state = 101;
                    break;
                }
                this.repaintNow();
                this.clearVector(this.backdrop);
                // A true result here enters the game at once. Otherwise resetGame must succeed; if
                // it fails, the title backdrop is reloaded and state is left unchanged.
                if (!this.world.loadRecords(this.state == 101, 3)) {
                    this.loadAnimation(1, this.backdrop, true);
                    if (!this.world.resetGame()) {
                        this.loadAnimation(1, this.backdrop, true);
                        break;
                    }
                    if (!this.soundOff) {
                        this.soundOn = true;
                    }
                    else {
                        this.soundOn = false;
                    }
                    this.state = 101;
                }
                this.state = 101;
                break;
            }
            case 1: {
                // In game, row 1 opens the help screen in state 2 and returns to the game
                // afterwards.
                if (this.state == 101) {
                    this.showHint = false;
                    final byte previousState = this.state;
                    this.state = 2;
                    // The scroll range is the help lines plus 5 minus the rows that fit, never
                    // negative. Example: 20 lines and 9 rows give 16.
                    int scrollRows = this.helpLines.length + 5 - this.screenHeight / this.lineHeight;
                    if (scrollRows < 0) {
                        scrollRows = 0;
                    }
                    this.runMenuLoop(scrollRows, previousState);
                    break;
                }
                this.repaintNow();
                this.clearVector(this.backdrop);
                this.world.level = 0;
                if (this.world.resetGame()) {
                    this.state = 101;
                    if (!this.soundOff) {
                        this.soundOn = true;
                        break;
                    }
                    this.soundOn = false;
                    break;
                }
                else {
                    this.showTextDialog(this.getLineAt(this.texts[4], 3), null);
                }
                break;
            }
            case 2: {
                // In game, row 2 only asks the engine to redraw; from the main menu it opens help.
                if (this.state == 101) {
                    this.showHint = false;
                    this.world.needRedraw = true;
                    break;
                }
                final byte previousState = this.state;
                this.state = 2;
                int scrollRows = this.helpLines.length + 5 - this.screenHeight / this.lineHeight;
                if (scrollRows < 0) {
                    scrollRows = 0;
                }
                this.runMenuLoop(scrollRows, previousState);
                break;
            }
            case 3: {
                // Switching the sound also switches the menu text through menuTextIndex.
                this.soundOff = !this.soundOff;
                if (this.soundOff) {
                    this.menuTextIndex = 8;
                    this.resetInput();
                    break;
                }
                this.menuTextIndex = 0;
                this.resetInput();
                break;
            }
            case 4: {
                // In game, row 4 only asks for a redraw; from the main menu it opens the ranking.
                if (this.state == 101) {
                    this.world.needRedraw = true;
                    break;
                }
                final byte previousState = this.state;
                this.state = 4;
                // The scroll range is the ten slots plus a header row minus the rows that fit, and
                // it is never negative.
                int scrollRows = this.scoreNames.length + 1 - this.screenHeight / this.lineHeight;
                if (scrollRows < 0) {
                    scrollRows = 0;
                }
                for (this.scoreCount = 0; this.scoreCount < this.scoreNames.length && this.scoreNames[this.scoreCount].length() > 0; ++this.scoreCount) {}
                this.runMenuLoop(scrollRows, previousState);
                break;
            }
            // The about screen: animation 3 is loaded into spriteList for the loop's lifetime and
            // released afterwards.
            case 5: {
                final byte previousState = this.state;
                this.state = 5;
                this.loadAnimation(3, this.spriteList, true);
                final short[] bbox = { 0, 0, 0, 0 };
                this.getVectorBounds(0, 0, this.spriteList, 0, bbox);
                final int textLinesNeeded = this.splitLines(this.texts[2]).length;
                // Scroll rows are the sprite height plus 4 in text rows, plus the text lines,
                // minus the rows on screen, plus 1. Example: 40-pixel sprite, 10 lines, lineHeight
                // 14, height 128: 3 + 10 - 9 + 1 = 5, then 6 after the extra row.
                int scrollRows2 = (4 + bbox[3] - bbox[1]) / this.lineHeight + textLinesNeeded - this.screenHeight / this.lineHeight + 1;
                if (scrollRows2 < 0) {
                    scrollRows2 = 0;
                }
                else {
                    ++scrollRows2;
                }
                this.runMenuLoop(scrollRows2, previousState);
                this.clearVector(this.spriteList);
                break;
            }
            // In game, row 6 returns to the main menu with the title backdrop when
            // saveOrContinue(true) is true. From the main menu, the confirm result is passed in;
            // true leads to the exit state 102, otherwise the menu is shown again.
            case 6: {
                if (this.state == 101) {
                    if (this.world.saveOrContinue(true)) {
                        this.loadAnimation(1, this.backdrop, true);
                        this.state = 100;
                    }
                    break;
                }
                if (this.world.saveOrContinue(this.showConfirm("\u786e\u8ba4\u8981\u9000\u51fa\u6e38\u620f\u5417\uff1f"))) {
                    this.state = 102;
                    break;
                }
                this.state = 100;
                break;
            }
        }
    }
    
    /**
     * Draws the shadow colour one pixel down and right first, so the main colour ends up on top.
     */
    static void drawShadowText(final String text, final int x, final int y, final Graphics g, final int color, final int color2) {
        g.setColor(color2);
        g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(color);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * Fills the rectangle, then puts corner pieces from sprite-sheet entry 0 (frames 0-3) at the
     * four corners. Edge pieces follow every 10 pixels along the top and bottom (frames 7 and 4)
     * and every 8 pixels down the sides (frames 6 and 5), starting one step in from the corners.
     */
    protected void drawPanel(final Graphics g, final int x, final int y, final int w, final int h, final int color) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
        this.drawVectorSprite(g, this.spriteSheet, x, y, 0, 0);
        this.drawVectorSprite(g, this.spriteSheet, x + w, y, 0, 1);
        this.drawVectorSprite(g, this.spriteSheet, x + w, y + h, 0, 2);
        this.drawVectorSprite(g, this.spriteSheet, x, y + h, 0, 3);
        for (int xx = 10; xx < w - 10; xx += 10) {
            this.drawVectorSprite(g, this.spriteSheet, xx + x, y - 3, 0, 7);
            this.drawVectorSprite(g, this.spriteSheet, xx + x, y + h + 2, 0, 4);
        }
        for (int yy = 8; yy < h - 8; yy += 8) {
            this.drawVectorSprite(g, this.spriteSheet, x - 2, y + yy, 0, 6);
            this.drawVectorSprite(g, this.spriteSheet, w + x + 2, y + yy, 0, 5);
        }
    }
    
    /**
     * Draws one animation frame: index wraps by the frame count, and object selects a single tile
     * of a list (negative draws all). Each placement packs the tile in bits 20-30 and the x and y
     * offsets in two 10-bit fields biased by 512. Example: 0x00A80203 is tile 10 at x+0, y+3.
     */
    void drawObjects(final Graphics g, final int[] objects, int x, int y, int index, final int object, final short[] rect) {
        index %= objects.length;
        int[] indices = { objects[index] };
        // a set top bit refers to a list of packed tiles
        if (indices[0] >> 31 != 0) {
            indices = this.objectLists[indices[0] & Integer.MAX_VALUE];
        }
        for (int i = 0; i < indices.length; ++i) {
            if (object < 0 || i == object) {
                this.drawTile(g, indices[i] >> 20 & 0x7FF, x + ((indices[i] >> 10 & 0x3FF) - 512), y + ((indices[i] & 0x3FF) - 512), rect, 0);
            }
        }
    }
    
    /**
     * Draws tile tileIndex centred on (x, y). The clip window is set to the tile's screen box (cut
     * to rect, given as x0, y0, x1, y1, when present), and the whole sheet is drawn offset so that
     * only the tile's source area shows through. offset shifts the source x, which drawNumber uses
     * to pick a glyph.
     */
    void drawTile(final Graphics g, int tileIndex, int x, int y, final short[] rect, final int offset) {
        tileIndex <<= 1;
        final Image image = this.images[this.spriteTiles[tileIndex] >> 24 & 0xFF];
        int ox = (this.spriteTiles[tileIndex] >> 12 & 0xFFF) - 2048 + offset;
        int oy = (this.spriteTiles[tileIndex] & 0xFFF) - 2048;
        final int type = this.spriteTiles[tileIndex + 1] >> 24 & 0xFF;
        int width = this.spriteTiles[tileIndex + 1] >> 12 & 0xFFF;
        int height = this.spriteTiles[tileIndex + 1] & 0xFFF;
        if (image == null) {
            return;
        }
        // rotated by 90 or 270 degrees: swap the extents
        if (type == 1 || type == 3) {
            final int temp = width;
            width = height;
            height = temp;
        }
        // Moves from centre to top-left. Example: width 16 at x 50 starts at 42.
        x -= width >> 1;
        y -= height >> 1;
        int clipX = x;
        int clipY = y;
        int clipW = width + clipX;
        int clipH = height + clipY;
        if (rect != null) {
            if (clipX < rect[0]) {
                clipX = rect[0];
            }
            if (clipY < rect[1]) {
                clipY = rect[1];
            }
            if (clipW > rect[2]) {
                clipW = rect[2];
            }
            if (clipH > rect[3]) {
                clipH = rect[3];
            }
        }
        // Nothing is drawn when clipping leaves an empty box or the box lies fully off screen.
        if (clipW <= clipX || clipH <= clipY) {
            return;
        }
        if (clipX >= this.screenWidth || clipY >= this.screenHeight) {
            return;
        }
        if (clipW <= 0 || clipH <= 0) {
            return;
        }
        g.setClip(clipX, clipY, clipW - clipX, clipH - clipY);
        DirectGraphics dg = null;
        // Types 1-3 rotate by 90, 180 and 270 degrees; 4 and 5 pass the DirectGraphics horizontal
        // and vertical flip constants. Each case shifts the draw position so the transformed
        // source area lands inside the clip box.
        if (type != 0) {
            dg = DirectUtils.getDirectGraphics(g);
        }
        switch (type) {
            case 0: {
                g.drawImage(image, x - ox, y - oy, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 1: {
                dg.drawImage(image, x - oy, y - (image.getWidth() - ox - height), Graphics.TOP | Graphics.LEFT, 90);
                break;
            }
            case 2: {
                dg.drawImage(image, x - (image.getWidth() - ox - width), y - (image.getHeight() - oy - height), Graphics.TOP | Graphics.LEFT, 180);
                break;
            }
            case 3: {
                dg.drawImage(image, x - (image.getHeight() - oy - width), y - ox, Graphics.TOP | Graphics.LEFT, 270);
                break;
            }
            case 4: {
                dg.drawImage(image, x - (image.getWidth() - ox - width), y - oy, Graphics.TOP | Graphics.LEFT, 8192);
                break;
            }
            case 5: {
                dg.drawImage(image, x - ox, y - (image.getHeight() - oy - height), Graphics.TOP | Graphics.LEFT, 16384);
                break;
            }
        }
        // The clip is reset to the full screen, so a clip set by the caller does not survive a
        // tile draw.
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
    }
    
    /**
     * Bit 1 of action draws a raised box: a fill in color, lighter top and left edges, darker
     * bottom and right edges; bit 2 adds a darker outline one pixel outside. Without bit 1 the box
     * looks sunken: a fixed fill colour with the light and dark edges swapped.
     */
    void drawBox(final int x, final int y, final int w, final int h, final Graphics g, final int action, final int color) {
        if ((action & 0x1) != 0x0) {
            if ((action & 0x2) != 0x0) {
                this.setShade(g, color, -120);
                g.drawRect(x - 1, y - 1, w + 1, h + 1);
            }
            g.setColor(color);
            g.fillRect(x, y, w, h);
            this.setShade(g, color, 40);
            g.fillRect(x, y + 1, 1, h - 2);
            g.fillRect(x + 1, y, w - 2, 1);
            this.setShade(g, color, -60);
            g.fillRect(x + 1, y + h - 1, w - 2, 1);
            g.fillRect(x + w - 1, y + 1, 1, h - 2);
        }
        else {
            g.setColor(12079);
            g.fillRect(x + 1, y + 1, w - 2, h - 2);
            this.setShade(g, color, -60);
            g.fillRect(x, y + 1, 1, h - 2);
            g.fillRect(x + 1, y, w - 2, 1);
            this.setShade(g, color, 40);
            g.fillRect(x + 1, y + h - 1, w - 2, 1);
            g.fillRect(x + w - 1, y + 1, 1, h - 2);
        }
    }
    
    /**
     * Draws a button label whose bottom edge is at y: text width plus 8 wide, lineHeight plus 4
     * tall. With rightAlign, x is the right edge.
     */
    void drawLabel(int x, final int y, final Graphics g, final String text, final boolean rightAlign, final int borderColor) {
        final int w = this.font.stringWidth(text) + 8;
        final int h = this.lineHeight + 4;
        if (rightAlign) {
            x -= w;
        }
        final int yy = y - h;
        this.drawBox(x, yy, w, h, g, 3, borderColor);
        drawShadowText(text, x + 4, yy + 3, g, 4144959, 16777215);
    }
    
    /**
     * Draws a centred list panel as wide as its widest item plus 16. A height of 0 or less shows
     * all items, and a negative x or y centres on that axis.
     */
    protected void drawList(final Graphics g, final String[] items, int x, int y, int height, final int scrollTick) {
        final int[] widths = new int[items.length];
        int panelW = this.measureLines(items, widths);
        panelW += 16;
        if (height <= 0) {
            height = items.length;
        }
        final int lineH = this.lineHeight;
        final int panelH = lineH * height;
        if (x < 0) {
            x = this.screenWidth - panelW >> 1;
        }
        if (y < 0) {
            y = this.screenHeight - panelH >> 1;
        }
        this.drawPanel(g, x, y, panelW, panelH, 14862686);
        // Scrolls so the selection is the last visible row once it passes the panel. Example:
        // height 3 and menuIndex 4 show rows 2, 3 and 4.
        int startIndex = this.menuIndex - height + 1;
        if (startIndex < 0) {
            startIndex = 0;
        }
        int rowY = y + 1;
        final int centerX = x + panelW / 2;
        for (int line = 0; line < height; ++line) {
            final int index = (line + startIndex) % items.length;
            drawShadowText(items[index], centerX - widths[index] / 2, rowY, g, (index == this.menuIndex) ? 12845056 : 5648667, 16448442);
            if (line > 0) {
                g.setColor(14862686);
                g.drawLine(x, rowY - 1, x + panelW - 1, rowY - 1);
            }
            if (index == this.menuIndex) {
                // The two arrows sit just outside the selected text and move out 1 to 3 pixels,
                // one step every two ticks.
                final int aniX = scrollTick / 2 % 3 + 1 + widths[index] / 2;
                this.drawVectorSprite(g, this.spriteSheet, centerX - aniX, rowY + lineH / 2, 2, 0);
                this.drawVectorSprite(g, this.spriteSheet, centerX + aniX, rowY + lineH / 2, 2, 1);
            }
            rowY += lineH;
        }
    }
    
    /**
     * Draws a panel of text rows starting at firstLine. An object list, when given, is drawn with
     * its bounding box at the panel's top-left and indents the text by its width. The page arrows
     * at the bottom of the screen come from menuIndex and pageCount, not from the parameters.
     */
    void drawTextBox(final Graphics g, final int x, final int y, final int w, final int h, final String[] lines, final int firstLine, final int[] objects) {
        this.drawPanel(g, x, y, w, h, 14862686);
        int indent = 0;
        if (objects != null) {
            final short[] bbox = { 0, 0, 0, 0 };
            this.computeBounds(0, 0, objects[0], bbox, -1);
            this.drawObjects(g, objects, x - bbox[0], y - bbox[1], this.frameTick, -1, null);
            indent += bbox[2] - bbox[0];
        }
        g.setClip(x, y, w, h);
        int rowY = y + 1;
        // Example: h 104 and lineHeight 14 give 7 rows, or 6 when a button row is reserved.
        int rows = h / this.lineHeight;
        // keep a row free for the dialog buttons
        if (this.textLines != null && (this.textFlags & 0x7) != 0x0) {
            --rows;
        }
        for (int row = 0; row < rows; ++row) {
            final int line = row + firstLine;
            if (line >= lines.length) {
                break;
            }
            if (row > 0) {
                g.setColor(14862686);
                g.drawLine(x + indent, rowY - 1, x + w - 1, rowY - 1);
            }
            // lines starting with '#' are drawn highlighted
            if (lines[line].length() > 0 && lines[line].charAt(0) == '#') {
                ++rowY;
                drawShadowText(lines[line].substring(1), x + indent + 1, rowY, g, 127, 13619151);
                ++rowY;
            }
            else {
                drawShadowText(lines[line], indent + x + 1, rowY, g, 5648667, 16448442);
            }
            rowY += this.lineHeight;
        }
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        if (this.menuIndex > 0) {
            this.drawVectorSprite(g, this.spriteSheet, this.screenWidth / 2 + 1, this.screenHeight - 1, 1, 0);
        }
        if (this.menuIndex + 1 < this.pageCount) {
            this.drawVectorSprite(g, this.spriteSheet, this.screenWidth / 2 - 1, this.screenHeight - 1, 1, 3);
        }
    }
    
    /**
     * The name column starts at the left, the score column at 2/5 of the content width, and the
     * rank column halfway into the rest plus 10. Example: content width 120 puts score at 48 and
     * rank at 94. Rows start at scrollOffset and stop once they reach the content bottom.
     */
    private void drawRanking(final Graphics g) {
        this.drawPanel(g, 2, 2, this.screenWidth - 4, this.screenHeight - 4, 0);
        final int contentW = this.screenWidth - 8;
        final int contentH = this.screenHeight - 8;
        int startX = 4;
        int startY = 4;
        final int scoreColumnX = contentW * 2 / 5;
        final int rankColumnX = scoreColumnX + (contentW - scoreColumnX) / 2 + 10;
        final int rowH = this.font.getHeight() + 1;
        final int[] rowColors = { 15724543, 16777199 };
        this.drawBox(startX, startY, contentW, rowH + 3, g, 1, 16777199);
        drawShadowText(this.rankingHeaders[0], startX + 1, startY + 1, g, 0, 16777215);
        drawShadowText(this.rankingHeaders[1], scoreColumnX, startY + 1, g, 0, 16777215);
        drawShadowText(this.rankingHeaders[2], rankColumnX, startY + 1, g, 0, 16777215);
        startY += rowH + 3;
        for (int index = this.scrollOffset; index < this.scoreCount; ++index) {
            g.setColor(rowColors[index % 2]);
            g.fillRect(startX, startY, contentW, rowH);
            g.setColor(0);
            g.drawString(this.scoreNames[index], startX, startY + 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(rowColors[index % 2]);
            // Refilling behind the score column cuts off a long name at that column.
            g.fillRect(scoreColumnX - 2, startY, contentW - scoreColumnX + 2, rowH);
            g.setColor(0);
            g.drawString("" + this.scoreValues[index], scoreColumnX, startY + 1, Graphics.TOP | Graphics.LEFT);
            g.drawString("" + (index + 1), rankColumnX, startY + 1, Graphics.TOP | Graphics.LEFT);
            startY += rowH;
            if (startY >= contentH) {
                break;
            }
        }
        this.drawVectorSprite(g, this.spriteSheet, this.screenWidth - 1, this.screenHeight - 1, 1, 3);
    }
    
    /**
     * The bottom-left icon is frame 0 of sprite-sheet entry 1 without a menu and frame 1 with one;
     * the bottom-right icon (frame 2) appears only on a cancelable menu with no hint shown.
     */
    private void drawHud(final Graphics g) {
        if (this.activeMenu == null) {
            this.drawVectorSprite(g, this.spriteSheet, 1, this.screenHeight - 1, 1, 0);
        }
        else {
            this.drawVectorSprite(g, this.spriteSheet, 1, this.screenHeight - 1, 1, 1);
            if (this.menuCancelable && !this.showHint) {
                this.drawVectorSprite(g, this.spriteSheet, this.screenWidth - 1, this.screenHeight - 1, 1, 2);
            }
            this.drawList(g, this.activeMenu, this.menuX, this.menuY, this.menuCount, this.frameTick);
        }
    }
    
    /**
     * Draws digits and '+', '-', '/' 8 pixels apart using entry 3 of the sprite-sheet object list;
     * any other character leaves an 8-pixel gap. With rightAlign, x is the right edge. Example:
     * "12" at 100 starts at 84.
     */
    protected void drawNumber(final Graphics g, int x, final int y, final String text, final boolean rightAlign, final short[] clip) {
        if (rightAlign) {
            x -= text.length() * 8;
        }
        final int[] frame = (int[])this.spriteSheet.elementAt(1);
        // Without a fourth entry there is no glyph tile, so nothing is drawn.
        if (frame.length < 4) {
            return;
        }
        final int animationId = frame[3] >> 20 & 0x7FF;
        final int xOffset = (frame[3] >> 10 & 0x3FF) - 512;
        final int yOffset = (frame[3] & 0x3FF) - 512;
        for (int i = 0; i < text.length(); ++i) {
            final char ch = text.charAt(i);
            // '0' to '9' map to glyphs 0-9, and the switch puts '-', '/' and '+' on glyphs 10, 11
            // and 12.
            int index = ch - '0';
            switch (ch) {
                case '+': {
                    index = 12;
                    break;
                }
                case '-': {
                    index = 10;
                    break;
                }
                case '/': {
                    index = 11;
                    break;
                }
            }
            if (index < 0 || index > 12) {
                x += 8;
            }
            else {
                // glyphs lie side by side in one tile, 8 pixels apart
                final int glyphOffset = index * 8;
                final int tileSlot = index << 1;
                final int savedTile = this.spriteTiles[tileSlot];
                this.drawTile(g, animationId, xOffset + x, yOffset + y, clip, glyphOffset);
                this.spriteTiles[tileSlot] = savedTile;
                x += 8;
            }
        }
    }
    
    /**
     * A loaded sprite set is a Vector of short[] image ids followed by int[] object values; fewer
     * than two elements means it was cleared or failed to load, and nothing is drawn.
     */
    void drawVectorSprite(final Graphics g, final Vector vec, final int x, final int y, final int index, final int object) {
        if (vec.size() < 2) {
            return;
        }
        this.drawObjects(g, (int[])vec.elementAt(1), x, y, index, object, null);
    }
    
    /**
     * Replaces "%0" to "%9" with args entries; a missing or null argument adds nothing, and '%'
     * before any other character keeps that character. Example: "Lv %0" with {"3"} gives "Lv 3",
     * and "%%" gives "%".
     */
    String formatMessage(final String text, final String[] args) {
        String result = "";
        for (int index = 0; index < text.length(); ++index) {
            final char ch = text.charAt(index);
            if (ch != '%') {
                result = result + ch;
            }
            else {
                ++index;
                final char arg = text.charAt(index);
                if (arg >= '0' && arg <= '9') {
                    final int idx = arg - '0';
                    if (idx < args.length && args[idx] != null) {
                        result = result + args[idx];
                    }
                }
                else {
                    result = result + arg;
                }
            }
        }
        return result;
    }
    
    /**
     * Empties the engine's actor lists, releases the level's image references and drops every
     * level table. The decrement alone does not unload images; a later call with bit 2 does that.
     */
    void clearLevel(final GameEngine world) {
        world.pendingActors.removeAllElements();
        world.mapActors.removeAllElements();
        this.updateImageRefs(world.spriteFrames, 0);
        world.spriteFrames = null;
        world.textBuffer = null;
        world.levelHeader = null;
        world.cellMasks = null;
        world.tileImageIds = null;
        world.messages = null;
        world.spawnTable = null;
        world.mapCells = null;
    }
    
    /**
     * Element 0 holds the image ids whose references are released before the Vector is emptied.
     */
    void clearVector(final Vector vec) {
        if (vec.size() > 0) {
            this.updateImageRefs((short[])vec.elementAt(0), 0);
        }
        vec.removeAllElements();
    }
    
    /**
     * Writes into bbox (x0, y0, x1, y1) the union of the tile boxes of one object value;
     * singleObject limits it to one tile of a list. The first matching tile overwrites bbox, so
     * earlier contents do not count; with no matching tile bbox stays as it was.
     */
    void computeBounds(final int xBase, final int yBase, int object, final short[] bbox, final int singleObject) {
        final short[] tempBbox = { 0, 0, 0, 0 };
        int[] indices = { object };
        boolean valid = false;
        if (object >> 31 != 0) {
            indices = this.objectLists[object & Integer.MAX_VALUE];
        }
        if (indices.length <= 0) {
            return;
        }
        for (int i = 0; i < indices.length; ++i) {
            if (singleObject < 0 || i == singleObject) {
                object = (indices[i] >> 20 & 0x7FF);
                final int xOffset = (indices[i] >> 10 & 0x3FF) - 512;
                final int yOffset = (indices[i] & 0x3FF) - 512;
                if (!valid) {
                    this.getSpriteBounds(xBase + xOffset, yBase + yOffset, object, bbox);
                    valid = true;
                }
                else {
                    this.getSpriteBounds(xBase + xOffset, yBase + yOffset, object, tempBbox);
                    if (bbox[0] > tempBbox[0]) {
                        bbox[0] = tempBbox[0];
                    }
                    if (bbox[1] > tempBbox[1]) {
                        bbox[1] = tempBbox[1];
                    }
                    if (bbox[2] < tempBbox[2]) {
                        bbox[2] = tempBbox[2];
                    }
                    if (bbox[3] < tempBbox[3]) {
                        bbox[3] = tempBbox[3];
                    }
                }
            }
        }
    }
    
    /**
     * A box of the tile's stored width and height centred on (cx, cy). Example: 16 by 10 at the
     * origin gives (-8, -5, 8, 5).
     */
    void getSpriteBounds(final int cx, final int cy, final int spriteIdx, final short[] bbox) {
        final int sIndex = spriteIdx << 1;
        final int w = this.spriteTiles[sIndex + 1] >> 12 & 0xFFF;
        final int h = this.spriteTiles[sIndex + 1] & 0xFFF;
        bbox[0] = (short)(cx - (w >> 1));
        bbox[1] = (short)(cy - (h >> 1));
        bbox[2] = (short)(bbox[0] + w);
        bbox[3] = (short)(bbox[1] + h);
    }
    
    /**
     * Bounds of frame index, wrapped by the frame count, of a loaded sprite set; an empty set
     * leaves bbox as it was.
     */
    void getVectorBounds(final int cx, final int cy, final Vector vec, final int index, final short[] bbox) {
        if (vec.size() < 2) {
            return;
        }
        final int[] object = (int[])vec.elementAt(1);
        this.computeBounds(cx, cy, object[index % object.length], bbox, -1);
    }
    
    /**
     * Returns one key event per call. A fresh press gives the key, then -1000 for four polls, then
     * the key again on every poll while it is held. 0 means no key. After a release, the key is
     * returned once more and then all key state is cleared.
     */
    protected int pollKeyEvent() {
        int result = 0;
        if (this.repeatCooldown > 0) {
            --this.repeatCooldown;
        }
        if (this.repeatTimer > 0) {
            --this.repeatTimer;
            result = -1000;
        }
        else if (this.pendingKey != 0) {
            result = this.pendingKey;
            if (this.repeatTimer < 0) {
                this.repeatTimer = 4;
            }
        }
        if (this.inputTick != 0) {
            this.inputTick = 0;
            this.pendingKey = 0;
            this.repeatTimer = 0;
            this.repeatCooldown = 0;
        }
        return result;
    }
    
    /**
     * Returns the widest line width in pixels and, when widths is given, fills in each line's
     * width. A null array gives 0.
     */
    int measureLines(final String[] lines, final int[] widths) {
        if (lines == null) {
            return 0;
        }
        int widest = this.font.stringWidth(lines[0]);
        if (widths != null) {
            widths[0] = widest;
        }
        for (int index = 1; index < lines.length; ++index) {
            final int width = this.font.stringWidth(lines[index]);
            if (widths != null) {
                widths[index] = width;
            }
            if (widest < width) {
                widest = width;
            }
        }
        return widest;
    }
    
    /**
     * Runs a blocking menu on the calling thread until -5 or -6 accepts, or -7 or -8 cancels (only
     * when cancelable, giving -1), and returns the selected index. Flags 7 let all four arrows
     * move the selection and wrap it. It repaints every 20 ms and sets the engine's dirtyFlags to
     * the maximum before and after.
     */
    int showMenu(final String[] menu, int length, final int x, final int y, final boolean cancelable) {
        if (length > menu.length) {
            length = menu.length;
        }
        this.menuCancelable = cancelable;
        this.activeMenu = menu;
        this.menuIndex = 0;
        this.frameTick = 0;
        this.menuCount = (byte)length;
        this.menuX = x;
        this.menuY = y;
        this.world.dirtyFlags = Byte.MAX_VALUE;
        this.resetInput();
        boolean running = true;
        while (running) {
            ++this.frameTick;
            final int keyEvent = this.pollKeyEvent();
            if (keyEvent != 0) {
                this.menuIndex = wrapMenuIndex(this.menuIndex, this.activeMenu.length, keyEvent, 7);
                switch (keyEvent) {
                    case -8:
                    case -7: {
                        if (this.menuCancelable) {
                            running = false;
                            this.menuIndex = -1;
                            break;
                        }
                        break;
                    }
                    case -6:
                    case -5: {
                        running = false;
                        break;
                    }
                }
            }
            if (running) {
                this.repaintNow();
                this.sleepMs(20);
            }
        }
        this.resetInput();
        this.activeMenu = null;
        this.world.dirtyFlags = Byte.MAX_VALUE;
        // No final repaint while state is 100.
        if (this.state != 100) {
            this.repaintNow();
        }
        return this.menuIndex;
    }
    
    /**
     * Returns null for an id out of range, the whole text for a negative line, and otherwise that
     * line.
     */
    String getLine(final int stringId, final int line) {
        if (stringId < 0 || stringId >= this.texts.length) {
            return null;
        }
        if (line < 0) {
            return this.texts[stringId];
        }
        return this.getLineAt(this.texts[stringId], line);
    }
    
    /**
     * Returns the line at that 0-based index, or "" when there are fewer lines. Example: "a\nb\nc"
     * with 1 gives "b", and with 5 gives "".
     */
    String getLineAt(String text, int line) {
        while (text.length() > 0) {
            final int p = text.indexOf('\n');
            String one;
            if (p < 0) {
                one = text;
                text = "";
            }
            else {
                one = text.substring(0, p);
                text = text.substring(p + 1);
            }
            if (line <= 0) {
                return one;
            }
            --line;
        }
        return "";
    }
    
    protected void hideNotify() {
        this.hidden = true;
    }
    
    /**
     * Inserts at the first slot whose score is not above points, so a tie goes ahead of the older
     * entry, and shifts later entries down, dropping the tenth. If the table is not full, a score
     * below all of them takes the first empty slot. Example: 50, 30 and 40 points go to rank 1.
     * Returns -1 when all ten slots hold higher scores.
     */
    private byte addScore(final int points, final String name) {
        byte rank = 0;
        while (rank < 10) {
            if (this.scoreNames[rank].length() == 0) {
                break;
            }
            if (points >= this.scoreValues[rank]) {
                for (int index = 9; index > rank; --index) {
                    this.scoreValues[index] = this.scoreValues[index - 1];
                    this.scoreNames[index] = this.scoreNames[index - 1];
                }
                break;
            }
            ++rank;
        }
        if (rank < 10) {
            this.scoreValues[rank] = points;
            this.scoreNames[rank] = name;
            return rank;
        }
        return -1;
    }
    
    /**
     * Narrows b to its overlap with a. Returns false when the overlap is empty; b may already be
     * partly changed by then.
     */
    static boolean intersectRects(final short[] a, final short[] b) {
        b[0] = (short)Math.max(a[0], b[0]);
        b[2] = (short)Math.min(a[2], b[2]);
        if (b[2] <= b[0]) {
            return false;
        }
        b[1] = (short)Math.max(a[1], b[1]);
        b[3] = (short)Math.min(a[3], b[3]);
        return b[3] > b[1];
    }
    
    /**
     * Runs on the event thread and only records the key; the polling loops act on it. Pressing the
     * key already held changes nothing. Because the ranking screen reacts here directly, it can
     * scroll even while runMenuLoop is polling.
     */
    protected void keyPressed(int keyCode) {
        if (this.keyMap != null) {
            for (int index = 0; index < this.keyMap.length; index += 2) {
                if (keyCode == this.keyMap[index]) {
                    keyCode = this.keyMap[index + 1];
                    break;
                }
            }
        }
        // During the boot splash a key only cuts the countdown to 1, so the next step of run()
        // ends it.
        if (this.state == 0 && this.frameTick > 1) {
            this.frameTick = 1;
        }
        else if (this.pendingKey != keyCode) {
            // A press while another key is held, or during the cooldown, starts repeating at once;
            // otherwise it gets the repeat delay.
            if (this.pendingKey != 0 || this.repeatCooldown > 0) {
                this.repeatTimer = 0;
            }
            else {
                this.repeatTimer = -1;
            }
            this.pendingKey = keyCode;
            this.inputTick = 0;
        }
        if (this.state == 4) {
            this.handleKeyAction(this.pendingKey, this.returnState);
        }
    }
    
    /**
     * Marks the release; pendingKey is kept until the next poll, so a quick tap is still seen
     * once.
     */
    protected void keyReleased(final int keyCode) {
        if (this.pendingKey != 0) {
            this.inputTick = -1;
            if (this.repeatCooldown <= 0) {
                this.repeatCooldown = 0;
            }
        }
    }
    
    /**
     * Reads an array of strings (0), ints (1), shorts (2) or raw bytes (3). A count of 0 or less
     * reads a short length prefix first, and a length of 0 or less returns null. Data written by
     * writeArray carries that prefix, so it must be read back with count 0.
     */
    protected Object readArray(final DataInputStream instream, int count, final int type) throws Exception {
        if (count <= 0) {
            count = instream.readShort();
        }
        if (count <= 0) {
            return null;
        }
        switch (type) {
            case 0: {
                final String[] array = new String[count];
                for (int index = 0; index < count; ++index) {
                    array[index] = instream.readUTF();
                }
                return array;
            }
            case 1: {
                final int[] array2 = new int[count];
                for (int index = 0; index < count; ++index) {
                    array2[index] = instream.readInt();
                }
                return array2;
            }
            case 2: {
                final short[] array3 = new short[count];
                for (int index = 0; index < count; ++index) {
                    array3[index] = instream.readShort();
                }
                return array3;
            }
            case 3: {
                final byte[] array4 = new byte[count];
                instream.read(array4);
                return array4;
            }
            default: {
                return null;
            }
        }
    }
    
    /**
     * Draws the screen for the current state, then either the loading bar or the open dialog on
     * top, then the wipe bars when a transition is set.
     */
    protected void paint(final Graphics g) {
        g.setFont(this.font);
        switch (this.state) {
            case 0:
            case 1:
            case 100: {
                if (this.backdrop.size() > 0) {
                    g.setColor(16777215);
                    g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    // The frame index rises as the boot countdown falls, from 1 at a count of 9 to
                    // 10 at 0, wrapped by the frame count.
                    this.drawVectorSprite(g, this.backdrop, this.screenWidth / 2, this.screenHeight / 2, 10 - this.frameTick, -1);
                }
                if (this.state == 100) {
                    this.drawHud(g);
                    break;
                }
                String statusText;
                if (this.state == 0) {
                    statusText = this.formatMessage(this.getLineAt(this.texts[4], 0), new String[] { "" + this.frameTick });
                }
                else {
                    statusText = this.getLineAt(this.texts[4], 1);
                }
                drawShadowText(statusText, 2, this.screenHeight - this.lineHeight, g, 3166256, 14737632);
                break;
            }
            case 2: {
                this.drawTextBox(g, 4, 4, this.screenWidth - 8, this.screenHeight - 8, this.helpLines, this.menuIndex, null);
                this.drawVectorSprite(g, this.spriteSheet, this.screenWidth - 4, this.screenHeight - 1, 1, 2);
                break;
            }
            case 4: {
                this.drawRanking(g);
                break;
            }
            case 5: {
                final String[] textLines = this.splitLines(this.texts[2]);
                final short[] bbox = { 0, 0, 0, 0 };
                g.setColor(0);
                g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                this.getVectorBounds(0, 0, this.spriteList, this.frameTick, bbox);
                // When the sprite and the text fit on screen they are centred vertically;
                // otherwise they scroll up one lineHeight per menuIndex step.
                int scrollY = 4 + bbox[3] - bbox[1] + textLines.length * this.lineHeight;
                if (scrollY > this.screenHeight) {
                    scrollY = -this.menuIndex * this.lineHeight + 2;
                }
                else {
                    scrollY = (this.screenHeight - scrollY) / 2;
                }
                this.drawVectorSprite(g, this.spriteList, this.screenWidth / 2, scrollY, this.frameTick, -1);
                scrollY += bbox[3] - bbox[1] + 2;
                g.setColor(16777184);
                for (int textIdx = 0; textIdx < textLines.length; ++textIdx) {
                    g.drawString(textLines[textIdx], this.screenWidth / 2, scrollY, Graphics.HCENTER | Graphics.TOP);
                    scrollY += this.lineHeight;
                }
                this.drawVectorSprite(g, this.spriteSheet, this.screenWidth - 1, this.screenHeight - 1, 1, 2);
                if (this.menuIndex > 0) {
                    this.drawVectorSprite(g, this.spriteSheet, this.screenWidth / 2 + 1, this.screenHeight - 1, 1, 0);
                }
                if (this.menuIndex + 1 < this.pageCount) {
                    this.drawVectorSprite(g, this.spriteSheet, this.screenWidth / 2 - 1, this.screenHeight - 1, 1, 3);
                    break;
                }
                break;
            }
            case 101: {
                this.world.paint(g);
                // The HUD is drawn over the game only when isAlive() is false or a menu is open.
                if (!this.world.isAlive() || this.activeMenu != null) {
                    this.drawHud(g);
                    break;
                }
                break;
            }
            case 102: {
                this.drawVectorSprite(g, this.backdrop, this.screenWidth / 2, this.screenHeight / 2, this.frameTick, -1);
                // Two fixed text lines are laid over the exit animation during its last frames.
                if (this.frameTick < 5) {
                    g.setColor(855309);
                    g.fillRect(0, this.screenHeight / 2 - 10, this.screenWidth, this.screenHeight / 2 + 10);
                    g.setColor(14540253);
                    g.drawString("\u611f \u8c22 \u60a8 \u4f7f \u7528", this.screenWidth / 2, this.screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
                    g.drawString("\u793a \u4f8b \u5de5 \u4f5c \u5ba4", this.screenWidth / 2, this.screenHeight / 2 + 20, Graphics.HCENTER | Graphics.TOP);
                    break;
                }
                break;
            }
        }
        if (this.loadPercent > 0 && this.showBar) {
            final String progressText = this.getLineAt(this.texts[4], 1);
            final int barW = this.font.stringWidth(progressText) + 4;
            final int barX = this.screenWidth - barW >> 1;
            final int barY = this.screenHeight - this.lineHeight - 16;
            this.drawPanel(g, barX, barY, barW, this.lineHeight, 15466420);
            g.setColor(12308356);
            // Fill in proportion to loadPercent. Example: a 60-pixel bar at 50 fills 30 pixels.
            g.fillRect(barX, barY, barW * this.loadPercent / 100, this.lineHeight);
            drawShadowText(progressText, barX + 2, barY + 1, g, 24320, 13619151);
        }
        else if (this.textLines != null) {
            final int boxX = (this.screenWidth - this.textWidth) / 2;
            final int boxY = this.textY;
            final int boxBottom = boxY + this.textHeight;
            this.drawTextBox(g, boxX, boxY, this.textWidth, this.textHeight, this.textLines, this.menuIndex, this.dialogSprite);
            g.setClip(boxX, boxY, this.textWidth, this.textHeight);
            if (this.optionLabels != null) {
                // Options start below the wrapped text lines, one lineHeight apart, and stop at
                // the box bottom.
                int labelY = boxY + (this.textLines.length * this.lineHeight + 2);
                final int centerX = boxX + this.textWidth / 2;
                for (int index = 0; index < this.optionLabels.length && labelY < boxBottom; ++index, labelY += this.lineHeight) {
                    final int labelX = centerX - this.font.stringWidth(this.optionLabels[index]) / 2;
                    drawShadowText(this.optionLabels[index], labelX, labelY, g, (index == this.optionIndex) ? 9568433 : 7340168, 13619151);
                    if (index == this.optionIndex) {
                        this.drawVectorSprite(g, this.spriteSheet, labelX - 2, labelY + this.lineHeight / 2, 2, 0);
                        // The right arrow mirrors the left one around centerX.
                        this.drawVectorSprite(g, this.spriteSheet, centerX + centerX - labelX + 2, labelY + this.lineHeight / 2, 2, 1);
                    }
                }
            }
            final int cursorY = boxBottom - 2;
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            final String[] buttonLines = this.splitLines(this.texts[5]);
            // Without buttons, a blinking arrow shows for two of every three 3-tick phases.
            if ((this.textFlags & 0x7) == 0x0 && this.frameTick / 3 % 3 != 0) {
                this.drawVectorSprite(g, this.spriteSheet, this.screenWidth - 1, boxBottom + 2, 1, 3);
            }
            final int buttonColor = 14546333;
            // Bit 4 and bit 2 draw at the same place, so with both set the bit-2 label ends up on
            // top.
            if ((this.textFlags & 0x4) == 0x4) {
                this.drawLabel(this.screenWidth - 8, cursorY, g, buttonLines[3], true, buttonColor);
            }
            if ((this.textFlags & 0x2) == 0x2) {
                this.drawLabel(this.screenWidth - 8, cursorY, g, buttonLines[1], true, buttonColor);
            }
            if ((this.textFlags & 0x1) == 0x1) {
                this.drawLabel(8, cursorY, g, buttonLines[0], false, buttonColor);
            }
        }
        if (this.transitionDirection < 0) {
            return;
        }
        // screen wipe: black bars in steps of 10 pixels, direction given by transitionDirection
        boolean looping = true;
        int column = 0;
        int row = 0;
        int x = 0;
        int y = 0;
        int width = 0;
        int height = 0;
        while (looping) {
            switch (this.transitionDirection) {
                case 1:
                case 3: {
                    if (row + 10 >= this.screenHeight) {
                        looping = false;
                    }
                    x = 0;
                    y = ((this.transitionDirection == 1) ? row : (this.screenHeight - row - this.transitionStep));
                    width = this.screenWidth;
                    height = this.transitionStep;
                    break;
                }
                default: {
                    if (column + 10 >= this.screenWidth) {
                        looping = false;
                    }
                    x = ((this.transitionDirection == 0) ? column : (this.screenWidth - column - this.transitionStep));
                    y = 0;
                    width = this.transitionStep;
                    height = this.screenHeight;
                    break;
                }
            }
            g.setColor(0);
            g.fillRect(x, y, width, height);
            column += 10;
            row += 10;
        }
    }
    
    /**
     * Seeks to table group and fills dest with column names, column type codes, then one String[]
     * and one int[] per row. This is the layout accessRecord expects. The parameter is reused to
     * hold the row count. Returns true even when reading fails, in which case dest may be partly
     * filled.
     */
    boolean loadStringTable(int group, final Vector dest) {
        dest.removeAllElements();
        final InputStream in = this.getClass().getResourceAsStream(this.resourcePath);
        final DataInputStream instream = new DataInputStream(in);
        try {
            try {
                instream.skip(this.resources[1][group]);
                final int columnCount = instream.readShort();
                group = instream.readShort();
                final String[] strings = (String[])this.readArray(instream, columnCount, 0);
                final int[] types = (int[])this.readArray(instream, columnCount, 1);
                dest.addElement(strings);
                dest.addElement(types);
                final int stringPerRow = instream.readShort();
                final int countPerRow = instream.readShort();
                for (int rowIdx = 0; rowIdx < group; ++rowIdx) {
                    final String[] row = new String[stringPerRow];
                    for (int colIdx = 0; colIdx < stringPerRow; ++colIdx) {
                        row[colIdx] = instream.readUTF();
                    }
                    dest.addElement(row);
                    final int[] ints = new int[countPerRow];
                    for (int i = 0; i < countPerRow; ++i) {
                        ints[i] = instream.readInt();
                    }
                    dest.addElement(ints);
                }
            }
            catch (Exception ex) {}
            instream.close();
        }
        catch (Exception ex) {}
        return true;
    }
    
    /**
     * Clears the current level first, even when the index turns out to be out of range and false
     * is returned. It then reads the level's parts in their file order and takes image references
     * for the level's image ids; keepVisible also loads the missing images.
     */
    boolean loadLevel(final int levelIndex, final GameEngine world, final boolean keepVisible) {
        this.clearLevel(world);
        if (this.resources[5] != null && levelIndex >= 0 && levelIndex < this.resources[5].length) {
            final InputStream in = this.getClass().getResourceAsStream(this.resourcePath);
            final DataInputStream instream = new DataInputStream(in);
            try {
                try {
                    instream.skip(this.resources[5][levelIndex]);
                    world.textBuffer = instream.readUTF();
                    world.spriteFrames = (short[])this.readArray(instream, 0, 2);
                    final String[] messages = (String[])this.readArray(instream, 0, 0);
                    final int[] spawnIds = (int[])this.readArray(instream, 0, 1);
                    int count = 0;
                    // Twelve header bytes; bytes 6 to 9 are used below as the per-column and
                    // per-row steps of the map extent.
                    world.levelHeader = new byte[12];
                    instream.read(world.levelHeader);
                    int index;
                    // Exactly five ints, read with no length prefix.
                    world.cellMasks = (int[])this.readArray(instream, 5, 1);
                    count = instream.readShort();
                    if (count > 0) {
                        // count pairs of shorts, read with no length prefix.
                        world.tileImageIds = (short[])this.readArray(instream, count * 2, 2);
                    }
                    for (index = 0; index < 2; ++index) {
                        count = instream.readShort();
                        world.tileTable[index] = new byte[count];
                        instream.read(world.tileTable[index]);
                    }
                    count = instream.readShort();
                    // Slot 0 of both tables holds the first pair read above; slots 1 to count
                    // follow in file order.
                    world.messages = new String[count + 1][];
                    world.spawnTable = new int[count + 1][];
                    world.messages[0] = messages;
                    world.spawnTable[0] = spawnIds;
                    for (index = 0; index < count; ++index) {
                        world.messages[index + 1] = (String[])this.readArray(instream, 0, 0);
                        world.spawnTable[index + 1] = (int[])this.readArray(instream, 0, 1);
                    }
                    final int colCount = instream.readByte();
                    final int rowCount = instream.readByte();
                    world.mapCells = new int[rowCount][];
                    for (index = 0; index < rowCount; ++index) {
                        world.mapCells[index] = (int[])this.readArray(instream, colCount, 1);
                    }
                    // Map extent from the cell counts. Example: 20 columns and 15 rows with steps
                    // 16, 0, 16, 0 give 320 by 240.
                    world.viewport[8] = (short)(colCount * world.levelHeader[6] + rowCount * world.levelHeader[9]);
                    world.viewport[9] = (short)(rowCount * world.levelHeader[8] + colCount * world.levelHeader[7]);
                    world.viewport[10] = (short)colCount;
                    world.viewport[11] = (short)rowCount;
                }
                catch (Exception ex) {}
                instream.close();
                this.updateImageRefs(world.spriteFrames, keepVisible ? 3 : 1);
            }
            catch (Exception ex) {}
            return true;
        }
        return false;
    }
    
    /**
     * A short length followed by the raw sound bytes; null if anything fails.
     */
    byte[] loadSound(final int soundId) {
        final InputStream in = this.getClass().getResourceAsStream(this.resourcePath);
        final DataInputStream instream = new DataInputStream(in);
        byte[] result = null;
        try {
            try {
                instream.skip(this.resources[2][soundId]);
                result = new byte[instream.readShort()];
                instream.read(result);
            }
            catch (Exception ex) {}
            instream.close();
        }
        catch (Exception ex) {}
        return result;
    }
    
    /**
     * Replaces dest with animation animId as [short[] image ids, int[] object values] and takes
     * references on those images. keepVisible (mode 3) also loads the missing images. Returns true
     * even when reading fails.
     */
    boolean loadAnimation(int animId, final Vector dest, final boolean keepVisible) {
        this.clearVector(dest);
        final InputStream in = this.getClass().getResourceAsStream(this.resourcePath);
        final DataInputStream instream = new DataInputStream(in);
        short[] spriteFrames = null;
        try {
            try {
                instream.skip(this.resources[4][animId]);
                spriteFrames = (short[])this.readArray(instream, 0, 2);
                final int[] animFrames = (int[])this.readArray(instream, 0, 1);
                dest.addElement(spriteFrames);
                dest.addElement(animFrames);
            }
            catch (Exception ex) {}
            instream.close();
            this.updateImageRefs(spriteFrames, keepVisible ? 3 : 1);
        }
        catch (Exception ex) {}
        return true;
    }
    
    /**
     * Bit 1 of mode adds a reference for each listed image id, otherwise one is removed; ids
     * outside the image table are skipped. Bit 2 then unloads every image whose count is 0 or less
     * and streams in each image that is needed but not loaded.
     */
    void updateImageRefs(final short[] spriteFrames, final int mode) {
        if (spriteFrames != null) {
            for (int index = 0; index < spriteFrames.length; ++index) {
                final short imageId = spriteFrames[index];
                if (imageId >= 0) {
                    if (imageId < this.images.length) {
                        if ((mode & 0x1) != 0x0) {
                            ++this.imageRefCount[imageId];
                        }
                        else {
                            --this.imageRefCount[imageId];
                        }
                    }
                }
            }
        }
        // bit 2: drop unreferenced images and load the missing ones
        if ((mode & 0x2) != 0x0) {
            int queueSize = 0;
            for (int index = 0; index < this.imageRefCount.length; ++index) {
                if (this.imageRefCount[index] <= 0) {
                    this.images[index] = null;
                }
                else if (this.images[index] == null) {
                    ++queueSize;
                }
            }
            if (queueSize > 0) {
                // The progress bar appears only after the splash states. Example: three images
                // step it through 10, 40, 70 and 100.
                if (this.state > 1) {
                    this.loadPercent = 10;
                    this.repaintNow();
                }
                int loaded = 0;
                try {
                    final InputStream in = this.getClass().getResourceAsStream(this.imagePath);
                    final DataInputStream instream = new DataInputStream(in);
                    // Each image record is a short length and its encoded bytes. Unneeded records
                    // are skipped by the gap between their offsets, so records that are read must
                    // lie back to back.
                    instream.skipBytes(this.resources[3][0]);
                    for (int index2 = 0; index2 < this.imageRefCount.length; ++index2) {
                        if (this.imageRefCount[index2] > 0 && this.images[index2] == null) {
                            final int length = instream.readShort();
                            final byte[] data = new byte[length];
                            instream.read(data);
                            this.images[index2] = Image.createImage(data, 0, length);
                            ++loaded;
                            if (this.state <= 1) {
                                continue;
                            }
                            this.loadPercent = (byte)(10 + 90 * loaded / queueSize);
                            this.repaintNow();
                        }
                        else {
                            if (index2 + 1 >= this.imageRefCount.length) {
                                continue;
                            }
                            instream.skipBytes(this.resources[3][index2 + 1] - this.resources[3][index2]);
                        }
                    }
                    if (this.loadPercent >= 0) {
                        this.loadPercent = -1;
                        this.repaintNow();
                    }
                    instream.close();
                }
                catch (Exception ex) {}
            }
        }
    }
    
    /**
     * Boot sequence, then the main loop. Sound 0 plays once, and a 10-step splash runs at 500 ms a
     * step unless a key shortens it. The shared sprite sets and help lines are loaded, the engine
     * is created with the number of levels, and states 100, 101 and 102 are served at one
     * iteration per 30 ms or more.
     */
    public void run() {
        final byte[] soundData = this.loadSound(0);
        if (soundData != null) {
            final Sound sound = new Sound(soundData, 1);
            sound.setGain(240);
            sound.play(1);
        }
        this.frameTick = 10;
        while (this.frameTick > 0) {
            --this.frameTick;
            if (this.frameTick < 1) {
                // At the last countdown step the title backdrop replaces the boot one and state
                // becomes 1.
                this.loadAnimation(1, this.backdrop, true);
                this.state = 1;
            }
            this.sleepMs(500);
            this.repaintNow();
        }
        this.loadAnimation(2, this.spriteSheet, true);
        this.loadAnimation(4, this.leftCursor, true);
        this.loadAnimation(5, this.rightCursor, true);
        this.loadAnimation(6, this.downCursor, true);
        this.loadAnimation(7, this.upCursor, true);
        this.helpLines = this.wrapText(this.texts[3], this.screenWidth - 8);
        // The help text is kept only in wrapped form; texts[3] is null from here on.
        this.texts[3] = null;
        (this.world = new GameEngine(this, (this.resources[5] == null) ? 0 : this.resources[5].length)).loadRecords(false, 1);
        this.state = 100;
        this.repaintNow();
        try {
            long timer = System.currentTimeMillis();
            while (!this.quitRequested) {
                if (this.hidden) {
                    this.sleepMs(20);
                }
                else {
                    switch (this.state) {
                        case 100: {
                            // menuTextIndex picks texts 0 or 8 as the main menu text, depending on
                            // soundOff.
                            if (this.soundOff) {
                                this.menuTextIndex = 8;
                            }
                            else {
                                this.menuTextIndex = 0;
                            }
                            // Three rows placed three lineHeights plus 10 pixels above the bottom,
                            // and not cancelable.
                            final int selection = this.showMenu(this.splitLines(this.texts[this.menuTextIndex]), 3, -1, this.screenHeight - this.lineHeight * 3 - 10, false);
                            this.handleMenuSelect(selection);
                            this.resetInput();
                            break;
                        }
                        case 101: {
                            final int keyEvent = this.pollKeyEvent();
                            // A true result from update ends the game: back to the menu state, the
                            // name form replaces the canvas, and the title backdrop is loaded.
                            if (this.world.update(keyEvent)) {
                                this.state = 100;
                                this.showScoreForm();
                                this.loadAnimation(1, this.backdrop, true);
                                break;
                            }
                            // While isAlive() is false, -6 or -9 opens the menu from texts[1].
                            if (keyEvent != 0 && !this.world.isAlive()) {
                                switch (keyEvent) {
                                    case -6:
                                    case -9: {
                                        this.handleMenuSelect(this.showMenu(this.splitLines(this.texts[1]), 0, -1, -1, true));
                                        this.resetInput();
                                        break;
                                    }
                                }
                                break;
                            }
                            break;
                        }
                        case 102: {
                            this.loadAnimation(8, this.backdrop, true);
                            // Counts frameTick down from 8, one step per 500 ms with a repaint,
                            // while the exit animation plays; the count moves only when the
                            // backdrop has loaded.
                            for (this.frameTick = 8; this.frameTick > 0; this.frameTick -= ((this.backdrop.size() >= 2) ? 1 : 0), this.sleepMs(500), this.repaintNow()) {}
                            this.quitRequested = true;
                            CatMID.exitGame();
                            break;
                        }
                    }
                }
                // Paces the loop to 30 ms per iteration. Example: 12 ms of work leads to an 18 ms
                // sleep.
                final long now = System.currentTimeMillis();
                if (now - timer < 30L) {
                    Thread.sleep(30L - (now - timer));
                }
                timer = System.currentTimeMillis();
                ++this.frameTick;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Blocks the calling thread for one wipe at 10 ms per frame. Example: step 3 opening draws
     * bars of 9, 6, 3 and 0 pixels; step -3 closing draws 1, 4, 7 and 10.
     */
    void runTransition(final int step) {
        this.transitionDirection = (byte)this.world.randomInt(4);
        // A positive step opens: the bars shrink from 9 pixels to nothing and the wipe is switched
        // off. A negative step closes: the bars grow from 1 to 10 pixels until every 10-pixel band
        // is black. transitionDirection stays set after closing, so the screen stays covered until the
        // next opening.
        if (step > 0) {
            for (this.transitionStep = 9; this.transitionStep >= 0; this.transitionStep -= (byte)step) {
                this.world.dirtyFlags = Byte.MAX_VALUE;
                this.repaintNow();
                this.sleepMs(10);
            }
            this.transitionDirection = -1;
            this.world.dirtyFlags = Byte.MAX_VALUE;
        }
        else {
            this.transitionStep = 1;
            while (this.transitionStep <= 10) {
                this.repaintNow();
                this.sleepMs(10);
                this.transitionStep -= (byte)step;
            }
        }
    }
    
    // flags: 1 = left/right keys, 2 = up/down keys, 4 = wrap around
    static int wrapMenuIndex(int index, final int count, final int keyEvent, final int flags) {
        // -2 (down) and -4 (right) move forward, and -1 (up) and -3 (left) move back. Example:
        // count 3, index 2, down with flags 7 gives 0, and with flags 2 it stays 2.
        if (keyEvent == -2 && (flags & 0x2) != 0x0 || keyEvent == -4 && (flags & 0x1) != 0x0) {
            if (index + 1 < count) {
                ++index;
            }
            else if ((flags & 0x4) != 0x0) {
                index = 0;
            }
        }
        if (keyEvent == -1 && (flags & 0x2) != 0x0 || keyEvent == -3 && (flags & 0x1) != 0x0) {
            if (index > 0) {
                --index;
            }
            else if ((flags & 0x4) != 0x0) {
                index = count - 1;
            }
        }
        return index;
    }
    
    /**
     * Blocking scroll loop for the help, ranking and about screens. Up and down move menuIndex
     * from 0 to maxIndex minus 1 without wrapping, and -5, -7 or -8 set state to fallbackState and
     * end it. A repaint follows each key.
     */
    private void runMenuLoop(final int maxIndex, final byte fallbackState) {
        this.pageCount = (short)maxIndex;
        this.menuIndex = 0;
        boolean running = true;
        this.frameTick = 0;
        this.repaintNow();
        while (running) {
            final int keyEvent = this.pollKeyEvent();
            if (keyEvent != 0) {
                this.menuIndex = wrapMenuIndex(this.menuIndex, maxIndex, keyEvent, 2);
                switch (keyEvent) {
                    case -8:
                    case -7:
                    case -5: {
                        running = false;
                        this.state = fallbackState;
                        this.resetInput();
                        this.world.dirtyFlags = Byte.MAX_VALUE;
                        break;
                    }
                    // Event 4 goes to handleKeyAction, which returns true for it, so the loop goes
                    // on.
                    case 4: {
                        running = this.handleKeyAction(keyEvent, fallbackState);
                        break;
                    }
                }
                this.repaintNow();
            }
            ++this.frameTick;
            this.sleepMs(20);
        }
    }
    
    /**
     * Shows the choices in a two-button dialog. The low byte of the result is the button and bits
     * 8 and up are the option. Example: 0x201 gives 2; any other button gives -1.
     */
    int findMenuIndex(final String text, final String[] items) {
        final int result = this.showDialog(text, 11, 0, items, null);
        if ((result & 0xFF) != 1) {
            return -1;
        }
        return result >> 8;
    }
    
    /**
     * Splits 0xRRGGBB into blue, green and red, adds shade to each, and clamps to 0-255. Example:
     * 0x804020 with +40 gives 0xA86848.
     */
    void setShade(final Graphics g, final int color, final int shade) {
        final int[] channels = { 0, 0, 0 };
        for (int index = 0; index < 3; ++index) {
            channels[index] = (color >> index * 8 & 0xFF);
            channels[index] += shade;
            channels[index] = Math.min(255, Math.max(0, channels[index]));
        }
        g.setColor(channels[2], channels[1], channels[0]);
    }
    
    void setCurrent(final Displayable d) {
        Display.getDisplay(this.midlet).setCurrent(d);
    }
    
    /**
     * Blocking dialog. It sizes a box to the wrapped text, sprite, button row and options, slides
     * it in from the bottom, then polls keys until a button answers or the timeout passes. It
     * returns the button code (1 left, 2 or 4 right), with the option index in bits 8 and up when
     * options were given.
     */
    int showDialog(final String text, final int flags, final int timeout, final String[] options, final int[] spriteBinding) {
        this.textWidth = (short)(this.screenWidth - 8);
        this.dialogSprite = spriteBinding;
        int maxWidth = this.textWidth - 8;
        int minHeight = this.lineHeight * 2;
        if (this.dialogSprite != null) {
            final short[] bounds = { 0, 0, 0, 0 };
            this.computeBounds(0, 0, this.dialogSprite[0], bounds, -1);
            maxWidth -= bounds[2] - bounds[0];
            minHeight = bounds[3] - bounds[1];
        }
        this.textFlags = (byte)flags;
        this.textLines = this.wrapText(text, maxWidth);
        this.textHeight = (short)Math.max(this.textLines.length * this.lineHeight, minHeight);
        if ((this.textFlags & 0x7) != 0x0) {
            this.textHeight += this.lineHeight + 8;
        }
        if (options != null) {
            this.optionLabels = options;
            this.textHeight += options.length * this.lineHeight;
        }
        if (this.textHeight > this.screenHeight - 24) {
            // A box taller than the screen minus 24 is clamped, and the overflow becomes scroll
            // lines. Example: height 128, lineHeight 14 and a box of 150 give 4 lines, so a
            // pageCount of 5, or 7 with buttons.
            int pages = (this.textHeight - this.screenHeight + 23 + this.lineHeight) / this.lineHeight;
            this.pageCount = (short)(pages + 1);
            this.textHeight = (short)(this.screenHeight - 24);
            if ((this.textFlags & 0x7) != 0x0) {
                this.pageCount += 2;
            }
        }
        else {
            this.pageCount = 0;
        }
        int result = 0;
        int ticks = 0;
        this.menuIndex = 0;
        this.optionIndex = 0;
        int animStep = 4;
        int finalY = this.screenHeight - this.textHeight - 4;
        // slide the box in from the bottom edge
        this.textY = (short)this.screenHeight;
        // The step grows by 4 every frame. Example: a final top of 64 gives 124, 116, 104, 88, 68
        // and then 64.
        while (this.textY > finalY) {
            this.textY -= animStep;
            if (this.textY < finalY) {
                this.textY = (short)finalY;
            }
            animStep += 4;
            this.repaintNow();
        }
        this.resetInput();
        while (result == 0) {
            final int keyEvent = this.pollKeyEvent();
            if (keyEvent != 0) {
                if (options != null) {
                    // Flags 6 move the option with up and down and wrap it.
                    this.optionIndex = (byte)wrapMenuIndex(this.optionIndex, options.length, keyEvent, 6);
                    if (this.pageCount > 0 && options.length - this.optionIndex > this.pageCount - this.menuIndex) {
                        ++this.menuIndex;
                    }
                }
                else if (this.pageCount > 0) {
                    this.menuIndex = wrapMenuIndex(this.menuIndex, this.pageCount, keyEvent, 2);
                }
                switch (keyEvent) {
                    case -8:
                    case -7: {
                        // With no button flags, both soft-key groups close the dialog with 4; the
                        // later checks override that code when their flag is set.
                        if ((this.textFlags & 0x7) == 0x0) {
                            result = 4;
                        }
                        if ((this.textFlags & 0x2) == 0x2) {
                            result = 2;
                            break;
                        }
                        if ((this.textFlags & 0x4) == 0x4) {
                            result = 4;
                            break;
                        }
                        break;
                    }
                    case -6:
                    case -5: {
                        if ((this.textFlags & 0x7) == 0x0) {
                            result = 4;
                        }
                        if ((this.textFlags & 0x1) == 0x1) {
                            result = 1;
                        }
                        if ((this.textFlags & 0x4) == 0x4) {
                            result = 4;
                            break;
                        }
                        break;
                    }
                }
            }
            this.repaintNow();
            this.sleepMs(20);
            ++ticks;
            ++this.frameTick;
            // The timeout counts 20 ms frames and only applies with bit 4 or no flags at all.
            // Example: 100 closes after about 2 s with result 1.
            if (timeout > 0 && ticks > timeout && ((this.textFlags & 0x4) == 0x4 || this.textFlags == 0)) {
                result = 1;
            }
        }
        this.resetInput();
        this.dialogSprite = null;
        if (this.optionLabels != null) {
            result |= this.optionIndex << 8;
        }
        this.textLines = null;
        this.optionLabels = null;
        if ((flags & 0x8) != 0x0) {
            this.world.dirtyFlags = Byte.MAX_VALUE;
            this.repaintNow();
        }
        return result;
    }
    
    /**
     * Forces a full game redraw when the canvas comes back, once the engine exists.
     */
    protected void showNotify() {
        this.hidden = false;
        if (this.world != null) {
            this.world.dirtyFlags = Byte.MAX_VALUE;
        }
    }
    
    /**
     * An interrupted sleep simply returns early.
     */
    void sleepMs(final int ms) {
        try {
            Thread.sleep(ms);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Breaks the text character by character at maxWidth pixels, so it also works for text without
     * spaces; each '\n' forces a break and keeps empty lines. A trailing empty line is dropped.
     * Example: a width for three characters turns "abcdef" into "abc" and "def".
     */
    String[] wrapText(final String text, final int maxWidth) {
        final Vector v = new Vector();
        final int len = text.length();
        String buf = "";
        for (int i = 0; i < len; ++i) {
            final char c = text.charAt(i);
            if (c == '\n') {
                v.addElement(buf);
                buf = "";
            }
            else {
                final String buf2 = buf + c;
                if (this.font.stringWidth(buf2) > maxWidth) {
                    v.addElement(buf);
                    buf = "" + c;
                }
                else {
                    buf = buf2;
                }
            }
        }
        if (buf.length() > 0) {
            v.addElement(buf);
        }
        final String[] result = new String[v.size()];
        for (int i = 0; i < v.size(); ++i) {
            result[i] = (String)v.elementAt(i);
        }
        v.removeAllElements();
        return result;
    }
    
    /**
     * Splits on '\n' and always returns at least one element. Example: "a\n" gives {"a", ""}.
     */
    String[] splitLines(String text) {
        final Vector v = new Vector();
        int p;
        while ((p = text.indexOf('\n')) >= 0) {
            final String one = text.substring(0, p);
            text = text.substring(p + 1);
            v.addElement(one);
        }
        v.addElement(text);
        final String[] result = new String[v.size()];
        for (int i = 0; i < v.size(); ++i) {
            result[i] = (String)v.elementAt(i);
        }
        v.removeAllElements();
        return result;
    }
    
    /**
     * serviceRepaints waits for the pending paint, so the blocking loops on the game thread see
     * each frame drawn before they go on.
     */
    void repaintNow() {
        this.repaint();
        this.serviceRepaints();
    }
    
    // each field code packs kind (low byte), slot, bit shift and bit width
    int accessRecord(final Vector recordSet, final int rowIndex, final int fieldIndex, int writeValue, final String[] stringOut, final boolean writeMode) {
        int valueIndex = rowIndex * 2 + 2;
        if (valueIndex + 1 >= recordSet.size()) {
            return 0;
        }
        final int[] typeCodes = (int[])recordSet.elementAt(1);
        if (fieldIndex >= typeCodes.length) {
            return 0;
        }
        final int typeCode = typeCodes[fieldIndex];
        final int fieldSlot = typeCode >> 8 & 0xFF;
        final int fieldShift = typeCode >> 16 & 0xFF;
        final int fieldBits = typeCode >> 24 & 0xFF;
        if ((typeCode & 0xFF) == 0x0) {
            if (stringOut != null) {
                if (writeMode) {
                    final String[] strings = (String[])recordSet.elementAt(valueIndex);
                    strings[fieldSlot] = stringOut[0];
                }
                else {
                    final String[] strings = (String[])recordSet.elementAt(valueIndex);
                    stringOut[0] = strings[fieldSlot];
                }
            }
        }
        else {
            // Row strings are at 2 + 2 * row and row ints just after them, matching the pairs
            // added by loadStringTable.
            final int[] ints = (int[])recordSet.elementAt(valueIndex + 1);
            if (writeMode) {
                if (fieldBits >= 32) {
                    ints[fieldSlot] = writeValue;
                }
                else {
                    // The value is cut to the field width and the field's old bits are cleared
                    // before the value is OR-ed in. Example: writing 5 to a 4-bit field at shift 3
                    // sets bits 3 to 6 to 0101.
                    writeValue &= (1 << fieldBits) - 1;
                    final int fieldMask = ~((1 << fieldBits) - 1 << fieldShift);
                    ints[fieldSlot] &= fieldMask;
                    final int writeMask = writeValue << fieldShift;
                    ints[fieldSlot] |= writeMask;
                }
            }
            else {
                int returnValue = ints[fieldSlot] >> fieldShift;
                if (fieldBits < 32) {
                    returnValue &= (1 << fieldBits) - 1;
                }
                return returnValue;
            }
        }
        return 0;
    }
    
    /**
     * Writes a short length prefix and then the elements; null writes a length of 0, which
     * readArray with count 0 turns back into null.
     */
    protected void writeArray(final DataOutputStream outstream, final Object data, final int type) throws Exception {
        if (data == null) {
            outstream.writeShort(0);
            return;
        }
        switch (type) {
            case 0: {
                final String[] array = (String[])data;
                outstream.writeShort(array.length);
                for (int index = 0; index < array.length; ++index) {
                    outstream.writeUTF(array[index]);
                }
                break;
            }
            case 1: {
                final int[] array2 = (int[])data;
                outstream.writeShort(array2.length);
                for (int index = 0; index < array2.length; ++index) {
                    outstream.writeInt(array2[index]);
                }
                break;
            }
            case 2: {
                final short[] array3 = (short[])data;
                outstream.writeShort(array3.length);
                for (int index = 0; index < array3.length; ++index) {
                    outstream.writeShort(array3[index]);
                }
                break;
            }
            case 3: {
                final byte[] array4 = (byte[])data;
                outstream.writeShort(array4.length);
                outstream.write(array4);
                break;
            }
        }
    }
}
