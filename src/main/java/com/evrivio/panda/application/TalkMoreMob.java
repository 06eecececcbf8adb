/*
 * Application subclass that sets up Firebase and push messaging when the process starts, then
 * starts a background thread that purges stored messages at most once a day. The time of the last
 * purge is kept in preferences under LAST_MAINTENANCE.
 */
package com.evrivio.panda.application;

import android.app.Application;

import com.evrivio.panda.database.dao.RoomsMsgsDAO;
import com.evrivio.panda.utils.GCMUtils;
import com.evrivio.panda.utils.PrefsUtils;
import com.google.firebase.FirebaseApp;

public class TalkMoreMob extends Application implements Runnable {
	@Override
	public void onCreate() {
		super.onCreate();
		FirebaseApp.initializeApp(this);
		GCMUtils.gcm(getApplicationContext());
		// Runs run() below on a new thread, so startup does not wait for the database purge.
		new Thread(this).start();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void run() {
		long last = PrefsUtils.getLong(getApplicationContext(), "LAST_MAINTENANCE", 0);
		long now = System.currentTimeMillis();
		if (last > 0) {
			// purge old messages at most once a day
			if ((last + (1000L * 60 * 60 * 24)) < now) {
				try {
					RoomsMsgsDAO dao = new RoomsMsgsDAO(getApplicationContext());
					dao.purge();
					// The time is stored only after purge returns, so a purge that throws is tried
					// again on the next start.
					PrefsUtils.setLong(getApplicationContext(), "LAST_MAINTENANCE", now);
				} catch (Exception ex) {
				}
			}
		} else {
			// On first launch the time is only recorded, so the first purge comes a day later.
			PrefsUtils.setLong(getApplicationContext(), "LAST_MAINTENANCE", now);
		}
	}

}
