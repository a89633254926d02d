/*
 * Requests transaction batches by wrapping the caller's callback in a list action and handing that
 * action to the manager through canExecute. The shorter overload passes a null request code to the
 * full one.
 */
package io.renbeza.client.transaction

import io.renbeza.client.onRequest
import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Privileges
import io.renbeza.client.Request
import io.renbeza.client.domain.Batch
import io.renbeza.client.meta.Require
import io.renbeza.client.meta.marshalling.canExecute
import io.renbeza.client.meta.dispatch.CallbackListAction
import io.renbeza.client.meta.dispatch.invokeWithPayload

/**
 * Retrieves transaction batches.
 */
@Require(Privileges.GET_TRANSACTIONS, Privileges.GET_TRANSACTIONS_REMOTE)
interface GetBatches : TransactionAction<List<Batch>> {

  /** @exclude */
  companion object Caller : Action.Caller {

    /** @see GetBatches.call(TransactionManager, Long?, CallerCallback) */
    @Require(Privileges.GET_TRANSACTIONS, Privileges.GET_TRANSACTIONS_REMOTE) @JvmStatic fun call(manager: TransactionManager, callback: CallerCallback<List<Batch>>) = call(manager, null, callback)

    /**
     * Retrieves transaction batches.
     *
     * @param manager the transaction manager
     * @param requestCode the request code
     * @param callback the callback
     * @return whether the request could be made
     */
    @Require(Privileges.GET_TRANSACTIONS, Privileges.GET_TRANSACTIONS_REMOTE) @JvmStatic fun call(manager: TransactionManager, requestCode: Long?, callback: CallerCallback<List<Batch>>): Boolean {
      // The anonymous object is both the CallbackListAction built from callback and a GetBatches,
      // and canExecute's Boolean is returned unchanged.
      return manager.canExecute(requestCode, object : CallbackListAction<Batch>(callback), GetBatches {
        override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
          // Failures go only to CallbackListAction's handling, which was built with callback; this
          // override does not call callback itself.
          super<CallbackListAction>.onFailure(manager, request, failure)
        }

        override fun onRequest(request: Request) {
          // The base handling runs first, and only then is the caller's callback told about the
          // request.
          super<CallbackListAction>.onRequest(request)
          callback.onRequest(request)
        }

        // Describes the call by name and request code.
        override fun toString() = invokeWithPayload("GetBatches.call", requestCode)
      })
    }

  }

}
