/*
 * Binds a two-argument block to fixed arguments, giving a no-argument function to run later.
 */
package io.renbeza.client.meta.dispatch

class ArgInvoker(
    private val block: (Any?, Any?) -> Unit,
    private val first: Any?,
    private val second: Any?,
) : () -> Unit {

    override fun invoke() {
        block(first, second)
    }

}
