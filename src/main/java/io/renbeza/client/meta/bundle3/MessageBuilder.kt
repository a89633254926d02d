package io.renbeza.client.meta.bundle3

import android.os.PersistableBundle

/**
 * Builds message data for a protocol version.
 */
interface MessageBuilder {

    /** The protocol version of the built data.  */
    val protocol: ProtocolVersion

    /** Builds the message data by bundle key.  */
    fun build(): Map<BundleKey<PersistableBundle>, PersistableBundle?>

}
