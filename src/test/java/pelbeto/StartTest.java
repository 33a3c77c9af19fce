/*
 * Starts the game at its splash and checks that a key pressed during the countdown jumps straight
 * to the main menu, whose items are the lines of texts[0].
 */
package pelbeto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends GameHarness {
    @Test
    public void theSplashCountsDownAndAKeyCutsItShortToTheMainMenu() {
        canvas = start();
        // State 0 with frameTick under 10 is the running splash countdown, and a tick above 1
        // shows that it has already counted down.
        waitFor("the splash countdown", () -> state() == 0 && frameTick() < 10);
        assertTrue(frameTick() > 1);
        long pressed = System.currentTimeMillis();
        press(SELECT);
        waitFor("the main menu", () -> state() == 100 && get(canvas, "activeMenu") != null);
        // the countdown had at least 500 ms a step left to run
        assertTrue(System.currentTimeMillis() - pressed < 1500);
        assertArrayEquals(canvas.splitLines(canvas.texts[0]), (String[]) get(canvas, "activeMenu"));
    }

    int frameTick() {
        return (Integer) get(canvas, "frameTick");
    }
}
