package io.renbeza.client.meta

/**
 * API that is no publicly available or may break without notice.
 *
 */
@Target(AnnotationTarget.CLASS, AnnotationTarget.CONSTRUCTOR, AnnotationTarget.FUNCTION, AnnotationTarget.TYPEALIAS, AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.BINARY)
public annotation class InternalRenbezaApi
