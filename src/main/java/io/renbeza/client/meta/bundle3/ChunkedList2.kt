/*
 * Pairs a list of items with the Chunk describing their range, exposed as a read-only List whose
 * every query is forwarded unchanged to the wrapped items. Equality, hashing and text combine
 * chunk and items, so two wrappers with equal elements but different chunks differ. The nested
 * Chunk holds a numbered start/end range plus flags; next builds the following range from the
 * current end, and the copy constructor clones one without its depth.
 */
package io.renbeza.client.meta.bundle3

import java.util.Objects

class ChunkedList2<T>(items: List<T>, chunk: Chunk) : List<T> {

    val items: List<T>
    val chunk: Chunk

    init {
        this.items = items
        this.chunk = chunk
        if (items.size > size)
            throw IllegalArgumentException("${items.size} > $size")
    }

    override val size: Int
        get() = this.items.size

    override fun contains(element: T): Boolean = items.contains(element)
    override fun containsAll(elements: Collection<T>): Boolean = items.containsAll(elements)
    override fun get(index: Int): T = items.get(index)
    override fun indexOf(element: T): Int = items.indexOf(element)
    override fun isEmpty(): Boolean = items.isEmpty()
    override fun iterator(): Iterator<T> = items.iterator()
    override fun lastIndexOf(element: T): Int = items.lastIndexOf(element)
    override fun listIterator(): ListIterator<T> = items.listIterator()
    override fun listIterator(index: Int): ListIterator<T> = items.listIterator(index)
    override fun subList(fromIndex: Int, toIndex: Int): List<T> = items.subList(fromIndex, toIndex)

    /**
     * Only another ChunkedList2 can be equal, so a plain List with the same elements compares
     * unequal here.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is ChunkedList2<*>) return false
        if (this === other) return true
        return (this.chunk == other.chunk
                && this.items == other.items)
    }

    override fun hashCode(): Int {
        return Objects.hash(this.items, this.chunk)
    }

    override fun toString(): String {
        return this.chunk.toString() + "=" + this.items
    }

    /**
     * end may be null: end then falls back to start, giving a zero-size range, while optionalEnd
     * keeps the null for toString. A capped chunk is always last.
     */
    open class Chunk(val chunk: Int, val start: Int, end: Int?, val capped: Boolean, last: Boolean, val volume: VolumeSize? = null, val increasing: Boolean = true) {

        /**
         * depth is mutable and is compared in equals and shown by toString, but neither the copy
         * constructor nor next carries it over, so copies start at 0.
         */
        var depth = 0

        val optionalEnd: Int? = end

        val end: Int = end ?: start

        val last: Boolean = last || capped

        init {
            if (start > this.end)
                throw IllegalArgumentException("$start > $end")
        }

        constructor(chunk: Chunk) : this(chunk.chunk, chunk.start, chunk.optionalEnd, chunk.capped, chunk.last, chunk.volume, chunk.increasing)

        val size: Int
            get() = end - start

        val signedNumber: Int
            get() = if (increasing) chunk else -chunk

        /**
         * A last chunk returns itself. Otherwise, for Chunk(1, 0, 5, ...) the result is Chunk(2,
         * 5, null, ...): start moves to the old end and end collapses to 5, so size is 0 and
         * toString prints "?" for the end.
         */
        open fun next(volume: VolumeSize? = null): Chunk {
            return when {
                last -> this
                else -> Chunk(chunk + 1, end, null, capped, false, volume
                        ?: this.volume, increasing)
            }
        }

        /**
         * volume is not compared, so chunks that differ only in volume are equal.
         */
        override fun equals(other: Any?): Boolean {
            if (other !is Chunk) return false
            if (this === other) return true
            return (chunk == other.chunk
                    && start == other.start
                    && end == other.end
                    && last == other.last
                    && capped == other.capped
                    && depth == other.depth
                    && increasing == other.increasing)
        }

        override fun hashCode(): Int {
            return Objects.hash(chunk, start, end, depth, capped, last)
        }

        /**
         * Example: chunk 2, start 0, end 10, neither capped nor last, depth 0 gives "(2=[0,10[)";
         * with depth 1 and capped it gives "<2=[0,10 (1)*[>".
         */
        override fun toString(): String {
            val s1 = if (depth > 0) "<" else "("
            val s3 = if (start == 0) "[" else "]"
            val t: Any = optionalEnd ?: "?"
            val s4 = ")"
            val s5 = if (depth > 0) " ($depth)" else ""
            val s2 = if (capped) "*[" else if (last) "]" else "["
            val s6 = if (depth > 0) ">" else s4
            return s1 + chunk + "=" + s3 + start + "," + t + s5 + s2 + s6
        }
    }
}
