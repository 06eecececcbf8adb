/*
 * Receives transfer progress for an id: a start, percentage updates, then an end.
 */
package com.evrivio.panda.http;

public interface IProgress {
	void initProgress(int id);
	void progress(int progress, int id);
	void endProgress(int id);
}
