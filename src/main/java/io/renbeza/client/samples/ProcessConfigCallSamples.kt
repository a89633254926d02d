package io.renbeza.client.samples

import io.renbeza.client.Capabilities
import io.renbeza.client.Client
import io.renbeza.client.ClientCompatibility
import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.RequestHandler
import io.renbeza.client.RequestOptions
import io.renbeza.client.config.ConfigAction
import io.renbeza.client.config.ConfigManager
import io.renbeza.client.config.ConfigManager.Caller.call
import io.renbeza.client.config.ConfigureAtRenbeza
import io.renbeza.client.config.ConfigureRenbeza
import io.renbeza.client.config.ConfigureRenbezaOnStore
import io.renbeza.client.config.ConfigureRenbezaOnStoreCallback
import io.renbeza.client.config.LaunchRenbeza
import io.renbeza.client.config.LoginAtRenbeza
import io.renbeza.client.config.LoginRenbeza
import io.renbeza.client.config.LoginRenbezaOnCredentials
import io.renbeza.client.config.ReleaseRenbeza
import io.renbeza.client.config.acquirerStoreIdReferenceOf
import io.renbeza.client.domain.RenbezaCredentials
import io.renbeza.client.domain.Store
import io.renbeza.client.domain.plus
import java.util.Locale

/**
 * Each sample builds its own logging helper and then calls the matching action's Caller on the
 * client's config manager.
 */
object ProcessConfigCallSamples {

    @JvmStatic fun releaseRenbezaSample(
        client: Client,
        requestCode: Long? = null
    ): Request? {

        val log = client.log

        /**
         * Prepare request logging helper to later easily
         * log a _release_ request result.
         *
         * @param result capabilities obtained from release, or `null` if failure was `non-null`
         * @param failure failure occurred when requesting release, or `null` if result was `non-null`
         */
        fun logRelease(result: Capabilities?, failure: Failure?, logger: Logger) {

            // Failure is checked first. On success the result may still be null, so its fields are
            // read with safe calls.
            if (failure != null) {
                //  something went wrong
                val exception = failure.asFailureException()
                logger(exception, "Could not process release")

            } else {
                //  we released Renbeza
                logger(
                    "Released Renbeza: %s = (store: %s, terminal: %s) " +
                            "-> readiness: %s",
                    result, result?.store, result?.terminalConfigId,
                    result?.readiness
                )
            }
        }

        //  request the release of any previous configuration
        //  that may exist
        return ReleaseRenbeza.Caller.call(
            client.configManager,
            process = true, requestCode = requestCode,
            callback = { result, failure -> logRelease(result, failure, log) }
        )

    }


    /**
     * The default request code is 1001. locale and action are passed straight through and may be
     * null.
     */
    @JvmStatic fun launchRenbezaSample(
        client: Client,
        locale: Locale? = null,
        action: String? = null,
        requestCode: Long? = 1001
    ) {

        val log = client.log

        /**
         * Prepare request logging helper to later easily
         * log a _launch_ request result.
         *
         * @param resumedBefore "resumed" if your application was resumed when requesting launch,
         *     "in background" otherwise
         * @param result true if Renbeza was launched, false otherwise
         * @param failure failure occurred when requesting launch, or `null` if result was `non-null`
         */
        fun logLaunch(
            resumedBefore: String?,
            result: Boolean?,
            failure: Failure?,
            client: Client,
            log: Logger
        ) {

            // Both the failure code and its message go into the log alongside the exception.
            if (failure != null) {
                //  something went wrong
                val exception = failure.asFailureException()
                log(
                    exception,
                    "Could not process launch: %d -> %s",
                    failure.code, failure.message
                )

            } else {
                //  did we target an app in focus
                //  or did we cause the target app to resume?
                val resumedNow =
                    if (client.clientManager.resumed) "resumed" else "in background"
                // Read inside the completion, so the descriptor reflects the capabilities at
                // completion time, not at call time. It may be null.
                val descriptor = client.clientManager.capabilities?.descriptor
                if (result == true) {
                    log(
                        "Launched Renbeza app, pos app %s (was %s): %s",
                        resumedNow, resumedBefore, descriptor
                    )
                } else {
                    log(
                        "Could not launch Renbeza app, pos app %s (was %s): %s",
                        resumedNow, resumedBefore, descriptor
                    )
                }
            }

        }


        //  remember whether the POS app was resumed before launching
        val resumedBefore =
            if (client.clientManager.resumed) "resumed" else "in background"

        // resumedBefore is captured before this call, so the completion can compare it with the
        // resumed state at completion time. Nothing is returned, so the outcome is only visible
        // through the completion.
        LaunchRenbeza.Caller.call(
            client.configManager,
            locale,
            action,
            requestCode = requestCode,
            callback = { result, failure ->
                logLaunch(resumedBefore, result, failure, client, log)
            }
        )

    }


