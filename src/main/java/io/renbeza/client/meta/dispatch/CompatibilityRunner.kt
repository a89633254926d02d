/*
 * Wraps one validation call as a no-argument function that runs validateAll on the stored action
 * arguments with the dispatcher's log and the given code, value, param and capabilities.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.ClientCompatibility

internal class CompatibilityRunner(
    private val actionArguments: ActionArguments<*>,
    private val dispatcher: RequestDispatcher<*>,
    private val code: Int,
    private val value: Any?,
    private val param: ActionMeta.Param,
    private val capabilities: RenbezaCapabilities,
    private val compatibility: ClientCompatibility?
) : () -> Pair<Int?, Any?> {

    override fun invoke(): Pair<Int?, Any?> {
        // A null compatibility falls back to the client's configured option.
        return actionArguments.validateAll(dispatcher.log, code, value, param, capabilities, compatibility ?: dispatcher.client.clientOptions.compatibility)
    }

} // CompatibilityRunner
