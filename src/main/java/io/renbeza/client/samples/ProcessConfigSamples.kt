package io.renbeza.client.samples

import io.renbeza.client.Action
import io.renbeza.client.Capabilities
import io.renbeza.client.Chunkable
import io.renbeza.client.ChunkedList
import io.renbeza.client.processChunks
import io.renbeza.client.Client
import io.renbeza.client.ClientCompatibility
import io.renbeza.client.Descriptor
import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Processed
import io.renbeza.client.Readiness
import io.renbeza.client.Request
import io.renbeza.client.RequestHandler
import io.renbeza.client.RenbezaKey
import io.renbeza.client.RenbezaKeyTypes
import io.renbeza.client.config.ConfigManager
import io.renbeza.client.config.ConfigureAtRenbeza
import io.renbeza.client.config.ConfigureRenbeza
import io.renbeza.client.config.ConfigureRenbezaOnStoreCallback
import io.renbeza.client.config.GetRenbezaKey
import io.renbeza.client.config.LoginAtRenbeza
import io.renbeza.client.config.LoginRenbeza
import io.renbeza.client.config.ReleaseRenbeza
import io.renbeza.client.config.StoreReference
import io.renbeza.client.config.acquirerStoreIdReferenceOf
import io.renbeza.client.domain.RenbezaCredentials
import io.renbeza.client.domain.Store
import io.renbeza.client.domain.Terminal
import io.renbeza.client.domain.UsernamePassword
import io.renbeza.client.domain.usernamePasswordOf
import io.renbeza.client.sinceLastUpdate
import io.renbeza.client.supportedAction

import java.util.Locale

import kotlin.jvm.JvmStatic

/**
 * Renbeza configuration sample code.
 */
@Suppress("UNUSED_VARIABLE", "UNCHECKED_CAST")
object ProcessConfigSamples {

    /**
     * Sample code for getting a unique identifier for a request to configure Renbeza.
     *
     * @param[log] A logger for logging.
     * @param[requestCode] The POS defined request code.
     * @param[requested] The requested action, see [ConfigureRenbeza] (don't care, only for logging sample).
     * @param[compatibility] The client compatibility for how to handle this request. See [configureRenbezaSample].
     * @param[request] The request to process, see [Request].
     */
    @JvmStatic
    fun processConfigureRenbeza(log: Logger, requestCode: Long, requested: Any, compatibility: ClientCompatibility?, request: Request) {

        log("Got request id for configuration: (%s, %s) -> %s", request.id, requestCode, requested)

        if (compatibility != null) {

            // means we override the default so the request is processed the way we want
            request.options?.compatibility = compatibility

        } else if (request.supportedAction() != ClientCompatibility.FULL) {

            // the request is not fully supported, so only partial compatibility is used for this request
            request.options?.compatibility = ClientCompatibility.PARTIAL
        }

        // now we go with the (possibly changed) compatibility
        request.process()
    }

    /**
     * Sample code for getting a unique identifier for a request to configure Renbeza.
     *
     * @param[log] A logger for logging.
     * @param[reference] A store reference to resolve the store with, see [StoreReference].
     * @param[partnerTerminalId] A partner terminal id to explicitly resolve a terminal for the store with.
     * @param[requestCode] The POS defined request code.
     * @param[requested] The requested action, see [ConfigureRenbeza] (don't care, only for logging sample).
     * @param[request] The request to process, see [Request].
     */
    @JvmStatic
    fun processConfigureRenbezaByStoreReference(log: Logger, reference: StoreReference<*>?, partnerTerminalId: String?, requestCode: Long, requested: Any, request: Request) {

        val referenceString = reference?.toString(true) ?: "random acquirer store id"
        log("Got request id for configuration of store with store reference and partner terminal id: ('%s', '%s') -> (%s, %s) -> %s", referenceString, partnerTerminalId ?: "no partner terminal id", request.id, requestCode, requested)

        request.process() // here we ONLY use the defaults
    }

    /**
     * Sample code for getting a unique identifier for a request to launch Renbeza.
     *
     * @param[log] A logger for logging.
     * @param[requested] The requested action (don't care, only for logging sample).
     * @param[locale] The locale to use in Renbeza (may be null).
     * @param[request] The request to process, see [Request].
     */
    @JvmStatic
    fun processLaunchRenbeza(log: Logger, requested: Any, locale: Locale?, request: Request) {

        log("Got request id for launch: (%s, %d) -> %s", request.id, request.requestCode, requested)

        // override the default options
        request.options?.apply {
            // the locale to use in Renbeza
            appLocale = locale

            // some POS data for the request
            posData("pos-key1", 42).posData("pos-key2", false)
        }

        // pass request for processing to Renbeza
        request.process()
    }

