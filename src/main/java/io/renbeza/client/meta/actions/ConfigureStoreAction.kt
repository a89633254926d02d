/*
 * Configures Renbeza on a store that arrives as a Store, an acquirer store ID or a StoreReference,
 * and answers the request through the inherited respond and fail calls. Every entry point leads
 * into configure. It checks the request and its manager, turns the input into a reference, and
 * then either serves an acquirer terminal at once or looks the store up with GetStore. A store
 * found by the lookup goes back through invoke, so only an AcquirerTerminalBase is ever answered
 * with respond.
 */
package io.renbeza.client.meta.actions

import io.renbeza.client.config.acquirerStoreIdReferenceOf
import io.renbeza.client.config.nonNullable
import io.renbeza.client.config.nullable
import io.renbeza.client.config.partnerStoreIdReferenceOf
import io.renbeza.client.config.storeIdReferenceOf
import io.renbeza.client.ChunkedList
import io.renbeza.client.Request
import io.renbeza.client.Tier
import io.renbeza.client.config.ConfigManager
import io.renbeza.client.config.ConfigureRenbezaOnStoreCallback
import io.renbeza.client.config.GetStore
import io.renbeza.client.config.StoreReference
import io.renbeza.client.config.StoreReferenceType
import io.renbeza.client.domain.Store
import io.renbeza.client.meta.dispatch.ClientRequest
import io.renbeza.client.meta.dispatch.FailureImpl
import io.renbeza.client.meta.bundle3.ChunkedList2
import io.renbeza.client.meta.logging.Logger2
import io.renbeza.client.meta.bundle3.MessageRecord
import io.renbeza.client.meta.bundle3.Envelope
import io.renbeza.client.meta.bundle3.VolumeSize
import io.renbeza.client.meta.terminal.AcquirerTerminalBase
import io.renbeza.client.meta.terminal.Store2
import io.renbeza.client.meta.terminal.withPartnerTerminal
import io.renbeza.client.meta.dispatch.ResponseCallback

/**
 * Configures Renbeza on a store, given either directly or by a [StoreReference] that is resolved via [GetStore].
 */
