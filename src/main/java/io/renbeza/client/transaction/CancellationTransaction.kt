package io.renbeza.client.transaction

import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.Privileges
import io.renbeza.client.domain.Transaction
import io.renbeza.client.meta.Require
import java.util.Locale

/**
 * Cancels a transaction, by default the latest one.
 *
 * Request completion is signified by a single response of either success or failure.
 *
 * @see CancelTransaction
 */
@Deprecated(
  message = "As of 1.6.1, use CancelTransaction",
  replaceWith = ReplaceWith("CancelTransaction"),
)
/**
 * Extending CancelTransaction means anything written against the deprecated type also satisfies
 * the new one. Its requestId default of null is inherited unchanged.
 */
interface CancellationTransaction : CancelTransaction {

    /** @exclude */
    @Deprecated(
      message = "As of 1.6.1, use CancelTransaction.Caller",
      replaceWith = ReplaceWith("CancelTransaction.Caller"),
    )
    /**
     * Companion objects are not inherited, so this Caller is a separate object. Its overloads
     * repeat CancelTransaction's defaults (process true, requestCode null). The last overload
     * delegates, so both entry points behave alike and return the same Request?.
     */
    companion object Caller : Action.Caller {

        /** @see CancellationTransaction.call(TransactionManager, CallerCallback) */
        @Require(Privileges.CANCELLATION) @JvmStatic fun call(manager: TransactionManager, callback: CallerCallback<Transaction>) = call(manager, null, null, true, null, callback)
        /** @see CancellationTransaction.call(TransactionManager, String?, CallerCallback) */
        @Require(Privileges.CANCELLATION) @JvmStatic fun call(manager: TransactionManager, requestId: String?, callback: CallerCallback<Transaction>) = call(manager, requestId, null, true, null, callback)
        /** @see CancellationTransaction.call(TransactionManager, String?, Locale?, CallerCallback) */
        @Require(Privileges.CANCELLATION) @JvmStatic fun call(manager: TransactionManager, requestId: String?, locale: Locale?, callback: CallerCallback<Transaction>) = call(manager, requestId, locale, true, null, callback)
        /** @see CancellationTransaction.call(TransactionManager, String?, Locale?, Boolean?, CallerCallback) */
        @Require(Privileges.CANCELLATION) @JvmStatic fun call(manager: TransactionManager, requestId: String?, locale: Locale?, process: Boolean?, callback: CallerCallback<Transaction>) = call(manager, requestId, locale, process, null, callback)

        /**
         * Cancels the transaction with the given request id, or the latest transaction if no request id is given.
         *
         * @param manager the transaction manager
         * @param requestId the request id of the transaction, or null for the latest
         * @param locale the card holder locale, or null for the default
         * @param process whether to process the request
         * @param requestCode the request code
         * @param callback the cancellation callback
         * @return the request
         * @see CancelTransaction
         */
        @Require(Privileges.CANCELLATION) @JvmStatic fun call(manager: TransactionManager, requestId: String?, locale: Locale?, process: Boolean?, requestCode: Long?, callback: CallerCallback<Transaction>) = CancelTransaction.call(manager, requestId, locale, process, requestCode, callback)

    }

}
