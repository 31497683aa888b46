package com.tapsdk.tapad.internal.utils;

import android.net.Uri;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class UrlUtils {
    /**
     * The name a downloaded file is cached under: the MD5 hex of the whole URL, followed by the
     * extension of the URL's path (e.g. ".mp4"), or the bare hash when the path has none.
     */
    public static String getFileName(String url) {
        String path = Uri.parse(url).getPath();
        String extension = "";
        // Only a dot after the last slash counts. "/ad.mp4" gives ".mp4", while "/v1.2/ad" has
        // none. The query is not part of the path.
        if (path != null && path.lastIndexOf('.') > path.lastIndexOf('/')) {
            extension = path.substring(path.lastIndexOf('.'));
        }
        try {
            // The whole URL is hashed, query included, so URLs that differ only in the query get
            // different names.
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            // %032x restores leading zeros that BigInteger drops, so the hash part is always 32
            // hex digits.
            return String.format("%032x", new BigInteger(1, digest)) + extension;
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
