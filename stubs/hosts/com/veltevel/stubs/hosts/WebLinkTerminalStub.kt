// Stand-in for a POSitive WebLink card terminal: its REST API
// (https://<host>/POSitiveWebLink/1.0.0/rest/{pair,transaction}) served over HTTPS on loopback with a
// self-signed certificate made by the JDK's keytool. Pairs by the terminal's pairing code, keeps
// each started transaction and reports it in progress on the first poll, then final.
package com.veltevel.stubs.hosts

import fi.iki.elonen.NanoHTTPD
import org.json.JSONObject
import java.io.File
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory

class WebLinkTerminalStub(
    val tid: String,
    private val pairingCode: String,
) : NanoHTTPD("127.0.0.1", 0) {

    enum class Card { APPROVE, DECLINE, CANCEL }

    private class Txn(val body: JSONObject, val card: Card) {
        var polls = 0
        var cancelled = false
    }

    @Volatile
    var nextCard: Card = Card.APPROVE
    val started = CopyOnWriteArrayList<JSONObject>()
    private val tokens = ConcurrentHashMap.newKeySet<String>()
    private val txns = ConcurrentHashMap<String, Txn>()
    @Volatile
    private var inFlight: String? = null

    init {
        val dir = File(System.getProperty("java.io.tmpdir"), "weblink-stub-" + UUID.randomUUID())
        dir.mkdirs()
        val ks = File(dir, "ks.p12")
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val proc = ProcessBuilder(
            keytool, "-genkeypair", "-alias", "weblink", "-keyalg", "RSA", "-keysize", "2048",
            "-dname", "CN=127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
            "-keystore", ks.path, "-storepass", "changeit", "-keypass", "changeit",
        ).redirectErrorStream(true).start()
        proc.inputStream.readBytes()
        check(proc.waitFor() == 0) { "keytool failed" }
        val store = KeyStore.getInstance("PKCS12").apply { ks.inputStream().use { load(it, "changeit".toCharArray()) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, "changeit".toCharArray()) }
        makeSecure(makeSSLSocketFactory(store, kmf), null)
        start(SOCKET_READ_TIMEOUT, true)
        dir.deleteRecursively()
    }

    /** Host to put in the till's weblink_host setting. */
    val address: String get() = "127.0.0.1:$listeningPort"

    override fun serve(session: IHTTPSession): Response {
        val path = session.uri.substringAfter("/POSitiveWebLink/1.0.0/rest", "")
        val q = session.parms
        if (q["tid"] != tid) return json(Response.Status.NOT_FOUND, JSONObject().put("errorText", "Unknown TID"))
        if (path == "/pair" && session.method == Method.GET) {
            if (q["pairingCode"] != pairingCode) {
                return json(Response.Status.UNAUTHORIZED, JSONObject().put("errorText", "Bad pairing code"))
            }
            val token = UUID.randomUUID().toString().replace("-", "")
            tokens += token
            return json(Response.Status.OK, JSONObject().put("authToken", token))
        }
        if (path != "/transaction") return json(Response.Status.NOT_FOUND, JSONObject())
        val token = session.headers["authorization"]?.removePrefix("Bearer ")?.trim()
        if (token == null || token !in tokens) {
            return json(Response.Status.UNAUTHORIZED, JSONObject().put("errorText", "Not paired"))
        }
        return when (session.method) {
            Method.POST -> {
                val files = HashMap<String, String>()
                session.parseBody(files)
                val body = JSONObject(files["postData"] ?: "{}")
                started += body
                val uti = UUID.randomUUID().toString()
                txns[uti] = Txn(body, nextCard)
                inFlight = uti
                json(Response.Status.CREATED, JSONObject().put("uti", uti))
            }
            Method.GET -> {
                val uti = q["uti"]
                val txn = uti?.let { txns[it] } ?: return json(Response.Status.NOT_FOUND, JSONObject())
                json(Response.Status.OK, report(uti, txn))
            }
            Method.DELETE -> {
                inFlight?.let { txns[it]?.cancelled = true }
                json(Response.Status.OK, JSONObject().put("cancelled", true))
            }
            else -> json(Response.Status.METHOD_NOT_ALLOWED, JSONObject())
        }
    }

    private fun report(uti: String, txn: Txn): JSONObject {
        txn.polls++
        val out = JSONObject()
            .put("uti", uti)
            .put("transType", txn.body.optString("transType"))
            .put("amountTrans", txn.body.optLong("amountTrans"))
            .put("reference", txn.body.optString("reference"))
            .put("terminalId", tid)
        if (txn.cancelled) return out.put("transCancelled", true).put("status", "CANCELLED")
        if (txn.polls == 1) return out.put("status", "IN_PROGRESS").put("displayMessage", "PRESENT CARD")
        if (inFlight == uti) inFlight = null
        return when (txn.card) {
            Card.APPROVE -> out.put("transApproved", true).put("status", "APPROVED").put("responseCode", "00")
                .put("authCode", "W" + uti.take(5).uppercase()).put("cardPan", "541333******4111").put("cardScheme", "MASTERCARD")
            Card.DECLINE -> out.put("status", "DECLINED").put("responseCode", "05").put("errorText", "DECLINED BY ISSUER")
            Card.CANCEL -> out.put("transCancelled", true).put("status", "CANCELLED")
        }
    }

    private fun json(status: Response.Status, body: JSONObject): Response =
        newFixedLengthResponse(status, "application/json", body.toString())
}
