/*
 * Binds the SMS layer's collaborators as app-wide singletons for Hilt: the platform dispatcher,
 * the send tracker and a routing API. The routing API is assembled from the shared HTTP client, a
 * fixed routing config, and a token provider backed by the relay token store.
 */
package app.torvador.gateway.sms

import app.torvador.gateway.relay.DeviceTokenStore
import app.torvador.gateway.sms.internal.AndroidSmsDispatcher
import app.torvador.gateway.sms.internal.ISmsDispatcher
import app.torvador.gateway.sms.internal.SmsSendTracker
import app.torvador.gateway.sms.routing.DeviceTokenProvider
import app.torvador.gateway.sms.routing.KtorRoutingApi
import app.torvador.gateway.sms.routing.RoutingApi
import app.torvador.gateway.sms.routing.RoutingConfig

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

import io.ktor.client.HttpClient

import javax.inject.Singleton

/**
 * Dagger module for SMS-related singletons.
 */
@Module
@InstallIn(SingletonComponent::class)
internal object SmsModule {

    @Provides
    @Singleton
    internal fun provideSmsDispatcher(): ISmsDispatcher = AndroidSmsDispatcher()

    /**
     * Singleton scope gives every injection site, including the gateway service, the same tracker
     * and so the same pending sends.
     */
    @Provides
    @Singleton
    internal fun provideSmsSendTracker(): SmsSendTracker = SmsSendTracker()

    @Provides
    @Singleton
    internal fun provideRoutingConfig(): RoutingConfig = RoutingConfig("https://api.sms-relay.example/", null)

    @Provides
    @Singleton
    internal fun provideDeviceTokenProvider(tokenStore: DeviceTokenStore): DeviceTokenProvider =
        // Reads the device token straight from the relay token store.
        object : DeviceTokenProvider {
            // Looks the token up on each call and returns whatever the store yields, including
            // null.
            override suspend fun deviceToken(): String? = tokenStore.token()
        }

    @Provides
    @Singleton
    internal fun provideHttpClient(): HttpClient = KtorRoutingApi.defaultHttpClient()

    /**
     * Built on the singleton client, config and token provider, so every routing call shares one
     * client and the same base settings.
     */
    @Provides
    @Singleton
    internal fun provideRoutingApi(
        httpClient: HttpClient,
        config: RoutingConfig,
        deviceTokenProvider: DeviceTokenProvider,
    ): RoutingApi = KtorRoutingApi(
        httpClient = httpClient,
        config = config,
        deviceTokenProvider = deviceTokenProvider,
    )
}
