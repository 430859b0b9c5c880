/*
 * Routes the server's answer for one cart upload back to ContactCartSaver's caller. Success and
 * error responses go straight to the optional DbCallback, while a system error is handed to
 * ContactCartSaver.saveContactCart, which stores the request or reports failure depending on
 * whether that callback is present.
 */
package app.cart.sync;

import android.util.Log;

import app.core.ResponseCallback;
import app.cart.CartRequest;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import app.storage.db.DbCallback;

/**
 * Callback for cart upload operations
 */
public final class UpsertCallback implements ResponseCallback {
    final DbCallback callback;
    final ContactCartSaver saver;
    final CartRequest request;

    UpsertCallback(
        DbCallback callback,
        ContactCartSaver saver,
        CartRequest request
    ) {
        this.callback = callback;
        this.saver = saver;
        this.request = request;
    }

    @Override
    public void onErrorResponse(String response) {
        Intrinsics.checkNotNullParameter(response, "response");
        // Unlike onError, an error response does not save the request to the database; it is only
        // logged.
        if (this.callback != null) {
            this.callback.onFailure();
        }
        Log.d("CordialSdkLog", "Logic error, cannot upsert contact cart: " + response);
    }

    @Override
    public void onError(String error, Function0<Unit> onComplete) {
        Intrinsics.checkNotNullParameter(error, "error");
        String message = "System error : " + error + ", save contact cart to db";
        // The sender's onComplete is forwarded so it runs once the request has been stored or
        // before the failure is reported.
        ContactCartSaver.saveContactCart(this.saver, this.callback, this.request, message, onComplete);
    }

    @Override
    public void onSuccess(String response) {
        Intrinsics.checkNotNullParameter(response, "response");
        if (this.callback != null) {
            this.callback.onSuccess();
        }
    }
}
