package io.renbeza.client.meta.connection

import android.content.ComponentName
import android.os.IBinder
import io.renbeza.client.meta.util.Disposable

/**
 * A connection made by a [ConnectionStrategy] over a service bound by a [ServiceConnector]: the
 * bound component, its binder, and whether it is still connected.
 */
interface BoundConnection : Disposable {

    val connected: Boolean

    val componentName: ComponentName?

    val binder: IBinder?
}