    /**
     * The given store is passed as the store to configure at. The request is logged and returned,
     * and may be null.
     */
    @JvmStatic fun configureRenbezaSample(
        client: Client,
        store: Store,
        requestCode: Long? = null
    ): Request? {

        val log = client.log

        /**
         * Prepare request logging helper to later easily
         * log a _configuration_ request result.
         *
         * @param result either the selected store, or null if failure
         * @param failure failure occurred when requesting configuration, or `null` if result was `non-null`
         */
        fun logConfiguration(
            result: Store?,
            failure: Failure?,
            client: Client,
            log: Logger
        ) {

            if (failure != null) {
                //  something went wrong
                val exception = failure.asFailureException()
                log(exception, "Could not process configuration")

            } else {
                //  we configured a specific store
                val descriptor = client.clientManager.capabilities?.descriptor
                log("Configured Renbeza: %s -> %s", result, descriptor)
            }

        }


        //  in this case, "store" is the store we expect to configure at
        val sampleStore = store

        val request = ConfigureRenbeza.Caller.call(
            client.configManager,
            sampleStore,
            requestCode = requestCode,
            callback = { result, failure ->
                logConfiguration(result, failure, client, log)
            }
        )

        // A null request means none was obtained. The completion is still the place where a later
        // result or failure is logged.
        if (request == null) {
            log("Could not get request id for configuration")
        } else {
            log("Got request id for configuration: (%s, %s) -> %s",
                request.id, request.requestCode ?: "no code", request.action)
        }

        // May be null when no request could be obtained.
        return request

    }


    /**
     * Returns nothing; the completion is the only outlet for the result.
     */
    @JvmStatic fun configureRenbezaNonBlockingSample(
        client: Client,
        store: Store,
        requestCode: Long? = null
    ) {

        val log = client.log

        /**
         * Prepare request logging helper to later easily
         * log a _configuration_ request result.
         *
         * @param result either the selected store, or null if failure
         * @param failure failure occurred when requesting configuration, or `null` if result was `non-null`
         */
        fun logConfiguration(
            result: Store?,
            failure: Failure?,
            client: Client,
            log: Logger
        ) {

            if (failure != null) {
                //  something went wrong
                val exception = failure.asFailureException()
                log(exception, "Could not process configuration")

            } else {
                //  we configured a specific store
                val descriptor = client.clientManager.capabilities?.descriptor
                log("Configured Renbeza: %s -> %s", result, descriptor)
            }

        }


        //  in this case, "store" is the store we expect to configure at
        val sampleStore = store

        // process is null and the request is discarded, so the outcome reaches the caller only
        // through the completion.
        ConfigureRenbeza.Caller.call(
            client.configManager,
            sampleStore,
            process = null,
            requestCode = requestCode,
            callback = { result, failure ->
                logConfiguration(result, failure, client, log)
            }
        )

    }



