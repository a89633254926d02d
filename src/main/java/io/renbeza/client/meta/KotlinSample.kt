package io.renbeza.client.meta

/**
 * Annotation which marks element to be used as a target of @sample KDoc command
 *
 */
@Target(AnnotationTarget.CLASS, AnnotationTarget.PROPERTY, AnnotationTarget.FUNCTION, AnnotationTarget.TYPEALIAS)
@MustBeDocumented
@Retention(AnnotationRetention.SOURCE)
public annotation class KotlinSample
