/*
 * DbCallback for a flush: on success it clears the stored cart and then releases the sync flag,
 * while on failure it only releases the flag, keeping the stored items for the next flush.
 */
package app.cart.sync;

import android.util.Log;

import app.storage.contactcart.ContactCartDao;
import app.storage.db.DbCallback;
import app.storage.db.SyncState;

/**
 * Listener that handles sync results and clears cache on success
 */
public final class SyncResultListener implements DbCallback {
    SyncResultListener() {}

    @Override
    public void onSuccess() {
        new ContactCartDao().clearCart();
        Log.d("CordialSdkLog", "Clear contact cart cache");
        SyncState.Companion.getSyncInProgress().set(false);
    }

    @Override
    public void onFailure() {
        SyncState.Companion.getSyncInProgress().set(false);
    }
}
