/*
 * Copies one file to another through a fixed 8 KB buffer.
 */
package com.huawei.av80.printer_honor.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

    /**
     * Copies src over dst byte for byte. The folder of dst must exist.
     */
    public static void copyFile(String src, String dst) throws IOException {
        // Both streams close even when a read or write throws; an existing dst is truncated before
        // writing.
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at end of file, which ends the loop; an empty source leaves dst
            // empty.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        }
    }
}
