package io.renbeza.client.meta.format2

/** Template text that cannot be parsed: [message] about the part from [start] to [end] of [sequence], in [context]. */
class ParseException(
    message: String,
    val sequence: CharSequence,
    val start: Int,
    val end: Int,
    val context: Any?,
) : FormatException(message) {

    /** Where the fault is: the offending part of the template text and what it was read into. */
    fun details(): String {
        val from = start.coerceIn(0, sequence.length)
        val to = end.coerceIn(from, sequence.length)
        return "$message at $start..$end: '${sequence.subSequence(from, to)}' in $context"
    }
}
