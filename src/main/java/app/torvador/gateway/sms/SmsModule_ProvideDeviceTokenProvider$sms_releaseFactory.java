/*
 * Supplies a DeviceTokenProvider to Dagger's object graph. On each get() it pulls a
 * DeviceTokenStore from its provider and hands it to SmsModule.INSTANCE.
 * Preconditions.checkNotNullFromProvides throws if the module returns null, so callers never
 * receive null.
 */
package app.torvador.gateway.sms;

import app.torvador.gateway.relay.DeviceTokenStore;
import app.torvador.gateway.sms.routing.DeviceTokenProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class SmsModule_ProvideDeviceTokenProvider$sms_releaseFactory implements Factory<DeviceTokenProvider> {
  private final Provider<DeviceTokenStore> tokenStoreProvider;

  public SmsModule_ProvideDeviceTokenProvider$sms_releaseFactory(
      Provider<DeviceTokenStore> tokenStoreProvider) {
    this.tokenStoreProvider = tokenStoreProvider;
  }

  @Override
  public DeviceTokenProvider get() {
    // The store is fetched anew on every call. Whether the same store is reused depends on how the
    // injected Provider is scoped.
    return provideDeviceTokenProvider$sms_release(tokenStoreProvider.get());
  }

  public static SmsModule_ProvideDeviceTokenProvider$sms_releaseFactory create(
      Provider<DeviceTokenStore> tokenStoreProvider) {
    return new SmsModule_ProvideDeviceTokenProvider$sms_releaseFactory(tokenStoreProvider);
  }

  public static DeviceTokenProvider provideDeviceTokenProvider$sms_release(
      DeviceTokenStore tokenStore) {
    return Preconditions.checkNotNullFromProvides(SmsModule.INSTANCE.provideDeviceTokenProvider$sms_release(tokenStore));
  }
}
