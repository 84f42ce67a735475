/*
 * Drives each menu job through the running MIDlet: the language list, sound, help paging, a new
 * game over saved progress, the unlock sequence, saving on exit, touch rows and the landscape
 * lock. The helpers read the game's fields by reflection. text paints one frame into Screen, a
 * Graphics that turns the bitmap font's clipped glyph draws back into characters. A line break
 * goes in wherever the y of a glyph changes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The menu jobs, one test each, played through the running MIDlet. */
public class MenuTest {
    static final int DOWN = Phone.DOWN, UP = Phone.UP, LEFT = Phone.LEFT, RIGHT = Phone.RIGHT,
            FIRE = Phone.FIRE, RSK = Phone.RSK;
    Phone phone;

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    @Test
    public void languageListComesFirstAndTheSecondEntryLoadsFrench() throws Exception {
        // With the multi locale the game starts on the language list, state -9, before any menu.
        phone = Phone.start("Glu-Locale: multi");
        assertEquals(-9, phone.state());
        assertEquals("English\nFran\u00e7ais", text(phone));
        phone.keys(DOWN, FIRE);
        phone.waitMenu(15);
        assertEquals("Nouvelle partie", messages(phone)[6]);
        assertEquals("Activer le son ?\nOui\nNon", text(phone));
    }

    @Test
    public void aLanguageMissingFromTheBuildLeavesNoGapInTheList() throws Exception {
        // Copies the whole build to a separate folder, so that the language files can be changed
        // without touching target/classes.
        Path classes = Paths.get(Phone.classes), gap = Paths.get("target/gap-classes");
        Phone.deleteTree(gap.toFile());
        // Files.walk lists a folder before its contents, so each folder is made before its files
        // are copied into it.
        for (Path from : Files.walk(classes).toArray(Path[]::new)) {
            Files.copy(from, gap.resolve(classes.relativize(from)));
        }
        // Copies the French text as a German one, leaving no Italian file, so the list must skip
        // Italian and still show German third.
        Files.copy(gap.resolve("fr.txt"), gap.resolve("de.txt")); // the French text, as German; no it.txt
        Phone.classes = gap.toString();
        try {
            phone = Phone.start("Glu-Locale: multi");
            assertEquals("English\nFran\u00e7ais\nDeutsch", text(phone));
            phone.keys(DOWN, DOWN, FIRE);
            phone.waitMenu(15);
            assertEquals("Nouvelle partie", messages(phone)[6]);
            phone.stop();
            // Restart keeps the record store. The de locale goes straight to the sound question
            // with the copied German text loaded.
            phone = Phone.restart("Glu-Locale: de");
            phone.waitMenu(15);
            assertEquals("Nouvelle partie", messages(phone)[6]);
        } finally {
            // Restored in finally, so later starts load the normal build even if an assertion
            // fails.
            Phone.classes = classes.toString();
        }
    }

    @Test
    public void soundOptionSetsMusicAndExitSavesIt() throws Exception {
        phone = Phone.start();
        phone.toMainMenu();
        phone.keys(DOWN, DOWN, FIRE, FIRE); // Options, Sound
        phone.waitMenu(15);
        // The fresh start answered no, so the saved choice puts the selection on row 1.
        assertEquals("the saved 'no' is preselected", 1, sel(phone, 15));
        phone.keys(UP, FIRE);
        phone.waitMenu(0);
        assertEquals(1, music(phone));
        phone.keys(DOWN, DOWN, FIRE, FIRE); // Exit, yes
        // Exit answered yes clears gameRunning. The restart then loads musicSetting back from the
        // record store.
        phone.waitFor("exit", 5, () -> !(Boolean) phone.get("gameRunning"));
        phone = Phone.restart();
        assertEquals(1, phone.num("musicSetting"));
    }

