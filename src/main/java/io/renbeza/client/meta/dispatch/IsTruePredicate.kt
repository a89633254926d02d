package io.renbeza.client.meta.dispatch

/**
 * Predicate that returns true if the value is `true`.
 */
object IsTruePredicate : (Boolean?) -> Boolean {
    /**
     * Null counts as false, so an absent response never matches.
     */
    override fun invoke(response: Boolean?)
            = response == true
}
