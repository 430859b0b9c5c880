/*
 * Two-outcome callback; onSuccess receives a no-argument action returning Unit.
 */
package app.consent;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public interface StatusCallback {
    void onSuccess(Function0<Unit> onContactAndSessionCreated);
    void onFailure();
}
