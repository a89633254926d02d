/*
 * Dispatches transaction actions (payment, loyalty, refund, single and bulk transaction queries,
 * receipts, batches, cancellation and pending processing) through the shared request dispatcher.
 * Response message ids, action classes and per-type ActionMeta (parameters, timeouts, privileges,
 * callbacks) are kept in three parallel tables, and createOperation packs each action's fields
 * into ActionArguments. Options read from a bundle are checked against the peer's protocol
 * version: unsupported ones are counted and logged, and unknown application ids fail the request.
 * Raw failures are translated into mapped codes, with the stored transaction attached. Card-data
 * and loyalty-token messages resume running requests, and cancellability is decided from the
 * acquirer terminal's cancellation policy.
 */
package io.renbeza.client.meta.marshalling

import io.renbeza.client.contains
import io.renbeza.client.domain.batchTypeOf
import io.renbeza.client.rootCause
import io.renbeza.client.supportedLanguages
import android.os.PersistableBundle
import io.renbeza.client.ClientCompatibility
import io.renbeza.client.Privileges
import io.renbeza.client.Action
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.RequestState
import io.renbeza.client.Tier
import io.renbeza.client.domain.LoyaltyToken
import io.renbeza.client.domain.PaymentProcessor
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.TransactionStates
import io.renbeza.client.domain.TransactionTypes
import io.renbeza.client.meta.dispatch.ActionArguments
import io.renbeza.client.meta.dispatch.ActionMeta
import io.renbeza.client.meta.dispatch.BaseDescriptor
import io.renbeza.client.meta.dispatch.ClientRequest
import io.renbeza.client.meta.dispatch.FailureImpl
import io.renbeza.client.meta.dispatch.PrivilegeExpressions
import io.renbeza.client.meta.dispatch.ProcessedRequest
import io.renbeza.client.meta.dispatch.ProcessingPolicy
import io.renbeza.client.meta.dispatch.ProtocolVersions
import io.renbeza.client.meta.dispatch.RequestDispatcher
import io.renbeza.client.meta.dispatch.RequestOptionsImpl
import io.renbeza.client.meta.dispatch.RequestRegistry
import io.renbeza.client.meta.dispatch.ResponseCallback
import io.renbeza.client.meta.dispatch.failureCode
import io.renbeza.client.meta.dispatch.RenbezaCapabilities
import io.renbeza.client.meta.terminal.AidImpl
import io.renbeza.client.domain.CancellationPolicy
import io.renbeza.client.meta.terminal.CardReadout
import io.renbeza.client.meta.terminal.StoredTransaction
import io.renbeza.client.meta.bundle.detailedResultCodeOf
import io.renbeza.client.meta.bundle.RequestSender
import io.renbeza.client.meta.activity.ResponseMessages
import io.renbeza.client.meta.n.p.b.OptionKeys
import io.renbeza.client.meta.bundle3.getValue
import io.renbeza.client.meta.bundle3.MessageId
import io.renbeza.client.meta.bundle3.MessageRecord
import io.renbeza.client.meta.bundle3.MessageRecord as RequestId
import io.renbeza.client.transaction.CancelTransaction
import io.renbeza.client.transaction.CardTransactionAction
import io.renbeza.client.transaction.GetBatches
import io.renbeza.client.transaction.GetReceipt
import io.renbeza.client.transaction.GetTransaction
import io.renbeza.client.transaction.GetTransactions
import io.renbeza.client.transaction.LoyaltyTransaction
import io.renbeza.client.transaction.PaymentTransaction
import io.renbeza.client.transaction.ProcessPendingTransaction
import io.renbeza.client.transaction.RefundTransaction
import io.renbeza.client.transaction.TransactionAction
import io.renbeza.client.transaction.TransactionManager
import io.renbeza.client.transaction.TransactionRequestOptions
import kotlin.LazyThreadSafetyMode
import kotlin.Pair
import io.renbeza.client.meta.util.versionOf
import java.util.Locale

/**
 * API for managing transactions.
 */
