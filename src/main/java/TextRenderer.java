import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font: three one-row glyph strips, each with its own character table.
 */
public class TextRenderer {

    /**
     * Line advance in pixels: the height of the tallest strip.
     */
    public int lineHeight;
    /**
     * Number of lines the last wrapped draw produced, whichever of them it drew.
     */
    public int lineCount;
    private Image[] images = new Image[3];
    private String[] tables = new String[3];
    /**
     * Start x of each glyph in its strip, one entry per character of the table.
     */
    private int[][] starts = new int[3][];
    /**
     * Extra pixels after each glyph.
     */
    private int spacing;

    /**
     * Loads the three strips; a strip that fails to load stays null and draws nothing.
     */
    public void loadFontImages(String path1, String path2, String path3) {
        String[] paths = new String[] { path1, path2, path3 };
        for (int strip = 0; strip < 3; strip++) {
            try {
                this.images[strip] = Image.createImage(paths[strip]);
                this.lineHeight = Math.max(this.lineHeight, this.images[strip].getHeight());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets the characters of each strip and their start x; call it after loadFontImages, since
     * the last glyph of a strip ends at the strip's right edge.
     */
    public void setCharTable(String table1, int[] starts1, String table2, int[] starts2,
            String table3, int[] starts3, int spacing) {
        this.tables[0] = table1;
        this.tables[1] = table2;
        this.tables[2] = table3;
        this.starts[0] = starts1;
        this.starts[1] = starts2;
        this.starts[2] = starts3;
        this.spacing = spacing;
    }

    /**
     * Advance of '0', the width of one digit.
     */
    public int width() {
        return this.advance('0');
    }

    /**
     * Width in pixels of the widest line of s.
     */
    public int measureText(String s) {
        int widest = 0;
        int start = 0;
        int end;
        while ((end = s.indexOf('\n', start)) >= 0) {
            widest = Math.max(widest, this.width(s, start, end));
            start = end + 1;
        }
        return Math.max(widest, this.width(s, start, s.length()));
    }

    /**
     * Draws s with its top at y, centred on x.
     */
    public void draw(String s, int x, int y, Graphics g) {
        this.draw(s, x, y, Graphics.TOP | Graphics.HCENTER, g);
    }

    /**
     * Draws s with its top left corner at x, y.
     */
    public void drawSimple(String s, int x, int y, Graphics g) {
        this.draw(s, x, y, Graphics.TOP | Graphics.LEFT, g);
    }

    /**
     * Draws s unwrapped, breaking only at '\n'. Of the anchor, HCENTER and VCENTER are read; any
     * other value places the text by its top left corner.
     */
    public void draw(String s, int x, int y, int anchor, Graphics g) {
        Vector lines = this.wrap(s, Integer.MAX_VALUE);
        this.drawLines(lines, 0, lines.size(), x, y, anchor, g);
    }

    /**
     * Wraps s to maxWidth and draws lines firstLine to firstLine + extraLines, both included, as
     * one block placed by anchor. lineCount becomes the number of wrapped lines; measureOnly
     * draws nothing.
     */
    public void draw(String s, int x, int y, int maxWidth, int extraLines, int firstLine,
            boolean measureOnly, int anchor, Graphics g) {
        Vector lines = this.wrap(s, maxWidth);
        this.lineCount = lines.size();
        if (!measureOnly) {
            this.drawLines(lines, Math.max(firstLine, 0),
                    Math.min(firstLine + extraLines + 1, lines.size()), x, y, anchor, g);
        }
    }

    /**
     * Splits s at '\n' and breaks each paragraph greedily at spaces so no line is wider than
     * maxWidth. The space at a break is dropped; a word wider than maxWidth is split between
     * characters.
     */
    private Vector wrap(String s, int maxWidth) {
        Vector lines = new Vector();
        int start = 0;
        while (true) {
            int end = s.indexOf('\n', start);
            if (end < 0) {
                end = s.length();
            }
            int lineStart = start;
            int lastSpace = -1;
            int w = 0;
            for (int i = start; i < end; i++) {
                char c = s.charAt(i);
                if (c == ' ') {
                    lastSpace = i;
                }
                w += this.advance(c);
                if (w > maxWidth && i > lineStart) {
                    int cut = i;
                    int next = i;
                    if (c == ' ') {
                        next = i + 1;
                    } else if (lastSpace > lineStart) {
                        cut = lastSpace;
                        next = lastSpace + 1;
                    }
                    lines.addElement(s.substring(lineStart, cut));
                    lineStart = next;
                    lastSpace = -1;
                    w = this.width(s, lineStart, i + 1);
                }
            }
            lines.addElement(s.substring(lineStart, end));
            if (end == s.length()) {
                return lines;
            }
            start = end + 1;
        }
    }

    /**
     * Draws lines from (included) to to (excluded), one lineHeight apart.
     */
    private void drawLines(Vector lines, int from, int to, int x, int y, int anchor, Graphics g) {
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= (to - from) * this.lineHeight / 2;
        }
        for (int n = from; n < to; n++) {
            String line = (String) lines.elementAt(n);
            int gx = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                gx -= this.width(line, 0, line.length()) / 2;
            }
            for (int i = 0; i < line.length(); i++) {
                int glyph = this.find(line.charAt(i));
                if (glyph < 0) {
                    gx += this.advance(line.charAt(i));
                    continue;
                }
                int strip = glyph >> 16;
                int index = glyph & 0xffff;
                int w = this.glyphWidth(strip, index);
                Image image = this.images[strip];
                if (image != null) {
                    // Each glyph sets its own clip: the caller's clip may be unrelated to the text.
                    g.setClip(gx, y, w, image.getHeight());
                    g.drawImage(image, gx - this.starts[strip][index], y, Graphics.TOP | Graphics.LEFT);
                }
                gx += w + this.spacing;
            }
            y += this.lineHeight;
        }
    }

    /**
     * Sum of the advances of s from start (included) to end (excluded).
     */
    private int width(String s, int start, int end) {
        int w = 0;
        for (int i = start; i < end; i++) {
            w += this.advance(s.charAt(i));
        }
        return w;
    }

    /**
     * Advance of c; a character no table has advances like a space.
     */
    private int advance(char c) {
        int glyph = this.find(c);
        if (glyph < 0) {
            glyph = this.find(' ');
        }
        return this.glyphWidth(glyph >> 16, glyph & 0xffff) + this.spacing;
    }

    /**
     * Strip number shifted left 16 bits plus the index of c in that strip's table, or -1.
     */
    private int find(char c) {
        for (int strip = 0; strip < 3; strip++) {
            int index = this.tables[strip].indexOf(c);
            if (index >= 0) {
                return strip << 16 | index;
            }
        }
        return -1;
    }

    /**
     * Width of glyph index of strip k: up to the next glyph's start, or for the last glyph up to
     * the strip's right edge.
     */
    private int glyphWidth(int k, int index) {
        int[] stripStarts = this.starts[k];
        if (index < stripStarts.length - 1) {
            return stripStarts[index + 1] - stripStarts[index];
        }
        return this.images[k] == null ? 0 : this.images[k].getWidth() - stripStarts[index];
    }
}
