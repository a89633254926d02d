package io.renbeza.client.meta.format3

import io.renbeza.client.meta.state.MaskState
import java.util.Objects

/**
 * Defines a series of traits that are associated with a name and a set of states.
 *
 * States of type [MaskState] are kept apart from the other states.
 *
 * States can also be marked to indicate that the state should be negated.
 */
public class StyleSet(
    name: String?,
    states: Set<State>,
    vararg traits: Trait
) : Template(*traits) {

    /** The name identifiying this style set. */
    public var name: String = name ?: DEFAULT_NAME

    /** The [MaskState]s of this style set. */
    public val maskSegments: MutableSet<MaskState> = states.filterIsInstanceTo(mutableSetOf<MaskState>())

    /** The other [State]s that are disabled or enabled. */
    public val states: MutableSet<State> = states.filterNotTo(mutableSetOf<State>()) { it is MaskState }

    /**
     * Creates a new instance with no enabled or disabled states.
     */
    public constructor(name: String? = null, vararg traits: Trait) : this(name, emptySet(), *traits)

    /**
     * Returns whether the given [state] applies to this style set.
     */
    public fun hasState(state: State): Boolean {
        return hasState(this, state)
    }

    /** Formatting state that may affect which traits that apply. */
    public interface State {

        /** The name of this state. */
        public val name: String

        /** If true the state of this state is negated. */
        public val isNegated: Boolean

    }

    override fun hashCode(): Int {
        // Hashes the same four fields that equals compares. name is a var, so reassigning it
        // changes the hash.
        return Objects.hash(name, maskSegments, states, traits)
    }

    override fun equals(other: Any?): Boolean {
        // && binds tighter than ||: the identity check matches at once; otherwise name, mask
        // states, other states and traits must all be equal.
        return other is StyleSet && other === this || other is StyleSet
            && name == other.name
            && maskSegments == other.maskSegments
            && states == other.states
            && traits == other.traits
    }

    override fun toString(): String {
        // The order is name, then mask states, then other states, joined by '+'; e.g. name "A"
        // with StateKey("x", true) gives "A+[!x]".
        var str = if (maskSegments.isEmpty()) {
            if (states.isEmpty()) {
                "$name"
            } else {
                "$name+$states"
            }
        } else {
            if (states.isNotEmpty()) {
                "$name+$maskSegments+$states"
            } else {
                "$name+$maskSegments"
            }
        }
        // Only the trait keys are appended, not the traits; nothing is added when there are none.
        if (traits.isNotEmpty()) str += "+" + traits.keys.toString()
        return str
    }

    public companion object {

        /** The default/global label. */
        public const val DEFAULT_NAME: String = "DEFAULT"

    }

}
