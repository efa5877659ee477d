/*
 * Supplies the SmsSendTracker from SmsModule.INSTANCE to Dagger through a stateless factory.
 * create() hands back the single instance that InstanceHolder builds when it is first touched.
 */
package app.torvador.gateway.sms;

import app.torvador.gateway.sms.internal.SmsSendTracker;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class SmsModule_ProvideSmsSendTracker$sms_releaseFactory implements Factory<SmsSendTracker> {
  @Override
  public SmsSendTracker get() {
    // Every get() calls the module afresh, so sharing one tracker across users relies on scoping
    // where this factory is wired.
    return provideSmsSendTracker$sms_release();
  }

  public static SmsModule_ProvideSmsSendTracker$sms_releaseFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static SmsSendTracker provideSmsSendTracker$sms_release() {
    return Preconditions.checkNotNullFromProvides(SmsModule.INSTANCE.provideSmsSendTracker$sms_release());
  }

  private static final class InstanceHolder {
    private static final SmsModule_ProvideSmsSendTracker$sms_releaseFactory INSTANCE = new SmsModule_ProvideSmsSendTracker$sms_releaseFactory();
  }
}
