@file:JvmMultifileClass
@file:JvmName("DomainUtil")

package io.renbeza.client.domain

import io.renbeza.client.RenbezaTarget

/**
 * ERROR level makes every remaining use of AppData fail to compile.
 */
@Deprecated("As of 1.4.0, use PosData", replaceWith = ReplaceWith("PosData"), level = DeprecationLevel.ERROR)
typealias AppData = PosData

@Deprecated("As of 1.5.3, use IntegratorSecret", replaceWith = ReplaceWith("IntegratorSecret"))
typealias IntegratorCredentials = IntegratorSecret

typealias PosData = Integrator

/**
 * Builder that supports building a new Integrator based on an existing one (by copy).
 */
fun Integrator.builder() =
    Integrator.Builder(this)

/**
 * Builder that supports building a new Integrator based on an existing one (by copy),
 * while allowing modification of the [target], [integratorId] and [secret].
 */
@JvmOverloads
fun Integrator.builderForTarget(target: RenbezaTarget, integratorId: String, secret: IntArray? = null) =
    builder().target(target).id(integratorId).secret(secret, true)

/**
 * Returns a checked lower case label or throws a [IllegalArgumentException].
 *
 * Text must start and end with a lower case character but may otherwise contain multiple lowercase words
 * separated by dots.
 *
 * Optionally a prefix of `io.renbeza.` is tolerated and, if done so, it is stripped from the result.
 */
fun String.checkLabel(scope: Any? = null): String {
    // The input is lowercased first, so "IO.Renbeza." is stripped as well; 11 is the length of
    // "io.renbeza.".
    val label = lowercase().let { if (it.startsWith("io.renbeza.")) it.drop(11) else it }
    // Needs at least three characters of letters and dots, starting and ending with a letter:
    // "pos.app" passes, "ab" fails. scope appears only in the message.
    require(label.matches(Regex("[a-z][.a-z]+[a-z]"))) { "invalid label: '$label'${if (scope != null) " != '$scope'" else ""}" }
    return label
}

operator fun Integrator.component1() = id

operator fun Integrator.component2() = merchant

operator fun Integrator.component3() = secret

operator fun Integrator.component4() = environment

operator fun Integrator.component5() = target

operator fun Integrator.component6() = targetApps

operator fun Integrator.component7() = label
