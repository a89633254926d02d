/*
 * Helpers for actions: shared constants and character-filter regexes, exception creation per
 * integrator environment, less-than value matchers, platform-prefixed keys, privilege lookup,
 * quarantine checks and version-based protocol selection. Privileges come from collectPrivileges
 * through findSupertypes, which walks interfaces and superclasses recursively and keeps only
 * subtypes of the given interface type.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.capitalize
import io.renbeza.client.Action
import io.renbeza.client.Privileges
import io.renbeza.client.domain.IntegratorEnvironment
import io.renbeza.client.meta.Require
import io.renbeza.client.meta.bundle3.MessageId
import io.renbeza.client.meta.bundle3.ProtocolVersion
import io.renbeza.client.meta.util.Named
import java.util.Locale

internal const val MAX_RETRIES: Int = 6

internal const val ENABLED_A: Boolean = true
internal const val DISABLED_A: Boolean = false

internal const val ENABLED_B: Boolean = true
internal const val DISABLED_B: Boolean = false

/**
 * Matches each character that is not an ASCII letter or digit.
 */
internal val ALNUM_REGEX = "[^a-zA-Z0-9]".toRegex()

/**
 * Matches each character outside ASCII letters, digits and the symbols * + . / = - _ and
 * backslash.
 */
internal val SAFE_PATH_REGEX = "[^a-zA-Z0-9*+./=\\-_\\\\]".toRegex()

internal val NULL_PAIR: Pair<Int?, Any?> = null to null

// ------------------------------------------------------------------------------------------------

internal fun Any.toBooleanOrNull(arg: Any?): Boolean? =
    when (this) {
        is Boolean -> this
        is ActionMeta.Param -> done?.matches(arg, true)
        else -> null
    }

/**
 * Return type Nothing lets callers use this in expression position, since it always throws.
 */
internal fun throwError(environment: IntegratorEnvironment, callbackId: Int?, message: String?, detailedCode: Int? = null, cause: Throwable? = null): Nothing =
    throw createException(environment, callbackId, message, detailedCode, cause)

/**
 * Maui and Xamarin get their own exception types; every other environment gets a RenbezaException
 * carrying its type.
 */
internal fun createException(environment: IntegratorEnvironment, callbackId: Int?, message: String?, detailedCode: Int? = null, cause: Throwable? = null): RenbezaException =
    when (environment) {
        is IntegratorEnvironment.MauiEnvironment -> MauiError(callbackId, message, detailedCode, cause)
        is IntegratorEnvironment.XamarinEnvironment -> XamarinException(callbackId, message, detailedCode, cause)
        else -> RenbezaException(environment.type, callbackId, message, detailedCode, cause)
    }

/// Filters

internal fun <T : Comparable<T>> lessThanFilter(o: T?): ValueMatcher<T>? =
    when (o) {
        // A null bound yields no matcher at all.
        null -> null
        else -> object : ValueMatcher<T>, Named {
            private val label = "$o"
            override fun toString(): String = label
            override val name: String get() = label
            // Ignores arg and compares strictly, so with bound 5 a value of 5 does not match.
            override fun matches(arg: Any?, value: T): Boolean = value < o
        }
    }

/**
 * Only binding environments get a prefix, and a key already containing the type, ignoring case, is
 * returned unchanged.
 */
internal fun withPlatformPrefix(environment: IntegratorEnvironment, property: String): String {
    var key = property
    if (environment.binding) {
        val prefix = environment.type
        if (!key.contains(prefix, true)) key = prefix.capitalize(Locale.US) + key
    }
    return key
}

// Maui and Xamarin integrations run through a binding on top of this client
internal val IntegratorEnvironment.binding: Boolean
    get() = this is IntegratorEnvironment.MauiEnvironment || this is IntegratorEnvironment.XamarinEnvironment

internal fun Action<*>.privilegesOf(type: Class<*> = Action::class.java): Set<Privileges> =
    collectPrivileges(type)

/**
 * Results keep discovery order: the type first, then its interfaces depth-first, then its
 * superclass chain.
 */
internal fun findSupertypes(actionType: Class<*> = Action::class.java, type: Class<*>): Set<Class<*>> {
    val types = linkedSetOf<Class<*>>()
    collectSupertypes(actionType, type, types)
    return types
}

internal fun collectSupertypes(actionType: Class<*>, type: Class<*>, types: MutableSet<Class<*>>) {
    // A type is kept only if actionType is an interface it implements, so a class actionType
    // always yields an empty set.
    if (actionType.isAssignableFrom(type) && actionType.isInterface) types.add(type)
    for (iface in type.interfaces) {
        if (iface !in types) collectSupertypes(actionType, iface, types)
    }
    type.superclass?.let { superType ->
        if (superType !in types) collectSupertypes(actionType, superType, types)
    }
}

internal fun Action<*>.collectPrivileges(type: Class<*>): Set<Privileges> {
    // For a delegating handler the wrapped type is inspected, so the delegate's Require
    // annotations count.
    val actionType = if (this is DelegatingHandler) delegateType else javaClass
    val privileges = linkedSetOf<Privileges>()
    for (ifaceType in findSupertypes(type, actionType)) {
        ifaceType.getAnnotation(Require::class.java)?.let {
            privileges.addAll(it.privileges)
        }
    }
    // Returned in natural order, with duplicates from several annotated types merged.
    return privileges.toSortedSet()
}

/**
 * A null receiver or an action that is not a FailableAction counts as retryable.
 */
internal fun ActionArguments<*>?.checkQuarantine(): Boolean =
    when (val action = this?.action) {
        is FailableAction -> action.isRetryable
        else -> true
    }

internal fun protocolByVersion(since: ProtocolVersion, ifAtLeast: MessageId, otherwise: MessageId): ProtocolSelector =
    object : ProtocolSelector {
        // The arguments are ignored; a protocol equal to since already gets ifAtLeast.
        override fun selectProtocol(info: ActionArguments<*>, protocol: ProtocolVersion): MessageId =
            if (protocol >= since) ifAtLeast else otherwise

        override fun toString(): String = ifAtLeast.toString()
    }

/** An action that says whether it may be sent again after its target was quarantined. */
internal interface FailableAction {
    /**
     * Read by checkQuarantine; false keeps the action from being sent again.
     */
    val isRetryable: Boolean
}
