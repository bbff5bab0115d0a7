/*
 * Checks both FileHelper copies. An asset copied over a longer existing file leaves only the
 * asset's text, so the target is truncated, and a 2500-byte stream copies byte for byte, last byte
 * included.
 */
package mobi.talsavia.flutter.sqba.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileHelperTest {
    @Test
    public void copiesAssetAndStream() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "sample.txt");
        Files.write(file.toPath(), "older and longer content".getBytes(StandardCharsets.UTF_8));
        FileHelper.copyFileFromAssets("sample.txt", file, RuntimeEnvironment.getApplication());
        assertEquals("sqba asset\n", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

        // A nonzero last byte makes any short copy fail the comparison.
        byte[] data = new byte[2500];
        data[2499] = 7;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FileHelper.copyFile(new ByteArrayInputStream(data), out);
        assertArrayEquals(data, out.toByteArray());
    }
}
