/*
 * Plays an mp3 named by id from the app's audio folder, downloading it first when it is not there
 * yet. play starts playback only when no player is active or the current one is not playing.
 * doPlay either builds a MediaPlayer from the local file or starts an AudioDownload, whose
 * MediaCallback calls doPlay again once the download succeeds. The callback field holds the
 * IAudioCallback of the latest play and is used by stop, completion and the download callbacks.
 * The player field is set to null after completion, stop or a failed prepare, so the next play
 * builds a new one.
 */
package com.evrivio.panda.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import com.evrivio.panda.R;
import com.evrivio.panda.http.ClientStatus;
import com.evrivio.panda.utils.Utils;

import java.io.File;
import java.io.IOException;

public class AudioPlayer {

	private MediaPlayer player;
	private IAudioCallback callback;

	public boolean play(final Context ctx, final String id, final IAudioCallback callback) {

		// While audio is playing a new request is refused with false instead of overlapping the
		// current sound.
		if (player == null || !player.isPlaying()) {
			doPlay(ctx, id, callback);
			return true;
		} else {
			return false;
		}

	}

	private void doPlay(final Context ctx, final String id, final IAudioCallback callback) {

		this.callback = callback;

		File dir = Utils.getAudioFolder();
		// An id of "42" maps to "42.mp3" inside the audio folder; the same path is the download
		// target below.
		File file = new File(dir, id + ".mp3");
		if (file.exists()) {

			player = new MediaPlayer();
			// The player releases itself on completion and is dropped, so the next play makes a new
			// one.
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(final MediaPlayer mp) {
					mp.release();
					player = null;
					callback.onStop();
				}

			});
			try {
				player.setDataSource(file.getAbsolutePath());
				player.prepare();
				player.start();
			} catch (IOException e) {
				Log.e("TALK", "prepare() failed");
				player.release();
				player = null;
				Utils.toast(ctx, R.string.audio_error, true);
				// The file that failed to prepare is deleted, so the next play downloads it again
				// rather than retrying the same file.
				file.delete();
			}

		} else {
			// download; doPlay makes the player once the file is here
			AudioDownload down = new AudioDownload(ctx, new MediaCallback(ctx, id));
			down.download(id, file.getAbsolutePath(), null);
			// initDown tells the caller a download is under way; endDown is sent only from the
			// error path, and on success playback starts through doPlay.
			callback.initDown();
		}
	}

	public void stop() {
		// Acts only while sound is playing; a player that exists but is not playing is left
		// untouched.
		if (player != null && player.isPlaying()) {
			player.stop();
			player.release();
			player = null;
			this.callback.onStop();
		}
	}

	private class MediaCallback implements IMediaCallback {

		private Context ctx;
		private String id;

		public MediaCallback(Context ctx, String id) {
			this.ctx = ctx;
			this.id = id;
		}

		@Override
		public void onSuccess(String path) {
			// Uses the outer callback field, which a later play call may have replaced by the time
			// the download ends.
			doPlay(this.ctx, this.id, callback);
		}

		@Override
		public void onError(ClientStatus status) {
			Utils.toast(ctx, R.string.audio_error, true);
			callback.endDown();
		}

	}

}
