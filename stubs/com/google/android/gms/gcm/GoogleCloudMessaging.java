// Stand-in for Google Cloud Messaging's GoogleCloudMessaging: only the scope name GCMUtils passes; see README.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";

    private GoogleCloudMessaging() {
    }
}
