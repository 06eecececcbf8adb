/*
 * Runs a search built from a SearchFilter for the first page of 40 results and passes the whole
 * response to the activity. The inExec flag allows one request at a time: load does nothing while
 * it is set, and success or error clears it when the request ends, whether or not the activity is
 * still alive.
 */
package com.evrivio.panda.controller;

import android.content.Context;
import android.util.Log;

import com.evrivio.panda.activity.IClientActivity;
import com.evrivio.panda.beans.SearchFilter;
import com.evrivio.panda.http.ClientParams;
import com.evrivio.panda.http.ClientStatus;
import com.evrivio.panda.http.ClientWeb;
import com.evrivio.panda.http.ICallbackClientWeb;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchController implements ICallbackClientWeb {

    private IClientActivity client;
    private Context context;
    private AtomicBoolean inExec = new AtomicBoolean(false);

    public SearchController(Context context, IClientActivity client) {
        this.context = context;
        this.client = client;
    }

    public void load(SearchFilter filter) {
        // A load made while a request is pending is dropped, not queued.
        if (!inExec.get()) {
            inExec.set(true);
            Map<String, String> map = new HashMap<String, String>();
            ClientParams params = new ClientParams("search", "search", map);
            params.setValue("pag", 1);
            params.setValue("amount", 40);
            // populate runs after pag and amount are set, so the filter's values are added to the
            // same params.
            filter.populate(params);
            ClientWeb client = new ClientWeb(context, this, params);
            client.execute();
        }
    }

    @Override
    public void success(JSONObject json) {
        if (this.client.isAlive()) {
            try {
                // Here the whole response reaches onExecute, not only its "d" object.
                this.client.onExecute(json);
            } catch (JSONException ex) {
                Log.v("TALK", "Erro no parse do JSON", ex);
            }
        }
        // Cleared even when the activity is gone, so a later load can run.
        inExec.set(false);
    }

    @Override
    public void asyncSuccess(JSONObject response) {
    }

    @Override
    public void error(ClientStatus status) {
        inExec.set(false);
        if (this.client.isAlive()) {
            this.client.error(status);
        }
    }

    public boolean isInExec() {
        return inExec.get();
    }

}
