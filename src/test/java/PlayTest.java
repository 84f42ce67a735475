/*
 * Drives the running MIDlet through the Phone harness with key presses, timed waits and reads and
 * writes of game fields by name, checking new games, won and lost stages, saving, the cheat key,
 * time attack, the beam budget, pausing and the card gallery. The static helpers chain: newGame
 * leads into story, story into start, and win holds FIRE until the stage-won menu. Each test
 * starts its own phone, and the After method stops it. The test
 * continueAfterARestartLeadsToTheFurthestStage stops and restarts the phone itself. The record
 * helper reads the save store's file from the emulator's home folder.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;

/** The play jobs, one test each, reached through the running MIDlet's menus as a player does. */
public class PlayTest {
    static final int UP = Phone.UP, DOWN = Phone.DOWN, RIGHT = Phone.RIGHT, FIRE = Phone.FIRE,
            RSK = Phone.RSK;
    /**
     * Action codes stored in main-menu rows; choose compares them with MenuTest.actions(phone, 0),
     * and CONTINUE is expected in the first row once progress is saved.
     */
    static final int CONTINUE = 5, NEW_GAME = 6, EXTRAS = 12, EXIT = 13;
    Phone phone;

    @After
    public void stop() throws Exception {
        // Runs after every test, pass or fail, so the phone each test started is stopped before
        // the next test starts another.
        phone.stop();
    }

    @Test
    public void newGameGoesThroughStoryAndMapsIntoPlay() throws Exception {
        phone = Phone.start();
        phone.toMainMenu();
        phone.keys(FIRE);
        phone.waitMenu(18);
        phone.keys(FIRE);
        assertEquals("story page 2", 1, MenuTest.sel(phone, 18));
        phone.keys(FIRE);
        phone.waitMenu(2);
        assertEquals("world 1", 0, MenuTest.sel(phone, 2));
        phone.keys(FIRE);
        phone.waitMenu(9);
        assertEquals("stage 1", 0, MenuTest.sel(phone, 9));
        phone.keys(FIRE);
        phone.waitMenu(7);
        assertEquals("normal mode", 0, MenuTest.sel(phone, 7));
        phone.keys(FIRE);
        // A stage counts as loaded when screenState is -5 and the menu value has reached 10 or
        // more; start and the later reload checks wait on the same condition.
        phone.waitFor("the loading screen", 5, () -> phone.state() == -5 && phone.menu() >= 10);
        int tip = phone.num("tipMessage");
        // Normal mode on this stage shows one of messages 38 to 42 as its tip, so only that range
        // is checked; time attack shows 43 instead.
        assertTrue("tip " + tip, tip >= 38 && tip <= 42);
        phone.keys(FIRE);
        phone.waitFor("play", 3, () -> phone.state() == -1);
        // A cameraMode of -1 is the opening glide; pressing FIRE switches it to 1.
        assertEquals("the camera glides", -1, phone.num("cameraMode"));
        // counter advances once a frame, so differences in it measure frames.
        int pressed = phone.num("counter");
        phone.press(FIRE); // and hold it
        phone.waitFor("the glide cut short", 1, () -> phone.num("cameraMode") == 1);
        assertTrue("well before the 34 frames of the glide", phone.num("counter") - pressed < 10);
        // With FIRE still held after the glide, the beam turns on, has at least one source and
        // gives the ball rightward speed.
        phone.waitFor("the beam pushing the ball right", 3, () -> phone.num("boltActive") == 1
                && phone.num("boltSourceCount") > 0 && phone.num("playerSpeedX") > 0);
        phone.release(FIRE);
    }

    @Test
    public void aWonStageIsSavedAndNextLoadsTheFollowingStage() throws Exception {
        phone = Phone.start();
        phone.toMainMenu();
        newGame(phone);
        win(phone);
        assertEquals(1, phone.at("savedProgress", 0));
        // Music off, no unlock bits, the first language, then progress 1 for the first mode and -1
        // for the two modes not yet opened.
        assertArrayEquals("music, cards, language, progress", new int[] {0, 0, 0, 1, -1, -1}, record());
        phone.keys(FIRE);
        phone.waitFor("stage 2 loaded", 5, () -> phone.state() == -5 && phone.menu() >= 10);
        // frameTick holds the zero-based stage index, so stage 2 reads 1; stage 2's map is 12
        // tiles wide.
        assertEquals(1, phone.num("frameTick"));
        assertEquals(12, phone.num("mapWidth"));
    }

