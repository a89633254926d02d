package io.renbeza.client

interface Action<R> : FailureHandler {

    /**
     * Invoked when an internal error occurs during the request processing.
     *
     * @param manager The originating manager.
     * @param request The request being processed.
     * @param failure The fault that occurred.
     */
    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        // Overridden only to document the callback here; behaviour stays that of the
        // FailureHandler default.
        super.onFailure(manager, request, failure)
    }

    /**
     * Invoked when the request was successful.
     *
     * @param request The request.
     * @param result The result.
     */
    fun onSuccess(request: Request, result: R)

    interface Callback<T> {

        /**
         * Invoked with the given value for the given request.
         *
         * @param request The running request.
         * @param value The value.
         */
        operator fun invoke(request: Request, value: T): Boolean

        /**
         * Invoked to abort the given [Request] instance for the given reason.
         *
         * @param request The request.
         * @param detailedCode The detailed code.
         * @param reason The brief reason or `null`.
         * @return `true` if aborted.
         */
        fun abort(request: Request, detailedCode: Int, reason: String? = null) : Boolean {
            // Forwards with a null onAbort, so this overload behaves as the four-argument form
            // with no abort handler.
            return abort(request, detailedCode, reason, null)
        }

        fun abort(request: Request, detailedCode: Int, reason: String? = null, onAbort: RequestHandlerOnAbort?) : Boolean

        fun expires(): Long

        fun responseTo(): Int

        // ERROR level makes any call a compile error, yet implementers must still provide this
        // abstract method; use invoke instead.
        @Deprecated("As of 1.4.4, use Action.Callback.invoke", ReplaceWith("invoke"), level = DeprecationLevel.ERROR)
        fun accept(request: Request, value: T): Boolean

    }

    /**
     * Indicates that the [Request.Caller] instance is awaiting an eventual call to the [RequestHandler.onRequestStart]
     * callback.
     */
    interface AwaitingCallbackMethod : CallbackMethod

    /**
     * Enables a request to process chunks coming from response events when a [ChunkedList] is used.
     */
    interface ChunkableCallback<T> : Callback<T>, Chunkable {
        override fun processChunk(current: ChunkedList.Chunk): Boolean
    }

    interface Caller

}
