package com.jallevia.app.x.util;

import java.io.File;

public class FileUtil {
    /**
     * True when the file is a folder holding at least one sub-folder.
     */
    public static boolean isFileHasFolder(File file) {
        File[] files = file != null ? file.listFiles() : null;
        if (files != null) {
            for (File child : files) {
                if (child.isDirectory()) {
                    return true;
                }
            }
        }

        return false;
    }
}