    @Test
    public void losingAllLivesOffersARetryOfTheSameStage() throws Exception {
        phone = Phone.start();
        phone.toMainMenu();
        newGame(phone);
        phone.keys(FIRE); // no beam: the ball drops on the hazard floor
        phone.waitFor("a life lost", 8, () -> phone.num("lives") == 2);
        phone.waitMenu(11);
        assertEquals(0, phone.num("lives"));
        // A lost stage leaves progress at 0, so nothing is saved for it.
        assertEquals(0, phone.at("savedProgress", 0));
        phone.keys(FIRE);
        phone.waitFor("the stage again", 5, () -> phone.state() == -5 && phone.menu() >= 10);
        // Retry reloads stage index 0 with lives back at 3.
        assertEquals(0, phone.num("frameTick"));
        assertEquals(3, phone.num("lives"));
    }

    @Test
    public void withCheatsOnKeyNineLosesTheStageAndIsTakenOnce() throws Exception {
        // Starts with the cheat attribute set to true, which enables the key-nine loss.
        phone = Phone.start("Glu-Cheats-Enable: true");
        phone.toMainMenu();
        newGame(phone);
        phone.press('9'); // and hold it
        phone.waitFor("the stage lost", 2, () -> phone.num("stageResult") == -1);
        phone.frames(2);
        // The flag is cleared two frames after the loss while 9 is still down, so holding the key
        // does not act again.
        assertFalse("taken once", (Boolean) phone.get("ninePressed"));
        phone.release('9');
        phone.waitMenu(11);
    }

    @Test
    public void timeAttackCountsDownOnTheHudAndIsLostAtZero() throws Exception {
        phone = Phone.start();
        phone.toMainMenu();
        cheatAndPick(phone, 3, 1); // stage 3: the ball rests on the floor, nothing hurts it
        assertEquals(43, phone.num("tipMessage"));
        // Time attack gives 17 * 125 / 100 = 21 seconds here; integer division drops the .25.
        assertEquals(17 * 125 / 100, phone.num("timeLeft"));
        phone.waitFor("0:19", 4, () -> phone.num("timeLeft") == 19);
        assertTrue(MenuTest.text(phone).contains("0:19"));
        phone.set("timeLeft", 1); // rather than wait 19 s more
        phone.waitFor("0:00", 3, () -> phone.num("timeLeft") == 0);
        assertTrue(MenuTest.text(phone).contains("0:00"));
        // Reaching zero does not end the stage at once; the lost menu, 11, follows a little later.
        assertEquals("still playing at 0", 0, phone.num("stageResult"));
        phone.waitMenu(11);
        assertEquals(3, phone.num("lives"));
        // The lost menu's second row leads back to the main menu, 0.
        phone.keys(DOWN, FIRE); // the lost menu's second row
        phone.waitMenu(0);
    }

    @Test
    public void beamBudgetIsSpentWhilePushingAndThenTheBeamIsRefused() throws Exception {
        phone = Phone.start();
        phone.toMainMenu();
        cheatAndPick(phone, 2, 2);
        // The beam budget on stage 2 in mode 2 is 14 * 250 / 100 = 35.
        assertEquals(14 * 250 / 100, phone.num("maxEnergy"));
        phone.press(FIRE);
        phone.waitFor("the beam pushing", 3, () -> phone.num("boltActive") == 1 && phone.num("boltSourceCount") > 0);
        int spent = phone.num("energyUsed");
        phone.frames(2);
        assertTrue(phone.num("energyUsed") > spent);
        int max = phone.num("maxEnergy");
        // Spending can pass the budget in the frame it runs out, so the wait is for more than max,
        // not equal.
        phone.waitFor("the budget spent", 5, () -> phone.num("energyUsed") > max);
        spent = phone.num("energyUsed");
        phone.frames(3);
        // keyStates[4] reads 2 while FIRE is held; the beam stays off and energyUsed stops
        // changing even so.
        assertEquals("FIRE still held", 2, phone.at("keyStates", 4));
        assertEquals(0, phone.num("boltActive"));
        assertEquals(spent, phone.num("energyUsed"));
        phone.release(FIRE);
    }

