/*
 * Stand-in for the Firebase Instance ID service class. The real firebase-iid gets its tokens only
 * from Google's servers for a configured Firebase project, which can't be had here; the push
 * service that calls onTokenRefresh is the host's part.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
