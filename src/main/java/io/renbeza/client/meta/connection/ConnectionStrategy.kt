package io.renbeza.client.meta.connection

import android.content.ComponentName
import android.os.IBinder

/**
 * Turns a bound service of a [ServiceConnector] into a connection, and hears of a binding that
 * failed.
 */
interface ConnectionStrategy<C : BoundConnection> {

    fun connect(connector: ServiceConnector<C>, componentName: ComponentName?, service: IBinder): C

    fun onConnectionFailed(connector: ServiceConnector<C>, reason: String, componentName: ComponentName?, failure: Throwable?)
}
