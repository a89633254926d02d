package io.renbeza.client.meta.logging

/** What every log scope tells: its log level and its flags, each null when it has none. */
interface BaseScope {

    fun level(): Int?

    fun flags(): Int?
}
