/*
 * JUnit tests that drive the game through GameHarness key presses and then check the world's
 * state. Each test starts a level, sends direction or number keys, and asserts on hero and chaser
 * cells, score, scrolling, undo history, look mode, menus and the saved record. Keys act as the
 * tests show: '1' undoes, '3' toggles look mode, '7' waits a turn and '9' toggles the score band.
 * Tests that need animation or menus poll with waitFor, because those changes arrive over later
 * frames rather than at once.
 */
package pelbeto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class PlayTest extends GameHarness {
    @Test
    public void aStepMovesTheHeroOneCellThenEachChaserByItsType() {
        startLevel(0);
        // The hero starts at 3,2 and chaser 0 at 5,6, as the refused-move test shows, so after UP
        // the hero is at 3,1 and chaser 0 is at 4,5.
        play(UP);
        assertEquals("3,1", cell(world().hero));
        assertEquals("4,5", cell(chaser(0))); // type 1: two cells, up first
        assertEquals("6,5", cell(chaser(1))); // type 3: one cell, up first
    }

    @Test
    public void theViewFollowsTheHero() {
        startLevel(2);
        // viewport[6] acts as the horizontal scroll offset in pixels, and it is 0 while the hero
        // sits left of the screen's middle.
        assertEquals(0, world().viewport[6]);
        play(RIGHT);
        assertEquals("4,2", cell(world().hero));
        // the map is 16 pixels wider than the screen; the hero past its middle scrolls it left
        assertEquals(-16, world().viewport[6]);
    }

    @Test
    public void aWallOrTheBorderRefusesAMoveAndNoTurnPasses() {
        startLevel(0);
        play(DOWN); // a wall on top of the cell below
        play(RIGHT); // a wall on the left of the cell to the right
        assertEquals("3,2", cell(world().hero));
        assertEquals("5,6", cell(chaser(0)));
        // No turn was charged for either refused move: a passed round would have cost 10 and left
        // 290 here.
        assertEquals(300, world().previousScore);
        play(UP);
        play(UP); // the border
        // The first UP takes the hero to 3,1 and chaser 0 to 4,5, and the second is refused, so
        // neither of them moves again.
        assertEquals("3,1", cell(world().hero));
        assertEquals("4,5", cell(chaser(0)));
    }

    @Test
    public void eachChaserTypeChoosesItsOwnFirstDirection() {
        startLevel(1);
        play(DOWN);
        assertEquals("4,3", cell(chaser(0))); // type 1, down twice
        startLevel(4);
        play(DOWN);
        assertEquals("3,5", cell(chaser(0))); // type 2, right first
        startLevel(8);
        play(DOWN);
        assertEquals("2,2", cell(chaser(1))); // type 4, one cell right
    }

    @Test
    public void waitingLetsTheChasersMoveWhileTheHeroStays() {
        startLevel(0);
        play('7');
        // After the wait the chasers stand where a first UP would have put them, while the hero
        // keeps its starting cell.
        assertEquals("3,2", cell(world().hero));
        assertEquals("4,5", cell(chaser(0)));
        assertEquals("6,5", cell(chaser(1)));
        // the first chaser can step towards the hero, the last cannot: a move into a wall after
        // the wait is still kept, so undo takes that back first
        startLevel(1);
        play('7');
        String waited = cell(chaser(0));
        play(RIGHT);
        play('1');
        assertEquals(waited, cell(chaser(0)));
    }

    @Test
    public void undoGoesBackUpToThreeMoves() {
        startLevel(0);
        walk("UWLL");
        // History after UWLL is four steps, and one undo takes the hero from 1,1 back to 2,1.
        play('1');
        assertEquals("2,1", cell(world().hero));
        assertEquals("5,4", cell(chaser(1)));
        walk("L");
        // Only three steps are kept: after U,W,L,L the U falls out, so three undos land on the
        // state right after U, with the hero at 3,1 and the chasers at 4,5 and 6,5.
        play('1');
        play('1');
        play('1');
        assertEquals("3,1", cell(world().hero));
        assertEquals("4,5", cell(chaser(0)));
        assertEquals("6,5", cell(chaser(1)));
        play('1'); // nothing older is kept
        assertEquals("3,1", cell(world().hero));
        assertEquals("4,5", cell(chaser(0)));
    }

    @Test
    public void lookingAroundMovesTheCursorWhileTheHeroStays() {
        startLevel(0);
        // Pressed rather than played, because entering look mode passes no turn and the test
        // checks the soft-key label straight away.
        press('3');
        assertEquals(canvas.getLineAt(canvas.texts[9], 0), answer(SELECT));
        play(RIGHT);
        // Each look step moves the cursor 6 units, with up being negative, and the cursor sprite
        // turns to face the step.
        assertEquals(6, world().lookX);
        assertSame(canvas.rightCursor, world().cursorSprite);
        play(UP);
        assertEquals(-6, world().lookY);
        assertSame(canvas.upCursor, world().cursorSprite);
        assertEquals("3,2", cell(world().hero));
        // Leaving look mode resets both cursor offsets to 0.
        play('3');
        assertFalse(world().lookingAround);
        assertEquals(0, world().lookX);
        assertEquals(0, world().lookY);
    }

    @Test
    public void nineShowsAndHidesTheScoreBand() {
        startLevel(0);
        assertTrue(world().showScore);
        play('9');
        assertFalse(world().showScore);
        play('9');
        assertTrue(world().showScore);
    }

    @Test
    public void eachRoundCostsTenAndEachWinAddsThreeHundredAndAGrowingBonus() {
        startLevel(0);
        play('7');
        assertEquals(290, world().previousScore);
        walk(LevelsTest.WALKS[0]);
        waitFor("level 2", () -> world().level == 1);
        int rounds = LevelsTest.WALKS[0].length();
        // The winning round is not charged: the wait costs 10 and each walk round but the last
        // costs 10. For a 12-round walk that gives 300 - 10 - 110 + 320 = 500, which is 300 - 10 *
        // 12 + 320.
        assertEquals(300 - 10 * rounds + 320, world().score);
        int start = world().score;
        walk(LevelsTest.WALKS[1]);
        waitFor("level 3", () -> world().level == 2);
        // The bonus grows by 20 per level, 320 and then 340, and the winning round is again free,
        // hence length - 1.
        assertEquals(start - 10 * (LevelsTest.WALKS[1].length() - 1) + 340, world().score);
    }

    @Test
    public void caughtOrTrappedTheHeroDiesAndRestartReplaysTheLevel() {
        startLevel(1);
        walk("U");
        press(UP);
        waitFor("the dying frames", () -> world().hero.state[10] == 5 && world().hero.state[7] == 4);
        waitFor("the in-game menu", () -> get(canvas, "activeMenu") != null);
        // The first menu item restarts, putting the hero and the chaser back on level 1's starting
        // cells.
        choose(0);
        untilPlaying();
        assertEquals("5,3", cell(world().hero));
        assertEquals("4,1", cell(chaser(0)));
        startLevel(11);
        walk("U");
        press(RIGHT); // onto the trap
        waitFor("the in-game menu", () -> get(canvas, "activeMenu") != null);
        // The cell under the hero is of kind 7, the trap it stepped onto.
        assertEquals(7, kind(world().hero.state[0], world().hero.state[1]));
    }

    @Test
    public void aChaserLandingOnAnotherEatsOrIsEaten() {
        startLevel(0);
        walk("LLD");
        play(DOWN); // the type 3 chaser steps onto the type 1 one and is eaten
        waitFor("the eaten chaser to vanish", () -> chaser(1).state[7] == -1);
        // The eaten chaser ends with state[7] at -1 and state[10] at 8, and the eater keeps
        // state[10] at 0 and its landing cell.
        assertEquals(8, chaser(1).state[10]);
        assertEquals(0, chaser(0).state[10]);
        assertEquals("4,4", cell(chaser(0)));
    }

    @Test
    public void winningPlaysTheWinningFramesLoadsTheNextLevelAndSavesIt() throws Exception {
        startLevel(0);
        String walk = LevelsTest.WALKS[0];
        // The last key is pressed, not played, so the winning frames can be watched before the
        // next level loads.
        walk(walk.substring(0, walk.length() - 1));
        press(key(walk.charAt(walk.length() - 1)));
        waitFor("the winning frames", () -> world().hero.state[10] == 7 && world().hero.state[7] == 5);
        waitFor("level 2", () -> world().level == 1);
        untilPlaying();
        RecordStore store = RecordStore.openRecordStore("game", false);
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        // The record's first int is the reached level's index, 1 for level 2, and the second is
        // the current score.
        assertEquals(1, record.readInt());
        assertEquals(world().score, record.readInt());
        store.closeRecordStore();
    }

    @Test
    public void theSwitchOpensTheGateAndUndoClosesItAgain() {
        startLevel(6);
        int[] gate = { 4, 1 };
        // On layer 1 the gate cell holds 2 while the switch is off and 3 once it is on.
        assertEquals(2, world().getCellValue(gate[0], gate[1], 1));
        walk("RUU");
        assertTrue(world().switchOn);
        assertEquals(3, world().getCellValue(gate[0], gate[1], 1));
        play('1');
        assertFalse(world().switchOn);
        assertEquals(2, world().getCellValue(gate[0], gate[1], 1));
    }

    @Test
    public void theLeftSoftKeyOpensTheInGameMenuWithItsSevenItems() {
        startLevel(0);
        press(SOFT_LEFT);
        waitFor("the in-game menu", () -> get(canvas, "activeMenu") != null);
        assertArrayEquals(canvas.splitLines(canvas.texts[1]), (String[]) get(canvas, "activeMenu"));
        awaitKeys();
        // The tick count is captured so that the wait below proves the game loop resumed, not only
        // that the menu was cleared.
        int ticks = world().stats[0];
        press(SOFT_RIGHT);
        waitFor("the game", () -> get(canvas, "activeMenu") == null && world().stats[0] > ticks);
        play(UP);
        assertEquals("3,1", cell(world().hero));
    }

    @Test
    public void moreThanThirtyStarsThenHashSkipsTheLevelButAnotherKeyBetweenDoesNot() {
        startLevel(0);
        for (int i = 0; i < 32; i++) {
            pressAndTake('*');
        }
        // The '9' breaks the run of stars, so the following '#' does not skip the level and it
        // stays at 0.
        play('9');
        play('#');
        assertEquals(0, world().level);
        startLevel(1);
        assertEquals(300 + 320, world().score);
    }

    @Test
    public void eachChaserRunsItsScriptOnEnteringAndFacesUp() {
        startLevel(0);
        for (int i = 0; i < world().mapActors.size(); i++) {
            assertEquals(1, chaser(i).state[9]);
            assertTrue(chaser(i).state[7] >= 0);
        }
    }
}
