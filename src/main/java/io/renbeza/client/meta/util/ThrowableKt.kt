/*
 * Rewrites throwable stack traces into a shorter form and wraps calls that must not throw.
 * collectFrames walks the frames, dropping those without usable line numbers and folding runs of
 * frames whose class matches a filter prefix. filterStackTrace installs the result and repeats
 * down the cause chain, using the marker line number id to leave already-rewritten traces alone.
 * The remaining helpers swallow exceptions, set causes without failing, or search a cause chain by
 * type.
 */
package io.renbeza.client.meta.util

import io.renbeza.client.meta.logging.Logger2

/**
 * Returns the first index after start whose class does not start with filter, or n; with frames 3
 * and 4 matching after start 2, it returns 5.
 */
fun skipFrames(elements: Array<StackTraceElement>, filter: String, start: Int, n: Int): Int {
    var i = start
    while (++i < n && elements[i].className.startsWith(filter));
    return i
}

fun filterFrames(
        elements: Array<StackTraceElement>,
        id: Int, n: Int, filters: Array<String>,
        newTrace: MutableList<StackTraceElement>): List<StackTraceElement> = collectFrames(elements, id, n, filters, newTrace)

/**
 * Copies the first [n] frames into [newTrace], dropping frames without line information (unless native) and
 * collapsing runs of frames whose class starts with one of [filters] into a single summary frame.
 */
fun collectFrames(
        elements: Array<StackTraceElement>,
        id: Int, n: Int,
        filters: Array<String>,
        newTrace: MutableList<StackTraceElement>): List<StackTraceElement> {

    var i = -1
    while (++i < n) {
        var element = elements[i]
        // Frames carrying the marker id, such as the inserted first frame or a summary frame, are
        // copied without filtering.
        if (element.lineNumber != id) {
            if (element.lineNumber <= 1 && !element.isNativeMethod) continue
            for (s in filters) {
                if (element.className.startsWith(s)) {
                    val i1 = skipFrames(elements, s, i, n) - 1
                    // i1 is the last frame of the run and i2 counts the frames after the first. A
                    // run of frames 1 to 4 gives i2 = 3 and a summary labelled 3 lines, while a
                    // pair keeps both frames.
                    val i2 = i1 - i
                    when {
                        i2 == 1 -> {
                            newTrace.add(element)
                            element = elements[i1]
                        }
                        i2 > 1 -> {
                            newTrace.add(element)
                            element = StackTraceElement(s, "..", "$i2 lines", id)
                        }
                    }
                    // Resuming after i1 skips the folded run; the first matching filter wins.
                    i = i1
                    break
                }
            }
        }
        newTrace.add(element)
    }

    return newTrace
}

fun <T : Throwable> T?.filterStackTraceAt(
        element: StackTraceElement,
        filters: Array<String>,
        initCause: Boolean = true): T? {

    return filterStackTrace(element.lineNumber, element, filters, initCause)
}

fun <T : Throwable> T?.filterStackTrace(id: Int, element: StackTraceElement?, filters: Array<String>, initCause: Boolean): T? {
    try {
        if (this != null) {
            val stackTrace = this.stackTrace
            val length = stackTrace.size
            // A first frame already at line id means the trace was rewritten before, so it is left
            // unchanged.
            if (length == 0 || stackTrace[0].lineNumber != id) {
                val list = mutableListOf<StackTraceElement>()
                if (element != null) {
                    list.add(element)
                }
                this.stackTrace = collectFrames(stackTrace, id, length, filters, list).toTypedArray()
            }
        }
    } catch (ignored: Throwable) {
    }
    when {
        initCause -> this?.cause?.filterStackTrace(id, null, filters, true)
    }

    return this
}

fun <T, R> T?.invokeOrNull(block: (T) -> R): R? = try {
    if (this != null) block(this) else null
} catch (ignored: Throwable) {
    null
}

fun <T, R> T?.invokeOrLog(log: Logger2?, block: (T) -> R): R? = try {
    if (this != null) block(this) else null
} catch (cause: Throwable) {
    when {
        log != null -> log.log(5, cause, "__01e91ecbe8c6ac8981b3570350a10b8a4c1159d0d8a0892cd7e8b0f452d800ee__%s", cause.toString())
    }
    null
}

@Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS")
fun <T : Throwable?> T.initCauseSafely(cause: Throwable?): T = apply {
    if (cause != null && this != null) try {
        initCause(cause)
    } catch (ignored: Throwable) {
    }
}

fun Throwable?.hasCause(type: Class<out Throwable>): Boolean = findCause(this, type) != null

@Suppress("EXTENSION_SHADOWED_BY_MEMBER", "UNCHECKED_CAST")
tailrec fun <T> findCause(cause: Throwable?, type: Class<T>): T? = if (cause == null) null else
    if (type.isInstance(cause)) cause as T else
        findCause(cause.cause, type)
