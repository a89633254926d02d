/*
 * Ties one LogScope to a MessageFormatter and a concurrent set of message hashes used to suppress
 * repeated messages. A level passes elevatedLevel only while the scope is live, after the Leveler
 * clamps it and the scope enables it. elevateTo returns this cache or a new one for a scope of
 * equal or higher rank, and a new cache starts with an empty seen set. Once the scope is disposed,
 * elevatedLevel yields null, accepts refuses events and runOnce clears the set.
 */
package io.renbeza.client.meta.log

import java.util.Collections
import java.util.Objects
import java.util.concurrent.ConcurrentHashMap
import io.renbeza.client.meta.logging.LogEvent
import io.renbeza.client.meta.logging.LogScope

internal class LoggerCache(
    val elevate: LogScope,
    logger: Logger2,
) {
    val formatter: MessageFormatter = MessageFormatter(elevate, logger.leveler)

    /**
     * The set holds hashCodes, not the messages, so two messages with the same hash count as one;
     * runOnce records a null message as 0.
     */
    val seenMessages: MutableSet<Int> =
        Collections.newSetFromMap(ConcurrentHashMap<Int, Boolean>())

    fun currentScope(): LogScope {
        return elevate
    }

    fun elevatedLevel(level: Int, leveler: Leveler): Int? {
        return level.takeUnless { elevate.disposed }?.let(leveler::clampLevel)
            ?.takeIf { adjusted -> elevate.isLevelEnabled(adjusted, leveler) }
    }

    /**
     * Disposal is checked first, then a matching scope returns this cache; only after that does a
     * lower rank throw.
     */
    fun elevateTo(scope: LogScope, resolver: Logger2): LoggerCache {
        return if (elevate.disposed) {
            error("Cannot elevate from disposed scope")
        } else if (scope.disposed) {
            error("Cannot elevate to disposed scope")
        } else if (isSameScope(elevate, scope))
            this
        else if (scope.rank < elevate.rank)
            throw IllegalArgumentException("Cannot elevate")
        else LoggerCache(scope, resolver)
    }

    fun runOnce(message: Any?, log: () -> Unit) {
        val scope: LogScope = currentScope()
        // Otherwise log runs only when add reports a new hash; if add throws, getOrDefault(true)
        // still runs it.
        if (scope.disposed) seenMessages.clear()
        else if (runCatching { seenMessages.add(message?.hashCode() ?: 0) }.getOrDefault(true)) log.invoke()
    }

    /** Events are accepted as long as the scope is not disposed. */
    fun accepts(event: LogEvent): Boolean = !elevate.disposed

    fun formatterOrNull(): MessageFormatter {
        return formatter
    }

    fun isNew(message: Any?): Boolean {
        // A null message is never new; if add throws, the message counts as new.
        return message?.let { value -> runCatching { seenMessages.add(value.hashCode()) }.getOrDefault(true) } == true
    }

    fun isSameScope(a: LogScope?, b: LogScope?): Boolean {
        return if (a == null) b == null else {
            // Two scopes match when they are the same instance or share rank, id and key; two
            // nulls also match.
            if (b == null) false else a === b || a.rank == b.rank && a.id == b.id && a.key == b.key
        }
    }

    override fun equals(other: Any?): Boolean {
        if (other !is LoggerCache) return false
        if (this === other) return true
        else if (!isSameScope(elevate, other.elevate)) return false
        else if (formatter != other.formatter) return false
        return true
    }

    override fun hashCode(): Int {
        return Objects.hash(System.identityHashCode(elevate), formatter)
    }

    override fun toString(): String {
        var str = "formatter: $formatter; scope: [${System.identityHashCode(elevate)}"
        str += elevate.id?.let { i -> "; $i" }.orEmpty()
        return "$str]"
    }
}
