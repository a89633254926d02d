package io.renbeza.client.meta.bundle3

/**
 * Pairs a bundle entry name with the class its value must have.
 */
interface BundleKey <T> {
    val key: String
    val type: Class<T>
}

/** The name the codec's readers take their keys under. */
typealias Key2<T> = BundleKey<T>
