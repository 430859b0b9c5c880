/*
 * Fetches one in-app message by its mcId with a GET request and turns the response body into
 * InAppMessageData. fetch sends the request through a sender from the dependency configuration and
 * maps the three response outcomes onto InAppMessageCallback. buildMessage reads the HTML from the
 * response and sets the margins from the queued message type. Type, display type, expiry and
 * timestamp come from the queued properties, not from the response.
 */
package app.inapp.fetch;

import app.core.CordialApi;
import app.core.HttpMethod;
import app.core.JsonSerializer;
import app.core.ResponseCallback;
import app.dependency.DependencyConfiguration;
import app.inapp.InAppMessageCallback;
import app.inapp.InAppMessageData;
import app.network.request.ApiRequest;
import app.network.request.RequestSender;

import com.pritevan.inappmessaging.DisplayType;
import com.pritevan.inappmessaging.InAppMessage;
import com.pritevan.inappmessaging.MessageType;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class InAppMessageFetcher {
   /**
    * Created once per fetcher from the configured factory and reused for every fetch it makes.
    */
   private final RequestSender client = DependencyConfiguration.Companion.getInstance().getRequestSenderFactory().invoke();

   private final InAppMessageData buildMessage(final String json, InAppMessage inAppMessageProperties) {
      try {
         JSONObject jsonMessage = new JSONObject(json);
         // optString gives an empty string when the response has no content key, so html is never
         // null here.
         String htmlContent = jsonMessage.optString("content");
         int marginTop = 0;
         int marginLeft = 0;
         int marginRight = 0;
         int marginBottom = 0;

         // The margins fall into four cases. A top banner gets 5 on top and on each side, and 100
         // - 20 / 100 * 100 = 80 below. A bottom banner mirrors that with 80 on top. Fullscreen
         // keeps all four at 0. Any other type gets 15 on top, 10 on each side and 20 below.
         switch (inAppMessageProperties.getType()) {
            case BANNER_UP:
               marginLeft = marginRight = 5;
               marginTop = 5;
               marginBottom = (int)((double)100 - (double)20 / (double)100 * (double)100);
               break;
            case BANNER_BOTTOM:
               marginTop = (int)((double)100 - (double)20 / (double)100 * (double)100);
               marginLeft = marginRight = marginBottom = 5;
               break;
            case FULLSCREEN:
               break;
            default:
               marginLeft = marginRight = 10;
               marginTop = 15;
               marginBottom = 20;
               break;
         }

         String mcId = inAppMessageProperties.getMcId();
         Intrinsics.checkNotNullExpressionValue(htmlContent, "html");
         MessageType inAppMessageType = inAppMessageProperties.getType();
         DisplayType inAppDisplayType = inAppMessageProperties.getDisplayType();
         String expirationDateTime = inAppMessageProperties.getExpirationTime();
         long timestamp = inAppMessageProperties.getTimestamp();
         return new InAppMessageData(mcId, htmlContent, inAppMessageType, inAppDisplayType, marginTop, marginLeft, marginBottom, marginRight, expirationDateTime, timestamp);
      } catch (Throwable thrown) {
         // Parse failures leave here unchecked. onSuccess in fetch does not catch them; the request
         // sender's catch reports them through onError, so they reach callback.onError.
         throw sneakyThrow(thrown);
      }
   }

   public final void fetch(final InAppMessage message, final InAppMessageCallback callback) {
      Intrinsics.checkNotNullParameter(message, "inAppMessageProperties");
      Intrinsics.checkNotNullParameter(callback, "onInAppMessageResponseListener");
      // The serialized mcId travels in the URL, as a GET carries no body.
      String encodedMcId = new JsonSerializer().serialize(message.getMcId());
      ApiRequest request = new ApiRequest(null, CordialApi.init().getBaseUrl() + "inapp/" + encodedMcId, HttpMethod.GET);
      this.client.send(request, new ResponseCallback() {
         @Override
         public void onSuccess(String response) {
            Intrinsics.checkNotNullParameter(response, "response");
            InAppMessageData inAppMessageData = InAppMessageFetcher.this.buildMessage(response, message);
            callback.onSuccess(inAppMessageData);
         }

         @Override
         public void onError(String error, Function0<Unit> onDone) {
            Intrinsics.checkNotNullParameter(error, "error");
            callback.onError(error, onDone);
         }

         @Override
         public void onErrorResponse(String response) {
            Intrinsics.checkNotNullParameter(response, "response");
            // An error response becomes onLogicError with the raw body and a null onDone, so the
            // listener has nothing to run afterwards.
            callback.onLogicError(response, null);
         }
      });
   }

   // Rethrows any throwable (including checked JSON parsing errors) without declaring it
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to T is unchecked and erased, so the original throwable, checked or not,
      // propagates unchanged. The RuntimeException return type only lets callers write throw
      // sneakyThrow(...), so the compiler sees that branch end.
      throw (T) thrown;
   }
}
