/*
 * Sends the device position to the "profile"/"savePosition" web action without using the reply,
 * because the response and any error are both ignored.
 */
package com.evrivio.panda.controller;

import android.content.Context;

import com.evrivio.panda.http.ClientParams;
import com.evrivio.panda.http.ClientStatus;
import com.evrivio.panda.http.ClientWeb;

import org.json.JSONObject;

public class GPSController extends BaseController {

    public GPSController(Context context) {
        // No screen is attached, and all three callbacks are overridden as no-ops, so the null
        // client from BaseController is never used.
        super(context, null);
    }

    public void savePosition(double latitude, double longitude) {

        ClientParams paramsClient = new ClientParams("profile", "savePosition");
        paramsClient.setValue("latitude", latitude);
        paramsClient.setValue("longitude", longitude);

        ClientWeb action = new ClientWeb(context, this, paramsClient);
        action.execute();
    }

    @Override
    public void success(JSONObject data) { }

    @Override
    public void asyncSuccess(JSONObject data) { }

    @Override
    public void error(ClientStatus status) { }

}
