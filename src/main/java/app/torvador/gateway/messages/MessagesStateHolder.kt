/*
 * Holds the dashboard's message log state, the rules for filtering it, and the check for typed
 * numbers. MessagesStateHolder makes sure the auth token is fresh, loads summaries from the server
 * into Compose state, and exposes visible as that list passed through the current filter. Sending
 * calls SmsSlice.send, and an SmsSendError comes back as a SendMessageError for the dialog.
 */
package app.torvador.gateway.messages

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.torvador.gateway.R
import app.torvador.gateway.core.E164
import app.torvador.gateway.relay.DeviceTokenStore
import app.torvador.gateway.relay.JwtRefresher
import app.torvador.gateway.relay.api.MessageSummaryDto
import app.torvador.gateway.relay.api.TorvaDorApiClient
import app.torvador.gateway.sms.SmsSendError
import app.torvador.gateway.sms.SmsSlice

/** A send or schedule failure as the compose dialog shows it. */
data class SendMessageError(val message: String)

enum class MessagesFilter { ALL, INCOMING, OUTGOING, FAILED }

/**
 * Maps each filter to its chip label; the when is exhaustive, so a new filter entry won't compile
 * until it has a label.
 */
fun filterLabelRes(filter: MessagesFilter): Int = when (filter) {
    MessagesFilter.ALL -> R.string.messages_filter_all
    MessagesFilter.INCOMING -> R.string.messages_filter_incoming
    MessagesFilter.OUTGOING -> R.string.messages_filter_outgoing
    MessagesFilter.FAILED -> R.string.messages_filter_failed
}

/** The E.164 form of [phone]; null after setting [errorMessage] to [invalidPhoneMessage]. */
fun canonicalPhoneOrNull(
    phone: String,
    invalidPhoneMessage: String,
    errorMessage: MutableState<SendMessageError?>,
): String? = E164.normalize(phone) ?: run {
    // Setting the error before returning null lets callers simply stop on a bad number while the
    // dialog shows the message.
    errorMessage.value = SendMessageError(invalidPhoneMessage)
    null
}

/** The device's message log from the server, filtered for the list, and sending from the dialog. */
class MessagesStateHolder(context: Context) {
    private val context = context.applicationContext
    /**
     * The server URL and auth token are read from the store on every load, so changes there apply
     * to the next load.
     */
    private val store = DeviceTokenStore(this.context)

    var messages by mutableStateOf(emptyList<MessageSummaryDto>())
        /**
         * Only load replaces the list, and always with a whole new list, which is the change that
         * triggers recomposition.
         */
        private set
    var filter by mutableStateOf(MessagesFilter.ALL)

    /**
     * Computed on every read, not cached; reading it during composition subscribes to both
     * messages and filter.
     */
    val visible: List<MessageSummaryDto>
        get() = messages.filter { matches(it, filter) }

    /** Reloads the log; the failure, if any. */
    suspend fun load(): Throwable? = runCatching {
        // The refresh runs first so the client below gets a current token; a refresh failure is
        // returned like any other and leaves the old list in place.
        JwtRefresher(store).ensureValid()
        // getOrThrow turns a failed result into the exception that runCatching returns, so the
        // list changes only on success.
        messages = TorvaDorApiClient(store.serverUrl(), store.authJwt()).messages().getOrThrow()
    }.exceptionOrNull()

    /** Sends through the SMS slice; null once the radio reported it sent. */
    suspend fun sendMessage(phone: String, text: String): SendMessageError? = try {
        SmsSlice.send(context, phone, text)
        null
    } catch (e: SmsSendError) {
        // Only SmsSendError is turned into a message; any other exception reaches the caller.
        SendMessageError(context.getString(R.string.messages_send_failed, e.message))
    }

    companion object {
        fun matches(dto: MessageSummaryDto, filter: MessagesFilter): Boolean = when (filter) {
            MessagesFilter.ALL -> true
            MessagesFilter.INCOMING -> dto.direction == "incoming"
            MessagesFilter.OUTGOING -> dto.direction == "outgoing"
            // FAILED checks status alone, so a failed message of either direction matches.
            MessagesFilter.FAILED -> dto.status == "failed"
        }
    }
}
