package io.renbeza.client.meta.dispatch

import io.renbeza.client.Failure

/**
 * Matches when the version differs from the failure version
 */
class VersionMismatchPredicate(private val failure: Failure) : (String) -> Boolean {
    /**
     * Exact string comparison, so any textual difference in the version counts as a mismatch.
     */
    override fun invoke(requestVersion: String) = requestVersion != failure.version
}
