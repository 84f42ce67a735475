/*
 * Plays a demo build that allows one play through the emulated phone. It uses up that play on the
 * story, sees the demo-over screen, then chooses Buy and checks that the game asks the platform to
 * open the JAD's URL. A proxy wraps the emulator to record that request instead of serving it.
 * @After puts the real emulator back before the phone stops.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** The demo build: its menu, its limits text, one play used up, the demo-over screen and Buy. */
public class DemoTest {
    static final int UP = Phone.UP, DOWN = Phone.DOWN, FIRE = Phone.FIRE, RSK = Phone.RSK;
    static final String URL = "http://localhost/buy";
    Phone phone;
    MicroEmulator platform;

    /**
     * Restores the real emulator first, because the proxy from the test would otherwise keep
     * standing in for it after this test.
     */
    @After
    public void stop() throws Exception {
        if (platform != null) {
            MIDletBridge.setMicroEmulator(platform);
        }
        phone.stop();
    }

    @Test
    public void theOnePlayIsUsedThenTheDemoIsOverAndBuyOpensTheUrl() throws Exception {
        phone = Phone.start("Glu-Demo-Enabled: true", "Glu-Demo-Play-Limit: 1", "Glu-Demo-URL: " + URL);
        phone.toMainMenu();
        // Arrays.copyOf fixes the row array at seven slots, so the check ignores any slots after
        // them.
        int[] rows = Arrays.copyOf(MenuTest.actions(phone, 0), 7);
        assertArrayEquals("Buy, Play demo, Extras, Options, Help, Exit", new int[] {-1, 120, 121, 12, 10, 11, 13}, rows);
        String[] messages = MenuTest.messages(phone);
        phone.keys(DOWN, FIRE); // Play demo
        phone.waitMenu(21);
        // The limit text is the plays-left count, message 129, a newline, then message 126.
        assertEquals("1" + messages[129] + "\n" + messages[126], phone.get("demoLimitText"));
        // The same words must also show in what paint draws. Both sides go through PlayTest.bare
        // before they are compared.
        assertTrue(PlayTest.bare(MenuTest.text(phone)).contains(PlayTest.bare(messages[129] + messages[126])));
        phone.keys(FIRE);
        phone.waitMenu(18);
        PlayTest.story(phone);
        assertEquals(0, phone.num("demoPlaysLeft"));
        // Reads record store "1" as well as the field, so the count is known to be saved and not
        // only held in memory.
        assertEquals("0", playsLeft());
        phone.keys(RSK, DOWN, DOWN, DOWN, FIRE); // pause: Resume, Options, Help, Quit
        phone.waitMenu(16);
        phone.keys(FIRE);
        phone.waitMenu(22);
        phone.keys(RSK);
        phone.waitMenu(0);
        // Once no play is left, Play demo opens the demo-over menu 22 directly, without the story.
        phone.keys(DOWN, FIRE); // Play demo again (a stage resets the selection)
        phone.waitMenu(22);
        phone.keys(RSK, UP, FIRE); // Buy
        phone.waitMenu(20);
        List<String> requests = new ArrayList<>();
        // Kept so the proxy can forward every other call and stop can restore it.
        platform = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {MicroEmulator.class}, (proxy, method, args) -> {
                    if (method.getName().equals("platformRequest")) {
                        requests.add((String) args[0]);
                        // False is the MIDP answer for "no exit needed first", so the game's own
                        // exit is what ends the MIDlet.
                        return false; // opens nothing
                    }
                    return method.invoke(platform, args);
                }));
        phone.keys(FIRE);
        // The MIDlet has ended once the bridge no longer reports this phone's MIDlet as the
        // current one.
        phone.waitFor("the MIDlet to end", 3, () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
        assertEquals(Arrays.asList(URL), requests);
        assertEquals("still no play left", "0", playsLeft());
    }

    /** The record store "1" the game keeps the plays left in, read by the game's own method. */
    private String playsLeft() throws Exception {
        return new String((byte[]) phone.call("readRecordData", 1));
    }
}
