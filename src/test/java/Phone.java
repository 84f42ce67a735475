import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs the game's MIDlet inside MicroEmulator, headless, on a 240x320 device with a
 * file record store under target/, and drives it through its canvas the way the platform does.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;
    static final File HOME = new File("target/phone-home");
    /** The game's classes and resources that the next start loads. */
    static String classes = "target/classes";

    final MIDlet midlet;
    final Object canvas;

    private Phone(MIDlet midlet, Object canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
    }

    /** Starts the game with a cleared record store and the given JAD lines ("Key: value"). */
    static Phone start(String... jadLines) throws Exception {
        deleteTree(HOME);
        return restart(jadLines);
    }

    /**
     * Starts the game again, keeping the record store of the previous run, and returns once the
     * game loop has run its first frame.
     */
    static Phone restart(String... jadLines) throws Exception {
        endLoops();
        System.setProperty("user.home", HOME.getAbsolutePath());
        HOME.mkdirs();
        File jad = new File(HOME, "game.jad");
        PrintWriter out = new PrintWriter(jad, "UTF-8");
        out.println("MIDlet-1: Game, , GameMIDlet");
        out.println("MIDlet-Name: Game");
        out.println("MIDlet-Vendor: Game");
        out.println("MIDlet-Version: 1.0.0");
        for (String line : jadLines) {
            out.println(line);
        }
        out.close();
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--rms", "file",
                "--appclasspath", classes, "--propertiesjad", jad.getPath(), "GameMIDlet"});
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null && midlet != before && midlet.getClass().getName().equals("GameMIDlet")) {
                Object canvas = Display.getDisplay(midlet).getCurrent();
                if (canvas != null && canvas.getClass().getName().equals("GameScreen2")) {
                    // Its first frame puts the loop thread inside run, where stop finds it.
                    Phone phone = new Phone(midlet, canvas);
                    if (phone.num("counter") > 0) {
                        return phone;
                    }
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the MIDlet did not start");
    }

    /**
     * Ends the game loop if it still runs. A loop left blocked after the game's own exit would
     * call notifyDestroyed at its end, on the next test's MIDlet: it is woken and ended here.
     */
    void stop() throws Exception {
        set("gameRunning", Boolean.FALSE);
        endLoops();
    }

    /** Wakes and waits out every game loop left, so that none reaches a later test's MIDlet. */
    private static void endLoops() throws Exception {
        for (Thread loop : gameLoops()) {
            loop.interrupt();
            loop.join(15000);
        }
    }

    /** The threads running a game loop. */
    static Set<Thread> gameLoops() {
        Set<Thread> loops = new HashSet<Thread>();
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : e.getValue()) {
                if (frame.getClassName().equals("GameScreen2") && frame.getMethodName().equals("run")) {
                    loops.add(e.getKey());
                }
            }
        }
        return loops;
    }

    static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    private static Field field(Class<?> type, String name) throws Exception {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A field of the canvas (GameScreen2 or GameScreen), static or not. */
    Object get(String name) throws Exception {
        return field(canvas.getClass(), name).get(canvas);
    }

    int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    byte at(String name, int index) throws Exception {
        return ((byte[]) get(name))[index];
    }

    void set(String name, Object value) throws Exception {
        field(canvas.getClass(), name).set(canvas, value);
    }

    /** A static field of another class of the game, such as MusicPlayer or GameConstants. */
    Object staticOf(String className, String name) throws Exception {
        return field(canvas.getClass().getClassLoader().loadClass(className), name).get(null);
    }

    /**
     * Calls a method of the canvas by name, with int, boolean or no arguments. Through a method
     * handle: after 15 calls Method.invoke defines an accessor class through the MIDlet's class
     * loader, which refuses it.
     */
    Object call(String name, Object... args) throws Exception {
        for (Class<?> c = canvas.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    try {
                        MethodHandle h = MethodHandles.lookup().unreflect(m);
                        if (!Modifier.isStatic(m.getModifiers())) {
                            h = h.bindTo(canvas);
                        }
                        return h.invokeWithArguments(args);
                    } catch (Throwable t) {
                        throw new Exception(t);
                    }
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    void press(int code) throws Exception {
        call("keyPressed", code);
    }

    void release(int code) throws Exception {
        call("keyReleased", code);
    }

    /** A short press: the game sees it once at its next frame. */
    void key(int code) throws Exception {
        press(code);
        release(code);
        Thread.sleep(250);
    }

    void keys(int... codes) throws Exception {
        for (int code : codes) {
            key(code);
        }
    }

    void tap(int x, int y) throws Exception {
        call("pointerPressed", x, y);
        call("pointerReleased", x, y);
        Thread.sleep(250);
    }

    int state() throws Exception {
        return num("screenState");
    }

    int menu() throws Exception {
        return num("subState");
    }

    interface Check {
        boolean ok() throws Exception;
    }

    /** Waits up to the given seconds for the check to hold; fails the test if it never does. */
    void waitFor(String what, double seconds, Check check) throws Exception {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (System.currentTimeMillis() < end) {
            if (check.ok()) {
                return;
            }
            Thread.sleep(30);
        }
        throw new AssertionError("timed out waiting for " + what + " (screenState " + state()
                + ", subState " + menu() + ")");
    }

    /** Waits until the game loop has run n more frames. */
    void frames(int n) throws Exception {
        final int end = num("counter") + n;
        waitFor(n + " frames", 10, new Check() {
            public boolean ok() throws Exception {
                return num("counter") >= end;
            }
        });
    }

    /** Waits for screenState -2 with the given menu. */
    void waitMenu(final int menu) throws Exception {
        waitFor("menu " + menu, 15, new Check() {
            public boolean ok() throws Exception {
                return state() == -2 && menu() == menu;
            }
        });
    }

    /** From a fresh start: answers the sound question (no music) and waits for the main menu. */
    void toMainMenu() throws Exception {
        waitMenu(15);
        key(DOWN);
        key(FIRE);
        waitMenu(0);
    }
}
