/*
 * Checks the menu rules the menu tests rely on: the selection wraps at both ends, BACK climbs to
 * the parent menu, reversed soft keys swap OK and BACK (also for the touch icon), and the Options
 * row goes when sound is disabled. Each test starts a fresh phone, and @After stops it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** The rules the menu jobs rest on: wrapping, BACK, reversed soft keys, a disabled sound option. */
public class MenuRulesTest {
    static final int DOWN = Phone.DOWN, UP = Phone.UP, FIRE = Phone.FIRE, LSK = Phone.LSK,
            RSK = Phone.RSK;
    Phone phone;

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    @Test
    public void selectionWrapsAtBothEnds() throws Exception {
        phone = Phone.start();
        phone.toMainMenu();
        phone.keys(UP);
        // UP from the first of the five main-menu rows wraps to the last one, index 4.
        assertEquals(4, MenuTest.sel(phone, 0));
        // selectedActionSlot indexes the menu's action row, and that action indexes the message
        // table, which must read Exit.
        assertEquals("Exit", MenuTest.messages(phone)[MenuTest.actions(phone, 0)[phone.num("selectedActionSlot")]]);
        phone.keys(DOWN);
        assertEquals(0, MenuTest.sel(phone, 0));
    }

    @Test
    public void backReturnsFromEachSubMenuToItsParent() throws Exception {
        phone = Phone.start();
        phone.toMainMenu();
        // Each trip is key codes followed by the submenu they must open. Arrays.copyOf drops that
        // last element, so only the keys are sent.
        int[][] trips = { {DOWN, DOWN, FIRE, 1}, {DOWN, FIRE, 5}, {UP, UP, FIRE, 6} }; // Options, Help, Extras
        for (int[] trip : trips) {
            phone.keys(Arrays.copyOf(trip, trip.length - 1));
            phone.waitMenu(trip[trip.length - 1]);
            phone.keys(RSK);
            phone.waitMenu(0);
        }
        phone.keys(UP, FIRE, FIRE, FIRE); // New game, two story pages
        phone.waitMenu(2);
        phone.keys(FIRE, FIRE); // world, stage
        phone.waitMenu(7);
        // From the stage menu 7, BACK goes to 9, then to 2, then to the main menu 0.
        for (int parent : new int[] {9, 2, 0}) {
            phone.keys(RSK);
            phone.waitMenu(parent);
        }
    }

    @Test
    public void reversedSoftKeysMakeTheLeftOneBack() throws Exception {
        phone = Phone.start("Glu-Softkey-Reverse: true");
        phone.toMainMenu();
        phone.keys(DOWN, DOWN, RSK); // OK on Options
        phone.waitMenu(1);
        phone.keys(LSK);
        phone.waitMenu(0);
    }

    @Test
    public void reversedSoftKeyIconOnTheLanguageListConfirmsByTouch() throws Exception {
        phone = Phone.start("Glu-Locale: multi", "Glu-Softkey-Reverse: true");
        // When the keys are reversed, the soft-key icon sits in the bottom right corner of the
        // 240x320 screen.
        phone.tap(236, 316); // the soft key is drawn at the right when reversed
        // Confirming the language by touch leads on to the sound question, menu 15.
        phone.waitFor("the sound question", 3, () -> phone.state() == -2 && phone.menu() == 15);
    }

    @Test
    public void soundOptionIsHiddenWhenSoundIsDisabled() throws Exception {
        phone = Phone.start("Glu-Sound-Enabled: false");
        phone.waitMenu(0);
        String menu = MenuTest.text(phone);
        assertFalse(menu, menu.contains("Options"));
    }
}
