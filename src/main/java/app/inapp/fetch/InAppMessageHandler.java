/*
 * Drives in-app message retrieval: receiveNext drains the table of queued fetch requests one at a
 * time, and fetchMessage fetches one message, then shows or stores it. A shared FetchGuard flag
 * marks a queue fetch in flight; receiveNext sets it, and FetchCallback or an empty queue clears
 * it. When a fetch cannot start or fails, cacheOrFail does one of two things: a direct call is
 * queued, and a queued one is reported as a failure, leaving its row in place.
 */
package app.inapp.fetch;

import android.util.Log;

import app.core.CordialApi;
import app.inapp.InAppMessageCallback;
import app.inapp.InAppMessageData;
import app.lifecycle.InAppLifecycleTracker;
import app.storage.db.DbCallback;
import app.storage.db.FetchGuard;
import app.storage.db.dao.inappmessage.FetchInAppMessageDao;
import app.storage.db.dao.inappmessage.InAppMessageDao;
import storage.prefs.AndroidContext;
import storage.prefs.PreferenceKey;

import com.pritevan.inappmessaging.DisplayType;
import com.pritevan.inappmessaging.InAppMessage;
import com.pritevan.inappmessaging.InAppMessageProcess;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

public final class InAppMessageHandler {
   private final InAppMessageFetcher fetcher = new InAppMessageFetcher();
   /**
    * Preference store from which the JWT is read before each fetch.
    */
   private final AndroidContext storage;

   public InAppMessageHandler() {
      this.storage = new AndroidContext(CordialApi.init().getAppContext());
   }

   /**
    * A null callback means a direct call, so the properties are queued and onDone is handed to the
    * insert. A non-null callback means the properties already sit in the queue, so onDone runs at
    * once and onFailure releases the fetch flag without deleting the row.
    */
   private final void cacheOrFail(DbCallback callback, InAppMessage inAppMessageProperties, String reason, Function0<Unit> onDone) {
      if(callback == null) {
         new FetchInAppMessageDao().insert(inAppMessageProperties, onDone);
         Log.d("CordialSdkLog", "Cache mcID in-app = " + inAppMessageProperties.getMcId() + " (reason: " + reason + ')');
      } else {
         if(onDone != null) {
            onDone.invoke();
         }

         callback.onFailure();
      }

   }

   /**
    * The message is stored for later when in-app display is off or the app is not in the
    * foreground. Otherwise an immediate message is shown only if it is unexpired, though the
    * attempt is logged either way. An open-event message is stored, and any other display type
    * returns with nothing stored or logged.
    */
   private final void displayOrCache(InAppMessageData inAppMessageData) {
       StringBuilder builder;
       String suffix;
       if (!InAppLifecycleTracker.companion.shouldShowInApp() || !CordialApi.init().isAppInForeground()) {
           InAppMessageDao dao = new InAppMessageDao();
           dao.insert(inAppMessageData);
           builder = new StringBuilder();
           builder.append("Cache in-app ");
           builder.append(inAppMessageData.getMcId());
           suffix = " (app in background or inAppShow is disabled)";

       } else {
           DisplayType displayType = inAppMessageData.getDisplayType();
           switch (displayType) {
               case DISPLAY_IMMEDIATELY:
                   if (InAppMessageProcess.Companion.getInstance().isUnexpired(inAppMessageData)) {
                       InAppMessageProcess.Companion.getInstance().showInApp(inAppMessageData);
                   }
                   builder = new StringBuilder();
                   builder.append("Try to show in-app ");
                   builder.append(inAppMessageData.getMcId());
                   suffix = " (in-app type is immediately)";
                   break;
               case DISPLAY_ON_APP_OPEN_EVENT:
                   InAppMessageDao dao = new InAppMessageDao();
                   dao.insert(inAppMessageData);
                   builder = new StringBuilder();
                   builder.append("Cache in-app ");
                   builder.append(inAppMessageData.getMcId());
                   suffix = " (display on app open event)";
                   break;
               default:
                   return;
           }
       }
       Log.d("CordialSdkLog", builder.append(suffix).toString());
   }

   public final void receiveNext() {
      // Only one queue fetch runs at a time: if the flag is already set, this call does nothing,
      // and the running fetch calls back here through its success path.
      if(FetchGuard.Companion.getFlag().compareAndSet(false, true)) {
         Function2<InAppMessage, Integer, Unit> onResult = new Function2<InAppMessage, Integer, Unit>() {
            @Override
            public Unit invoke(InAppMessage inAppMessageProperties, Integer dbId) {
               if(inAppMessageProperties != null) {
                  fetchMessage(inAppMessageProperties, new FetchCallback(inAppMessageProperties, dbId, InAppMessageHandler.this));
               } else {
                  // An empty queue releases the flag, which ends the drain.
                  FetchGuard.Companion.getFlag().set(false);
               }
               return Unit.INSTANCE;
            }
         };
         new FetchInAppMessageDao().getInAppMessageProperties(onResult);
      }

   }

   public final void fetchMessage(final InAppMessage inAppMessageProperties, final DbCallback callback) {
      Intrinsics.checkNotNullParameter(inAppMessageProperties, "inAppMessageProperties");
      if(CordialApi.init().getNetworkStateHandler().isConnected()) {
         // A missing token reads as the empty default. The request is then queued or failed, with
         // ClearCacheAction as onDone to request a token.
         String jwtToken = storage.getString(PreferenceKey.JWT_TOKEN, "");
         if(Intrinsics.areEqual(jwtToken , "")) {
            this.cacheOrFail(callback, inAppMessageProperties, "System error : jwt token is absent, save fetch in-app message to db", ClearCacheAction.INSTANCE);
         } else {
            this.fetcher.fetch(inAppMessageProperties, new InAppMessageCallback() {
               @Override
               public void onError(String error, Function0<Unit> onDone) {
                   Intrinsics.checkNotNullParameter(error, "error");
                   InAppMessageHandler.this.cacheOrFail(callback, inAppMessageProperties, error, onDone);
               }

               @Override
               public void onLogicError(String response, Function0<Unit> onDone) {
                   Intrinsics.checkNotNullParameter(response, "response");
                   // The fetcher passes a null onDone for error responses, so only the queuing or
                   // failure applies here.
                   InAppMessageHandler.this.cacheOrFail(callback, inAppMessageProperties, response, onDone);
                   Log.d("CordialSdkLog", "Logic error, cannot fetch in-app message: " + response);
               }

               @Override
               public void onSuccess(InAppMessageData inAppMessageData) {
                   Intrinsics.checkNotNullParameter(inAppMessageData, "inAppMessageData");
                   // The message is shown or stored before callback.onSuccess, which deletes the
                   // queued row and moves on to the next one.
                   InAppMessageHandler.this.displayOrCache(inAppMessageData);
                   if (callback != null) {
                       callback.onSuccess();
                   }
               }
            });
         }
      } else {
         String reason = "No network connection";
         // While offline, the request is queued or failed with no onDone to run.
         cacheOrFail(callback, inAppMessageProperties, reason, null);
      }
   }
}
