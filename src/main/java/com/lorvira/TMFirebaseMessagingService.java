package com.lorvira;

import android.util.Log;

import com.pritevan.notification.b;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public final class TMFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        Log.d("TMFireBaseMessagingSrvc", "" + data);
        b helper = new b();
        // Only when g returns true is the message passed to i; otherwise the base class handler
        // gets it, never both.
        if (helper.g(remoteMessage)) {
            Log.d("TMFireBaseMessagingSrvc", "Cordial Message detected");
            helper.i(this, remoteMessage);
        } else {
            Log.d("TMFireBaseMessagingSrvc", "Non-Cordial Message detected");
            super.onMessageReceived(remoteMessage);
        }
    }

    @Override
    public void onNewToken(String token) {
        Log.d("TMFireBaseMessagingSrvc", token);

        super.onNewToken(token);
        // The token reaches j only after the base class handler has run.
        new b().j(this, token);
    }
}
