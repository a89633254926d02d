/*
 * Helpers for Requests and Processed records. They look up processed entries from an intent extra
 * or a request, and let a Processed be destructured into ten parts. They compute the remaining
 * time and deadline under a cancellation policy, which applies only if it matches the record's
 * processor. Callback stats can be fetched by phase name or callback id.
 */
@file:JvmName("ClientUtil")
@file:JvmMultifileClass

package io.renbeza.client

import android.content.Intent
import io.renbeza.client.domain.CancellationPolicy
import io.renbeza.client.meta.CallbackStat
import io.renbeza.client.meta.CallbackStats
import java.util.concurrent.TimeUnit

fun Processed?.remainingTime(cancellationPolicy: CancellationPolicy?, time: Long = System.currentTimeMillis(), unit: TimeUnit = TimeUnit.MILLISECONDS): Long? {
    // A null record yields null rather than throwing.
    this ?: return null
    return matchingPolicy(cancellationPolicy)?.remainingTime(completed, time, unit)
}

@Suppress("KDocMissingDocumentation")
@JvmOverloads
fun Requests.processed(intent: Intent?, maxAge: Long = 2L, unit: TimeUnit = TimeUnit.MINUTES) =
    intent?.let { Request.getString(it, "RENBEZA_REQUEST_ID", maxAge, unit) }?.let { processed(it) }

fun Requests.processed(request: Request?) = request?.id?.let { processed(it) }

operator fun Processed.component1() = requestId

operator fun Processed.component2() = transactionRequestId

operator fun Processed.component3() = requestCode

operator fun Processed.component4() = state

operator fun Processed.component5() = failure

operator fun Processed.component6() = action

operator fun Processed.component7() = waitStats

operator fun Processed.component8() = execStats

operator fun Processed.component9() = respStats

operator fun Processed.component10() = cancellable

// A policy only applies when it is bound to no processor or to the processor of this request.
private fun Processed.matchingPolicy(cancellationPolicy: CancellationPolicy?): CancellationPolicy? {
    // A record without a processor never matches any policy.
    processor ?: return null
    // Worked cases: a policy with no processor gives null != false, so the policy is returned. A
    // matching processor gives true, so it is returned. A different processor gives false, so the
    // result is null. A null policy yields null as well.
    return if (cancellationPolicy?.processor?.let { it == processor } != false) cancellationPolicy else null
}

fun Processed?.deadlineAt(cancellationPolicy: CancellationPolicy?): Long? {
    this ?: return null
    return matchingPolicy(cancellationPolicy)?.deadlineAt(completed)
}

/**
 * Only "wait", "exec" and "resp" are accepted; any other name throws IllegalArgumentException.
 */
operator fun Processed.get(name: String): CallbackStats = when (name) {
    "wait" -> waitStats
    "exec" -> execStats
    "resp" -> respStats
    else -> throw IllegalArgumentException("!$name")
}

/**
 * The entries for one callback id are merged from all three phases and sorted into a single list.
 */
operator fun Processed.get(callbackId: Int): List<CallbackStat> = with(waitStats[callbackId] + execStats[callbackId] + respStats[callbackId]) { sorted() }
