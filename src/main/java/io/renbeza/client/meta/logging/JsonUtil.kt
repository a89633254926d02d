/*
 * Turns text into JSON string literals, either returned as a String or streamed to a
 * BufferedWriter, and appends key-value members to an object buffer. Text that starts with '{' and
 * ends with '}' is treated as JSON already and passed through unquoted.
 */
package io.renbeza.client.meta.logging

import java.io.BufferedWriter

internal object JsonUtil {
    private val escapes = arrayOfNulls<String>(128).apply {
        for (i in 0..0x1f) {
            this[i] = String.format("\\u%04x", i)
        }
        this['"'.code] = "\\\""
        this['\\'.code] = "\\\\"
        this['\t'.code] = "\\t"
        this[8] = "\\b"
        this['\n'.code] = "\\n"
        this['\r'.code] = "\\r"
    }

    fun quote(value: CharSequence): String {
        if (value.isJsonObject) return value.toString()
        val l = value.length
        // last marks the start of the pending unescaped run; for a"b, i=1 copies a, appends the
        // escaped quote and sets last to 2, leaving b for the tail.
        var last = 0
        val buf = StringBuilder("\"")
        for (i in 0..<l) {
            val c = value[i]
            val escape =
                if (c.code < 0x80) escapes[c.code] ?: continue
                else if (c == '\u2028') "\\u2028"
                else if (c == '\u2029') "\\u2029"
                else continue
            if (last < i) buf.append(value, last, i)
            buf.append(escape)
            last = i + 1
        }
        if (last < l) buf.append(value, last, l)
        return buf.append("\"").toString()
    }

    fun appendField(buf: StringBuilder, key: String, value: Any?): StringBuilder {
        if (value == null) return buf
        // Null values omit the field; a comma is added only once the buffer holds more than its
        // opening character.
        if (buf.length > 1) buf.append(",")
        buf.append("\"").append(key).append("\":")
        return when (value) {
            is CharSequence -> buf.append(quote(value))
            else -> buf.append(value)
        }
    }

    fun writeQuoted(value: String, writer: BufferedWriter) {
        val l = value.length
        val isJsonObject = value.isJsonObject
        if (isJsonObject) {
            return writer.write(value, 0, l)
        }
        var last = 0
        writer.write("\"")
        for (i in 0..<l) {
            val c = value[i]
            val escape =
                if (c.code < 0x80) escapes[c.code] ?: continue
                else if (c == '\u2028') "\\u2028"
                else if (c == '\u2029') "\\u2029"
                else continue
            if (last < i) writer.write(value, last, i - last)
            writer.write(escape)
            last = i + 1
        }
        if (last < l) writer.write(value, last, l - last)
        writer.write("\"")
    }

    val Any?.isJsonObject: Boolean
        get() = this is CharSequence && length > 0 && this[0] == '{' && this[length - 1] == '}'
}
