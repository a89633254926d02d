package io.renbeza.client.transaction

import io.renbeza.client.Action
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request

/**
 * Base interface of all actions targeting a transaction manager.
 */
public interface TransactionAction<T> : Action<T> {

    // -- Methods -----------------------------------------------------------------------------------------------------

	override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
		// Forwards unchanged to the Action default. Implementers that also inherit another
		// onFailure must pick one with a qualified super call.
		super.onFailure(manager, request, failure)
	}

	/**
	 * Called with the result when the action succeeds.
	 */
	public override fun onSuccess(request: Request, result: T)

}
