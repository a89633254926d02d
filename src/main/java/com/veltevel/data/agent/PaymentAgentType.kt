package com.veltevel.data.agent

/** What the agent should do with the gateway: charge or refund. */
enum class PaymentAgentType(val wire: String) {
    SALE("sale"),
    REFUND("refund");

    companion object {
        fun fromWire(raw: String?): PaymentAgentType? {
            // Same matching as status. Unknown input yields null rather than defaulting to SALE.
            val token = raw?.trim()?.lowercase().orEmpty()
            return values().firstOrNull { it.wire == token }
        }
    }
}