    @Test
    public void continueAfterARestartLeadsToTheFurthestStage() throws Exception {
        phone = Phone.start();
        phone.toMainMenu();
        newGame(phone);
        win(phone);
        phone.keys(RSK, FIRE); // quit to the main menu: yes
        phone.waitMenu(0);
        // Exit asks for confirmation on menu 8; FIRE there stops the game loop, which clears
        // gameRunning.
        choose(phone, EXIT);
        phone.waitMenu(8);
        phone.keys(FIRE);
        phone.waitFor("exit", 5, () -> !(Boolean) phone.get("gameRunning"));
        phone.stop(); // its loop, blocked after the exit, must end before the next start
        phone = Phone.restart();
        phone.toMainMenu();
        // The progress saved by the win survives the restart, so the new run's first main-menu row
        // is Continue, and it is selected.
        assertEquals(CONTINUE, MenuTest.actions(phone, 0)[0]);
        assertEquals(0, MenuTest.sel(phone, 0));
        phone.keys(FIRE);
        phone.waitMenu(9);
        // Continue skips the story and opens the stage list with world 1 and stage 2, the furthest
        // open stage, selected.
        assertEquals(0, MenuTest.sel(phone, 2));
        assertEquals("stage 2", 1, MenuTest.sel(phone, 9));
    }

    @Test
    public void pauseMenuRowsAndHidingThePhonePauseTheStage() throws Exception {
        phone = Phone.start();
        phone.toMainMenu();
        newGame(phone);
        // FIRE ends the glide and RSK opens the pause menu, 4.
        phone.keys(FIRE, RSK);
        phone.waitMenu(4);
        int y = phone.num("playerPosY");
        phone.frames(3);
        // While the pause menu shows, the ball does not move.
        assertEquals("frozen", y, phone.num("playerPosY"));
        phone.keys(FIRE); // resume
        phone.waitFor("play", 2, () -> phone.state() == -1);
        assertEquals(y, phone.num("playerPosY"));
        Display display = Display.getDisplay(phone.midlet);
        display.setCurrent(new Form("call"));
        // Showing another screen hides the canvas, which sets screenState to -7; showing the
        // canvas again brings back the pause menu, not play.
        phone.waitFor("hidden", 2, () -> phone.state() == -7);
        display.setCurrent((Displayable) phone.canvas);
        phone.waitMenu(4);
        // Restart, options, help, quit and exit, each answered or left back to the pause menu.
        int[][] trips = {{14, DOWN, FIRE}, {1, RSK}, {5, RSK}, {16, DOWN, FIRE}, {8, DOWN, FIRE}};
        // Each trip steps down to the next row and opens it, waits for the expected menu, then
        // answers or backs out with the remaining keys and expects the pause menu again.
        for (int[] trip : trips) {
            phone.keys(DOWN, FIRE);
            phone.waitMenu(trip[0]);
            phone.keys(trip[1]);
            if (trip.length > 2) {
                phone.keys(trip[2]);
            }
            phone.waitMenu(4);
        }
        phone.keys(DOWN, DOWN, FIRE, UP, FIRE); // past Exit round to Restart; this time yes
        phone.waitFor("the stage reloaded", 5, () -> phone.state() == -5 && phone.menu() >= 10);
        // Restarting the stage sets lives back to 3.
        assertEquals(3, phone.num("lives"));
        phone.keys(FIRE);
        phone.waitFor("play", 2, () -> phone.state() == -1);
        phone.keys(RSK, UP, UP, FIRE); // quit
        phone.waitMenu(16);
        phone.keys(UP, FIRE); // yes
        phone.waitMenu(0);
    }

    @Test
    public void aCardFoundInAWonStageShowsInTheGallery() throws Exception {
        phone = Phone.start();
        phone.toMainMenu();
        choose(phone, EXTRAS);
        phone.waitMenu(6);
        String[] messages = MenuTest.messages(phone);
        // Before any card is found the gallery shows message 94; both texts are compared without
        // whitespace because wrapping moves the breaks.
        assertTrue(bare(MenuTest.text(phone)).contains(bare(messages[94])));
        phone.keys(RSK);
        phone.waitMenu(0);
        choose(phone, NEW_GAME);
        story(phone);
        win(phone);
        phone.keys(FIRE);
        start(phone); // stage 2, card 3 on the ball's way
        win(phone);
        phone.keys(RSK, FIRE);
        phone.waitMenu(0);
        choose(phone, EXTRAS);
        phone.waitMenu(6);
        // Only slot 2 of the ten gallery slots holds an action, 97, the card found on stage 2; the
        // others are -1.
        assertArrayEquals(new int[] {-1, -1, 97, -1, -1, -1, -1, -1, -1, -1}, MenuTest.actions(phone, 6));
        // The gallery opens with the found card's slot selected, and its text is message 97.
        assertEquals(2, phone.num("selectedActionSlot"));
        assertTrue(bare(MenuTest.text(phone)).contains(bare(messages[97])));
    }