    @JvmStatic fun configureRenbezaDelegateSample(
        client: Client,
        requestCode: Long? = null
    ): Request? {

        val log = client.log

        /**
         * Prepare request logging helper to later easily
         * log a _configuration_ request result.
         *
         * @param result either the selected store, or null if failure
         * @param failure failure occurred when requesting configuration, or `null` if result was `non-null`
         */
        fun logConfiguration(
            result: Store?,
            failure: Failure?,
            client: Client,
            log: Logger
        ) {

            if (failure != null) {
                //  something went wrong
                val exception = failure.asFailureException()
                log(exception, "Could not process configuration")

            } else {
                //  we configured a specific store
                val descriptor = client.clientManager.capabilities?.descriptor
                log("Configured Renbeza: %s -> %s", result, descriptor)
            }

        }


        /**
         * Prepare an implementation of a store picker.
         *
         * @param request requesting a store
         * @param stores stores to pick from
         * @param completion callback to answer with an obtained store
         */
        fun pickRandomStore(
            request: Request,
            stores: List<Store>,
            completion: ConfigureRenbezaOnStoreCallback
        ) {
            //  in this case, let's just randomly pick any store to return to Renbeza
            val store = stores.random()
            // The picked store is handed back through the completion. stores.random() throws on an
            // empty list, and then the completion is never called.
            completion(request, store)
        }
        // The function reference is adapted to the ConfigureRenbezaOnStore type, so its parameter
        // list must match that type.
        val sampleDelegate = ConfigureRenbezaOnStore(::pickRandomStore)


        val request = ConfigureRenbeza.Caller.call(
            client.configManager,
            sampleDelegate,
            requestCode = requestCode,
            callback = { result, failure ->
                logConfiguration(result, failure, client, log)
            }
        )

        if (request == null) {
            log("Could not get request id for configuration")
        } else {
            log("Got request id for configuration: (%s, %s) -> %s",
                request.id, request.requestCode ?: "no code", request.action)
        }

        return request

    }


    /**
     * Defaults are process true and request code 442. The acquirer store id is also embedded in
     * the completion's "no such store" message.
     */
    @JvmStatic fun configureRenbezaByAcquirerStoreIdSample(
        client: Client,
        acquirerStoreId: String,
        process: Boolean? = true,
        requestCode: Long? = 442
    ): Request? {

        val log = client.log

        /**
         * Prepare request logging helper to later easily
         * log a _configuration_ request result.
         *
         * @param result either the selected store, or null if failure
         * @param failure failure occurred when requesting configuration, or `null` if result was `non-null`
         */
        fun logConfiguration(
            result: Store?,
            failure: Failure?,
            client: Client,
            log: Logger
        ) {

            // The result is checked first, so a non-null store counts as success whatever the
            // failure holds. Code 2400 is the case the comment below names. If both values are
            // null, the last branch logs with a null exception.
            if (result != null) {
                //  we configured a specific store
                val descriptor = client.clientManager.capabilities?.descriptor
                log("Configured Renbeza: %s -> %s", result, descriptor)

            } else if (failure != null && failure.code == 2400) {
                //  no store matches the given acquirer store id
                log(failure.asFailureException(), "No such store: '$acquirerStoreId'")

            } else {
                //  something else went wrong
                log(failure?.asFailureException(), "Could not process configuration")
            }

        }

        // The plain id is wrapped by acquirerStoreIdReferenceOf before being passed as the store
        // argument. The process flag is passed as process, and it alone chooses the branch taken
        // in the when below.
        val request = ConfigureRenbeza.Caller.call(
            client.configManager,
            acquirerStoreIdReferenceOf(acquirerStoreId),
            requestCode = requestCode,
            process = process,
            callback = { result, failure ->
                logConfiguration(result, failure, client, log)
            }
        )

        // The order of these checks matters. With process null, a null request is not reported
        // here, because the outcome is left to the completion. The request-null case comes next so
        // the two branches below can use request safely. Only false needs an explicit process
        // call, while true leaves processing to the call itself.
        when {
            (process == null) -> {
                //  now we should await for a final result to be delivered to the completion
                log("Configuration will start if a request can be obtained")
            }
            (request == null) -> {
                //  no request could be obtained
                log("Could not get request id for configuration")
            }
            (process == false) -> {
                //  we need to explicitly process the request ourselves
                log("Got request id for configuration of store with acquirer store id '%s': (%s, %s) -> %s",
                    acquirerStoreId, request.id, request.requestCode ?: "no code", request.action)
                // Reached only when process was false. Per the comment above, configuration does
                // not proceed until the request is processed here.
                request.process()
            }
            else -> {
                //  the request is processed without further action
                log("Got request id for configuration of store with acquirer store id '%s': (%s, %s) -> %s",
                    acquirerStoreId, request.id, request.requestCode ?: "no code", request.action)

            }
        }

        return request

    }


