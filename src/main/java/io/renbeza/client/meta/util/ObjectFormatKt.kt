package io.renbeza.client.meta.util

import java.util.Locale

/**
 * Shared default of joinArgs and splitPadded, so joined output splits back into the same parts;
 * null arguments come back as empty strings.
 */
public const val DELIMITER = "|¤|"

/**
 * @return the [Named] name, else the [simpleName].
 */
public fun nameOf(obj: Any?): String {
    return if (obj is Named) obj.name else simpleName(obj)
}

/**
 * @param obj   the object to represent
 * @param type  the name
 * @param name  extra name part
 * @param args  arguments string
 * @param alert whether to alert or not
 * @return the formatted string
 */
public fun formatObject(obj: Any?, type: String, name: String?, vararg args: Any?, alert: Boolean = false): String {
    if (obj == null) return "<null>"
    val disposed = obj is Disposable && obj.disposed
    // Alerted, disposed and Error objects are wrapped in angle brackets, e.g. "Task<[!1234; x]>"
    // for a disposed one.
    val abnormal = alert || disposed || obj is Error
    val builder = StringBuilder(type).append(if (abnormal) "<[" else "[")
    if (disposed) builder.append("!")
    // The identity hash tells apart instances whose own toString or hashCode coincide.
    builder.append(System.identityHashCode(obj))
    if (!name.isNullOrBlank() && name != type)
        builder.append("; ").append(name)
    for (arg in args) {
        val str: CharSequence? = when {
            arg == null -> null
            // Blank strings are dropped like null, so they never add an empty "; " part.
            arg is CharSequence -> if (arg.isBlank()) null else arg
            // Rendering a collection or map renders its elements and may throw; a failure then
            // leaves out that argument instead of failing the whole format.
            arg is Collection<*> || arg is Map<*, *> -> try {
                arg.toString()
            } catch (t: Throwable) {
                null
            }
            // uninitialized lazy values are left out
            else -> arg.toString().let { if (it.contains("Lazy value not")) null else it }
        }
        if (str != null) {
            builder.append("; ").append(str)
        }
    }
    return builder.append(if (abnormal) "]>" else "]").toString()
}

/**
 * @param obj   the object to represent
 * @param name  extra name part
 * @param args  arguments string
 * @param alert whether to alert or not
 * @return the formatted string
 */
public fun formatNamed(obj: Any?, name: String?, vararg args: Any?, alert: Boolean = false): String {
    return formatObject(obj, simpleName(obj), name, *args, alert = alert)
}

/**
 * @param obj   the object to represent
 * @param args  arguments string
 * @param alert whether to alert or not
 * @return the formatted string
 */
public fun formatDefault(obj: Any?, vararg args: Any?, alert: Boolean = false): String {
    return formatNamed(obj, nameOf(obj), *args, alert = alert)
}

/**
 * @param locale    the locale of the case conversions
 * @param lowercase whether to lowercase the name first; by default only for objects that are neither [Named] nor a `String`
 * @return the name or string of this object, with its first letter in title case
 */
public fun Any.capitalize(locale: Locale, lowercase: Boolean? = null): String {
    // Named objects are lowercased only when asked; other non-String objects are lowercased by
    // default, e.g. an enum FOO becomes "Foo".
    val (name, lower) = if (this is Named) this.name to (lowercase == true) else toString() to (lowercase ?: (this !is String))
    val result = if (lower) name.lowercase(locale) else name
    if (result.isEmpty()) return result
    val first = result.first()
    // titlecase rather than uppercase keeps digraph letters right, e.g. 'ǆ' becomes 'ǅ'.
    return (if (first.isLowerCase()) first.titlecase(locale) else first.toString()) + result.substring(1)!!
}

/**
 * @param vararg args  the args
 * @param delimiter the delimiter
 * @return concatenated, safe-toString "args"
 */
public fun joinArgs(vararg args: Any?, delimiter: String = DELIMITER): String {
    return args.joinToString(delimiter, transform = SafeToString)
}

/**
 * Splits a string into exactly `size` parts, padding missing parts with `null`.
 *
 * @param string the string, or `null`
 * @param size   the amount of parts
 * @return the parts, always of the requested `size`, or empty if `size` is not positive.
 */
public fun splitPadded(string: CharSequence?, size: Int, delimiter: String = DELIMITER, ignoreCase: Boolean = false): List<String?> {
    if (size <= 0) return emptyList()
    // The limit keeps later delimiters inside the last part, e.g. "a|¤|b|¤|c" with size 2 gives
    // ["a", "b|¤|c"].
    var strings: List<String?>? = string?.split(delimiter, ignoreCase = ignoreCase, limit = size)
    if (strings == null || strings.size != size) {
        val padded = mutableListOf<String?>()
        if (strings != null) padded.addAll(strings)
        // E.g. "a" with size 3 gives ["a", null, null]; a null string gives size nulls.
        while (padded.size < size) padded.add(null)
        strings = padded
    }
    return strings
}

/**
 * @param obj the object or class, null
 * @return the simple name without an `Impl` suffix, or empty if shorter than 3 characters
 */
public fun simpleName(obj: Any?): String {
    if (obj != null) {
        var simple = (if (obj is Class<*>) obj else obj.javaClass).simpleName
        // Names shorter than 3 characters, including the empty name of an anonymous class, yield
        // ""; a class named exactly Impl also ends up empty.
        if (simple.length >= 3) {
            if (simple.endsWith("Impl")) {
                simple = simple.dropLast(4)
            } else if (simple.isEmpty()) {
                obj.javaClass.superclass?.let {
                    simple = simpleName(it)
                }
            }
            return simple
        }
    }
    return ""
}
