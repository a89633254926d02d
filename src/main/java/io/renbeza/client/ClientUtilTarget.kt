/*
 * Builds, groups and takes apart RenbezaTargetApp values. Factory functions create apps for the
 * plain io.renbeza package or for white-label packages under it, choosing a variant and target per
 * RenbezaTarget. Other helpers turn name-to-target maps into per-target groups, destructure apps,
 * and derive one white-label label that a whole collection shares. The JvmName and
 * JvmMultifileClass lines place these functions in the same ClientUtil facade class as the other
 * ClientUtil file.
 */
@file:JvmName("ClientUtil")
@file:JvmMultifileClass

package io.renbeza.client

import io.renbeza.client.domain.checkLabel
import java.util.Locale

/**
 * Returns the lower-case value, rejecting characters other than a-z, 0-9, '.', '-' and '_'.
 */
fun normalizeName(value: String, name: String) : String {
    // Locale.ROOT keeps lower-casing independent of the device locale, and upper-case input passes
    // the check, e.g. "Io.Renbeza" becomes "io.renbeza".
    val n = value.lowercase(Locale.ROOT)
    if (Regex("[^a-z0-9.\\-_]").containsMatchIn(n)) throw IllegalArgumentException("invalid $name: '$value'")
    return n
}


/**
 * Inverts the map so each target lists the keys that pointed at it, in entry order; e.g.
 * {a→SANDBOX, b→SANDBOX} gives {SANDBOX→[a, b]}.
 */
fun Map<String,RenbezaTarget>.byTargets() : Map<RenbezaTarget,List<String>> = entries.groupBy({ it.value }, { it.key })


fun Set<RenbezaTargetApp>.byTargets() : Map<RenbezaTarget,List<RenbezaTargetApp>> = associateBy { it.target }.entries.groupBy ({ it.key }, { it.value })


/**
 * The destructuring order is packageName, target, variant, name, app; e.g. val (pkg, target) =
 * app.
 */
operator fun RenbezaTargetApp.component1(): String = packageName

operator fun RenbezaTargetApp.component2(): RenbezaTarget = target

operator fun RenbezaTargetApp.component3(): String? = variant

operator fun RenbezaTargetApp.component4(): String = name

operator fun RenbezaTargetApp.component5(): RenbezaApp = app


/**
 * drop(11) strips the 11-character "io.renbeza." prefix added by renbezaWhiteLabelAppOf, so
 * "io.renbeza.abc" gives "abc".
 */
val RenbezaTargetApp.label: String? get() = if (app == RenbezaApp.WHITE_LABEL) (name.drop(11)).checkLabel(this) else null


/**
 * Returns the label shared by every app. It returns null when the iterable is null or empty, when
 * any app has no label, or when two labels differ; e.g. labels abc and abc give abc.
 */
val Iterable<RenbezaTargetApp>?.label: String? get() {
    var x: String? = null
    this?.forEach { app ->
        val y = app.label ?: return null
        if (x == null) x = y
        else if (x != y) return null
    }
    return x
}


/**
 * PRODUCTION uses the plain package. SANDBOX uses the given variant or "sandbox". Any other target
 * needs a variant, returns null without one, and builds the app with target ANY instead of the
 * argument.
 */
fun renbezaIoAppOf(target: RenbezaTarget = RenbezaTarget.PRODUCTION, variant: String? = null): RenbezaTargetApp? {
    return when (target) {
        RenbezaTarget.PRODUCTION ->
            RenbezaTargetApp.of("io.renbeza", target)
        RenbezaTarget.SANDBOX ->
            RenbezaTargetApp.of("io.renbeza", variant ?: "sandbox", RenbezaTarget.SANDBOX)
        else ->
            variant?.let { RenbezaTargetApp.of("io.renbeza", it, RenbezaTarget.ANY) }
    }
}


fun renbezaTargetAppOf(packageName: String, target: RenbezaTarget = RenbezaTarget.ANY): RenbezaTargetApp {
    return RenbezaTargetApp.of(packageName, target)
}


fun renbezaTargetAppOf(name: String, variant: String, target: RenbezaTarget = RenbezaTarget.ANY): RenbezaTargetApp {
    return RenbezaTargetApp.of(name, variant, target)
}


/**
 * Applies the same target rules as renbezaIoAppOf, but to the package "io.renbeza." plus label,
 * which the label property later strips off again.
 */
fun renbezaWhiteLabelAppOf(label: String, target: RenbezaTarget = RenbezaTarget.PRODUCTION, variant: String? = null): RenbezaTargetApp? {
    return when (target) {
        RenbezaTarget.PRODUCTION ->
            RenbezaTargetApp.of("io.renbeza." + label, target)
        RenbezaTarget.SANDBOX ->
            RenbezaTargetApp.of("io.renbeza." + label, variant ?: "sandbox", RenbezaTarget.SANDBOX)
        else ->
            variant?.let { RenbezaTargetApp.of("io.renbeza." + label, it, RenbezaTarget.ANY) }
    }
}


/**
 * Maps each app name to its target; when two apps share a name, the later one in iteration order
 * wins.
 */
fun Set<RenbezaTargetApp>.toRenbezaTargets() : MutableMap<String,RenbezaTarget> = associateTo(mutableMapOf()) { it.name to it.target }
