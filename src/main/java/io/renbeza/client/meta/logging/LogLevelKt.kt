/*
 * Builds a Leveler for the given Levels, defaulting to min or the options' minLevel.
 */
package io.renbeza.client.meta.logging

import io.renbeza.client.meta.log.Leveler

@ExperimentalLogging
fun Levels.atLevel(level: Int = this.min) = Leveler(this,level)


@ExperimentalLogging
fun LogOptions2.atLevelOrDefault(level: Int? = null) = levels.atLevel(level ?: minLevel)
