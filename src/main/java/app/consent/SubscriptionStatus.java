/*
 * Maps subscribed and unsubscribed states to their lowercase strings, with a Companion factory
 * that parses them back.
 */
package app.consent;

import kotlin.jvm.internal.Intrinsics;

public enum SubscriptionStatus {
    SUBSCRIBED("subscribed"),
    UNSUBSCRIBED("unsubscribed");

    private final String value;

    SubscriptionStatus(String value) {
        this.value = value;
    }

    public final String getValue() {
        return this.value;
    }
    public static final SubscriptionStatusFactory Companion = new SubscriptionStatusFactory();

    public static final class SubscriptionStatusFactory {
        private SubscriptionStatusFactory() {

        }

        public final SubscriptionStatus fromValue(String status) {
            SubscriptionStatus[] statuses = values();
            Intrinsics.checkNotNullParameter(status, "status");
            for (SubscriptionStatus subscriptionStatus : statuses) {
                if (Intrinsics.areEqual(subscriptionStatus.getValue(), status)) {
                    return subscriptionStatus;
                }
            }
            // Unknown strings default to SUBSCRIBED. For example, fromValue("Unsubscribed")
            // returns SUBSCRIBED, since the comparison is exact and case-sensitive.
            return SUBSCRIBED;
        }
    }
}
