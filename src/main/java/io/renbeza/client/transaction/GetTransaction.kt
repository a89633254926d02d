/*
 * Fetches a single transaction by its request id and passes the outcome to a caller callback. The
 * `Caller` overloads fill in `null` for the locale and the request code and end in the full
 * `call`. That `call` builds an anonymous action that reports success as `(result, null)` and
 * failure as `(null, failure)`. It hands this action to `manager.canExecute`, along with a lambda
 * that can set the cardholder locale on the request payload.
 */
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
import io.renbeza.client.meta.marshalling.canExecute
import io.renbeza.client.meta.dispatch.invokeWithPayload
import java.util.Locale

/**
 * Action that gets the transaction of a request id from the Renbeza app.
 */
@Require(Privileges.GET_TRANSACTIONS, Privileges.GET_TRANSACTIONS_REMOTE)
interface GetTransaction : TransactionAction<Transaction> {

  /**
   * Request id of the earlier request whose transaction is fetched.
   */
  val requestId: String

  companion object Caller : Action.Caller {

    private fun applyLocale(locale: Locale?, request: Request?, options: RequestOptions?, payload: TransactionRequestOptions?) {
      // The payload is changed only when both the locale and the payload are non-null, so a `null`
      // locale leaves the default in place.
      if (locale != null && payload != null) payload.cardHolderLocale = locale
    }

    /**
     * Shortest form: default locale, no request code.
     */
    @Require(Privileges.GET_TRANSACTIONS, Privileges.GET_TRANSACTIONS_REMOTE) @JvmStatic fun call(manager: TransactionManager, requestId: String, callback: CallerCallback<Transaction>) = call(manager, requestId, null, null, callback)
    @Require(Privileges.GET_TRANSACTIONS, Privileges.GET_TRANSACTIONS_REMOTE) @JvmStatic fun call(manager: TransactionManager, requestId: String, locale: Locale?, callback: CallerCallback<Transaction>) = call(manager, requestId, locale, null, callback)

    /**
     * Retrieves the transaction of [requestId]; the receipt in it is in [locale] (the default when null).
     *
     * @return whether the request could be made
     */
    @Require(Privileges.GET_TRANSACTIONS, Privileges.GET_TRANSACTIONS_REMOTE) @JvmStatic fun call(manager: TransactionManager, requestId: String, locale: Locale?, requestCode: Long?, callback: CallerCallback<Transaction>): Boolean {
      // Returns the Boolean from `canExecute`. The trailing lambda gets the request, its options
      // and the payload, and only uses the payload.
      return manager.canExecute(requestCode, object : GetTransaction, RequestHandlerOnRequest {
        override val requestId: String = requestId
        override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) { callback.invoke(null, failure) }
        override fun onRequest(request: Request) { callback.onRequest(request) }
        override fun onSuccess(request: Request, result: Transaction) { callback.invoke(result, null) }
        // The description shows a missing locale as "default".
        override fun toString() = invokeWithPayload("GetTransaction.call", requestCode, "request-id: ${requestId}; locale: ${locale?: "default"}")
      }) { request, options, payload -> applyLocale(locale, request, options, payload) }
    }

  }

}
