/*
 * Plays whole rounds from the main menu through Phone, with FIRE as a hit and the left soft key as
 * the item, and checks score, combo, timer, result states and stored progress. The HUD rules call
 * Game's methods directly on a fresh game, each updateState call standing for one tick.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class RoundTest {
    // Plays from the main menu: the round of the mode, round and item taken, just started.
    private static Game play(Game game) {
        // Entry 0 starts play: the game enters state 10 first and reaches the running state 0 only
        // after some ticks.
        Phone.choose(game, 0);
        assertEquals(10, game.state);
        Phone.until(game, 0);
        return game;
    }

    private static void fire(Game game, int times) {
        while (times-- > 0) {
            Phone.press(game, Canvas.FIRE);
        }
    }

    // =============================================================================
    // Jobs
    // =============================================================================
    @Test
    public void aRoundWithNoItemScoresCountsDownAndShowsItsResults() throws Exception {
        Game game = play(Phone.menu());
        assertTrue(game.fastTimer);
        // 420 ticks is 30 s at 14 ticks a second, give or take one tick.
        assertEquals(420, game.timeRemaining, 1);
        int time = game.timeRemaining;
        fire(game, 4);
        assertEquals(4, game.score);
        assertEquals(4, game.combo);
        assertEquals(100, game.points);
        // Every press runs one tick, so four hits cost exactly four ticks.
        assertEquals(time - 4, game.timeRemaining);
        // The fifth hit makes a full combo, spent on 2 s more.
        fire(game, 1);
        assertEquals(0, game.combo);
        assertEquals(150, game.points);
        // The full combo adds 28 ticks, which is 2 s at 14 ticks a second.
        assertEquals(time - 5 + 28, game.timeRemaining);
        // With no more hits the timer runs out, and the results pass through states 20 and 22 back
        // to the menu state 82.
        Phone.until(game, 20);
        assertTrue(game.finished);
        Phone.until(game, 22);
        Phone.until(game, 82);
    }

    @Test
    public void anItemTakenIntoTheRoundCompletesEveryCombo() throws Exception {
        Game game = Phone.menu();
        Phone.choose(game, 2);
        // FIRE on the item screen takes the first item; the round then opens with that item's text
        // as its message.
        Phone.press(game, Canvas.FIRE);
        Phone.ticks(game, 12);
        Phone.choose(game, 0);
        assertEquals(game.miscTexts[46], game.message);
        Phone.until(game, 0);
        fire(game, 1);
        Phone.press(game, Phone.SOFT_LEFT);
        assertEquals(11, game.state);
        assertEquals(2, game.itemCounts[0]);
        Phone.until(game, 0);
        assertEquals(1, game.score);
        int time = game.timeRemaining;
        fire(game, 1);
        assertEquals(0, game.combo);
        // With the item in use, a single hit at combo 1 empties the combo and still adds the 28
        // bonus ticks.
        assertEquals(time - 1 + 28, game.timeRemaining);
        // Used once a round
        Phone.press(game, Phone.SOFT_LEFT);
        assertEquals(0, game.state);
    }

    @Test
    public void aWonRoundRaisesTheScoresOpensTheNextRoundAndItemAndTheLevel() throws Exception {
        Game game = play(Phone.menu());
        fire(game, 10);
        Phone.until(game, 20);
        assertTrue(game.newBestScore && game.levelUp && game.modeCleared);
        // A win stores the score as the best for the first mode and opens a third round and a
        // third item.
        assertEquals(300, game.scores[0]);
        assertTrue(game.cleared[0]);
        assertEquals(3, game.maxRound);
        assertEquals(3, game.itemCount);
        Phone.until(game, 22);
        int owned = 0;
        for (int i = 0; i < 6; i++) {
            owned += game.itemCounts[i];
        }
        // After state 22 the six item counts add up to 4.
        assertEquals(4, owned);
        Phone.until(game, 23);
        assertEquals(1, game.playerLevel);
        Phone.until(game, 82);
    }

    @Test
    public void aLostRoundChangesNoProgress() throws Exception {
        Game game = Phone.menu();
        // RIGHT then FIRE on the mode screen picks the next mode before the round starts.
        Phone.choose(game, 1);
        Phone.press(game, Canvas.RIGHT);
        Phone.press(game, Canvas.FIRE);
        Phone.ticks(game, 12);
        play(game);
        // Mode 2 runs 240 ticks with the status text.
        assertFalse(game.fastTimer);
        fire(game, 3);
        // Three hits do not win, so the results come as state 21, not 20.
        Phone.until(game, 21);
        assertFalse(game.levelUp || game.modeCleared);
        assertEquals(60, game.scores[0]);
        // The lost round's score is stored, but the open rounds and items stay at 2.
        assertEquals(2, game.maxRound);
        assertEquals(2, game.itemCount);
        Phone.until(game, 82);
    }

    // =============================================================================
    // HUD rules
    // =============================================================================
    @Test
    public void pendingPointsCountDownInGrowingSteps() throws Exception {
        Game game = Phone.game();
        // Larger pending amounts move in larger steps: 700 drops by 50, 250 by 20, 8 by 5, and the
        // last 3 go at once.
        game.addPoints(700);
        game.updateState(0, 71);
        assertEquals(650, game.pointsPending);
        game.pointsPending = 250;
        game.updateState(0, 71);
        assertEquals(230, game.pointsPending);
        game.pointsPending = 8;
        game.updateState(0, 71);
        assertEquals(3, game.pointsPending);
        game.updateState(0, 71);
        assertEquals(0, game.pointsPending);
        assertEquals(700, game.points);
    }

    @Test
    public void theComboCapsAtFiveAndOnlyAFullOneIsConsumed() throws Exception {
        Game game = Phone.game();
        for (int i = 0; i < 5; i++) {
            assertTrue(game.addCombo());
        }
        // The sixth addition is refused, so the combo holds at most five.
        assertFalse(game.addCombo());
        assertTrue(game.consumeCombo());
        assertEquals(0, game.combo);
        assertEquals(16, game.bonusFlashTimer);
        game.addCombo();
        // A combo of 1 is consumed only once autoComplete is set.
        assertFalse(game.consumeCombo());
        assertEquals(1, game.combo);
        game.autoComplete = true;
        assertTrue(game.consumeCombo());
        assertEquals(0, game.combo);
    }

    @Test
    public void theTimerCountsFourteenTicksASecond() throws Exception {
        Game game = Phone.game();
        game.setTimerSeconds(2);
        // Seconds are kept as ticks: 2 s × 14 = 28, and one more second makes 42.
        assertEquals(28, game.timeRemaining);
        assertTrue(game.fastTimer);
        game.addTimeSeconds(1);
        assertEquals(42, game.timeRemaining);
        game.updateState(0, 71);
        assertEquals(9, game.timeDisplay);
        game.setTimerSeconds(0);
        assertFalse(game.fastTimer);
    }

    @Test
    public void aStatusChangeTakesTwoTicks() throws Exception {
        Game game = Phone.game();
        game.statusTarget = 3;
        // The first update marks the flip and keeps the old index, the second takes the target,
        // and the third ends the flip.
        game.updateState(0, 71);
        assertEquals(0, game.statusIndex);
        assertTrue(game.statusFlip);
        game.updateState(0, 71);
        assertEquals(3, game.statusIndex);
        game.updateState(0, 71);
        assertFalse(game.statusFlip);
    }

    @Test
    public void blendColorStepsFromOneColorToTheOther() {
        // The cases fit from + (to − from) × step / (steps − 1) per channel with alpha forced to
        // FF: at step 1 of 3, red is 0x10 + 0x20 / 2 = 0x20 and blue 0x30 − 0x20 / 2 = 0x20.
        assertEquals(0xFFFF0000, GameScreen.blendColor(0x000000, 0xFF0000, 1, 2));
        assertEquals(0xFF102030, GameScreen.blendColor(0x102030, 0x302010, 0, 3));
        assertEquals(0xFF202020, GameScreen.blendColor(0x102030, 0x302010, 1, 3));
    }
}
