/*
 * Single-method callback that receives a nullable result and a nullable failure.
 */
package io.renbeza.client

fun interface CallerCallback<T> {
    operator fun invoke(result: T?, failure: Failure?)
}
