package io.renbeza.client.meta.schema.keys.domain

import android.os.PersistableBundle
import io.renbeza.client.ClientCompatibility
import io.renbeza.client.meta.activity.TypedKeyFactory
import io.renbeza.client.meta.bundle3.BundleKey

/*
 * Keys of the domain bundles (store, terminal, acquirer, policies...). Like the hashed keys
 * (KeyHashes), each key is an int used in its decimal form; one set for all of them makes a key
 * registered twice throw.
 */
private val DOMAIN_KEYS = HashSet<String>()

private fun <T> key(key: Int, type: Class<T>): BundleKey<T> = TypedKeyFactory.createIntKey(key, DOMAIN_KEYS, type)

internal object StoreKeys {
    val ID = key(7000, String::class.java)
    val PUBLIC_ID = key(7001, String::class.java)
    val NAME = key(7002, String::class.java)
    val COUNTRY = key(7003, String::class.java)
    val LANGUAGE = key(7004, String::class.java)
    val CURRENCY = key(7005, String::class.java)
    val TIME_ZONE = key(7006, String::class.java)
    val PUSH_ENABLED = key(7007, Boolean::class.java)
    val ACCOUNT_ID = key(7008, String::class.java)
    val MERCHANT_ID = key(7009, String::class.java)
    val CUSTOMER_REFERENCE_OPTION = key(7010, String::class.java)
    val ACQUIRER_STORES = key(7011, PersistableBundle::class.java)
    val ACQUIRER_STORE_ID = key(7012, String::class.java)
}

internal object AcquirerStoreKeys {
    val PROCESSOR = key(7020, String::class.java)
    val ACQUIRER_STORE_ID = key(7021, String::class.java)
    val SAM_HANDLED = key(7022, Boolean::class.java)
}

internal object AcquirerKeys {
    val MERCHANT_ID = key(7030, String::class.java)
    val PROCESSOR = key(7031, String::class.java)
    val TERMINAL_ID = key(7032, String::class.java)
    val REFERENCE = key(7033, String::class.java)
}

internal object AcquirerTerminalKeys {
    val ACQUIRER_STORE_ID = key(7040, String::class.java)
}

internal object AcquirerAidKeys {
    val AID = key(7050, PersistableBundle::class.java)
    val INDEX = key(7051, Int::class.java)
    val COMPATIBLE = key(7052, Boolean::class.java)
}

internal object AidKeys {
    val ID = key(7060, String::class.java)
    val CAPTION = key(7061, String::class.java)
    val NAME = key(7062, String::class.java)
}

internal object SchemeKeys {
    val ID = key(7070, Int::class.javaObjectType)
    val NAME = key(7071, String::class.java)
}

internal object CacheKeys {
    val ID = key(7080, String::class.java)
    val NAME = key(7081, String::class.java)
}

internal object TerminalKeys {
    val PROCESSOR = key(7090, String::class.java)
    val TERMINAL_ID = key(7091, String::class.java)
    val SYSTEM_ID = key(7092, String::class.java)
    val ADDRESS = key(7093, String::class.java)
    val DIFFIE_HELLMAN = key(7094, Boolean::class.java)
    val AIDS = key(7095, PersistableBundle::class.java)
    val PROCESSOR_POLICY = key(7096, PersistableBundle::class.java)
    val REFUND_POLICY = key(7097, PersistableBundle::class.java)
    val CANCELLATION_POLICY = key(7098, PersistableBundle::class.java)
}

internal object ConfiguredTerminalKeys {
    val ID = key(7100, String::class.java)
    val REFERENCE = key(7101, String::class.java)
    val CREATION_DATE = key(7102, Long::class.java)
    val UPDATE_DATE = key(7103, Long::class.java)
    val ACTIVATED = key(7104, Boolean::class.java)
    val TERMINALS = key(7105, PersistableBundle::class.java)
}

internal object ProcessorPolicyKeys {
    val RELOAD_REQUIRED = key(7110, Boolean::class.javaObjectType)
}

internal object RefundKeys {
    val ENABLED = key(7120, Boolean::class.javaObjectType)
}

internal object CancellationKeys {
    val ENABLED = key(7130, Boolean::class.javaObjectType)
    val REFERENCE = key(7131, String::class.java)
    val SYSTEM_REFERENCE = key(7132, String::class.java)
}
