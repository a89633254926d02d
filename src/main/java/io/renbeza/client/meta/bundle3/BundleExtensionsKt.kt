/*
 * Typed read and write helpers for PersistableBundle, plus null-tolerant checks on envelopes and
 * message records. Every read goes through getValueChecked, which converts a few stored shapes and
 * then returns the value or null, or throws BundleException when a protocol is given. Keys take
 * three forms: a BundleKey's own key, the decimal hashCode of a name, or an index as plain or
 * dash-suffixed text. A value must be read with the same key form it was written with.
 */
package io.renbeza.client.meta.bundle3

import android.os.PersistableBundle
import io.renbeza.client.meta.bundle2.PrefixedExtras
import java.util.LinkedHashMap
import java.util.UUID

/**
 * A null envelope or null settings counts as not lenient; isTyped below works the same way.
 */
inline fun Envelope?.isLenient() : Boolean {
    return this?.settings?.lenient == true
}

/** Indicates if the envelope's options are typed. */
inline fun Envelope?.isTyped() : Boolean {
    return this?.settings?.typed == true
}

/**
 * Reads the key that putNestedBundle writes, so index 2 reads "2-"; a value of any other type
 * gives null.
 */
inline fun PersistableBundle.getNestedBundle(index:Int) : PersistableBundle? {
    return get("$index-") as? PersistableBundle
}

/**
 * A null protocol makes a type mismatch return null instead of throwing.
 */
inline fun <T> PersistableBundle.getOptional(key:BundleKey<T>) : T? {
    return getValueChecked(key.key, key.type, null)
}

/**
 * A missing or mismatched value throws even when protocol is null, because the null result falls
 * through to failFor.
 */
inline fun <T> PersistableBundle.getRequired(key:BundleKey<T>, protocol: ProtocolVersion?) : T {
    return getValueChecked(key.key, key.type, protocol) ?: failFor(protocol, null, key)
}

/** The value under [key], or null; the same as [getOptional]. */
inline fun <T> PersistableBundle.getValue(key: BundleKey<T>): T? = getOptional(key)

/** The value under [key]; the same as [getRequired]. */
inline fun <T> PersistableBundle.requireValue(key: BundleKey<T>, protocol: ProtocolVersion?): T = getRequired(key, protocol)

/**
 * The name is turned into its decimal hashCode text, the same key putNamedValue writes.
 */
inline fun <T> PersistableBundle.getValue(key:String, type:Class<T>) : T? {
    return getValueChecked(
        key.hashCode().toString(),
        type,
        null
    )
}

/**
 * Returns the stored value cast to T when its boxed class fits type. On a mismatch it returns null
 * when there is no protocol and throws when there is one.
 */
@Suppress("UNCHECKED_CAST")
fun <T> PersistableBundle.getValueChecked(key:String, type:Class<T>, protocol: ProtocolVersion?) : T? {

    // retrieve, type coerce when possible
    var value = get(key) ?: return null
    // Without a protocol, text is cut at the first pipe, so a stored "abc|def" comes back as
    // "abc". This runs before the type check and turns non-string values into text through
    // toString.
    if (protocol == null && CharSequence::class.java.isAssignableFrom(type)) return value.toString().split("|", limit = 2)[0] as T
    else if (type == ByteArray::class.java) {
        // Int arrays are narrowed element by element, so 300 becomes the byte 44; CharArray and
        // ShortArray below get the same narrowing.
        if (value is IntArray) {
            val ints = value
            value = ByteArray(ints.size) { ints[it].toByte() }
        }
    }
    else if (type == CharArray::class.java) {
        if (value is IntArray) {
            val ints = value
            value = CharArray(ints.size) { ints[it].toChar() }
        }
    }
    else if (type == ShortArray::class.java) {
        if (value is IntArray) {
            val ints = value
            value = ShortArray(ints.size) { ints[it].toShort() }
        }
    }

    // primitive types are stored boxed
    val objectType : Class<*> = if (type.isPrimitive) {
        // Bundle values come back boxed, and isInstance on a primitive class such as Integer.TYPE
        // is always false, so the boxed class is used for the check.
        when (type) {
            Integer.TYPE -> Integer::class.java
            java.lang.Long.TYPE -> java.lang.Long::class.java
            java.lang.Boolean.TYPE -> java.lang.Boolean::class.java
            java.lang.Short.TYPE -> java.lang.Short::class.java
            java.lang.Byte.TYPE -> java.lang.Byte::class.java
            java.lang.Character.TYPE -> java.lang.Character::class.java
            java.lang.Float.TYPE -> java.lang.Float::class.java
            java.lang.Double.TYPE -> java.lang.Double::class.java
            else -> type
        }
    } else type

    // return when matching
    return when {
        objectType.isInstance(value) -> value as T
        protocol != null -> fail(protocol, key)
        else -> null
    }
}

