/*
 * Sets the game's saved fields by name, calls clampSaveData or saveGameRecord through the harness
 * and reads the fields back. The clamp helper sets all six loaded values at once, so each case
 * fits in one assertion. The cases show the ranges kept: music 0 or 1, unlock bits 0 to 1023 and
 * progress -1 to 49. An opened later mode raises the earlier modes to 49.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The saved record (music, unlock bits, language, progress) and clampSaveData. */
public class SaveDataTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    /** Sets the loaded values, runs clampSaveData and returns music, unlock bits, language and progress. */
    private int[] clamp(int music, int unlockBits, int languageIndex, int p0, int p1, int p2) throws Exception {
        // The six values are set together because clampSaveData checks each one and also checks
        // progress across modes.
        phone.set("musicSetting", (byte) music);
        phone.set("unlockBits", unlockBits);
        phone.set("languageIndex", languageIndex);
        phone.set("savedProgress", new byte[] {(byte) p0, (byte) p1, (byte) p2});
        phone.call("clampSaveData");
        return new int[] {phone.num("musicSetting"), phone.num("unlockBits"), phone.num("languageIndex"),
                phone.at("savedProgress", 0), phone.at("savedProgress", 1), phone.at("savedProgress", 2)};
    }

    @Test
    public void aSavedRecordIsRestoredAtTheNextStart() throws Exception {
        phone = Phone.start();
        Object music = phone.get("music");
        // The saved music value comes from musicEnabled on the music object, not from
        // musicSetting, and after the restart it reads back as musicSetting 1.
        music.getClass().getField("musicEnabled").set(music, (byte) 1);
        phone.set("unlockBits", 677);
        phone.set("languageIndex", 1);
        phone.set("savedProgress", new byte[] {49, 12, -1});
        assertTrue((Boolean) phone.call("saveGameRecord"));
        phone.stop();
        // The restart loads the record written by saveGameRecord, so all four values come back
        // unchanged.
        phone = Phone.restart();
        assertEquals(1, phone.num("musicSetting"));
        assertEquals(677, phone.num("unlockBits"));
        assertEquals(1, phone.num("languageIndex"));
        assertArrayEquals(new byte[] {49, 12, -1}, (byte[]) phone.get("savedProgress"));
    }

    @Test
    public void valuesInRangeAreKept() throws Exception {
        phone = Phone.start();
        assertArrayEquals(new int[] {1, 1023, 1, 49, -1, -1}, clamp(1, 1023, 1, 49, -1, -1));
        assertArrayEquals(new int[] {0, 0, 0, 0, -1, -1}, clamp(0, 0, 0, 0, -1, -1));
    }

    @Test
    public void valuesOutOfRangeAreReset() throws Exception {
        phone = Phone.start();
        // Out-of-range values are reset: music and unlock bits to 0, the first mode's progress to
        // 0 and later modes to -1. The language index 1 is kept in both cases.
        assertArrayEquals(new int[] {0, 0, 1, 0, -1, -1}, clamp(2, 1024, 1, 50, 50, 50));
        assertArrayEquals(new int[] {0, 0, 1, 0, -1, -1}, clamp(-1, -1, 1, -1, -2, -2));
    }

    @Test
    public void anOpenLaterModeMarksTheEarlierModesComplete() throws Exception {
        phone = Phone.start();
        // A mode just opened has progress 0.
        assertArrayEquals(new int[] {0, 0, 0, 49, 49, 0}, clamp(0, 0, 0, 5, -1, 0));
        // The middle mode open at 0 raises only the first mode to 49; the closed last mode stays
        // -1.
        assertArrayEquals(new int[] {0, 0, 0, 49, 0, -1}, clamp(0, 0, 0, 5, 0, -1));
    }
}
