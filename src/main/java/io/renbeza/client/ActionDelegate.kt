/*
 * Holds the arguments and action type for one action call, checks them, and routes request
 * lifecycle events to overridable handlers. Arguments arrive one at a time through arg, each
 * replacing a preset Unused placeholder, and then initType fixes the action class; once a type is
 * set, arg rejects further arguments. Problems are tracked in the invalid bitmask, with bit 0 for
 * constructor state and bit n for argument n, and are reported through raise; typedArg and format
 * both read that mask. The callOn hooks throw by default, while most on handlers forward to the
 * request handler that the client options supply for this delegate.
 */
package io.renbeza.client

import android.util.Log.ERROR
import android.util.Log.WARN
import io.renbeza.client.domain.CardData
import io.renbeza.client.domain.IntegratorEnvironment
import io.renbeza.client.domain.TransactionType
import io.renbeza.client.meta.activity.PageSettings
import io.renbeza.client.meta.activity.ResponseMessages
import io.renbeza.client.meta.dispatch.CallbackDispatcher
import io.renbeza.client.meta.dispatch.CallbackIdRules
import io.renbeza.client.meta.dispatch.RequestDispatcher
import io.renbeza.client.meta.dispatch.cast
import io.renbeza.client.meta.dispatch.throwError
import io.renbeza.client.meta.dispatch.withPlatformPrefix
import io.renbeza.client.meta.util.formatObject

