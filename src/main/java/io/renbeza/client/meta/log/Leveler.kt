/*
 * Maps integer log levels onto a bounded range taken from a Levels set and decides whether a level
 * passes a threshold. The init block sorts the set's min and max into minLevel and maxLevel, and
 * records in inverted whether the set counts downward. Every check first passes its inputs through
 * clampLevel, which folds out-of-range values into the set's default level, the "unset" value.
 * Comparisons then flip direction when inverted is true. withLevel, getParent and getChild return
 * new instances and never mutate this one.
 */
package io.renbeza.client.meta.log

import io.renbeza.client.meta.logging.LogTag
import io.renbeza.client.meta.logging.Levelable
import io.renbeza.client.meta.logging.Levels
import java.util.Objects

/**
 * A `Leveler` is an immutable object capable of resolving number-based log levels.
 *
 * Each leveler is configured with a [set of levels][levelSet] with an accepted minimum - and maximum level (defined by that set).
 *
 * Each leveler is also configured with a [number-based log level][currentLevel]; levels outside the set's min/max bounds,
 * as well as the set's default level, are treated as "unset" and are never loggable.
 */
public class Leveler(val levelSet: Levels, level: Int) : Levelable {

    private val unsetLevel: Int
    private val inverted: Boolean
    private val minLevel: Int
    private val maxLevel: Int
    val currentLevel: Int

    init {
        unsetLevel = kind.defaultLevel
        val levelA = kind.min
        val levelB = kind.max
        // A set whose min is greater than its max counts downward, and inverted reverses every
        // comparison below so the set's own order is kept.
        inverted = levelA > levelB
        if (inverted) {
            minLevel = levelB
            maxLevel = levelA
        } else {
            minLevel = levelA
            maxLevel = levelB
        }
        // clampLevel reads the fields assigned above, so it must run after them; an out-of-range
        // level makes this leveler unset, and an unset leveler never logs.
        currentLevel = clampLevel(level)
        // The unset level must lie outside [minLevel, maxLevel] so that no valid level can be
        // mistaken for it, e.g. default 0 with range 1..5 passes, while default 3 throws
        // IllegalArgumentException.
        require(minLevel > unsetLevel || unsetLevel > maxLevel) { "$unsetLevel != [$minLevel,$maxLevel]" }
    }

    override fun isLoggable(level: Int): Boolean {
        if (currentLevel == unsetLevel) return false
        val levelA = clampLevel(level)
        if (levelA == unsetLevel) return false
        // In normal order with currentLevel 3 in range 0..5, level 2 passes and level 4 fails;
        // inverted sets reverse the test.
        return if (inverted) currentLevel <= levelA else currentLevel >= levelA
    }

    override fun withLevel(level: Int?): Leveler {
        val levelA = clampLevel(level ?: currentLevel)
        // A null level keeps the current one, and an unchanged level returns this instead of a new
        // instance.
        return if (currentLevel == levelA) this else Leveler(levelSet, levelA)
    }

    fun levelName(level: Int): String {
        // Falls back to the number's text when the set has no non-blank name for it.
        return levelSet.nameOf(level).let { if (it.isNullOrBlank()) level.toString() else it }
    }

    override fun getParent(): Leveler {
        // Steps one number up, and leaving the range gives unset (5 in 0..5 becomes unset); from
        // unset it restarts at levelSet.max.
        return withLevel(if (currentLevel == unsetLevel) levelSet.max else currentLevel + 1)
    }

    override fun getChild(): Leveler {
        // Mirrors getParent: steps one number down, and from unset restarts at levelSet.min.
        return withLevel(if (currentLevel == unsetLevel) levelSet.min else currentLevel - 1)
    }

    override fun equals(other: Any?): Boolean {
        return if (other !is Leveler) false else if (this === other) true else {
            // Compares the resolved bounds and levels, not the Levels instances.
            currentLevel == other.currentLevel && unsetLevel == other.unsetLevel && minLevel == other.minLevel && maxLevel == other.maxLevel
        }
    }

    override fun hashCode(): Int {
        return Objects.hash(currentLevel, unsetLevel, minLevel, maxLevel)
    }

    override fun toString(): String {
        // Shows the bounds in the set's own min/max order, undoing the swap made in init.
        val levelA = if (inverted) maxLevel else minLevel
        val levelB = if (inverted) minLevel else maxLevel
        return "Leveler[level: ${levelName(currentLevel)}; min: $levelA=${levelName(levelA)}; max: $levelB=${levelName(levelB)}]"
    }

    fun parseLevel(name: String): Int {
        // Falls back to maxLevel, the numerically larger bound, when levelOf returns null.
        return levelSet.levelOf(name, maxLevel) ?: maxLevel
    }

    fun currentLevelName(): String {
        return levelName(currentLevel)
    }

    override fun min(levelA: Int, levelB: Int): Int {
        val logA = clampLevel(levelA)
        val logB = clampLevel(levelB)
        // If either input is unset or out of range, the result is unset; otherwise it is the
        // numerically smaller level, or the larger one when inverted.
        return if (logA == unsetLevel) logA
        else if (logB == unsetLevel) logB
        else if (if (inverted) logA > logB else logA <= logB) logA
        else logB
    }

    override fun isLoggable(levelA: Int, levelB: Int?): Boolean {
        val sourceA = clampLevel(levelA)
        // levelB, when given, acts as an upper bound: with range 0..5 and current 3, (2, 4) passes
        // and (2, 1) fails, and an unset levelB always fails.
        return if (!isLoggable(sourceA)) false
        else if (levelB == null) true
        else clampLevel(levelB).let { sourceB -> sourceB != unsetLevel && if (inverted) sourceA >= sourceB else sourceA <= sourceB }
    }

    override fun isLoggable(tag: LogTag, level: Int): Boolean {
        // The tag's pid replaces currentLevel as the threshold; pid is not clamped and is only
        // compared against the unset level.
        return if (tag.pid != unsetLevel) {
            val levelA = clampLevel(level)
            return if (levelA == unsetLevel) false else if (inverted) tag.pid >= levelA else tag.pid <= levelA
        } else false
    }

    override fun max(levelA: Int, levelB: Int): Int {
        val logA = clampLevel(levelA)
        val logB = clampLevel(levelB)
        // Unlike min, an unset input is skipped and the other input is returned; otherwise the
        // result is the numerically larger level, or the smaller one when inverted.
        return if (logA == unsetLevel) logB
        else if (logB == unsetLevel) logA
        else if (if (inverted) logA <= logB else logA > logB) logA
        else logB
    }

    override val level: Int get() {
        return currentLevel
    }

    fun clampLevel(level: Int): Int {
        // Any value equal to unset or outside [minLevel, maxLevel] collapses to unsetLevel, e.g.
        // -1 or 9 in range 0..5.
        return if (level == unsetLevel || minLevel > level || level > maxLevel) unsetLevel else level
    }

    override val kind: Levels get() {
        return levelSet
    }
}
