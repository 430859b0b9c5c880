/*
 * Routes the three outcomes of one send for a batch of registrations. Transport errors hand the
 * batch to the uploader's logAndSaveQuadeDex, while logic errors and successes go only to the
 * optional DbCallback.
 */
package app.quadedex;

import android.util.Log;

import app.order.DeviceRegistration;
import app.core.ResponseCallback;
import app.storage.db.DbCallback;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class QuadeDexResponseListener implements ResponseCallback {
    final DbCallback callback;
    final QuadeDexUploader uploader;
    final List<DeviceRegistration> quadeDexRequests;

    QuadeDexResponseListener(
            DbCallback callback,
            QuadeDexUploader uploader,
            List<DeviceRegistration> quadeDexRequests
    ) {
        this.callback = callback;
        this.uploader = uploader;
        this.quadeDexRequests = quadeDexRequests;
    }

    @Override
    public void onError(String error, Function0<Unit> completion) {
        Intrinsics.checkNotNullParameter(error, "error");
        // With a null callback the uploader stores the batch in the db; with a callback, it runs
        // completion and then reports failure.
        uploader.logAndSaveQuadeDex(callback, quadeDexRequests, "System error : " + error + ", save contact orders to db", completion);
    }

    @Override
    public void onErrorResponse(String response) {
        Intrinsics.checkNotNullParameter(response, "response");
        if (callback != null) {
            // Unlike onError, this path never stores the batch; with a null callback the error is
            // only logged.
            callback.onFailure();
        }
        Log.d("SampleSdkLog", "Logic error, cannot send contact order: " + response);
    }

    @Override
    public void onSuccess(String response) {
        Intrinsics.checkNotNullParameter(response, "response");
        if (callback != null) {
            callback.onSuccess();
        }
    }
}
