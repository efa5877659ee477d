package app.torvador.gateway.relay.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import kotlinx.coroutines.CoroutineDispatcher;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class RelayModule_ProvideIoDispatcher$relay_releaseFactory implements Factory<CoroutineDispatcher> {
  @Override
  public CoroutineDispatcher get() {
    return provideIoDispatcher$relay_release();
  }

  public static RelayModule_ProvideIoDispatcher$relay_releaseFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static CoroutineDispatcher provideIoDispatcher$relay_release() {
    // Throws if the module returns null, so callers never receive a null dispatcher.
    return Preconditions.checkNotNullFromProvides(RelayModule.INSTANCE.provideIoDispatcher$relay_release());
  }

  // This holder defers building the shared factory until create() first runs, and JVM class
  // initialization makes that thread-safe.
  private static final class InstanceHolder {
    private static final RelayModule_ProvideIoDispatcher$relay_releaseFactory INSTANCE = new RelayModule_ProvideIoDispatcher$relay_releaseFactory();
  }
}
