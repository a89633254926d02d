/*
 * Collects extras whose keys share a prefix from an Intent, a bundle or a map, and converts each
 * value into a type a PersistableBundle can hold. The result is wrapped together with its prefix.
 * readFrom, readFromFlagged and fromIntent go through extractFromIntent, which merges a nested
 * bundle with the intent's prefixed top-level extras. wrap then builds the instance, or returns
 * null. filterBundle and putValue do the per-key copying, and putValue recurses into collections,
 * maps and nested bundles. putInto writes the bundle back into intents as one nested extra stored
 * under the prefix key.
 */
package io.renbeza.client.meta.bundle2

import android.content.Intent
import android.os.BaseBundle
import android.os.Bundle
import android.os.Parcelable
import android.os.PersistableBundle
import android.util.Log
import io.renbeza.client.meta.logging.Logger2
import io.renbeza.client.meta.logging.tryLog
import io.renbeza.client.meta.util.formatDefault
import java.util.Objects

/**
 * Accessor for key-value pairs attached to an [Intent] through the [Intent.putExtra] method.
 *
 * @property prefix the common prefix of all extras of interest
 * @property bundle the extra data
 */
class PrefixedExtras private constructor(
        val prefix: String,
        val bundle: PersistableBundle
) {

    /**
     * Only the prefix and the entry count go to formatDefault, so the bundle contents never appear
     * in the text.
     */
    override fun toString(): String {
        return formatDefault(this, prefix, bundle.size())
    }

    /**
     * Each entry is re-put through putValue into a fresh bundle, so the copy gets the same type
     * conversions used when reading. Values putValue cannot store are left out of the copy.
     */
    fun toBundle(log: Logger2?): PersistableBundle {
        bundle.deepCopy()
        val copy = PersistableBundle()
        for (key in bundle.keySet()) {
            Codec.putValue(log, prefix, key, bundle.get(key), copy)
        }
        return copy
    }

    /**
     * Puts [bundle] under [prefix] into a single [Intent], or into every [Intent] of an [Iterable].
     */
    fun <T : Any?> putInto(intents: T): T {
        // Any Iterable is treated as a collection of intents, and each item is cast to Intent. A
        // non-Intent item, or a null or non-Intent single argument, makes the cast throw.
        if (intents is Iterable<*>) {
            for (item in intents) {
                (item as Intent).putExtra(prefix, bundle)
            }
        } else {
            (intents as Intent).putExtra(prefix, bundle)
        }
        // The argument itself is returned, so the call can be chained.
        return intents
    }

    fun size() = bundle.size()

    /**
     * The bundle is compared with ==, which PersistableBundle inherits from Object, so it matches
     * only the same bundle object.
     */
    override fun equals(other: Any?): Boolean {
        return when {
            other !is PrefixedExtras -> false
            this === other -> true
            else -> prefix == other.prefix && bundle == other.bundle
        }
    }

    /**
     * The hash uses the same two fields that equals compares.
     */
    override fun hashCode(): Int {
        return Objects.hash(prefix, bundle)
    }

    /**
     * Reads prefixed extras from intents, bundles and maps, and writes values into bundles.
     */
    @Suppress("SameParameterValue")
    companion object Codec {

        /** Keys are copied as they are. */
        const val MODE_NONE = 0

        /** The prefix is removed from keys that have it. */
        const val MODE_STRIP_PREFIX = 1

        /** The prefix is added to keys that lack it. */
        const val MODE_ADD_PREFIX = 2

        /** Only prefixed keys are copied, without their prefix. */
        const val MODE_EXTRACT = 3

        /** Prefixed keys are removed from the source; nothing is copied. */
        const val MODE_REMOVE = 4

        /**
         * Wraps [bundle] with the given [prefix], or returns null when there is no bundle.
         */
        fun wrap(log: Logger2?, prefix: String, bundle: PersistableBundle?): PrefixedExtras? = bundle
                ?.let { result ->
                    try {
                        // An empty result is logged at VERBOSE instead of DEBUG.
                        val level = if (result.size() == 0) Log.VERBOSE else Log.DEBUG
                        val extras = PrefixedExtras(prefix, result)
                        log.tryLog(level) { event("__ead68d1d067dc298bc0cb053a7fb98be__%s", extras) }
                        extras
                    } catch (e: Throwable) {
                        // If building or logging throws, the error is logged with the raw bundle
                        // and wrap returns null instead of propagating it.
                        log.tryLog(Log.ERROR) {
                            event(e, "__c243ba9124ed568d9d125eae97dd218dc3241fbb597b0dceb6d5cc2dbba80025__%s", result)
                        }
                        null
                    }
                }

        /**
         * There is no logger and the prefix is empty, so values of unsupported types are dropped
         * without a warning.
         */
        fun putRaw(key: String, value: Any?, pb: PersistableBundle) {
            putValue(null, "", key, value, pb)
        }

        @Suppress("UNCHECKED_CAST")
        fun <B : BaseBundle> putValue(
                log: Logger2?,
                prefix: String,
                key: String,
                value: Any?,
                b: B,
        ): B {
            // A null value writes nothing and removes nothing, so an existing entry under key
            // stays in b.
            if (value == null) {
                return b
            }
            when {
                value is CharSequence -> {
                    val text = value.toString()
                    // Empty text is not stored, so "" reads back as an absent key.
                    if (text.isNotEmpty()) {
                        b.putString(key, text)
                    }
                    return b
                }
                value is Int -> {
                    b.putInt(key, value)
                    return b
                }
                value is Long -> {
                    b.putLong(key, value)
                    return b
                }
                value is Double -> {
                    b.putDouble(key, value)
                    return b
                }
                value is Boolean -> {
                    b.putBoolean(key, value)
                    return b
                }
                // The name comes from toString() and the ordinal goes under a sibling key. For
                // example, a constant with ordinal 2 under "color" writes "color" and "color.o" =
                // 2.
                value is Enum<*> -> {
                    b.putString(key, value.toString())
                    b.putInt("$key.o", value.ordinal)
                    return b
                }
                // Only arrays whose runtime component type is exactly String match here. An
                // Array<Any> that holds strings falls through to the warning.
                value is Array<*> && value.javaClass.componentType == String::class.java -> {
                    b.putStringArray(key, value as Array<String>)
                    return b
                }
                // Branches that need a specific bundle type do not return when b is the other
                // type. They leave the when and reach the warning at the end.
                value is Array<*> && value.javaClass.componentType == Parcelable::class.java -> {
                    if (b is Bundle) {
                        b.putParcelableArray(key, value as Array<Parcelable>)
                        return b
                    }
                }
                // Byte, char and short arrays are widened to IntArray. For example, byte -1 stays
                // -1 and char 'A' becomes 65.
                value is ByteArray -> {
                    b.putIntArray(key, IntArray(value.size) { value[it].toInt() })
                    return b
                }
                value is CharArray -> {
                    b.putIntArray(key, IntArray(value.size) { value[it].code })
                    return b
                }
                value is ShortArray -> {
                    b.putIntArray(key, IntArray(value.size) { value[it].toInt() })
                    return b
                }
                value is IntArray -> {
                    b.putIntArray(key, value)
                    return b
                }
                value is LongArray -> {
                    b.putLongArray(key, value)
                    return b
                }
                value is DoubleArray -> {
                    b.putDoubleArray(key, value)
                    return b
                }
                value is BooleanArray -> {
                    b.putBooleanArray(key, value)
                    return b
                }
                // Into a PersistableBundle the value is nested as a copy under key. Into any other
                // bundle its entries are merged flat and key is not used. This branch precedes the
                // BaseBundle one, so persistable values never reach filterBundle here.
                value is PersistableBundle -> {
                    if (b is PersistableBundle) {
                        b.putPersistableBundle(key, PersistableBundle(value))
                    } else {
                        b.putAll(value)
                    }
                    return b
                }
                // For example, listOf("a", null, 5) becomes a nested bundle {"0-": "a", "2-": 5}.
                // A null item leaves a gap in the indices.
                value is Collection<*> -> {
                    if (b is PersistableBundle) {
                        val nested = PersistableBundle()
                        value.forEachIndexed { index, item ->
                            if (item != null) {
                                putValue(log, prefix, "$index-", item, nested)
                            }
                        }
                        b.putPersistableBundle(key, nested)
                        return b
                    }
                }
                // Map keys are turned into strings, and entries with a null key or value are
                // skipped. If two keys give the same string, the one iterated later overwrites the
                // other.
                value is Map<*, *> -> {
                    if (b is PersistableBundle) {
                        val nested = PersistableBundle()
                        value.forEach { (k, v) ->
                            if (k != null && v != null) {
                                putValue(log, prefix, k.toString(), v, nested)
                            }
                        }
                        b.putPersistableBundle(key, nested)
                        return b
                    }
                }
                // Other bundles, such as a plain Bundle, are copied through filterBundle in
                // MODE_NONE. That converts every entry recursively and drops values that do not
                // fit.
                value is BaseBundle -> {
                    if (b is PersistableBundle) {
                        b.putPersistableBundle(key, filterBundle(log, prefix, value, MODE_NONE))
                        return b
                    }
                }
                // A Bundle is also Parcelable, but the BaseBundle branch above catches it first.
                value is Parcelable -> {
                    if (b is Bundle) {
                        b.putParcelable(key, value)
                        return b
                    }
                }
            }

            // No branch above could store the value in this kind of bundle.
            log?.log(Log.WARN, "__e00ebfbac71483c2597e6b64da5e5a438cd726c0e64fb779254b413a473cc14beaba72a1c71e019139761295e677cf43__%s__d26625994e4d946c5e23c758711fc360__%s__edf3e830fefc142a9e5e6f38268004f4__%s",
                    key, value, b)
            // b is returned without that key, and the warning is logged only when a logger was
            // passed.
            return b
        }

        /**
         * With include, the result holds bundle's entries with the prefix stripped where present,
         * plus the intent's extras that start with the prefix, also stripped. Without include, the
         * intent's prefixed extras are removed and null is returned. An empty result becomes null.
         */
        fun extractFromIntent(log: Logger2?, prefix: String, intent: Intent?,
                              bundle: BaseBundle?,
                              include: Boolean): PersistableBundle? {
            var builder: PersistableBundle? = if (include) {
                try {
                    // A failure here is logged and treated as no nested bundle, so the intent's
                    // extras are still read.
                    filterBundle(log, prefix, bundle, mode = MODE_STRIP_PREFIX)
                } catch (e: Throwable) {
                    log.tryLog(Log.ERROR) {
                        event(e, "__79368383f7537e843f371f2ae0e30411460a769cf1b956aa7f751a12ea02fdd0e66909096fdf491e0bc035aee55e011b__%s", bundle)
                    }
                    null
                }
            } else {
                null
            }

            intent?.let {
                try {
                    it.extras?.let { extras ->
                        if (include) {
                            // The nested entry stored under the exact prefix is dropped first.
                            // Otherwise MODE_EXTRACT would match it and strip the key to "". For
                            // example, with prefix "p", the key "p" would become the key "".
                            extras.remove(prefix)
                            val subfilter = filterBundle(log, prefix, extras, mode = MODE_EXTRACT)

                            // A key present in both sources ends up with the intent's top-level
                            // value, because it is written last.
                            val target = builder
                            if (target != null) {
                                for (key in subfilter.keySet()) {
                                    putValue(log, prefix, key, subfilter.get(key), target)
                                }
                            } else {
                                // With no nested bundle, the extracted subset becomes the result
                                // directly.
                                builder = subfilter
                            }
                        } else {
                            // The returned bundle is empty in MODE_REMOVE and is discarded. Only
                            // the removal from extras matters here.
                            filterBundle(log, prefix, extras, mode = MODE_REMOVE)
                        }
                    }
                } catch (e: Throwable) {
                    log.tryLog(Log.ERROR) {
                        event(e, "__7cba160bcc58859b61cc7229430a7b50ebf0e46d0ead164bb7dad8c94677fa100cd9641af81e390d47e0275c2bc5c77f__%s", it)
                    }
                }
            }

            val result = builder
            // Turning empty results into null makes wrap return null, so callers get no instance
            // rather than an empty one.
            return if (result != null && result.size() != 0) result else null
        }

        fun filterBundle(log: Logger2?, prefix: String, bundle: BaseBundle?,
                         mode: Int): PersistableBundle {
            // A null bundle yields an empty key set, so every mode returns an empty bundle.
            val keys = bundle?.keySet() ?: emptySet<String>()
            val builder = PersistableBundle(keys.size)
            var remove: MutableList<String>? = null

            for (original in keys) {
                var key: String = original
                val value: Any?
                when (mode) {
                    MODE_NONE -> {
                        value = bundle?.get(key)
                    }
                    MODE_STRIP_PREFIX -> {
                        // For example, with prefix "ref." the key "ref.id" becomes "id", while
                        // "other" is copied unchanged.
                        key = if (key.startsWith(prefix)) key.removePrefix(prefix) else key
                        value = bundle?.get(original)
                    }
                    MODE_ADD_PREFIX -> {
                        // For example, with prefix "ref." the key "id" becomes "ref.id", while
                        // "ref.id" stays as it is.
                        key = if (key.startsWith(prefix)) key else (prefix + key)
                        value = bundle?.get(original)
                    }
                    MODE_EXTRACT -> {
                        if (key.startsWith(prefix)) {
                            key = key.removePrefix(prefix)
                            value = bundle?.get(original)
                        } else {
                            // Keys without the prefix are skipped, so only the prefixed subset is
                            // copied.
                            continue
                        }
                    }
                    MODE_REMOVE -> {
                        if (key.startsWith(prefix)) {
                            if (remove == null) {
                                remove = ArrayList(keys.size)
                            }
                            // Keys are only collected here, because removing them from the bundle
                            // during the keySet loop would change the set being iterated.
                            remove!!.add(key)
                        }
                        continue
                    }
                    else -> continue
                }

                // Two source keys can map to the same target key, such as "ref.id" and "id" in
                // strip mode. Whichever is iterated later wins.
                putValue(log, prefix, key, value, builder)
            }

            // remove is set only while iterating keys from a non-null bundle, so the bundle!!
            // inside the loop has a value.
            if (remove != null) {
                remove!!.forEach { key ->
                    bundle!!.remove(key)
                }
            }

            return builder
        }

        /**
         * Unlike readFrom, the nested bundle is supplied by the caller instead of being read from
         * the intent.
         */
        fun fromIntent(log: Logger2?, prefix: String, intent: Intent?, operatorBundle: BaseBundle?) =
            wrap(log, prefix, extractFromIntent(log, prefix, intent, operatorBundle, true))

        fun readFrom(log: Logger2?, prefix: String, intentOrExtras: Any?): PrefixedExtras? {
            return readFromFlagged(log, prefix, intentOrExtras, include = true)
        }

        fun readFromFlagged(log: Logger2?, prefix: String, intentOrExtras: Any?,
                            include: Boolean): PrefixedExtras? {
            // An Intent uses its own extra stored under the prefix key as the nested bundle, which
            // is the layout putInto writes. A BaseBundle acts as that nested bundle with no
            // intent. A Map is first converted by putValue under the key prefix and then read back
            // as the nested bundle.
            val bundle: PersistableBundle? = when (intentOrExtras) {
                is Intent -> extractFromIntent(
                    log,
                    prefix,
                    intentOrExtras,
                    intentOrExtras.getParcelableExtra<Parcelable?>(prefix) as? BaseBundle,
                    include)
                is BaseBundle -> extractFromIntent(log, prefix, intent = null,
                    bundle = intentOrExtras, include = include)
                is Map<*, *> -> extractFromIntent(log, prefix, intent = null,
                    bundle = putValue(log, prefix, prefix, intentOrExtras, PersistableBundle())
                        .getPersistableBundle(prefix),
                    include = include)
                else -> {
                    // Unsupported non-null inputs are logged, while a null input returns null
                    // silently.
                    if (intentOrExtras != null) {
                        log.tryLog(Log.WARN) {
                            event("__527d712e9d5d83f52e08b4588531cff49d2dca3e60084c22c17c10050e5ae263__%s", intentOrExtras)
                        }
                    }
                    null
                }
            }
            // A null bundle from an empty or unsupported input makes wrap return null.
            return wrap(log, prefix, bundle)
        }
    }

}
