package io.renbeza.client.meta.util

import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process
import android.os.Process.myPid

/**
 * @param context the context
 * @return a `ProcessInfo` of the current `this` [Process].
 **/
public fun currentProcessInfo(context: Context): ProcessInfo {
    // No affiliation is passed, so the module "this" also becomes the custom name.
    return processInfoFor(context,"this", null)
}

/**
 * @param context a `context`
 * @param module the module of the process
 * @return a `ProcessInfo` for the current process.
 **/
public fun processInfoNamed(context: Context, module: String): ProcessInfo {
    return processInfoFor(context, module)
}

/**
 * @param context     the [Context]
 * @param module      the module string
 * @param affiliation the optional [Affiliation]
 * @return a `ProcessInfo` for the current process.
 */
public fun processInfoFor(
        context: Context,
        module: String,
        affiliation: Affiliation? = null
): ProcessInfo {
    return describeCurrentProcess(context).let {
        // Without an explicit affiliation, the module doubles as the custom name, so name equals
        // module.
        val processName = if (affiliation != null) null else module
        // The affiliation follows from main: the main process is APP, any other process is NATIVE.
        val type = if (affiliation == null) (if (it.third) Affiliation.APP else Affiliation.NATIVE) else affiliation
        ProcessInfo(module, type, it.first, it.second, it.third, processName)
    }
}

/**
 * Describes the process with the given `id`, else the current one; it is main if `processName` is the package name.
 */
public fun createProcessInfo(context: Context, module: String, affiliation: Affiliation, id: Int?, processName: String?): ProcessInfo {
    val procId = id ?: myPid()
    val pName = processName
    val pkg = context.packageName
    // A null processName is never main here, unlike describeCurrentProcess, which counts an
    // unknown name as main.
    val main = pName == pkg
    return ProcessInfo(module, affiliation, procId, pName, main, null)
}

/**
 * @return a `ProcessInfo` for the current process.
 */
public fun processInfoOf(module: String): ProcessInfo {
    return processInfoOfAffiliation(module)
}

/**
 * @param module      the module string
 * @param affiliation the optional [Affiliation]
 * @return a `ProcessInfo` for the current process.
 */
public fun processInfoOfAffiliation(module: String, affiliation: Affiliation? = null): ProcessInfo {
    // Without a context, main holds only when the process name is unavailable, since no name
    // equals a null package name.
    return describeCurrentProcess(null).let {
        val processName = if (affiliation != null) null else module
        val type = if (affiliation == null) (if (it.third) Affiliation.APP else Affiliation.NATIVE) else affiliation
        ProcessInfo(module, type, it.first, it.second, it.third, processName)
    }
}

/**
 * Runs the block, after asserting that the current process is the one of the holder, if any.
 *
 * @param holder the `ProcessInfo` holder or `null`
 * @param block the block to run
 * @return the value of the block
 * @throws AssertionError if the process id is not the same
 */
public fun <T : ProcessHolder, R> runInProcessOf(holder: T?, block: () -> R): R {
    return runInProcess(holder?.processInfo, block)
}

/**
 * Runs the block, after asserting that the current process is the described one, if any.
 *
 * @param processInfo the `ProcessInfo` or `null`
 * @param block the block to run
 * @return the value of the block
 * @throws AssertionError if the process is not the same
 */
public fun <R> runInProcess(processInfo: ProcessInfo?, block: () -> R): R {
    val pid = myPid()
    // A null processInfo skips the check, so the block then always runs.
    if (processInfo != null && processInfo.id != pid) {
        throw AssertionError("!$processInfo != $pid")
    }
    return block.invoke()
}

/**
 * @return whether the current process runs isolated.
 */
public fun isIsolated(): Boolean? {
    return Process.isIsolated()
}

/**
 * @param context the context whose package name identifies the main process, or `null`
 * @return the id, the name (else the id) and whether it is the main process of the current process.
 */
public fun describeCurrentProcess(context: Context? = null): Triple<Int, String, Boolean> {
    val id = myPid()
    // Process.myProcessName exists only from API 33; older releases use
    // Application.getProcessName, available from API 28.
    val name = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Process.myProcessName() else Application.getProcessName()
    // When no name is known, the id stands in as the name, e.g. "1234", and the process counts as
    // main.
    return Triple(id, name ?: id.toString(), name == null || name == context?.packageName)
}
