/*
 * Holds one parsed in-app message: its id, layout type, display type, optional expiration string
 * and the time it was built. InAppMessageHandler builds it from push data and passes it on for
 * fetching.
 */
package com.pritevan.inappmessaging;

import kotlin.jvm.internal.Intrinsics;

public final class InAppMessage {
    private final String mcId;
    private final MessageType type;
    private final DisplayType displayType;
    private final String expirationTime;
    private final long timestamp;

    /**
     * mcID, type and displayType must be non-null or construction throws. expirationTime may be
     * null when the payload lacks it, and timestamp is in milliseconds.
     */
    public InAppMessage(String mcID, MessageType type, DisplayType displayType, String expirationTime, long timestamp) {
        Intrinsics.checkNotNullParameter(mcID, "mcID");
        Intrinsics.checkNotNullParameter(type, "type");
        Intrinsics.checkNotNullParameter(displayType, "displayType");
        this.mcId = mcID;
        this.type = type;
        this.displayType = displayType;
        this.expirationTime = expirationTime;
        this.timestamp = timestamp;
    }

    public final DisplayType getDisplayType() {
        return displayType;
    }

    public final String getExpirationTime() {
        return expirationTime;
    }

    public final String getMcId() {
        return mcId;
    }

    public final long getTimestamp() {
        return timestamp;
    }

    public final MessageType getType() {
        return type;
    }
}
