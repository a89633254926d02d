/*
 * Keeps an in-memory, process-wide map of payment sessions keyed by transaction id, records which
 * one currently owns the card terminal in inFlightUuid, and tracks cancel requests. acceptNew
 * admits a session as ACCEPTED and in flight only when nothing is running or waiting; otherwise it
 * stores it as QUEUED. updateProgress, markInProgress, markQueued and complete each replace the
 * stored immutable copy under the object's lock. complete clears the in-flight slot and the cancel
 * mark so that nextQueued can pick the oldest waiting, uncancelled session. None of the mutating
 * methods alters a session whose status is terminal.
 */
package com.veltevel.data.agent

import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * Process-wide registry of payment agent sessions.
 */
internal object PaymentAgentSessionStore {

    const val MSG_WAITING_START = "Waiting for the card terminal"
    const val MSG_WAITING_BUSY = "Waiting — card terminal busy"
    /**
     * Entries are only added or replaced by the methods below, never removed.
     */
    private val sessions = ConcurrentHashMap<String, PaymentAgentSession>()

    /** Transaction ids for which a cancel has been requested. */
    private val cancelRequested: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * Volatile so that the unsynchronized readers inFlight and nextQueued see the latest slot
     * written under the lock.
     */
    @Volatile
    private var inFlightUuid: String? = null

    fun get(transUuid: String): PaymentAgentSession? = sessions[transUuid]

    fun markCancelRequested(transUuid: String) {
        // Ids are trimmed before storing, and wasCancelRequested trims the same way; a blank id is
        // ignored.
        val k = transUuid.trim()
        if (k.isNotEmpty()) cancelRequested.add(k)
    }

    fun wasCancelRequested(transUuid: String): Boolean =
        cancelRequested.contains(transUuid.trim())

    /** Refreshes operator-facing text for an in-flight session. */
    @Synchronized
    fun updateProgress(transUuid: String, message: String): PaymentAgentSession? {
        val cur = sessions[transUuid] ?: return null
        if (cur.status.isTerminal) return cur
        val trimmed = message.trim()
        if (trimmed.isEmpty()) return cur
        // An unchanged message only matters if it promotes the in-flight ACCEPTED session to
        // IN_PROGRESS. In every other case null is returned, even though the session exists, to
        // signal that nothing was written.
        if (trimmed == cur.message) {
            return if (cur.status == PaymentAgentStatus.ACCEPTED && inFlightUuid == transUuid) {
                val started = cur.copy(
                    status = PaymentAgentStatus.IN_PROGRESS,
                    updatedAtMs = System.currentTimeMillis(),
                )
                sessions[transUuid] = started
                started
            } else {
                null
            }
        }
        // A new message keeps the current status unless this is the in-flight ACCEPTED session,
        // which is promoted to IN_PROGRESS at the same time.
        val next = cur.copy(
            status = if (cur.status == PaymentAgentStatus.ACCEPTED && inFlightUuid == transUuid) {
                PaymentAgentStatus.IN_PROGRESS
            } else {
                cur.status
            },
            message = trimmed,
            updatedAtMs = System.currentTimeMillis(),
        )
        sessions[transUuid] = next
        return next
    }

    fun inFlight(): PaymentAgentSession? =
        inFlightUuid?.let { sessions[it] }

