/*
 * Holds no state and declares no members.
 */
package io.renbeza.client.meta.marshalling

internal class EmptyMarker