    @Test
    public void helpPagesPageScrollAndShowTheVersion() throws Exception {
        phone = Phone.start();
        phone.toMainMenu();
        phone.keys(DOWN, DOWN, DOWN, FIRE);
        phone.waitMenu(5);
        phone.waitFor("page measured", 2, () -> phone.num("textLineCount") > 0);
        // With six lines showing, the greatest scroll offset is the line count minus six.
        int last = phone.num("textLineCount") - 6; // six lines show at a time
        assertTrue("page 1 is long", last > 0);
        // One DOWN more than needed checks that the offset stops at last.
        for (int i = 0; i <= last; i++) {
            phone.keys(DOWN);
        }
        assertEquals(last, phone.num("scrollOffset"));
        phone.keys(UP);
        assertEquals(last - 1, phone.num("scrollOffset"));
        // RIGHT turns to the next page and sets the scroll back to 0.
        phone.keys(RIGHT);
        assertEquals(1, phone.num("selectedActionSlot"));
        assertEquals(0, phone.num("scrollOffset"));
        // LEFT twice from page 1 goes past page 0 and wraps to page 6, the about page.
        phone.keys(LEFT, LEFT);
        assertEquals("wraps to the about page", 6, phone.num("selectedActionSlot"));
        // The version comes from the MIDlet-Version line that Phone writes into the JAD.
        assertTrue(messages(phone)[47].contains("\nv. 1.0.0\n"));
        String about = text(phone);
        assertTrue(about, about.startsWith("About\nBEAM BALL\n") && about.contains("\nv. 1.0.0"));
    }

    @Test
    public void newGameWithSavedProgressAsksAndYesResetsProgressAndCards() throws Exception {
        phone = Phone.start();
        ((byte[]) phone.get("savedProgress"))[0] = 12;
        phone.set("unlockBits", 5);
        phone.call("saveGameRecord");
        phone.stop();
        phone = Phone.restart();
        phone.toMainMenu();
        // The saved unlock bits put a card action into the first slot of menu 6.
        assertEquals(95, actions(phone, 6)[0]);
        phone.keys(DOWN, FIRE); // below Continue
        phone.waitMenu(19);
        phone.keys(FIRE);
        phone.waitMenu(18);
        // Yes resets the progress to 0, -1, -1, clears the unlock bits and empties every card
        // slot.
        assertArrayEquals(new byte[] {0, -1, -1}, (byte[]) phone.get("savedProgress"));
        assertEquals(0, phone.num("unlockBits"));
        assertArrayEquals(new int[] {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1}, actions(phone, 6));
    }

    @Test
    public void cheatSequenceOpensEverythingAndOnlyWhole() throws Exception {
        phone = Phone.start();
        phone.toMainMenu();
        // The same keys with one extra digit in the middle must unlock nothing, since only the
        // whole sequence counts.
        phone.keys('8', '4', '8', '3', '1', '4', '4', '6', '7');
        assertEquals(0, phone.at("savedProgress", 0));
        phone.keys('8', '4', '8', '3', '4', '4', '6', '7');
        assertArrayEquals(new byte[] {49, 49, 49}, (byte[]) phone.get("savedProgress"));
        // 1023 has the low ten bits set, one for each of the ten card slots of menu 6.
        assertEquals(1023, phone.num("unlockBits"));
        assertEquals(104, actions(phone, 6)[9]);
        assertTrue((Boolean) phone.get("allUnlocked"));
        // The unlock also turns off saving, so none of this reaches the record store.
        assertFalse("not saved", (Boolean) phone.get("recordStoreEnabled"));
    }