    /**
     * locale may be null. A null request is checked against the supported actions before logging.
     */
    @JvmStatic fun configureAtRenbezaSample(
        client: Client,
        locale: Locale? = null,
        requestCode: Long? = null
    ): Request? {

        val log = client.log

        /**
         * Prepare request logging helper to later easily
         * log a _configuration_ request result.
         *
         * @param result either the selected store, or null if failure
         * @param failure failure occurred when requesting configuration, or `null` if result was `non-null`
         */
        fun logConfiguration(
            result: Store?,
            failure: Failure?,
            client: Client,
            log: Logger
        ) {

            if (failure != null) {
                //  something went wrong
                val exception = failure.asFailureException()
                log(exception, "Could not process configuration")

            } else {
                //  we configured a specific store
                val descriptor = client.clientManager.capabilities?.descriptor
                log("Configured Renbeza: %s -> %s", result, descriptor)
            }

        }

        //  request the configuration to be done at Renbeza
        val request = ConfigureAtRenbeza.Caller.call(
            client.configManager,
            locale,
            requestCode = requestCode,
            callback = { result, failure ->
                logConfiguration(result, failure, client, log)
            }
        )

        // A null request is told apart by the supported actions in the capabilities. If the
        // capabilities or the entry are missing, the lookup yields null rather than NONE, and the
        // generic message is logged.
        if (request == null) {
            //  tell apart an unsupported action from other problems
            val compatibility =
                client.clientManager.capabilities?.supportedActions?.get(ConfigureAtRenbeza::class.java)
            if (compatibility == ClientCompatibility.NONE) {
                log("ConfigureAtRenbeza not supported")
            } else {
                log("Could not get request id for configuration")
            }
        } else {
            log("Got request id for configuration: (%s, %s) -> %s",
                request.id, request.requestCode ?: "no code", request.action)
        }

        return request

    }


    /**
     * Nothing is returned. The request is not kept, and the result only arrives through logLogin.
     */
    @JvmStatic fun loginRenbezaNonBlockingSample(
        client: Client,
        credentials: RenbezaCredentials,
        force: Boolean = false,
        requestCode: Long? = null
    ) {

        val log = client.log

        /**
         * Placeholder for persisting Renbeza's app id;
         * this sample only logs it.
         *
         * @param appId Renbeza's app id
         */
        fun saveAppId(appId: String, log: Logger) {
            log("SAVE RENBEZA APP ID: %s", appId)
        }

        /**
         * Prepare request logging helper to later easily
         * log a _login_ request result.
         *
         * @param credentials defined credentials if credential based login, or null
         * @param result true if Renbeza is ready to record payment requests, false if Renbeza is already logged in
         * @param failure failure occurred when requesting login, or `null` if result was `non-null`
         */
        fun logLogin(
            credentials: RenbezaCredentials?,
            result: Boolean?,
            failure: Failure?,
            client: Client,
            log: Logger
        ) {

            // The descriptor is read before branching, so the app id below is saved on failure as
            // well as on success.
            val descriptor = client.clientManager.capabilities?.descriptor

            if (failure != null) {
                //  something went wrong
                val exception = failure.asFailureException()
                // The failure's request id is logged so the message can be matched to the request.
                log(exception, "Could not process login: %s", failure.requestId)

            } else {
                //  we got logged in
                if (result == true) {
                    log("Renbeza login: %s -> %s", credentials, descriptor)
                } else {
                    log("Renbeza already logged in: %s", descriptor)
                }
            }

            //  let's save Renbeza's app id for future use
            val appId = descriptor?.appId ?: return
            // Reached only when both the descriptor and its appId are non-null. Otherwise the
            // helper returns without saving.
            saveAppId(appId, log)

        }

        LoginRenbeza.Caller.call(
            client.configManager,
            credentials,
            force,
            requestCode = requestCode,
            callback = { result, failure ->
                logLogin(credentials, result, failure, client, log)
            }
        )

    }


