/*
 * True when the text contains "@{card"; null counts as empty.
 */
package io.renbeza.client.meta.marshalling

val CardPlaceholderMatcher = { value: String? -> "@{card" in (value ?: "") }
