/*
 * Routes the client's config actions through the shared request dispatcher. createConfigManager
 * narrows the registry to config actions and wraps it in ConfigRequestManager. For each outgoing
 * action, wrapAction turns a delegate into its concrete action, actionClass and lookup give its
 * metadata (message id, parameters, timeout, prompt messages, privileges), and createOperation
 * packs its arguments. Incoming messages pass through onMessage, which answers the app's
 * store-list and credentials prompts and hands every other message to the base dispatcher. clobber
 * wipes credential secrets, and classForMessage, actionClass and lookup each list the same eleven
 * action types.
 */
package io.renbeza.client.meta.actions

import android.os.PersistableBundle
import io.renbeza.client.Action
import io.renbeza.client.ActionDelegate
import io.renbeza.client.Manager
import io.renbeza.client.Privileges
import io.renbeza.client.RenbezaKey
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.chunk
import io.renbeza.client.config.ConfigAction
import io.renbeza.client.config.ConfigManager
import io.renbeza.client.config.ConfigureAtRenbeza
import io.renbeza.client.config.ConfigureRenbeza
import io.renbeza.client.config.ConfigureRenbezaOnStore
import io.renbeza.client.config.GetCapabilities
import io.renbeza.client.config.GetRenbezaKey
import io.renbeza.client.config.GetRuntime
import io.renbeza.client.config.GetStore
import io.renbeza.client.config.GetStores
import io.renbeza.client.config.LaunchRenbeza
import io.renbeza.client.config.LoginAtRenbeza
import io.renbeza.client.config.LoginRenbeza
import io.renbeza.client.config.ReleaseRenbeza
import io.renbeza.client.domain.RenbezaCredentials
import io.renbeza.client.domain.Store
import io.renbeza.client.domain.UsernamePassword
import io.renbeza.client.meta.activity.PageSettings
import io.renbeza.client.meta.bundle.RequestSender
import io.renbeza.client.meta.bundle3.MessageId
import io.renbeza.client.meta.bundle3.MessageRecord
import io.renbeza.client.meta.dispatch.ActionArguments
import io.renbeza.client.meta.dispatch.ActionMeta
import io.renbeza.client.meta.dispatch.ClientRequest
import io.renbeza.client.meta.dispatch.PrivilegeExpressions
import io.renbeza.client.meta.dispatch.RequestDispatcher
import io.renbeza.client.meta.dispatch.RequestOptionsImpl
import io.renbeza.client.meta.dispatch.RequestRegistry
import io.renbeza.client.meta.util.copyAndWipeChars
import io.renbeza.client.meta.util.copyAndWipeInts

/**
 * The [ConfigManager] of a client: its view of the shared request registry, filtered to config
 * actions. The handler reads client.configManager when it runs, as createManager does for
 * transactions.
 */
internal fun createConfigManager(requests: RequestRegistry<Action<*>>): ConfigManager =
    ConfigRequestManager(requests.withFilter(ConfigAction::class.java, "cfg"))

/**
 * API for configuring the Renbeza app: the config twin of TransactionRequestManager. Config
 * actions go out through [ConfigActionCodec]; the store and credentials prompts of the app are
 * answered through [ConfigureStoreAction] and [SetCredentialsAction].
 */
