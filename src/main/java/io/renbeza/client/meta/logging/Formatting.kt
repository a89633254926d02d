/*
 * Turns values and arrays into short log summaries and sets up per-class formatters for primitive
 * arrays. Each summarizeOr overload defers to the summarize overload for its static type and
 * returns the fallback when that yields null, as for a null receiver.
 */
@file:JvmName("Logging")
@file:JvmMultifileClass

package io.renbeza.client.meta.logging

val LIST_FORMAT: Triple<String, String, String> = Triple("[", "]", ", ")

/**
 * Linked map, so formatters keep the order they were registered in.
 */
fun newConverters() = linkedMapOf<Class<*>, ValueFormatter>()

fun defaultConverters(): Map<Class<*>, ValueFormatter> = newConverters().withDefaultConverters()

/**
 * Adds list formatters for four primitive array classes, replacing existing entries, and returns
 * the same map for chaining; each lambda yields null for a value of another type.
 */
fun <M: MutableMap<Class<*>, ValueFormatter>> M.withDefaultConverters(): M {
    put(ByteArray::class.java, ListFormatter { (it as? ByteArray)?.asList() })
    put(IntArray::class.java, ListFormatter { (it as? IntArray)?.asList() })
    put(LongArray::class.java, ListFormatter { (it as? LongArray)?.asList() })
    put(CharArray::class.java, ListFormatter { (it as? CharArray)?.asList() })
    return this
}

fun Any?.summarizeOr(fallbackValue: String): String {
    return summarize() ?: fallbackValue
}

fun ByteArray?.summarizeOr(fallbackValue: String): String {
    return summarize() ?: fallbackValue
}

fun CharArray?.summarizeOr(fallbackValue: String): String {
    return summarize() ?: fallbackValue
}

fun IntArray?.summarizeOr(fallbackValue: String): String {
    return summarize() ?: fallbackValue
}

fun LongArray?.summarizeOr(fallbackValue: String): String {
    return summarize() ?: fallbackValue
}

fun Array<out Any?>?.summarizeOr(fallbackValue: String): String {
    return summarize() ?: fallbackValue
}

/**
 * Overload chosen by static type, so an array typed as Any? lands here and is summarized from its
 * toString text. Example: "abcdef" gives "ab..ef:6", "abc" gives "ab..c:3" because the tail starts
 * no earlier than index 2, and "ab" gives "ab:2".
 */
fun Any?.summarize(): String? = when(this) {
    null -> this
    else -> when(val string = toString()) {
        null -> null
        else -> {
            val length = string.length
            val max = minOf(2, length)
            val before = string.substring(0, max)
            val after = if(length > 2){
                ".." + string.substring(maxOf(2, length-2))
            }else ""
            "${before}$after:$length"
        }
    }
}

private fun Any?.summarizeList(array: (Any?) -> List<*>?): String? {
    val list = array(this)
    return when {
        list == null -> null
        list.size > 4 -> "[${list[0]},${list[1]},..,${list[list.size-2]},${list[list.size-1]}]:${list.size}"
        else -> list.toString()
    }
}


fun ByteArray?.summarize(): String? {
    val list = this?.asList()
    return when {
        list == null -> null
        // Example: an array of 1 to 6 gives "[1,2,..,5,6]:6"; four or fewer elements print in
        // full, as "[1, 2, 3]", without a size.
        list.size > 4 -> "[${list[0]},${list[1]},..,${list[list.size-2]},${list[list.size-1]}]:${list.size}"
        else -> list.toString()
    }
}

fun CharArray?.summarize(): String? {
    val list = this?.asList()
    return when {
        list == null -> null
        list.size > 4 -> "[${list[0]},${list[1]},..,${list[list.size-2]},${list[list.size-1]}]:${list.size}"
        else -> list.toString()
    }
}

fun IntArray?.summarize(): String? {
    val list = this?.asList()
    return when {
        list == null -> null
        list.size > 4 -> "[${list[0]},${list[1]},..,${list[list.size-2]},${list[list.size-1]}]:${list.size}"
        else -> list.toString()
    }
}

fun LongArray?.summarize(): String? {
    val list = this?.asList()
    return when {
        list == null -> null
        list.size > 4 -> "[${list[0]},${list[1]},..,${list[list.size-2]},${list[list.size-1]}]:${list.size}"
        else -> list.toString()
    }
}

fun Array<out Any?>?.summarize(): String? {
    val list = this?.asList()
    return when {
        list == null -> null
        list.size > 4 -> "[${list[0]},${list[1]},..,${list[list.size-2]},${list[list.size-1]}]:${list.size}"
        else -> list.toString()
    }
}
