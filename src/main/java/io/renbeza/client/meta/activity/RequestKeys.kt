package io.renbeza.client.meta.activity

/**
 * Keys of the results the remote app puts in the payload of a reply to a channel request (the
 * check of names).
 */
internal object RequestKeys {

    object KeyNames {

        private val KEYS = HashSet<String>()

        val RESULT = TypedKeyFactory.createIntKey(115, KEYS, Any::class.java)
    }
}
