/*
 * Holds the file delegate's own settings and forwards the level, tag, timing and formatting
 * properties to a wrapped `LogOptions2`, which is `LogCatOptions` by default. Only `defaultLevel`
 * and `isEnabled` belong to this class: `defaultLevel` is a mutable field starting at null, and
 * `isEnabled` reports the `synced` flag, which is false until someone sets it.
 */
package io.renbeza.client.meta.logging2

import io.renbeza.client.meta.logging.Levels
import io.renbeza.client.meta.logging.LogOptions2
import io.renbeza.client.meta.logging.TagResolver
import java.io.File

open class FileLogOptions(
        val version:String? = null,
        module:Any? = null,
        val directory:File? = null,
        val fileName:String? = null,
        val dequeueSize:Int = 30,
        val flushEvery:Int = 10,
        val append:Boolean = true,
        val maxAgeMillis:Int = LogDateFormats.WEEK_MILLIS,
        val noFormatting:Boolean = false,
        private val options: LogOptions2 = LogCatOptions()
): LogOptions2 {

    /**
     * Any object is accepted and stored as its `toString()`.
     */
    val module:String? = module?.toString()

    override fun toString(): String {
        return "FileLogOptions[${levels.nameOf(minLevel)}; ${levels}]"
    }

    override fun <T:LogOptions2> get(type:Class<T>): T? = options.get(type)
    override val minLevel: Int get() = options.minLevel
    override val maxLevel: Int get() = options.maxLevel
    override val separator: String get() = options.separator
    override val tags: TagResolver? get() = options.tags
    override val depth: Int get() = options.depth
    override val repeat: Int get() = options.repeat
    final override var defaultLevel: Int? = null
    override val timer: () -> Pair<Long?, Long> get() = options.timer
    final override val isEnabled: Boolean get() = synced
    override val fallbackLevel: Int? get() = options.fallbackLevel
    override val levels: Levels get() = options.levels

    var synced = false
}
