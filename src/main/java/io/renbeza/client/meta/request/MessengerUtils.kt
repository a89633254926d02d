/*
 * Declares an empty internal object with no members.
 */
package io.renbeza.client.meta.request

internal object MessengerUtils
