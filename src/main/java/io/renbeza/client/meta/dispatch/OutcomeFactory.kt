package io.renbeza.client.meta.dispatch

import io.renbeza.client.Outcome

/**
 * Failed outcomes of thrown exceptions.
 */
object OutcomeFactory {

    /**
     * An outcome without result whose failure is the one [throwable] carries, or one made from it
     * (see FailureImpl.fromReason).
     */
    fun <T> outcomeOf(type: Class<T>? = null, throwable: Throwable): Outcome<T> = Outcome(null, FailureImpl.fromReason(throwable))
}
