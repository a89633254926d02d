/*
 * Holds a value guarded by a lock object. getValue and setValue synchronize on it. replaceValue
 * and peekValue take no lock, so callers needing consistency synchronize on getLock() first.
 */
package io.renbeza.client.meta.log

public class LockedValue<T>(
    private var value: T,
    private val lock: Any = Object(),
) {
    public fun getValue(): T = synchronized(lock) { value }

    public fun setValue(value: T): T = synchronized(lock) { replaceValue(value) }

    public fun getLock(): Any = lock

    public fun replaceValue(value: T): T {
        this.value = value
        return value
    }

    public fun peekValue(): T = value

    override fun toString(): String = value.toString()

}
