/*
 * Identifies the platform an integrator builds on. A sealed class has four variants, and each
 * substitutes its own default description when none is available. appId takes the trimmed string
 * form of any object. The Kotlin and Java variants default appId to the HardwareAppId companion,
 * whose toString makes it "androidId". Equality and hashing compare the concrete class, appId
 * exactly, and description ignoring case.
 */
package io.renbeza.client.domain

import io.renbeza.client.ifNotAvailable
import java.util.Locale
import java.util.Objects

/**
 * Defines the integrator environment.
 */
public sealed class IntegratorEnvironment(
    /**  The description. */
    public val description: String,
    appId: Any?
) {
    /**
     * A blank value becomes null, so "  abc " gives "abc" and "  " gives null.
     */
    public val appId: String? = appId?.toString()?.trim()?.takeIf { it.isNotBlank() }

    /**
     * Kotlin implementation environment.
     */
    public class KotlinEnvironment(
        description: String? = null,
        appId: Any?
    ) : IntegratorEnvironment(description.ifNotAvailable { "kotlin" }, appId) {
        // The companion is passed as an object and becomes "androidId" through its toString.
        public constructor(description: String? = null) : this(description, HardwareAppId)
    }

    /**
     * Java implementation environment.
     */
    public class JavaEnvironment(description: String?, appId: Any?) : IntegratorEnvironment(description.ifNotAvailable { "java" }, appId) {
        @JvmOverloads
        public constructor(description: String? = null) : this(description, HardwareAppId)
    }

    /**
     * Xamarin implementation environment.
     */
    public class XamarinEnvironment(description: String?, appId: Any?) : IntegratorEnvironment(description.ifNotAvailable { "xamarin" }, appId)

    /**
     * Maui implementation environment.
     */
    public class MauiEnvironment(description: String?, appId: Any?) : IntegratorEnvironment(description.ifNotAvailable { "maui" }, appId)

    public override fun equals(other: Any?): Boolean {
        if (other == null)
            return false
        if (javaClass != other.javaClass)
            return false
        return (other as IntegratorEnvironment).let {
            // Description is compared without case, so "Kotlin" equals "kotlin".
            appId == it.appId && description.equals(it.description, true)
        }
    }

    /**
     * The description is lowercased so that hashes agree with the case-insensitive equals.
     */
    public override fun hashCode(): Int = Objects.hash(javaClass, appId, description.lowercase(Locale.US))

    /**
     * For example, appId "androidId" with description "kotlin" gives "androidId kotlin".
     */
    public override fun toString(): String = if (appId.isNullOrBlank()) description else "$appId $description"

    public companion object HardwareAppId {

        public const val ANDROID_ID: String = "androidId"

        internal const val BUILD_NUMBER: String = "buildNumber"

        override fun toString(): String = ANDROID_ID
    }

}
