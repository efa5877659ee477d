package app.torvador.gateway.relay.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import io.ktor.client.HttpClient;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class RelayModule_ProvideRelayHttpClient$relay_releaseFactory implements Factory<HttpClient> {
  @Override
  public HttpClient get() {
    return provideRelayHttpClient$relay_release();
  }

  public static RelayModule_ProvideRelayHttpClient$relay_releaseFactory create() {
    // The factory has no fields, so one shared instance serves every caller.
    return InstanceHolder.INSTANCE;
  }

  public static HttpClient provideRelayHttpClient$relay_release() {
    // Null results are rejected here, so injected HttpClient references are never null.
    return Preconditions.checkNotNullFromProvides(RelayModule.INSTANCE.provideRelayHttpClient$relay_release());
  }

  private static final class InstanceHolder {
    private static final RelayModule_ProvideRelayHttpClient$relay_releaseFactory INSTANCE = new RelayModule_ProvideRelayHttpClient$relay_releaseFactory();
  }
}
