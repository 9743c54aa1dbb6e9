/*
 * Gives a stable id per installation. The first call writes a random UUID to a file in the app's
 * private files directory, and the value is read back once and kept in a static field. The method
 * is synchronized, so two first calls at the same time can't write two different ids.
 */
package com.brightcove.android;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Random id of this installation, kept in the file "INSTALLATION" of the app's files dir.
 */
public class Installation {

    private static final String INSTALLATION = "INSTALLATION";

    /**
     * Filled by the first successful call and reused for the rest of the process.
     */
    private static String sID = null;

    /**
     * Returns the id of this installation, creating it on first use.
     */
    public static synchronized String id(Context context) {
        if (sID == null) {
            File installation = new File(context.getFilesDir(), INSTALLATION);
            try {
                // The file is written only when it is absent, so the id survives restarts and
                // lasts until the app's files are cleared.
                if (!installation.exists()) {
                    writeInstallationFile(installation);
                }
                // Read back even right after writing, so the returned value always matches the
                // file's content.
                sID = readInstallationFile(installation);
            } catch (IOException e) {
                // An I/O failure becomes an unchecked exception; sID stays null, so the next call
                // tries again.
                throw new RuntimeException(e);
            }
        }
        return sID;
    }

    private static String readInstallationFile(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        try {
            // As written below, the file holds only the 36-character UUID text, so its length fits
            // in an int.
            byte[] bytes = new byte[(int) f.length()];
            f.readFully(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        } finally {
            f.close();
        }
    }

    private static void writeInstallationFile(File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        try {
            out.write(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }
}
