package com.veltevel.data.network

/**
 * Classifies a failed sync call by its exception message. HazeSyncApiClient throws
 * "<path>: <server error>" for HTTP errors; OkHttp's I/O exceptions carry their own text.
 */
object SyncConnectivity {

    /** The server answered that the record is gone (HTTP 404 / "not found"). */
    fun isLikelyNotFoundError(message: String?): Boolean {
        val m = message?.lowercase() ?: return false
        return "404" in m || "not found" in m || "not_found" in m
    }

    /** The server could not be reached at all: timeout, unknown host, refused or lost connection. */
    fun isLikelyNetworkError(message: String?): Boolean {
        val m = message?.lowercase() ?: return false
        return NETWORK_MARKERS.any { it in m }
    }

    private val NETWORK_MARKERS = listOf(
        "timeout",
        "timed out",
        "unable to resolve host",
        "unknownhost",
        "no address associated",
        "failed to connect",
        "connection refused",
        "connection reset",
        "connection abort",
        "unreachable",
        "no route to host",
        "no network",
    )
}
