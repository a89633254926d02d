/*
 * Adds a Lifecycle2 factory that takes the default time source, plus negated state checks in which
 * STARTING still counts as not started.
 */
package io.renbeza.client.meta.util

import io.renbeza.client.meta.logging.Logger2

fun createLifecycle(log: Logger2? = null, logLevel: Int = 2, name: String? = null) = Lifecycle2<Any>(log, logLevel, name)

val Lifecycle2.State.isNotStarted get() = this != Lifecycle2.State.STARTED

val Lifecycle2.Activity2.isNotActive get() = this == Lifecycle2.Activity2.NOT_ACTIVE

val Lifecycle2<*>.isNotStarted get() = currentState.isNotStarted
