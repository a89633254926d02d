/*
 * Holds the two values given to AppOptions.create, and version stays null.
 */
package io.renbeza.client.meta.util

import android.app.Application
import io.renbeza.client.meta.logging.Logger2

class AppOptionsImpl (override val application: Application, override val log: Logger2) : AppOptions {


}
