/*
 * Drives the POSitive Plus payment app through the PosIntegrate library and turns its replies into
 * app values. Start and transaction calls return at once with an ExecuteOutcome that records only
 * launch failures. Sale, refund and reversal share baseParams and runExecute; a reversal leaves
 * out the amount and adds the UTI. Maps that come back later are read by the parse and status
 * functions through the lenient str, bool and long helpers. These accept strings, numbers or
 * booleans and treat blanks as absent.
 */
package com.veltevel.data.positiveplus

import android.content.ActivityNotFoundException
import android.content.Context
import android.util.Log
import com.dalvilia.positiveplus.integration.PosIntegrate

/**
 * Thin wrapper around the POSitive Plus [PosIntegrate] library calls.
 */
@Suppress("DEPRECATION")
object PositivePlusBridge {

    private const val TAG = "PositivePlus"

    /** Payment API version reported when the library call fails. */
    const val LIB_VERSION = "2.1.0"

    /** Package of the POSitive Plus app. */
    const val POS_PLUS_PACKAGE = "com.dalvilia.positiveplus"

    /** Package of this app, passed to POSitive Plus when it is started. */
    const val INTEGRATING_PACKAGE = "com.veltevel"

    /** Activity POSitive Plus should return to with the transaction result. */
    const val RETURN_ACTIVITY = "com.veltevel.data.positiveplus.PositivePlusLaunchActivity"

    /**
     * Returns the linked POSitive Plus Payment API version.
     * Prefers the library-provided [PosIntegrate.getVersion]; falls back to
     * [LIB_VERSION] if the call throws.
     */
    fun version(context: Context): String = runCatching {
        @Suppress("DEPRECATION")
        PosIntegrate.getVersion(context)
    }.getOrElse { LIB_VERSION }

    /**
     * Starts POSitive Plus with this app's package and [RETURN_ACTIVITY] as
     * the return target.
     */
    fun startPositivePlus(context: Context): ExecuteOutcome = runCatching {
        @Suppress("DEPRECATION")
        PosIntegrate().startPositivePlus(context, INTEGRATING_PACKAGE, RETURN_ACTIVITY)
        // Reached only when the library call returns without throwing; both fields stay null, so
        // ok is true.
        ExecuteOutcome()
    }.getOrElse { t ->
        when (t) {
            is ActivityNotFoundException -> {
                // Gets a fixed code and message instead of the exception's own text.
                Log.e(TAG, "POSitive Plus app not installed", t)
                ExecuteOutcome(
                    "ActivityNotFoundException",
                    "POSitive Plus app not installed on this device",
                )
            }
            is IllegalArgumentException -> {
                Log.e(TAG, "startPositivePlus invalid args", t)
                ExecuteOutcome(
                    "IllegalArgumentException",
                    t.message ?: "Invalid startPositivePlus args",
                )
            }
            else -> {
                // Any other throwable is keyed by its simple class name, so ok turns false even
                // when the message is null.
                Log.e(TAG, "startPositivePlus failed", t)
                ExecuteOutcome(
                    t::class.java.simpleName,
                    t.message ?: "startPositivePlus failed",
                )
            }
        }
    }

    /**
     * Launches a sale in POSitive Plus. The result comes back asynchronously
     * through [RETURN_ACTIVITY].
     */
    fun executeSale(context: Context, amountMinor: Long): ExecuteOutcome = executeTransaction(context, "Sale", amountMinor)

    /**
     * Takes the same path as a sale with only the type string changed; the amount goes into
     * CT_AMOUNT as text, e.g. 1250 becomes "1250".
     */
    fun executeRefund(context: Context, amountMinor: Long): ExecuteOutcome = executeTransaction(context, "Refund", amountMinor)

    fun executeReversal(context: Context, uti: String?): ExecuteOutcome {
        // The amount is null, so baseParams adds no CT_AMOUNT key.
        val params = baseParams(amountMinor = null)
        // A null or blank UTI is left out rather than rejected, so the reversal is still sent
        // without CT_UTI.
        if (!uti.isNullOrBlank()) params["CT_UTI"] = uti
        return runExecute(context, "Reversal", params)
    }

    private fun executeTransaction(
        context: Context,
        transactionType: String,
        amountMinor: Long,
    ): ExecuteOutcome = runExecute(context, transactionType, baseParams(amountMinor))

    /**
     * Each call gets a fresh map, so executeReversal can add CT_UTI without touching other
     * requests; the language and printing flags are always set.
     */
    private fun baseParams(amountMinor: Long?): HashMap<String, String> = HashMap<String, String>().apply {
        if (amountMinor != null) put("CT_AMOUNT", amountMinor.toString())
        put("CT_LANGUAGE", "en_GB")
        put("CT_DISABLEPRINTING", "true")
    }

