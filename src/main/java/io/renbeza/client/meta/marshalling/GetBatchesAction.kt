/*
 * Exposes an ActionDelegate as the GetBatches list action; failures are forwarded unchanged to the
 * delegate.
 */
package io.renbeza.client.meta.marshalling

import io.renbeza.client.ActionDelegate
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Batch
import io.renbeza.client.meta.dispatch.ListActionBase
import io.renbeza.client.transaction.GetBatches

class GetBatchesAction (delegate: ActionDelegate) : ListActionBase<Batch>(delegate), GetBatches {

    /**
     * Listing behaviour comes from ListActionBase; this class adds only the failure relay.
     */
    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        delegate.callOnFailure(manager, request, failure)
    }
}
