/*
 * Shows, as suspending samples, how a Client drives the Renbeza steps: configure at the app,
 * configure with a given or chosen store, launch, log in, unlock and release. Each step comes in
 * two styles. One calls the action's call on client.configManager and catches FailureException.
 * The other calls callCatching on the client and destructures the result into a value and a
 * failure through the imported component1 and component2. Both log through client.log, read
 * client.clientManager.capabilities after the action for the log line, and return null or false,
 * or only log, instead of rethrowing a FailureException.
 */
package io.renbeza.client.samples

import io.renbeza.client.Action
import io.renbeza.client.Client
import io.renbeza.client.FailureException
import io.renbeza.client.Logger
import io.renbeza.client.Request
import io.renbeza.client.RenbezaKey
import io.renbeza.client.component1
import io.renbeza.client.component2
import io.renbeza.client.config.ConfigureAtRenbeza
import io.renbeza.client.config.ConfigureRenbeza
import io.renbeza.client.config.ConfigureRenbezaOnStoreCallback
import io.renbeza.client.config.LaunchRenbeza
import io.renbeza.client.config.LoginAtRenbeza
import io.renbeza.client.config.LoginRenbeza
import io.renbeza.client.config.ReleaseRenbeza
import io.renbeza.client.config.acquirerStoreIdReferenceOf
import io.renbeza.client.config.call
import io.renbeza.client.config.callCatching
import io.renbeza.client.domain.RenbezaCredentials
import io.renbeza.client.domain.Store
import io.renbeza.client.domain.plus
import java.util.Locale

/**
 * Holds no fields; every function takes the Client it works on and gets its logger, config manager
 * and client manager from it.
 */
object ProcessConfigCallSuspendSamples {

    //region Configure at Renbeza samples

    /**
     * Configures Renbeza at the Renbeza app, in the given [locale].
     */
    suspend fun configureAtRenbezaSample(
        client: Client,
        locale: Locale? = null
    ): Store? {
        // client.log is invoked as a function, either with a format and its arguments or with an
        // exception first, followed by the format and arguments.
        val logger = client.log
        return try {
            // A FailureException from this call skips the logging block and reaches the outer
            // catch, which logs the failure's requestId and returns null; a null locale is passed
            // through as is.
            val store = ConfigureAtRenbeza.call(client.configManager, locale)
            try {
                // Capabilities are read only after the call has succeeded, so the logged
                // descriptor reflects the state after configuration; null capabilities log null as
                // the descriptor.
                val capabilities = client.clientManager.capabilities
                logger(
                    "Configured Renbeza: %s -> %s",
                    store,
                    capabilities?.descriptor
                )
                // The store is the function's result only on this path; both catch blocks return
                // null.
                store
            }
            catch(e: FailureException) {
                logger(e, "Could not process configuration: %s", e.failure.requestId)
                null
            }
        }
        catch(e: FailureException) {
            logger(e, "Could not process configuration: %s", e.failure.requestId)
            null
        }
    }

    /**
     * Only logs the app id with a fixed prefix; loginAtRenbezaSample calls it when the
     * capabilities descriptor has a non-null appId.
     */
    fun saveAppId(logger: Logger, appId: String?) {
        logger("SAVE RENBEZA APP ID: %s", appId)
    }

    /**
     * Same as [configureAtRenbezaSample], but an [io.renbeza.client.Outcome]
     * is used instead of exceptions.
     */
    suspend fun configureAtRenbezaOutcomeSample(
        client: Client,
        locale: Locale? = null
    ): Store? {
        val logger = client.log
        // callCatching takes the whole client rather than its configManager and reports failure in
        // its result instead of throwing; a non-null failure is treated as the error case.
        val (store, failure) = ConfigureAtRenbeza.callCatching(client, locale)
        if (failure != null) {
            // failure.error is logged in the exception position, next to the failure's requestId.
            logger(failure.error, "Could not process configuration: %s", failure.requestId)
        }
        else {
            val capabilities = client.clientManager.capabilities
            logger(
                "Configured Renbeza: %s -> %s",
                store,
                capabilities?.descriptor
            )
        }
        // The store is returned in both branches, so callers must check it for null themselves;
        // the failure is only logged.
        return store
    }

