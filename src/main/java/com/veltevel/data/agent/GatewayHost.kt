/*
 * Validates gateway host strings. sanitize returns the trimmed input unchanged, scheme included,
 * but only when isUsable accepts it.
 */
package com.veltevel.data.agent

object GatewayHost {
    fun sanitize(raw: String?): String? {
        val t = raw?.trim().orEmpty()
        return t.takeIf { isUsable(it) }
    }

    fun isUsable(raw: String?): Boolean {
        var t = raw?.trim().orEmpty()
        if (isJsonNullToken(t)) return false
        if (t.startsWith("http://", true) || t.startsWith("https://", true)) {
            t = t.substringAfter("://").substringBefore('/').substringBefore(':').trim()
        }
        if (t.isEmpty() || isJsonNullToken(t)) return false
        return t.contains('.') || t.equals("localhost", true)
    }

    /**
     * A bare token of eight or more characters, with no scheme and no dot, is taken as a till ID.
     */
    fun looksLikeTillId(raw: String): Boolean {
        val t = raw.trim()
        if (t.startsWith("http://", true) || t.startsWith("https://", true)) return false
        if (t.contains('.')) return false
        return t.length >= 8
    }

    fun isJsonNullToken(raw: String?): Boolean {
        val t = raw?.trim().orEmpty()
        return t.equals("null", ignoreCase = true) || t.equals("undefined", ignoreCase = true)
    }
}
