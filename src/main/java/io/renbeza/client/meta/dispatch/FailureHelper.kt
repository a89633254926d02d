package io.renbeza.client.meta.dispatch

import io.renbeza.client.failure
import io.renbeza.client.hasFailureCode
import io.renbeza.client.rootCause
import io.renbeza.client.AbortException
import io.renbeza.client.Failure
import io.renbeza.client.FailureException
import io.renbeza.client.Failures
import io.renbeza.client.Outcome
import io.renbeza.client.Tier
import io.renbeza.client.meta.bundle.origin
import io.renbeza.client.meta.bundle3.BundleException
import io.renbeza.client.meta.bundle3.FailureReason
import io.renbeza.client.meta.bundle3.MessageException
import io.renbeza.client.meta.util.filterStackTraceAt
import kotlin.math.abs

const val VERBOSE = false

const val CODE_LOW: Int = 70
const val CODE_MEDIUM: Int = 80
const val CODE_HIGH: Int = 100
const val CODE_MAX: Int = 200

const val MAX_NAME_LENGTH: Int = 32

const val FOUR_HOURS_MS: Long = 14400000L

/**
 * The current default failure code
 */
@JvmField
val DEFAULT_FAILURE_CODE = failureCode(1)
fun defaultCode() = DEFAULT_FAILURE_CODE

/**
 * Package prefixes passed along when filtering the app-switch stack trace.
 */
@JvmField
val FRAMEWORK_PACKAGES = arrayOf("androidx", "android.net", "android.os", "android.app", "android", "com.android",
        "kotlin.coroutines", "kotlinx.coroutines", "java.lang.reflect")

/**
 * Converts any exception to a failure exception.
 */
fun toFailureException(e: Throwable): FailureException {
    return FailureImpl.fromReason(e).asFailureException(null)
}

/**
 * Whether the specified failure has a detailed code with a local origin.
 */
fun hasLocalSource(failure: Failure): Boolean
        = (failure as? FailureImpl)?.codes?.detailedCode?.origin?.local == true

/**
 * Whether the specified failure has a code with a local origin.
 */
fun hasLocalOrigin(failure: Failure): Boolean
        = (failure as? FailureImpl)?.codes?.code?.origin?.local == true

/**
 * Returns the name corresponding to the specified code.
 */
fun Failures.failureCodeName(code: Int, qualify: Boolean = false): String? {
    return ErrorCodes.failureLookup.nameOf(code, qualify)
}

/**
 * Returns the name corresponding to the specified failure code.
 */
fun Failures.failureCodeName(code: ResultCode, qualify: Boolean = false): String? {
    return failureCodeName(code.code, qualify)
}

/**
 * Returns the object as a throwable, converting failures to failure exceptions, or null otherwise.
 */
fun throwableOf(x: Any?): Throwable? {
    return when (x) {
        is Throwable -> x
        is FailureImpl -> x.asFailureException(null)
        else -> null
    }
}

/**
 * Returns a new exception with a copy of the failure if the failure origin differs from the specified origin.
 */
fun withOrigin(e: FailureException, origin: Tier): FailureException {
    if (e.failure.origin != origin) {
        // A copy is made only when the origins differ; otherwise the same exception is returned.
        return FailureException(e.request, FailureImpl((e.failure as FailureImpl)))
    }
    return e
}

internal fun illegalArgumentFailure(e: IllegalArgumentException, detailedCode: Int, request: ClientRequest? = null): FailureException {
    // Code 320 with the caller's detailed code; the exception message becomes the failure message.
    val failure = FailureImpl(code = 320, detailedCode = detailedCode, message = e.message, error = e)
    return FailureException(request, failure).withAppSwitchTraceOf()
}

internal fun illegalStateFailure(e: IllegalStateException, detailedCode: Int = 151, request: ClientRequest? = null): FailureException {
    // Like illegalArgumentFailure but with code 310, and detailed code 151 unless one is given.
    val failure = FailureImpl(code = 310, detailedCode = detailedCode, message = e.message, error = e)
    return FailureException(request, failure).withAppSwitchTraceOf()
}

/**
 * Returns the origin of the specified failure, failure exception or bundle error, or the specified origin otherwise.
 *
 * If `rootCause` is true, the origin of the root cause is preferred.
 */
