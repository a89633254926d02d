package io.renbeza.client.meta.dispatch

import java.util.concurrent.ConcurrentLinkedDeque

/**
 * Files the execution stat of a finished callback with its request's statistics of that name and
 * returns the request's callback codes in progress, from which the caller removes the finished one.
 */
internal object QueueHelper {

    fun enqueue(request: ClientRequest, stat: CallbackRecord): ConcurrentLinkedDeque<Int> {
        request.stats(stat.name).record(stat)
        return request.pendingChunks
    }
}
