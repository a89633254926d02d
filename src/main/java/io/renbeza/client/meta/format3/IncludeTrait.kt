/*
 * Wraps a Selector as an include trait; each secondary constructor builds that Selector through a
 * Selector factory and delegates to the primary one.
 */
package io.renbeza.client.meta.format3

/** Include trait holding a [Selector] [value]. */
class IncludeTrait(override val value: Selector) : Trait(Trait.include, 12), Valued<Selector> {

    constructor(regex: String) : this(Selector.parse(regex))

    constructor(regex: String, operation: CompositeMatcher.MatchMode, negated: Boolean, vararg names: String) :
            this(Selector.ofNames(regex, operation, negated, *names))

    /**
     * Same as the constructor above with negated fixed to false.
     */
    constructor(regex: String, operation: CompositeMatcher.MatchMode, vararg names: String) :
            this(Selector.ofNames(regex, operation, false, *names))

    @JvmOverloads
    constructor(regex: String, name: String, negated: Boolean = false) :
            this(Selector.ofPattern(regex, name, negated))

    override fun toString(): String {
        return super.toString()+'='+value
    }

}
