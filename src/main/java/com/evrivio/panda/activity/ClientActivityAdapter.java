/*
 * Gives every IClientActivity callback an empty body, so a subclass overrides only the callbacks
 * it needs.
 */
package com.evrivio.panda.activity;

import com.evrivio.panda.http.ClientStatus;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientActivityAdapter implements IClientActivity {

    @Override
    public void onExecute(JSONObject json) throws JSONException {
    }

    @Override
    public void onAsyncExecute(JSONObject json) throws JSONException {
    }

    @Override
    public void error(ClientStatus status) {
    }

    @Override
    public void showError(int message, Object... params) {
    }

    @Override
    public void showLoader() {
    }

    @Override
    public void hideLoader() {
    }

    /**
     * A subclass that does not override this reports itself as not alive.
     */
    @Override
    public boolean isAlive() {
        return false;
    }

    @Override
    public void onInvalid(int message) {
    }

}
