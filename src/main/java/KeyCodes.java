/**
 * Holds a mutable screen width setting and a nineteen-entry key code table.
 */
public final class KeyCodes {

    public static int softKeyRightScreenWidth = 240;
    public static int[] keyCodes = {-6, -7, -1, -2, -3, -4, -5, 49, 50, 51, 52, 53, 54, 55, 56, 57, 48, 42, 35};
}
