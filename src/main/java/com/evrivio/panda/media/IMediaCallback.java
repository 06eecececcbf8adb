/*
 * Outcome of a media download: the saved file path, or the failure status.
 */
package com.evrivio.panda.media;

import com.evrivio.panda.http.ClientStatus;

public interface IMediaCallback {
	public void onSuccess(String path);

	public void onError(ClientStatus status);
}
