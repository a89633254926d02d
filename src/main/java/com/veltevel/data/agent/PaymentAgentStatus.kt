package com.veltevel.data.agent

/**
 * Status values reported by the Payment Agent. Mirrors the wire format.
 * `accepted`, `queued` and `in_progress` are intermediate; the remaining
 * cases are terminal.
 */
enum class PaymentAgentStatus(val wire: String) {
    ACCEPTED("accepted"),
    QUEUED("queued"),
    IN_PROGRESS("in_progress"),
    APPROVED("approved"),
    DECLINED("declined"),
    CANCELLED("cancelled"),
    FAILED("failed"),
    TIMED_OUT("timed_out");

    /**
     * No else branch, so a new case will not compile until it is classified here.
     */
    val isTerminal: Boolean
        get() = when (this) {
            APPROVED, DECLINED, CANCELLED, FAILED, TIMED_OUT -> true
            ACCEPTED, QUEUED, IN_PROGRESS -> false
        }

    val isWaitingForOperator: Boolean
        get() = this == ACCEPTED || this == QUEUED

    companion object {
        fun fromWire(raw: String?): PaymentAgentStatus? {
            // Input is trimmed and lowercased, so " Approved " maps to APPROVED. Null, blank or
            // unknown input returns null.
            val token = raw?.trim()?.lowercase().orEmpty()
            return values().firstOrNull { it.wire == token }
        }
    }
}
