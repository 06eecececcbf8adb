/*
 * Downloads an audio file from the server's media download endpoint, writes the bytes to a local
 * path and reports that path, or the failure status, to an IMediaCallback. download keeps the
 * target path in a field and starts a ClientWeb request with this object as its callback.
 * asyncDownload writes the received bytes to that path, and download(byte[]) reports the same path
 * as the result. The path field is shared by the request and the callbacks, so a second download
 * call on one instance replaces the target of the first.
 */
package com.evrivio.panda.media;

import android.content.Context;

import com.evrivio.panda.http.ClientParams;
import com.evrivio.panda.http.ClientStatus;
import com.evrivio.panda.http.ClientWeb;
import com.evrivio.panda.http.ICallbackDownload;
import com.evrivio.panda.http.IProgress;

import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioDownload implements ICallbackDownload {

	private Context ctx;
	private String path;
	private IMediaCallback callback;

	public AudioDownload(Context ctx, IMediaCallback callback) {
		this.ctx = ctx;
		this.callback = callback;
	}

	public void download(String id, String path, IProgress progress) {
		// Kept in a field because the byte callbacks receive only the data, not where it should
		// go.
		this.path = path;
		ClientParams params = new ClientParams("media", "download");
		params.setDownload(true);
		params.setValue("file", id);
		ClientWeb clientWeb = new ClientWeb(this.ctx, this, params);
		if (progress != null) {
			// Progress reporting is optional; with a null listener the request runs without it.
			clientWeb.setProgress(progress, 0);
		}
		clientWeb.execute();
	}

	@Override
	public void success(JSONObject data) throws JSONException {
	}

	@Override
	public void asyncSuccess(JSONObject data) throws JSONException {
	}

	@Override
	public void error(ClientStatus status) {
		this.callback.onError(status);
	}

	@Override
	public void download(byte[] data) {
		// The bytes are not used here; the file is written in asyncDownload, and this only hands
		// the saved path on.
		this.callback.onSuccess(this.path);
	}

	@Override
	public void asyncDownload(byte[] data) throws IOException {

		System.out.println("Download do audio efetuado");
		System.out.println("Tamanho: " + data.length);
		// The false flag truncates any existing file instead of appending to it.
		FileOutputStream out = new FileOutputStream(this.path, false);

		try {
			out.write(data);
		} finally {
			// Closed in finally so a failed write still releases the file; the IOException still
			// reaches the caller.
			out.close();
		}

	}

}
