/*
 * Renders an entry holding a (time, data) pair as key:time, plus =data when data is non-null.
 */
package io.renbeza.client.meta.util

object EntryFormatter : (Map.Entry<*, *>) -> CharSequence {

    override fun invoke(entry: Map.Entry<*, *>): CharSequence {
        val (time, data) = entry.value as Pair<Long, Any?>
        val label = if (data == null) "" else "=$data"
        return "${entry.key}:$time$label"
    }

}
