/*
 * Gives Dagger a RoutingConfig taken from SmsModule.INSTANCE with no dependencies. create()
 * returns a single factory instance that InstanceHolder builds on first use.
 */
package app.torvador.gateway.sms;

import app.torvador.gateway.sms.routing.RoutingConfig;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class SmsModule_ProvideRoutingConfig$sms_releaseFactory implements Factory<RoutingConfig> {
  @Override
  public RoutingConfig get() {
    return provideRoutingConfig$sms_release();
  }

  public static SmsModule_ProvideRoutingConfig$sms_releaseFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static RoutingConfig provideRoutingConfig$sms_release() {
    // A null config from the module throws here instead of being injected into dependents.
    return Preconditions.checkNotNullFromProvides(SmsModule.INSTANCE.provideRoutingConfig$sms_release());
  }

  private static final class InstanceHolder {
    private static final SmsModule_ProvideRoutingConfig$sms_releaseFactory INSTANCE = new SmsModule_ProvideRoutingConfig$sms_releaseFactory();
  }
}
