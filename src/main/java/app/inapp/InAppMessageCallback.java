/*
 * Receives one in-app fetch outcome: a request error, an error response with its body, or the
 * built message data.
 */
package app.inapp;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public interface InAppMessageCallback {
   void onError(String error, Function0<Unit> onDone);

   void onLogicError(String response, Function0<Unit> onDone);

   void onSuccess(InAppMessageData inAppMessageData);
}
