package io.renbeza.client.meta.bundle3

/**
 * Ordinals run NONE, PARTIAL, FULL, and reordering them changes compareTo.
 */
enum class Completeness {
    NONE,
    PARTIAL,
    FULL
}

/** The name the codec and the marshallers read completeness under. */
typealias Compatibility = Completeness
