/*
 * Drives the main menu, in-game menu, help, about screen, sound switch, ranking, save and
 * continue, score form, exit and the hidden canvas through key presses and reflective reads of
 * Display2's fields. Several tests restart the MIDlet in the same emulator to check what its
 * record store keeps between runs.
 */
package pelbeto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest extends GameHarness {
    @Test
    public void theMainMenuWrapsOverAllItemsAndSelectOpensOne() {
        startToMenu();
        // UP on the first item wraps to item 6, and DOWN from there back to 0, so the menu has
        // seven items.
        press(UP);
        waitFor("the last item", () -> (Integer) get(canvas, "menuIndex") == 6);
        press(DOWN);
        waitFor("the first item again", () -> (Integer) get(canvas, "menuIndex") == 0);
        // Item 2 opens the help text, state 2.
        choose(2);
        waitFor("the help text", () -> state() == 2);
    }

    @Test
    public void aNewGameStartsLevelOneWithTheTipAndTheIntroduction() {
        startToMenu();
        choose(1);
        // The tip and introduction texts come in this order; from text 14 on, each dialog has a
        // picture beside it.
        int[] texts = { 10, 12, 13, 14, 15, 16, 17 };
        for (int text : texts) {
            assertEquals(canvas.texts[text], answer(SELECT));
            assertEquals("picture beside text " + text, text >= 14, dialogPicture != null);
        }
        untilPlaying();
        assertEquals(0, world().level);
        // A new game starts on level index 0 with a score of 300.
        assertEquals(300, world().score);
    }

    @Test
    public void theHelpTextScrollsAndGoesBackWhereItCameFrom() {
        startToMenu();
        choose(2);
        waitFor("the help text", () -> state() == 2);
        press(DOWN);
        // On the help screen menuIndex serves as the page number.
        waitFor("the next page", () -> (Integer) get(canvas, "menuIndex") == 1);
        press(UP);
        waitFor("the first page", () -> (Integer) get(canvas, "menuIndex") == 0);
        press(SOFT_RIGHT);
        awaitMainMenu();
        newGame();
        // Item 1 of the in-game menu opens the same help; SELECT then returns to the game, state
        // 101, not to the main menu.
        gameMenu(1);
        waitFor("the help text", () -> state() == 2);
        press(SELECT);
        waitFor("the game", () -> state() == 101);
    }

    @Test
    public void theAboutScreenShowsItsPictureAndGoesBack() {
        startToMenu();
        choose(5);
        // The about screen adds two entries to spriteList, and leaving it empties the list.
        waitFor("the about screen", () -> state() == 5 && ((Vector) get(canvas, "spriteList")).size() == 2);
        press(SOFT_RIGHT);
        waitFor("the main menu", () -> state() == 100 && ((Vector) get(canvas, "spriteList")).isEmpty());
    }

    @Test
    public void theSoundSwitchChangesTheMenuSilencesTheGameAndIsKept() {
        startToMenu();
        // Item 3 switches sound off, and the menu is rebuilt from the lines of text 8.
        choose(3);
        waitFor("the menu with sound off", () -> get(canvas, "activeMenu") != null);
        assertArrayEquals(canvas.splitLines(canvas.texts[8]), (String[]) get(canvas, "activeMenu"));
        newGame();
        assertFalse(canvas.soundOn);
        // Item 6 of the in-game menu saves and leaves; after the restart the sound setting and the
        // menu text are still off.
        gameMenu(6);
        awaitMainMenu();
        restartToMenu();
        assertTrue(canvas.soundOff);
        assertArrayEquals(canvas.splitLines(canvas.texts[8]), (String[]) get(canvas, "activeMenu"));
    }

    @Test
    public void theRankingShowsTheTableNewestFirstOnATieAndTheRightSoftKeyGoesBack() {
        startToMenu();
        // Both games end at once at the starting 300, a tie, so the later name, Bob, must come
        // first.
        endGameAs("Ann");
        press(SOFT_RIGHT);
        awaitMainMenu();
        endGameAs("Bob");
        press(SOFT_RIGHT);
        awaitMainMenu();
        choose(4);
        waitFor("the ranking", () -> state() == 4);
        assertEquals(2, canvas.scoreCount);
        assertArrayEquals(new String[] { "Bob", "Ann" }, new String[] { canvas.scoreNames[0], canvas.scoreNames[1] });
        press(SOFT_RIGHT);
        waitFor("the main menu", () -> state() == 100);
    }

    @Test
    public void saveAndLeaveKeepsLevelAndScoreForContinueAfterARestart() {
        startToMenu();
        newGame();
        walk(LevelsTest.WALKS[0]);
        waitFor("level 2", () -> world().level == 1);
        untilPlaying();
        int score = world().score;
        // Saves on level index 1; item 0 of the main menu after the restart continues from it.
        gameMenu(6);
        awaitMainMenu();
        restartToMenu();
        choose(0);
        untilPlaying();
        assertEquals(1, world().level);
        assertEquals(score, world().score);
        // WALKS[1] has 7 moves, so the expected score is score - 60 + 320, that is score + 260.
        String walk = LevelsTest.WALKS[1];
        walk(walk);
        waitFor("level 3", () -> world().level == 2);
        // the won level's rounds are taken from the continued score
        assertEquals(score - 10 * (walk.length() - 1) + 320, world().score);
    }

    @Test
    public void endingTheGameRecordsTheNamedScoreAndOpensTheRanking() {
        startToMenu();
        endGameAs("Tom");
        assertEquals("Tom", canvas.scoreNames[0]);
        // The score stays at its starting 300 when a game is ended at once.
        assertEquals(300, canvas.scoreValues[0]);
    }

    @Test
    public void anEmptyNameIsRecordedAsTheDefaultPlayer() {
        startToMenu();
        endGameAs("");
        // An empty name is replaced by a fixed default string.
        assertEquals("\u73a9\u5bb6", canvas.scoreNames[0]);
    }

    @Test
    public void cancelOnTheScoreFormRecordsNothing() {
        startToMenu();
        newGame();
        // Item 4 also leads to the score form; a BACK command there returns to the main menu and
        // leaves the first name empty.
        gameMenu(4);
        waitFor("the score form", () -> current() instanceof Form && (Boolean) get(canvas, "hidden"));
        canvas.commandAction(new Command("cancel", Command.BACK, 1), (Form) current());
        waitFor("the main menu", () -> current() == canvas && state() == 100);
        assertEquals("", canvas.scoreNames[0]);
    }

    @Test
    public void exitAsksThenSavesShowsTheGoodbyeAndEnds() {
        startToMenu();
        choose(6);
        // SOFT_RIGHT declines the exit question and returns to the main menu; SELECT the second
        // time confirms it.
        answer(SOFT_RIGHT);
        awaitMainMenu();
        choose(6);
        answer(SELECT);
        waitFor("the goodbye screen", () -> state() == 102);
        waitFor("the MIDlet to end", () -> (Boolean) get(canvas, "quitRequested") && !(current() instanceof Display2));
    }

    @Test
    public void theGameSleepsWhileHiddenAndIsRedrawnWholeOnReturn() {
        startToMenu();
        newGame();
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        // Showing another Form hides the canvas: frameTick keeps counting while stats[0] stays
        // put, and the game runs again once the canvas is current.
        display.setCurrent(new Form("other"));
        waitFor("the canvas to be hidden", () -> (Boolean) get(canvas, "hidden"));
        int ticks = world().stats[0];
        int loops = (Integer) get(canvas, "frameTick");
        waitFor("the loop to go round", () -> (Integer) get(canvas, "frameTick") > loops + 5);
        assertEquals(ticks, world().stats[0]);
        display.setCurrent(canvas);
        waitFor("the game to run again", () -> world().stats[0] > ticks + 5);
    }

    /** Ends a new game from the in-game menu and enters a name on the score form. */
    void endGameAs(String name) {
        // Item 2 of the in-game menu ends the game; the name is set on the form's field and the OK
        // command sent directly, which opens the ranking.
        newGame();
        gameMenu(2);
        waitFor("the score form", () -> current() instanceof Form && (Boolean) get(canvas, "hidden"));
        Form form = (Form) current();
        ((TextField) get(canvas, "nameField")).setString(name);
        canvas.commandAction((Command) get(canvas, "okCommand"), form);
        waitFor("the ranking", () -> current() == canvas && state() == 4);
        assertNotNull(canvas.scoreNames[0]);
    }
}
