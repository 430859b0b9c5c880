/*
 * Maps the display-type strings carried by a message to constants. Any string that matches no
 * constant becomes DISPLAY_ON_APP_OPEN_EVENT.
 */
package com.pritevan.inappmessaging;

import kotlin.jvm.internal.Intrinsics;

public enum DisplayType {
    DISPLAY_ON_APP_OPEN_EVENT("displayOnAppOpenEvent"),
    DISPLAY_IMMEDIATELY("displayImmediately");

    private final String value;

    DisplayType(String value) {
        this.value = value;
    }

    public final String getValue() {
        return value;
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Compares each constant's string exactly and case-sensitively. For example,
         * "displayImmediately" gives DISPLAY_IMMEDIATELY, while "immediately" falls through to the
         * default.
         */
        public final DisplayType fromValue(String type) {
            Intrinsics.checkNotNullParameter(type, "type");
            for (DisplayType value : DisplayType.values()) {
                if (Intrinsics.areEqual(value.getValue(), type)) return value;
            }
            return DISPLAY_ON_APP_OPEN_EVENT;
        }
    }

    public static final Companion companion = new Companion();
}
