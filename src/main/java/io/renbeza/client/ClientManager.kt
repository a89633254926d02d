package io.renbeza.client

import android.app.Activity
import java.util.concurrent.TimeUnit
import java.util.function.Consumer

/** Service, intended to manage client utilities. */

interface ClientManager: LogProvider, Requests {

    /** Describes the current descriptor. */
    val descriptor: Descriptor?

    /** The [Client] this manager is registered to. */
    val client: Client

    /** Provides access to the current [Capabilities]. */
    val capabilities: Capabilities?

    /** Provides access to the time since the last update, in the given [unit]. */
    fun sinceLastUpdate(unit: TimeUnit = TimeUnit.MILLISECONDS): Long?

    /** Whether or not an activity is resumed. */
    val resumed: Boolean

    /** The resumed activity, if any. */
    val resumedActivity: Activity?

    /** Whether or not this service is connected. */
    val connected: Boolean

    /**
     * Whether or not the client is configured, when defined.
     * @suppress
     */

    @Deprecated(message = "As of 1.5.4, use readiness?.configured == true",
        replaceWith = ReplaceWith("readiness?.configured == true"))
    /**
     * Warning-level deprecation, so existing callers still compile; null means the state is not
     * defined.
     */
    val configured: Boolean?

    /**
     * Whether or not the client is authenticated, when defined.
     * @suppress
     */

    @Deprecated(message = "As of 1.5.4, use readiness?.authenticated == true",
        replaceWith = ReplaceWith("readiness?.authenticated == true"))
    val authenticated: Boolean?

    /** The time skew, in the given [unit]. */
    fun timeSkew(unit: TimeUnit = TimeUnit.MILLISECONDS): Long?

    /**
     * Connects if required.
     *
     * @param callback The callback, invoked when connection was successful or failed.
     */

    fun connect(callback: CallerCallback<Capabilities?>? = null)

    /** @suppress */

    @Deprecated(
        message = "As of 1.5.1, use ClientManager.connect(CallerCallback)",
        replaceWith = ReplaceWith("connect { capabilities, failure -> }"))
    /**
     * The explicitly typed single parameter binds to the failure-only overload below, which then
     * adapts to connect(CallerCallback).
     */
    fun connect(callback: Consumer<Failure?>) = connect { failure: Failure? -> callback.accept(failure) }

    /** @suppress */

    @Deprecated(
        message = "As of 1.5.1, use ClientManager.connect(CallerCallback)",
        replaceWith = ReplaceWith("connect { capabilities, failure -> }"))
    /**
     * The two-parameter lambda targets connect(CallerCallback) and discards the capabilities.
     */
    fun connect(callback: ((failure: Failure?) -> Unit)) = connect { _, it -> callback(it) }

    /** Exposes the client quarantine end, if any. */
    val quarantinedUntil: Long?

    /** Whether or not the app must remain in background. */
    val mustRemainInBackground: Boolean

    /** Whether or not requests are being processed. */
    override val processing: Boolean

    /** Provides access to `true` when this manager is disposed. */
    val disposed: Boolean

    /** The dispatching callback, if any. */
    val dispatchingCallback: Int?

    /**
     * Retrieves the available targets.
     *
     * @param callback The callback, invoked when the targets are available.
     */

    fun targets(callback: CallerCallback<Set<RenbezaTargetApp>?>)

    /**
     * Disconnects if required.
     *
     * @param reason The associated reason.
     */

    fun disconnect(reason: String)

    /**
     * Disposes this manager.
     *
     * @return A list of all removed requests.
     */

    fun dispose(): List<Request>

    /** Creates a [Client] instance with the given [options], using this [ClientManager]. */

    fun withOptions(options: ClientOptions): Client

    /** Provides access to the compatible min SDK version. */

    val minSdkVersion: String
}
