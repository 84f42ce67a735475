import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/**
 * Key latching: keyPressed sets 3, the frame start turns a fresh press into more than 3, the frame
 * end leaves 2 while the key is held, and keyReleased clears it.
 */
public class KeyLatchTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    private int keyState(int index) throws Exception {
        return phone.at("keyStates", index);
    }

    /** The main menu's selection, which DOWN moves on each fresh press. */
    private int selection() throws Exception {
        return phone.at("menuSelection", 0);
    }

    @Test
    public void aHeldKeyActsOnceStaysHeldAndIsClearedByItsRelease() throws Exception {
        phone = Phone.start();
        phone.toMainMenu();
        phone.press(Phone.DOWN);
        phone.frames(5);
        assertEquals(1, selection());
        assertEquals(2, keyState(1));
        phone.release(Phone.DOWN);
        assertEquals(0, keyState(1));
        phone.frames(2);
        assertEquals(1, selection());
    }

    @Test
    public void aTapBetweenTwoFramesActsOnce() throws Exception {
        phone = Phone.start();
        phone.toMainMenu();
        phone.press(Phone.DOWN);
        phone.release(Phone.DOWN);
        phone.frames(3);
        assertEquals(1, selection());
        assertEquals(0, keyState(1));
    }

    @Test
    public void reversedSoftKeysSwapOkAndBack() throws Exception {
        phone = Phone.start("Glu-Softkey-Reverse: true");
        phone.toMainMenu();
        // The left soft key is BACK (keyStates[6]); the main menu has no BACK action.
        phone.press(Phone.LSK);
        phone.frames(2);
        assertEquals(2, keyState(6));
        phone.release(Phone.LSK);
        assertEquals(0, keyState(6));
        // The right soft key is OK: it confirms "New game", which opens the story (menu 18).
        phone.key(Phone.RSK);
        phone.waitMenu(18);
    }
}