@Suppress("SpellCheckingInspection", "UNCHECKED_CAST")
open class ActionDelegate(
        @JvmField internal val identifier: Int,
        @JvmField internal val arity: Int,
) : CallbackDelegate() {

    /**
     * Named action identifiers, each taken from the identifier of a PageSettings or
     * ResponseMessages entry.
     */
    object Identifier {
        @JvmStatic
        val getStore = PageSettings.ERROR_2100.identifier
        @JvmStatic
        val getStores = PageSettings.ERROR_2000.identifier
        @JvmStatic
        val getCapabilities = PageSettings.ERROR_4100.identifier
        @JvmStatic
        val getRuntime = PageSettings.ERROR_4200.identifier
        @JvmStatic
        val getRenbezaKey = PageSettings.ERROR_4900.identifier
        @JvmStatic
        val launchRenbeza = PageSettings.ERROR_5000.identifier
        @JvmStatic
        val loginRenbeza = PageSettings.ERROR_3000.identifier
        @JvmStatic
        val loginAtRenbeza = PageSettings.ERROR_3010.identifier
        @JvmStatic
        val configureRenbeza = PageSettings.ERROR_1000.identifier
        @JvmStatic
        val configureAtRenbeza = PageSettings.ERROR_1010.identifier
        @JvmStatic
        val releaseRenbeza = PageSettings.ERROR_9000.identifier
        // transactions
        @JvmStatic
        val paymentTransaction = ResponseMessages.CODE_1000.identifier
        @JvmStatic
        val loyaltyTransaction = ResponseMessages.CODE_2000.identifier
        @JvmStatic
        val refundTransaction = ResponseMessages.CODE_3000.identifier
        @JvmStatic
        val getTransaction = ResponseMessages.CODE_10000.identifier
        @JvmStatic
        val getReceipt = ResponseMessages.CODE_10010.identifier
        @JvmStatic
        val getTransactions = ResponseMessages.CODE_10100.identifier
        @JvmStatic
        val getBatches = ResponseMessages.CODE_10200.identifier
        @JvmStatic
        val cancelTransaction = ResponseMessages.CODE_4000.identifier
        @JvmStatic
        val processPendingTransaction = ResponseMessages.CODE_8000.identifier
    }

    // state

    internal var invalid = 1 // init as dirty

    /**
     * Copied from the request in onRequest and passed as the first value to formatObject in
     * format.
     */
    @JvmField
    internal var requestCode: Long? = null

    /**
     * Drops by one on each arg call, and initType then flips its sign, so a positive value means
     * initType already ran after at least one arg call.
     */
    internal var ctorCalled = 0;

    /**
     * Once this is non-null, arg rejects every further argument.
     */
    internal var type: Class<out Action<*>>? = null;

    /**
     * One Unused placeholder per slot, so a slot counts as filled once arg stores anything there,
     * even null.
     */
    internal val args = ArrayList<Any?>(arity).apply {
        for (i in 0 until arity) {
            add(Unused(i))
        }
    }

    /**
     * Built on first access without locking; uses the dispatcher's integrator environment when one
     * is set.
     */
    internal val environment: IntegratorEnvironment by lazy(LazyThreadSafetyMode.NONE) {
        CallbackDispatcher.integratorEnvironment ?: IntegratorEnvironment.KotlinEnvironment()
    }

    // callbacks

    open fun callOnAbort(request: Request, aborted: Boolean, failure: Failure?): Unit = fail(320)

    /**
     * Like the other callOn hooks, this throws AbstractMethodError through fail by default, but it
     * embeds the callback id with the dc prefix instead of a fixed code.
     */
    open fun callOnCallback(request: Request, data: Any?, chunk: ChunkedList.Chunk?, callbackId: Int, callback: Action.Callback<*>): Unit = fail(callbackId, "dc")

    open fun callOnCardData(request: Request, transactionType: TransactionType, cardData: CardData): Unit = fail(335)

    open fun callOnComplete(manager: Manager<*>, requestCode: Long?, request: Request, produced: Any?): Unit = fail(340)

    open fun callOnFailure(manager: Manager<*>, request: Request, failure: Failure?): Unit = fail(110)

    open fun callOnFinal(manager: Manager<*>, requestCode: Long?, request: Request, produced: Any?): Unit = fail(350)

    open fun callOnProcessing(request: Request, update: String): Unit = fail(330)

    open fun callOnRequest(request: Request): Unit = fail(300)

    open fun callOnRequestOptions(request: Request, options: RequestOptions): Unit = fail(310)

    open fun callOnResult(request: Request, result: Any?, failure: Failure?): Unit = fail(345)

    open fun callOnSuccess(request: Request, result: Any?): Unit = fail(100)

    // global callbacks

    open val earlyResult get() = false

    open val processingUpdates get() = false

    open fun onAbort(request: Request, aborted: Boolean, failure: Failure?) {
        request.manager.client.clientOptions.requestHandler(this)?.onAbort(request, aborted, failure)
    }

    /**
     * Unless overridden, throws through throwError with detailed code 1004 and names the callback
     * via CallbackIdRules.
     */
    open fun onCallback(request: Request, data: Any?, chunk: ChunkedList.Chunk?, callbackId: Int, callback: Action.Callback<*>): Unit = throwError(environment, callback.responseTo(), "app must handle callback: ${CallbackIdRules.nameOf(callbackId)} - $request", 1004)

    open fun onCardData(request: Request, transactionType: TransactionType, cardData: CardData) {}

    /**
     * Source calls are rejected at ERROR level, but the method still routes to the handler's
     * onFinal.
     */
    @Deprecated("As of 1.4.2, use RequestHandler.onFinal", ReplaceWith("onFinal"), level = DeprecationLevel.ERROR)
    open fun onComplete(manager: Manager<*>, requestCode: Long?, request: Request, produced: Any?) {
        @Suppress("DEPRECATION")
        manager.client.clientOptions.requestHandler(this)?.onFinal(manager, requestCode, request, produced)
    }

    /**
     * Requires a non-null failure, because the null assertion throws NullPointerException before
     * raiseFailureException can run.
     */
    open fun onFailure(manager: Manager<*>, request: Request, failure: Failure?) {
        failure!!.raiseFailureException(request)
    }

    open fun onFinal(manager: Manager<*>, requestCode: Long?, request: Request, produced: Any?) {
        manager.client.clientOptions.requestHandler(this)?.onFinal(manager, requestCode, request, produced)
    }

    open fun onProcessing(request: Request, update: String) {
        request.manager.client.clientOptions.requestHandler(this)?.onProcessing(request, update)
    }

    open fun onRequest(request: Request) {
        // The request code is stored before forwarding, so later format output carries it.
        requestCode = request.requestCode
        request.manager.client.clientOptions.requestHandler(this)?.onRequest(request)
    }

    open fun onRequestOptions(request: Request, options: RequestOptions) {
        request.manager.client.clientOptions.requestHandler(this)?.onRequestOptions(request, options)
    }

    /**
     * Does nothing by default, unlike onSuccess, which throws with code 1004 unless overridden.
     */
    open fun onResult(request: Request, result: Any?, failure: Failure?) {
    }

    open fun onSuccess(request: Request, result: Any?) {
        throwError(environment, 100, "app must handle success: $request", 1004)
    }

    // sub-routines

    internal fun <T> typedArg(index: Int, clazz: Class<T>, nullable: Boolean = true): T? {
        // Returns null in four cases: the slot is already flagged, still Unused, null, or of the
        // wrong class. Only the last two set the slot's bit, and null sets it only when nullable
        // is false. For example, arg 2 holding a String and read with java.lang.Integer sets bit 4
        // and returns null, and every later read of that slot returns null at once.
        val value = rawArg(index)
        val bit = argFlag(index)
        return if (invalid != 0 && bit != 0 && (invalid and bit) == bit) {
            // already flagged invalid
            null
        } else if (value is Unused) {
            // not set?
            null
        } else if (value == null) {
            if (nullable) {
                null
            } else {
                invalid = invalid or bit
                null
            }
        } else if (clazz.isInstance(value)) {
            value as T
        } else {
            invalid = invalid or bit
            null
        }
    }

    /**
     * Only arg1 to arg6 and six describe slots exist, so a larger arity is reported through raise
     * with code 1006.
     */
    init {
        if (arity > 6) {
            raise("invalid arity: $arity > 6", ctor = true, detailedCode = 1006)
        }
    }

    internal fun <T> arg1(type: Class<T>, nullable: Boolean = true): T? = typedArg(0, type, nullable)

    internal fun <T> arg2(type: Class<T>, nullable: Boolean = true): T? = typedArg(1, type, nullable)

    internal fun <T> arg3(type: Class<T>, nullable: Boolean = true): T? = typedArg(2, type, nullable)

    internal fun <T> arg4(type: Class<T>, nullable: Boolean = true): T? = typedArg(3, type, nullable)

    internal fun <T> arg5(type: Class<T>, nullable: Boolean = true): T? = typedArg(4, type, nullable)

    internal fun <T> arg6(type: Class<T>, nullable: Boolean = true): T? = typedArg(5, type, nullable)

    /**
     * An out-of-range index yields a fresh Unused instead of throwing, so callers treat it as an
     * unset slot.
     */
    internal fun rawArg(index: Int) = try {
        args[index]
    } catch (e: Exception) {
        Unused(index)
    }

    /**
     * argNumber is 1-based, and every call lowers ctorCalled, including a failing one. An error
     * sets the slot's bit plus DELEGATE_CTOR, is reported with code 1007, and makes the call
     * return false. For example, argNumber 3 maps to index 2 and bit 8, while argNumber 0 gives
     * index -1, whose flag 1 shl 0 is DELEGATE_CTOR itself.
     */
    fun arg(argNumber: Int, arg: Any?): Boolean {
        val index = argNumber - 1;
        val err: Any? = if (type != null) {
            "action type already set: $type"
        } else if (index < 0) {
            "invalid arg index: $argNumber < 1: $arg"
        } else if (index >= arity) {
            // A null beyond the arity is ignored rather than treated as an error.
            if (arg != null) "unexpected arg: $argNumber >= $arity: $arg" else null;
        } else if (rawArg(index) is Unused) {
            try {
                args[index] = arg
                null
            } catch (e: Exception) {
                e
            }
        } else {
            "arg already set: $argNumber = ${rawArg(index)} !~ $arg"
        }
        ctorCalled--
        return if (err != null) {
            invalid = (invalid or argFlag(index)) or DELEGATE_CTOR
            raise(err, true, 1007)
            false
        } else {
            true
        }
    }

    /**
     * Slot index i maps to bit i + 1, which leaves bit 0 for DELEGATE_CTOR; index 0 gives 2,
     * matching ARG1.
     */
    fun argFlag(index: Int) = 1.shl(index + 1)

    @Suppress("MemberVisibilityCanBePrivate")
    fun format(name: String, payload: String?): String {
        var format = withPlatformPrefix(environment, name)
        try {
            format = if (invalid == 0) {
                formatObject(this, format, null, *arrayOf<Any?>(requestCode, payload))
            } else {
                // Yields null for a slot whose bit is clear; a flagged slot shows null, the Unused
                // text, or the value with its qualified class name.
                val describe = { index: Int ->
                    if (invalid != 0 && argFlag(index) != 0 && (invalid and argFlag(index)) == argFlag(index)) {
                        rawArg(index).let { v ->
                            when (v) {
                                null -> "null"
                                is Unused -> v // invalid
                                else -> "<$v>:${v::class.qualifiedName}"
                            }
                        }
                    } else {
                        null
                    }
                }
                // The mask is padded to arity + 1 digits; for example, arity 2 with invalid 5
                // (DELEGATE_CTOR plus ARG2) gives i:101.
                formatObject(this, format, null, *arrayOf<Any?>(
                        requestCode,
                        payload,
                        identifier,
                        javaClass.name,
                        type,
                        arity,
                        ctorCalled,
                        "i:${Integer.toBinaryString(invalid).padStart(arity + DELEGATE_CTOR, '0')}",
                        describe(0), describe(1), describe(2), describe(3), describe(4), describe(5)
                ), alert = true)
            }
        } catch (e: Throwable) {
        }
        return format
    }

    /**
     * Meant to run after the arg calls. A mismatched identifier or a positive ctorCalled sets
     * DELEGATE_CTOR and reports code 1005. A later type that differs from the one already set, or
     * a class that is not an Action, is also reported, and passing the same type changes nothing.
     * The final sign flip makes a repeat call after any arg call take the positive ctorCalled
     * branch.
     */
    @Suppress("unused")
    fun initType(identifier: Int, type: Class<out Action<*>>?) {
        val t1 = this.type
        if (this.identifier != identifier) {
            invalid = invalid or DELEGATE_CTOR
            raise("action identifier mismatch: ${this.identifier} != $identifier", ctor = true, detailedCode = 1005)
        } else if (ctorCalled > 0) {
            invalid = invalid or DELEGATE_CTOR
            // reported in raise
            raise("multiple ctor type init", ctor = true, detailedCode = 1005)
        } else if (type == null || type == Any::class.java) {
            // invalid is at most DELEGATE_CTOR only when no argument bit is set, so argument
            // errors survive initType.
            if (invalid <= DELEGATE_CTOR) {
                invalid = 0
            }
        } else if (type != t1) {
            if (t1 != null) {
                invalid = invalid or DELEGATE_CTOR
                raise("action type already set: $type != t", ctor = true, detailedCode = 1005)
            } else if (!Action::class.java.isAssignableFrom(type)) {
                raise("action type illegal: $type", ctor = true, detailedCode = 1005)
            } else {
                this.type = type
                if (invalid <= DELEGATE_CTOR) {
                    invalid = 0
                }
            }
        }
        // invert
        ctorCalled = -ctorCalled
    }

    /**
     * Passes this delegate to CallbackDispatcher.reportFailure with the reason, the constructor
     * flag and the detailed code.
     */
    fun raise(reason: Any?, ctor: Boolean, detailedCode: Int) {
        CallbackDispatcher.reportFailure(this, reason, ctor, detailedCode)
    }

    fun stringify(name: String) = format(name, null)

    fun stringify(name: String, payload: String?) = format(name, payload)

    /**
     * Uses ? as the name while no type is set.
     */
    override fun toString(): String = stringify(type?.simpleName ?: "?")

    /**
     * Placeholder for an unset slot; position is 1-based, so slot index 0 prints as 1?.
     */
    class Unused(index: Int) {
        @JvmField
        val position = index + 1

        override fun toString() = "$position?"
    }

    /**
     * Resolves the action class from the manager's mapping for identifier. An unknown identifier
     * logs an error and returns null. An unset or Any type adopts the manager's class and logs a
     * warning. An equal type is returned as is, and a different type logs an error and returns
     * null.
     */
    internal fun type(manager: Manager<Action<*>>): Class<out Action<*>>? {
        val manager2 = cast<Action<*>>(manager)
        val tt = manager2.classForId(identifier)
        val t = type
        return if (tt == null) {
            // error, no clue about the type
            manager2.log?.apply {
                if (isLoggable(ERROR)) {
                    log(tag, ERROR, createMessage("Action identifier mismatch: %s -> %s", identifier, manager2.name))
                }
            }
            null
        } else if (t == null || t == Any::class.java) {
            // type not set, take the manager's
            manager2.log?.apply {
                if (isLoggable(WARN)) {
                    log(tag, WARN, createMessage("Action type missing: %s -> %s", identifier, manager2.name))
                }
            }
            // Caches the manager's class so later calls take the equal-type branch.
            type = tt
            tt
        } else if (t == tt) {
            // ok
            tt
        } else {
            // error, type mismatch
            manager2.log?.apply {
                if (isLoggable(ERROR)) {
                    log(tag, ERROR, createMessage("Action type mismatch: %s -> %s != %s -> %s", identifier, tt.javaClass, t.javaClass, manager2.name))
                }
            }
            null
        }
    }
}
