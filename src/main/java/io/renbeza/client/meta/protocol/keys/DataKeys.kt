/*
 * Declares the typed bundle keys that transaction, receipt and related data are stored under,
 * grouped into nested objects by the record they belong to. Each key is made through key(), which
 * registers it in the one shared KEYS set, so one number can belong to only one key across every
 * group. The Chunk and Scheme groups only give new names to keys made by ChunkKeys and SchemeKeys.
 * Callers read and write bundle entries through these keys, and each key's Class gives the type of
 * its entry.
 */
package io.renbeza.client.meta.protocol.keys

import android.os.PersistableBundle
import io.renbeza.client.meta.activity.ChunkKeys
import io.renbeza.client.meta.activity.TypedKeyFactory
import io.renbeza.client.meta.bundle3.BundleKey
import io.renbeza.client.meta.schema.keys.domain.SchemeKeys

/**
 * Keys of the transaction data bundles. Like the hashed keys (KeyHashes), each key is an int used in
 * its decimal form; the shared set makes a key registered twice throw.
 */
internal object DataKeys {

    /**
     * One set shared by the outer object and every nested group, so a clash between two groups is
     * caught too, not only a clash within one group.
     */
    private val KEYS = HashSet<String>()

    /**
     * Registration happens while the key is built: createIntKey receives KEYS, so adding a key is
     * what checks it against the numbers already taken.
     */
    private fun <T> key(key: Int, type: Class<T>): BundleKey<T> = TypedKeyFactory.createIntKey(key, KEYS, type)

    val DATA = key(2001, Any::class.java)

    /**
     * The numbers run 2100 to 2131 in declaration order. A nested object is set up when it is
     * first used, so its keys join KEYS only then. A clash with another group therefore shows up
     * when the second of the two groups is first touched, not when DataKeys loads.
     */
    object Transaction {
        val ID = key(2100, String::class.java)
        val REQUEST_ID = key(2101, String::class.java)
        val ENTITY = key(2102, String::class.java)
        val POS_REFERENCE_NUMBER = key(2103, String::class.java)
        val LABEL = key(2104, String::class.java)
        val BATCH_NUMBER = key(2105, String::class.java)
        val BATCH_TYPE = key(2106, String::class.java)
        val ORIGINAL_ID = key(2107, String::class.java)
        val SEQUENCE_NUMBER = key(2108, Long::class.java)
        val TIME = key(2109, Long::class.java)
        val TYPE = key(2110, String::class.java)
        val CVM = key(2111, String::class.java)
        val STATE = key(2112, String::class.java)
        val AID = key(2113, PersistableBundle::class.java)
        val AMOUNT = key(2114, PersistableBundle::class.java)
        val EXTRA_AMOUNT = key(2115, Long::class.java)
        val CASHBACK = key(2116, PersistableBundle::class.java)
        val STORE = key(2117, PersistableBundle::class.java)
        val CARD = key(2118, PersistableBundle::class.java)
        val MERCHANT = key(2119, PersistableBundle::class.java)
        val PARTIAL = key(2120, Boolean::class.java)
        val RECEIPT_TOKEN = key(2121, PersistableBundle::class.java)
        val ACQUIRER_REFERENCE = key(2122, String::class.java)
        val ACQUIRER = key(2123, PersistableBundle::class.java)
        val ACQUIRER_NAME = key(2124, String::class.java)
        val SCHEME = key(2125, PersistableBundle::class.java)
        val POS_DATA = key(2126, PersistableBundle::class.java)
        val RECEIPT = key(2127, PersistableBundle::class.java)
        val STAN = key(2128, String::class.java)
        val DETAILS = key(2129, PersistableBundle::class.java)
        val PROCESSOR = key(2130, String::class.java)
        val SURCHARGE = key(2131, Boolean::class.javaObjectType)
    }

