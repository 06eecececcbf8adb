/*
 * How HttpRequest reports back: a raw String or byte[] result, or a status.
 */
package com.evrivio.panda.http;

public interface ICallbackHttp {
	void success(Object result);
	void asyncSuccess(Object result) throws Exception;
	void error(ClientStatus status);
}
