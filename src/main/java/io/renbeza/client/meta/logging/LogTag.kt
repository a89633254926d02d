/*
 * Origin and timing details of one log record, ordered through Comparable.
 */
package io.renbeza.client.meta.logging

interface LogTag : Comparable<LogTag> {
    val timestamp: Long?
    val nanos: Long
    val uid: Int
    val process: String?
    val version: String?
    val tag: String?
    val parentTag: LogTag
    /**
     * Passed to level checks by CompositeLogger.
     */
    val pid: Int
    val root: String?
    val thread: String?
    val source: String?
    val line: Int
}
