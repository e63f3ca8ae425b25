/*
 * Runs a numbered-state game screen on a 128x128 canvas. setState resets the per-state animation
 * fields and wraps any message into textBuffer. updateState moves those fields on by one tick, and
 * paintState draws the current state from them. Subclasses react through onStateChange, onInput
 * and startTransition. The in-game HUD figures (points counting up, timer bar, combo, hit count)
 * are changed by the simulation methods and drawn only in state 0. loadStage runs the title image
 * sequence, and openPanel and showMessage open boxes that grow upward into view. loadResources and
 * loadTexts must run before painting, because every draw path uses font, the sprites and
 * miscTexts.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Only onStateChange, onInput and startTransition are left to subclasses. The rest reads inherited
 * BaseCanvas fields such as font, keys, nextState, menuY, menuHeight, menuItems, menuIndex and
 * contentHeight.
 */
public abstract class GameScreen extends BaseCanvas {
    // -- Constants --
    public static int displayMode = 0;

    /**
     * loadStage indexes this by stage. Entries 0 to 3 are the four title stages, and on stage 3 a
     * nonzero Settings.variant also loads entry 3 + variant as an overlay.
     */
    private static final String[] imagePaths = {
        "/cn.png", "/gf.png", "/rsg.png", "/title0.png", "/title1.png", "/title2.png", "/title3.png", "/title4.png"};

    /**
     * Time budget per title stage, reduced by the delta passed to updateState in state 91. Stage
     * 3's entry is set but never tested, because that stage waits for titleReady instead.
     */
    private static final int[] stageDurations = {3000, 2000, 2000, 3000};

    /**
     * Null here, so loadTexts falls back to the MIDlet-Version application property for the
     * %version% placeholder.
     */
    public static final String versionOverride = null;

    public static final int[] defaultSizes = {12, 12, 12};

    public static final int[][] layoutTable = {
        {2, 0, 3, 0, 0, 4, 0, 0, 5, 0, 0, 6},
        {8, 0, 9, 0, 0, 10, 0, 0, 11, 0, 0, 12},
        {14, 0, 0, 15, 0, 0, 0, 16, 0, 0, 0, 17}};

    public static final int[] titleTextIndices = {7, 13, 18};

    public static final int[] stepTable = {0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    public static final int[] typeTable = {0, 4, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 5, 6};
    public static final int[] countTable = {0, 1, 1, 1, 1, 1, 1};

    /**
     * Both tables are indexed by roundIndex 1 to 19 in changeSelection and fill the %c% and %s%
     * placeholders. For example, round 9 gives chapter 2, section 2.
     */
    private static final int[] roundChapters = {0, 0, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 0};
    private static final int[] roundSections = {0, 0, 1, 2, 3, 4, 5, 6, 1, 2, 3, 4, 5, 6, 1, 2, 3, 4, 5, 0};

    public static final int[] indexList = {
        0, 1, 2, 3
    };

    /**
     * Maps statusIndex to the miscTexts line shown in the HUD centre when the timer is neither
     * fast nor finished.
     */
    public static final int[] statusTextIds = {33, 34, 35, 36, 37, 38, 39};
    /**
     * Six entries, matching the 0 to 5 wrap of itemIndex in changeSelection. itemTextIds gives the
     * item name; optionTextIds is instead indexed by selectedOption in setState.
     */
    public static final int[] itemTextIds = {40, 41, 42, 43, 44, 45};
    public static final int[] optionTextIds = {46, 47, 48, 49, 50, 51};
    public static final int[] slotTextIds = {52, 53, 54, 55, 56, 57};
    /**
     * Both seven-entry tables follow modeIndex, which changeSelection wraps through 0 to 6.
     * modeTextIds gives the title and selectTextIds the wrapped description.
     */
    public static final int[] modeTextIds = {59, 60, 61, 62, 63, 64, 65};
    public static final int[] selectTextIds = {66, 67, 68, 69, 70, 71, 72};

    // -- State fields --
    public boolean paused;
    /**
     * Set only through setTitleReady while stage is 3. It is the sole way for the last title stage
     * to leave state 91.
     */
    public boolean titleReady;
    public int gameType;
    public boolean active = true;
    /**
     * When true, consumeCombo fills the combo to 5 first, so it always succeeds.
     */
    public boolean autoComplete = false;

    public int playerLevel;
    public int opponentLevel;
    public int itemIndex;
    public boolean[] slotUnlocked = new boolean[3];
    /**
     * In states 40 and 43 these limits decide locked display: an itemIndex at or above itemCount,
     * or a roundIndex at or above maxRound, shows miscTexts[28].
     */
    public int itemCount;
    public int maxRound;
    /**
     * Indexed by modeIndex in state 42 to pick iconOn or iconOff.
     */
    public boolean[] cleared = new boolean[7];
    public int[] itemCounts = new int[6];
    public int[] scores = new int[3];
    /**
     * These three results flags are drawn only in states 20 to 23, during the visible part of the
     * blink.
     */
    public boolean newBestScore;
    public boolean levelUp;
    public boolean modeCleared;

    /**
     * In state 10 this shows the loading line instead of the option text. In the HUD it adds a
     * progress bar at the bottom.
     */
    public boolean loading;
    public boolean hideStats;
    /**
     * A negative value means no option. State 10 then shows no message and finishes with
     * startTransition(0, 20) instead of advance(1).
     */
    public int selectedOption;

    public int score;
    /**
     * points is the true total and pointsPending the part not yet shown. The HUD draws points -
     * pointsPending, so it counts up while updateState drains pendings.
     */
    public int points;
    public int pointsPending;
    /**
     * A change of statusTarget shows one tick late. The first tick sets statusFlip, the next
     * copies the target, and a further tick clears the flip.
     */
    public int statusIndex;
    public int statusTarget;
    public boolean statusFlip;
    /**
     * timeRemaining is in ticks, 14 per second. timeDisplay holds recently added ticks still
     * hidden from the timer bar, drained by 5 per tick in state 0.
     */
    public int timeRemaining;
    public int timeDisplay;
    /**
     * setTimerSeconds sets this for any positive count. It changes the bar scale from 240 to 840
     * ticks and shows minutes and seconds instead of the status text.
     */
    public boolean fastTimer;
    public boolean timerWarning;
    public boolean finished;
    public int combo;
    /**
     * Each counts down once per tick in state 0. While nonzero, drawHud hides its flash icon on
     * ticks picked by a bit mask.
     */
    public int hitFlashTimer;
    public int comboFlashTimer;
    public int bonusFlashTimer;

    /**
     * setState clears it, so only a hook run afterwards can set it. When set, paintState draws the
     * side image at y 8 and this text sliding down by subtitleDelay.
     */
    public String subtitle;
    /**
     * Rewrapped into textBuffer whenever setState or changeSelection sets it. The paint paths draw
     * it only from that buffer.
     */
    public String message;
    public String[] menuTexts;
    public String[] miscTexts;

    /**
     * Row kinds listed in states 20 and 21 (resultRows) and 22 (rewardRows). paintState maps kinds
     * 6, 8, 10 and 11 to values; any other kind goes through rowFallbacks.
     */
    private static final int[] resultRows = {6, 8, 10};
    private static final int[] rewardRows = {10, 11, 12};
    /**
     * Indexed by itemIndex for an unmapped row kind. For example, kind 12 with itemIndex 2 is
     * labelled miscTexts[13].
     */
    private static final int[] rowFallbacks = {12, 14, 13, 13, 15, 14};

    // -- Text wrap workspace --
    private int[] textBuffer = new int[512];

    /**
     * Counts 11 down to 0 and wraps, once per tick. The mask 4080 covers bits 4 to 11, so blinking
     * text shows on phases 4 to 11 and hides on 0 to 3, 8 ticks in every 12.
     */
    public int blinkPhase;

    // -- Animation --
    private int stage;
    private int stageTimer;
    /**
     * Top-left of the current title image, set in loadStage so the image is centred on (64, 64).
     */
    private int imageX;
    private int imageY;

    /**
     * Maps the value from cornerIndex to a corner sprite frame; values 0 and 1 both give frame 0.
     */
    private static final int[] cornerFrames = {0, 0, 1, 2, 3, 4};
    /**
     * Computed in loadTexts from the widest of the first 30 menu texts and shared by every menu
     * row and the panel box.
     */
    private int panelX;
    private int panelWidth;
    /**
     * Width of the highlight bar, grown by 15 per tick in state 80 once menuBarDelay is spent.
     * menuBarDone picks the full bar's colour and is cleared after the bar is full.
     */
    private int menuBarFill;
    private int menuBarDelay;
    private boolean menuBarDone;

    /**
     * Box drawn by drawPanel. panelOffset starts equal to panelHeight and shrinks by 16 per tick
     * in states 82 and 83; the contents appear only when it reaches 0.
     */
    private int panelLeft;
    private int panelTop;
    private int panelBoxWidth;
    private int panelHeight;
    private int panelOffset;
    public int modeIndex;
    public int roundIndex;
    private int subtitleDelay;
    /**
     * Width of the centred clip used by drawSide. It rises 24 per tick and is capped at 128, so
     * from 0 it takes 6 ticks: 24, 48, 72, 96, 120, then 144 capped to 128.
     */
    private int clipWidth;
    /**
     * slideOffset is the pixel distance of sliding text from its rest position. slideDelay is the
     * number of ticks before it starts moving.
     */
    private int slideDelay;
    private int slideOffset;
    /**
     * rowCount is how many result rows are shown; rowDelay holds off the next row.
     */
    private int rowCount;
    private int rowDelay;
    /**
     * Indices into cursorOffsets that push the left/up and right/down arrows outward. They count
     * down per tick in states 40, 42 and 43, and follow held keys in state 81.
     */
    private int cursorLeft;
    private int cursorRight;

    private static final int[] scoreThresholds = {0, 10, 100, 500, 1000};
    private static final int[] scoreSteps = {5, 10, 20, 50, 500};
    private static final char[] digitChars = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};

