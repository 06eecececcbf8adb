/*
 * Loads profile data for a screen: loadProfile asks "profile"/"getMeInfo" with no extra values,
 * and loadVisualProfile asks "profile"/"getInfo" for the given user code. Both replies arrive in
 * the same success method and go to the one attached client, so a screen that issues both has to
 * tell them apart itself.
 */
package com.evrivio.panda.controller;

import android.content.Context;
import android.util.Log;

import com.evrivio.panda.activity.IClientActivity;
import com.evrivio.panda.http.ClientParams;
import com.evrivio.panda.http.ClientStatus;
import com.evrivio.panda.http.ClientWeb;
import com.evrivio.panda.http.ICallbackClientWeb;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileController implements ICallbackClientWeb {

    private IClientActivity client;
    private Context context;

    public ProfileController(Context context, IClientActivity client) {
        this.context = context;
        this.client = client;
    }

    public void loadProfile() {

        ClientParams params = new ClientParams("profile", "getMeInfo");

        ClientWeb clientWeb = new ClientWeb(context, this, params);
        clientWeb.execute();
    }

    public void loadVisualProfile(String code) {

        Map<String, String> values = new HashMap<String, String>(1);
        // The code is sent under the "user" key through the ClientParams map constructor instead
        // of setValue.
        values.put("user", code);

        ClientParams params = new ClientParams("profile", "getInfo", values);

        ClientWeb clientWeb = new ClientWeb(context, this, params);
        clientWeb.execute();
    }

    @Override
    public void success(JSONObject data) {

        // Replies that arrive after the screen stops being alive are discarded, and so are replies
        // without a non-null "d" object.
        if (client.isAlive()) {
            try {

                if (!data.has("d") || data.isNull("d")) {
                    return;
                }

                client.onExecute(data.getJSONObject("d"));

            } catch (JSONException ex) {
                Log.v("TALK", "Erro no parse do JSON", ex);
            }
        }
    }

    @Override
    public void asyncSuccess(JSONObject data) { }

    @Override
    public void error(ClientStatus status) {
        if (client.isAlive()) {
            client.error(status);
        }
    }

}