fun originOf(x: Any?, origin: Tier = Tier.LOCAL, rootCause: Boolean = false): Tier {
    return when (x) {
        null -> origin
        is Failure -> (if (rootCause) x.rootCause()?.origin else null) ?: x.origin ?: origin
        is FailureException -> originOf(x.failure, origin, rootCause)
        is MessageException -> x.origin()
        is FailureReason -> x.origin()
        is BundleException -> Tier.REMOTE
        else -> origin
    }
}

/**
 * Plain codes pass false as the third argument; detailed codes pass true.
 */
fun failureCode(code: Int, origin: Tier = Tier.LOCAL): ResultCode {
    return ResultCode(code, origin, false)
}

fun detailedFailureCode(detailedCode: Int?, origin: Tier = Tier.LOCAL): ResultCode? {
    // Zero and null both mean no detailed code, so neither yields a ResultCode.
    return if (detailedCode != null && detailedCode != 0) ResultCode(detailedCode, origin, true) else null
}

/**
 * Returns the specified failure with the specified callback ID, or null if the failure is null.
 */
internal fun withCallbackId(failure: FailureImpl?, callbackId: Int?, allowOverride: Boolean = false): FailureImpl? {
    return failure?.setCallbackId(callbackId, allowOverride)
}

/**
 * Retrieves and converts any failure in the object graph of the specified input to a failure.
 */
internal fun failureOf(x: Any?, rootCause: Boolean = false): FailureImpl? {
    // Null when nothing in the graph holds a failure; without rootCause the top-level failure is
    // converted.
    val failure = failure(x)
    if (failure != null) {
        val target = if (rootCause) failure.rootCause() else failure
        if (target != null) {
            return FailureImpl.fromReason(target)
        }
    }
    return null
}

/**
 * Returns an illegal state exception with the app switch trace of the specified client.
 */
internal fun illegalStateOf(message: Any? = null, client: RenbezaClient? = ClientRegistry.currentClient, cause: Throwable? = null): IllegalStateException {
    return IllegalStateException(message?.toString(), cause).withAppSwitchTraceOf(client)
}

/**
 * Returns the throwable as is, a failure as a failure exception and anything else as its string.
 */
fun reportableOf(x: Any?): Any? {
    return when (x) {
        null -> null
        is Throwable -> x
        is Failure -> x.asFailureException()
        else -> x.toString()
    }
}

/**
 * Returns the throwable with an app switch stack trace element describing the specified client.
 */
internal fun <T : Throwable> T.withAppSwitchTraceOf(client: RenbezaClient? = ClientRegistry.currentClient): T {
    val clientManager = client?.clientManager ?: return this
    val descriptor = clientManager.descriptor
    // Whitespace runs in the app ID become underscores; without a client manager or app ID the
    // throwable comes back unchanged.
    val appId = descriptor.appId?.let { Regex("\\s+").replace(it, "_") } ?: return this
    val sdkVersion = descriptor.sdkVersion
    // The element's line number is the negated hash of the SDK version
    val line = abs(sdkVersion.hashCode()).coerceAtLeast(100)
    // Only locally originated failure exceptions get a support code prefix; an error while
    // computing it drops the prefix instead of failing.
    val supportCode = try {
        (this as? FailureException)?.let {
            if (it.failure.origin?.local == true) it.supportCode(true) + ":" else ""
        }
    } catch (e: Throwable) {
        null
    }
    // Gives "<support code>:app-switch-<sdk version>.<environment>", or the same without the
    // prefix.
    val className = (supportCode ?: "") + "app-switch-" + sdkVersion + "." +
            client.clientOptions.integrator.environment.description
    val callerAppId = clientManager.renbezaCapabilities()?.descriptor?.appId
    // Class name, app ID as method, caller's app ID as file name, and the negative line; framework
    // prefixes go to the filter.
    return this.filterStackTraceAt(StackTraceElement(className, appId, callerAppId, -line), FRAMEWORK_PACKAGES) as T
}

/**
 * Throws an illegal argument exception with the specified message that includes the specified cause and app switch trace or the active client.
 */
internal fun throwIllegalArgument(message: Any, cause: Throwable? = null, client: RenbezaClient? = ClientRegistry.currentClient): Nothing {
    throw IllegalArgumentException(message.toString(), cause).withAppSwitchTraceOf(client)
}

/**
 * Returns whether the retry flag (a severity of at least 100) is set, optionally setting or clearing it first.
 */
