/*
 * Writes log events as one JSON object per line (or the raw message) into a file named by UTC
 * date, from a dedicated writer thread. `log()` merges context maps from `ContextProvider`
 * arguments and queues a `ScopedLogException` on a lock-free deque. It signals the writer when the
 * queue reaches `dequeueSize` or the tag's pid equals `levels.min`. The writer thread first prunes
 * expired files, then drains the queue through `writeNext`, flushing every `flushEvery` writes and
 * otherwise waiting up to 30 seconds on a condition. `stop()` nulls `writerThread` so new events
 * are dropped and the loop ends, optionally drains what remains on the calling thread, then closes
 * the file.
 */
package io.renbeza.client.meta.logging2

import android.app.Application
import io.renbeza.client.meta.logging.ContextProvider
import io.renbeza.client.meta.logging.JsonUtil
import io.renbeza.client.meta.logging.LogOptions2
import io.renbeza.client.meta.logging.LogScope
import io.renbeza.client.meta.logging.LogTag
import io.renbeza.client.meta.logging.Logger3
import io.renbeza.client.meta.logging.newMap
import io.renbeza.client.meta.logging.settingsOf
import java.io.BufferedWriter
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.Flushable
import java.io.OutputStreamWriter
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.abs

open class FileLogDelegate(private val application: Application, options: LogOptions2): Logger3, Flushable, Closeable {

    companion object FileNames {

        /**
         * The folder name defaults to "trace" and sits under `noBackupFilesDir`.
         */
        fun folderPath(application: Application, folder: String? = null): String = "${application.noBackupFilesDir}/${folder ?: "trace"}"
        /**
         * For package "com.x.app" and a null filename this gives "com_x_app_trace_" plus the UTC
         * day in yyyy-MM-dd plus ".log"; `fileName` is computed once at construction, so the file
         * does not roll over while the delegate lives.
         */
        fun fileName(application: Application, filename: String?): String = "${prefix(application, filename)}${LogDateFormats.DATE_FORMAT.format(Date(System.currentTimeMillis()))}.log"
        /**
         * Every file of this delegate starts with this prefix whatever its date, which is what
         * `pruneOldFiles` matches on.
         */
        fun prefix(application: Application, filename: String?): String = "${application.packageName.replace(".", "_")}_${filename ?: "trace"}_"
        fun formatTime(time: Long): String = LogDateFormats.TIMESTAMP_FORMAT.format(Date(time))

        fun isExpiredLog(prefix: String, cutoff: Long, dir: File, name: String): Boolean {
            // A `lastModified` of 0, which `java.io.File` returns when the time cannot be read,
            // counts as not expired, so such files are kept.
            return name.startsWith(prefix) && File(dir, name).lastModified().takeIf { it != 0L }?.let { it < cutoff } ?: false
        }

    }

    override fun toString(): String = describe()

    /**
     * Built on first use without synchronization; concurrent first calls may each build it, but
     * they build the same string.
     */
    private val description:String by lazy(LazyThreadSafetyMode.NONE) { "FileLogDelegate[${ settingsOf(fileOptions).name }; ${path}]" }
    fun describe(): String = description

    override val options: LogOptions2 get() = fileOptions

    /**
     * Plain `LogOptions2` is wrapped with `FileLogOptions` defaults, so file settings such as
     * `dequeueSize` and `flushEvery` always exist.
     */
    val fileOptions: FileLogOptions = when (options) {
        is FileLogOptions -> options
        else              -> FileLogOptions(options = options)
    }

    /**
     * Shared between logging threads, which add at the tail, and the writer thread, which takes
     * from the head.
     */
    private val pending = ConcurrentLinkedDeque<ScopedLogException>()

    private var versionName:String? = fileOptions.version
    val version:String? get() = versionName
    val module:String? get() = moduleName

    private var moduleName:String? = fileOptions.module
    fun setModule(version:String) {
        // Throws once a value exists, whether it came from the options or an earlier call.
        if (moduleName != null) throw IllegalStateException()
        moduleName = version
    }

    fun setVersion(version:String) {
        if (versionName != null) throw IllegalStateException()
        versionName = version
    }

    /**
     * The lock only pairs the condition's `await` and `signal`; the deque and the `BufferedWriter`
     * are not guarded by it.
     */
    private val lock = ReentrantLock()
    private val writeReady: Condition = lock.newCondition()

