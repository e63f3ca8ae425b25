import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class BitmapFont {
    // -- Constants --
    // The text colours that colorIndex picks: 0 light blue, 1 red, 2 white, 3 yellow.
    private static final int[] colors = {0x80C0FF, 0xFF8080, 0xFFFFFF, 0xFFE040};

    // -- State --
    public int colorIndex;
    public int lineHeight;
    public int charWidth;

    // Eight row bytes a glyph for the chars 32 to 126; bit 7 is the leftmost pixel.
    private byte[] glyphs = new byte[95 * 8];
    private char[] charset = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};

    // The file holds the advance width, the line height, then the 95 glyphs of 8 rows each.
    public BitmapFont(String path) throws IOException {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
        charWidth = in.readUnsignedByte();
        lineHeight = in.readUnsignedByte();
        in.readFully(glyphs);
        in.close();
    }

    public void setCharset(char[] chars) {
        charset = chars;
    }

    // Every glyph advances by charWidth. Example: "Menu" at width 5 is 20 px.
    public int measure(String text) {
        return text.length() * charWidth;
    }

    public void draw(Graphics g, String text, int x, int y, int anchor) {
        // HCENTER and RIGHT move x back by half or all of the width, VCENTER and BOTTOM move y up.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= measure(text) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= measure(text);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= lineHeight >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= lineHeight;
        }
        drawChars(g, text.toCharArray(), x, y);
    }

    // The digits come from the charset. Example: charset "abcdefghij" draws 42 as "ec".
    public void drawNumber(Graphics g, int number, int x, int y, int anchor) {
        char[] chars = Integer.toString(number).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] >= '0' && chars[i] <= '9') {
                chars[i] = charset[chars[i] - '0'];
            }
        }
        draw(g, new String(chars), x, y, anchor);
    }

    // Draws at the top-left (x, y); chars outside 32 to 126 leave a gap.
    public void drawChars(Graphics g, char[] chars, int x, int y) {
        g.setColor(colors[colorIndex]);
        for (int i = 0; i < chars.length; i++, x += charWidth) {
            int glyph = chars[i] - 32;
            if (glyph < 0 || glyph >= 95) {
                continue;
            }
            for (int row = 0; row < 8; row++) {
                int bits = glyphs[glyph * 8 + row] & 255;
                for (int col = 0; bits != 0; col++, bits = bits << 1 & 255) {
                    if ((bits & 128) != 0) {
                        g.fillRect(x + col, y + row, 1, 1);
                    }
                }
            }
        }
    }
}