internal class ConfigureStoreAction(setup: ClientRequest, chunk: ChunkedList.Chunk?, callback: ResponseCallback<Store>.(Request, Envelope?, Store?, MessageRecord?, Any?, Boolean) -> Int) :
    ResponseCallback<Store>(AcquirerTerminalBase::class.java, 220, timeout = 90000L, request = setup, chunk = chunk, callback = callback), ConfigureRenbezaOnStoreCallback {

    // The first pages are requested with a large volume size.
    override fun loadChunk(requestId: MessageRecord, chunk: ChunkedList.Chunk): MessageRecord? = advanceChunk(requestId.withChunk(ChunkedList2.Chunk(chunk.chunk, chunk.start, chunk.end, chunk.capped, chunk.last, if (chunk.chunk >= 0 && chunk.chunk < 6) VolumeSize.LARGE else VolumeSize.NORMAL)))

    /**
     * An acquirer terminal is answered directly, with the partner terminal ID attached. Any other
     * store goes to configure, which resolves it by reference.
     */
    override fun invoke(r: Request, store: Store, partnerTerminalId: String?): Boolean {
        return if (store is AcquirerTerminalBase) {
            respond(r, store.withPartnerTerminal(partnerTerminalId), null)
        } else {
            configure(r, store, partnerTerminalId)
        }
    }

    /**
     * Same as the three-argument form, with no partner terminal ID.
     */
    override fun invoke(r: Request, store: Store): Boolean = invoke(r, store, null)

    fun configureStore(r: Request, value: Store): Boolean = invoke(r, value, null)

    /**
     * Wraps the ID as an acquirer store ID reference and hands it to the two-argument reference
     * overload.
     */
    override fun invoke(r: Request, acquirerStoreId: String): Boolean = invoke(r, acquirerStoreIdReferenceOf(acquirerStoreId))

    override fun invoke(r: Request, storeReference: StoreReference<*>, partnerTerminalId: String?): Boolean = configure(r, storeReference.nullable(), partnerTerminalId)

    /**
     * Checks run in a fixed order: first the request and its manager, then a null input, then
     * conversion to a reference. A bad request therefore fails with 310 even when the input is
     * also bad. The Boolean comes from whichever respond, fail or GetStore.call ends the path.
     */
    fun configure(r: Request, storeOrReference: Any?, partnerTerminalId: String?): Boolean {
        val client = r as? ClientRequest
        // Only a ClientRequest whose manager is a ConfigManager can be served. Anything else fails
        // with code 310 before the input is looked at.
        val manager = client?.manager as? ConfigManager ?: return failWith(r, FailureImpl(code = 310, detailedCode = 120, severity = 180, message = "!$r"))
        val storeOrRef = storeOrReference ?: return fail(r, 320, reason = "missing store or reference", origin = Tier.LOCAL)

        // A reference is used as is, and anything else goes through toStoreReference. If that
        // gives null, the request fails with 320/108 and quotes the input's toString, or null when
        // toString throws.
        val ref = (storeOrRef as? StoreReference<*>) ?: storeOrRef.toStoreReference(manager.log as? Logger2) ?: return fail(r, 320, 108, "invalid store type: '${try { storeOrRef.toString() }catch(e:Throwable) { null }}'", Tier.LOCAL)
        return when {
            // A STORE reference that already holds an acquirer terminal needs no lookup.
            ref.type == StoreReferenceType.STORE && ref.reference is AcquirerTerminalBase -> invoke(r, ref.reference as Store, partnerTerminalId)
            else -> GetStore.call(manager, ref, r.requestCode) { store, failure ->
                if (!(r as ClientRequest).state.final) {
                    // Nothing happens once the request's state is final. Otherwise a found store
                    // wins over a failure, and when there is neither, the request fails locally
                    // with 2400/1070.
                    when {
                        store != null -> invoke(r, store, partnerTerminalId)
                        failure != null -> failWith(r, failure)
                        else -> fail(r, 2400, 1070, "no such store: '${ref.nonNullable()?.toString(true)}'", Tier.LOCAL)
                    }
                }
            }
        }
    }

    /**
     * Builds a reference from a Store by trying partnerId, then acquirerStoreId, then id. A step
     * that throws is skipped and the next one is tried. For example, a store with a null partnerId
     * and acquirer ID A1 gets an acquirer store ID reference. A receiver that is not a Store
     * yields null.
     */
    fun Any?.toStoreReference(log: Logger2?): StoreReference<*>? {
        val store = this as? Store
        var ref: StoreReference<*>? = null

        try {
            ref = store?.partnerId?.let { partnerStoreIdReferenceOf(it) }
        } catch (x: Throwable) {}

        if (ref == null) {
            try {
                ref = store?.let { acquirerStoreIdReferenceOf(it.acquirerStoreId) }
            } catch (x: Throwable) {}
        }

        if (ref == null) {
            try {
                ref = store?.let { storeIdReferenceOf(it.id) }
            } catch (x: Throwable) {}
        }

        val toStringResult = ref?.toString(true)
        val safeToString = try { store?.toString() } catch (x: Throwable) { null }
        // If describe throws, the exception is logged and the description stays null.
        val description = try { store?.let { Store2.describe(it) } } catch (x: Throwable) { log?.log(5, x, "__01e91ecbe8c6ac8981b3570350a10b8a4c1159d0d8a0892cd7e8b0f452d800ee__%s", x.toString()) ; null }
        // This warning is logged on every call, whether or not a reference was found.
        log!!.log(5, "Unexpected store type to be resolved by reference: '%s' -> %s: %s", toStringResult, safeToString, description)

        return ref
    }
}
