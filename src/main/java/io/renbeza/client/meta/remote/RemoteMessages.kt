package io.renbeza.client.meta.remote

import android.content.ComponentName
import android.content.Intent
import io.renbeza.client.RenbezaTargetApp
import io.renbeza.client.meta.activity.RequestMessages
import io.renbeza.client.meta.bundle2.ProtoIntentFactory
import io.renbeza.client.meta.bundle2.RemotePackage
import io.renbeza.client.meta.bundle2.ResolverOptions

/**
 * The messages a connection exchanges with the remote Renbeza app besides the actions: the bind
 * action and service class of the remote service, and the channel requests of module 0 (connect,
 * disconnect, capabilities, heartbeat, log offload).
 */
internal object RemoteMessages {

	/** The action of the intent that binds the remote service. */
	const val ACTION_CONNECT = "io.renbeza.client.CONNECT"

	/** The class of the remote service that answers [ACTION_CONNECT]. */
	const val SERVICE_CLASS = "io.renbeza.client.RenbezaService"

	val connect get() = RequestMessages.pairing

	val disconnect get() = RequestMessages.REQUEST_20

	val capabilities get() = RequestMessages.recap

	val heartbeat get() = RequestMessages.pingMessage()

	/** Log lines offloaded to the remote app (LogOffloader). */
	val logs get() = RequestMessages.REQUEST_300

	/** The status of a log offload. */
	val logStatus get() = RequestMessages.REQUEST_310
}

/** The component of the remote service of the app. */
internal fun RenbezaTargetApp.asComponentName(): ComponentName = ComponentName(packageName, RemoteMessages.SERVICE_CLASS)

/** The outcome a remote status reports. */
internal typealias Outcome = io.renbeza.client.meta.activity.Outcome2

/**
 * Makes the intent that binds the service of a remote Renbeza app: [RemoteMessages.ACTION_CONNECT],
 * addressed to the remote package when one is named.
 */
internal object RemoteIntents : ProtoIntentFactory {

	override fun newProtoIntent(options: ResolverOptions, remoteName: RemotePackage?, arg: Any?): Intent? =
		Intent(RemoteMessages.ACTION_CONNECT).apply {
			if (remoteName != null) setPackage(remoteName.name)
		}
}
