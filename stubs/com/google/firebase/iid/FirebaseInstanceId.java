/*
 * Stand-in for Firebase's instance-id service, which needs Google Play services and a device.
 * Only what the app calls: it issues a random token once per install, keeps it in the app's
 * preferences and hands it back through a completed Task.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import java.util.UUID;

public class FirebaseInstanceId {

    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    /** Needs FirebaseApp.initializeApp first, as the real service does. */
    public static FirebaseInstanceId getInstance() {
        return new FirebaseInstanceId(FirebaseApp.getInstance().getApplicationContext());
    }

    public Task<InstanceIdResult> getInstanceId() {
        SharedPreferences preferences = context.getSharedPreferences("firebase_instance_id", Context.MODE_PRIVATE);
        String token = preferences.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString("token", token).apply();
        }
        String issued = token;
        // The token is a random UUID made on the device, handed back in an already complete Task;
        // the real service gets its token from Firebase servers and completes the Task later.
        return Tasks.forResult(() -> issued);
    }
}
