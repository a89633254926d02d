package io.renbeza.client.meta.session

import android.content.ComponentName
import android.os.IBinder
import io.renbeza.client.meta.connection.BoundConnection
import io.renbeza.client.meta.util.Named

/**
 * A named connection to a remote app over the binder of its bound service; as a [BoundConnection]
 * it is what a ServiceConnector holds.
 */
internal interface Connection : BoundConnection, Named {

	override val connected: Boolean

	fun binder(): IBinder

	fun componentName(): ComponentName

	override val binder: IBinder?
		get() = binder()

	override val componentName: ComponentName?
		get() = componentName()
}
