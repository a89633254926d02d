package io.renbeza.client.meta.util

import java.util.Locale

/**
 * A more specific indication of the process type of a certain [ProcessInfo] than [ProcessInfo.main]
 */
public enum class Affiliation {
    APP,
    NATIVE;

    /**
     * @return [NATIVE] for [APP], else [APP].
     */
    public fun opposite(): Affiliation {
        // Only two values exist, so the opposite of the opposite is always the original value.
        return if (this == APP) NATIVE else APP
    }

    /**
     * @param abbreviated whether to yield only the first letter
     * @return the lowercase name, or only its first letter.
     */
    public fun toLabel(abbreviated: Boolean): String {
        val label = toString()
        // The first letter comes from the lowercase name, so abbreviated labels are "a" or "n".
        return if (abbreviated) label[0].toString() else label
    }

    public override fun toString(): String {
        // Locale.ROOT keeps labels the same whatever the device locale is.
        return name.lowercase(Locale.ROOT)
    }

    public companion object {

        /**
         * @return Every known `Affiliation`.
         */
        @JvmStatic
        public fun all(): Array<Affiliation> {
            return arrayOf(APP, NATIVE)
        }
    }
}
