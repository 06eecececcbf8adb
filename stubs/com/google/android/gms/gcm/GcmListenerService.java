// Stand-in for Google Cloud Messaging's GcmListenerService: pushes arrive as service intents; see README.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Each start intent is one push: its "from" extra is the sender and all its extras are the data
 * handed to onMessageReceived.
 */
public abstract class GcmListenerService extends Service {

    public abstract void onMessageReceived(String from, Bundle data);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Bundle data = intent.getExtras();
            // Runs on the main thread, unlike GCM, which calls this on a worker thread.
            onMessageReceived(intent.getStringExtra("from"), data != null ? data : new Bundle());
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
