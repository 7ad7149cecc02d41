// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (firebase-messaging is not served). No push service
// reaches this machine: whoever plays it (a test) creates the service and calls onMessageReceived / onNewToken itself.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
