package io.renbeza.client.meta.util

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/**
 * Documents the lock that guards the annotated element.
 */
@Retention(AnnotationRetention.SOURCE)
annotation class GuardedBy(val lock: String = "")
