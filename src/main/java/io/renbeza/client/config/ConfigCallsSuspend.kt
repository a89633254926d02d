package io.renbeza.client.config

import io.renbeza.client.Capabilities
import io.renbeza.client.Client
import io.renbeza.client.Outcome
import io.renbeza.client.RenbezaKey
import io.renbeza.client.Request
import io.renbeza.client.domain.RenbezaCredentials
import io.renbeza.client.domain.Store
import io.renbeza.client.meta.dispatch.ResponseCallback
import io.renbeza.client.transaction.awaitCall
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.Locale
import kotlin.coroutines.coroutineContext

// Suspending forms of the Caller.call functions: `call` returns the result or throws the failure as a
// FailureException, `callCatching` returns both as an [Outcome]. Cancelling the calling coroutine aborts the request.
// A suspending block given for the stores or the credentials runs in the caller's coroutine context; a `null` answer
// goes on with the next chunk, or aborts the request when there is none.

// -- ConfigureAtRenbeza ----------------------------------------------------------------------------------------------

/** Configures the device at Renbeza, in [locale] (the default when `null`), and returns the configured store. */
suspend fun ConfigureAtRenbeza.Caller.call(manager: ConfigManager, locale: Locale? = null, requestCode: Long? = null): Store =
    awaitCall { callback -> call(manager, locale, true, requestCode, callback) }

/** Same as [call] on the client's config manager, with the result or failure as an [Outcome]. */
suspend fun ConfigureAtRenbeza.Caller.callCatching(client: Client, locale: Locale? = null, requestCode: Long? = null): Outcome<Store> =
    io.renbeza.client.callCatching { ConfigureAtRenbeza.call(client.configManager, locale, requestCode) }

// -- ConfigureRenbeza ------------------------------------------------------------------------------------------------

/** Configures the device for [store] and returns the configured store. */
suspend fun ConfigureRenbeza.Caller.call(manager: ConfigManager, store: Store, partnerTerminalId: String? = null, requestCode: Long? = null): Store =
    awaitCall { callback -> call(manager, store, partnerTerminalId, true, requestCode, callback) }

/** Configures the device for the store of [storeReference] and returns the configured store. */
suspend fun ConfigureRenbeza.Caller.call(manager: ConfigManager, storeReference: StoreReference<*>, partnerTerminalId: String? = null, requestCode: Long? = null): Store =
    awaitCall { callback -> call(manager, storeReference, partnerTerminalId, true, requestCode, callback) }

/** Configures the device for the store [onStore] picks from the offered stores (matching [query]) and returns it. */
suspend fun ConfigureRenbeza.Caller.call(manager: ConfigManager, query: String? = null, requestCode: Long? = null, onStore: ConfigureRenbezaOnStore): Store =
    awaitCall { callback -> call(manager, onStore, query, true, requestCode, callback) }

/**
 * Configures the device for the store the suspending [onStore] returns from the offered stores (matching [query]) and
 * returns it.
 */
suspend fun ConfigureRenbeza.Caller.call(manager: ConfigManager, query: String? = null, requestCode: Long? = null, onStore: suspend (Request, List<Store>) -> Store?): Store {
    val scope = CoroutineScope(coroutineContext)
    return ConfigureRenbeza.call(manager, query, requestCode, object : ConfigureRenbezaOnStore {
        @Suppress("UNCHECKED_CAST")
        override fun onStore(request: Request, stores: List<Store>, callback: ConfigureRenbezaOnStoreCallback) {
            scope.launch { callAwaitingStore(callback as ResponseCallback<Store>, request, stores, { r, _ -> onStore(r, stores) }, request, null) }
        }
    })
}

/** Same as [call] for [storeReference] on the client's config manager, with the result or failure as an [Outcome]. */
suspend fun ConfigureRenbeza.Caller.callCatching(client: Client, storeReference: StoreReference<*>, partnerTerminalId: String? = null, requestCode: Long? = null): Outcome<Store> =
    io.renbeza.client.callCatching { ConfigureRenbeza.call(client.configManager, storeReference, partnerTerminalId, requestCode) }

/** Same as [call] with [onStore] on the client's config manager, with the result or failure as an [Outcome]. */
suspend fun ConfigureRenbeza.Caller.callCatching(client: Client, query: String? = null, requestCode: Long? = null, onStore: ConfigureRenbezaOnStore): Outcome<Store> =
    io.renbeza.client.callCatching { ConfigureRenbeza.call(client.configManager, query, requestCode, onStore) }

/** Same as [call] with the suspending [onStore] on the client's config manager, with the result or failure as an [Outcome]. */
suspend fun ConfigureRenbeza.Caller.callCatching(client: Client, query: String? = null, requestCode: Long? = null, onStore: suspend (Request, List<Store>) -> Store?): Outcome<Store> =
    io.renbeza.client.callCatching { ConfigureRenbeza.call(client.configManager, query, requestCode, onStore) }

