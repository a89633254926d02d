/*
 * Keeps the Elina base URL, username and password in private SharedPreferences, trimming on write
 * and treating blank values as absent on read, and isConfigured needs all three present. The URL
 * setter stores whatever trimmed value it gets, while the username and password setters remove the
 * key for null or blank input.
 */
package com.veltevel.data.prefs

import android.content.Context

/** Stored Elina base URL and login. */
class ElinaConfigStore(context: Context) {
    private val prefs = context.getSharedPreferences("haze_elina", Context.MODE_PRIVATE)

    /**
     * A blank URL, which setBaseUrl can write, reads back as null here.
     */
    fun getBaseUrl(): String? {
        val raw = prefs.getString(KEY_BASE_URL, null)?.trim()
        return raw?.takeIf { it.isNotBlank() }
    }

    fun setBaseUrl(value: String?) {
        prefs.edit().putString(KEY_BASE_URL, value?.trim()).apply()
    }

    fun getUsername(): String? =
        prefs.getString(KEY_USERNAME, null)?.trim()?.takeIf { it.isNotBlank() }

    fun setUsername(value: String?) {
        prefs.edit().apply {
            val trimmed = value?.trim()
            if (!trimmed.isNullOrBlank()) putString(KEY_USERNAME, trimmed) else remove(KEY_USERNAME)
        }.apply()
    }

    /**
     * Unlike getUsername this does not trim on read; setPassword already trims before storing.
     */
    fun getPassword(): String? =
        prefs.getString(KEY_PASSWORD, null)?.takeIf { it.isNotBlank() }

    fun setPassword(value: String?) {
        prefs.edit().apply {
            val trimmed = value?.trim()
            if (!trimmed.isNullOrBlank()) putString(KEY_PASSWORD, trimmed) else remove(KEY_PASSWORD)
        }.apply()
    }

    fun isConfigured(): Boolean =
        getBaseUrl().isNullOrBlank().not() &&
            getUsername().isNullOrBlank().not() &&
            getPassword().isNullOrBlank().not()

    fun getStoredUsername(): String? =
        prefs.getString(KEY_USERNAME, null)?.takeIf { it.isNotBlank() }

    fun getStoredPassword(): String? =
        prefs.getString(KEY_PASSWORD, null)?.takeIf { it.isNotBlank() }

    companion object {
        const val KEY_BASE_URL = "elina_base_url"
        const val KEY_USERNAME = "elina_username"
        const val KEY_PASSWORD = "elina_password"
    }
}
