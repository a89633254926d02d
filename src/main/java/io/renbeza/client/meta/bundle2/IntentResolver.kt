package io.renbeza.client.meta.bundle2

import android.Manifest
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import io.renbeza.client.meta.util.AppOptions
import io.renbeza.client.meta.util.formatDefault
import io.renbeza.client.meta.util.packageName
import java.util.Collections
import java.util.LinkedList

/**
 * An [IntentResolver] resolves the packages that handle a specific [ProtoIntent].
 *
 * @param options The Android application, logger and resolver mode.
 * @param target The intended component type that is be instantiated.
 * @param factory The [ProtoIntent] protocol factory function.
 */
class IntentResolver<T: Any>(
    private val options: ResolverOptions,
    target: Class<T>? = null,
    private val factory: ProtoIntentFactory
) {

    companion object {

        @JvmStatic
        fun touch() {
        }

    }

    /**
     * Without an explicit target type, receivers are looked up as services.
     */
    @Suppress("UNCHECKED_CAST")
    private val target: ComponentManager<T> = ComponentManager.createComponent(options, (target ?: Service::class.java) as Class<T>)

    /**
     * The remote packages to be addressed.
     *
     * @see ResolverOptions.isExternal
     */
    private val remoteNames: Set<RemotePackage> = run {
        // LinkedHashSet keeps the caller's order and drops duplicate names, since RemotePackage
        // equality is by name.
        val names = options.remoteNames?.let { LinkedHashSet(it) } ?: LinkedHashSet<RemotePackage>(1, 1F)
        // No names means any package, so the wildcard stands in as the only entry.
        if (names.isEmpty()) {
            names.add(WildcardName.WILDCARD)
        } else if (names.contains(WildcardName.WILDCARD)) {
            // If the wildcard appears with other names, the wildcard alone is kept, so resolveAll
            // resolves once for any package.
            names.clear()
            names.add(WildcardName.WILDCARD)
        }
        Collections.unmodifiableSet(names)
    }

    /**
     * Constructor.
     *
     * @param app The app options.
     * @param verbose Whether to use verbose bundle format.
     * @param type The component subclass type that is be instantiated.
     * @param factory The [ProtoIntent] protocol factory function.
     * @param remoteNames The remote packages to address.
     * @see ResolverOptions
     * @see ResolverOptions.remoteNames
     */
    constructor(
        app: AppOptions,
        verbose: Boolean = false,
        type: Class<T>? = null,
        factory: ProtoIntentFactory,
        vararg remoteNames: RemotePackage
    ) : this(
        options = ResolverOptions.DEFAULT.create(
            app = app,
            external = false,
            verbose = verbose,
            remoteNames = *remoteNames
        ),
        target = type,
        factory = factory
    )

    /**
     * Resolves a [ProtoIntent] for a specific [remote package][remoteName].
     *
     * @param remoteName The remote package to target.
     * @param input The payload.
     */
    fun resolveIntent(remoteName: RemotePackage, input: Any?): Intent? {
        val log = options.log

        // Create a ProtoIntent.
        val app = WildcardName.WILDCARD == remoteName
        // The factory gets a specific package only in external mode and for a non-wildcard name. A
        // null intent or a thrown exception is logged and yields null and is never propagated.
        val intent = try {
            factory.newProtoIntent(options, if (options.isExternal && !app) remoteName else null, input)
                ?: run {
                    log.log(Log.WARN, "__50f3082a2331e05893cd33ac2996e1fb61e716753aab76dfddc80ef654aff492b8999832f531588cd34408642c3ffe62__%s__8aa66d15da883ea3d1cdb08189e64d68__%s", target, this)
                    return null
                }
        } catch (e: Exception) {
            log.log(Log.ERROR, e, "__75e72fe63976713e45ad355a7947c0ede7c8f706c348a84952d54c43e379f805__%s__8aa66d15da883ea3d1cdb08189e64d68__%s", target, this)
            return null
        }

        // Disambiguate.
        if (!app) {
            // An explicit component keeps its class name but moves to the remote package, whose
            // name includes any variant suffix. Otherwise the intent is limited by package.
            val component = intent.component
            if (component == null) {
                intent.`package` = remoteName.name
            } else {
                intent.component = ComponentName(remoteName.name, component.className)
            }
        }

        // Find receiver(s).
        val local = target.queryComponents(intent, 0)

        // Used to drop this app's own receivers in external mode.
        val thisApp = options.packageName

        // Rewrite to explicit package receivers.
        val proto = LinkedList<Intent>()
        // Each receiver gets its own copy of the intent, set to its package, in query order.
        local.forEach { info ->
            val packageName = target.componentInfoOf(info)?.packageName ?: return@forEach

            // Ignore internal receivers.
            if (options.isExternal && thisApp == packageName) {
                return@forEach
            }

            // Address the package.
            proto.add(
                Intent(intent)
                    .setPackage(packageName)
            )
        }

        // Check if a valid receiver was found.
        if (proto.isEmpty()) {
            // Messages are only built when verbose mode is on and the level is loggable.
            if (log != null && options.isVerbose && log.isLoggable(Log.VERBOSE)) {
                val message = if (app) {
                    log.createMessage(
                        "__dddcd807324bc44cf8337e72e4d1c776b4c50b0c69cab492882718220cf87662__%s__8aa66d15da883ea3d1cdb08189e64d68__%s",
                        target,
                        this
                    )
                } else {
                    log.createMessage(
                        "__2cf04c824192a9cfdefdcc9aeb1efd4a__%s__8aa66d15da883ea3d1cdb08189e64d68__%s",
                        target,
                        remoteName
                    )
                }
                log.log(Log.VERBOSE, message)
            }
            // No receiver left after filtering yields null.
            return null
        }

        // Sport the explicit package receivers.
        val first = proto.first
        // With several receivers only the first is returned. The others only show up in the debug
        // message.
        if (log != null && options.isVerbose && log.isLoggable(Log.DEBUG)) {
            val message = if (proto.size == 1) {
                log.createMessage(
                    "__beff9b1ebb846ea14b9b46df75472c67__%s__8aa66d15da883ea3d1cdb08189e64d68__%s__1b98ce22e8b882a24b047a8c7358d911__%s",
                    target,
                    first.`package`,
                    this
                )
            } else {
                log.createMessage(
                    "__432e842d0dcdd01c0b7de7ed727075d8__%s__dcb66eac7f7eac5bc9eb7d688f6a21f2dee9dbca99194ac7bff98293cd41135d__%s__1b98ce22e8b882a24b047a8c7358d911__%s__8aa66d15da883ea3d1cdb08189e64d68__%s",
                    target,
                    first.`package`,
                    proto,
                    this
                )
            }
            log.log(Log.DEBUG, message)
        }

        return first
    }

    /**
     * Gives at most one intent per remote name, in remoteNames order. Names that resolve to null
     * are skipped, so the list may be empty.
     */
    fun resolveAll(input: Any?): LinkedList<Intent> {
        val results = LinkedList<Intent>()

        remoteNames.forEach { name ->
            resolveIntent(name, input)?.let { results.add(it) }
        }

        // The warning is only logged when nothing resolved and package visibility is restricted,
        // as checked below.
        if (results.isEmpty() && canQueryAllPackages()) {
            // Verbose mode lists the names. Otherwise only their count is shown, e.g. "[3]".
            options.log.log(Log.WARN, "__2cf04c824192a9cfdefdcc9aeb1efd4a__%s__63daa963d76c0e2d1fb9ff4c5b1730301a80fb2ef85b9f3b4321fcce519ddb36edc1f08d281ac249af17054badd4347f__%s__1b98ce22e8b882a24b047a8c7358d911__%s", target, if (options.isVerbose) remoteNames else "[${remoteNames.size}]", this)
        }

        return results
    }

    /**
     * Returns whether package visibility is restricted for the calling process, i.e. it targets
     * an SDK level above Q without being granted `QUERY_ALL_PACKAGES`.
     *
     * @see ApplicationInfo.targetSdkVersion
     */
    private fun canQueryAllPackages(): Boolean {
        val app = options.application

        // Only apps targeting an SDK above Q, i.e. R or later, are subject to package visibility
        // filtering.
        val levelAffected = app.applicationInfo.targetSdkVersion > Build.VERSION_CODES.Q
        if (!levelAffected) return false

        val permissionGranted = app.checkSelfPermission(Manifest.permission.QUERY_ALL_PACKAGES) ==
                PackageManager.PERMISSION_GRANTED
        // Returns true only when the target level is affected and QUERY_ALL_PACKAGES is not
        // granted.
        if (!permissionGranted) return true

        return false
    }

    fun getTarget(): ComponentManager<T> {
        return target
    }

    fun getOptions(): ResolverOptions {
        return options
    }

    /**
     * This queries the permission state on every call.
     */
    override fun toString(): String {
        return formatDefault(this, options, target, options.remoteNames?.size, canQueryAllPackages(), alert = options.remoteNames == null)
    }

}
