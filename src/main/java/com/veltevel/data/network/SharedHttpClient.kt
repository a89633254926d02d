package com.veltevel.data.network

import okhttp3.OkHttpClient
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

/**
 * One OkHttpClient for the whole app, so every caller shares its connection pool and dispatcher.
 * Callers that need other timeouts derive a client with [instance].newBuilder().
 */
object SharedHttpClient {

    @JvmField
    val instance: OkHttpClient = OkHttpClient.Builder().build()

    fun getInstance(): OkHttpClient = instance

    /**
     * For LAN card terminals (POSitive WebLink) that serve HTTPS with a self-signed certificate:
     * accepts any certificate and host name. Shares the pool of [instance].
     */
    val instanceRelaxedSsl: OkHttpClient by lazy {
        val trustAll = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
            override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
        }
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(null, arrayOf<TrustManager>(trustAll), SecureRandom())
        instance.newBuilder()
            .sslSocketFactory(ssl.socketFactory, trustAll)
            .hostnameVerifier { _, _ -> true }
            .build()
    }
}