    //endregion

    //region Configure Renbeza samples

    /**
     * Configures Renbeza with the given [store].
     */
    suspend fun configureRenbezaSample(
        client: Client,
        store: Store
    ): Store? {
        val logger = client.log
        return try {
            // The Store returned by the call, not the argument, is what gets logged and returned.
            val configured = ConfigureRenbeza.call(client.configManager, store)
            try {
                val capabilities = client.clientManager.capabilities
                logger(
                    "Configured Renbeza: %s -> %s",
                    configured,
                    capabilities?.descriptor
                )
                configured
            }
            catch(e: FailureException) {
                logger(e, "Could not process configuration: %s", e.failure.requestId)
                null
            }
        }
        catch(e: FailureException) {
            logger(e, "Could not process configuration: %s", e.failure.requestId)
            null
        }
    }

    /**
     * Configures Renbeza with a store chosen by [name].
     */
    suspend fun configureRenbezaSuspendSample(
        client: Client,
        name: String
    ): Store? {
        val logger = client.log
        return try {
            // The lambda picks the store: its first argument is ignored and it returns the first
            // entry of stores whose name starts with name. A store with a null name never matches,
            // because the null result of the safe call is not equal to true. For example, with
            // stores named "Main A" and "Main B" and name "Main", "Main A" is chosen.
            val configuredStore = ConfigureRenbeza.call(client.configManager) { _, stores ->
                stores.firstOrNull { it.name?.startsWith(name) == true }
            }
            try {
                val capabilities = client.clientManager.capabilities
                logger(
                    "Configured Renbeza: %s -> %s",
                    configuredStore,
                    capabilities?.descriptor
                )
                configuredStore
            }
            catch(e: FailureException) {
                logger(e, "Could not process configuration: %s", e.failure.requestId)
                null
            }
        }
        catch(e: FailureException) {
            logger(e, "Could not process configuration: %s", e.failure.requestId)
            null
        }
    }

    /**
     * Choose the first store whose name starts with the provided [name].
     */
    suspend fun configureRenbezaOutcomeSuspendSample(
        client: Client,
        name: String
    ): Store? {
        val logger = client.log
        // Same store choice as configureRenbezaSuspendSample, but failure comes back in the
        // outcome instead of as an exception, and the chosen store is the first destructured
        // value.
        val (store, failure) = ConfigureRenbeza.callCatching(client) { _, stores ->
            stores.firstOrNull { it.name?.startsWith(name) == true }
        }
        if (failure != null) {
            logger(failure.error, "Could not process configuration: %s", failure.requestId)
        }
        else {
            val capabilities = client.clientManager.capabilities
            logger(
                "Configured Renbeza: %s -> %s",
                store,
                capabilities?.descriptor
            )
        }
        return store
    }

    /**
     * Configures Renbeza with the store having the given [acquirerStoreId].
     */
    suspend fun configureRenbezaByAcquirerStoreIdSample(
        client: Client,
        acquirerStoreId: String
    ): Store? {
        val logger = client.log
        return try {
            // The id is passed through acquirerStoreIdReferenceOf rather than as a plain string,
            // and requestCode is given explicitly as 441L, which the other configure samples do
            // not pass.
            val configured = ConfigureRenbeza.call(client.configManager, acquirerStoreIdReferenceOf(acquirerStoreId), requestCode = 441L)
            try {
                val capabilities = client.clientManager.capabilities
                logger(
                    "Configured Renbeza: %s -> %s",
                    configured,
                    capabilities?.descriptor
                )
                configured
            }
            catch(e: FailureException) {
                logger(e, "Could not process configuration: %s", e.failure.requestId)
                null
            }
        }
        catch(e: FailureException) {
            logger(e, "Could not process configuration: %s", e.failure.requestId)
            null
        }
    }

