package io.renbeza.client.meta.dispatch

import io.renbeza.client.RenbezaTargetApp
import io.renbeza.client.Tier
import io.renbeza.client.meta.util.parseVersion
import io.renbeza.client.meta.util.versionOf

/**
 * Describes the other side of the connection: the Renbeza payment app the actions are sent to,
 * as it reports itself in the connection's target extra.
 */
internal class ActionDescriptor(
    merchant: String,
    val targetApp: RenbezaTargetApp,
    override val appPackage: String?,
    override val appName: String?,
    override val appVersion: String?,
    override val appId: String?,
    val versionCode: Long?,
    override val buildTime: Long?,
    override val sdkName: String?,
    override val sdkVersion: String?
) : BaseDescriptor(Tier.REMOTE, merchant) {

    /** The payment app's version name as it reports it. */
    val versionName: String? get() = appVersion

    override val sdk: String? get() = if (sdkName == null && sdkVersion == null) null else "$sdkName: $sdkVersion"

    override fun sdkVersionAtLeast(major: Int, minor: Int, patch: Int): Boolean =
        sdkVersion?.let(::parseVersion)?.let { it >= versionOf(major, minor, patch) } ?: false
}
