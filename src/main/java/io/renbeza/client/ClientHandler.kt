package io.renbeza.client

/**
 * A handler interface for [Client] events.
 */

interface ClientHandler {

    /** @suppress */
    @Deprecated(message = "As of 1.4.4, use ClientHandler.onConnect", replaceWith = ReplaceWith("onConnect"),
        level = DeprecationLevel.ERROR)
    /**
     * Every handler method defaults to a no-op, so implementers override only the events they
     * need.
     */
    fun onConnected(client: Client, capabilities: Capabilities, failure: Failure?) = Unit

    /**
     * Invoked when the client has either been connected or failed to connect.
     *
     * @param client The owner client
     * @param capabilities The capabilities of the connected environment. When `null`, connectivity was not established.
     * @param failure When [capabilities] is `null`, the failure is exposed through this parameter.
     */

    fun onConnect(client: Client, capabilities: Capabilities?, failure: Failure?) = Unit

    /**
     * Invoked when [capabilities] have been collected by the [ClientManager].
     *
     * @param client The owner client
     * @param capabilities The capabilities of the connected environment.
     */

    fun onCapabilities(client: Client, capabilities: Capabilities) = Unit

    /**
     * Invoked when a [Client] is disposed.
     *
     * @param client The owner client
     * @param pending All requests that were pending at the time of [Client] disposal.
     */

    fun onDispose(client: Client, pending: List<Request>) = Unit

    /**
     * Supported factory functions.
     */

    companion object Factory {

        /**
         * Creates a [ClientHandler] delegating to the given functions.
         *
         * @param onConnect The function invoked by [ClientHandler.onConnect].
         * @param onCapabilities The optional function invoked by [ClientHandler.onCapabilities].
         */

        @JvmStatic
        @JvmOverloads
        fun of(onConnect: (client: Client, capabilities: Capabilities?, failure: Failure?) -> Unit,
               onCapabilities: ((client: Client, capabilities: Capabilities) -> Unit)? = null): ClientHandler {

            // Only onConnect and onCapabilities are delegated; onDispose keeps its no-op default.
            return object : ClientHandler {

                override fun onCapabilities(client: Client, capabilities: Capabilities) {

                    // When no onCapabilities function was supplied, the event is ignored.
                    onCapabilities?.invoke(client, capabilities)
                }

                override fun onConnect(client: Client, capabilities: Capabilities?, failure: Failure?) {

                    onConnect.invoke(client, capabilities, failure)
                }

                /**
                 * Uses the identity hash so separate handler instances stay distinguishable in log
                 * output.
                 */
                override fun toString() = "ClientHandler[${System.identityHashCode(this)}]"
            }
        }
    }
}
