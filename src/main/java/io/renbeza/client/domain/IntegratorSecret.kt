package io.renbeza.client.domain

/** The integrator's secret, as the code points that [Integrator.secret] holds. */
typealias IntegratorSecret = IntArray
