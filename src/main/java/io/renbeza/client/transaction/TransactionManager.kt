package io.renbeza.client.transaction

import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.RequestHandler
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.RequestState
import io.renbeza.client.domain.Transaction

import kotlin.jvm.JvmStatic

/**
 * Manager of transaction actions.
 */
public interface TransactionManager : Manager<TransactionAction<*>> {

    // -- Caller ------------------------------------------------------------------------------------------------------

    public companion object Caller {

		/**
		 * Requests the action on this manager and processes the request as soon as it is created.
		 *
		 * @param action The action, an instance of an action interface.
		 * @param requestCode Optional key used to associate the action with a request.
		 * @return The result of [requestFor].
		 */
		@JvmStatic
		public fun <A> TransactionManager.call(action: A, requestCode: Long? = null): Boolean where A : TransactionAction<*>, A : RequestHandler {
			// The return value is what requestFor returns. processIfCreated is passed as the
			// on-request callback, so processing starts as soon as the request exists.
			return requestFor(action, requestCode, Caller::processIfCreated)
		}

        /**
         * Processes the request only while it is still CREATED, so a request that has already
         * moved on is not processed a second time.
         */
        private fun processIfCreated(request: Request) {
            if (request.state == RequestState.CREATED) {
                request.process()
            }
        }

	}

	// -- Methods -----------------------------------------------------------------------------------------------------

    public fun cancellable(transaction: Transaction): String? = cancellable(transaction, false)

    /**
     * The time defaults to the current wall-clock milliseconds.
     */
    public fun cancellable(transaction: Transaction, latest: Boolean): String? = cancellable(transaction, latest, System.currentTimeMillis())

    /**
     * strict defaults to true.
     */
    public fun cancellable(transaction: Transaction, latest: Boolean, time: Long): String? = cancellable(transaction, latest, time, true)

    /**
     * Java callers cannot use Kotlin default arguments on an interface. The explicit overloads
     * above give them the same defaults: latest false, time now, strict true.
     */
    public fun cancellable(transaction: Transaction, latest: Boolean = false, time: Long = System.currentTimeMillis(), strict: Boolean = true): String?

    public override fun options(request: Request): TransactionRequestOptions

	/**
	 * Requests the action on this manager, using the action-specific request options, if any.
	 *
	 * @param action The action, an instance of an action interface.
	 * @param requestCode Optional key used to associate the action with a request.
	 * @param callback instance of RequestHandlerOnRequest
	 *
	 * @return Whether the request was accepted.
	 */
	public override fun requestFor(action: TransactionAction<*>, requestCode: Long?, callback: RequestHandlerOnRequest?): Boolean

    override fun process(request: Request): Boolean

}
