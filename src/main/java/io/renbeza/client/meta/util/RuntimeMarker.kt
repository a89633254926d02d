package io.renbeza.client.meta.util

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/**
 * Marks the annotated annotation for runtime evaluation.
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class RuntimeMarker
