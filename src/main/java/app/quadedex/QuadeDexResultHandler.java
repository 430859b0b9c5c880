package app.quadedex;

import android.util.Log;

import app.storage.db.DbCallback;
import app.storage.db.SyncFlags;
import dao.contactorder.ContactOrderDao;

/**
 * Callback for resending cached orders. The cache is cleared only on success, and the sending flag
 * is released on both outcomes.
 */
public final class QuadeDexResultHandler implements DbCallback {
    QuadeDexResultHandler() {
    }

    @Override
    public void onSuccess() {
        new ContactOrderDao().clear();
        Log.d("SampleSdkLog", "Clear contact order cache");
        SyncFlags.instance.getSendingFlag().set(false);
    }

    @Override
    public void onFailure() {
        SyncFlags syncFlags = SyncFlags.instance;
        // The cache is left intact, so the next sendCachedQuadeDex retries the same orders.
        syncFlags.getSendingFlag().set(false);
    }
}
