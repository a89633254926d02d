/*
 * Names the four forms a StoreReference value may take.
 */
package io.renbeza.client.config

enum class StoreReferenceType {

    STORE,
    STORE_ID,
    ACQUIRER_STORE_ID,
    PARTNER_ID;

}
