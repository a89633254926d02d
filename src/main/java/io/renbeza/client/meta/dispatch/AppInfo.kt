package io.renbeza.client.meta.dispatch

import android.app.Application
import android.os.Build
import io.renbeza.client.BuildConfig
import io.renbeza.client.Tier
import io.renbeza.client.meta.util.parseVersion
import io.renbeza.client.meta.util.versionOf

/**
 * Describes this side of the connection: the POS app that hosts the SDK, its package and build,
 * the SDK version and the device's Android release.
 */
internal class AppInfo(
    application: Application,
    merchant: String,
    override val appId: String?
) : BaseDescriptor(Tier.LOCAL, merchant) {

    private val packageInfo = try {
        application.packageManager.getPackageInfo(application.packageName, 0)
    } catch (e: Exception) {
        null
    }

    override val appPackage: String = application.packageName

    override val appName: String? = application.applicationInfo?.let { application.packageManager.getApplicationLabel(it).toString() }

    override val appVersion: String? = packageInfo?.versionName

    /** The app's version code, to compare with the version name. */
    val versionCode: Long? = packageInfo?.longVersionCode

    /** When the app was last installed or updated (ms). */
    override val buildTime: Long? = packageInfo?.lastUpdateTime

    override val sdkName: String = BuildConfig.SDK_NAME

    override val sdkVersion: String =
        "${BuildConfig.SDK_VERSION_MAJOR}.${BuildConfig.SDK_VERSION_MINOR}.${BuildConfig.SDK_VERSION_PATCH}"

    override val sdk: String get() = "$sdkName: $sdkVersion"

    /** The Android API level of the device. */
    val sdkInt: Int get() = Build.VERSION.SDK_INT

    val api: Int get() = sdkInt

    val apiRelease: String? get() = Build.VERSION.RELEASE

    val minSdkVersion: Int? = application.applicationInfo?.minSdkVersion

    val targetSdkVersion: Int? = application.applicationInfo?.targetSdkVersion

    val apiTarget: Int? get() = targetSdkVersion

    /** An app targeting Android 10 or lower still runs under the older background-start rules. */
    val isLegacyTarget: Boolean get() = (targetSdkVersion ?: 0) <= Build.VERSION_CODES.Q

    override fun sdkVersionAtLeast(major: Int, minor: Int, patch: Int): Boolean =
        parseVersion(sdkVersion)?.let { it >= versionOf(major, minor, patch) } ?: false
}
