/*
 * Hands Dagger an HttpClient built by SmsModule.INSTANCE with no inputs, through one shared
 * factory instance that InstanceHolder creates lazily.
 */
package app.torvador.gateway.sms;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import io.ktor.client.HttpClient;

public final class SmsModule_ProvideHttpClient$sms_releaseFactory implements Factory<HttpClient> {
  @Override
  public HttpClient get() {
    // Each call asks the module again, so reuse of a single client relies on scoping applied where
    // this factory is wired.
    return provideHttpClient$sms_release();
  }

  public static SmsModule_ProvideHttpClient$sms_releaseFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static HttpClient provideHttpClient$sms_release() {
    return Preconditions.checkNotNullFromProvides(SmsModule.INSTANCE.provideHttpClient$sms_release());
  }

  private static final class InstanceHolder {
    private static final SmsModule_ProvideHttpClient$sms_releaseFactory INSTANCE = new SmsModule_ProvideHttpClient$sms_releaseFactory();
  }
}
