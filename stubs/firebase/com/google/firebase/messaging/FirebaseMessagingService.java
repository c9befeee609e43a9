/*
 * Stand-in for Firebase Cloud Messaging's service (FCM can't be had here): the base class of the
 * app's listener. The console of the start delivers messages to onMessageReceived as FCM would.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
