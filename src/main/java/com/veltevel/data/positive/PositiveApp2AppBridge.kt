/*
 * Wraps the PosIntegrate library so callers can start sale, refund and reversal transactions and
 * read their outcomes from broadcast Intents. Each start call catches any thrown exception and
 * converts it into an ExecuteOutcome, the same way library error codes are converted. Callers
 * therefore check ok instead of catching. Incoming Intents are classified by action, and result
 * Intents are unpacked and flattened into a PositiveTransactionResult with a one-line summary. The
 * object keeps no state between calls.
 */
package com.veltevel.data.positive

import android.content.Context
import android.content.Intent
import android.util.Log
import com.brivaro.libpositive.PosIntegrate
import com.brivaro.libpositive.wrappers.PositiveError
import com.brivaro.libpositive.wrappers.PositiveTransResult

/**
 * Positive App2App driver.
 *
 * [executeSale] — the result arrives later via the `TRANSACTION_RESULT` broadcast.
 * [unpackResult] — SDK API. The `TransResponse` extra, when present, overrides the
 * result's own transport-response flag.
 */
object PositiveApp2AppBridge {

    data class LibInfo(val className: String, val version: String?)

    data class ExecuteOutcome(
        val errorCode: String?,
        val errorMessage: String?,
    ) {
        /**
         * ok is true only when both fields are null or blank, so a single filled field makes it
         * false; for example, ExecuteOutcome(null, "") is ok, but ExecuteOutcome("X", null) is
         * not.
         */
        val ok: Boolean get() = errorCode.isNullOrBlank() && errorMessage.isNullOrBlank()
    }

    /**
     * The version is the LIB_VERSION constant below; it is not read from the library at runtime.
     */
    fun libInfo(): LibInfo = LibInfo(
        className = PosIntegrate::class.java.name,
        version = LIB_VERSION,
    )

    fun receiverIntentActions(): List<String> = listOf(
        "com.brivaro.TRANSACTION_RESULT",
        "com.brivaro.TRANSACTION_STATUS",
        "com.brivaro.TRANSACTION_ACK",
        "com.brivaro.TRANSACTION_RESULT",
        "com.brivaro.TRANSACTION_STATUS",
    )

    /**
     * amountMinor is sent as its decimal string in minor units, so 1250 becomes "1250". Sale and
     * refund share executeTransaction and differ only in the transaction type.
     */
    fun executeSale(context: Context, amountMinor: Long): ExecuteOutcome =
        executeTransaction(context, PosIntegrate.TRANSACTION_TYPE.TRANSACTION_TYPE_SALE, amountMinor)

    fun executeRefund(context: Context, amountMinor: Long): ExecuteOutcome =
        executeTransaction(context, PosIntegrate.TRANSACTION_TYPE.TRANSACTION_TYPE_REFUND, amountMinor)

    /**
     * The config map is empty, so unlike sale and refund, no amount or language is passed.
     */
    fun executeReversal(context: Context): ExecuteOutcome {
        val attempt = runCatching {
            val config = hashMapOf<PosIntegrate.CONFIG_TYPE, String>()
            PosIntegrate.executeReversal(context, config)
        }
        return attempt.fold(
            onSuccess = { mapError(it) },
            onFailure = {
                Log.e(TAG, "executeReversal failed", it)
                ExecuteOutcome(
                    errorCode = it.javaClass.simpleName,
                    errorMessage = it.message ?: "executeReversal failed",
                )
            },
        )
    }

    /**
     * [unpackResult] — reads the result from a broadcast Intent; null when absent or on failure.
     */
    fun unpackResult(context: Context, intent: Intent): PositiveTransactionResult? {
        // Exceptions thrown while unpacking are logged and turned into null, so callers cannot
        // tell a failure from a missing result.
        val attempt = runCatching {
            PosIntegrate.unpackResult(context, intent)
        }
        return attempt.fold(
            onSuccess = { transResult ->
                transResult?.let { fromTransResult(it, intent.getBooleanExtra("TransResponse", it.isTransResponse)) }
            },
            onFailure = {
                Log.e(TAG, "unpackResult failed", it)
                null
            },
        )
    }

