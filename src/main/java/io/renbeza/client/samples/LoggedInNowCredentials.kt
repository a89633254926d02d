/*
 * Supplies credentials for a login step. In the ENTER_CREDENTIALS state it returns the stored
 * credentials; in any other state it aborts the request and returns what the client's config
 * manager gives back from clobber.
 */
package io.renbeza.client.samples

import io.renbeza.client.Client
import io.renbeza.client.Logger
import io.renbeza.client.Request
import io.renbeza.client.RenbezaKey
import io.renbeza.client.config.LoginRenbeza
import io.renbeza.client.domain.RenbezaCredentials

internal class LoggedInNowCredentials(
    private val credentials: RenbezaCredentials,
    private val logger: Logger,
    private val client: Client
) : suspend (Request, LoginRenbeza.State, RenbezaKey?) -> RenbezaCredentials? {
    override suspend fun invoke(request: Request, state: LoginRenbeza.State, key: RenbezaKey?): RenbezaCredentials? {
        return if (state == LoginRenbeza.State.ENTER_CREDENTIALS) {
            credentials
        } else {
            // The abort runs and is logged before clobber, so the request is already aborted by
            // the time the stored credentials are handed to the config manager.
            logger("Aborted login: %s", request.abort(42, "invalid credentials"))
            client.configManager.clobber(credentials)
        }
    }
}
