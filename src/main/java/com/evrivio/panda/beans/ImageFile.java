package com.evrivio.panda.beans;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * An image picked by the user: the decoded bitmap and the path of the chosen file.
 */
public class ImageFile {

    private Bitmap image;
    private String path;

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * The image as picked and processed (scaled, or cropped), written as JPEG into the cache dir;
     * the chosen file at path may be larger, or not exist any more (a camera file).
     */
    public File getFile(Context context) throws IOException {
        // Each call makes a new file in the cache dir; nothing here deletes it. image must be set.
        File file = File.createTempFile("img", ".jpg", context.getCacheDir());
        FileOutputStream out = new FileOutputStream(file);
        try {
            // JPEG at quality 90 of 100; the stream is closed even when compress throws.
            image.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
        return file;
    }
}
