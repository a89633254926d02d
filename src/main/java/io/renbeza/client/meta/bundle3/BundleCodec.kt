/*
 * Converts message records, list chunks, lists and arrays to and from PersistableBundle values and
 * runs caller blocks against bundle or envelope contents. The write side nests bundles: a record
 * holds its chunk bundle, and a list bundle holds one nested bundle per item plus a size entry and
 * the chunk keys. The read side undoes this with readTransaction, readChunk and readList. Each
 * reader comes in two forms: one returns null and logs failures through an optional Logger2, the
 * other throws BundleException carrying the protocol, the bundle involved and the key that failed.
 */
package io.renbeza.client.meta.bundle3

import android.os.PersistableBundle
import android.util.Log
import io.renbeza.client.meta.logging.LogEvent
import io.renbeza.client.meta.logging.Logger2
import io.renbeza.client.meta.activity.ChunkKeys
import io.renbeza.client.meta.model.keys.header.HeaderKeys
import java.util.UUID

/**
 * Element count in a list bundle. The list write adds it only when there is a chunk or the bundle
 * already held keys, and readList falls back to the bundle's own key count when it is absent.
 */
const val sizeKey = "s"

// ------
// Pack MessageId
// ------

// The high part goes into the upper bits, the low byte into the lowest 8 bits.
fun MessageId.pack(): Int = (identifier shl 8) or module

// ------
// Write MessageRecord
// ------

fun MessageRecord?.write(protocol: ProtocolVersion, data: PersistableBundle? = null): PersistableBundle? {
    // A null record yields null, and no bundle is created. A caller-supplied bundle is filled in
    // place and returned.
    val record = this ?: return null
    val data = data ?: PersistableBundle()
    data.putValue(HeaderKeys.entity, record.entity)
    // Stored as the packed Int. readTransaction reverses this with fromInt.
    data.putValue(HeaderKeys.messageId, record.messageId?.pack())
    data.putValue(HeaderKeys.uuid, record.uuidText)
    data.putValue(HeaderKeys.identifier, record.identifier)
    data.putValue(HeaderKeys.requestCode, record.requestCode)
    data.putValue(HeaderKeys.chunk, record.chunk.write(protocol))
    data.putValue(HeaderKeys.created, record.created)
    data.putValue(HeaderKeys.retry, record.retry)
    // Stored by enum name. readTransaction parses it with valueOf, which throws for a name that no
    // longer exists.
    data.putValue(HeaderKeys.compatibility, record.compatibility?.name)
    return data
}

// ------
// Write ChunkedList.Chunk
// ------

fun ChunkedList2.Chunk?.write(protocol: ProtocolVersion, data: PersistableBundle? = null): PersistableBundle? {
    // Each chunk field goes into the given bundle at top level, so list bundles can carry chunk
    // keys next to their items.
    val chunk = this ?: return null
    val data = data ?: PersistableBundle()
    data.putValue(ChunkKeys.chunk, chunk.chunk)
    data.putValue(ChunkKeys.start, chunk.start)
    data.putValue(ChunkKeys.end, chunk.optionalEnd)
    data.putValue(ChunkKeys.last, chunk.last)
    data.putValue(ChunkKeys.capped, chunk.capped)
    data.putValue(ChunkKeys.increasing, chunk.increasing)
    // Stored by ordinal, so reordering VolumeSize constants changes the meaning of bundles already
    // written.
    data.putValue(ChunkKeys.mode, chunk.volume?.ordinal)
    return data
}

// ------
// Write
// ------

fun <T : Any> T?.write(data: PersistableBundle? = null, block: T.(PersistableBundle) -> Unit): PersistableBundle? {
    // Null receivers return null. Otherwise the block runs with the entity as receiver and fills
    // the bundle.
    val entity = this ?: return null
    val data = data ?: PersistableBundle()
    block.invoke(entity, data)
    return data
}

// ------
// Write List
// ------