    /**
     * force and locale are passed through. A null request is checked for unsupported support the
     * same way as configuration.
     */
    @JvmStatic fun loginAtRenbezaSample(
        client: Client,
        force: Boolean = false,
        locale: Locale? = null,
        requestCode: Long? = null
    ): Request? {

        val log = client.log

        /**
         * Placeholder for persisting Renbeza's app id;
         * this sample only logs it.
         *
         * @param appId Renbeza's app id
         */
        fun saveAppId(appId: String, log: Logger) {
            log("SAVE RENBEZA APP ID: %s", appId)
        }

        /**
         * Prepare request logging helper to later easily
         * log a _login_ request result.
         *
         * @param result true if Renbeza is ready to record payment requests, false if Renbeza is already logged in
         * @param failure failure occurred when requesting login, or `null` if result was `non-null`
         */
        fun logLogin(
            result: Boolean?,
            failure: Failure?,
            client: Client,
            log: Logger
        ) {

            val descriptor = client.clientManager.capabilities?.descriptor

            if (failure != null) {
                //  something went wrong
                val exception = failure.asFailureException()
                log(exception, "Could not process login")

            } else {
                //  we got logged in
                if (result == true) {
                    log("Renbeza login: %s", descriptor)
                } else {
                    log("Renbeza already logged in: %s", descriptor)
                }
            }

            //  let's save Renbeza's app id for future use
            val appId = descriptor?.appId ?: return
            saveAppId(appId, log)

        }

        val request = LoginAtRenbeza.Caller.call(
            client.configManager,
            force,
            requestCode = requestCode,
            locale = locale,
            callback = { result, failure ->
                logLogin(result, failure, client, log)
            }
        )

        // Same check as for configuration: only an explicit NONE entry is reported as unsupported.
        if (request == null) {
            //  tell apart an unsupported action from other problems
            val compatibility =
                client.clientManager.capabilities?.supportedActions?.get(LoginAtRenbeza::class.java)
            if (compatibility == ClientCompatibility.NONE) {
                log("LoginAtRenbeza not supported")
            } else {
                log("Could not get request id for login")
            }
        } else {
            log("Got request id for login: (%s, %s) -> %s",
                request.id, request.requestCode ?: "no code", request.action)
        }

        return request

    }



