/*
 * A no-argument function object that asks SdkSecurity's shared instance for a JWT;
 * ContactCartSaver passes its single instance as the completion step when no token is stored.
 */
package app.cart.sync;

import app.security.SdkSecurity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Requests a JWT token
 */
final class ClearCacheAction extends Lambda<Unit> implements Function0<Unit> {
    public static final ClearCacheAction instance = new ClearCacheAction();
    ClearCacheAction() {
        super(0);
    }

    @Override
    public Unit invoke() {
        requestJwt();
        return Unit.INSTANCE;
    }

    public void requestJwt() {
        SdkSecurity.Companion.getInstance().requestJwt();
    }
}
