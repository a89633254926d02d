/*
 * Sends single commands to a Castle Pay terminal over TCP and returns the terminal's JSON reply.
 * Each message is one UTF-8 JSON object ending in a newline. getData and sale build a request and
 * pass it to executeCommand, which opens a new socket per call and writes the line. A reader
 * supplied by the caller then skips FFFFFFFF notifications until a final object arrives. The
 * socket in use is kept in a volatile field, so interrupt can close it from another thread.
 * return2Idle is a standalone variant that reads one reply line only to log it. All logging
 * happens only when a log context was given.
 */
package com.veltevel.data.castlepay

import android.content.Context

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.nio.charset.StandardCharsets

import org.json.JSONException
import org.json.JSONObject

/**
 * Castle Pay 局域网 TCP 客户端。
 * 消息体为 **UTF-8、每条一行 JSON**（`\n` 结尾）。
 */
class CastlePaySocketClient(
    private val host: String,
    private val port: Int,
    private val logContext: Context? = null,
) {
    /**
     * Like the two helpers below, it does nothing when no logContext was given.
     */
    private fun trace(msg: String) {
        val c = logContext?.applicationContext ?: return
        CastlePayTextLogger.log(c, msg)
    }

    /** 连接 / 读超时等与终端无回复语义一致的原因。 */
    private fun traceNoResponse(detail: String) {
        val c = logContext?.applicationContext ?: return
        CastlePayTextLogger.logNoResponse(c, detail)
    }

    private fun traceResponse(body: String) {
        val c = logContext?.applicationContext ?: return
        CastlePayTextLogger.logResponse(c, body)
    }

    /**
     * Volatile, so interrupt on another thread sees the socket set by the thread running
     * executeCommand.
     */
    @Volatile
    private var active: Socket? = null

    /**
     * Closing the socket makes a blocked connect or read in executeCommand throw. That exception
     * is logged by the IOException branch and rethrown to the caller.
     */
    fun interrupt() {
        val s = active
        active = null
        try {
            s?.close()
        } catch (_: Exception) {
        }
    }

    /**
     * getData 命令。
     */
    @Throws(IOException::class, JSONException::class)
    fun getData(txnPosTxnId: String): JSONObject {
        val req = JSONObject().apply {
            put("txnPosTxnId", txnPosTxnId)
            put("txnType", "getData")
        }
        return executeCommand(req, GET_DATA_READ_TIMEOUT_MS) { inp ->
            readFinalResponse(inp)
        }
    }

    /**
     * 售卖。读超时 120s；建立连接最多 15s。
     */
    @Throws(IOException::class, JSONException::class)
    fun sale(
        txnPosTxnId: String,
        txnAmtBase: String,
        txnAmtTip: String = "0.00",
    ): JSONObject {
        val req = JSONObject().apply {
            put("txnPosTxnId", txnPosTxnId)
            put("txnType", "sale")
            put("txnAmtBase", txnAmtBase)
            put("txnAmtTip", txnAmtTip)
        }
        // soTimeout limits each wait for incoming data, not the whole call, so every notification
        // line restarts the 120 s window.
        return executeCommand(req, 120_000) { inp -> readFinalResponse(inp) }
    }

    @Throws(IOException::class)
    private fun executeCommand(
        req: JSONObject,
        readTimeoutMs: Int,
        readResponse: (BufferedReader) -> JSONObject,
    ): JSONObject {
        val appCtx = logContext?.applicationContext
        if (appCtx != null) {
            CastlePayTextLogger.logApi(appCtx, host, port, req.toString())
        }
        val sock = Socket().apply {
            // tcpNoDelay sends the short request line at once instead of holding it for
            // coalescing.
            tcpNoDelay = true
            soTimeout = readTimeoutMs
        }
        active = sock
        try {
            trace("TCP connect $host:$port …")
            sock.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
            val out = OutputStreamWriter(sock.getOutputStream(), StandardCharsets.UTF_8)
            val inp = BufferedReader(InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8))

            writeJsonLine(out, req)

            return readResponse(inp)
        } catch (e: SocketTimeoutException) {
            val m = e.message ?: ""
            traceNoResponse(
                when {
                    m.contains("connect", ignoreCase = true) ->
                        "connection timed out after ${CONNECT_TIMEOUT_MS / 1000}s"
                    else -> "read timed out after ${readTimeoutMs / 1000}s"
                },
            )
            throw e
        } catch (e: ConnectException) {
            traceNoResponse("connection refused on $host:$port")
            throw e
        } catch (e: IOException) {
            val m = e.message ?: ""
            when {
                // This matches the IOException that readFinalResponse throws at end of stream.
                m.contains("connection closed", ignoreCase = true) ->
                    traceNoResponse("connection closed before JSON response")
                m.contains("failed to connect", ignoreCase = true) ->
                    traceNoResponse("could not connect to $host:$port")
                else -> traceNoResponse(m.ifBlank { e.toString() })
            }
            throw e
        } finally {
            // The socket is closed and active is cleared on every exit, so a later interrupt has
            // nothing to close.
            try {
                sock.close()
            } catch (_: Exception) {
            }
            active = null
        }
    }

    /**
     * 可能先返回中间通知（txnReturnCode=FFFFFFFF）：记录后继续读取，直到收到最终 JSON 为止。
     */
    private fun readFinalResponse(inp: BufferedReader): JSONObject {
        while (true) {
            val line = inp.readLine()
                ?: throw IOException("Castle Pay: connection closed")
            // Removes CR from CRLF line endings. Blank lines are skipped, and a line that is not
            // JSON throws JSONException.
            val t = line.trimEnd('\r')
            if (t.isEmpty()) continue
            val j = JSONObject(t)
            // For example, {"txnReturnCode":"ffffffff"} is logged as a notification and reading
            // continues. A missing or any other code returns that object as the final reply.
            // Logged text is cut to 800 characters.
            if (j.optString("txnReturnCode", "").equals("FFFFFFFF", ignoreCase = true)) {
                traceResponse(("notification $t").take(800))
                continue
            }
            traceResponse(t.take(800))
            return j
        }
    }

    companion object {
        private const val CONNECT_TIMEOUT_MS = 15_000
        /** getData 读超时 */
        const val GET_DATA_READ_TIMEOUT_MS = 15_000

        private fun writeJsonLine(out: OutputStreamWriter, obj: JSONObject) {
            out.write(obj.toString())
            out.write("\n")
            // OutputStreamWriter buffers its output, so without the flush the request might not
            // leave before the caller blocks in readLine.
            out.flush()
        }

        @Throws(IOException::class, JSONException::class)
        fun return2Idle(host: String, port: Int, txnPosTxnId: String, logContext: Context? = null) {
            val appCtx = logContext?.applicationContext
            val req = JSONObject().apply {
                put("txnPosTxnId", txnPosTxnId)
                put("txnType", "return2Idle")
            }
            if (appCtx != null) {
                CastlePayTextLogger.logApi(appCtx, host, port, req.toString())
            }
            try {
                Socket().use { sock ->
                    sock.tcpNoDelay = true
                    sock.soTimeout = 30_000
                    if (appCtx != null) {
                        CastlePayTextLogger.log(appCtx, "TCP connect $host:$port …")
                    }
                    sock.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
                    val out = OutputStreamWriter(sock.getOutputStream(), StandardCharsets.UTF_8)
                    val inp = BufferedReader(InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8))
                    writeJsonLine(out, req)
                    // 等待できるだけ短く（最大 30s）
                    val line = inp.readLine()
                    if (!line.isNullOrBlank() && appCtx != null) {
                        CastlePayTextLogger.logResponse(appCtx, line.take(500))
                    } else if (line.isNullOrBlank() && appCtx != null) {
                        CastlePayTextLogger.logNoResponse(appCtx, "return2Idle — empty line")
                    }
                }
            } catch (e: SocketTimeoutException) {
                if (appCtx != null) {
                    CastlePayTextLogger.logNoResponse(appCtx, "return2Idle — read timed out")
                }
                throw e
            } catch (e: ConnectException) {
                if (appCtx != null) {
                    CastlePayTextLogger.logNoResponse(
                        appCtx,
                        "return2Idle — connection refused on $host:$port"
                    )
                }
                throw e
            } catch (e: Exception) {
                if (appCtx != null) {
                    CastlePayTextLogger.logNoResponse(
                        appCtx,
                        "return2Idle — ${e.message ?: e}"
                    )
                }
                throw e
            }
        }
    }
}
