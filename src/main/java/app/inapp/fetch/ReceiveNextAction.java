/*
 * A zero-argument callback that runs after a fetched message's queue row is deleted. It logs the
 * id and asks the handler for the next queued message, which continues the drain that receiveNext
 * started.
 */
package app.inapp.fetch;

import android.util.Log;

import com.pritevan.inappmessaging.InAppMessage;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class ReceiveNextAction extends Lambda<Unit> implements Function0<Unit> {
    final InAppMessage message;
    final InAppMessageHandler handler;

   ReceiveNextAction(InAppMessage message, InAppMessageHandler handler) {
      super(0);
      this.message = message;
      this.handler = handler;
   }

   @Override
   public Unit invoke() {
      this.execute();
      return Unit.INSTANCE;
   }

   public final void execute() {
      Log.d("CordialSdkLog", "Received mcID = " + message.getMcId() + " is deleted, receiving next in-app");
      handler.receiveNext();
   }
}
