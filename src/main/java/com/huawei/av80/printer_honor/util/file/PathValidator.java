/*
 * Checks that a path string names an existing, readable regular file.
 */
package com.huawei.av80.printer_honor.util.file;

import java.io.File;

public class PathValidator {

    /**
     * True when path names a file that exists and can be read.
     */
    public static boolean isValid(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        // A directory fails isFile, so it is rejected even when readable.
        return file.isFile() && file.canRead();
    }
}
