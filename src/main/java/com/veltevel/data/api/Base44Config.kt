/*
 * Holds the app id, optional token and base URL, and builds each entity's endpoint URL from them.
 */
package com.veltevel.data.api

data class Base44Config(
    val appId: String,
    val accessToken: String? = null,
    val baseUrl: String
) {
    fun entityUrl(entityName: String): String {
        return "${baseUrl.trimEnd('/')}/api/apps/$appId/entities/$entityName"
    }
}
