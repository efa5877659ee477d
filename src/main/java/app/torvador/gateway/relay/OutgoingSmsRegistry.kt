package app.torvador.gateway.relay

/** Registry of outgoing SMS that the relay hands to this device; RelayModule provides the singleton. */
class OutgoingSmsRegistry