    /**
     * Same as [configureRenbezaByAcquirerStoreIdSample], but an [io.renbeza.client.Outcome]
     * is used instead of exceptions.
     */
    suspend fun configureRenbezaByAcquirerStoreIdOutcomeSample(
            client: Client,
            acquirerStoreId: String
    ): Store? {
        val logger = client.log
        // No requestCode is passed here, unlike the exception variant.
        val (store, failure) = ConfigureRenbeza.callCatching(client, acquirerStoreIdReferenceOf(acquirerStoreId))
        // Checks the store first: a non-null store counts as success, and the failure is inspected
        // only when the store is null.
        if (store != null) {
            val capabilities = client.clientManager.capabilities
            logger(
                    "Configured Renbeza: %s -> %s",
                    store,
                    capabilities?.descriptor
            )
        }
        else if (failure != null && failure.code == 2400) {
            // Reached when no store came back and the failure code is 2400; the message names the
            // requested acquirerStoreId, and the failure is turned into a FailureException for the
            // log call.
            logger(failure.asFailureException(), "No such store: '$acquirerStoreId'")
        }
        else {
            // Covers every other null-store case, including a null failure, in which case the safe
            // call passes null as the exception to the logger.
            logger(failure?.asFailureException(), "Could not process configuration")
        }
        return store
    }

    /**
     * Adapter for the callback form of ConfigureRenbeza: it hands callback the request together
     * with the store to configure, using store when given and otherwise a random entry of stores.
     * With store null, stores must not be empty, since random() throws NoSuchElementException on
     * an empty list and the callback is then never invoked.
     */
    fun chooseStore(store: Store?, request: Request, stores: List<Store>, callback: ConfigureRenbezaOnStoreCallback) {
        val storeToConfigure = store ?: stores.random()
        callback(request, storeToConfigure)
    }

    /**
     * Configures Renbeza with the given [store], or a random one if none is
     * given, using an [io.renbeza.client.Outcome] instead of exceptions.
     */
    suspend fun configureRenbezaOutcomeSample(
        client: Client,
        store: Store? = null
    ): Store? {
        val logger = client.log
        // This lambda takes a third argument, a callback, so the choice is reported by invoking it
        // rather than by returning a store; chooseStore does that with the request it was given.
        val (configured, failure) = ConfigureRenbeza.callCatching(client) { request, stores, callback ->
            chooseStore(store, request, stores, callback)
        }
        if (failure != null) {
            logger(failure.error, "Could not process configuration: %s", failure.requestId)
        }
        else {
            // Capabilities are read only when no failure is reported.
            val capabilities = client.clientManager.capabilities
            logger(
                "Configured Renbeza: %s -> %s",
                configured,
                capabilities?.descriptor
            )
        }
        return configured
    }

    //endregion

    //region Launch Renbeza app samples.

    /**
     * Launches the Renbeza app, optionally with the given [action].
     */
    suspend fun launchRenbezaSample(
        client: Client,
        locale: Locale? = null,
        action: String? = null
    ): Boolean {
        val logger = client.log
        // The resumed state is captured before launching so the log can show it next to the state
        // afterwards, e.g. "pos app resumed (was in background)".
        val wasState = if (client.clientManager.resumed) "resumed" else "in background"
        return try {
            // requestCode 1001L is passed explicitly; the Boolean result picks between the
            // launched and not-launched log lines, and a FailureException skips both and returns
            // false.
            val result = LaunchRenbeza.call(client.configManager, locale, action, requestCode = 1001L)
            try {
                val capabilities = client.clientManager.capabilities
                if (result) {
                    // Read again after the call, so any change in clientManager.resumed during the
                    // launch shows in the message.
                    val nowState = if (client.clientManager.resumed) "resumed" else "in background"
                    logger(
                        "Launched Renbeza app, pos app %s (was %s): %s",
                        nowState,
                        wasState,
                        capabilities?.descriptor
                    )
                    true
                }
                else {
                    val nowState = if (client.clientManager.resumed) "resumed" else "in background"
                    logger(
                        "Could not launch Renbeza app, pos app %s (was %s): %s",
                        nowState,
                        wasState,
                        capabilities?.descriptor
                    )
                    false
                }
            }
            catch(e: FailureException) {
                logger(e, "Could not process launch: %s", e.failure.requestId)
                false
            }
        }
        catch(e: FailureException) {
            // Launch failures return false, the same value as a launch that did not happen, so
            // callers cannot tell the two apart from the result alone.
            logger(e, "Could not process launch: %s", e.failure.requestId)
            false
        }
    }

