/*
 * Null counts as disposed unless ifNull is false; non-Disposable objects never do.
 */
package io.renbeza.client.meta.util

fun Any?.isDisposed(ifNull: Boolean = true): Boolean =
        if (this == null) ifNull else (this as? Disposable)?.disposed ?: false
