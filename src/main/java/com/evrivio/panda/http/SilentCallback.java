/*
 * An ICallbackClientWeb whose three methods all do nothing, so passing it to ClientWeb lets
 * results and errors pass with no effect.
 */
package com.evrivio.panda.http;

import org.json.JSONException;
import org.json.JSONObject;

public class SilentCallback implements ICallbackClientWeb {

	@Override
	public void success(JSONObject json) throws JSONException {}

	@Override
	public void asyncSuccess(JSONObject json) throws JSONException {}

	@Override
	public void error(ClientStatus status) {}

}
