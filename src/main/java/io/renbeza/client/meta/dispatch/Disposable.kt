package io.renbeza.client.meta.dispatch

/**
 * Adds dispose to the base type; its clear flag defaults to false.
 */
internal interface Disposable : io.renbeza.client.meta.util.Disposable {
    fun dispose(clear: Boolean = false)

    override val disposed: Boolean
}
