/*
 * Walks the mode, item, round and score screens from the main menu, checking that FIRE takes only
 * an allowed entry and the right soft key returns to state 82. The rules call changeSelection
 * directly with a screen state and a step, checking wrapping and the message each entry shows.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SelectionTest {
    // =============================================================================
    // Jobs
    // =============================================================================
    @Test
    public void modesTakeTheShownModeAndBackReturns() throws Exception {
        Game game = Phone.menu();
        // Menu entry 1 opens the mode screen, state 42.
        Phone.choose(game, 1);
        assertEquals(42, game.state);
        Phone.press(game, Canvas.RIGHT);
        assertEquals(game.miscTexts[67], game.message);
        Phone.press(game, Canvas.FIRE);
        // FIRE stores the shown mode and returns to the menu.
        assertEquals(1, game.gameType);
        assertEquals(82, game.state);
        Phone.ticks(game, 12);
        Phone.choose(game, 1);
        // Leaving with the right soft key also returns to state 82 with nothing taken.
        Phone.press(game, Phone.SOFT_RIGHT);
        assertEquals(82, game.state);
    }

    @Test
    public void itemsTakeAnOpenOwnedItemOnly() throws Exception {
        Game game = Phone.menu();
        Phone.choose(game, 2);
        assertEquals(40, game.state);
        // Item 2 is open but none is owned.
        Phone.press(game, Canvas.RIGHT);
        Phone.press(game, Canvas.FIRE);
        // Refused, the game stays on the item screen.
        assertEquals(40, game.state);
        Phone.press(game, Canvas.LEFT);
        Phone.press(game, Canvas.FIRE);
        assertEquals(0, game.selectedOption);
        assertEquals(82, game.state);
        Phone.ticks(game, 12);
        Phone.choose(game, 2);
        Phone.press(game, Phone.SOFT_RIGHT);
        assertEquals(82, game.state);
    }

    @Test
    public void roundsTakeAnOpenRoundOnly() throws Exception {
        Game game = Phone.menu();
        // Rounds up to the fourth are opened so that the test does not have to win them first.
        game.maxRound = 4;
        Phone.choose(game, 3);
        assertEquals(43, game.state);
        Phone.press(game, Canvas.LEFT);
        Phone.press(game, Canvas.FIRE);
        // LEFT wraps from the first round to one that is not open, so FIRE does nothing.
        assertEquals(43, game.state);
        Phone.press(game, Canvas.RIGHT);
        Phone.press(game, Canvas.RIGHT);
        Phone.press(game, Canvas.RIGHT);
        Phone.press(game, Canvas.FIRE);
        // Net two steps right of the first round gives opponent level 2.
        assertEquals(2, game.opponentLevel);
        assertEquals(82, game.state);
        Phone.ticks(game, 12);
        Phone.choose(game, 3);
        Phone.press(game, Phone.SOFT_RIGHT);
        assertEquals(82, game.state);
    }

    @Test
    public void scoresShowAndBackReturns() throws Exception {
        Game game = Phone.menu();
        // A nonzero score gives the scores screen an entry to paint during the ticks.
        game.scores[1] = 250;
        Phone.choose(game, 4);
        assertEquals(41, game.state);
        Phone.press(game, Phone.SOFT_RIGHT);
        assertEquals(82, game.state);
    }

    // =============================================================================
    // Rules
    // =============================================================================
    @Test
    public void selectionWrapsAtBothEndsOfEachScreen() throws Exception {
        Game game = Phone.game();
        game.changeSelection(42, -1);
        // Seven modes and six items: a step back from the first entry lands on the last, and a
        // step on from the last lands on the first.
        assertEquals(6, game.modeIndex);
        game.changeSelection(42, 1);
        assertEquals(0, game.modeIndex);
        game.changeSelection(40, -1);
        assertEquals(5, game.itemIndex);
        game.changeSelection(40, 1);
        assertEquals(0, game.itemIndex);
        game.changeSelection(43, -1);
        assertEquals(19, game.roundIndex);
        game.changeSelection(43, 1);
        assertEquals(1, game.roundIndex);
    }

    @Test
    public void theFirstAndLastRoundsHaveTheirOwnTexts() throws Exception {
        Game game = Phone.game();
        game.changeSelection(43, 0);
        assertEquals("First round: chapter 0, section 0", game.message);
        game.changeSelection(43, -1);
        assertEquals("Last round: chapter 0, section 0", game.message);
        // Ten steps back from the last round land on a round in the middle, which shows the
        // general chapter text.
        game.changeSelection(43, -10);
        assertEquals("Chapter 2, section 2", game.message);
    }

    @Test
    public void lockedItemsShowTheSharedText() throws Exception {
        Game game = Phone.game();
        game.changeSelection(40, 1);
        // Successive locked items show the texts at 53 and 58.
        assertEquals(game.miscTexts[53], game.message);
        game.changeSelection(40, 1);
        assertEquals(game.miscTexts[58], game.message);
    }
}
