/*
 * Wraps an AID string, upper-cased once at construction, together with its name and scheme.
 * Equality, hashing and the short text forms all rest on that string alone. contains checks
 * StringMatcher in one direction, extended checks it in the other, and related accepts either.
 * toOutput routes output requests to AidFormatter, whose describe is the field list shared by the
 * bundle, CSV and JSON builders.
 */
package io.renbeza.client.meta.terminal

import io.renbeza.client.delegate
import android.os.PersistableBundle

import io.renbeza.client.OutputType
import io.renbeza.client.OutputTypes
import io.renbeza.client.domain.Aid
import io.renbeza.client.meta.dispatch.BundleOutput
import io.renbeza.client.meta.dispatch.CallbackOutput
import io.renbeza.client.meta.dispatch.CsvBuilder
import io.renbeza.client.meta.dispatch.JsonOutput
import io.renbeza.client.meta.dispatch.OutputBuilder
import io.renbeza.client.meta.dispatch.localiseOutput
import io.renbeza.client.meta.dispatch.outputOrThrow
import io.renbeza.client.meta.dispatch.toJsonObject
import io.renbeza.client.meta.util.formatNamed

import java.util.Locale

class AidImpl internal constructor(aid: String, override val name: String, override val scheme: String) : Aid, CallbackOutput {

    override val aid =
        aid.uppercase(Locale.US)


    /**
     * Calls StringMatcher.matches with this AID first and the argument second. On a match of a
     * different length it returns a new AidImpl for the argument, which the constructor
     * upper-cases and which reuses this name and scheme. On a match of equal length it returns
     * this.
     */
    override fun extended(aid: String?): AidImpl? {

        if (aid != null && StringMatcher.matches(this.aid, aid)) {

            return when {

                aid.length != this.aid.length -> AidImpl(aid, this.name, this.scheme)

                else -> this

            }

        }

        return null

    }

    /**
     * Uses the reverse argument order from extended, with the given string first and this AID
     * second.
     */
    override fun contains(aid: String?): Boolean {

        return aid != null && StringMatcher.matches(aid, this.aid)

    }



    /**
     * True if matches holds in either direction; a null argument gives false.
     */
    override fun related(aid: String?): Boolean {

        if (aid != null) {

            return StringMatcher.matches(aid, this.aid) || StringMatcher.matches(this.aid, aid)

        }

        return false

    }


    /**
     * Compares only the upper-cased aid, so two instances with different names or schemes but the
     * same AID are equal. hashCode and toString use that same field.
     */
    override fun equals(other: Any?) = when {

        other !is AidImpl ->
            false

        this === other ->
            true

        else ->
            this.aid == other.aid

    }

    override fun hashCode(): Int {

        return this.aid.hashCode()

    }


    override fun toString(): String {

        return aid

    }


    override fun <T> buildOutput(builder: OutputBuilder<T>, alternate: Boolean, index: Int?): OutputBuilder<T> {

        return AidFormatter.describe(builder, this, alternate, index)

    }

    @Suppress("UNCHECKED_CAST")
    override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T {

        // STRING gives the bare AID when alternate is set and the named detailed form otherwise.
        // SHORT_STRING always gives the bare AID.
        return when (type.delegate()) {

            OutputTypes.STRING ->
                if (alternate) {
                    AidFormatter.aidString(this)
                } else {
                    AidFormatter.formatDetailed(this)
                }

            OutputTypes.SHORT_STRING ->
                AidFormatter.aidString(this)

            OutputTypes.BUNDLE ->
                AidFormatter.toBundle(this, type as OutputType<PersistableBundle>, alternate)

            OutputTypes.CSV ->
                AidFormatter.toStringOutput(this, type as OutputType<String>, alternate, index)

            OutputTypes.JSON ->
                AidFormatter.toJsonOutput(this, type as OutputType<String>, alternate)

            // Takes the same route as the terminal: recursive JSON output with the type from
            // localiseOutput, then parsing through toJsonObject.
            OutputTypes.JSON_OBJECT ->
                toJsonObject(toOutput(localiseOutput(OutputTypes.JSON, type), alternate, index, logLevel, tag))

            else ->
                outputOrThrow(type, this, alternate, index, logLevel, tag)

        } as T

    }


    /** Formatting Aid objects. */
    companion object AidFormatter {

        fun formatDetailed(aid: AidImpl) =
            formatNamed(aid, "Aid", *arrayOf(aid.aid, aid.name, aid.scheme))


        /**
         * Each builder function below creates a fresh builder, runs it through this field list and
         * then calls build.
         */
        fun <T> describe(builder: OutputBuilder<T>, aid: AidImpl, alternate: Boolean, index: Int?) = builder
            .append("aid", aid.aid)
            .append("name", aid.name, false)
            .append("scheme", aid.scheme, false)



        fun aidString(aid: AidImpl) =
            aid.aid


        fun toBundle(aid: AidImpl, type: OutputType<PersistableBundle>, alternate: Boolean): PersistableBundle {
            return describe(BundleOutput(type), aid, alternate, null).build()
        }

        fun toStringOutput(aid: AidImpl, type: OutputType<String>, alternate: Boolean, index: Int?): String {
            return describe(CsvBuilder(type, index), aid, alternate, index).build()
        }

        fun toJsonOutput(aid: AidImpl, type: OutputType<String>, alternate: Boolean): String {
            return describe(JsonOutput(type), aid, alternate, null).build()
        }

    }

}
