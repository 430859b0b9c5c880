/*
 * Completion hook for a fetch taken from the queued-message table. Either outcome releases the
 * shared fetch flag, but only success deletes the row by dbId and then, through ReceiveNextAction,
 * asks the handler for the next queued message.
 */
package app.inapp.fetch;

import android.util.Log;

import app.storage.db.DbCallback;
import app.storage.db.FetchGuard;
import app.storage.db.dao.inappmessage.FetchInAppMessageDao;

import com.pritevan.inappmessaging.InAppMessage;

public final class FetchCallback implements DbCallback {
    final InAppMessage message;
    final int dbId;
    final InAppMessageHandler handler;

   FetchCallback(InAppMessage message, int dbId, InAppMessageHandler handler) {
      this.message = message;
      this.dbId = dbId;
      this.handler = handler;
   }

   @Override
   public void onFailure() {
       // The row is not deleted, so the message stays queued.
       FetchGuard.Companion.getFlag().set(false);
   }

   @Override
   public void onSuccess() {
       FetchGuard.Companion.getFlag().set(false);
      Log.d("CordialSdkLog", "In-app message is received from endpoint by mcID = " + message.getMcId());
      new FetchInAppMessageDao().deleteById(dbId, new ReceiveNextAction(message, handler));
   }
}
