// Stand-in for the chat UI kit's EaseImageUtils (com.hyphenate.easeui.utils): where an image's thumbnail
// lies (beside it, its name prefixed "th") and decoding a picture scaled down to about a given size.
package com.hyphenate.easeui.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class EaseImageUtils {

    public static String getThumbnailImagePath(String imagePath) {
        if (imagePath == null) return "";
        File image = new File(imagePath);
        return new File(image.getParentFile(), "th" + image.getName()).getPath();
    }

    /** The picture, sampled down by powers of two while it stays at least width x height; null if unreadable. */
    public static Bitmap decodeScaleImage(String imagePath, int width, int height) {
        // decoded from the file's bytes (the host's decoder cannot read from a file descriptor)
        byte[] data;
        try {
            data = java.nio.file.Files.readAllBytes(new File(imagePath).toPath());
        } catch (java.io.IOException e) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        // This stub applies no EXIF rotation; the kit's version turns the bitmap to the picture's
        // recorded orientation.
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }
}