fun MessageRecord.requestIdString() : String? {
    return uuidText
}

inline fun PersistableBundle.fail(version: ProtocolVersion?, key: String, cause: Throwable? = null) : Nothing {
    throw BundleException(version, this, key, cause)
}

fun PersistableBundle.failFor(protocol: ProtocolVersion?, cause:Throwable? = null, key:BundleKey<*>? = null) : Nothing {
    throw BundleException(protocol, this, key?.key, cause)
}

fun emptyChunkMap() : LinkedHashMap<BundleKey<PersistableBundle>, PersistableBundle> {
    return LinkedHashMap()
}

/**
 * Keeps insertion order and drops pairs whose bundle is null; a repeated key keeps its first
 * position but takes the later value.
 */
fun chunkMapOf(vararg chunk : Pair<BundleKey<PersistableBundle>, PersistableBundle?>) : LinkedHashMap<BundleKey<PersistableBundle>, PersistableBundle> {
    val map = LinkedHashMap<BundleKey<PersistableBundle>, PersistableBundle>(chunk.size)
    for ((k, v) in chunk) {
        if (v != null) map[k] = v
    }

    return map
}

fun<T, R> PersistableBundle.getPair(key1:BundleKey<T>, key2:BundleKey<R>) : Pair<T?, R?> {
    return Pair(getOptional(key1), getOptional(key2))
}

fun<T, R> PersistableBundle.getPairChecked(key1:BundleKey<T>, key2:BundleKey<R>, protocol: ProtocolVersion?) : Pair<T, R> {
    @Suppress("UNCHECKED_CAST")
    return Pair(getRequired(key1, protocol), getRequired(key2, protocol))
}

fun<T, R, S> PersistableBundle.getTriple(key1:BundleKey<T>, key2:BundleKey<R>, key3:BundleKey<S>) : Triple<T?, R?, S?> {
    return Triple(getOptional(key1), getOptional(key2), getOptional(key3))
}

fun<T, R, S> PersistableBundle.getTripleChecked(key1:BundleKey<T>, key2:BundleKey<R>, key3:BundleKey<S>, protocol: ProtocolVersion?) : Triple<T, R, S> {
    @Suppress("UNCHECKED_CAST")
    return Triple(getRequired(key1, protocol), getRequired(key2, protocol), getRequired(key3, protocol))
}

fun PersistableBundle.putNestedBundle(index:Int, value:PersistableBundle?) {
    putPersistableBundle("$index-", value)
}

/**
 * A null value writes nothing and leaves any value already under the key in place.
 */
fun <T> PersistableBundle.putValue(key: BundleKey<T>, value: T?) {
    if (value != null) {
        PrefixedExtras.putRaw(key.key, value, this)
    }
}

fun <T> PersistableBundle.putNamedValue(key: String, value: T?) {
    if (value != null) {
        PrefixedExtras.putRaw(key.hashCode().toString(), value, this)
    }
}

/**
 * Two null records, or two records whose uuid values are equal (both null included), count as the
 * same request.
 */
fun MessageRecord?.sameRequestId(requestId: MessageRecord?): Boolean {
    return this?.uuid == requestId?.uuid
}

/**
 * A null record matches only a null id.
 */
fun MessageRecord?.hasRequestId(requestId: String?) : Boolean {
    return this?.uuidText == requestId
}

fun MessageRecord?.hasRequestUuid(requestId: UUID?) : Boolean {
    return this?.uuid == requestId
}

/**
 * Uses the number's text as the key, with no hashCode step, unlike getString.
 */
fun PersistableBundle.getStringAt(key: Int): String? {
    return getValueChecked(
        key.toString(),
        String::class.java,
        null
    )
}

fun MessageRecord?.requestIdOrNull() : String? {
    return this?.uuidText
}

fun PersistableBundle.getString(key: String): String? {
    return getValue(key, String::class.java)
}

/**
 * With a non-null protocol the pipe cut is skipped, so the full stored text is returned, and a
 * non-string value throws inside getValueChecked.
 */
inline fun PersistableBundle.getStringChecked(key: String, protocol: ProtocolVersion?) : String {
    return getValueChecked(
        key.hashCode().toString(),
        String::class.java,
        protocol
    ) ?: fail(protocol, key)
}
