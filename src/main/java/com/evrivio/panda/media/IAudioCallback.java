/*
 * Playback and download events that AudioPlayer reports to its caller.
 */
package com.evrivio.panda.media;

public interface IAudioCallback {
	public void onPlay();

	public void onStop();

	public void initDown();

	public void endDown();
}