    val directory = fileOptions.directory ?: File(FileNames.folderPath(application))

    init {
        if (!directory.exists()) {
            // `mkdir` creates only the last path segment and its result is ignored; if it fails,
            // opening the file below fails and the delegate stays inactive.
            directory.mkdir()
        }
    }

    val prefix = FileNames.prefix(application, fileOptions.fileName)

    val fileName = FileNames.fileName(application, fileOptions.fileName)

    private var writesSinceFlush = 0

    private var writer: BufferedWriter? = null

    /**
     * Volatile so the writer loop and `log()` see `stop()` setting it to null.
     */
    @Volatile private var writerThread: Thread? = null

    private val path: String

    init {
        val file = File(directory, fileName)
        var absolutePath = "-"
        // If opening the file throws, `writer` and `writerThread` stay null and `path` stays "-",
        // so `log()` returns early for the life of the object.
        try {
            writer = BufferedWriter(OutputStreamWriter(FileOutputStream(file, fileOptions.append), Charsets.UTF_8))
            val thread = Thread({ writerLoop() }, "file-delegate:${fileOptions.fileName ?: "trace"}")
            writerThread = thread
            thread.start()
            absolutePath = file.absolutePath
        } catch (_:Throwable) {
        }
        path = absolutePath
    }

    /**
     * Hook for subclasses to add or replace the values written under "values"; by default the
     * merged context map passes through unchanged.
     */
    open fun withExtraValues(scope:LogScope, tag: LogTag, message:String, throwable: Throwable?, values: Map<String, Any?>?, args:Array<out Any?>):Map<String, Any?>? = values

    override fun log(scope:LogScope, tag: LogTag, message: String, throwable: Throwable?, vararg args: Any?) {
        // Events are dropped whenever no running writer thread exists, such as after `stop()` or
        // when the file could not be opened.
        if (writerThread?.isAlive != true) {
            return
        }

        // Maps from each `ContextProvider` are merged in argument order, so later keys overwrite
        // earlier ones; a provider that throws is skipped. The result stays null when none
        // contributes, so no map is allocated.
        val values = args.fold<Any?, MutableMap<String, Any?>?>(null) { result, it ->
            if (it !is ContextProvider) {
                result
            } else {
                val context = try { it.context(scope, tag) } catch (_:Throwable) { null }
                if (context?.isNotEmpty() == true) {
                    val map = result ?: newMap()
                    map.putAll(context)
                    map
                } else {
                    result
                }
            }
        }
        
        
        pending.offerLast(ScopedLogException(
                scope = scope,
                tag = tag.parentTag,
                message = message,
                args = args,
                throwable = throwable,
                values = withExtraValues(scope, tag, message, throwable, values, args)
        ))


        // With the default `dequeueSize` of 30, the 30th queued event wakes the writer; smaller
        // batches wait for the 30-second timeout or `flush()`.
        if (tag.pid == fileOptions.levels.min || pending.size >= fileOptions.dequeueSize) {
            wakeWriter()
        }
    }

