/*
 * Logs the user out: confirmLogoff shows a modal progress dialog and sends the "users"/"logoff"
 * request, and the reply decides what follows. On success, local state is wiped, including
 * preferences, cache, notifications and the rooms database; then the activity closes and the
 * signup screen opens. On error, the dialog closes and an error toast appears. confirmLogoff must
 * run first, since both callbacks dismiss the dialog it creates.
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

import org.json.JSONException;
import org.json.JSONObject;

public class LogoffController implements ICallbackClientWeb {

    private Activity act;
    ProgressDialog dialog;
    private NotificationManager mNotifyManager;

    public LogoffController(Activity ctx) {
        act = ctx;
    }

    public void confirmLogoff() {

        dialog = ProgressDialog.show(act, act.getString(R.string.wait), act.getString(R.string.logoff_msg), true);
        // The dialog is non-cancelable, so the user cannot leave while the logoff is pending.
        dialog.setCancelable(false);

        ClientParams params = new ClientParams("users", "logoff");

        ClientWeb client = new ClientWeb(act, this, params);
        client.execute();
    }

    @Override
    public void success(JSONObject data) throws JSONException {

        PrefsUtils.logoff(act);
        Utils.clearCache(act);

        mNotifyManager = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyManager.cancelAll();

        RoomsDAO dao = new RoomsDAO(act);
        dao.clearDatabase();

        try {
            // Failures here are swallowed so that the activity still finishes and navigates below.
            dialog.dismiss();
        } catch (Exception e) {
        }

        try {
            act.finish();

            Utils.toSignupActivity(act);
        } catch (Exception ex) {
            Log.e("TALK", "Erro", ex);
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
        Utils.toast(act, R.string.error);
    }

}
