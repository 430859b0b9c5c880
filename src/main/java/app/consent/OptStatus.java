/*
 * Maps the two consent states to their wire strings and back, through the static Companion
 * factory.
 */
package app.consent;

import kotlin.jvm.internal.Intrinsics;
import kotlin.NoWhenBranchMatchedException;

public enum OptStatus {
    OPT_IN("opt-in"),
    OPT_OUT("opt-out");

    private final String value;

    OptStatus(String value) {
        this.value = value;
    }

    public final String getValue() {
        return this.value;
    }

    public static final OptStatusFactory Companion = new OptStatusFactory();

    public static final class OptStatusFactory {
        private OptStatusFactory() {

        }

        public final OptStatus fromValue(String status) {
            OptStatus[] statuses = values();

            Intrinsics.checkNotNullParameter(status, "status");
            for (OptStatus  optStatus : statuses) {
                if (Intrinsics.areEqual(optStatus.getValue(), status)) {
                    return optStatus;
                }
            }
            // Any string matching neither "opt-in" nor "opt-out", such as "OPTIN", falls back to
            // OPT_IN rather than failing.
            return OPT_IN;
        }

        public final OptStatus fromBoolean(boolean optedIn) {
            return optedIn ? OPT_IN : OPT_OUT;
        }

        public final boolean isOptedIn(OptStatus status) {
            Intrinsics.checkNotNullParameter(status, "status");
            switch(status) {
                case OPT_IN:
                    return true;
                case OPT_OUT:
                    return false;
            }
            // Both constants return above, so this throw is reached only by an enum value that has
            // no case in the switch.
            throw new NoWhenBranchMatchedException();
        }
    }
}
