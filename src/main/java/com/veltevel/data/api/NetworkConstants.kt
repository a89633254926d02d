package com.veltevel.data.api

/** Timeouts (seconds) for calls to the sync backend made with their own OkHttpClient. */
object NetworkConstants {
    const val BACKEND_CONNECT_TIMEOUT_SEC = 15L
    const val BACKEND_READ_TIMEOUT_SEC = 30L
    const val BACKEND_WRITE_TIMEOUT_SEC = 30L
}
