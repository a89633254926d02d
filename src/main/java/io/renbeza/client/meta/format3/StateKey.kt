package io.renbeza.client.meta.format3

/** The default implementation of a style set state. */
public data class StateKey(
    public override val name: String,
    public override val isNegated: Boolean
) : StyleSet.State {

    /** Returns a string representation of this instance. */
    override fun toString(): String {
        // Negated states print with a leading '!', e.g. "!x".
        return if (isNegated) "!$name" else name
    }

}
