/*
 * Request outcomes; isSuccessful is true only for SUCCEEDED and ACK.
 */
package io.renbeza.client.meta.activity

public enum class Outcome2 {

    SUCCEEDED,

    ACK,

    FAILED,

    ABORTED,
    ;

    public fun isSuccessful() =
        this.ordinal == SUCCEEDED.ordinal || this.ordinal == ACK.ordinal
}
