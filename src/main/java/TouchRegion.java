/**
 * A touch rectangle on the game canvas: a button that sends a key, or a list row that selects its
 * entry and confirms it.
 */
public class TouchRegion {

    int x;
    int y;
    int width;
    int height;
    private GameScreen2 owner;
    private int key;
    /**
     * Entry of the list row, or -1 for a button.
     */
    private int actionIndex;

    /**
     * A button that sends key.
     */
    TouchRegion(GameScreen2 owner, int x, int y, int width, int height, int key) {
        this(owner, x, y, width, height, key, -1);
    }

    /**
     * A list row for entry actionIndex that sends key (FIRE) once the entry is selected.
     */
    TouchRegion(GameScreen2 owner, int x, int y, int width, int height, int key, int actionIndex) {
        this.owner = owner;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.key = key;
        this.actionIndex = actionIndex;
    }

    /**
     * Sends the key press or release. A press on a row that is not the selection (touchSelection)
     * selects it first, so the same tap confirms that row.
     */
    void trigger(boolean pressed) {
        if (pressed && this.actionIndex >= 0 && this.owner.touchSelection != this.actionIndex) {
            this.owner.setSelection(this.actionIndex);
        }
        this.owner.sendKey(this.key, pressed);
    }
}
