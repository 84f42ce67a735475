import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** GameScreen.loadLines: a UTF-16LE text with a byte order mark, CR LF line ends and escapes. */
public class LoadLinesTest {
    private static final File DIR = new File("target/rules-lines");
    private Phone phone;
    private int files;

    @Before
    public void start() throws Exception {
        phone = Phone.start();
        Phone.deleteTree(DIR);
        DIR.mkdirs();
        // The game reads resources through its class loader; a folder added to it serves the test's files.
        ClassLoader loader = phone.canvas.getClass().getClassLoader();
        loader.getClass().getMethod("addURL", URL.class).invoke(loader, DIR.toURI().toURL());
    }

    @After
    public void stop() throws Exception {
        phone.stop();
        Phone.deleteTree(DIR);
    }

    /** Writes the mark FF FE and the text in UTF-16LE as a resource, and loads it with loadLines. */
    private String[] load(String text) throws Exception {
        String name = "lines" + (++files) + ".txt";
        FileOutputStream out = new FileOutputStream(new File(DIR, name));
        out.write(new byte[] {(byte) 0xFF, (byte) 0xFE});
        out.write(text.getBytes("UTF-16LE"));
        out.close();
        Method loadLines = phone.canvas.getClass().getClassLoader().loadClass("GameScreen")
                .getDeclaredMethod("loadLines", String.class);
        loadLines.setAccessible(true);
        return (String[]) loadLines.invoke(null, "/" + name);
    }

    @Test
    public void markIsSkippedLinesSplitAtCrLfAndBackslashNBecomesANewline() throws Exception {
        assertArrayEquals(new String[] {"Top", "One\nTwo", "", "Last"},
                load("Top\r\nOne\\nTwo\r\n\r\nLast"));
    }
}
