package app.quadedex;

import android.util.Log;

import app.order.DeviceRegistration;
import app.storage.db.DbCallback;
import app.storage.db.SyncFlags;
import dao.contactorder.ContactOrderDao;

import java.util.List;

/**
 * Callback for resending cached orders. Only on success are the resent orders deleted from the
 * cache, so orders stored during the upload stay. The sending flag is released on both outcomes.
 */
public final class QuadeDexResultHandler implements DbCallback {
    private final List<DeviceRegistration> quadeDexRequests;

    QuadeDexResultHandler(List<DeviceRegistration> quadeDexRequests) {
        this.quadeDexRequests = quadeDexRequests;
    }

    @Override
    public void onSuccess() {
        new ContactOrderDao().delete(quadeDexRequests);
        Log.d("SampleSdkLog", "Clear contact order cache");
        SyncFlags.instance.getSendingFlag().set(false);
    }

    @Override
    public void onFailure() {
        // The cache is left intact, so the next sendCachedQuadeDex retries the same orders.
        SyncFlags.instance.getSendingFlag().set(false);
    }
}
