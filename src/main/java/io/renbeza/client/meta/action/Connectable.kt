/*
 * Declares what a connectable exposes: its liveness check, flags, Message2 action and connection
 * state.
 */
package io.renbeza.client.meta.action

interface Connectable {

    fun isAlive(): Boolean
    val flags: Int
    val action: Message2
    val connected: Boolean

}
