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
import io.renbeza.client.domain.Receipt
import io.renbeza.client.meta.Require
import io.renbeza.client.meta.marshalling.canExecute
import io.renbeza.client.meta.dispatch.invokeWithPayload
import java.util.Locale

/**
 * Retrieves transaction receipt.
 */
@Require(Privileges.GET_TRANSACTIONS, Privileges.GET_TRANSACTIONS_REMOTE)
interface GetReceipt : TransactionAction<Receipt> {

  /** @exclude */
  val requestId: String?

  /** @exclude */
  companion object Caller : Action.Caller {

    /** Sets the card holder locale on the transaction request options when both are present. */
    private fun applyLocale(locale: Locale?, request: Request?, options: RequestOptions?, payload: TransactionRequestOptions?) {
      // Only the payload is changed. A null locale keeps any card holder locale already set.
      if (locale != null && payload != null) payload.cardHolderLocale = locale
    }

    /** @see GetReceipt.call(TransactionManager, String?, Locale?, Long?, CallerCallback) */
    @Require(Privileges.GET_TRANSACTIONS, Privileges.GET_TRANSACTIONS_REMOTE) @JvmStatic fun call(manager: TransactionManager, requestId: String?, callback: CallerCallback<Receipt>) = call(manager, requestId, null, null, callback)
    /** @see GetReceipt.call(TransactionManager, String?, Locale?, Long?, CallerCallback) */
    @Require(Privileges.GET_TRANSACTIONS, Privileges.GET_TRANSACTIONS_REMOTE) @JvmStatic fun call(manager: TransactionManager, requestId: String?, locale: Locale?, callback: CallerCallback<Receipt>) = call(manager, requestId, locale, null, callback)

    /**
     * Retrieves transaction receipt.
     *
     * @param manager the transaction manager
     * @param requestId the request ID
     * @param locale the card holder locale, or null for the default
     * @param requestCode the request code
     * @param callback the callback
     * @return whether the request could be made
     */
    @Require(Privileges.GET_TRANSACTIONS, Privileges.GET_TRANSACTIONS_REMOTE) @JvmStatic fun call(manager: TransactionManager, requestId: String?, locale: Locale?, requestCode: Long?, callback: CallerCallback<Receipt>): Boolean {
      // This returns whether the request could be made, not a Request. The anonymous object is
      // both the action and the request handler. The trailing lambda applies the locale to the
      // payload.
      return manager.canExecute(requestCode, object : GetReceipt, RequestHandlerOnRequest {
        override val requestId: String? = requestId
        // The caller always receives a null receipt on failure. Unlike cancellation, no partial
        // result is taken from the failure.
        override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) { callback.invoke(null, failure) }
        override fun onRequest(request: Request) { callback.onRequest(request) }
        // A success always reports a null failure.
        override fun onSuccess(request: Request, result: Receipt) { callback.invoke(result, null) }
        // A null request id is printed as "null" rather than "latest". For example, "request-id:
        // null; locale: default".
        override fun toString() = invokeWithPayload("GetReceipt.call", requestCode, "request-id: ${requestId}; locale: ${locale?: "default"}")
      }) { request, options, payload -> applyLocale(locale, request, options, payload) }
    }

  }

}
