import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Play (screenState -1): a ball falling onto a hazard, the goal or a wall. World 1 stage 1 is
 * started through the menus, then replaced by a small map set through the game's fields.
 */
public class PlayPhysicsTest {
    /** Ball radius and tile size in pixels; positions are pixels shifted left 8 bits. */
    private static final int RADIUS = 11, TILE = 24;
    private Phone phone;

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    /**
     * Starts play, then sets a 7x6 map walled round with the given tile in row 4, column 3, and
     * the ball at rest two tiles above it (centre of row 2, column 3). Returns the pixel y of the
     * tile's top.
     */
    private int dropOnto(int tile) throws Exception {
        phone = Phone.start();
        phone.toMainMenu();
        // New game, two story pages, world 1, stage 1, first mode: the stage loads (screenState -5).
        phone.keys(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        phone.waitFor("the stage", 10, () -> phone.state() == -5 && phone.menu() >= 10);
        phone.key(Phone.FIRE);
        phone.waitFor("play", 5, () -> phone.state() == -1);
        // -7 has no case in run(): the loop idles while the map is replaced.
        phone.set("screenState", -7);
        phone.frames(2);
        int w = 7, h = 6;
        byte[] map = new byte[w * (h + 2)];
        short[] overlay = new short[map.length];
        for (int i = 0; i < w * h; i++) {
            boolean edge = i < w || i >= w * (h - 1) || i % w == 0 || i % w == w - 1;
            map[i] = (byte) (edge ? 14 : 63);
            overlay[i] = -1;
        }
        map[4 * w + 3] = (byte) tile;
        phone.set("mapCodes", map);
        phone.set("mapOverlay", overlay);
        phone.set("mapWidth", w);
        phone.set("mapHeight", h);
        phone.set("spriteCount", 0);
        phone.set("playerPosX", (3 * TILE + TILE / 2) << 8);
        phone.set("playerPosY", (2 * TILE + TILE / 2) << 8);
        phone.set("playerSpeedX", 0);
        phone.set("playerSpeedY", 0);
        phone.set("cameraMode", 1);
        phone.set("playMessage", (byte) 1);
        phone.set("playMessageTimer", (byte) 0);
        phone.set("endCountdown", (byte) 30);
        phone.set("lives", 3);
        phone.set("cooldown", 0);
        phone.set("stageResult", (byte) 0);
        phone.set("screenState", -1);
        return 4 * TILE;
    }

    @Test
    public void aHazardCostsOneLifeAndTheCooldownShieldsTheNextBounce() throws Exception {
        dropOnto(32);
        phone.waitFor("a life lost", 5, () -> phone.num("lives") < 3);
        int hit = phone.num("counter");
        assertEquals(2, phone.num("lives"));
        assertTrue(phone.num("cooldown") > 20);
        // The ball bounces and lands on the hazard again about 20 frames later, inside the 25.
        phone.frames(24);
        assertEquals(2, phone.num("lives"));
        assertEquals(0, phone.num("stageResult"));
        assertTrue(phone.num("counter") - hit < 29);
    }

    @Test
    public void losingTheLastLifeLosesTheStage() throws Exception {
        dropOnto(32);
        phone.set("lives", 1);
        phone.waitFor("a loss", 5, () -> phone.num("stageResult") == -1);
        assertEquals(0, phone.num("lives"));
        phone.waitMenu(11);
    }

    @Test
    public void touchingTheGoalWinsTheStage() throws Exception {
        dropOnto(47);
        phone.waitFor("a win", 5, () -> phone.num("stageResult") == 1);
        assertEquals(3, phone.num("lives"));
        // After the ending the stage-won menu shows, and stage 1 of world 1 counts as done.
        phone.waitMenu(10);
        assertEquals(1, phone.at("savedProgress", 0));
    }

    @Test
    public void aWallStopsTheBallOnItsTop() throws Exception {
        int top = dropOnto(14);
        int lowest = 0;
        int end = phone.num("counter") + 45;
        while (phone.num("counter") < end) {
            lowest = Math.max(lowest, phone.num("playerPosY"));
            Thread.sleep(10);
        }
        assertTrue("centre reached " + lowest / 256.0, lowest <= (top - RADIUS) << 8);
        assertTrue(phone.num("playerPosY") > (top - RADIUS - 4) << 8);
        assertEquals(3, phone.num("lives"));
        assertEquals(0, phone.num("stageResult"));
    }
}