    /**
     * Same as [launchRenbezaSample], but an [io.renbeza.client.Outcome]
     * is used instead of exceptions.
     */
    suspend fun launchRenbezaOutcomeSample(
        client: Client,
        locale: Locale? = null
    ): Boolean {
        val logger = client.log
        val wasState = if (client.clientManager.resumed) "resumed" else "in background"
        // Unlike launchRenbezaSample, no action is passed; the launched value is nullable, so only
        // an explicit true is treated as success.
        val (launched, failure) = LaunchRenbeza.callCatching(client, locale, requestCode = 1001L)
        val capabilities = client.clientManager.capabilities
        val descriptor = capabilities?.descriptor
        // nowState is computed once after the call and used by both branches.
        val nowState = if (client.clientManager.resumed) "resumed" else "in background"
        if (launched == true) {
            logger("Launched Renbeza app, pos app %s (was %s): %s", nowState, wasState, descriptor)
        }
        else {
            // Covers both a false or null launched value and a failure; when failure is null the
            // logger receives null as the exception.
            logger(
                failure?.error,
                "Could not launch Renbeza app, pos app %s (was %s): %s",
                nowState,
                wasState,
                descriptor
            )
        }
        // A null launched value maps to false.
        return launched ?: false
    }

    //endregion

    //region Login at Renbeza samples

    /**
     * Logs in at the Renbeza app.
     */
    suspend fun loginAtRenbezaSample(
        client: Client,
        force: Boolean = false,
        locale: Locale? = null
    ): Boolean? {
        val logger = client.log
        return try {
            // force and locale are passed through; as the two log lines below show, true means a
            // fresh login and false means already logged in.
            val result = LoginAtRenbeza.call(client.configManager, force, locale)
            try {
                val capabilities = client.clientManager.capabilities
                // The app id is saved whenever the descriptor carries one, whichever branch logs
                // afterwards; null capabilities, descriptor or appId skip it.
                capabilities?.descriptor?.appId?.let { saveAppId(logger, it) }
                if (result) {
                    logger("Renbeza login: %s", capabilities?.descriptor)
                    result
                }
                else {
                    logger("Renbeza already logged in: %s", capabilities?.descriptor)
                    result
                }
            }
            catch(e: FailureException) {
                logger(e, "Could not process login: %s", e.failure.requestId)
                // The login samples return null, not false, on failure, which keeps false for
                // "already logged in".
                null
            }
        }
        catch(e: FailureException) {
            logger(e, "Could not process login: %s", e.failure.requestId)
            null
        }
    }

    /**
     * Same as [loginAtRenbezaSample], but an [io.renbeza.client.Outcome]
     * is used instead of exceptions.
     */
    suspend fun loginAtRenbezaOutcomeSample(
        client: Client,
        force: Boolean = false,
        locale: Locale? = null
    ): Boolean? {
        val logger = client.log
        // The Boolean? result is tested with == true, so a null result without a failure is logged
        // as already logged in.
        val (result, failure) = LoginAtRenbeza.callCatching(client, force, locale)
        val capabilities = client.clientManager.capabilities
        if (failure != null) {
            logger(failure.error, "Could not process login: %s", failure.requestId)
        }
        else {
            if (result == true) {
                logger("Renbeza login: %s", capabilities?.descriptor)
            }
            else {
                logger("Renbeza already logged in: %s", capabilities?.descriptor)
            }
        }
        return result
    }

    //endregion

    //region Login Renbeza samples.

    fun onCredentialsLogin(
            credentials: RenbezaCredentials,
            logger: Logger,
            client: Client,
            request: Request,
            state: LoginRenbeza.State,
            key: RenbezaKey,
            callback: Action.Callback<RenbezaCredentials>
    ) {
        // Only in the ENTER_CREDENTIALS state are the credentials handed back through callback
        // with the request; any other state aborts the request, and the callback is not called.
        if (state == LoginRenbeza.State.ENTER_CREDENTIALS) {
            callback(request, credentials)
        } else {
            // The return value of request.abort is logged, and then the credentials are handed to
            // configManager.clobber.
            logger("Aborted login: %s", request.abort(42, "invalid credentials"))
            client.configManager.clobber(credentials)
        }
    }

