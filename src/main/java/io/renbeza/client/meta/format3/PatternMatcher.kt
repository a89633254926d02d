package io.renbeza.client.meta.format3

import io.renbeza.client.meta.format2.Bindings
import java.util.Objects
import java.util.regex.Pattern

/**
 * Matches [pattern] within the value of the field [name] of the bindings, or within the value
 * given when there is no name; without a pattern, the named field only has to be there.
 */
class PatternMatcher(
    val pattern: Pattern?,
    val name: String?,
    override val isNegated: Boolean = false,
) : Selector {

    override fun matches(data: Bindings, value: String): Boolean {
        val target = if (name == null) value else data.getEntry(name)?.text
        val found = target != null && (pattern == null || pattern.matcher(target).find())
        return found != isNegated
    }

    override fun equals(other: Any?) = other is PatternMatcher && (this === other
            || pattern?.pattern() == other.pattern?.pattern() && name == other.name && isNegated == other.isNegated)

    override fun hashCode() = Objects.hash(pattern?.pattern(), name, isNegated)

    override fun toString() = "${if (name == null) "" else ":$name${if (isNegated) "!" else ""}="}${pattern?.pattern() ?: Selector.SELF_KEYWORD}"
}
