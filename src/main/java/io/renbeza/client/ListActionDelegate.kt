package io.renbeza.client

/**
 * An [ActionDelegate] whose success result is a pair of a result and its [ChunkedList.Chunk].
 */
open class ListActionDelegate(identifier: Int, arity: Int) : ActionDelegate(identifier, arity) {
    /**
     * Subclasses must override; the base throws AbstractMethodError.
     */
    open fun callOnSuccess(request: Request?, result: Any?, chunk: ChunkedList.Chunk?) {
        throw AbstractMethodError("!l:100")
    }

    /**
     * The result must be a Pair of items and chunk; a null or non-Pair result fails the cast.
     */
    override fun onSuccess(request: Request, result: Any?) {
        (result as Pair<Any?, ChunkedList.Chunk?>).let { (items, chunk) ->
            callOnSuccess(request, items, chunk)
        }
    }
}
