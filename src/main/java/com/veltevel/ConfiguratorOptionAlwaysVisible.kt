/*
 * Predicate that returns true for every Int, so nothing is filtered out.
 */
package com.veltevel

internal object ConfiguratorOptionAlwaysVisible : (Int) -> Boolean { override fun invoke(p1: Int): Boolean = true }
