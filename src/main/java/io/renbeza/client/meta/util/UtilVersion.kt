/*
 * Version descriptor named utl with a fixed build timestamp. Its Version is built on first use as
 * 0.162.6, the suffix condition always yielding an empty suffix, so formatted() gives utl:0.162.6.
 */
package io.renbeza.client.meta.util

object UtilVersion: BaseVersion("utl") {
    @JvmField
    val factoryLazy = lazy(LazyThreadSafetyMode.NONE, DefaultVersionFactory as () -> Version)

    @JvmField
    val buildTimestamp: Long = 1751629973477L

    override fun buildTime(): Long = buildTimestamp

    override fun version(): Version = factoryLazy.value

    private object DefaultVersionFactory: () -> Version {
        override fun invoke(): Version {
            return newVersion(
                    major = 0,
                    minor = 162,
                    patch = "6",
                    patchSuffix = if ("release" == "release") "" else "release")
        }
    }
}
