package io.renbeza.client.meta.activity

import io.renbeza.client.meta.protocol.keys.DataKeys

/** Keys of a state bundle built from plain data (MessageBuilder): the data sits under [KeyNames.DATA]. */
internal object PayloadKeys {

    object KeyNames {

        val DATA = DataKeys.DATA
    }
}
