package io.renbeza.client.meta.util

// Created by newNamedLock; owned by itself when no owner is given
class NamedOwner (private val label: String, owner: Any?) : Owned {

    override val name: String = label
    /**
     * A null owner makes the instance its own owner, so owner is never null.
     */
    override val owner: Any = owner ?: this


    override fun toString(): String {
        val owner = owner
        // A self-owned instance prints just its name; otherwise the owner's identity hash is
        // appended.
        return if (owner === this) name else label + ':'.toString() + System.identityHashCode(owner)
    }

}