fun <T> Collection<T>?.write(protocol: ProtocolVersion, data: PersistableBundle? = null, block: (T, Int) -> PersistableBundle?): PersistableBundle {
    val data = data ?: PersistableBundle()
    // Taken before the items are added, so that only the keys this call adds are counted.
    val originalSize = data.size()

    // Every item goes through putNestedBundle at its index, whatever the block returns.
    this?.forEachIndexed { index, item ->
        data.putNestedBundle(index, block.invoke(item, index))
    }

    val chunk = (this as? ChunkedList2<*>)?.chunk
    // A plain list written into an empty bundle gets no size entry. Its count is then recovered
    // from the bundle's key count on read.
    if (chunk != null || originalSize > 0) {
        // Example: a bundle already holding 2 keys plus 3 items has 5 keys, so the stored size is
        // 5 - 2 = 3. This runs before the chunk keys are written, so they are not counted.
        data.putNamedValue(sizeKey, data.size() - originalSize)
    }

    // A null chunk returns at once and leaves the bundle untouched.
    chunk.write(protocol, data)

    return data
}

// ------
// Empty chunked list
// ------

fun <T> emptyChunked(): ChunkedList2<T> =
    ChunkedList2(arrayListOf<T>(), ChunkedList2.Chunk(0, 0, 0, false, true))

// ------
// Read MessageRecord
// ------

fun PersistableBundle?.readTransaction(protocol: ProtocolVersion): MessageRecord? {
    this ?: return null
    // A missing entity falls back to "pos".
    val entity = getValue(HeaderKeys.entity) ?: "pos"
    val messageId = getValue(HeaderKeys.messageId)?.fromInt()
    val uuidText = getValue(HeaderKeys.uuid)
    // A record without its own identifier reuses the uuid text.
    val identifier = getValue(HeaderKeys.identifier) ?: uuidText
    val requestCode = getValue(HeaderKeys.requestCode)
    val created = getValue(HeaderKeys.created)
    val retry = getValue(HeaderKeys.retry)
    val compatibility = getValue(HeaderKeys.compatibility)?.let { Compatibility.valueOf(it) }
    // The uuid is required, so a missing one yields null. The compatibility parse runs before this
    // check and can throw first.
    if (uuidText == null || identifier == null) return null
    // UUID.fromString throws IllegalArgumentException for malformed text instead of returning
    // null.
    return MessageRecord(
        entity = entity,
        messageId = messageId,
        uuid = UUID.fromString(uuidText),
        identifier = identifier,
        requestCode = requestCode,
        chunk = getValue(HeaderKeys.chunk).readChunk(protocol),
        created = created,
        retry = retry,
        compatibility = compatibility,
    )
}

// ------
// Read MessageId from int value or string
// ------

fun Int.fromInt(): MessageId = MessageId(this ushr 8, this and 0xFF)

/**
 * Returns null for null or non-numeric text. Example: "513" gives 513 ushr 8 = 2 and 513 and 0xFF
 * = 1, so the result is MessageId(2, 1).
 */
fun String?.fromString(): MessageId? = runCatching { this?.toInt(10) }.getOrNull()?.fromInt()

// ------
// Read ChunkedList.Chunk
// ------

fun PersistableBundle?.readChunk(protocol: ProtocolVersion): ChunkedList2.Chunk? {
    this ?: return null
    // The chunk key marks a bundle as chunked. Without it there is no chunk, which is what lets
    // readList tell plain lists from chunked ones.
    val chunk = getValue(ChunkKeys.chunk) ?: return null
    val start = getValue(ChunkKeys.start) ?: 0
    val optionalEnd = getValue(ChunkKeys.end)
    // A missing last flag is derived from the bounds. Start 10 with end 10 gives true, and a
    // missing end gives false. A missing increasing flag defaults to true.
    return ChunkedList2.Chunk(
        chunk,
        start,
        optionalEnd,
        getValue(ChunkKeys.capped) ?: false,
        getValue(ChunkKeys.last) ?: (optionalEnd != null && start >= optionalEnd),
        getValue(ChunkKeys.mode)?.let {
            // An ordinal outside VolumeSize.values() throws, and this turns it into a null volume.
            try {
                VolumeSize.values()[it]
            } catch (e: Exception) {
                null
            }
        },
        getValue(ChunkKeys.increasing) ?: true,
    )
}

