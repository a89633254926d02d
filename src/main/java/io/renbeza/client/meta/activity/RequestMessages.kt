package io.renbeza.client.meta.activity

import io.renbeza.client.meta.bundle3.MessageId

internal interface RequestMessages {

    companion object RequestMessageSet : MessageSet {

        override val moduleId get() = MODULE_ID

        override val messageIds: Set<MessageId>
            get() = ALL

        private const val MODULE_ID = 0

        val REQUEST_110 = MessageId(110, MODULE_ID)

        val REQUEST_10 = MessageId(10, MODULE_ID)

        val REQUEST_20 = MessageId(20, MODULE_ID)

        val REQUEST_30 = MessageId(30, MODULE_ID)

        val REQUEST_50 = MessageId(50, MODULE_ID)

        val REQUEST_100 = MessageId(100, MODULE_ID)

        val REQUEST_150 = MessageId(150, MODULE_ID)

        val REQUEST_200 = MessageId(200, MODULE_ID)

        val REQUEST_300 = MessageId(300, MODULE_ID)

        val REQUEST_310 = MessageId(310, MODULE_ID)

        /** The roles of the channel's own messages: connect, capabilities, ping, request id, names check, completion. */
        val pairing get() = REQUEST_10

        val recap get() = REQUEST_30

        val COMPLETED get() = REQUEST_150

        fun pingMessage() = REQUEST_50

        fun getPrefix() = REQUEST_100

        fun checkNames() = REQUEST_110

        /**
         * Iteration follows this listing, because setOf keeps insertion order. So REQUEST_110
         * comes after REQUEST_50 here even though it is declared first.
         */
        private val ALL = setOf(
            REQUEST_10,
            REQUEST_20,
            REQUEST_30,
            REQUEST_50,
            REQUEST_110,
            REQUEST_100,
            REQUEST_150,
            REQUEST_200,
            REQUEST_300,
            REQUEST_310,
        )
        /**
         * Initializers run in textual order, so ALL is already assigned when this runs. The size 10
         * equals the number of entries in ALL.
         */
        init {
            MessageIdParser.register(this, 10)
        }
    }

}
