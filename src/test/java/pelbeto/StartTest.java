package pelbeto;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest extends GameHarness {
    @Test
    public void theMidletShowsItsCanvas() {
        assertNotNull(start());
    }
}
