/*
 * Sends room-list and room-report requests to the "rooms" endpoints; the inherited BaseController
 * acts as the ClientWeb callback for both.
 */
package com.evrivio.panda.controller;

import android.content.Context;

import com.evrivio.panda.activity.IClientActivity;
import com.evrivio.panda.http.ClientParams;
import com.evrivio.panda.http.ClientWeb;

public class RoomsController extends BaseController {

    public RoomsController(Context context, IClientActivity client) {
        super(context, client);
    }

    /**
     * category and subCategory are sent unchanged as "category" and "sub".
     */
    public void loadRooms(int category, int subCategory) {
        ClientParams params = new ClientParams("rooms", "room");
        params.setValue("category", category);
        params.setValue("sub", subCategory);
        ClientWeb client = new ClientWeb(context, this, params);
        client.execute();
    }

    /**
     * Unlike loadRooms, the report request is made with setIgnoreResult(true) on its client.
     */
    public void denounceRoom(int roomId) {
        ClientParams param = new ClientParams("rooms", "denounceRoom");
        param.setValue("room", roomId);

        ClientWeb client = new ClientWeb(context, this, param);
        client.setIgnoreResult(true);
        client.execute();
    }
}
