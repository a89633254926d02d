package io.renbeza.client.meta.dispatch

import io.renbeza.client.Failure

/**
 * Matches when the failure code has a local origin and differs from the given code
 */
class CodeMismatchPredicate(private val failure: Failure) : (String) -> Boolean {
    /**
     * Non-local codes never match, whatever the request code; the code is compared by its string
     * form.
     */
    override fun invoke(requestCode: String)
            = hasLocalOrigin(failure) && requestCode != failure.code.toString()
}
