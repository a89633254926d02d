/*
 * Fetches the transactions of one batch, optionally narrowed by origin tier and entity. The three
 * filters default to `null`, which the description treats as the current batch and any origin or
 * entity. The full `call` builds an anonymous `CallbackListAction` over the callback, copies the
 * filters into it and passes it to `manager.canExecute`, returning that Boolean.
 */
package io.renbeza.client.transaction

import io.renbeza.client.onRequest
import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.Entity
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Privileges
import io.renbeza.client.Request
import io.renbeza.client.Tier
import io.renbeza.client.domain.Transaction
import io.renbeza.client.meta.Require
import io.renbeza.client.meta.marshalling.canExecute
import io.renbeza.client.meta.dispatch.CallbackListAction
import io.renbeza.client.meta.dispatch.invokeWithPayload

/**
 * Action that gets the transactions of a batch ([batchNumber], the current one when `null`), kept
 * at [origin] and made by [entity].
 */
@Require(Privileges.GET_TRANSACTIONS, Privileges.GET_TRANSACTIONS_REMOTE)
interface GetTransactions : TransactionAction<List<Transaction>> {

  /**
   * `null` stands for the current batch.
   */
  val batchNumber: String? get() = null

  val origin: Tier? get() = null

  val entity: Entity? get() = null

  companion object Caller : Action.Caller {

    /**
     * Current batch, any origin and entity, and no request code.
     */
    @Require(Privileges.GET_TRANSACTIONS, Privileges.GET_TRANSACTIONS_REMOTE) @JvmStatic fun call(manager: TransactionManager, callback: CallerCallback<List<Transaction>>) = call(manager, null, null, null, null, callback)

    @Require(Privileges.GET_TRANSACTIONS, Privileges.GET_TRANSACTIONS_REMOTE) @JvmStatic fun call(manager: TransactionManager, batchNumber: String?, origin: Tier?, entity: Entity?, requestCode: Long?, callback: CallerCallback<List<Transaction>>): Boolean {
      // `onSuccess` is not overridden here, so success handling comes from the supertypes.
      return manager.canExecute(requestCode, object : CallbackListAction<Transaction>(callback), GetTransactions {
        override val batchNumber: String? = batchNumber
        override val origin: Tier? = origin
        override val entity: Entity? = entity

        override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
          // The `CallbackListAction` version is picked explicitly, leaving the failure to the
          // callback that action was built with.
          super<CallbackListAction>.onFailure(manager, request, failure)
        }

        override fun onRequest(request: Request) {
          // The base class sees the request before the caller's callback does.
          super<CallbackListAction>.onRequest(request)
          callback.onRequest(request)
        }

        // Missing filters are shown as "current" and "any".
        override fun toString() = invokeWithPayload("GetTransactions.call", requestCode, "batch: ${batchNumber ?: "current"}; origin: ${origin ?: "any"}; entity: ${entity ?: "any"}")
      })
    }

  }

}
