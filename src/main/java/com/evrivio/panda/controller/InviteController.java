/*
 * Loads the friends that can be invited to a room and sends invitations, both through ClientWeb
 * with this object as the callback. Success and error reach the attached screen only while
 * client.isAlive() is true, in the same way as in BaseController. The same client therefore gets
 * both friend lists and invite replies through onExecute.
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

public class InviteController implements ICallbackClientWeb {

    private IClientActivity client;
    private Context context;

    public InviteController(Context context, IClientActivity client) {
        this.context = context;
        this.client = client;
    }

    public void loadFriends(int room) {

        ClientParams params = new ClientParams("friends", "getInviteFriends");
        params.setValue("room", room);

        ClientWeb clientWeb = new ClientWeb(context, this, params);
        clientWeb.execute();
    }

    public void invite(String userCode, int room) {

        ClientParams params = new ClientParams("rooms", "invite");
        // The user code goes under the "invite" key and the room number under "room".
        params.setValue("invite", userCode);
        params.setValue("room", room);

        ClientWeb clientWeb = new ClientWeb(context, this, params);
        clientWeb.execute();
    }

    @Override
    public void success(JSONObject data) {

        if (client.isAlive()) {
            try {

                // A reply with no "d" or a null "d" produces no callback at all, so the screen
                // cannot tell it from a request that is still pending.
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
