import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game canvas once, shows it and starts its game loop.
 */
public class GameMIDlet extends MIDlet {

    /**
     * The running MIDlet, used by the game for app properties, resources and exit. It is set
     * before the canvas is created.
     */
    static GameMIDlet instance;

    private GameScreen2 canvas;

    protected void startApp() {
        // A later start after a pause only shows the canvas again; its own showNotify resumes.
        if (this.canvas == null) {
            instance = this;
            this.canvas = new GameScreen2();
            Display.getDisplay(this).setCurrent(this.canvas);
            new Thread(this.canvas).start();
        } else {
            Display.getDisplay(this).setCurrent(this.canvas);
        }
    }

    /**
     * Does nothing: the canvas's hideNotify pauses the game, and the loop keeps running.
     */
    protected void pauseApp() {
    }

    /**
     * Does nothing: the game stops its music and saves before it calls this from its own thread,
     * and it calls notifyDestroyed itself.
     */
    protected void destroyApp(boolean unconditional) {
    }
}
