/*
 * Holds a client's open requests and their filed records in a RequestStore. Several registries can
 * share one store as views. Each view is filtered by an action type and named by its lock, and
 * withFilter creates new views. Reads take snapshots under the shared monitor. Paged searches go
 * through selectPage, which asks a predicate for bit flags that decide which items to collect and
 * when to stop.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.Action
import io.renbeza.client.Processed
import io.renbeza.client.meta.bundle3.hasRequestId
import io.renbeza.client.meta.util.Named
import io.renbeza.client.meta.util.Owned
import io.renbeza.client.meta.util.formatDefault
import io.renbeza.client.meta.util.newNamedLock
import java.util.LinkedHashMap
import java.util.LinkedList

internal class RequestRegistry<A : Action<*>>(
    public val client: RenbezaClient,
    public val storage: RequestStore,
    public val lock: Owned,
    public val type: Class<A>?,
    private val processedCancellable: ProcessingPolicy?
) : ActionRequests<A>, Named, Disposable {

    /**
     * A fresh store with factor 3, which holds up to 768 records. The lock owns a new object, and
     * a null type means the view filters nothing.
     */
    public constructor(client: RenbezaClient) : this(client, RequestStore(3), newNamedLock("req", Any()), null, null)

    override var disposed: Boolean = false

    override val name: String
        get() = lock.name

    /** The monitor shared by all views of the store. */
    val monitor: Any get() = lock.owner ?: lock

    override val processing: Boolean
        get() = requested().any { it.state.processing }

    /**
     * Empties the shared store, so every view on the same store loses its open requests and
     * records. The processed count goes back to 0.
     */
    override fun dispose(clear: Boolean) {
        this.disposed = true
        storage.requests.clear()
        storage.records.clear()
        storage.processedCount = 0
    }

    /**
     * Null when no request has this id, or when its action lies outside this view's type.
     */
    override fun requested(requestId: String): ClientRequest? {
        return synchronized(monitor) {
            storage.requests[requestId]?.takeIf { matchesRequest(it) }
        }
    }

    /**
     * Walks the records newest first and keeps only those in a final state that match the view.
     * Each one becomes a snapshot under this view's processedCancellable.
     */
    override fun processed(): List<Processed> {
        return valuesArray(storage.records).mapNotNull { entry ->
            if (entry.state.final && matchesRecord(entry)) {
                entry.snapshot(processedCancellable)
            } else null
        }
    }

    public fun matchesRecord(record: ActionRequest<*>): Boolean {
        // A null filter matches everything. Otherwise the record's action type must be the filter
        // type or one of its subtypes.
        val filterType = type ?: return true
        return filterType.isAssignableFrom(record.descriptor.actionType)
    }

    public fun matchesRequest(request: ClientRequest): Boolean {
        val filterType = type ?: return true
        return filterType.isAssignableFrom(request.info.action.javaClass)
    }

    @Suppress("UNCHECKED_CAST")
    public fun <T : Action<*>> withFilter(
        type: Class<T>?,
        name: String,
        processedCancellable: ProcessingPolicy? = null
    ): RequestRegistry<T> {
        // The same type and name give back this very instance. Otherwise a new view gets the same
        // client and store, and a lock built with this lock's owner.
        if (type == this.type && name == this.name) return this as RequestRegistry<T>
        return RequestRegistry(client, storage, newNamedLock(name, lock.owner), type, processedCancellable)
    }

    /**
     * Walks candidates from the last to the first. token is the 1-based step count, and the
     * predicate also sees how many items are collected so far. Bit 1 of its result collects the
     * item and bit 2 stops the walk. Example: for [a,b,c] with 3 returned for b, c gets token 1
     * and is skipped, then b gets token 2, is collected, and the walk stops with offset 3. Without
     * a stop, offset ends at size + 1.
     */
    public fun <T> selectPage(candidates: List<T>, predicate: (T, Int, Int) -> Int): ActionRequests.FilterResult<T> {
        val collected = LinkedList<T>()
        val total = candidates.size
        var isDone = false

        var index = total - 1
        var offset = 1

        while (index >= 0) {
            val value = candidates[index]
            val token = offset++
            val outcome = predicate(value, token, collected.size)
            if ((outcome and 1) == 1) {
                collected.add(value)
            }
            if ((outcome and 2) == 2) {
                isDone = true
                break
            }
            index--
        }

        return ActionRequests.FilterResult(collected, offset, candidates.size, isDone)
    }

    override fun filterActions(predicate: (ClientRequest, Int, Int) -> Int): ActionRequests.FilterResult<ClientRequest> {
        // requested() lists the newest first, so this backward walk visits the oldest open request
        // first.
        val snapshot = requested()
        return selectPage(snapshot, predicate)
    }

    override fun processed(requestId: String): ProcessedRequest<A>? {
        if (requestId == null) return null

        // Read under the monitor. Null when the record is missing, not yet final, or outside the
        // view's type.
        return synchronized(monitor) {
            val entry = storage.records[requestId]
            if (entry != null && entry.state.final && matchesRecord(entry)) {
                @Suppress("UNCHECKED_CAST")
                val castEntry = entry as ActionRequest<A>
                castEntry.snapshot(processedCancellable)
            } else null
        }
    }

    override fun filterRequests(predicate: (ActionRequest<out A>, Int, Int) -> Int): ActionRequests.FilterResult<ActionRequest<out A>> {
        // The records come in insertion order, so selectPage visits the most recently inserted
        // record first.
        val snapshot = getAllRequests()
        return selectPage(snapshot, predicate)
    }

    @Suppress("UNCHECKED_CAST")
    override fun getAllRequests(): MutableList<ActionRequest<out A>> {
        // Copies the records under the monitor, in insertion order. A view without a type returns
        // all of them.
        return synchronized(monitor) {
            val records = storage.records.values
            val filterType = type
            if (filterType == null) {
                records.toMutableList() as MutableList<ActionRequest<out A>>
            } else {
                records.filter { matchesRecord(it) }.toMutableList() as MutableList<ActionRequest<out A>>
            }
        }
    }

    override fun findRequest(requestId: String): ActionRequest<out A>? {
        // 3 selects the match and stops the search, 0 skips it
        return selectPage(getAllRequests()) { item, _, _ ->
            if (item.requestId.hasRequestId(requestId)) 3 else 0
        }.firstOrNull()
    }

    override fun requested(): List<ClientRequest> {
        // A newest-first copy that is filtered outside the monitor, on the snapshot.
        val values = valuesArray(storage.requests)

        if (type != null) {
            return values.filter { matchesRequest(it) }.toMutableList()
        }
        return values.toMutableList()
    }

    override fun iterator(): Iterator<Processed> {
        return processed().iterator()
    }

    // Snapshot of the map's values, newest first.
    @Suppress("UNCHECKED_CAST")
    private inline fun <reified T> valuesArray(map: Map<*, T>): Array<T> {
        // Fills the array from its end under the monitor. For a map with entries a, b, c the
        // result is [c, b, a].
        return synchronized(monitor) {
            var size = map.size
            val values = arrayOfNulls<T>(size)
            for (value in map.values) {
                size--
                values[size] = value
            }
            values as Array<T>
        }
    }

    override fun toString(): String {
        return formatDefault(type?.simpleName, storage)
    }

    /**
     * Backing store for all views. Both maps keep insertion order and use load factor 1.0. Record
     * capacity is processedFactor × 256, so a factor of 3 allows 768 records.
     */
    public class RequestStore(processedFactor: Int) {
        public val requests: LinkedHashMap<String, ClientRequest> = LinkedHashMap(4, 1.0f)
        public val records: LinkedHashMap<String, ActionRequest<*>> = LinkedHashMap(32, 1.0f)
        public val capacity: Int = processedFactor * 256
        public var processedCount: Int = 0

        override fun toString(): String {
            return formatDefault(requests.size, records.size)
        }
    }
}
