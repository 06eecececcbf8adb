/*
 * Registers a new user by posting the code, nick, sex and country, together with the push
 * registration id stored in preferences, to "users"/"create". The callbacks are empty, so this
 * controller reports no result or error to anyone.
 */
package com.evrivio.panda.controller;

import android.content.Context;

import com.evrivio.panda.http.ClientParams;
import com.evrivio.panda.http.ClientStatus;
import com.evrivio.panda.http.ClientWeb;
import com.evrivio.panda.http.ICallbackClientWeb;
import com.evrivio.panda.utils.PrefsUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SignupController implements ICallbackClientWeb {
    private Context context;

    public SignupController(Context context) {
        this.context = context;
    }

    public void create(String code, String nick, String sex, String country) {
        // When the preference has no saved id, the default is sent as "push".
        String reg = PrefsUtils.getString(context, "GCM_RegistrationId", "");

        Map<String, String> map = new HashMap<String, String>();
        map.put("code", code);
        map.put("nick", nick);
        map.put("sex", sex);
        map.put("country", country);
        map.put("push", reg);

        ClientParams params = new ClientParams("users", "create", map);
        ClientWeb client = new ClientWeb(context, this, params);
        client.execute();
    }

    /**
     * The response is ignored, and so are the asyncSuccess and error callbacks below.
     */
    @Override
    public void success(JSONObject json) {

    }

    @Override
    public void asyncSuccess(JSONObject response) {
    }

    @Override
    public void error(ClientStatus status) {
    }
}
