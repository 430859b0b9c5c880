package com.lorvira;

import android.util.Log;

import com.pritevan.notification.NotificationHelper;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public final class TMFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        Log.d("TMFireBaseMessagingSrvc", "" + data);
        NotificationHelper helper = new NotificationHelper();
        // Only when isCordialMessage returns true is the message passed to onRemoteMessage; otherwise the base class handler
        // gets it, never both.
        if (helper.isCordialMessage(remoteMessage)) {
            Log.d("TMFireBaseMessagingSrvc", "Cordial Message detected");
            helper.onRemoteMessage(this, remoteMessage);
        } else {
            Log.d("TMFireBaseMessagingSrvc", "Non-Cordial Message detected");
            super.onMessageReceived(remoteMessage);
        }
    }

    @Override
    public void onNewToken(String token) {
        Log.d("TMFireBaseMessagingSrvc", token);

        super.onNewToken(token);
        // The token reaches onTokenReceived only after the base class handler has run.
        new NotificationHelper().onTokenReceived(this, token);
    }
}
