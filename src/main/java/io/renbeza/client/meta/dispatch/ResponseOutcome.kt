package io.renbeza.client.meta.dispatch

/**
 * The outcome of a response that failed: the same thing as [FailureImpl], under the name the
 * dispatch tasks use for it.
 */
internal typealias ResponseOutcome = FailureImpl
