/*
 * Tests ProfileEditActivity: loading and saving the nick and description, and picking an avatar
 * that is uploaded as a JPEG to profile/<code>.jpg under the firebase.storage.dir directory.
 * start() builds the activity and idles the main looper so the profile loaded at startup fills the
 * fields. pick() taps the avatar's parent view, chooses a dialog entry, and returns the activity
 * started for a result, which the tests answer through receiveResult. pick() works only after
 * READ_EXTERNAL_STORAGE has been granted, as the second test does first.
 */
package com.evrivio.panda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.evrivio.panda.activity.ProfileEditActivity;
import com.evrivio.panda.utils.PrefsUtils;
import com.google.firebase.database.FirebaseDatabase;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class ProfileEditTest extends AppTest {

    private ProfileEditActivity start() {
        ProfileEditActivity act = Robolectric.buildActivity(ProfileEditActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return act;
    }

    /**
     * Writes an 8 x 8 PNG with one coloured pixel; width 8 later identifies it in the uploaded
     * file.
     */
    private static void writePng(File file) throws Exception {
        file.getParentFile().mkdirs();
        BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        img.setRGB(3, 3, 0xFF0000);
        ImageIO.write(img, "png", file);
    }

    /** Taps the avatar and picks the dialog's entry (0 camera, 1 gallery). */
    private static ShadowActivity.IntentForResult pick(ProfileEditActivity act, int entry) {
        ((View) act.findViewById(R.id.profile_edit_img).getParent()).performClick();
        // Without the permission no dialog shows, getLatestDialog is null, and shadowOf fails.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(entry);
        ShadowLooper.idleMainLooper();
        return shadowOf(act).getNextStartedActivityForResult();
    }

    @Test
    public void savesNickAndDescriptionButNotAnEmptyNick() throws Exception {
        final String code = login("Ana");
        // A description stored beforehand shows that loading fills the field.
        FirebaseDatabase.getInstance().getReference().child("profiles").child(code).child("description").setValue("old");
        final ProfileEditActivity act = start();
        assertEquals(View.VISIBLE, act.findViewById(R.id.content_layout).getVisibility());
        EditText nick = (EditText) act.findViewById(R.id.profile_edit_nick);
        EditText desc = (EditText) act.findViewById(R.id.profile_edit_desc);
        View save = act.findViewById(R.id.profile_edit_btn);
        assertEquals("Ana", nick.getText().toString());
        assertEquals("old", desc.getText().toString());

        // Trimmed, a blank nick is empty, so saving is refused with a toast and a tinted
        // background. Nothing is stored and the button stays enabled.
        nick.setText("  ");
        desc.setText("ignored");
        save.performClick();
        assertEquals(act.getString(R.string.profile_edit_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(0xFFFFEEEE, ((ColorDrawable) nick.getBackground()).getColor());
        assertEquals("Ana", PrefsUtils.getString(act, "user_nick", null));
        assertEquals("old", read("profiles/" + code + "/description"));
        assertTrue(save.isEnabled());

        // Surrounding spaces are trimmed, so " Anna " is saved as "Anna" to preferences and
        // Firebase, and the button is disabled while the save runs.
        nick.setText(" Anna ");
        desc.setText("Likes chess");
        save.performClick();
        assertFalse(save.isEnabled());
        assertEquals("Anna", PrefsUtils.getString(act, "user_nick", null));
        assertEquals("Anna", read("profiles/" + code + "/nick"));
        assertEquals("Likes chess", read("profiles/" + code + "/description"));
        // Waits for the activity to finish before checking the server's nick and the success
        // toast.
        waitFor(() -> act.isFinishing());
        assertEquals("Anna", server.userNick(code));
        assertEquals(act.getString(R.string.profile_edit_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickedAvatarIsUploadedAfterThePermissionIsGranted() throws Exception {
        String code = login("Ana");
        final ProfileEditActivity act = start();
        final File stored = new File(System.getProperty("firebase.storage.dir"), "profile/" + code + ".jpg");

        // Without the permission the tap only asks for it.
        ((View) act.findViewById(R.id.profile_edit_img).getParent()).performClick();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(act).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(ShadowAlertDialog.getLatestDialog());
        shadowOf(ctx).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Delivers a granted result directly, as the system would after the request; the picker
        // dialog then shows.
        act.onRequestPermissionsResult(225, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // Gallery: a chooser over GET_CONTENT image/*; the result's Uri names the picked file.
        shadowOf(dialog).clickOnItem(1);
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult req = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, req.intent.getAction());
        Intent get = req.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        assertEquals("image/*", get.getType());
        File png = new File(act.getFilesDir(), "pick.png");
        writePng(png);
        shadowOf(act).receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // The upload is complete when the stored file exists and the progress view is hidden.
        waitFor(() -> stored.exists() && act.findViewById(R.id.profile_edit_prg).getVisibility() == View.GONE);
        byte[] jpeg = Files.readAllBytes(stored.toPath());
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the PNG was re-encoded as JPEG before
        // upload.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        assertEquals(8, ImageIO.read(stored).getWidth());
        assertEquals(View.VISIBLE, act.findViewById(R.id.profile_edit_img_text).getVisibility());

        // With a crop app the picked file goes to it, and its 256 x 256 result is what is uploaded.
        Intent crop = new Intent("com.android.camera.action.CROP").setType("image/*");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.crop";
        info.activityInfo.name = "com.crop.Crop";
        // Once an activity resolves the CROP action, the picked file is sent to it instead of
        // being uploaded directly.
        shadowOf(act.getPackageManager()).addResolveInfoForIntent(crop, info);
        req = pick(act, 1);
        shadowOf(act).receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        req = shadowOf(act).getNextStartedActivityForResult();
        assertEquals("com.crop.Crop", req.intent.getComponent().getClassName());
        assertEquals(Uri.fromFile(png), req.intent.getData());
        // The crop request asks for a 256 px output width, and the crop result comes back as a
        // bitmap in the data extra.
        assertEquals(256, req.intent.getIntExtra("outputX", 0));
        // Deleting the stored file first lets the following wait prove that a fresh upload
        // happened.
        stored.delete();
        shadowOf(act).receiveResult(req.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888)));
        waitFor(() -> stored.exists() && act.findViewById(R.id.profile_edit_prg).getVisibility() == View.GONE);
        assertEquals(256, ImageIO.read(stored).getWidth());
        assertTrue(png.exists());

        // A cancelled pick or crop uploads nothing, and the picked photo stays.
        req = pick(act, 1);
        // With the file deleted, any upload from the two cancelled attempts would show up as the
        // file reappearing.
        stored.delete();
        shadowOf(act).receiveResult(req.intent, Activity.RESULT_CANCELED, null);
        req = pick(act, 1);
        shadowOf(act).receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        req = shadowOf(act).getNextStartedActivityForResult();
        shadowOf(act).receiveResult(req.intent, Activity.RESULT_CANCELED, null);
        // Idling runs any posted upload work before the test checks that nothing was stored.
        ShadowLooper.idleMainLooper();
        assertFalse(stored.exists());
        assertTrue(png.exists());
        assertEquals(View.GONE, act.findViewById(R.id.profile_edit_prg).getVisibility());
    }
}
