/*
 * Defines selectors that test a value against a regex, optionally tied to named bindings, and
 * builds them from text. parse splits the text into names, a negation flag and a regex. It then
 * calls ofNames when several names are combined, or ofPattern for a single name; ofPattern
 * validates its input and builds each PatternMatcher.
 */
package io.renbeza.client.meta.format3

import io.renbeza.client.meta.format2.Bindings
import io.renbeza.client.meta.format2.ParseUtil
import io.renbeza.client.meta.format2.ReceiptFieldMapper
import java.util.regex.Pattern

/**
 * Selects elements by name and/or matching within.
 */
interface Selector {

    /**
     * Predicate: does the given value match the selector within this bindings?
     */
    fun matches(data: Bindings, value: String): Boolean

    /**
     * Is the result of matching negated?
     */
    val isNegated: Boolean

    companion object {

        /**
         * Regex keyword meaning "no pattern"; requires a name.
         */
        const val SELF_KEYWORD = "this"

        /**
         * Parse the selector
         *
         * ### Available forms
         *
         * ```md
         * regex
         * :NAME=regex
         * :NAME!=regex
         * :NAME1 <operation> NAME2=regex
         * ```
         */
        @JvmStatic
        fun parse(namesAndRegex: String): Selector {
            // Needs a non-empty string; text that does not start with ':' is used whole as an
            // unnamed regex.
            return if (namesAndRegex[0] == ':') {
                val eqIndex = namesAndRegex.indexOf('=')
                if (eqIndex == -1) {
                    // With no '=', the whole string, colon included, becomes an unnamed regex.
                    ofPattern(namesAndRegex, null)
                } else {
                    // Splits at the first '=', so the regex may itself contain '='; for ':A!=x'
                    // the names part is 'A!' and the regex is 'x'.
                    val regex = namesAndRegex.substring(eqIndex + 1)

                    var names = namesAndRegex.substring(1, eqIndex)
                    // A trailing '!' marks negation and is removed from the names.
                    val negate = names.endsWith("!").also {
                        if (it) names = names.dropLast(1)
                    }

                    // Modes are tried in declaration order. The first mode whose name, surrounded
                    // by whitespace and in any case, splits the names into more than one distinct
                    // part picks the combination; if none does, the whole string is one name.
                    for (operation in CompositeMatcher.MatchMode.values()) {
                        val namesList = names.split(
                            Regex(
                                "\\s+${operation.name}\\s+",
                                RegexOption.IGNORE_CASE
                            )
                        ).toSet()
                        if (namesList.size > 1) {
                            return ofNames(regex, operation, negate, *namesList.toTypedArray())
                        }
                    }
                    ofPattern(regex, names, negate)
                }
            } else {
                ofPattern(namesAndRegex, null)
            }
        }

        /**
         * Create selector for [names] combined by [operation], negated or not.
         */
        @JvmStatic
        fun ofNames(regex: String, operation: CompositeMatcher.MatchMode, negated: Boolean = false, vararg names: String): Selector {
            return if (names.isEmpty()) {
                ofPattern(regex, null, negated)
            } else {
                // Negation goes to each per-name matcher, not to the combined result, and the set
                // keeps the names in order.
                val matchers = LinkedHashSet<Selector>().also { set -> names.forEach { set.add(ofPattern(regex, it, negated)) } }
                // A single matcher is returned directly rather than wrapped.
                if (matchers.size == 1) {
                    matchers.first()
                } else {
                    CompositeMatcher(operation, matchers)
                }
            }
        }

        /**
         * Create selector with multiple names by operation
         */
        @JvmStatic
        fun ofOperation(s: String, operation: CompositeMatcher.MatchMode, vararg names: String) =
                ofNames(s, operation, false, *names)

        /**
         * Create selector for [name] with [regex].
         */
        @JvmStatic
        fun of(regex: String, name: String) =
            ofPattern(regex, name)

        /**
         * Create selector for [name] with [regex] negated or not.
         */
        @JvmStatic
        fun ofPattern(regex: String?, name: String?, negated: Boolean = false): Selector {
            if (regex == null) {
                throw NullPointerException("!regex")
            }
            if (name != null && name != name.trim()) {
                throw IllegalArgumentException("!'$name'")
            }
            // A FIELD_ name must map through ParseUtil.toField to a field that ReceiptFieldMapper
            // recognises.
            if (name != null && name.startsWith("FIELD_")) {
                if (!ReceiptFieldMapper.isField(ParseUtil.toField(name))) {
                    throw IllegalArgumentException("!$name=$regex")
                }
            }
            return try {
                // 'this' builds a matcher with no pattern and needs a non-blank name.
                if (regex == SELF_KEYWORD) {
                    require(!(name == null || name.isBlank())) { "'$SELF_KEYWORD' requires a name" }
                }
                PatternMatcher(
                    if (regex == SELF_KEYWORD) null else Pattern.compile(regex),
                    name,
                    negated
                )
            } catch (e: IllegalArgumentException) {
                // A bad regex throws PatternSyntaxException, which is an IllegalArgumentException,
                // so it passes through unchanged; other failures are wrapped, with the regex as
                // the message.
                throw e
            } catch (e: Exception) {
                throw IllegalArgumentException(regex, e)
            }
        }

    }
}
