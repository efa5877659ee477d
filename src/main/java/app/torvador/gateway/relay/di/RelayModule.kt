/*
 * Declares the Hilt bindings that relay code injects: the IO dispatcher, the outgoing SMS
 * registry, a Ktor client with WebSockets, a lenient JSON parser and the sent-SMS ledger.
 * Everything except the dispatcher is scoped to the application.
 */
package app.torvador.gateway.relay.di

import android.content.Context
import app.torvador.gateway.relay.OutgoingSmsRegistry
import app.torvador.gateway.relay.SentSmsLedger
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.websocket.WebSockets
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.json.Json

/** Dagger module for the relay's singletons; its HttpClient is qualified "relay" beside SmsModule's. */
@Module
@InstallIn(SingletonComponent::class)
internal object RelayModule {

    @Provides
    internal fun provideIoDispatcher(): CoroutineDispatcher = Dispatchers.IO

    /**
     * Singleton scope makes every injector share one registry instance.
     */
    @Provides
    @Singleton
    internal fun provideOutgoingSmsRegistry(): OutgoingSmsRegistry = OutgoingSmsRegistry()

    @Provides
    @Singleton
    @Named("relay")
    internal fun provideRelayHttpClient(): HttpClient = HttpClient(OkHttp) { install(WebSockets) }

    /**
     * ignoreUnknownKeys means a payload may carry fields that the decoded classes do not declare
     * without decoding failing.
     */
    @Provides
    @Singleton
    internal fun provideRelayJson(): Json = Json { ignoreUnknownKeys = true }

    @Provides
    @Singleton
    internal fun provideSentSmsLedger(@ApplicationContext context: Context): SentSmsLedger = SentSmsLedger(context)
}
