/*
 * An immutable value that pairs an Order with a device id and a primary key, plus an optional mcId
 * and mcTapTime.
 */
package app.order;

import kotlin.jvm.internal.Intrinsics;

/**
 * deviceId, primaryKey and order are required; mcId and mcTapTime may be null.
 */
public final class DeviceRegistration {
    private final String deviceId;
    private final String mcId;
    /**
     * Kept as a string, with no parsing or format check.
     */
    private final String mcTapTime;
    /**
     * The order is held by reference; because Order's items and timestamp have setters, later
     * changes to that Order show here too.
     */
    private final Order order;
    private final String primaryKey;

    /**
     * Arguments run deviceId, primaryKey, mcId, mcTapTime, order, not the field order.
     */
    public DeviceRegistration(String deviceId, String primaryKey, String mcId, String mcTapTime, Order order) {
        Intrinsics.checkNotNullParameter(deviceId, "deviceId");
        Intrinsics.checkNotNullParameter(primaryKey, "primaryKey");
        Intrinsics.checkNotNullParameter(order, "order");
        this.deviceId = deviceId;
        this.primaryKey = primaryKey;
        this.mcId = mcId;
        this.mcTapTime = mcTapTime;
        this.order = order;
    }

    public final String getDeviceId() {
        return this.deviceId;
    }

    public final String getMcId() {
        return this.mcId;
    }

    public final String getMcTapTime() {
        return this.mcTapTime;
    }

    public final Order getOrder() {
        return this.order;
    }

    public final String getPrimaryKey() {
        return this.primaryKey;
    }
}
