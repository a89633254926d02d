// Stand-in for a network ESC/POS receipt/kitchen printer (raw TCP "port 9100" printing): a TCP server on
// loopback that accepts connections, reads every byte sent until the sender closes, and keeps each
// connection's bytes as one job. Also answers nothing, as a real raw-port printer does.
package com.veltevel.stubs.hosts

import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

class EscPosNetworkPrinterStub : AutoCloseable {

    private val server = ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"))
    val port: Int get() = server.localPort

    /** One entry per connection, in arrival order. */
    val jobs = LinkedBlockingQueue<ByteArray>()

    init {
        thread(isDaemon = true, name = "escpos-printer-stub") {
            while (!server.isClosed) {
                val sock = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { receive(sock) }
            }
        }
    }

    private fun receive(sock: Socket) {
        sock.use {
            val out = ByteArrayOutputStream()
            val buf = ByteArray(4096)
            val input = it.getInputStream()
            while (true) {
                val n = runCatching { input.read(buf) }.getOrDefault(-1)
                if (n < 0) break
                out.write(buf, 0, n)
            }
            jobs.put(out.toByteArray())
        }
    }

    /** Waits for the next job, or null after [timeoutMs]. */
    fun awaitJob(timeoutMs: Long = 10_000): ByteArray? = jobs.poll(timeoutMs, TimeUnit.MILLISECONDS)

    override fun close() {
        runCatching { server.close() }
    }
}
