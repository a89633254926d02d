package io.renbeza.client.meta.util

/**
 * A [Named] entity with an owner.
 */
interface Owned : Named {

    /**
     * The object that owns this named instance.
     */
    val owner: Any?

}
