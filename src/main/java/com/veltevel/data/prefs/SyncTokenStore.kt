package com.veltevel.data.prefs

import android.content.Context
import java.net.URI

/**
 * Stores the back-office sync base URL and bearer token.
 *
 * Values still pointing at the legacy sync host are rewritten to the current host on read.
 */
class SyncTokenStore(context: Context) {

    private val prefs = context.getSharedPreferences("haze_sync", Context.MODE_PRIVATE)

    var baseUrl: String?
        get() {
            var raw = prefs.getString(KEY_BASE_URL, null)?.takeIf { it.isNotBlank() }
                ?: return null
            val normalized = normalizeSyncBaseUrl(raw) ?: return null
            // A case-only difference does not trigger a write; any other change, such as a trimmed
            // or rewritten host, is saved so later reads skip the rewrite.
            if (!raw.equals(normalized, ignoreCase = true)) {
                prefs.edit().putString(KEY_BASE_URL, normalized).apply()
            }
            return normalized
        }
        set(value) {
            // Null or blank input is stored as null, which removes the key, so the getter then
            // returns null.
            prefs.edit().putString(KEY_BASE_URL, normalizeSyncBaseUrl(value?.trim())).apply()
        }

    var token: String?
        get() = prefs.getString(KEY_TOKEN, null)?.takeIf { it.isNotBlank() }
        set(value) {
            prefs.edit().putString(KEY_TOKEN, value?.trim()).apply()
        }

    /** True when a base URL is set and a token (stored or default) is available for it. */
    fun isConfigured(): Boolean =
        !baseUrl.isNullOrBlank() && getTokenOrDefault(baseUrl) != null

    /**
     * What to send as `Authorization: Bearer …`: the stored token when set, otherwise the
     * default token for managed sync hosts.
     */
    fun getTokenOrDefault(baseUrl: String?): String? {
        token?.takeIf { it.isNotBlank() }?.let { return it }
        val base = normalizeSyncBaseUrl(baseUrl)
        // Only managed hosts get the default token; any other host without a stored token gives
        // null, and isConfigured() is then false.
        if (isFlintManagedSyncHost(base)) return DEFAULT_SYNC_TOKEN
        return null
    }

    /**
     * Bearer for syncApi and backend function calls; falls back to [DEFAULT_BASE_URL] when no
     * base URL is stored.
     */
    fun getBearerForSyncApiAndFunctions(): String? {
        token?.trim()?.takeIf { it.isNotBlank() }?.let { return it }
        val raw = baseUrl?.trim().orEmpty()
        // DEFAULT_BASE_URL is a managed host, so this returns DEFAULT_SYNC_TOKEN whenever no token
        // is stored.
        val effectiveBase = raw.ifBlank { DEFAULT_BASE_URL }
        return getTokenOrDefault(effectiveBase)
    }

    companion object {
        const val DEFAULT_BASE_URL = "https://sync-hub.example"
        const val DEFAULT_SYNC_TOKEN = "YOUR_SYNC_TOKEN"
        const val SYNC_APP_ID = "YOUR_SYNC_APP_ID"
        const val SYNC_PATH_PREFIX = "/api/functions/syncApi"

        private const val KEY_BASE_URL = "sync_base_url"
        private const val KEY_TOKEN = "sync_token"

        private const val LEGACY_SYNC_HOST = "legacy-sync.example"

        fun normalizeSyncBaseUrl(url: String?): String? {
            val value = url?.takeIf { it.isNotBlank() } ?: return null
            var s = value.trim()
            s = s.replace(LEGACY_SYNC_HOST, "sync-hub.example", ignoreCase = true)
            return s
        }

        fun isFlintManagedSyncHost(baseUrl: String?): Boolean {
            val b = baseUrl?.lowercase() ?: return false
            // Plain substring match, so a value not yet rewritten, or one naming either host in
            // its path, still counts as managed.
            return b.contains("sync-hub.example") || b.contains("legacy-sync")
        }

        /** Origin only (scheme + authority), for building `/api/...` paths. */
        fun publicOriginFromSyncBase(syncBaseUrl: String): String {
            val s = normalizeSyncBaseUrl(syncBaseUrl) ?: DEFAULT_BASE_URL
            return s.trimEnd('/').let { trimmed ->
                try {
                    val u = URI(trimmed)
                    "${u.scheme}://${u.authority}"
                } catch (_: Exception) {
                    DEFAULT_BASE_URL
                }
            }
        }
    }
}
