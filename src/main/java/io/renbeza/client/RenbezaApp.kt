package io.renbeza.client

/**
 * Kind of a target app, derived from its package name in [RenbezaTargetApp.app].
 */
enum class RenbezaApp
{
    RENBEZA_IO,
    WHITE_LABEL,
    THIRD_PARTY
}
