package io.renbeza.client.transaction

import io.renbeza.client.onRequest
import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Privileges
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.RequestOptions
import io.renbeza.client.domain.Transaction
import io.renbeza.client.meta.Require
import io.renbeza.client.meta.marshalling.createRequestOrDefault
import io.renbeza.client.meta.dispatch.BlockingAction
import io.renbeza.client.meta.dispatch.invokeWithPayload
import java.util.Locale

/**
 * Cancels a transaction, by default the latest one.
 *
 * Request completion is signified by a single response of either success or failure.
 */
@Require(Privileges.CANCELLATION)
interface CancelTransaction : TransactionAction<Transaction> {

    /** @exclude */
    val requestId: String? get() = null

    /** @exclude */
    companion object Caller : Action.Caller {

        /** Sets the card holder locale on the transaction request options when both are present. */
        private fun applyLocale(locale: Locale?, request: Request?, options: RequestOptions?, payload: TransactionRequestOptions?) {
            // Only the payload is changed. A null locale leaves any card holder locale already on
            // the payload as it is, rather than clearing it. A null payload means nothing is set.
            if (locale != null && payload != null) payload.cardHolderLocale = locale
        }

        /** @see CancelTransaction.call(TransactionManager, CallerCallback) */
        @Require(Privileges.CANCELLATION) @JvmStatic fun call(manager: TransactionManager, callback: CallerCallback<Transaction>) = call(manager, null, null, true, null, callback)
        /** @see CancelTransaction.call(TransactionManager, String?, CallerCallback) */
        @Require(Privileges.CANCELLATION) @JvmStatic fun call(manager: TransactionManager, requestId: String?, callback: CallerCallback<Transaction>) = call(manager, requestId, null, true, null, callback)
        /** @see CancelTransaction.call(TransactionManager, String?, Locale?, CallerCallback) */
        @Require(Privileges.CANCELLATION) @JvmStatic fun call(manager: TransactionManager, requestId: String?, locale: Locale?, callback: CallerCallback<Transaction>) = call(manager, requestId, locale, true, null, callback)
        /** @see CancelTransaction.call(TransactionManager, String?, Locale?, Boolean?, CallerCallback) */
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
         */
        @Require(Privileges.CANCELLATION) @JvmStatic fun call(manager: TransactionManager, requestId: String?, locale: Locale?, process: Boolean?, requestCode: Long?, callback: CallerCallback<Transaction>): Request? {
            // The shorter overloads default process to true and requestCode to null. The anonymous
            // object is both the action and the request handler. The trailing lambda runs
            // applyLocale on the request options payload.
            return manager.createRequestOrDefault(requestCode, process, object : BlockingAction<Transaction>(), CancelTransaction, RequestHandlerOnRequest {
                // A null request id stands for the latest transaction, which toString shows as
                // "latest".
                override val requestId: String? = requestId
                // BlockingAction's own failure handling runs before the caller is told. The caller
                // receives any Transaction the failure carries, not just null, so a partly
                // completed cancellation can still be inspected.
                override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) { super<BlockingAction>.onFailure(manager, request, failure); callback.invoke(failure.get(Transaction::class.java), failure) }
                override fun onRequest(request: Request) { callback.onRequest(request) }
                // A success always reports a null failure, so callers can tell outcomes apart by
                // the second argument.
                override fun onSuccess(request: Request, result: Transaction) { callback.invoke(result, null) }
                // With no request id and no locale, the payload reads "request-id: latest; locale:
                // default".
                override fun toString() = invokeWithPayload("CancelTransaction.call", requestCode, "request-id: ${requestId?: "latest"}; locale: ${locale?: "default"}")
            }) { request, options, payload -> applyLocale(locale, request, options, payload) }
        }

    }

}