    // ---- helpers, also used by DemoTest ----

    /** The text without spaces and line breaks, which wrapping moves. */
    static String bare(String text) {
        return text.replaceAll("\\s", "");
    }

    /** On the main menu, moves down to the row with the given action and confirms it. */
    static void choose(Phone phone, int action) throws Exception {
        // Fails if the action is not found after at most eight DOWN presses.
        for (int i = 0; MenuTest.actions(phone, 0)[phone.num("selectedActionSlot")] != action; i++) {
            assertTrue("no row " + action, i < 8);
            phone.keys(DOWN);
        }
        phone.keys(FIRE);
    }

    /** From menu 7, OK: waits for the loading screen to be ready, then FIRE enters play. */
    static void start(Phone phone) throws Exception {
        phone.keys(FIRE);
        // Loading can take longer than the other waits, so this one allows 8 seconds.
        phone.waitFor("the loading screen", 8, () -> phone.state() == -5 && phone.menu() >= 10);
        phone.keys(FIRE);
        phone.waitFor("play", 3, () -> phone.state() == -1);
    }

    /** From the main menu without progress: New game, then {@link #story}. */
    static void newGame(Phone phone) throws Exception {
        phone.keys(FIRE);
        phone.waitMenu(18);
        story(phone);
    }

    /** From the story (menu 18): its two pages, world 1, stage 1, normal mode, into play. */
    static void story(Phone phone) throws Exception {
        // Two story pages, then world 1 and stage 1 on their default rows, reach the mode menu, 7.
        phone.keys(FIRE, FIRE, FIRE, FIRE);
        phone.waitMenu(7);
        start(phone);
    }

    /** Holds FIRE from the start of play until the stage-won menu. */
    static void win(Phone phone) throws Exception {
        phone.press(FIRE);
        phone.waitMenu(10);
        phone.release(FIRE);
        // The stage-won menu shows only after a win, so stageResult must read 1.
        assertEquals(1, phone.num("stageResult"));
    }

    /** Opens everything with the main menu's key sequence, then plays world 1's given stage in a mode. */
    static void cheatAndPick(Phone phone, int stage, int mode) throws Exception {
        // After this sequence every one of the three modes reads 49 in savedProgress.
        phone.keys('8', '4', '8', '3', '4', '4', '6', '7');
        assertArrayEquals(new byte[] {49, 49, 49}, (byte[]) phone.get("savedProgress"));
        choose(phone, NEW_GAME);
        // With progress saved, New game first asks whether to reset it, on menu 19.
        phone.waitMenu(19);
        phone.keys(FIRE, FIRE, FIRE, FIRE); // reset: yes; two story pages; world 1
        phone.waitMenu(9);
        // The stage list starts on index 9, and RIGHT wraps it to 0, so stage presses leave index
        // stage - 1; for stage 3, the presses go 9, 0, 1, 2.
        assertEquals("the furthest stage", 9, MenuTest.sel(phone, 9));
        for (int i = 0; i < stage; i++) {
            phone.keys(RIGHT); // wraps to stage 1 first
        }
        phone.keys(FIRE);
        phone.waitMenu(7);
        for (int i = 0; i < mode; i++) {
            phone.keys(RIGHT);
        }
        start(phone);
        // frameTick and gameMode confirm the stage and mode that loaded.
        assertEquals(stage - 1, phone.num("frameTick"));
        assertEquals(mode, phone.num("gameMode"));
        phone.keys(FIRE); // ends the camera glide
    }

    /** The six ints of record 1 of "gbsave": the record ends the store's file. */
    static int[] record() throws Exception {
        File store = new File(Phone.HOME, ".microemulator/suite-null/gbsave.rs");
        DataInputStream in = new DataInputStream(new FileInputStream(store));
        // Each of the six ints is 4 bytes, so the last 24 bytes of the file are the record.
        in.skipBytes((int) store.length() - 24);
        int[] record = new int[6];
        for (int i = 0; i < 6; i++) {
            record[i] = in.readInt();
        }
        in.close();
        return record;
    }
}
