/*
 * Takes pieces of paths and URLs apart by plain string search or by URL parsing.
 */
package com.brightcove.android.util;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * File name and path helpers.
 */
public class FileUtils {

    /**
     * Returns the extension of the last path segment with its dot (".jpg"), or "" when there is
     * none.
     */
    public static String getExtensionFromPath(String path) {
        if (path == null) {
            return "";
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // Example: "a/b.tar.gz" gives ".gz". "a.b/c" gives "" because the dot is in a directory
        // name. "file." gives "" because the dot is last.
        if (dot < 0 || dot == name.length() - 1) {
            return "";
        }
        return name.substring(dot);
    }

    public static String getPathFromURL(String url) throws MalformedURLException {
        // An unparsable URL throws MalformedURLException. The query and fragment are not part of
        // the result.
        return new URL(url).getPath();
    }
}
