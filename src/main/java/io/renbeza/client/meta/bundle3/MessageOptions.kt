/*
 * Message flags with chained defaults: typed when type is set, verbose when untyped, a log level
 * only when typed.
 */
package io.renbeza.client.meta.bundle3

import io.renbeza.client.meta.logging.LevelDefaults
import io.renbeza.client.meta.logging2.LogCatOptions

class MessageOptions(val type : String? = null, val typed : Boolean = type != null, val lenient : Boolean = false, val verbose : Boolean = !typed, override val logLevel: Int? = if (typed) LogCatOptions.DEFAULT_LEVELS.defaultLevel else null) : LevelDefaults
