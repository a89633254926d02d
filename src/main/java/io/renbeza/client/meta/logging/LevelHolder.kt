package io.renbeza.client.meta.logging

/** A value logged only at its own [level] or above. */
interface LevelHolder {

    val level: Int
}
