/*
 * Holds a lambda that flattens a line: newlines become spaces, then ends are trimmed.
 */
package com.veltevel.data.sync

private val NoteLineFormatter = { line: String -> line.replace('\n', ' ').trim() }
