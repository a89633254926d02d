/*
 * Defines response module 10's message ids. Four of them reuse request codes 100, 110, 150 and 200
 * retagged to this module, and the rest are new codes. Named getters map each transaction action
 * or event to its id, ALL backs messageIds for iteration, and the init block registers the set
 * with MessageIdParser.
 */
package io.renbeza.client.meta.activity

import io.renbeza.client.meta.bundle3.MessageId

internal interface ResponseMessages {

    companion object ResponseMessageSet : MessageSet {

        override val moduleId get() = MODULE_ID

        override val messageIds: Set<MessageId>
            get() = ALL

        /**
         * A distinct module keeps these ids unequal to request ids that share a code.
         */
        private const val MODULE_ID = 10

        /**
         * Derived ids need RequestMessages initialized first; copy keeps the request's code and
         * changes only the module.
         */
        val DERIVED_110 = RequestMessages.REQUEST_110.copy(module = MODULE_ID)

        val DERIVED_200 = RequestMessages.REQUEST_200.copy(module = MODULE_ID)

        val CODE_500 = MessageId(500, MODULE_ID)

        val CODE_2100 = MessageId(2100, MODULE_ID)

        val DERIVED_100 = RequestMessages.REQUEST_100.copy(module = MODULE_ID)

        val DERIVED_150 = RequestMessages.REQUEST_150.copy(module = MODULE_ID)

        val CODE_1000 = MessageId(1000, MODULE_ID)

        val CODE_2000 = MessageId(2000, MODULE_ID)

        val CODE_3000 = MessageId(3000, MODULE_ID)

        val CODE_4000 = MessageId(4000, MODULE_ID)

        val CODE_8000 = MessageId(8000, MODULE_ID)

        val CODE_10000 = MessageId(10000, MODULE_ID)

        val CODE_10010 = MessageId(10010, MODULE_ID)

        val CODE_10100 = MessageId(10100, MODULE_ID)

        val CODE_10200 = MessageId(10200, MODULE_ID)

        val CODE_510 = MessageId(510, MODULE_ID)

        val CODE_9999 = MessageId(9999, MODULE_ID)

        // The transaction actions (ActionDelegate.Identifier) and the messages of a transaction.
        val paymentTransaction get() = CODE_1000

        val loyaltyTransaction get() = CODE_2000

        val refundTransaction get() = CODE_3000

        val cancelTransaction get() = CODE_4000

        val processPendingTransaction get() = CODE_8000

        val getTransaction get() = CODE_10000

        val getReceipt get() = CODE_10010

        val getTransactions get() = CODE_10100

        val getBatches get() = CODE_10200

        /**
         * Each getter returns the same shared instance on every call.
         */
        val cardData get() = CODE_500

        val applicationSelected get() = CODE_510

        val loyaltyToken get() = CODE_2100

        val error9999 get() = CODE_9999

        /**
         * setOf keeps insertion order, so iteration follows this list rather than numeric order.
         */
        private val ALL = setOf(
            CODE_1000,
            CODE_2000,
            CODE_2100,
            CODE_3000,
            CODE_4000,
            CODE_8000,
            CODE_500,
            CODE_510,
            CODE_9999,
            CODE_10000,
            CODE_10010,
            CODE_10100,
            CODE_10200,
            DERIVED_100,
            DERIVED_110,
            DERIVED_150,
            DERIVED_200,
        )
        /**
         * Runs after ALL is assigned. The size is 17, which equals ALL's 13 codes plus 4 derived
         * ids.
         */
        init {
            MessageIdParser.register(
                module = this,
                size = ModuleIds.SECOND_MODULE + 2,
            )
        }
    }
}
