/*
 * Drives the game through its state numbers and checks the text and loading helpers. The jobs
 * tests boot the MIDlet, then send keys and ticks through Phone and compare the state with the
 * numbers that Game's onStateChange and onInput switch on: title 91, menu 80, text panel 81, pause
 * 90, exit prompt 31. The rules tests call BaseCanvas's static helpers and Game's wrapText and
 * loadStage directly.
 */
import static org.junit.Assert.*;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Test;

import org.microemu.MIDletBridge;

public class FrameTest {
    // =============================================================================
    // Jobs
    // =============================================================================
    @Test
    public void bootShowsTheStagesThenWaitsOnTheTitleForAKey() throws Exception {
        assertTrue(Display.getDisplay(Phone.midlet()).getCurrent() instanceof Game);
        Game game = Phone.game();
        assertEquals(91, game.state);
        // Game.tick moves the state only when a transition is pending, so the title waits however
        // long it runs; a key in state 91 goes to setTitleReady.
        Phone.ticks(game, 300);
        assertEquals(91, game.state);
        Phone.press(game, Canvas.LEFT);
        Phone.ticks(game, 12);
        assertEquals(80, game.state);
        assertEquals("Play", game.menuItems[0]);
    }

    @Test
    public void menuHighlightWrapsAndScrollsAndFireChooses() throws Exception {
        Game game = Phone.menu();
        // From entry 0, moveMenu(-1) selects (0 - 1 + 8) % 8 = 7, which is past the window, so
        // menuTop = 7 - 5 + 1 = 3 and menuIndex = 4.
        Phone.press(game, Canvas.UP);
        // Exit, the last of 8 entries, is the last of the 5 shown.
        assertEquals(3, game.menuTop);
        assertEquals(4, game.menuIndex);
        assertEquals("Exit", game.menuItems[4]);
        // The first DOWN wraps to entry 0 and pulls menuTop back to 0, the second gives entry 1,
        // which menuStates maps to 42.
        Phone.press(game, Canvas.DOWN);
        Phone.press(game, Canvas.DOWN);
        Phone.press(game, Phone.SOFT_LEFT);
        assertEquals(42, game.state);
    }

    @Test
    public void helpScrollsAndAnyOtherKeyClosesIt() throws Exception {
        Game game = Phone.menu();
        Phone.choose(game, 5);
        assertEquals(81, game.state);
        // scrollFlags gives 2 while more lines lie below and 1 once scrollText is clamped at the
        // end; one step up gives both bits, 3.
        assertEquals(2, game.scrollFlags());
        for (int i = 0; i < 20; i++) {
            Phone.press(game, Canvas.DOWN);
        }
        assertEquals(1, game.scrollFlags());
        Phone.press(game, Canvas.UP);
        assertEquals(3, game.scrollFlags());
        Phone.press(game, Canvas.FIRE);
        Phone.ticks(game, 12);
        assertEquals(80, game.state);
    }

    @Test
    public void aboutShowsTheVersionOfTheJad() throws Exception {
        Game game = Phone.menu();
        Phone.choose(game, 6);
        assertEquals(81, game.state);
        assertTrue(game.miscTexts[4], game.miscTexts[4].indexOf("version 1.0.0") >= 0);
    }

    @Test
    public void pauseShowsItsScreenAndAKeyGoesBack() throws Exception {
        Phone.midlet();
        Game game = Phone.started;
        // Stopping the loop keeps ticks out of the check; pause keeps the state in resumeState,
        // and any key in state 90 restores it.
        game.stop();
        int state = game.state;
        Phone.midlet.pauseApp();
        assertEquals(90, game.state);
        assertTrue(game.paused);
        Phone.press(game, Canvas.FIRE);
        assertEquals(state, game.state);
        assertFalse(game.paused);
    }

    @Test
    public void exitAsksThenFireEndsTheMidlet() throws Exception {
        Game game = Phone.menu();
        Phone.choose(game, 7);
        assertEquals(31, game.state);
        // LEFT is neither fire nor the left soft key, so the prompt goes back to the menu.
        Phone.press(game, Canvas.LEFT);
        assertEquals(82, game.state);
        Phone.ticks(game, 12);
        Phone.choose(game, 7);
        assertEquals(31, game.state);
        Phone.press(game, Canvas.FIRE);
        assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
    }

    // =============================================================================
    // Rules
    // =============================================================================
    @Test
    public void formatTextPutsEachValueInPlaceOfEveryKey() {
        assertEquals("2 of 2", BaseCanvas.formatText("%n% of %n%", "%n%", 2));
        assertEquals("v1.0", BaseCanvas.formatText("v%version%", "%version%", "1.0"));
        assertEquals("no key", BaseCanvas.formatText("no key", "%n%", 3));
        assertEquals("Chapter 2, 3", BaseCanvas.formatTextMulti("Chapter %c%, %s%", new String[] {"%c%", "%s%"}, new int[] {2, 3}));
    }

    @Test
    public void wrapTextBreaksAtSpacesNewlinesAndTheWidth() throws Exception {
        Game game = Phone.game();
        int[] buffer = new int[32];
        // The font is 5 px a char, so 45 px hold 9 chars.
        game.wrapText("aaaa bbbb cccc", 45, buffer);
        assertArrayEquals(new int[] {2, 18, 0, 9, 10, 14}, slice(buffer, 6));
        game.wrapText("ab\ncd", 45, buffer);
        assertArrayEquals(new int[] {2, 18, 0, 2, 3, 5}, slice(buffer, 6));
        // With no space to go back to, each line breaks mid-word at 4 chars, 20 px.
        game.wrapText("abcdefghijkl", 20, buffer);
        assertArrayEquals(new int[] {3, 28, 0, 4, 4, 8, 8, 12}, slice(buffer, 8));
    }

    private static int[] slice(int[] buffer, int length) {
        int[] result = new int[length];
        System.arraycopy(buffer, 0, result, 0, length);
        return result;
    }

    @Test
    public void readLinesKeepsEmptyLinesAndCachesUntilCleared() throws Exception {
        String[] menu = BaseCanvas.readLines("/en/menu.bin");
        assertEquals(30, menu.length);
        assertEquals("", menu[8]);
        // The cache hands back the same array until clearCache.
        assertSame(menu, BaseCanvas.readLines("/en/menu.bin"));
        BaseCanvas.clearCache();
        assertNotSame(menu, BaseCanvas.readLines("/en/menu.bin"));
        assertEquals(78, BaseCanvas.readLines("/en/misc.bin").length);
        try {
            BaseCanvas.readLines("/en/none.bin");
            fail();
        } catch (IOException e) {
            // expected
        }
    }

    @Test
    public void loadStageOpensTheFourStagesOnly() throws Exception {
        Game game = Phone.game();
        // Stage 3 is the last that loads; a false result is what makes state 92 open the menu.
        assertTrue(game.loadStage(3));
        assertEquals(91, game.state);
        assertFalse(game.loadStage(4));
    }
}
