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
 * @param longitude longitude of the device
 * @param latitude latitude of the device
 * @param properties key-value data, where key is a string and value is a string too
 * @param mcId mcID of the message that the event concerns
 */
public final class CachedEvent implements Serializable {
    /**
     * deviceId, primaryKey, timestamp and eventName are checked non-null on every write. longitude,
     * latitude, properties and mcId may be null.
     */
    private  String deviceId;
     private  String primaryKey;
     private  String timestamp;
     private  String eventName;
     private  Double longitude;
     private Double latitude;
     private Map<String, String> properties;
     private String mcId;

    // The row's _id in the events table, -1 until the event is read back from it
     private int id;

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


    public final int getId() {
        return this.id;
    }

    /**
     * Any int is accepted; there is no range check against the initial -1.
     */
    public final void setId(int id) {
        this.id = id;
    }

    public final Double getLatitude() {
        return this.latitude;
    }

    public final Double getLongitude() {
        return this.longitude;
    }

    public final Map<String, String> getProperties() {
        return this.properties;
    }

    public final String getMcId() {
        return this.mcId;
    }

    /**
     * Only deviceId and primaryKey have setters. timestamp, eventName and the optional values are
     * fixed after construction, and a null required argument throws.
     */
    public CachedEvent(String deviceId, String primaryKey, String timestamp, String eventName, Double longitude, Double latitude, Map<String, String> properties, String mcId) {
        Intrinsics.checkNotNullParameter(deviceId, "deviceId");
        Intrinsics.checkNotNullParameter(primaryKey, "primaryKey");
        Intrinsics.checkNotNullParameter(timestamp, "timestamp");
        Intrinsics.checkNotNullParameter(eventName, "eventName");
        this.deviceId = deviceId;
        this.primaryKey = primaryKey;
        this.timestamp = timestamp;
        this.eventName = eventName;
        this.longitude = longitude;
        this.latitude = latitude;
        this.properties = properties;
        this.mcId = mcId;
        this.id = -1;
    }
}