    // -- Resources --
    private Image titleImage;
    private Image titleOverlay;
    private Image backgroundImage;
    private Sprite cursorSprite;
    private Image sideImage;
    private Image bannerImage;
    private Sprite itemSprite;
    private Image itemIcon;
    private Image iconOn;
    private Image iconOff;
    private Sprite arrowSprite;
    private Sprite cornerSprite;
    private Sprite flashSprite;

    /**
     * Pixel pushes of 0, 1 and 3 for the arrows, read through cursorLeft and cursorRight.
     */
    private static final int[] cursorOffsets = {0, 1, 3};

    // -- Reference --
    public Main main;

    public GameScreen(Main main) {
        super(main);
        // Kept so loadTexts can read the MIDlet-Version property.
        this.main = main;
    }

    // =============================================================================
    // State transition
    // =============================================================================
    public final void setState(int state) {
        // Every state starts with no message or subtitle and with the side image fully open; the
        // cases below set only what differs.
        message = null;
        subtitle = null;
        subtitleDelay = 0;

        clipWidth = 128;
        // Starting at 11, inside mask 4080, makes blinking text begin in its visible part.
        blinkPhase = 11;

        switch (state) {
            case 10:
                // The side image opens from zero width. The level labels wait 8 ticks, then slide
                // in from 40 pixels outside their spots.
                clipWidth = 0;
                slideDelay = 8;
                slideOffset = 40;
                if (selectedOption >= 0) {
                    message = miscTexts[optionTextIds[selectedOption]];
                }
                break;
            case 11:
                clipWidth = 0;
                // The item name starts at x = -40 and later moves right at 5 per tick until x 168,
                // off the right edge.
                slideOffset = -40;
                break;
            case 23:
                // The message uses the one-based level. The case then falls through to share the
                // results animation set-up.
                message = BaseCanvas.formatText(miscTexts[26], "%n%", playerLevel + 1);
            // fallthrough
            case 20:
            case 21:
            case 22:
                // Rows wait until both slideDelay (8) and subtitleDelay (16) have run out; the
                // first row then waits a further 4 ticks.
                subtitleDelay = 16;
                clipWidth = 0;
                slideDelay = 8;
                rowCount = 0;
                rowDelay = 4;
                break;
            case 40:
            case 42:
            case 43:
                cursorRight = 0;
                cursorLeft = 0;
                // Delta 0 fills message for the current index without moving it, and leaves both
                // arrow pushes at 0.
                changeSelection(state, 0);
                break;
            default:
                break;
        }
        // The hook runs after the defaults, so any message it sets is wrapped by the lines below.
        onStateChange(state);
        if (message != null) {
            wrapText(message, 116, textBuffer);
        }
    }

