package io.renbeza.client.meta.dispatch

import io.renbeza.client.Output

/** Part of the callback hierarchy that can be represented as [Output]s. */
internal interface CallbackOutput : Output {
    /**
     * Returns the builder it was given, so calls can be chained.
     */
    fun <T> buildOutput(builder: OutputBuilder<T>, alternate: Boolean, index: Int? = null): OutputBuilder<T>
}
