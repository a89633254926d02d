package io.renbeza.client.meta.util

/**
 * A note on code, kept in the source only.
 */
@Retention(AnnotationRetention.SOURCE)
@MustBeDocumented
@Target(
    AnnotationTarget.CLASS, AnnotationTarget.TYPEALIAS, AnnotationTarget.CONSTRUCTOR,
    AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY, AnnotationTarget.VALUE_PARAMETER)
/**
 * SOURCE retention strips the note at compile time, so it cannot be read at runtime.
 */
public annotation class MetaNote(val note: String = "")
