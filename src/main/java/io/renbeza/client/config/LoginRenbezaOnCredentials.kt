/*
 * Single-method callback contract: given a request, login state and key, it hands back credentials
 * through the supplied callback.
 */
package io.renbeza.client.config

import io.renbeza.client.Action
import io.renbeza.client.Request
import io.renbeza.client.RenbezaKey
import io.renbeza.client.domain.RenbezaCredentials

fun interface LoginRenbezaOnCredentials : Action.AwaitingCallbackMethod {

    fun onCredentials(request: Request, state: LoginRenbeza.State, key: RenbezaKey, callback: Action.Callback<RenbezaCredentials>)

}
