/*
 * Loads the full suggestion list from "suggestion"/"getFullList" and passes the "d" object of the
 * response to the activity. Both callbacks do nothing once the activity reports it is no longer
 * alive, and a missing or null "d" is skipped without notice.
 */
package com.evrivio.panda.controller;

import android.content.Context;
import android.util.Log;

import com.evrivio.panda.activity.IClientActivity;
import com.evrivio.panda.http.ClientParams;
import com.evrivio.panda.http.ClientStatus;
import com.evrivio.panda.http.ClientWeb;
import com.evrivio.panda.http.ICallbackClientWeb;

import org.json.JSONException;
import org.json.JSONObject;

public class SuggestionController implements ICallbackClientWeb {

    private IClientActivity client;
    private Context context;

    public SuggestionController(Context context, IClientActivity client) {
        this.context = context;
        this.client = client;
    }

    public void loadFriends() {
        // No parameters are added beyond the endpoint, and each call builds its own ClientWeb, so
        // repeated calls send repeated requests.
        ClientParams params = new ClientParams("suggestion", "getFullList");
        ClientWeb client = new ClientWeb(context, this, params);
        client.execute();
    }

    @Override
    public void success(JSONObject json) {
        if (client.isAlive()) {
            // A JSONException, from parsing or thrown by onExecute, is logged at verbose level and
            // dropped.
            try {
                if (json.has("d")) {
                    if (!json.isNull("d")) {
                        client.onExecute(json.getJSONObject("d"));
                    }
                }
            } catch (JSONException ex) {
                Log.v("TALK", "Erro no parse do JSON", ex);
            }
        }
    }

    @Override
    public void asyncSuccess(JSONObject response) {
    }

    @Override
    public void error(ClientStatus status) {
        // The error status is forwarded unchanged, and only while the activity is alive.
        if (client.isAlive()) {
            client.error(status);
        }
    }
}
