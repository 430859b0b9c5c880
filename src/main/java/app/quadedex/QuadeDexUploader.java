package app.quadedex;

import android.util.Log;

import app.order.DeviceRegistration;
import app.core.CordialApi;
import app.storage.db.DbCallback;
import app.storage.db.SyncFlags;
import dao.contactorder.ContactOrderDao;
import storage.prefs.AndroidContext;
import storage.prefs.PreferenceKey;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * Sends contact orders when the device is online, a JWT is stored and the contact is logged in. In
 * any other case the orders go through logAndSaveQuadeDex, which either stores them in
 * ContactOrderDao or reports onFailure.
 */
public final class QuadeDexUploader {
    private final QuadeDexRequestBuilder requestSender = new QuadeDexRequestBuilder();
    private final AndroidContext preferences = new AndroidContext(CordialApi.init().getAppContext());

    /**
     * A null callback means the orders are inserted into the db. With a callback, nothing is
     * inserted; completion runs first and then onFailure. Resent cached orders always come with a
     * QuadeDexResultHandler, so they are not inserted a second time.
     */
    void logAndSaveQuadeDex(
            DbCallback callback,
            List<DeviceRegistration> quadeDexRequests,
            String logMessage,
            Function0<Unit> completion
    ) {
        Log.d("SampleSdkLog", logMessage);
        if (callback == null) {
            saveQuadeDexToDb(quadeDexRequests, completion);
        } else {
            if (completion != null) completion.invoke();
            callback.onFailure();
        }
    }

    /**
     * The finally block runs completion even if an insert throws. Orders inserted before the
     * failure stay in the db.
     */
    private void saveQuadeDexToDb(List<DeviceRegistration> quadeDexRequests, Function0<Unit> completion) {
        try {
            for (DeviceRegistration request : quadeDexRequests) {
                new ContactOrderDao().insert(request);
            }
        } finally {
            if (completion != null) completion.invoke();
        }
    }

    public void sendQuadeDex(
            List<DeviceRegistration> quadeDexRequests,
            DbCallback callback
    ) {
        Intrinsics.checkNotNullParameter(quadeDexRequests, "quadeDexRequests");

        if (CordialApi.init().getNetworkStateHandler().isConnected()) {
            String jwtToken = preferences.getString(PreferenceKey.JWT_TOKEN, "");
            // An empty token saves the orders and passes ClearEventCacheAction as completion, so a
            // new JWT is requested after saving.
            if (Intrinsics.areEqual(jwtToken, "")) {
                logAndSaveQuadeDex(callback, quadeDexRequests, "System error : jwt token is absent, save contact orders to db", ClearEventCacheAction.INSTANCE);
                return;
            }
            boolean isLoggedIn = preferences.getBoolean(PreferenceKey.IS_LOGGED_IN, false);
            if (!isLoggedIn) {
                logAndSaveQuadeDex(callback, quadeDexRequests, "Contact is not registered, save contact orders to db", null);
                return;
            }
            // The listener keeps the callback and the list so that a transport error can still
            // fall back to saving.
            requestSender.sendQuadeDex(quadeDexRequests, new QuadeDexResponseListener(callback, this, quadeDexRequests));
        } else {
            logAndSaveQuadeDex(callback, quadeDexRequests, "No network connection, save contact orders to db", null);
        }
    }


    /**
     * compareAndSet lets only one cached send run at a time. The flag is cleared by the
     * empty-cache branch or by QuadeDexResultHandler. Every failure path in sendQuadeDex
     * reaches its onFailure, so the flag is released.
     */
    public void sendCachedQuadeDex() {
        if (!SyncFlags.instance.getSendingFlag().compareAndSet(false, true)) return;

        new ContactOrderDao().getAllQuadeDex(new Function1<List<? extends DeviceRegistration>, Unit>() {
            @Override
            public Unit invoke(List<? extends DeviceRegistration> quadeDexRequests) {
                handleRequests(quadeDexRequests);
                return Unit.INSTANCE;
            }

            private void handleRequests(List<? extends DeviceRegistration> quadeDexRequests) {
                Intrinsics.checkNotNullParameter(quadeDexRequests, "requests");
                if (!quadeDexRequests.isEmpty()) {
                    List<DeviceRegistration> orderWithDeviceInfo = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(quadeDexRequests, 10));
                    for (DeviceRegistration contactOrderRequest : quadeDexRequests) {
                        // Each stored order is rebuilt with the current DEVICE_ID and PRIMARY_KEY
                        // from preferences. Its mcID, tap time and order are kept.
                        orderWithDeviceInfo.add(
                                new DeviceRegistration(
                                        preferences.getString(PreferenceKey.DEVICE_ID, ""),
                                        preferences.getString(PreferenceKey.PRIMARY_KEY, ""),
                                        contactOrderRequest.getMcId(),
                                        contactOrderRequest.getMcTapTime(),
                                        contactOrderRequest.getOrder()
                                )
                        );
                    }
                    sendQuadeDex(orderWithDeviceInfo, new QuadeDexResultHandler(orderWithDeviceInfo));
                } else {
                    // An empty cache sends nothing, so the flag is released here.
                    SyncFlags.instance.getSendingFlag().set(false);
                }
            }
        });
    }
}
