package io.renbeza.client.meta.logging

/** Marks an Int as a log level (android.util.Log.VERBOSE..ASSERT). */
@MustBeDocumented
@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY, AnnotationTarget.FUNCTION)
annotation class LevelRange
