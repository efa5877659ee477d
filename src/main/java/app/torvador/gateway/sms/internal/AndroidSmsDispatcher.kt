/*
 * Sends one SMS through SmsManager and suspends until every part is reported sent. send validates
 * the number, text and SEND_SMS permission, starts the gateway service and splits the text. It
 * then registers the request with SmsSendTracker, attaches a SENT and a DELIVERED PendingIntent to
 * each part, hands the message to the radio and waits on the tracker. The request id carried in
 * each PendingIntent links a radio callback back to this waiting call.
 */
package app.torvador.gateway.sms.internal

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import androidx.core.content.ContextCompat
import app.torvador.gateway.core.E164
import app.torvador.gateway.sms.SmsGatewayService
import app.torvador.gateway.sms.SmsSendError
import java.util.UUID

/** Hands an SMS to the radio and waits until [SmsSendTracker] saw it sent. Failures are SmsSendError. */
interface ISmsDispatcher {
    suspend fun send(context: Context, phone: String, text: String, tracker: SmsSendTracker)
}

class AndroidSmsDispatcher : ISmsDispatcher {
    override suspend fun send(context: Context, phone: String, text: String, tracker: SmsSendTracker) {
        // These checks run before anything touches the radio. A bad number, blank text, over-long
        // text or missing permission throws its own SmsSendError, and no tracker entry is created.
        val to = E164.normalize(phone) ?: throw SmsSendError.InvalidPhone(phone)
        if (text.isBlank()) throw SmsSendError.EmptyText()
        // The limit counts the characters of the string, so 1531 characters are refused here
        // without consulting divideMessage.
        if (text.length > MAX_TEXT_LENGTH) throw SmsSendError.TextTooLong(text.length, MAX_TEXT_LENGTH)
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            throw SmsSendError.PermissionDenied(Manifest.permission.SEND_SMS)
        }
        // The SENT / DELIVERED receivers live in the gateway service.
        SmsGatewayService.start(context)
        // The manager of the default SMS subscription, one instance per subscription.
        @Suppress("DEPRECATION")
        val manager = SmsManager.getSmsManagerForSubscriptionId(SubscriptionManager.getDefaultSmsSubscriptionId())
        val parts = manager.divideMessage(text)
        val requestId = UUID.randomUUID().toString()
        // Registering before sending lets even a very early SENT callback find its entry, because
        // the tracker ignores callbacks for unknown ids.
        tracker.register(requestId, parts.size)
        val sent = ArrayList(parts.indices.map { callback(context, ACTION_SENT, requestId, it) })
        val delivered = ArrayList(parts.indices.map { callback(context, ACTION_DELIVERED, requestId, it) })
        // A single-part message goes out through sendTextMessage with the first pair of intents.
        // For three parts, the SENT intents carry part indices 0 to 2, and the tracker completes
        // only after all three report back.
        if (parts.size == 1) {
            manager.sendTextMessage(to, null, text, sent[0], delivered[0])
        } else {
            manager.sendMultipartTextMessage(to, null, parts, sent, delivered)
        }
        tracker.awaitSent(requestId, SEND_TIMEOUT_MS)
    }

    private fun callback(context: Context, action: String, requestId: String, part: Int): PendingIntent {
        val intent = Intent(action).setPackage(context.packageName)
            .putExtra(EXTRA_REQUEST_ID, requestId)
            .putExtra(EXTRA_PART_INDEX, part)
        // PendingIntents that differ only in their extras match each other. The request code
        // therefore mixes id, action and part, so one part's callback does not overwrite
        // another's.
        return PendingIntent.getBroadcast(
            context, (requestId + action + part).hashCode(), intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    companion object {
        const val ACTION_SENT = "app.torvador.gateway.sms.action.SENT"
        const val ACTION_DELIVERED = "app.torvador.gateway.sms.action.DELIVERED"
        const val EXTRA_REQUEST_ID = "app.torvador.gateway.sms.extra.REQUEST_ID"
        const val EXTRA_PART_INDEX = "app.torvador.gateway.sms.extra.PART_INDEX"
        /** Ten concatenated parts of 153 GSM characters. */
        const val MAX_TEXT_LENGTH = 1530
        const val SEND_TIMEOUT_MS = 60_000L
    }
}
