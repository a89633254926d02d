/*
 * Answers PackageManager questions about one kind of the app's own components: activities,
 * services or broadcast receivers. createComponent picks the subclass from the class it is given.
 * Each subclass supplies the lookups, using the flags-object overloads on API 33 (TIRAMISU) and up
 * and the int overloads below that. The shared methods build ComponentNames in the application's
 * package, check classes against componentType, and read or change enabled state. Most of them
 * catch any exception and return a fallback (false, null or this) instead of throwing, and
 * setEnabled reads isEnabled before it writes.
 */
package io.renbeza.client.meta.bundle2

import android.app.Activity
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ComponentInfo
import android.content.pm.PackageManager
import android.util.Log
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.content.res.Resources
import android.os.Build
import android.util.TypedValue
import io.renbeza.client.meta.util.AppOptions
import io.renbeza.client.meta.util.getPackageInfo2
import io.renbeza.client.meta.util.packageManager

/**
 * The constructor is private, so only the nested managers can extend this class; componentType is
 * the base class that every checked component class must be assignable to.
 */
abstract class ComponentManager<T> private constructor(val environment: AppOptions, val componentType: Class<T>) {

    abstract fun fetchComponentInfo(name: ComponentName, flags: Int = DEFAULT_FETCH_FLAGS): ComponentInfo
    abstract fun queryComponents(proto: Intent, flags: Int = DEFAULT_QUERY_FLAGS): List<ResolveInfo>
    abstract fun componentInfoOf(info: ResolveInfo): ComponentInfo?
    abstract val components: Array<out ComponentInfo>

    /**
     * Turns the int flags into the long-based object that the API 33 overloads take; the
     * subclasses call it only on that branch.
     */
    fun toResolveInfoFlags(flags: Int): PackageManager.ResolveInfoFlags {
        return PackageManager.ResolveInfoFlags.of(flags.toLong())
    }

    fun toComponentInfoFlags(flags: Int): PackageManager.ComponentInfoFlags {
        return PackageManager.ComponentInfoFlags.of(flags.toLong())
    }

    /**
     * The ComponentName uses the application's package and the given class; checkClass throws
     * IllegalArgumentException first if the class is not a subclass of componentType.
     */
    fun componentNameOf(type: Class<out T>): ComponentName {
        return ComponentName(environment.application, checkClass(type))
    }

    /**
     * The class name is loaded by isOfType, so a name that cannot be loaded fails the require just
     * like a class of the wrong kind.
     */
    fun requireOwnType(componentName: ComponentName): ComponentName {
        require(isOfType(componentName)) { "${componentName.className} !< ${componentType.name}" }

        return componentName
    }

    fun <K : Class<*>> checkClass(type: K): K {
        require(isTypeOf(type)) { "${type.name} !< ${componentType.name}" }

        return type
    }

    fun isTypeOf(type: Class<*>): Boolean {
        return componentType.isAssignableFrom(type)
    }

