/*
 * A zero-argument callback that asks the security singleton to request a JWT; the handler passes
 * the shared INSTANCE when a fetch finds no stored token.
 */
package app.inapp.fetch;

import app.security.SdkSecurity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class ClearCacheAction extends Lambda<Unit> implements Function0<Unit> {
   public static final ClearCacheAction INSTANCE = new ClearCacheAction();

   ClearCacheAction() {
      super(0);
   }

   @Override
   public Unit invoke() {
      this.execute();
      return Unit.INSTANCE;
   }

   public final void execute() {
      SdkSecurity.Companion.getInstance().requestJwt();
   }
}