    /**
     * Enqueue a new transaction (idempotent on [PaymentAgentSession.transUuid]).
     * Only one runs the card terminal at a time; the rest are queued.
     */
    @Synchronized
    fun acceptNew(session: PaymentAgentSession): AcceptOutcome {
        // A repeated id is a replay only if type and currency match and the amounts differ by less
        // than 0.015. For example, 10.00 against 10.01 replays, while 10.00 against 10.02 gives
        // Conflict.
        sessions[session.transUuid]?.let { existing ->
            val sameRequest =
                existing.type == session.type &&
                    kotlin.math.abs(existing.amount - session.amount) < 0.015 &&
                    existing.currency.equals(session.currency, ignoreCase = true)
            return if (sameRequest) AcceptOutcome.IdempotentReplay(existing)
            else AcceptOutcome.Conflict("amount_mismatch")
        }
        // The session is queued if a non-terminal session holds the slot or any stored session is
        // already waiting. This keeps a newcomer from overtaking earlier waiting sessions even
        // when the slot is free.
        val running = inFlight()?.takeIf { !it.status.isTerminal }
        val queued = sessions.values.any { it.status.isWaitingForOperator }
        val shouldQueue = running != null || queued
        val stored = session.copy(
            status = if (shouldQueue) PaymentAgentStatus.QUEUED else PaymentAgentStatus.ACCEPTED,
            message = if (shouldQueue) MSG_WAITING_BUSY else null,
        )
        sessions[session.transUuid] = stored
        if (!shouldQueue) {
            inFlightUuid = stored.transUuid
            return AcceptOutcome.Accepted(stored)
        }
        return AcceptOutcome.Queued(stored)
    }

    sealed class AcceptOutcome {
        data class Accepted(val session: PaymentAgentSession) : AcceptOutcome()
        data class Queued(val session: PaymentAgentSession) : AcceptOutcome()
        data class IdempotentReplay(val session: PaymentAgentSession) : AcceptOutcome()
        data class Conflict(val reason: String) : AcceptOutcome()
        data class Busy(val inFlightUuid: String) : AcceptOutcome()
    }

    @Synchronized
    fun markInProgress(transUuid: String, provider: String): PaymentAgentSession? {
        val cur = sessions[transUuid] ?: return null
        if (cur.status.isTerminal) return cur
        val next = cur.copy(
            status = PaymentAgentStatus.IN_PROGRESS,
            provider = provider,
            updatedAtMs = System.currentTimeMillis(),
        )
        sessions[transUuid] = next
        // Takes the in-flight slot unconditionally, overwriting whatever id held it before.
        inFlightUuid = transUuid
        return next
    }

    @Synchronized
    fun complete(
        transUuid: String,
        status: PaymentAgentStatus,
        provider: String,
        providerTxnId: String?,
        paymentsJson: org.json.JSONObject?,
        message: String?,
    ): PaymentAgentSession? {
        val cur = sessions[transUuid] ?: return null
        // Unlike the other updaters, this returns null for an already terminal session, so the
        // caller can tell that the completion was not applied.
        if (cur.status.isTerminal) return null
        val now = System.currentTimeMillis()
        val next = cur.copy(
            status = status,
            provider = provider.ifBlank { cur.provider },
            providerTxnId = providerTxnId ?: cur.providerTxnId,
            paymentsJson = paymentsJson ?: cur.paymentsJson,
            message = message ?: cur.message,
            updatedAtMs = now,
            completedAtMs = now,
        )
        sessions[transUuid] = next
        // Frees the terminal for the next session and drops the cancel mark so the set does not
        // keep finished ids.
        if (inFlightUuid == transUuid) inFlightUuid = null
        cancelRequested.remove(transUuid)
        return next
    }

    /**
     * Runs without the lock over a live view of the map. It returns the waiting session with the
     * smallest createdAtMs, skipping the in-flight one and any marked for cancel.
     */
    fun nextQueued(): PaymentAgentSession? {
        val flightId = inFlightUuid
        return sessions.values
            .filter { it.status.isWaitingForOperator && it.transUuid != flightId }
            .filter { !wasCancelRequested(it.transUuid) }
            .minByOrNull { it.createdAtMs }
    }

    @Synchronized
    fun markQueued(transUuid: String, message: String): PaymentAgentSession? {
        val cur = sessions[transUuid] ?: return null
        if (cur.status.isTerminal) return cur
        // Releasing the slot makes this session eligible for nextQueued again, since nextQueued
        // excludes the in-flight id.
        if (inFlightUuid == transUuid) {
            inFlightUuid = null
        }
        val next = cur.copy(
            status = PaymentAgentStatus.QUEUED,
            message = message.trim().ifBlank { MSG_WAITING_BUSY },
            updatedAtMs = System.currentTimeMillis(),
        )
        sessions[transUuid] = next
        return next
    }

}