// ------
// Read value at key, failures are logged
// ------

fun <T, R> PersistableBundle?.read(key: Key2<T>, protocol: ProtocolVersion, log: Logger2? = null, block: (T, ProtocolVersion) -> R?): R? {
    // A null bundle or a missing key returns null without calling the block.
    val bundle = this ?: return null
    val value = bundle.getValue(key) ?: return null

    return try {
        block.invoke(value, protocol)
    } catch (e: Throwable) {
        // Block failures of any Throwable are logged at ERROR with the key and bundle, and the
        // result is null.
        log?.log(Log.ERROR, e, "__bc34042c0c611ec4eb7ce33478d3748d270879f3d071d417035c94435f13bf60__%s__1b98ce22e8b882a24b047a8c7358d911__%s__1b98ce22e8b882a24b047a8c7358d911__%s", key, bundle, e)
        null
    }
}

// ------
// Read value at key, failures throw
// ------

inline fun <T, R> PersistableBundle?.readOrFail(key: Key2<T>?, protocol: ProtocolVersion, block: (T, ProtocolVersion) -> R?): R {
    // Every failure path ends in a BundleException. None returns null.
    if (this != null) {
        val value = key?.let { getValue(it) }
        if (value != null) {
            val result = try {
                block.invoke(value, protocol)
            } catch (e: Throwable) {
                // When the value is itself a bundle, that nested bundle is reported instead of the
                // outer one.
                throw BundleException(protocol, value as? PersistableBundle ?: this, key?.key, e)
            }
            // A null result from the block also throws, with no cause.
            return result ?: throw BundleException(protocol, value as? PersistableBundle ?: this, key?.key, null)
        }
    }
    // Reached for a null receiver, a null key or a missing value.
    throw BundleException(protocol, this, key?.key, null)
}

// ------
// Apply to bundle, failures are logged
// ------

inline fun <R> PersistableBundle?.applyLogged(protocol: ProtocolVersion, log: Logger2? = null, allowEmpty: Boolean = false, block: (PersistableBundle, ProtocolVersion) -> R?): R? {

    // An empty bundle counts as absent. allowEmpty swaps in a fresh empty bundle so that the block
    // still runs.
    val value = if (this != null && !this.isEmpty) {
        this
    } else {
        if (!allowEmpty) return null
        PersistableBundle()
    }
    try {
        return block.invoke(value, protocol)
    } catch (e: Throwable) {
        log?.log(Log.ERROR, e, "__bc34042c0c611ec4eb7ce33478d3748d270879f3d071d417035c94435f13bf60__%s__1b98ce22e8b882a24b047a8c7358d911__%s", value, e)
    }

    return null
}

// ------
// Apply to bundle, failures throw
// ------

inline fun <R> PersistableBundle?.applyStrict(protocol: ProtocolVersion, allowEmpty: Boolean = false, block: (PersistableBundle, ProtocolVersion) -> R?): R {

    // Same empty-bundle rule as applyLogged, but absence and null results throw.
    val value = if (this != null && !this.isEmpty) {
        this
    } else {
        if (!allowEmpty) throw BundleException(protocol, this, null, null)
        PersistableBundle()
    }
    val result = try {
        block.invoke(value, protocol)
    } catch (e: Throwable) {
        throw BundleException(protocol, value, null, e)
    }
    return result ?: throw BundleException(protocol, value, null, null)
}

// ------
// Read bundle from envelope, failures are logged
// ------

inline fun <T> Envelope?.read(key: Key2<PersistableBundle>, log: Logger2? = null, block: (PersistableBundle, ProtocolVersion) -> T?): T? {
    // Uses the envelope's own protocol. A missing or empty bundle returns null without calling the
    // block.
    this ?: return null

    val data = getBundle(key)
    if (data != null && !data.isEmpty) {
        try {
            return block.invoke(data, this.protocol)

        } catch (ex: Throwable) {
            log?.log(Log.ERROR, ex, "__bc34042c0c611ec4eb7ce33478d3748d270879f3d071d417035c94435f13bf60__%s__1b98ce22e8b882a24b047a8c7358d911__%s__1b98ce22e8b882a24b047a8c7358d911__%s", key, this, ex)
        }
    }
    return null
}

