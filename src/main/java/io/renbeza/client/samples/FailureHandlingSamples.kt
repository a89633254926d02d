/*
 * Shows two ways a request failure is handled: by a client-wide FailureHandler, or by the
 * onFailure override of the Action that was queued. Each public sample builds a client whose
 * handler comes from failureHandlerOf wrapping one of the private logging functions, or from a
 * ClientOptions subclass that implements FailureHandler itself. It then queues a request with
 * requestFor together with a method reference that only calls process on the request. Some
 * handlers and overrides throw or raise the failure, which shows what happens when the failure
 * path itself throws. Two samples turn numeric failure codes into readable labels before logging.
 */
package io.renbeza.client.samples

import android.content.Context
import android.util.Log.DEBUG
import io.renbeza.client.Action
import io.renbeza.client.Client
import io.renbeza.client.ClientOptions
import io.renbeza.client.Failure
import io.renbeza.client.FailureHandler
import io.renbeza.client.LogOptions
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.RequestState.SUCCEEDED
import io.renbeza.client.Renbeza
import io.renbeza.client.config.GetRuntime
import io.renbeza.client.defaultCurrency
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Integrator
import io.renbeza.client.domain.LoyaltyToken
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.amountOf
import io.renbeza.client.failureHandlerOf
import io.renbeza.client.transaction.CancelTransaction
import io.renbeza.client.transaction.LoyaltyTransaction
import io.renbeza.client.transaction.PaymentTransaction
import io.renbeza.client.transaction.StoreCard
import java.util.UUID

/** Samples of failure handling. */
@Suppress("unused")
object FailureHandlingSamples {

    /**
     * Used as the processing step for the GetRuntime request in
     * actionAsLambdaFailureHandlerSample. Like every process* helper in this object, it does
     * nothing but start the request.
     */
    private fun processRequestFailure(request: Request) {
        request.process()
    }

    /**
     * Used by actionFailureHandlerSample. A null request is logged as "no request". The final
     * argument separates a request whose state is SUCCEEDED from every other state, so a failure
     * that arrives after a success shows up in the log. The exception attached to the log entry is
     * built with failure.asFailureException(request).
     */
    private fun logDefaultFailure(manager: Manager<*>, request: Request?, failure: Failure) {
        manager.log(failure.asFailureException(request),
                "Default failure handler: %s => caught: %s => request: %s => %s",
                manager, failure, request ?: "no request", if (request?.state == SUCCEEDED) {
            "request still successful"
        } else {
            "request unsuccessful"
        })
    }

    @JvmStatic
    fun clientOptionsUsesFailureHandlerSample(context: Context) {
        // The handler is passed into the client options, so failures that reach the client level
        // are logged through logDefaultFailureDetailed.
        val handler = failureHandlerOf(this::logDefaultFailureDetailed)
        val client = ClientSamples.clientOptionsFailureHandlerSample(context, handler)
        // onSuccess throws AssertionError, so the sample only takes the failure path, and a
        // success surfaces as an error that carries the request text.
        client.transactionManager.requestFor(object : CancelTransaction {
            // Each call creates a new random id, so repeated runs don't reuse a requestId.
            override val requestId = UUID.randomUUID().toString()
            override fun onSuccess(request: Request, result: Transaction) {
                throw AssertionError(request.toString())
            }
        }, this::processUsesRequest)
    }

    private fun processFailureHandlerRequest(request: Request) {
        request.process()
    }

