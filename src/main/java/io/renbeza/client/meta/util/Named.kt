/*
 * Gives implementers a read-only name; Lifecycle2 falls back to "lc" when blank.
 */
package io.renbeza.client.meta.util

interface Named { val name: String }
