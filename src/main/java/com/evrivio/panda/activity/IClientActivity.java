/*
 * Declares the callbacks a screen provides for loader control, JSON result handling, invalid-input
 * and error reporting, and a liveness check.
 */
package com.evrivio.panda.activity;

import com.evrivio.panda.http.ClientStatus;

import org.json.JSONException;
import org.json.JSONObject;

public interface IClientActivity {

    boolean isAlive();

    void showLoader();

    void hideLoader();

    void onInvalid(int message);

    void onAsyncExecute(JSONObject json) throws JSONException;

    void onExecute(JSONObject json) throws JSONException;

    void error(ClientStatus status);

    void showError(int message, Object... params);

}