    /**
     * Sample code for getting a unique identifier for a request to configure Renbeza.
     *
     * @param[log] A logger for logging.
     * @param[requestCode] The POS defined request code (may be null).
     * @param[requested] The requested action, see [ConfigureAtRenbeza] (don't care, only for logging sample).
     * @param[request] The request to process, see [Request].
     */
    @JvmStatic
    fun processConfigureAtRenbeza(log: Logger, requestCode: Long?, requested: Any, locale: Locale?, request: Request) {

        log("Got request id for configuration: (%s, %s) -> %s", request.id, requestCode ?: "no code", requested)

        // override the default locale
        request.options?.apply {
            appLocale = locale
        }

        // process
        request.process()
    }

    /**
     * Sample code for getting a unique identifier for a request to configure Renbeza (early results).
     *
     * @param[log] A logger for logging.
     * @param[requestCode] The POS defined request code (may be null).
     * @param[requested] The requested action, see [ConfigureAtRenbeza] (don't care, only for logging sample).
     * @param[request] The request to process, see [Request].
     */
    @JvmStatic
    fun processConfigureAtRenbezaWithEarlyResult(log: Logger, requestCode: Long?, requested: Any, locale: Locale?, request: Request) {

        log("Got request id for configuration: (%s, %s) -> %s", request.id, requestCode ?: "no code", requested)

        // override the default locale
        request.options?.apply {
            appLocale = locale
        }

        // process
        request.process()
    }

    /**
     * Sample code for getting a unique identifier for a request to perform a login at Renbeza.
     *
     * @param[log] A logger for logging.
     * @param[requestCode] The POS defined request code (may be null).
     * @param[requested] The requested action, see [LoginAtRenbeza] (don't care, only for logging sample).
     * @param[request] The request to process, see [Request].
     */
    @JvmStatic
    fun processLoginAtRenbeza(log: Logger, requestCode: Long?, requested: Any, locale: Locale?, request: Request) {

        log("Got request id for login: (%s, %s) -> %s", request.id, requestCode ?: "no code", requested)

        // override the default locale
        request.options?.apply {
            appLocale = locale
        }

        // process
        request.process()
    }

    /**
     * Sample code for getting a unique identifier for a request to perform a login at Renbeza.
     *
     * @param[log] A logger for logging.
     * @param[requestCode] The POS defined request code (may be null).
     * @param[requested] The requested action, see [LoginRenbeza] (don't care, only for logging sample).
     * @param[request] The request to process, see [Request].
     */
    @JvmStatic
    fun processLoginRenbezaPosAppEncryption(log: Logger, requestCode: Long?, requested: Any, request: Request) {

        log("Got request id for login: (%s, %s) -> %s", request.id, requestCode ?: "no code", requested)

        // process
        request.process()
    }

    /**
     * Sample code for getting a unique identifier for a request to perform a login at Renbeza.
     *
     * @param[log] A logger for logging.
     * @param[requestCode] The POS defined request code (may be null).
     * @param[requested] The requested action, see [LoginRenbeza] (don't care, only for logging sample).
     * @param[request] The request to process, see [Request].
     */
    @JvmStatic
    fun processLoginRenbeza(log: Logger, requestCode: Long?, requested: Any, request: Request) {

        log("Got request id for login: (%s, %s) -> %s", request.id, requestCode ?: "no code", requested)

        // process, nothing special here
        request.process()
    }

    /**
     * Sample code for getting a unique identifier for a request to perform a login at Renbeza.
     *
     * @param[log] A logger for logging.
     * @param[requestCode] The POS defined request code (may be null).
     * @param[requested] The requested action, see [LoginRenbeza] (don't care, only for logging sample).
     * @param[request] The request to process, see [Request].
     */
    @JvmStatic
    fun processLoginRenbezaSdkEncryption(log: Logger, requestCode: Long?, requested: Any, request: Request) {

        log("Got request id for login: (%s, %s) -> %s", request.id, requestCode ?: "no code", requested)

        // process
        request.process()
    }

    /**
     * Sample code for getting a unique identifier for a request to release Renbeza.
     *
     * @param[log] A logger for logging.
     * @param[requestCode] The POS defined request code (may be null).
     * @param[requested] The requested action, see [ReleaseRenbeza] (don't care, only for logging sample).
     * @param[request] The request to process, see [Request].
     */
    @JvmStatic
    fun processReleaseRenbeza(log: Logger, requestCode: Long?, requested: Any, request: Request) {

        log("Got request id for release: (%s, %s) -> %s", request.id, requestCode ?: "no code", requested)

        // process, nothing special here
        request.process()
    }

