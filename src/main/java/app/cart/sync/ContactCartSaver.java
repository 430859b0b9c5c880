/*
 * Decides whether a contact cart goes to the server now or is kept in the local database for
 * later. upsertContactCart uploads through CartUploader only when the network is connected, a JWT
 * is stored and the contact is logged in; otherwise, or when the upload ends in a system error
 * relayed by UpsertCallback, reportSyncFailure either stores the request or notifies the caller's
 * callback. flushPendingCart reads the stored items, rebuilds a request from the saved device id
 * and primary key, and resends it with a SyncResultListener, guarded by the shared SyncState flag
 * that the listener releases.
 */
package app.cart.sync;

import android.util.Log;

import app.core.ResponseCallback;
import app.core.CordialApi;
import app.cart.CartItem;
import app.cart.CartRequest;
import app.storage.contactcart.ContactCartDao;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import app.storage.db.DbCallback;
import app.storage.db.SyncState;
import storage.prefs.AndroidContext;
import storage.prefs.PreferenceKey;

import java.util.List;

public final class ContactCartSaver {

    private final CartUploader cartUploader = new CartUploader();
    private final AndroidContext cacheStore = new AndroidContext(
        CordialApi.init().getAppContext()
    );

    // Lets the upsert callback reach reportSyncFailure
    public static final void saveContactCart(
        ContactCartSaver saver,
        DbCallback callback,
        CartRequest request,
        String message,
        Function0<Unit> onComplete
    ) {
        // Static bridge so that UpsertCallback can reach the private reportSyncFailure.
        saver.reportSyncFailure(callback, request, message, onComplete);
    }

    private void reportSyncFailure(
        DbCallback callback,
        CartRequest request,
        String message,
        Function0<Unit> onComplete
    ) {
        Log.d("CordialSdkLog", message);
        // A null callback marks a direct upsert, whose cart is persisted for a later flush; a
        // non-null callback comes from a flush whose items were read from the database, so it only
        // runs the completion step and then reports failure.
        if (callback == null) {
            queueCartInDb(request, onComplete);
        } else {
            if (onComplete != null) onComplete.invoke();
            callback.onFailure();
        }
    }

    private void queueCartInDb(CartRequest request, Function0<Unit> onComplete) {
        // The stored cart is cleared first and PlaceholderCartSender then inserts this request, so
        // the database holds only the latest cart, and onComplete runs after that insert.
        new ContactCartDao().clearCartWithCallback(new PlaceholderCartSender(request, onComplete));
    }

    public void flushPendingCart() {
        // compareAndSet lets only one flush run at a time; every path must later reset the flag,
        // here on an empty list or through SyncResultListener.
        if (!SyncState.Companion.getSyncInProgress().compareAndSet(false, true)) return;
        final class CartItemsCallback extends Lambda<Unit> implements Function1<List<CartItem>, Unit> {
            CartItemsCallback() { super(1); }
            @Override
            public Unit invoke(List<CartItem> items) {
                onCartItemsLoaded(items);
                return Unit.INSTANCE;
            }
            final void onCartItemsLoaded(List<CartItem> cartItemList) {
                if (cartItemList.isEmpty()) {
                    SyncState.Companion.getSyncInProgress().set(false);
                    return;
                }
                for (CartItem item : cartItemList) {
                    // A placeholder item marks a cart saved while empty, so a stored list such as
                    // [placeholder] is sent as an empty cartitems array.
                    if (Intrinsics.areEqual(item.getProductId(), "cordial_empty_cart_item")) {
                        cartItemList = CollectionsKt.emptyList();
                    }
                }
                // Device id and primary key come from preferences at flush time and default to "",
                // which the uploader then leaves out as primaryKey.
                CartRequest request = new CartRequest(
                    cacheStore.getString(PreferenceKey.DEVICE_ID, ""),
                    cacheStore.getString(PreferenceKey.PRIMARY_KEY, ""),
                    cartItemList
                );
                upsertContactCart(request, new SyncResultListener());
            }
        }
        new ContactCartDao().getAllCartItems(new CartItemsCallback());
    }

    public void upsertContactCart(CartRequest upsertContactCartRequest, DbCallback callback) {
        Intrinsics.checkNotNullParameter(upsertContactCartRequest, "upsertContactCartRequest");
        if (CordialApi.init().getNetworkStateHandler().isConnected()) {
            String token = cacheStore.getString(PreferenceKey.JWT_TOKEN, "");
            if (Intrinsics.areEqual(token, "")) {
                // Passing ClearCacheAction makes a JWT request follow once the cart has been
                // stored, or, with a callback, run just before onFailure.
                reportSyncFailure(
                    callback,
                    upsertContactCartRequest,
                    "System error : jwt token is absent, save contact cart to db",
                    ClearCacheAction.instance
                );
                return;
            }
            boolean isContact = cacheStore.getBoolean(PreferenceKey.IS_LOGGED_IN, false);
            if (!isContact) {
                reportSyncFailure(
                    callback,
                    upsertContactCartRequest,
                    "Contact is not registered, save contact cart to db",
                    null
                );
                return;
            }
            ResponseCallback listener = new UpsertCallback(callback, this, upsertContactCartRequest);
            cartUploader.postContactCart(upsertContactCartRequest, listener);
        } else {
            reportSyncFailure(
                callback,
                upsertContactCartRequest,
                "No network connection, save contact cart to db",
                null
            );
        }
    }
}
