package io.renbeza.client.meta.activity

import android.app.Activity
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.util.Log
import io.renbeza.client.meta.util.AppOptions
import io.renbeza.client.meta.util.formatDefault

/**
 * Finds the app tasks of the application and moves them to the front or the back.
 */
class ActivityTasks(
    private val options: AppOptions

) {

    /**
     * The log of this instance.
     */
    private val log = options.log + "ap"


    /**
     * Returns the first task matching the task of the activity provided; Returns null if not found.
     */
    fun findTask(activity: Activity, reason: String): ActivityManager.AppTask? {
        val id = activity.taskId
        return getAppTasks2(reason).find {
            // Tasks whose taskInfo is null are skipped.
            val info = it.taskInfo ?: return@find false
            // From API 29 taskId is compared; earlier releases compare persistentId against the
            // activity's task id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) info.taskId == id else info.persistentId == id
        }
    }


    /**
     * Returns the task whose top, base or original activity is [name]. If [name] is null, returns the task with a
     * base activity if there is exactly one such task; otherwise returns null.
     */
    fun findTaskByComponent(name: ComponentName?, reason: String): ActivityManager.AppTask? {
        // Maps each base activity to its task, used only when name is null. Two tasks with the
        // same base activity collapse into one entry, and the later task is kept.
        val take2 = LinkedHashMap<ComponentName, ActivityManager.AppTask>()
        getAppTasks2(reason).forEach {
            val info = it.taskInfo ?: return@forEach
            // Tasks with no activities are ignored in both modes.
            if (info.numActivities == 0) return@forEach
            if (name == null) {
                info.baseActivity?.also { base -> take2[base] = it }
            } else if (info.topActivity == name || info.baseActivity == name || info.origActivity == name) {
                // With a name, the first task whose top, base or original activity matches is
                // returned at once.
                return it
            }
        }
        // Exactly one distinct base activity is required; zero or several give null.
        return if (take2.size == 1) take2.values.first() else null
    }


    /**
     * Searches the task list for a match with the provided [activity] class.
     */
    fun <T : Activity> findTaskByClass(activity: Class<T>, reason: String): ActivityManager.AppTask? {
        // The component is built from the application's package and the given class.
        return findTaskByComponent(ComponentName(options.application, activity), reason)
    }


    /**
     * Creates a one-line description of the specified [AppTask][ActivityManager.AppTask] instance.
     */
    fun describeTask(appTask: ActivityManager.AppTask?): String = appTask?.let {
        val info = appTask.taskInfo
        // Uses the same API 29 split as findTask, so the logged id matches the one findTask
        // compares.
        val id = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) appTask.taskInfo.taskId else info.persistentId
        val top = info.topActivity
        val base = info.baseActivity
        "[id: $id; top: $top; base: $base; orig: ${info.origActivity}]"
    } ?: "null"


    /**
     * Retrieves the app tasks; On a [SecurityException], an error is logged and an empty list is returned.
     */
    fun getAppTasks2(reason: String): List<ActivityManager.AppTask> = try {
        // Only SecurityException is caught; any other failure propagates to the caller.
        val manager = options.application.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        manager.appTasks
    } catch (e: SecurityException) {
        log.log(Log.ERROR, e, "%s__379128d57af073829b2c7f5651de60ecdea6eafbc6631820a323c120c36aff60__", reason)
        emptyList()
    }


    /**
     * Moves [appTask] to the front; Returns false without moving if [activity] or [appTask] is null.
     */
    fun bringToFront(activity: String?, appTask: ActivityManager.AppTask?, reason: String): Boolean = if (activity != null && appTask != null) {
        // moveToFront returns nothing, so a true result only means the call was made.
        appTask.moveToFront()
        log.log(Log.DEBUG,
            "%s__1b15aaa4c1e230d3a8abdbc04f6dc637718559945de457b977889ec187458475__%s__8aa66d15da883ea3d1cdb08189e64d68__%s__1b98ce22e8b882a24b047a8c7358d911__%s",
            reason, "__65d8772bf8edcb194a70a8d98308f44e__", describeTask(appTask), activity
        )
        true
    } else {
        log.log(Log.WARN,
            "%s__729ffb04bf8b6ea453076325240ce24056faa60540219dde458f66d2bdc05b44__%s__8aa66d15da883ea3d1cdb08189e64d68__%s",
            reason, "__65d8772bf8edcb194a70a8d98308f44e__", activity
        )
        false
    }


    /**
     * Moves the task of the specified [activity] to the back; Returns true if it was moved.
     */
    fun moveToBack(activity: Activity, reason: String = DEFAULT_ACTIVITY_REASON): Boolean {
        try {
            return when {
                // A finishing activity is never moved.
                activity.isFinishing -> {
                    log.log(Log.WARN,
                        "%s__d6bb2dbf066b134fee54fbc87f97a4c4361e77d88fff2680c715c69ee21a783099bcfabc16afde794889fe9eb6aa79ab__%s__8aa66d15da883ea3d1cdb08189e64d68__%s",
                        reason, "__a402079cc3a2a49aa97b5ea980cf9814__", activity
                    )
                    false
                }

                // Passing true lets the task move even when this activity is not the task root; a
                // false result means nothing was moved.
                activity.moveTaskToBack(true) -> {
                    log.log(Log.DEBUG,
                        "%s__1b15aaa4c1e230d3a8abdbc04f6dc637718559945de457b977889ec187458475__%s__8aa66d15da883ea3d1cdb08189e64d68__%s__1b98ce22e8b882a24b047a8c7358d911__%s",
                        reason, "__a402079cc3a2a49aa97b5ea980cf9814__", describeTask(findTask(activity, reason)), activity
                    )
                    true
                }

                else -> {
                    log.log(Log.WARN,
                        "%s__4afb23326ba505d482bb9471d312b29d40c4023e4d6c216284d0544095124b42__%s__8aa66d15da883ea3d1cdb08189e64d68__%s",
                        reason, "__a402079cc3a2a49aa97b5ea980cf9814__", activity
                    )
                    false
                }
            }
        } catch (e: Exception) {
            // Any exception is logged with the same message as a refused move and reported as
            // false.
            log.log(Log.WARN,
                e,
                "%s__4afb23326ba505d482bb9471d312b29d40c4023e4d6c216284d0544095124b42__%s__8aa66d15da883ea3d1cdb08189e64d68__%s",
                reason, "__a402079cc3a2a49aa97b5ea980cf9814__", activity
            )
            return false
        }
    }


    /**
     * Attempts to move the task of the specified [component][name] to the foreground; With a null [name], the only
     * task with a base activity is used.
     */
    fun bringToFrontByComponent(name: ComponentName? = null, reason: String = DEFAULT_COMPONENT_REASON): Boolean {
        val track = findTaskByComponent(name, reason)
        // Without a name, the found task's base activity class is logged instead. If no task is
        // found, both arguments are null and bringToFront returns false without moving.
        return bringToFront(name?.className ?: track?.taskInfo?.baseActivity?.className, track, reason)
    }


    /**
     * Attempts to move the task of the specified [activity] class to the foreground.
     */
    fun <T : Activity> bringToFrontByClass(activity: Class<T>, reason: String = DEFAULT_COMPONENT_REASON): Boolean {
        // The class name is always passed, so only a missing task makes this return false.
        return bringToFront(activity.name, findTaskByClass(activity, reason), reason)
    }


    /**
     * Shortcut for applying focus to the [activity] by pulling its task back to the foreground and
     * requesting its window to have focus.
     *
     * Returns a pair of boolean values, which indicate the processing outcome for each of the phases: `pair(phase1,
     * phase2)`.
     *
     *  1) Returns true when the activity is moved to the foreground.
     *  2) Returns true when the activity window has focus.
     */
    fun focusState(activity: Activity, reason: String = DEFAULT_COMPONENT_REASON): Pair<Boolean, Boolean> = if (activity.hasWindowFocus()) {
        // The activity window already has focus, so no further work is required.

        log.log(Log.VERBOSE,
            "%s__3dacec91a551378f4ef4f5c16ac6025a0cfb60331c39e33ba429847d56eeba30dcbe93706a162998e9715a5bf4b44588__%s",
            reason, activity
        )
        // An already focused window skips the task move entirely.
        true to true
    } else if (activity.isFinishing) {
        log.log(Log.WARN,
            "%s__d6bb2dbf066b134fee54fbc87f97a4c4361e77d88fff2680c715c69ee21a783099bcfabc16afde794889fe9eb6aa79ab__%s__8aa66d15da883ea3d1cdb08189e64d68__%s",
            reason, "__65d8772bf8edcb194a70a8d98308f44e__", activity
        )
        false to false
    } else {
        // The pair is built left to right, so the task is brought forward before focus is
        // requested.
        bringToFront(activity.toString(), findTask(activity, reason), reason) to activity.requestWindowFocus()
    }


    override fun toString(): String = formatDefault(this)


}
