package io.renbeza.client.meta.protocol.keys

import android.os.PersistableBundle
import io.renbeza.client.meta.activity.ChunkKeys
import io.renbeza.client.meta.activity.TypedKeyFactory
import io.renbeza.client.meta.bundle3.BundleKey
import io.renbeza.client.meta.schema.keys.domain.AcquirerStoreKeys
import io.renbeza.client.meta.schema.keys.domain.StoreKeys

/**
 * Keys of the configuration bundles (stores, credentials, Renbeza keys); the store fields a store
 * bundle shares with StoreKeys/AcquirerStoreKeys are those keys. Like the hashed keys
 * (KeyHashes), each key is an int used in its decimal form; the shared set makes a key registered
 * twice throw.
 */
internal object Keys {

    private val KEYS = HashSet<String>()

    private fun <T> key(key: Int, type: Class<T>): BundleKey<T> = TypedKeyFactory.createIntKey(key, KEYS, type)

    val VALUE = key(3001, Any::class.java)

    object Header {
        val MESSAGE_CLASS = key(3010, Int::class.java)
        val MESSAGE_CODE = key(3011, Int::class.java)
        val OPERATION = key(3012, Int::class.java)
    }

    /** The chunk keys BundleCodec writes a chunk under, in the order ChunkedList2.Chunk takes them. */
    object Chunk {
        val COUNT = ChunkKeys.chunk
        val INDEX = ChunkKeys.start
        val TOTAL = ChunkKeys.end
        val FLAG = ChunkKeys.capped
        val LAST = ChunkKeys.last
        val SIZE = ChunkKeys.mode
        val MORE = ChunkKeys.increasing
    }

    object Credentials {
        val USERNAME = key(3030, CharArray::class.java)
        val PASSWORD = key(3031, IntArray::class.java)
        val UNLOCK_TOKEN = key(3032, CharArray::class.java)
        val FORCE = key(3033, Boolean::class.java)
    }

    object RenbezaKeys {
        val NAME = key(3040, String::class.java)
        val TYPE = key(3041, String::class.java)
        val EXPIRES = key(3042, Number::class.java)
        val BYTES = key(3043, ByteArray::class.java)
    }

    object Store {
        val ID = StoreKeys.ID
        val PARTNER_ID = key(3051, String::class.java)
        val NAME = StoreKeys.NAME
        val ADDRESS = key(3053, String::class.java)
        val ZIP = key(3054, String::class.java)
        val CITY = key(3055, String::class.java)
        val COUNTRY = StoreKeys.COUNTRY
        val PHONE = key(3057, String::class.java)
        val REGISTRATION = key(3058, String::class.java)
        val TIMEZONE = StoreKeys.TIME_ZONE
        val DEFAULTED = key(3060, Boolean::class.java)
        val ACQUIRER_STORES = StoreKeys.ACQUIRER_STORES
        val ACQUIRER_STORE_ID = StoreKeys.ACQUIRER_STORE_ID
        val PIN = key(3063, Int::class.java)
        val LINKED = key(3064, Boolean::class.java)
        val QUERY = key(3065, String::class.java)
    }

    object Acquirer {
        val PROCESSOR = AcquirerStoreKeys.PROCESSOR
        val STORE_ID = AcquirerStoreKeys.ACQUIRER_STORE_ID
        val DEFAULTED = key(3072, Boolean::class.java)
    }

    object StoreRef {
        val VALUE = key(3080, Any::class.java)
        val TYPE = key(3081, String::class.java)
    }

    object Source {
        val SOURCE = key(3090, String::class.java)
    }
}
