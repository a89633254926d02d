package io.renbeza.client.transaction

import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnRequestOptions
import io.renbeza.client.RequestOptions

/**
 * Handler that gets notified of the request options of a transaction [Request].
 */
public fun interface RequestHandlerOnTransactionRequestOptions : RequestHandlerOnRequestOptions {

	/**
	 * The as? cast gives null instead of throwing when the options are not
	 * TransactionRequestOptions. The options object is passed on unchanged in both cases.
	 */
	override fun onRequestOptions(request: Request, options: RequestOptions) {
		onRequestOptions(request, options, options as? TransactionRequestOptions)
	}

	/**
	 * Called with the request options of the request; [transactionOptions] is the same options as
	 * [TransactionRequestOptions], or `null` if they are not transaction request options.
	 */
	public fun onRequestOptions(request: Request, options: RequestOptions, transactionOptions: TransactionRequestOptions?)

}