    /**
     * Takes 2200 to 2207; ReceiptConfig goes on at 2220, so 2208 to 2219 are not used by any key
     * in this object.
     */
    object Receipt {
        val CONFIG = key(2200, Any::class.java)
        val DATA = key(2201, PersistableBundle::class.java)
        val ENTITY = key(2202, String::class.java)
        val FIELDS = key(2203, PersistableBundle::class.java)
        val LANGUAGE = key(2204, String::class.java)
        val SCHEME = key(2205, PersistableBundle::class.java)
        val STATE = key(2206, String::class.java)
        val STORE = key(2207, PersistableBundle::class.java)
    }

    object ReceiptConfig {
        val AID = key(2220, PersistableBundle::class.java)
        val LANGUAGE = key(2221, String::class.java)
        val PROCESSOR = key(2222, String::class.java)
        val PROCESSOR_TYPE = key(2223, String::class.java)
    }

    object ReceiptToken {
        val TOKEN = key(2230, String::class.java)
    }

    /**
     * From here on, each small group starts at a multiple of ten from 2300 (Aid 2300, Amount 2310,
     * Batch 2320, and so on).
     */
    object Aid {
        val AID = key(2300, String::class.java)
        val NAME = key(2301, String::class.java)
        val SCHEME = key(2302, String::class.java)
    }

    object Amount {
        val MINOR = key(2310, Long::class.java)
        val CURRENCY = key(2311, String::class.java)
    }

    object Batch {
        val CURRENCY = key(2320, String::class.java)
        val NUMBER = key(2321, String::class.java)
        val RRN = key(2322, String::class.java)
        val TOTAL = key(2323, Long::class.java)
        val TOTAL_CHARGEBACK = key(2324, Long::class.java)
        val TOTAL_TIP = key(2325, Long::class.java)
    }

    object Card {
        val NUMBER = key(2340, String::class.java)
        val TOKEN = key(2341, String::class.java)
    }

    object Cashback {
        val CARD_BIN = key(2350, String::class.java)
        val MAX_AMOUNT = key(2351, PersistableBundle::class.java)
    }

    /** The chunk keys BundleCodec writes a chunk under, in the order ChunkedList2.Chunk takes them. */
    object Chunk {
        /**
         * These reuse ChunkKeys entries rather than calling key(), so their numbers are never
         * checked against KEYS. The order follows the order ChunkedList2.Chunk takes them in, not
         * the order of the names.
         */
        val OFFSET = ChunkKeys.chunk
        val COUNT = ChunkKeys.start
        val TOTAL = ChunkKeys.end
        val SORTED = ChunkKeys.capped
        val END = ChunkKeys.last
        val ORDER = ChunkKeys.mode
        val CHRONOLOGICAL = ChunkKeys.increasing
    }

    object Details {
        val MERCHANT_NAME = key(2380, String::class.java)
        val STORE_CARD = key(2381, String::class.java)
    }

    object Merchant {
        val NUMBER = key(2390, String::class.java)
    }

    object Message {
        val ID = key(2400, Int::class.java)
        val TYPE = key(2401, Int::class.java)
        val ACTION = key(2402, Int::class.java)
    }

    object RawData {
        val BYTES = key(2410, ByteArray::class.java)
    }

    object Scheme {
        /**
         * Also reuses keys from elsewhere: SchemeKeys owns these, so no number in this object is
         * used for them.
         */
        val ID = SchemeKeys.ID
        val NAME = SchemeKeys.NAME
    }

    /**
     * The last group (2430 to 2435). A new key here needs a number no other key in this object
     * uses, such as 2436.
     */
    object Tipping {
        val NAME = key(2430, String::class.java)
        val ORIGIN = key(2431, String::class.java)
        val EMPLOYEE_REFERENCE = key(2432, String::class.java)
        val VARIANT = key(2433, String::class.java)
        val PERCENTAGES = key(2434, DoubleArray::class.java)
        val HIGH_TIP = key(2435, Double::class.javaObjectType)
    }
}
