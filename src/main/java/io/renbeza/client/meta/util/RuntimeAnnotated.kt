package io.renbeza.client.meta.util

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/**
 * Marks the annotated element for runtime evaluation.
 */
@RuntimeMarker
@Retention(AnnotationRetention.RUNTIME)
annotation class RuntimeAnnotated
