import java.io.IOException;

public class Game extends GameScreen {
    // -- Constants --
    // The states that the main menu's first five entries open: Play, Modes, Items, Rounds, Scores.
    // Help, About and Exit follow.
    private static final int[] menuStates = {10, 42, 40, 43, 41};

    // -- Flow --
    private int titleStage;
    private int transitionTarget;
    private int transitionTicks;
    private int resumeState;

    public Game(Main main) throws IOException {
        super(main);
        // A new player: round 1 of 19 open, items 1 and 2 open with three of item 1, none taken.
        maxRound = 2;
        roundIndex = 1;
        itemCount = 2;
        itemCounts[0] = 3;
        selectedOption = -1;
        loadResources();
        loadTexts();
        loadStage(0);
    }

    // =============================================================================
    // Flow
    // =============================================================================
    public void onStateChange(int newState) {
        int oldState = state;
        state = newState;
        switch (newState) {
            case 0:
                // The intro starts the round; the item screen (11) hands back to it as it was.
                if (oldState == 10) {
                    startPlay();
                }
                break;
            case 1:
                choose(menuTop + menuIndex);
                break;
            case 2:
                openMenu();
                break;
            case 20:
            case 21:
                selectedOption = -1;
                subtitle = miscTexts[newState];
                break;
            case 22:
                // The reward: one more of a random open item.
                itemIndex = Rng.next() % itemCount;
                itemCounts[itemIndex]++;
                subtitle = miscTexts[22];
                break;
            case 23:
                subtitle = miscTexts[27];
                break;
            case 92:
                try {
                    if (!loadStage(++titleStage)) {
                        openMenu();
                    }
                } catch (IOException e) {
                    throw new RuntimeException(e.toString());
                }
                break;
            default:
                break;
        }
    }

    public void startTransition(int transition, int ticks) {
        transitionTarget = transition;
        transitionTicks = ticks;
    }

    // Once a screen is done, the next of the flow follows 28 ticks (2 s) a step later: play after
    // the intro, the reward after a win, the level-up after the reward when the level rises, else
    // the menu (2). Calls while one is pending change nothing.
    public void advance(int steps) {
        if (transitionTicks > 0) {
            return;
        }
        int next = 2;
        if (state == 10) {
            next = 0;
        } else if (state == 20) {
            next = 22;
        } else if (state == 22 && levelUp) {
            next = 23;
            playerLevel++;
        }
        startTransition(next, 28 * steps);
    }

    public void tick() {
        if (state == 90) {
            return;
        }
        if (transitionTicks > 0 && --transitionTicks == 0) {
            setState(transitionTarget);
            return;
        }
        if (state == 0 && !finished) {
            if (--timeRemaining <= 0) {
                timeRemaining = 0;
                finished = true;
                endRound();
            }
            // The last 5 s (70 ticks) warn. The status text follows the combo, then warns too.
            timerWarning = timeRemaining < 70;
            if (!fastTimer) {
                statusTarget = timerWarning ? 6 : combo;
            }
        }
    }

    public synchronized void pause() {
        if (state != 90) {
            resumeState = state;
            paused = true;
            state = 90;
        }
    }

    protected void hideNotify() {
        pause();
    }

    private void openMenu() {
        for (int i = 0; i < 8; i++) {
            showMenuText(i);
        }
        openPanel();
    }

    private void choose(int entry) {
        if (entry < menuStates.length) {
            setState(menuStates[entry]);
        } else if (entry == 5) {
            StringBuffer help = new StringBuffer();
            for (int i = 0; i < TextStore.dialogue.length; i++) {
                help.append(TextStore.dialogue[i]).append('\n');
            }
            showMessage(2, help.toString());
        } else if (entry == 6) {
            showMessage(2, miscTexts[4]);
        } else {
            setState(31);
        }
    }

