/*
 * Converts transaction actions between domain objects and PersistableBundle messages, and changes
 * the bundle layout with the protocol version. For outgoing messages, marshalHeader adds the
 * transaction request options to the header. toPayloadDefaults then builds the data bundle through
 * writeTransactionInfo and the write helpers, each of which puts its values into the bundle it is
 * given. For incoming messages, toPayload picks a reader by message id: card reads, loyalty tokens
 * and application selection are parsed directly, while completions and other messages go to
 * readResult. readResult picks readTransaction, readReceipt, readTransactions or readBatches by
 * action type. Several readers catch any failure, log it and return null, while readAmount throws;
 * the Protocols object holds the version thresholds these methods compare against.
 */
package io.renbeza.client.meta.marshalling

import io.renbeza.client.domain.batchTypeOf
import io.renbeza.client.domain.processor
import android.os.PersistableBundle
import io.renbeza.client.Entity
import io.renbeza.client.Tier
import io.renbeza.client.domain.Aid
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Batch
import io.renbeza.client.domain.Currencies
import io.renbeza.client.domain.getProcessor
import io.renbeza.client.domain.PaymentProcessor
import io.renbeza.client.domain.PaymentProcessors
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Tipping
import io.renbeza.client.domain.TippingLocalOptions
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.TransactionCvm
import io.renbeza.client.domain.TransactionState
import io.renbeza.client.domain.TransactionType
import io.renbeza.client.meta.bundle3.ChunkedList2 as ChunkedListHolder
import io.renbeza.client.meta.bundle3.Completeness as Compatibility
import io.renbeza.client.meta.bundle3.BundleException as MalformedBundleException
import io.renbeza.client.meta.bundle3.MessageId
import io.renbeza.client.meta.bundle3.ProtocolVersion as Protocol
import io.renbeza.client.meta.bundle3.MessageRecord as RequestId
import io.renbeza.client.meta.bundle3.VolumeSize as SortOrder
import io.renbeza.client.meta.bundle3.getNestedBundle as getIndexed
import io.renbeza.client.meta.bundle3.getValue as getNamed
import io.renbeza.client.meta.bundle3.getValue
import io.renbeza.client.meta.bundle3.putNestedBundle as putIndexed
import io.renbeza.client.meta.bundle3.putNamedValue as putNamed
import io.renbeza.client.meta.bundle3.putValue
import io.renbeza.client.meta.bundle3.requireValue
import io.renbeza.client.meta.bundle3.getPairChecked as requireValues
import io.renbeza.client.meta.bundle3.write
import io.renbeza.client.meta.bundle.ActionMarshaller
import io.renbeza.client.meta.bundle.ConstantRegistry
import io.renbeza.client.meta.bundle.protocol3
import io.renbeza.client.meta.bundle.protocol5
import io.renbeza.client.meta.bundle.protocol8
import io.renbeza.client.meta.bundle.protocol10
import io.renbeza.client.meta.bundle.protocol15
import io.renbeza.client.meta.bundle.newEmptyList as noResults
import io.renbeza.client.meta.bundle.acquirerOf as readAcquirer
import io.renbeza.client.meta.bundle.aidImplOf as readAid
import io.renbeza.client.meta.bundle.schemeOf as readScheme
import io.renbeza.client.meta.bundle.storeOf as readStore
import io.renbeza.client.meta.bundle.localizedMessageOf as readTransactionDetails
import io.renbeza.client.meta.dispatch.ActionArguments
import io.renbeza.client.meta.dispatch.ClientRequest
import io.renbeza.client.meta.dispatch.FailureImpl
import io.renbeza.client.meta.dispatch.RequestOptionsImpl
import io.renbeza.client.meta.activity.Outcome2
import io.renbeza.client.meta.dispatch.RenbezaClient
import io.renbeza.client.meta.format2.Bindings
import io.renbeza.client.meta.format2.ReceiptConfig
import io.renbeza.client.meta.format2.ReceiptFields
import io.renbeza.client.meta.format2.ReceiptState
import io.renbeza.client.meta.format2.defaultReceiptConfig
import io.renbeza.client.meta.format2.newReceiptConfig
import io.renbeza.client.meta.format2.receiptConfigOf
import io.renbeza.client.meta.logging.LogEvent as LogMessage
import io.renbeza.client.meta.logging.Logger2 as Logger
import io.renbeza.client.meta.activity.ResponseMessages
import io.renbeza.client.meta.protocol.MessageIds
import io.renbeza.client.meta.protocol.keys.DataKeys
import io.renbeza.client.meta.protocol.keys.headers.HeaderKeys
import io.renbeza.client.meta.terminal.DefaultAcquirer as AcquirerImpl
import io.renbeza.client.meta.terminal.BatchRecord
import io.renbeza.client.meta.terminal.CachedServiceProvider
import io.renbeza.client.meta.terminal.CardTokenRecord as MerchantImpl
import io.renbeza.client.meta.terminal.DefaultTip as CashbackImpl
import io.renbeza.client.meta.terminal.LoyaltyTokenValue
import io.renbeza.client.meta.terminal.CardReadout
import io.renbeza.client.meta.terminal.PaymentRequest
import io.renbeza.client.meta.terminal.ReceiptImpl
import io.renbeza.client.meta.terminal.ReceiptTokenImpl
import io.renbeza.client.meta.terminal.Store2
import io.renbeza.client.meta.terminal.StoredTransaction
import io.renbeza.client.meta.terminal.ConfiguredTerminal as TerminalImpl
import io.renbeza.client.meta.util.sameElements
import io.renbeza.client.transaction.CancelTransaction
import io.renbeza.client.transaction.GetBatches
import io.renbeza.client.transaction.GetReceipt
import io.renbeza.client.transaction.GetTransaction
import io.renbeza.client.transaction.GetTransactions
import io.renbeza.client.transaction.LoyaltyTransaction
import io.renbeza.client.transaction.PaymentTransaction
import io.renbeza.client.transaction.ProcessPendingTransaction
import io.renbeza.client.transaction.RefundTransaction
import io.renbeza.client.transaction.StoreCard
import io.renbeza.client.transaction.TransactionAction
import io.renbeza.client.transaction.TransactionRequestOptions
import java.util.ArrayList
import java.util.Locale

/**
 * Handles TransactionAction messages for the client. client supplies the terminal capabilities
 * used when reading cards and payment requests, and log receives parse failures. Every logging
 * call here is skipped when log is null, so failures then pass without a trace.
 */
