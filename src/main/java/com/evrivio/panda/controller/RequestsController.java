/*
 * Loads pending friend requests and accepts or refuses one by user code, all through ClientWeb
 * with this object as the callback. Unlike the other controllers here, success checks the
 * top-level "c" code and passes the whole response to the screen rather than a "d" object. So
 * onExecute receives the raw reply, including "c", and the screen hears of every outcome while
 * alive.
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

public class RequestsController implements ICallbackClientWeb {

    private IClientActivity client;
    private Context context;

    public RequestsController(Context context, IClientActivity client) {
        this.context = context;
        this.client = client;
    }

    public void loadRequests() {
        ClientParams params = new ClientParams("friends", "getUserRequest");

        ClientWeb clientWeb = new ClientWeb(context, this, params);
        clientWeb.execute();
    }

    public void accept(String origin) {

        Map<String, String> values = new HashMap<String, String>(1);
        // The requesting user's code is sent under "user_code".
        values.put("user_code", origin);

        ClientParams params = new ClientParams("friends", "accept", values);

        ClientWeb clientWeb = new ClientWeb(context, this, params);
        // accept and refuse pass 10 to setLooping, which loadRequests does not do.
        clientWeb.setLooping(10);
        clientWeb.execute();
    }

    public void refuse(String origin) {

        Map<String, String> values = new HashMap<String, String>(1);
        values.put("user_code", origin);

        ClientParams params = new ClientParams("friends", "refuse", values);

        ClientWeb clientWeb = new ClientWeb(context, this, params);
        clientWeb.setLooping(10);
        clientWeb.execute();
    }

    @Override
    public void success(JSONObject data) {
        if (client.isAlive()) {
            try {

                // A missing or null "c" is reported as ERROR_PARSER instead of being dropped
                // silently.
                if (!data.has("c") || data.isNull("c")) {
                    client.error(ClientStatus.ERROR_PARSER);
                    return;
                }

                int c = data.getInt("c");

                // Zero or a positive value goes to onExecute; a negative code, for example -2,
                // goes to onInvalid with that value.
                if (c >= 0) {
                    client.onExecute(data);
                } else {
                    client.onInvalid(c);
                }
            } catch (JSONException ex) {
                Log.v("TALK", "Erro no parse do JSON", ex);
                // A parse failure is reported to the screen as well as logged.
                client.error(ClientStatus.ERROR_PARSER);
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
