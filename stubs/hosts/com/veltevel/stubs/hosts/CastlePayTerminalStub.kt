// Stand-in for the Castles "CastlePay" payment terminal service: a TCP server on loopback that
// reads one JSON line per connection ({txnPosTxnId, txnType: getData|sale|return2Idle, txnAmtBase,
// txnAmtTip}) and answers with JSON lines the way CastlePaySocketClient reads them (optional
// FFFFFFFF notifications, then one final reply carrying txnReturnCode).
package com.veltevel.stubs.hosts

import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.charset.StandardCharsets
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class CastlePayTerminalStub : AutoCloseable {

    /** Return code of the next sale: "00000000" approved, "E0000008" cancelled by the user, others declined. */
    @Volatile
    var nextReturnCode: String = "00000000"

    @Volatile
    var busy: Boolean = false

    val requests = CopyOnWriteArrayList<JSONObject>()
    private val server = ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"))
    val port: Int get() = server.localPort
    private var stan = 100

    init {
        thread(isDaemon = true, name = "castlepay-stub") {
            while (!server.isClosed) {
                val sock = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { serve(sock) }
            }
        }
    }

    private fun serve(sock: Socket) = sock.use {
        val inp = BufferedReader(InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8))
        val out = OutputStreamWriter(sock.getOutputStream(), StandardCharsets.UTF_8)
        val line = inp.readLine() ?: return
        val req = JSONObject(line)
        requests += req
        val posTxnId = req.optString("txnPosTxnId")
        fun send(o: JSONObject) {
            out.write(o.toString())
            out.write("\n")
            out.flush()
        }
        when (req.optString("txnType")) {
            "getData" -> send(
                if (busy) JSONObject().put("txnPosTxnId", posTxnId).put("txnReturnCode", "E0000004")
                else JSONObject().put("txnPosTxnId", posTxnId).put("txnReturnCode", "00000000")
                    .put("infAppVersion", "stub-1.0").put("txnTid", "CP000001"),
            )
            "sale" -> {
                send(JSONObject().put("txnPosTxnId", posTxnId).put("txnReturnCode", "FFFFFFFF").put("txnHostMsg", "PRESENT CARD"))
                val rc = nextReturnCode
                val reply = JSONObject()
                    .put("txnPosTxnId", posTxnId)
                    .put("txnReturnCode", rc)
                    .put("txnAmtTrans", req.optString("txnAmtBase"))
                    .put("txnAmtTip", req.optString("txnAmtTip"))
                    .put("txnTid", "CP000001")
                    .put("txnMid", "CPM00000001")
                    .put("txnStan", (++stan).toString())
                if (rc == "00000000") {
                    reply.put("txnApprovalCode", "C${stan}X")
                        .put("txnMaskedCardNum", "400000******0002")
                        .put("txnCardBrand", "VISA")
                        .put("txnEntryMode", "CTLS")
                        .put("txnHostMsg", "APPROVED")
                } else {
                    reply.put("txnHostMsg", if (rc.equals("E0000008", true)) "CANCELLED" else "DECLINED")
                }
                send(reply)
            }
            "return2Idle" -> send(JSONObject().put("txnPosTxnId", posTxnId).put("txnReturnCode", "00000000"))
            else -> send(JSONObject().put("txnPosTxnId", posTxnId).put("txnReturnCode", "E0000001"))
        }
    }

    override fun close() {
        server.close()
    }
}
