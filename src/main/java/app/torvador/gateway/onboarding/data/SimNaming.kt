package app.torvador.gateway.onboarding.data

/** The name the user gives the SIM in [slot]; sent with pairing. */
data class SimNaming(val slot: Int, val name: String)
