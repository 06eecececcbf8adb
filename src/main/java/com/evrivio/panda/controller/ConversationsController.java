/*
 * Requests the user's rooms from the "rooms"/"userRooms" web action, and the two methods differ
 * only in the "type" value they send. Replies reach the client through the routing inherited from
 * BaseController.
 */
package com.evrivio.panda.controller;

import android.content.Context;

import com.evrivio.panda.activity.IClientActivity;
import com.evrivio.panda.http.ClientParams;
import com.evrivio.panda.http.ClientWeb;

public class ConversationsController extends BaseController {

    public ConversationsController(Context context, IClientActivity client) {
        super(context, client);
    }

    public void loadPublicRooms() {

        ClientParams paramsClient = new ClientParams("rooms", "userRooms");
        // Only this value differs from loadPrivateRooms, which sends "F".
        paramsClient.setValue("type", "P");

        ClientWeb clientWeb = new ClientWeb(context, this, paramsClient);
        clientWeb.execute();
    }

    public void loadPrivateRooms() {

        ClientParams paramsClient = new ClientParams("rooms", "userRooms");
        paramsClient.setValue("type", "F");

        ClientWeb clientWeb = new ClientWeb(context, this, paramsClient);
        clientWeb.execute();
    }

}