    // =============================================================================
    // State update (tick)
    // =============================================================================
    public final void updateState(int state, int delta) {
        if (--blinkPhase < 0) {
            blinkPhase = 11;
        }
        switch (state) {
            case 0:
                // Count the displayed points up towards the real total in growing steps
                if (pointsPending > 0) {
                    // The biggest threshold not above pointsPending picks the step, and it stops
                    // at 0. Example: 250 pending drops by 20 per tick, 700 by 50, 8 by 5, 3 to 0.
                    for (int i = scoreThresholds.length; --i >= 0; ) {
                        if (pointsPending >= scoreThresholds[i]) {
                            pointsPending -= scoreSteps[i];
                            break;
                        }
                    }
                    if (pointsPending < 0) {
                        pointsPending = 0;
                    }
                }
                // Hidden added time is released 5 ticks at a time, so the timer bar grows smoothly
                // rather than jumping.
                if (timeDisplay > 0) {
                    timeDisplay -= 5;
                    if (timeDisplay < 0) {
                        timeDisplay = 0;
                    }
                }
                if (hitFlashTimer > 0) {
                    hitFlashTimer--;
                }
                if (comboFlashTimer > 0) {
                    comboFlashTimer--;
                }
                if (bonusFlashTimer > 0) {
                    bonusFlashTimer--;
                }
                // A pending status change returns here, which also skips clearing statusFlip on
                // that tick.
                if (statusIndex != statusTarget) {
                    if (statusFlip) {
                        statusIndex = statusTarget;
                    } else {
                        statusFlip = true;
                    }
                    return;
                }
                if (statusFlip) {
                    statusFlip = false;
                    return;
                }
                return;
            case 10:
                // From a slideOffset of 40, the labels reach 0 on the 8th step of 5. The screen
                // then advances, or starts transition 0 when no option is selected.
                if (clipWidth < 128) {
                    clipWidth += 24;
                    if (clipWidth >= 128) {
                        clipWidth = 128;
                    }
                }
                if (slideDelay > 0) {
                    slideDelay--;
                    return;
                }
                if (slideOffset > 0) {
                    slideOffset -= 5;
                    if (slideOffset <= 0) {
                        if (selectedOption >= 0) {
                            advance(1);
                        } else {
                            startTransition(0, 20);
                        }
                        return;
                    }
                }
                return;
            case 11:
                if (clipWidth < 128) {
                    clipWidth += 24;
                    if (clipWidth >= 128) {
                        clipWidth = 128;
                    }
                } else if (slideOffset < 168) {
                    slideOffset += 5;
                } else {
                    // Once the name has passed x 168, the subclass hook is called with state 0.
                    onStateChange(0);
                }
                return;
            case 23:
            case 22:
            case 21:
            case 20:
                // slideDelay and subtitleDelay run one after the other, so state 23 advances on
                // the 25th tick after setState. States 20 to 22 then show a row every 5 ticks and
                // advance 5 ticks after the third row.
                if (clipWidth < 128) {
                    clipWidth += 24;
                    if (clipWidth >= 128) {
                        clipWidth = 128;
                    }
                }
                if (slideDelay > 0) {
                    slideDelay--;
                    return;
                }
                if (subtitleDelay > 0) {
                    subtitleDelay--;
                    return;
                }
                if (state == 23) {
                    advance(1);
                    return;
                }
                if (rowDelay > 0) {
                    rowDelay--;
                    return;
                }
                // Rows appear one every 5 ticks. rewardRows has the same length, so this bound also
                // serves state 22.
                if (rowCount < resultRows.length) {
                    rowCount++;
                    rowDelay = 4;
                } else {
                    advance(1);
                }
                return;
            case 40:
            case 42:
            case 43:
                // The pushes set by changeSelection ease back, one step per tick.
                if (cursorLeft > 0) {
                    cursorLeft--;
                }
                if (cursorRight > 0) {
                    cursorRight--;
                    return;
                }
                return;
            case 80:
                // The bar grows in steps of 15 and may pass panelWidth; paintState treats any
                // value at or above panelWidth as full.
                if (menuBarDelay > 0) {
                    menuBarDelay--;
                    return;
                }
                if (menuBarFill < panelWidth) {
                    menuBarFill += 15;
                    return;
                }
                // The full bar keeps the menuBarDone colour for one tick, then takes its settled
                // colour.
                if (menuBarDone) {
                    menuBarDone = false;
                }
                return;
            case 81:
                // Bits 1024 and 2048 of the held keys push the up and down arrows out, one step
                // per tick up to index 2, and they ease back once released.
                if ((keys & 1024) > 0) {
                    if (++cursorLeft >= cursorOffsets.length) {
                        cursorLeft = cursorOffsets.length - 1;
                    }
                } else if (cursorLeft > 0) {
                    cursorLeft--;
                }
                if ((keys & 2048) > 0) {
                    if (++cursorRight >= cursorOffsets.length) {
                        cursorRight = cursorOffsets.length - 1;
                        return;
                    }
                    return;
                }
                if (cursorRight > 0) {
                    cursorRight--;
                    return;
                }
                return;
            case 82:
            case 83:
                // The box opens by 16 per tick. With panelHeight 50, the offset goes 34, 18, 2,
                // then is clamped to 0, and the next tick switches state. Panel 82 goes to menu
                // state 80 with nextState 1; panel 83 goes to message state 81 with nextState 2.
                if (panelOffset <= 0) {
                    if (state == 82) {
                        nextState = 1;
                        setState(80);
                    } else {
                        nextState = 2;
                        setState(81);
                    }
                } else {
                    panelOffset -= 16;
                    if (panelOffset <= 0) {
                        panelOffset = 0;
                    }
                }
                return;
            case 91:
                // Stages 0 to 2 leave once stageTimer, reduced by each delta, goes negative. Stage
                // 3 leaves only after setTitleReady; both then go to state 92.
                if (stage == 3) {
                    if (!titleReady) {
                        return;
                    }
                } else {
                    if (stageTimer >= 0) {
                        stageTimer -= delta;
                    }
                    if (stageTimer >= 0) {
                        return;
                    }
                }
                setState(92);
                return;
            default:
                break;
        }
    }