internal class TransactionMarshaller(
        override val client: RenbezaClient,
        override val log: Logger?
) : ActionMarshaller<TransactionAction<*>> {

    override val index: Int = 10

    /**
     * Resolves receipt templates in readReceipt. It is given the client's logger, not the log
     * passed to this marshaller.
     */
    val helper = TemplateResolver(client.log)

    /**
     * Turns an incoming data bundle into the value for its message id. A requestId message gives
     * the REQUEST_ID header value, or null without data. A card read gives a CardReadout, a
     * loyalty token gives a LoyaltyTokenValue, and application selection gives a PaymentRequest.
     * Those three throw MalformedBundleException when parsing yields null. A confirmation gives
     * the failure if there is one, otherwise the DATA value. A completion gives the parsed result,
     * attached to the failure when one is present. Any other id gives the parsed result directly.
     */
    override fun toPayload(
            messageId: MessageId?,
            requestId: RequestId?,
            action: TransactionAction<*>,
            data: PersistableBundle?,
            failure: FailureImpl?,
            posData: PersistableBundle?,
            protocol: Protocol
    ): Any? {
        if (messageId == MessageIds.requestId) {
            if (data != null) {
                return data.getValue(HeaderKeys.REQUEST_ID)
            }
        } else {
            if (messageId == MessageIds.cardRead) {
                // A null terminal still parses, with no configured policy on the card. A null,
                // empty or unreadable bundle makes readCard return null, which becomes the
                // exception naming the card number key.
                return readCard(client.clientManager.renbezaCapabilities()?.terminal, data, protocol)
                        ?: throw MalformedBundleException(protocol, data, DataKeys.Card.NUMBER?.key, null)
            }
            // Throws too when the card parses but toLoyaltyToken returns null because the terminal
            // has no policy for the card's AID. The exception then names the token key, although
            // the token itself may be present.
            if (messageId == ResponseMessages.loyaltyToken) {
                // The loyalty token is the card it was read from, with the terminal's policy for
                // its AID.
                return readCard(client.clientManager.renbezaCapabilities()?.terminal, data, protocol)?.toLoyaltyToken()
                        ?: throw MalformedBundleException(protocol, data, DataKeys.Card.TOKEN?.key, null)
            }
            if (messageId == MessageIds.applicationSelected) {
                // readPaymentRequest needs a terminal. With none, it fails inside its own catch
                // and returns null, so the caller sees the exception naming the AID key.
                return readPaymentRequest(client.clientManager.renbezaCapabilities()?.terminal, data, protocol)
                        ?: throw MalformedBundleException(protocol, data, DataKeys.Aid.AID?.key, null)
            }
            // Everything except a confirmation is parsed through readResult. Only a completion
            // also hands the result to a failure.
            if (messageId != MessageIds.confirmation) {
                if (messageId == MessageIds.completion) {
                    val result = action.readResult(requestId, posData, protocol, data)
                    if (failure != null) {
                        // The failure takes the parsed result, which may be null, and is returned
                        // in its place so the caller gets both.
                        failure.setValue(result)
                        return failure
                    }
                    return result
                }
                return action.readResult(requestId, posData, protocol, data)
            }
            // A confirmation carries no parsed result: a failure takes precedence, then the
            // acknowledged value that writeAck stores under DATA.
            if (failure != null) {
                return failure
            }
            if (data != null) {
                return data.getValue(DataKeys.DATA)
            }
        }
        return null
    }

    /**
     * Builds the data bundle for an outgoing message. Message ids outside the three branches get
     * only the action's own fields. An unsupported action type makes writeTransactionInfo throw
     * before any message-specific value is added.
     */
    override fun toPayloadDefaults(
            messageId: MessageId?,
            requestId: RequestId?,
            info: ActionArguments<TransactionAction<*>>,
            data: Any?,
            protocol: Protocol
    ): PersistableBundle {
        val bundle = PersistableBundle()
        // Every write helper mutates this bundle and its returned bundle is discarded. The
        // message-specific values are added afterwards, so for cardRead, and for the amount a
        // loyalty token is answered with, the amount in data is written under the same keys as
        // the action's amount.
        writeTransactionInfo(info, bundle, protocol)
        if (messageId == MessageIds.cardRead || messageId == ResponseMessages.loyaltyToken) {
            // The data is cast with as?, so anything that is not an Amount writes nothing and the
            // action's own amount stays in place.
            writeAmount(data as? Amount, bundle, protocol)
        } else if (messageId == MessageIds.requestId || messageId == MessageIds.reference) {
            // Writes the message id, module and action id into the bundle; a null or non-MessageId
            // data writes nothing.
            writeMessageId(data as? MessageId, info, bundle, protocol)
        } else if (messageId == MessageIds.confirmation || messageId == MessageIds.completion) {
            // A null acknowledgement is written as false, so the DATA key is present for every
            // confirmation and completion.
            writeAck(data, bundle, protocol)
        }
        return bundle
    }

    override fun marshalHeader(
            sessionId: String?,
            requestId: RequestId?,
            request: ClientRequest?,
            options: RequestOptionsImpl?,
            outcome: Outcome2,
            protocol: Protocol
    ): PersistableBundle {

        // super
        val header = super.marshalHeader(sessionId, requestId, request, options, outcome, protocol)

        // transaction specifics
        val paymentOptions = options as? TransactionRequestOptions
        // Starts from any PAYMENT bundle the superclass header already holds, so values set there
        // are kept and the transaction values are added to them.
        var innerHeaders = header.getValue(HeaderKeys.PAYMENT)
        // Without TransactionRequestOptions the header is returned exactly as the superclass built
        // it.
        if (paymentOptions != null) {
            if (innerHeaders == null) innerHeaders = PersistableBundle()
            // Below nestedPaymentHeaders the values go straight into the header itself. For
            // example, a protocol below that threshold writes LANGUAGE at the top level, while one
            // at or above it writes LANGUAGE inside the PAYMENT bundle. The identity check at the
            // end then skips putting the header into itself.
            if (protocol < Protocols.nestedPaymentHeaders) innerHeaders = header // flattened
            innerHeaders.putValue(HeaderKeys.LANGUAGE, paymentOptions.appLocale?.toLanguageTag())
            innerHeaders.putValue(HeaderKeys.AMOUNT_ISO_CODES, paymentOptions.amountIsoCodes)
            innerHeaders.putValue(HeaderKeys.BATCH_TYPE, paymentOptions.batchType?.toString())
            innerHeaders.putValue(HeaderKeys.RECEIPT, paymentOptions.receipt.toString())
            // writeApplicationIds gives null when the ids have the same elements as the terminal's
            // supported set, so only a changed selection is sent as a bundle.
            innerHeaders.putValue(HeaderKeys.APPLICATION_IDS, writeApplicationIds(paymentOptions.applicationIds, protocol))
            innerHeaders.putValue(HeaderKeys.CARD_SELECTION, paymentOptions.cardSelection)

            // Older protocols take a single title and text: only the entry under id 100 of each
            // map is sent, and it is null when the map has no such key. Newer protocols get every
            // entry keyed by id through localizedArray.
            if (protocol < Protocols.localizedAppTexts) {
                innerHeaders.putValue(HeaderKeys.APP_TITLE, paymentOptions.appTitles[100])
                innerHeaders.putValue(HeaderKeys.APP_TEXT, paymentOptions.appTexts[100])
            } else {
                innerHeaders.putValue(HeaderKeys.APP_TITLES, localizedArray(paymentOptions.appTitles))
                innerHeaders.putValue(HeaderKeys.APP_TEXTS, localizedArray(paymentOptions.appTexts))
            }
            // The nested payment bundle goes into the header.
            if (innerHeaders !== header) header.putValue(HeaderKeys.PAYMENT, innerHeaders)
        }

        return header
    }

    /**
     * Writes the fields of the action into data, choosing them by the action's type. Payment and
     * loyalty actions write the same six groups, and a refund writes the amount, scheme and POS
     * reference. Lookups by request id write only that id, GetBatches writes nothing, and
     * GetTransactions writes its entity, origin and batch-number filters. Each helper writes
     * nothing for a null value. Any other action type throws failure code 310, detail 100.
     */
    fun writeTransactionInfo(
            info: ActionArguments<TransactionAction<*>>,
            data: PersistableBundle,
            protocol: Protocol
    ) {
        when (val action = info.action) {
            is PaymentTransaction -> {
                writeAmount(action.amount, data, protocol)
                writeScheme(action.scheme, data, protocol)
                writePosReferenceNumber(action.posReferenceNumber, data, protocol)
                writeStoreCard(action.storeCard, data, protocol)
                writeSurcharge(action.surcharge, data, protocol)
                writeTipping(action.tipping, data, protocol)
            }
            is RefundTransaction -> {
                writeAmount(action.amount, data, protocol)
                writeScheme(action.scheme, data, protocol)
                writePosReferenceNumber(action.posReferenceNumber, data, protocol)
            }
            is LoyaltyTransaction -> {
                writeAmount(action.amount, data, protocol)
                // NO_SCHEME is passed on as null, so a loyalty action without a scheme writes no
                // scheme keys at all.
                writeScheme(if (action.scheme != Scheme.NO_SCHEME) action.scheme else null, data, protocol)
                writePosReferenceNumber(action.posReferenceNumber, data, protocol)
                writeStoreCard(action.storeCard, data, protocol)
                writeSurcharge(action.surcharge, data, protocol)
                writeTipping(action.tipping, data, protocol)
            }
            is CancelTransaction -> {
                // without an explicit request id the first argument carries it, or a failure
                val requestId = action.requestId ?: run {
                    if (info.arguments[0] is FailureImpl) {
                        throw (info.arguments[0] as FailureImpl).asFailureException()
                    }
                    // Class.cast throws ClassCastException when the first argument is neither a
                    // failure nor a String. A null first argument passes through as null, and
                    // writeRequestId then writes nothing.
                    String::class.java.cast(info.arguments[0])
                }
                writeRequestId(requestId, data, protocol)
            }
            is GetTransaction -> writeRequestId(action.requestId, data, protocol)
            is GetReceipt -> writeRequestId(action.requestId, data, protocol)
            is ProcessPendingTransaction -> writeRequestId(action.requestId, data, protocol)
            is GetBatches -> Unit
            is GetTransactions -> {
                writeEntity(action.entity, data, protocol)
                writeOrigin(action.origin, data, protocol)
                writeBatchNumber(action.batchNumber, data, protocol)
            }
            else -> throw FailureImpl(code = 310, detailedCode = 100, message = "!marshall: $info").asFailureException()
        }
    }

    /**
     * Builds the application-id bundle for the header, with each AID's bundle stored at its list
     * index. It returns null when the ids match the terminal's supported ids. For a chunked list
     * it also writes the entry count under "s" and the chunk data. For example, a chunked list of
     * three AIDs gives entries 0, 1 and 2 with "s" set to 3. A plain list of three gives the same
     * entries and no "s".
     */
    fun writeApplicationIds(
            applicationIds: Collection<Aid>?,
            protocol: Protocol
    ): PersistableBundle? {

        // unchanged?
        if (applicationIds.sameElements(client.clientManager.renbezaCapabilities()?.terminal?.supportedApplicationIds?.values)) return null

        return PersistableBundle().apply {
            val startIndex = size()
            applicationIds?.forEachIndexed { index, aid ->
                putIndexed(index, writeAid(aid, protocol))
            }
            // Only a ChunkedListHolder carries a chunk; a plain collection leaves cursor null.
            val cursor = (applicationIds as? ChunkedListHolder<*>)?.chunk
            if (cursor != null || startIndex > 0) {
                putNamed("s", size() - startIndex)
            }
            cursor.write(protocol, this)
        }
    }

    /**
     * Puts the message id, its module and the action id into data and returns a separate empty
     * bundle. A null message id writes nothing and returns null.
     */
    fun writeMessageId(
            messageId: MessageId?,
            info: ActionArguments<TransactionAction<*>>,
            data: PersistableBundle,
            protocol: Protocol
    ): PersistableBundle? = messageId?.let {
        PersistableBundle().apply {
            // The message module is written under the TYPE key.
            data.putValue(DataKeys.Message.ID, messageId.identifier)
            data.putValue(DataKeys.Message.TYPE, messageId.module)
            data.putValue(DataKeys.Message.ACTION, info.actionId)
        }
    }

    /**
     * Dispatches on the action type. Payment, refund, loyalty, GetTransaction, cancel and
     * process-pending actions read a single transaction. GetReceipt reads a receipt, and
     * GetTransactions and GetBatches read lists using the compatibility carried by the request
     * record. Any other type throws failure code 310, detail 100, with the action and its class
     * name in the message.
     */
    fun TransactionAction<*>.readResult(
            requestId: RequestId?,
            posData: PersistableBundle?,
            protocol: Protocol,
            data: PersistableBundle?
    ): Any? {
        if (this !is PaymentTransaction && this !is RefundTransaction
                && this !is LoyaltyTransaction && this !is GetTransaction) {
            if (this is GetReceipt) {
                // readReceipt needs a non-null request id, so an action without one falls back to
                // TransactionFactory.MISSING_REQUEST_ID.
                return readReceipt(data, protocol, this.requestId ?: TransactionFactory.MISSING_REQUEST_ID, posData = posData)
            }
            if (this is GetTransactions) {
                return readTransactions(data, protocol, requestId?.compatibility, posData)
            }
            if (this is GetBatches) {
                return readBatches(data, protocol, requestId?.compatibility)
            }
            // Reaching this point means the type matched none of the branches above; cancel and
            // process-pending fall through to readTransaction.
            if (this !is CancelTransaction && this !is ProcessPendingTransaction) {
                throw FailureImpl(code = 310, detailedCode = 100,
                        message = "!unmarshall: $this (${this::class.qualifiedName})").asFailureException()
            }
        }
        return readTransaction(data, protocol, posData)
    }

    /**
     * Reads an indexed list of transactions, optionally wrapped as one chunk of a larger result.
     * An entry that cannot be parsed is dropped; the only exception is compatibility FULL, where a
     * failure outside readTransaction aborts the whole list. A null bundle, or an unchunked list
     * that ends up empty, gives noResults(). A chunked list is always returned as a
     * ChunkedListHolder, even when empty.
     */
    fun readTransactions(
            data: PersistableBundle?,
            protocol: Protocol,
            compatibility: Compatibility?,
            posData: PersistableBundle?
    ): List<Transaction> {
        val logger = log
        var list: List<Transaction>? = null
        if (data != null) {
            // The entry count comes from "s" when present, otherwise from the bundle's total key
            // count.
            val size = data.getNamed("s", Int::class.java) ?: data.size()

            // qualified set
            val offset = data.getValue(DataKeys.Chunk.OFFSET)
            // A present OFFSET marks the data as a chunk. Missing fields default to count 0,
            // unsorted and chronological. END defaults to whether count reaches total: count 20
            // with total 20 gives true, count 10 with total 25 gives false, and no total gives
            // false.
            val cursor = if (offset != null) {
                val count = data.getValue(DataKeys.Chunk.COUNT) ?: 0
                val total = data.getValue(DataKeys.Chunk.TOTAL)
                val end = data.getValue(DataKeys.Chunk.END) ?: (total != null && count >= total)
                val sorted = data.getValue(DataKeys.Chunk.SORTED) ?: false
                val chronological = data.getValue(DataKeys.Chunk.CHRONOLOGICAL) ?: true
                // ORDER is an index into SortOrder's values. An index outside the range throws
                // inside the try and leaves the order null.
                val order = data.getValue(DataKeys.Chunk.ORDER)?.let {
                    try {
                        SortOrder.values()[it]
                    } catch (e: Exception) {
                        null
                    }
                }
                ChunkedListHolder.Chunk(offset, count, total, sorted, end, order, chronological)
            } else null

            val result = ArrayList<Transaction>(size)
            var skipped = 0
            for (i in 0 until size) {
                try {
                    // readTransaction catches its own failures and returns null, which is simply
                    // not added. Such an entry is dropped without counting as skipped.
                    readTransaction(data.getIndexed(i), protocol, posData)?.let { result.add(it) }
                } catch (t: Throwable) {
                    // Under FULL compatibility the failure is rethrown with the entry index, for
                    // example "[3]", as the key, so no partial list is returned.
                    if (compatibility == Compatibility.FULL) throw MalformedBundleException(protocol, data, "[$i]", t)
                    skipped++
                    logger?.log(5, t,
                            "__bc34042c0c611ec4eb7ce33478d3748d270879f3d071d417035c94435f13bf60__%s__25bbf738d27a24bfe921d9858905d923__%d__9324f0986411cc70db9762d1e8dc6a3f__%s",
                            *arrayOf<Any?>(data, i, t))
                }
            }

            // Without a chunk, an empty result becomes null and the return falls back to
            // noResults(). With a chunk, the skipped count is stored in the cursor's depth and the
            // list is wrapped even when empty.
            list = if (cursor == null) {
                result.takeUnless { it.isEmpty() }
            } else {
                cursor.depth = skipped
                ChunkedListHolder(result, cursor)
            }

            // One summary at level 6 follows the per-entry warnings, giving the skipped count and
            // either the chunk or the expected size.
            if (logger != null && skipped > 0 && logger.isEnabled(6)) {
                val message = logger.toLogMessage(
                        "__bc34042c0c611ec4eb7ce33478d3748de8211ed98095282383fe91fb3459cddb6743e11c19235cab2c111f688ed27569__%d__f221112cc6cd2a0942615ce84c754508__%s",
                        *arrayOf<Any?>(skipped, cursor ?: size))
                if (message is LogMessage) {
                    logger.log(logger.tag, 6, message)
                } else if (message != null) {
                    logger.log(logger.tag, 6, message, *arrayOf<Any?>())
                }
            }
        }
        return list ?: noResults()
    }

    /**
     * Builds a StoredTransaction from one transaction bundle. It returns null for a null or empty
     * bundle, or when any step throws; the failure is logged at level 6. Sequence number, time,
     * type, CVM, state, AID and amount are required. Missing optional fields take defaults or
     * values from the receipt.
     */
    fun readTransaction(
            data: PersistableBundle?,
            protocol: Protocol,
            posData: PersistableBundle?
    ): Transaction? {
        val logger = log
        var transaction: Transaction? = null
        if (data != null && !data.isEmpty()) {
            try {
                val id = data.getValue(DataKeys.Transaction.ID)
                val requestId = data.getValue(DataKeys.Transaction.REQUEST_ID)
                var entity = readEntity(data.getValue(DataKeys.Transaction.ENTITY), protocol)
                if (entity == null) {
                    // An unreadable or missing entity is inferred: a transaction with a request id
                    // counts as POS, one without counts as APP.
                    entity = if (requestId == null) Entity.APP else Entity.POS
                }
                val posReferenceNumber = data.getValue(DataKeys.Transaction.POS_REFERENCE_NUMBER)
                val label = data.getValue(DataKeys.Transaction.LABEL)
                // A missing batch number becomes "0"; the batch type stays whatever batchTypeOf
                // returns for a missing value.
                val batchNumber = data.getValue(DataKeys.Transaction.BATCH_NUMBER) ?: "0"
                val batchType = batchTypeOf(data.getValue(DataKeys.Transaction.BATCH_TYPE))
                val originalId = data.getValue(DataKeys.Transaction.ORIGINAL_ID)
                // A missing required value or a failed conversion ends in the catch below, so the
                // whole transaction is dropped rather than built with a gap.
                val sequenceNumber = data.requireValue(DataKeys.Transaction.SEQUENCE_NUMBER, protocol).toLong()
                val time = data.requireValue(DataKeys.Transaction.TIME, protocol).toLong()
                val typeName = data.requireValue(DataKeys.Transaction.TYPE, protocol)
                val values = ConstantRegistry
                val type = values.resolve(TransactionType::class.java, typeName)
                val cvm = values.resolve(TransactionCvm::class.java, data.requireValue(DataKeys.Transaction.CVM, protocol))
                val state = values.resolve(TransactionState::class.java, data.requireValue(DataKeys.Transaction.STATE, protocol))
                val aidKey = DataKeys.Transaction.AID
                val aid = readAid(data.getValue(aidKey), protocol, log)
                        ?: throw MalformedBundleException(protocol, data, aidKey?.key, null)
                // readAmount throws on a missing or malformed amount, so a transaction without an
                // amount is never built.
                val amount = readAmount(data.getValue(DataKeys.Transaction.AMOUNT), protocol)
                val extraAmount = data.getValue(DataKeys.Transaction.EXTRA_AMOUNT)
                val cashback = readCashback(data.getValue(DataKeys.Transaction.CASHBACK), protocol)
                val store = readStore(data.getValue(DataKeys.Transaction.STORE), protocol, log)
                val card = readCard(client.clientManager.renbezaCapabilities()?.terminal, data.getValue(DataKeys.Transaction.CARD), protocol)
                val merchant = readMerchant(data.getValue(DataKeys.Transaction.MERCHANT), protocol)
                val partial = data.getValue(DataKeys.Transaction.PARTIAL)
                val receiptToken = readReceiptToken(data.getValue(DataKeys.Transaction.RECEIPT_TOKEN), protocol)
                val acquirerReference = data.getValue(DataKeys.Transaction.ACQUIRER_REFERENCE)
                val acquirer = readAcquirer(data.getValue(DataKeys.Transaction.ACQUIRER), acquirerReference,
                        data.getValue(DataKeys.Transaction.ACQUIRER_NAME), protocol, log)
                // The scheme comes first from the card, then from the receipt token, and only then
                // from the bundle's own SCHEME field.
                val scheme = card?.scheme
                        ?: if (receiptToken != null) receiptToken.scheme
                        else readScheme(data.getValue(DataKeys.Transaction.SCHEME), protocol, log)
                // The transaction's own POS data wins over the POS data handed in by the caller.
                // The chosen value goes both to the receipt and to the transaction.
                val transactionPosData = data.getValue(DataKeys.Transaction.POS_DATA) ?: posData
                // A receipt is read only for transactions with a request id; readReceipt returns
                // null when the RECEIPT bundle is missing or fails to parse.
                val receipt = if (requestId == null) null else readReceipt(data.getValue(DataKeys.Transaction.RECEIPT),
                        protocol, requestId, acquirer, store, receiptToken, transactionPosData)
                var stan = data.getValue(DataKeys.Transaction.STAN)
                if (stan == null) {
                    // The STAN falls back to the receipt's "STAN" entry and then to "000000", so a
                    // built transaction always has one.
                    stan = receipt?.get("STAN") ?: "000000"
                }
                val details = readTransactionDetails(data.getValue(DataKeys.Transaction.DETAILS), protocol)
                // A store missing from the transaction is taken from its receipt, which
                // readReceipt requires to have one.
                val transactionStore = store ?: receipt?.store
                // The card read for the transaction is kept as its loyalty token, where the
                // terminal has the card's AID configured.
                val loyaltyToken = card?.toLoyaltyToken()
                transaction = StoredTransaction(id, entity, acquirer, requestId, posReferenceNumber, acquirerReference,
                        batchNumber, batchType, stan, sequenceNumber, transactionStore, aid, label, originalId, time,
                        merchant, partial, loyaltyToken, receiptToken, scheme, type, state, amount, extraAmount, cashback, cvm,
                        receipt, transactionPosData, details)
            } catch (e: Throwable) {
                logger?.log(6, e,
                        "__bc34042c0c611ec4eb7ce33478d3748d270879f3d071d417035c94435f13bf60__%s__1b98ce22e8b882a24b047a8c7358d911__%s",
                        *arrayOf<Any?>(data, e))
            }
        }
        return transaction
    }

    /**
     * Builds a receipt from a receipt bundle. Values the caller already holds, such as acquirer,
     * store, token and POS data, are used instead of reading the bundle. Language and store are
     * required, and so are a scheme and a token, taken either from the arguments or from the
     * bundle. Every throw below, including the two in the constructor call, is caught, so a
     * malformed receipt ends as a logged null.
     */
    fun readReceipt(
            data: PersistableBundle?,
            protocol: Protocol,
            requestId: String,
            acquirer: AcquirerImpl? = null,
            store: Store2? = null,
            receiptToken: ReceiptTokenImpl? = null,
            posData: PersistableBundle? = null
    ): ReceiptImpl? {
        val logger = log
        var receipt: ReceiptImpl? = null
        if (data != null && !data.isEmpty()) {
            try {
                // Locale.forLanguageTag does not reject a malformed tag, so only a missing
                // LANGUAGE value fails here.
                val locale = Locale.forLanguageTag(data.requireValue(DataKeys.Receipt.LANGUAGE, protocol))
                var scheme = readScheme(data.getValue(DataKeys.Receipt.SCHEME), protocol, log)
                if (scheme == null) {
                    scheme = receiptToken?.scheme
                }
                val token = if (receiptToken == null) {
                    val value = data.getValue(DataKeys.ReceiptToken.TOKEN)
                    // A token read from the bundle is usable only with a scheme; otherwise token
                    // stays null and the constructor call below fails on it.
                    if (value != null && scheme != null) ReceiptTokenImpl(value, scheme) else null
                } else {
                    receiptToken
                }
                val receiptStore = if (store == null) {
                    val storeKey = DataKeys.Receipt.STORE
                    readStore(data.getValue(storeKey), protocol, log)
                            ?: throw MalformedBundleException(protocol, data, storeKey?.key, null)
                } else {
                    store
                }
                // An unknown or missing state becomes ReceiptState.UNKNOWN rather than failing the
                // receipt.
                val state = readReceiptState(data.getValue(DataKeys.Receipt.STATE), protocol)
                val bindings = Bindings(locale, state)
                val config: ReceiptConfig
                // The receipt config depends on the protocol. Below receiptProcessors the config
                // is always NETS, and the PIN_USED and SVPA entries are copied to CVM_USED and
                // ATERM. Below receiptConfigs, CONFIG holds a processor name and falls back to
                // NETS when processor() gives null. From receiptConfigs on, CONFIG is a bundle
                // read by readReceiptConfig.
                if (protocol < Protocols.receiptProcessors) {
                    bindings.getEntry("PIN_USED")?.let { bindings.putEntry("CVM_USED", it) }
                    bindings.getEntry("SVPA")?.let { bindings.putEntry("ATERM", it) }
                    config = newReceiptConfig("NETS")
                } else if (protocol < Protocols.receiptConfigs) {
                    // The cast throws when CONFIG holds anything other than a String, which ends
                    // the receipt in the catch.
                    val processors = processor(data.getValue(DataKeys.Receipt.CONFIG) as String?)
                    config = newReceiptConfig((processors ?: PaymentProcessors.NETS).name, locale = locale)
                } else {
                    var readConfig = readReceiptConfig(data.getValue(DataKeys.Receipt.CONFIG) as PersistableBundle?, protocol)
                    // A config bundle without its own language takes the receipt's locale.
                    if (readConfig.locale == null) {
                        readConfig = readConfig.withLocale(locale)
                    }
                    config = readConfig
                }
                // The raw template bytes are passed as a lambda, so reading DATA is left to
                // helper.resolve.
                val template = helper.resolve(config) {
                    readRawBytes(data.getValue(DataKeys.Receipt.DATA), protocol)
                }
                var fieldsBundle = data.getValue(DataKeys.Receipt.FIELDS)
                val fields: Collection<String>
                // With a FIELDS bundle, the field names come from the template and are read from
                // that bundle. Without one, a fixed list is read from the receipt bundle itself.
                if (fieldsBundle != null) {
                    fields = template.fields().map { ReceiptFields.nameOf(it) }
                } else {
                    fields = listOf("PIN_USED", "PIN_USED")
                    fieldsBundle = data
                }
                // The default fields are always read as well as the chosen ones; a field that has
                // neither a name nor a value is skipped.
                fieldsBundle.readReceiptFields(bindings, ReceiptFields.DEFAULTS + fields, protocol)
                // PROCESSOR is filled only when no field supplied it: first from the acquirer's
                // processor, then from the config's provider.
                if (bindings.getEntry("PROCESSOR") == null) {
                    val name = acquirer?.processor?.name ?: config.provider()
                    bindings.putValue("PROCESSOR", name)
                }
                // Only protocols from receiptProcessors on carry a receipt entity; an older or
                // unreadable one defaults to POS.
                val entity = if (protocol >= Protocols.receiptProcessors) {
                    readEntity(data.getValue(DataKeys.Receipt.ENTITY), protocol)
                } else {
                    null
                }
                val receiptEntity = entity ?: Entity.POS
                val receiptPosData = posData ?: data.getValue(DataKeys.Transaction.POS_DATA)
                // A receipt needs its scheme and token; without them the bundle is malformed.
                receipt = ReceiptImpl(requestId, receiptEntity, acquirer, receiptStore,
                        scheme ?: throw MalformedBundleException(protocol, data, DataKeys.Receipt.SCHEME?.key, null),
                        token ?: throw MalformedBundleException(protocol, data, DataKeys.ReceiptToken.TOKEN?.key, null),
                        bindings, config, template, receiptPosData)
            } catch (e: Throwable) {
                logger?.log(6, e,
                        "__bc34042c0c611ec4eb7ce33478d3748d270879f3d071d417035c94435f13bf60__%s__1b98ce22e8b882a24b047a8c7358d911__%s",
                        *arrayOf<Any?>(data, e))
            }
        }
        return receipt
    }

    /**
     * Builds the request sent when the payment app selects an application. Type and CVM are
     * required, and the AID and scheme are read from the bundle itself, not from nested bundles.
     * The terminal's configured entry for the AID is attached. Any failure, including a null
     * terminal, is logged at level 6 and gives null.
     */
    fun readPaymentRequest(
            terminal: TerminalImpl?,
            data: PersistableBundle?,
            protocol: Protocol
    ): PaymentRequest? {
        val logger = log
        var request: PaymentRequest? = null
        if (data != null && !data.isEmpty()) {
            try {
                val type = ConstantRegistry.resolve(TransactionType::class.java, data.requireValue(DataKeys.Transaction.TYPE, protocol))
                val cvm = ConstantRegistry.resolve(TransactionCvm::class.java, data.requireValue(DataKeys.Transaction.CVM, protocol))
                val aid = readAid(data, protocol, log)
                        ?: throw MalformedBundleException(protocol, data, DataKeys.Aid.AID?.key, null)
                val scheme = readScheme(data, protocol, log, true)
                val label = data.getValue(DataKeys.Transaction.LABEL)
                // The !! throws for a null terminal; the exception is caught below like any parse
                // failure.
                val configured = terminal!!.configured(aid.aid)
                val processorName = data.getValue(DataKeys.Transaction.PROCESSOR)
                val processor = if (processorName != null) ConstantRegistry.resolve(PaymentProcessor::class.java, processorName) else null
                // A processor named by the bundle that differs from the terminal's configured
                // processor only produces a warning. The request is still built with the
                // configured entry, and a missing processor name raises no warning.
                val unexpected = processor != null && processor != configured.getProcessor()
                val warnLogger = log
                if (warnLogger != null && unexpected && warnLogger.isEnabled(5)) {
                    val message = warnLogger.toLogMessage("Unexpected payment processor: %s != %s",
                            *arrayOf<Any?>(processor, configured))
                    if (message is LogMessage) {
                        warnLogger.log(warnLogger.tag, 5, message)
                    } else if (message != null) {
                        warnLogger.log(warnLogger.tag, 5, message, *arrayOf<Any?>())
                    }
                }
                request = PaymentRequest(aid, configured, cvm, type, scheme, label)
            } catch (e: Throwable) {
                logger?.log(6, e,
                        "__bc34042c0c611ec4eb7ce33478d3748d270879f3d071d417035c94435f13bf60__%s__1b98ce22e8b882a24b047a8c7358d911__%s",
                        *arrayOf<Any?>(data, e))
            }
        }
        return request
    }

    /**
     * Reads a receipt config and never returns null: an empty bundle or any failure gives
     * defaultReceiptConfig(). The processor is taken from PROCESSOR, else from PROCESSOR_TYPE
     * through processor(). AID and language are both optional.
     */
    fun readReceiptConfig(
            data: PersistableBundle?,
            protocol: Protocol
    ): ReceiptConfig {
        val logger = log
        var config: ReceiptConfig? = null
        if (data != null && !data.isEmpty()) {
            try {
                var processorName = data.getValue(DataKeys.ReceiptConfig.PROCESSOR)
                if (processorName == null) {
                    processorName = data.getValue(DataKeys.ReceiptConfig.PROCESSOR_TYPE)
                            ?.let { processor(it) }
                            ?.name
                }
                val aid = readAid(data.getValue(DataKeys.ReceiptConfig.AID), protocol, log)
                val language = data.getValue(DataKeys.ReceiptConfig.LANGUAGE)
                // A missing language leaves the locale null so that readReceipt can fill in the
                // receipt's own locale.
                val locale = if (language != null) Locale.forLanguageTag(language) else null
                config = receiptConfigOf(processorName, aid?.aid, locale)
            } catch (e: Throwable) {
                logger?.log(6, e,
                        "__bc34042c0c611ec4eb7ce33478d3748d270879f3d071d417035c94435f13bf60__%s__1b98ce22e8b882a24b047a8c7358d911__%s",
                        *arrayOf<Any?>(data, e))
            }
        }
        return config ?: defaultReceiptConfig()
    }

    /**
     * Builds one batch. Currency, total, number, batch type and RRN are required, and the batch
     * type is read under the transaction's BATCH_TYPE key. A missing chargeback or tip total
     * becomes zero in the batch currency. Any failure is logged at level 6 and gives null.
     */
    fun readBatch(
            data: PersistableBundle?,
            protocol: Protocol
    ): Batch? {
        val logger = log
        var batch: Batch? = null
        if (data != null && !data.isEmpty()) {
            try {
                val currency = Currencies.of(data.requireValue(DataKeys.Batch.CURRENCY, protocol))
                // The total, the chargeback and the tip share the batch currency, so every amount
                // of a batch is in one currency.
                val total = Amount(data.requireValue(DataKeys.Batch.TOTAL, protocol).toLong(), currency)
                val totalChargeback = data.getValue(DataKeys.Batch.TOTAL_CHARGEBACK)?.let { Amount(it, currency) }
                val totalTip = data.getValue(DataKeys.Batch.TOTAL_TIP)?.let { Amount(it, currency) }
                batch = BatchRecord(
                        data.requireValue(DataKeys.Batch.NUMBER, protocol),
                        batchTypeOf(data.getValue(DataKeys.Transaction.BATCH_TYPE))
                                ?: throw MalformedBundleException(protocol, data, DataKeys.Transaction.BATCH_TYPE?.key, null),
                        data.requireValue(DataKeys.Batch.RRN, protocol).toLong(),
                        currency,
                        total,
                        totalChargeback ?: Amount(0, currency),
                        totalTip ?: Amount(0, currency)
                )
            } catch (e: Throwable) {
                logger?.log(6, e,
                        "__bc34042c0c611ec4eb7ce33478d3748d270879f3d071d417035c94435f13bf60__%s__1b98ce22e8b882a24b047a8c7358d911__%s",
                        *arrayOf<Any?>(data, e))
            }
        }
        return batch
    }

    /**
     * Follows the same steps as readTransactions, with the same chunk defaults, FULL-compatibility
     * rethrow, skip counting and empty-list fallback. Entries are parsed with readBatch, which
     * also catches its own failures and returns null.
     */
    fun readBatches(
            data: PersistableBundle?,
            protocol: Protocol,
            compatibility: Compatibility?
    ): List<Batch> {
        val logger = log
        var list: List<Batch>? = null
        if (data != null) {
            val size = data.getNamed("s", Int::class.java) ?: data.size()

            // qualified set
            val offset = data.getValue(DataKeys.Chunk.OFFSET)
            val cursor = if (offset != null) {
                val count = data.getValue(DataKeys.Chunk.COUNT) ?: 0
                val total = data.getValue(DataKeys.Chunk.TOTAL)
                val end = data.getValue(DataKeys.Chunk.END) ?: (total != null && count >= total)
                val sorted = data.getValue(DataKeys.Chunk.SORTED) ?: false
                val chronological = data.getValue(DataKeys.Chunk.CHRONOLOGICAL) ?: true
                val order = data.getValue(DataKeys.Chunk.ORDER)?.let {
                    try {
                        SortOrder.values()[it]
                    } catch (e: Exception) {
                        null
                    }
                }
                ChunkedListHolder.Chunk(offset, count, total, sorted, end, order, chronological)
            } else null

            val result = ArrayList<Batch>(size)
            var skipped = 0
            for (i in 0 until size) {
                try {
                    readBatch(data.getIndexed(i), protocol)?.let { result.add(it) }
                } catch (t: Throwable) {
                    if (compatibility == Compatibility.FULL) throw MalformedBundleException(protocol, data, "[$i]", t)
                    skipped++
                    logger?.log(5, t,
                            "__bc34042c0c611ec4eb7ce33478d3748d270879f3d071d417035c94435f13bf60__%s__25bbf738d27a24bfe921d9858905d923__%d__9324f0986411cc70db9762d1e8dc6a3f__%s",
                            *arrayOf<Any?>(data, i, t))
                }
            }

            list = if (cursor == null) {
                result.takeUnless { it.isEmpty() }
            } else {
                cursor.depth = skipped
                ChunkedListHolder(result, cursor)
            }

            if (logger != null && skipped > 0 && logger.isEnabled(6)) {
                val message = logger.toLogMessage(
                        "__bc34042c0c611ec4eb7ce33478d3748de8211ed98095282383fe91fb3459cddb6743e11c19235cab2c111f688ed27569__%d__f221112cc6cd2a0942615ce84c754508__%s",
                        *arrayOf<Any?>(skipped, cursor ?: size))
                if (message is LogMessage) {
                    logger.log(logger.tag, 6, message)
                } else if (message != null) {
                    logger.log(logger.tag, 6, message, *arrayOf<Any?>())
                }
            }
        }
        return list ?: noResults()
    }

    /**
     * Builds a card readout. Scheme and AID are read from the card bundle, and number and token
     * are required. The terminal's policy for the AID is attached when there is one. A null
     * terminal or an AID without a policy leaves that policy null, and toLoyaltyToken then turns
     * the card into null.
     */
    fun readCard(
            terminal: TerminalImpl?,
            data: PersistableBundle?,
            protocol: Protocol
    ): CardReadout? {
        val logger = log
        var card: CardReadout? = null
        if (data != null && !data.isEmpty()) {
            try {
                val scheme = readScheme(data, protocol, log)
                        ?: throw MalformedBundleException(protocol, data, DataKeys.Scheme.ID?.key, null)
                val aid = readAid(data, protocol, log)
                        ?: throw MalformedBundleException(protocol, data, DataKeys.Aid.AID?.key, null)
                card = CardReadout(
                        data.requireValue(DataKeys.Card.NUMBER, protocol),
                        scheme,
                        data.requireValue(DataKeys.Card.TOKEN, protocol),
                        aid,
                        terminal?.configuredOrNull(aid.aid)
                )
            } catch (e: Throwable) {
                logger?.log(6, e,
                        "__bc34042c0c611ec4eb7ce33478d3748d270879f3d071d417035c94435f13bf60__%s__1b98ce22e8b882a24b047a8c7358d911__%s",
                        *arrayOf<Any?>(data, e))
            }
        }
        return card
    }

    /** The card as a loyalty token; null when the terminal has no policy for the card's AID. */
    fun CardReadout.toLoyaltyToken(): LoyaltyTokenValue? =
            configured?.let { LoyaltyTokenValue(token, scheme, number, aid, it) }

    /**
     * Builds a merchant from a name and a required merchant number, passing the number to
     * CachedServiceProvider.getOrCreate. Any failure is logged and gives null.
     */
    fun readMerchant(
            data: PersistableBundle?,
            protocol: Protocol
    ): MerchantImpl? {
        val logger = log
        var merchant: MerchantImpl? = null
        if (data != null && !data.isEmpty()) {
            try {
                val name = data.requireValue(DataKeys.Details.MERCHANT_NAME, protocol)
                val identifier = data.getValue(DataKeys.Merchant.NUMBER)
                        ?: throw MalformedBundleException(protocol, data, DataKeys.Merchant.NUMBER?.key, null)
                merchant = MerchantImpl(name, CachedServiceProvider.getOrCreate(identifier))
            } catch (e: Throwable) {
                logger?.log(6, e,
                        "__bc34042c0c611ec4eb7ce33478d3748d270879f3d071d417035c94435f13bf60__%s__1b98ce22e8b882a24b047a8c7358d911__%s",
                        *arrayOf<Any?>(data, e))
            }
        }
        return merchant
    }

    /**
     * Returns the BYTES entry of a raw-data bundle, or null when the bundle is empty, the entry is
     * absent or reading it fails.
     */
    fun readRawBytes(data: PersistableBundle?, protocol: Protocol): ByteArray? {
        val logger = log
        if (data != null && !data.isEmpty()) {
            try {
                return data.getValue(DataKeys.RawData.BYTES)
            } catch (e: Throwable) {
                logger?.log(6, e,
                        "__bc34042c0c611ec4eb7ce33478d3748d270879f3d071d417035c94435f13bf60__%s__1b98ce22e8b882a24b047a8c7358d911__%s",
                        *arrayOf<Any?>(data, e))
            }
        }
        return null
    }

    /**
     * A receipt token needs both a scheme and a token value from the same bundle; otherwise it is
     * logged and null.
     */
    fun readReceiptToken(data: PersistableBundle?, protocol: Protocol): ReceiptTokenImpl? {
        val logger = log
        var token: ReceiptTokenImpl? = null
        if (data != null && !data.isEmpty()) {
            try {
                val scheme = readScheme(data, protocol, log)
                        ?: throw MalformedBundleException(protocol, data, DataKeys.Scheme.ID?.key, null)
                token = ReceiptTokenImpl(data.requireValue(DataKeys.ReceiptToken.TOKEN, protocol), scheme)
            } catch (e: Throwable) {
                logger?.log(6, e,
                        "__bc34042c0c611ec4eb7ce33478d3748d270879f3d071d417035c94435f13bf60__%s__1b98ce22e8b882a24b047a8c7358d911__%s",
                        *arrayOf<Any?>(data, e))
            }
        }
        return token
    }

    /**
     * The maximum amount goes through readAmount, which throws when it is missing. The catch turns
     * that into null, so a cashback bundle without a maximum amount gives no cashback. The card
     * BIN is optional.
     */
    fun readCashback(data: PersistableBundle?, protocol: Protocol): CashbackImpl? {
        val logger = log
        if (data != null && !data.isEmpty()) {
            try {
                return CashbackImpl(
                        readAmount(data.getValue(DataKeys.Cashback.MAX_AMOUNT), protocol),
                        data.getValue(DataKeys.Cashback.CARD_BIN)
                )
            } catch (e: Throwable) {
                logger?.log(6, e,
                        "__bc34042c0c611ec4eb7ce33478d3748d270879f3d071d417035c94435f13bf60__%s__1b98ce22e8b882a24b047a8c7358d911__%s",
                        *arrayOf<Any?>(data, e))
            }
        }
        return null
    }

    /**
     * Unlike the other readers, this throws rather than returning null: an empty bundle throws
     * with no key, and any other failure is wrapped with its cause. Callers inside a try turn that
     * into a null result. For example, minor 1250 with currency EUR gives Amount(1250, EUR).
     */
    fun readAmount(data: PersistableBundle?, protocol: Protocol): Amount {
        if (data == null || data.isEmpty()) {
            throw MalformedBundleException(protocol, data, null, null)
        }
        try {
            val (minor, currency) = data.requireValues(DataKeys.Amount.MINOR, DataKeys.Amount.CURRENCY, protocol)
            return Amount(minor.toLong(), Currencies.of(currency))
        } catch (t: Throwable) {
            throw MalformedBundleException(protocol, data, null, t)
        }
    }

    /**
     * Matches an entity name without regard to case, for example "pos" gives Entity.POS. Any
     * unknown name gives null without logging.
     */
    fun readEntity(entity: String?, protocol: Protocol): Entity? {
        if (entity != null) {
            try {
                return Entity.valueOf(entity.uppercase(Locale.US))
            } catch (t: Throwable) {
            }
        }
        return null
    }

    /**
     * Needs the exact constant name, with no case change; null or an unknown name gives UNKNOWN.
     */
    fun readReceiptState(state: String?, protocol: Protocol): ReceiptState {
        val receiptState = if (state != null) {
            try {
                ReceiptState.valueOf(state)
            } catch (t: Throwable) {
                null
            }
        } else {
            null
        }
        return receiptState ?: ReceiptState.UNKNOWN
    }

    /**
     * For each field name, reads "<field>.name" and "<field>.value" from this bundle and stores
     * them in bindings. For example, field STAN reads "STAN.name" and "STAN.value". A field with
     * only one of the two present is still stored, with the other as null. A name listed twice is
     * stored twice with the same values.
     */
    fun PersistableBundle.readReceiptFields(
            bindings: Bindings,
            fields: Collection<String>,
            protocol: Protocol
    ) {
        for (field in fields) {
            val name = getNamed("$field.name", String::class.java)
            val value = getNamed("$field.value", String::class.java)
            if (name == null && value == null) {
                continue
            }
            bindings.putRaw(field, name, value)
        }
    }

    // the write functions below put their values into data and return a separate empty bundle

    fun writeEntity(
            entity: Entity?,
            data: PersistableBundle,
            protocol: Protocol
    ): PersistableBundle? = entity?.let {
        // An entity is written by its constant name, the same form readEntity reads back without
        // regard to case.
        PersistableBundle().apply {
            data.putValue(DataKeys.Transaction.ENTITY, entity.name)
        }
    }

    fun writeOrigin(
            tier: Tier?,
            data: PersistableBundle,
            protocol: Protocol
    ): PersistableBundle? = tier?.let {
        PersistableBundle().apply {
            // Shares the DATA key with writeAck. For a GetTransactions action sent as a
            // confirmation or completion, writeAck runs afterwards in toPayloadDefaults and
            // replaces this value.
            data.putValue(DataKeys.DATA, tier.name)
        }
    }

    /**
     * Unlike the helpers that take data, this fills and returns its own bundle.
     * writeApplicationIds stores each such bundle as one indexed entry.
     */
    fun writeAid(
            aid: Aid?,
            protocol: Protocol
    ): PersistableBundle? = aid?.run {
        PersistableBundle().apply {
            putValue(DataKeys.Aid.AID, aid.aid)
            putValue(DataKeys.Aid.NAME, aid.name)
            putValue(DataKeys.Aid.SCHEME, aid.scheme)
        }
    }

    fun writeAmount(
            amount: Amount?,
            data: PersistableBundle,
            protocol: Protocol
    ): PersistableBundle? = amount?.let {
        // The amount is split into its minor units and the currency code. For example, 1250 minor
        // units in EUR give MINOR 1250 and CURRENCY "EUR", the two keys readAmount requires.
        PersistableBundle().apply {
            data.putValue(DataKeys.Amount.MINOR, amount.minor)
            data.putValue(DataKeys.Amount.CURRENCY, amount.currency.currencyCode)
        }
    }

    fun writeScheme(
            scheme: Scheme?,
            data: PersistableBundle,
            protocol: Protocol
    ): PersistableBundle? = scheme?.let {
        // Both the scheme id and its name are written; the readers of this class take the scheme
        // back through readScheme.
        PersistableBundle().apply {
            data.putValue(DataKeys.Scheme.ID, scheme.id)
            data.putValue(DataKeys.Scheme.NAME, scheme.name)
        }
    }

    fun writeTipping(
            tipping: Tipping?,
            data: PersistableBundle,
            protocol: Protocol
    ): PersistableBundle? = tipping?.let {
        PersistableBundle().apply {
            data.putValue(DataKeys.Tipping.NAME, tipping.name)
            data.putValue(DataKeys.Tipping.ORIGIN, tipping.origin?.name)
            data.putValue(DataKeys.Tipping.EMPLOYEE_REFERENCE, tipping.employeeReference)
            // Only local tipping options add a variant, percentages and a high tip. Any other
            // Tipping writes just its name, origin and employee reference.
            if (tipping is TippingLocalOptions) {
                data.putValue(DataKeys.Tipping.VARIANT, tipping.variant.name)
                data.putValue(DataKeys.Tipping.PERCENTAGES, tipping.percentages?.toDoubleArray())
                data.putValue(DataKeys.Tipping.HIGH_TIP, tipping.highTip)
            }
        }
    }

    fun writeStoreCard(
            storeCard: StoreCard?,
            data: PersistableBundle,
            protocol: Protocol
    ): PersistableBundle? = storeCard?.let {
        PersistableBundle().apply {
            // the entries after the first three map back onto them
            val name = (if (storeCard.ordinal > 2) StoreCard.values()[storeCard.ordinal - 3] else storeCard).name
            // For example, an entry at ordinal 4 is written by the name of the entry at ordinal 1.
            // Protocols below plainStoreCard prefix that name with "STORE_CARD_".
            data.putValue(DataKeys.Details.STORE_CARD,
                    if (protocol < Protocols.plainStoreCard) "STORE_CARD_$name" else name)
        }
    }

    fun writeSurcharge(
            surcharge: Boolean?,
            data: PersistableBundle,
            protocol: Protocol
    ): PersistableBundle? = surcharge?.let {
        PersistableBundle().apply {
            // The flag is written only when it is set either way; a null surcharge writes no key.
            data.putValue(DataKeys.Transaction.SURCHARGE, surcharge)
        }
    }

    /**
     * The only write helper whose result is never null. It returns a fresh empty bundle while the
     * value, or false for null, goes into data.
     */
    fun writeAck(
            ack: Any?,
            data: PersistableBundle,
            protocol: Protocol
    ): PersistableBundle {
        val value = ack ?: false
        val bundle = PersistableBundle()
        data.putValue(DataKeys.DATA, value)
        return bundle
    }

    fun writeBatchNumber(
            batchNumber: String?,
            data: PersistableBundle,
            protocol: Protocol
    ): PersistableBundle? = batchNumber?.let {
        PersistableBundle().apply {
            // Uses the same NUMBER key that readBatch requires for a batch's number.
            data.putValue(DataKeys.Batch.NUMBER, batchNumber)
        }
    }

    fun writePosReferenceNumber(
            posReferenceNumber: String?,
            data: PersistableBundle,
            protocol: Protocol
    ): PersistableBundle? = posReferenceNumber?.let {
        PersistableBundle().apply {
            data.putValue(DataKeys.Transaction.POS_REFERENCE_NUMBER, posReferenceNumber)
        }
    }

    fun writeRequestId(
            requestId: String?,
            data: PersistableBundle,
            protocol: Protocol
    ): PersistableBundle? = requestId?.let {
        PersistableBundle().apply {
            // Uses the header's REQUEST_ID key inside the data bundle, the same key toPayload
            // reads back for requestId messages.
            data.putValue(HeaderKeys.REQUEST_ID, requestId)
        }
    }
}

/**
 * The protocol versions from which the payment app takes a transaction's data in its newer form.
 */
private object Protocols {
    /** The receipt names its processor (before: NETS, with the PIN_USED and SVPA fields aliased). */
    val receiptProcessors = protocol3
    /**
     * From this version the store-card value is written as the plain name, without the
     * "STORE_CARD_" prefix.
     */
    val plainStoreCard = protocol5
    /** The receipt carries a config bundle rather than a processor name. */
    val receiptConfigs = protocol8
    /** The payment options travel in their own bundle in the header. */
    val nestedPaymentHeaders = protocol10
    /**
     * From this version all app titles and texts are sent as bundles keyed by id, instead of the
     * single entry under id 100.
     */
    val localizedAppTexts = protocol15
}

/** The texts of the given ids as a bundle keyed by id. */
private fun localizedArray(texts: Map<Int, String>): PersistableBundle =
    PersistableBundle().apply { texts.forEach { (id, text) -> putString(id.toString(), text) } }
