/*
 * Provides a pooled, reference-counted log record that implements LogTag and can be sent as a
 * Parcelable. Fields are filled by init and cleared by reset. parentTag adds a reference. line
 * drops a reference and returns the record to LogTagger's pool when the count reaches zero.
 * tryAcquire lets the pool hand out only records nobody still references.
 */
package io.renbeza.client.meta.log

import android.os.Parcel
import android.os.Parcelable
import io.renbeza.client.meta.logging.LogTag
import java.util.Objects
import kotlin.math.sign

public class LogRecord : LogTag, Parcelable {

    private var module: String? = null
    override var version: String? = null
    private var sequence: Int? = null
    private var serverTime: Long? = null
    private var deviceTime: Long? = null
    private var level: Int? = null
    override var root: String? = null
    private var sourceTag: String? = null
    override var process: String? = null
    override var thread: String? = null
    private var remote = false

    override val tag: String? get() = module
    /**
     * Throws if read before init has set the sequence.
     */
    override val uid: Int get() = sequence!!
    override val timestamp: Long? get() = serverTime
    override val nanos: Long get() = deviceTime!!
    override val pid: Int get() = level!!
    override val source: String? get() = sourceTag

    override fun describeContents(): Int = 0

    /**
     * Sorts by sequence and then by device time. A missing value counts as 0; for example,
     * sequence 5 against uid 3 gives 1.
     */
    override fun compareTo(other: LogTag): Int {
        // ordered by sequence first, then by device time
        var result = ((sequence ?: 0) - other.uid).sign
        if (result == 0) {
            result = ((deviceTime ?: 0L) - other.nanos).sign
        }
        return result
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(module)
        parcel.writeString(version)
        parcel.writeInt(sequence!!)
        // A missing server time is written as -1. readFromParcel maps any negative value back to
        // null.
        parcel.writeLong(serverTime ?: -1)
        parcel.writeLong(deviceTime!!)
        parcel.writeInt(level!!)
        parcel.writeString(root)
        parcel.writeString(sourceTag)
        parcel.writeString(process)
        parcel.writeString(thread)
    }

    private fun readFromParcel(parcel: Parcel): LogRecord {
        // Records that come from a parcel are always marked remote.
        return init(
            module = parcel.readString(),
            version = parcel.readString(),
            sequence = parcel.readInt(),
            serverTime = parcel.readLong().let { if (it < 0) null else it },
            deviceTime = parcel.readLong(),
            level = parcel.readInt(),
            root = parcel.readString(),
            tag = parcel.readString(),
            process = parcel.readString(),
            thread = parcel.readString(),
            remote = true
        )
    }

    public class RecordCreator : Parcelable.Creator<LogRecord> {
        override fun createFromParcel(parcel: Parcel): LogRecord =
            LogTagger.pool.acquire().readFromParcel(parcel)

        override fun newArray(size: Int): Array<LogRecord?> {
            return allocate(size)
        }

        fun allocate(size: Int): Array<LogRecord?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Counts holders; it starts at 1 for the creator. At 0 the record belongs to the pool.
     */
    private var refCount = 1

    fun isRemote() = remote

    fun setRemote(value: Boolean) {
        remote = value
    }

    fun init(
        module: String?,
        version: String?,
        sequence: Int,
        serverTime: Long?,
        deviceTime: Long,
        level: Int,
        root: String?,
        tag: String?,
        process: String?,
        thread: String?,
        remote: Boolean = false,
    ): LogRecord {
        this.module = module
        this.version = version
        this.sequence = sequence
        this.serverTime = serverTime
        this.deviceTime = deviceTime
        this.level = level
        this.root = root
        this.sourceTag = tag
        this.process = process
        this.thread = thread
        this.remote = remote
        return this
    }

    /**
     * Adds a holder. Each call needs a matching read of line.
     */
    override val parentTag: LogRecord get() {
        synchronized(this) {
            this.refCount++
        }
        return this
    }

    /**
     * Drops a holder and returns the remaining count. The holder that brings it to 0 releases the
     * record to the pool.
     */
    override val line: Int get() {
        var count = 0
        synchronized(this) {
            count = --this.refCount
        }
        if (count == 0) {
            LogTagger.pool.release(this)
        }
        return count
    }

    fun tryAcquire(): LogRecord? {
        synchronized(this) {
            // Claims the record only if it is unreferenced. A record still held returns null, and
            // acquire then allocates a fresh one.
            if (this.refCount == 0) {
                this.refCount = 1
                return this
            }
        }
        return null
    }

    /**
     * Returns the old sequence, which the pool's release uses to decide whether to keep the
     * record.
     */
    fun reset(): Int {
        val uid = this.sequence ?: 0
        module = null
        version = null
        sequence = null
        serverTime = null
        deviceTime = null
        level = null
        root = null
        sourceTag = null
        process = null
        thread = null
        remote = false
        return uid
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Identity is the sequence plus the device time, matching hashCode.
        return other is LogRecord && other.sequence == this.sequence && other.deviceTime == this.deviceTime
    }

    override fun hashCode(): Int = Objects.hash(sequence, deviceTime)

    override fun toString(): String = sourceTag ?: "null"

    public companion object {
        @JvmField
        public val CREATOR: RecordCreator = RecordCreator()
    }

}