    /**
     * Returns true when the queue was empty, telling the caller to wait, and false after taking
     * one event even if writing it failed. Write errors are swallowed, so one bad event does not
     * end the loop, though a partly written line can remain.
     */
    fun writeNext(): Boolean {
        val event = pending.pollFirst()
        if (event != null) {
            try {
                writer?.also { writer ->
                    when {
                        fileOptions.noFormatting -> {
                            writer.write(event.message)
                            writer.write("\n")
                        }
                        else -> {
                            val tag = event.tag
                            // Members follow this order: sequence, version, module, deviceTime,
                            // localTime, deviceTimeZone, optional synchronizedTime, root, optional
                            // tag/process/thread, level, message, values.
                            writer.write("{\"sequence\":"); writer.write(tag.uid.toString())
                            // The tag's own version wins over the delegate's version, and the key
                            // is omitted when both are null; the next line applies the same rule
                            // to `module`, using `tag.tag` first.
                            tag.version?.also { version -> writer.write(",\"version\":"); writeJsonString(writer, version) } ?: version?.also { version -> writer.write(",\"version\":"); writeJsonString(writer, version) }
                            tag.tag?.also { version -> writer.write(",\"module\":"); writeJsonString(writer, version) } ?: this@FileLogDelegate.module?.also { module -> writer.write(",\"module\":"); writeJsonString(writer, module) }
                            writer.write(",\"deviceTime\":\""); writer.write(formatTime(tag.nanos))
                            writer.write("\",\"localTime\":\""); writer.write(Date(tag.nanos).toString())
                            writer.write("\",\"deviceTimeZone\":"); writeJsonString(writer, TimeZone.getDefault().id)
                            writer.write(",")
                            tag.timestamp?.also { milliseconds ->
                                val time = milliseconds.toLong()
                                writer.write("\"synchronizedTime\":\""); writer.write(formatTime(time))
                                writer.write("\",")
                            }
                            // `root`, `source`, `process` and `thread` are written as they are
                            // between quotes, unlike message and version, which go through
                            // `writeJsonString`.
                            writer.write("\"root\":\""); writer.write(tag.root)
                            writer.write("\",")
                            // The same `repeat > 0` test makes `LogCatLogDelegate` use `source`
                            // rather than `root` as its tag.
                            if (fileOptions.repeat > 0) {
                                writer.write("\"tag\":\""); writer.write(tag.source)
                                writer.write("\",\"process\":\""); writer.write(tag.process)
                                writer.write("\",\"thread\":\""); writer.write(tag.thread)
                                writer.write("\",")
                            }
                            writer.write("\"level\":\"")
                            writer.write(fileOptions.levels.nameOf(tag.pid, false).toString())
                            writer.write("\"")

                            val message = event.message
                            val throwable = event.throwable

                            // A message that is already a JSON object is embedded as
                            // `values.message` with an empty top-level message, and the flag
                            // becomes true so the next member needs a leading comma. Otherwise the
                            // values object is opened empty and the flag is false.
                            val json = when {
                                !with(JsonUtil) { message.isJsonObject } -> {
                                    writer.write(",\"message\":"); writeJsonString(writer, message)
                                    writer.write(",\"values\":{"); false
                                }
                                else -> {
                                    writer.write(",\"message\":\"\"")
                                    writer.write(",\"values\":{"); writer.write("\"message\":"); writer.write(message)
                                    true
                                }
                            }

                            @Suppress("KotlinConstantConditions")
                            val jsonError = if (throwable == null) json else {
                                writeThrowable(writer, throwable, json)
                                true
                            }

                            writeValues(writer, jsonError, event.scope, tag, message, throwable, event.args, event.values)
                            // The first brace closes "values" and the second closes the event
                            // object.
                            writer.write("}}\n")
                        }
                    }

                    // With `flushEvery` 10, the tenth write since the last flush flushes and
                    // resets the count.
                    writesSinceFlush++
                    if (writesSinceFlush >= fileOptions.flushEvery) {
                        try { writer.flush() } catch (_:Throwable) {}
                        writesSinceFlush = 0
                    }
                }
            } catch (_: Throwable) {
            }
            event.tag.line
            return false
        }
        return true
    }

    /**
     * `json` says whether the values object already holds a member, so a comma must come first;
     * null values write nothing. Returns the updated flag.
     */
    fun writeValues(writer: BufferedWriter, json: Boolean, scope:LogScope, tag: LogTag, message:String, throwable: Throwable?, args:Array<out Any?>, values: Map<String, Any?>?): Boolean {
        var json = json
        values?.forEach { entry ->
            val value = entry.value
            if (value == null) {
                if (json) {
                    // skip
                    json = true
                }
            } else {
                writer.write(
                        when {
                            json -> ",\""
                            else -> "\""
                        }
                )

                // Keys are written without escaping.
                writer.write(entry.key)
                writer.write("\":")

                // quote text strings
                when (value) {
                    is Number, is Boolean -> writer.write(value.toString())
                    else -> {

                        if (with(JsonUtil) { value.isJsonObject }) {
                            writer.write(value.toString())
                        } else {
                            writeJsonString(writer, value.toString())
                        }

                    }
                }
                json = true
            }
        }
        return json
    }

    fun writeProperty(writer: BufferedWriter, name:String, value: Any?, json: Boolean = true): Boolean {
        // A null value writes nothing and returns false; otherwise it follows the same value rules
        // as `writeValues`.
        return if (value == null) {
            false
        } else {
            writer.write(
                    when {
                        json -> ",\""
                        else -> "\""
                    }
            )
            writer.write(name)
            writer.write("\":")

            if (value is Number || value is Boolean) {
                writer.write(value.toString())
            } else if (with(JsonUtil) { value.isJsonObject }) {
                writer.write(value.toString())
            } else {
                writeJsonString(writer, value.toString())
            }

            true
        }
    }