// -- LaunchRenbeza ---------------------------------------------------------------------------------------------------

/** Launches the Renbeza app, in [locale] (the default when `null`), for [action]; returns whether it was launched. */
suspend fun LaunchRenbeza.Caller.call(manager: ConfigManager, locale: Locale? = null, action: String? = null, requestCode: Long? = null): Boolean =
    awaitCall { callback -> call(manager, locale, action, null, requestCode, callback) }

/** Same as [call] on the client's config manager, with the result or failure as an [Outcome]. */
suspend fun LaunchRenbeza.Caller.callCatching(client: Client, locale: Locale? = null, action: String? = null, requestCode: Long? = null): Outcome<Boolean> =
    io.renbeza.client.callCatching { LaunchRenbeza.call(client.configManager, locale, action, requestCode) }

// -- LoginAtRenbeza --------------------------------------------------------------------------------------------------

/** Logs in at Renbeza (again when [force]), in [locale]; returns whether a login took place. */
suspend fun LoginAtRenbeza.Caller.call(manager: ConfigManager, force: Boolean = false, locale: Locale? = null, requestCode: Long? = null): Boolean =
    awaitCall { callback -> call(manager, force, locale, true, requestCode, callback) }

/** Same as [call] on the client's config manager, with the result or failure as an [Outcome]. */
suspend fun LoginAtRenbeza.Caller.callCatching(client: Client, force: Boolean = false, locale: Locale? = null, requestCode: Long? = null): Outcome<Boolean> =
    io.renbeza.client.callCatching { LoginAtRenbeza.call(client.configManager, force, locale, requestCode) }

// -- LoginRenbeza ----------------------------------------------------------------------------------------------------

/** Logs in with [credentials] (again when [force]); returns whether a login took place. */
suspend fun LoginRenbeza.Caller.call(manager: ConfigManager, credentials: RenbezaCredentials, force: Boolean = false, requestCode: Long? = null): Boolean =
    awaitCall { callback -> call(manager, credentials, force, true, requestCode, callback) }

/** Logs in with the credentials [onCredentials] answers (again when [force]); returns whether a login took place. */
suspend fun LoginRenbeza.Caller.call(manager: ConfigManager, force: Boolean = false, requestCode: Long? = null, onCredentials: LoginRenbezaOnCredentials): Boolean =
    awaitCall { callback -> call(manager, onCredentials, force, true, requestCode, callback) }

/** Logs in with the credentials the suspending [onCredentials] returns (again when [force]); returns whether a login took place. */
suspend fun LoginRenbeza.Caller.call(manager: ConfigManager, force: Boolean = false, requestCode: Long? = null, onCredentials: suspend (Request, LoginRenbeza.State, RenbezaKey) -> RenbezaCredentials?): Boolean {
    val scope = CoroutineScope(coroutineContext)
    return LoginRenbeza.call(manager, force, requestCode, object : LoginRenbezaOnCredentials {
        @Suppress("UNCHECKED_CAST")
        override fun onCredentials(request: Request, state: LoginRenbeza.State, key: RenbezaKey, callback: io.renbeza.client.Action.Callback<RenbezaCredentials>) {
            scope.launch { callAwaitingRenbezaCredentials(callback as ResponseCallback<RenbezaCredentials>, request, null, onCredentials, request, state, key) }
        }
    })
}

/** Same as [call] with [onCredentials] on the client's config manager, with the result or failure as an [Outcome]. */
suspend fun LoginRenbeza.Caller.callCatching(client: Client, force: Boolean = false, requestCode: Long? = null, onCredentials: LoginRenbezaOnCredentials): Outcome<Boolean> =
    io.renbeza.client.callCatching { LoginRenbeza.call(client.configManager, force, requestCode, onCredentials) }

/** Same as [call] with the suspending [onCredentials] on the client's config manager, with the result or failure as an [Outcome]. */
suspend fun LoginRenbeza.Caller.callCatching(client: Client, force: Boolean = false, requestCode: Long? = null, onCredentials: suspend (Request, LoginRenbeza.State, RenbezaKey) -> RenbezaCredentials?): Outcome<Boolean> =
    io.renbeza.client.callCatching { LoginRenbeza.call(client.configManager, force, requestCode, onCredentials) }

// -- ReleaseRenbeza --------------------------------------------------------------------------------------------------

/** Releases the configuration at Renbeza and returns the capabilities after it. */
suspend fun ReleaseRenbeza.Caller.call(manager: ConfigManager, requestCode: Long? = null): Capabilities =
    awaitCall { callback -> call(manager, true, requestCode, callback) }

/** Same as [call] on the client's config manager, with the result or failure as an [Outcome]. */
suspend fun ReleaseRenbeza.Caller.callCatching(client: Client, requestCode: Long? = null): Outcome<Capabilities> =
    io.renbeza.client.callCatching { ReleaseRenbeza.call(client.configManager, requestCode) }
