/*
 * Wraps a list of items with the message record that names its request and holds its chunk
 * position. A page of a chunked response thus acts as an ordinary List while still exposing its
 * request id, code and chunk. The companion builds such pages from a chunkable request and checks
 * a supplied list against the request's chunk bounds. It also renders a page as text, JSON, CSV or
 * a PersistableBundle through one shared builder sequence.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.delegate
import android.os.PersistableBundle
import io.renbeza.client.Chunkable
import io.renbeza.client.ChunkedList
import io.renbeza.client.Output
import io.renbeza.client.OutputType
import io.renbeza.client.OutputTypes
import io.renbeza.client.Request
import io.renbeza.client.meta.bundle3.ChunkedList2
import io.renbeza.client.meta.bundle3.MessageRecord
import io.renbeza.client.meta.bundle3.VolumeSize
import java.util.Objects

class Pagination<T>(
    val record: MessageRecord,
    override val requestCode: Long?,
    val items: List<T>,
) : ChunkedList<T>, List<T> by items, CallbackOutput {

    override val requestId: String = record.name

    /**
     * Built on first read from the record's chunk, and null when the record has none. PUBLICATION
     * mode may compute it more than once under contention, but every reader sees the first stored
     * value.
     */
    override val chunk: ChunkedList.Chunk? by lazy(LazyThreadSafetyMode.PUBLICATION) {
        record.chunk?.let { ListChunk(it) }
    }

    override fun <R> buildOutput(
        builder: OutputBuilder<R>,
        alternate: Boolean,
        index: Int?
    ): OutputBuilder<R> {
        return buildOutput(builder, this, alternate, index)
    }

    override fun toString(): String = describe(this)

    override fun hashCode(): Int = Objects.hash(requestId, items)

    // A lenient comparison ignores the chunk and compares the items only.
    fun equalsLenient(other: Any?, lenient: Boolean): Boolean {
        // Non-lists are never equal. When lenient is false a ChunkedList must also match the
        // chunk, and a plain List is always compared on items alone.
        if (other !is List<*>) return false

        if (this === other) return true

        return when (other) {
            is ChunkedList<*> -> if (!lenient) {
                chunk == other.chunk && items == other
            } else {
                items == other
            }
            else -> items == other
        }
    }

    override fun equals(other: Any?): Boolean = equalsLenient(other, true)

    // Immutable unless an item is an output that reports itself as mutable.
    override fun immutable(): Boolean = when (items.size) {
        // With two or more items, a first item that is not an Output makes the whole list count as
        // immutable without the rest being inspected. A single non-Output item also counts as
        // immutable.
        0 -> true
        1 -> (items[0] as? Output)?.immutable() != false
        else -> items[0] !is Output || items.none { (it as? Output)?.immutable() == false }
    }

    @Suppress("UNCHECKED_CAST")
    override fun <R> toOutput(
        type: OutputType<R>,
        alternate: Boolean,
        index: Int?,
        logLevel: Int?,
        tag: String?,
    ): R {
        // JSON_OBJECT is produced by rendering this page as JSON for the localised type and
        // parsing that text. Types not listed here go to outputOrThrow.
        val result: Any? = when (type.delegate()) {
            // alternate selects the bare items text, e.g. "[a, b]", instead of describe, which
            // puts the record's chunk and "=" before it.
            OutputTypes.STRING -> if (alternate) itemsText(this) else describe(this)
            OutputTypes.SHORT_STRING -> itemsText(this)
            OutputTypes.JSON -> toJson(this, type as OutputType<String>, alternate)
            OutputTypes.JSON_OBJECT -> toJsonObject(
                toOutput(localiseOutput(OutputTypes.JSON, type), alternate, index, logLevel, tag)
            )
            OutputTypes.CSV -> toCsv(this, type as OutputType<String>, alternate, index)
            OutputTypes.BUNDLE -> toBundle(this, type as OutputType<PersistableBundle>, alternate)
            else -> outputOrThrow(type, this, alternate, index, logLevel, tag)
        }
        return result as R
    }

    internal class ListChunk(info: ChunkedList2.Chunk) : ChunkedList2.Chunk(info), ChunkedList.Chunk {
        override fun compareTo(other: ChunkedList.Chunk): Int = chunk.compareTo(other.chunk)
        /**
         * Reuses this instance when the superclass returns it unchanged, and wraps any new chunk
         * info so callers keep getting ListChunk values.
         */
        override fun next(volume: VolumeSize?): ListChunk {
            val info = super.next(volume)
            return if (info === this) this else ListChunk(info)
        }
    }

    companion object ChunkedListHelper {

        fun itemsText(list: Pagination<*>): String {
            return list.items.toString()
        }

        fun <B> buildOutput(
            builder: OutputBuilder<B>,
            list: Pagination<*>,
            alternate: Boolean,
            index: Int? = null,
        ): OutputBuilder<B> {
            // Every format appends the same four fields in this order: items, request id, request
            // code and chunk. Only items and chunk receive the alternate flag.
            return builder.append("list", list.items, alternate = alternate)
                .append("requestId", list.requestId)
                .append("requestCode", list.requestCode)
                .append("chunk", list.chunk, alternate = alternate)
        }

        fun toBundle(
            list: Pagination<*>,
            type: OutputType<PersistableBundle>,
            alternate: Boolean,
        ): PersistableBundle {
            return buildOutput(BundleOutput(type), list, alternate).build() as PersistableBundle
        }

        fun toJson(
            list: Pagination<*>,
            type: OutputType<String>,
            alternate: Boolean,
        ): String {
            return buildOutput(JsonOutput(type), list, alternate).build() as String
        }

        fun toCsv(
            list: Pagination<*>,
            type: OutputType<String>,
            alternate: Boolean,
            index: Int?,
        ): String {
            return buildOutput(
                CsvBuilder(type, index), list, alternate, index
            ).build() as String
        }

        fun describe(list: Pagination<*>): String {
            return list.record.chunk.toString() + "=" + list.items
        }

        fun <T> fromChunkable(
            chunkable: Chunkable, collection: Collection<T>?,
            start: ChunkedList.Chunk? = null, end: ChunkedList.Chunk? = null,
            capped: Boolean = false,
        ): Pagination<T> {
            chunkable as ChunkedRequest<*>
            // An explicit end chunk wins over the request's own chunk. With neither, three items
            // and no start give chunk number 0, range 0 to 3, and last set to true.
            val inEnd = end ?: chunkable.requestId.chunk as? ChunkedList.Chunk
            val s = start?.start ?: 0
            val c = inEnd?.chunk ?: 0
            val e = if (inEnd != null) inEnd.end else s + (collection?.size ?: 0)
            // A page is last unless an end chunk exists and says otherwise; capped is set if
            // either the end chunk or the argument says so.
            val notLast = inEnd != null && !inEnd.last
            val out = ChunkedList2.Chunk(c, s, e, inEnd?.capped == true || capped, !notLast)
            val outC = chunkable.requestId.withChunk(out)
            // A List is reused as is, another collection is copied, and null becomes an empty
            // list.
            return Pagination(outC, chunkable.requestCode, collection as? List<T> ?: collection?.toList() ?: emptyList())
        }

        fun <T> fromList(
            chunkable: Chunkable,
            list: List<T>,
        ): Pagination<T> {
            // An existing Pagination is returned unchanged, without the bounds checks below.
            if (list is Pagination<*>) {
                @Suppress("UNCHECKED_CAST") return list as Pagination<T>
            }
            chunkable as ChunkedRequest<*>
            val c = chunkable.requestId
            val out = c.chunk
            // Failure code 320 is raised with detail 1220 when the request carries no chunk. It is
            // raised with detail 1230 when the list holds more items than the chunk's end, e.g. 12
            // items against end 10 gives "12 > 10".
            if (out == null) {
                FailureImpl(code = 320, detailedCode = 1220, message = "!$chunkable")
                    .raiseFailureException(chunkable as? Request)
            }
            if (list.size > out.end) {
                FailureImpl(code = 320, detailedCode = 1230, message = "${list.size} > ${out.end}")
                    .raiseFailureException(chunkable as? Request)
            }
            return Pagination(c, chunkable.requestCode, list)
        }

        internal fun <T> listFrom(
            chunkable: ChunkedRequest<*>, collection: Collection<T>?,
        ): List<T> {
            val c = chunkable.requestId
            val requestCode = chunkable.requestCode
            val list: List<T> = collection as? List<T> ?: collection?.let { ArrayList<T>(it) } ?: ArrayList<T>(0)
            return when {
                list is Pagination<*> -> {
                    val ic = c.chunk
                    val l = list as Pagination<T>
                    // A page whose chunk differs from the request's is rebuilt on the request id
                    // carrying the page's chunk, keeping its items; a matching page is reused.
                    if (ic != l.record.chunk) {
                        val cc = c.withChunk(l.record.chunk)
                        Pagination(cc, requestCode, l.items)
                    } else {
                        l
                    }
                }
                list is ChunkedList2<*> -> {
                    val cc = c.withChunk((list as ChunkedList2<*>).chunk)
                    @Suppress("UNCHECKED_CAST") Pagination(cc, requestCode, list.items as List<T>)
                }
                // Once the request already has a chunk, a plain list is not wrapped, and an empty
                // list is returned instead of its items.
                c.chunk != null -> {
                    ArrayList<T>(0)
                }
                else -> {
                    // Without any chunk, the whole list becomes chunk 0 spanning 0 to its size,
                    // uncapped and last; five items give range 0 to 5.
                    val cc = c.withChunk(
                        ChunkedList2.Chunk(0, 0, list.size, false, true)
                    )
                    Pagination(cc, requestCode, list)
                }
            }
        }

    }

}
