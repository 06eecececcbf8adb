/*
 * Routes web request results to a screen: success hands the response's "d" object to
 * client.onExecute, error hands the status to client.error, and both are skipped once
 * client.isAlive() returns false. Subclasses pass themselves as the ClientWeb callback to get this
 * routing.
 */
package com.evrivio.panda.controller;

import android.content.Context;
import android.util.Log;

import com.evrivio.panda.activity.IClientActivity;
import com.evrivio.panda.http.ClientStatus;
import com.evrivio.panda.http.ICallbackClientWeb;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseController implements ICallbackClientWeb {

    protected Context context;
    protected IClientActivity client;

    public BaseController(Context context, IClientActivity client) {
        this.context = context;
        this.client = client;
    }

    @Override
    public void success(JSONObject data) {
        if (client.isAlive()) {
            try {

                // A missing or null "d" is dropped silently, with neither onExecute nor error
                // called.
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
    public void asyncSuccess(JSONObject data) {

    }

    @Override
    public void error(ClientStatus status) {
        if (client.isAlive()) {
            client.error(status);
        }
    }

}