    // =============================================================================
    // Abstract hooks
    // =============================================================================

    public abstract void onStateChange(int newState);

    public final void handleInput(int key, int modifier) {
        // Up and down restart the menu highlight animation before the subclass handles them.
        switch (key) {
            case KEY_UP:
            case KEY_DOWN:
                resetMenuBar();
                break;
            default:
                break;
        }
        // Every key, including up and down, still reaches the subclass.
        onInput(key, modifier);
    }

    public abstract void onInput(int key, int modifier);

    // =============================================================================
    // Render
    // =============================================================================
    public final void paintState(Graphics g, int state) {
        // Every state starts from the full-screen clip, because drawSide and the menu rows narrow
        // it.
        g.setClip(0, 0, 128, 128);
        switch (state) {
            case 10:
                drawBackground(g, true);
                drawSide(g, 35);
                g.setClip(0, 0, 128, 128);
                if (slideDelay <= 0) {
                    // Levels are shown one-based, so playerLevel 0 reads as 1.
                    String p1 = BaseCanvas.formatText(miscTexts[7], "%n%", playerLevel + 1);
                    String p2 = BaseCanvas.formatText(miscTexts[9], "%n%", opponentLevel + 1);
                    // The two labels slide in from opposite edges.
                    font.draw(g, p1, 6 - slideOffset, 30, Graphics.TOP | Graphics.LEFT);
                    font.draw(g, p2, 122 + slideOffset, 30, Graphics.TOP | Graphics.RIGHT);
                }
                // The status lines wait until both labels have reached their rest positions.
                if (slideOffset > 0) {
                    break;
                }
                if (loading) {
                    font.draw(g, miscTexts[17], 64, 50, Graphics.TOP | Graphics.HCENTER);
                } else if (selectedOption >= 0) {
                    font.draw(g, miscTexts[18], 64, 50, Graphics.TOP | Graphics.HCENTER);
                    drawWrapped(g, message, textBuffer, 64, 70, Graphics.HCENTER);
                }
                break;
            case 11: {
                drawBackground(g, true);
                drawSide(g, 35);
                g.setClip(0, 0, 128, 128);
                String name = miscTexts[itemTextIds[itemIndex]];
                font.draw(g, name, slideOffset, 30, Graphics.TOP | Graphics.HCENTER);
                break;
            }
            case 20:
            case 21:
            case 22:
            case 23: {
                drawBackground(g, true);
                if (subtitleDelay > 0) {
                    break;
                }
                // State 23 lists no rows; it shows its wrapped message and the points instead.
                int[] rowTable = null;
                if (state == 23) {
                    drawWrapped(g, message, textBuffer, 64, 20, Graphics.HCENTER);
                    font.draw(g, miscTexts[10], 6, 60, Graphics.TOP | Graphics.LEFT);
                    font.drawNumber(g, points, 122, 60, Graphics.TOP | Graphics.RIGHT);
                } else if (state == 22) {
                    rowTable = rewardRows;
                } else {
                    rowTable = resultRows;
                }
                if (rowTable != null) {
                    int i = 0;
                    int y = 40;
                    // Rows are drawn at y 40, 50 and 60, as far as rowCount allows, with the label
                    // on the left and the number on the right.
                    while (i < rowCount) {
                        int type;
                        int value;
                        switch (type = rowTable[i]) {
                            case 6:
                                value = playerLevel + 1;
                                break;
                            case 8:
                                value = opponentLevel + 1;
                                break;
                            case 10:
                                value = points;
                                break;
                            case 11:
                                value = itemCounts[itemIndex];
                                break;
                            default:
                                // An unmapped kind, such as 12 in rewardRows, takes its label from
                                // rowFallbacks by itemIndex and its number from Rng.next().
                                type = rowFallbacks[itemIndex];
                                value = Rng.next();
                                break;
                        }
                        font.draw(g, miscTexts[type], 6, y, Graphics.TOP | Graphics.LEFT);
                        font.drawNumber(g, value, 122, y, Graphics.TOP | Graphics.RIGHT);
                        i++;
                        y += 10;
                    }
                }
                if ((1 << blinkPhase & 4080) != 0) {
                    if (newBestScore) {
                        font.draw(g, miscTexts[23], 64, 82, Graphics.TOP | Graphics.HCENTER);
                    }
                    if (levelUp) {
                        // playerLevel + 2 is the next level shown one-based.
                        String text = BaseCanvas.formatText(miscTexts[24], "%n%", playerLevel + 2);
                        font.draw(g, text, 64, 94, Graphics.TOP | Graphics.HCENTER);
                    }
                    if (modeCleared) {
                        font.draw(g, miscTexts[25], 64, 106, Graphics.TOP | Graphics.HCENTER);
                    }
                }
                break;
            }
            case 31:
                // An opaque black fill behind a single centred line.
                g.setColor(-16777216);
                g.fillRect(0, 0, 128, 128);
                font.draw(g, miscTexts[73], 64, 64, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 40: {
                drawBackground(g, false);
                String name = miscTexts[itemTextIds[itemIndex]];
                font.draw(g, name, 64, 18, Graphics.TOP | Graphics.HCENTER);
                drawWrapped(g, message, textBuffer, 64, 60, Graphics.HCENTER);
                // Locked items show only the locked text. Unlocked ones show the icon, the item
                // frame and the owned count padded to six digits.
                if (itemIndex >= itemCount) {
                    font.draw(g, miscTexts[28], 64, 40, Graphics.TOP | Graphics.HCENTER);
                } else {
                    String ownedText = new StringBuffer().append(miscTexts[16]).append(" ").append(padNumber(itemCounts[itemIndex])).toString();
                    font.draw(g, ownedText, 64, 110, Graphics.TOP | Graphics.HCENTER);
                    g.drawImage(itemIcon, 53, 37, Graphics.TOP | Graphics.LEFT);
                    itemSprite.draw(g, 51, 25, itemIndex);
                }
                // The left arrow moves left and the right arrow moves right by the push, so a new
                // selection nudges the arrow on that side.
                arrowSprite.draw(g, 6 - cursorOffsets[cursorLeft], 40, 2);
                arrowSprite.draw(g, 108 + cursorOffsets[cursorRight], 40, 3);
                break;
            }
            case 41: {
                drawBackground(g, false);
                int i = 0;
                int y = 30;
                // The three scores sit at y 30, 60 and 90, each under a one-based label built from
                // miscTexts[7].
                for (; i < 3; i++, y += 30) {
                    String label = BaseCanvas.formatText(miscTexts[7], "%n%", i + 1);
                    String value = padNumber(scores[i]);
                    font.draw(g, label, 64, y, Graphics.TOP | Graphics.HCENTER);
                    font.draw(g, value, 64, y + 10, Graphics.TOP | Graphics.HCENTER);
                }
                break;
            }
            case 42:
                drawBackground(g, false);
                g.drawImage(bannerImage, 64, 85, Graphics.TOP | Graphics.HCENTER);
                font.draw(g, miscTexts[modeTextIds[modeIndex]], 64, 80, Graphics.TOP | Graphics.HCENTER);
                drawWrapped(g, message, textBuffer, 6, 94, Graphics.LEFT);
                // The mode's cleared flag picks which icon is centred at (64, 47).
                g.drawImage(cleared[modeIndex] ? iconOn : iconOff, 64, 47, Graphics.HCENTER | Graphics.VCENTER);
                arrowSprite.draw(g, 6 - cursorOffsets[cursorLeft], 40, 2);
                arrowSprite.draw(g, 108 + cursorOffsets[cursorRight], 40, 3);
                break;
            case 43: {
                drawBackground(g, false);
                // textBuffer[1] is used as the wrapped block's height, so the block is centred on
                // y 47. For example, a height of 20 starts it at y 37.
                int y = 47 - (textBuffer[1] >> 1);
                drawWrapped(g, message, textBuffer, 64, y, Graphics.HCENTER);
                if (roundIndex >= maxRound) {
                    font.draw(g, miscTexts[28], 64, 70, Graphics.TOP | Graphics.HCENTER);
                }
                arrowSprite.draw(g, 6 - cursorOffsets[cursorLeft], 40, 2);
                arrowSprite.draw(g, 108 + cursorOffsets[cursorRight], 40, 3);
                break;
            }
            case 80:
            case 82: {
                drawBackground(g, false);
                drawPanel(g);
                // The rows appear only once the box has finished opening.
                if (panelOffset > 0) {
                    break;
                }
                // Each row is 15 pixels high and the rows are 9 + lineHeight apart. With a line
                // height of 8, a row starts every 17 pixels, leaving a 2-pixel gap.
                int top = menuY - 4;
                int spacing = 9 + font.lineHeight;
                if (displayMode == 8) {
                    top -= 10;
                }
                int i = 0;
                int y = top;
                while (i < menuItems.length) {
                    // The per-row clip keeps the bar fill and corner sprites inside that row.
                    g.setClip(panelX, y, panelWidth, 15);
                    if (i == menuIndex) {
                        if (menuBarFill < panelWidth) {
                            g.setColor(-15979168);
                        } else if (menuBarDone) {
                            g.setColor(-8853249);
                        } else {
                            g.setColor(-15504240);
                        }
                        g.fillRect(panelX, y, panelWidth, 15);
                        // Highlight bar grows outward from the centre of the row
                        if (menuBarFill > 0 && menuBarFill < panelWidth) {
                            // The inset centres the bar. With panelWidth 60 and fill 30, the inset
                            // is 15 and the bar spans 15 to 45, with 1-pixel edge lines at both
                            // ends.
                            int inset = panelWidth - menuBarFill >> 1;
                            g.setColor(-15504240);
                            g.fillRect(panelX + inset, y, menuBarFill, 15);
                            g.setColor(-14429194);
                            g.fillRect(panelX + inset, y, 1, 15);
                            g.fillRect(panelX + inset + menuBarFill - 1, y, 1, 15);
                        }
                        g.setColor(-1);
                        g.drawRect(panelX, y, panelWidth - 1, 14);
                        g.setColor(-15952388);
                        g.drawRect(panelX + 1, y + 1, panelWidth - 3, 12);
                        // The four 7-pixel corner frames 0 to 3 sit one pixel outside the row's
                        // corners.
                        cursorSprite.draw(g, panelX - 1, y - 1, 0);
                        cursorSprite.draw(g, panelX + panelWidth + 1 - 7, y - 1, 1);
                        cursorSprite.draw(g, panelX - 1, y + 15 + 1 - 7, 2);
                        cursorSprite.draw(g, panelX + panelWidth + 1 - 7, y + 15 + 1 - 7, 3);
                    } else {
                        g.setColor(-15979168);
                        g.fillRect(panelX, y, panelWidth, 15);
                        g.setColor(-16747521);
                        g.drawRect(panelX, y, panelWidth - 1, 14);
                    }
                    i++;
                    y += spacing;
                }
                // The clip is widened again before drawMenu draws the row text.
                g.setClip(0, 0, 128, 128);
                drawMenu(g);
                break;
            }
            case 81:
            case 83: {
                drawBackground(g, false);
                drawPanel(g);
                if (panelOffset > 0) {
                    break;
                }
                g.setClip(0, 0, 128, 128);
                // The message is centred on y 70 by half of contentHeight. scrollFlags bits 1 and
                // 2 show the up and down arrows, pushed out by the state 81 key holds.
                drawMessage(g, 6, 70 - (contentHeight >> 1), Graphics.HCENTER);
                int flags = scrollFlags();
                if ((flags & 1) > 0) {
                    arrowSprite.draw(g, 57, 26 - cursorOffsets[cursorLeft], 0);
                }
                if ((flags & 2) > 0) {
                    arrowSprite.draw(g, 57, 100 + cursorOffsets[cursorRight], 1);
                }
                break;
            }
            case 90:
                g.setColor(-16777216);
                g.fillRect(0, 0, 128, 128);
                font.draw(g, miscTexts[30], 64, 45, Graphics.TOP | Graphics.HCENTER);
                font.draw(g, miscTexts[31], 64, 55, Graphics.TOP | Graphics.HCENTER);
                break;
            case 91:
                // titleImage is null after loadStage runs out of stages, so nothing is drawn then.
                if (titleImage == null) {
                    break;
                }
                g.setColor(-1);
                g.fillRect(0, 0, 128, 128);
                g.drawImage(titleImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
                if (titleOverlay != null) {
                    // The overlay is aligned to the bottom-right corner of the title image.
                    g.drawImage(titleOverlay, imageX + (titleImage.getWidth() - titleOverlay.getWidth()), imageY + (titleImage.getHeight() - titleOverlay.getHeight()), Graphics.TOP | Graphics.LEFT);
                }
                // The prompt blinks only on the last stage, while it waits for setTitleReady.
                if (stage == 3 && (1 << blinkPhase & 4080) != 0) {
                    font.draw(g, miscTexts[32], 64, 120, Graphics.TOP | Graphics.HCENTER);
                }
                break;
            default:
                break;
        }
        if (subtitle != null) {
            // The side image sits behind the subtitle at y 8, inside the current clipWidth.
            drawSide(g, 8);
        }
        g.setClip(0, 0, 128, 128);
        // In the menu states, the wrapped message block ends at y 112.
        if ((state == 80 || state == 82) && message != null) {
            int y = 112 - textBuffer[1];
            drawWrapped(g, message, textBuffer, 64, y, Graphics.HCENTER);
        }
        if (subtitle != null) {
            // The subtitle starts subtitleDelay pixels above y 3 and drops as the delay counts
            // down.
            font.draw(g, subtitle, 64, 3 - subtitleDelay, Graphics.TOP | Graphics.HCENTER);
        }
        // cornerIndex is asked about both bottom corners; a negative result means no sprite there.
        int bl = cornerIndex(0);
        int br = cornerIndex(1);
        if (bl >= 0) {
            cornerSprite.draw(g, 2, 117, cornerFrames[bl]);
        }
        if (br >= 0) {
            cornerSprite.draw(g, 115, 117, cornerFrames[br]);
        }
        // The HUD is drawn last so it stays above everything else in state 0.
        if (state == 0) {
            drawHud(g);
        }
    }

    // =============================================================================
    // Public utilities
    // =============================================================================

    public static int blendColor(int from, int to, int step, int total) {
        // Blends each colour channel linearly, giving from at step 0 and to at step total - 1; the
        // alpha is forced opaque. total must be at least 2. For example, from black to 0xFF0000 at
        // step 1 of 3 gives red 255 * 1 / 2 = 127.
        int r0 = (from & 16711680) >> 16;
        int g0 = (from & 65280) >> 8;
        int b0 = from & 255;
        int r1 = ((to & 16711680) >> 16) - r0;
        int g1 = ((to & 65280) >> 8) - g0;
        int b1 = (to & 255) - b0;
        return -16777216 | r0 + r1 * step / (total - 1) << 16 | g0 + g1 * step / (total - 1) << 8 | b0 + b1 * step / (total - 1);
    }

    private void drawBackground(Graphics g, boolean solid) {
        // A flat fill is used when a solid background is asked for or when no image is loaded.
        if (!solid && backgroundImage != null) {
            g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            return;
        }
        g.setColor(-16510936);
        g.fillRect(0, 0, 128, 128);
    }

    private void drawSide(Graphics g, int y) {
        // The clip is centred horizontally; for example, a clipWidth of 48 spans x 40 to 88. The
        // clip stays set after this returns, so callers reset it.
        g.setClip(128 - clipWidth >> 1, 0, clipWidth, 128);
        g.drawImage(sideImage, 0, y, Graphics.TOP | Graphics.LEFT);
    }

    private void drawPanel(Graphics g) {
        // The bottom edge stays at panelTop + panelHeight while panelOffset shrinks, so the box
        // grows upwards.
        int py = panelTop + panelOffset;
        int ph = panelHeight - panelOffset;
        // The same 10-pixel lift as the menu rows keeps those rows inside the box.
        if (displayMode == 8) {
            py -= 10;
        }
        g.setColor(-16443589);
        g.fillRect(panelLeft, py, panelBoxWidth, ph);
        g.setColor(-16755777);
        g.drawRect(panelLeft + 1, py + 1, panelBoxWidth - 3, ph - 3);
    }

    private void drawHud(Graphics g) {
        g.setClip(0, 0, 128, 128);
        if (loading) {
            int elapsed = Timer.now();
            // The progress bar is twice as wide as Timer.now() and drawn inside the 52-pixel
            // frame.
            int barWidth = elapsed * 50 / 25;
            g.setColor(-16777216);
            g.fillRect(37, 121, 54, 6);
            g.setColor(-1);
            g.drawRect(38, 122, 51, 3);
            g.setColor(-65536);
            g.fillRect(39, 123, barWidth, 2);
        }

        // HUD background
        g.setColor(-15724528);
        g.fillRect(0, 0, 128, 9);

        // Timer bar border
        g.setColor(-15389117);
        g.fillRect(34, 2, 61, 7);
        g.setColor(-8869428);
        g.drawRect(34, 2, 60, 6);

        if (timeRemaining > 0) {
            // Subtracting timeDisplay lets added time fill in gradually. With the fast timer, 420
            // ticks gives 59 * 420 / 840 = 29 pixels, and 840 ticks or more gives the full 59.
            int width = 59 * (timeRemaining - timeDisplay);
            width = fastTimer ? width / 840 : width / 240;
            if (width > 59) {
                width = 59;
            }
            if (timerWarning) {
                g.setColor(-3203297);
            } else {
                g.setColor(-7811584);
            }
            g.fillRect(35, 3, width, 5);
        }

        font.colorIndex = 0;
        // The score also shows while hideStats is set, if an option is selected.
        if (!hideStats || selectedOption >= 0) {
            font.drawNumber(g, score, 10, 1, Graphics.TOP | Graphics.LEFT);
        }
        if (!hideStats) {
            font.drawNumber(g, combo, 27, 1, Graphics.TOP | Graphics.LEFT);
        }
        font.colorIndex = 3;
        // The lagging total is shown with six digits, so 1234 reads 001234.
        int pointsNow = points - pointsPending;
        char[] digits = formatDigits(pointsNow, 6, 0, 0);
        font.drawChars(g, digits, 96, 1);

        if (finished) {
            font.draw(g, miscTexts[19], 64, 0, Graphics.TOP | Graphics.HCENTER);
        } else if (fastTimer) {
            // MMSS digits with a ':' after the first digit. For example, 1050 ticks is 75 seconds,
            // which is 1 minute 15, so the value is 115 and the text reads 1:15.
            int seconds = timeRemaining / 14;
            int minutes = seconds / 60;
            int display = minutes * 100 + (seconds - minutes * 60);
            char[] parts = formatDigits(display, 3, 58, 1);
            font.drawChars(g, parts, 55, 0);
        } else {
            font.draw(g, miscTexts[statusTextIds[statusIndex]], 64, 1, Graphics.TOP | Graphics.HCENTER);
        }

        // The icon stays visible on timer values 1, 2, 4, 6 and 9 (mask 598) and when the timer is
        // 0, so it flickers as the timer counts down from 10.
        boolean hitFlash = hitFlashTimer > 0 && (1 << hitFlashTimer & 598) == 0;
        if (!hitFlash) {
            flashSprite.draw(g, 2, 1, 0);
        }

        boolean bonusFlash;
        // The 16-tick bonus flash uses its own mask and takes precedence over the combo flash.
        if (bonusFlashTimer > 0) {
            bonusFlash = (1 << bonusFlashTimer & 26282) == 0;
        } else {
            bonusFlash = comboFlashTimer > 0 && (1 << comboFlashTimer & 598) == 0;
        }
        if (!bonusFlash) {
            flashSprite.draw(g, 19, 1, 1);
        }
        // Restores the font's default colour, which loadResources set to 2.
        font.colorIndex = 2;
    }

    // =============================================================================
    // Simulation
    // =============================================================================
    public final boolean addCombo() {
        boolean added = false;
        // The combo is capped at 5. Once full, this returns false and does not restart the flash.
        if (combo < 5) {
            combo++;
            comboFlashTimer = 10;
            added = true;
        }
        return added;
    }

    public final boolean consumeCombo() {
        boolean consumed = false;
        // Succeeds only at 5, resetting the combo to 0 and starting the 16-tick bonus flash.
        if (autoComplete) {
            combo = 5;
        }
        if (combo >= 5) {
            combo = 0;
            bonusFlashTimer = 16;
            consumed = true;
        }
        return consumed;
    }

    public final void addPoints(int amount) {
        points += amount;
        // The total changes at once, but the HUD shows the amount as a count-up.
        pointsPending += amount;
    }

    public final void addTimeSeconds(int seconds) {
        // 14 ticks make a second, the same rate used by setTimerSeconds and drawHud.
        addTimeTicks(14 * seconds);
    }

    public final void addTimeTicks(int ticks) {
        timeRemaining += ticks;
        // Added ticks start hidden from the timer bar and are released by updateState.
        timeDisplay += ticks;
    }

    public final void resetState(int newPoints, int newScore, int newCombo, int newStatus) {
        // Also clears the flash timers, the status delay and the pending count-up, so the HUD
        // shows the new values at once.
        points = newPoints;
        score = newScore;
        combo = newCombo;
        hitFlashTimer = 0;
        comboFlashTimer = 0;
        bonusFlashTimer = 0;
        statusIndex = newStatus;
        statusTarget = newStatus;
        statusFlip = false;
        clearPointsPending();
    }

    public final void clearPointsPending() {
        // The HUD points jump straight to the true total.
        pointsPending = 0;
    }

    public final void setTimerSeconds(int seconds) {
        // Any positive number of seconds turns on the fast-timer display and scale.
        fastTimer = seconds > 0;
        setTimerTicks(14 * seconds);
    }

    public final void setTimerTicks(int ticks) {
        // The whole new time shows on the bar at once, with nothing held back.
        timeRemaining = ticks;
        timeDisplay = 0;
    }

    public final void addHit() {
        score++;
        hitFlashTimer = 10;
    }

    // Zero-padded digits of value; when separatorStart > 0 the separator char is put at that position
    private static char[] formatDigits(int value, int width, int separator, int separatorStart) {
        // The divisor starts at 10^(width-1), and each digit is found by repeated subtraction.
        // value must be non-negative and below 10^width, because digitChars has ten entries. For
        // example, 1234 at width 6 gives 001234.
        int divisor = 1;
        for (int i = width; --i > 0; ) {
            divisor *= 10;
        }
        if (separatorStart > 0) {
            width++;
        }
        char[] result = new char[width];
        int digitIndex = 0;
        int digit = 0;
        int remaining = value;
        while (divisor > 0) {
            char ch;
            // The separator takes a slot without changing divisor. For 115 at width 3 with
            // separatorStart 1, the slots fill as 1, :, 1, 5.
            if (separatorStart > 0 && digitIndex == separatorStart) {
                ch = (char) separator;
            } else {
                if (remaining >= divisor) {
                    remaining -= divisor;
                    digit++;
                    continue;
                }
                ch = digitChars[digit];
                digit = 0;
                divisor /= 10;
            }
            result[digitIndex++] = ch;
        }
        return result;
    }

    private static String padNumber(int value) {
        // Pads to at least six characters, so 42 becomes 000042; longer strings are left
        // unchanged.
        String result = Integer.toString(value);
        while (result.length() < 6) {
            result = new StringBuffer().append("0").append(result).toString();
        }
        return result;
    }

    // =============================================================================
    // Loading
    // =============================================================================

    public abstract void startTransition(int transition, int ticks);

    public final boolean loadStage(int stageIndex) throws IOException {
        // The previous images and cache are dropped first. From stage 4 on this returns false with
        // titleImage null, which leaves state 91 blank.
        stage = stageIndex;
        titleImage = null;
        titleOverlay = null;
        BaseCanvas.clearCache();
        if (stageIndex >= 4) {
            return false;
        }
        titleImage = Image.createImage(imagePaths[stageIndex]);
        // Only stage 3 gets an overlay, chosen by the variant from the entries after index 3.
        if (Settings.variant != 0 && stageIndex == 3) {
            titleOverlay = Image.createImage(imagePaths[stageIndex + Settings.variant]);
        }
        int iw = titleImage.getWidth();
        int ih = titleImage.getHeight();
        // Centring on 64: for example, an image 100 wide is placed at x 14.
        imageX = 64 - (iw >> 1);
        imageY = 64 - (ih >> 1);
        stageTimer = stageDurations[stageIndex];
        setState(91);
        return true;
    }

    public final void setTitleReady() {
        // Calls outside the last stage are ignored, so an early call cannot skip the sequence.
        if (stage == 3) {
            titleReady = true;
        }
    }

    // =============================================================================
    // Menu / Selection
    // =============================================================================
    public final void openPanel() {
        // The panel reaches 4 pixels past the rows on each side and begins 4 pixels above the
        // first row at menuY - 4. Its offset equals its height, so it opens from collapsed.
        setCenter(64, 70);
        panelLeft = panelX - 4;
        panelBoxWidth = panelWidth + 8;
        panelTop = menuY - 4 - 4;
        panelHeight = menuHeight + 15 + 8 - font.lineHeight;
        panelOffset = panelHeight;
        resetMenuBar();
        // Clearing the delay after resetMenuBar lets the bar start growing immediately once the
        // menu appears.
        menuBarDelay = 0;
        clearText();
        setState(82);
    }

    public final void resetMenuBar() {
        // Up and down call this through handleInput, so each move waits 5 ticks, then regrows the
        // bar from the centre.
        menuBarFill = 0;
        menuBarDelay = 5;
        menuBarDone = true;
    }

    public final void showMenuText(int index) {
        showLine(menuTexts[index]);
    }

    public final void showMessage(int type, String text) {
        // The box is 122 wide and rounded up to an even height, then centred on y 70. For example,
        // contentHeight 31 gives height 42 and top 49.
        showText(type, text, textBuffer, 116, 7);
        panelBoxWidth = 122;
        panelLeft = 3;
        int h = contentHeight + 10;
        if ((h & 1) > 0) {
            h++;
        }
        panelHeight = h;
        panelTop = 70 - (panelHeight >> 1);
        panelOffset = panelHeight;
        cursorRight = 0;
        cursorLeft = 0;
        clearText();
        setState(83);
    }

    public final void changeSelection(int state, int delta) {
        // Each selector wraps at both ends. Other states leave message null.
        message = null;
        if (state == 42) {
            modeIndex += delta;
            if (modeIndex < 0) {
                modeIndex = 6;
            } else if (modeIndex >= 7) {
                modeIndex = 0;
            }
            message = miscTexts[selectTextIds[modeIndex]];
        } else if (state == 40) {
            itemIndex += delta;
            if (itemIndex < 0) {
                itemIndex = 5;
            } else if (itemIndex >= 6) {
                itemIndex = 0;
            }
            if (itemIndex < itemCount) {
                message = miscTexts[slotTextIds[itemIndex]];
            } else {
                message = miscTexts[58];
            }
        } else if (state == 43) {
            roundIndex += delta;
            // Rounds run from 1 to 19, so stepping back from 1 gives 19. The first and last rounds
            // use their own format lines, 76 and 77.
            if (roundIndex < 1) {
                roundIndex = 19;
            } else if (roundIndex > 19) {
                roundIndex = 1;
            }
            int formatId = 75;
            if (roundIndex == 1) {
                formatId = 76;
            } else if (roundIndex == 19) {
                formatId = 77;
            }
            int chapter = roundChapters[roundIndex];
            int section = roundSections[roundIndex];
            message = BaseCanvas.formatTextMulti(miscTexts[formatId], new String[]{"%c%", "%s%"}, new int[]{chapter, section});
        }
        // The arrow on the side of the move is pushed out; updateState then lets it ease back.
        if (delta < 0) {
            cursorLeft = cursorOffsets.length;
        } else if (delta > 0) {
            cursorRight = cursorOffsets.length;
        }
        if (message != null) {
            wrapText(message, 116, textBuffer);
        }
    }

    // =============================================================================
    // Resources
    // =============================================================================
    public final void loadResources() throws IOException {
        // The font also gets digitChars as its charset and is shared with TextStore.
        font = new BitmapFont("/font_8x8.cf");
        font.setCharset(digitChars);
        font.colorIndex = 2;
        TextStore.font = font;
        loadPreload("/preload.bin");
        // After loadPreload these calls take no resource names, so each field's asset follows from
        // its place in this sequence.
        backgroundImage = readImage();
        sideImage = readImage();
        bannerImage = readImage();
        cornerSprite = loadSprite(11, 11);
        arrowSprite = loadSprite(14, 14);
        cursorSprite = loadSprite(7, 7);
        flashSprite = loadSprite(7, 7);
        itemSprite = loadSprite(26, 31);
        itemIcon = readImage();
        iconOn = readImage();
        iconOff = readImage();
        finishLoad();
    }

    public final void loadTexts() throws IOException {
        miscTexts = null;
        menuTexts = null;
        TextStore.dialogue = null;
        BaseCanvas.clearCache();
        try {
            // A requested variant replaces the current one unless forceDefault is set. The variant
            // then picks the folder for all three text files.
            if (Settings.requestedVariant != -1 && !Settings.forceDefault) {
                Settings.variant = Settings.requestedVariant;
            }
            menuTexts = BaseCanvas.readLines(new StringBuffer().append("/").append(Settings.variantDirs[Settings.variant]).append("/menu.bin").toString());
            miscTexts = BaseCanvas.readLines(new StringBuffer().append("/").append(Settings.variantDirs[Settings.variant]).append("/misc.bin").toString());
            TextStore.dialogue = BaseCanvas.readLines(new StringBuffer().append("/").append(Settings.variantDirs[Settings.variant]).append("/dialogue.bin").toString());
        } catch (IOException e) {
            // silently ignore
        }
        String ver = versionOverride;
        if (ver == null) {
            ver = main.getAppProperty("MIDlet-Version");
        }
        // The version string is filled into the %version% placeholder of miscTexts[4].
        miscTexts[4] = BaseCanvas.formatText(miscTexts[4], "%version%", ver);
        panelWidth = 0;
        // The widest of menuTexts 0 to 29 sets panelWidth, rounded up to even and padded by 6,
        // then centred on x 64. For example, a width of 81 becomes 82, then 88, with panelX 20.
        int i = 30;
        while (--i >= 0) {
            int w = font.measure(menuTexts[i]);
            if (w > panelWidth) {
                panelWidth = w;
            }
        }
        if ((panelWidth & 1) > 0) {
            panelWidth++;
        }
        panelWidth += 6;
        panelX = 64 - (panelWidth >> 1);
    }
}
