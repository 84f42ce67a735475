//static keypad codes and display size
public final class KeypadMap {
  public static int displayWidth = 128;

  public static int displayHeight = 160;

  /**
   * Entries from 49 on are ASCII codes for digits, star and hash.
   */
  public static int[] keyCodes = {-6,-7,-1,-2,-3,-4,-5,49,50,51,52,53,54,55,56,57,48,42,35};
}
