/*
 * Checks the level data through the running game: each of the 41 levels is loaded directly and
 * inspected, then a new game plays a fixed walk per level through to the end of the last one.
 */
package pelbeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class LevelsTest extends GameHarness {
    /** A winning walk for each level: D down, U up, L left, R right, W wait. */
    static final String[] WALKS = ("LLDDRDDRR DDLLUUL LLDDDDRR URULU WWWDUUUULLLLDDL RDRRUR RUULLLLL LDDLUULL UWDUDLULDDDD UDLWLUU UDUUDWUDULDLUL WUULLULRURRU LDDDRRRRUUR LUURRRLU UURRURR LRLLLRRDRRDLLLD RLUWULDDDLD DRRURUUR LUULURULU WLLLLLURUULUUR UWUDDDLDLULULLU LLLLRRRRRDDDLDLL LWRUWDLDL LLULURRRR LDDRURDDLLLULL RUWULURULL DLLDLWDLWRUU DDWWURWLRLDUDRDLDLLULURU ULURUDLDRDRUURDRDDRUUUU LLRRRRDLDDDR LDUUULLRRDDDLL LDWUDLLDDDLRUURDDRRULUUURULLL UDLLLLULUUUU DDDWUUULDLDLLL RUDDDDRDRURUULU LURUDLDRRRRRULURUWDLL RDDLLUULULDDD LLLULUWDRDRRDLLDL RDDDDLLDLLLUU DULURURDDDDDLULLULDDLUUUUR URRRDURDULDLDDDDLUDLU").split(" ");

    @Test
    public void everyLevelLoadsWithTheHeroOnAFreeCellAndOneExit() {
        startToMenu();
        GameEngine world = world();
        for (int level = 0; level < 41; level++) {
            // entryPositions holds column and row pairs, two ints per level.
            int col = GameEngine.entryPositions[level * 2], row = GameEngine.entryPositions[level * 2 + 1];
            assertTrue(world.loadLevel(level, col, row, 0));
            assertEquals(col, world.hero.state[0]);
            assertEquals(row, world.hero.state[1]);
            // Kinds below 4 allow walls and gates on the hero's starting cell but no trap, exit or
            // switch.
            assertTrue("level " + level, kind(col, row) < 4);
            assertTrue("level " + level, world.hero.canMove(0) || world.hero.canMove(1) || world.hero.canMove(2) || world.hero.canMove(3));
            int exits = 0;
            for (int r = 0; r < 8; r++) {
                for (int c = 0; c < 8; c++) {
                    exits += kind(c, r) == 8 ? 1 : 0;
                }
            }
            assertEquals("level " + level, 1, exits);
            assertTrue("level " + level, world.mapActors.size() >= (level == 0 ? 2 : 1));
        }
    }

    @Test
    public void everyLevelCanBeWonAndTheLastEndsTheGame() {
        startToMenu();
        newGame();
        for (int level = 0; level < 41; level++) {
            assertEquals(level, world().level);
            // WALKS has one string per level, indexed like world().level; its last move is the
            // winning one.
            String walk = WALKS[level];
            // Every move but the last goes through play(), which waits for the turn to end;
            // state[10] must stay 0 after each.
            for (int i = 0; i < walk.length() - 1; i++) {
                play(key(walk.charAt(i)));
                assertEquals("caught on level " + level, 0, world().hero.state[10]);
            }
            waitFor("the hero to stand", this::idle);
            // The winning move is pressed directly: once the level is over, idle() is false, so
            // play() would wait out its time limit.
            press(key(walk.charAt(walk.length() - 1)));
            // After level 40 no next level loads; the game shows text 18, then the score form, and
            // the level is back at 0.
            if (level < 40) {
                final int next = level + 1;
                waitFor("level " + next, () -> world().level == next);
                untilPlaying();
            }
        }
        assertEquals(canvas.texts[18], answer(SELECT));
        waitFor("the score form", () -> current() instanceof Form);
        assertEquals(0, world().level);
    }
}
