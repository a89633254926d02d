package io.renbeza.client.meta.dispatch

import io.renbeza.client.Failure

/**
 * Matches when the failure detailed code has a local origin and differs from the given detailed code
 */
class DetailedCodeMismatchPredicate(private val failure: Failure) : (String) -> Boolean {
    /**
     * Checks the detailed code's origin, not the code's; a failure that is not a FailureImpl never
     * matches.
     */
    override fun invoke(requestDetailedCode: String)
            = hasLocalSource(failure) && requestDetailedCode != failure.detailedCode.toString()
}
