/*
 * Numbers table-action log lines with one step counter that all callers share under a lock, and
 * passes each line to ComponentLogger as TableAction. Create and open traces reset the counter
 * first, so numbering restarts. traceOpenAfterCreate does not reset it, so it continues the create
 * session.
 */
package com.veltevel.data.log

import android.content.Context
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Session-local trace for table open/create debugging.
 * Each session starts with STEP 1 on resetSession() or traceCreateTable/traceOpenTable.
 */
object TableActionTrace {
    private val lock = ReentrantLock()
    private var step = 0

    fun resetSession() = lock.withLock { step = 0 }

    fun traceCreateTable(context: Context, tableName: String, ssuuid: String) {
        resetSession()
        trace(context, "CREATE_TABLE", "table=$tableName ssuuid=$ssuuid")
    }

    fun traceOpenTable(context: Context, tableName: String, ssuuid: String) {
        resetSession()
        trace(context, "OPEN_TABLE", "table=$tableName ssuuid=$ssuuid")
    }

    fun traceOpenAfterCreate(context: Context, tableName: String, ssuuid: String) {
        trace(context, "OPEN_TABLE", "table=$tableName ssuuid=$ssuuid")
    }

    fun traceTableDuplicatePrompt(context: Context, tableName: String, existingSsuuid: String) {
        trace(
            context,
            "TABLE_DUPLICATE_PROMPT",
            "name=$tableName existing=$existingSsuuid",
        )
    }

    fun trace(context: Context, action: String, detail: String = "") {
        lock.withLock {
            // Incrementing and logging under one lock keeps step numbers distinct and in order;
            // for example, a create followed by an open-after-create logs STEP 1 then STEP 2.
            step++
            val msg = if (detail.isBlank()) action else "$action — $detail"
            val line = "STEP $step | $msg"
            ComponentLogger.log(context.applicationContext, ComponentLogger.Component.TableAction, line)
        }
    }
}
