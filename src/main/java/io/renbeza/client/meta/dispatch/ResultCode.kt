package io.renbeza.client.meta.dispatch

import io.renbeza.client.Tier

/**
 * A failure's result code, or its detailed code, with the tier it comes from. Made by failureCode()
 * and detailedFailureCode() in FailureHelper.kt.
 */
data class ResultCode(val code: Int, val origin: Tier, val detailed: Boolean) {

    val isLocal: Boolean get() = origin.local
}
