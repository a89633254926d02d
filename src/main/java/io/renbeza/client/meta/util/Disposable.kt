package io.renbeza.client.meta.util

/**
 * An object that can be disposed of after release and should not be used thereafter.
 */
interface Disposable {

    /**
     * Returns a value indicating whether the instance is disposed of and should not be used anymore.
     *
     * @return Whether the instance is disposed of.
     */
    val disposed: Boolean

}
