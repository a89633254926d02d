package io.renbeza.client.meta.connection

import android.app.Service
import io.renbeza.client.CallerCallback
import io.renbeza.client.RenbezaTarget
import io.renbeza.client.RenbezaTargetApp
import io.renbeza.client.meta.bundle2.IntentResolver
import io.renbeza.client.meta.bundle2.ResolverOptions
import io.renbeza.client.meta.dispatch.FailureImpl
import io.renbeza.client.meta.dispatch.RenbezaClient
import io.renbeza.client.meta.remote.RemoteIntents

/**
 * Finds the installed Renbeza apps a client can connect to: the packages whose service answers the
 * connect intent (RemoteMessages.ACTION_CONNECT), as target apps of [target].
 */
internal class QuarantineManagerTargets(private val client: RenbezaClient, private val target: RenbezaTarget) {

    private val resolver = IntentResolver<Service>(ResolverOptions.ResolverOptionsFactory.create(client.runtime(), true), Service::class.java, RemoteIntents)

    fun targets(callback: CallerCallback<Set<RenbezaTargetApp>?>) {
        val apps = try {
            resolver.resolveAll(null).mapNotNull { it.`package` }.mapTo(LinkedHashSet()) { RenbezaTargetApp(it, target) }
        } catch (e: Exception) {
            callback(null, FailureImpl.fromReason(e))
            return
        }
        callback(apps, null)
    }
}
