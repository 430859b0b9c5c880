/*
 * Shared no-argument action that asks SdkSecurity for a new JWT; CustomEventSender runs it when a
 * send finds the stored JWT token empty, before reporting failure.
 */
package com.pritevan.endpoint.sendcustomevent.helper;

import app.security.SdkSecurity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class ResetAction extends Lambda<Unit> implements Function0<Unit> {

    public static final ResetAction INSTANCE = new ResetAction();

    ResetAction() {
        super(0);
    }

    @Override
    public Unit invoke() {
        runBody();
        return Unit.INSTANCE;
    }

    void runBody() {
        SdkSecurity.Companion.getInstance().requestJwt();
    }
}
