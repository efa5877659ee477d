package app.torvador.gateway.relay

/**
 * Snapshot of whether this phone is healthy enough to act as an SMS gateway: relay connection,
 * SMS receiver registration, active SIMs, permissions and the times of the last checks.
 */
data class GatewayHealth(
    val status: GatewayStatus,
    val relayConnected: Boolean,
    val smsReceiverRegistered: Boolean,
    val activeSimCount: Int,
    val permissions: List<PermissionState>,
    val lastSelfCheckAtMs: Long,
    val lastMessagePassedAtMs: Long
) {
    /**
     * UNKNOWN reports LIMITED rather than a healthy status, and its zero timestamps mean no check
     * or message has been seen.
     */
    companion object {
        /** Placeholder state: no permissions known, no relay or SIM seen. */
        val UNKNOWN = GatewayHealth(
            status = GatewayStatus.LIMITED,
            relayConnected = false,
            smsReceiverRegistered = false,
            activeSimCount = 0,
            permissions = emptyList(),
            lastSelfCheckAtMs = 0L,
            lastMessagePassedAtMs = 0L
        )

        /**
         * These are the android.Manifest.permission names without the "android.permission."
         * prefix.
         */
        const val PERM_RECEIVE_SMS = "RECEIVE_SMS"
        const val PERM_READ_PHONE_STATE = "READ_PHONE_STATE"
        const val PERM_POST_NOTIFICATIONS = "POST_NOTIFICATIONS"
    }
}
