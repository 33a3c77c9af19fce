package pelbeto;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator's headless mode and drives its canvas with keys. */
abstract class GameHarness {
    static Display2 start() {
        Headless.main(new String[] { "--appclassloader", "system", "pelbeto.CatMID" });
        waitFor("the canvas to be shown", () -> Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof Display2);
        return (Display2) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 20000;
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
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void press(Display2 canvas, int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
    }
}
