/*
 * Holds a nullable value with an optional time, reported as epochMillis.
 */
package io.renbeza.client.meta.util

class TimestampedValue<T>(private val time: Long?, override val value: T?): Moment<T>() {
    override val epochMillis: Long? get() = time
}
