package io.renbeza.client.meta.format

import java.io.BufferedReader

/**
 * The log file being offloaded and the range of its lines to send next: [lineStart] to [lineEnd],
 * 1-based and inclusive. A continuation made by [withRange] or [withLine] reads on from the same
 * [reader] and carries the count of lines already sent ([pending]).
 */
internal class FileInProgress(
    val name: String,
    val lineStart: Int = 1,
    val lineEnd: Int,
) {

    /** The open file, positioned after the lines read so far; null before opening and after [finish]. */
    var reader: BufferedReader? = null

    /** Lines of this file sent so far. */
    var pending: Int = 0
        private set

    /** Number of lines in the range. */
    val size: Int get() = lineEnd - lineStart + 1

    /** Starts counting the sent lines at [count]. */
    fun readFrom(count: Int) {
        pending = count
    }

    /** A new list for the lines of the next chunk. */
    fun newChunk(): MutableList<String> = ArrayList(size.coerceAtLeast(0))

    /** The range after the first [sent] lines of this one, of [size] lines. */
    fun withRange(sent: Int = 0, size: Int): FileInProgress =
        withLine(lineStart + sent, size).also { it.pending = pending + sent }

    /** The range of [size] lines from [line]. */
    fun withLine(line: Int, size: Int): FileInProgress =
        FileInProgress(name, line, line + size - 1).also {
            it.reader = reader
            it.pending = pending
        }

    /** Closes the file; returns whether it was open. */
    fun finish(): Boolean {
        val open = reader ?: return false
        reader = null
        try {
            open.close()
        } catch (ignore: Exception) {
        }
        return true
    }

    override fun toString() = "$name[$lineStart..$lineEnd; $pending]"
}