    /**
     * Sample code for getting a unique identifier for a request to unlock Renbeza.
     *
     * @param[log] A logger for logging.
     * @param[requestCode] The POS defined request code (may be null).
     * @param[requested] The requested action (don't care, only for logging sample).
     * @param[request] The request to process, see [Request].
     */
    @JvmStatic
    fun processUnlockRenbeza(log: Logger, requestCode: Long?, requested: Any, request: Request) {

        log("Got request id for unlock: (%s, %s) -> %s", request.id, requestCode ?: "no code", requested)

        // process, nothing special here
        request.process()
    }

    /**
     * Sample code for getting a unique identifier for a request to perform a login at Renbeza with wrong credentials first.
     *
     * @param[log] A logger for logging.
     * @param[requestCode] The POS defined request code (may be null).
     * @param[requested] The requested action, see [LoginRenbeza] (don't care, only for logging sample).
     * @param[request] The request to process, see [Request].
     */
    @JvmStatic
    fun processWrongLoginRenbeza(log: Logger, requestCode: Long?, requested: Any, request: Request) {

        log("Got request id for login: (%s, %s) -> %s", request.id, requestCode ?: "no code", requested)

        // process, nothing special here
        request.process()
    }

    /**
     * Sample code for getting a unique identifier for a request to configure Renbeza using an acquirer store id.
     *
     * @param[log] A logger for logging.
     * @param[acquirerStoreId] The acquirer store id for the store to configure with.
     * @param[requestCode] The POS defined request code.
     * @param[requested] The requested action, see [ConfigureRenbeza] (don't care, only for logging sample).
     * @param[request] The request to process, see [Request].
     */
    @JvmStatic
    fun processConfigureRenbezaByAcquirerStoreId(log: Logger, acquirerStoreId: String, requestCode: Long, requested: Any, request: Request) {

        log("Got request id for configuration of store with acquirer store id: '%s' -> (%s, %s) -> %s", acquirerStoreId, request.id, requestCode, requested)

        request.process() // here we ONLY use the defaults
    }

    /**
     * Sample code for a simple processing of a request.
     *
     * @param[request] The request to process, see [Request].
     */
    @JvmStatic
    fun processRequest(request: Request) {
        request.process()
    }

    /*
     * Configure at Renbeza.
     */
    @Suppress("SENSELESS_COMPARISON")
    @JvmStatic
    fun configureAtRenbezaSample(client: Client, locale: Locale? = null, requestCode: Long? = null): Boolean {

        val log = client.log

        // we use one listener for catching all results (error via logging, success and progress)
        val requested = object: ConfigureAtRenbeza, RequestHandler {

            override val processingUpdates: Boolean
                get() = true

            override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
                val msg = when {
                    request == null -> {
                        when (failure.code) {
                            200 -> {
                                val capabilities = client.clientManager.capabilities
                                val compat = capabilities?.supportedActions?.get(ConfigureAtRenbeza::class.java)
                                "ConfigureAtRenbeza not fully supported: $compat"
                            }
                            else -> "Could not get request id for configuration: %s"
                        }
                    }
                    else -> "Could not process configuration: $request"
                }
                log(failure.asFailureException(request), msg, failure)
            }

            override fun onProcessing(request: Request, update: String?) {
                log("Request %s ~%d ms ago in Renbeza: %s -> POS app resumed: %s", update, request.sinceLastUpdate(), request, client.clientManager.resumed)
            }

            override fun onSuccess(request: Request, result: Store) {
                log("Configured Renbeza: %s -> %s", result, request.capabilities.descriptor)
            }
        }

        val success = client.configManager.requestFor(requested, requestCode) {
            processConfigureAtRenbeza(log, requestCode, requested, locale, it)
        }

