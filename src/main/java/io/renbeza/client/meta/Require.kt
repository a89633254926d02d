package io.renbeza.client.meta

import io.renbeza.client.Privileges
import kotlin.annotation.AnnotationRetention.RUNTIME
import kotlin.annotation.AnnotationTarget.CLASS
import kotlin.annotation.AnnotationTarget.FUNCTION
import kotlin.annotation.AnnotationTarget.PROPERTY
import kotlin.annotation.AnnotationTarget.VALUE_PARAMETER

/**
 * Declare which privileges must be enabled for this function to be available for use.
 *
 * This is only an indicator and can have no effect if ignored, but from a quality view
 * it's recommended to honour any [privileges] defined as it will greatly reduce the possibility
 * of confusion and failure.
 *
 * @property privileges List of privileges that must be enabled for this feature to work.
 */
@MustBeDocumented
@Retention(RUNTIME)
@Target(CLASS, FUNCTION, PROPERTY, VALUE_PARAMETER)
public annotation class Require(
    public vararg val privileges: Privileges
)
