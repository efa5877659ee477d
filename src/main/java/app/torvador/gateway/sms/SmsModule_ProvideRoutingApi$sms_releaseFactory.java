/*
 * Builds the RoutingApi for Dagger's graph from three inputs: an HttpClient, a RoutingConfig and a
 * DeviceTokenProvider. get() resolves each input from its Provider and passes them in that order
 * to SmsModule.INSTANCE. checkNotNullFromProvides throws if the module returns null, so an unbuilt
 * API is never injected.
 */
package app.torvador.gateway.sms;

import app.torvador.gateway.sms.routing.DeviceTokenProvider;
import app.torvador.gateway.sms.routing.RoutingApi;
import app.torvador.gateway.sms.routing.RoutingConfig;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import io.ktor.client.HttpClient;

import javax.inject.Provider;

public final class SmsModule_ProvideRoutingApi$sms_releaseFactory implements Factory<RoutingApi> {
  private final Provider<HttpClient> httpClientProvider;

  private final Provider<RoutingConfig> configProvider;

  /**
   * Despite its name, this field holds a Provider of DeviceTokenProvider. get() unwraps one level
   * and passes the DeviceTokenProvider object itself.
   */
  private final Provider<DeviceTokenProvider> deviceTokenProvider;

  public SmsModule_ProvideRoutingApi$sms_releaseFactory(Provider<HttpClient> httpClientProvider,
      Provider<RoutingConfig> configProvider, Provider<DeviceTokenProvider> deviceTokenProvider) {
    this.httpClientProvider = httpClientProvider;
    this.configProvider = configProvider;
    this.deviceTokenProvider = deviceTokenProvider;
  }

  @Override
  public RoutingApi get() {
    // Arguments are evaluated left to right, so an exception while obtaining the client stops
    // before the config or token provider are resolved.
    return provideRoutingApi$sms_release(httpClientProvider.get(), configProvider.get(), deviceTokenProvider.get());
  }

  public static SmsModule_ProvideRoutingApi$sms_releaseFactory create(
      Provider<HttpClient> httpClientProvider, Provider<RoutingConfig> configProvider,
      Provider<DeviceTokenProvider> deviceTokenProvider) {
    return new SmsModule_ProvideRoutingApi$sms_releaseFactory(httpClientProvider, configProvider, deviceTokenProvider);
  }

  public static RoutingApi provideRoutingApi$sms_release(HttpClient httpClient,
      RoutingConfig config, DeviceTokenProvider deviceTokenProvider) {
    return Preconditions.checkNotNullFromProvides(SmsModule.INSTANCE.provideRoutingApi$sms_release(httpClient, config, deviceTokenProvider));
  }
}
