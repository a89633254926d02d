/*
 * Renders a descriptor of SDK and app identity in several forms: plain text, JSON, CSV and a
 * persistable bundle. One shared Formatter holds the rendering logic, and the structured forms all
 * go through addFields, so they list the same keys in the same order. Costly strings and the
 * parsed version are cached in lazy properties. toOutput picks a form from the delegated output
 * type, and builds JSON_OBJECT by first producing JSON. Equality compares sdk, app and origin,
 * while the hash uses only sdk and app.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.delegate
import android.os.Build
import android.os.PersistableBundle
import io.renbeza.client.Descriptor
import io.renbeza.client.OutputType
import io.renbeza.client.OutputTypes
import io.renbeza.client.Tier
import io.renbeza.client.meta.util.Version
import io.renbeza.client.meta.util.formatNamed
import io.renbeza.client.meta.util.parseVersion
import io.renbeza.client.meta.util.versionOf
import java.util.Date
import java.util.Objects

internal abstract class BaseDescriptor(override val origin: Tier, override val merchant: String) : Descriptor {

    companion object {
        /**
         * A single instance serves every descriptor, and the Formatter keeps no state of its own.
         */
        val formatter = Formatter()
    }

    class Formatter {

        fun describe(descriptor: Descriptor): String {
            // AppInfo lists its API levels and passes isLegacyTarget as the alert flag; any other
            // descriptor is cast to ActionDescriptor so that its target app can be shown.
            return if (descriptor is AppInfo)
                formatNamed(descriptor, "Descriptor", *arrayOf(
                    descriptor.sdk, descriptor.app, descriptor.origin, descriptor.sdkInt,
                    descriptor.minSdkVersion, descriptor.targetSdkVersion),
                    alert = descriptor.isLegacyTarget
                )
            else
                formatNamed(descriptor, "Descriptor", *arrayOf(
                    descriptor.merchant, descriptor.sdk, descriptor.app, (descriptor as ActionDescriptor).targetApp.toString(true))
                )
        }

        fun summarize(descriptor: Descriptor): String {
            return "${descriptor.app} / ${descriptor.sdk}"
        }

        /**
         * Fields go into the builder in a fixed order, so the CSV, JSON and bundle outputs have
         * matching keys; the builder is returned so that callers can chain build().
         */
        fun <T> addFields(builder: OutputBuilder<T>, descriptor: Descriptor, alternate: Boolean, index: Int? = null): OutputBuilder<T> {
            builder.append("sdkVersion", descriptor.sdkVersion)
            builder.append("sdkName", descriptor.sdkName)
            builder.append("sdk", descriptor.sdk)
            builder.append("appPackage", descriptor.appPackage)
            builder.append("appId", descriptor.appId)
            // The build number is only listed when it differs from the app id.
            builder.appendIf("buildNumber", descriptor.buildNumber) {
                it != descriptor.appId
            }
            builder.append("appVersion", descriptor.appVersion)
            builder.append("appName", descriptor.appName)
            builder.append("app", descriptor.app)
            builder.append("origin", descriptor.origin)
            builder.append("merchant", descriptor.merchant, false)
            // This when both appends the fields specific to each subtype and yields that subtype's
            // build date; any other descriptor yields null, which is still appended as buildTime.
            val buildTime = when (descriptor) {
                is AppInfo -> {
                    builder.append("device", descriptor.device)
                    builder.append("api", descriptor.api)
                    builder.append("apiMinimum", descriptor.minSdkVersion)
                    builder.append("apiTarget", descriptor.apiTarget)
                    builder.append("apiRelease", descriptor.apiRelease)
                    descriptor.buildDate
                }
                is ActionDescriptor -> {
                    builder.append("targetApp", descriptor.targetApp, alternate = alternate)
                    descriptor.buildDate
                }
                else -> null
            }
            builder.append("buildTime", buildTime, false, alternate)
            return builder
        }

        fun toText(descriptor: Descriptor, alternate: Boolean, index: Int?): String {
            // Only the CSV form receives the index, which is handed to the builder.
            return addFields(CsvBuilder(index = index), descriptor, alternate, index).build()
        }

        fun toJson(descriptor: Descriptor, alternate: Boolean): String {
            return addFields(JsonOutput(), descriptor, alternate).build()
        }

        fun toBundle(descriptor: Descriptor, alternate: Boolean): PersistableBundle {
            return addFields(BundleOutput(), descriptor, alternate).build()
        }
    }


    /**
     * The value is the manufacturer and model joined by " - ", so "M" and "X" give "M - X".
     */
    val device: String by lazy(LazyThreadSafetyMode.NONE) { "${Build.MANUFACTURER} - ${Build.MODEL}" }

    override val buildNumber: String get() = Build.DISPLAY

    /**
     * buildTime is read as milliseconds since the epoch, and a null buildTime gives a null date.
     */
    val buildDate: Date? by lazy(LazyThreadSafetyMode.NONE) { buildTime?.let { Date(it.toLong()) } }

    /**
     * PUBLICATION lets racing threads each parse, but only the first result is kept; a null
     * appVersion gives a null version.
     */
    val version: Version? by lazy(LazyThreadSafetyMode.PUBLICATION) { appVersion?.let { parseVersion(it) } }

    val description: String by lazy(LazyThreadSafetyMode.PUBLICATION) { formatter.describe(this) }

    /**
     * Despite its name, this caches the non-alternate JSON form.
     */
    val shortDescription: String by lazy(LazyThreadSafetyMode.PUBLICATION) { formatter.toJson(this, alternate = false) }

    @Suppress("UNCHECKED_CAST")
    final override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T {
        // type.delegate() reduces the requested type to one of the base OutputTypes before
        // matching.
        return when (type.delegate()) {
            // The alternate plain string is the short form.
            OutputTypes.STRING -> if (alternate) formatter.summarize(this) as T else description as T
            OutputTypes.SHORT_STRING -> formatter.summarize(this) as T
            OutputTypes.JSON -> (if (alternate) formatter.toJson(this, alternate = true) else shortDescription) as T
            // This recurses with the localised JSON type and then converts that string into an
            // object.
            OutputTypes.JSON_OBJECT -> toJsonObject(toOutput(localiseOutput(OutputTypes.JSON, type), alternate, index, logLevel, tag)) as T
            OutputTypes.CSV -> formatter.toText(this, alternate, index) as T
            OutputTypes.BUNDLE -> formatter.toBundle(this, alternate) as T
            else -> outputOrThrow(type, this, alternate, index, logLevel, tag)
        }
    }


    override fun appVersionAtLeast(major: Int, minor: Int, patch: Int): Boolean? {
        // A parsed version of 2.3.0 checked against (2, 1, 0) gives true; if no version was
        // parsed, the result is null and not false.
        return version?.let { it >= versionOf(major, minor, patch) }
    }

    override val app: String get() {
        return when {
            // With appName "Pay", appVersion "1.2" and a blank appId, this gives "Pay: 1.2"; with
            // appId "77" it gives "Pay: 1.2 (77)".
            appId.isNullOrBlank() -> "${appName}: ${appVersion}"
            else -> "${appName}: ${appVersion} (${appId})"
        }
    }

    final override fun toString(): String {
        return description
    }

    override fun equals(other: Any?): Boolean {
        // Exact class equality is required, so a subclass instance never equals its parent, and
        // null is never equal.
        if (other?.javaClass != javaClass) return false
        if (this === other) return true
        other as Descriptor
        return sdk == other.sdk &&
               app == other.app &&
                origin == other.origin
    }

    override fun hashCode(): Int {
        // Origin is left out of the hash, and equal objects still hash alike because equality also
        // requires matching sdk and app.
        return Objects.hash(sdk, app)
    }

}
