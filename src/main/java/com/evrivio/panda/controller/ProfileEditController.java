/*
 * Drives the profile edit screen. It shows the current avatar and uploads a newly chosen image to
 * Firebase Storage at "profile/<code>.jpg" with a live progress bar. alterAvatar opens the
 * chooser, and the activity must forward onActivityResult here to start the upload. complete sends
 * the nick to the "users"/"alterNick" web action, whose reply the inner CallbackData handles, and
 * writes nick and description to Firebase Database under "profiles/<code>".
 */
package com.evrivio.panda.controller;

import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.evrivio.panda.R;
import com.evrivio.panda.activity.ProfileEditActivity;
import com.evrivio.panda.beans.ImageFile;
import com.evrivio.panda.http.ClientParams;
import com.evrivio.panda.http.ClientStatus;
import com.evrivio.panda.http.ClientWeb;
import com.evrivio.panda.http.ICallbackClientWeb;
import com.evrivio.panda.http.IProgress;
import com.evrivio.panda.images.ImageChooserManager;
import com.evrivio.panda.images.ImageManager;
import com.evrivio.panda.utils.PrefsUtils;
import com.evrivio.panda.utils.Utils;
import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.FileInputStream;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileEditController implements IProgress {

    private ProfileEditActivity act;
    private ImageChooserManager imageChooser;
    /**
     * The user code comes from Utils.getUserCode and serves both as the storage file name and as
     * the database key.
     */
    private String code;
    private ProgressBar bar;
    private FirebaseStorage storage;
    /**
     * This is true from the moment an upload is registered until its success or failure listener
     * runs.
     */
    private boolean isUploading = false;

    public ProfileEditController(ProfileEditActivity act) {

        storage = FirebaseStorage.getInstance();

        this.act = act;
        code = Utils.getUserCode(act);

        bar = (ProgressBar) act.findViewById(R.id.profile_edit_prg);

        ImageView img = (ImageView) act.findViewById(R.id.profile_edit_img);
        ImageManager.profileCircle(act, code, img);
    }

    public void alterAvatar() {

        // Clicks are ignored while an upload runs, so a second chooser cannot start a parallel
        // upload to the same path.
        if (!isUploading) {
            imageChooser = new ImageChooserManager();
            imageChooser.startSelectionImage(act);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (imageChooser != null) {

            ImageFile imageFromDevice = imageChooser.getImageOnActivityResult(act, requestCode, resultCode, intent, true, false);

            InputStream stream;

            try {
                // If the chooser returned an in-memory image, its file from getFile is uploaded;
                // otherwise the file at its path is used. An unreadable source ends here with only
                // a log entry.
                if (imageFromDevice.getImage() != null)
                    stream = new FileInputStream(imageFromDevice.getFile(act));
                else
                    stream = new FileInputStream(imageFromDevice.getPath());
            } catch (Exception ex) {
                Log.e("TALK", "Erro", ex);
                return;
            }

            try {
                final ImageView img = (ImageView) act.findViewById(R.id.profile_edit_img);
                // The placeholder image and hidden caption mark the upload as running until a
                // listener restores the caption.
                img.setImageResource(R.drawable.no_image);
                act.findViewById(R.id.profile_edit_img_text).setVisibility(View.GONE);
                bar.setMax(100);
                bar.setVisibility(View.VISIBLE);

                // Create a storage reference from our app
                StorageReference storageRef = storage.getReference();

                // Create a reference to "profile/$code.jpg"
                StorageReference imagesRef = storageRef.child("profile/" + code + ".jpg");
                // The value of stream.available() at this point is taken as the upload's total
                // size for the percentage below.
                final int totalSize = stream.available();

                UploadTask uploadTask = imagesRef.putStream(stream);

                uploadTask.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        Utils.toast(act, R.string.initdata_avatar_error);
                        isUploading = false;

                        if (!act.isFinishing()) {
                            bar.setVisibility(View.GONE);
                            try {
                                act.findViewById(R.id.profile_edit_img_text).setVisibility(View.VISIBLE);
                            }catch (Exception e){}
                        }
                    }
                }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        isUploading = false;

                        bar.setVisibility(View.GONE);
                        // Glide's memory cache is cleared so that the reloaded avatar is not
                        // served from the old cached bitmap.
                        Glide.get(act).clearMemory();

                        ImageManager.profileCircle(act, code, img, true);
                        if (!act.isFinishing()) {
                            try {
                                act.findViewById(R.id.profile_edit_img_text).setVisibility(View.VISIBLE);
                            }catch (Exception e){}
                        }
                    }
                }).addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                        // For example, 250000 of 1000000 bytes gives 25.0, shown as 25 on a bar
                        // whose max is 100.
                        double progress = (100.0 * taskSnapshot.getBytesTransferred()) / totalSize;
                        bar.setProgress((int) progress);
                    }
                });

                // The flag is set after the listeners are registered; if anything above throws, it
                // stays false and the catch only logs.
                isUploading = true;
            } catch (Exception e) {
                Log.e("TALK", "Erro", e);
            }
        }
    }

    @Override
    public void progress(int progress, int id) {
        bar.setProgress(progress);
    }

    @Override
    public void initProgress(int id) {
    }

    @Override
    public void endProgress(int id) {
    }

    public void complete() throws JSONException {

        try {

            EditText txtNick = (EditText) act.findViewById(R.id.profile_edit_nick);
            String nick = txtNick.getText().toString().trim();
            String desc = ((EditText) act.findViewById(R.id.profile_edit_desc)).getText().toString().trim();

            txtNick.setBackgroundColor(Color.WHITE);

            // An empty nick, after trimming, is rejected locally with a toast and a tinted field,
            // and nothing is sent or saved.
            if (nick.equals("")) {

                Utils.toast(act, R.string.profile_edit_empty);
                if (nick.equals(""))
                    txtNick.setBackgroundColor(getColor());

            } else {

                ClientParams params = new ClientParams("users", "alterNick");
                params.setValue("code", code);
                params.setValue("nick", nick);

                // The reply goes to CallbackData, not to this class, which only implements
                // IProgress.
                ClientWeb client = new ClientWeb(act, new CallbackData(), params);
                client.execute();

                // The local preference and the Firebase profile are written as soon as the request
                // starts; they do not depend on the server reply handled in CallbackData.
                PrefsUtils.setString(act, "user_nick", nick);

                FirebaseDatabase database = FirebaseDatabase.getInstance();
                DatabaseReference profile = database.getReference().child("profiles").child(code);

                profile.child("nick").setValue(nick);
                profile.child("description").setValue(desc);

                Utils.updateMenu(act);
                // The save button stays disabled until CallbackData re-enables it on a negative
                // code or on error; on success the activity finishes instead.
                treatBtn(false);
            }
        } catch (Exception ex) {
            Log.e("ERRO", ex.getMessage(), ex);
        }
    }

    private int getColor() {
        return Color.rgb(255, 238, 238);
    }

    /**
     * Passing true restores the enabled save label; passing false disables the button and shows
     * the profile_save2 label while a request is pending.
     */
    private void treatBtn(boolean en) {

        Button btn = (Button) act.findViewById(R.id.profile_edit_btn);

        if (en) {
            btn.setEnabled(true);
            btn.setText(R.string.profile_save);
        } else {
            btn.setEnabled(false);
            btn.setText(R.string.profile_save2);
        }
    }

    /**
     * Handles the alterNick reply: a non-negative "c" closes the screen with a success toast,
     * while a negative one picks a message and re-enables the button.
     */
    private class CallbackData implements ICallbackClientWeb {

        @Override
        public void success(JSONObject data) throws JSONException {

            int ret = data.getInt("c");

            if (ret >= 0) {

                Utils.toast(act, R.string.profile_edit_success);
                act.finish();

            } else {

                // Codes -1 to -5 each pick their own message; any other negative value, for
                // example -6, falls through to the generic error toast.
                if (ret == -1)
                    Utils.toast(act, R.string.profile_edit_empty);
                else if (ret == -2)
                    Utils.toast(act, R.string.initdata_error_name);
                else if (ret == -3)
                    Utils.toast(act, R.string.profile_validate);
                else if (ret == -4)
                    Utils.toast(act, R.string.initdata_error_nick);
                else if (ret == -5)
                    Utils.toast(act, R.string.profile_error_name_alter);
                else
                    Utils.toast(act, R.string.error);

                treatBtn(true);
            }
        }

        @Override
        public void asyncSuccess(JSONObject data) throws JSONException {

        }

        @Override
        public void error(ClientStatus status) {
            // A request failure leaves the screen open and re-enables the button so the user can
            // try again.
            Utils.toast(act, R.string.initdata_data_error);
            treatBtn(true);
        }
    }

}