internal class TransactionRequestManager(requests: RequestRegistry<TransactionAction<*>>)
    : RequestDispatcher<TransactionAction<*>>(requests), TransactionManager, ProcessingPolicy {

    /**
     * A getter with no backing field, so every read returns 10.
     */
    override val concurrencyLimit: Int get() = 10

    /**
     * Built on first use without locking (NONE mode). createFailure tests each mapped code against
     * it to decide whether the attached stored transaction is marked cancelled.
     */
    val cancelledCodes by lazy(LazyThreadSafetyMode.NONE) { SupportedCodes() }

    /**
     * Turns a raw reason into a FailureImpl. Codes already in 1000..1999 pass through, and
     * non-client requests go to the base class. Otherwise a mapped code is derived from the root
     * cause's code and detailed code, its message code and the result. A mapped code yields a new
     * remote-tier failure carrying the stored transaction. With no mapped code, the base class
     * decides.
     */
    override fun createFailure(reason: Any?, request: Request, result: Any?, callbackId: Int?): FailureImpl {
        // A null reason is replaced by the text "no result" before wrapping.
        val failure = FailureImpl.fromReason(reason ?: "no result", request)
        // The upper bound is exclusive: 1400 returns unchanged, while 2000 or 12000 goes on to
        // mapping.
        if (failure.code in 1000 until 2000) return failure

        if (request !is ClientRequest) return super.createFailure(failure, request, result, callbackId)

        // If the root cause is not a FailureImpl, localFailure is null and every branch below that
        // tests its code fails.
        val localFailure = failure.rootCause() as? FailureImpl
        val message = localFailure?.findFailureMessage(false)

        val messageCode = message?.messageCode

        // The first matching branch wins. For example, code 12000 with detailed code 5025 maps to
        // 1400 whatever the result is, because the result is only examined from the
        // StoredTransaction branch on.
        val mappedCode = when {
            localFailure?.code == 12000 && localFailure.detailedCode == 5020 -> 1400
            localFailure?.code == 12000 && localFailure.detailedCode == 5025 -> 1400
            localFailure?.code == 12000 && messageCode == TransactionResults.failedMessageCode() -> 1400
            localFailure?.code == 12500 && localFailure.detailedCode == 2121 -> 1400

            // These three root codes map on the code alone, ahead of any look at the result.
            localFailure?.code == 12010 -> 1800
            localFailure?.code == 12020 -> 1810
            localFailure?.code == 12030 -> 1300

            // Reached only for a StoredTransaction result whose request's chunk policy is not
            // suppressed. The transaction state picks the sub-mapping.
            result is StoredTransaction && !request.chunkPolicy.suppressed -> when (result.state) {
                // A decline maps to 1010 when the message code is the declined code or the
                // detailed code is -4864, and otherwise to 1000.
                TransactionStates.DECLINED -> when (messageCode) {
                    TransactionResults.declinedMessageCode() -> 1010
                    else -> when (localFailure?.detailedCode) {
                        -4864 -> 1010
                        else -> 1000
                    }
                }
                // A transaction still processing maps to 1300, the same code the root code 12030
                // gives.
                TransactionStates.PROCESSING -> 1300
                else -> when (localFailure?.detailedCode) {
                    5510 -> 1410
                    5520 -> 1510
                    5540 -> 1600
                    5030 -> 1500
                    5031, 5032 -> 1550
                    else -> when {
                        // With no detailed-code match, a cancelled state or root code 900 gives
                        // 1100 and anything else gives 1200. The semicolons only end the branch
                        // expressions.
                        result.state == TransactionStates.CANCELLED -> 1100;
                        localFailure?.code == 900 -> 1100;
                        else -> 1200
                    }
                }
            }

            // Without a result, root code 900 still maps to 1100 unless the chunk policy is
            // suppressed.
            result == null && !request.chunkPolicy.suppressed && localFailure?.code == 900 -> 1100

            // Catches a non-null result that is not a StoredTransaction, and a StoredTransaction
            // on a suppressed request. Both leave the code unmapped.
            result != null -> null

            else -> when {
                // Here the result is null. A suppressed request or one with no sequence stays
                // unmapped, and any other maps to 1300.
                request.chunkPolicy.suppressed -> null
                request.sequence == null -> null
                else -> 1300
            }
        }

        val f = when {
            mappedCode != null -> {
                val code = failureCode(mappedCode)
                // Null when there is no local failure, so the new failure then has no detailed
                // code.
                val errorCode = localFailure?.detailedResultCodeOf()

                // Keeps the request's id and the caller's callback id. The message and error come
                // from the root cause when present and fall back to the outer failure.
                FailureImpl(
                        requestId = request.requestId,
                        callbackId = callbackId,
                        code = code,
                        detailedCode = errorCode,
                        origin = Tier.REMOTE,
                        message = localFailure?.message ?: failure.message,
                        error = localFailure?.error ?: failure.error)

                .also { f ->
                    var stored = result as? StoredTransaction
                    // Some mapped codes imply that the stored transaction ended up cancelled
                    if (mappedCode in cancelledCodes)
                        stored = stored.withState(TransactionStates.CANCELLED)
                    // The value may be null when the result was not a StoredTransaction.
                    f.setValue(stored)
                    // The transaction's diagnostic message, when present, replaces the localized
                    // message. With no stored transaction, the message is used.
                    f.setFailureMessage(stored?.diagnosticMessage ?: message)
                }

            }
            else ->
                super.createFailure(failure, request, result, callbackId)
        }
        return f
    }

    /**
     * Each request id gets its own options object, seeded with the client's application options.
     */
    override fun createOptions(requestId: RequestId) = TransactionRequestOptionsImpl(client.options.application, requestId)

    /**
     * The custom getter builds a new RequestSender and TransactionMarshaller on every access
     * instead of caching one.
     */
    override val registry get() = RequestSender<TransactionAction<*>>(this, TransactionMarshaller(client, log))

    /**
     * Card transactions take the transaction request id from the request itself, and the other
     * listed actions take the id they carry. GetTransactions, GetBatches and any unlisted action
     * give null.
     */
    override fun describe(request: ClientRequest) = when (val action = request.info.action) {
        is ProcessPendingTransaction -> action.requestId
        is CardTransactionAction<*> -> request.transactionRequestId
        is GetTransaction -> action.requestId
        is GetReceipt -> action.requestId
        is CancelTransaction -> action.requestId
        else -> null
    }

    /**
     * Takes the first request that filterRequests returns for StageResolver. It returns that
     * request's transaction request id only while its cancellation window is open, and null if
     * there is no request or no id.
     */
    fun findLatestRequestId(): String? {
        val request = filterRequests(StageResolver).firstOrNull() ?: return null
        val action = request.transactionRequestId ?: return null

        // fallback = true means a processor with no known cancellation policy counts as still
        // cancellable.
        if (checkCancellationWindow(request.processor, request.createdMillis, fallback = true).first) {
            return action
        }

        return null
    }

    /**
     * The cast throws ClassCastException for any other options type. Locale, amount ISO codes and
     * card selection are copied only when their keys are present. The terminal's supported
     * application ids replace options.applicationIds only when every link of the capabilities
     * chain is non-null.
     */
    override fun applyLocale(options: RequestOptionsImpl, request: PersistableBundle): RequestOptionsImpl {
        options as TransactionRequestOptionsImpl
        // The stored value is parsed as a BCP 47 language tag.
        request.getValue(OptionKeys.locale)?.let { options.appLocale = Locale.forLanguageTag(it) }
        request.getValue(OptionKeys.amountIsoCodes)?.let { options.amountIsoCodes = it }
        request.getValue(OptionKeys.cardSelection)?.let { options.cardSelection = it }
        // Unconditional, so a missing key still overwrites batchType with whatever batchTypeOf
        // returns for null.
        options.batchType = batchTypeOf(request.getValue(OptionKeys.batchType))
        client.clientManager.capabilities?.terminal?.supportedApplicationIds?.values?.let { options.applicationIds = it }
        return super.applyLocale(options, request)
    }

    /**
     * Returns null when the action cannot be wrapped or has no meta class. Otherwise the resolved
     * action's fields are passed positionally: six extra values for loyalty and payment, three for
     * refund, one request id for single-transaction actions, and none for unlisted types.
     */
    override fun createOperation(action: TransactionAction<*>, operation: Int): ActionArguments<TransactionAction<*>>? {
        val resolved = TransactionFactory.wrapAction(action, this) ?: return null
        val meta = actionClassOf(resolved) ?: return null

        // Dispatches on the wrapped action, not the one passed in, so the argument types follow
        // the wrapper.
        return when (resolved) {

            is LoyaltyTransaction ->
                ActionArguments(resolved, meta, operation, resolved.amount, resolved.scheme, resolved.posReferenceNumber, resolved.storeCard, resolved.surcharge, resolved.tipping)

            is PaymentTransaction ->
                ActionArguments(resolved, meta, operation, resolved.amount, resolved.scheme, resolved.posReferenceNumber, resolved.storeCard, resolved.surcharge, resolved.tipping)

            is RefundTransaction ->
                ActionArguments(resolved, meta, operation, resolved.amount, resolved.scheme, resolved.posReferenceNumber)

            is GetTransaction ->
                ActionArguments(resolved, meta, operation, resolved.requestId)

            is GetReceipt ->
                ActionArguments(resolved, meta, operation, resolved.requestId)

            is GetTransactions ->
                ActionArguments(resolved, meta, operation, resolved.origin, resolved.batchNumber, resolved.entity)

            is CancelTransaction ->
                ActionArguments(resolved, meta, operation, resolved.requestId ?: findLatestRequestId()
                        ?: FailureImpl(code = 1800, detailedCode = 1002, message = "!latest"))

            is ProcessPendingTransaction ->
                ActionArguments(resolved, meta, operation, resolved.requestId)

            else ->
                ActionArguments<TransactionAction<*>>(resolved, meta, operation)
        }
    }

    /**
     * Only transaction options are checked here. The count of unsupported options is logged but
     * never fails the request. From Version_2_2 on, unknown application ids return a failure
     * directly and skip the base check. Every other path falls through to the base class.
     */
    override fun logUnsupportedOptions(options: RequestOptionsImpl, capabilities: RenbezaCapabilities): FailureImpl? {

        if (options is TransactionRequestOptionsImpl) {

            // An app version that cannot be parsed counts as the oldest one.
            val v = (capabilities.descriptor as? BaseDescriptor)?.version ?: versionOf(0, 0, 0)

            // Each unsupported feature adds one, not each id. For example, below Version_1_7 with
            // title 200 set, a non-null text 100, a card selection and no application ids, the sum
            // is 3.
            fun logUnsupported(): Int {
                var sum = 0

                val titles = options.appTitles
                val texts = options.appTexts

                // Support for custom texts (backward compat)
                if (v < ProtocolVersions.Version_1_9_13) {

                    // containsKey counts the key even when it is mapped to null.
                    if (titles.containsKey(120) || texts.containsKey(120))
                        sum += 1;

                    // The version blocks nest, so an older peer accumulates every check for all
                    // newer ranges.
                    if (v < ProtocolVersions.Version_1_9_1) {

                        // Unlike the containsKey checks, id 100 counts only when its title or text
                        // value is non-null.
                        val isCustomised: (Any?) -> Boolean = { it != null }

                        if (v < ProtocolVersions.Version_1_7) {

                            if (titles.containsKey(200) || texts.containsKey(200))
                                sum += 1

                            if (isCustomised(titles[100]) || isCustomised(texts[100]))
                                sum += 1
                        }

                        if (titles.containsKey(110) || texts.containsKey(110))
                            sum += 1;
                    }
                } else {

                    // Support for custom texts IDs
                    val supportedLocalizedTextIds = capabilities.supportedLocalisedTextIds
                    // Any title or text id outside the supported set adds a single 1, however many
                    // ids are unknown.
                    if (!supportedLocalizedTextIds.containsAll(titles.keys) ||
                        !supportedLocalizedTextIds.containsAll(texts.keys))
                        sum += 1;
                }

                // Support for Locale
                val locale = options.appLocale
                val language = locale?.language
                // The locale is checked only from Version_1_8 on, and only when a language is set.
                if (v >= ProtocolVersions.Version_1_8 && language != null &&
                    !capabilities.supportedLanguages().contains(language)
                ) sum += 1

                // Below Version_2_2, card selection and a non-empty application id list each count
                // once. From that version on, application ids are validated separately below.
                if (v < ProtocolVersions.Version_2_2) {
                    if (options.cardSelection != null) sum += 1

                    if (options.applicationIds.isNotEmpty()) sum += 1
                }

                return sum;
            }

            logUnsupported().let { i ->

                val log = log
                // Logs only when a logger exists, at least one option is unsupported and level 5
                // is enabled.
                if (log != null && i > 0 && log.isLoggable(5)) {
                    // toLogMessage may return null, in which case nothing is logged.
                    log.toLogMessage("%d unsupported transaction request option(s): %s -> %s", i, v, options)
                            ?.let { event -> log.log(log.tag, 5, event) }
                }
            }

            if (v >= ProtocolVersions.Version_2_2) {

                // An id survives only if it is an AidImpl that capabilities know. Any id of
                // another type is always reported.
                val unsupportedAppIds = options.applicationIds.filterNot { id ->

                    id is AidImpl && capabilities.get(id.aid) != null
                }

                if (unsupportedAppIds.isNotEmpty())
                    // The failure lists every rejected id and is returned instead of the
                    // base-class result.
                    return FailureImpl(
                            code = 320,
                            detailedCode = 1035,
                            severity = 70,
                            message = "unsupported application id(s): ${unsupportedAppIds.map { id -> id.aid }}")
            }
        }

        return super.logUnsupportedOptions(options, capabilities)
    }

    /**
     * The nine message ids here match the nine classes in actionClass and lookup. Any other id
     * gives null.
     */
    override fun classForMessage(messageId: MessageId): Class<out TransactionAction<*>>? = when (messageId) {
        ResponseMessages.loyaltyTransaction -> LoyaltyTransaction::class.java
        ResponseMessages.paymentTransaction -> PaymentTransaction::class.java
        ResponseMessages.getTransaction -> GetTransaction::class.java
        ResponseMessages.refundTransaction -> RefundTransaction::class.java
        ResponseMessages.getReceipt -> GetReceipt::class.java
        ResponseMessages.getTransactions -> GetTransactions::class.java
        ResponseMessages.getBatches -> GetBatches::class.java
        ResponseMessages.cancelTransaction -> CancelTransaction::class.java
        ResponseMessages.processPendingTransaction -> ProcessPendingTransaction::class.java
        else -> null
    }

    /**
     * The is checks run in order and the first match wins, so a subtype of an earlier class
     * resolves to that earlier class.
     */
    override fun actionClass(action: TransactionAction<*>): Class<out TransactionAction<*>>? = when (action) {
        is LoyaltyTransaction -> LoyaltyTransaction::class.java
        is PaymentTransaction -> PaymentTransaction::class.java
        is RefundTransaction -> RefundTransaction::class.java
        is GetTransaction -> GetTransaction::class.java
        is GetReceipt -> GetReceipt::class.java
        is GetTransactions -> GetTransactions::class.java
        is GetBatches -> GetBatches::class.java
        is CancelTransaction -> CancelTransaction::class.java
        is ProcessPendingTransaction -> ProcessPendingTransaction::class.java
        else -> null
    }

    /**
     * Looks up the cancellation policy of the processor's acquirer terminal and asks it for the
     * remaining time, with the clock moved back by 10000 ms. The first element is true when that
     * time is positive. It takes fallback when there are no capabilities, no terminal, no policy
     * or no remaining time. The policy is returned as well so callers can read its latest setting.
     */
    fun checkCancellationWindow(processor: PaymentProcessor?, transactionDate: Long, time: Long = System.currentTimeMillis(), fallback: Boolean): Pair<Boolean, CancellationPolicy?> {
        val policy = client.clientManager.capabilities?.terminal?.acquirerTerminal(processor)?.cancellationPolicy
        // Leaves a 10 second margin before the cancellation window closes
        val remaining = policy?.remainingTime(transactionDate, time - 10000L)
        return Pair(remaining?.let { it > 0 } ?: fallback, policy)
    }

    /**
     * The cast assumes a card transaction action, which onMessage checks before calling. 335 is
     * passed to dispatchCallback as given.
     */
    fun resumeCardTransaction(request: ClientRequest, cardData: CardReadout) {
        dispatchCallback(request, 335) {
            // A refund reads the card for a refund, every other card transaction for a purchase.
            (request.action as CardTransactionAction<*>).onCardData(request,
                    if (request.action is RefundTransaction) TransactionTypes.REFUND else TransactionTypes.PURCHASE, cardData)
        }
    }

    /**
     * Wraps the caller's callback and param in a RequestWrapper and gets a typed delegate from the
     * request. The cast assumes a LoyaltyTransaction, which onMessage checks before calling.
     */
    fun startLoyaltyRequest(
            request: ClientRequest,
            message: MessageRecord,
            loyaltyToken: LoyaltyToken,
            param: ActionMeta.Param,
            callback: (Request, MessageRecord, Any?, ActionMeta.Param?, PersistableBundle?, Any?, Boolean) -> Int?) {

        request.obtainDelegate<Amount?, ResponseCallback<Amount?>>(RequestWrapper(request, callback, param)).also { created ->

            // The action answers the loyalty token with the amount through the created callback.
            @Suppress("UNCHECKED_CAST")
            (request.action as LoyaltyTransaction).onAmount(request, loyaltyToken, created as Action.Callback<Amount>)
        }
    }

    /**
     * Only completed payment, loyalty and pending-processing requests with a known processor
     * qualify. Their completion time serves as the transaction date, with no latest preference and
     * an open-window fallback.
     */
    override fun accept(processed: ProcessedRequest<*>, time: Long): Boolean {

        // A fresh array is built on every call, and membership uses equals.
        if (processed.requestKey.messageId in arrayOf(ResponseMessages.paymentTransaction, ResponseMessages.loyaltyTransaction, ResponseMessages.processPendingTransaction)) {

            if (processed.state != RequestState.COMPLETED) return false

            val processor = processed.processor ?: return false

            return canCancelRequest(
                    processed.transactionRequestId,
                    processor,
                    processed.completed,
                    time,
                    null,
                    true)
        }

        return false
    }

    /**
     * Requires an id, the CANCELLATION privilege and an open window. After that the policy's
     * latest setting decides. With FULL, a null latest gives fallback and otherwise latest itself.
     * A null setting gives true only for latest == true and otherwise fallback. Any other setting
     * allows the cancellation.
     */
    fun canCancelRequest(transactionRequestId: String?, processor: PaymentProcessor?, transactionDate: Long, time: Long, latest: Boolean?, fallback: Boolean): Boolean {

        if (transactionRequestId == null) return false

        if (!client.contains(Privileges.CANCELLATION)) return false

        val (allowed, policy) = checkCancellationWindow(processor, transactionDate, time, fallback)

        if (!allowed) return false

        // The null branch covers both a missing policy and a policy whose latest is null.
        return when (policy?.latest) {
            ClientCompatibility.FULL -> when (latest == null) {
                true -> fallback; else -> latest
            }
            null -> if (true == latest) true else fallback
            else -> true
        }
    }

    /**
     * Builds the meta for each supported type: parameter descriptors, timeout and duration limits
     * in milliseconds, callback messages, required privileges and optional resolvers or option
     * handlers. Unknown types give null.
     */
    override fun lookup(type: Class<out TransactionAction<*>>, internal: Boolean): ActionMeta<TransactionAction<*>>? = when {
        // Differs from payment in param1's flag, a longer 300000 ms timeout, an extra loyaltyToken
        // callback and a single PURCHASE privilege with no resolver.
        type == LoyaltyTransaction::class.java ->
            ActionMeta(type, internal, ResponseMessages.loyaltyTransaction, false,
                    param1 = ActionMeta.Param.ofOrdinal1(false),
                    param2 = ActionMeta.Param.ofOrdinal2(true),
                    param3 = ActionMeta.Param.ofOrdinal3(true, 3, 32),
                    param4 = ActionMeta.Param.ofOrdinal4(true, privilege = Privileges.STORE_CARD, version = ProtocolVersions.Version_1_7),
                    param5 = ActionMeta.Param.ofOrdinal5(true, version = ProtocolVersions.Version_1_9_1),
                    param6 = ActionMeta.Param.ofOrdinal6(true, version = ProtocolVersions.Version_1_9_13),
                    timeout = 300000L,
                    durationLimit = 30000L,
                    callback = arrayOf(
                            ResponseMessages.loyaltyToken to ActionMeta.Param.ofFlag(),
                            ResponseMessages.cardData to true),
                    privileges = PrivilegeExpressions.of(Privileges.PURCHASE))
        // Either PURCHASE or PURCHASE_LATE_AMOUNT grants access, and RequestPresenceChecker
        // resolves which one applies.
        type == PaymentTransaction::class.java ->
            ActionMeta(type, internal, ResponseMessages.paymentTransaction, false,
                    param1 = ActionMeta.Param.ofOrdinal1(true),
                    param2 = ActionMeta.Param.ofOrdinal2(true),
                    param3 = ActionMeta.Param.ofOrdinal3(true, 3, 32),
                    param4 = ActionMeta.Param.ofOrdinal4(true, privilege = Privileges.STORE_CARD, version = ProtocolVersions.Version_1_7),
                    param5 = ActionMeta.Param.ofOrdinal5(true, version = ProtocolVersions.Version_1_9_1),
                    param6 = ActionMeta.Param.ofOrdinal6(true, version = ProtocolVersions.Version_1_9_13),
                    timeout = 240000L,
                    durationLimit = 20000L,
                    callback = arrayOf(ResponseMessages.cardData to true),
                    privileges = PrivilegeExpressions.eitherOf(Privileges.PURCHASE, Privileges.PURCHASE_LATE_AMOUNT),
                    privilegesResolver = RequestPresenceChecker)
        // Takes only the first three parameters, so the store-card, surcharge and tipping
        // descriptors are absent.
        type == RefundTransaction::class.java ->
            ActionMeta(type, internal, ResponseMessages.refundTransaction, false,
                    param1 = ActionMeta.Param.ofOrdinal1(true),
                    param2 = ActionMeta.Param.ofOrdinal2(true),
                    param3 = ActionMeta.Param.ofOrdinal3(true, 3, 32),
                    timeout = 180000L,
                    durationLimit = 20000L,
                    callback = arrayOf(ResponseMessages.cardData to true),
                    privileges = PrivilegeExpressions.eitherOf(Privileges.REFUND, Privileges.REFUND_LATE_AMOUNT),
                    privilegesResolver = RequestPresenceFilter)
        // Unlike the transaction types, this and the other query types pass true as the fourth
        // ActionMeta argument and declare a result.
        type == GetTransaction::class.java ->
            ActionMeta(type, internal, ResponseMessages.getTransaction, true,
                    param1 = ActionMeta.Param.ofOrdinal1(false, 5),
                    result = ActionMeta.Result.create(true),
                    timeout = 35000L,
                    privileges = PrivilegeExpressions.anyOf(Privileges.GET_TRANSACTIONS, Privileges.GET_TRANSACTIONS_REMOTE))
        type == GetReceipt::class.java ->
            ActionMeta(type, internal, ResponseMessages.getReceipt, true,
                    param1 = ActionMeta.Param.ofOrdinal1(false, 5),
                    result = ActionMeta.Result.create(true),
                    timeout = 35000L,
                    privileges = PrivilegeExpressions.anyOf(Privileges.GET_TRANSACTIONS, Privileges.GET_TRANSACTIONS_REMOTE),
                    options = LocalReceiptSetter)
        type == GetTransactions::class.java ->
            ActionMeta(type, internal, ResponseMessages.getTransactions, true,
                    param1 = ActionMeta.Param.ofOrdinal1(true),
                    param2 = ActionMeta.Param.ofOrdinal2(true, 2),
                    param3 = ActionMeta.Param.ofOrdinal3(true),
                    result = ActionMeta.Result.create(true, true),
                    timeout = 60000L,
                    privileges = PrivilegeExpressions.eitherOf(Privileges.GET_TRANSACTIONS, Privileges.GET_TRANSACTIONS_REMOTE),
                    privilegesResolver = TransactionsPrivilegeFilter,
                    options = LocalReceiptUpdater)
        type == GetBatches::class.java ->
            ActionMeta(type, internal, ResponseMessages.getBatches, true,
                    result = ActionMeta.Result.create(true, true),
                    timeout = 35000L,
                    privileges = PrivilegeExpressions.anyOf(Privileges.GET_TRANSACTIONS, Privileges.GET_TRANSACTIONS_REMOTE))
        // The only type with a null timeout and no result descriptor.
        type == CancelTransaction::class.java ->
            ActionMeta(type, internal, ResponseMessages.cancelTransaction, false,
                    param1 = ActionMeta.Param.ofOrdinal1(false, 5),
                    timeout = null,
                    privileges = PrivilegeExpressions.of(Privileges.CANCELLATION),
                    options = RemoteReceiptSetter)
        // Needs remote transaction access plus either the purchase or the refund privilege.
        type == ProcessPendingTransaction::class.java ->
            ActionMeta(type, internal, ResponseMessages.processPendingTransaction, false,
                    param1 = ActionMeta.Param.ofOrdinal1(true, 5),
                    result = ActionMeta.Result.create(true),
                    timeout = 240000L,
                    durationLimit = 20000L,
                    callback = arrayOf(ResponseMessages.cardData to true),
                    privileges = PrivilegeExpressions.allOf(Privileges.GET_TRANSACTIONS_REMOTE,
                            PrivilegeExpressions.anyOf(Privileges.PURCHASE, Privileges.REFUND)))
        else -> null
    }

    /**
     * Returns true when a card-data or loyalty-token message is handled here. Everything else,
     * including card data the descriptor does not mark for resuming, goes to the base class.
     */
    override fun onMessage(
            request: ClientRequest,
            message: MessageRecord,
            data: Any?,
            callback: (Request, MessageRecord, Any?, ActionMeta.Param?, PersistableBundle?, Any?, Boolean) -> Int?
    ): Boolean? {
        val id = message.messageId
        // Card data is tested first, so a loyalty action gets the card-data path for that id and
        // the token path only for loyaltyToken.
        if (request.action is CardTransactionAction<*> && id == ResponseMessages.cardData) {
            // The action's meta says whether card data resumes the transaction.
            val resume = request.info.descriptor.callbacks[id]
            // Only an exact true resumes. A missing entry or any other value falls through to the
            // base class.
            if (resume == true) {
                // This is a hard cast, so data of another type throws here.
                resumeCardTransaction(request, data as CardReadout)
                // Acknowledges the message with true as its data.
                callback.invoke(request, message, true, null, null, null, false)
                return true
            }
        } else if (request.action is LoyaltyTransaction && id == ResponseMessages.loyaltyToken) {
            // A payload of the wrong type becomes null and is still passed to handleResult.
            val token = data as? LoyaltyToken
            val loyaltyHandled = handleResult(request, ResponseMessages.loyaltyToken, token, 200) { param: ActionMeta.Param, loyaltyToken: LoyaltyToken ->
                startLoyaltyRequest(request, message, loyaltyToken, param, callback)
            }
            // An unhandled token falls through to the base class.
            if (loyaltyHandled) return true
        }
        return super.onMessage(request, message, data, callback)
    }

    /**
     * Returns the transaction's request id when it can be cancelled, and null otherwise. A refund
     * in any final state is rejected. Other transactions are rejected in a final state other than
     * COMPLETED. A null state passes both checks, since final == true is then false. A missing
     * processor or request id also gives null.
     */
    override fun cancellable(transaction: Transaction, latest: Boolean, time: Long, fallback: Boolean): String? {
        if (transaction.type == TransactionTypes.REFUND && transaction.state?.final == true) return null

        if (transaction.state?.final == true && transaction.state != TransactionStates.COMPLETED) return null

        val processor = transaction.processor ?: return null

        val requestId = transaction.requestId ?: return null

        return when (canCancelRequest(requestId, processor, transaction.date, time, latest, fallback)) {
            true -> requestId
            else -> null
        }
    }

    /**
     * The cast throws when the request carries options of another type.
     */
    override fun options(request: Request) = request.options as TransactionRequestOptions
}