    /**
     * Only logs the app id; loginRenbezaSample calls it when the descriptor has a non-null appId.
     */
    fun saveAppIdForCredentials(logger: Logger, appId: String?) {
        logger("SAVE RENBEZA APP ID: %s", appId)
    }

    /**
     * Logs in to Renbeza with the given [credentials].
     */
    suspend fun loginRenbezaSample(
            client: Client,
            credentials: RenbezaCredentials,
            force: Boolean = false
    ): Boolean? {
        val logger = client.log
        return try {
            // The credentials are passed directly, so no state callback is involved; force is
            // forwarded as given.
            val result = LoginRenbeza.call(client.configManager, credentials, force)
            try {
                val capabilities = client.clientManager.capabilities
                capabilities?.descriptor?.appId?.let { saveAppIdForCredentials(logger, it) }
                if (result) {
                    logger("Renbeza login: %s -> %s", credentials, capabilities?.descriptor)
                    result
                }
                else {
                    logger("Renbeza already logged in: %s", capabilities?.descriptor)
                    result
                }
            }
            catch(e: FailureException) {
                logger(e, "Could not process login: %s", e.failure.requestId)
                null
            }
        }
        catch(e: FailureException) {
            logger(e, "Could not process login: %s", e.failure.requestId)
            null
        }
    }

    /**
     * Same as [loginRenbezaSample], but the credentials are given through a
     * callback and an [io.renbeza.client.Outcome] is used instead of exceptions.
     */
    suspend fun loginRenbezaOutcomeSample(
        client: Client,
        credentials: RenbezaCredentials,
        force: Boolean = false
    ): Boolean? {
        val logger = client.log
        // The four-argument lambda forwards its arguments, plus the captured credentials, logger
        // and client, to onCredentialsLogin, which either answers through callback or aborts the
        // request.
        val (result, failure) = LoginRenbeza.callCatching(client, force) { request, state, key, callback ->
            onCredentialsLogin(
                    credentials,
                    logger,
                    client,
                    request,
                    state,
                    key,
                    callback)
        }
        if (failure != null) {
            logger(failure.error, "Could not process login: %s", failure.requestId)
        }
        else {
            val capabilities = client.clientManager.capabilities
            if (result == true) {
                logger("Renbeza login: %s -> %s", credentials, capabilities?.descriptor)
            }
            else {
                logger("Renbeza already logged in: %s", capabilities?.descriptor)
            }
        }
        return result
    }

    /**
     * Same as [loginRenbezaOutcomeSample], but the credentials are provided
     * by a suspending callback.
     */
    suspend fun loginRenbezaOutcomeSuspendSample(
        client: Client,
        credentials: RenbezaCredentials,
        force: Boolean = false
    ): Boolean? {
        val logger = client.log
        // Here the lambda returns the credentials instead of calling a callback, and returns null
        // after aborting in any state other than ENTER_CREDENTIALS; its third parameter is
        // ignored.
        val (result, failure) = LoginRenbeza.callCatching(client, force) { request, state, _ ->
            if (state == LoginRenbeza.State.ENTER_CREDENTIALS) {
                credentials
            } else {
                logger("Aborted login: %s", request.abort(42, "invalid credentials"))
                client.configManager.clobber(credentials)
                null
            }
        }
        if (failure != null) {
            logger(failure.error, "Could not process login: %s", failure.requestId)
        }
        else {
            val capabilities = client.clientManager.capabilities
            if (result == true) {
                logger("Renbeza login: %s -> %s", credentials, capabilities?.descriptor)
            }
            else {
                logger("Renbeza already logged in: %s", capabilities?.descriptor)
            }
        }
        return result
    }

    /**
     * Only logs the app id; loginRenbezaSuspendSample calls it when the descriptor has a non-null
     * appId.
     */
    fun saveAppIdForSuspend(logger: Logger, appId: String?) {
        logger("SAVE RENBEZA APP ID: %s", appId)
    }

