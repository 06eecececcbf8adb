package com.evrivio.panda.utils;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

public class GCMUtils {
	/**
	 * The project number that pushes are sent from.
	 */
	public static final String SENDER_ID = "1234567890";

	private GCMUtils() {
	}

	/**
	 * Registers for pushes on a background thread and stores the registration id under
	 * "GCM_RegistrationId", which SignupController sends to the server.
	 */
	public static void gcm(final Context context) {
		// getToken does network work, so it runs off the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String token = InstanceID.getInstance(context).getToken(SENDER_ID,
							GoogleCloudMessaging.INSTANCE_ID_SCOPE);
					PrefsUtils.setString(context, "GCM_RegistrationId", token);
				} catch (Exception e) {
					Log.e("TALK", "Erro ao registrar GCM", e);
				}
			}
		}).start();
	}
}
