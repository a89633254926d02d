/*
 * Deferred call that passes the stored result and outcome to dispatchResult, always with force set
 * to false.
 */
package io.renbeza.client.meta.dispatch

internal class RetryTask2(
    private val dispatcher: RequestDispatcher,
    private val result: ActionResult,
    private val outcome: ResponseOutcome
) : () -> Unit {
    override fun invoke() {
        dispatcher.dispatchResult(result, outcome = outcome, force = false)
    }
}
