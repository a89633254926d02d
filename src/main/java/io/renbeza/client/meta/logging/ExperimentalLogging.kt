package io.renbeza.client.meta.logging

/** Marks the logging helpers whose form may still change. */
@MustBeDocumented
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY, AnnotationTarget.CLASS, AnnotationTarget.TYPEALIAS)
annotation class ExperimentalLogging
