/*
 * Turns raw output into typed values: outputOrThrow builds the value through a callback builder or
 * the output type and raises any failure this yields; localiseOutput carries locale settings
 * between output types, and toJsonObject parses JSON text.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.localised
import io.renbeza.client.LocalisedOutputType
import io.renbeza.client.Output
import io.renbeza.client.OutputType
import org.json.JSONObject

const val FORMAT_PLAIN: Int = 0
const val FORMAT_LOCALISED: Int = 1
const val FORMAT_JSON: Int = 2

fun <T> localiseOutput(outputType: OutputType<T>, type: OutputType<*>): OutputType<T> {
    if (type is LocalisedOutputType) {
        // Copies the locale and display currency of a localised type; any other type leaves
        // outputType unchanged.
        return outputType.localised((type as LocalisedOutputType<*>).locale, (type as LocalisedOutputType<*>).displayCurrency)
    }
    return outputType
}

fun <T> outputOrThrow(outputType: OutputType<T>, output: Output, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?, builder: OutputBuilder<T>? = null): T {
    val failure = try {
        if (builder != null && output is CallbackOutput) {
            output.buildOutput(builder, alternate, index) as T
        } else {
            outputType.outputFrom(output, alternate, index, logLevel, tag)
        }
    } catch (e: Exception) {
        // Any exception becomes a failure with code 320 and detailed code 2000, raised below just
        // like a failure the builder or output type returns.
        FailureImpl(code = 320, detailedCode = 2000, error = e)
    }

    if (failure is FailureImpl) {
        // Attach the output to the failure before raising it
        failure.setValue(output)
        failure.raiseFailureException()
    }

    return failure as T
}

/**
 * Null text yields null, while malformed text makes the JSONObject constructor throw.
 */
fun toJsonObject(json: String?): JSONObject? {
    return json?.let { JSONObject(it) }
}
