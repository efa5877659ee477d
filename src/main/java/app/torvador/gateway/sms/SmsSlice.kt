/*
 * Gives code outside Hilt injection access to the SMS dispatcher, send tracker and scheduled SMS
 * scheduler of the application component. It also provides a send helper that pairs the dispatcher
 * with the component's tracker.
 */
package app.torvador.gateway.sms

import android.content.Context
import app.torvador.gateway.relay.ScheduledSmsScheduler
import app.torvador.gateway.sms.internal.ISmsDispatcher
import app.torvador.gateway.sms.internal.SmsSendTracker
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent

/** The SMS singletons for code that Hilt does not construct (Compose state holders, screens). */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface SmsSlice {
    fun smsDispatcher(): ISmsDispatcher
    fun smsSendTracker(): SmsSendTracker
    fun scheduledSmsScheduler(): ScheduledSmsScheduler

    companion object {
        /**
         * The application context is used, so any Activity or service context resolves the same
         * singleton component.
         */
        fun from(context: Context): SmsSlice =
            EntryPointAccessors.fromApplication(context.applicationContext, SmsSlice::class.java)

        /** Sends one SMS and waits until the radio reports it sent; throws SmsSendError. */
        suspend fun send(context: Context, phone: String, text: String) {
            val slice = from(context)
            // Both objects come from one lookup, so the send waits on the same tracker instance
            // that the component gives to every other caller.
            slice.smsDispatcher().send(context.applicationContext, phone, text, slice.smsSendTracker())
        }
    }
}
