package pelbeto;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless mode in this JVM, presses the canvas's keys and
 * waits, with a time bound, on the game's own fields.
 */
abstract class GameHarness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    Display2 canvas;
    /** The picture beside the last dialog's text, or null. */
    Object dialogPicture;

    /** Starts the MIDlet and waits for its main menu, cutting the splash short with a key. */
    Display2 startToMenu() {
        canvas = start();
        toMenu();
        return canvas;
    }

    private void toMenu() {
        press(SELECT);
        awaitMainMenu();
    }

    void awaitMainMenu() {
        waitFor("the main menu", () -> state() == 100 && get(canvas, "activeMenu") != null);
        awaitKeys();
    }

    static Display2 start() {
        Headless.main(new String[] { "--appclassloader", "system", "pelbeto.CatMID" });
        waitFor("the canvas to be shown", () -> current() instanceof Display2);
        return (Display2) current();
    }

    /** Starts the MIDlet again in the same emulator, which keeps its record store. */
    void restartToMenu() {
        Display2 old = canvas;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor("a new canvas", () -> current() instanceof Display2 && current() != old);
        canvas = (Display2) current();
        toMenu();
    }

    static Displayable current() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            try {
                if (condition.holds()) {
                    return;
                }
            } catch (Exception ignored) {
                // not there yet
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    void press(int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
    }

    /** Presses a key and waits until the game's loop has taken it. */
    void pressAndTake(int key) {
        press(key);
        waitFor("key " + key + " to be taken", () -> ((Integer) get(canvas, "pendingKey")) == 0);
    }

    int state() {
        return (Byte) get(canvas, "state");
    }

    GameEngine world() {
        return (GameEngine) get(canvas, "world");
    }

    static Object get(Object target, String name) {
        try {
            Field field = Display2.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** From the main menu: a new game, with its tip and introduction dismissed. */
    void newGame() {
        choose(1);
        untilPlaying();
    }

    /** In an open menu: moves down to an item and selects it. */
    void choose(int item) {
        waitFor("a menu", () -> get(canvas, "activeMenu") != null);
        awaitKeys();
        while ((Integer) get(canvas, "menuIndex") != item) {
            int before = (Integer) get(canvas, "menuIndex");
            press(DOWN);
            waitFor("the menu to move", () -> (Integer) get(canvas, "menuIndex") != before);
        }
        Object menu = get(canvas, "activeMenu");
        press(SELECT);
        waitFor("the menu to close", () -> get(canvas, "activeMenu") != menu);
    }

    /**
     * Waits until the menu or dialog just shown takes keys. Both show themselves before they
     * clear the keys, then their loop counts frameTick on; a menu first sets it to 0.
     */
    void awaitKeys() {
        int shown = (Integer) get(canvas, "frameTick");
        waitFor("the screen to take keys", () -> (Integer) get(canvas, "frameTick") != shown && (Integer) get(canvas, "frameTick") != 0);
    }

    /** Opens the in-game menu and selects an item. */
    void gameMenu(int item) {
        waitFor("the hero to stand", this::idle);
        // A second press is made only when the first opened nothing within a second, so that
        // it cannot reach the menu and confirm its first item.
        waitFor("the in-game menu", () -> {
            press(SOFT_LEFT);
            long end = System.currentTimeMillis() + 1000;
            while (get(canvas, "activeMenu") == null && System.currentTimeMillis() < end) {
                Thread.sleep(5);
            }
            return get(canvas, "activeMenu") != null;
        });
        choose(item);
    }

    /** Waits for a dialog, returns its text, and answers it with a key. */
    String answer(int key) {
        waitFor("a dialog", () -> get(canvas, "textLines") != null);
        dialogPicture = get(canvas, "dialogSprite");
        return close((String[]) get(canvas, "textLines"), key);
    }

    private String close(String[] dialog, int key) {
        awaitKeys();
        press(key);
        waitFor("the dialog to close", () -> get(canvas, "textLines") != dialog);
        return String.join("", dialog);
    }

    /** Closes the dialogs that come up until the game runs its turns again. */
    void untilPlaying() {
        waitFor("the game to run", () -> {
            String[] dialog = (String[]) get(canvas, "textLines");
            if (dialog != null) {
                close(dialog, SELECT);
                return false;
            }
            int ticks = world().stats[0];
            Thread.sleep(60);
            return state() == 101 && get(canvas, "textLines") == null && world().stats[0] >= ticks + 2 && idle();
        });
    }

    boolean idle() {
        GameEngine world = world();
        Cat hero = world.hero;
        return world.stat(0, 0, false) == 4 && hero.state[10] == 0 && !world.levelOver && !hero.wasMoving && !hero.hasPending;
    }

    /** Plays one key once the turn before it is over, and waits until its turn is over. */
    void play(int key) {
        waitFor("the hero to stand", this::idle);
        int ticks = world().stats[0];
        press(key);
        waitFor("the turn of key " + key, () -> world().stats[0] >= ticks + 3 && idle());
    }

    /** The kind of map piece on a cell: 1-3 walls, 7 trap, 8 exit, 10 switch. */
    int kind(int col, int row) {
        GameEngine world = world();
        int value = world.getCellValue(col, row, 1);
        return value == 0 ? 0 : canvas.spriteFlags[world.tileTable[0][value - 1]] >> 4 & 0x3F;
    }

    /** Starts a new game and skips to a level with * pressed 32 times, then #. */
    void startLevel(int level) {
        startToMenu();
        newGame();
        while (world().level < level) {
            int next = world().level + 1;
            for (int i = 0; i < 32; i++) {
                pressAndTake('*');
            }
            pressAndTake('#');
            waitFor("level " + next, () -> world().level == next);
            untilPlaying();
        }
    }

    void walk(String moves) {
        for (char move : moves.toCharArray()) {
            play(key(move));
        }
    }

    Creature chaser(int index) {
        return (Creature) world().mapActors.elementAt(index);
    }

    /** Column and row of a creature, as "c,r". */
    static String cell(Creature creature) {
        return creature.state[0] + "," + creature.state[1];
    }

    static int key(char move) {
        return "DULRW".indexOf(move) == 4 ? 55 : -1 - "UDLR".indexOf(move);
    }
}
