package io.renbeza.client.meta.activity

import io.renbeza.client.meta.bundle3.MessageId

internal interface RequestMessages {

    companion object RequestMessageSet : MessageSet {

        override val moduleId = MODULE_ID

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
        )
        /**
         * Initializers run in textual order, so ALL is already assigned when this runs. The size 8
         * equals the number of entries in ALL.
         */
        init {
            MessageIdParser.register(this, 8)
        }
    }

}
