/*
 * Reports client and device details, returning "N/A" or null instead of failing.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.toShortString
import android.content.Context
import android.provider.Settings

object DeviceInfo {

    internal fun describeClientManager(): String {
        // Falls back to "N/A" when the short string is null.
        return ClientRegistry.currentClient?.clientManager?.descriptor.toShortString() ?: "N/A"
    }

    fun androidId(context: Context?): String? {
        return try {
            val application = context?.applicationContext
            val androidId: String? = Settings.Secure.getString(application!!.contentResolver, Settings.Secure.ANDROID_ID)
            if (androidId == null || androidId.isBlank()) null else androidId
        } catch (e: Throwable) {
            null
        }
    }

}
