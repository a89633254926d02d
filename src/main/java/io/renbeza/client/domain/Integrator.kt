package io.renbeza.client.domain

import io.renbeza.client.RenbezaTarget
import io.renbeza.client.RenbezaTargetApp
import io.renbeza.client.meta.dispatch.resolveAppId

/**
 * Who integrates with Renbeza: the integrator's [id] and [secret], the [merchant], the
 * [environment] the POS app runs in, and which Renbeza apps it targets ([target], [targetApps],
 * white [label]).
 */
class Integrator(
    val id: String,
    val merchant: String,
    val secret: IntArray,
    val environment: IntegratorEnvironment,
    val target: RenbezaTarget = RenbezaTarget.ANY,
    val targetApps: Collection<RenbezaTargetApp>? = null,
    val label: String? = null,
) {

    /** The secret is kept as code points; [label] is checked. */
    @JvmOverloads
    constructor(
        id: String,
        merchant: String,
        secret: CharArray,
        environment: IntegratorEnvironment,
        target: RenbezaTarget? = null,
        targetApps: Collection<RenbezaTargetApp>? = null,
        label: String? = null,
    ) : this(id, merchant, IntArray(secret.size) { secret[it].code }, environment, target ?: RenbezaTarget.ANY, targetApps, label?.checkLabel())

    /** This integrator with its placeholder app id resolved on this device. */
    fun ofDeviceScope(): Integrator = resolveAppId()

    override fun toString() = "Integrator($id, $merchant, ${environment.description}, $target, $targetApps, $label)"

    /** Builds an [Integrator], from scratch or from a copy of [integrator]. */
    class Builder() {

        private var id: String? = null
        private var merchant: String? = null
        private var secret: IntArray? = null
        private var environment: IntegratorEnvironment? = null
        private var target: RenbezaTarget? = null
        private var targetApps: Collection<RenbezaTargetApp>? = null
        private var label: String? = null

        constructor(integrator: Integrator) : this() {
            id = integrator.id
            merchant = integrator.merchant
            secret = integrator.secret.copyOf()
            environment = integrator.environment
            target = integrator.target
            targetApps = integrator.targetApps
            label = integrator.label
        }

        fun id(id: String) = apply { this.id = id }

        fun id(id: String, merchant: String) = apply { this.id = id; this.merchant = merchant }

        fun secret(secret: CharArray?) = apply { this.secret = secret?.let { s -> IntArray(s.size) { s[it].code } } }

        /** With [copy], the builder keeps its own copy of [secret]. */
        fun secret(secret: IntArray?, copy: Boolean) = apply { this.secret = if (copy) secret?.copyOf() else secret }

        fun kotlinEnvironment(kotlin: String?, app: Any?) = apply { environment = IntegratorEnvironment.KotlinEnvironment(kotlin, app) }

        fun target(target: RenbezaTarget?) = apply { this.target = target }

        fun targetApp(targetApps: Collection<RenbezaTargetApp>?) = apply { this.targetApps = targetApps }

        fun label(label: String?) = apply { this.label = label?.checkLabel() }

        fun build() = Integrator(
            id ?: throw IllegalStateException("id required"),
            merchant ?: throw IllegalStateException("merchant required"),
            secret ?: throw IllegalStateException("secret required"),
            environment ?: throw IllegalStateException("environment required"),
            target ?: RenbezaTarget.ANY,
            targetApps,
            label,
        )
    }
}
