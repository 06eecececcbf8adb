/*
 * Exercises ImageActivity, which shows the image named by its ID extra, and Utils.copyFile. The
 * first test writes a JPEG under the Storage directory named by the firebase.storage.dir property
 * and opens the activity. It waits until the image folder holds a copy of equal length and the
 * view shows a bitmap. It then deletes the Storage file to show that a second opening reads the
 * cached copy and that sharing sends that copy. The second test checks that copying fully
 * overwrites a longer destination.
 */
package com.evrivio.panda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;

import com.evrivio.panda.activity.ImageActivity;
import com.evrivio.panda.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

public class ImageTest extends AppTest {

    @Test
    public void imageComesFromStorageIsCachedShownAndShared() throws Exception {
        // Reports external storage as mounted before the activity looks for its image folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // As a chat image upload leaves it: images/<user code><tmpid>.jpg.
        final String id = "abc123" + System.currentTimeMillis();
        File stored = new File(System.getProperty("firebase.storage.dir"), "images/" + id + ".jpg");
        stored.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(stored)) {
            // A 40 x 30 bitmap, so width 40 and height 30 identify it once decoded.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        Intent intent = new Intent(ctx, ImageActivity.class).putExtra("ID", id);
        ImageActivity activity = Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
        final ImageView img = (ImageView) activity.findViewById(R.id.image_img);
        final File cached = new File(Utils.getImageFolder(), id + ".jpg");
        // Waiting for equal lengths, not just for the file to exist, keeps a partly written cache
        // file from counting as done.
        waitFor(() -> cached.length() == stored.length() && img.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) img.getDrawable()).getBitmap() != null);
        assertEquals(40, ((BitmapDrawable) img.getDrawable()).getBitmap().getWidth());

        // A second opening reads the cached copy, with Storage gone.
        assertTrue(stored.delete());
        ImageActivity again = Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) again.findViewById(R.id.image_img)).getDrawable();
        // There is no wait here: the cached copy is already shown when setup ends.
        assertEquals(30, shown.getBitmap().getHeight());

        shadowOf(again).clickMenuItem(R.id.action_menu_share);
        Intent chooser = shadowOf(again).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertNotNull(send);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        // The share intent points at the cached file, not at the deleted Storage original.
        assertEquals(Uri.fromFile(cached), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void copyFileReplacesALongerFileFromAReadOnlySource() throws Exception {
        File source = new File(ctx.getFilesDir(), "new.jpg");
        File dest = new File(ctx.getFilesDir(), "old.jpg");
        Files.write(source.toPath(), "new".getBytes("UTF-8"));
        // A read-only source shows copyFile needs only read access to it. The shorter content
        // shows the destination is truncated, so "new" keeps no trailing bytes of "older and
        // longer".
        assertTrue(source.setReadOnly());
        Files.write(dest.toPath(), "older and longer".getBytes("UTF-8"));
        Utils.copyFile(source, dest);
        assertEquals("new", new String(Files.readAllBytes(dest.toPath()), "UTF-8"));
    }
}
