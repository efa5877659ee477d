package app.torvador.gateway.relay.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import kotlinx.serialization.json.Json;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class RelayModule_ProvideRelayJson$relay_releaseFactory implements Factory<Json> {
  @Override
  public Json get() {
    return provideRelayJson$relay_release();
  }

  public static RelayModule_ProvideRelayJson$relay_releaseFactory create() {
    // The factory has no state, so the holder's single instance is returned every time.
    return InstanceHolder.INSTANCE;
  }

  public static Json provideRelayJson$relay_release() {
    // Fails with an exception if the module yields null.
    return Preconditions.checkNotNullFromProvides(RelayModule.INSTANCE.provideRelayJson$relay_release());
  }

  private static final class InstanceHolder {
    private static final RelayModule_ProvideRelayJson$relay_releaseFactory INSTANCE = new RelayModule_ProvideRelayJson$relay_releaseFactory();
  }
}
