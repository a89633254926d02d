package io.renbeza.client.meta

/**
 * Object is short lived, do not store beyond the scope of the callback. Once callback returns, the object will be closed
 * and considered "unsafe" to keep any long running references to.
 *
 */
@MustBeDocumented
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.PROPERTY,AnnotationTarget.CLASS,AnnotationTarget.VALUE_PARAMETER,AnnotationTarget.TYPEALIAS)
public annotation class ShortLived
