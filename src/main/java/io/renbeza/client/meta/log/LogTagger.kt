/*
 * Builds hierarchical tags and creates LogRecords stamped with a global sequence, time, process
 * and thread. All instances share one companion: a single record pool, a sequence counter, a queue
 * of free records and a pool size. createRecord takes records from the pool. LogRecord.line gives
 * them back through release, which keeps or drops each record by its sequence and the queue
 * length. withTag derives child taggers, whose full tags come from buildFullTag.
 */
package io.renbeza.client.meta.log

import android.os.Process
import io.renbeza.client.meta.logging.TagResolver
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger

public class LogTagger(
    private val tagMapper: TagResolver? = null,
    private val separator: String,
    private val enrichTags: Int,
    private val timeProvider: () -> Pair<Long?, Long>,
    baseTag: String?,
    tag: String,
    tagPoolSize: Int? = null,
) {

    companion object {
        val pool = RecordPool()
        private val processId = Process.myPid().toString()

        /**
         * This is shared by every instance. Any tagger built with tagPoolSize overwrites it for
         * all of them.
         */
        private var poolSize = Limits.DEFAULT_POOL_SIZE
        /**
         * Supplies increasing record sequences across every tagger.
         */
        private val pids = AtomicInteger(0)
        private val records = ConcurrentLinkedQueue<LogRecord>()
    }

    val fullTag = pool.buildFullTag(tagMapper, separator, baseTag, tag)
    /**
     * Keeps the text before the first separator. For example, "renbeza-net-http" with "-" gives
     * "renbeza".
     */
    private val rootTag = fullTag.split(separator, limit = 2)[0]

    init {
        tagPoolSize?.let { poolSize = it }
    }

    fun isMatchingTag(tag: String?) = pool.matchesTag(fullTag, tag)

    fun createRecord(
        tag: String?,
        level: Int,
        processId: String? = null,
        threadName: String? = null,
        overrideModule: String? = null,
        overrideVersion: String? = null,
    ): LogRecord {
        val (serverMillis, deviceTimeNano) = timeProvider.invoke()
        return pool.acquire().init(
            module = overrideModule,
            version = overrideVersion,
            sequence = pids.incrementAndGet(),
            serverTime = serverMillis,
            deviceTime = deviceTimeNano,
            level = level,
            root = rootTag,
            tag = if (enrichTags > 0) {
                pool.buildFullTag(tagMapper, separator, fullTag, tag)
            } else {
                rootTag
            },
            process = processId ?: pool.getProcessId(),
            thread = threadName ?: Thread.currentThread().name,
            remote = processId != null || threadName != null
        )
    }

    fun withTag(tag: String): LogTagger {
        // Returns the same instance when enrichment is off or the tag is already the tail of the
        // full tag.
        return if (enrichTags > 0 && !isMatchingTag(tag)) {
            LogTagger(
                tagMapper = tagMapper,
                separator = separator,
                enrichTags = enrichTags,
                timeProvider = timeProvider,
                baseTag = fullTag,
                tag = tag
            )
        } else {
            this
        }
    }

    override fun toString(): String {
        return fullTag
    }

    class RecordPool {
        /**
         * Joins the base and child with the separator, or with none if the base already ends in a
         * non-alphanumeric character. A leading non-alphanumeric in the child is dropped. For
         * example, "renbeza" with "net" or "_net" gives "renbeza-net", and "app." with "net" gives
         * "app.net".
         */
        fun buildFullTag(tagMapper: TagResolver? = null, separator: String = "-", baseTag: String? = null, childTag: String?): String {
            var base = baseTag ?: "renbeza"
            var child = childTag
            if (tagMapper != null) {
                tagMapper.buildTag(base, child, separator)?.let { child = it }
            }
            if (child.isNullOrBlank() || matchesTag(base, child)) {
                return base
            }
            val s: String = child!!
            // A child that already starts with the base is taken as a full tag.
            if (s.startsWith(base)) {
                return s
            }
            return when {
                base.last().isLetterOrDigit() -> when {
                    s.first().isLetterOrDigit() -> "$base$separator$s"
                    else -> "$base$separator${s.drop(1)}"
                }
                else -> when {
                    s.first().isLetterOrDigit() -> "$base$s"
                    else -> "$base${s.drop(1)}"
                }
            }
        }

        fun getProcessId(): String = processId

        fun matchesTag(baseTag: String, otherTag: String?): Boolean {
            // True for an exact match, or when the base ends with the other tag right after a
            // non-alphanumeric. For example, "renbeza-net" matches "net" but not "et".
            return otherTag != null && otherTag.isNotBlank() && (baseTag == otherTag || baseTag.endsWith(otherTag) && !baseTag[baseTag.length - otherTag.length - 1].isLetterOrDigit())
        }

        fun release(record: LogRecord) {
            // Records are kept unless their sequence is a multiple of half the pool size and the
            // queue already holds poolSize records. With size 100, sequence 150 is dropped only
            // when the queue is full.
            if (record.reset() % (poolSize / 2) != 0 || countUpTo(poolSize) < poolSize) {
                records.offer(record)
            }
        }

        /**
         * Stops counting at upTo, so a long queue is not fully walked.
         */
        fun countUpTo(upTo: Int): Int {
            var i = 0
            for (r in records) {
                i++
                if (i >= upTo) break
            }
            return i
        }

        fun acquire(): LogRecord {
            // A polled record that is still referenced is discarded, and a new one is created
            // instead.
            records.poll()?.tryAcquire()?.let { return it }
            return LogRecord()
        }
    }

}