    /**
     * The handler's callbacks replace a completion lambda. The Boolean comes straight from
     * ConfigManager.Caller.call and is returned unchanged. The default request code is 1001.
     */
    @JvmStatic fun configManagerCallLaunchRenbezaSample(
        client: Client,
        requestCode: Long? = 1001
    ): Boolean {

        val logger = client.log
        // Captured before the call, so onSuccess can compare the state before and after the
        // launch.
        val resumedBefore = if (client.clientManager.resumed) "resumed" else "in background"

        /**
         * Implement a [LaunchHandler] if you want to pass POS specific data
         * to Renbeza.
         */
        class LaunchHandler : LaunchRenbeza, RequestHandler {

            /**
             * Returned as the launch action and named as a hint.
             */
            override val action: String =
                "pos-launch-action-hint"

            /**
             * Options set here are on the request that onSuccess later reads. The appLocale set
             * here is what onSuccess logs as the launch locale. The posData calls chain, so both
             * keys land on the same options.
             */
            override fun onRequestOptions(request: Request, options: RequestOptions) {
                //  run Renbeza with a US English locale
                options.appLocale = Locale.US

                //  add some POS data to the request
                options.posData("pos-key1", 42).posData("pos-key2", false)
            }

            override fun onRequest(request: Request) {
                //  record interesting data about the request
                logger("Request obtained: %s", request)
            }

            /**
             * A null request means no request was obtained, so the format string changes to match.
             * The failure is the single format argument in both cases.
             */
            override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
                //  some failure handling...
                val failureMessage =
                    if (request == null) "Could not get request id for launch: %s"
                    else "Could not process launch: $request -> %s"
                logger(failure.asFailureException(request), failureMessage, failure)
            }

            override fun onSuccess(request: Request, result: Boolean) {
                //  did we target an app in focus
                //  or did we cause the target app to resume?
                val descriptor = request.capabilities.descriptor
                val resumedNow = if (client.clientManager.resumed) "resumed" else "in background"
                if (result) {
                    // "unknown" is used only if appLocale is null when success arrives.
                    val locale = request.options?.appLocale ?: "unknown"
                    logger("Launched Renbeza app with %s locale, pos app %s (was %s): %s", locale, resumedNow, resumedBefore, descriptor)
                } else {
                    logger("Could not launch Renbeza app, pos app %s (was %s): %s", resumedNow, resumedBefore, descriptor)
                }
            }

            /**
             * The qualified super picks RequestHandler's default onFinal. Dropping that call skips
             * the default final handling after this log line. requestCode may be
             * null here.
             */
            override fun onFinal(
                manager: Manager<*>,
                requestCode: Long?,
                request: Request,
                produced: Any?
            ) {

                logger("Completed launch: %s -> %s", requestCode, request?.state)

                //  continue with the default final handling
                super<RequestHandler>.onFinal(manager, requestCode, request, produced)

            }

        }

