/*
 * A single-method hook that turns a field, name and value into an entry, or returns null.
 */
package io.renbeza.client.meta.format2

fun interface Resolver {

    fun resolve(field: String, name: Any?, value: Any?): Bindings.Entry?
}
