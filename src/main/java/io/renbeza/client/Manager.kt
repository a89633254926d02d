package io.renbeza.client

/**
 * This interface is used by the [Client] to handle requests.
 */
interface Manager<A : Action<*>> : LogProvider, Requests {
    /**
     * The client instance.
     */
    val client: Client

    /**
     * Returns the request options for the specified request.
     */
    fun options(request: Request): RequestOptions

    /**
     * Processes the specified request.
     */
    fun process(request: Request): Boolean

    /**
     * Requests the specified action without a request code.
     */
    fun requestFor(action: A, callback: RequestHandlerOnRequest?): Boolean {
        // Passes a null request code, so implementers only need the three-argument overload.
        return requestFor(action, null, callback)
    }

    fun requestFor(action: A, requestCode: Long?, callback: RequestHandlerOnRequest?): Boolean
}
