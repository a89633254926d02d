package io.renbeza.client.meta.dispatch

import android.content.Context
import android.provider.Settings
import io.renbeza.client.OutputUtil

object DeviceInfo {

    internal fun describeClientManager(): String {
        // Falls back to "N/A" when no short string is produced.
        return OutputUtil.toShortString(ClientRegistry.currentClient?.clientManager?.descriptor) ?: "N/A"
    }

    fun androidId(context: Context?): String? {
        return try {
            val application = context?.applicationContext
            // A null context triggers the catch below and yields null.
            val androidId: String? = Settings.Secure.getString(application!!.contentResolver, Settings.Secure.ANDROID_ID)
            // A blank id is treated the same as a missing one.
            if (androidId == null || androidId.isBlank()) null else androidId
        } catch (e: Throwable) {
            null
        }
    }

}
