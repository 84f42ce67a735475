import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Start-up: the sound question, the splash, the main menu drawn from en.txt, and the language list. */
public class StartTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    @Test
    public void startReachesTheMainMenuAt240x320() throws Exception {
        phone = Phone.start();
        phone.waitMenu(15);
        assertEquals(240, phone.num("screenWidth"));
        assertEquals(320, phone.num("screenHeight"));
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        phone.waitFor("splash", 5, () -> phone.state() == -3);
        phone.waitMenu(0);
        assertEquals("New game", ((String[]) phone.get("messages"))[6]);
    }
}
