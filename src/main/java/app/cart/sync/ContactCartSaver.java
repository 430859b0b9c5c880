package app.cart.sync;

import android.util.Log;

import app.sdk.core.ResponseListener;
import app.sdk.core.SdkApi;
import app.sdk.feature.cart.CartItem;
import app.sdk.feature.cart.CartRequest;
import app.storage.contactcart.ContactCartDao;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import app.sdk.storage.db.SyncCallback;
import app.sdk.storage.db.SyncState;
import app.sdk.storage.prefs.AndroidContext;
import app.sdk.storage.prefs.PreferenceKey;

import java.util.List;

/**
 * Sends the contact cart to the server. When it cannot be sent, the cart is stored in the local DB
 * for a later flushPendingCart.
 */
public final class ContactCartSaver {

    private final CartUploader cartUploader = new CartUploader();
    private final AndroidContext cacheStore = new AndroidContext(
        SdkApi.Companion.getInstance().getAppContext()
    );

    // Lets the upsert callback reach reportSyncFailure
    public static final void saveContactCart(
        ContactCartSaver saver,
        SyncCallback callback,
        CartRequest request,
        String message,
        Function0<Unit> onComplete
    ) {
        saver.reportSyncFailure(callback, request, message, onComplete);
    }

    /**
     * A null callback marks a direct upload, so the request is queued in the DB. A non-null
     * callback comes from flushPendingCart, whose items are already stored, so nothing is written
     * and onComplete runs before callback.onFailure.
     */
    private void reportSyncFailure(
        SyncCallback callback,
        CartRequest request,
        String message,
        Function0<Unit> onComplete
    ) {
        Log.d("CordialSdkLog", message);
        if (callback == null) {
            // onComplete is handed on to the DB insert rather than run here.
            queueCartInDb(request, onComplete);
        } else {
            if (onComplete != null) onComplete.invoke();
            callback.onFailure();
        }
    }

    private void queueCartInDb(CartRequest request, Function0<Unit> onComplete) {
        ContactCartDao contactCartDao = new ContactCartDao();
        // The stored cart is cleared first, and PlaceholderCartSender inserts this request once
        // clearing finishes, so the newest cart replaces any earlier one.
        Function0<Unit> sendPendingCart = new PlaceholderCartSender(request, onComplete);
        contactCartDao.clearCartWithCallback(sendPendingCart);
    }

    public void flushPendingCart() {
        // Only one flush runs at a time. The flag is released on an empty DB, or by
        // SyncResultListener once the upload succeeds or fails. Every failure path in
        // upsertContactCart reaches that callback.
        if (!SyncState.Companion.getSyncInProgress().compareAndSet(false, true)) return;
        final class CartItemsCallback extends Lambda implements Function1<List<CartItem>, Unit> {
            CartItemsCallback() { super(1); }
            @Override
            public Unit invoke(List<CartItem> items) {
                onCartItemsLoaded(items);
                return Unit.INSTANCE;
            }
            final void onCartItemsLoaded(List<CartItem> cartItemList) {
                // Nothing stored means no upload, so the flag must be released here.
                if (cartItemList.isEmpty()) {
                    SyncState.Companion.getSyncInProgress().set(false);
                    return;
                }
                for (CartItem item : cartItemList) {
                    // A placeholder item stands for a cart emptied on purpose. If one is present,
                    // the upload carries an empty item list.
                    if (Intrinsics.areEqual(item.getProductId(), "cordial_empty_cart_item")) {
                        cartItemList = CollectionsKt.emptyList();
                    }
                }
                // Device ID and primary key are read at flush time, not when the cart was stored.
                CartRequest request = new CartRequest(
                    AndroidContext.getString$default(cacheStore, PreferenceKey.DEVICE_ID, null, 2, null),
                    AndroidContext.getString$default(cacheStore, PreferenceKey.PRIMARY_KEY, null, 2, null),
                    cartItemList
                );
                SyncCallback syncCallback = new SyncResultListener();
                upsertContactCart(request, syncCallback);
            }
        }
        ContactCartDao contactCartDao = new ContactCartDao();
        CartItemsCallback listener = new CartItemsCallback();
        contactCartDao.getAllCartItems(listener);
    }

    /**
     * Pass a null callback for a direct upload so that failures queue the cart. flushPendingCart
     * passes a SyncResultListener.
     */
    public void upsertContactCart(CartRequest upsertContactCartRequest, SyncCallback callback) {
        Intrinsics.checkNotNullParameter(upsertContactCartRequest, "upsertContactCartRequest");
        var sdkApi = SdkApi.Companion.getInstance();
        boolean hasConnection = sdkApi.getNetworkStateHandler().isConnected();
        if (hasConnection) {
            String token = AndroidContext.getString$default(cacheStore, PreferenceKey.JWT_TOKEN, null, 2, null);
            // With an empty token, ClearCacheAction becomes onComplete and requests a new JWT.
            if (Intrinsics.areEqual(token, "")) {
                reportSyncFailure(
                    callback,
                    upsertContactCartRequest,
                    "System error : jwt token is absent, save contact cart to db",
                    ClearCacheAction.instance
                );
                return;
            }
            boolean isContact = AndroidContext.getBoolean$default(cacheStore, PreferenceKey.IS_LOGGED_IN, false, 2, null);
            if (!isContact) {
                reportSyncFailure(
                    callback,
                    upsertContactCartRequest,
                    "Contact is not registered, save contact cart to db",
                    null
                );
                return;
            }
            ResponseListener listener = new UpsertCallback(callback, this, upsertContactCartRequest);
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
