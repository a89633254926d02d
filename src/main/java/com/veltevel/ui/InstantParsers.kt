/*
 * Builds deferred parsers that turn a raw timestamp string into an Instant only when invoked.
 */
package com.veltevel.ui

import java.time.Instant
import java.time.OffsetDateTime

private fun isoInstantParser(raw: String): (() -> Instant) = { Instant.parse(raw) }

private fun offsetDateTimeParser(raw: String): (() -> Instant) = { OffsetDateTime.parse(raw).toInstant() }
