package io.renbeza.client.meta.terminal

import io.renbeza.client.ClientCompatibility

/**
 * Aggregates limits from terminals of the same acquirer.
 *
 * Different terminals may support different limits. Aggregate the common subset supported by each terminal for the acquirer.
 * */
internal fun Collection<AcquirerTerminalImpl>?.aggregateLimits() = mergeLimits(this)

/** Aggregates support from terminals of the same acquirer. */
internal fun Collection<AcquirerTerminalImpl>?.aggregateSupport() = mergeSupport(this)

/** Aggregates refund link from terminals of the same acquirer. */
internal fun Collection<AcquirerTerminalImpl>?.aggregateLinked() = mergeLinked(this)

/**
 * Aggregates limits from terminals of the same acquirer.
 *
 * Different terminals may support different limits. Aggregate the common subset supported by each terminal for the acquirer.
 * */
private fun mergeLimits(terminals: Collection<AcquirerTerminalImpl>?): CancellationPolicy2 {
    // Null or empty gives a default aggregated policy; a single terminal's own policy is returned
    // unfiltered, whatever its compatibility.
    return when {
        // unavailable terminal
        terminals.isNullOrEmpty() -> CancellationPolicy2(derived = true)

        // single terminal
        terminals.size == 1 -> terminals.first().cancellationPolicy

        else -> {
            // keep the terminals with at least partial compatibility
            val availableTerminals = terminals.filter { it.compatibility >= ClientCompatibility.PARTIAL }

            // group (check for equality)
            val supports = availableTerminals.groupBy {
                // Terminals fall into one group only when latest, interval and limit are all
                // equal.
                val terminal = it.cancellationPolicy
                Triple(terminal.latest, terminal.interval, terminal.limit())
            }

            when {
                // each terminal has the same terminal parameters
                supports.size == 1 -> with(supports.keys.first()) {
                    // One group means every remaining terminal agrees, so the result is marked as
                    // not aggregated.
                    CancellationPolicy2(
                        latest = first,
                        interval = second,
                        limit = third,
                        derived = false,
                    )
                }

                else -> {
                    // Each stays null when no terminal supplies a value.
                    var interval: Long? = null
                    var limit: CancellationPolicy2.Limit? = null

                    // use the smallest interval and limit among the terminals
                    for (terminal in availableTerminals) {
                        val policy = terminal.cancellationPolicy

                        policy.interval?.also {
                            // Intervals 30 and 10 give 10; terminals without an interval do not
                            // affect the result.
                            interval = interval?.coerceAtMost(it) ?: it
                        }

                        // A terminal without a limit does not lower the result.
                        policy.limit()?.also {
                            limit = limit?.coerceAtMost(it) ?: it
                        }
                    }

                    // Latest values FULL and PARTIAL give PARTIAL. PARTIAL and PARTIAL in
                    // different groups (say, differing intervals) give NONE, because partial needs
                    // at least one FULL.
                    val full = availableTerminals.all { it.cancellationPolicy.latest == ClientCompatibility.FULL }
                    // partial when some, but not all, terminals are fully compatible
                    val partial = !full && availableTerminals.any { it.cancellationPolicy.latest == ClientCompatibility.FULL }

                    CancellationPolicy2(
                        latest = when {
                            full -> ClientCompatibility.FULL
                            partial -> ClientCompatibility.PARTIAL
                            else -> ClientCompatibility.NONE
                        },
                        interval = interval,
                        limit = limit,
                        derived = true,
                    )
                }
            }
        }
    }
}

/** Aggregates support from terminals of the same acquirer. */
private fun mergeSupport(terminals: Collection<AcquirerTerminalImpl>?): ProcessorPolicy {
    // Same rules as mergeLimits, grouped by the supported value alone.
    return when {
        // unavailable terminal
        terminals.isNullOrEmpty() -> ProcessorPolicy(false, derived = true)

        // single terminal
        terminals.size == 1 -> terminals.first().loyaltyPolicy

        else -> {
            // keep the terminals with at least partial compatibility
            val availableTerminals = terminals.filter { it.compatibility >= ClientCompatibility.PARTIAL }

            // group
            val supports = availableTerminals.groupBy { terminal -> terminal.loyaltyPolicy.supported }

            when {
                // each terminal has the same terminal parameters
                supports.size == 1 -> ProcessorPolicy(
                    supported = supports.keys.first(),
                    derived = false,
                )

                else -> {
                    // Supported values FULL and NONE aggregate to PARTIAL; PARTIAL and NONE
                    // aggregate to NONE.
                    val full = availableTerminals.all { it.loyaltyPolicy.supported == ClientCompatibility.FULL }
                    // partial when some, but not all, terminals are fully compatible
                    val partial = !full && availableTerminals.any { it.loyaltyPolicy.supported == ClientCompatibility.FULL }

                    ProcessorPolicy(
                        supported = when {
                            full -> ClientCompatibility.FULL
                            partial -> ClientCompatibility.PARTIAL
                            else -> ClientCompatibility.NONE
                        },
                        derived = true,
                    )
                }
            }
        }
    }
}

/** Aggregates refund links from terminals of the same acquirer. */
private fun mergeLinked(terminals: Collection<AcquirerTerminalImpl>?): RefundPolicyImpl {
    // Same rules as mergeLimits, grouped by the linked value alone.
    return when {
        // unavailable terminal
        terminals.isNullOrEmpty() -> RefundPolicyImpl(derived = true)

        // single terminal
        terminals.size == 1 -> terminals.first().refundPolicy

        else -> {
            // keep the terminals with at least partial compatibility
            val availableTerminals = terminals.filter { it.compatibility >= ClientCompatibility.PARTIAL }

            // group
            val supports = availableTerminals.groupBy { terminal -> terminal.refundPolicy.linked }

            when {
                // each terminal has the same terminal parameters
                supports.size == 1 -> RefundPolicyImpl(
                    linked = supports.keys.first(),
                    derived = false,
                )

                else -> {
                    // Linked values FULL and NONE aggregate to PARTIAL; PARTIAL and NONE aggregate
                    // to NONE.
                    val full = availableTerminals.all { it.refundPolicy.linked == ClientCompatibility.FULL }
                    // partial when some, but not all, terminals are fully compatible
                    val partial = !full && availableTerminals.any { it.refundPolicy.linked == ClientCompatibility.FULL }

                    RefundPolicyImpl(
                        linked = when {
                            full -> ClientCompatibility.FULL
                            partial -> ClientCompatibility.PARTIAL
                            else -> ClientCompatibility.NONE
                        },
                        derived = true,
                    )
                }
            }
        }
    }
}