        return success
    }

    /*
     * Configure at Renbeza with an early result.
     */
    @Suppress("SENSELESS_COMPARISON")
    @JvmStatic
    fun configureAtRenbezaWithEarlyResultSample(client: Client, locale: Locale? = null, requestCode: Long? = null): Boolean {

        val log = client.log

        // we use one listener for catching all results (error via logging, success and progress)
        val requested = object: ConfigureAtRenbeza, RequestHandler {

            override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
                val msg = when {
                    request == null -> {
                        when (failure.code) {
                            200 -> {
                                val capabilities = client.clientManager.capabilities
                                val compat = capabilities?.supportedActions?.get(ConfigureAtRenbeza::class.java)
                                "ConfigureAtRenbeza not fully supported: $compat"
                            }
                            else -> "Could not get request id for configuration: %s"
                        }
                    }
                    else -> "Could not process configuration: $request"
                }
                log(failure.asFailureException(request), msg, failure)
            }

            override fun onProcessing(request: Request, update: String?) {
                log("Request %s ~%d ms ago in Renbeza: %s -> POS app resumed: %s", update, request.sinceLastUpdate(), request, client.clientManager.resumed)
            }

            override fun onResult(request: Request, result: Store?, failure: Failure?) {
                log("Configured early result: %s -> (%s, %s)", request, result ?: "no store", failure ?: "no failure")
            }

            override fun onSuccess(request: Request, result: Store) {
                log("Configured Renbeza: %s = %s -> %s", result, request.capabilities.terminal, request.capabilities.descriptor)
            }

            override val earlyResult: Boolean
                get() = true

            override val processingUpdates: Boolean
                get() = true
        }

        val success = client.configManager.requestFor(requested, requestCode) {
            processConfigureAtRenbezaWithEarlyResult(log, requestCode, requested, locale, it)
        }

        return success
    }

    /*
     * Login at Renbeza.
     */
    @JvmStatic
    fun loginAtRenbezaSample(client: Client, force: Boolean = false, locale: Locale? = null, requestCode: Long? = null): Boolean {

        val log = client.log

        // captured under another name, as the listener's own 'force' property would shadow the parameter
        val forceLogin = force

        // we use one listener for catching all results (error via logging, success and progress)
        val requested = object: LoginAtRenbeza, RequestHandler {

            override val force: Boolean get() = forceLogin

            override val processingUpdates: Boolean get() = true

            override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
                val msg = when {
                    request == null -> {
                        when (failure.code) {
                            200 -> {
                                val capabilities = client.clientManager.capabilities
                                val compat = capabilities?.supportedActions?.get(LoginAtRenbeza::class.java)
                                "LoginAtRenbeza not fully supported: $compat"
                            }
                            else -> "Could not get request id for login: %s"
                        }
                    }
                    else -> "Could not process login: $request"
                }
                log(failure.asFailureException(request), msg, failure)
            }

            override fun onProcessing(request: Request, update: String?) {
                log("Request %s ~%d ms ago in Renbeza: %s -> POS app resumed: %s", update, request.sinceLastUpdate(), request, client.clientManager.resumed)
            }

            override fun onSuccess(request: Request, result: Boolean) {
                val descriptor: Descriptor? = request.capabilities.descriptor
                val appId = descriptor?.appId
                saveRenbezaAppId(appId)
                if (result) {
                    log("Renbeza login: %s -> %s", appId, descriptor)
                } else {
                    log("Renbeza already logged in: %s -> %s", appId, descriptor)
                }
            }

            // placeholder for persisting the Renbeza app id in the POS
            fun saveRenbezaAppId(appId: String?) {
                log("SAVE RENBEZA APP ID: %s", appId)
            }
        }

        val success = client.configManager.requestFor(requested, requestCode) {
            processLoginAtRenbeza(log, requestCode, requested, locale, it)
        }

        return success
    }

    /*
     * Login at Renbeza with POS app side encryption.
     */
    @JvmStatic
    fun loginRenbezaPosAppEncryptionSample(client: Client, username: CharArray, password: CharArray, force: Boolean = true, requestCode: Long? = null): Boolean {

        val log = client.log

        // we use one listener for catching all results (error via logging, success and progress)
        val requested = PosAppEncryptionLogin(force, username, password, log)

        val success = client.configManager.requestFor(requested, requestCode) {
            processLoginRenbezaPosAppEncryption(log, requestCode, requested, it)
        }

        return success
    }

    /*
     * Login at Renbeza with server side encryption.
     */
    @Suppress("CAST_NEVER_SUCCEEDS")
    @JvmStatic
    fun loginRenbezaPosServerSideEncryptionSample(client: Client, username: CharArray, password: CharArray, force: Boolean = true, requestCode: Long? = 1234L): Boolean {

        val log = client.log

        // captured under another name, as the listener's own 'force' property would shadow the parameter
        val forceLogin = force

        // we use one listener for catching all results (error via logging, success and progress)
        val loginRenbeza = object: LoginRenbeza {

            var crypt: ByteArray? = null

            var keyName: String? = null

            override val force: Boolean get() = forceLogin

            override fun onCredentials(request: Request, state: LoginRenbeza.State, key: RenbezaKey, callback: Action.Callback<RenbezaCredentials>) { callback(request, usernamePasswordOf(username, crypt!!, keyName!!)) }

            override fun onSuccess(request: Request, result: Boolean) {
                val descriptor: Descriptor? = request.capabilities.descriptor
                if (result) {
                    log("Renbeza login: %s", descriptor)
                } else {
                    log("Renbeza already logged in: %s", descriptor)
                }
            }

            override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
                val msg = when (request) {
                    null -> "Could not get request id for login: %s"
                    else -> "Could not process login: $request"
                }
                log(failure.asFailureException(request), msg, failure)
            }
        }

        // gets the key to encrypt the password with, then logs in with the encrypted password
        val getRenbezaKey = object : GetRenbezaKey {

            override val type: RenbezaKeyTypes get() = RenbezaKeyTypes.PASSWORD

            override fun onSuccess(request: Request, result: RenbezaKey) {

                with (loginRenbeza) {
                    keyName = result.name
                    crypt  = result.encrypt(password)
                }

                client.configManager.requestFor(loginRenbeza, request.requestCode) { processRequest(it) }
            }
        }

        val success = client.configManager.requestFor(getRenbezaKey, requestCode) {
            processRequest(it)
        }
        return success

    }

    /*
     * Login at Renbeza with the given credentials, which are clobbered when the request is done.
     */
    @JvmStatic
    fun loginRenbezaSample(client: Client, credentials: RenbezaCredentials, force: Boolean = true, requestCode: Long? = null): Boolean {

        val log = client.log

        // copies of the original credentials to compare with after clobbering
        val originalUsername = (credentials as? UsernamePassword)?.username?.copyOf()
        val originalPassword = (credentials as? UsernamePassword)?.password?.password?.copyOf()

        // captured under another name, as the listener's own 'force' property would shadow the parameter
        val forceLogin = force

        // we use one listener for catching all results (error via logging, success and progress)
        val requested = object: LoginRenbeza, RequestHandler {

            override val force: Boolean get() = forceLogin

            override val processingUpdates: Boolean get() = true

            // placeholder for persisting the Renbeza app id in the POS
            fun saveRenbezaAppId(appId: String?) {
                log("SAVE RENBEZA APP ID: %s", appId)
            }

            override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
                val msg = when (request) {
                    null -> "Could not get request id for login: %s"
                    else -> "Could not process login: $request"
                }
                log(failure.asFailureException(request), msg, failure)
            }

            override fun onProcessing(request: Request, update: String?) {
                log("Request %s ~%d ms ago in Renbeza: %s -> POS app resumed: %s", update, request.sinceLastUpdate(), request, client.clientManager.resumed)
            }

            override fun onCredentials(request: Request, state: LoginRenbeza.State, key: RenbezaKey, callback: Action.Callback<RenbezaCredentials>) {
                val lockedMessage = if (request.capabilities.readiness?.locked == true) "is locked" else "is not locked"
                log("Renbeza %s, credentials state: %s", lockedMessage, state)
                callback(request, credentials)
            }

            override fun onFinal(manager: Manager<*>, requestCode: Long?, request: Request, produced: Any?) {
                (manager as ConfigManager).clobber(credentials)

                val username = (credentials as? UsernamePassword)?.username
                val password = (credentials as? UsernamePassword)?.password?.password

                log("Original credentials:  (username, password) = (%#s=%<s, %#s=%<s)", originalUsername, originalPassword)
                log("Clobbered credentials: (username, password) = (%#s=%<s, %#s=%<s)", username, password)

                super.onFinal(manager, requestCode, request, produced)
            }

            override fun onSuccess(request: Request, result: Boolean) {
                val capabilities = request.capabilities
                val readiness: Readiness? = capabilities.readiness
                val descriptor: Descriptor? = capabilities.descriptor
                val appId = descriptor?.appId
                saveRenbezaAppId(appId)
                log("Renbeza %s to app with app id: %s -> (authenticated, readiness) = (%s, %s) -> Renbeza app: %s", if (result) "login" else "already logged in", appId, readiness?.authenticated, readiness, descriptor)
            }
        }

        val success = client.configManager.requestFor(requested, requestCode) {
            processLoginRenbeza(log, requestCode, requested, it)
        }

        return success
    }

    /*
     * Login at Renbeza with SDK side encryption.
     */
    @JvmStatic
    fun loginRenbezaSdkEncryptionSample(client: Client, username: CharArray, password: CharArray, force: Boolean = true, requestCode: Long? = null): Boolean {

        val log = client.log

        // we use one listener for catching all results (error via logging, success and progress)
        val requested = SdkEncryptionLogin(force, username, password, log)

        val success = client.configManager.requestFor(requested, requestCode) {
            processLoginRenbezaSdkEncryption(log, requestCode, requested, it)
        }

        return success
    }

    /*
     * Release the active configuration in Renbeza.
     */
    @JvmStatic
    fun releaseRenbezaSample(client: Client, requestCode: Long? = null): Boolean {

        val log = client.log

        // we use one listener for catching all results (error via logging, success and progress)
        val requested = object: ReleaseRenbeza, RequestHandler {

            var oldConfigId: String? = null

            var oldStore: Store? = null

            override val processingUpdates: Boolean
                get() = true

            override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
                val msg = when {
                    failure.code == 200 -> "ReleaseRenbeza not supported: %s"
                    failure.code == 2950 -> "Renbeza app is not configured, nothing to release: %s"
                    request == null -> "Could not get request id for release Renbeza: %s"
                    else -> "Could not release Renbeza: $request"
                }
                log(failure.asFailureException(request), msg, failure)
            }

            override fun onProcessing(request: Request, update: String?) {
                log("Request %s ~%d ms ago in Renbeza: %s -> POS app resumed: %s", update, request.sinceLastUpdate(), request, client.clientManager.resumed)
            }

            override fun onRequest(request: Request) {
                // remember the current configuration to log it after the release
                with(request.capabilities.terminal) {
                    oldConfigId = this?.configId
                    oldStore = this?.store
                }
            }

            override fun onSuccess(request: Request, result: Capabilities) {

                with(result) {
                    log("Released Renbeza: %s = (store: %s (was %s), terminal: %s (was %s)) -> readiness: %s", result, store, oldStore, terminal, oldConfigId, readiness)
                }
            }
        }

        val success = client.configManager.requestFor(requested, requestCode) {
            processReleaseRenbeza(log, requestCode, requested, it)
        }

        return success
    }

    /*
     * Unlock Renbeza by logging in with the given credentials and unlock token.
     */
    @Suppress("CAST_NEVER_SUCCEEDS")
    @JvmStatic
    fun unlockRenbezaSample(client: Client, credentials: RenbezaCredentials, unlockToken: CharArray, requestCode: Long? = null): Boolean {

        val log = client.log

        // we use one listener for catching all results (error via logging, success and progress)
        val requested = LoginAndUnlock(log, credentials, unlockToken)

        val success = client.configManager.requestFor(requested, requestCode) {
            processUnlockRenbeza(log, requestCode, requested, it)
        }

        return success
    }

    /*
     * Login at Renbeza, first with empty credentials and then with the given ones.
     */
    @JvmStatic
    fun wrongLoginRenbezaSample(client: Client, credentials: RenbezaCredentials, requestCode: Long? = null): Boolean {

        val log = client.log

        // empty credentials
        val emptyCredentials = usernamePasswordOf(CharArray(0), CharArray(0))

        // we use one listener for catching all results (error via logging, success and progress)
        val requested = object: LoginRenbeza, RequestHandler {

            override val force: Boolean get() = true

            override val processingUpdates: Boolean get() = true

            override fun onProcessing(request: Request, update: String?) {
                log("Request %s ~%d ms ago in Renbeza: %s -> POS app resumed: %s", update, request.sinceLastUpdate(), request, client.clientManager.resumed)
            }

            override fun onCredentials(request: Request, state: LoginRenbeza.State, key: RenbezaKey, callback: Action.Callback<RenbezaCredentials>) {
                with(request.capabilities) {
                    val lockedMessage = if (readiness?.locked == true) "is locked" else "is not locked"
                    log("Renbeza %s, credentials state: %s", lockedMessage, state)
                }
                callback(request, when (state) {
                    LoginRenbeza.State.ENTER_CREDENTIALS -> emptyCredentials           // empty credentials when first asked
                    else -> credentials                                                // then the given credentials
                })
            }

            override fun onSuccess(request: Request, result: Boolean) {
                val descriptor: Descriptor? = request.capabilities.descriptor
                if (result) {
                    log("Renbeza login: %s -> %s", credentials, descriptor)
                } else {
                    log("Renbeza already logged in: %s", descriptor)
                }
            }

            override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
                val msg = when (request) {
                    null -> "Could not get request id for login: %s"
                    else -> "Could not process login: $request"
                }
                log(failure.asFailureException(request), msg, failure)
            }
        }

        val success = client.configManager.requestFor(requested, requestCode) {
            processWrongLoginRenbeza(log, requestCode, requested, it)
        }

        return success
    }

    /**
     * Configure Renbeza with the store of the given acquirer store id.
     *
     * @param[client] The client [Client] to use.
     * @param[acquirerStoreId] The acquirer store id of the store to configure with.
     * @param[requestCode] The POS defined request code.
     */
    @JvmStatic
    fun configureRenbezaByAcquirerStoreIdSample(client: Client, acquirerStoreId: String, requestCode: Long = 442L): Boolean {

        val log = client.log

        // we use one listener for catching all results (error via logging, success and progress)
        val requested = object: ConfigureRenbeza, RequestHandler {

            override val processingUpdates: Boolean
                get() = true

            override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
                when (failure.code) {
                    2400        -> log(failure.asFailureException(), "No such store: '$acquirerStoreId'")
                    2500        -> log(failure.asFailureException(), "No more terminals available")
                    else        -> when (request) {
                                        null -> log(failure.asFailureException(), "Could not get request id for configuration")
                                        else -> log(failure.asFailureException(), "Could not process configuration")
                                   }
                }
            }

            override fun onProcessing(request: Request, update: String?) {
                log("Request %s ~%d ms ago in Renbeza: %s -> POS app resumed: %s", update, request.sinceLastUpdate(), request, client.clientManager.resumed)
            }

            override fun onSuccess(request: Request, result: Store) {
                log("Configured Renbeza: %s = %s -> %s", result, request.capabilities.terminal, request.capabilities.descriptor)

                for (store in result.acquirerStores) {
                    log("- Associated acquire store: %s = %s -> matched: %s", store.acquirerStoreId, store, acquirerStoreId.equals(store.acquirerStoreId, ignoreCase = true))
                }
            }

            override fun onStore(request: Request, stores: List<Store>, callback: ConfigureRenbezaOnStoreCallback) {
                // the store is resolved by its acquirer store id
                callback(request, acquirerStoreIdReferenceOf(acquirerStoreId))
            }

        }

        val success = client.configManager.requestFor(requested, requestCode) {
            processConfigureRenbezaByAcquirerStoreId(log, acquirerStoreId, requestCode, requested, it)
        }

        return success
    }

    /**
     * Configure Renbeza with the store of the given store reference and an optional partner terminal id.
     *
     * If no store reference is given, a random store of the offered stores is used.
     *
     * @param[client] The client [Client] to use.
     * @param[storeReference] The store reference to resolve the store with (may be null).
     * @param[partnerTerminalId] The partner terminal id to explicitly use when configuring (may be null).
     * @param[requestCode] The POS defined request code.
     */
    @JvmStatic
    fun configureRenbezaByStoreReferenceAndPartnerTerminalIdSample(client: Client, storeReference: StoreReference<*>? = null, partnerTerminalId: String? = null, requestCode: Long = 443L): Boolean {

        val log = client.log

        // we use one listener for catching all results (error via logging, success and progress)
        val requested = object: ConfigureRenbeza, RequestHandler {

            override val processingUpdates: Boolean
                get() = true

            override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
                when (failure.code) {
                    2400        -> log(failure.asFailureException(), "No such store: '${storeReference?.toString(true) ?: "random"}'")
                    2550        -> log(failure.asFailureException(), "No such terminal: '$partnerTerminalId'")
                    2500        -> log(failure.asFailureException(), "No more terminals available")
                    else        -> when (request) {
                                        null -> log(failure.asFailureException(), "Could not get request id for configuration")
                                        else -> log(failure.asFailureException(), "Could not process configuration")
                                   }
                }
            }

            override fun onProcessing(request: Request, update: String?) {
                log("Request %s ~%d ms ago in Renbeza: %s -> POS app resumed: %s", update, request.sinceLastUpdate(), request, client.clientManager.resumed)
            }

            override fun onSuccess(request: Request, result: Store) {

                val capabilities = request.capabilities

                log("Configured Renbeza: %s = %s -> %s", result, capabilities.terminalConfigId, capabilities.descriptor)

                if (partnerTerminalId != null) {
                    val terminalConfigId = capabilities.terminalConfigId
                    val terminal: Terminal? = capabilities.terminal
                    log("Partner terminal id resolved to terminal id: %s => %s: %s", partnerTerminalId, terminalConfigId, terminal?.partnerId)
                }
            }

            override fun onStore(request: Request, stores: List<Store>, callback: ConfigureRenbezaOnStoreCallback) {
                // use the given store reference, else a random one of the offered stores
                val reference = storeReference ?: acquirerStoreIdReferenceOf(stores.random().acquirerStoreId)
                log("Store reference to resolve: '%s'", reference.toString(true))
                callback(request, reference, partnerTerminalId)
            }

        }

        val success = client.configManager.requestFor(requested, requestCode) {
            processConfigureRenbezaByStoreReference(log, storeReference, partnerTerminalId, requestCode, requested, it)
        }

        return success
    }

    /**
     * Configure Renbeza with the given store, or with a store matching the given store name.
     */
    @Suppress("SENSELESS_COMPARISON")
    @JvmStatic
    fun configureRenbezaSample(client: Client, store: Store? = null, storeName: String? = null, useQuery: Boolean = true, compatibility: ClientCompatibility? = null, requestCode: Long = 777L): Boolean {

        val log = client.log

        val requested = object: ConfigureRenbeza, RequestHandler {

            override val processingUpdates: Boolean
                get() = true

            override val query: String?
                get() = if (useQuery) storeName?.replace("NO_MATCH:",  "") else null

            override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
                val msg = when {
                    request == null -> "Could not get request id for configuration: %s"
                    failure.code == 800 && failure.detailedCode == 111 -> "Could not find store to configure for '${storeName}"
                    failure.code == 2500    -> "No more terminals available: %s"
                    else        -> {
                        val configured = if (request.capabilities.terminal != null) " - still configured" else "not configured"
                        "Could not process configuration: $request$configured"
                    }
                }
                log(failure.asFailureException(request), msg, failure)
            }

            override fun onProcessing(request: Request, update: String?) {
                log("Request %s ~%d ms ago in Renbeza: %s -> POS app resumed: %s", update, request.sinceLastUpdate(), request, client.clientManager.resumed)
            }

            override fun onSuccess(request: Request, result: Store) {
                log("Configured Renbeza: %s = %s -> %s", result, request.capabilities.terminal, request.capabilities.descriptor)
            }

            override fun onFinal(manager: Manager<*>, requestCode: Long?, request: Request, produced: Any?) {

                val processed: Processed? = manager.processed(request.id)
                if (processed != null) {
                    val logStats = CallbackStatsLogger(log)
                    logStats(processed.waitStats)
                    logStats(processed.execStats)
                    logStats(processed.respStats)
                }

                super.onFinal(manager, requestCode, request, produced)
            }

            override fun onStore(request: Request, stores: List<Store>, callback: ConfigureRenbezaOnStoreCallback) {

                val toConfigure = if (store != null) {

                    log("Provided store to configure: %s", store)

                    store

                } else {

                    // no specific target store given, we must select which store to
                    // connect to from the list of stores that will be given
                    var selected: Store? = null

                    if (!(callback as Chunkable).processChunks(stores) { element, endOfChunk, chunk, index -> checkStoreMatch(log, storeName, { selected = it }, callback, request, element, endOfChunk, chunk, index) }) {
                        log("Getting next potential chunk to test for '%s'", storeName)
                        return
                    }

                    log("Done processing final chunk: %s -> %s", callback, request)

                    val found = selected ?: run {
                        callback.abort(request, 111, "cannot find store to configure: '$storeName'")
                        return
                    }

                    request.log("Store to configure: %s -> %s", found, callback)

                    found
                }

                callback(request, toConfigure)
            }

        }

        val success = client.configManager.requestFor(requested, requestCode) {
            processConfigureRenbeza(log, requestCode, requested, compatibility, it)
        }

        return success
    }

    // returns whether to continue with the next store; a blank store name matches any store
    private fun checkStoreMatch(log: Logger, storeName: String?, setFound: (Store) -> Unit, callback: ConfigureRenbezaOnStoreCallback, request: Request, element: Store, endOfChunk: Boolean, chunk: ChunkedList.Chunk?, index: Int): Boolean {
        log("Store #%d in %s = %s", index, chunk, element)
        val match = if (storeName.isNullOrBlank()) true else element.name?.contains(storeName, ignoreCase = true) == true
        return when {
            match  -> {
                setFound(element)
                // no need to process more if match
                false
            }
            else   -> {
                when {
                    endOfChunk -> {
                        log("Done processing chunk, no match for store name '%s': %s -> %s", storeName, callback, request)
                        when {
                            storeName != null && !storeName.startsWith("NO_MATCH", ignoreCase = true) -> setFound(element)
                            else                                                                      -> {}
                        }
                    }
                    else       -> {}
                }
                true
            }
        }
    }

    /*
     * Launch Renbeza.
     */
    @JvmStatic
    fun launchRenbezaSample(client: Client, locale: Locale? = null, action: String? = null): Boolean {

        val log = client.log
        val type = if (client.clientManager.resumed) "resumed" else "in background"
        val requestCode: Long = 1001

        // we use one listener for catching all results (error via logging, success and progress)
        val requested =  RenbezaLaunch(action, client, log, type)

        return client.configManager.requestFor(requested, requestCode) { processLaunchRenbeza(log, requested, locale, it) }
    }
}
