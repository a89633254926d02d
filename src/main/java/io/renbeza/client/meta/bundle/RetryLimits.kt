/*
 * Caps how many retries ConnectionHandler schedules for one request.
 */
@file:JvmName("RetryLimits")

package io.renbeza.client.meta.bundle

const val maxRetries = 3
