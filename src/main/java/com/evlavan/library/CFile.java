package com.evlavan.library;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class CFile {
    /**
     * Copies localPathFrom into localPathTo (note: destination first). Returns true on success and
     * false if any step throws.
     */
    public static boolean copyFile(String localPathTo, String localPathFrom) {
        // Both streams are closed on every path, a failed copy included.
        try (InputStream in = new FileInputStream(localPathFrom);
             OutputStream out = new FileOutputStream(localPathTo)) {
            final int buffer_size = 1024;
            byte[] data = new byte[buffer_size];

            int nRead = 0;
            // read returns -1 at end of stream, which ends the loop.
            while ((nRead = in.read(data)) > 0) {
                out.write(data, 0, nRead);
            }

            return true;
        } catch (Exception e) {
            // copy failed, report false
        }

        return false;
    }
}
