// Stand-in for the scoreboard service that ScoreWidgetJob fetches (it can't be had here): an HTTPS
// server on this machine's port 443 that answers GET /api/scoreboard?league=L&date=yyyyMMdd with
// the scoreboard its caller put in for that league and date, "_updatedAt" (the ISO-8601 instant of
// the answer) added, and 404 when it holds none. It invents no games. The test JVM's hosts file
// (-Djdk.net.hosts.file=stubs/scoreboard/hosts) points scoreboard.example here; its key store, made
// by keytool at build time, holds the certificate that the JVM's trust store trusts.
package com.veldador.da1z_scores

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.SSLContext
import org.json.JSONObject

class ScoreboardServer : AutoCloseable {
    private val scoreboards = ConcurrentHashMap<String, String>()
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0)

    init {
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getDefault())
        server.createContext("/api/scoreboard") { exchange ->
            val query = (exchange.requestURI.rawQuery ?: "").split("&").associate {
                URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
            }
            val scoreboard = scoreboards["${query["league"]}/${query["date"]}"]
            if (scoreboard == null) {
                exchange.sendResponseHeaders(404, -1)
            } else {
                val body = JSONObject(scoreboard).put("_updatedAt", Instant.now().toString()).toString().toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.write(body)
            }
            exchange.close()
        }
        server.start()
    }

    fun put(league: String, date: String, scoreboard: JSONObject) {
        scoreboards["$league/$date"] = scoreboard.toString()
    }

    override fun close() = server.stop(0)
}
