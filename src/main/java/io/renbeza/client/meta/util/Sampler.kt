package io.renbeza.client.meta.util

import java.util.concurrent.TimeUnit

class Sampler<T> : Moment<T>()  {

    val lock = Any()

    override var epochMillis: Long? = null
        get() = synchronized(lock) { field }

    override var value: T? = null
        get() = synchronized(lock) { field }

    var count = 0
        get() = synchronized(lock) { field }

    /**
     * With clearCount false the running count survives the reset.
     */
    fun reset(clearCount: Boolean = true): Moment<T> = apply { synchronized(lock) { epochMillis = null; value = null; if (clearCount) count = 0 } }

    /**
     * Returns the recording time if this is the first recording, otherwise null.
     */
    fun recordValueIf(value: T?, keepValue: (current: T?, next: T?) -> Boolean) = synchronized(lock) {
        val nextEpoch = System.currentTimeMillis()
        // Non-null only for the first recording since a reset, because epochMillis is set right
        // after.
        val firstEpoch = if (epochMillis == null) nextEpoch else null
        epochMillis = nextEpoch
        // Values are compared by identity. A held value is replaced only by a different instance,
        // and only when keepValue returns false. An empty sampler always takes the new value.
        if (this.value === null || (this.value !== value && !keepValue(this.value, value))) this.value = value
        // Counts every call, whether or not the value was replaced.
        count++
        firstEpoch
    }

    /**
     * Returns the recording time if this is the first recording, otherwise null.
     */
    fun recordValue(value: T? = null, keepValue: Boolean = false) = recordValueIf(value) { _, _ -> keepValue }

    /**
     * Performs an action if the sampler has data.
     * @param unit the unit of the elapsed time passed to [block].
     * @param block receives the sampler, the epoch of the latest sample, the time passed since then, the current value and the sample count.
     */
    fun <S> takeIfHasDataWith(unit: TimeUnit = TimeUnit.MILLISECONDS, block: (Sampler<T>, epochMillis: Long, diff: Long, T?, count: Int) -> S) = synchronized(lock) { epochMillis?.let { t -> block(this, t, unit.convert(System.currentTimeMillis() - t, TimeUnit.MILLISECONDS), value, count) } }

    /**
     * Performs the recording if the sampler is empty.
     * @return true if the recording was done, otherwise false.
     * @param value the value to put if no other value is already present.
     */
    fun recordIfEmpty(value: T? = null) = synchronized(lock) { if (epochMillis == null) recordValue(value) != null else false }

    /**
     * Returns a snapshot of the time and value.
     */
    fun snapshot(): Moment<T> = synchronized(lock) { TimestampedValue(epochMillis, value) }
}
