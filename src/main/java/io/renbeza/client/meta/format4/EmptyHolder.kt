/*
 * Declares EmptyHolder, an empty class with no members or state.
 */
package io.renbeza.client.meta.format4

class EmptyHolder
