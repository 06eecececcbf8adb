/*
 * Records microphone audio to an AMR-NB file in the app's audio folder, named by the current time
 * in milliseconds. startRecording creates and starts the recorder, stopRecording stops and
 * releases it, and getFilename returns the path of the most recent recording.
 */
package com.evrivio.panda.media;

import android.media.MediaRecorder;

import com.evrivio.panda.utils.Utils;

import java.io.File;

public class AudioRecord {

	private MediaRecorder mRecorder = null;
	private String filename = null;

	public void startRecording() {

		File dir = Utils.getAudioFolder();
		File file = new File(dir, System.currentTimeMillis() + ".amr");
		this.filename = file.getAbsolutePath();

		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		mRecorder.setOutputFile(this.filename);
		// The output format is set before the encoder and output file is set before prepare, the
		// order MediaRecorder expects.
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		try {
			mRecorder.prepare();
			mRecorder.start();
		} catch (Exception e1) {
			// Failures are only printed; filename still holds the path even if nothing was
			// recorded.
			e1.printStackTrace();
		}

	}

	public void stopRecording() {

		try {
			mRecorder.stop();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// stop throws for a recording that never started or is too short; release anyway.
		mRecorder.release();
		mRecorder = null;
	}

	public String getFilename() {
		return filename;
	}

}
