/*
 * Exposes the application-scoped push token syncer and device token store to code that looks them
 * up from the singleton component instead of receiving injection.
 */
package app.torvador.gateway.relay.push

import app.torvador.gateway.relay.DeviceTokenStore
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/** What the push listener service, which Hilt does not inject, takes from the application graph. */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface PushWakeupEntryPoint {
    fun pushTokenSyncer(): PushTokenSyncer
    fun deviceTokenStore(): DeviceTokenStore
}
