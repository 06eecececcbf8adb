/*
 * Receives raw response bytes instead of JSON; ClientWeb calls these instead of success and
 * asyncSuccess.
 */
package com.evrivio.panda.http;

public interface ICallbackDownload extends ICallbackClientWeb {	
	void download(byte[] file);
	void asyncDownload(byte[] file) throws Exception;
}
