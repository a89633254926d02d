/*
 * Wraps an Android BaseBundle, either passed in or made by the subclass's createBundle, and
 * forwards each put, with the prefix and optional logger, to PrefixedExtras.putValue, returning
 * itself for chaining.
 */
package io.renbeza.client.meta.bundle2

import android.os.BaseBundle
import io.renbeza.client.meta.logging.Logger2

@Suppress("unused")
abstract class BundleBuilder<B: BaseBundle>(
    bundle: B? = null,
    val prefix: String = "",
    val log: Logger2? = null,
) {

    protected abstract fun createBundle(): B

    /**
     * createBundle runs only when no bundle was passed, and it runs while the base class is being
     * constructed, so an override must not read the subclass's own fields.
     */
    val bundle: B = bundle ?: createBundle()

    /**
     * The integer key is stored as its decimal text, so putAt(3, v) is the same as put("3", v).
     */
    fun putAt(key: Int, value: Any?): BundleBuilder<B> {
        return put(key.toString(), value)
    }
    
    fun put(key: String, value: Any?): BundleBuilder<B> {
        PrefixedExtras.putValue(log, prefix, key, value, bundle)
        return this
    }

    override fun toString(): String {
        return bundle.toString()
    }

}
