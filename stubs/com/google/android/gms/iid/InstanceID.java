// Stand-in for Google Play services' InstanceID: registration ids are made on the device; see README.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private final SharedPreferences prefs;

    private InstanceID(Context context) {
        prefs = context.getSharedPreferences("gcm_stand_in", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    /**
     * A random id made on the first call and kept in the "gcm_stand_in" preferences, so the same
     * device keeps its id; the same for every sender and scope.
     */
    public String getToken(String authorizedEntity, String scope) throws IOException {
        // Real tokens come from a server, one per sender and scope.
        synchronized (InstanceID.class) {
            String token = prefs.getString("token", null);
            if (token == null) {
                token = "local-" + UUID.randomUUID();
                prefs.edit().putString("token", token).commit();
            }
            return token;
        }
    }
}
