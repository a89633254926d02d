/*
 * Receives the client options chosen for the targets; null is accepted.
 */
package io.renbeza.client

interface RenbezaOnTargetsCallback
{
    operator fun invoke( options : ClientOptions? )
}
