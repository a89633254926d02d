package io.renbeza.client.samples

import io.renbeza.client.Client
import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.config.LaunchRenbeza

/**
 * Sample [LaunchRenbeza] that logs whether the Renbeza app was launched.
 *
 * @property action The action of the launch.
 * @property client The client whose client manager tells if the POS app is resumed.
 * @property logger The logger for the launch outcome.
 * @property posApp Logged as the earlier state of the POS app.
 */
class RenbezaLaunch(
    override val action: String?,
    private val client: Client,
    private val logger: Logger,
    private val posApp: String
) : LaunchRenbeza {
    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        // With a request, the message embeds it; with none, a fixed no-request-id message is used.
        // In both cases the %s takes the failure.
        val s = request?.let { "Could not process launch: $request -> %s" } ?: "Could not get request id for launch: %s"
        logger(failure.asFailureException(request), s, failure)
    }

    override fun onSuccess(request: Request, result: Boolean) {
        val descriptor = request.capabilities.descriptor
        // This is the current state of the POS app, logged next to posApp as the earlier one.
        val s = if (client.clientManager.resumed) "resumed" else "in background"
        if (result) {
            // A null app locale is logged as "unknown".
            logger("Launched Renbeza app with %s locale, pos app %s (was %s): %s", request.options?.appLocale ?: "unknown", s, posApp, descriptor)
        } else {
            logger("Could not launch Renbeza app, pos app %s (was %s): %s", s, posApp, descriptor)
        }
    }
}
