package io.renbeza.client.meta.remote.keys

import android.os.PersistableBundle
import io.renbeza.client.meta.activity.TypedKeyFactory
import io.renbeza.client.meta.bundle3.BundleKey

/**
 * Keys of the connection extras in a message's payload: the remote app ([target]), its
 * capabilities ([options]), its [status] and the message's [timestamp]. Like the hashed keys
 * (KeyHashes), each key is an int used in its decimal form; the shared set makes a key registered
 * twice throw.
 */
internal object Extra {

	private val KEYS = HashSet<String>()

	private fun <T> key(key: Int, type: Class<T>): BundleKey<T> = TypedKeyFactory.createIntKey(key, KEYS, type)

	val target = key(110, PersistableBundle::class.java)
	val options = key(111, PersistableBundle::class.java)
	val status = key(112, PersistableBundle::class.java)
	val timestamp = key(113, PersistableBundle::class.java)
	val session = key(114, String::class.java)

	/** Keys of the [target] bundle. */
	object Target {
		private val KEYS = HashSet<String>()
		val packageName = TypedKeyFactory.createIntKey(1, KEYS, String::class.java)
		val target = TypedKeyFactory.createIntKey(2, KEYS, String::class.java)
		val version = TypedKeyFactory.createIntKey(3, KEYS, String::class.java)
		val name = TypedKeyFactory.createIntKey(4, KEYS, String::class.java)
		val appId = TypedKeyFactory.createIntKey(5, KEYS, String::class.java)
		val versionCode = TypedKeyFactory.createIntKey(6, KEYS, Long::class.javaObjectType)
		val buildTime = TypedKeyFactory.createIntKey(7, KEYS, Long::class.javaObjectType)
		val sdkName = TypedKeyFactory.createIntKey(8, KEYS, String::class.java)
		val sdkVersion = TypedKeyFactory.createIntKey(9, KEYS, String::class.java)
		val merchant = TypedKeyFactory.createIntKey(10, KEYS, String::class.java)
	}

	/** Keys of the [options] bundle: the capabilities of the remote app. */
	object Options {
		private val KEYS = HashSet<String>()
		val id = TypedKeyFactory.createIntKey(1, KEYS, String::class.java)
		val partnerId = TypedKeyFactory.createIntKey(2, KEYS, String::class.java)
		val authenticated = TypedKeyFactory.createIntKey(3, KEYS, Boolean::class.javaObjectType)
		val locked = TypedKeyFactory.createIntKey(4, KEYS, Boolean::class.javaObjectType)
		/** The names of the granted privileges (Privileges). */
		val privileges = TypedKeyFactory.createIntKey(5, KEYS, Array<String>::class.java)
		/** Language tags of the supported locales. */
		val locales = TypedKeyFactory.createIntKey(6, KEYS, Array<String>::class.java)
		val defaulted = TypedKeyFactory.createIntKey(7, KEYS, Int::class.javaObjectType)
		/** The store (StoreKeys layout). */
		val store = TypedKeyFactory.createIntKey(8, KEYS, PersistableBundle::class.java)
		/** The terminal (ResultKeys layout, see BundleMapper.configuredTerminalOf). */
		val terminal = TypedKeyFactory.createIntKey(9, KEYS, PersistableBundle::class.java)
		/** ISO codes of the supported currencies. */
		val currencies = TypedKeyFactory.createIntKey(10, KEYS, Array<String>::class.java)
		/** The payment service provider (CacheKeys layout). */
		val serviceProvider = TypedKeyFactory.createIntKey(11, KEYS, PersistableBundle::class.java)
		/** The supported schemes: a list bundle of SchemeKeys bundles under "0-", "1-", ... */
		val schemes = TypedKeyFactory.createIntKey(12, KEYS, PersistableBundle::class.java)
		/** The id of the default scheme. */
		val defaultScheme = TypedKeyFactory.createIntKey(13, KEYS, Int::class.javaObjectType)
		/** The names of the supported tipping variants (TippingVariants). */
		val tippingVariants = TypedKeyFactory.createIntKey(14, KEYS, Array<String>::class.java)
		/** The ids of the supported localised texts. */
		val textIds = TypedKeyFactory.createIntKey(15, KEYS, IntArray::class.java)
	}

	/** Keys of the [status] bundle. */
	object Status {
		private val KEYS = HashSet<String>()
		val capabilities = TypedKeyFactory.createIntKey(1, KEYS, Boolean::class.javaObjectType)
		val outcome = TypedKeyFactory.createIntKey(2, KEYS, String::class.java)
	}

	/** Keys of the [timestamp] bundle. */
	object Timestamp {
		private val KEYS = HashSet<String>()
		val createdAt = TypedKeyFactory.createIntKey(1, KEYS, Long::class.javaObjectType)
		val sentAt = TypedKeyFactory.createIntKey(2, KEYS, Long::class.javaObjectType)
	}
}
