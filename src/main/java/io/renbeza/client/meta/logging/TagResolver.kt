/*
 * Shortens and caches child tags appended to a base tag; register lets a caller fix the result for
 * a tag ahead of time.
 */
package io.renbeza.client.meta.logging

import java.util.concurrent.ConcurrentHashMap

class TagResolver {

    private val tagCache: MutableMap<String, String> = ConcurrentHashMap(6)

    fun buildTag(baseTag: String, tag: String?, separator: String = "-"): String {
        if (tag.isNullOrBlank()) return baseTag
        // Cached by tag alone, so a later call with another baseTag or separator returns the first
        // result; blank tags are not cached.
        return tagCache[tag] ?: run {
            val built = try {
                // An empty baseTag gets no leading separator before the first part.
                var newTag = baseTag
                // Example: baseTag "renbeza", tag "PaymentFlow-init" builds "renbeza-pf-init".
                tag.split(separator).forEach { part ->
                    if (newTag.isNotEmpty()) newTag += separator
                    // Parts with upper case letters are shortened to those letters in lower case.
                    var done = false
                    part.forEach {
                        if (it.isUpperCase()) {
                            newTag += it.lowercaseChar()
                            done = true
                        }
                    }
                    if (!done) newTag += part
                }
                newTag
            } catch (ignored: Exception) {
                // On failure, falls back to base, separator and raw tag joined as-is.
                baseTag + separator + tag
            }
            tagCache[tag] = built
            built
        }
    }

    fun register(tag: String, qualified: String) {
        tagCache[tag] = qualified
    }

    fun tagFor(baseTag: String, tag: String?) =
        buildTag(baseTag, tag)

    override fun toString(): String = tagCache.toString()

}
