package com.tapsdk.tapad.internal.utils;

import com.tapsdk.tapad.ContextHolder;

import java.io.File;

public class CachePathUtils {
    /**
     * The folder under the app's cache directory for files of this one's kind: a sub-folder named
     * after the file's extension.
     */
    public static File getCacheDir(String fileName) {
        // With no dot, lastIndexOf gives -1 and the whole name is used. So "a.mp4" gives the mp4
        // folder and "a" gives the a folder.
        String extension = fileName.substring(fileName.lastIndexOf('.') + 1);
        return new File(ContextHolder.appContext.getCacheDir(), extension);
    }
}