// ------
// Read nested value from envelope, failures throw
// ------

inline fun <T, R> Envelope.readNestedOrFail(key: Key2<PersistableBundle>?, messageKey: Key2<T>?, block: (T, ProtocolVersion) -> R?): R {
    val protocol = this.protocol
    val bundle = key?.let { getBundle(it) }
    // An empty nested bundle fails just like a missing one.
    if (bundle == null || bundle.isEmpty) {
        throw BundleException(protocol, bundle, key?.key, null)
    }

    // A null messageKey also lands here, and the exception reports its key as null.
    val subValue = messageKey?.let { bundle.getValue(it) } ?: throw BundleException(protocol, bundle, messageKey?.key, null)

    val result = try {
        block.invoke(subValue, protocol)
    } catch (e: Throwable) {
        throw BundleException(protocol, subValue as? PersistableBundle ?: bundle, messageKey?.key, e)
    }
    return result ?: throw BundleException(protocol, subValue as? PersistableBundle ?: bundle, messageKey?.key, null)
}

// ------
// Read nested value from envelope, failures are logged
// ------

inline fun <T : Any, R> Envelope?.readNestedLogged(key: Key2<PersistableBundle>, messageKey: Key2<T>, log: Logger2? = null, block: (T, ProtocolVersion) -> R?): R? {
    // Only Exception is caught, so Errors from the block propagate, unlike read, which catches
    // Throwable.
    this ?: return null

    val subValue = getSubValue(key, messageKey) ?: return null

    return try {
        block.invoke(subValue, this.protocol)
    } catch (e: Exception) {
        log?.log(Log.ERROR, e, "__bc34042c0c611ec4eb7ce33478d3748d270879f3d071d417035c94435f13bf60__%s__3426f164a15896f5bf9ffce4dce23646__%s__1b98ce22e8b882a24b047a8c7358d911__%s__1b98ce22e8b882a24b047a8c7358d911__%s", key, messageKey, this, e)
        null
    }
}

// Unlike readNestedLogged, a missing value is passed on to the block.
inline fun <T, R> Envelope.readNestedQuiet(key: Key2<PersistableBundle>, messageKey: Key2<T>, log: Logger2? = null, block: (T, ProtocolVersion) -> R?): R? {
    // Also catches only Exception.
    val subValue = getSubValue(key, messageKey) as T
    return try {
        block.invoke(subValue, this.protocol)
    } catch (e: Exception) {
        log?.log(Log.ERROR, e, "__bc34042c0c611ec4eb7ce33478d3748d270879f3d071d417035c94435f13bf60__%s__3426f164a15896f5bf9ffce4dce23646__%s__1b98ce22e8b882a24b047a8c7358d911__%s__1b98ce22e8b882a24b047a8c7358d911__%s", key, messageKey, this, e)
        null
    }
}

// ------
// Read nested-bundle lists, failed elements are skipped unless compatibility is FULL
// ------

