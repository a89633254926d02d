/*
 * Merges two option sets: enabled if either is, min and max levels compared by the given
 * levelable, the larger repeat, depth and default level, and left-first tags and typed lookups;
 * separator, fallback level, levels and timer come from the left alone.
 */
package io.renbeza.client.meta.logging

internal class MergedOptions(
    levelable: Levelable,
    val leftOptions: LogOptions2,
    val rightOptions: LogOptions2
) : LogOptions2 {
    /**
     * Fields with initializers are fixed at construction; the getters below read the source
     * options on each access.
     */
    override val isEnabled = leftOptions.isEnabled || rightOptions.isEnabled
    override val minLevel = levelable.min(leftOptions.minLevel, rightOptions.minLevel)
    override val maxLevel = levelable.max(leftOptions.maxLevel, rightOptions.maxLevel)
    override val separator get() = leftOptions.separator
    override val repeat = leftOptions.repeat.coerceAtLeast(rightOptions.repeat)
    override val depth = leftOptions.depth.coerceAtLeast(rightOptions.depth)
    override val tags = leftOptions.tags ?: rightOptions.tags
    override val defaultLevel: Int?
        get() {
            val l = leftOptions.defaultLevel
            val r = rightOptions.defaultLevel
            // A null side yields the other: l=null, r=3 gives 3; l=2, r=5 gives 5.
            return when {
                l == null -> r
                r == null -> l
                else -> l.coerceAtLeast(r)
            }
        }

    override val fallbackLevel get() = leftOptions.fallbackLevel
    override val levels get() = leftOptions.levels

    override fun <T : LogOptions2> get(type: Class<T>): T? =
        leftOptions[type] ?: rightOptions[type]

    override val timer get() = leftOptions.timer
    override fun toString() = "$leftOptions+$rightOptions"
}
