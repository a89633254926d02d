/*
 * Known CVM values; each constant has a writable unknown flag that starts false.
 */
package io.renbeza.client.domain

enum class TransactionCvms : TransactionCvm {

    NONE,
    SIGNATURE_NOT_CAPTURED,
    PIN,
    CONSUMER_DEVICE,
    ;

    override var unknown: Boolean = false

}