    private fun runExecute(
        context: Context,
        transactionType: String,
        params: HashMap<String, String>,
    ): ExecuteOutcome = runCatching {
        @Suppress("DEPRECATION")
        PosIntegrate().executeTransaction(context, transactionType, params)
        // Success means only that the library call returned; approval is not known at this point.
        ExecuteOutcome()
    }.getOrElse { t ->
        if (t is ActivityNotFoundException) {
            // No separate IllegalArgumentException branch exists here, so that case falls to the
            // generic branch keyed by class name.
            Log.e(TAG, "executeTransaction $transactionType — POS+ missing", t)
            ExecuteOutcome("ActivityNotFoundException", "POSitive Plus app not installed on this device")
        } else {
            Log.e(TAG, "executeTransaction $transactionType failed", t)
            ExecuteOutcome(t::class.java.simpleName, t.message ?: "executeTransaction failed")
        }
    }

    /**
     * Builds a transaction result from the transaction-data map returned by
     * POSitive Plus, including a short one-line summary.
     */
    fun parseTransactionResult(map: Map<String, Any?>): PositivePlusTransactionResult {
        // Every field goes through the tolerant helpers, so missing or unparseable keys become
        // null or false instead of throwing.
        val uti = map.str("UTI")
        val transApproved = map.bool("transApproved")
        val transCancelled = map.bool("transCancelled")
        // Accepts a number or a digit string: "1250" gives 1250, while "12.50" gives null because
        // toLongOrNull rejects it.
        val amountMinor = map.long("amountTrans")
        val authCode = map.str("authorisationCode")
        val responseCode = map.str("responseCode")
        val cardPan = map.str("cardPan")
        val transType = map.str("transType")
        return PositivePlusTransactionResult(
            transApproved,
            transCancelled,
            uti,
            amountMinor,
            authCode,
            map.str("retrievalReferenceNumber"),
            responseCode,
            cardPan,
            map.str("cardScheme"),
            map.str("cardType"),
            map.str("terminalId"),
            map.str("merchantId"),
            null,
            buildString {
                // Type and both flags always appear, and the rest only when present, e.g.
                // "type=Sale approved=true cancelled=false amount=1250 rc=00".
                append("type=").append(transType ?: "")
                append(" approved=").append(transApproved)
                append(" cancelled=").append(transCancelled)
                uti?.let { append(" uti=").append(it) }
                amountMinor?.let { append(" amount=").append(it) }
                authCode?.let { append(" auth=").append(it) }
                responseCode?.let { append(" rc=").append(it) }
                cardPan?.let { append(" pan=").append(it) }
            },
        )
    }

    /** Extracts the error code and message from a POSitive Plus error map. */
    fun parseError(map: Map<String, Any?>): Pair<String?, String> {
        // The lower-case key is tried first; a numeric code is turned into text, e.g. 5 gives "5",
        // while a blank string gives a null code.
        val code = (map.obj("errorCode") ?: map.obj("ErrorCode"))?.let {
            if (it is Number) it.toString() else it.toString().takeIf { s -> s.isNotBlank() }
        }
        // Three message keys are tried and then a fixed text, so the message is never null even
        // when the code is.
        val message = map.str("errorMessage")
            ?: map.str("ErrorMessage")
            ?: map.str("message")
            ?: "POSitive Plus error"
        return code to message
    }

    /**
     * Status update payload — the last `displayData` entry's `description`
     * is what we put on screen.
     */
    fun statusLabel(statusMap: Map<String, Any?>): String {
        // Either spelling of the key is accepted; any value that is not a List skips to the flat
        // fallbacks below.
        val list = statusMap.obj("displayData") ?: statusMap.obj("DisplayData")
        if (list is List<*>) {
            // Only the newest entry counts; an empty list gives null and falls through.
            val last = list.lastOrNull()
            if (last is Map<*, *>) {
                val description = last["description"] ?: last["Description"]
                // A map entry with neither description key also falls through.
                if (description != null) return description.toString()
            } else if (last != null) {
                // Non-map entries, such as plain strings, are shown through toString.
                return last.toString()
            }
        }
        return statusMap.str("description")
            ?: statusMap.str("status")
            ?: "Processing…"
    }

    private fun Map<*, *>.str(key: String): String? {
        val v = this[key] ?: return null
        // Blank text counts as missing; other values use toString, and the text "null" is also
        // treated as absent.
        return (v as? String)?.takeIf { it.isNotBlank() } ?: v.toString().takeIf { it.isNotBlank() && it != "null" }
    }

    private fun Map<*, *>.bool(key: String): Boolean = when (val v = this[key]) {
        is Boolean -> v
        is Number -> v.toInt() != 0
        is String -> v.equals("true", ignoreCase = true) || v == "1"
        else -> false
    }

    private fun Map<*, *>.long(key: String): Long? = when (val v = this[key]) {
        is Number -> v.toLong()
        is String -> v.toLongOrNull()
        else -> null
    }

    private fun Map<*, *>.obj(key: String): Any? = this[key]

    /** Always reports the integration as available. */
    fun isAvailable(): Boolean = true

    /** Outcome of a [startPositivePlus]/[executeSale]/[executeRefund]/[executeReversal] call. */
    data class ExecuteOutcome(
        val errorCode: String? = null,
        val errorMessage: String? = null,
    ) {
        /**
         * If either field holds non-blank text, the call counts as failed.
         */
        val ok: Boolean get() = errorCode.isNullOrBlank() && errorMessage.isNullOrBlank()
    }
}
