/*
 * Static helpers for copying bytes. One copies a bundled asset into a file and closes both
 * streams, and the other copies between caller-owned streams without closing them.
 */
package mobi.talsavia.flutter.sqba.util;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileHelper {
    public static void copyFileFromAssets(String name, File file, Context context) throws IOException {
        InputStream in = null;
        OutputStream out = null;

        try {
            in = context.getAssets().open(name);
            // The FileOutputStream below truncates an existing file anyway, and this call only
            // makes sure the file exists.
            file.createNewFile();

            out = new FileOutputStream(file);

            byte[] buf = new byte[1024];
            int len;
            // Stops on a read of 0 as well as at end of stream (-1).
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            // Close failures are printed rather than thrown, so they never replace an exception
            // from the copy.
            closeSilently(in);
            closeSilently(out);
        }
    }

    public static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        // Reads to end of stream. Neither stream is flushed or closed here, which stays with the
        // caller.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    private static void closeSilently(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
