package io.renbeza.client.meta.util

/**
 * A note on code, kept in the source only.
 */
@Retention(AnnotationRetention.SOURCE)
@MustBeDocumented
public annotation class SourceNote(val note: String = "")
