package app.order;

import kotlin.jvm.internal.Intrinsics;

/**
 * deviceId, primaryKey and order are required; secondaryId and sessionToken may be null.
 */
public final class DeviceRegistration {
    private final String deviceId;
    private final String secondaryId;
    private final String sessionToken;
    private final Order order;
    private final String primaryKey;

    /**
     * Arguments run deviceId, primaryKey, secondaryId, sessionToken, order, not the field order.
     */
    public DeviceRegistration(String deviceId, String primaryKey, String secondaryId, String sessionToken, Order order) {
        Intrinsics.checkNotNullParameter(deviceId, "deviceId");
        Intrinsics.checkNotNullParameter(primaryKey, "primaryKey");
        Intrinsics.checkNotNullParameter(order, "order");
        this.deviceId = deviceId;
        this.primaryKey = primaryKey;
        this.secondaryId = secondaryId;
        this.sessionToken = sessionToken;
        this.order = order;
    }

    public final String getDeviceId() {
        return this.deviceId;
    }

    public final String getSecondaryId() {
        return this.secondaryId;
    }

    public final String getSessionToken() {
        return this.sessionToken;
    }

    public final Order getOrder() {
        return this.order;
    }

    public final String getPrimaryKey() {
        return this.primaryKey;
    }
}
