/*
 * Defines the message ids of one module, all sharing the module number PAGE_SIZE. Request ids are
 * copied from RequestMessages with only the module changed, and error ids are built directly from
 * a code and PAGE_SIZE. ALL_CODES gathers every id, and the MessageSet overrides expose that set
 * and the module number. The companion registers itself with MessageIdParser once, when it is
 * first initialized.
 */
package io.renbeza.client.meta.activity

import io.renbeza.client.meta.bundle3.MessageId

/**
 * Message ids of this module.
 */
public interface PageSettings {

    /**
     * The message ids of this module, registered with [MessageIdParser].
     */
    companion object Defaults : MessageSet {

        /**
         * PAGE_SIZE is the module number stamped on every id here and returned as moduleId, so
         * changing it moves all of them to another module.
         */
        private val PAGE_SIZE = 20


        /**
         * Each request id keeps the code of its RequestMessages entry and takes PAGE_SIZE as its
         * module.
         */
        public val PAGE_FROM_K = RequestMessages.REQUEST_100.copy(module = PAGE_SIZE)


        public val PAGE_FROM_B = RequestMessages.REQUEST_110.copy(module = PAGE_SIZE)


        public val PAGE_FROM_O = RequestMessages.REQUEST_150.copy(module = PAGE_SIZE)


        public val PAGE_FROM_N = RequestMessages.REQUEST_200.copy(module = PAGE_SIZE)

        public val ERROR_500 = MessageId(500, PAGE_SIZE)

        public val ERROR_1000 = MessageId(1000, PAGE_SIZE)

        public val ERROR_1010 = MessageId(1010, PAGE_SIZE)

        public val ERROR_1100 =  MessageId(1100, PAGE_SIZE)

        public val ERROR_1200 = MessageId(1200, PAGE_SIZE)

        public val ERROR_2000 = MessageId(2000, PAGE_SIZE)

        public val ERROR_2100 = MessageId(2100, PAGE_SIZE)

        public val ERROR_3000 = MessageId(3000, PAGE_SIZE)

        public val ERROR_3010 = MessageId(3010, PAGE_SIZE)

        public val ERROR_3100 =  MessageId(3100, PAGE_SIZE)

        public val ERROR_3500 = MessageId(3500, PAGE_SIZE)

        public val ERROR_4000 = MessageId(4000, PAGE_SIZE)

        public val ERROR_4100 = MessageId(4100, PAGE_SIZE)

        public val ERROR_4200 = MessageId(4200, PAGE_SIZE)

        public val ERROR_4900 = MessageId(4900, PAGE_SIZE)


        public val ERROR_5000 = MessageId(5000, PAGE_SIZE)


        public val ERROR_9000 = MessageId(9000, PAGE_SIZE)


        /**
         * All of the message ids above.
         */
        private val ALL_CODES = setOf(
            ERROR_3010, ERROR_3000, ERROR_3100, ERROR_1010, ERROR_1000, ERROR_1100, ERROR_1200, ERROR_3500, ERROR_9000,
            ERROR_2000, ERROR_2100, ERROR_500, ERROR_5000, ERROR_4000, ERROR_4100, ERROR_4200, ERROR_4900,
            PAGE_FROM_K, PAGE_FROM_B, PAGE_FROM_O, PAGE_FROM_N
        )


        override val moduleId: Int get() {
            return PAGE_SIZE
        }


        override val messageIds: Set<MessageId> get() {
            return ALL_CODES
        }


        init {
            // This init block comes after every property initializer, and those run in textual
            // order, so ALL_CODES is already filled when this object is handed to the parser.
            MessageIdParser.register(this, 21)
        }

    }

}
