/*
 * Models one failure of a client request: the request identity, a pair of result codes, the tier
 * it came from, a version, a message, an optional cause and an attached value. The `fromReason`
 * factory turns any reason (exceptions, protocol errors, other failures) into an instance and maps
 * each exception kind to a numeric code. The class renders itself as text, JSON, CSV or a bundle,
 * and all of these share one field list in `buildFields`. Derived texts, the full version and the
 * wrapping `FailureException` are each computed once and cached, while the request fields,
 * callback id, failure message and value stay settable afterwards.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.delegate
import io.renbeza.client.notAvailable
import io.renbeza.client.rootCause
import android.os.PersistableBundle
import android.os.RemoteException
import io.renbeza.client.Failure
import io.renbeza.client.FailureException
import io.renbeza.client.Failures
import io.renbeza.client.OutputType
import io.renbeza.client.OutputTypes
import io.renbeza.client.Request
import io.renbeza.client.Tier
import io.renbeza.client.meta.bundle.origin
import io.renbeza.client.meta.bundle3.BundleException
import io.renbeza.client.meta.bundle3.FailureReason
import io.renbeza.client.meta.bundle3.MessageException
import io.renbeza.client.meta.bundle3.MessageRecord
import io.renbeza.client.meta.bundle3.MessageTimeout
import io.renbeza.client.meta.bundle3.ProtocolMismatch
import io.renbeza.client.meta.bundle3.pack
import io.renbeza.client.meta.util.formatNamed
import java.util.Objects

/**
 * Primary constructor; it takes codes already converted to `ResultCode`, and it is the only
 * constructor that can set `isUnmarshalled` to true.
 */