    /**
     * Same as [loginRenbezaSample], but the credentials are provided
     * by a suspending callback.
     */
    suspend fun loginRenbezaSuspendSample(
        client: Client,
        credentials: RenbezaCredentials,
        force: Boolean = false
    ): Boolean? {
        val logger = client.log
        return try {
            // Same lambda as in loginRenbezaOutcomeSuspendSample, but used with call, so a failure
            // surfaces as a FailureException caught below.
            val loggedInNow = LoginRenbeza.call(client.configManager, force) { request, state, _ ->
                if (state == LoginRenbeza.State.ENTER_CREDENTIALS) {
                    credentials
                } else {
                    logger("Aborted login: %s", request.abort(42, "invalid credentials"))
                    client.configManager.clobber(credentials)
                    null
                }
            }
            // loggedInNow follows the same rule as result in loginRenbezaSample: true means logged
            // in by this call, false means already logged in.
            try {
                val capabilities = client.clientManager.capabilities
                capabilities?.descriptor?.appId?.let { saveAppIdForSuspend(logger, it) }
                if (loggedInNow) {
                    logger("Renbeza login: %s -> %s", credentials, capabilities?.descriptor)
                    loggedInNow
                }
                else {
                    logger("Renbeza already logged in: %s", capabilities?.descriptor)
                    loggedInNow
                }
            }
            catch(e: FailureException) {
                logger(e, "Could not process login: %s", e.failure.requestId)
                null
            }
        }
        catch(e: FailureException) {
            logger(e, "Could not process login: %s", e.failure.requestId)
            null
        }
    }

    /**
     * Try to login and unlock at once.
     */
    suspend fun unlockRenbezaSample(
        client: Client,
        credentials: RenbezaCredentials,
        unlockToken: CharArray
    ): Boolean {
        val logger = client.log
        return try {
            // The plus operator imported from io.renbeza.client.domain combines the credentials
            // with the unlock token into one argument, so login and unlock go through a single
            // call.
            val result = LoginRenbeza.call(client.configManager, credentials + unlockToken)
            try {
                val capabilities = client.clientManager.capabilities
                logger("Renbeza login and unlocked: %s", capabilities?.descriptor)
                // Unlike the other login samples, failure returns false rather than null, so false
                // is returned both for a false result and for a failure.
                result
            }
            catch(e: FailureException) {
                logger(e, "Could not process login and unlock: %s", e.failure.requestId)
                false
            }
        }
        catch(e: FailureException) {
            logger(e, "Could not process login and unlock: %s", e.failure.requestId)
            false
        }
    }

    //endregion

    //region Release Renbeza app samples

    /**
     * Releases Renbeza and logs the resulting capabilities.
     */
    suspend fun releaseRenbezaSample(
        client: Client
    ) {
        val logger = client.log
        try {
            // The call itself yields the capabilities, so clientManager is not read; they are used
            // as non-null, and their store, terminal config id and readiness are logged.
            val capabilities = ReleaseRenbeza.call(client.configManager)
            logger(
                "Released Renbeza: %s = (store: %s, terminal: %s) -> readiness: %s",
                capabilities,
                capabilities.store,
                capabilities.terminalConfigId,
                capabilities.readiness
            )
        }
        catch(e: FailureException) {
            // The function returns Unit, so a failure is only logged and the caller cannot tell
            // from the return that it happened.
            logger(e, "Could not process release: %s", e.failure.requestId)
        }
    }

    /**
     * Same as [releaseRenbezaSample], but an [io.renbeza.client.Outcome]
     * is used instead of exceptions.
     */
    suspend fun releaseRenbezaOutcomeSample(
        client: Client
    ) {
        val logger = client.log
        // Capabilities from the outcome are nullable, so each field is read with a safe call; on
        // failure only the requestId is logged.
        val (capabilities, failure) = ReleaseRenbeza.callCatching(client)
        if (failure != null) {
            logger(failure.error, "Could not release Renbeza: %s", failure.requestId)
        }
        else {
            logger(
                "Released Renbeza: %s = (store: %s, terminal: %s) -> readiness: %s",
                capabilities,
                capabilities?.store,
                capabilities?.terminalConfigId,
                capabilities?.readiness
            )
        }
    }

    //endregion
}
