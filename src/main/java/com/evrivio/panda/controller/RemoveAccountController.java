/*
 * Deletes the user's account: confirmRemove shows a modal progress dialog, sends the password to
 * the "users"/"remove" web action, and signs out of Firebase Auth without waiting for the reply. A
 * negative "c" in the reply only shows a toast. Otherwise, local state is wiped as in a logoff and
 * the signup screen opens. confirmRemove must run before the callbacks, which dismiss its dialog.
 */
package com.evrivio.panda.controller;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.evrivio.panda.R;
import com.evrivio.panda.database.dao.RoomsDAO;
import com.evrivio.panda.http.ClientParams;
import com.evrivio.panda.http.ClientStatus;
import com.evrivio.panda.http.ClientWeb;
import com.evrivio.panda.http.ICallbackClientWeb;
import com.evrivio.panda.utils.PrefsUtils;
import com.evrivio.panda.utils.Utils;
import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoveAccountController implements ICallbackClientWeb {

    private Context ctx;
    ProgressDialog dialog;
    private NotificationManager mNotifyManager;

    public RemoveAccountController(Context ctx) {
        this.ctx = ctx;
    }

    public void confirmRemove(String pass) {

        dialog = ProgressDialog.show(ctx, ctx.getString(R.string.wait), ctx.getString(R.string.remove_msg), true);
        dialog.setCancelable(false);

        ClientParams params = new ClientParams("users", "remove");
        params.setValue("pass", pass);

        ClientWeb client = new ClientWeb(ctx, this, params);
        client.execute();

        // This runs right after the request starts, so the Firebase session ends whatever the
        // server then answers.
        FirebaseAuth.getInstance().signOut();
    }

    @Override
    public void success(JSONObject data) throws JSONException {

        try {
            dialog.dismiss();
        } catch (Exception e) {
        }

        int code = data.getInt("c");

        // A negative code keeps all local data, and only the toast appears.
        if (code < 0)
            Utils.toast(ctx, R.string.account_remove, true);
        else {

            PrefsUtils.logoff(ctx);
            Utils.clearCache(ctx);

            mNotifyManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotifyManager.cancelAll();

            RoomsDAO dao = new RoomsDAO(ctx);
            dao.clearDatabase();

            try {

                // The context may be any Context, and it is finished before navigating only when
                // it is an Activity.
                if (ctx instanceof Activity)
                    ((Activity)ctx).finish();

                Utils.toSignupActivity(ctx);
            } catch (Exception ex) {
                Log.e("TALK", "Erro", ex);
            }
        }
    }

    @Override
    public void asyncSuccess(JSONObject data) throws JSONException {

    }

    @Override
    public void error(ClientStatus status) {
        try {
            dialog.dismiss();
        } catch (Exception e) {
        }
        Utils.toast(ctx, R.string.error);
    }

}
