package com.tapsdk.tapad.internal.cache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileCache {
    /**
     * The absolute path of the cached file, or "" when it is not there.
     */
    public static String getCachedFile(File dir, String fileName) {
        File file = new File(dir, fileName);
        // Only exists() is checked, so a directory of that name also counts as cached.
        return file.exists() ? file.getAbsolutePath() : "";
    }

    /**
     * Writes the bytes to the file in dir, making dir first, and returns the file's absolute path.
     */
    public static String saveFile(byte[] bytes, File dir, String fileName) throws IOException {
        // An existing directory skips mkdirs. mkdirs fails when dir is a plain file or can't be
        // made.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot make " + dir);
        }
        File file = new File(dir, fileName);
        // Overwrites any earlier file of the same name, and the stream is closed even when write
        // throws.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file.getAbsolutePath();
    }
}
