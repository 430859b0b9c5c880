/*
 * Maps the layout-kind strings of a message (modal, top banner, bottom banner, fullscreen) to
 * constants, with MODAL as the fallback.
 */
package com.pritevan.inappmessaging;

import kotlin.jvm.internal.Intrinsics;

public enum MessageType {
    MODAL("modal"),
    BANNER_UP("banner_up"),
    BANNER_BOTTOM("banner_bottom"),
    FULLSCREEN("fullscreen");

    private final String value;

    MessageType(String value) {
        this.value = value;
    }

    public final String getValue() {
        return value;
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Matches each constant's string exactly and case-sensitively; any other string, such as
         * "Modal", returns MODAL.
         */
        public final MessageType fromValue(String type) {
            Intrinsics.checkNotNullParameter(type, "type");
            for (MessageType value : MessageType.values()) {
                if (Intrinsics.areEqual(value.getValue(), type)) return value;
            }
            return MODAL;
        }
    }

    public static final Companion companion = new Companion();
}
