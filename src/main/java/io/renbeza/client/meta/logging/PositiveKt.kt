/*
 * Treats only values above zero as positive; zero gives false.
 */
package io.renbeza.client.meta.logging

val Int.isPositive get() = this > 0
