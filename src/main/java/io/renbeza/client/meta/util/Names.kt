package io.renbeza.client.meta.util

/**
 * An anonymous Named with no owner; toString returns the label, so it prints the same as its name.
 */
fun named(label: String) = object : Named {
    override val name = label
    override fun toString() = label
}

/**
 * Creates a named lock instance of the specified name, with the same owner as this instance.
 */
fun Owned.namedFrom(name: String) = newNamedLock(name, owner)


/**
 * Returns a named lock of the specified name, owned by [owner], or by the lock itself if [owner] is null.
 */
fun newNamedLock(name: String, owner: Any? = null): Owned = NamedOwner(name, owner)


/**
 * Formats the string from [block] with the name of this instance if it is [Named], otherwise evaluates to the empty
 * string.
 */
inline fun Any?.formatName(block: () -> String) =
    if (this is Named) block().format(name) else ""
