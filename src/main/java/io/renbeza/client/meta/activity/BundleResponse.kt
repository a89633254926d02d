/*
 * Reads a response's payload, state, failure and POS data from an Envelope through four keys typed
 * as PersistableBundle, named by the decimal strings of the KeyHashes values. The companion
 * BundleKeys exposes those keys, the format and the key set to the Envelope machinery, and
 * readValue takes a typed value from the state bundle. label digs the request-id entry out of the
 * payload and reads the header identifier from it.
 */
package io.renbeza.client.meta.activity

import android.os.PersistableBundle
import io.renbeza.client.meta.bundle3.BundleKey
import io.renbeza.client.meta.bundle3.Envelope
import io.renbeza.client.meta.bundle3.KeyedBundles
import io.renbeza.client.meta.bundle3.getValue
import io.renbeza.client.meta.model.keys.header.HeaderKeys

public interface BundleResponse : Envelope {

    companion object BundleKeys : KeyedBundles {

        const val VERSION = 1

        private const val FORMAT = 1

        /**
         * A null set skips the duplicate check, and the key name is "669121636", the decimal text
         * of firstHash.
         */
        private val BUNDLE_KEY = TypedKeyFactory.createIntKey(KeyHashes.firstHash, null, PersistableBundle::class.java)

        private val STATE_KEY = TypedKeyFactory.createIntKey(KeyHashes.secondHash, null, PersistableBundle::class.java)

        private val FAILURE_KEY = TypedKeyFactory.createIntKey(KeyHashes.thirdHash, null, PersistableBundle::class.java)

        private val POS_DATA_KEY = TypedKeyFactory.createIntKey(KeyHashes.fourthHash, null, PersistableBundle::class.java)

        /**
         * primaryKey is therefore the payload key.
         */
        private val DEFAULT_KEY = BUNDLE_KEY

        override val format = FORMAT

        override val primaryKey = DEFAULT_KEY

        /**
         * The four names differ, so the set keeps all four entries.
         */
        private val KEYS = setOf(
            DEFAULT_KEY,
            STATE_KEY,
            FAILURE_KEY,
            POS_DATA_KEY,
        )

        override val keySet = KEYS

        override fun toString() = VERSION.toString()

        val bundleKey
            get() = BUNDLE_KEY

        val stateKey
            get() = STATE_KEY

        val failureKey
            get() = FAILURE_KEY

        val posDataKey
            get() = POS_DATA_KEY

        /**
         * Returns default when the envelope is not a BundleResponse, when it has no state bundle,
         * or when the key's value is absent.
         */
        internal inline fun <reified T: Any> readValue(
            envelope: Envelope,
            default: T? = null,
            @Suppress("UNCHECKED_CAST") key: BundleKey<T> = KeyNames.DEFAULT as BundleKey<T>,
        ): T? = if (envelope is BundleResponse) {
            envelope.stateBundle?.getValue(key) ?: default
        } else default

        /** The plain value of the envelope's state ([readValue] under the default key). */
        internal operator fun get(envelope: Envelope): Any? = readValue<Any>(envelope)

    }

    /**
     * Never null: a missing payload becomes PersistableBundle.EMPTY.
     */
    override val payload: PersistableBundle
        get() = getBundle(BundleKeys.BUNDLE_KEY) ?: PersistableBundle.EMPTY

    val failure: PersistableBundle?
        get() = getBundle(BundleKeys.FAILURE_KEY)

    override val posData: PersistableBundle?
        get() = getBundle(BundleKeys.POS_DATA_KEY)

    val stateBundle: PersistableBundle?
        get() = getBundle(BundleKeys.STATE_KEY)

    override val label: String?
        get() = getSubValue(
            BundleKeys.BUNDLE_KEY,
            BundleCodec.Response.REQUEST_ID,
        )?.let { value ->
            if (value is PersistableBundle) {
                // Any exception from getValue yields a null label instead of propagating.
                runCatching {
                    value.getValue(
                        HeaderKeys.identifier,
                    )
                }.getOrNull()
            } else null
        }

    /**
     * False both when there is no failure bundle and when it is empty.
     */
    override val error: Boolean
        get() = failure?.size()?.let { size ->
            size > 0
        } ?: false
}
