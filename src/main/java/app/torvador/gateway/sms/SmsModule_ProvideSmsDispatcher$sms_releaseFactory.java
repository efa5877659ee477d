/*
 * Supplies the ISmsDispatcher from SmsModule.INSTANCE to Dagger. The factory needs no inputs, so
 * create() returns one holder-owned instance shared by every caller.
 */
package app.torvador.gateway.sms;

import app.torvador.gateway.sms.internal.ISmsDispatcher;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class SmsModule_ProvideSmsDispatcher$sms_releaseFactory implements Factory<ISmsDispatcher> {
  @Override
  public ISmsDispatcher get() {
    return provideSmsDispatcher$sms_release();
  }

  public static SmsModule_ProvideSmsDispatcher$sms_releaseFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ISmsDispatcher provideSmsDispatcher$sms_release() {
    // checkNotNullFromProvides throws if the module returns null, so injected dispatchers are
    // never null.
    return Preconditions.checkNotNullFromProvides(SmsModule.INSTANCE.provideSmsDispatcher$sms_release());
  }

  private static final class InstanceHolder {
    private static final SmsModule_ProvideSmsDispatcher$sms_releaseFactory INSTANCE = new SmsModule_ProvideSmsDispatcher$sms_releaseFactory();
  }
}
