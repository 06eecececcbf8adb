/*
 * Receives parsed JSON results from ClientWeb: asyncSuccess while the request is still in the
 * background, then success, or error with a status.
 */
package com.evrivio.panda.http;

import org.json.JSONException;
import org.json.JSONObject;

public interface ICallbackClientWeb {
	void success(JSONObject json) throws JSONException;
	void asyncSuccess(JSONObject json) throws JSONException;
	void error(ClientStatus status);
}