    /**
     * The action is compared by exact string equality, so an Intent with a null action returns
     * false.
     */
    fun isTransactionResultIntent(intent: Intent): Boolean =
        intent.action == "com.brivaro.TRANSACTION_RESULT"

    fun isStatusEventIntent(intent: Intent): Boolean =
        intent.action == "com.brivaro.TRANSACTION_STATUS"

    /**
     * Returns null when the extra is missing.
     */
    fun readStatusEvent(intent: Intent): String? =
        intent.getStringExtra("StatusEvent")

    // ── helpers ───────────────────────────────────────────────────────────────

    private fun executeTransaction(
        context: Context,
        type: PosIntegrate.TRANSACTION_TYPE,
        amountMinor: Long,
    ): ExecuteOutcome {
        // Every sale and refund started here carries the fixed language en_GB alongside the
        // amount.
        val config = hashMapOf<PosIntegrate.CONFIG_TYPE, String>().apply {
            put(PosIntegrate.CONFIG_TYPE.CT_AMOUNT, amountMinor.toString())
            put(PosIntegrate.CONFIG_TYPE.CT_LANGUAGE, "en_GB")
        }
        // Exceptions from the library end up in onFailure, where the exception's simple class name
        // becomes the error code.
        val attempt = runCatching { PosIntegrate.executeTransaction(context, type, config) }
        return attempt.fold(
            onSuccess = { mapError(it) },
            onFailure = {
                Log.e(TAG, "executeTransaction failed", it)
                ExecuteOutcome(
                    errorCode = it.javaClass.simpleName,
                    errorMessage = it.message ?: "executeTransaction failed",
                )
            },
        )
    }

    /**
     * Both a null result and NO_ERROR count as success. Any other value fills both fields with its
     * enum name, so ok is false.
     */
    private fun mapError(error: PositiveError?): ExecuteOutcome = when {
        error == null || error == PositiveError.NO_ERROR -> ExecuteOutcome(null, null)
        else -> ExecuteOutcome(error.name, error.name)
    }

    private fun fromTransResult(r: PositiveTransResult, transResponse: Boolean): PositiveTransactionResult {
        val approved = r.isTransApproved
        val cancelled = r.isTransCancelled
        // Builds space-separated key=value pairs, and optional fields appear only when non-null.
        // type is always present and shows as "type=" when null, so an approved result with only
        // an amount gives "type=X approved=true cancelled=false amount=1250".
        val summary = buildString {
            append("type=").append(r.transType?.toString() ?: "")
            append(" approved=").append(approved)
            append(" cancelled=").append(cancelled)
            r.uti?.let { append(" uti=").append(it) }
            append(" amount=").append(r.amountTrans)
            r.authorisationCode?.let { append(" auth=").append(it) }
            r.responseCode?.let { append(" rc=").append(it) }
            r.cardPan?.let { append(" pan=").append(it) }
            r.errorText?.let { append(" err=").append(it) }
        }
        return PositiveTransactionResult(
            transResponse = transResponse,
            transApproved = approved,
            transCancelled = cancelled,
            uti = r.uti,
            amountMinor = r.amountTrans,
            authCode = r.authorisationCode,
            retrievalReferenceNumber = r.retrievalReferenceNumber,
            responseCode = r.responseCode,
            cardPan = r.cardPan,
            cardScheme = r.cardScheme,
            cardType = r.cardType,
            terminalId = r.terminalId,
            merchantId = r.merchantId,
            errorText = r.errorText,
            rawSummary = summary,
        )
    }

    fun isAvailable(): Boolean = true

    private const val TAG = "PositiveApp2App"
    private const val LIB_VERSION = "0.01.20.4811"
}
