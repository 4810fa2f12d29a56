// Stand-in for Firebase Messaging com.google.firebase.messaging.FirebaseMessagingService: the service base class
// whose onMessageReceived / onNewToken the app overrides (no push channel here: messages are handed in directly).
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
