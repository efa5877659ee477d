package app.torvador.gateway.relay

import javax.inject.Singleton

// Forwarder types that are dispatched server-side by the relay.
@Singleton
private val SERVER_SIDE_TYPES = setOf("email", "max", "telegram", "telegram_bot")
/**
 * Same value as the entry in SERVER_SIDE_TYPES; keep both in step.
 */
private const val TELEGRAM_BOT_TYPE = "telegram_bot"
