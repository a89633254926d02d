/*
 * Looks up this context's own package info, picking the call by SDK level, and adds a vararg
 * string lookup on Resources.
 */
package io.renbeza.client.meta.util

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Build

@Throws(PackageManager.NameNotFoundException::class)
fun Context.getPackageInfo2(flags: Int = 0): PackageInfo {
    return if (Build.VERSION.SDK_INT >= 33) {
        // From SDK 33 on, the int flags are widened to a long and wrapped in PackageInfoFlags;
        // older levels take the int directly.
        val flags = PackageManager.PackageInfoFlags.of(flags.toLong())
        packageManager.getPackageInfo(packageName, flags)
    } else {
        packageManager.getPackageInfo(packageName, flags)
    }
}

inline fun Resources.getString(id: Int, vararg args: Any?): String {
    return getString(id, *args)
}
