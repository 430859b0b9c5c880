package app.events;

import java.io.Serializable;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

/**
 * Cached event data
 * @param deviceId id of the device
 * @param primaryKey primary key of contact
 * @param timestamp timestamp of the event
 * @param eventName name of the event
 * @param amount event amount
 * @param price event price
 * @param properties key-value data, where key is a string and value is a string too
 * @param label event string value
 */
public final class CachedEvent implements Serializable {
    /**
     * deviceId, primaryKey, timestamp and eventName are checked non-null on every write. amount,
     * price, properties and label may be null.
     */
    private  String deviceId;
     private  String primaryKey;
     private  String timestamp;
     private  String eventName;
     private  Double amount;
     private Double price;
     private Map<String, String> properties;
     private String label;

    // Retry count, starts at -1
     private int retryCount;

    public final String getDeviceId() {
        return this.deviceId;
    }

    public final void setDeviceId(String deviceId) {
        Intrinsics.checkNotNullParameter(deviceId, "<set-?>");
        this.deviceId = deviceId;
    }

    public final String getPrimaryKey() {
        return this.primaryKey;
    }

    public final void setPrimaryKey(String primaryKey) {
        Intrinsics.checkNotNullParameter(primaryKey, "<set-?>");
        this.primaryKey = primaryKey;
    }

    public final String getTimestamp() {
        return this.timestamp;
    }

    public final String getEventName() {
        return this.eventName;
    }


    public final int getRetryCount() {
        return this.retryCount;
    }

    /**
     * Any int is accepted; there is no range check against the initial -1.
     */
    public final void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public final Double getPrice() {
        return this.price;
    }

    public final Double getAmount() {
        return this.amount;
    }

    public final Map<String, String> getProperties() {
        return this.properties;
    }

    public final String getLabel() {
        return this.label;
    }

    /**
     * Only deviceId and primaryKey have setters. timestamp, eventName and the optional values are
     * fixed after construction, and a null required argument throws.
     */
    public CachedEvent(String deviceId, String primaryKey, String timestamp, String eventName, Double amount, Double price, Map<String, String> properties, String label) {
        Intrinsics.checkNotNullParameter(deviceId, "deviceId");
        Intrinsics.checkNotNullParameter(primaryKey, "primaryKey");
        Intrinsics.checkNotNullParameter(timestamp, "timestamp");
        Intrinsics.checkNotNullParameter(eventName, "eventName");
        this.deviceId = deviceId;
        this.primaryKey = primaryKey;
        this.timestamp = timestamp;
        this.eventName = eventName;
        this.amount = amount;
        this.price = price;
        this.properties = properties;
        this.label = label;
        this.retryCount = -1;
    }
}
