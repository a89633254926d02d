package io.renbeza.client.meta.dispatch;

import java.util.concurrent.ConcurrentLinkedDeque;

public final class ExecStatsStore {

    // Records the update in the result's stats and hands back its pending queue.
    public static ConcurrentLinkedDeque enqueue(ClientRequest result, CallbackRecord update) {
        // Recorded first, so the update counts even if the caller ignores the returned queue.
        result.getExecStats().record(update);
        return result.getPendingChunks();
    }
    
}