internal fun setRetryFlag(failure: FailureImpl?, coerce: Boolean? = null): Boolean {
    // Severity holds the retry flag as an offset of 100: e.g. 150 is flagged, 50 is not.
    failure ?: return false
    val severity = failure.severity
    val flagged = severity >= 100
    return if (coerce == null) {
        flagged
    } else if (coerce) {
        if (!flagged) {
            // Adding 100 sets the flag and keeps the lower part: 30 becomes 130.
            failure.severity = failure.severity + 100
        }
        true
    } else {
        // Clearing removes a single 100, so a severity of 200 or more still reports true: 250
        // becomes 150 and returns true.
        var remaining = severity
        if (flagged) {
            remaining -= 100
            failure.severity = remaining
        }

        remaining >= 100
    }
}

/**
 * Whether a failure must be reported beyond its request: one of blocking severity (200 or more,
 * the quarantine threshold).
 */
internal fun mustReport(failure: FailureImpl): Boolean = failure.severity >= 200

/**
 * Whether the specified failure, exception, outcome or result, or any of its causes, has the specified detailed code.
 */
fun hasDetailedCode(x: Any?, detailedCode: Int): Boolean {
    // Each branch checks its own code first, then walks nested errors or causes.
    when (x) {
        null -> return false
        is FailureImpl -> {
            if (x.detailedCode == detailedCode) {
                return true
            }

            val inner = x.error
            val failure = failureOf(inner)
            // Stopping when the nested error converts to a failure equal to x prevents endless
            // recursion.
            return failure != null && failure != x && hasDetailedCode(failure, detailedCode)
        }
        is FailureException -> {
            return hasDetailedCode(x.failure, detailedCode) ||
                    hasDetailedCode(x.cause, detailedCode)
        }
        is Throwable -> {
            // A plain throwable has no detailed code of its own; only its cause chain is searched,
            // skipping self-causes.
            return x.cause != null && x !== x.cause && hasDetailedCode(x.cause, detailedCode)
        }
        is Outcome<*> -> {
            // Outcomes are checked through FailureUtil.hasFailureCode rather than this cause walk.
            return hasFailureCode(x.failure, detailedCode)
        }
        is Result<*> -> {
            val e = x.exceptionOrNull()
            return e != null &&
                    hasDetailedCode(e, detailedCode)
        }
        else -> return false
    }
}

/**
 * Whether any of the specified detailed error codes is specified by the specified failure.
 */
fun hasAnyDetailedCode(x: Any?, detailedCode: Int, vararg detailedCodes: Int): Boolean {
    // The separate first argument guarantees at least one code is given.
    return hasDetailedCode(x, detailedCode) || detailedCodes.any { hasDetailedCode(x, it) }
}

/**
 * Whether the specified failure has the specified result code and detailed result code.
 */
fun hasCodeAndDetailedCode(x: Any?, code: Int?, detailedCode: Int): Boolean {
    when (x) {
        null -> return false
        is FailureImpl -> {
            // A null code matches any code; the detailed code must always match exactly.
            val codeMatch = code == null || code == x.code
            if (codeMatch && x.detailedCode == detailedCode) {
                return true
            }

            val inner = x.error
            val failure = failureOf(inner)
            return !(failure == null || failure == x) &&
                    hasCodeAndDetailedCode(failure, code, detailedCode)
        }
        is FailureException -> {
            return hasCodeAndDetailedCode(x.failure, code, detailedCode) ||
                    hasCodeAndDetailedCode(x.cause, code, detailedCode)
        }
        is AbortException -> {
            // An abort exception counts as code 800, so a null code never matches it directly,
            // only through its cause.
            return (code == 800 && x.detailedCode == detailedCode) ||
                    hasCodeAndDetailedCode(x.cause, code, detailedCode)
        }
        is Throwable -> {
            return x.cause != null && x != x.cause && hasCodeAndDetailedCode(x.cause, code, detailedCode)
        }
        is Outcome<*> -> {
            return hasCodeAndDetailedCode(x.failure, code, detailedCode)
        }
        is Result<*> -> {
            val e = x.exceptionOrNull()
            return e != null &&
                    hasCodeAndDetailedCode(e, code, detailedCode)
        }
        else -> return false
    }
}

/**
 * Throws an illegal state exception with the specified message that includes the specified cause and app switch trace or the active client.
 */
internal fun throwIllegalState(message: Any? = null, cause: Throwable? = null, client: RenbezaClient? = ClientRegistry.currentClient): Nothing {
    throw IllegalStateException(message?.toString(), cause).withAppSwitchTraceOf(client)
}