        /**
         * Call using your delegate
         */
        return client.configManager.call(
            LaunchHandler(),
            requestCode
        )

    }



    /**
     * A must be both a ConfigAction and a RequestHandler. One object therefore supplies the action
     * and receives its callbacks, as LaunchHandler does above.
     */
    @JvmStatic fun <A> configManagerCallSample(
        client: Client,
        action: A,
        requestCode: Long? = null
    ): Boolean where A : ConfigAction<*>, A : RequestHandler {

        /**
         * Call another action
         */
        return client.configManager.call(
            action,
            requestCode
        )

    }



    @JvmStatic fun loginRenbezaDelegateSample(
        client: Client,
        credentials: RenbezaCredentials,
        force: Boolean = false,
        requestCode: Long? = null
    ): Request? {

        val log = client.log

        /**
         * Prepare a credentials delegate to pass on to
         * a call to "LoginRenbeza"
         */
        val sampleDelegate = LoginRenbezaOnCredentials { request, step, _, completion ->

            if (step == LoginRenbeza.State.ENTER_CREDENTIALS) {
                //  opt to continue the login using defined credentials
                completion(request, credentials)
            } else {
                //  otherwise abort the login
                completion.abort(request, 42,"invalid credentials")
            }

        }


        /**
         * Prepare request logging helper to later easily
         * log a _login_ request result.
         *
         * @param credentials defined credentials if credential based login, or null
         * @param result true if Renbeza is ready to record payment requests, false if Renbeza is already logged in
         * @param failure failure occurred when requesting login, or `null` if result was `non-null`
         */
        fun logLogin(
            credentials: RenbezaCredentials?,
            result: Boolean?,
            failure: Failure?,
            client: Client,
            log: Logger
        ) {

            if (failure != null) {
                //  something went wrong
                val exception = failure.asFailureException()
                log(exception, "Could not process login: %s", failure.requestId)

            } else {
                //  we got logged in
                val descriptor = client.clientManager.capabilities?.descriptor
                if (result == true) {
                    log("Renbeza login: %s -> %s", credentials, descriptor)
                } else {
                    log("Renbeza already logged in: %s", descriptor)
                }

            }

        }


        // The delegate answers with the given credentials only at the ENTER_CREDENTIALS step. Any
        // other step aborts the login with code 42.
        val request = LoginRenbeza.Caller.call(
            client.configManager,
            sampleDelegate,
            force,
            requestCode = requestCode,
            callback = { result, failure ->
                logLogin(credentials, result, failure, client, log)
            }
        )

        if (request == null) {
            log("Could not get request id for login")
        } else {
            log("Got request id for login: %s -> %s",
                request.id, request.requestCode ?: "no code", request.action)
        }

        return request

    }


    @JvmStatic fun loginRenbezaSample(
        client: Client,
        credentials: RenbezaCredentials,
        force: Boolean = false,
        requestCode: Long? = null
    ): Request? {

        val log = client.log

        /**
         * Placeholder for persisting Renbeza's app id;
         * this sample only logs it.
         *
         * @param appId Renbeza's app id
         */
        fun saveAppId(appId: String, log: Logger) {
            log("SAVE RENBEZA APP ID: %s", appId)
        }

        /**
         * Prepare request logging helper to later easily
         * log a _login_ request result.
         *
         * @param credentials defined credentials if credential based login, or null
         * @param result true if Renbeza is ready to record payment requests, false if Renbeza is already logged in
         * @param failure failure occurred when requesting login, or `null` if result was `non-null`
         */
        fun logLogin(
            credentials: RenbezaCredentials?,
            result: Boolean?,
            failure: Failure?,
            client: Client,
            log: Logger
        ) {

            val descriptor = client.clientManager.capabilities?.descriptor

            if (failure != null) {
                //  something went wrong
                val exception = failure.asFailureException()
                log(exception, "Could not process login: %s", failure.requestId)

            } else {
                //  we got logged in
                if (result == true) {
                    log("Renbeza login: %s -> %s", credentials, descriptor)
                } else {
                    log("Renbeza already logged in: %s", descriptor)
                }
            }

            //  let's save Renbeza's app id for future use
            val appId = descriptor?.appId ?: return
            saveAppId(appId, log)

        }


        val request = LoginRenbeza.Caller.call(
            client.configManager,
            credentials,
            force,
            requestCode = requestCode,
            callback = { result, failure ->
                logLogin(credentials, result, failure, client, log)
            }
        )

        if (request == null) {
            log("Could not get request id for login")
        } else {
            log("Got request id for login: %s -> %s",
                request.id, request.requestCode ?: "no code", request.action)
        }

        return request

    }


    /**
     * The unlock token is passed as a CharArray and joined to the credentials before the call.
     */
    @JvmStatic fun unlockRenbezaSample(
        client: Client,
        credentials: RenbezaCredentials,
        unlockToken: CharArray
    ): Request? {

        val log = client.log

        /**
         * Prepare request logging helper to later easily
         * log a _login and unlock_ request result.
         * The login is done on credentials combined
         * with an unlock token.
         *
         * @param result true if Renbeza is ready to record payment requests, false if Renbeza is already logged in
         * @param failure failure occurred when requesting login, or `null` if result was `non-null`
         */
        fun logLoginAndUnlock(
            result: Boolean?,
            failure: Failure?,
            client: Client,
            log: Logger
        ) {

            if (failure != null) {
                //  something went wrong
                val exception = failure.asFailureException()
                // The completion does not inspect result, so success is always logged as logged in
                // and unlocked.
                log(exception, "Could not process login and unlock")

            } else {
                //  we got logged in
                val descriptor = client.clientManager.capabilities?.descriptor
                log("Renbeza login and unlocked: %s", descriptor)
            }

        }

        // The unlock token is combined with the credentials through plus. No force flag or request
        // code is passed, so the call's defaults apply.
        val request = LoginRenbeza.Caller.call(
            client.configManager,
            credentials.plus(unlockToken),
            callback = { result, failure ->
                logLoginAndUnlock(result, failure, client, log)
            }
        )

        if (request == null) {
            log("Could not get request id for login and unlock")
        } else {
            log("Got request id for login and unlock: %s -> %s", request.id, request.action)
        }

        return request

    }

}