    // =============================================================================
    // Round
    // =============================================================================
    // Even modes run a 30 s clock, odd ones 240 ticks with the status text; modes 6 and 7 hide the
    // score and combo.
    private void startPlay() {
        resetState(0, 0, 0, 0);
        finished = false;
        timerWarning = false;
        autoComplete = false;
        hideStats = gameType >= 5;
        if ((gameType & 1) == 0) {
            setTimerSeconds(30);
        } else {
            fastTimer = false;
            setTimerTicks(240);
        }
    }

    private boolean canUseItem() {
        return selectedOption >= 0 && !autoComplete && itemCounts[selectedOption] > 0;
    }

    // A round is won with 100 points a round number (round 3 needs 300). A win with 300 points a
    // level raises the level, up to the third: from level 1 with 300, from level 2 with 600.
    private void endRound() {
        boolean won = points >= 100 * (opponentLevel + 1);
        newBestScore = points > scores[playerLevel];
        if (newBestScore) {
            scores[playerLevel] = points;
        }
        levelUp = won && playerLevel < 2 && points >= 300 * (playerLevel + 1);
        modeCleared = won && !cleared[gameType];
        if (won) {
            cleared[gameType] = true;
            maxRound = Math.max(maxRound, Math.min(20, opponentLevel + 3));
            itemCount = Math.min(6, itemCount + 1);
        }
        startTransition(won ? 20 : 21, 28);
    }

    // =============================================================================
    // Input
    // =============================================================================
    // Fire and the left soft key choose, the right soft key goes back, as the corners show.
    public int cornerIndex(int side) {
        if (side == 1) {
            return state >= 40 && state <= 43 || state == 81 || state == 31 ? 2 : -1;
        }
        if (state == 80 || state == 31 || state == 40 || state == 42 || state == 43) {
            return 0;
        }
        return state == 0 && canUseItem() ? 3 : -1;
    }

    public void onInput(int key, int modifier) {
        boolean choose = key == KEY_FIRE || key == KEY_SOFT_LEFT;
        switch (state) {
            case 0:
                if (finished) {
                    break;
                }
                if (key == KEY_FIRE) {
                    // A hit scores 10 points a combo step; a full combo is spent on 2 s more.
                    addHit();
                    addCombo();
                    addPoints(10 * combo);
                    if (consumeCombo()) {
                        addTimeSeconds(2);
                    }
                } else if (key == KEY_SOFT_LEFT && canUseItem()) {
                    itemIndex = selectedOption;
                    itemCounts[itemIndex]--;
                    autoComplete = true;
                    setState(11);
                }
                break;
            case 31:
                if (choose) {
                    main.destroyApp(true);
                    main.notifyDestroyed();
                } else {
                    openMenu();
                }
                break;
            case 40:
            case 41:
            case 42:
            case 43:
                if (key == KEY_SOFT_RIGHT) {
                    openMenu();
                } else if ((key == KEY_LEFT || key == KEY_RIGHT) && state != 41) {
                    changeSelection(state, key == KEY_LEFT ? -1 : 1);
                } else if (choose) {
                    pick();
                }
                break;
            case 80:
                if (key == KEY_UP || key == KEY_DOWN) {
                    moveMenu(key == KEY_UP ? -1 : 1);
                } else if (choose) {
                    setState(nextState);
                }
                break;
            case 81:
                if (key == KEY_UP || key == KEY_DOWN) {
                    scrollText(key == KEY_UP ? -1 : 1);
                } else {
                    setState(nextState);
                }
                break;
            case 90:
                paused = false;
                state = resumeState;
                break;
            case 91:
                setTitleReady();
                break;
            default:
                break;
        }
    }

    // Fire on a selection screen: a mode is always taken; an item only when open and owned, a
    // round only when open.
    private void pick() {
        if (state == 42) {
            gameType = modeIndex;
        } else if (state == 40 && itemIndex < itemCount && itemCounts[itemIndex] > 0) {
            selectedOption = itemIndex;
        } else if (state == 43 && roundIndex < maxRound) {
            opponentLevel = roundIndex - 1;
        } else {
            return;
        }
        openMenu();
    }
}
