package io.renbeza.client.meta.format

import io.renbeza.client.hasFailureCode
import android.os.TransactionTooLargeException
import android.util.Log
import io.renbeza.client.OutputTypes
import io.renbeza.client.meta.bundle.ClientComponents
import io.renbeza.client.meta.bundle.ProtocolVersions
import io.renbeza.client.meta.dispatch.Disposable
import io.renbeza.client.meta.dispatch.HandlerFactory2
import io.renbeza.client.meta.dispatch.QuarantineManager
import io.renbeza.client.meta.dispatch.RenbezaClient
import io.renbeza.client.meta.logging.Logger2
import io.renbeza.client.meta.logging2.FileLogDelegate
import io.renbeza.client.meta.util.findCause
import io.renbeza.client.meta.util.formatDefault
import java.io.BufferedReader
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader

/**
 * Offloads the log files of the file delegate in chunks of lines through the offload transport.
 * The current file name and line range are saved to a progress file, so a later run resumes where
 * the last one stopped. The lazy values use NONE, so access is expected from a single thread.
 */
internal class LogOffloader (

    private val client: RenbezaClient

): Disposable {

    private var closed = false

    /** Lines per chunk: [DEFAULT_CHUNK_SIZE] without an output type or for [OutputTypes.SHORT_STRING] and [OutputTypes.STRING], else `100`. */
    private val chunkSize by lazy(LazyThreadSafetyMode.NONE) {
        val outputType = client.clientOptions.logOptions?.outputType
        when (outputType) {
            null,
            OutputTypes.SHORT_STRING,
            OutputTypes.STRING -> DEFAULT_CHUNK_SIZE
            else -> 100
        }
    }

    private var offloading = false
    private var currentProgress: FileInProgress? = null

    /** `true` if acks are expected, `false` if an "offload done" status is sent when finished, `null` when idle. */
    private var expectAck: Boolean? = null

    /** Transport the log lines are offloaded with. */
    private val offloadTransport by lazy(LazyThreadSafetyMode.NONE) {
        ClientComponents.attach(client)
    }

    private val logDir: File? by lazy(LazyThreadSafetyMode.NONE) {
        client.log.delegate.get(FileLogDelegate::class.java)?.directory
    }

    private val progressFileName: String? by lazy(LazyThreadSafetyMode.NONE) {
        client.log.delegate.get(FileLogDelegate::class.java)?.prefix
    }

    val log: Logger2 by lazy(LazyThreadSafetyMode.NONE) {
        client.log.withLevel(Int.MIN_VALUE)
    }

    /**
     * Skips the lines before the start line of a file in progress.
     *
     * Returns:
     * - `null` on any read failure,
     * - `true` if the file ends before the start line,
     * - `false` if the file has enough lines for the start line.
     */
    private fun checkLineCount(fileInProgress: FileInProgress): Boolean? {
        var lineNumber = 1

        if (fileInProgress.lineStart > 1) {
            // lineStart is 1-based and lineStart - 1 lines are skipped. For example, lineStart 3
            // reads lines 1 and 2, and the loop stops when lineNumber reaches 3.
            while (lineNumber++ < fileInProgress.lineStart) {
                val line = try {
                    fileInProgress.reader?.readLine()
                } catch (e: Exception) {
                    fileInProgress.finish()
                    return null
                }
                // A null line means the file ended before the start line.
                if (line == null) return true
            }
        }

        return false
    }

    /** Starts offloading if idle and the transport supports it. */
    fun offloadIfReady() {
        if (offloading) {
            return
        }
        // An unsupported peer returns before any state changes, so the next check tries again.
        if (!ProtocolVersions.supports(offloadTransport.peerInfo(), ProtocolVersions.offloadVersion(), true)) {
            return
        }

        // Acks are expected only if the transport supports them and no quarantine expiry is set.
        // Otherwise an "offload done" status is sent when finishing.
        expectAck = offloadTransport.supportsAck() && QuarantineManager.expiry() == null
        val fileInProgress = loadProgress()

        listPendingFiles(fileInProgress)?.let { files ->
            offloadFiles(files, fileInProgress)
        }
    }

    /** Checks the next state and chooses a next step. */
    private fun offloadFiles(files: MutableList<File>, inProgress: FileInProgress?) {
        val fileInProgress = tryNextFile(files, inProgress)
        if (fileInProgress == null) {
            finishOffload(done = true, fileInProgress = inProgress)
        } else {
            offloading = true
            offloadChunk(fileInProgress, files)
        }
    }

    /** Offloads the next chunk of lines. */
    private fun offloadChunk(fileInProgress: FileInProgress, files: MutableList<File>) {
        if (finishOffload(fileInProgress)) {
            return
        }

        // Read the lines of the chunk.
        val lines = fileInProgress.newChunk()
        val eof = try {
            var lineOffset = fileInProgress.lineStart
            val lastOffset = fileInProgress.lineEnd
            var endReached = false

            // Reads lineStart to lineEnd inclusive. For example, lines 1..200 give up to 200
            // lines.
            while (lineOffset <= lastOffset) {
                val line = fileInProgress.reader?.readLine()
                if (line == null) {
                    endReached = true
                    break
                }
                lines.add(line)
                // Stops after the last line without reading further. A file ending exactly at
                // lineEnd therefore keeps endReached false, and the next chunk reads no lines and
                // moves on to the next file.
                if (lineOffset++ == lastOffset) break
            }

            endReached
        } catch (e: Exception) {
            // A read failure ends the whole offload, not just this file.
            finishOffload(fileInProgress, true)
            return
        }

        if (lines.isEmpty()) {
            // Nothing left in this file, continue with the next one.
            offloadFiles(files, fileInProgress)
        } else {
            offloadLines(lines, null, eof, fileInProgress, files)
        }
    }

    /** Offloads a chunk of lines; `eof` tells whether the file was read to its end. */
    private fun offloadLines(lines: List<String>, all: List<String>?, eof: Boolean, fileInProgress: FileInProgress, files: MutableList<File>) {
        if (finishOffload(fileInProgress)) {
            return
        }

        // Set to `null` when the chunk was too large and has to be resent in smaller parts.
        var completed: Boolean? = eof

        offloadTransport.offload(lines) { ack, e ->
            val continuation: FileInProgress? = if (e != null) {
                // A chunk too large for the transaction is retried smaller instead of ending the
                // offload.
                if (findCause(e, TransactionTooLargeException::class.java) != null) {
                    completed = null
                    // Halve the chunk, or skip the single line that is too large.
                    if (fileInProgress.size > 1) {
                        // Integer halving: size 200 becomes 100, and 5 becomes 2.
                        val continuation = fileInProgress.withRange(size = fileInProgress.size / 2)
                        log.log(Log.WARN, "Cannot offload logs, too large, redo with half chunk size: %s -> %s: %s", e.message, this, continuation)
                        continuation
                    } else {
                        // A single line that is still too large is skipped. The next range starts
                        // after it with chunkSize lines.
                        val continuation = fileInProgress.withLine(fileInProgress.lineStart + 1, chunkSize)
                        log.log(Log.ERROR, e, "Cannot offload log statement at line %d, skipping it: %s -> %s", fileInProgress.lineStart, this, continuation)
                        continuation
                    }

                } else {
                    // Failures with code 400 or 410 end the offload without an error log.
                    if (!hasFailureCode(e, 400, 410)) {
                        log.log(Log.ERROR, e, "Cannot offload logs: %s", this)
                    }
                    null
                }

            } else when (ack) {
                true -> {
                    // Advances past the sent lines. For a split chunk, the next range covers the
                    // rest of all: all 200 with 100 sent leaves 100. Otherwise the next range is a
                    // full chunkSize.
                    fileInProgress.withRange(lines.size, if (all != null && all.isNotEmpty()) {
                        val remaining = all.size - lines.size
                        remaining
                    } else {
                        chunkSize
                    })
                }
                false -> {
                    log.log(Log.WARN, "Cannot offload logs, did not get ack: %s", this)
                    null
                }
                null -> {
                    log.log(Log.WARN, "Offload logs unsupported: %s -> %s", offloadTransport.peerInfo()?.version, this)
                    null
                }
            }

            // Determine action.
            when {
                continuation == null -> {
                    finishOffload(fileInProgress, true)
                }
                // Progress is saved before continuing, so a restart resumes after the acknowledged
                // lines. A failed save ends offloading.
                !saveProgress(continuation) -> {
                    finishOffload(continuation, true)
                    log.log(Log.ERROR, "Cannot save successful progress: %s", this)
                }
                completed == true -> {
                    // The file was read to its end and acknowledged. tryNextFile finishes it and
                    // takes the next file.
                    offloadFiles(files, continuation)
                }
                completed == false -> {
                    if (all.isNullOrEmpty()) {
                        // Continue reading the current file.
                        offloadChunk(continuation, files)
                    } else {
                        // Send the rest of the lines that were split off earlier.
                        offloadLines(all.subList(lines.size, all.size), null, false, continuation, files)
                    }
                }
                else -> {
                    // Resend the first part of the chunk that was too large.
                    val source = all ?: lines
                    // Resends the first continuation.size lines and passes the whole source as
                    // all, so the remainder follows after the ack. Split parts always pass eof
                    // false, so the end of the file is found by a later empty read.
                    offloadLines(source.subList(0, continuation.size), source, false, continuation, files)
                }
            }
        }
    }

    /** Stops the offload handler and detaches the offload transport. */
    override fun dispose(clear: Boolean) {
        closed = true
        (handler as Closeable).close()
        ClientComponents.detach()
    }

    /**
     * Disposed also when the client manager is, even if dispose was never called.
     */
    override val disposed get() = closed || client.clientManager.disposed

    /** Ends offloading when done, processing or disposed; returns `true` if it ended. */
    private fun finishOffload(fileInProgress: FileInProgress?, done: Boolean = false): Boolean {
        // Returns false, meaning go on, unless done, processing or disposed.
        if (!done && !isProcessing && !disposed) {
            return false
        }

        // The status is sent only without acks, and not when stopped because of processing.
        val log = expectAck == false && !isProcessing

        offloading = false
        // Resets to idle, so offloadIfReady can start again.
        expectAck = null
        fileInProgress?.finish()

        if (log) {
            offloadTransport.sendStatus("offload done")
        }

        return true
    }

    /** Saves the progress of the current state. Does not try to create the directory. */
    private fun saveProgress(fileInProgress: FileInProgress): Boolean {
        val logDir = logDir ?: return false
        val dest = File(logDir, PROGRESS_FILE_NAME)
        // Three lines: name, lineStart, lineEnd. loadProgress reads them in this order.
        val contents = "${fileInProgress.name}\n${fileInProgress.lineStart}\n${fileInProgress.lineEnd}"

        return try {
            dest.writeText(contents)
            // The in-memory progress changes only after the file was written.
            currentProgress = fileInProgress
            true

        } catch (e: Exception) {
            false
        }
    }

    /** Returns the current progress, or loads the saved one. */
    private fun loadProgress(): FileInProgress? {
        // In-memory progress wins over the saved file.
        currentProgress?.let { return it }

        val logDir = logDir ?: return null
        val progress = File(logDir, PROGRESS_FILE_NAME)
        if (!progress.isFile) {
            return null
        }

        return try {
            // Missing lines or non-numeric offsets are caught and give null, which starts from the
            // first file.
            progress.readLines().let { FileInProgress(it[0], it[1].toInt(), it[2].toInt()).also {
                currentProgress = it
            } }

        } catch (e: Throwable) {
            null
        }
    }

    /** Lists the log files to offload, starting at the file in progress if any. */
    private fun listPendingFiles(fileInProgress: FileInProgress?): MutableList<File>? {
        val logDir = logDir ?: return null

        // The file delegate prefix selects which files are offloaded.
        val fileNamePrefix = progressFileName ?: return null

        if (!logDir.exists()) {
            return null
        }

        // Log files with the prefix, sorted by name.
        val files = logDir.listFiles()?.mapNotNull {
            it.takeIf { it.isFile && it.name.startsWith(fileNamePrefix) }

        }?.sortedBy { it.name }

        if (files.isNullOrEmpty()) {
            return null

        } else if (fileInProgress == null) {
            return files.toMutableList()
        }

        // Skip the files before the file in progress.
        val fileIndex = files.indexOfFirst { it.name == fileInProgress.name }
        // Index -1 (file gone) or 0 keeps all files. For example, index 2 of 5 keeps the last 3.
        val fileFiltered = if (fileIndex > 0) {
            files.subList(fileIndex, files.lastIndex + 1)
        } else {
            files
        }

        return if (fileFiltered.isEmpty()) null else fileFiltered.toMutableList()
    }

    /** Opens the next file to offload and moves to the saved line offset. */
    private fun tryNextFile(files: MutableList<File>, inProgress: FileInProgress?): FileInProgress? {

        // Close current progress and log.
        if (null != inProgress && inProgress.finish()) {
            client.log.apply {
                if (inProgress.pending > 0 && isLoggable(Log.DEBUG)) {
                    val event = createMessage("Log file offloaded: %s = %d -> %s", inProgress.name, inProgress.pending, this@LogOffloader)
                    log(tag, Log.DEBUG, event)
                }
            }
        }

        // Take the next file, continuing the current progress if it is the same file.
        val nextFile = files.removeFirstOrNull() ?: return null
        // A new file starts at the default start line with lineEnd = chunkSize. The same file
        // keeps its saved range.
        val nextFileInProgress = if (inProgress == null || nextFile.name != inProgress.name) {
            FileInProgress(nextFile.name, lineEnd = chunkSize)

        } else {
            inProgress
        }

        // Progress is saved before the file is opened, so a stop here resumes at this file.
        if (!saveProgress(nextFileInProgress)) {
            log.log(Log.WARN, "Cannot save progress for file: %s", this)
            return null
        }

        // Don't offload while processing or disposed.
        if (isProcessing || disposed) {
            return null
        }

        nextFileInProgress.reader = try {
            BufferedReader(InputStreamReader(FileInputStream(nextFile)))

        } catch (e: Exception) {
            return null
        }
        nextFileInProgress.readFrom(0)

        // A file ending before the start line is done; continue with the next one.
        return when (checkLineCount(nextFileInProgress) ?: return null) {
            true -> tryNextFile(files, nextFileInProgress)
            false -> nextFileInProgress
        }
    }

    /** Shows the current progress and whether offloading. */
    override fun toString() = formatDefault(currentProgress, offloading)

    val isOffloading get() = offloading

    private val isProcessing get() =
        client.transactionManager.processing || client.configManager.processing

    private var firstRun = true

    // Checks every 10 minutes whether the client was active recently, and offloads if so.
    private val handler = scheduleRepeating(HandlerFactory2.createLooperHandler("renbeza-log-offload", true, 1), REPEAT_INTERVAL_MS) {
        disposed.not().also { active ->
            if (active) {
                val elapsedSinceUpdate = client.clientManager.sinceLastUpdate()
                val elapsedSinceConnectAttempt = client.clientManager.timeSinceConnect()
                // Forced only on the first run, and only if there was never an update.
                val forceOffload = firstRun && null == elapsedSinceUpdate
                firstRun = false

                // Offload on the first run without any update, or if updated or connected within the interval.
                if (forceOffload || elapsedSinceUpdate?.let { it < REPEAT_INTERVAL_MS } ?: false
                    || elapsedSinceConnectAttempt?.let { it < REPEAT_INTERVAL_MS } ?: false) {
                    offloadIfReady()
                }
            }
        }
    }

}
