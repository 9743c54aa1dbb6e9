/*
 * Reads a stream fully into text, and closes resources without letting close errors escape; those
 * errors are logged at debug level.
 */
package com.brightcove.android.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream helpers.
 */
public class IOUtils {

    private static final Logger sLogger = new Logger(IOUtils.class);

    /**
     * Reads the whole stream as UTF-8 text. The stream is not closed.
     */
    public static String toString(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // read returns -1 only at end of stream. A read may fill less than the buffer, so only n
        // bytes are copied.
        while ((n = is.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        // Decoding once at the end keeps a multi-byte UTF-8 character whole even when it was split
        // across two reads.
        return out.toString("UTF-8");
    }

    /**
     * Closes the given closeable, ignoring null and any IOException.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            sLogger.d(e, "Ignoring failure to close");
        }
    }
}
