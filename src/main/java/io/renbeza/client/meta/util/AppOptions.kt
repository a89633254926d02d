/*
 * Holds the Application and logger that the rest of the code reads from. Factory.create builds the
 * default implementation. The extension members below pass package, resources and package-info
 * queries through to the held Application.
 */
package io.renbeza.client.meta.util

import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import io.renbeza.client.meta.logging.LogHolder
import io.renbeza.client.meta.logging.Logger2

interface AppOptions : LogHolder {

    val application: Application

    /**
     * This defaults to null, so an implementation that doesn't override it reports no version.
     */
    val version: Int?
    get() = null

    companion object Factory {

        fun create(application: Application, log: Logger2): AppOptions = AppOptionsImpl(
            application,
            log
        )

    }

}


@Throws(PackageManager.NameNotFoundException::class)
fun AppOptions.getPackageInfoOf(flags: Int = 0): PackageInfo = application.getPackageInfo2(flags)
val AppOptions.applicationInfo: ApplicationInfo get() = application.applicationInfo
val AppOptions.packageManager: PackageManager get() = application.packageManager
val AppOptions.packageName: String get() = application.packageName
val AppOptions.resources: Resources get() = application.resources
