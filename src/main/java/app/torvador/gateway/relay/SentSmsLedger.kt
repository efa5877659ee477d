package app.torvador.gateway.relay

import android.content.Context

/** Ledger of the SMS this device has sent; RelayModule provides the singleton. */
class SentSmsLedger(@Suppress("unused") private val context: Context)
