/*
 * Receives Firebase Cloud Messaging callbacks: each new registration token is stored in
 * MainActivity's static tokenandro field, and incoming messages are rebroadcast as an
 * ACTION_ACTIVITY intent.
 */
package com.mivetia.linx;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private MainFragment mainFragment;

    public void onNewToken(String s) {
        Log.e("NEW_TOKEN", "token received");
        Log.d("Noa token", "token received");
        MainActivity.tokenandro = s;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.e("JSON_OBJECT", "fgfg");
        Intent intent = new Intent();
        intent.putExtra("moveto", remoteMessage.getData().get("moveto"));
        // moveto comes from the data payload and is always added, possibly as null; title and text
        // are added only when a notification payload is present.
        if (remoteMessage.getNotification() != null) {
            intent.putExtra("text", remoteMessage.getNotification().getBody());
            intent.putExtra("title", remoteMessage.getNotification().getTitle());
        }
        intent.setAction("ACTION_ACTIVITY");
        sendBroadcast(intent);

    }
}
