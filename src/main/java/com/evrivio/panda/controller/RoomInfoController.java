/*
 * Fetches one room's details from "rooms"/"getDetails", sending the room id with the user code and
 * country. The "d" object of the response goes to the activity. Both callbacks forward only while
 * the activity reports itself alive, and a missing or null "d" is skipped silently.
 */
package com.evrivio.panda.controller;

import android.content.Context;
import android.util.Log;

import com.evrivio.panda.activity.IClientActivity;
import com.evrivio.panda.http.ClientParams;
import com.evrivio.panda.http.ClientStatus;
import com.evrivio.panda.http.ClientWeb;
import com.evrivio.panda.http.ICallbackClientWeb;
import com.evrivio.panda.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class RoomInfoController implements ICallbackClientWeb {

    private IClientActivity client;
    private Context context;

    public RoomInfoController(Context context, IClientActivity client) {
        this.context = context;
        this.client = client;
    }

    /**
     * A new ClientWeb is created on each call, so repeated calls send repeated requests.
     */
    public void load(long roomId) {
        ClientParams params = new ClientParams("rooms", "getDetails");
        params.setValue("room", roomId);
        params.setValue("code", Utils.getUserCode(context));
        params.setValue("country", Utils.getUserCountry(context));
        ClientWeb client = new ClientWeb(context, this, params);
        client.execute();
    }

    @Override
    public void success(JSONObject json) {
        // Only the "d" payload reaches onExecute. A JSONException, from parsing or thrown by
        // onExecute, is logged, not rethrown.
        if (client.isAlive()) {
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
        if (client.isAlive()) {
            client.error(status);
        }
    }
}
