import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The game's font: wrapping, measuring and which wrapped lines are drawn. The placeholder glyph
 * strips are filled, so a drawn line is a filled band as wide as its text ('A' is 14 pixels, ' ' 6).
 */
public class TextRendererTest {
    private Phone phone;
    private Object font;
    private int lineHeight;

    @Before
    public void start() throws Exception {
        phone = Phone.start();
        font = phone.get("font");
        lineHeight = font.getClass().getField("lineHeight").getInt(font);
    }

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    private int lineCount() throws Exception {
        return font.getClass().getField("lineCount").getInt(font);
    }

    /**
     * Draws s with the wrapping draw at 0,0 (TOP|LEFT) on black, and returns the width of the
     * drawn pixels in each of the first `bands` line-high bands.
     */
    private int[] draw(String s, int maxWidth, int lastLine, int firstLine, int bands) throws Exception {
        int w = 240;
        int h = bands * lineHeight;
        Image image = Image.createImage(w, h);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        Method draw = font.getClass().getMethod("draw", String.class, int.class, int.class, int.class,
                int.class, int.class, boolean.class, int.class, Graphics.class);
        draw.invoke(font, s, 0, 0, maxWidth, lastLine, firstLine, false, Graphics.TOP | Graphics.LEFT, g);
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        int[] widths = new int[bands];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if ((rgb[y * w + x] & 0xFFFFFF) != 0) {
                    widths[y / lineHeight] = Math.max(widths[y / lineHeight], x + 1);
                }
            }
        }
        return widths;
    }

    private int measure(String s) throws Exception {
        return (Integer) font.getClass().getMethod("measureText", String.class).invoke(font, s);
    }

    @Test
    public void wordsWrapGreedilyWithinMaxWidth() throws Exception {
        // "AA AA" is 62 pixels: it fits a width of 62 but not of 61.
        assertArrayEquals(new int[] {62, 28, 0}, draw("AA AA AA", 62, 9, 0, 3));
        assertEquals(2, lineCount());
        assertArrayEquals(new int[] {28, 28, 28}, draw("AA AA AA", 61, 9, 0, 3));
        assertEquals(3, lineCount());
    }

    @Test
    public void newlinesBreakLinesAndAWordWiderThanMaxWidthIsSplit() throws Exception {
        assertArrayEquals(new int[] {28, 0, 42, 28, 0}, draw("AA\n\nAAAAA", 50, 9, 0, 5));
        assertEquals(4, lineCount());
    }

    @Test
    public void linesFirstLineToFirstLinePlusLastLineAreDrawnFromTheTop() throws Exception {
        assertArrayEquals(new int[] {28, 42, 0, 0}, draw("A\nAA\nAAA\nAAAA", 240, 1, 1, 4));
        assertEquals(4, lineCount());
    }

    @Test
    public void measureTextGivesTheWidestLineAndAnUnknownCharacterTheSpaceWidth() throws Exception {
        assertEquals(42, measure("AAA\nA\nAA"));
        assertEquals(34, measure("A\u0416A"));
    }
}
