/*
 * Receives SMS broadcasts, groups their PDUs by originating address, rebuilds each sender's text,
 * and passes one IncomingSms per sender to the injected forwarder.
 */
package app.torvador.gateway.sms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import app.torvador.gateway.relay.IncomingSms
import app.torvador.gateway.relay.IncomingSmsForwarder
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/** Turns SMS_RECEIVED into one [IncomingSms] per sender and hands each to the forwarder. */
@AndroidEntryPoint(BroadcastReceiver::class)
class SmsReceiver : Hilt_SmsReceiver() {
    @Inject
    lateinit var forwarder: IncomingSmsForwarder

    override fun onReceive(context: Context, intent: Intent) {
        // The Hilt-generated superclass performs field injection in onReceive, so this call must
        // come first or forwarder is still uninitialised when it is used below.
        super.onReceive(context, intent)
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        // A long SMS arrives as several PDUs of one sender; their bodies are joined in order.
        Telephony.Sms.Intents.getMessagesFromIntent(intent).orEmpty()
            .groupBy { it.displayOriginatingAddress.orEmpty() }
            .forEach { (sender, parts) ->
                forwarder.forward(
                    IncomingSms(
                        sender = sender,
                        body = parts.joinToString("") { it.displayMessageBody.orEmpty() },
                        receivedAtMillis = parts.first().timestampMillis,
                    ),
                )
            }
    }
}
