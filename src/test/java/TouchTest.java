/*
 * Checks that a help-page button fires when tapped exactly on its edges and not one pixel outside.
 * The test opens the help pages, reads each region's fields by reflection from hitRegions, and
 * taps four points just outside the RIGHT button. It expects menuSelection to stay 0, then taps
 * two opposite corners and expects 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** Touch: the TouchRegion rectangles buildTouchRegions puts in GameScreen2.hitRegions. */
public class TouchTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        // Each test starts its own phone, so it is stopped after every test.
        phone.stop();
    }

    /**
     * Reads a private int field of a region object by name.
     */
    private static int field(Object region, String name) throws Exception {
        Field f = region.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(region);
    }

    /** x, y, width, height, key and actionIndex of each region of the current screen. */
    private int[][] regions() throws Exception {
        Vector<?> all = (Vector<?>) phone.get("hitRegions");
        int[][] result = new int[all.size()][];
        for (int i = 0; i < result.length; i++) {
            Object r = all.elementAt(i);
            result[i] = new int[] {field(r, "x"), field(r, "y"), field(r, "width"), field(r, "height"),
                    field(r, "key"), field(r, "actionIndex")};
        }
        return result;
    }

    @Test
    public void aTapFiresAButtonOnItsEdgesButNotOnePixelOutside() throws Exception {
        phone = Phone.start();
        phone.toMainMenu();
        phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.waitMenu(5);
        phone.waitFor("the help buttons", 2, () -> regions().length == 4);
        // The help pages' second button sends RIGHT, which turns the page.
        int[] right = regions()[1];
        assertEquals(Phone.RIGHT, right[4]);
        int x0 = right[0], y0 = right[1], x1 = x0 + right[2], y1 = y0 + right[3];
        // Edges count as inside: with x0=10 and width 40, x=10 and x=50 hit, while 9 and 51 miss.
        int[][] outside = {{x0 - 1, y0}, {x0, y0 - 1}, {x1 + 1, y1}, {x1, y1 + 1}};
        for (int[] p : outside) {
            for (int[] r : regions()) {
                // Each outside point must miss every region, so no other button can catch the tap.
                assertTrue(p[0] < r[0] || p[0] > r[0] + r[2] || p[1] < r[1] || p[1] > r[1] + r[3]);
            }
            phone.tap(p[0], p[1]);
        }
        assertEquals(0, phone.at("menuSelection", 5));
        phone.tap(x0, y0);
        phone.tap(x1, y1);
        // Each corner tap sends RIGHT once, so two page turns give 2.
        assertEquals(2, phone.at("menuSelection", 5));
    }
}