internal class ConfigRequestManager(requests: RequestRegistry<ConfigAction<*>>)
    : RequestDispatcher<ConfigAction<*>>(requests), ConfigManager {

    /** Config actions are identified in the config module of the message ids. */
    override val responseModule: Int get() = PageSettings.moduleId

    // Each request gets its own options, built from the message record that identifies it.
    override fun createOptions(requestId: MessageRecord) = RequestOptionsImpl(requestId)

    // by lazy defers building the sender and its codec until the registry is first read, so client
    // and log are not read while the object is still being constructed.
    override val registry by lazy { RequestSender<ConfigAction<*>>(this, ConfigActionCodec(client, log)) }

    /**
     * The arguments follow the order ConfigActionCodec writes them in. Actions without arguments,
     * and unknown ones, get arguments with no parameters.
     */
    override fun createOperation(action: ConfigAction<*>, operation: Int): ActionArguments<ConfigAction<*>>? {
        // Returns null when the action cannot be resolved or has no meta.
        val resolved = wrapAction(action) ?: return null
        // Meta is looked up for the resolved action, not the delegate, so a delegate's concrete
        // type decides the message id and parameters.
        val meta = actionClassOf(resolved) ?: return null
        // The when rebinds action to the resolved one. The argument order for each type must match
        // the ActionMeta params lookup declares: GetStores passes query then linked, matching its
        // param1 and param2.
        return when (val action = resolved) {
            is LaunchRenbeza -> ActionArguments(action, meta, operation, action.action)
            is ConfigureRenbeza -> ActionArguments(action, meta, operation, action.query)
            is ConfigureAtRenbeza -> ActionArguments(action, meta, operation, action.query)
            is GetStore -> ActionArguments(action, meta, operation, action.storeReference)
            is GetStores -> ActionArguments(action, meta, operation, action.query, action.linked)
            is LoginRenbeza -> ActionArguments(action, meta, operation, action.force)
            is LoginAtRenbeza -> ActionArguments(action, meta, operation, action.force)
            is GetRenbezaKey -> ActionArguments(action, meta, operation, action.type)
            else -> ActionArguments<ConfigAction<*>>(action, meta, operation)
        }
    }

    /**
     * A delegate stands for the action its identifier names, as TransactionFactory.wrapAction does
     * for transactions; a delegate of any other action yields null. Other actions are used as they
     * are.
     */
    fun wrapAction(action: ConfigAction<*>): ConfigAction<*>? = when (action) {
        is ActionDelegate -> {
            // type() takes a Manager<Action<*>>, so this config manager is cast up to it; the type
            // itself decides which wrapper is built.
            @Suppress("UNCHECKED_CAST")
            when (action.type(this as Manager<Action<*>>)) {
                // Nine of the eleven config types are listed. A delegate of ConfigureRenbeza or
                // ConfigureAtRenbeza falls to else and yields null, so createOperation returns
                // null for it.
                GetCapabilities::class.java -> GetCapabilitiesAction(action)
                GetRenbezaKey::class.java -> GetRenbezaKeyAction(action)
                GetRuntime::class.java -> GetRuntimeAction(action)
                GetStore::class.java -> GetStoreAction(action)
                GetStores::class.java -> GetStoresAction(action)
                LaunchRenbeza::class.java -> LaunchRenbezaAction(action)
                LoginAtRenbeza::class.java -> LoginAtRenbezaAction(action)
                LoginRenbeza::class.java -> LoginRenbezaAction(action)
                ReleaseRenbeza::class.java -> ReleaseRenbezaAction(action)
                else -> null
            }
        }
        else -> action
    }

    /**
     * Keep this in step with actionClass and lookup, so that each message id resolves to a class
     * that has meta.
     */
    override fun classForMessage(messageId: MessageId): Class<out ConfigAction<*>>? = when (messageId) {
        // Each id here is the same one lookup assigns to that class, so a message id leads to a
        // class and back to that class's meta. Adding an action needs an entry in all three
        // tables.
        PageSettings.ERROR_1000 -> ConfigureRenbeza::class.java
        PageSettings.ERROR_1010 -> ConfigureAtRenbeza::class.java
        PageSettings.ERROR_2000 -> GetStores::class.java
        PageSettings.ERROR_2100 -> GetStore::class.java
        PageSettings.ERROR_3000 -> LoginRenbeza::class.java
        PageSettings.ERROR_3010 -> LoginAtRenbeza::class.java
        PageSettings.ERROR_4100 -> GetCapabilities::class.java
        PageSettings.ERROR_4200 -> GetRuntime::class.java
        PageSettings.ERROR_4900 -> GetRenbezaKey::class.java
        PageSettings.ERROR_5000 -> LaunchRenbeza::class.java
        PageSettings.ERROR_9000 -> ReleaseRenbeza::class.java
        else -> null
    }

    // Maps an action to the config interface it implements. If one object implements several, the
    // first matching branch in this order wins.
    override fun actionClass(action: ConfigAction<*>): Class<out ConfigAction<*>>? = when (action) {
        is ConfigureRenbeza -> ConfigureRenbeza::class.java
        is ConfigureAtRenbeza -> ConfigureAtRenbeza::class.java
        is GetStores -> GetStores::class.java
        is GetStore -> GetStore::class.java
        is LoginRenbeza -> LoginRenbeza::class.java
        is LoginAtRenbeza -> LoginAtRenbeza::class.java
        is GetCapabilities -> GetCapabilities::class.java
        is GetRuntime -> GetRuntime::class.java
        is GetRenbezaKey -> GetRenbezaKey::class.java
        is LaunchRenbeza -> LaunchRenbeza::class.java
        is ReleaseRenbeza -> ReleaseRenbeza::class.java
        else -> null
    }

    /**
     * The privileges are those the action interfaces @Require. Logging in, launching the app and
     * reading its key and capabilities work without being logged in.
     */
    override fun lookup(type: Class<out ConfigAction<*>>, internal: Boolean): ActionMeta<ConfigAction<*>>? = when (type) {
        // Besides its own id, ConfigureRenbeza declares ERROR_1100 as a callback message. That is
        // the store-list prompt onMessage answers. The timeout of 90000 ms is 90 s.
        ConfigureRenbeza::class.java ->
            ActionMeta(type, internal, PageSettings.ERROR_1000, false,
                    param1 = ActionMeta.Param.ofOrdinal1(true),
                    timeout = 90000L,
                    callback = arrayOf(PageSettings.ERROR_1100 to ActionMeta.Param.ofFlag()),
                    privileges = PrivilegeExpressions.of(Privileges.CONFIG_ADMIN))
        // Same id scheme and 90 s timeout as ConfigureRenbeza, but there is no store prompt
        // callback, and it needs the remote admin privilege instead of the local one.
        ConfigureAtRenbeza::class.java ->
            ActionMeta(type, internal, PageSettings.ERROR_1010, false,
                    param1 = ActionMeta.Param.ofOrdinal1(true),
                    timeout = 90000L,
                    privileges = PrivilegeExpressions.of(Privileges.CONFIG_ADMIN_REMOTE))
        // GetStores is the only action with two parameters, matching query and linked in
        // createOperation. Either admin privilege is enough.
        GetStores::class.java ->
            ActionMeta(type, internal, PageSettings.ERROR_2000, true,
                    param1 = ActionMeta.Param.ofOrdinal1(true),
                    param2 = ActionMeta.Param.ofOrdinal2(true),
                    result = ActionMeta.Result.create(false, true),
                    timeout = 60000L,
                    privileges = PrivilegeExpressions.eitherOf(Privileges.CONFIG_ADMIN, Privileges.CONFIG_ADMIN_REMOTE))
        // GetStore accepts any of the three config privileges, plain CONFIG included. Its one
        // parameter carries storeReference.
        GetStore::class.java ->
            ActionMeta(type, internal, PageSettings.ERROR_2100, true,
                    param1 = ActionMeta.Param.ofOrdinal1(true),
                    result = ActionMeta.Result.create(true),
                    timeout = 35000L,
                    privileges = PrivilegeExpressions.anyOf(Privileges.CONFIG, Privileges.CONFIG_ADMIN, Privileges.CONFIG_ADMIN_REMOTE))
        // authenticated = false lets login run without an existing session. ERROR_3100 is the
        // credentials prompt onMessage answers. 120000 ms (2 min) is the longest timeout in this
        // table.
        LoginRenbeza::class.java ->
            ActionMeta(type, internal, PageSettings.ERROR_3000, false, authenticated = false,
                    param1 = ActionMeta.Param.ofOrdinal1(false),
                    timeout = 120000L,
                    callback = arrayOf(PageSettings.ERROR_3100 to ActionMeta.Param.ofFlag()),
                    privileges = PrivilegeExpressions.of(Privileges.LOGIN))
        // Unlike LoginRenbeza, no credentials prompt callback is declared, so onMessage never
        // reaches an onCredentials for this action.
        LoginAtRenbeza::class.java ->
            ActionMeta(type, internal, PageSettings.ERROR_3010, false, authenticated = false,
                    param1 = ActionMeta.Param.ofOrdinal1(false),
                    timeout = 120000L,
                    privileges = PrivilegeExpressions.of(Privileges.LOGIN))
        // GetCapabilities has no parameters, so createOperation's else branch gives it empty
        // arguments. It also works without a session.
        GetCapabilities::class.java ->
            ActionMeta(type, internal, PageSettings.ERROR_4100, true, authenticated = false,
                    timeout = 35000L,
                    privileges = PrivilegeExpressions.of(Privileges.CONFIG))
        // Unlike GetCapabilities, GetRuntime leaves authenticated at its default, so it needs a
        // session.
        GetRuntime::class.java ->
            ActionMeta(type, internal, PageSettings.ERROR_4200, true,
                    timeout = 35000L,
                    privileges = PrivilegeExpressions.of(Privileges.CONFIG))
        // The single parameter carries GetRenbezaKey.type. LOGIN alone is enough, so the key can
        // be read before logging in.
        GetRenbezaKey::class.java ->
            ActionMeta(type, internal, PageSettings.ERROR_4900, true, authenticated = false,
                    param1 = ActionMeta.Param.ofOrdinal1(false),
                    timeout = 35000L,
                    privileges = PrivilegeExpressions.eitherOf(Privileges.LOGIN, Privileges.CONFIG))
        // The single parameter carries LaunchRenbeza.action, which may be null.
        LaunchRenbeza::class.java ->
            ActionMeta(type, internal, PageSettings.ERROR_5000, false, authenticated = false,
                    param1 = ActionMeta.Param.ofOrdinal1(true),
                    timeout = 60000L,
                    privileges = PrivilegeExpressions.eitherOf(Privileges.LOGIN, Privileges.CONFIG))
        // Release takes no parameters and, like ConfigureRenbeza, needs CONFIG_ADMIN.
        ReleaseRenbeza::class.java ->
            ActionMeta(type, internal, PageSettings.ERROR_9000, false,
                    timeout = 35000L,
                    privileges = PrivilegeExpressions.of(Privileges.CONFIG_ADMIN))
        else -> null
    }

    /**
     * The store list of a configure request goes to the action's onStore, the credentials prompt
     * of a login to its onCredentials; each gets a callback that answers the app's message.
     * Anything else falls through to super.onMessage.
     */
    override fun onMessage(
            request: ClientRequest,
            message: MessageRecord,
            data: Any?,
            callback: (Request, MessageRecord, Any?, ActionMeta.Param?, PersistableBundle?, Any?, Boolean) -> Int?
    ): Boolean? {
        val action = request.action
        val id = message.messageId
        // The store prompt is only taken over when the action itself implements
        // ConfigureRenbezaOnStore. A plain ConfigureRenbeza receiving ERROR_1100 goes to
        // super.onMessage.
        if (action is ConfigureRenbezaOnStore && id == PageSettings.ERROR_1100) {
            @Suppress("UNCHECKED_CAST")
            val stores = data as? List<Store>
            // The answer callback uses the prompt message as request id when the app's envelope is
            // missing. It turns a null return from callback into 0.
            val handled = handleResult(request, PageSettings.ERROR_1100, stores, 220) { param: ActionMeta.Param, list: List<Store> ->
                val storeAction = ConfigureStoreAction(request, chunk(list)) { r, envelope, store, _, failure, retry ->
                    callback(r, envelope?.requestId ?: message, store, param, envelope?.posData, failure, retry) ?: 0
                }
                // onStore receives the whole list, while storeAction holds the same stores split
                // by chunk.
                action.onStore(request, list, storeAction)
            }
            // If the prompt is not handled, control falls through to super.onMessage rather than
            // returning false.
            if (handled) return true
        } else if (action is LoginRenbeza && id == PageSettings.ERROR_3100) {
            // ConfigActionCodec decodes the prompt as the login state and the key to encrypt with.
            val prompt = data as? Pair<*, *>
            // A missing pair, or parts of the wrong type, leave state or key null.
            val state = prompt?.first as? LoginRenbeza.State
            val key = prompt?.second as? RenbezaKey
            // A null state short-circuits, so handleResult is never called and the message goes to
            // super.onMessage. A null key still reaches handleResult.
            val handled = state != null && handleResult(request, PageSettings.ERROR_3100, key, 210) { param: ActionMeta.Param, renbezaKey: RenbezaKey ->
                val credentialsAction = SetCredentialsAction(request) { r, envelope, credentials, failure, retry ->
                    callback(r, envelope?.requestId ?: message, credentials, param, envelope?.posData, failure, retry) ?: 0
                }
                // state is smart-cast to non-null here because of the check before handleResult.
                action.onCredentials(request, state, renbezaKey, credentialsAction)
            }
            if (handled) return true
        }
        // Reached for all other messages and for prompts that were not handled above.
        return super.onMessage(request, message, data, callback)
    }

    /**
     * Overwrites the secrets of [credentials] (username, password and unlock token) in place, so
     * they don't outlive their use, and gives the same credentials back.
     */
    override fun clobber(credentials: RenbezaCredentials): RenbezaCredentials = credentials.also {
        // Only UsernamePassword carries a username and password to wipe. Other credential types
        // lose only their unlock token.
        if (it is UsernamePassword) {
            // The copy the call returns is discarded; only the wipe of the original array is used
            // here.
            it.username.copyAndWipeChars(true)
            it.password.password.copyAndWipeInts(true)
        }
        // The unlock token is optional, so it is wiped only when present, whatever the credential
        // type.
        it.unlockToken?.copyAndWipeChars(true)
    }

    // super<RequestDispatcher> names the dispatcher's implementation among the supertypes. The
    // handler is passed as its nullable type.
    override fun requestFor(action: ConfigAction<*>, requestCode: Long?, callback: RequestHandlerOnRequest): Boolean =
        super<RequestDispatcher>.requestFor(action, requestCode, callback as RequestHandlerOnRequest?)
}