internal class FailureImpl(
    val id: String? = null,
    requestId: MessageRecord? = null,
    requestCode: Long? = null,
    callbackId: Int? = null,
    code: ResultCode = defaultCode(),
    detailedCode: ResultCode? = null,
    var severity: Int = 0,
    origin: Tier = Tier.LOCAL,
    version: String? = DeviceInfo.describeClientManager(),
    message: String? = null,
    error: Throwable? = null,
    val isUnmarshalled: Boolean = false,
    failureMessage: LocalizedMessage? = null
) : Failure {

    // Copies a failure received from the other side, flipping its origin.
    constructor(failure: FailureImpl) : this(
        failure.id,
        failure.requestRecord,
        failure.requestCode,
        failure.callbackId,
        failure.codes.code,
        failure.codes.detailedCode,
        failure.severity,
        if (failure.origin == Tier.LOCAL) Tier.REMOTE else Tier.LOCAL,
        failure.version,
        failure.message,
        failure.asFailureException(),
        false,
        failure.failureMessageValue
    ) {
        // `value` is not a constructor parameter, so it is copied after construction; the copy's
        // cause is the source's `FailureException`, which links the two.
        setValue(failure.value)
    }

    /**
     * Raw-int constructor, picked by calls such as `FailureImpl(code = 490, ...)`; `failureCode`
     * and `detailedFailureCode` convert the ints according to `origin`.
     */
    constructor(
        id: String? = null,
        requestId: MessageRecord? = null,
        requestCode: Long? = null,
        callbackId: Int? = null,
        code: Int,
        detailedCode: Int? = null,
        severity: Int = 0,
        origin: Tier = Tier.LOCAL,
        version: String? = DeviceInfo.describeClientManager(),
        message: String? = null,
        error: Throwable? = null,
        failureMessage: LocalizedMessage? = null
    ) : this(id, requestId, requestCode, callbackId, failureCode(code, origin), detailedFailureCode(detailedCode, origin), severity, origin, version,
            message, error, false, failureMessage)

    private val originValue: Tier = origin
    private val versionValue: String? = version
    private var requestRecord: MessageRecord? = requestId
    private var requestCodeValue: Long? = requestCode
    private val codesField = ErrorCodePair(code, detailedCode)
    val codes: ErrorCodePair
        get() = codesField
    /**
     * Fixed at construction, with a blank or null message replaced by the `describeRecord`
     * summary, so later `setRequestId` or `setCallbackId` calls do not change it.
     */
    private val messageValue: String? =
            if (!message.isNullOrBlank()) message else describeRecord(requestId, requestCode, id, codesField, origin, callbackId)

    private var callbackIdValue: Int? = callbackId
    override val callbackId: Int? get() = callbackIdValue
    private var failureMessageValue: LocalizedMessage? = failureMessage

    /**
     * Overwrites only when no id is set yet or `allowOverride` is true: with id 5, `(7, false)`
     * keeps 5 and `(7, true)` stores 7; returns this for chaining.
     */
    fun setCallbackId(callbackId: Int?, allowOverride: Boolean): FailureImpl {
        if (this.callbackIdValue == null || allowOverride) {
            this.callbackIdValue = callbackId
        }
        return this
    }

    /**
     * True until `error` is first read, so `withAppSwitchTraceOf` runs on a cause only once;
     * `attachCause` sets it again so a newly attached cause is processed too.
     */
    @Volatile
    private var errorPending: Boolean = true

    private var cause: Throwable? = error

    override val error: Throwable? get() {
        if (errorPending) {
            errorPending = false
            // Runs only on the first read after construction or after `attachCause`.
            cause?.withAppSwitchTraceOf()
        }
        return cause
    }

    // Attaches the given failure as error of the root cause, unless that already has one.
    fun attachCause(failure: FailureImpl): FailureImpl {
        // Walks to the root of the chain; nothing happens if the root is not a `FailureImpl`, is
        // the given failure itself, or already has a cause.
        val root = this.rootCause() as? FailureImpl
        if (root != null && root !== failure && root.cause == null) {
            root.errorPending = true
            // Stores the failure's cached exception form rather than the failure, so `error` stays
            // a `Throwable`.
            root.cause = failure.asFailureException(null)
        }
        return this
    }

    fun setRequestId(requestId: MessageRecord?) {
        this.requestRecord = requestId
    }

    fun setFailureMessage(failureMessage: LocalizedMessage?) {
        this.failureMessageValue = failureMessage
    }

    fun findFailureMessage(rootCause: Boolean = true): LocalizedMessage? {
        // By default reads the message from the root cause only; a root that is not a
        // `FailureImpl` yields null even when this instance has its own message.
        val failure: FailureImpl? = if (rootCause) this.rootCause() as? FailureImpl else this
        return failure?.failureMessageValue
    }

    override val failureMessage: String? get() =
        findFailureMessage()?.toString()

    /**
     * Root version "2.1" and own version "1.0" give "2.1 | 1.0"; an equal or unavailable root
     * version gives just "1.0". PUBLICATION mode lets racing threads compute it, but only one
     * result is kept, so a cause attached after the first read is not reflected.
     */
    private val fullVersionLazy: Lazy<String?> = lazy(LazyThreadSafetyMode.PUBLICATION) {
        val rootFailure = this.rootCause()
        if (rootFailure != this && rootFailure != null && !rootFailure.version.notAvailable() && rootFailure.version != versionValue) "${rootFailure.version} | $versionValue" else versionValue
    }

    override val fullVersion: String? get() = fullVersionLazy.value

    /**
     * Exposes only the record's name; `requestIdValue` returns the record itself.
     */
    override val requestId: String? get() = requestRecord?.name

    val requestIdValue: MessageRecord?
        get() = requestRecord

    override val requestCode: Long? get() = requestCodeValue

    override val origin: Tier get() = originValue

    override val version: String? get() = versionValue

    /**
     * Computed on first use, so a `toString` called before `setRequestId`, `setValue` or
     * `setCallbackId` fixes the older text.
     */
    private val detailsLazy: Lazy<String> = lazy(LazyThreadSafetyMode.PUBLICATION) {
        describeRequest(this)
    }

    val details: String
        get() = detailsLazy.value

    /**
     * The non-alternate JSON form, cached like `details`.
     */
    private val descriptionLazy: Lazy<String> = lazy(LazyThreadSafetyMode.PUBLICATION) {
        toDetailedString(this, false)
    }

    val description: String
        get() = descriptionLazy.value

    override val message: String? get() = messageValue

    override val code: Int get() {
        return codesField.code.code
    }

    override val detailedCode: Int? get() {
        return codesField.detailedCode?.code
    }

    /**
     * Code 470, detailed code 5020 and callback id 3 give "470.5020#3"; without a detailed code or
     * callback id the result is "470.0".
     */
    override fun supportCode(includeCallbackId: Boolean): String {
        val code = code
        val detailedCode = detailedCode ?: 0
        val callbackId = callbackIdValue
        val callbackIdSuffix = if (includeCallbackId && callbackId != null) "#${callbackId}" else ""
        return "$code.$detailedCode$callbackIdSuffix"
    }

    fun matchesReason(reason: Any?): Boolean {
        // Relies on `equals`, so a distinct `FailureImpl` with the same request and codes matches;
        // a `FailureException` is unwrapped recursively through its `failure`.
        return reason != null && (reason == this || (reason !is FailureImpl && reason is FailureException && matchesReason(reason.failure)))
    }

    override fun asFailureException(): FailureException {
        return asFailureException(null)
    }

    override fun asFailureException(request: Request?): FailureException {
        val requestId = requestId
        // A request whose id differs from this failure's request id produces a separate
        // illegal-argument failure (detailed code 1090), which is neither cached nor tied to this
        // instance.
        if (requestId != null && request != null && requestId != request.id) return illegalArgumentFailure(IllegalArgumentException(request.id), 1090)
        // After the first call the cached exception is returned whatever request is passed; on the
        // first call an existing `FailureException` cause is reused when it already wraps this
        // instance.
        return failureExceptionField ?: let {
            (error as? FailureException)?.takeIf { it.failure === this }
                    ?: FailureException(request, this).withAppSwitchTraceOf()
        }.also {
            failureExceptionField = it
        }
    }

    private var failureExceptionField: FailureException? = null

    override fun raiseFailureException(request: Request?): Nothing {
        throw asFailureException(request)
    }

    /**
     * Returns the value when it is an instance of `type`, otherwise null cast to `R`.
     */
    override fun <R> get(type: Class<R>): R {
        return value?.takeIf { type.isInstance(it) }?.let(type::cast) as R
    }

    override var value: Any? = null


    /**
     * Renamed because the generated setter of the `value` property already has the JVM signature
     * `setValue(Object)`.
     */
    @JvmName("updateValue")
    fun setValue(value: Any?) {
        this.value = value
    }

    /**
     * Uses the request name while `equals` compares whole records; severity, message, callback id
     * and value are left out. Because `setRequestId` and `fromReason` change request fields, hash
     * and equality can change after construction.
     */
    override fun hashCode(): Int {
        return Objects.hash(requestCodeValue, requestId, code, detailedCode, originValue, versionValue)
    }

    override fun equals(other: Any?): Boolean {
        return when {
            other !is FailureImpl -> false
            other === this -> true
            else -> requestRecord == other.requestRecord &&
                    requestCodeValue == other.requestCodeValue &&
                    code == other.code && detailedCode == other.detailedCode &&
                    originValue == other.originValue &&
                    versionValue == other.versionValue
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T {
        // STRING gives cached `details`, or the short form when `alternate`; JSON gives the cached
        // `description`, or a freshly built full JSON when `alternate`. JSON_OBJECT first renders
        // the localised JSON type through this same method, and unlisted types go to
        // `outputOrThrow`.
        return when (type.delegate()) {
            OutputTypes.STRING -> details.takeIf { !alternate } ?: describeFailure(this)
            OutputTypes.SHORT_STRING -> describeFailure(this)
            OutputTypes.JSON -> if (alternate) toDetailedString(this, true) else description
            OutputTypes.JSON_OBJECT -> toJsonObject(toOutput(localiseOutput(OutputTypes.JSON, type), alternate, index, logLevel, tag))
            OutputTypes.CSV -> toStringSupport(this, alternate, index)
            OutputTypes.BUNDLE -> toBundle(this, alternate)
            else -> outputOrThrow(type, this, alternate, index, logLevel, tag)
        } as T
    }

    override fun toString(): String {
        return details
    }

    companion object Factory {

        private fun describeFailure(failure: FailureImpl): String {
            // For example "<codes> - timeout", with "null" when no message is set.
            return "${failure.codes} - ${failure.message}"
        }

        /**
         * Record R with request code 12, id "x" and callback 4 gives "LOCAL:<codes> R:12 x
         * (<callback name>)"; the id is dropped when it equals the record name, ignoring case.
         */
        private fun describeRecord(requestId: MessageRecord?, requestCode: Long?, id: String?, codes: ErrorCodePair, tier: Tier?, callbackId: Int?): String {
            val type = if (requestId == null) "" else if (requestCode == null) " $requestId" else " $requestId:$requestCode"
            val name = if (id == null || id.equals(requestId?.name, true)) "" else " $id"
            val callbackName = if (callbackId == null) "" else " (${CallbackIdRules.nameOf(callbackId, true)})"
            return "$tier:$codes$type$name$callbackName"
        }

        fun fromReason(reason: Any, request: Request?): FailureImpl =
            fromReason(reason, (request as? ClientRequest)?.requestId, request?.requestCode)

        /**
         * Existing failures pass through unchanged; protocol errors map to codes 470, 480, 490 or
         * 600, and common JVM exceptions map to 310 or 320. Any other `Throwable` gets code 1 with
         * detailed code 950, and a non-throwable reason becomes its string as the message.
         * Timeouts and message exceptions carry the negated packed id as their detailed code.
         */
        fun fromReason(reason: Any, requestId: MessageRecord? = null, requestCode: Long? = null): FailureImpl = when (reason) {
            is FailureImpl -> reason
            is FailureException -> reason.failure as FailureImpl
            is FailureReason -> reason.rootCause() as? FailureImpl ?: FailureImpl(code = 490,
                    origin = reason.origin(), error = reason, message = reason.message)
            is MessageTimeout -> FailureImpl(code = 600,
                    origin = reason.origin(), error = reason, message = reason.message, detailedCode = reason.id?.pack()?.let { -it })
            is ProtocolMismatch -> FailureImpl(code = 470,
                    origin = reason.origin(), error = reason, message = reason.message, detailedCode = 5020)
            is BundleException -> FailureImpl(code = 470,
                    origin = Tier.REMOTE, error = reason, message = reason.message, detailedCode = 5030)
            is MessageException -> FailureImpl(code = 470,
                    origin = reason.origin(), error = reason, message = reason.message, detailedCode = reason.id?.pack()?.let { -it })
            is RemoteException -> FailureImpl(code = 480,
                    origin = Tier.REMOTE, error = reason, message = reason.message)
            is IllegalArgumentException -> FailureImpl(code = 320,
                    origin = Tier.LOCAL, error = reason, message = reason.message, detailedCode = 950)
            is IllegalStateException -> FailureImpl(code = 310,
                    origin = Tier.LOCAL, error = reason, message = reason.message, detailedCode = 950)
            is ClassCastException -> FailureImpl(code = 310,
                    origin = Tier.LOCAL, error = reason, message = reason.message, detailedCode = 950)
            is NullPointerException -> FailureImpl(code = 310,
                    origin = Tier.LOCAL, error = reason, detailedCode = 950)
            is Throwable -> FailureImpl(code = 1,
                    error = reason, message = reason.message, detailedCode = 950)
            else -> FailureImpl(message = "$reason", code = 1)
        }.apply {
            // Always overwrites both request fields, even with null, and this also happens on a
            // passed-in `FailureImpl`, whose existing request identity is cleared when none is
            // given.
            setRequestId(requestId)
            requestCodeValue = requestCode
        }

        private fun toDetailedString(failure: Failure, alternate: Boolean): String {
            return JsonOutput().buildFields(failure, alternate).build()
        }

        private fun toStringSupport(failure: Failure, alternate: Boolean, index: Int?): String {
            return CsvBuilder(index = index).buildFields(failure, alternate, index).build()
        }

        private fun toBundle(failure: Failure, alternate: Boolean): PersistableBundle {
            return BundleOutput().buildFields(failure, alternate).build()
        }

        /**
         * The id is shown only when both it and the request id exist and differ ignoring case;
         * severity is shown only when positive.
         */
        private fun describeRequest(failure: FailureImpl): String {
            val name = if (failure.requestId != null && failure.id != null && !failure.requestId.equals(failure.id, true)) failure.id else null
            return formatNamed(failure, "Failure", *arrayOf<Any?>(
                failure.requestCode,
                failure.requestId,
                name,
                failure.codes,
                failure.severity.takeIf { it > 0 },
                failure.message,
                failure.origin,
                failure.callbackId,
                failure.fullVersion,
                failure.value), alert = true
            )
        }

        /**
         * Single field list shared by JSON, CSV and bundle output. Name fields are added only when
         * they differ from the plain number text. The detailed-code name uses the main code only
         * for failures of local origin. A `FailureException` cause is written as its nested
         * failure under "failure", and any other cause under "error".
         */
        fun <T> OutputBuilder<T>.buildFields(failure: Failure, alternate: Boolean, index: Int? = null): OutputBuilder<T> {
            return append("requestId", failure.requestId)
                    .append("requestCode", failure.requestCode, false)
                    .append("callbackId", failure.callbackId, false)
                    .appendIf("callbackIdName", CallbackIdRules.nameOf(failure.callbackId)) { it != null && it != failure.callbackId?.toString() }
                    .append("version", failure.version)
                    .appendIf("fullVersion", failure.fullVersion, false) { it != failure.version }
                    .append("code", failure.code)
                    .appendIf("codeName", Failures.failureCodeName(failure.code)) { it != "${failure.code}" }
                    .append("detailedCode", failure.detailedCode)
                    .appendIf("detailedCodeName", ErrorCodes.describe(if (hasLocalOrigin(failure)) failure.code else null, failure.detailedCode)) { it != "${failure.detailedCode}" }
                    .append("supportCode", failure.supportCode())
                    .append("message", failure.message)
                    .append("failureMessage", (failure as? FailureImpl)?.failureMessageValue, false)
                    .append("origin", failure.origin)
                    .append("value", failure.value, false, alternate)
                    .appendIf("unmarshalled", (failure as? FailureImpl)?.isUnmarshalled) { it == true }
                    .append("error", failure.error.takeIf { it !is FailureException }, false, alternate)
                    .append("failure", (failure.error as? FailureException)?.failure, false, alternate)
        }
    }

}
