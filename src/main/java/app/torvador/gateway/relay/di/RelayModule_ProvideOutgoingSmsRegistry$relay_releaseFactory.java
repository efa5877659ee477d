package app.torvador.gateway.relay.di;

import app.torvador.gateway.relay.OutgoingSmsRegistry;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class RelayModule_ProvideOutgoingSmsRegistry$relay_releaseFactory implements Factory<OutgoingSmsRegistry> {
  @Override
  public OutgoingSmsRegistry get() {
    // This factory keeps no instance, so every get() asks the module again.
    return provideOutgoingSmsRegistry$relay_release();
  }

  public static RelayModule_ProvideOutgoingSmsRegistry$relay_releaseFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static OutgoingSmsRegistry provideOutgoingSmsRegistry$relay_release() {
    // A null from the module fails here with an exception instead of reaching the registry's
    // users.
    return Preconditions.checkNotNullFromProvides(RelayModule.INSTANCE.provideOutgoingSmsRegistry$relay_release());
  }

  private static final class InstanceHolder {
    private static final RelayModule_ProvideOutgoingSmsRegistry$relay_releaseFactory INSTANCE = new RelayModule_ProvideOutgoingSmsRegistry$relay_releaseFactory();
  }
}
