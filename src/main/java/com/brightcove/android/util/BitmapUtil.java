/*
 * Reads an image file in two passes: first only its size, then its pixels at a power-of-two sample
 * size. The result is returned as one-line base64 JPEG at quality 80.
 */
package com.brightcove.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Image helpers.
 */
public class BitmapUtil {

    private static final int MAX_SIZE = 1024;
    private static final int JPEG_QUALITY = 80;

    /**
     * Decodes the image file down-sized so the longer side is at most 1024 px and returns it as
     * base64 JPEG data.
     */
    public String getDownSizedPhotoData(String filePath) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // A bounds-only decode reads the width and height without allocating pixels. A file it
        // can't read leaves no positive size, which the check below rejects.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, bounds);
        int longer = Math.max(bounds.outWidth, bounds.outHeight);
        if (longer <= 0) {
            throw new IOException("Can not decode image: " + filePath);
        }

        // The decoder rounds the sample size down to a power of two.
        int sampleSize = 1;
        // Example: for a 3000 px side, 3000 and 1500 are over 1024 but 750 is not, so sampleSize
        // ends at 4.
        while (longer / sampleSize > MAX_SIZE) {
            sampleSize *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        if (bitmap == null) {
            throw new IOException("Can not decode image: " + filePath);
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        // The pixels are released once the JPEG bytes are in the buffer, so the bitmap must not be
        // touched after this.
        bitmap.recycle();
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
