package io.renbeza.client.samples

import android.content.Context
import io.renbeza.client.Client
import io.renbeza.client.ClientOptions
import io.renbeza.client.Failure
import io.renbeza.client.LogOptions
import io.renbeza.client.Manager
import io.renbeza.client.OutputType
import io.renbeza.client.OutputTypes
import io.renbeza.client.Renbeza
import io.renbeza.client.Request
import io.renbeza.client.RequestHandler
import io.renbeza.client.domain.Integrator
import java.util.concurrent.atomic.AtomicLong

/**
 * Runs a named list of samples one after the other on a new client, e.g.
 * `SampleRunner.add(samples, "name").run(context, integrator)`.
 *
 * Each sample gets the client, its own request code (its position, from 1) and the result of the sample before it
 * (`null` for the first). A sample that returns `true` or a [Request] has started a request under its request code:
 * the next sample then runs once that request is final, with what the request produced. Any other returned value is
 * handed on to the next sample at once.
 */
class SampleRunner private constructor(
        private val name: String,
        private val samples: List<(Client, Long, Any?) -> Any?>) {

    companion object {

        /** Returns a runner for [samples], logged under [name]. */
        @JvmStatic
        fun add(samples: List<(Client, Long, Any?) -> Any?>, name: String): SampleRunner = SampleRunner(name, samples)

        private const val NONE = 0L

    }

    /** Request code of the request whose final starts the next sample, or [NONE]. */
    private val awaited = AtomicLong(NONE)

    private lateinit var client: Client

    /**
     * Creates a client for [integrator] whose log uses [outputType], connects it and runs the samples on it.
     *
     * @return the client the samples run on
     */
    fun run(context: Context, integrator: Integrator, outputType: OutputType<*>? = OutputTypes.JSON): Client {

        val handler = object : RequestHandler {

            override fun onFinal(manager: Manager<*>, requestCode: Long?, request: Request, produced: Any?) {
                // only the final of the awaited request moves on, once
                if (requestCode != null && requestCode != NONE && awaited.compareAndSet(requestCode, NONE)) {
                    next(requestCode.toInt(), produced)
                }
            }

            override fun toString() = "SampleRunner[$name]"

        }

        client = Renbeza.newClient(ClientOptions(
                context = context,
                integrator = integrator,
                logOptions = LogOptions(3, outputType),
                requestHandler = handler))

        client.clientManager.connect { failure: Failure? ->
            if (failure != null) {
                client.log(failure.asFailureException(), "Samples %s: could not connect: %s", name, failure)
            } else {
                next(0, null)
            }
        }

        return client

    }

    /** Runs sample number [index] (from 0) with the [result] of the one before it. */
    private fun next(index: Int, result: Any?) {

        if (index >= samples.size) {
            client.log("Samples %s done: %s", name, result)
            return
        }

        val requestCode = index + 1L
        client.log("Samples %s: running %d of %d", name, requestCode, samples.size)

        // set before the sample runs, as its request may become final before it returns
        awaited.set(requestCode)

        val value = try {
            samples[index](client, requestCode, result)
        } catch (e: Throwable) {
            awaited.set(NONE)
            client.log(e, "Samples %s: %d failed", name, requestCode)
            return
        }

        if (value == true || value is Request) return

        // no request was started: go on at once, unless the final came already
        if (awaited.compareAndSet(requestCode, NONE)) next(index + 1, value)

    }

}
