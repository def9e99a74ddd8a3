/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService, which is not served here: a
 * plain Service whose onMessageReceived the project overrides. Firebase itself is not rebuilt; a
 * caller hands a RemoteMessage in as Firebase would, off the main thread.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
