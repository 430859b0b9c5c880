/*
 * Turns an incoming Firebase push into an InAppMessage and hands it to the fetch handler in
 * app.inapp.fetch. A push whose data has no mcID entry is ignored, and the other fields fall back
 * to defaults when they are missing or unrecognised.
 */
package com.pritevan.inappmessaging;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;


public final class InAppMessageHandler {

    public final void onMessageReceived(RemoteMessage remoteMessage) {
        Intrinsics.checkNotNullParameter(remoteMessage, "remoteMessage");
        Map<String, String> data = remoteMessage.getData();
        String mcId = data.get("mcID");
        // Without an id nothing is built or fetched.
        if (mcId == null) {
            return;
        }
        InAppMessage message = buildMessage(mcId, remoteMessage);
        new app.inapp.fetch.InAppMessageHandler().fetchMessage(message, null);
    }

    private InAppMessage buildMessage(String mcId, RemoteMessage remoteMessage) {
        // Records when the push was handled, not any time sent in the payload.
        final long timestamp = System.currentTimeMillis();
        final Map<String, String> data = remoteMessage.getData();

        final MessageType type;
        final String typeRaw = data.get("type");
        // A missing type and an unrecognised one both end as MODAL. For example, "banner_up" gives
        // BANNER_UP, but "popup" gives MODAL through fromValue.
        if (typeRaw != null) {
            type = MessageType.companion.fromValue(typeRaw);
        } else {
            type = MessageType.MODAL;
        }
        final DisplayType displayType;
        final String displayTypeRaw = data.get("displayType");
        // The defaults differ here: a missing displayType means DISPLAY_IMMEDIATELY, but an
        // unrecognised one becomes DISPLAY_ON_APP_OPEN_EVENT through fromValue.
        if (displayTypeRaw != null) {
            displayType = DisplayType.companion.fromValue(displayTypeRaw);
        } else {
            displayType = DisplayType.DISPLAY_IMMEDIATELY;
        }
        // Kept as the raw string, or null, without parsing.
        final String expirationTime = data.get("expirationTime");
        return new InAppMessage(mcId, type, displayType, expirationTime, timestamp);
    }
}
