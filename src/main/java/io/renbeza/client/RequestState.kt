package io.renbeza.client

/**
 * Lifecycle of a request. COMPLETED is not final, yet it counts as both [processing] and
 * [complete]. Only FAILED counts as a [failure].
 */
enum class RequestState
{

    /**
     * A state that indicates a request was created.
     */
    CREATED,

    /**
     * A state that indicates a request is being processed.
     */
    PROCESSING,

    /**
     * A final state that indicates a request was never processed.
     */
    NOT_PROCESSED,

    /**
     * A non-final state that indicates a request was completed.
     */
    COMPLETED,

    /**
     * A final state that indicates a processed request was aborted.
     */
    ABORTED,

    /**
     * A final state that indicates a processed request failed.
     */
    FAILED,

    /**
     * A final state that indicates a processed request completed successfully.
     */
    SUCCEEDED;

    /**
     * A helper property that indicates that the request state is final or [COMPLETED].
     */
    val complete : Boolean get() = final || this == COMPLETED

    // Error-level deprecation makes old callers fail to compile and points them to [complete],
    // which this returns unchanged.
    @Deprecated( level = DeprecationLevel.ERROR, message = "As of 1.4.2, use RequestState.complete", replaceWith = ReplaceWith( "complete" ) )
    val done : Boolean get() = complete

    /**
     * A helper property that indicates that the request state is final.
     */
    val final : Boolean get() = this == NOT_PROCESSED || this == ABORTED || this == SUCCEEDED || this == FAILED

    /**
     * A helper property that indicates that the request is processing or [COMPLETED].
     */
    val processing : Boolean get() = this == PROCESSING || this == COMPLETED

    /**
     * A helper property that indicates that the request is in fact a failure state.
     */
    val failure : Boolean get() = this == FAILED

}
