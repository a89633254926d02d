package com.veltevel.localapi

/**
 * Normalizes the local API relay (tunnel) URL pushed in till config before it is stored:
 * trimmed, http(s) mapped to ws(s), a bare host given wss://, no trailing slash.
 */
object RelayUrlNormalizer {

    fun normalizeForStorage(raw: String): String? {
        val t = raw.trim().trimEnd('/')
        if (t.isEmpty()) return null
        val lower = t.lowercase()
        return when {
            lower.startsWith("ws://") || lower.startsWith("wss://") -> t
            lower.startsWith("https://") -> "wss://" + t.substring("https://".length)
            lower.startsWith("http://") -> "ws://" + t.substring("http://".length)
            else -> "wss://$t"
        }
    }
}