inline fun <R> PersistableBundle?.readList(protocol: ProtocolVersion, log: Logger2? = null, compatibility: Compatibility = if (null != log) Compatibility.PARTIAL else Compatibility.FULL, block: (PersistableBundle?, ChunkedList2.Chunk?, Int, Int) -> R?): List<R>? {
    this ?: return null

    // The stored size wins over the key count, which would also include the size entry and the
    // chunk keys.
    val sized = getValue(sizeKey, Int::class.java) ?: size()

    // The chunk keys are read from the same bundle as the items.
    val chunk = this.readChunk(protocol)

    var legacyErrorCount = 0

    val list = mutableListOf<R>()

    for (i in 0 until sized) {
        try {
            // A null from the block skips the element without counting it as an error.
            list.add(block.invoke(getNestedBundle(i), chunk, i, sized) ?: continue)
        } catch (e: Throwable) {
            // FULL is the default when no log is given, so callers without a logger get a throw on
            // the first bad element. The key is reported as "[i]".
            if (compatibility == Compatibility.FULL) {
                throw BundleException(protocol, this, "[$i]", e)
            } else {
                legacyErrorCount++

                log?.log(Log.WARN, e, "__bc34042c0c611ec4eb7ce33478d3748d270879f3d071d417035c94435f13bf60__%s__25bbf738d27a24bfe921d9858905d923__%d__9324f0986411cc70db9762d1e8dc6a3f__%s", this, i, e)
            }
        }
    }
    // Without a chunk, an empty result becomes null. With a chunk, a ChunkedList2 is returned even
    // when empty, and chunk.depth holds the number of failed elements.
    val result: List<R>? = if (chunk == null) {
        if (list.isEmpty()) null else list
    } else {
        chunk.depth = legacyErrorCount
        ChunkedList2(list, chunk)
    }
    // One summary at ERROR after the loop, in addition to the per-element WARN entries.
    if (log != null && legacyErrorCount > 0 && log.isLoggable(Log.ERROR)) {
        val event: Any? = log.toLogMessage("__bc34042c0c611ec4eb7ce33478d3748de8211ed98095282383fe91fb3459cddb6743e11c19235cab2c111f688ed27569__%d__f221112cc6cd2a0942615ce84c754508__%s", legacyErrorCount, chunk ?: sized)
        if (event is LogEvent) {
            log.log(log.tag, Log.ERROR, event)
        } else if (event != null) {
            log.log(log.tag, Log.ERROR, event)
        }
    }
    return result
}

// ------
// Map arrays, failed elements are skipped unless compatibility is FULL
// ------

inline fun <T, R> Array<T>?.mapArray(protocol: ProtocolVersion, log: Logger2? = null, compatibility: Compatibility = if (null != log) Compatibility.PARTIAL else Compatibility.FULL, block: (T, Int) -> R?): List<R>? {
    // Same skipping rules as readList, but never produces a chunk, and errors are keyed "a[i]".
    this ?: return null

    var legacyErrorCount = 0

    val list = mutableListOf<R>()

    val sized = this.size

    for (i in 0 until sized) {
        try {
            list.add(block.invoke(this[i], i) ?: continue)
        } catch (e: Throwable) {
            if (compatibility == Compatibility.FULL) {
                throw BundleException(protocol, key = "a[$i]", cause = e)
            } else {
                legacyErrorCount++

                log?.log(Log.WARN, e, "__bc34042c0c611ec4eb7ce33478d3748d270879f3d071d417035c94435f13bf60__%s__25bbf738d27a24bfe921d9858905d923__%d__9324f0986411cc70db9762d1e8dc6a3f__%s", this, i, e)
            }
        }
    }
    if (log != null && legacyErrorCount > 0 && log.isLoggable(Log.ERROR)) {
        val event: Any? = log.toLogMessage("__bc34042c0c611ec4eb7ce33478d3748dcf66d61c46ce6edc02aed2fca2f40a67f4be456aa8c2cf067073c609ef502386__%d__f221112cc6cd2a0942615ce84c754508__%d", legacyErrorCount, sized)
        if (event is LogEvent) {
            log.log(log.tag, Log.ERROR, event)
        } else if (event != null) {
            log.log(log.tag, Log.ERROR, event)
        }
    }
    // An all-skipped or empty array gives null rather than an empty list.
    return if (list.isEmpty()) null else list
}

// ------
// Write if the block accepts
// ------

inline fun <T : Any> T?.writeIf(data: PersistableBundle? = null, block: T.(PersistableBundle) -> Boolean): PersistableBundle? {
    // The bundle is returned only when the block returns true. A caller-supplied bundle may still
    // have been changed by a block that returned false.
    if (this != null) {
        val bundle = data ?: PersistableBundle()
        if (block.invoke(this, bundle)) {
            return bundle
        }
    }
    return null
}
