/*
 * Single shared no-argument action that asks the SdkSecurity singleton to request a JWT.
 * QuadeDexUploader passes INSTANCE as the completion when no JWT is stored.
 */
package app.quadedex;

import app.security.SdkSecurity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class ClearEventCacheAction extends Lambda<Unit> implements Function0<Unit> {
    public static final ClearEventCacheAction INSTANCE = new ClearEventCacheAction();

    ClearEventCacheAction() {
        super(0);
    }

    @Override
    public Unit invoke() {
        requestJwt();
        return Unit.INSTANCE;
    }

    public final void requestJwt() {
        SdkSecurity.Companion.getInstance().requestJwt();
    }
}
