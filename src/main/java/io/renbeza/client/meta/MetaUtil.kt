/*
 * Adds Kotlin conveniences over the callback statistics interfaces: a property that copies a stats
 * group into a list, and componentN operators so that groups, records and threads can be
 * destructured. Its top-level members compile into a Java facade class named MetaUtil, which may
 * span several files.
 */
@file:JvmName("MetaUtil")
@file:JvmMultifileClass

package io.renbeza.client.meta

internal const val CALLBACK_STATS_WAIT = "wait"

internal const val CALLBACK_STATS_EXEC = "exec"

internal const val CALLBACK_STATS_RESP = "resp"

/**
 * Drains a fresh iterator into a new list on every access.
 */
public val CallbackStats.stats: List<CallbackStat>
    get() = iterator().asSequence().toList()

/**
 * Destructuring order is not declaration order: val (requestId, name, count) = stats binds
 * requestId first.
 */
public operator fun CallbackStats.component1(): String = requestId
public operator fun CallbackStats.component2(): String = name
public operator fun CallbackStats.component3(): Int = count
public operator fun CallbackStats.component4(): Long = min
public operator fun CallbackStats.component5(): Long = max
public operator fun CallbackStats.component6(): Double = avg
public operator fun CallbackStats.component7(): Long = sum
public operator fun CallbackStats.component8(): Int = warn
public operator fun CallbackStats.component9(): Long = limit

/**
 * Here name comes first and id second. Resumed, disposed and throwable have no component.
 */
public operator fun CallbackStat.component1(): String = name
public operator fun CallbackStat.component2(): Int = id
public operator fun CallbackStat.component3(): Long = created
public operator fun CallbackStat.component4(): Long = recorded
public operator fun CallbackStat.component5(): Long = time
public operator fun CallbackStat.component6(): CallbackStat.Thread = thread
public operator fun CallbackStat.component7(): Boolean = warn

/**
 * For a thread, id comes before name.
 */
public operator fun CallbackStat.Thread.component1(): Long = id
public operator fun CallbackStat.Thread.component2(): String = name
public operator fun CallbackStat.Thread.component3(): Boolean = unexpected
public operator fun CallbackStat.Thread.component4(): Boolean = main
