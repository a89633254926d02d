package io.renbeza.client

/**
 * Iterating walks the processed requests. Requested ones are reachable only through [requested].
 */
interface Requests : Iterable<Processed>
{

    /**
     * Returns all requested requests.
     */
    fun requested() : List<Request>

    /**
     * Returns a requested request, or null if no request was performed for given [requestId].
     */
    fun requested( requestId : String ) : Request?

    /**
     * Returns all processed requests.
     */
    fun processed() : List<Processed>

    /**
     * Returns a processed request, or null if there is none for given [requestId].
     */
    fun processed( requestId : String ) : Processed?

    /**
     * Returns an iterator of processed requests.
     */
    override fun iterator() : Iterator<Processed>

    /**
     * Indicates whether any request is still processing.
     */
    val processing : Boolean

}
