package io.renbeza.client.meta.format3

import io.renbeza.client.meta.format2.Bindings

/** Several [matchers] combined: all of them must match ([MatchMode.AND]) or any one ([MatchMode.OR]). */
class CompositeMatcher(
    val operation: MatchMode,
    val matchers: Set<Selector>,
) : Selector {

    /** How the matchers combine; the names are the separators of [Selector.parse] (":A and B=x"). */
    enum class MatchMode { AND, OR }

    /** Each matcher carries its own negation. */
    override val isNegated: Boolean get() = false

    override fun matches(data: Bindings, value: String): Boolean = when (operation) {
        MatchMode.AND -> matchers.all { it.matches(data, value) }
        MatchMode.OR -> matchers.any { it.matches(data, value) }
    }

    override fun equals(other: Any?) = other is CompositeMatcher && (this === other
            || operation == other.operation && matchers == other.matchers)

    override fun hashCode() = 31 * operation.hashCode() + matchers.hashCode()

    override fun toString() = matchers.joinToString(" ${operation.name.lowercase()} ", "(", ")")
}
