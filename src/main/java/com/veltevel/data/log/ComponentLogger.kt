/*
 * Appends timestamped lines to per-component, per-day text files under the app's files directory,
 * at component_logs/<dirName>/<dirName>_<yyyy-MM-dd>.txt. Appends, stub creation and deletions run
 * while holding one ReentrantLock, so writes from different threads in this process do not
 * interleave; listing and reading do not take it. listLogFiles rebuilds LogFileInfo entries by
 * scanning the folders, and age-based deletion and callers that show or share logs build on that
 * scan. ensureTodayLogListed writes a one-line stub so today's file exists before anything has
 * been logged. A SharedPreferences flag gates only the verbose variant.
 */
package com.veltevel.data.log

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.io.appendText
import kotlin.io.readText
import kotlin.io.writeText
import kotlin.io.walkTopDown

object ComponentLogger {
    /**
     * SimpleDateFormat keeps mutable state; the appending and deleting paths format with these
     * while holding lock.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    private val timeFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
    private val lock = ReentrantLock()

    private const val PERF_PREFS = "haze_ui_perf"
    private const val KEY_VERBOSE_LOGS = "verbose_logs_enabled"

    /** Calendar date in the device default zone, in ISO format (yyyy-MM-dd). */
    fun todayLogDateString(): String =
        LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE)

    /**
     * Every dirName here equals its entry name; listLogFiles maps a folder back to a component by
     * dirName, so a changed dirName leaves its older folders unlisted.
     */
    enum class Component(val dirName: String) {
        Payments("Payments"),
        KineticTrace("KineticTrace"),
        PaxPositive("PaxPositive"),
        PositivePlus("PositivePlus"),
        RenbeZa("RenbeZa"),
        WebLink("WebLink"),
        NearPay("NearPay"),
        Transactions("Transactions"),
        ProductSync("ProductSync"),
        TableSync("TableSync"),
        TableAction("TableAction"),
        Elina("Elina"),
        TransactionLog("TransactionLog"),
        KitchenPrint("KitchenPrint"),
        CloudPrint("CloudPrint"),
        PrinterLog("PrinterLog"),
        ConfigSync("ConfigSync"),
        CastlePay("CastlePay"),
        TillRelay("TillRelay"),
        Toast("Toast"),
        PayLink("PayLink"),
        HeldSale("HeldSale"),
        PrefixScan("PrefixScan"),
        General("General")
    }

    /**
     * Created on demand, so each caller gets an existing root; a failed mkdirs is not reported
     * here and surfaces later as a caught write exception.
     */
    private fun logsDir(context: Context): File {
        val dir = File(context.filesDir, "component_logs")
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    private fun componentDir(context: Context, component: Component): File {
        val dir = File(logsDir(context), component.dirName)
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    /**
     * The date is taken at each call, so writes after midnight go to a new file, e.g.
     * Payments/Payments_<today>.txt.
     */
    private fun logFile(context: Context, component: Component): File {
        val date = dateFormat.format(Date())
        return File(componentDir(context, component), "${component.dirName}_$date.txt")
    }

    /**
     * Opens and appends to the file for each line. Any failure is sent to Logcat and swallowed, so
     * logging never throws to the caller.
     */
    fun log(context: Context, component: Component, message: String) {
        lock.lock()
        try {
            val timestamp = timeFormat.format(Date())
            val line = "[$timestamp] $message\n"
            logFile(context, component).appendText(line)
        } catch (e: Exception) {
            Log.e("ComponentLogger", "Failed to write log: ${e.message}", e)
        } finally {
            lock.unlock()
        }
    }

    /** Skips disk writes when verbose logging is off. */
    fun logVerbose(context: Context, component: Component, message: String) {
        // The preference is read again on every call, so toggling it takes effect immediately.
        if (!isVerboseLoggingEnabled(context)) return
        log(context, component, message)
    }

    /**
     * These are two separate locked calls, so a line from another thread can land between the
     * message and its stack trace.
     */
    fun log(context: Context, component: Component, message: String, throwable: Throwable) {
        // Falls back to toString() when the throwable has no message.
        log(context, component, "$message ${throwable.message ?: throwable.toString()}")
        log(context, component, throwable.stackTraceToString())
    }

    fun isVerboseLoggingEnabled(context: Context): Boolean =
        context.getSharedPreferences(PERF_PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_VERBOSE_LOGS, false)

    /** Deletes a single file, only if it lies under component_logs. */
    fun tryDeleteComponentLogFile(context: Context, file: File): Boolean = lock.withLock {
        try {
            // Canonical paths resolve ".." and symlinks before the prefix check. The appended
            // separator keeps a sibling such as component_logs_old from matching and keeps the
            // root itself from being deleted. The lock is reentrant, so deleteAllLogFiles can call
            // this while already holding it.
            val base = logsDir(context).canonicalFile
            val target = file.canonicalFile
            if (!target.path.startsWith(base.path + File.separator)) return false
            if (target.exists()) target.delete() else false
        } catch (e: Exception) {
            Log.e("ComponentLogger", "tryDeleteComponentLogFile failed", e)
            false
        }
    }

    /** Removes today's file for the component (file recreated on next log). */
    fun deleteTodayLog(context: Context, component: Component): Unit = lock.withLock {
        try {
            val file = logFile(context, component)
            // The result of delete is ignored; the next log call recreates the file.
            if (file.exists()) file.delete()
        } catch (e: Exception) {
            Log.e("ComponentLogger", "deleteTodayLog failed", e)
        }
    }

    /**
     * Creates [Component.dirName]/${dirName}_YYYY-MM-DD.txt for [component] so it always appears in
     * [listLogFiles]. Call before reading/sharing today's log.
     */
    fun ensureTodayLogListed(context: Context, component: Component): Unit = lock.withLock {
        try {
            val file = logFile(context, component)
            // Leaves without writing when the file exists, so a second call never overwrites
            // entries. For PayLink, the first call writes one stub line and later log calls append
            // after it.
            if (file.exists()) return@withLock
            val ts = timeFormat.format(Date())
            val body = when (component) {
                Component.TillRelay ->
                    "[$ts] TillRelay log \u2014 sync command poll (Logcat tag SyncCommandPoller).\n"
                Component.CloudPrint ->
                    "[$ts] Cloud Print log \u2014 Order Screen API sends when a station resolves to a Cloud Printer (no TCP ticket for those jobs).\n"
                Component.TableAction ->
                    "[$ts] TableAction log \u2014 numbered steps for create / open / save / split table.\n"
                Component.Toast ->
                    "[$ts] Toast log \u2014 on-screen toast messages are suppressed; entries appear here when the till would have shown a toast.\n"
                Component.CastlePay ->
                    "[$ts] Castle Pay log \u2014 service start, TCP sale/return2Idle, payment flow. Also mirrored to Logcat tag CastlePay.\n"
                Component.PayLink ->
                    "[$ts] PayLink log \u2014 full pay-by-link audit: UI email, SQLite row, sync payload JSON, and HTTP bulk body.\n"
                Component.HeldSale ->
                    "[$ts] HeldSale log \u2014 hold / list / recall / finalize HTTP. Share this file from View logs after reproducing Hold Sale.\n"
                else ->
                    "[$ts] ${component.dirName} log \u2014 entries appear when this subsystem writes events.\n"
            }
            file.writeText(body)
        } catch (e: Exception) {
            Log.e("ComponentLogger", "ensureTodayLogListed failed", e)
        }
    }

    /**
     * Returns list of (component, dateStr, file) for all existing log files.
     * Sorted by date descending (newest first), then by component name.
     */
    fun listLogFiles(context: Context): List<LogFileInfo> {
        // No lock is taken here, so a concurrent write or delete can change the folders mid-scan.
        // On an exception, the partial, unsorted list is returned.
        val result = mutableListOf<LogFileInfo>()
        try {
            val root = logsDir(context)
            if (!root.exists()) return emptyList()
            root.listFiles()?.filter { it.isDirectory }?.forEach { compDir ->
                val component = Component.entries.firstOrNull { it.dirName == compDir.name } ?: return@forEach
                compDir.listFiles()
                    ?.filter { it.isFile && it.name.endsWith(".txt") }
                    ?.forEach { file ->
                        val datePart = file.name.removePrefix("${component.dirName}_").removeSuffix(".txt")
                        result.add(LogFileInfo(component, datePart, file))
                    }
            }
            // String order suffices because yyyy-MM-dd sorts chronologically; entries with the
            // same date are ordered by component folder name.
            result.sortWith(compareByDescending<LogFileInfo> { it.dateStr }.thenBy { it.component.dirName })
        } catch (e: Exception) {
            Log.e("ComponentLogger", "listLogFiles failed", e)
        }
        return result
    }

    /** Deletes every .txt file under component_logs. */
    fun deleteAllLogFiles(context: Context): Int = lock.withLock {
        var n = 0
        try {
            val root = logsDir(context)
            if (!root.exists()) return@withLock 0
            // Each deletion goes through tryDeleteComponentLogFile and its path check. Here the
            // suffix match ignores case, unlike the listing. On an exception, the count reached so
            // far is returned.
            root.walkTopDown().maxDepth(4)
                .filter { it.isFile && it.name.endsWith(".txt", ignoreCase = true) }
                .forEach { if (tryDeleteComponentLogFile(context, it)) n++ }
            n
        } catch (e: Exception) {
            Log.e("ComponentLogger", "deleteAllLogFiles failed", e)
            n
        }
    }

    /** Deletes log files whose [File.lastModified] is older than [days] days. */
    fun deleteLogsOlderThanDays(context: Context, days: Int): Int = lock.withLock {
        // With days = 7 the cutoff is 604,800,000 ms before now. With days = 0 it is the call
        // time, so nearly every listed file qualifies.
        val cutoff = System.currentTimeMillis() - (days.toLong() * 24L * 60L * 60L * 1000L)
        var n = 0
        try {
            for (info in listLogFiles(context)) {
                // Delete is attempted only for files older than the cutoff, and only successful
                // deletes are counted. Unrecognised folders are never touched because candidates
                // come from listLogFiles.
                if (info.file.lastModified() < cutoff && info.file.delete()) n++
            }
        } catch (e: Exception) {
            Log.e("ComponentLogger", "deleteLogsOlderThanDays failed", e)
        }
        n
    }

    /**
     * Returns null both for a missing file and for a failed read; readText decodes as UTF-8.
     */
    fun readLogFile(file: File): String? = try {
        if (file.exists()) file.readText() else null
    } catch (e: Exception) {
        Log.e("ComponentLogger", "readLogFile failed", e)
        null
    }

    /** Contents of today's log for [component], creating a stub file first if needed. */
    fun readTodayLog(context: Context, component: Component): String? {
        // Ensuring the stub first means the result is null only when the read itself fails.
        ensureTodayLogListed(context, component)
        return readLogFile(logFile(context, component))
    }

    data class LogFileInfo(
        val component: Component,
        val dateStr: String,
        val file: File
    )
}