    @JvmStatic
    fun clientOptionsImplementsFailureHandlerSample(context: Context) {
        val integrator = ClientSamples.createIntegratorSample()
        val logOptions = LogOptions(DEBUG)
        // A local class that is both the client options and the failure handler, so no separate
        // failureHandlerOf wrapper is needed.
        class ClientOptionsImplementsSampleOptions(
                context: Context,
                integrator: Integrator,
                logOptions: LogOptions)
            : ClientOptions(context, integrator, logOptions = logOptions), FailureHandler {

            override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
                manager.log(failure.asFailureException(request),
                        "Default failure handler: %s => caught: %s => request: %s => %s",
                        manager, failure, request ?: "no request", if (request?.state == SUCCEEDED) {
                    "request still successful"
                } else {
                    "request unsuccessful"
                })
            }

        }
        // One object supplies both the configuration and, because it implements FailureHandler,
        // the onFailure logic.
        val options = ClientOptionsImplementsSampleOptions(context, integrator, logOptions)
        val client = Renbeza.clientWithOptionsOrNew(options)
        client.transactionManager.requestFor(object : CancelTransaction {
            override val requestId = UUID.randomUUID().toString()
            override fun onSuccess(request: Request, result: Transaction) {
                throw AssertionError(request.toString())
            }
        }, this::processOptionsRequest)
    }

    /**
     * Same output as logDefaultFailure. This copy is the handler passed in
     * clientOptionsUsesFailureHandlerSample.
     */
    private fun logDefaultFailureDetailed(manager: Manager<*>, request: Request?, failure: Failure) {
        manager.log(failure.asFailureException(request),
                "Default failure handler: %s => caught: %s => request: %s => %s",
                manager, failure, request ?: "no request", if (request?.state == SUCCEEDED) {
            "request still successful"
        } else {
            "request unsuccessful"
        })
    }

    private fun processExceptionSampleRequest(request: Request) {
        request.process()
    }

    /**
     * Logs the failure and then always throws IllegalStateException, so any failure that reaches
     * this handler ends with an exception thrown from the handler itself.
     */
    private fun logAndThrowDefaultFailure(manager: Manager<*>, request: Request?, failure: Failure?) {
        manager.log("FailureHandler.onFailure called: %s -> %s", failure, request ?: "no request")
        throw IllegalStateException("Raised from default failure handler")
    }

    @JvmStatic
    fun actionFailureHandlerExceptionSample(context: Context, throwFromAction: Boolean = true) {
        val handler = failureHandlerOf(this::logAndThrowDefaultFailure)
        val client = ClientSamples.clientOptionsFailureHandlerSample(context, handler)
        client.transactionManager.requestFor(object : CancelTransaction {
            override val requestId = UUID.randomUUID().toString()

            override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
                manager.log("Action.onFailure called: %s -> %s => %s", failure, request ?: "no request",
                        if (request?.state == SUCCEEDED) "request still successful" else "request unsuccessful")
                // With throwFromAction false, a plain IllegalStateException is thrown. With the
                // default true, the failure goes to raiseFailureException with the request
                // instead.
                if (!throwFromAction) {
                    throw IllegalStateException("Raised from Action.onFailure")
                }
                failure.raiseFailureException(request)
            }

            override fun onSuccess(request: Request, result: Transaction) {
                throw AssertionError(request.toString())
            }
        }, this::processExceptionSampleRequest)
    }

    private fun processFailureExceptionRequest(request: Request) {
        request.process()
    }

    /**
     * Logs in the same format as the Action overrides and then hands the failure to
     * raiseFailureException rather than throwing a new exception.
     */
    private fun logAndRaiseFailure(manager: Manager<*>, request: Request?, failure: Failure) {
        manager.log("FailureHandler.onFailure called: %s -> %s => %s", failure, request ?: "no request",
                if (request?.state == SUCCEEDED) "request still successful" else "request unsuccessful")
        failure.raiseFailureException(request)
    }

    @JvmStatic
    fun actionFailureHandlerFailureExceptionSample(context: Context, throwFromAction: Boolean = true) {
        val handler = failureHandlerOf(this::logAndRaiseFailure)
        val client = ClientSamples.clientOptionsFailureHandlerSample(context, handler)
        client.transactionManager.requestFor(object : CancelTransaction {
            override val requestId = UUID.randomUUID().toString()

            // Same branching as in actionFailureHandlerExceptionSample. Here, though, the
            // client-level handler is logAndRaiseFailure, not a handler that throws
            // IllegalStateException.
            override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
                manager.log("Action.onFailure called: %s -> %s => %s", failure, request ?: "no request",
                        if (request?.state == SUCCEEDED) "request still successful" else "request unsuccessful")
                if (!throwFromAction) {
                    throw IllegalStateException("Raised from Action.onFailure")
                }
                failure.raiseFailureException(request)
            }

            override fun onSuccess(request: Request, result: Transaction) {
                throw AssertionError(request.toString())
            }
        }, this::processFailureExceptionRequest)
    }

    @JvmStatic
    fun actionFailureHandlerSample(context: Context, throwFromAction: Boolean = true) {
        val handler = failureHandlerOf(this::logDefaultFailure)
        val client = ClientSamples.clientOptionsFailureHandlerSample(context, handler)
        client.transactionManager.requestFor(object : CancelTransaction {
            override val requestId = UUID.randomUUID().toString()

            override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
                // The order depends on the flag. With throwFromAction false, the failure is raised
                // before anything is logged. With the default true, only the log call runs.
                if (!throwFromAction) {
                    failure.raiseFailureException(request)
                }
                manager.log(failure.asFailureException(request), "Action failure handler: %s => caught: %s => request: %s => %s", manager, failure, request
                        ?: "no request",
                        if (request?.state == SUCCEEDED) "request still successful" else "request unsuccessful")
            }

            override fun onSuccess(request: Request, result: Transaction) {
                throw AssertionError(request.toString())
            }
        }, this::processFailureHandlerRequest)
    }

    private fun processTransactionRequest(request: Request) {
        request.process()
    }

    /**
     * Builds a label from failure.code, and a null failure gives "success". failureMessage is
     * preferred, with message as the fallback. For example, code 1010 with failureMessage "x" logs
     * "duplicated - x", and an unlisted code such as 42 gives "failure".
     */
    private fun logTransactionFailureDetailed(logger: Logger, transaction: Transaction?, failure: Failure?) {
        val message = failure?.failureMessage ?: failure?.message
        val code = when (failure?.code) {
            null -> "success"
            1100 -> "cancelled"
            1000 -> "declined"
            1010 -> "duplicated"
            1200 -> "failed"
            1300 -> "incomplete"
            2900 -> "not authenticated"
            2950 -> "not configured"
            2960 -> "configuration expired"
            460 -> "module failure"
            else -> "failure"
        } + if (message != null) " - $message" else ""
        // A null transaction logs the failure's requestId, or "no request" when there is no
        // failure. Otherwise the transaction's state and the transaction itself are logged.
        when (transaction) {
            null -> logger("Transaction %s: %s", code, failure?.requestId ?: "no request")
            else -> logger("Transaction %s: %s => %s", code, transaction.state, transaction)
        }
    }

    private fun processOptionsRequest(request: Request) {
        request.process()
    }

    private fun processUsesRequest(request: Request) {
        request.process()
    }

    private fun logSuppressedFailure(manager: Manager<*>, request: Request?, failure: Failure?) {
        manager.log("FailureHandler.onFailure suppressing failure: %s -> %s => %s", failure, request ?: "no request",
                if (request?.state == SUCCEEDED) "request still successful" else "request unsuccessful")
    }

    /**
     * An empty traits list means every runtime trait passed; in that case the client's readiness
     * is reported. A non-empty list logs its size and contents, for example "Got 2 invalid runtime
     * trait(s)".
     */
    private fun logRuntimeTraits(logger: Logger, client: Client, request: Request, traits: List<*>) {
        when {
            traits.isEmpty() -> {
                logger("All runtime traits valid: %s", request)
                val capabilities = client.clientManager.capabilities
                // The comparison with true treats null capabilities, null readiness and a false
                // ready flag the same way, as not ready. Because of this, capabilities can be used
                // without a null check in the else branch.
                if (capabilities?.readiness?.ready != true) {
                    logger("Renbeza not ready to process transactions: %s", capabilities?.readiness)
                } else {
                    logger("Renbeza ready to process transactions in: %s -> %s", capabilities.store, capabilities.readiness)
                }
            }
            else -> logger("Got %d invalid runtime trait(s): %s -> %s", traits.size, traits, request)
        }
    }

    @JvmStatic
    fun actionAsLambdaFailureHandlerSample(context: Context, integrator: Integrator): Boolean {
        // logSuppressedFailure only logs and never throws, so failures that reach the client level
        // stop there.
        val client = ClientSamples.clientOptionsFailureHandlerSample(context, failureHandlerOf(this::logSuppressedFailure), integrator)
        val log = client.log
        // Returns the Boolean result of requestFor. The GetRuntime lambda receives the request and
        // its list of invalid traits.
        return client.configManager.requestFor(GetRuntime { request, traits ->
            logRuntimeTraits(log, client, request, traits)
        }, this::processRequestFailure)
    }

    @JvmStatic
    fun transactionOnFailureSample(client: Client, storeCard: StoreCard? = null, surcharge: Boolean? = null) {
        val log = client.log
        client.transactionManager.requestFor(object : LoyaltyTransaction {
            // The amount is 2_00 in the currency that defaultCurrency returns, with "DKK" passed
            // as its argument.
            override val amount = amountOf(2_00, client.clientManager.capabilities.defaultCurrency("DKK"))
            // Custom getters return the constructor arguments, and these may be null.
            override val storeCard get() = storeCard
            override val surcharge get() = surcharge
            // Answers the amount request at once with the fixed amount; the loyalty token is
            // ignored.
            override fun onAmount(request: Request, loyaltyToken: LoyaltyToken, callback: Action.Callback<Amount>) {
                callback(request, amount)
            }

            // Extends the code table of logTransactionFailureDetailed with store card, surcharge,
            // changed amount and loyalty codes. For example, 1600 with message "m" becomes
            // "cancelled, surcharge rejected - m". The local code hides the parameter and holds
            // the finished label.
            private fun logResult(request: Request?, code: Int?, message: String?, transaction: Transaction?) {
                val code = when (code) {
                    null -> "success"
                    1100 -> "cancelled"
                    1000 -> "declined"
                    1010 -> "duplicated"
                    1200 -> "failed"
                    1300 -> "incomplete"
                    1550 -> "store card failed"
                    1510 -> "cancelled, store card rejected"
                    1500 -> "store card unavailable"
                    1600 -> "cancelled, surcharge rejected"
                    1410 -> "cancelled, changed amount rejected"
                    1400 -> "loyalty unavailable"
                    2900 -> "not authenticated"
                    2950 -> "not configured"
                    460 -> "module failure"
                    2960 -> "configuration expired"
                    else -> "failure"
                } + if (message != null) " - $message" else ""
                // Logs the request's string form, or "no request" when it is null.
                val requestId = request?.let { request } ?: "no request"
                when (transaction) {
                    null -> log("Transaction %s: %s", code, requestId)
                    else -> log("Transaction %s: %s -> %s => %s", code, requestId, transaction.state, transaction)
                }
            }

            // Takes the Transaction attached to the failure, if there is one, so a failed
            // transaction's state can still be logged.
            override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
                logResult(request, failure.code, failure.failureMessage ?: failure.message,
                        failure.get(Transaction::class.java))
            }

            // Passing a null code makes logResult label the result "success".
            override fun onSuccess(request: Request, result: Transaction) {
                logResult(request, null, null, result)
            }
        }, this::processTransactionRequest)
    }

    @JvmStatic
    fun transactionOnFailureCallSample(client: Client) {
        val log = client.log
        // The callback form of PaymentTransaction. The lambda receives a nullable transaction and
        // a nullable failure, and logTransactionFailureDetailed separates success from failure by
        // whether the failure's code is null.
        PaymentTransaction.call(
                client.transactionManager, amountOf(2_00, client.clientManager.capabilities.defaultCurrency("DKK")),
                callback = { transaction, failure -> logTransactionFailureDetailed(log, transaction, failure) })
    }
}