    @Test
    public void exitSavesTheRecordAndEndsTheMidlet() throws Exception {
        phone = Phone.start("Glu-Locale: multi");
        phone.keys(DOWN, FIRE); // French
        phone.toMainMenu();
        // The file record store is kept under user.home, which Phone sets to HOME.
        File store = new File(Phone.HOME, ".microemulator/suite-null/gbsave.rs");
        assertFalse(store.exists());
        phone.keys(DOWN, DOWN, DOWN, DOWN, FIRE); // Exit
        phone.waitMenu(8);
        phone.keys(FIRE);
        phone.waitFor("the MIDlet to end", 5, () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
        assertTrue("saved", store.exists());
        DataInputStream in = new DataInputStream(new FileInputStream(store));
        // The file ends with the record, six ints of four bytes each, so its last 24 bytes are
        // read.
        in.skipBytes((int) store.length() - 24); // the record (six ints) ends the file
        int[] record = new int[6];
        for (int i = 0; i < 6; i++) {
            record[i] = in.readInt();
        }
        in.close();
        // Language 1 is French, the second list entry chosen above.
        assertArrayEquals("music, cards, language, progress", new int[] {0, 0, 1, 0, -1, -1}, record);
    }

    @Test
    public void tappingARowChoosesItAndTheRightCornerGoesBack() throws Exception {
        phone = Phone.start();
        phone.toMainMenu();
        int top = ((Number) phone.staticOf("GameConstants", "menuListY")).intValue();
        int row = ((Number) phone.staticOf("GameConstants", "lineHeight")).intValue();
        // Five pixels below the top of the third row lands inside Options.
        phone.tap(120, top + 2 * row + 5); // Options
        phone.waitMenu(1);
        // The tap moved the main menu's selection onto the tapped row before confirming it.
        assertEquals(2, sel(phone, 0));
        // The bottom right corner is the BACK soft key when the keys are not reversed.
        phone.tap(236, 316);
        phone.waitMenu(0);
    }

    @Test
    public void landscapeLocksInputAndAsksToRotate() throws Exception {
        phone = Phone.start();
        phone.toMainMenu();
        // A landscape size locks input and pauses the game, state -8.
        phone.call("sizeChanged", 320, 240);
        assertTrue((Boolean) phone.get("inputLocked"));
        assertEquals("paused", -8, phone.state());
        phone.keys(FIRE);
        assertEquals(-8, phone.state());
        // The drawn message wraps at line breaks, so newlines become spaces before it is compared
        // with message 137.
        assertEquals(messages(phone)[137], text(phone).replace('\n', ' '));
        phone.call("sizeChanged", 240, 320);
        assertFalse((Boolean) phone.get("inputLocked"));
        phone.keys(FIRE);
        phone.waitMenu(0);
    }

    // ---- helpers ----

    static String[] messages(Phone phone) throws Exception {
        // The game's loaded message table, indexed by the action numbers.
        return (String[]) phone.get("messages");
    }

    static int[] actions(Phone phone, int menu) throws Exception {
        // Each menu's row of action numbers, in which -1 marks an empty slot.
        return ((int[][]) phone.get("menuActions"))[menu];
    }

    static int sel(Phone phone, int menu) throws Exception {
        return phone.at("menuSelection", menu);
    }

    static int music(Phone phone) throws Exception {
        return ((Number) field(phone.get("music"), "musicEnabled")).intValue();
    }

    /**
     * Reads a private field of the owner's own class by reflection.
     */
    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** The text the game's bitmap font draws in one paint, a line per row of glyphs. */
    static String text(Phone phone) throws Exception {
        // The font's private strips, tables and starts let Screen map each drawn glyph back to its
        // character.
        Object font = phone.get("font");
        Screen screen = new Screen((Image[]) field(font, "images"), (String[]) field(font, "tables"),
                (int[][]) field(font, "starts"));
        phone.call("paint", screen);
        return screen.text.toString();
    }

    /** Records glyphs: TextRenderer clips each glyph and draws its strip shifted by the glyph's start. */
    static final class Screen extends Graphics {
        final StringBuilder text = new StringBuilder();
        private final Image[] strips;
        private final String[] tables;
        private final int[][] starts;
        private int clipX;
        private int lastY = Integer.MIN_VALUE;

        Screen(Image[] strips, String[] tables, int[][] starts) {
            this.strips = strips;
            this.tables = tables;
            this.starts = starts;
        }

        /**
         * Only the clip x is kept: it is the left edge of the glyph being drawn.
         */
        public void setClip(int x, int y, int w, int h) {
            clipX = x;
        }

        /**
         * TextRenderer draws the strip at the clip x minus the glyph's start, so clipX - x gives
         * that start. The strip that image is, and the start, together pick the character.
         */
        public void drawImage(Image image, int x, int y, int anchor) {
            for (int k = 0; k < 3; k++) {
                for (int i = 0; image == strips[k] && i < starts[k].length; i++) {
                    if (starts[k][i] == clipX - x) {
                        // A new y means a new line, except before the first glyph.
                        if (y != lastY && text.length() > 0) {
                            text.append('\n');
                        }
                        lastY = y;
                        text.append(tables[k].charAt(i));
                    }
                }
            }
        }

        public void setColor(int rgb) {
        }

        public void setColor(int r, int g, int b) {
        }

        public void fillRect(int x, int y, int w, int h) {
        }

        public void drawRect(int x, int y, int w, int h) {
        }

        public void drawLine(int x1, int y1, int x2, int y2) {
        }

        /**
         * Text drawn with the platform font is appended as it is, with no line break.
         */
        public void drawString(String s, int x, int y, int anchor) {
            text.append(s);
        }
    }
}
