/*
 * Adapts an ActionDelegate into the GetTransactions list action. The batch number, origin tier and
 * entity filter are read from the first three positional arguments.
 */
package io.renbeza.client.meta.marshalling

import io.renbeza.client.ActionDelegate
import io.renbeza.client.Entity
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.Tier
import io.renbeza.client.domain.Transaction
import io.renbeza.client.meta.dispatch.ListActionBase
import io.renbeza.client.transaction.GetTransactions

class GetTransactionsAction(delegate: ActionDelegate) :
        ListActionBase<Transaction>(delegate), GetTransactions {

    /**
     * The positions are fixed: 1 is the batch number, 2 is the Tier and 3 is the Entity.
     * Reordering these reads would mismatch them against how the delegate stores its arguments.
     */
    override val batchNumber = delegate.arg1(String::class.java)
    override val origin = delegate.arg2(Tier::class.java)
    override val entity = delegate.arg3(Entity::class.java)

    /**
     * Only failures are handled here; list results flow through ListActionBase.
     */
    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        delegate.callOnFailure(manager, request, failure)
    }
}
