package com.pritevan.inappmessaging;

import o.d0.c.r_2;

public enum DisplayType {
    DISPLAY_ON_APP_OPEN_EVENT("displayOnAppOpenEvent"),
    DISPLAY_IMMEDIATELY("displayImmediately");

    /**
     * The exact string expected in a payload's displayType entry.
     */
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

        public Companion(o.d0.c.j_2 marker) {
            this();
        }

        /**
         * Unrecognised strings fall back to DISPLAY_ON_APP_OPEN_EVENT, so this never returns null.
         */
        public final DisplayType fromValue(String type) {
            r_2.e(type, "type");
            for (DisplayType value : DisplayType.values()) {
                if (r_2.a(value.getValue(), type)) return value;
            }
            return DISPLAY_ON_APP_OPEN_EVENT;
        }
    }

    public static final Companion companion = new Companion(null);
}
