package app.torvador.gateway.relay.di;

import android.content.Context;

import app.torvador.gateway.relay.SentSmsLedger;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class RelayModule_ProvideSentSmsLedger$relay_releaseFactory implements Factory<SentSmsLedger> {
  // Context is held as a Provider and read on each get(), not at construction.
  private final Provider<Context> contextProvider;

  public RelayModule_ProvideSentSmsLedger$relay_releaseFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public SentSmsLedger get() {
    return provideSentSmsLedger$relay_release(contextProvider.get());
  }

  // Unlike the stateless factories, this one wraps a Provider, so each call builds a new factory.
  public static RelayModule_ProvideSentSmsLedger$relay_releaseFactory create(
      Provider<Context> contextProvider) {
    return new RelayModule_ProvideSentSmsLedger$relay_releaseFactory(contextProvider);
  }

  public static SentSmsLedger provideSentSmsLedger$relay_release(Context context) {
    // A null ledger from the module throws here rather than being injected.
    return Preconditions.checkNotNullFromProvides(RelayModule.INSTANCE.provideSentSmsLedger$relay_release(context));
  }
}
