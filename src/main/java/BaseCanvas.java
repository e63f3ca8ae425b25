import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BaseCanvas extends Canvas implements Runnable {
    // -- Constants --
    // handleInput's keys. While a key is held, keys has bit 10 + key set: 1024 up, 2048 down.
    public static final int KEY_UP = 0;
    public static final int KEY_DOWN = 1;
    public static final int KEY_LEFT = 2;
    public static final int KEY_RIGHT = 3;
    public static final int KEY_FIRE = 4;
    public static final int KEY_SOFT_LEFT = 5;
    public static final int KEY_SOFT_RIGHT = 6;
    public static final int KEY_OTHER = 7;

    // 14 ticks a second, so one tick is 71 ms.
    public static final int TICK_MS = 1000 / 14;

    // At most five menu lines show at once; the window scrolls with the highlight.
    private static final int MENU_ROWS = 5;

    private static Hashtable cache = new Hashtable();

    // -- State --
    public int state;
    public int nextState;
    public int keys;
    public BitmapFont font;
    private boolean running;

    // -- Menu panel --
    public String[] menuItems = new String[0];
    public int menuIndex;
    public int menuTop;
    public int menuY;
    public int menuHeight;
    private Vector lines = new Vector();
    private String[] allItems;
    private int menuX;

    // -- Text panel --
    public int contentHeight;
    private String shownText;
    private int[] shownBuffer;
    private int shownWidth;
    private int shownColor;
    private int firstLine;
    private int shownLines;

    // -- Loading --
    private DataInputStream preload;

    public BaseCanvas(Main main) {
        setFullScreenMode(true);
    }

    // =============================================================================
    // Hooks
    // =============================================================================
    public abstract void updateState(int state, int delta);

    public abstract void paintState(Graphics g, int state);

    public abstract void handleInput(int key, int modifier);

    public abstract int cornerIndex(int side);

    public abstract void advance(int steps);

    public abstract void tick();

    // =============================================================================
    // Loop and input
    // =============================================================================
    public void start() {
        running = true;
        new Thread(this).start();
    }

    public void stop() {
        running = false;
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            step((int) (now - last));
            last = now;
            try {
                Thread.sleep(Math.max(1, TICK_MS - (System.currentTimeMillis() - now)));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    // One tick: the state's update, the game's own tick, then a repaint.
    public synchronized void step(int delta) {
        updateState(state, delta);
        tick();
        repaint();
    }

    protected synchronized void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        paintState(g, state);
    }

    protected synchronized void keyPressed(int keyCode) {
        int key = toKey(keyCode);
        keys |= 1 << 10 + key;
        handleInput(key, keyCode);
    }

    protected synchronized void keyReleased(int keyCode) {
        keys &= ~(1 << 10 + toKey(keyCode));
    }

    // The soft keys are -6 (left) and -7 (right); other keys go by their game action.
    private int toKey(int keyCode) {
        if (keyCode == -6 || keyCode == -7) {
            return keyCode == -6 ? KEY_SOFT_LEFT : KEY_SOFT_RIGHT;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return KEY_UP;
            case DOWN:
                return KEY_DOWN;
            case LEFT:
                return KEY_LEFT;
            case RIGHT:
                return KEY_RIGHT;
            case FIRE:
                return KEY_FIRE;
            default:
                return KEY_OTHER;
        }
    }

    // =============================================================================
    // Text
    // =============================================================================
    public static String formatText(String text, String key, int value) {
        return formatText(text, key, Integer.toString(value));
    }

    // Every occurrence of key is replaced. Example: ("%n% of %n%", "%n%", "2") gives "2 of 2".
    public static String formatText(String text, String key, String value) {
        StringBuffer result = new StringBuffer();
        int from = 0;
        for (int at; (at = text.indexOf(key, from)) >= 0; from = at + key.length()) {
            result.append(text.substring(from, at)).append(value);
        }
        return result.append(text.substring(from)).toString();
    }

    public static String formatTextMulti(String text, String[] keys, int[] values) {
        for (int i = 0; i < keys.length; i++) {
            text = formatText(text, keys[i], values[i]);
        }
        return text;
    }

    // The UTF-8 lines of a resource, kept by path until clearCache. Empty lines stay, so line i
    // is entry i.
    public static String[] readLines(String path) throws IOException {
        String[] result = (String[]) cache.get(path);
        if (result != null) {
            return result;
        }
        InputStream in = BaseCanvas.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException(path);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; ) {
            bytes.write(b);
        }
        in.close();
        String text = new String(bytes.toByteArray(), "UTF-8");
        Vector found = new Vector();
        for (int from = 0, end; from < text.length(); from = end + 1) {
            end = text.indexOf('\n', from);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(from, end);
            found.addElement(line.endsWith("\r") ? line.substring(0, line.length() - 1) : line);
        }
        result = new String[found.size()];
        found.copyInto(result);
        cache.put(path, result);
        return result;
    }

    public static void clearCache() {
        cache.clear();
    }

    // Breaks text at spaces and newlines into lines no wider than width. buffer[0] is the line
    // count, buffer[1] the block's height (lines 2 px apart), then each line's start and end.
    // Example: 3 lines of an 8 px font are 28 px high.
    public void wrapText(String text, int width, int[] buffer) {
        int count = 0;
        int length = text.length();
        for (int start = 0; start < length; count++) {
            int end = start;
            int space = -1;
            while (end < length && text.charAt(end) != '\n' && font.measure(text.substring(start, end + 1)) <= width) {
                if (text.charAt(end) == ' ') {
                    space = end;
                }
                end++;
            }
            // A line that ends mid-word goes back to its last space, unless it has none.
            if (end < length && text.charAt(end) != ' ' && text.charAt(end) != '\n' && space > start) {
                end = space;
            }
            buffer[2 + 2 * count] = start;
            buffer[3 + 2 * count] = end;
            start = end < length && (text.charAt(end) == ' ' || text.charAt(end) == '\n') ? end + 1 : end;
        }
        buffer[0] = count;
        buffer[1] = count * (font.lineHeight + 2) - 2;
    }

    public void drawWrapped(Graphics g, String text, int[] buffer, int x, int y, int anchor) {
        drawLines(g, text, buffer, 0, buffer[0], x, y, anchor);
    }

    private void drawLines(Graphics g, String text, int[] buffer, int first, int count, int x, int y, int anchor) {
        for (int i = first; i < first + count; i++, y += font.lineHeight + 2) {
            font.draw(g, text.substring(buffer[2 + 2 * i], buffer[3 + 2 * i]), x, y, anchor | Graphics.TOP);
        }
    }

    // =============================================================================
    // Menu panel
    // =============================================================================
    public void showLine(String text) {
        lines.addElement(text);
    }

    public void clearText() {
        lines.removeAllElements();
    }

    // Lines are lineHeight + 9 apart, and the first line's y centres the block on y. Example: 5
    // lines of an 8 px font are 76 px high, so around y 70 the first is at 32.
    public void setCenter(int x, int y) {
        allItems = new String[lines.size()];
        lines.copyInto(allItems);
        menuItems = new String[Math.min(MENU_ROWS, allItems.length)];
        menuHeight = menuItems.length * (font.lineHeight + 9) - 9;
        menuY = y - (menuHeight >> 1);
        menuX = x;
        menuTop = 0;
        menuIndex = 0;
        moveMenu(0);
    }

    // The highlight wraps around the gathered lines, and the window follows it. Example: with 8
    // lines shown 5 at a time, line 5 shows lines 1 to 5; menuTop + menuIndex is the chosen line.
    public void moveMenu(int delta) {
        int selected = (menuTop + menuIndex + delta + allItems.length) % allItems.length;
        if (selected < menuTop) {
            menuTop = selected;
        } else if (selected >= menuTop + menuItems.length) {
            menuTop = selected - menuItems.length + 1;
        }
        menuIndex = selected - menuTop;
        for (int i = 0; i < menuItems.length; i++) {
            menuItems[i] = allItems[menuTop + i];
        }
    }

    public void drawMenu(Graphics g) {
        for (int i = 0; i < menuItems.length; i++) {
            font.draw(g, menuItems[i], menuX, menuY + i * (font.lineHeight + 9), Graphics.TOP | Graphics.HCENTER);
        }
    }

    // =============================================================================
    // Text panel
    // =============================================================================
    public void showText(int type, String text, int[] buffer, int width, int lines) {
        wrapText(text, width, buffer);
        shownText = text;
        shownBuffer = buffer;
        shownWidth = width;
        shownColor = type;
        firstLine = 0;
        shownLines = Math.min(lines, buffer[0]);
        contentHeight = shownLines * (font.lineHeight + 2) - 2;
    }

    // Stays within the text. Example: 10 lines shown 7 at a time scroll from line 0 to line 3.
    public void scrollText(int delta) {
        firstLine = Math.max(0, Math.min(shownBuffer[0] - shownLines, firstLine + delta));
    }

    public int scrollFlags() {
        return (firstLine > 0 ? 1 : 0) | (firstLine + shownLines < shownBuffer[0] ? 2 : 0);
    }

    // x is the left of the wrap width, and the anchor places each line within it. Example:
    // HCENTER at x 6 with width 116 centres the lines on x 64.
    public void drawMessage(Graphics g, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x += shownWidth >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x += shownWidth;
        }
        int color = font.colorIndex;
        font.colorIndex = shownColor;
        drawLines(g, shownText, shownBuffer, firstLine, shownLines, x, y, anchor);
        font.colorIndex = color;
    }

    // =============================================================================
    // Loading
    // =============================================================================
    public void loadPreload(String path) throws IOException {
        InputStream in = getClass().getResourceAsStream(path);
        if (in == null) {
            throw new IOException(path);
        }
        preload = new DataInputStream(in);
    }

    // Each image of the bundle is its length as an int, then its PNG bytes.
    public Image readImage() throws IOException {
        byte[] data = new byte[preload.readInt()];
        preload.readFully(data);
        return Image.createImage(data, 0, data.length);
    }

    public Sprite loadSprite(int frameWidth, int frameHeight) throws IOException {
        return new Sprite(readImage(), frameWidth, frameHeight);
    }

    public void finishLoad() throws IOException {
        preload.close();
        preload = null;
    }
}