    private fun writeJsonString(writer: BufferedWriter, value: String) {
        JsonUtil.writeQuoted(value, writer)
    }

    /**
     * Writes "type":{"type","message","trace":[...]} and nests each cause inside its parent under
     * "cause". An exception with one cause gives "exception":{...,"trace":[...],"cause":{...}}.
     * Stack frames are quoted without escaping.
     */
    fun writeThrowable(writer:BufferedWriter, throwable: Throwable, json:Boolean, type:String = "exception") {
        if (json) {
            writer.write(",")
        }
        writer.write("\"")
        writer.write(type)
        writer.write("\":{\"type\":\"")
        writer.write(throwable.javaClass.name)
        writer.write("\"")
        throwable.message?.let { message -> writer.write(",\"message\":"); writeJsonString(writer, message) }

        writer.write(",\"trace\":[")
        for ((index, element) in throwable.stackTrace.withIndex()) {
            if (index > 0) {
                writer.write(",")
            }
            writer.write("\"")
            writer.write(element.toString())
            writer.write("\"")
        }
        writer.write("]")
        throwable.cause?.also { cause -> writeThrowable(writer, cause, true, type = "cause") }
        writer.write("}")
    }

    private fun wakeWriter() {
        writerThread?.takeIf { it.isAlive }?.let {
            // `Condition.signal` must be called while holding the lock; a signal sent while the
            // writer is busy is lost, but that does no harm because the writer keeps draining
            // until the queue is empty.
            lock.withLock { writeReady.signal() }
        }
    }

    private fun writerLoop() {
        this.writerThread!!.priority = Thread.MAX_PRIORITY
        // `abs` makes a negative age still count backwards; with the default week, files with this
        // prefix last modified more than 604,800,000 ms ago are deleted.
        pruneOldFiles(System.currentTimeMillis() - abs(fileOptions.maxAgeMillis))
        // `stop()` is only noticed after an event is written or a wait ends.
        while (writerThread != null) {
            val wait = writeNext()
            if (wait) { // no more data; let's call it a day...
                if (writesSinceFlush > 0) {
                    try {
                        writer?.flush()
                    } catch (_: Throwable) {
                    }
                }
                writesSinceFlush = 0
                lock.withLock {
                    try {
                        // The timeout bounds latency, so queued events are written within about 30
                        // seconds even without a signal.
                        writeReady.await(30, TimeUnit.SECONDS)
                    } catch (e: InterruptedException) {
                        // ignore
                    }
                }
            }
        }
    }

    override fun flush() {
        // Only wakes the writer; it returns before the data reaches the file.
        wakeWriter()
    }

    fun stop(dequeue: Boolean) {
        // Clearing this first makes `log()` drop new events and lets the writer loop exit. With
        // `dequeue`, the remaining events are written on the calling thread, and closing the
        // `BufferedWriter` flushes its buffer.
        writerThread = null
        if (dequeue) {
            while (!writeNext()) {
            }
        }
        try {
            writer?.close()
        } catch (_: Throwable) {
        }
        writer = null
    }

    override fun close() {
        stop(true)
    }

    fun runSafely(block:() -> Unit) {
        try {
            block()
        } catch (_: Throwable) {
            // ignore
        }
    }

    /**
     * Deletes the log files with this delegate's prefix that were last modified before the cutoff.
     *
     * @return the number of matching files and the number deleted; the first is -1 on error
     */
    fun pruneOldFiles(cutoff: Long): Pair<Int, Int> {
        val prefix = FileNames.prefix(application, fileOptions.fileName)
        val files = try {
            directory.listFiles { dir: File, name: String -> isExpiredLog(prefix, cutoff, dir, name) }
        } catch (_: Throwable) {
            return -1 to 0
        }
        // A null listing, as for a missing or unreadable directory, reports 0 matches and 0
        // deletions; otherwise three matches with two deleted gives 3 to 2.
        if (files == null) {
            return 0 to 0
        } else {
            var closed = 0
            try {
                for (file in files) {
                    if (file.delete()) {
                        closed++
                    }
                }
            } catch (_: Throwable) {
                return -1 to closed
            }

            return files.size to closed
        }
    }
}
