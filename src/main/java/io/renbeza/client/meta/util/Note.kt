/*
 * A source-only annotation with a free-text note; it is documented but dropped from compiled code.
 */
package io.renbeza.client.meta.util

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.MustBeDocumented
import kotlin.annotation.Retention

@Retention(AnnotationRetention.SOURCE)
@MustBeDocumented
annotation class Note(val note: String = "")
