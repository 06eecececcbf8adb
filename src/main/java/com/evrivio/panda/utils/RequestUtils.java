/*
 * Sends a friends "request" call carrying the given user code through ClientWeb and shows a toast
 * when the server answers with success.
 */
package com.evrivio.panda.utils;

import android.content.Context;

import com.evrivio.panda.R;
import com.evrivio.panda.http.ClientParams;
import com.evrivio.panda.http.ClientStatus;
import com.evrivio.panda.http.ClientWeb;
import com.evrivio.panda.http.ICallbackClientWeb;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestUtils {

    public static void request(Context context, String code) {
        ClientParams params = new ClientParams("friends", "request");
        params.setValue("user_code", code);

        // Each request gets its own callback holding the context used for the toast.
        ClientWeb clientWeb = new ClientWeb(context, new Callback(context), params);
        clientWeb.setLooping(5);
        clientWeb.execute();
    }

    /**
     * Only success reacts; async results and errors pass without any feedback to the user.
     */
    private static class Callback implements ICallbackClientWeb {
        private Context context;

        public Callback(Context context) {
            this.context = context;
        }

        @Override
        public void success(JSONObject data) throws JSONException {
            Utils.toast(context, R.string.request_success);
        }

        @Override
        public void asyncSuccess(JSONObject data) throws JSONException {
        }

        @Override
        public void error(ClientStatus status) {
        }
    }
}