    /**
     * Class.forName loads the class by name, and any failure to load it gives false rather than an
     * exception.
     */
    fun isOfType(componentName: ComponentName): Boolean {
        return try {
            val aClass = Class.forName(componentName.className)
            componentType.isAssignableFrom(aClass)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * The cast to C is unchecked, so the catch turns only lookup failures into null; a mismatched
     * C surfaces where the caller uses the result.
     */
    fun <C : ComponentInfo> getComponentInfo(componentName: ComponentName): C? {
        return try {
            fetchComponentInfo(componentName) as C
        } catch (_: Exception) {
            null
        }
    }

    fun <C : ComponentInfo> getComponentInfoFor(type: Class<out T>): C? {
        return getComponentInfo(componentNameOf(type))
    }

    fun isExportedFor(type: Class<out T>): Boolean {
        return isExported(componentNameOf(type))
    }

    /**
     * False covers both a component that is not exported and one whose lookup threw.
     */
    fun isExported(componentName: ComponentName): Boolean {
        return try {
            fetchComponentInfo(componentName).exported
        } catch (e: Exception) {
            false
        }
    }

    fun isEnabledFor(type: Class<out T>): Boolean {
        return isEnabled(componentNameOf(type))
    }

    /**
     * Explicit ENABLED gives true; DEFAULT falls back to the manifest entry matched by class name;
     * any other state gives false. A class that is not of componentType makes requireOwnType
     * throw, which the catch also turns into false.
     */
    fun isEnabled(componentName: ComponentName): Boolean {
        return try {
            val packageManager = environment.packageManager
            when (packageManager.getComponentEnabledSetting(requireOwnType(componentName))) {
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED -> true
                // default state: fall back to the manifest declaration
                PackageManager.COMPONENT_ENABLED_STATE_DEFAULT -> components.find { it.name == componentName.className }?.enabled ?: false
                else -> false
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * With resolveRefs true, references are followed to the final value, which is coerced to text
     * and compared with "true"; a null theme or an attribute that does not resolve yields
     * defaultValue.
     */
    fun resolveBooleanAttr(theme: Resources.Theme?, attr: Int, defaultValue: Boolean): Boolean {
        return if (theme == null) {
            defaultValue
        } else {
            val value = TypedValue()
            if (theme.resolveAttribute(attr, value, true)) {
                value.coerceToString().toString().equals("true", ignoreCase = true)
            } else {
                defaultValue
            }
        }
    }

    fun setEnabledFor(type: Class<out T>, enable: Boolean): ComponentManager<T> {
        return setEnabled(componentNameOf(type), enable)
    }

    /**
     * A write happens only when isEnabled differs from the request. Example: with state DEFAULT
     * and the manifest saying enabled, isEnabled is true, so setEnabled(true) writes nothing and
     * the state stays DEFAULT.
     */
    fun setEnabled(componentName: ComponentName, enable: Boolean): ComponentManager<T> {
        return try {
            if (isEnabled(componentName) != enable) {
                environment.application.packageManager.setComponentEnabledSetting(
                    componentName, if (enable) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 1
                )
                // Logs at INFO only when a write was made and only if a logger is configured,
                // naming this manager via toString and the component's short class name.
                environment.log?.log(Log.INFO, "${if (enable) "__7389d984305a29acda975fcb86002f5d__" else "__01e0cd788b18f7e84e56ddb815f56650__"} $this: " +
                        componentName.shortClassName
                )
            }
            this
        } catch (e: Exception) {
            // Any failure still returns this, so chained calls keep going.
            this
        }
    }

    /**
     * Gives a fixed label for each subclass; the receiver manager falls into the else branch.
     */
    override fun toString(): String {
        return when (this) {
            is ActivityComponentManager -> "__d375323a0e401902db838e47d492c957__"
            is ServiceComponentManager -> "__21623e537fa14298089936549f8b590e__"
            else -> "__b932cd577138c9478de1c9c42de24a10__"
        }
    }

    companion object {
        /**
         * MATCH_ALL is the default when callers leave out flags in queryComponents and
         * fetchComponentInfo.
         */
        private const val DEFAULT_QUERY_FLAGS = PackageManager.MATCH_ALL
        private const val DEFAULT_FETCH_FLAGS = PackageManager.MATCH_ALL

        /**
         * Checks Service, then Activity, then BroadcastReceiver; for example MyService::class.java
         * gives a ServiceComponentManager. Any other class throws IllegalArgumentException with
         * its name, and the unchecked cast to C means a wrong C fails only where the caller uses
         * it.
         */
        fun <T, C : ComponentManager<T>> createComponent(options: AppOptions, type: Class<T>): C {
            @Suppress("UNCHECKED_CAST")
            return when  {
                Service::class.java.isAssignableFrom(type) -> ServiceComponentManager(options)
                android.app.Activity::class.java.isAssignableFrom(type) -> ActivityComponentManager(options)
                BroadcastReceiver::class.java.isAssignableFrom(type) -> ReceiverComponentManager(options)
                else -> throw IllegalArgumentException(type.name)
            } as C
        }
    }

    class ActivityComponentManager(options: AppOptions) : ComponentManager<Activity>(options, Activity::class.java) {

        override fun queryComponents(proto: Intent, flags: Int): List<ResolveInfo> {
            val packageManager = environment.packageManager
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.queryIntentActivities(proto, toResolveInfoFlags(flags))
            } else {
                packageManager.queryIntentActivities(proto, flags)
            }
        }

        override fun componentInfoOf(info: ResolveInfo): ActivityInfo? {
            return info.activityInfo
        }

        /**
         * The package info is read again on every access; the !! throws when the package declares
         * no activities, which isEnabled catches and reports as false.
         */
        override val components: Array<out ActivityInfo>
            get() {
                val flags = PackageManager.GET_ACTIVITIES
                return environment.application.getPackageInfo2(flags).activities!!
            }

        override fun fetchComponentInfo(name: ComponentName, flags: Int): ActivityInfo {
            val packageManager = environment.packageManager
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getActivityInfo(name, toComponentInfoFlags(flags))
            } else {
                packageManager.getActivityInfo(name, flags)
            }
        }

        /**
         * A failed lookup counts as no-display (true), while a failure while resolving the theme
         * counts as displayable (false).
         */
        fun isNoDisplay(componentName: ComponentName): Boolean {
            val activityInfo: ActivityInfo = try {
                fetchComponentInfo(componentName)
            } catch (_: Exception) {
                return true
            }

            val context = environment.application

            // The platform's Theme_NoDisplay is matched by id directly, which avoids building a
            // context.
            if (activityInfo.theme == android.R.style.Theme_NoDisplay) {
                return true
            } else {
                return try {
                    // A separate package context lets the activity's theme be set and resolved
                    // without changing the application's own theme.
                    val packageContext = context.createPackageContext(context.packageName, 0)
                    packageContext.setTheme(activityInfo.theme)
                    resolveBooleanAttr(
                        packageContext.theme, android.R.attr.windowNoDisplay, false
                    )
                } catch (_: Exception) {
                    false
                }
            }
        }

        fun isNoDisplayFor(type: Class<out Activity>): Boolean {
            return isNoDisplay(componentNameOf(type))
        }
    }

    class ServiceComponentManager(options: AppOptions) : ComponentManager<Service>(options, Service::class.java) {

        override fun queryComponents(proto: Intent, flags: Int): List<ResolveInfo> {
            val packageManager = environment.packageManager
            return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                packageManager.queryIntentServices(proto, toResolveInfoFlags(flags))
            } else {
                packageManager.queryIntentServices(proto, flags)
            }
        }

        override fun componentInfoOf(info: ResolveInfo): ServiceInfo? {
            return info.serviceInfo
        }

        /**
         * The same !! applies here: a package without services makes this throw, and isEnabled
         * turns that into false.
         */
        override val components: Array<out ServiceInfo>
            get() {
                val flags = PackageManager.GET_SERVICES
                return environment.application.getPackageInfo2(flags).services!!
            }

        override fun fetchComponentInfo(name: ComponentName, flags: Int): ServiceInfo {
            val packageManager = environment.packageManager
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getServiceInfo(name, toComponentInfoFlags(flags))
            } else {
                packageManager.getServiceInfo(name, flags)
            }
        }
    }

    /**
     * PackageManager describes receivers with ActivityInfo, which is why this manager's lookups
     * and componentInfoOf return ActivityInfo.
     */
    class ReceiverComponentManager(options: AppOptions) : ComponentManager<BroadcastReceiver>(options, BroadcastReceiver::class.java) {

        override fun queryComponents(proto: Intent, flags: Int): List<ResolveInfo> {
            val packageManager = environment.packageManager
            return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                packageManager.queryBroadcastReceivers(proto, toResolveInfoFlags(flags))
            } else {
                packageManager.queryBroadcastReceivers(proto, flags)
            }
        }

        override fun componentInfoOf(info: ResolveInfo): ActivityInfo? {
            return info.activityInfo
        }

        override val components: Array<out ActivityInfo>
            get() {
                val flags = PackageManager.GET_RECEIVERS
                return environment.application.getPackageInfo2(flags).receivers!!
            }

        override fun fetchComponentInfo(name: ComponentName, flags: Int): ActivityInfo {
            val packageManager = environment.packageManager
            return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                packageManager.getReceiverInfo(name, toComponentInfoFlags(flags))
            } else {
                packageManager.getReceiverInfo(name, flags)
            }
        }
    }
}
